package com.seltaren.android.presentation.presession;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltaren.android.gotomeeting.R;

import unnamed.ListenerList;
import unnamed.Log3;
import unnamed.SecurePrefs;

/**
 * @class HelpBubbleFragment
 * <p/>
 * Fragment to show a help bubble. Listeners are informed when the bubble
 * is closed or its text is clicked.
 *
 */
public class HelpBubbleFragment extends Fragment implements View.OnClickListener {

    // Static list of listeners for object instances of this class
    private static ListenerList<BubbleListener> listeners =
            new ListenerList<HelpBubbleFragment.BubbleListener>();

    /**
     * Add a bubble listener to this class.
     *
     * @param listener
     */
    public static void addListener(final BubbleListener listener) {
        // The list is static, so a listener hears events from every bubble instance until it is
        // removed.
        listeners.add(listener);
    }

    /**
     * Remove a bubble listener from this class.
     *
     * @param listener
     */
    public static void removeListener(final BubbleListener listener) {
        listeners.remove(listener);
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.CloseBubble:
                // The user has closed the bubble, informing all of the listeners
                for (final BubbleListener listener : listeners) {
                    // Null entries in the list are skipped.
                    if (listener != null) {
                        listener.onCloseBubble();
                    }
                }
                // The bubble is marked seen only after every listener has been told. The same
                // happens for a text click.
                SecurePrefs.markOrganizerHelpBubbleSeen();
                break;
            case R.id.HelpBubbleText:
                for (final BubbleListener listener : listeners) {
                    if (listener != null) {
                        listener.onHelpTextClicked();
                    }
                }
                SecurePrefs.markOrganizerHelpBubbleSeen();
                break;
            case R.id.HelpBubbleLayout:
                // Clicks on the bubble area outside the icon and the text are consumed here.
                break;
            default:
                Log3.log("Default case for onClick() reached, this should not happen.", new Exception());
                break;
        }
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @SuppressWarnings("javadoc")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View v = inflater.inflate(R.layout.helpbubble, container, false);
        LinearLayout bubble = (LinearLayout) v
                .findViewById(R.id.HelpBubbleLayout);
        bubble.setOnClickListener(this);
        ImageView close = (ImageView) v.findViewById(R.id.CloseBubble);
        close.setOnClickListener(this);
        TextView text = (TextView) v.findViewById(R.id.HelpBubbleText);
        text.setOnClickListener(this);
        return v;
    }

    /**
     * Interface for listening to help bubble events.
     *
     */
    public interface BubbleListener {
        /**
         * Called when the help text is clicked
         */
        public void onHelpTextClicked();

        /**
         * Called when the bubble is closed
         */
        public void onCloseBubble();
    }

}
