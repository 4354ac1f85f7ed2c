/*
 * Shows the user's mute state as a button icon, toggles self-mute on click, and reports mute
 * changes with a toast or a dialog. Voice-model callbacks never draw directly, whatever thread
 * they arrive on: they call refreshUi or setEnabledAsync, whose AsyncTasks run updateUI or
 * setEnabled in onPostExecute on the UI thread. onFinishInflate must run first, because it sets
 * the voice model, the dialog controller, the toast layout and the shared static Toast. Attaching
 * to a window registers the voice and audio listeners, and detaching removes them. One lock orders
 * the mute-state read and icon choice against the enable changes made after inflation.
 */
package com.seltaren.android.presentation.muteunmute;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.seltaren.android.gotomeeting.R;
import com.seltaren.gotomeeting.models.IVoiceModel;

import unnamed.AppEnvironment;
import unnamed.AudioInfo2;
import unnamed.ConfirmationDialogController;
import unnamed.HeadsetManager;
import unnamed.Log2;
import unnamed.VoiceCallStateHandler;
import unnamed.VoiceModel;

/**
 * This is the mute unmute button, it updates itself when the mute state
 * changes, allows the user to change the mute state through touch input, and
 * notifies the user of changes in mute through a brief toast notification.
 */
public class MuteUnmuteView extends ImageView implements View.OnClickListener,
        IVoiceModel.VoiceListener {

    /**
     * Held in updateUI and around the setEnabled calls in EnableTask and onAttachedToWindow, so
     * the enabled flag cannot change between updateUI testing isEnabled and setting the image.
     */
    private Object lock = new Object();

    private IVoiceModel voiceModel;
    private ConfirmationDialogController notifier;
    /**
     * Static, so every instance shares one Toast; each inflation replaces it, and showToast uses
     * whichever was created last.
     */
    private static Toast toast = null;
    /**
     * One inflated layout reused for every toast; showToast overwrites its icon and both texts
     * each time.
     */
    private LinearLayout tst;

    /**
     * Creates the mute unmute view with the given context and attribute set.
     */
    public MuteUnmuteView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * text and subtext are string resource ids and drawable is a drawable id. The cast requires
     * the view's context to be an Activity, or a ClassCastException is thrown; tst and toast must
     * already be set by onFinishInflate, or the posted Runnable fails with a NullPointerException.
     */
    private void showToast(final int text, final int subtext, final int drawable) {

        final Context context = getContext();
        // Shows the custom toast on the UI thread to notify the user that
        // their mute state has changed.
        ((Activity) context).runOnUiThread(new Runnable() {

            public void run() {

                tst.setMinimumHeight(150);
                tst.setMinimumWidth(170);
                ImageView icon = (ImageView) tst.findViewById(R.id.toast_icon);

                icon.setImageResource(drawable);

                TextView txt = (TextView) tst.findViewById(R.id.toast_msg);
                txt.setText(text);

                TextView sub = (TextView) tst.findViewById(R.id.toast_sub_msg);
                sub.setText(subtext);

                toast.setView(tst);

                toast.show();

            }

        });
    }

    /**
     * Picks the icon from the current mute state and isEnabled; it is reached through refreshUi,
     * so it runs on the UI thread.
     */
    private void updateUI() {
        Log2.debug("In MuteUnmuteView.updateUI()");

        boolean muted;
        synchronized (lock) {
            IVoiceModel.MuteState muteState = voiceModel.getMuteState();

            // Self mute and organizer mute both count as muted; any other state gets the unmuted
            // icon.
            muted = muteState == IVoiceModel.MuteState.SELF_MUTED
                    || muteState == IVoiceModel.MuteState.ORGANIZER_MUTED;
            Log2.debug("MuteState is " + muteState);
            // Tablets use three icons: active or inactive by mute state while enabled, and one
            // disabled icon whatever the mute state.
            if (AppEnvironment.getInstance().isTablet()) {
                if(isEnabled()) {
                    if (muted) {
                        setImageResource(R.drawable.icon_tablet_mute_active);
                    } else {
                        setImageResource(R.drawable.icon_tablet_mute_inactive);
                    }
                }else {
                    setImageResource(R.drawable.icon_tablet_mute_disabled);
                }
            } else {
                // Phones have only two state lists, so a disabled button always shows the unmute
                // list; for example, muted but disabled gives unmute_statelist.
                if (muted && isEnabled()) {
                    setImageResource(R.drawable.mute_statelist);
                } else {
                    setImageResource(R.drawable.unmute_statelist);
                }
            }
            return;
        }
    }

    /**
     * Any open dialog is dismissed before acting, so only one is showing. An organizer unmute
     * shows a dialog and does not refresh the icon here; an organizer mute shows a toast and
     * redraws.
     */
    @Override
    public void onOrganizerMuted(boolean isOrganizerMuted) {
        if (!isOrganizerMuted) {
            if (notifier.isShowing()) {
                notifier.dismiss();
            }
            notifier.show(R.string.Unmuted_By_Organizer,
                    R.string.Unmuted_Title, true);
        } else {
            if (notifier.isShowing()) {
                notifier.dismiss();
            }
            showToast(R.string.Organizer_Muted_Toast_Text,
                    R.string.Toast_Subtext_Empty,
                    R.drawable.icon_mute_toast);
            refreshUi();
        }
    }

    /**
     * Redraws first. Self-muted gives the muted toast. Unmuted gives the unmuted toast only when
     * the organizer has not muted, and the extra subtext only when no headset is connected.
     * Unmuting while organizer-muted shows no toast.
     */
    @Override
    public void onSelfMuted(final boolean isMuted, final boolean isOrganizerMuted) {
        Log2.debug("In MuteUnmuteView.onSelfMuted()");
        refreshUi();

        if (isMuted) {
            showToast(R.string.Muted_Toast_Text,
                    R.string.Toast_Subtext_Empty,
                    R.drawable.icon_mute_toast);
        } else if (!isOrganizerMuted) {
            showToast(R.string.Unmuted_Toast_Text,
                    HeadsetManager.getInstance().isHeadsetConnected() ? R.string.Toast_Subtext_Empty
                            : R.string.Unmuted_Toast_Subtext,
                    R.drawable.icon_unmute_toast);
        }
    }

    @Override
    public void onVoiceUpdated() {
        // The button is not updated from here.
    }

    /**
     * The icon is refreshed only when the voice model is not on phone audio; on phone audio the
     * button is left as it is.
     */
    @Override
    public void onJoinFailed() {
        if (!voiceModel.isPhoneAudio()) {
            refreshUi();
        }
    }

    /**
     * Sends the flag through EnableTask so that setEnabled runs on the UI thread under the lock.
     */
    void setEnabledAsync(boolean voiceConnected) {
        new EnableTask().execute(voiceConnected);
    }

    /**
     * Enables and redraws only when not on phone audio.
     */
    @Override
    public void onJoinSucceeded() {
        if (!voiceModel.isPhoneAudio()) {
            setEnabledAsync(true);
            refreshUi();
        }
    }

    /**
     * A disconnect disables and redraws whatever the audio type.
     */
    @Override
    public void onVoiceDisconnected() {
        setEnabledAsync(false);
        refreshUi();
    }

    /**
     * Refreshes the image drawn on the button.
     */
    void refreshUi() {
        // Each call starts a new task that does nothing in the background; it only moves updateUI
        // onto the UI thread.
        new UpdateUiTask().execute();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    public void onClick(View arg0) {
        // The state is read fresh on each click. Self-muted unmutes and unmuted mutes. Organizer
        // mute cannot be lifted here, so a dialog explains this instead. A state not listed does
        // nothing.
        IVoiceModel.MuteState muteState = voiceModel.getMuteState();
        switch (muteState) {
            case SELF_MUTED:
                voiceModel.setMuted(false);
                break;
            case UNMUTED:
                voiceModel.setMuted(true);
                break;
            case ORGANIZER_MUTED:
                if (notifier.isShowing()) {
                    notifier.dismiss();
                }
                notifier.show(R.string.Unmute_Not_Possible,
                        R.string.Unmute_Not_Possible_Title, false);
                break;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View#onFinishInflate()
     */
    @Override
    public void onFinishInflate() {
        // All wiring but the voice listener (added at attach) happens here, so voiceModel, notifier
        // and tst stay null until inflation finishes.
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with no parent, as a detached view whose only use is as the Toast's view.
        tst = (LinearLayout) inflater.inflate(R.layout.customtoast, null);

        notifier = new ConfirmationDialogController(getContext());
        // The same dialog controller also becomes the call-state handler's callback.
        VoiceCallStateHandler.getInstance().setCallback(notifier);
        // Built on the application-wide context, not the view's; the static field is replaced by
        // every instance that inflates.
        toast = new Toast(AppEnvironment.getInstance().getContext());
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);

        voiceModel = VoiceModel.getInstance();
        setOnClickListener(this);
        // The initial enabled flag comes from the voice state here, while onAttachedToWindow
        // recomputes it from the connection state.
        if (voiceModel.getVoiceState() == IVoiceModel.VoiceState.CONNECTED) {
            Log2.debug("VoiceState is connected");
            setEnabled(true);
        } else {
            Log2.debug("VoiceState is disconnected");
            setEnabled(false);
        }
        refreshUi();
        Log2.debug("In MuteUnmuteView.MuteUnmuteView(), end");
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with removeListener in onDetachedFromWindow. Voice that connected or dropped
        // while no listener was registered is picked up from the state as it stands now.
        voiceModel.addListener(this);
        // Its dialog listens to the audio info only while the view is attached, as the view does.
        AudioInfo2.getInstance().addListener(notifier);
        // Same lock as updateUI, so this enable change cannot interleave with an icon choice.
        synchronized (lock) {
            setEnabled(voiceModel.getConnectionState() == IVoiceModel.ConnectionState.CONNECTED);
        }
        // Queues a redraw so the icon matches the state just read.
        refreshUi();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Undoes the two registrations made in onAttachedToWindow.
        voiceModel.removeListener(this);
        AudioInfo2.getInstance().removeListener(notifier);
        super.onDetachedFromWindow();
    }

    /**
     * doInBackground does nothing; the point is that onPostExecute calls updateUI on the UI
     * thread.
     */
    class UpdateUiTask extends AsyncTask<Void, Void, Void> {

        protected Void doInBackground(Void... params) {
            return null;
        }

        protected void onPostExecute(Void result) {
            updateUI();
            super.onPostExecute(result);
        }
    }

    /**
     * Passes the boolean through doInBackground unchanged, so setEnabled is applied in
     * onPostExecute on the UI thread, under the lock.
     */
    class EnableTask extends AsyncTask<Boolean, Void, Boolean> {

        protected Boolean doInBackground(Boolean... params) {
            return params[0];
        }

        protected void onPostExecute(final Boolean result) {
            synchronized (lock) {
                setEnabled(result);
            }
            super.onPostExecute(result);
        }
    }

}
