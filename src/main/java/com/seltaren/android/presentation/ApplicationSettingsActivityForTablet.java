/*
 * Tablet settings screen that hosts a SettingsListFragment declared in the settings layout. It
 * forwards each handler message to that fragment after the base class sees it, and routes
 * options-menu picks to a meeting-controls object.
 */
package com.seltaren.android.presentation;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.android.gotomeeting.R;

import unnamed.MeetingControlsFactory;

public class ApplicationSettingsActivityForTablet extends G2MBaseActivity
{
  private SettingsListFragment settingsFragment = null;
  
  @Override
  public boolean handleMessage(Message msg)
  {
    boolean result = super.handleMessage(msg);
    // When the fragment exists, its result replaces the base result; otherwise the base result is
    // returned.
    return settingsFragment != null ? settingsFragment.handleMessage(msg) : result;
  }
  
  @Override   
  public void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);

    setContentView(R.layout.settings);
    FragmentManager fragmentManager = this.getSupportFragmentManager();

    settingsFragment = (SettingsListFragment) fragmentManager.findFragmentById(R.id.settingsList_fragment);    
    
    G2MApplication.AppState appState = G2MApplication.instance.getAppState();
    // Both branches set the same Settings header, so the app state does not change what is shown.
    if((appState == G2MApplication.AppState.Hallway || appState == G2MApplication.AppState.WaitingRoom))
        setHeader(null, getString(R.string.Settings));
    else 
        setHeader(null, getString(R.string.Settings));
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }  

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    Context context = (Context)this;
    ViewGroup parentView = null;
    
    // A null parent view is passed to the factory, and the item is handled here before the base
    // class also gets it.
    MeetingControlsFactory.create(context, parentView).handleItem(this, item.getItemId());

    return super.onOptionsItemSelected(item);
  }
}
