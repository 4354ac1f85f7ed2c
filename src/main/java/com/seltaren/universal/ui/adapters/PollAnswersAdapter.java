/*
 * Shows poll answers as checkable rows whose check state mirrors each answer's stored selection.
 * Once WebinarPollModel reports the poll as answered, every row is disabled. getView sets the
 * check on both the row and the parent ListView so that the list's choice state agrees with the
 * model. isEnabled applies the same poll-state test, so disabled rows also ignore taps.
 */
package com.seltaren.universal.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.seltaren.universal.models.IWebinarPollModel;
import com.seltaren.universal.models.WebinarPollInfo.Answer;
import com.seltaren.universal.models.WebinarPollModel;

import java.util.ArrayList;

public class PollAnswersAdapter extends ArrayAdapter<Answer>
{
    private int _resourceId;
    private LayoutInflater _inflater;

    public PollAnswersAdapter(Context context, int resource, int textViewResourceId, ArrayList<Answer> answers)
    {
        super(context, resource, textViewResourceId, answers);
        this._inflater = LayoutInflater.from(context);
        this._resourceId = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Answer answer = getItem(position);
        View answerView = convertView;

        if (convertView == null)
        {
            answerView = _inflater.inflate(_resourceId, parent, false);
        }

        // The inflated resource must have a CheckedTextView as its root, or this cast throws.
        CheckedTextView textView = (CheckedTextView) answerView;
        textView.setText(answer.getAnswerText());
        // The parent must be a ListView. Setting its checked item as well keeps the list's own
        // selection from drifting away from the answer's stored selection as rows recycle.
        textView.setChecked(answer.getAnsSelection());
        ((ListView) parent).setItemChecked(position, answer.getAnsSelection());

        // need to disable the row if the poll has been answered!
        answerView.setEnabled( WebinarPollModel.getInstance().getPollState() !=
                IWebinarPollModel.PollState.ePollAnswered);
        return answerView;
    }

    @Override
    public boolean isEnabled(int position)
    {
        // Uses the same test as getView, so rows are unclickable after answering and not just
        // drawn disabled.
        return ( WebinarPollModel.getInstance().getPollState() !=
                IWebinarPollModel.PollState.ePollAnswered);
    }
}
