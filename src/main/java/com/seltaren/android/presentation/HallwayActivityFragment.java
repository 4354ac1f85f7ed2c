/*
 * Displays a hallway summary: meeting subject, start date and time, formatted meeting id,
 * organizer name and dial-in text. refreshSessionInfo reads these values from the SessionInfo
 * singleton and from the controller's DialInfoModel, then posts the view updates to the UI thread.
 * It runs on every onResume and whenever the hosting activity receives message 7. The views are
 * bound in onCreateView, which must happen before any refresh. A value that SessionInfo does not
 * have leaves the matching view with its previous text. Dial text is only written while the
 * connection is not VOIP.
 */
package com.seltaren.android.presentation;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.android.gotomeeting.R;

import java.util.Date;

import unnamed.DateFormatter;
import unnamed.DialInfoModel;
import unnamed.SessionInfo;

public class HallwayActivityFragment extends Fragment {

    // Meeting date and time.
    private TextView dateView = null;
    private TextView timeView = null;

    private TextView meetingIdView = null;
    private TextView organizerView = null;

    private TextView dialView = null;
    /**
     * Overwritten on every refresh with whatever SessionInfo returns, including null.
     */
    private String organizerName = "";
    private TextView subjectView = null;
    // Layout showing dial info.
    private LinearLayout dialLayout = null;

    /**
     * Updates the visibility of the dial layout based on the type of phone
     * connection
     *
     * @return True if the dial layout is hidden, false otherwise
     */
    private boolean updateDialLayoutVisibility() {

        // Dial info is not needed if we are connected over VOIP
        if (G2MApplication.instance.getController().getDialInfoModel().isVoip()) {
            // Hide the dial layout if it was not hidden
            if (dialLayout.getVisibility() == View.VISIBLE) {
                // GONE also frees the layout space, unlike INVISIBLE.
                dialLayout.setVisibility(View.GONE);
            }
            // True tells refreshSessionInfo to skip writing dial text.
            return true;
        } else {
            // Show the dial layout if it was hidden
            if (dialLayout.getVisibility() == View.GONE) {
                dialLayout.setVisibility(View.VISIBLE);
            }
        }
        return false;
    }

    /**
     * Gets the Dial Info for the meeting
     *
     * @return dial info
     */

    private String getDialInfo() {

        String toDial = "";
        DialInfoModel dialInfoModel = G2MApplication.instance.getController().getDialInfoModel();
        if (dialInfoModel.isCustom()) {
            String customInfo = dialInfoModel.getCustomInfo();
            // A null or empty custom text falls back to the placeholder resource; for example ""
            // gives custom_conference_call_info_empty.
            if (customInfo != null && customInfo.length() != 0) {
                toDial = dialInfoModel.getCustomInfo();
            } else {
                toDial = getString(R.string.custom_conference_call_info_empty);
            }
        } else {
            // For non-custom calls the dial number is returned unchanged and may be null; the
            // caller checks for that.
            toDial = dialInfoModel.getDialNumber();
        }
        return toDial;
    }

    /**
     * Refreshes session information in the UI.
     */
    void refreshSessionInfo() {
        // runOnUiThread runs the block at once when already on the UI thread and queues it
        // otherwise, so views are only touched there; the fragment must be attached, or
        // getActivity() has nothing to post to.
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {

                synchronized (this) {
                    // Get date and time for the meeting.
                    String meetingDate = null;
                    String meetingTime = null;
                    Long meetingStartTime = null;

                    SessionInfo sessionInfo = SessionInfo.getInstance();

                    String meetingSubject = sessionInfo.getString(SessionInfo.SessionStringKey.SESSION_SUBJECT);

                    // A null subject leaves whatever text the view already shows.
                    if (meetingSubject != null){
                        subjectView.setText(meetingSubject);
                    }

                    meetingStartTime = sessionInfo
                            .getLong(SessionInfo.SessionLongKey.SESSION_INFO_MEETING_START_TIME);

                    if (meetingStartTime != null) {
                        // Date and time views are both filled from the same converted Date, so
                        // they always describe one instant.
                        Date date = DateFormatter.toDate(meetingStartTime);
                        meetingDate = DateFormatter.formatDate(date);
                        dateView.setText(meetingDate);
                        meetingTime = DateFormatter.formatTime(date);
                        timeView.setText(meetingTime);
                    }
                    Integer meetingId = sessionInfo.getInt(SessionInfo.SessionIntKey.MEETING_ID);
                    if (meetingId != null) {
                        // The integer id is converted to a string and formatted by the application
                        // before display.
                        String formatedMeetingId = G2MApplication.instance
                                .formatMeetingId(meetingId.toString());
                        meetingIdView.setText(formatedMeetingId);
                    }
                    organizerName = sessionInfo
                            .getString(SessionInfo.SessionStringKey.SESSION_ORGANIZER_NAME);
                    if (organizerName != null) {
                        organizerView.setText(organizerName);
                    }

                    String toDial = getDialInfo();

                    // Show dial info only if the dial layout is visible
                    if (!updateDialLayoutVisibility() && toDial != null) {
                        dialView.setText(toDial);
                    }
                }
            }

        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.hallway_fragment, container,
                false);

        dateView = (TextView) rootView.findViewById(R.id.date);
        timeView = (TextView) rootView.findViewById(R.id.time);
        meetingIdView = (TextView) rootView.findViewById(R.id.meeting_id);
        organizerView = (TextView) rootView.findViewById(R.id.organizername);
        dialView = (TextView) rootView.findViewById(R.id.dial);
        subjectView = (TextView) rootView.findViewById(R.id.meeting_subject);
        dialLayout = (LinearLayout) rootView.findViewById(R.id.dialLayout);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on each resume shows the current session values when the screen returns to
        // the foreground.
        refreshSessionInfo();
    }
}
