/*
 * Base activity that receives session messages through handleG2MMessage and either handles each
 * one itself or passes it down to an attached child listener, so that the last activity in a chain
 * shows the dialog. Join failures get a telemetry report, a switch back to the pre-session UI and
 * a close-only alert, while password prompts go through one PasswordProtectedMeeting kept between
 * messages. The lifecycle overrides keep the shared G2MActivityProvider pointing at the visible
 * activity, and onDestroy clears drawables across the recorded content view.
 */
package com.seltaren.universal.ui.activities;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.android.gotomeeting.R;
import com.seltaren.sharedlib.shared.ExceptionLogger;
import com.seltaren.universal.helpers.IMeetingPasswordHandler;
import com.seltaren.universal.helpers.MCSConnector;
import com.seltaren.universal.miscellaneous.ApplicationModel;
import com.seltaren.universal.miscellaneous.IG2MController;
import com.seltaren.universal.telemetry.JoinFlowEventBuilder;
import com.seltaren.universal.ui.helpers.G2MActivityProvider;
import com.seltaren.universal.ui.helpers.G2MAlertDialogBuilder;
import com.seltaren.universal.ui.helpers.G2MDialogHelper;
import com.seltaren.universal.ui.helpers.IUIMessageListener;
import com.seltaren.universal.ui.helpers.PasswordProtectedMeeting;
import com.seltaren.universal.ui.helpers.PreSessionHelper;
import com.seltaren.universal.ui.helpers.UIOperation;
import com.seltaren.universal.ui.views.TensileImageView;
import com.seltaren.universal.util.LocaleUtil;

import roboguice.activity.RoboFragmentActivity;

public abstract class BetterActivity extends RoboFragmentActivity implements IUIMessageListener {
	/**
	 * Root view recorded by the setContentView overrides; onDestroy walks it to drop drawables.
	 */
	private ViewGroup m_contentView = null;
	/**
	 * Attached child listener; while it is non-null, most cases forward the message to it instead
	 * of showing UI here.
	 */
	protected IUIMessageListener _childActivityListener = null;
	/**
	 * Created by MEETING_PASSWORD_REQUIRED and reused by the invalid and maximum-attempts cases,
	 * then released on JOINED_SUCCEEDED.
	 */
	private PasswordProtectedMeeting _passwordProtectedMeeting = null;
	private G2MActivityProvider activityProvider;

	public BetterActivity() {
		activityProvider = G2MActivityProvider.getInstance();
	}

	/**
	 * Clears the view's background and, for ImageView subclasses, its image as well.
	 */
	private void nullViewDrawable(View v) {
		v.setBackgroundDrawable(null);
		if (Boolean.valueOf(ImageView.class.isAssignableFrom(v.getClass()))) {
			ImageView iv = (ImageView) v;
			iv.setImageDrawable(null);
			iv.setBackgroundDrawable(null);
		}
	}

	/**
	 * Clears children first and the parent last; a failed cast to ViewGroup marks a leaf, so only
	 * its own drawables are cleared.
	 */
	private void nullViewDrawablesRecursive(View v) {
		if (v != null) {
			try {
				ViewGroup	vg = (ViewGroup) v;
				for (int i = 0, childCount = vg.getChildCount(); i < childCount; i++)
					nullViewDrawablesRecursive(vg.getChildAt(i));
			} catch (ClassCastException ex) {
				// Ignore. Not a View Group. 
			} catch (Exception ex) {
				// Any other failure is logged, and v's own drawables are still cleared below.
				ExceptionLogger.log("BetterActivity_nullViewDrawablesRecursive()", ex);
			}
			nullViewDrawable(v);
		}
	}

	/**
	 * Returns true for every listed case, including ones only forwarded to the child, and false
	 * otherwise so subclasses can take the message.
	 */
	public boolean handleG2MMessage(Message msg) {
		JoinFlowEventBuilder joinFlowEventBuilder;
		boolean result = true;

		switch (msg.what) {
		case IUIMessageListener.SET_CHILD:
			// a child activity attaches; confirm the attachment back to it
			if (_childActivityListener == null) {
				_childActivityListener = (IUIMessageListener) msg.obj;
				msg = new Message();
				msg.what = IUIMessageListener.SET_PARENT;
				msg.obj = this;
				_childActivityListener.handleG2MMessage(msg);
			} else {
				_childActivityListener.handleG2MMessage(msg);
			}
			break;
		case IUIMessageListener.UNSET_CHILD:
			_childActivityListener = null;
			break;
		case IUIMessageListener.FINISH:
			// The child hears FINISH before this activity finishes.
			if (_childActivityListener != null) {
				_childActivityListener.handleG2MMessage(msg);
				_childActivityListener = null;
			}
			finish();
			break;
		case IG2MController.BROKER_CONNECT_FAILED:
		case IG2MController.IN_SESSION_SERVICE_START_FAILED:
		case IG2MController.SESSION_STATUS_NO_SUCH_MEETING:
		case IG2MController.SESSION_STATUS_EXPIRED:
		case IG2MController.SESSION_STATUS_UNKNOWN:
		case IG2MController.SERVER_ERROR:
		case IG2MController.CONNECTION_ERROR:
		case IG2MController.JOIN_TIMEOUT_ERROR:
		case IG2MController.SECURITY_ERROR:
		case IG2MController.SESSION_NOT_SUPPORTED:
		case IG2MController.SESSION_GLOBAL_BROKER:
		case IG2MController.PARTICIPANT_HAS_GONE:
		case IG2MController.PARTICIPANT_IS_DISMISSED:
		case IG2MController.UNDEFINED:
		case IG2MController.NO_ACCESS:
		case IG2MController.NOT_FOUND:
		case IG2MController.BAD_PROTOCOL:
			joinFlowEventBuilder = G2MApplication.getApplication().getJoinFlowEventBuilder();
			if (joinFlowEventBuilder != null) {
				joinFlowEventBuilder.sendJoinFailureReport(msg.what);
			}
			// With parent A and child B, SERVER_ERROR reaching A is forwarded to B; B has no
			// child, so B returns to pre-session, leaves any live session and shows the alert.
			if (_childActivityListener == null) {
				((G2MApplication) getApplication()).doOperation(UIOperation.PRE_SESSION);
				if (MCSConnector.getInstance().sessionExists() && !MCSConnector.getInstance().isDisconnected()) {
					G2MApplication.getG2MController().leaveMeeting(false);
				}
				AlertDialog.Builder builder = G2MAlertDialogBuilder.alertDialog(this, G2MAlertDialogBuilder.DIALOG_CLOSE, null,
						getString(R.string.Unable_To_Join_Session_Title), ((G2MApplication) getApplication()).getFailureMessageString(msg.what));
				G2MDialogHelper.getInstance().showDialogOnUI(builder, this);
				PreSessionHelper.dismissProgressDialog();
			} else {
				_childActivityListener.handleG2MMessage(msg);
			}
			break;
		// Sets the ignore flag, then falls into the case 38 handling with the same msg.what.
		case 37:
			ApplicationModel.getInstance().setIgnoreNewEPVersions(true);
			/* fall through */
		case 38:
			((G2MApplication) getApplication()).doOperation(1);
			PreSessionHelper.dismissProgressDialog();
			// msg.obj must be an UpgradeDialogSource, or this cast throws.
			PreSessionHelper.UpgradeDialogSource dialogSource = (PreSessionHelper.UpgradeDialogSource) msg.obj;
			PreSessionHelper.showUpgradeDialog(this, msg.what, dialogSource);
			break;
		case IG2MController.SESSION_IS_G2W_SESSION:
			if (_childActivityListener == null) {
				AlertDialog.Builder builder = G2MAlertDialogBuilder.alertDialog(this, G2MAlertDialogBuilder.DIALOG_CLOSE, null,
						getString(R.string.G2W_Session_Title), ((G2MApplication) getApplication()).getFailureMessageString(msg.what));
				G2MDialogHelper.getInstance().showDialogOnUI(builder, this);
			} else {
				_childActivityListener.handleG2MMessage(msg);
			}
			break;

		case IG2MController.JOINED_SUCCEEDED:
			if (_childActivityListener == null) {
				// Only the progress dialog of an earlier password prompt is closed here.
				if (_passwordProtectedMeeting != null) {
					_passwordProtectedMeeting.dismissProgressDialog();
					_passwordProtectedMeeting = null;
				}
			} else {
				_childActivityListener.handleG2MMessage(msg);
			}
			break;

		case IG2MController.MEETING_PASSWORD_REQUIRED:
			if (_childActivityListener == null) {
				// msg.obj must implement IMeetingPasswordHandler; the new helper is kept for later
				// password messages.
				_passwordProtectedMeeting = new PasswordProtectedMeeting(this, ((IMeetingPasswordHandler) msg.obj));
				_passwordProtectedMeeting.showEnterPasswordDialog(msg.what);
			} else {
				_childActivityListener.handleG2MMessage(msg);
			}
			break;
		case IG2MController.MEETING_PASSWORD_INVALID:
			if (_childActivityListener == null) {
				// Expects MEETING_PASSWORD_REQUIRED to have created the helper on this activity
				// first.
				_passwordProtectedMeeting.showEnterPasswordDialog(msg.what);
			} else {
				_childActivityListener.handleG2MMessage(msg);
			}
			break;
		case IG2MController.MEETING_PASSWORD_MAXIMUM_ATTEMPTS_REACHED:
			joinFlowEventBuilder = G2MApplication.getApplication().getJoinFlowEventBuilder();
			if (joinFlowEventBuilder != null) {
				// Reported as MAX_PASSWORD_ATTEMPTS_REACHED, not under its own code.
				joinFlowEventBuilder.sendJoinFailureReport(IG2MController.MAX_PASSWORD_ATTEMPTS_REACHED);
			}
			if (_childActivityListener == null) {
				_passwordProtectedMeeting.showMaxAttemptReachedDialog();
			} else {
				_childActivityListener.handleG2MMessage(msg);
			}
			break;
		case IG2MController.VOICE_SERVICE_START_FAILED:
			if (_childActivityListener == null) {
				AlertDialog.Builder builder = G2MAlertDialogBuilder.alertDialog(this, G2MAlertDialogBuilder.DIALOG_CLOSE, null,
						getString(R.string.Voice_service_start_failed_Error_Title), ((G2MApplication) getApplication()).getFailureMessageString(msg.what));
				G2MDialogHelper.getInstance().showDialogOnUI(builder, this);
			} else {
				_childActivityListener.handleG2MMessage(msg);
			}
			break;
		// Shown on this activity whether or not a child is attached; never forwarded.
		case IG2MController.WEB_ONLY_MEETING:
			AlertDialog.Builder builder = G2MAlertDialogBuilder.alertDialog(this, G2MAlertDialogBuilder.DIALOG_CLOSE, null,
					getString(R.string.join_from_computer), getString(R.string.join_from_computer_more));
			G2MDialogHelper.getInstance().showDialogOnUI(builder, this);
			PreSessionHelper.dismissProgressDialog();
			break;

		case IG2MController.SESSION_IS_FULL:
			joinFlowEventBuilder = G2MApplication.getApplication().getJoinFlowEventBuilder();
			if (joinFlowEventBuilder != null) {
				joinFlowEventBuilder.sendJoinFailureReport(IG2MController.SESSION_IS_FULL);
			}
			if (_childActivityListener == null) {
				PreSessionHelper.dismissProgressDialog();
				builder = G2MAlertDialogBuilder.alertDialog(this, G2MAlertDialogBuilder.DIALOG_CLOSE, null, getString(R.string.Unable_To_Join_Session_Title),
						((G2MApplication) getApplication()).getFailureMessageString(msg.what));
				G2MDialogHelper.getInstance().showDialogOnUI(builder, this);
				((G2MApplication) getApplication()).doOperation(UIOperation.SESSION_IS_FULL);
			} else {
				_childActivityListener.handleG2MMessage(msg);
			}
			break;
		default:
			result = false;
			break;
		}
		return result;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reapplies the app locale to the new configuration.
		LocaleUtil.handleConfigurationChangedLocale(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The provider is also set again on resume and cleared on pause, so it names this activity
		// only while it is in the foreground.
		activityProvider.setActivity(this);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (m_contentView != null) {
			// Drawables are dropped only after super.onDestroy has run.
			nullViewDrawablesRecursive(m_contentView);
		}
		m_contentView = null;
		System.gc();
	}

	@Override
	protected void onPause() {
		super.onPause();
		activityProvider.setActivity(null);
		System.gc();
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
	}

	@Override
	protected void onResume() {
		System.gc();
		super.onResume();
		activityProvider.setActivity(this);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			// Reported only when focus is gained, not lost.
			activityProvider.reportActivityChange();
		}
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		// The view must be a ViewGroup; a plain View throws ClassCastException after the content
		// is already set.
		m_contentView = (ViewGroup) view;
	}

	@Override
	public void setContentView(View view, android.view.ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		m_contentView = (ViewGroup) view;
	}

	/**
	 * Calls the parent class directly, so m_contentView is not recorded and onDestroy leaves this
	 * view's drawables alone.
	 */
	public void setContentView(TensileImageView view) {
		super.setContentView(view);
	}
}
