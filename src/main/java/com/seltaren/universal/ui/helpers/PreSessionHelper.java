/*
 * Static helpers for the screens shown before a meeting: progress, upgrade and missing-component
 * dialogs, button and soft keyboard toggling, opening URLs or the app store, and setting the
 * session tracking id. Each dialog kind is held in its own static field, and every show method
 * first dismisses the previous dialog of that kind, so at most one of each is tracked. The nested
 * listeners react to dialog buttons and keys. The upgrade listener can send the user to the store,
 * sign the organizer out, or restart a join with a fresh progress dialog.
 */
package com.seltaren.universal.ui.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.android.gotomeeting.R;
import com.seltaren.sharedlib.shared.ExceptionLogger;
import com.seltaren.universal.helpers.VersionCheck;
import com.seltaren.universal.helpers.join.IJoinMeetingFlowController;
import com.seltaren.universal.miscellaneous.ApplicationModel;
import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.models.IOrganizerModel;
import com.seltaren.universal.models.MeetingModel;
import com.seltaren.universal.util.DeviceID;
import com.google.inject.Inject;

import java.util.List;

import roboguice.RoboGuice;

public class PreSessionHelper
{
	private static PreSessionHelper _instance;
	/**
	 * These references live until dismissed. Each dismiss method hands the dialog to
	 * G2MDialogHelper and then clears the field, so a later dismiss passes null.
	 */
	private static Dialog _progressDialog;
	private static Dialog _upgradeDialog;
	private static AlertDialog _dialog;

	private enum KeyPad
	{
		SHOW, HIDE
	};

	public enum UpgradeDialogSource
	{
		JOIN, LOGIN
	}

	/**
	 * Clearing focusability as well keeps a disabled button from taking keyboard or d-pad focus;
	 * enableButton restores both.
	 */
	synchronized public static void disableButton(View button)
	{
		button.setEnabled(false);
		button.setFocusable(false);
	}
	
	private static void dismissNativeLibMissingDialog()
	{
		G2MDialogHelper.getInstance().dismissDialog(_dialog);
		_dialog = null;
	}

	public static void dismissProgressDialog()
	{
		G2MDialogHelper.getInstance().dismissDialog(_progressDialog);
		_progressDialog = null;
	}

	public static void dismissUpgradeDialog()
	{
		G2MDialogHelper.getInstance().dismissDialog(_upgradeDialog);
		_upgradeDialog = null;
	}

	synchronized public static void enableButton(View button)
	{
		button.setEnabled(true);
		button.setFocusable(true);
	}

	/**
	 * Only the progress dialog is returned, or null once it has been dismissed.
	 */
	public static Dialog getCurrentDialog()
	{
		return _progressDialog;
	}

	synchronized public static void hideKeypad(Activity activity)
	{
		final View view = activity.findViewById(android.R.id.content);

		showOrHideKeypad(activity, view, KeyPad.HIDE);
	}

	private static void launchMarket(Context context)
	{
		// The package name selects this application's store page. If no activity can open the
		// link, the failure is only logged.
		Uri uri = Uri.parse("market://details?id=" + context.getPackageName()); //Let Android choose whatever Market Place it has installed
	    Intent myAppStoreLink = new Intent(Intent.ACTION_VIEW, uri);
		try 
		{
	        context.startActivity(myAppStoreLink);
	    } 
		catch (android.content.ActivityNotFoundException anfe) 
		{
			Log.error("Native Library is missing: Market not found");
	    }
	}

	public static void launchURL(String url, Context context)
	{
		try
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			// NEW_TASK lets a non-activity context such as the application start the activity;
			// NewEPAvailableDialogOnClickListener passes the application here.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
		catch (Exception e)
		{
			Log.error("Exception while launching APK URL: " + url + " : " + e.getMessage());
		}
	}

	private static boolean playStoreExists(Context context)
	{
		// Scans every installed package for either of the two store package names; an empty list
		// returns false.
		List<PackageInfo> packageList = context.getPackageManager().getInstalledPackages(0);

		for (PackageInfo info : packageList)
		{
			if (info.packageName.equals("com.google.market")
					|| info.packageName.equals("com.android.vending"))
			{
				return true;
			}
		}

		return false;
	}
	
	public static void showNativeLibMissingDialog(Context context)
	{
		dismissNativeLibMissingDialog();

		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setPositiveButton(R.string.Core_Components_Missing_Button,new NativeLibMissingDialogClickListener(context));

		builder.setCancelable(false);
		builder.setTitle(R.string.Core_Components_Missing_Title);
		builder.setMessage(R.string.Core_Components_Missing_Message);
		builder.setIcon(android.R.drawable.ic_dialog_alert);

		_dialog = builder.create();
		G2MDialogHelper.getInstance().showDialog(_dialog,G2MDialogHelper.HIGH_PRIORITY, context);
	}

	private static void showOrHideKeypad(Activity activity, View view, KeyPad flag)
	{
		try
		{
			InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

			if (inputMethodManager != null)
			{
				if (flag == KeyPad.HIDE)
				{
					// HIDE uses only the view's window token. A null view throws, and the
					// exception is logged below.
					inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
				else if (flag == KeyPad.SHOW)
				{
					inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_FORCED);
				}
			}
		}
		catch (Exception e)
		{
			ExceptionLogger.log("Unable to show or hide keyboard.", e);
		}
	}
	
	public static void showProgressDialog(Context context, String message, DialogInterface.OnKeyListener listener)
	{
		dismissProgressDialog();
		
		// The listener decides how back and other keys act on the dialog;
		// JoinProgressDialogKeyListener is one example.
		_progressDialog = G2MProgressDialogBuilder.progressDialog(context, message, listener);
		G2MDialogHelper.getInstance().showDialog(_progressDialog, G2MDialogHelper.HIGH_PRIORITY, context);
	}

	public static void showUpgradeDialog(Activity activity, int type, UpgradeDialogSource upgradeDialogSource)
	{
		dismissUpgradeDialog();

		NewEPAvailableDialogOnClickListener listener = new NewEPAvailableDialogOnClickListener(activity, upgradeDialogSource);

		// -1 marks a button as absent. An optional upgrade gets two buttons and a mandatory one
		// only a positive button. Any other type leaves title and message null and adds no
		// buttons.
		int negButtonTextId = -1, posButtonTextId = -1;
		String msg = null;
		String title = null;

		if (type == 38) // mandatory upgrade
		{
			title = activity.getString(R.string.Mandatory_Upgrade_Title);

			// The store reported by VersionCheck picks the message and button text. For UNKNOWN
			// the positive button only closes the dialog, since the click listener opens a URL
			// only for a known store.
			switch (VersionCheck.getInstance().getAppStore())
			{
				case PLAY:
					msg = activity.getString(R.string.Mandatory_Upgrade_Play_Store_Message);
					posButtonTextId = R.string.Mandatory_Upgrade_Play_Store_Positive_Button;
					break;
				case AMAZON:
					msg = activity.getString(R.string.Mandatory_Upgrade_Amazon_Store_Message);
					posButtonTextId = R.string.Mandatory_Upgrade_Amazon_Store_Positive_Button;
					break;
				case UNKNOWN:
					msg = activity.getString(R.string.Mandatory_Upgrade_Other_Store_Message);
					posButtonTextId = R.string.Close_button;
					break;
			}
		}
		else if (type == 37) // optional upgrade
		{
			title = activity.getString(R.string.Optional_Upgrade_Title);

			switch (VersionCheck.getInstance().getAppStore())
			{
				case PLAY:
					msg = activity.getString(R.string.Optional_Upgrade_Play_Store_Message);
					posButtonTextId = R.string.Optional_Upgrade_Play_Store_Positive_Button;
					break;
				case AMAZON:
					msg = activity.getString(R.string.Optional_Upgrade_Amazon_Store_Message);
					posButtonTextId = R.string.Optional_Upgrade_Amazon_Store_Positive_Button;
					break;
				case UNKNOWN:
					msg = activity.getString(R.string.Optional_Upgrade_Other_Store_Message);
					posButtonTextId = R.string.Ok_Button;
					break;
			}

			negButtonTextId = R.string.Optional_Upgrade_Negative_Button;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setIcon(android.R.drawable.ic_dialog_alert);

		if (posButtonTextId != -1)
		{
			builder.setPositiveButton(posButtonTextId, listener);
		}

		if (negButtonTextId != -1)
		{
			builder.setNegativeButton(negButtonTextId, listener);
		}

		_upgradeDialog = builder.create();
		// Shown without HIGH_PRIORITY, unlike the other two dialogs here.
		G2MDialogHelper.getInstance().showDialog(_upgradeDialog, activity);
	}
	
	public static void updateSessionTrackingId(String sessionTrackingId)
	{
		// fall back to a device-based id when none is given
		if (sessionTrackingId == null || sessionTrackingId.equals(""))
		{
			String deviceId = DeviceID.getDeviceID();
			long currTime = System.currentTimeMillis();	
			// For example, device id abc and time 1000 give abc_1000, so ids made at different
			// moments differ even on one device.
			sessionTrackingId = deviceId + "_" + currTime;
		}
		MeetingModel.getInstance().setSessionTrackingId(sessionTrackingId);
	}
	
	/**
	 * Handles keys on the join progress dialog; the flow controller is injected through the
	 * application context's injector.
	 */
	private static class JoinProgressDialogKeyListener implements DialogInterface.OnKeyListener
	{
		@Inject
		private IJoinMeetingFlowController _joinMeetingFlowController;

		public JoinProgressDialogKeyListener()
		{
			RoboGuice.getInjector(ApplicationModel.getInstance().getContext()).injectMembers(this);
		}

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
		{
			boolean returnValue = false;
			
			// Returning true consumes the key. Any other key returns false and keeps the dialog's
			// default handling.
			switch (keyCode)
			{
				case KeyEvent.KEYCODE_SEARCH:
				case KeyEvent.KEYCODE_MENU:
					// Dialog consumes these keys and do nothing
					returnValue = true;
					break;
				case KeyEvent.KEYCODE_BACK:
					// Back cancels the join: it is reset before its progress dialog is dismissed.
					_joinMeetingFlowController.resetJoinProcess();
					dismissProgressDialog();
					returnValue = true;
					break;
			}
			
			return returnValue;
		}
	}

	private static class NativeLibMissingDialogClickListener implements DialogInterface.OnClickListener
	{
		private Context _context;

		public NativeLibMissingDialogClickListener(Context context)
		{
			_context = context;
		}

		@Override
		public void onClick(DialogInterface dialog, int whichButton)
		{
			switch (whichButton)
			{
			case AlertDialog.BUTTON_POSITIVE: // Okay
				// Without a store package, the application is asked to close. The store launch is
				// attempted either way, and if no activity handles it, it only logs.
				if (!playStoreExists(_context))
				{
					G2MApplication.getApplication().doOperation(UIOperation.CLOSE_APPLICATION);
				}
				launchMarket(_context);
				break;
			}
		}
	}

	/**
	 * Handles clicks on the upgrade dialog; the source recorded at construction decides what
	 * continuing without an upgrade does.
	 */
	private static class NewEPAvailableDialogOnClickListener implements DialogInterface.OnClickListener
	{
		@Inject
		private IJoinMeetingFlowController _joinMeetingFlowController;
		@Inject
		private IOrganizerModel _organizerModel;

		private Context _context;
		private UpgradeDialogSource _upgradeDialogSource;

		public NewEPAvailableDialogOnClickListener(Context context, UpgradeDialogSource upgradeDialogSource)
		{
			_context = context;
			_upgradeDialogSource = upgradeDialogSource;

			// Injection uses the application context; the context passed in is kept only for
			// showing the next progress dialog.
			RoboGuice.getInjector(ApplicationModel.getInstance().getContext()).injectMembers(this);
		}

		@Override
		public void onClick(DialogInterface dialog, int whichButton)
		{
			switch (whichButton)
			{
				case AlertDialog.BUTTON_POSITIVE: // Okay
					// Dismissed first in both branches, so the static field is cleared before a
					// store page or a new dialog appears.
					PreSessionHelper.dismissUpgradeDialog();
					if (VersionCheck.getInstance().getAppStore() != VersionCheck.AppStore.UNKNOWN)
					{
						String url = VersionCheck.getInstance().getMarketplaceEndPointURL();
						// The application is passed as the context, which works because launchURL
						// adds NEW_TASK.
						PreSessionHelper.launchURL(url, G2MApplication.getApplication());
					}
					break;

				case AlertDialog.BUTTON_NEGATIVE: // Continue without upgrading
					PreSessionHelper.dismissUpgradeDialog();
					// Continuing goes on only when no upgrade is required. Otherwise the dialog just
					// closes.
					if (!VersionCheck.getInstance().isUpgradeRequired())
					{
						// A dialog raised by a sign-in signs the organizer out; one raised by a
						// join joins again.
						if (_upgradeDialogSource == UpgradeDialogSource.LOGIN)
						{
							_organizerModel.logoutOrganizer();
						}
						else
						{
							// A new progress dialog with its own back-key listener covers the
							// rejoin, so back resets the join as on the first attempt.
							PreSessionHelper.showProgressDialog(_context, _context.getString(R.string.Joining_Session_Progress), new JoinProgressDialogKeyListener());
							_joinMeetingFlowController.joinMeeting();
						}
					}
					break;

				default:
					Log.warn("UpgradeDialog: Invalid case reached in onClick");
					break;
			}
		}
	}
}
