package unnamed;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.seltaren.android.gotomeeting.R;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * The AttendeeListAdapter provides the bridge between the data collection
 * that represents the attendee list, and the view that displays that
 * attendee list on the screen.
 *
 */
public class AttendeeListAdapter extends ArrayAdapter<Participant> {
    /**
     * Only the organizer role has text. Other roles map to null, which getView treats as having no
     * role text.
     */
    final Map<Participant.Role,String> roleTextByRole = new HashMap<Participant.Role,String>();
    protected View currentView;
    private Activity activity;
    private LayoutInflater inflater;
    private TextView countView;
    private Integer countFormatResId;
    private Integer itemLayoutResId;

    /**
     * Construct the AttendeeListAdapter.
     * @param activityParam The activity showing the list
     * @param countViewParam The view that displays the number of attendees
     * @param param The format string resource for the attendee count
     * @param param2 The layout id of each row in the list
     */
    public AttendeeListAdapter(Activity activityParam,TextView countViewParam, Integer param, Integer param2) {
        // The row layout id also goes to ArrayAdapter, but getView inflates rows itself.
        super(activityParam.getApplicationContext(),param2);

        activity=activityParam;
        countView=countViewParam;
        countFormatResId=param;
        itemLayoutResId=param2;
        inflater=(LayoutInflater)activity.getSystemService
                (Activity.LAYOUT_INFLATER_SERVICE);
        roleTextByRole.put(Participant.Role.eOrganizer, activity.getString(R.string.organizer_role_string));
    }

    /**
     * Find the position in the list of the attendee with the given id,
     * or -1000 if there is none.
     */
    protected int findPositionById(int id) {
        // Linear scan where the first match wins. -1000 is the not-found value that callers test
        // for.
        int n=getCount();
        int rid=-1000;

        for(int i=0;i<n;i++) {
            Participant p=getItem(i);

            if(p.getId()==id) {
                rid=i;
                break;
            }
        }

        return rid;
    }

    /**
     * Sort the attendees by name, ignoring case.
     */
    public void sortByName() {
        // compareToIgnoreCase throws if a participant name is null.
        sort(new Comparator<Participant>() {
            public int compare(Participant p1, Participant p2) {
                return p1.getName().compareToIgnoreCase(p2.getName());
            }
        });
    }

    /**
     * Add the given attendee, or replace the entry with the same id.
     * @param attendee
     */
    public void addOrUpdateAttendee(Participant attendee) {
        // The replacement takes the old position only until refreshList re-sorts by name, so
        // positions are never stable across changes.
        int pos=findPositionById(attendee.getId());

        if (pos==-1000) {
            add(attendee);
            refreshList();

        } else {
            Participant otherAttendee=(Participant)getItem(pos);

            remove(otherAttendee);

            insert(attendee, pos);
            refreshList();
        }
    }

    /**
     * If the given attendee is in the list, remove him
     * @param attendee
     * @return - found and removed attendee
     */
    public Participant removeAttendee(Participant attendee) {
        Participant found = null;
        if (attendee != null) {
            int pos = findPositionById(attendee.getId());
            if (pos != -1000) {
                found = getItem(pos);
                remove(found);
                refreshList();
            }
        }
        return found;
    }

    /**
     * Call the different post change methods to clean up the list
     */
    protected void refreshList() {
        // Every add, replace or remove re-sorts by name and then refreshes the count text.
        sortByName();
        notifyDataSetChanged();
    }

    /**
     * Return the view that renders the attendee item at the given position
     * in the list.
     * @param position
     * @param reuseView The reusable view
     * @param parent The enclosing view for the attendee item
     */
    @Override
    public View getView(int position, View reuseView, ViewGroup parent) {
        Participant p;
        Configuration c = activity.getResources().getConfiguration();

        // A new row is inflated on every call and reuseView is not used. currentView holds the
        // last row built.
        currentView=inflater.inflate(itemLayoutResId,null);
        p=getItem(position);

        if(p!=null) {
            TextView fl=(TextView)currentView.findViewById(R.id.firstLine);
            TextView sl=(TextView)currentView.findViewById(R.id.secondLine);

            if(fl!=null)
                fl.setText(p.getName());

            if(sl!=null) {
                String firstLine=null;
                Participant.Role role = p.getRole();
                // Connected participants are shown as presenters, with the organizer text in front
                // when the role has one, e.g. "<organizer>, <presenter>".
                if (p.isConnected()) {
                    String roleText = roleTextByRole.get(role);
                    if (roleText != null) {
                        firstLine = roleText + ", " + activity.getString(R.string.presenter_role_string);
                    } else {
                        firstLine = activity.getString(R.string.presenter_role_string);
                    }
                    if (fl != null) {
                        fl.setTextAppearance(activity,
                                R.style.AttendeeList_PresenterNameTextStyle);
                    }
                    sl.setTextAppearance(activity,
                            R.style.AttendeeList_PresenterRoleTextStyle);
                } else {
                    firstLine = roleTextByRole.get(role);
                    if (fl != null) {
                        fl.setTextAppearance(activity,
                                R.style.AttendeeList_AttendeeNameTextStyle);
                    }
                    sl.setTextAppearance(activity,
                            R.style.AttendeeList_AttendeeRoleTextStyle);
                }

                // When isSharing is true, the "me" text is appended. In landscape, when
                // AppEnvironment is unavailable, the text is wrapped, e.g. "(<organizer>,
                // <presenter>)".
                if ((firstLine != null) && (!firstLine.equals(""))) {
                    if (p.isSharing()) {
                        firstLine += ", " + activity.getString(R.string.attendee_me);
                    }

                    // In landscape the role text is wrapped in parentheses
                    String secondLine = firstLine;
                    if (c.orientation == Configuration.ORIENTATION_LANDSCAPE &&
                            !AppEnvironment.getInstance().isTablet()) {
                        secondLine = "(" + firstLine + ")";
                    } else {
                        secondLine = firstLine;
                    }
                    sl.setVisibility(View.VISIBLE);
                    sl.setText(secondLine);
                } else {
                    // With no role text, only a sharing participant gets a second line. Otherwise
                    // the line collapses to GONE.
                    if (p.isSharing()) {
                        firstLine = activity.getString(R.string.attendee_me);

                        // In landscape the role text is wrapped in parentheses
                        String secondLine;
                        if (c.orientation == Configuration.ORIENTATION_LANDSCAPE &&
                                !AppEnvironment.getInstance().isTablet()) {
                            secondLine = "(" + firstLine + ")";
                        } else {
                            secondLine = firstLine;
                        }
                        sl.setVisibility(View.VISIBLE);
                        sl.setText(secondLine);
                    }
                    else {
                        sl.setVisibility(View.GONE);
                        sl.setText("");
                    }
                }

                // Idle presence overrides all of the above: the offline text and offline styles
                // replace whatever was set.
                if (p.getPresence() == Participant.Presence.eIdle) {
                    sl.setVisibility(View.VISIBLE);
                    sl.setText(R.string.attendee_offline);
                    sl.setTextAppearance(activity,
                            R.style.AttendeeList_AttendeeRoleOfflineTextStyle);
                    if (fl != null) {
                        fl.setTextAppearance(activity,
                                R.style.AttendeeList_AttendeeNameOfflineTextStyle);
                    }
                }
            }
        }
        return currentView;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

        // The format string gets getCount() as its only argument. This is skipped when either
        // constructor argument was null.
        if(countFormatResId!=null && countView!=null) {
            String format=activity.getString(countFormatResId);
            String s=String.format(format, getCount());
            countView.setText(s);
        }
    }

}
