package com.seltaren.android.gotomeeting.wearable.ui.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.wearable.view.CircledImageView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seltaren.android.gotomeeting.R;
import com.seltaren.android.gotomeeting.wearable.services.WearListenerService;
import com.seltaren.android.gotomeeting.wearable.ui.activities.WearInSessionActivity;

/**
 * Creates and controls the initial main card fragment used for showing the meeting subject.
 * Also shows the mute indicator circle, which allows the user to toggle their mute status
 * from their watch.
 */
public class WearMainCardFragment extends Fragment implements View.OnClickListener
{
    private OnMutePressedListener _muteToggledListener;
    private CircledImageView _muteIndicator;
    private TextView _muteStatusTextView;
    /**
     * Starts as muted until a mute state arrives, so the status text reads Muted before any
     * update.
     */
    private boolean _isMuted = true;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            // The host activity must implement OnMutePressedListener; if the cast fails the error
            // is logged and the listener stays unset.
            _muteToggledListener = (OnMutePressedListener)activity;
        }
        catch (ClassCastException e)
        {
            Log.e("G2MWearable", activity.toString() + " must implement OnMuteToggledListener",
                    e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_main_card, container, false);

        // Find our views...
        _muteIndicator = (CircledImageView)rootView.findViewById(R.id.mute_indicator);
        _muteStatusTextView = (TextView)rootView.findViewById(R.id.mute_status_text);

        // ... and adjust their text
        TextView meetingTitle = (TextView)rootView.findViewById(R.id.meeting_title);
        // The fragment must be created with an arguments bundle, which supplies the meeting
        // subject under EXTRA_SUBJECT.
        Bundle args = getArguments();
        meetingTitle.setText(args.getString("EXTRA_SUBJECT"));

        // Now adjust the fonts
        Typeface roboto_light = Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/roboto_condensed_light.ttf");
        meetingTitle.setTypeface(roboto_light);
        _muteStatusTextView.setTypeface(roboto_light);

        // Now add our touch event to the mute indicator
        _muteIndicator.setOnClickListener(this);

        // Finally, see if we have mute status that we're tracking
        Activity act = getActivity();
        // The current mute state is pulled only from a WearInSessionActivity host; with any other
        // host the indicator keeps its layout defaults.
        if(act instanceof WearInSessionActivity)
        {
            updateMuteState(((WearInSessionActivity)getActivity()).getMuteState());
        }

        return rootView;
    }

    @Override
    public void onClick(View view)
    {
        switch(view.getId())
        {
            case R.id.mute_indicator:
                // The attached activity handles the mute toggle request
                _muteToggledListener.muteIndicatorPressed();
                break;

            default:
                Log.d("G2MWearable","Invalid view clicked in WearMainCardFragment");
                break;
        }
    }

    public void updateMuteState(byte muteState)
    {
        // getResources needs an attached fragment, so updates that arrive before attach or after
        // detach are dropped.
        if(isAdded())
        {
            // We always have a background circle. The center indicates mute status, and
            // the color of the circle depends on who muted us
            // (0 = unmuted, 1 = self-muted, 2 = muted by organizer)
            switch(muteState)
            {
                // Any value other than 0, 1 or 2 leaves the circle and icon as they were, yet
                // still sets the text to Muted.
                case WearListenerService.MuteState.UNMUTED:
                    _muteIndicator.setCircleColor(
                            getResources().getColor(R.color.unmuted_indicator_circle));
                    _muteIndicator.setImageResource(R.drawable.unmuted_icon);
                    break;
                case WearListenerService.MuteState.SELF_MUTED:
                    _muteIndicator.setCircleColor(
                            getResources().getColor(R.color.selfmuted_indicator_circle));
                    _muteIndicator.setImageResource(R.drawable.muted_icon);
                    break;
                case WearListenerService.MuteState.ORGANIZER_MUTED:
                    _muteIndicator.setCircleColor(
                            getResources().getColor(R.color.organizer_muted_indicator_circle));
                    _muteIndicator.setImageResource(R.drawable.muted_icon);
                    break;
            }

            // Save our member value so we can update the status text
            _isMuted = (muteState != WearListenerService.MuteState.UNMUTED);
            // This runs after the switch, so the text always follows the latest state, even an
            // unknown one.
            updateMuteText();
        }
    }

    private void updateMuteText()
    {
        // The text view exists only after onCreateView, so earlier calls only store the state.
        if(_muteStatusTextView != null)
        {
            _muteStatusTextView.setText(_isMuted ? getString(R.string.Muted) :
                    getString(R.string.Unmuted));
        }
    }


    // Event listener for presses on the mute indicator
    public interface OnMutePressedListener {
        void muteIndicatorPressed();
    }
}
