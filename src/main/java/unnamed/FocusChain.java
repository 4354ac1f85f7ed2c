/*
 * Moves focus through views in the order they were added, wrapping from the last back to the
 * first.
 */
package unnamed;

import android.view.View;

import java.util.LinkedList;

public class FocusChain {

    private LinkedList<View> views = new LinkedList<View>();

    public void addView(View v) {
        views.add(v);
    }

    public void moveFocusToNext(View v) {
        // With fewer than two views nothing happens. A view not in the chain has index -1, so
        // focus goes to the first view.
        if (views.size() >= 2) {

            if (v == views.getLast()) {
                views.getFirst().requestFocus();
            } else {
                int index = views.indexOf(v);
                View nextView = views.get(index + 1);

                nextView.requestFocus();
            }
        }

    }
}
