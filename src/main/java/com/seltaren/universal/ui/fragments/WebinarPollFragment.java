/*
 * Shows a webinar poll question and its answers as a single-choice list, a multiple-choice list,
 * or a results list, depending on the poll state in the shared poll model. The model is read in
 * onCreateView, and onViewCreated builds the UI and registers for poll service callbacks only when
 * poll info is already present. The open and results-shared callbacks rebuild the UI on the UI
 * thread. Each refresh runs in a fixed order: updateUIContents, then updateUIControls, then
 * updateButtonState. Submitting marks the poll answered in the model and sends the answer on a
 * background thread.
 */
package com.seltaren.universal.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.models.IWebinarPollModel;
import com.seltaren.universal.models.WebinarPollInfo;
import com.seltaren.universal.models.WebinarPollModel;
import com.seltaren.universal.services.IWebinarPollService;
import com.seltaren.universal.services.WebinarPollService;
import com.seltaren.universal.ui.adapters.PollAnswersAdapter;
import com.seltaren.universal.ui.adapters.PollResultAdapter;

import roboguice.fragment.RoboFragment;
import roboguice.inject.ContextSingleton;
import roboguice.inject.InjectView;

/**
 * Under RoboGuice, this annotation scopes injected instances to one per context, and the view
 * fields below are filled in by RoboGuice after the view is created.
 */
@ContextSingleton
public class WebinarPollFragment extends RoboFragment implements View.OnClickListener, AdapterView.OnItemClickListener, IWebinarPollService.IPollStateListener {

    /**
     * Taken from the model singleton in onCreateView, before onViewCreated or any callback reads
     * it.
     */
    private IWebinarPollModel _webinarPollModel;
    /**
     * Rebuilt on every updateUIContents call, and updateUIControls notifies it, so
     * updateUIContents must run first.
     */
    private ArrayAdapter _pollAnsArrayAdapter;
    /**
     * Records the user's selections, and the same object is submitted by onClick.
     */
    private WebinarPollInfo _pollInfo;

    @InjectView(R.id.poll_question) private TextView _pollQuestion;
    @InjectView(R.id.ans_hint) private TextView _ansHint;
    @InjectView(R.id.pollList) private ListView _answerList;
    @InjectView(R.id.poll_submit_button) private Button _submitBtn;
    @InjectView(R.id.poll_answered) private TextView _pollAnsweredText;
    @InjectView(R.id.poll_footer) private LinearLayout _footer;

    /**
     * Updates submit button enabledness based on answers selected.
     */
    private void updateButtonState() {
        // The button is enabled only once at least one answer is selected, so with a selection
        // count of 0 it stays disabled even after updateUIControls enabled it.
        _submitBtn.setEnabled(_pollInfo.getSelectionCnt() > 0);
    }

    /**
     * Updates poll UI contents based on poll state.
     */
    private void updateUIContents() {
        // Re-read on each refresh so that a callback picks up the model's current poll and not a
        // cached one.
        _pollInfo = _webinarPollModel.getPollInfo();
        if (_pollInfo != null) {
            _pollQuestion.setText(_pollInfo.getQuestion());
            // Set answer radio button or checkbox
            if (_webinarPollModel.getPollState().equals(IWebinarPollModel.PollState.ePollResult)) {
                if (_pollInfo.isMultipleChoice()) {
                    _ansHint.setText(R.string.Multiple_choice_result_hint);
                } else {
                    _ansHint.setText(R.string.Single_choice_result_hint);
                }
                _pollAnsArrayAdapter = new PollResultAdapter(getActivity(), R.layout.poll_result, _pollInfo.getAnswerslist());
            } else if (_pollInfo.isMultipleChoice()) {
                // The choice mode makes the ListView track checked rows, and onItemClick reads
                // that state back with isItemChecked.
                _answerList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                _ansHint.setText(R.string.Multi_choice_hint);
                _pollAnsArrayAdapter = new PollAnswersAdapter(getActivity(),
                        R.layout.multichoice_answers_item, R.id.answer_text, _pollInfo.getAnswerslist());
            } else {
                _answerList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                _ansHint.setText(R.string.Single_choice_hint);
                _pollAnsArrayAdapter = new PollAnswersAdapter(getActivity(),
                        R.layout.singlechoice_answers_item, R.id.answer_text, _pollInfo.getAnswerslist());
            }
            // A new adapter is set each time, so rows from an earlier poll or state are not
            // reused.
            _answerList.setAdapter(_pollAnsArrayAdapter);
            _pollAnsArrayAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Updates poll UI controls based on poll state.
     */
    private void updateUIControls() {
        // Once answered, the submit button is swapped for the answered text and disabled, and the
        // list is redrawn to reflect the locked selection.
        if (_webinarPollModel.getPollState().equals(IWebinarPollModel.PollState.ePollAnswered)) {
            _submitBtn.setVisibility(View.GONE);
            _pollAnsweredText.setVisibility(View.VISIBLE);
            _pollAnsArrayAdapter.notifyDataSetChanged();
            _submitBtn.setEnabled(false);
        } else if (_webinarPollModel.getPollState().equals(IWebinarPollModel.PollState.ePollResult)) {
            // In the results state the whole footer is hidden, which removes both the submit
            // button and the answered text.
            _footer.setVisibility(View.GONE);
        } else {
            // Any other state reopens answering: the footer is shown and the button enabled, and
            // updateButtonState afterwards disables it again if nothing is selected.
            _submitBtn.setEnabled(true);
            _footer.setVisibility(View.VISIBLE);
            _submitBtn.setVisibility(View.VISIBLE);
            _pollAnsweredText.setVisibility(View.GONE);
        }
    }

    // State listeners
    @Override
    public void onPollOpened() {
        // Service callbacks may arrive off the main thread, so all view work is posted to the UI
        // thread.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                updateUIContents();
                updateUIControls();
                updateButtonState();
            }
        });
    }

    /**
     * Closing the poll leaves the current UI as it is.
     */
    @Override
    public void onPollClosed() {
    }

    @Override
    public void onPollResultShared() {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                updateUIContents();
                updateUIControls();
                updateButtonState();
            }
        });
    }

    /**
     * Hiding the results leaves the current UI as it is.
     */
    @Override
    public void onPollResultHide() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The model is fetched here because onViewCreated reads it immediately after this method
        // returns.
        _webinarPollModel = WebinarPollModel.getInstance();
        return inflater.inflate(R.layout.pollfragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        _pollInfo = _webinarPollModel.getPollInfo();
        // With no poll info, no listeners are attached and no service callback is registered, so
        // the view stays empty.
        if (_pollInfo != null) {
            updateUIContents();
            updateUIControls();
            updateButtonState();
            _answerList.setOnItemClickListener(this);
            _submitBtn.setOnClickListener(this);
            WebinarPollService.getInstance().registerListener(this);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The listener is removed whether or not it was registered in onViewCreated.
        WebinarPollService.getInstance().unregisterListener(this);
    }

    //
    // OnClickListener interface implementation
    //

    @Override
    public void onClick(View arg0) {
        // Changed state and update the UI immediately.
        WebinarPollModel.getInstance().setPollState(IWebinarPollModel.PollState.ePollAnswered);
        // The model state changes first, so the UI shows the answered state at once without
        // waiting for the network call.
        updateUIControls();
        // The answer is sent off the UI thread, and the model state stays answered whatever that
        // call's outcome.
        new Thread(new Runnable() {
            @Override
            public void run() {
                //submit answer in a non ui thread
                WebinarPollService.getInstance().answerPoll(_pollInfo);
            }
        }).start();

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Set and record user selection
        _pollInfo.setUserSelection(position, _answerList.isItemChecked(position));
        updateButtonState();
    }

}
