/*
 * Lists questions with three row kinds: unanswered, public answer and private answer. The kind is
 * chosen per item from its id and active flag, and each has its own layout and holder class. The
 * adapter registers with the questions model at construction and redraws on the UI thread on each
 * change event; detach unregisters it. The rows come from the list passed to the constructor, and
 * change events only redraw them.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.seltaren.android.gotomeeting.R;

import java.util.ArrayList;

public class QuestionAdapter extends ArrayAdapter<SessionInfo> implements ChatSource.ChatMessageListener {

    private LayoutInflater inflater;
    private Context context;

    class QuestionViewHolder {
        TextView questionView;
        TextView answerView;
    }

    class UnansweredViewHolder extends QuestionViewHolder {};
    class PublicAnswerViewHolder extends QuestionViewHolder {};
    class PrivateAnswerViewHolder extends QuestionViewHolder {};

    public QuestionAdapter(Context context, int resource, ArrayList<SessionInfo> lst) {
        super(context, resource, lst);
        this.context = context;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Registration happens here, so each adapter instance needs a matching detach call.
        CanAskQuestionsModel.getInstance().addQuestionListener(this);
    }

    public void detach() {
        CanAskQuestionsModel.getInstance().removeQuestionListener(this);
    }

    private int getLayoutForType(int itemViewType) {
        // Type 0, and any value other than 1 or 2, uses the unanswered layout.
        int layoutId = R.layout.unanswered_question;
        switch(itemViewType) {
            case 1:
                layoutId = R.layout.public_answer;
                break;
            case 2:
                layoutId = R.layout.private_answer;
                break;
        }
        return layoutId;
    }

    @Override
    public void onQuestionChanged(SessionInfo question) {
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Holds the model singleton's monitor while the list is redrawn.
                synchronized( CanAskQuestionsModel.getInstance() ) {
                    // Notify the adapter so it can update the view
                    notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public int getViewTypeCount() {
        // Must match the three values getItemViewType returns, 0 to 2, so each type gets its own
        // recycle pool.
        return 3;
    }
    
    @Override
    public int getItemViewType(int position) {
        SessionInfo q = getItem(position);
        // A null id gives 0, an active question gives 1 and any other gives 2. For example, an
        // item with an id whose isActive is false uses private_answer.
        if (q.getId() == null) {
            return 0;
        } else if (q.isActive()) {
            return 1;
        } else {
            return 2;
        }
    }
    
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = null;
        QuestionViewHolder holder = null;
        SessionInfo question = getItem(position);
        int viewType = getItemViewType(position);
        // Both prefixes are read from resources on every call and put before the name and the id.
        String questionPrefix = context.getString(R.string.QuestionPrefix);
        String answerPrefix = context.getString(R.string.AnswerPrefix);

        switch (viewType) {
            case 0:
                Log2.debug("QAndA, getting view: unanswered");
                if (convertView == null) {
                    // Inflate the unanswered question view
                    row = inflater.inflate(getLayoutForType(viewType), parent, false);

                    // Construct the view holder object
                    UnansweredViewHolder uHolder = new UnansweredViewHolder();
                    // Unanswered rows only have a question view; answerView stays null and this
                    // branch never uses it.
                    uHolder.questionView = (TextView)row.findViewById(R.id.unansweredQuestion);
                    holder = uHolder;

                    // Set the holder as the tag
                    row.setTag(holder);
                }
                else {
                    // convertView is an existing reusable view
                    row = convertView;
                    // Recycled rows come from this type's pool, so the tag cast matches.
                    holder = (UnansweredViewHolder)row.getTag();
                }

                holder.questionView.setText(questionPrefix + question.getName());
                break;
            case 1:
                // Public answer
                Log2.debug("QAndA, getting view: answer is Public");
                if (convertView == null) {
                    // Inflate the public answer question view
                    row = inflater.inflate(getLayoutForType(viewType), parent, false);

                    // Construct the view holder object
                    PublicAnswerViewHolder uHolder = new PublicAnswerViewHolder();
                    uHolder.questionView = (TextView)row.findViewById(R.id.question);
                    uHolder.answerView = (TextView)row.findViewById(R.id.publicAnswer);
                    holder = uHolder;

                    // Set the holder as the tag
                    row.setTag(holder);
                }
                else {
                    // convertView is an existing reusable view
                    row = convertView;
                    holder = (PublicAnswerViewHolder)row.getTag();
                }

                holder.questionView.setText(questionPrefix + question.getName());
                // The answer line shows the prefix followed by the question's getId value.
                holder.answerView.setText(answerPrefix + question.getId());
                break;
            case 2:
                // Private answer
                Log2.debug("QAndA, getting view: answer is Private");
                if (convertView == null) {
                    // Inflate the private answer question view
                    row = inflater.inflate(getLayoutForType(viewType), parent, false);

                    // Construct the view holder object
                    PrivateAnswerViewHolder uHolder = new PrivateAnswerViewHolder();
                    uHolder.questionView = (TextView)row.findViewById(R.id.question);
                    uHolder.answerView = (TextView)row.findViewById(R.id.privateAnswer);
                    holder = uHolder;

                    // Set the holder as the tag
                    row.setTag(holder);
                }
                else {
                    // convertView is an existing reusable view
                    row = convertView;
                    holder = (PrivateAnswerViewHolder)row.getTag();
                }

                holder.questionView.setText(questionPrefix + question.getName());
                holder.answerView.setText(answerPrefix + question.getId());
                break;
        }

        // Each of the three types assigns row, and getItemViewType returns no other value.
        return row;
    }
}
