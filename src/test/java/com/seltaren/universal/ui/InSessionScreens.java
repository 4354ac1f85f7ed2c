package com.seltaren.universal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;

import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.models.IVoiceModel;
import com.seltaren.universal.models.VoiceModel;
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
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import standin.collab.CollabServer;
import standin.meetings.MeetingServices;

/**
 * The in-session screens' tests start here: the web-service and collaboration-server stand-ins, the program
 * pointed at them, its service bound, and the steps of a user from the launcher.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public abstract class InSessionScreens {
    protected MeetingServices services;
    protected CollabServer collab;
    protected final List<ActivityController<? extends Activity>> task = new ArrayList<>();
    protected ServiceController<G2MService> service;
    protected OrganizerEndpoint organizer;
    protected final List<Long> meetings = new ArrayList<>();
    protected ServiceController<com.seltaren.universal.miscellaneous.VoiceService> voice;
    /** What the program started in other apps (the phone's dialer, ...): not run here. */
    protected final List<Intent> otherApps = new ArrayList<>();

    @Before
    public void start() throws Exception {
        // The host's TLS as for the manifest's target API; the app meets the stand-in over TLS and
        // trusts it by the test certificate type, whose trust store KeyStoreLoader loads (the app
        // loads it on its first HTTPS call, which the plain-HTTP stand-in never gets).
        com.seltaren.universal.helpers.TargetSdkTls.install();
        collab = new CollabServer();
        services = MeetingServices.start();
        services.setCollaborationServer(collab);
        com.seltaren.android.gotomeeting.G2MDebugSetting.setCertificateType(com.seltaren.universal.helpers.preferences.G2MSharedPreferences.CertType.TEST.toString());
        com.seltaren.universal.miscellaneous.KeyStoreLoader.init(R.raw.keystore_test, R.raw.keystore_live, R.raw.keystore_properties);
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
            runFor(1000);
        }
        com.seltaren.android.gotomeeting.G2MApplication.restartApp();
        shadowOf(Looper.getMainLooper()).idle();
        // The screens go with the test's process: the shown one is paused first, so that the home
        // screen stops listening to the process-wide organizer model.
        for (int j = task.size() - 1; j >= 0; j--) {
            if (j == task.size() - 1) {
                task.get(j).pause().stop();
            }
            task.get(j).destroy();
        }
        task.clear();
        // The process-wide recent-meetings list keeps what was joined: each stand-in numbers its
        // meetings from the same ID.
        for (long id : meetings) {
            com.seltaren.universal.miscellaneous.RecentMeetingsModel.getInstance().deleteRecentMeeting(Long.toString(id));
        }
        // The controller listens to the process-wide voice model: it goes with this test's program.
        com.seltaren.universal.models.VoiceModel.getInstance().unregisterListener(
                (com.seltaren.universal.models.IVoiceModel.IVoiceModelListener) com.seltaren.android.gotomeeting.G2MApplication.getG2MController());
        if (organizer != null) {
            organizer.leave();
        }
        collab.close();
        services.stop();
    }

    protected long startMeeting() throws Exception {
        return createMeeting("{\"meetingType\":\"impromptu\",\"subject\":\"Weekly\",\"screenSharing\":{\"commProtocolVersion\":20}}");
    }

    protected long createMeeting(String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(services.url() + "/meeting/rest/2/meetings").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Bearer organizer");
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(201, c.getResponseCode());
        long id = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getLong("meetingId");
        meetings.add(id);
        return id;
    }

    protected Activity top() {
        return task.get(task.size() - 1).get();
    }

    /** The fragment that fills the in-session screen's body. */
    protected android.support.v4.app.Fragment body() {
        return ((android.support.v4.app.FragmentActivity) top()).getSupportFragmentManager().findFragmentById(R.id.insession_body);
    }

    /**
     * Runs the main looper and the activities the program starts until cond holds; fails the test, naming the
     * wait's place and the screen shown, if it does not hold within millis.
     */
    protected void runUntil(java.util.function.BooleanSupplier cond, long millis) throws InterruptedException {
        if (!run(cond, millis)) {
            StackTraceElement at = new Throwable().getStackTrace()[1];
            org.junit.Assert.fail("waited " + millis + " ms in vain at " + at.getFileName() + ":" + at.getLineNumber()
                    + (task.isEmpty() ? "" : ", showing " + top().getClass().getSimpleName() + ": " + texts(top().getWindow().getDecorView())));
        }
    }

    /** Runs the main looper and the activities the program starts for millis. */
    protected void runFor(long millis) throws InterruptedException {
        run(() -> false, millis);
    }

    private boolean run(java.util.function.BooleanSupplier cond, long millis) throws InterruptedException {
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
                return true;
            }
            Thread.sleep(20);
        }
        // as it stands when the time is up: a screen that the last step started may have brought it
        return cond.getAsBoolean();
    }

    @SuppressWarnings("unchecked")
    protected void startActivity(Intent intent) {
        if (intent.getComponent() == null) {
            return;
        }
        if (!intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
            otherApps.add(intent);
            return;
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (ActivityController<? extends Activity> c : task) {
                c.pause().stop().destroy();
            }
            task.clear();
        } else if (!task.isEmpty()) {
            // A finishing one too: it is destroyed later as one that was paused and stopped.
            task.get(task.size() - 1).pause().stop();
        }
        try {
            task.add(Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    protected void joinFromStart(String meetingId) throws InterruptedException {
        joinFromStart(meetingId, "Ann Attendee");
    }

    /** As joinFromStart(meetingId), with the name that the personal-info settings hold ("": none). */
    protected void joinFromStart(String meetingId, String userName) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN);
        launch.addCategory(Intent.CATEGORY_LAUNCHER);
        launch.setClassName(app, "com.seltaren.universal.ui.activities.LauncherActivity");
        com.seltaren.universal.models.MeetingModel.getInstance().setUserName(userName);
        startActivity(launch);
        runUntil(() -> top().findViewById(R.id.JoinMeetingId) != null, 10000);
        ((EditText) top().findViewById(R.id.JoinMeetingId)).setText(meetingId);
        top().findViewById(R.id.JoinMeetingButton).performClick();
    }

    /** A phone in a mobile network's service, with a phone app that places calls. */
    protected void onAPhone() throws ReflectiveOperationException {
        // A spinner tells its listener of a selection when it is laid out, as on a device, not
        // within setSelection (Robolectric's default): the dialer shows its number once shown.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // The process's NetworkInformation listens to the phone of the test that made it (an
        // earlier test of this class): the one made now listens to this test's phone.
        java.lang.reflect.Field network = com.seltaren.universal.util.NetworkInformation.class.getDeclaredField("_instance");
        network.setAccessible(true);
        network.set(null, null);
        com.seltaren.universal.util.NetworkInformation.getInstance();
        Application app = RuntimeEnvironment.getApplication();
        ServiceState inService = new ServiceState();
        inService.setState(ServiceState.STATE_IN_SERVICE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setServiceState(inService);
        ComponentName phone = new ComponentName("test.phone", "test.phone.CallActivity");
        IntentFilter calls = new IntentFilter(Intent.ACTION_CALL);
        calls.addCategory(Intent.CATEGORY_DEFAULT);
        calls.addDataScheme("tel");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(phone);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(phone, calls);
    }

    /** The dialer that the program offers, on a phone, to one who dials in as the session starts. */
    protected android.app.AlertDialog dialer() throws InterruptedException {
        String title = top().getString(R.string.Audio_Dialer_Dialog_Title);
        runUntil(() -> dialog(title) != null, 10000);
        return dialog(title);
    }

    /** Declines the dialer and connects internet audio from the audio panel instead. */
    protected void connectInternetAudioFromThePanel() throws InterruptedException {
        dialer().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        top().findViewById(R.id.insession_footer_audio).performClick();
        runUntil(() -> top().findViewById(R.id.Audio_Connect_By_Internet_Button) != null
                && top().findViewById(R.id.Audio_Connect_By_Internet_Button).isShown(), 5000);
        top().findViewById(R.id.Audio_Connect_By_Internet_Button).performClick();
        runUntil(() -> VoiceModel.getInstance().getVoiceState() == IVoiceModel.VoiceState.CONNECTED
                && top().findViewById(R.id.Audio_Connected_By_Internet).isShown(), 10000);
        assertEquals(IVoiceModel.VoiceState.CONNECTED, VoiceModel.getInstance().getVoiceState());
    }

    /** A user's press: only on a view that is shown and enabled. */
    protected static void press(View v) {
        assertTrue(v.isShown() && v.isEnabled());
        v.performClick();
    }

    protected android.app.AlertDialog dialog(String title) {
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d instanceof android.app.AlertDialog
                    && title.equals(String.valueOf(shadowOf((android.app.AlertDialog) d).getTitle()))) {
                return (android.app.AlertDialog) d;
            }
        }
        return null;
    }

    protected String shownDialogs() {
        StringBuilder sb = new StringBuilder();
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d instanceof android.app.AlertDialog) {
                sb.append(shadowOf((android.app.AlertDialog) d).getTitle()).append(": ").append(shadowOf((android.app.AlertDialog) d).getMessage()).append('\n');
            }
        }
        return sb.toString();
    }
    /**
     * The organizer's endpoint, on the protocol stack alone: it joins first and publishes the
     * meeting's salt. It shares the process's one Scheduler with the app, whose loop is not made
     * for two threads: the test thread runs it until the organizer is in, then the app's own
     * driver (started by MCSConnector) runs both endpoints' tasks.
     */
    public static class OrganizerEndpoint extends com.seltaren.foundation.event.EventListener {
        final com.seltaren.platform.MCAPI.SecureSession session = new com.seltaren.platform.MCAPI.SecureSession();
        final java.util.concurrent.BlockingQueue<String> events = new java.util.concurrent.LinkedBlockingQueue<>();
        final com.seltaren.universal.helpers.E2EAuthenticator authenticator = new com.seltaren.universal.helpers.E2EAuthenticator();
        private byte[] secret;
        private volatile boolean authenticating;
        private volatile int role;

        public OrganizerEndpoint(CollabServer collab, MeetingServices.Session meeting) throws InterruptedException {
            this(collab, meeting, null);
        }

        OrganizerEndpoint(CollabServer collab, MeetingServices.Session meeting, String password) throws InterruptedException {
            this(collab, meeting, password, true);
        }

        /**
         * With organizer false, an attendee's endpoint: it joins a meeting that its organizer
         * (the app) holds, and checks the salt that the organizer publishes.
         */
        OrganizerEndpoint(CollabServer collab, MeetingServices.Session meeting, String password, boolean organizer) throws InterruptedException {
            for (String type : new String[] {com.seltaren.platform.MCAPI.MSessionEvent.JOINED, com.seltaren.platform.MCAPI.MSessionEvent.JOIN_FAILED,
                    com.seltaren.platform.MCAPI.MSessionEvent.GROUP_MEMBERS, com.seltaren.platform.MCAPI.MSessionEvent.PARTICIPANT_STATUS,
                    com.seltaren.platform.MCAPI.MSessionEvent.SESSION_SHUTDOWN}) {
                session.addEventListener(type, this);
            }
            secret = android.util.Base64.decode(meeting.sessionSecret, 0);
            com.seltaren.platform.MCAPI.MSessionParam param = new com.seltaren.platform.MCAPI.MSessionParam();
            param.sessionID = Long.parseLong(meeting.sessionId);
            param.role = organizer ? com.seltaren.platform.MCAPI.ParticipantState.eRoleSuperuser : com.seltaren.platform.MCAPI.ParticipantState.eRoleParticipant;
            param.roleToken = (organizer ? meeting.organizerToken : meeting.attendeeToken).getBytes(java.nio.charset.StandardCharsets.UTF_8);
            role = param.role;
            param.commProtoVersion = meeting.commProtocolVersion;
            com.seltaren.foundation.utils.ServerDef def = new com.seltaren.foundation.utils.ServerDef(CollabServer.SERVER_ID, com.seltaren.foundation.utils.ServerDef.eOnline);
            def.urlList = new com.seltaren.foundation.utils.ServerUrl[] {new com.seltaren.foundation.utils.ServerUrl(1, collab.getAddress(), collab.getPort())};
            param.serverList = new com.seltaren.foundation.utils.ServerDef[] {def};
            session.join(param);
            pump(() -> !events.isEmpty(), 60000);
            String e = events.poll();
            assertEquals("the endpoint's join", com.seltaren.platform.MCAPI.MSessionEvent.JOINED, e);
            if (!organizer) {
                // the organizer keeps the salt: handleEvent checks it once the key group names it
                final java.util.concurrent.CountDownLatch authenticated = new java.util.concurrent.CountDownLatch(1);
                authenticator.registerListener(new com.seltaren.universal.helpers.IE2EAuthenticatorListener() {
                    public void e2eSecurityFailed(int failureReason) {
                    }

                    public void e2eSecurityAuthenticated() {
                        authenticated.countDown();
                    }
                });
                pump(() -> authenticated.getCount() == 0, 15000);
                assertEquals("the organizer's salt checked", 0, authenticated.getCount());
                return;
            }
            if (password == null) {
                authenticator.publishAuthentication(session, secret, 5);
            } else {
                // The organizer's client publishes the salt signed under the meeting password, as
                // E2EAuthenticator.publishAuthentication lays it out.
                byte[] salt = "0123456789abcdef".getBytes(java.nio.charset.StandardCharsets.US_ASCII);
                session.setSpecialSAs(5, 0, 0);
                com.seltaren.platform.MCAPI.IMChannel channel = session.activate(5, 1);
                com.seltaren.foundation.utils.ECContainer c = new com.seltaren.foundation.utils.ECContainer();
                c.setBase64("Salt", android.util.Base64.encodeToString(salt, android.util.Base64.NO_WRAP));
                c.setBase64("Signature", android.util.Base64.encodeToString(
                        new com.seltaren.universal.helpers.KeyGenerator(secret, password, salt).getSaltSignature(), android.util.Base64.NO_WRAP));
                c.setInt("Version", 2);
                try {
                    byte[] bytes = c.serializeToByteArray();
                    com.seltaren.foundation.utils.DataBuffer data = new com.seltaren.foundation.utils.DataBuffer();
                    data.writeInt(bytes.length);
                    data.write(bytes);
                    data.rewind();
                    java.util.Vector<com.seltaren.foundation.utils.DataBuffer> packets = new java.util.Vector<>();
                    packets.add(data);
                    assertTrue(channel.sendEpochAtomic(packets));
                } catch (Exception ex) {
                    throw new AssertionError(ex);
                }
            }
            pump(() -> false, 500);
        }

        private static void pump(java.util.function.BooleanSupplier until, long millis) throws InterruptedException {
            long end = System.currentTimeMillis() + millis;
            while (!until.getAsBoolean() && System.currentTimeMillis() < end) {
                // A driver loop that an earlier session of this process left running runs it already.
                if (!loopRunning()) {
                    com.seltaren.foundation.scheduler.Scheduler.getScheduler().run();
                }
                Thread.sleep(30);
            }
        }

        private static boolean loopRunning() {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t.isAlive() && "CommLibs".equals(t.getName())) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void handleEvent(com.seltaren.foundation.event.Event event) {
            if (event instanceof com.seltaren.platform.MCAPI.GroupEvent) {
                com.seltaren.platform.MCAPI.GroupEvent group = (com.seltaren.platform.MCAPI.GroupEvent) event;
                if (group.id == com.seltaren.platform.MCAPI.GroupEvent.eE2ESecInit && !group.members.contains(session.getParticipantId())
                        && group.members.size() > 0 && !authenticating) {
                    authenticating = true;
                    authenticator.beginAuthentication(session, secret, 5, group.members.any());
                }
            } else if (event instanceof com.seltaren.platform.MCAPI.ParticipantStatusEvent) {
                Object me = ((com.seltaren.platform.MCAPI.ParticipantStatusEvent) event).participants.get(session.getParticipantId());
                if (me != null) {
                    role = ((com.seltaren.platform.MCAPI.ParticipantState) me).role;
                }
            } else {
                events.add(event.getType());
            }
        }

        /** This endpoint's role as the session last reported it (ParticipantState.eRole...). */
        public int role() {
            return role;
        }

        /**
         * Opens the meeting's channels as the first organizer's client does once it has joined
         * (MCSConnector.setupChannels): an attendee's subscriptions to them wait until they are
         * advertised.
         */
        public void openChannels() {
            com.seltaren.foundation.utils.IntegerSet all = new com.seltaren.foundation.utils.IntegerSet(new int[] {2, 3, 5});
            session.activate(10, 3, all);
            session.activate(11, 3, all);
            session.activate(15, 1, all);
            session.activateShared(20, all, all);
            session.activateShared(21, new com.seltaren.foundation.utils.IntegerSet(new int[] {3}), all);
            session.activateShared(22, new com.seltaren.foundation.utils.IntegerSet(new int[] {5}), all);
            session.activate(23, 3, new com.seltaren.foundation.utils.IntegerSet(new int[] {9}));
        }

        /**
         * The meeting's shared space (channels 10 and 11), one for all that it publishes: an
         * organizer publishes on the organizers' side, an attendee on the attendees'.
         */
        public synchronized com.seltaren.sharedlib.sharedspaces.SharedSpace space() {
            if (space == null) {
                space = new com.seltaren.sharedlib.sharedspaces.SharedSpace(session, 10, 11, role != com.seltaren.platform.MCAPI.ParticipantState.eRoleSuperuser);
            }
            return space;
        }

        private com.seltaren.sharedlib.sharedspaces.SharedSpace space;

        /** Publishes the endpoint's business card on its side of the shared space, as G2MController fills one. */
        public void publishCard(String name) throws java.io.IOException {
            com.seltaren.sharedlib.businesscard.BusinessCardMgr cards = new com.seltaren.sharedlib.businesscard.BusinessCardMgr(session,
                    space(), "BusinessCardGroup", new com.seltaren.universal.helpers.G2MBusinessCard());
            com.seltaren.universal.helpers.G2MBusinessCard card = (com.seltaren.universal.helpers.G2MBusinessCard) cards.getBusinessCard();
            card.setName(name);
            card.setJoinTime(session.getJoinTime());
            card.setId(session.getParticipantId());
            cards.publishIfComplete();
        }

        public void leave() throws InterruptedException {
            session.leave();
            pump(() -> false, 300);
        }
    }

    /** Joins a running meeting by its ID from the start, with the organizer's endpoint in it. */
    protected void joinIntoSession() throws Exception {
        long id = startMeeting();
        organizer = new OrganizerEndpoint(collab, services.meeting(id).session);
        joinFromStart(Long.toString(id));
        runUntil(() -> top().getClass().getSimpleName().startsWith("InSessionActivity")
                && com.seltaren.android.gotomeeting.G2MApplication.getApplicationState() == com.seltaren.android.gotomeeting.G2MApplication.EnumApplicationState.WaitingRoom, 30000);
    }
    protected static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        if (view instanceof android.widget.TextView && view.isShown()) {
            sb.append(((android.widget.TextView) view).getText()).append('|');
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                sb.append(texts(g.getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
