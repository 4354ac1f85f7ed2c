package com.seltaren.universal.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.ui.helpers.SettingsScreenSelector;
import com.google.inject.Inject;

import roboguice.fragment.RoboFragment;

/**
 * In order to prevent touches going through to layers below the settings page, the background (parent layout in
 * all settings) is defined to consume all touches.
 */
public class BaseSettingsFragment extends RoboFragment implements View.OnClickListener
{
   @Inject
   private SettingsScreenSelector _settingsScreenSelector;

   @Inject
   private FragmentManager _fragmentManager;

   @Override
   public void onClick(View v)
   {
      switch (v.getId())
      {
         case R.id.settings_backbutton :
            _settingsScreenSelector.backPressed();
            break;
      }
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState)
   {
      super.onViewCreated(view, savedInstanceState);
      // Returning true from the root view's touch listener marks every touch as handled, so it
      // never reaches views beneath the settings screen.
      view.setOnTouchListener(_onSettingsTouchListener) ;
      Button backButton = (Button)view.findViewById(R.id.settings_backbutton) ;
      // Some settings layouts have no back button, so a null result is skipped.
      if (backButton != null)
      {
         if (this instanceof ApplicationSettingsFragment)
         {
            // ApplicationSettingsFragment gets no back action. INVISIBLE keeps the button's space
            // in the layout, unlike GONE.
            backButton.setVisibility(View.INVISIBLE);
         }
         else
         {
            backButton.setOnClickListener(this) ;
         }
      }
   }

   public View.OnTouchListener _onSettingsTouchListener = new View.OnTouchListener()
   {
      @Override
      public boolean onTouch(View v, MotionEvent event)
      {
         /* consume all touches that would bubble up from the settings area, to prevent touching stuff in the main
          * screen underneath while the settings area is visible
          */
         return true ;
      }
   };

}
