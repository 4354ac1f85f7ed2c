package unnamed;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Supplies participants by position to an attendee list view, refreshes it, and binds it to a
 * list, an activity and a floating label.
 */
public interface AttendeeListController
{
    /**
     * Gets the participant at the specified position
     *
     * @param position
     *
     * @return The participant at the specified position
     */
    public Participant getAttendee(int position);
    
    /**
     * Refresh the attendee list
     */
    public void refresh();
    
    /**
     * Bind to the attendee list view.
     * 
     * @param listView
     * @param activity
     * @param floatingLabel
     */
    public void bind(ListView listView, Activity activity, TextView floatingLabel);
    
}
