/*
 * Shows the in-session card on the watch by adding WearMainCardFragment with the meeting subject
 * once WatchViewStub has inflated its layout. Mute state flows in one direction:
 * WearListenerService broadcasts ACTION_MUTE_UPDATED, the receiver stores it in _muteState, and
 * the fragment is updated. A mute press only starts the service with ACTION_MUTE; the new state
 * comes back later through that broadcast. The receiver is registered after inflation and
 * unregistered in onDestroy.
 */
package com.seltaren.android.gotomeeting.wearable.ui.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.wearable.view.WatchViewStub;

import com.seltaren.android.gotomeeting.R;
import com.seltaren.android.gotomeeting.wearable.services.WearListenerService;
import com.seltaren.android.gotomeeting.wearable.ui.fragments.WearMainCardFragment;

public class WearInSessionActivity extends Activity implements
        WearMainCardFragment.OnMutePressedListener {
    private WearMainCardFragment _wearMainCardFragment;
    /**
     * Starts as SELF_MUTED, the same initial value as the service's _lastMuteState.
     */
    private byte _muteState = WearListenerService.MuteState.SELF_MUTED;
    private InSessionReceiver _inSessionReceiver;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wear_in_session);

        final WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub);
        Intent intent = getIntent();
        final String meetingSubject = intent.getStringExtra(WearListenerService.EXTRA_MEETING_SUBJECT);

        // The fragment and the receiver only exist after the layout is inflated. Until then
        // _wearMainCardFragment is null, which is why onResume and the receiver check for it.
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated( WatchViewStub stub ) {
                _wearMainCardFragment = new WearMainCardFragment();

                Bundle args = new Bundle();
                args.putString(WearListenerService.EXTRA_MEETING_SUBJECT, meetingSubject);
                _wearMainCardFragment.setArguments(args);

                getFragmentManager()
                        .beginTransaction()
                        .add(R.id.frame_layout, _wearMainCardFragment)
                        .commit();

                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(WearListenerService.ACTION_MUTE_UPDATED);
                _inSessionReceiver = new InSessionReceiver();
                // Registered on the application context's LocalBroadcastManager, where the service
                // sends, and unregistered in onDestroy.
                LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(_inSessionReceiver, intentFilter);
            }
        });
        
    }

    @Override
    protected void onDestroy() {
        // Null when the layout was never inflated, so there is nothing to unregister.
        if( _inSessionReceiver != null ) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(_inSessionReceiver);
            _inSessionReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies the stored state to the fragment when the activity resumes.
        if( _wearMainCardFragment != null )
            _wearMainCardFragment.updateMuteState(_muteState);
    }

    @Override
    public void muteIndicatorPressed() {
        Intent intent = new Intent(this, WearListenerService.class);
        intent.setAction(WearListenerService.ACTION_MUTE);
        // _muteState is left unchanged here; it updates when the paired device reports the new
        // state.
        startService(intent);
    }

    public byte getMuteState() {
        return _muteState;
    }

    private class InSessionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();
            if( WearListenerService.ACTION_MUTE_UPDATED.equals(action) ) {
                // A missing extra yields -1, which matches no MuteState value.
                _muteState = intent.getByteExtra(WearListenerService.EXTRA_MUTE_STATE, (byte) -1);

                if( _wearMainCardFragment != null )
                    _wearMainCardFragment.updateMuteState(_muteState);
            }
        }
    }

}
