package com.seltaren.android.presentation.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seltaren.android.gotomeeting.R;

import roboguice.inject.ContextSingleton;

import unnamed.PersonalInfoPresenter;

/**
 * This class is the controller for the personal info page of the settings.
 */
@ContextSingleton
public class PersonalInfoFragment extends BaseSettingsFragment{
	
		//This class provides the controller that manages the parts of the UI Screen
		//that relate to the user's personal information.
		private PersonalInfoPresenter personalInfoController;
    
	    
	    /**
	     * A new presenter is made per view. Resume reloads its fields, pause hides the keyboard,
	     * and destroy unregisters it.
	     */
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    	
	    	//Inflate the fragment XML defining the screen layout
	        View root = inflater.inflate(R.layout.personalinformation, container, false);
	        
	        //Construct the controller that will provide the application data
	        //which is used to populate the screen.
	        personalInfoController = new PersonalInfoPresenter(root);
	        
	        return root;
	    }

	    @Override
	    public void onDestroy()
	    {
	    	super.onDestroy();
	    	personalInfoController.unregister();
	    }
	    
	    
	    @Override
	    public void onPause()
	    {
	    	super.onPause();
	        // Hides the name keyboard so it does not stay open after the page loses focus.
	        personalInfoController.hideNameKeyboard();
	    }
	    
	    @Override
	    public void onResume()
	    {
	    	super.onResume();
	    	// The fields are reloaded on every resume so values changed while paused are shown.
	    	personalInfoController.loadFields();    	
	    }
	    
	    /**
	     * Called immediately after onCreateView has returned, but before any saved state has been restored in to the view.
	     */
	    public void onViewCreated(View view, Bundle savedInstanceState){
	    	super.onViewCreated(view, savedInstanceState);
	    	TextView title = (TextView) view.findViewById(R.id.settings_title);
	    	title.setText(R.string.Personal_Info_Title);
	    }
}
