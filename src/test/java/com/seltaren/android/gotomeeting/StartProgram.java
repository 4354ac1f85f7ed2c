package com.seltaren.android.gotomeeting;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.seltaren.universal.helpers.TargetSdkTls;
import com.seltaren.universal.helpers.preferences.G2MSharedPreferences;
import com.seltaren.universal.miscellaneous.KeyStoreLoader;
import com.seltaren.universal.networking.COLServicesURL;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.seltaren.universal.ui.InSessionScreens;

import standin.collab.CollabServer;
import standin.meetings.MeetingServices;

/**
 * The start command: the program runs in Robolectric, which plays the host's part only. The
 * application of the manifest is created, LauncherActivity is started as Android starts it (with
 * the link of {@code -Dlink=...} as the intent's data, if given), and each activity that the
 * program starts in turn is started, until the main looper is idle. Then the activity that shows
 * is printed with the texts, fields and buttons on its screen, and its screenshot is written to
 * target/start-screen.png.
 * <p>
 * The program's services are the stand-ins on 127.0.0.1 (the meeting web services, which also take
 * its logging and telemetry, and the collaboration server over TLS), chosen by the settings that
 * its debug screen sets: the service URLs and the test certificate type. With
 * {@code -Dmeeting=<id>} the stand-in's organizer creates a meeting first (the stand-in's first
 * meeting ID is 412000001) and is in its session (an endpoint on the protocol stack), and the ID is typed into the join page and joined under the name of
 * {@code -Dname=...} (default Ann Attendee), which the personal-info settings would hold.
 * <p>
 * {@code mvn -q -B test -Dtest=StartProgram [-Dlink=col-g2m-2://join?MeetingID=123456789]
 * [-Dmeeting=412000001]}; the normal test run leaves this class out.
 */
@RunWith(StartProgram.Host.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartProgram {
    static final String LAUNCHER = "com.seltaren.universal.ui.activities.LauncherActivity";
    /** Steps of 100 ms without a new activity after which the screen is taken as settled. */
    private static final int SETTLE_STEPS = 30;
    /** The same after a join, which waits on the web services and the collaboration server. */
    private static final int JOIN_SETTLE_STEPS = 100;

    /**
     * Robolectric, which also creates and binds the services that the program binds, as Android
     * does; the property must be set before the application is created. It is set only while this
     * runner's tests run, so that the other test classes of the same JVM bind no real services.
     */
    public static class Host extends RobolectricTestRunner {
        public Host(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        public void run(RunNotifier notifier) {
            String given = System.setProperty("robolectric.bindRealServices", "true");
            try {
                super.run(notifier);
            } finally {
                if (given == null) {
                    System.clearProperty("robolectric.bindRealServices");
                } else {
                    System.setProperty("robolectric.bindRealServices", given);
                }
            }
        }
    }

    @Test
    public void start() throws Exception {
        String link = System.getProperty("link");
        if (link != null && link.isEmpty()) {
            link = null;
        }
        String meeting = System.getProperty("meeting");
        // Android grants an app of the manifest's target API (21) all its permissions at install.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
        // The host's TLS is that of the manifest's target API, for the program and the stand-in alike.
        TargetSdkTls.install();
        MeetingServices services = MeetingServices.start();
        CollabServer collab = new CollabServer();
        try {
            services.setCollaborationServer(collab.getAddress(), collab.getTlsPort());
            useStandIns(services.url());
            InSessionScreens.OrganizerEndpoint organizer = null;
            if (meeting != null && !meeting.isEmpty()) {
                long id = createMeeting(services.url());
                organizer = new InSessionScreens.OrganizerEndpoint(collab, services.meeting(id).session);
                System.out.println("The stand-in's organizer created the meeting " + id + " and is in its session");
            }
            System.out.println("Starting LauncherActivity" + (link == null ? "" : " with the link " + link));
            List<ActivityController<? extends Activity>> task = new ArrayList<>();
            Activity activity = run(task, launcherIntent(link), SETTLE_STEPS);
            if (meeting != null && !meeting.isEmpty()) {
                // The home screen opens with the support-ended notice, whose Cancel lets the user go on.
                for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                    if (dialog.isShowing() && dialog instanceof android.app.AlertDialog) {
                        System.out.println("Choosing Cancel on the dialog " + shadowOf((android.app.AlertDialog) dialog).getTitle());
                        ((android.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
                    }
                }
                // The join page asks for no name: it is the one that the personal-info settings hold.
                com.seltaren.universal.models.MeetingModel.getInstance().setUserName(System.getProperty("name", "Ann Attendee"));
                System.out.println("Joining the meeting " + meeting + " on the join page");
                ((EditText) activity.findViewById(R.id.JoinMeetingId)).setText(meeting);
                activity.findViewById(R.id.JoinMeetingButton).performClick();
                activity = run(task, null, JOIN_SETTLE_STEPS);
            }
            show(activity);
        } finally {
            collab.close();
            services.stop();
        }
    }

    /**
     * Points the program at the stand-ins as its debug screen does: each service URL in the
     * settings and on the running COLServicesURL, and the test certificate type, whose trust store
     * KeyStoreLoader loads (the program loads it on its first HTTPS call, which the stand-in's
     * plain HTTP never makes).
     */
    private static void useStandIns(String url) {
        COLServicesURL urls = COLServicesURL.getInstance();
        G2MSharedPreferences.setDefaultBroker(url);
        urls.setLegacyBrokerURL(url);
        G2MSharedPreferences.setDefaultGlobalMeetingService(url);
        urls.setGlobalMeetingURL(url);
        G2MSharedPreferences.setDefaultGlobalWebinarService(url);
        urls.setGlobalWebinarURL(url);
        G2MSharedPreferences.setDefaultVideoService(url);
        urls.setVideoURL(url);
        G2MSharedPreferences.setDefaultLoggingService(url);
        urls.setLoggingURL(url);
        G2MSharedPreferences.setDefaultMobileService(url);
        urls.setMobileURL(url);
        G2MSharedPreferences.setDefaultDialoutService(url);
        urls.setDialoutURL(url);
        G2MDebugSetting.setCertificateType(G2MSharedPreferences.CertType.TEST.toString());
        KeyStoreLoader.init(R.raw.keystore_test, R.raw.keystore_live, R.raw.keystore_properties);
    }

    /** The stand-in's organizer creates a meeting on the spot; returns its ID. */
    private static long createMeeting(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url + "/meeting/rest/2/meetings").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Bearer organizer");
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write("{\"meetingType\":\"impromptu\",\"subject\":\"Weekly\",\"screenSharing\":{\"commProtocolVersion\":20}}"
                    .getBytes(StandardCharsets.UTF_8));
        }
        if (c.getResponseCode() != 201) {
            throw new IllegalStateException("The stand-in refused the meeting: " + c.getResponseCode());
        }
        return new org.json.JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getLong("meetingId");
    }

    private static void show(Activity activity) throws IOException {
        File png = new File("target/start-screen.png");
        screenshot(activity, png);
        System.out.println(describe(activity));
        System.out.println("Screenshot: " + png.getPath());
    }

    /**
     * Starts the launcher as Android does from the home screen or from a link, and every activity
     * started after it, finishing those that finish.
     *
     * @return the activity that shows at the end
     */
    static Activity start(String link) {
        return run(new ArrayList<ActivityController<? extends Activity>>(), launcherIntent(link), SETTLE_STEPS);
    }

    private static Intent launcherIntent(String link) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        if (link == null) {
            intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        }
        intent.setClassName(app, LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Starts the intent, if any, in the task, and every activity started after it, until none has
     * started for a while.
     *
     * @return the activity that shows at the end
     */
    private static Activity run(List<ActivityController<? extends Activity>> task, Intent intent, int settleSteps) {
        Application app = RuntimeEnvironment.getApplication();
        idle();
        // Bounded, in case activities keep starting each other. Once no activity is started, the
        // main looper keeps running for a while: work that the program does in the background,
        // such as a join's requests, posts its results there.
        int quiet = 0;
        for (int i = 0; i < 200 + settleSteps && quiet < settleSteps; i++) {
            if (intent == null) {
                quiet++;
                sleep(100);
                idle();
                intent = shadowOf(app).getNextStartedActivity();
                continue;
            }
            quiet = 0;
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                for (ActivityController<? extends Activity> c : task) {
                    c.pause().stop().destroy();
                }
                task.clear();
            } else if (!task.isEmpty()) {
                ActivityController<? extends Activity> top = task.get(task.size() - 1);
                if (!top.get().isFinishing()) {
                    top.pause().stop();
                }
            }
            task.add(Robolectric.buildActivity(activityClass(intent), intent).setup());
            idle();
            // Finished activities are destroyed, as Android does.
            for (int j = task.size() - 1; j >= 0; j--) {
                if (task.get(j).get().isFinishing()) {
                    task.remove(j).pause().stop().destroy();
                    idle();
                }
            }
            intent = shadowOf(app).getNextStartedActivity();
        }
        if (task.isEmpty()) {
            throw new IllegalStateException("No activity is showing");
        }
        ActivityController<? extends Activity> top = task.get(task.size() - 1);
        if (!top.get().hasWindowFocus()) {
            top.resume().visible();
            idle();
        }
        return top.get();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("No activity " + intent.getComponent(), e);
        }
    }

    /**
     * @return which activity shows, with the texts, fields and buttons of its screen and of the
     *         dialogs over it
     */
    static String describe(Activity activity) {
        StringBuilder sb = new StringBuilder();
        sb.append("Activity: ").append(activity.getClass().getName()).append('\n');
        describeViews(activity.getWindow().getDecorView(), sb, "  ");
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                sb.append("Dialog:\n");
                describeViews(dialog.getWindow().getDecorView(), sb, "  ");
            }
        }
        return sb.toString();
    }

    private static void describeViews(View view, StringBuilder sb, String indent) {
        // Views off the screen, such as the pager's other page, are left out.
        if (!view.isShown() || !onScreen(view)) {
            return;
        }
        String kind = null;
        CharSequence text = null;
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            kind = "field";
            text = field.getText().length() > 0 ? field.getText() : "hint: " + field.getHint();
        } else if (view instanceof Button || view instanceof CompoundButton) {
            kind = "button";
            text = ((TextView) view).getText();
        } else if (view instanceof TextView) {
            kind = view.isClickable() ? "button" : "text";
            text = ((TextView) view).getText();
        } else if (view instanceof ImageButton || (view.isClickable() && !(view instanceof ViewGroup))) {
            kind = "button";
            text = view.getContentDescription();
        }
        if (kind != null && (text != null && text.length() > 0 || !"text".equals(kind))) {
            sb.append(indent).append(kind).append(' ').append(idName(view));
            if (text != null) {
                sb.append(": \"").append(text.toString().replace('\n', ' ')).append('"');
            }
            sb.append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describeViews(group.getChildAt(i), sb, indent);
            }
        }
    }

    private static boolean onScreen(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        View root = view.getRootView();
        return location[0] < root.getWidth() && location[0] + view.getWidth() > 0
                && location[1] < root.getHeight() && location[1] + view.getHeight() > 0;
    }

    private static String idName(View view) {
        if (view.getId() == View.NO_ID) {
            return "(" + view.getClass().getSimpleName() + ")";
        }
        try {
            return "@id/" + view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "(" + view.getClass().getSimpleName() + ")";
        }
    }

    /**
     * Draws the activity's window into a PNG file.
     */
    static void screenshot(Activity activity, File png) throws IOException {
        View root = activity.getWindow().getDecorView();
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            int width = activity.getResources().getDisplayMetrics().widthPixels;
            int height = activity.getResources().getDisplayMetrics().heightPixels;
            root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, width, height);
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
