/*
 * Hosts the waiting room fragment and refreshes its subtitle on two message codes. It also moves
 * D-pad focus between the presenter name and the subtitle row, passing keys to the parent activity
 * at the edges.
 */
package com.seltaren.android.presentation;

import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltaren.android.gotomeeting.R;

/**
 * Activity hosting the waiting room fragment.
 */
public class WaitingRoomActivity extends G2MBaseActivity
{
	/**
	 * Waiting room fragment
	 */
	private WaitingRoomActivityFragment roomFragment = null;
	private LinearLayout subtitleLayout = null;
	private TextView presenterName = null;
	
	@Override
	public boolean handleMessage(Message msg) {
	    // The base handler runs for every message; codes -8 and 34 also update the subtitle, and
	    // true is returned whatever the code.
	    super.handleMessage(msg);
	    switch(msg.what) {
	    case -8:
	    case 34:
	        roomFragment.updateSubtitle();
	        break;
	    }
	    return true;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.waiting_room);
        roomFragment = (WaitingRoomActivityFragment)getSupportFragmentManager().findFragmentById(R.id.waiting_room_fragment);
        subtitleLayout = (LinearLayout) findViewById(R.id.waitingroom_subtitle_layout);
        presenterName = (TextView) findViewById(R.id.presentername);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
  
    
    /**
     * Handles the Back and D-pad up/down keys, passing them to the parent where needed.
     * @param keyCode   Keycode of the pressed key
     * @param event     Event that triggered the event
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        switch(keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            {
                View f = this.getCurrentFocus();
                // With nothing focused, Up lands on the presenter name and Down on the subtitle
                // row. Up from the subtitle row or Down from the presenter name goes to the parent
                // activity, and any other focus state falls through to the base class.
                if (f == null) {
                    presenterName.requestFocus();
                    handled = true;
                } else if (f.equals(subtitleLayout)) {
                    getParent().onKeyDown(keyCode, event);
                    handled = true;
                }
                break;
            }
            case KeyEvent.KEYCODE_DPAD_DOWN:
            if (getCurrentFocus() == null) {
                subtitleLayout.requestFocus();
                handled = true;
            } else if (getCurrentFocus().equals(presenterName)) {
               this.getParent().onKeyDown(keyCode, event);
               handled = true;
            }
            break;
            // Back is always passed to the parent activity and counted as handled.
            case KeyEvent.KEYCODE_BACK:
                this.getParent().onKeyDown(keyCode, event);
                handled = true;
                break;
        }
        // Unhandled keys, including D-pad moves between other focused views, reach the base class.
        return handled?handled:super.onKeyDown(keyCode, event);
    }
  
    @Override
    protected void onResume() {
    	super.onResume();
    }
}
