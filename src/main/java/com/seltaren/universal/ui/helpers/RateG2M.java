package com.seltaren.universal.ui.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.helpers.preferences.G2MSharedPreferences;
import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.models.IMeetingModel;
import com.seltaren.universal.models.MeetingModel;

import java.util.List;

/**
 * A dialog is shown to users to remind them to rate the application.
 * This class determines whether this dialog should be shown.
 * A rating is shown if the user has been in a meeting longer than a minimum time
 * and every interval meeting after that.
 */
public class RateG2M {
	/**
	 * Holds the activity from the latest showRateDialog call; launchMarket and playStoreExists
	 * both use it.
	 */
	static Activity _activity;
	/**
	 * Kept so the checkbox listener can relabel the negative button of the dialog that is showing.
	 */
	static AlertDialog _dialog;
	
	/**
	 * click handler for Market
	 */
	private static class RateDialogClickListener implements DialogInterface.OnClickListener, CompoundButton.OnCheckedChangeListener{
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch(which){
				case AlertDialog.BUTTON_POSITIVE:
					launchMarket();
					break;
			}
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// The choice is saved as soon as the box changes, so unchecking before closing turns
			// reminders back on.
			if (isChecked){
				G2MSharedPreferences.setShowRateApplication(false);
				_dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setText(R.string.Close_button);
			} else {
				G2MSharedPreferences.setShowRateApplication(true);
				_dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setText(R.string.Remind_Me_Later);
			}
		}
	}
	
	/**
	 * Launches the Android market to rate G2M.
	 */
	private static void launchMarket() {	   
	    // Opens this app's own listing, whatever package name the build has.
	    Uri uri = Uri.parse("market://details?id=" + _activity.getPackageName());
	    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
	    try {
	        _activity.startActivity(goToMarket);
	    } 
	    catch (ActivityNotFoundException e) {
	    	// If the play store does not exist on this device, set show to false
	    	Log.error("Rate Application: Market not found");
	    	// Without a store app, reminders are turned off for good rather than failing on every
	    	// later prompt.
	    	G2MSharedPreferences.setShowRateApplication(false);
	    }
	}	
	
	/**
	 * Checks for the existance of the Google Play Store provider for this android version.
	 * @return true is provider is found.
	 */
	private static boolean playStoreExists(){
		List<PackageInfo> installedPacakges = _activity.getPackageManager().getInstalledPackages(0);
		for (PackageInfo packageInfo : installedPacakges){
			// Either of the two store package names counts as a store being present.
			if( packageInfo.packageName.equals("com.google.market") || packageInfo.packageName.equals("com.android.vending"))
				return true;
		}
		return false;
	}
	
	/**
	 * Shows the rate G2M dialog, if conditions are met.
	 * @param activity the activity the dialog is shown in
	 */
	public static void showRateDialog(Activity activity) {
		_activity = activity;
		IMeetingModel meetingModel = MeetingModel.getInstance();
		//check if the play store exists, have we been in a meeting for more than a given amount of times?
		if( playStoreExists() && (meetingModel.getSessionDuration() >= G2MSharedPreferences.getMinMeetingDurationCriterion())){
			
			//increase the meeting counter
			G2MSharedPreferences.setSuccessfulMeetingCount(G2MSharedPreferences.getSuccessfulMeetingCount() + 1);
			
			Log.debug("RateG2M: Meeting Duration: " + meetingModel.getSessionDuration());
			Log.debug("RateG2M: Successful meeting: " + G2MSharedPreferences.getSuccessfulMeetingCount());
			Log.debug("RateG2M: Crash count: " + G2MSharedPreferences.getApplicationCrashCount());
			Log.debug("RateG2M: Show: " + G2MSharedPreferences.getShowRateApplication());
			// has G2M crashed before?, has the rate interval of meetings passed?, did not click Don't Show Again?
			if ((G2MSharedPreferences.getApplicationCrashCount() == 0)
					&& (((G2MSharedPreferences.getSuccessfulMeetingCount() 
							- G2MSharedPreferences.getMinSuccessfulMeetingCriterion()) 
							% G2MSharedPreferences.getRateIntervalCriterion()) == 0)
					&& (G2MSharedPreferences.getShowRateApplication())){

				AlertDialog.Builder rateDialogBuilder = new AlertDialog.Builder(_activity);
				RateDialogClickListener listenerRate = new RateDialogClickListener();
				CheckBox dontShow = new CheckBox(_activity);
				rateDialogBuilder.setTitle(R.string.Rate_G2M_Title);
				rateDialogBuilder.setMessage(R.string.Rate_G2M_Message);
				dontShow.setText(R.string.Dont_Show_Again);
				dontShow.setOnCheckedChangeListener(listenerRate);
				rateDialogBuilder.setView(dontShow);
				rateDialogBuilder.setPositiveButton(R.string.Rate_Now, listenerRate);
				// Passing null only closes the dialog; the "show again" choice stays as the
				// checkbox left it.
				rateDialogBuilder.setNegativeButton(R.string.Remind_Me_Later, null);
				// Must be set before the dialog shows, since the checkbox listener reads it.
				_dialog = rateDialogBuilder.create();
				// G2MDialogHelper replaces a dismiss listener, so the fields are cleared when the
				// dialog's window goes, whichever way it closes.
				_dialog.getWindow().getDecorView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
					@Override
					public void onViewAttachedToWindow(View v) {
					}

					@Override
					public void onViewDetachedFromWindow(View v) {
						if (_dialog != null && _dialog.getWindow().getDecorView() == v) {
							_dialog = null;
							_activity = null;
						}
					}
				});
				G2MDialogHelper.getInstance().showDialog(_dialog, _activity);
			}
		}
		if (_dialog == null) {
			_activity = null;
		}
	}
}
