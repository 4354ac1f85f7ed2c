/*
 * A LinearLayout for the pre-session screens that animates the default screen into place once and
 * slides up or down on request. onLayout decides whether this instance is the default screen and,
 * the first time only, starts animateIn. animateIn hides the inner layout and slides the whole
 * view up from a computed offset. onAnimationEnd then fades the inner layout in. Registered
 * LayoutListeners are told when the view grows back to its parent's height.
 */
package com.seltaren.android.presentation.presession;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.seltaren.android.gotomeeting.G2MApplication;
import com.seltaren.android.gotomeeting.R;

import unnamed.AppEnvironment;
import unnamed.ListenerList;
import unnamed.PreSessionSlideAnimation;
import unnamed.SecurePrefs;

public class PreSessionLayout extends LinearLayout
{
    /**
     * Static, so the intro animation runs at most once per process, shared by every instance.
     */
    private static boolean hasAnimated = false;
    private LinearLayout innerLayout = null;
    /**
     * Iterated under its own monitor in onSizeChanged while listeners are notified.
     */
    private ListenerList<LayoutListener> listeners = new ListenerList<LayoutListener>();

    public PreSessionLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Turns drawing back on for this layout, which a LinearLayout skips by default.
        setWillNotDraw(false);
    }

    public interface LayoutListener
    {
        void onLayoutSettled();
    }

    /**
     * Computes how far below its final place the view starts, then translates it from that offset
     * to zero after the given delay. innerLayout is looked up here, so it stays null until the
     * first intro animation.
     */
    private void animateIn(int duration, int offset)
    {
        ImageView daisyLogo = (ImageView) findViewById(R.id.DaisyLogo);
        innerLayout  = (LinearLayout) findViewById(R.id.InnerLayout);

        // Calculate proper end scroll value:
        //
        DisplayMetrics displaymetrics = new DisplayMetrics();
        G2MApplication.launcherActivity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int screenHeight = displaymetrics.heightPixels;
        Rect gvr = new Rect();
        G2MApplication.launcherActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(gvr);
        int toolbarHeight = gvr.top;
        final float scale = G2MApplication.launcherActivity.getResources().getDisplayMetrics().density;
        float pixels = scale * 45.0f;
        LinearLayout.LayoutParams logoParams = (LinearLayout.LayoutParams) daisyLogo.getLayoutParams();
        int topMargin = (int) (logoParams.topMargin);
        // Example: screenHeight 1920, logo height 200, status area 60, density 3 so pixels is 135,
        // and topMargin 40. (1920-200)/2 is 860; minus 60, 135 and 40 gives a scroll of 625.
        int scroll = (int) ((screenHeight - daisyLogo.getHeight()) / 2.0 - toolbarHeight - pixels - topMargin);

        // Animate In Layout
        //
        innerLayout.setVisibility(LinearLayout.GONE);
        setVisibility(LinearLayout.VISIBLE);
        TranslateAnimation anim = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, scroll, Animation.ABSOLUTE, 0.0f);
        anim.setDuration(duration);
        anim.setStartOffset(offset);
        this.startAnimation(anim);

    }

    public synchronized void slideUp()
    {
        // The parent must be a ScrollView; it is scrolled to the top before the slide starts.
        ScrollView scrollView = (ScrollView) this.getParent();
        scrollView.smoothScrollTo(0, 0);
        this.clearAnimation();
        PreSessionSlideAnimation animation = new PreSessionSlideAnimation(this,
                PreSessionSlideAnimation.SlideDirection.UP, 750);
        // Fill-after keeps the view where the slide leaves it, and the footer is hidden while slid
        // up.
        animation.setFillAfter(true);
        this.startAnimation(animation);
        findViewById(R.id.PreSessionFooter).setVisibility(LinearLayout.GONE);
    }

    public void addListener(LayoutListener l)
    {
        listeners.add(l);
    }

    public synchronized void slideDown()
    {
        ScrollView scrollView = (ScrollView) this.getParent();
        scrollView.smoothScrollTo(0, 0);
        this.clearAnimation();
        this.requestFocus();
        PreSessionSlideAnimation animation = new PreSessionSlideAnimation(this,
                PreSessionSlideAnimation.SlideDirection.DOWN, 750);
        animation.setFillAfter(true);
        this.startAnimation(animation);
        findViewById(R.id.PreSessionFooter).setVisibility(LinearLayout.VISIBLE);
    }

    public void removeListener(LayoutListener l)
    {
        listeners.remove(l);
    }

    /**
     * Undoes the slides and the intro. It clears any running animation and padding, shows the
     * inner layout if the intro left it gone, and shows the footer again.
     */
    public synchronized void reset()
    {
        this.clearAnimation();
        this.requestFocus();
        setPadding(0, 0, 0, 0);
        if (innerLayout != null && innerLayout.getVisibility() == LinearLayout.GONE)
        {
            innerLayout.setVisibility(LinearLayout.VISIBLE);
        }
        findViewById(R.id.PreSessionFooter).setVisibility(LinearLayout.VISIBLE);
    }

    /**
     * Runs after any animation on this view, but acts only while the inner layout is still gone,
     * which is the case after animateIn. Setting it to INVISIBLE first lets it take its space
     * before the 500 ms fade makes it visible and holds it there.
     */
    @Override
    protected void onAnimationEnd()
    {
        super.onAnimationEnd();

        if (innerLayout != null)
        {
            if (innerLayout.getVisibility() == LinearLayout.GONE)
            {
                innerLayout.setVisibility(LinearLayout.INVISIBLE);
                final AlphaAnimation fadeInAnimation= new AlphaAnimation(0, 1);
                fadeInAnimation.setDuration(500L);
                fadeInAnimation.setFillAfter(true);
                innerLayout.startAnimation(fadeInAnimation);
            }
        }
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);

        int defaultLayout;

        // The login screen is the default when the initial view is non-zero on a non-tablet;
        // otherwise the join screen is.
        if (SecurePrefs.getInitialView() != 0 && !AppEnvironment.getInstance().isTablet())
        {
            defaultLayout =  R.id.LoginLayout;
        }
        else
        {
            defaultLayout =  R.id.JoinMeetingLayout;
        }
        // animate the default layout in only once, and not when launched via URL
        if ( (G2MApplication.joinMode == G2MApplication.JoinMode.ViaURL) || hasAnimated || getId() != defaultLayout) return;
         animateIn(1000, 1000);
         hasAnimated = true;
     }

    @Override
    protected void onSizeChanged (int w,
                                  int h,
                                  int oldw,
                                  int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        // notify listeners once the layout has grown back to the height of its parent

        if ( (oldh != 0) && (h > oldh) &&
                (h == ((View)this.getParent()).getHeight()) )
        {
            // Notifies only when the height grows from a non-zero value to exactly the parent's
            // height. For example, 900 to 1600 inside a 1600-high parent notifies, while 0 to 1600
            // does not.
            synchronized (listeners)
            {
                for (LayoutListener l : listeners)
                {
                    if (l != null) l.onLayoutSettled();
                }
            }
        }
    }
}
