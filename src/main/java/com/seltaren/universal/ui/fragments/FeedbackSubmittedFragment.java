package com.seltaren.universal.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seltaren.android.gotomeeting.R;

import roboguice.fragment.RoboFragment;

public class FeedbackSubmittedFragment extends RoboFragment implements View.OnClickListener
{

	private Intent _playStoreIntent;
	private CloseFeedbackListener _closeFeedbackListener;
	/**
	 * Read only in onCreateView, so a later setPromoter call does not change the current view.
	 */
	private boolean _promoter;

	public FeedbackSubmittedFragment()
	{
		_promoter = false;
	}

	public interface CloseFeedbackListener
	{
		public void closeFeedback();
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		try
		{
			// A host that does not implement the interface makes attach throw, with the activity
			// named in the message.
			_closeFeedbackListener = (CloseFeedbackListener) activity;
		}
		catch( ClassCastException e )
		{
			throw new ClassCastException(activity.toString()
					+ " must implement CloseFeedbackListener");
		}
	}

	@Override
	public void onClick(View v)
	{
		switch( v.getId() )
		{
			case R.id.PostMeetingFeedbackSubmittedPromoterRateG2MTextView:
				// onCreateView builds this intent, so it exists before any click can arrive.
				startActivity(_playStoreIntent);
				break;
			case R.id.PostMeetingFeedbackSubmittedCloseButton:
				_closeFeedbackListener.closeFeedback();
				break;
			default:
				break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View fragmentView = inflater.inflate(R.layout.post_meeting_feedback_submitted_fragment,
				container, false);

		_playStoreIntent = new Intent();
		_playStoreIntent.setAction(Intent.ACTION_VIEW);
		_playStoreIntent.setData(Uri.parse("market://details?id=" + getActivity().getPackageName()));
		// An empty query result means no installed app can open the market link, and the section
		// keeps the visibility the layout gives it.
		if( _promoter
				&& !getActivity().getPackageManager()
						.queryIntentActivities(_playStoreIntent, 0).isEmpty() )
		{
			fragmentView.findViewById(R.id.PostMeetingFeedbackSubmittedPromoterLinearLayout)
					.setVisibility(View.VISIBLE);
		}
		fragmentView.findViewById(R.id.PostMeetingFeedbackSubmittedPromoterRateG2MTextView)
				.setOnClickListener(this);

		TextView subtitle = (TextView) fragmentView
				.findViewById(R.id.PostMeetingFeedbackSubmittedSupportSubTitleTextView);
		// The string resource is parsed as HTML, and LinkMovementMethod makes its links tappable.
		subtitle.setText(Html.fromHtml(getString(R.string.Post_Meeting_Feedback_Submitted_Support_Subtitle_Text)));
		subtitle.setMovementMethod(LinkMovementMethod.getInstance());

		fragmentView.findViewById(R.id.PostMeetingFeedbackSubmittedCloseButton).setOnClickListener(
				this);

		return fragmentView;
	}

	/**
	 * Must be called before the fragment creates its view to have any effect.
	 */
	public void setPromoter(boolean promoter)
	{
		_promoter = promoter;
	}
}
