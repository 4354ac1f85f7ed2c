/*
 * Question-and-answer panel that lists QAndAModel's messages, both questions with answers and chat
 * messages, and lets the user type and send a new question. One InputWatcher handles typing, the
 * send button and list taps, and QAndAService sends each question on its own new thread. Tapping a
 * list row opens a context menu whose entries depend on the message type and copy text to the
 * clipboard. The adapter is rebuilt each time the view is created and disposed on destroy.
 */
package com.seltaren.universal.ui.fragments;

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
import com.seltaren.universal.miscellaneous.ChatMessage;
import com.seltaren.universal.miscellaneous.IG2MMessage;
import com.seltaren.universal.miscellaneous.QAndAMessage;
import com.seltaren.universal.models.IQAndAModel;
import com.seltaren.universal.models.QAndAModel;
import com.seltaren.universal.services.QAndAService;
import com.seltaren.universal.ui.adapters.QAndAMessageAdapter;
import com.seltaren.universal.util.ClipboardManager;

import roboguice.fragment.RoboFragment;
import roboguice.inject.ContextSingleton;
import roboguice.inject.InjectView;

/**
 * Roboguice scope: injection yields one instance of this fragment per Context.
 */
@ContextSingleton
public class QAndAFragment extends RoboFragment implements View.OnTouchListener{

    /**
     * One object serves as text watcher for the input, click listener for the send button and bar,
     * and item click listener for the list.
     */
    private class InputWatcher implements TextWatcher, View.OnClickListener, AdapterView.OnItemClickListener {
        @Override
        public void afterTextChanged(final Editable s) {
            // Trimmed first: e.g. "   " keeps the send button disabled.
            _sendQuestionButton.setEnabled(!TextUtils.isEmpty(s.toString().trim()));
        }

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
        }

        @Override
        public void onClick(final View view) {
            if (view.equals(_sendQuestionButton)) {
                sendQuestion(_inputQuestionEditText.getText().toString());
                // The question text was already read, so clearing is safe. The clear also runs
                // afterTextChanged, which disables the button again.
                _inputQuestionEditText.setText("");
            }
            else if (view.equals(_qAndABar)) {
            
            }
        }

        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            if (parent.equals(_qAndAMessagesList)) {
                // A short tap opens the same context menu a long press would, since the list is
                // registered for context menus.
                getActivity().openContextMenu(view);
            }
        }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        }
    }

    // -----------------------------------------------------------------------
    // Local data
    // -----------------------------------------------------------------------

    private IQAndAModel _qAndAModel;
    /**
     * Replaced on each onViewCreated, disposed and set to null in onDestroy.
     */
    private QAndAMessageAdapter _qAndAMessageAdapter;

    // -----------------------------------------------------------------------
    // Injected Views
    // -----------------------------------------------------------------------

    @InjectView(R.id.QAndABar) private View _qAndABar;
    @InjectView(R.id.QAndAMessagesList) private ListView _qAndAMessagesList;
    @InjectView(R.id.InputQuestion) private EditText _inputQuestionEditText;
    @InjectView(R.id.SendQuestion) private Button _sendQuestionButton;

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard using the question field's window token, but only if the input
        // service was found.
        if(imm != null) {
            imm.hideSoftInputFromWindow(_inputQuestionEditText.getWindowToken(), 0);
        }
    }

    private void sendQuestion(final String questionText) {
        // A new thread per question keeps the service call off the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                QAndAService.getInstance().sendQuestion(questionText);
            }
        }).start();
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int groupId = item.getGroupId();
        // Only entries from the Q&A or chat menu groups are handled here; anything else goes to
        // the default handling.
        if (groupId == R.id.GroupQAndA || groupId == R.id.GroupChat) {
            // Close context menu explicitly
            getActivity().closeContextMenu();

            // Get the selected item
            final ListView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            // position is the row that opened the menu; a null item falls back to default
            // handling.
            final IG2MMessage g2mMessage = _qAndAMessageAdapter.getItem(menuInfo.position);
            if (g2mMessage == null) {
                return super.onContextItemSelected(item);
            }

            final ClipboardManager clipboard = new ClipboardManager(getActivity());

            // Process the selected Menu item
            switch (item.getItemId()) {
            // The casts match the menu shown, because onCreateContextMenu inflates the chat menu
            // only for ChatMessage and the Q&A menu only for QAndAMessage.
            case R.id.CopyChatText:
                clipboard.copyToClipboard(getString(R.string.CopyChatText), ((ChatMessage)g2mMessage).getText());
                Toast.makeText(getActivity(), R.string.ChatTextCopied, Toast.LENGTH_SHORT).show();
                return true;
            case R.id.CopyQuestionText:
                clipboard.copyToClipboard(getString(R.string.CopyQuestionText), ((QAndAMessage)g2mMessage).getQuestionText());
                Toast.makeText(getActivity(), R.string.QuestionTextCopied, Toast.LENGTH_SHORT).show();
                return true;
            // Offered only when answer text exists, since onCreateContextMenu removes this entry
            // otherwise.
            case R.id.CopyAnswerText:
                clipboard.copyToClipboard(getString(R.string.CopyAnswerText), ((QAndAMessage)g2mMessage).getAnswerText());
                Toast.makeText(getActivity(), R.string.AnswerTextCopied, Toast.LENGTH_SHORT).show();
                return true;
            }
        }

        // Not processing this item
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        // Only the message list gets a menu, and only for a row whose item is non-null.
        if (view.equals(_qAndAMessagesList)) {
            final ListView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
            IG2MMessage g2mMessage = _qAndAMessageAdapter.getItem(adapterMenuInfo.position);
            if (g2mMessage != null) {
                menu.setHeaderTitle(getString(R.string.SelectOption));

                if (g2mMessage instanceof QAndAMessage) {
                    getActivity().getMenuInflater().inflate(R.menu.qandmessage_options, menu);
                
                    // Remove the CopyAnswerText entry if the answer text isn't available yet
                    if (((QAndAMessage) g2mMessage).getAnswerText() == null) {
                        menu.removeItem(R.id.CopyAnswerText);
                    }
                }
                else if (g2mMessage instanceof ChatMessage) {
                    getActivity().getMenuInflater().inflate(R.menu.chatmessage_options, menu);
                    
                    // hide the reply option
                    MenuItem replyItem = menu.findItem(R.id.ReplyChat);
                    replyItem.setVisible(false);
                }
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,final Bundle savedInstanceState) {
        // Only the model reference is set here; injected views are not available yet, so they are
        // set up in onViewCreated.
        super.onCreateView(inflater, container, savedInstanceState);

        // Initialize local data
        _qAndAModel = QAndAModel.getInstance();

        // Inflate from the layout XML
        return inflater.inflate(R.layout.qandafragment, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (_qAndAMessageAdapter != null) {
            // Releases the adapter's resources before dropping the reference.
            _qAndAMessageAdapter.dispose();
            _qAndAMessageAdapter = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Closes any context menu still open for this fragment's list before its views go away.
        getActivity().closeContextMenu();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the soft keyboard whenever the panel leaves the foreground.
        hideKeyboard();
    }

    @Override
    public boolean onTouch(final View view, final MotionEvent event) {
        // If we return true here, no additional UI events are sent the views under the touched area
        return true;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        // Roboguice fills the @InjectView fields during this super call, so the views are touched
        // only after it.
        super.onViewCreated(view, savedInstanceState);
        final InputWatcher inputWatcher = new InputWatcher();
        _qAndABar.setOnClickListener(inputWatcher);
        // Initialize input question field
        _inputQuestionEditText.addTextChangedListener(inputWatcher);
        _sendQuestionButton.setOnClickListener(inputWatcher);
        // Lets long presses, and the short taps routed in InputWatcher, open the menu built in
        // onCreateContextMenu.
        registerForContextMenu(_qAndAMessagesList);

        // Initialize the list of questions, etc.
        if (_qAndAMessageAdapter != null) {
            _qAndAMessageAdapter.dispose();
        }
        _qAndAMessageAdapter = new QAndAMessageAdapter(getActivity(), R.id.question, _qAndAModel.getQuestionsAndAnswers());
        // Removes row separators entirely: no divider drawable and zero height.
        _qAndAMessagesList.setDivider(null);
        _qAndAMessagesList.setDividerHeight(0);
        _qAndAMessagesList.setAdapter(_qAndAMessageAdapter);
        // Routes row taps to InputWatcher, which opens the row's context menu.
        _qAndAMessagesList.setOnItemClickListener(inputWatcher);
    }
}
