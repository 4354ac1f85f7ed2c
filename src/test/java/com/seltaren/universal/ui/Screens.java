package com.seltaren.universal.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.seltaren.universal.ui.activities.LauncherActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test helper: starts the program as Android does and follows the activities that it starts. */
final class Screens {
    private Screens() {
    }

    /** Starts the launcher from the home screen of the device; returns the screen it opens. */
    static Activity start() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), LauncherActivity.class);
        Robolectric.buildActivity(LauncherActivity.class, main).setup();
        return next();
    }

    /** Starts the activity that the program asked for last (skipping the ones before it). */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next() {
        idle();
        Intent intent = null;
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            intent = i;
        }
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T activity = Robolectric.buildActivity(type, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits, letting the app's background calls and the main looper run, until the condition holds. */
    static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            idle();
        }
        org.junit.Assert.assertTrue(condition.getAsBoolean());
    }

    /** The organizer signs in from the home screen, on the sign-in page of the sign-in stand-in. */
    static void signIn(Activity home, standin.oauth.OAuthStandIn oauth, String user, String password) throws Exception {
        home.findViewById(com.seltaren.android.gotomeeting.R.id.LoginButton).performClick();
        final Activity auth = next();
        await(() -> webView(auth.getWindow().getDecorView()) != null);
        android.webkit.WebView page = webView(auth.getWindow().getDecorView());
        String redirect = oauth.signIn(shadowOf(page).getLastLoadedUrl(), user, password);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect);
        await(auth::isFinishing);
    }

    private static android.webkit.WebView webView(View v) {
        if (v instanceof android.webkit.WebView) {
            return (android.webkit.WebView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.webkit.WebView w = webView(((android.view.ViewGroup) v).getChildAt(i));
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger's tap on a view that reads touches rather than clicks. */
    static void tap(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }
}
