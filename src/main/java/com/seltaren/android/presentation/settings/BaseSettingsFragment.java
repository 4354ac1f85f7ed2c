/*
 * Shared base for the settings pages. Once a page's view exists, it consumes every touch that
 * reaches the page's root view, so taps do not pass through to views beneath. It also wires the
 * optional back button to pop the navigator. The main settings page hides its back button instead
 * of wiring it.
 */
package com.seltaren.android.presentation.settings;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.seltaren.android.gotomeeting.R;
import com.google.inject.Inject;

import roboguice.fragment.RoboFragment;

import unnamed.SettingsNavigator;

public class BaseSettingsFragment extends RoboFragment implements View.OnClickListener {
    /**
     * This TouchListener blocks touch events on the bottom screen while
     * the top screen is present.
     */
    public View.OnTouchListener blockTouchListener = new View.OnTouchListener()
    {
        public boolean onTouch(View v, MotionEvent event)
        {
            // Returning true marks the event as handled, so touches on empty parts of the root go
            // no further.
            return true; // The listener has consumed the event
        }
    };
    
    @Inject
    private SettingsNavigator navigationListener;
    
    public void onClick(View v)
    {
        navigationListener.pop();
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        
        view.setOnTouchListener(blockTouchListener);
        
        Button backButton = (Button)view.findViewById(R.id.settings_backbutton);
        // Pages whose layout has no settings_backbutton skip this block entirely.
        if (backButton != null)
        {
            if (this instanceof ApplicationSettingsFragment)
            {
                backButton.setVisibility(View.INVISIBLE);
            }
            else
            {
                backButton.setOnClickListener(this);
            }
        }       
    }
}
