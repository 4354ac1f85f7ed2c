package com.seltaren.universal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.miscellaneous.G2MService;
import com.seltaren.universal.networking.COLServicesURL;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import standin.collab.CollabServer;
import standin.meetings.MeetingServices;

/** The in-session jobs, from the program's start, on the web-service and collaboration-server stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class InSessionJobsTest {
    private MeetingServices services;
    private CollabServer collab;
    private final List<ActivityController<? extends Activity>> task = new ArrayList<>();
    private ServiceController<G2MService> service;
    private ServiceController<com.seltaren.universal.miscellaneous.VoiceService> voice;

    @Before
    public void start() throws Exception {
        collab = new CollabServer();
        services = MeetingServices.start();
        services.setCollaborationServer(collab.getAddress(), collab.getPort());
        COLServicesURL urls = COLServicesURL.getInstance();
        urls.setGlobalMeetingURL(services.url());
        urls.setMobileURL(services.url());
        urls.setLoggingURL(services.url());
        urls.setGlobalWebinarURL(services.url());
        urls.setDialoutURL(services.url());
        urls.setVideoURL(services.url());
        urls.setLegacyBrokerURL(services.url());
        // Robolectric binds no service by itself: G2MService is created and its binder handed to binders.
        Application app = RuntimeEnvironment.getApplication();
        // Install-time permissions of the manifest (its target API grants them at install).
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH, android.Manifest.permission.BLUETOOTH_CONNECT,
                android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.CALL_PHONE,
                android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.CAMERA);
        service = Robolectric.buildService(G2MService.class).create();
        IBinder binder = service.get().onBind(new Intent());
        ComponentName name = new ComponentName(app, G2MService.class);
        Intent g2m = new Intent().setClassName(app, G2MService.class.getName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(g2m, name, binder);
        Intent voiceIntent = new Intent(app, com.seltaren.universal.miscellaneous.VoiceService.class);
        voice = Robolectric.buildService(com.seltaren.universal.miscellaneous.VoiceService.class, voiceIntent).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(voiceIntent, voiceIntent.getComponent(), voice.get().onBind(voiceIntent));
        // The application bound G2MService as it was created: the binder is handed to it now.
        shadowOf(Looper.getMainLooper()).idle();
        for (android.content.ServiceConnection c : shadowOf(app).getBoundServiceConnections()) {
            c.onServiceConnected(name, binder);
        }
    }

    @After
    public void stop() throws Exception {
        // The program keeps its state in static fields, which outlive a test: the meeting is left
        // and the program starts over, as after a meeting.
        com.seltaren.android.gotomeeting.G2MApplication app = com.seltaren.android.gotomeeting.G2MApplication.getApplication();
        if (com.seltaren.android.gotomeeting.G2MApplication.getApplicationState() != com.seltaren.android.gotomeeting.G2MApplication.EnumApplicationState.PreMeeting) {
            app.doOperation(com.seltaren.universal.ui.helpers.UIOperation.LEAVE_MEETING);
            runUntil(() -> false, 1000);
        }
        com.seltaren.android.gotomeeting.G2MApplication.restartApp();
        shadowOf(Looper.getMainLooper()).idle();
        collab.close();
        services.stop();
    }

    private long createMeeting(String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(services.url() + "/meeting/rest/2/meetings").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Bearer organizer");
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(201, c.getResponseCode());
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getLong("meetingId");
    }

    private Activity top() {
        return task.get(task.size() - 1).get();
    }

    /** Runs the main looper and the activities the program starts, until cond holds or time is up. */
    private void runUntil(java.util.function.BooleanSupplier cond, long millis) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                startActivity(next);
                continue;
            }
            for (int j = task.size() - 1; j >= 0; j--) {
                if (task.get(j).get().isFinishing()) {
                    // Only the top one is resumed; the others were paused and stopped already.
                    boolean resumed = j == task.size() - 1;
                    ActivityController<? extends Activity> c = task.remove(j);
                    if (resumed) {
                        c.pause().stop();
                    }
                    c.destroy();
                    if (resumed && !task.isEmpty()) {
                        task.get(task.size() - 1).restart().resume();
                    }
                }
            }
            if (cond.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
    }

    @SuppressWarnings("unchecked")
    private void startActivity(Intent intent) {
        if (intent.getComponent() == null) {
            return;
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (ActivityController<? extends Activity> c : task) {
                c.pause().stop().destroy();
            }
            task.clear();
        } else if (!task.isEmpty() && !top().isFinishing()) {
            task.get(task.size() - 1).pause().stop();
        }
        try {
            task.add(Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void joinFromStart(String meetingId) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN);
        launch.addCategory(Intent.CATEGORY_LAUNCHER);
        launch.setClassName(app, "com.seltaren.universal.ui.activities.LauncherActivity");
        // The name that the personal-info settings hold; the join page asks for none.
        com.seltaren.universal.models.MeetingModel.getInstance().setUserName("Ann Attendee");
        startActivity(launch);
        runUntil(() -> top().findViewById(R.id.JoinMeetingId) != null, 10000);
        ((EditText) top().findViewById(R.id.JoinMeetingId)).setText(meetingId);
        top().findViewById(R.id.JoinMeetingButton).performClick();
    }

    private String shownDialogs() {
        StringBuilder sb = new StringBuilder();
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d instanceof android.app.AlertDialog) {
                sb.append(shadowOf((android.app.AlertDialog) d).getTitle()).append(": ").append(shadowOf((android.app.AlertDialog) d).getMessage()).append('\n');
            }
        }
        return sb.toString();
    }

    @Test
    public void meetingNotStartedShowsTheHallway() throws Exception {
        long id = createMeeting("{\"meetingType\":\"recurring\",\"subject\":\"Later\"}");
        joinFromStart(Long.toString(id));
        runUntil(() -> top().findViewById(R.id.organizerloginLayout) != null, 20000);
        // The in-session screen, with its footer, holds the hallway until the organizer starts.
        assertEquals(com.seltaren.android.gotomeeting.G2MApplication.EnumApplicationState.Hallway,
                com.seltaren.android.gotomeeting.G2MApplication.getApplicationState());
        assertNotNull(top().findViewById(R.id.insession_footer));
        assertNotNull(top().findViewById(R.id.organizerloginLayout));
        // The program's notification tells that the meeting waits for its organizer.
        android.app.NotificationManager nm = (android.app.NotificationManager) top().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        android.app.Notification n = shadowOf(nm).getNotification(com.seltaren.universal.ui.helpers.G2MNotification.NOTIFICATION_ID);
        assertNotNull(n);
        assertEquals(top().getString(R.string.Notification_Hallway_Text), String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)));
    }

    @Test
    public void wrongMeetingIdShowsTheError() throws Exception {
        joinFromStart("999999999");
        runUntil(() -> shownDialogs().contains(RuntimeEnvironment.getApplication().getString(R.string.Unable_To_Join_Session_Title)), 20000);
        assertTrue(shownDialogs().contains(RuntimeEnvironment.getApplication().getString(R.string.Unable_To_Join_Session_Title)
                + ": " + RuntimeEnvironment.getApplication().getString(R.string.No_Such_Meeting_Message)));
    }
}
