/*
 * Shows a session's question list with an input bar for asking new questions. Typed text enables
 * the send button, and sending passes the text to the QAndAService singleton on a new thread. Each
 * onViewCreated builds a new QuestionAdapter from the questions held by the CanAskQuestionsModel
 * instance obtained in onCreateView, and detaches any earlier adapter first. Tapping a question
 * opens a context menu that copies its text or answer to the clipboard.
 */
package com.seltaren.android.presentation.insession;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.seltaren.android.gotomeeting.R;

import roboguice.fragment.RoboFragment;
import roboguice.inject.ContextSingleton;
import roboguice.inject.InjectView;

import unnamed.CanAskQuestionsModel;
import unnamed.ChatSource;
import unnamed.ClipboardHelper;
import unnamed.QAndAService;
import unnamed.QuestionAdapter;
import unnamed.SessionInfo;

/**
 * One instance per context, so the adapter field can outlive a single view.
 */
@ContextSingleton
public class QAndAFragment extends RoboFragment implements View.OnTouchListener {

    @InjectView(android.R.id.list)
    private ListView questionList;

    @InjectView(R.id.InputQuestion)
    private EditText questionInput;

    @InjectView(R.id.SendQuestion)
    private Button sendButton;

    @InjectView(R.id.QAndABar)
    private View qAndABar;

    /**
     * Supplies the question list for the adapter. It is set in onCreateView, which must run before
     * onViewCreated reads it.
     */
    private ChatSource questionSource;

    private QuestionAdapter questionAdapter;

    /**
     * A single instance serves the bar, the input and the send button, and clicks are routed by
     * comparing the source view.
     */
    class QAndAListener implements View.OnClickListener, AdapterView.OnItemClickListener, TextWatcher {

        /*
         * (non-Javadoc)
         * @see android.view.View.OnClickListener#onClick(android.view.View)
         */
        @Override
        public void onClick(View v) {
            // The question is sent before the field is cleared. Clearing then fires
            // afterTextChanged, which disables the button.
            if (v.equals(sendButton)) {
                String question = questionInput.getText().toString();
                sendQuestion(question);
                questionInput.setText("");
            } else if (v.equals(qAndABar)) {
                // clicks on the bar are consumed here
            }
        }

        /*
         * (non-Javadoc)
         * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A tap on a question opens the same context menu a long press would.
            if (parent.equals(questionList)) {
                getActivity().openContextMenu(view);
            }
        }

        /*
         * (non-Javadoc)
         * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
         */
        @Override
        public void afterTextChanged(Editable s) {
            // Unlike chat there is no recipient, so only the trimmed text counts: "  ?  " enables
            // sending, while an all-space entry does not.
            boolean enableSendButton = !TextUtils.isEmpty(s.toString().trim());
            sendButton.setEnabled(enableSendButton);
        }

        /*
         * (non-Javadoc)
         * @see android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence, int, int, int)
         */
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        /*
         * (non-Javadoc)
         * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int, int, int)
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    /**
     * The null check keeps a missing input manager from failing onPause.
     */
    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            inputManager.hideSoftInputFromWindow(questionInput.getWindowToken(), 0);
        }
    }

    /**
     * The service call runs on its own thread so the UI thread is not blocked. The final parameter
     * lets the runnable capture the text.
     */
    private void sendQuestion(final String question) {
        Thread sendQuestionThread = new Thread(new Runnable() {
            /*
             * (non-Javadoc)
             * @see java.lang.Runnable#run()
             */
            @Override
            public void run() {
                QAndAService.getInstance().connectTo(question);
            }
        });
        sendQuestionThread.start();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Menus from other fragments share this callback, so only items in the Q&A group are
        // handled here.
        if (item.getGroupId() != R.id.GroupQAndA) {
            return super.onContextItemSelected(item);
        }

        getActivity().closeContextMenu();
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        SessionInfo question = questionAdapter.getItem(menuInfo.position);
        if (question == null) {
            return super.onContextItemSelected(item);
        }

        ClipboardHelper clipboard = new ClipboardHelper(getActivity());
        switch (item.getItemId()) {
            case R.id.CopyQuestionText:
                // The question text copied is whatever getName returns.
                clipboard.copyToClipboard(getString(R.string.CopyQuestionText), question.getName());
                Toast.makeText(getActivity(), R.string.QuestionTextCopied, Toast.LENGTH_SHORT).show();
                return true;
            case R.id.CopyAnswerText:
                // The answer copied is the value of getId. onCreateContextMenu removes this item
                // when that value is null, so it is non-null here.
                clipboard.copyToClipboard(getString(R.string.CopyAnswerText), question.getId());
                Toast.makeText(getActivity(), R.string.AnswerTextCopied, Toast.LENGTH_SHORT).show();
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (!v.equals(questionList)) {
            return;
        }

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        SessionInfo question = questionAdapter.getItem(info.position);
        if (question != null) {
            menu.setHeaderTitle(getString(R.string.SelectOption));
            getActivity().getMenuInflater().inflate(R.menu.qandmessage_options, menu);
            // A question with a null id offers only the copy-question item.
            if (question.getId() == null) {
                menu.removeItem(R.id.CopyAnswerText);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // Must be set before onViewCreated builds the adapter from it.
        questionSource = CanAskQuestionsModel.getInstance();

        return inflater.inflate(R.layout.qandafragment, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Tears down the adapter built in the most recent onViewCreated.
        questionAdapter.detach();
        questionAdapter = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes any context menu still open for the list whose view is going away.
        getActivity().closeContextMenu();
    }

    @Override
    public void onPause() {
        super.onPause();

        hideKeyboard();
    }

    /*
     * (non-Javadoc)
     * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Consume every touch event.
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        QAndAListener listener = new QAndAListener();
        qAndABar.setOnClickListener(listener);
        questionInput.addTextChangedListener(listener);
        sendButton.setOnClickListener(listener);

        registerForContextMenu(questionList);

        // Each view creation gets a new adapter, and the previous one is detached first so that
        // only one adapter stays attached to the question source.
        if (questionAdapter != null) {
            questionAdapter.detach();
        }
        questionAdapter = new QuestionAdapter(getActivity(), R.id.question, this.questionSource.getQuestions());
        questionList.setDivider(null);
        questionList.setDividerHeight(0);
        questionList.setAdapter(questionAdapter);
        questionList.setOnItemClickListener(listener);
    }
}
