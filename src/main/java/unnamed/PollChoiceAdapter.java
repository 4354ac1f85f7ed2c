/*
 * Renders poll answers as checkable rows. Each answer's selected flag is mirrored onto both the
 * row and the ListView's checked state. Each row is disabled, and made unclickable, once the poll
 * controller reports the poll answered.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import java.util.ArrayList;

public class PollChoiceAdapter extends ArrayAdapter<Poll.Answer> {
    private LayoutInflater inflater;
    private int layoutResId;

    public PollChoiceAdapter(Context context, int resource, int textViewResourceId, ArrayList<Poll.Answer> answers) {
        super(context, resource, textViewResourceId, answers);
        this.inflater = LayoutInflater.from(context);
        this.layoutResId = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Poll.Answer answer = getItem(position);

        View view;
        if (convertView == null) {
            view = inflater.inflate(layoutResId, parent, false);
        } else {
            view = convertView;
        }

        // The row layout's root must be a CheckedTextView, and the parent must be a ListView, for
        // these casts to hold.
        CheckedTextView checkedTextView = (CheckedTextView)view;
        checkedTextView.setText(answer.getText());
        checkedTextView.setChecked(answer.isSelected());
        ((ListView)parent).setItemChecked(position, answer.isSelected());

        // the answer list item is disabled once the poll is answered
        view.setEnabled(PollController.getInstance().getState() != PollSource.PollState.ePollAnswered);
        return view;
    }

    /**
     * ListView checks isEnabled before accepting a tap, so this keeps taps in line with the
     * disabled look after the poll is answered.
     */
    @Override
    public boolean isEnabled(int position) {
        // the answer list item is disabled once the poll is answered
        return PollController.getInstance().getState() != PollSource.PollState.ePollAnswered;
    }
}
