/*
 * Drives a ListView of meeting attendees. bind fetches the event source and the roster, registers
 * for events, builds the adapter, and wires up the click listener, the touch listener and the
 * context menu. It then fills the adapter with each participant whose presence is not eGone. Later
 * attendee events are posted to the UI thread and, under a shared lock, add or update a row, or
 * remove it. Item clicks open the activity's context menu under the same lock. Every other method
 * relies on fields that bind sets, and refresh only unregisters from events.
 */
package unnamed;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.seltaren.android.gotomeeting.R;

/** Controller class for the attendee list. */
public class AttendeeListController2 implements View.OnTouchListener, AdapterView.OnItemClickListener, AttendeeListController, AudioController.AudioEventListener {
    private AttendeeListAdapter attendeeAdapter;
    private AudioController attendeeEvents;
    private RosterSource attendeeList;
    protected Activity activity;
    protected ListView listView;
    /**
     * Guards adapter changes in onAttendeeChanged and the context-menu opening in onItemClick, so
     * the two never interleave.
     */
    private final Object lock = new Object();

	@Override
	public void onStatusChanged(final int status, final boolean isMuted) {
	}

	@Override
	public Participant getAttendee(int position) {
		// The position indexes the adapter, not the roster. The adapter holds only participants
		// that were not eGone at bind, plus those added later by events.
		return attendeeAdapter.getItem(position);
	}

    @Override
    public void refresh() {
		// attendeeEvents is null before bind. After removal, onAttendeeChanged stops receiving
		// events, so the list no longer tracks presence changes.
		if (attendeeEvents != null) {
			attendeeEvents.removeListener(this);
		}
	}

    public void bindViews(ListView view, Activity activity) {
		// attendeeEvents must already be set; bind assigns it just before calling this.
		attendeeEvents.addListener(this);
		listView = view;
		this.activity = activity;
	}

	/**
     * Set the activity and text view, populate the model, create the attendee adapter, and register.
     *
     * @param view
     *            the view
     * @param activity
     *            the activity
     * @param textView
     *            the header title
     */
    @Override
    public void bind(ListView view, Activity activity, TextView textView) {
        // The event source is assigned before bindViews, because bindViews registers this
        // controller on it.
        attendeeEvents = AttendeeListModel.getInstance();
        attendeeList = ParticipantModel.getInstance();
        bindViews(view, activity);

        attendeeAdapter = new AttendeeListAdapter(this.activity, textView, R.string.attendee_list_header_string_tablet,
                R.layout.attendee);
        listView.setAdapter(attendeeAdapter);
        listView.setOnItemClickListener(this);
        listView.setOnTouchListener(this);
        // Registering the list is what lets openContextMenu in onItemClick show a menu for the
        // tapped row.
        this.activity.registerForContextMenu(listView);

        for (Participant attendee : attendeeList.getParticipants()) {
            // Only eGone is filtered out; any other presence value is listed.
            if (attendee.getPresence() != Participant.Presence.eGone) {
                attendeeAdapter.add(attendee);
            }
        }
        attendeeAdapter.refreshList();
    }

    /**
     * Add, update or remove an attendee on the attendee list.
     *
     * @param attendee
     *            the attendee
     */
    @Override
    public void onAttendeeChanged(final Participant attendee) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    // Active or idle participants are added or refreshed, and gone ones are
                    // removed. Any other presence value leaves the list unchanged.
                    if (attendee.getPresence() == Participant.Presence.eActive || attendee.getPresence() == Participant.Presence.eIdle) {
                        attendeeAdapter.addOrUpdateAttendee(attendee);
                    } else if (attendee.getPresence() == Participant.Presence.eGone) {
                        attendeeAdapter.removeAttendee(attendee);
                    }
                }
            }
        });
    }

    /**
     * Handle item clicks.
     */
    @Override
    public void onItemClick(AdapterView<?> arg0, View v, int arg2, long arg3) {
        synchronized (lock) {
            // Only a row that is still attached to a parent opens the context menu.
            if (v.getParent() != null) {
                activity.openContextMenu(v);
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves the touch unconsumed, so the ListView still handles it and clicks
        // reach onItemClick.
        return false;
    }
}
