/*
 * Shows one of three images for the voice mute state and toggles mute when clicked. It reads and
 * changes state through the voice model singleton and gets its callbacks as a listener while
 * attached to a window. Mute changes also produce toasts or the mute dialog. Image changes run
 * through AsyncTasks whose background step does nothing, so updateImage always runs in
 * onPostExecute on the main thread; the enabled flag and the images are handled under _lock.
 * onFinishInflate must run before attach, since it fills the image fields, the dialog and
 * _voiceModel that every later callback uses.
 */
package com.seltaren.universal.ui.views;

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
import com.seltaren.universal.miscellaneous.ApplicationModel;
import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.models.AttendeeListModel;
import com.seltaren.universal.models.AudioModel;
import com.seltaren.universal.models.AudioModeModel;
import com.seltaren.universal.models.IVoiceModel;
import com.seltaren.universal.models.IVoiceModel.MuteState;
import com.seltaren.universal.models.Participant;
import com.seltaren.universal.models.ParticipantModel;
import com.seltaren.universal.models.VoiceModel;
import com.seltaren.universal.ui.helpers.PhoneCallHandler;

/*
 * Mute/unmute button that shows the current voice mute state
 */
public class MuteUnmuteView extends LinearLayout implements IVoiceModel.IVoiceModelListener, View.OnClickListener{

	private IVoiceModel _voiceModel;
	private ImageView _btnMuted;
	private ImageView _btnUnmuted;
	private ImageView _btnDisabled;
	/**
	 * Guards setEnabled and the image switch, so the enabled flag and the visible image are read
	 * and set as one step.
	 */
	private Object _lock = new Object();
	/**
	 * Static, so all instances share one toast; each onFinishInflate replaces it, and
	 * showCustomToast shows whichever was built last.
	 */
	private static Toast _toast = null;
	private MuteUnmuteDialog _muteUnmuteDialog;
	/**
	 * Inflated once and reused as the content of every custom toast.
	 */
	private LinearLayout _layout; 
	/**
	 * Passes the enabled flag through the background step unchanged, so setEnabled and updateImage
	 * happen on the main thread in onPostExecute.
	 */
	private class EnableImageTask extends AsyncTask<Boolean, Boolean, Boolean>{	
		@Override
		protected Boolean doInBackground(Boolean... params) {
			return params[0];
		}
		@Override
		protected void onPostExecute(Boolean param){
			synchronized (_lock) {
				setEnabled(param);
			}
			updateImage();
			super.onPostExecute(param);
		}
	}
	
	/**
	 * Has no background work; it only gets updateImage run on the main thread via onPostExecute.
	 */
	private class UpdateImageTask extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected Void doInBackground(Void... arg0) {
			return null;
		}
		
		@Override
		protected void onPostExecute(Void v) {
			updateImage();
			super.onPostExecute(v);
		}
	}
	
	public MuteUnmuteView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Takes string and drawable resource ids; the cast requires the view's context to be an
	 * Activity, and the runnable refills the shared _layout before showing the shared _toast.
	 */
	private void showCustomToast(final int message, final int subtext, final int resId){
		((Activity)getContext()).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				_layout.setMinimumHeight(150);
				_layout.setMinimumWidth(170);
				ImageView iconToast = (ImageView) _layout.findViewById(R.id.toast_icon);
				iconToast.setImageResource(resId);
				TextView textView = (TextView)_layout.findViewById(R.id.toast_msg);
				textView.setText(message);
				TextView subTextView = (TextView)_layout.findViewById(R.id.toast_sub_msg);
				subTextView.setText(subtext);
				_toast.setView(_layout);
				_toast.show();
			}
		});
	}
	
	/**
	 * Self- or organizer-muted both count as muted; a disabled view shows only the disabled image
	 * whatever the mute state, otherwise exactly one of muted and unmuted is visible, e.g. enabled
	 * with ORGANIZER_MUTED shows _btnMuted.
	 */
	private void updateImage() { 
		Log.debug("In MuteUnmuteView.updateUI()");
		
		boolean muted = false;
		synchronized(_lock) {
			MuteState muteState = _voiceModel.getMuteState();
			if(muteState == MuteState.SELF_MUTED || muteState == MuteState.ORGANIZER_MUTED)
				muted = true; 
			Log.debug("MuteState is " + muteState);
			if(this.isEnabled() == true) {
				if (muted == true) {
					_btnDisabled.setVisibility(View.GONE);
					_btnUnmuted.setVisibility(View.GONE);
					_btnMuted.setVisibility(View.VISIBLE);
				} else {
					_btnDisabled.setVisibility(View.GONE);
					_btnMuted.setVisibility(View.GONE);
					_btnUnmuted.setVisibility(View.VISIBLE);
				}
			} else {
				_btnDisabled.setVisibility(View.VISIBLE);
				_btnMuted.setVisibility(View.GONE);
				_btnUnmuted.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
		// Removed again in onDetachedFromWindow, so voice callbacks reach the view only while it
		// is in a window.
		_voiceModel.registerListener(this);	
		// Its dialog listens to the audio model only while the view is attached, as the view does.
		AudioModel.getInstance().registerListener(_muteUnmuteDialog);
		// Voice that connected or dropped between inflating and attaching told no listener: the
		// button takes the voice state as it stands now.
		synchronized (_lock) {
			setEnabled(_voiceModel.getVoiceState() == IVoiceModel.VoiceState.CONNECTED);
		}
		updateUI();
		super.onAttachedToWindow();
	}

	/**
	 * Toggles the mute state; an organizer-muted attendee only gets a dialog.
	 */

	@Override
	public void onClick(View v) { 
		// UNMUTED and SELF_MUTED simply toggle; ORGANIZER_MUTED is lifted only when the user is
		// the organizer; any other state does nothing.
		MuteState state = _voiceModel.getMuteState();
		switch(state){
		
			case UNMUTED:
				_voiceModel.mute(true);			
				break;
				
			case SELF_MUTED:
				_voiceModel.mute(false);
				break;
			
			case ORGANIZER_MUTED: //Organizer has muted us
				// for the dialog, force close it
				if(_muteUnmuteDialog.isVisible())
				{
					_muteUnmuteDialog.dismiss();
				}
				//check whether we are the organizer
				Participant meParticipant = ParticipantModel.getInstance().getMe();
				if(meParticipant.isOrganizer()){
					//we are the organizer, so we can lift the force mute ourselves
					Participant us = ParticipantModel.getInstance().getParticipant(AttendeeListModel.getInstance().getMyId());
					//lift the force mute on both the VoIP and the PSTN connection
					if(us.getVoipConnectionId() != 0){
						// A connection id of 0 is skipped, so only connections the participant has
						// are force-unmuted.
						_voiceModel.forceMute(false, us.getVoipConnectionId());
					}
					if(us.getPstnConnectionId() != 0){
						_voiceModel.forceMute(false, us.getPstnConnectionId());
					}
					// Clears the self-mute as well, so the organizer ends fully unmuted after the
					// force mutes are lifted.
					_voiceModel.mute(false);
				}
				else{
					//as an attendee we can't unmute ourselves, so explain that in a dialog
					_muteUnmuteDialog.displayDialog(R.string.Unmute_Not_Possible, R.string.Unmute_Not_Possible_Title, false);
				}
				break;		
			default:
				break;
		}		
	}
	
	@Override
	protected void onDetachedFromWindow() {
		_voiceModel.unregisterListener(this);
		AudioModel.getInstance().unregisterListener(_muteUnmuteDialog);
		super.onDetachedFromWindow();
	}
	
	@Override
	public void onFinishInflate(){
		super.onFinishInflate();
		LayoutInflater inflator = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent so it can be handed to the toast through setView.
		_layout = (LinearLayout) inflator.inflate(R.layout.customtoast, null);
		// These are the actual mute / unmute images you see while in the app
		_btnMuted = (ImageView)findViewById(R.id.muted_image_button);
		_btnUnmuted = (ImageView)findViewById(R.id.unmuted_image_button);
		_btnDisabled = (ImageView)findViewById(R.id.disabled_image_button);
		
		_muteUnmuteDialog = new MuteUnmuteDialog(getContext());
		PhoneCallHandler.getInstance().setDialog(_muteUnmuteDialog);
		
		// Built from the application context and set to long duration and centered once, before
		// any toast is shown.
		this._toast = new Toast(ApplicationModel.getInstance().getContext());
		_toast.setDuration(Toast.LENGTH_LONG);
		_toast.setGravity(Gravity.CENTER, 0, 0);

		_voiceModel = VoiceModel.getInstance();
		this.setOnClickListener(this);
		// Sets the starting enabled state; onAttachedToWindow reads the voice state again when the
		// view is attached.
		if(_voiceModel.getVoiceState() == IVoiceModel.VoiceState.CONNECTED) {
		    Log.debug("VoiceState is connected");
			this.setEnabled(true);
		} else {
		    Log.debug("VoiceState is disconnected");
			this.setEnabled(false);
		}
		updateUI();
		Log.debug("In MuteUnmuteView.MuteUnmuteView(), end");
	}
	
	/**
	 * Schedules the refresh instead of calling updateImage, so callers on any thread get the
	 * change applied on the main thread.
	 */
	void updateUI() {
		new UpdateImageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onVoiceConnected() {
		setMuteEnabled(true);
	}

	/*
	 * Disable the mute button once voice is disconnected
	 */
	@Override
	public void onVoiceDisconnected() {
		if(_muteUnmuteDialog.isVisible())
		{
			_muteUnmuteDialog.dismiss();
		}
		// The disable goes through EnableImageTask, which refreshes the image itself; the updateUI
		// that follows queues one more refresh.
		setMuteEnabled(false);
		updateUI();
	}
	
	void setMuteEnabled(boolean enabled) {
		(new EnableImageTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, enabled);
	}
	
	@Override
	public void onOrganizerMuted() {		
		if(_muteUnmuteDialog.isVisible())
		{
			_muteUnmuteDialog.dismiss();
		}
		
		// The message depends on the state now: UNMUTED and ORGANIZER_MUTED show a toast,
		// SELF_MUTED shows a dialog only to a non-organizer, and any other state shows nothing.
		MuteState muteState = VoiceModel.getInstance().getMuteState();
		
		switch(muteState){		
			case UNMUTED:{
				// With a headset or Bluetooth on, the empty subtext replaces the usual unmuted
				// subtext.
				showCustomToast(R.string.Unmuted_Toast_Text, 
						AudioModeModel.getInstance().isHeadsetOrBluetoothOn()?R.string.Toast_Subtext_Empty:R.string.Unmuted_Toast_Subtext,
								R.drawable.icon_unmute_toast);	
				break;
			}
		
			case SELF_MUTED:
				if(!ParticipantModel.getInstance().getMe().isOrganizer()){
					_muteUnmuteDialog.displayDialog(R.string.Unmuted_By_Organizer, R.string.Unmuted_Title, true);
				}
				break;
			case ORGANIZER_MUTED:
				showCustomToast(R.string.Organizer_Muted_Toast_Text, R.string.Toast_Subtext_Empty, R.drawable.icon_mute_toast);	
				break;
			default:
				break;
		}
		updateUI();
	}

	/**
	 * Hops to the main thread first, which requires the view's context to be an Activity.
	 */
	public void onVoiceStateUpdated() {
		((Activity)getContext()).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				updateUI();
			}
		});
	}
	
	@Override
	public void onSelfMuted(boolean muted, boolean forceMuteChanged) {
		Log.debug("In MuteUnmuteView.onSelfMuted()");
		
		updateUI();
		
		// A mute always shows the muted toast; an unmute shows its toast only when
		// forceMuteChanged is false.
		if(muted)
			showCustomToast(R.string.Muted_Toast_Text, R.string.Toast_Subtext_Empty, R.drawable.icon_mute_toast);
		else if(!forceMuteChanged)
			showCustomToast(R.string.Unmuted_Toast_Text, 
					AudioModeModel.getInstance().isHeadsetOrBluetoothOn()?R.string.Toast_Subtext_Empty:R.string.Unmuted_Toast_Subtext,
							R.drawable.icon_unmute_toast);	
			
	}

	/**
	 * Needs no action; enabling follows the connect and disconnect callbacks.
	 */
	@Override
	public void onVoiceServiceStarted() {
	}
}
