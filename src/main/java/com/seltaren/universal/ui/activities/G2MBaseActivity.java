/*
 * Activity that joins the parent–child listener chain of BetterActivity. It stores the parent
 * handed to it in SET_PARENT, tells it ACTIVE_CHILD_ACTIVITY on each resume, and sends UNSET_CHILD
 * then INACTIVE_CHILD_ACTIVITY on destroy. Messages go to BetterActivity first; only codes it
 * rejects are handled here.
 */
package com.seltaren.universal.ui.activities;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.miscellaneous.IG2MController;
import com.seltaren.universal.ui.helpers.G2MAlertDialogBuilder;
import com.seltaren.universal.ui.helpers.G2MDialogHelper;
import com.seltaren.universal.ui.helpers.IUIMessageListener;

public class G2MBaseActivity extends BetterActivity implements IUIMessageListener {

	/**
	 * Starts false and nothing here sets it; while true, onResume skips the active notice.
	 */
	private boolean _abortLaunch = false;
	protected IG2MController _g2mController;

	private IUIMessageListener _parentActivityListener;

	/**
	 * Drops the child and finishes this activity for what code -2.
	 */
	private Handler _g2mBaseActivityMessageHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -2:
				_childActivityListener = null;
				finish();
				break;
			}

		}
	};

	/**
	 * Default forwards unknown codes to any child but still returns false.
	 */
	public boolean handleG2MMessage(Message msg) {
		boolean result = true;
		if (super.handleG2MMessage(msg)) {
			/* Event was handled by the Better Activity. */
		} else {
			switch (msg.what) {
			case IG2MController.SCREEN_SHARING_NOT_SUPPORTED:
				if (_childActivityListener == null) {
					AlertDialog.Builder builder = G2MAlertDialogBuilder.alertDialog(this,
							G2MAlertDialogBuilder.DIALOG_CLOSE,
							null, getString(R.string.Screen_Sharing_Not_Supported_Message_Title),
							((G2MApplication) getApplication()).getFailureMessageString(msg.what));
					G2MDialogHelper.getInstance().showDialogOnUI(builder, this);
				} else {
					_childActivityListener.handleG2MMessage(msg);
				}
				break;
			// SET_PARENT lands here because BetterActivity's default returns false for it.
			case IUIMessageListener.SET_PARENT: // parent activity confirms the attachment here
				_parentActivityListener = (IUIMessageListener) msg.obj;
				break;
			default:
				if (_childActivityListener != null) {
					_childActivityListener.handleG2MMessage(msg);
				}
				result = false;
				break;
			}
		}
		return result;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((G2MApplication) getApplication()).setChildActivity(this);
		_g2mController = G2MApplication.getG2MController();
	}

	protected void onDestroy() {
		super.onDestroy();
		if (_parentActivityListener != null) {
			// UNSET_CHILD clears the parent's child reference before the inactive notice carries
			// this activity.
			Message msg = new Message();
			msg.what = IUIMessageListener.UNSET_CHILD; // detach from the parent activity
			_parentActivityListener.handleG2MMessage(msg);

			msg = new Message();
			msg.what = IUIMessageListener.INACTIVE_CHILD_ACTIVITY;
			msg.obj = this;
			_parentActivityListener.handleG2MMessage(msg);
		}
	}

	protected void onResume() {
		super.onResume();
		if (!_abortLaunch && _parentActivityListener != null) {
			Message msg = new Message();
			msg.what = IUIMessageListener.ACTIVE_CHILD_ACTIVITY;
			msg.obj = this;
			_parentActivityListener.handleG2MMessage(msg);
		}
	}
}
