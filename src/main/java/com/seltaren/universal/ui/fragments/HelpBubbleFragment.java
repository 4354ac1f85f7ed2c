package com.seltaren.universal.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltaren.android.gotomeeting.R;
import com.seltaren.sharedlib.shared.ExceptionLogger;
import com.seltaren.universal.helpers.preferences.G2MSharedPreferences;
import com.seltaren.universal.util.ListenersManager;

/**
 * Help bubble fragment. Clicks on the close icon and on the text are passed to listeners
 * registered on the class, not on an instance.
 */
public class HelpBubbleFragment extends Fragment
    implements View.OnClickListener
{
    /**
     * Static, so registered listeners are shared by every instance and stay until unregistered.
     */
    private static ListenersManager<Listener> _listenersManager = new ListenersManager<Listener>();

    public interface Listener
    {
        public void helpBubbleClosed();
        public void helpBubbleSelected();
    }

    public static void registerListener(Listener listener)
    {
        _listenersManager.registerListener(listener);
    }

    public static void unregisterListener(Listener listener)
    {
        _listenersManager.unregisterListener(listener);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    /// Public methods from View.OnClickListener //////////////////////////////////////////////////
    /// interface /////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Called when a view has been clicked.
     *
     * @param view The view that was clicked.
     */
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.CloseBubble:
                // Null entries are skipped. Listeners are notified before the bubble is marked as
                // seen.
                for (Listener listener : _listenersManager)
                {
                    if (listener != null)
                    {
                        listener.helpBubbleClosed();
                    }
                }

                G2MSharedPreferences.setOrganizerHelpBubbleSeen();
                break;

            case R.id.HelpBubbleText:
                for (Listener listener : _listenersManager)
                {
                    if (listener != null)
                    {
                        listener.helpBubbleSelected();
                    }
                }

                // Both choices mark the organizer help bubble as seen, so closing it and selecting
                // it are recorded the same way.
                G2MSharedPreferences.setOrganizerHelpBubbleSeen();
                break;

            case R.id.HelpBubbleLayout:
                // Clicks on the bubble area outside the icon and the text are consumed here.
                break;

            default:
                ExceptionLogger.log("Default case for onClick() reached, this should not happen.", new Exception());
                break;
        }
    }

    /**
     * Called to have the fragment create its user interface.
     *
     * @param inflater The LayoutInflater object that can be used to inflate any views in the fragment,
     * @param container If non-null, this is the parent view that the fragment's UI should be attached to.
     * The fragment should not add the view itself, but this can be used to generate
     * the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     * from a previous saved state as given here.
     *
     * @return Return the View for the fragment's UI, or null.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the view hierarchy.
        View rootView = inflater.inflate(R.layout.helpbubble, container, false);

        LinearLayout helpBubbleLayout = (LinearLayout)rootView.findViewById(R.id.HelpBubbleLayout);
        helpBubbleLayout.setOnClickListener(this);

        ImageView imageView = (ImageView)rootView.findViewById(R.id.CloseBubble);
        imageView.setOnClickListener(this);

        TextView textView = (TextView)rootView.findViewById(R.id.HelpBubbleText);
        textView.setOnClickListener(this);

        return rootView;
    }
}
