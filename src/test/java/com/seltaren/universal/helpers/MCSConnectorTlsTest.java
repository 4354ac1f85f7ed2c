package com.seltaren.universal.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import com.seltaren.android.gotomeeting.G2MDebugSetting;
import com.seltaren.android.gotomeeting.R;
import com.seltaren.foundation.event.Event;
import com.seltaren.foundation.event.EventListener;
import com.seltaren.foundation.utils.ServerDef;
import com.seltaren.foundation.utils.ServerUrl;
import com.seltaren.platform.MCAPI.MSession;
import com.seltaren.platform.MCAPI.MSessionEvent;
import com.seltaren.platform.MCAPI.MSessionParam;
import com.seltaren.platform.MCAPI.ParticipantState;
import com.seltaren.platform.MCAPI.ParticipantStatusEvent;
import com.seltaren.universal.helpers.preferences.G2MSharedPreferences;
import com.seltaren.universal.helpers.preferences.G2MSharedPreferences.CertType;
import com.seltaren.universal.miscellaneous.ApplicationModel;
import com.seltaren.universal.miscellaneous.G2MSSLSocketFactory;
import com.seltaren.universal.miscellaneous.KeyStoreLoader;
import com.seltaren.universal.models.InSessionModel;
import com.seltaren.universal.models.MeetingModel;
import com.seltaren.universal.networking.rest.ISessionInfo;
import com.seltaren.universal.networking.rest.meeting.MeetingInfo;
import com.seltaren.universal.networking.rest.session.SessionInfoDataAdapter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import standin.collab.CollabServer;
import standin.meetings.MeetingServices;

/** The app's own TLS path to the collaboration server: MCSConnector joins the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MCSConnectorTlsTest {
    private CollabServer collab;
    private MeetingServices services;

    @Before
    public void start() throws Exception {
        System.loadLibrary("GoToMeetingJNI");
        TargetSdkTls.install();
        Application app = RuntimeEnvironment.getApplication();
        ApplicationModel.getInstance().setContext(app);
        G2MSharedPreferences.init(app);
        collab = new CollabServer();
        services = MeetingServices.start();
        services.setCollaborationServer(collab.getAddress(), collab.getTlsPort());
        // as SSLConfigurer does on the app's first HTTPS call, then the debug screen's choice
        KeyStoreLoader.init(R.raw.keystore_test, R.raw.keystore_live, R.raw.keystore_properties);
    }

    @After
    public void stop() {
        collab.close();
        services.stop();
    }

    /** Session events as G2MController takes them. */
    static class Outcome extends MSessionListener {
        final BlockingQueue<String> results = new ArrayBlockingQueue<String>(10);

        @Override
        public void joinSucceeded() {
            results.add("joined");
        }

        @Override
        public void joinFailed(int reason) {
            results.add("failed " + reason);
        }
    }

    @Test
    public void organizerJoinsOverTlsAndASecondEndpointSeesIt() throws Exception {
        G2MDebugSetting.setCertificateType(CertType.TEST.toString());
        // the organizer starts a meeting on the spot; its answer carries the session info
        ISessionInfo info = startMeeting();
        MeetingModel.getInstance().setSessionInfo(info);
        MeetingModel.getInstance().setMeetingInfo(new MeetingInfo());
        InSessionModel.getInSessionModel().setIsFirstOrganizer(true);

        MCSConnector connector = MCSConnector.getInstance();
        Outcome outcome = new Outcome();
        connector.registerListener(outcome);
        connector.makeSession();
        connector.connect();
        try {
            assertEquals("joined", outcome.results.poll(20, TimeUnit.SECONDS));
            int organizer = connector.getSession().getParticipantId();

            Watcher second = new Watcher();
            MSessionParam param = new MSessionParam();
            param.sessionID = Long.parseLong(info.getSessionId());
            param.useTLS = true;
            ServerDef def = new ServerDef(CollabServer.SERVER_ID, ServerDef.eOnline);
            def.urlList = new ServerUrl[] {new ServerUrl(1, info.getServerIP(), info.getServerPort())};
            param.serverList = new ServerDef[] {def};
            MSession session = new MSession();
            session.addEventListener(MSessionEvent.PARTICIPANT_STATUS, second);
            session.join(param);
            second.awaitPresent(organizer);
            session.leave();
        } finally {
            connector.leave();
            MCSConnector.invalidate();
            // The process's models outlive this test: the next join is no organizer's start.
            InSessionModel.getInSessionModel().setIsFirstOrganizer(false);
        }
    }

    @Test
    public void liveCertificatesRefuseTheStandInsCertificate() throws Exception {
        G2MDebugSetting.setCertificateType(CertType.LIVE.toString());
        try (SSLSocket socket = (SSLSocket) G2MSSLSocketFactory.getFactory().createSocket(collab.getAddress(), collab.getTlsPort())) {
            socket.setSoTimeout(10000);
            socket.startHandshake();
            fail("handshake with an untrusted certificate");
        } catch (SSLException expected) {
        }
        G2MDebugSetting.setCertificateType(CertType.TEST.toString());
        try (SSLSocket socket = (SSLSocket) G2MSSLSocketFactory.getFactory().createSocket(collab.getAddress(), collab.getTlsPort())) {
            socket.setSoTimeout(10000);
            socket.startHandshake();
            assertEquals("TLSv1", socket.getSession().getProtocol());
            assertEquals("TLS_RSA_WITH_AES_128_CBC_SHA", socket.getSession().getCipherSuite());
        }
    }

    private ISessionInfo startMeeting() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(services.url() + "/meeting/rest/2/meetings").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Bearer organizer");
        try (OutputStream out = c.getOutputStream()) {
            out.write("{\"meetingType\":\"impromptu\",\"subject\":\"TLS\",\"screenSharing\":{\"commProtocolVersion\":\"20\"}}"
                    .getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(201, c.getResponseCode());
        String body;
        try (InputStream in = c.getInputStream()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        SessionInfoDataAdapter adapter = new SessionInfoDataAdapter();
        adapter.setSessionInfo(new JSONObject(body).getJSONObject("screenSharing"));
        return adapter.getSessionInfo();
    }

    /** Waits for a participant list that shows one participant present. */
    static class Watcher extends EventListener {
        final BlockingQueue<ParticipantStatusEvent> events = new ArrayBlockingQueue<ParticipantStatusEvent>(100);

        @Override
        public void handleEvent(Event event) {
            events.add((ParticipantStatusEvent) event);
        }

        void awaitPresent(int pid) throws InterruptedException {
            long end = System.currentTimeMillis() + 15000;
            for (ParticipantStatusEvent e; (e = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
                ParticipantState p = (ParticipantState) e.participants.get(pid);
                if (p != null && p.isActive) return;
            }
            fail("participant " + pid + " never seen");
        }
    }
}
