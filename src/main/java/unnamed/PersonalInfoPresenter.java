package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.android.gotomeeting.IG2MController;
import com.seltaren.android.gotomeeting.R;
import com.seltaren.android.presentation.util.ClearableEditText;

/**
 * Presents the name and email editor. It keeps the save button and the email field's IME action in
 * step with the model.
 */
public class PersonalInfoPresenter implements MeetingInfoModel.MeetingInfoListener {

    //-------------------
    // CONSTANTS
    //-------------------

    private static final String logTag = PersonalInfoPresenter.class.getName();

    //-------------------
    // INNER CLASSES
    //-------------------

    /**
     * Handles clicks on the name field, the email field and the save button
     */
    class ClickHandler implements View.OnClickListener {

            /**
             * Processes a given click
             */
            public void onClick(View v) {
                    // The name and email fields share this handler with the save button.
                    switch(v.getId()){
                            case R.id.Name:
                                    //The field gained focus, so change the cursor to visible
                                    nameField.setCursorVisible(true);

                                    break;

                            case R.id.Email:
                                    emailField.setCursorVisible(true);

                                    break;

                            case R.id.Save_PersonalInfo:
                                    saveInfo();

                                    break;

                            default:
                                    Log2.info(logTag + ": Invalid case reached in onClick");
                    }
            }
    }

    /**
     * Listens for and updates the save button when the email field changes
     */
    class EmailWatcher implements TextWatcher {

            public void afterTextChanged(Editable s) {
                    updateSaveButton();
            }
            public void beforeTextChanged(CharSequence s, int start,
                            int count, int after) {}
            public void onTextChanged(CharSequence s, int start,
                            int before, int count) {}
    }

    /**
     * Listens for and updates the save button when the name field changes
     */
    class NameWatcher implements TextWatcher {

            public void afterTextChanged(Editable s) {
                    updateSaveButton();
            }

            public void beforeTextChanged(CharSequence s, int start,
                            int count, int after) {}

            public void onTextChanged(CharSequence s, int start,
                            int before, int count) {}
    }

    /**
     * Handles IME actions and the enter key on the email field.
     */
    class EmailEditorActionListener implements TextView.OnEditorActionListener {

        /**
         * event is null for IME actions and non-null for hardware keys.
         */
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

            boolean handled = true;

            //Only the key-down event is handled so an action is not processed twice:
            if (emailField.hasFocus() && (event == null ||
                            event.getAction() == KeyEvent.ACTION_DOWN)) {

                // The enter key is handled here. IME actions fall through to the switch on the
                // field's IME option.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    //Process enter key press:
                    emailField.clearFocus();

                    //Only save when a name is entered and there is something to save:
                    if (nameField.getText().toString().equals("") == false && saveButton.isEnabled()) {
                        // Saves only with a non-empty name and an enabled save button. Otherwise
                        // focus returns to the name field.
                        saveInfo();
                    }
                    else {
                        nameField.requestFocus();
                    }
                }
                else {
                    // updateSaveButton() sets GO when there is something to save and NEXT
                    // otherwise, so this branch mirrors the button state.
                    switch (emailField.getImeOptions()) {
                        case EditorInfo.IME_ACTION_GO:
                            emailField.clearFocus();
                            saveInfo();

                            break;

                        case EditorInfo.IME_ACTION_NEXT:
                            emailField.clearFocus();
                            nameField.requestFocus();

                            break;

                        default:
                            Log2.info(logTag + ": Unhandled case in EmailEditorAction::onEditorAction");
                            // Returning false lets the system apply its default handling.
                            handled = false;
                    }
                }
            }
            else {
                handled = false;
            }

            return handled;
        }
    }

    /**
     * Moves the focus from the name field to the email field on the "Next" IME action or the
     * enter key.
     */
    class NameEditorActionListener implements TextView.OnEditorActionListener {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

            boolean handled = true;

            //Only the key-down event is handled so an action is not processed twice:
            if (nameField.hasFocus() && (event == null ||
                    event.getAction() == KeyEvent.ACTION_DOWN)) {

                // Only NEXT moves focus on. Other IME actions are handled only if they arrive as
                // the enter key.
                switch (actionId) {

                    case EditorInfo.IME_ACTION_NEXT:
                        //The IME button's label is "Next"
                        nameField.clearFocus();
                        emailField.requestFocus();

                        break;

                    default:

                        if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                            //Process enter key press:
                            nameField.clearFocus();
                            emailField.requestFocus();
                        }
                        else {
                            handled = false;
                        }
                }
            }
            else {
                handled = false;
            }

            return handled;
        }
    }

    /**
     * Dismisses the dialog when clicked.
     */
    static class DismissListener implements DialogInterface.OnClickListener {

            /**
             * Shared by all email error dialogs.
             */
            public void onClick(DialogInterface dia, int which) {
                dia.dismiss();
            }
    }

    //--------------------------
    // INSTANCE ATTRIBUTES
    //--------------------------

    private IG2MController controller;
    private Activity activity;

    //--------------------------
    // PRESENTATION ATTRIBUTES
    //--------------------------

    private ClearableEditText nameField = null;
    private ClearableEditText emailField = null;
    private Button saveButton = null;
    private boolean emailInvalid;
    /**
     * Fixed once in setupListeners(). It decides whether saving also notifies the controller.
     */
    private boolean waitingRoom = false;
    /**
     * When false, the save button's enabled state is shown only through setEnabled().
     */
    private boolean useAlpha = false;

    //--------------------------
    // CONSTRUCTOR
    //--------------------------

    /**
     * Instantiates all view elements, listeners, and data.
     *
     * @param view: the view to use in this presenter
     */
    public PersonalInfoPresenter(View view){

            activity = null;

            emailInvalid = false;

            nameField = (ClearableEditText) view.findViewById(R.id.Name);
            nameField.setClearButton((Button)view.findViewById(R.id.PersonalInfoNameClearButton));

            emailField = (ClearableEditText) view.findViewById(R.id.Email);
            emailField.setClearButton((Button)view.findViewById(R.id.PersonalInfoEmailClearButton));

            saveButton = (Button) view.findViewById(R.id.Save_PersonalInfo);

            // The view's context must be an Activity, otherwise this cast throws
            // ClassCastException.
            activity = (Activity) view.getContext();

            // Must run after the fields are found, since setupListeners() uses them.
            register();
    }

    //--------------------------
    // PUBLIC METHODS
    //--------------------------

    /**
     * Set the name field text
     * @param name name to set
     */
    @Override
    public void setNameText(final String name) {
            // Model callbacks may arrive off the UI thread, so the update is posted to it. A null
            // name is ignored.
            if(name != null){
                    activity.runOnUiThread(new Runnable(){
                            @Override
                            public void run() {
                                    nameField.setText(name.trim());
                            }
                    });
            }
    }

    /**
     * Set the email field text
     * @param email email to set
     */
    @Override
    public void setEmailText(final String email) {
            if(email != null){
                    activity.runOnUiThread(new Runnable(){
                            @Override
                            public void run() {
                                    emailField.setText(email.trim());
                            }
                    });
            }
    }

    @Override
    public void onNameChanged(String name) {
            //Do nothing
    }

    @Override
    public void onPhoneChanged(String phone) {
            //Do nothing

    }

    @Override
    public void onCompanyChanged(String company) {
            //Do nothing
    }

    /**
     * Does nothing if the input method service is unavailable.
     */
    public void hideNameKeyboard() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm != null) {
            imm.hideSoftInputFromWindow(nameField.getWindowToken(), 0);
        }
    }

    /**
     * Remove notification request on model
     * Pre-condition: must be previously registered with model/called after register()
     */
    public void unregister(){
            // After this the model no longer calls setNameText() or setEmailText().
            MeetingInfoModel model = MeetingInfoModelImpl.getInstance();
            model.removeListener(this);
    }

    //--------------------------
    // PRIVATE/PROTECTED METHODS
    //--------------------------

    private static void showEmailError(String format, EmailValidator.ValidationResult result, Context context) {
        // saveInfo() passes only results other than VALID. The three listed cases each select
        // their own message.
        int id = -1;

        switch(result) {

            case ILLEGAL_FORMAT:
                id = R.string.Email_Message1;
                break;

            case ILLEGAL_CHARS:
                id = R.string.Email_Message2;
                break;

            case INVALID_DOMAIN:
                id = R.string.Email_Message3;
                break;
        }

        AlertDialog.Builder dialog = DialogFactory.createDialog(
                context
                , 2
                , new PersonalInfoPresenter.DismissListener()
                , format
                , context.getString(id));

        // Queued rather than shown directly.
        DialogHelper2.getInstance().enqueueDialog(dialog.create(), context);
    }

    /**
     * Gets the controller, registers this object as a listener on the meeting info model and
     * sets up the listeners
     */
    private void register() {

            // Needed only when saving from the waiting room.
            controller = G2MApplication.appState.getController();

            MeetingInfoModel model = MeetingInfoModelImpl.getInstance();

            model.addListener(this);

            setupListeners();
    }

    /**
     * Enable or disable save button based on available data and comparison with existing data,
     * and set the email field's IME action accordingly.
     */
    private void updateSaveButton() {

            MeetingInfoModel model = MeetingInfoModelImpl.getInstance();

            // Both values are trimmed, so whitespace-only edits do not enable saving.
            String currentName = nameField.getText().toString().trim();
            String currentEmail = emailField.getText().toString().trim();

            //Don't allow a name to be updated to empty, or the same as before:
            if (currentName.equals("") == false
                    && (currentName.equals(model.getName()) == false
                    || currentEmail.equals(model.getEmail()) == false)) {
                    //Change IME button behavior to save:
                    emailField.setImeOptions(EditorInfo.IME_ACTION_GO);

                    // Enabled only for a non-empty name that differs from the model's name, or an
                    // email that differs from the model's email.
                    saveButton.setEnabled(true);
                    if(useAlpha){
                            saveButton.setAlpha(1.0f);
                    }
                    saveButton.setFocusable(true);
            }
            else {
                    //Change IME button behavior to next item:
                    emailField.setImeOptions(EditorInfo.IME_ACTION_NEXT);

                    saveButton.setEnabled(false);
                    if(useAlpha){
                            saveButton.setAlpha(.80f);
                    }
                    saveButton.setFocusable(false);
            }
    }
    
    /**
     * Create and apply listeners to UI controls
     */
    private void setupListeners() {

            ClickHandler handler = new ClickHandler();
            nameField.setOnClickListener(handler);
            nameField.setOnEditorActionListener(new NameEditorActionListener());
            nameField.addTextChangedListener(new NameWatcher());
            // Starts at NEXT. updateSaveButton() changes only the email field's IME action.
            nameField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            // Puts the cursor after any existing text.
            nameField.setSelection(nameField.length());
            emailField.setOnClickListener(handler);
            emailField.setOnEditorActionListener(new EmailEditorActionListener());
            emailField.addTextChangedListener(new EmailWatcher());
            emailField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            // Disabled until a text change makes updateSaveButton() find something to save.
            saveButton.setEnabled(false);
            saveButton.setFocusable(false);

            useAlpha = AppEnvironment.getInstance().isTablet();
            if(useAlpha){
                    saveButton.setAlpha(.80f);
            }

            saveButton.setOnClickListener(handler);

            // Read once at setup. A later change of meeting stage does not update it.
            if(G2MApplication.appState.getMeetingStage() == G2MApplication.MeetingStage.WaitingRoom){
                    waitingRoom = true;
            }

    }

    /**
     * Hide the keyboard unless the save button has the focus
     */
    private void hideKeyboard() {

            View focusedView = activity.getCurrentFocus();

            // Leaving the keyboard up when the save button has focus avoids closing it mid-action.
            if (focusedView != null && focusedView != saveButton) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if(imm != null) {
                    imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                }
            }
    }

    /**
     * Validates the email, stores the info into the model and updates the fields.
     */
    private void saveInfo(){

            //Validate email, tell the user if invalid
            String emailString = emailField.getText().toString();

            // An empty email skips validation and is saved as empty.
            if (emailString.equals("") == false) {
                EmailValidator.ValidationResult result = EmailValidator.validate(emailString);

                if (result != EmailValidator.ValidationResult.VALID) {
                    emailInvalid = true;
                    PersonalInfoPresenter.showEmailError(activity.getString(R.string.Provide_Valid_Email_Title), result, activity);
                    emailField.setCursorVisible(true);
                    emailField.requestFocus();
                    // Nothing is stored while the email is invalid.
                    return;
                }
            }

            String name = nameField.getText().toString();
            String email = emailField.getText().toString();

            storeInfo(name.trim(), email.trim());

            if (waitingRoom) {
                // The controller is told only when the presenter was set up in the waiting room.
                controller.onPersonalInfoUpdated();
            }

            saveButton.setEnabled(false);
            saveButton.setFocusable(false);
            if(useAlpha){
                    saveButton.setAlpha(.80f);
            }

            //Remove leading and trailing spaces from the fields:
            nameField.setText(name.trim());
            // setText fires the watchers. The explicit updateSaveButton() below then compares
            // against the model, which now holds the saved values, so the button ends up disabled.
            emailField.setText(email.trim());
            nameField.requestFocus();
            nameField.setSelection(nameField.length());
            hideKeyboard();

            updateSaveButton();

            //Show "User info updated":
            Toast infoToast = Toast.makeText(activity, activity.getString(R.string.Personal_Info_Updated), Toast.LENGTH_SHORT);
            infoToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            infoToast.show();
    }

    /**
     * Read the name/email field info from the model
     *
     * Pre-condition: view is present
     */
    public void loadFields() {

            MeetingInfoModel model = MeetingInfoModelImpl.getInstance();

            //Load up name and email:
            String name = "";
            // A null from the model is shown as an empty field. setText triggers the watchers,
            // which recompute the save button.
            if (model.getName() == null) {
                    name = "";
            }
            else {
                    name = model.getName();
            }
            nameField.setText(name);

            String email = "";
            if (model.getEmail() == null) {
                    email = "";
            }
            else {
                    email = model.getEmail();
            }
            emailField.setText(email);
    }

    /**
     * Store the specified info into the model
     * @param name
     * @param email
     */
    protected void storeInfo(String name, String email){

            // Values arrive already trimmed from saveInfo().
            MeetingInfoModel model = MeetingInfoModelImpl.getInstance();

            model.setName(name);
            model.setEmail(email);
    }
}
