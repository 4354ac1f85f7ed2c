/*
 * Shows the current webinar poll and collects the user's answers. The question, the answer adapter
 * and the choice mode are rebuilt from the PollController singleton on view creation and whenever
 * the poll service reports the poll opening or updating. Each rebuild runs refreshPoll, then
 * updateViewsForState, then updateSubmitState, so the submit button is finally enabled only when
 * an answer is selected. Submitting moves the poll to the answered state and hands the poll to the
 * WebinarPollService singleton on a new thread. The fragment registers with that service in
 * onViewCreated and removes itself in onDestroyView.
 */
package com.seltaren.android.presentation.insession;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.seltaren.android.gotomeeting.R;

import roboguice.fragment.RoboFragment;
import roboguice.inject.ContextSingleton;
import roboguice.inject.InjectView;

import unnamed.Poll;
import unnamed.PollChoiceAdapter;
import unnamed.PollController;
import unnamed.PollModel;
import unnamed.PollResultAdapter;
import unnamed.WebinarCallbacks;
import unnamed.WebinarPollService;

@ContextSingleton
public class WebinarPollFragment extends RoboFragment implements View.OnClickListener, AdapterView.OnItemClickListener, WebinarCallbacks.StatusItem {

    @InjectView(android.R.id.list)
    private ListView pollList;

    @InjectView(R.id.poll_question)
    private TextView questionText;

    @InjectView(R.id.ans_hint)
    private TextView answerHint;

    @InjectView(R.id.poll_submit_button)
    private Button submitButton;

    @InjectView(R.id.poll_answered)
    private TextView answeredText;

    @InjectView(R.id.poll_footer)
    private LinearLayout footer;

    private ArrayAdapter answerAdapter;

    private PollModel pollManager;

    /**
     * The poll shown by the adapter. Item clicks write selections into it, and submit sends it.
     */
    private Poll currentPoll;

    /**
     * Picks the adapter from the state: result state uses a result adapter and leaves the choice
     * mode unchanged, while otherwise multiple-choice polls get multiple selection and others
     * single selection. The adapter is always rebuilt from the poll's answers.
     */
    private void refreshPoll() {
        this.currentPoll = this.pollManager.getPoll();
        this.questionText.setText(this.currentPoll.getIdentifier());

        if (pollManager.getState().equals(PollModel.PollState.ePollResult)) {
            if (this.currentPoll.isMultipleChoice()) {
                this.answerHint.setText(R.string.Multiple_choice_result_hint);
            } else {
                this.answerHint.setText(R.string.Single_choice_result_hint);
            }
            this.answerAdapter = new PollResultAdapter(getActivity(), R.layout.poll_result, this.currentPoll.getAnswers());
        } else if (this.currentPoll.isMultipleChoice()) {
            this.pollList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
            this.answerHint.setText(R.string.Multi_choice_hint);
            this.answerAdapter = new PollChoiceAdapter(getActivity(), R.layout.multichoice_answers_item, R.id.answer_text, this.currentPoll
                    .getAnswers());
        } else {
            this.pollList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            this.answerHint.setText(R.string.Single_choice_hint);
            this.answerAdapter = new PollChoiceAdapter(getActivity(), R.layout.singlechoice_answers_item, R.id.answer_text, this.currentPoll
                    .getAnswers());
        }

        this.pollList.setAdapter(this.answerAdapter);
        this.answerAdapter.notifyDataSetChanged();
    }

    /**
     * For example, a poll with zero selected answers keeps submit disabled, and one or more
     * enables it.
     */
    private void updateSubmitState() {
        this.submitButton.setEnabled(this.currentPoll.getSelectedCount() > 0);
    }

    /**
     * Answered shows the footer with a confirmation in place of submit, result hides the footer,
     * and any other state shows an enabled submit button.
     */
    private void updateViewsForState() {
        if (pollManager.getState().equals(PollModel.PollState.ePollAnswered)) {
            this.footer.setVisibility(View.VISIBLE);
            this.submitButton.setVisibility(View.GONE);
            this.answeredText.setVisibility(View.VISIBLE);
            // Redraws the answers so they reflect the answered state.
            this.answerAdapter.notifyDataSetChanged();
            this.submitButton.setEnabled(false);
        } else {
            if (pollManager.getState().equals(PollModel.PollState.ePollResult)) {
                this.footer.setVisibility(View.GONE);
            } else {
                this.footer.setVisibility(View.VISIBLE);
                this.submitButton.setEnabled(true);
                this.submitButton.setVisibility(View.VISIBLE);
                this.answeredText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onOpen() {
        Activity activity = getActivity();
        // Service callbacks may arrive off the UI thread, so the rebuild is posted to it.
        // updateSubmitState runs last to override the unconditional enable set by
        // updateViewsForState.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                refreshPoll();
                updateViewsForState();
                updateSubmitState();
            }
        });
    }

    /*
     * (non-Javadoc)
     * @see unnamed.WebinarCallbacks.StatusItem#onClose()
     */
    @Override
    public void onClose() {
    }

    @Override
    public void onUpdate() {
        Activity activity = getActivity();
        // Runs the same rebuild as onOpen, in the same order and for the same reason.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                refreshPoll();
                updateViewsForState();
                updateSubmitState();
            }
        });
    }

    /*
     * (non-Javadoc)
     * @see unnamed.WebinarCallbacks.StatusItem#onRefresh()
     */
    @Override
    public void onRefresh() {
    }

    /*
     * (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // The state is switched to answered first, so the views update at once and the submit
        // button hides before the service call finishes.
        PollController.getInstance().setState(PollModel.PollState.ePollAnswered);
        updateViewsForState();
        // The current poll is handed to the service's onError on a separate thread, off the UI
        // thread.
        new Thread(new Runnable() {

            public void run() {
                WebinarPollService.getInstance().onError(currentPoll);
            }
        }).start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Must be set before onViewCreated calls refreshPoll.
        this.pollManager = PollController.getInstance();

        return inflater.inflate(R.layout.pollfragment, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Ends the registration made by onStatus in onViewCreated, so callbacks stop once the
        // views they touch are gone.
        WebinarPollService.getInstance().onRemove(this);
    }

    /*
     * (non-Javadoc)
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list has already toggled its checked state, so that state is copied into the poll
        // before the submit button is rechecked.
        this.currentPoll.setAnswerSelected(position, this.pollList.isItemChecked(position));
        updateSubmitState();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fills the views before the listeners are attached and before the service registration
        // can deliver callbacks.
        refreshPoll();
        updateViewsForState();
        updateSubmitState();

        pollList.setOnItemClickListener(this);
        submitButton.setOnClickListener(this);

        WebinarPollService.getInstance().onStatus(this);
    }
}
