/*
 * Base screen that ties each activity to the launcher activity and relays messages between them.
 * onCreate either closes the screen when the launcher is missing or finishing, or registers the
 * screen with the launcher and takes its controller. handleMessage2 first lets the superclass try
 * each message. It then stores a parent listener, shows or forwards one dialog message, or
 * forwards everything else to messageHandler. The stored parent listener is told about resume and
 * destroy through numbered messages.
 */
package com.seltaren.android.presentation;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;

import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.android.gotomeeting.IG2MController;
import com.seltaren.android.gotomeeting.R;

import unnamed.AppEnvironment;
import unnamed.DialogFactory;
import unnamed.DialogHelper2;
import unnamed.MessageHandler;

public class G2MBaseActivity extends BetterActivity implements MessageHandler
{

    /**
     * Set when onCreate finds no usable launcher; onResume then skips notifying the parent.
     */
    private boolean appUnavailable                 = false;
    /**
     * Handler built on the creating thread's looper. Message -2 clears messageHandler and
     * finishes, so the finish runs after onCreate has returned.
     */
    private Handler finishHandler                 = new Handler()
                                                      {
                                                          @Override
                                                          public void handleMessage(Message msg){
                                                              switch (msg.what)
                                                              {
                                                                  case -2:
                                                                      messageHandler = null;
                                                                      finish();
                                                              }
                                                          }
                                                      };

    /**
     * Set from message -5. It receives the lifecycle messages sent from onResume and onDestroy.
     */
    private MessageHandler        parentListener;

    protected IG2MController      controller;

    @Override
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);
        if (G2MApplication.launcherActivity == null || G2MApplication.launcherActivity.isFinishing() )
        {
            // Launcher is gone: close this screen once the message is handled
            finishHandler.sendEmptyMessage(-2);
            appUnavailable = true;
        }
        else
        {
        	// The title bar is removed only on non-tablets. requestWindowFeature has to run before
        	// any content view is set.
        	if( !AppEnvironment.getInstance().isTablet() )
        		requestWindowFeature(Window.FEATURE_NO_TITLE);        	
        	G2MApplication.launcherActivity.setCurrentActivity(this);
            controller = G2MApplication.launcherActivity.getController();
            
        }
    }

    @Override
    public boolean handleMessage2(Message msg)
    {
        boolean handled = true;
        // The superclass gets the first chance at each message; only messages it does not handle
        // are dispatched here.
        if (!super.handleMessage2(msg))
        {
            switch (msg.what)
            {
                case -5:
                    parentListener = (MessageHandler)msg.obj;
                    break;
                case 34:
                {
                    // With no messageHandler the dialog is built and shown here; otherwise the
                    // message is forwarded unchanged.
                    if (messageHandler == null)
                    {
                        String title = getString(R.string.Screen_Sharing_Not_Supported_Message_Title);
                        String message = G2MApplication.launcherActivity.getMessageText(msg.what);
                        AlertDialog.Builder dialogBuilder = DialogFactory.createDialog(this, 5, null, title, message);
                        DialogHelper2.getInstance().showDialog(dialogBuilder, this);
                    }
                    else
                    {
                        messageHandler.handleMessage2(msg);
                    }
                    break;
                }
                default:
                {
                    // Other codes are forwarded when a messageHandler exists, but the method still
                    // returns false for them.
                    if (messageHandler != null)
                    {
                        messageHandler.handleMessage2(msg);
                    }
                    handled = false;
                }
            }

        }
        return handled;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if(!appUnavailable){
            if (parentListener != null)
            {
                // Sends message -9 with this activity as obj, so the parent knows which screen
                // came to the front.
                Message msg = new Message();
                msg.what = -9;
                msg.obj = this;

                parentListener.handleMessage2(msg);
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (parentListener != null)
        {
            // Sends -4 and then -10 (with this activity) to the parent, in that order, each as a
            // new Message object.
            Message msg2 = new Message();
            msg2.what = -4;
            parentListener.handleMessage2(msg2);
            msg2 = new Message();
            msg2.what = -10;
            msg2.obj = this;
            parentListener.handleMessage2(msg2);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean didSomething = false;
        switch (keyCode)
        {
            // The menu key is consumed here and never reaches the superclass; other keys fall
            // through to super.onKeyDown.
            case KeyEvent.KEYCODE_MENU:
                didSomething = true;
                break;
        }
        return didSomething || super.onKeyDown(keyCode, event);
    }
}
