/*
 * Draws poll results as one coloured bar per answer, with the percentage and answer text beside
 * it. Bar length comes from LinearLayout weights. The container's weightSum is set to the total
 * voter count from WebinarPollModel and the bar's weight to the answer's votes, so the bar fills
 * that fraction of the container's width. The percentage uses the same two numbers, so bar and
 * label agree.
 */
package com.seltaren.universal.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.models.WebinarPollInfo.Answer;
import com.seltaren.universal.models.WebinarPollModel;

import java.util.ArrayList;

public class PollResultAdapter extends ArrayAdapter<Answer>
{
    private int _resourceId;
    private Context _context;
    private LayoutInflater _inflater;
    /**
     * Bar colours are picked by row position: row 0 uses the first colour, row 1 the second, and
     * so on, starting over from the first after the last.
     */
    int[] PollColors = {
            R.color.Poll_ResultColor_1,
            R.color.Poll_ResultColor_2,
            R.color.Poll_ResultColor_3,
            R.color.Poll_ResultColor_4,
            R.color.Poll_ResultColor_5
        };

    public PollResultAdapter(Context context, int resource, ArrayList<Answer> answers)
    {
        super(context, resource, answers);
        this._inflater = LayoutInflater.from(context);
        this._resourceId = resource;
        this._context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Answer answer = getItem(position);
        if(convertView == null)
        {
            convertView = _inflater.inflate(_resourceId, parent, false);
        }

        LinearLayout resultBackgroundContainer = (LinearLayout) convertView.findViewById(R.id.PollResultBackgroundContainer);
        int actualNumVotes = WebinarPollModel.getInstance().getPollInfo().getActualNumOfVoters();
        // For example, with 8 voters, a bar of weight 2 spans 2/8 of the container's width.
        resultBackgroundContainer.setWeightSum(actualNumVotes);

        LinearLayout resultBackground = (LinearLayout)convertView.findViewById(R.id.PollResultBackground);
        // Modulo wraps the row index over the five colours: row 6 gives index 1, the second
        // colour.
        resultBackground.setBackgroundColor(_context.getResources().getColor(PollColors[position % PollColors.length]));
        // The cast relies on the bar's parent being a LinearLayout; weight only takes effect after
        // the params are set back on the bar.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) resultBackground.getLayoutParams();
        params.weight = answer.getNumberOfVotes();
        resultBackground.setLayoutParams(params);

        // update the poll question with the answer text
        TextView answerText = (TextView)convertView.findViewById(R.id.PollResultQuestionText);
        answerText.setText(answer.getAnswerText());

        // update the poll question with the answer result as a percentage
        TextView answerPercent = (TextView)convertView.findViewById(R.id.PollResultQuestionPercentage);
        // The division is done in double to avoid integer truncation, then rounded. For example, 3
        // votes out of 8 gives 300/8 = 37.5, which rounds to 38, shown as "38%". Each row is
        // rounded on its own, so the shown percentages need not total 100.
        long percent = Math.round(((double)answer.getNumberOfVotes() * 100) / actualNumVotes);
        answerPercent.setText(percent + "%");

        return convertView;
    }

}
