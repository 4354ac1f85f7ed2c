/*
 * Builds the title bar shown at the top of in-session screens: it shows the meeting subject, opens
 * the leave dialog and starts or stops webcam sharing. The constructor injects members through
 * RoboGuice, onFinishInflate wires the buttons and sets the first title, and attach and detach
 * register and unregister this view with the video session model, the meeting model and the MCS
 * connector. Model callbacks may arrive on any thread, so each one posts its UI work through the
 * hosting Activity's runOnUiThread. Whether a click starts or stops sharing depends only on the
 * camera sharing flag kept in G2MSharedPreferences.
 */
package com.seltaren.universal.ui.views;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.helpers.MCSConnector;
import com.seltaren.universal.helpers.MSessionListener;
import com.seltaren.universal.helpers.preferences.G2MSharedPreferences;
import com.seltaren.universal.models.IMeetingModel;
import com.seltaren.universal.models.IVideoSessionModel;
import com.seltaren.universal.models.MeetingModel;
import com.seltaren.universal.models.VideoSessionModel;
import com.seltaren.universal.networking.rest.IMeetingInfo;
import com.seltaren.universal.ui.fragments.CameraFragment;
import com.google.inject.Inject;
import com.google.inject.Injector;

import roboguice.RoboGuice;

/**
 * An inflatable view that is shown at the top of in-session screens. It shows
 * the meeting title, a leave button that opens the leave meeting dialog and a
 * camera sharing button.
 */
public class InSessionTitleBar extends RelativeLayout implements
		IMeetingModel.MeetingModelListener, IVideoSessionModel.IWebcamShareStateListener {

	@Inject
	private LeaveMeetingDialog _leaveMeetingDialog;

	@Inject
	private FragmentManager _fragmentManager;

	private IVideoSessionModel _videoSessionModel;
	private ImageView _cameraSharingButton;
	/**
	 * Created in onFinishInflate and registered in onAttachedToWindow, so inflation has to finish
	 * before the view is attached.
	 */
	private MSessionListener _sessionListener;

	public InSessionTitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Injection runs in the constructor, so the dialog and fragment manager are set before any
		// click listener can use them; the context must be a RoboGuice-enabled Activity, since
		// later code casts it to Activity.
		Injector injector = RoboGuice.getInjector(context);
		injector.injectMembers(this);

		this._videoSessionModel = VideoSessionModel.getInstance();
	}

	/*
	 * Sets the text of the activity title.
	 */
	private void setText(final String text) {
		((Activity) getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final int id = R.id.insession_titlebar_title;
				final TextView textview = (TextView) findViewById(id);
				textview.setText(text);
			}
		});
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		ImageView imageview;

		/*
		 * Clicking the leave session button shows the leaveMeetingDialog.
		 */
		imageview = (ImageView) findViewById(R.id.insession_titlebar_leave_button);
		imageview.setOnClickListener(new LeaveOnClickListener());

		_cameraSharingButton = (ImageView) findViewById(R.id.camerasharing_button);
		// The button is only ever made visible here; when the feature is unavailable it keeps the
		// visibility given in the layout.
		if (VideoSessionModel.isCameraSharingFeatureAvailable()) {
			_cameraSharingButton.setVisibility(View.VISIBLE);
		}
		_cameraSharingButton.setBackgroundColor(getResources().getColor(
				R.color.basic_color));
		_cameraSharingButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The stored flag decides the action: with sharing off, a click opens the camera
				// fragment; with sharing on, a click stops sharing.
				boolean isNotCameraSharing = !G2MSharedPreferences
						.getCameraSharingState();
				if (isNotCameraSharing) {
					CameraFragment.addCameraFragment(_fragmentManager);
				} else {
					stopCameraSharing();
				}
			}
		});

		// set title; listeners are registered while the view is attached
		IMeetingModel meetingModel = MeetingModel.getInstance();
		// Meeting info may not be loaded yet at inflation; in that case the title is filled in
		// later by updateMeetingInfo or updateMeetingTitle.
		if (meetingModel.getMeetingInfo() != null) {
			setText(meetingModel.getMeetingInfo().getSubject());
		}

		// The camera feature may become available only once the session is joined, so the button
		// is revealed again on join, on the UI thread.
		_sessionListener = new MSessionListener() {

			@Override
			public void joinSucceeded() {
				((Activity) getContext()).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (VideoSessionModel.isCameraSharingFeatureAvailable()) {
							_cameraSharingButton.setVisibility(View.VISIBLE);
						}
					}
				});
			}

		};
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		_videoSessionModel.registerListener(this);
		MeetingModel.getInstance().registerListener(this);
		MCSConnector.getInstance().registerListener(_sessionListener);
		// What changed between inflation and attachment reached no listener, so it is read now.
		updateMeetingInfo(MeetingModel.getInstance().getMeetingInfo());
		if (VideoSessionModel.isCameraSharingFeatureAvailable()) {
			_cameraSharingButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Unregistering from the same three singletons used in onAttachedToWindow stops them from
		// calling back into a detached view.
		_videoSessionModel.unregisterListener(this);
		MeetingModel.getInstance().unregisterListener(this);
		MCSConnector.getInstance().unregisterListener(_sessionListener);
		super.onDetachedFromWindow();
	}

	/* a private class that can be used to display a Leave Meeting Dialog */
	private class LeaveOnClickListener implements OnClickListener {
		@Override
		public void onClick(View view) {
			_leaveMeetingDialog.showLeaveMeetingDialog((Activity) getContext());
		}
	}

	@Override
	public void updateMeetingInfo(final IMeetingInfo meetingInfo) {
		((Activity) getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A null meeting info leaves the current title unchanged.
				if (meetingInfo != null) {
					setText(meetingInfo.getSubject());
				}
			}
		});
	}

	@Override
	public void updateMeetingTitle(String title) {
		setText(title);
	}

	/**
	 * The title bar shows only the subject, so changes to the organizer, presenter, meeting ID,
	 * user email or user name need no action.
	 */
	@Override
	public void updateOrganizer(String email) {
	}

	@Override
	public void updatePresenter(String email) {
	}

	@Override
	public void onMeetingIdChanged(String meetingId) {
	}

	@Override
	public void onUserEmailChanged(String email) {
	}

	@Override
	public void onUserNameChanged(String name) {
	}

    @Override
    public void onWebcamPermissionChange(boolean isAllowed) {
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A permission change always ends any current use of the camera: active sharing is
                // stopped, otherwise any open camera fragment is closed.
                if (G2MSharedPreferences.getCameraSharingState()) {
                    stopCameraSharing();
                } else {
                    // Close the camera fragment (no action if it isn't open)
                    CameraFragment.dismissCameraFragment(_fragmentManager);
                }
                // INVISIBLE, not GONE, keeps the button's space in the layout, so the title does
                // not shift when the feature is lost.
                _cameraSharingButton.setVisibility(
                        VideoSessionModel.isCameraSharingFeatureAvailable()
                                ? View.VISIBLE
                                : View.INVISIBLE);
            }
        });
    }

	@Override
	public void onWebcamShareStopRequest() {
		((Activity) getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The flag check means no "stopped" toast appears when sharing was already off.
				if (G2MSharedPreferences.getCameraSharingState()) {
					stopCameraSharing();
				}
			}
		});
	}

	/**
	 * Shows a toast, clears the stored sharing flag, resets the button background and then stops
	 * sharing in the video session model; it touches views, so it must be called on the UI thread.
	 */
	public void stopCameraSharing() {
		Toast.makeText(getContext(),
				getContext().getString(R.string.Webcam_Sharing_Stopped),
				Toast.LENGTH_SHORT).show();
		G2MSharedPreferences.setCameraSharingState(false);
		_cameraSharingButton.setBackgroundColor(getResources().getColor(
				R.color.basic_color));
		VideoSessionModel.getInstance().stopCameraSharing();
	}

}
