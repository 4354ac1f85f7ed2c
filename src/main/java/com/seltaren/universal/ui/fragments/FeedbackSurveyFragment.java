package com.seltaren.universal.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;

import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.android.gotomeeting.R;

import roboguice.fragment.RoboFragment;

/**
 * Post-meeting survey: a score seek bar, a free-text answer and an email field, handed to the host
 * activity on send.
 */
public class FeedbackSurveyFragment extends RoboFragment implements View.OnClickListener,
		SeekBar.OnSeekBarChangeListener
{
	/**
	 * Moves the seek bar from 0 up to DEFAULT_SCORE. For example, halfway through the 1500 ms,
	 * interpolatedTime 0.5 gives progress (int) 2.5 = 2.
	 */
	private class IntroSeekBarAnimation extends Animation
	{
		public IntroSeekBarAnimation(int durationMillis)
		{
			setDuration(durationMillis);
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation transformation)
		{
			if( interpolatedTime <= 1.0f )
			{
				int newProgress = (int) (interpolatedTime * DEFAULT_SCORE);
				_tNPSSeekBar.setProgress(newProgress);
			}
		}
	}

	public interface SendNPSFeedbackListener
	{
		public void sendNPSFeedback(int score, String verbatim, String email);
	}

	private static final int DEFAULT_SCORE = 5;
	private Button _sendButton;
	private SendNPSFeedbackListener _sendNPSFeedbackListener;
	private SeekBar _tNPSSeekBar;
	private EditText _verbatimEditText;
	private EditText _emailEditText;

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		try
		{
			// The host activity must implement SendNPSFeedbackListener, or attaching fails with a
			// ClassCastException.
			_sendNPSFeedbackListener = (SendNPSFeedbackListener) activity;
		}
		catch( ClassCastException e )
		{
			throw new ClassCastException(activity.toString()
					+ " must implement IPostMeetingActivity");
		}
	}

	@Override
	public void onClick(View v)
	{
		switch( v.getId() )
		{
			case R.id.PostMeetingFeedbackSendButton:
				// Send is enabled only after the bar has been touched, so the score sent reflects
				// the user's choice rather than the animation's.
				_sendNPSFeedbackListener.sendNPSFeedback(_tNPSSeekBar.getProgress(),
						_verbatimEditText.getText().toString(), _emailEditText.getText().toString());
				break;
			case R.id.PostMeetingFeedbackReturnButton:
				// Return leaves the survey by restarting the app, without sending anything.
				G2MApplication.restartApp();
				break;
			default:
				break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View fragmentView = inflater.inflate(R.layout.post_meeting_feedback_survey_fragment,
				container, false);

		_tNPSSeekBar = (SeekBar) fragmentView.findViewById(R.id.PostMeetingFeedbackNPSSeekBar);
		_tNPSSeekBar.setOnSeekBarChangeListener(this);

		_verbatimEditText = (EditText) fragmentView
				.findViewById(R.id.PostMeetingFeedbackVerbatimAnswerEditText);

		_emailEditText = (EditText) fragmentView
				.findViewById(R.id.PostMeetingFeedbackAskForEmailEditText);

		_sendButton = (Button) fragmentView.findViewById(R.id.PostMeetingFeedbackSendButton);
		// Disabled by default. Will be enabled when the user touches the score seek bar.
		_sendButton.setEnabled(false);
		_sendButton.setOnClickListener(this);
		fragmentView.findViewById(R.id.PostMeetingFeedbackReturnButton).setOnClickListener(this);

		return fragmentView;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		//Does nothing.
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Animate the seek bar from zero up to the default score, unless the user has already
		// chosen a score.
		if( !_sendButton.isEnabled() )
		{
			_tNPSSeekBar.startAnimation(new IntroSeekBarAnimation(1500));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
		// Enable the submit button as soon as the user touch the score seek bar.
		_sendButton.setEnabled(true);
		// Set to null the listener as we already track when this seek bar has been touched down
		// at least one time.
		_tNPSSeekBar.setOnSeekBarChangeListener(null);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		// Nothing to do.
	}
}
