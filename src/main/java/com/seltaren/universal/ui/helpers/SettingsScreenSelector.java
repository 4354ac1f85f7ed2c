/*
 * Keeps a stack of settings screens and shows the top one by replacing the contents of a container
 * chosen from device type and application state. Clicks on menu rows push a new fragment and
 * redisplay it, and backPressed pops back toward the root. The terms-of-service and privacy-policy
 * rows open a web page instead of pushing a screen. init pushes the application settings fragment
 * as the root, and getFragment also seeds that root whenever the stack is empty.
 */
package com.seltaren.universal.ui.helpers;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Toast;

import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.miscellaneous.ApplicationModel;
import com.seltaren.universal.models.InSessionModel;
import com.seltaren.universal.ui.fragments.AboutGoToMeetingFragment;
import com.seltaren.universal.ui.fragments.ApplicationSettingsFragment;
import com.seltaren.universal.ui.fragments.CopyrightFragment;
import com.seltaren.universal.ui.fragments.MeetingInfoFragment;
import com.seltaren.universal.ui.fragments.PersonalInfoFragment;
import com.seltaren.universal.ui.fragments.VersionFragment;
import com.google.inject.Inject;

import java.util.Stack;

import roboguice.inject.ContextSingleton;

@ContextSingleton
public class SettingsScreenSelector implements View.OnClickListener{
	
	@Inject private FragmentManager _fragmentManager;	
	
	@Inject private ApplicationSettingsFragment _applicationSettingsFragment;
	@Inject private MeetingInfoFragment _meetingInfoFragment;
	@Inject private PersonalInfoFragment _personalInfoFragment;
	@Inject private AboutGoToMeetingFragment _aboutGoToMeetingFragment;
	@Inject private CopyrightFragment _copyRightFragment;
	@Inject private VersionFragment _versionInfoFragment;
	
	/**
	 * The top of the stack is the screen on display and the bottom is the root; backPressed never
	 * pops the last entry.
	 */
	private Stack<Fragment> _currentFragmentStack = new Stack<Fragment>();
	
	private void setFragment( Fragment setFragment ){		
		_currentFragmentStack.add(setFragment);
		updateSettingsFragment();
	}
	
	private void updateSettingsFragment(){
		synchronized( _fragmentManager ){
	            	
			int includedLayoutId = R.id.settings_container;

			// A phone in session uses the in-session body. Otherwise the Hallway and WaitingRoom
			// states use the side container, and every other case keeps the settings container; a
			// tablet in session falls through to the state checks.
			if( !ApplicationModel.getInstance().isATablet() && InSessionModel.getInSessionModel().isInSession() ){
				includedLayoutId = R.id.insession_body;
			}
			else if( G2MApplication.getApplicationState() == G2MApplication.EnumApplicationState.Hallway || G2MApplication.getApplicationState() == G2MApplication.EnumApplicationState.WaitingRoom ){
				includedLayoutId = R.id.insession_side_fragment_container;
			}
			
	    	FragmentTransaction transaction = _fragmentManager.beginTransaction();
	    	transaction.replace(includedLayoutId, getFragment());

	    	// commitAllowingStateLoss lets the replace go through even after the activity has
	    	// saved its state, where commit would throw. executePendingTransactions then applies
	    	// it at once, so the new fragment is in place when this method returns.
	    	transaction.commitAllowingStateLoss();
	    	_fragmentManager.executePendingTransactions();
		}
	}

	/**
	 * Returns true when a screen was popped and the previous one shown, and false when only the
	 * root is left so the caller can handle the back press itself.
	 */
	public boolean backPressed(){		
		// If we have more than one fragment on our stack allow the user to go to the previous one,
		// otherwise report that the back press was not handled.
		if( _currentFragmentStack.size() > 1 ){
			_currentFragmentStack.pop();
			updateSettingsFragment();
			return true;
		}
		
		return false;
	}
	
	public Fragment getFragment(){
		
		// Seeding the root here means peek never runs on an empty stack, even if init was never
		// called.
		if( _currentFragmentStack.isEmpty() ){
			_currentFragmentStack.add(_applicationSettingsFragment);
		}
		
		return _currentFragmentStack.peek();
	}
	
	public void init(){
		setFragment(_applicationSettingsFragment);
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()){
			case R.id.session_info:{
				setFragment(_meetingInfoFragment);
				break;
			}
			case R.id.personal_info:{
				setFragment(_personalInfoFragment);
				break;
			}
			case R.id.about_g2m:{
				setFragment(_aboutGoToMeetingFragment);
				break;
			}
			case R.id.terms_of_service:{
				// The about fragment supplies both the URL string and the activity launch, so it
				// must be attached to an activity when this row is clicked.
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(_aboutGoToMeetingFragment.getString(R.string.Terms_of_service_URL)));
	            try{
	            	_aboutGoToMeetingFragment.startActivity(intent);
	            }catch(ActivityNotFoundException e){
	                // With no app able to view the URL, a short toast is shown instead of letting
	                // the exception escape.
	                Toast.makeText(_aboutGoToMeetingFragment.getActivity(), R.string.Failed_To_Open_URL_Toast,
	                        Toast.LENGTH_SHORT).show();
	            }
				break;
			}
			case R.id.privacy_policy:{
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(_aboutGoToMeetingFragment.getString(R.string.Privacy_policy_URL)));
	            try{
	            	_aboutGoToMeetingFragment.startActivity(intent);
	            }catch(ActivityNotFoundException e){
	                Toast.makeText(_aboutGoToMeetingFragment.getActivity(), R.string.Failed_To_Open_URL_Toast,
	                        Toast.LENGTH_SHORT).show();
	            }
				break;
			}
			case R.id.copyright:{
				setFragment(_copyRightFragment);
				break;
			}
			case R.id.version:{
				setFragment(_versionInfoFragment);
				break;
			}
			// Any other view id is ignored, and the current screen stays as it is.
			default:{
				break;
			}
		}
		
	}
}
