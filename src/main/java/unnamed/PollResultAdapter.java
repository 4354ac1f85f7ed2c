/*
 * Draws poll results as one bar per answer. Each row's colored background gets a layout weight
 * equal to the answer's count, inside a container whose weight sum is the poll's max selections.
 * The bar's width is therefore the count's share of that total, and a label shows the same share
 * as a rounded percentage.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltaren.android.gotomeeting.R;

import java.util.ArrayList;

public class PollResultAdapter extends ArrayAdapter<Poll.Answer> {
    /**
     * Indexed by row position, so only positions 0 to 4 have a color.
     */
    int[] resultColors = {
        R.color.Poll_ResultColor_1,
        R.color.Poll_ResultColor_2,
        R.color.Poll_ResultColor_3,
        R.color.Poll_ResultColor_4,
        R.color.Poll_ResultColor_5
    };

    private LayoutInflater inflater;
    private int layoutResId;
    private Context context;

    public PollResultAdapter(Context context, int resource, ArrayList<Poll.Answer> objects) {
        super(context, resource, objects);
        this.inflater = LayoutInflater.from(context);
        this.layoutResId = resource;
        this.context = context;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Poll.Answer answer = getItem(position);

        if (view == null) {
            view = inflater.inflate(layoutResId, parent, false);
        }

        LinearLayout backgroundContainer = (LinearLayout)view.findViewById(R.id.PollResultBackgroundContainer);
        // With a weight sum of 20 and a count of 5, the bar fills 5/20 of the row's width.
        backgroundContainer.setWeightSum(PollController.getInstance().getPoll().getMaxSelections());
        
        LinearLayout background = (LinearLayout)view.findViewById(R.id.PollResultBackground);
        background.setBackgroundColor( context.getResources().getColor(resultColors[position]) );

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)background.getLayoutParams();
        params.weight = answer.getCount();
        background.setLayoutParams(params);

        TextView questionText = (TextView)view.findViewById(R.id.PollResultQuestionText);
        questionText.setText(answer.getText());

        TextView questionPercentage = (TextView)view.findViewById(R.id.PollResultQuestionPercentage);
        // For example, 5 * 100.0 / 20 = 25.0 shows "25%", and a count of 1 out of 3 gives 33.33,
        // which rounds to "33%".
        questionPercentage.setText((int)Math.round(answer.getCount() * 100.0 / PollController.getInstance().getPoll().getMaxSelections()) + "%");

        return view;
    }
}
