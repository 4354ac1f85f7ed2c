package com.seltaren.universal.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.pelvaro.gotomeeting.auth.AuthActivity;
import com.seltaren.universal.helpers.VersionCheck;
import com.seltaren.universal.miscellaneous.ApplicationModel;
import com.seltaren.universal.models.IOrganizerModel;
import com.seltaren.universal.networking.COLServicesURL;
import com.seltaren.universal.util.NetworkInformation;

import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import roboguice.RoboGuice;
import standin.meetings.MeetingServices;
import standin.oauth.OAuthStandIn;

/**
 * The web services and the sign-in service stand-ins on 127.0.0.1, with the app's environment
 * setting pointed at them (as the debug screen sets it), and the organizer's sign-in. The tests
 * that use it keep Robolectric's Conscrypt out, which breaks the JDK's TLS of the sign-in stand-in.
 */
public final class StandIns implements AutoCloseable {
    public static final String USER = "olive@example.test";
    public static final String PASSWORD = "olive-secret";
    static final long TIMEOUT_MS = 20000;

    public final MeetingServices meetings;
    public final OAuthStandIn oauth;
    private final SSLSocketFactory _previousSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();

    public StandIns() throws Exception {
        // Made on the main thread, as the start screens make it (it listens to the phone state).
        NetworkInformation.getInstance();
        meetings = MeetingServices.start();
        meetings.setCollaborationServer("127.0.0.1", 8200);
        oauth = OAuthStandIn.start().addClient("g2m-android", "").addUser(USER, PASSWORD);
        HttpsURLConnection.setDefaultSSLSocketFactory(oauth.clientTrust().getSocketFactory());
        COLServicesURL urls = COLServicesURL.getInstance();
        urls.setGlobalAuthURI(oauth.uri(""));
        urls.setGlobalMeetingURL(meetings.url());
        urls.setGlobalWebinarURL(meetings.url());
        urls.setMobileURL(meetings.url());
        urls.setLegacyBrokerURL(meetings.url());
        urls.setVideoURL(meetings.url());
        urls.setLoggingURL(meetings.url());
        urls.setDialoutURL(meetings.url());
    }

    static IOrganizerModel organizerModel() {
        return RoboGuice.getInjector(ApplicationModel.getInstance().getContext()).getInstance(IOrganizerModel.class);
    }

    static <T> T inject(Class<T> type) {
        return RoboGuice.getInjector(ApplicationModel.getInstance().getContext()).getInstance(type);
    }

    ActivityController<AuthActivity> signIn() throws Exception {
        return signIn(true);
    }

    /**
     * The organizer signs in on the sign-in screen: the page is filled in as a user would. With
     * expectAccount, waits until the account is found fit to host.
     */
    ActivityController<AuthActivity> signIn(boolean expectAccount) throws Exception {
        final CountDownLatch signedIn = new CountDownLatch(1);
        IOrganizerModel.IAuthenticationListener listener = new IOrganizerModel.IAuthenticationListener() {
            @Override
            public void onOrganizerLoggedIn() {
                signedIn.countDown();
            }

            @Override
            public void onOrganizerLoggedOut() {
            }
        };
        final CountDownLatch meetingsShown = new CountDownLatch(1);
        IOrganizerModel.IMyMeetingsListener meetingsListener = new IOrganizerModel.IMyMeetingsListener() {
            @Override
            public void onMyMeetingsUpdated() {
                meetingsShown.countDown();
            }

            @Override
            public void onMyMeetingsUpdateFailed() {
            }
        };
        organizerModel().registerListener(listener);
        organizerModel().registerListener(meetingsListener);
        ActivityController<AuthActivity> controller = Robolectric.buildActivity(AuthActivity.class).setup();
        final View content = controller.get().getWindow().getDecorView();
        await(() -> find(content, WebView.class) != null && shadowOf(find(content, WebView.class)).getLastLoadedUrl() != null);
        WebView page = find(content, WebView.class);
        String redirect = oauth.signIn(shadowOf(page).getLastLoadedUrl(), USER, PASSWORD);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect);
        if (expectAccount) {
            // Signed in, and the meetings list that a sign-in loads has come in.
            await(() -> signedIn.getCount() == 0 && meetingsShown.getCount() == 0);
            assertTrue(organizerModel().isLoggedIn());
        }
        organizerModel().unregisterListener(listener);
        organizerModel().unregisterListener(meetingsListener);
        return controller;
    }

    /** The first view of the given type in the tree under view. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Runs the main looper until the condition holds (the services answer on other threads); fails the test,
     * naming the wait's place (the first caller outside this class), if it does not hold in time.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                for (StackTraceElement at : new Throwable().getStackTrace()) {
                    if (!at.getClassName().startsWith(StandIns.class.getName())) {
                        fail("waited " + TIMEOUT_MS + " ms in vain at " + at.getFileName() + ":" + at.getLineNumber());
                    }
                }
            }
            Thread.sleep(10);
        }
    }

    /** The signed-in organizer meets now (an impromptu meeting, running at once): the meeting that the service holds. */
    static MeetingServices.Meeting meetNow(MeetingServices meetings, String subject) throws InterruptedException {
        Answer created = new Answer();
        MeetingService.getInstance().createImpromptuMeeting(subject, created);
        assertEquals(IServiceResponseListener.OK, created.get().code);
        return meetings.meetings().get(0);
    }

    /** The stand-ins around each test of a class (its {@code @Rule}), the organizer signed in first. */
    static final class SignedIn extends ExternalResource {
        private StandIns _standIns;
        MeetingServices meetings;

        @Override
        protected void before() throws Exception {
            _standIns = new StandIns();
            _standIns.signIn();
            meetings = _standIns.meetings;
        }

        @Override
        protected void after() {
            _standIns.close();
        }
    }

    /** One answer of a service call, as its response listener gets it. */
    static final class Answer implements IServiceResponseListener {
        private final CountDownLatch _done = new CountDownLatch(1);
        volatile int code = -1;
        volatile Object data;

        @Override
        public void processResponse(int responseCode, Object response) {
            if (_done.getCount() > 0) {
                code = responseCode;
                data = response;
                _done.countDown();
            }
        }

        Answer get() throws InterruptedException {
            await(() -> _done.getCount() == 0);
            return this;
        }
    }

    @Override
    public void close() {
        meetings.stop();
        oauth.stop();
        HttpsURLConnection.setDefaultSSLSocketFactory(_previousSocketFactory);
        // The store's answer is kept for the process: dropped here, so that no later test sees it.
        VersionCheck.getInstance().refreshVersionInfo();
        ApplicationModel.getInstance().setIgnoreNewEPVersions(false);
    }
}
