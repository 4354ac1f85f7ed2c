/*
 * A view container that hosts one of three fragments: a help bubble, login or my-meetings. It
 * swaps between them according to preferences and login state. refresh() picks the initial
 * fragment, while toggleBubble, hideBubble and the help-bubble close callback fade the whole view
 * in or out. The view registers with HelpBubbleFragment and SessionControl while it is attached,
 * so logging in shows the meetings and logging out shows login. Measuring caps its height at three
 * quarters of the screen, and it consumes all touches.
 */
package com.seltaren.android.presentation.presession;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;

import com.google.inject.Inject;

import roboguice.RoboGuice;

import unnamed.AppEnvironment;
import unnamed.Log2;
import unnamed.SecurePrefs;
import unnamed.SessionControl;

public class OrganizerBubble extends LinearLayout implements View.OnTouchListener, HelpBubbleFragment.BubbleListener, SessionControl.SessionToggleListener
{
    /**
     * Records which fragment was last put in place. It stays NONE until refresh or a toggle
     * chooses one, and HELPBUBBLE makes isBubbleShowing report false.
     */
    enum BubbleState
    {
        HELPBUBBLE, LOGIN, MYMEETINGS, NONE
    };

    @Inject private FragmentManager  fragmentManager;
    @Inject private LoginFragment loginFragment;
    @Inject private MyMeetingsFragment myMeetingsFragment;
    @Inject private HelpBubbleFragment      helpBubbleFragment;
    @Inject private SessionControl          sessionController;

    private AlphaAnimation fadeOut, fadeIn;
    private BubbleState state = BubbleState.NONE;

    public OrganizerBubble(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Members must be injected before sessionController is used.
        RoboGuice.getInjector(context).injectMembers(this);

        this.setOnTouchListener(this);

        // Both fades last 300 ms and are not filled after, so visibility is set alongside each
        // one.
        fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setDuration(300);
        fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(300);
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Paired with the removals in onDetachedFromWindow, so callbacks arrive only while the
        // view is attached.
        HelpBubbleFragment.addListener(this);
        sessionController.addSessionToggleListener(this);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        HelpBubbleFragment.removeListener(this);
        sessionController.removeSessionToggleListener(this);
        super.onDetachedFromWindow();
    }

    /**
     * Replaces the content of the container whose id is this view's id. A fragment that is already
     * added is left alone, so repeated calls with it do nothing. commitAllowingStateLoss lets the
     * swap go through even after the activity has saved its state.
     */
    private void setFragment(Fragment f)
    {
        if (fragmentManager == null)
        {
            Log2.error("OrganizerBubble.setFragment() unexpected.  FragmentManager not injected", new Exception());
            return;
        }
        if (f.isAdded())
        {
            Log2.debug("OrganizerBubble.setFragment() " + f.getClass().getSimpleName() + " is already added");
            return;
        }
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(getId(), f);
        ft.commitAllowingStateLoss();
    }

    private void showBubble()
    {
        // Returns early when already visible, so the fade-in does not replay.
        if (getVisibility() ==  View.VISIBLE) return;
        this.startAnimation(fadeIn);
        this.setVisibility(View.VISIBLE);

    }
    private void showLogin()
    {
        state = BubbleState.LOGIN;
        setFragment(loginFragment);
    }

    private void showMyMeetings()
    {
         state = BubbleState.MYMEETINGS;
         setFragment(myMeetingsFragment);
    }

    @Override
    public void onCloseBubble()
    {
        this.startAnimation(fadeOut);
        this.setVisibility(View.GONE);
    }

    @Override
    public void onHelpTextClicked()
    {
        showLogin();
    }

    /**
     * When the initial view is 1 or the help bubble has been seen, it shows my-meetings if logged
     * in, otherwise login. In every other case it shows the help bubble. Afterwards, for initial
     * view 0, a visible non-help bubble is hidden without any fade.
     */
    public void refresh()
    {
        int initialView =  SecurePrefs.getInitialView();
        if (initialView == 1  || SecurePrefs.isOrganizerHelpBubbleSeen())
        {
            if (sessionController.isLoggedIn())
            {
                showMyMeetings();
            }
            else
            {
                showLogin();
            }
        }
        else
        {
            setHelpBubbleFragment();
        }

        if ( (initialView == 0) && isBubbleShowing())
        {
            setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoggedIn()
    {
        showMyMeetings();
    }

    public void hideBubble()
    {
        if (this.getVisibility() == View.VISIBLE)
        {
            startAnimation(fadeOut);
        }
        setVisibility(View.GONE);
    }

    @Override
    public void onLoggedOut()
    {
        showLogin();
    }

    /**
     * From the help bubble, this switches to login or my-meetings and shows the view. In any other
     * state it flips between hidden and shown.
     */
    public void toggleBubble()
    {
        if (state == BubbleState.HELPBUBBLE)
        {
            if (sessionController.isLoggedIn())
            {
                this.showMyMeetings();
            }
            else
            {
                this.showLogin();
            }
            showBubble();
        }
        else if (isBubbleShowing())
        {
            hideBubble();
        }
        else
        {
            showBubble();
        }
    }
    public boolean isBubbleShowing()
    {
        // A visible help bubble still counts as not showing, which lets toggleBubble replace it
        // instead of hiding it.
        if (state == BubbleState.HELPBUBBLE) return false;

        return this.getVisibility() == View.VISIBLE;
    }

    @Override
    public void finalize()
    {
        Log2.debug("OrganizerBubble.finalze() called");
        HelpBubbleFragment.removeListener(this);
        sessionController.removeSessionToggleListener(this);

    }

    /**
     * limit the bubble height to three quarters of the screen height
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        DisplayMetrics dm = new DisplayMetrics();
        // Reads the display size through the application context's window manager, not this view's
        // own context.
        WindowManager windowManager = (WindowManager) AppEnvironment.getInstance().getContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(dm);

        // Example: on a 1920-pixel-high display, maxHeight is 1440. An AT_MOST 1800 spec becomes
        // AT_MOST 1440, while a 1000 spec stays 1000, and the original mode is kept.
        int maxHeight = dm.heightPixels * 3/4;
        int specMode = MeasureSpec.getMode(heightMeasureSpec);
        int specSize = MeasureSpec.getSize(heightMeasureSpec);
        int measureHeight = Math.min(specSize, maxHeight);
        int measureSpec = MeasureSpec.makeMeasureSpec(measureHeight, specMode);

        super.onMeasure(widthMeasureSpec, measureSpec);
    }

    /**
     * consume touch events.  taps on the bubble should not be passed to the activity/window
     */
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        return true;
    }

    /**
     * Public entry that marks the help-bubble state before attaching its fragment.
     */
    public void setHelpBubbleFragment()
    {
        state = BubbleState.HELPBUBBLE;
        setFragment(helpBubbleFragment);
    }
}
