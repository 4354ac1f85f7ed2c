package com.seltaren.universal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Camera;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.pelvaro.video.IVcEngineCallbackHandler;
import com.pelvaro.video.VcEngine;
import com.pelvaro.video.VcEngineConfig;
import com.seltaren.android.gotomeeting.R;
import com.seltaren.foundation.utils.DataBuffer;
import com.seltaren.foundation.utils.ECContainer;
import com.seltaren.foundation.utils.IntegerSet;
import com.seltaren.platform.MCAPI.IMChannel;
import com.seltaren.sharedlib.sharedsettings.SharedSettingsMgr;
import com.seltaren.universal.helpers.MCSConnector;
import com.seltaren.universal.helpers.preferences.G2MSharedPreferences;
import com.seltaren.universal.helpers.preferences.LabsSharedPreferences;
import com.seltaren.universal.helpers.screencapture.rendering.SharedBitmap;
import com.seltaren.universal.models.MeetingModel;
import com.seltaren.universal.models.VideoSessionModel;
import com.seltaren.universal.networking.rest.IVideoSession;
import com.seltaren.universal.ui.fragments.ScreenSharingFragment;
import com.seltaren.universal.ui.fragments.WaitingRoomFragment;
import com.seltaren.universal.ui.helpers.LabsFeature;
import com.seltaren.universal.util.CPUInfo;

import java.util.HashSet;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.util.ReflectionHelpers;

/** Screen viewing and the camera page, in a session joined from the program's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", shadows = ScreenViewingJobTest.PixelCanvas.class)
public class ScreenViewingJobTest extends InSessionScreens {
    /** The screen-sharing channel, anchored at the presenter, and the packet types its viewer reads. */
    static final int SCREEN_CHANNEL = 15, DISPLAY_INFO = 200, TILE = 201, SMPC = 3;
    static final int PRESENTER_GROUP = 5;

    @Test
    public void theScreenThePresenterSharesIsShown() throws Exception {
        joinIntoSession();
        // The organizer, the meeting's presenter, shares a 32x16 screen of two 16x16 tiles.
        IMChannel screen = organizer.session.activate(SCREEN_CHANNEL, 1);
        share(screen, 0xff8000, 0x2060c0);

        runUntil(() -> pixel(5, 5) == 0xffff8000 && pixel(20, 10) == 0xff2060c0, 20000);
        assertEquals(0xffff8000, pixel(5, 5));
        assertEquals(0xff2060c0, pixel(20, 10));
        assertEquals(32, shownBitmapSize()[0]);
        assertEquals(16, shownBitmapSize()[1]);
    }

    /** A double tap on the screen as it fits the view fills the view, centred on the point tapped. */
    @Test
    public void aDoubleTapFillsTheViewAroundThePointTapped() throws Exception {
        joinIntoSession();
        // The organizer shares a 512x320 screen of two 256x320 tiles.
        IMChannel screen = organizer.session.activate(SCREEN_CHANNEL, 1);
        Vector<DataBuffer> packets = new Vector<>();
        packets.add(displayInfo(512, 320, 256, 320));
        packets.add(tile(0, 0, 0xff8000));
        packets.add(tile(1, 0, 0x2060c0));
        assertTrue(screen.sendEpochAtomic(packets));
        runUntil(() -> pixel(300, 10) == 0xff2060c0, 20000);
        View view = ((ViewGroup) body().getView()).getChildAt(0);
        // A frame is drawn: the screen fits the view.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        float x = view.getWidth() * 3 / 4f, y = view.getHeight() / 2f;
        float[] tapped = shownAt(view, x, y);

        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, x, y, 0));

        float[] centre = shownAt(view, view.getWidth() / 2f, view.getHeight() / 2f);
        assertEquals(tapped[0], centre[0], 2);
        assertEquals(tapped[1], centre[1], 2);
    }

    /** The point of the shared screen that the screen view shows at x, y. */
    private static float[] shownAt(View view, float x, float y) {
        Matrix shown = new Matrix((Matrix) ReflectionHelpers.getField(view, "_translateMatrix"));
        shown.preConcat((Matrix) ReflectionHelpers.getField(view, "_scaleMatrix"));
        Matrix back = new Matrix();
        assertTrue(shown.invert(back));
        float[] point = {x, y};
        back.mapPoints(point);
        return point;
    }

    @Test
    public void theCameraPageShowsTheLocalPreview() throws Exception {
        // The device: one camera, at the back, mounted turned by 90 degrees; a CPU with NEON.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        ReflectionHelpers.setStaticField(CPUInfo.class, "_initialized", true);
        ReflectionHelpers.setStaticField(CPUInfo.class, "_isNeon", true);
        // The user has camera sharing on in Labs and joins: the title bar offers the camera.
        LabsSharedPreferences.setLabsOn(true);
        RuntimeEnvironment.getApplication().getSharedPreferences(LabsSharedPreferences.getPreferenceName(), 0).edit()
                .putBoolean(LabsFeature.CAMERA_SHARING.getKey(), true).commit();
        joinIntoSession();
        // The organizer's client publishes the meeting's video session, as the service answered the join.
        organizer.openChannels();
        IVideoSession video = MeetingModel.getInstance().getVideoSessionInfo();
        ECContainer vcs = new ECContainer();
        vcs.setStringSetAsList("serverList", new HashSet<>(video.getLogonServers()));
        vcs.setString("sessionId", video.getVcsSessionId());
        vcs.setString("token", video.getParticipantToken());
        new SharedSettingsMgr(organizer.session, organizer.space(), false).updateGlobalSetting(VideoSessionModel.VCSATTENDEESETTINGS, vcs);
        View button = top().findViewById(R.id.camerasharing_button);
        press(button);
        runUntil(() -> cameraPage() != null && cameraPage().isResumed(), 5000);
        DialogFragment page = cameraPage();
        assertTrue(page.getDialog().isShowing());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        // The page's preview surface comes up: the camera previews on it, upright and 4:3.
        SurfaceView preview = (SurfaceView) ((ViewGroup) page.getDialog().findViewById(R.id.camera_preview)).getChildAt(0);
        for (SurfaceHolder.Callback c : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(preview.getHolder());
        }
        Camera camera = ReflectionHelpers.getField(page, "_camera");
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(preview.getHolder(), shadowOf(camera).getPreviewDisplay());
        assertEquals(90, shadowOf(camera).getDisplayOrientation());
        Camera.Size size = camera.getParameters().getPreviewSize();
        assertEquals(size.width * 3, size.height * 4);

        // Share closes the page, lets its camera go and shares the webcam through the video
        // engine: the in-session screen previews it.
        page.getDialog().findViewById(R.id.share_camera_preview).performClick();
        runUntil(() -> VideoSessionModel.getInstance().isCameraBeingShared() && VideoSessionModel.getInstance().getPreviewView().isShown(), 10000);
        assertTrue(shadowOf(camera).isReleased());

        // The organizer shares its webcam too, on a video engine of its own.
        VcEngineConfig config = new VcEngineConfig();
        config.context = top();
        config.appPath = top().getCacheDir().getPath();
        config.participantId = Integer.toString(organizer.session.getParticipantId());
        VcEngine webcam = new VcEngine(new IVcEngineCallbackHandler() {
            public void connectCompleted(boolean success) {}
            public void disconnectCompleted(boolean success) {}
            public void sessionReconnectFailed(int reason) {}
        }, config);
        webcam.connect(video.getLogonServers().get(0), video.getVcsSessionId(), video.getParticipantToken());
        webcam.startSendingVideo(new SurfaceView(top()), 0);

        // Pressed again, the camera button stops the share: the organizer's webcam takes the preview's place.
        button.performClick();
        runUntil(() -> top().findViewById(organizer.session.getParticipantId()) != null
                && top().findViewById(organizer.session.getParticipantId()).isShown(), 10000);
        assertFalse(VideoSessionModel.getInstance().isCameraBeingShared());

        // Settings offers HD faces, which the next join reads: the user turns it off.
        top().findViewById(R.id.insession_footer_settings).performClick();
        runUntil(() -> top().findViewById(R.id.settings_hdfaces_layout) != null && top().findViewById(R.id.settings_hdfaces_layout).isShown(), 5000);
        Screens.tap(top().findViewById(R.id.settings_hdfaces_layout));
        assertFalse(G2MSharedPreferences.getHDFacesEnabled());
    }

    private DialogFragment cameraPage() {
        return (DialogFragment) ((FragmentActivity) top()).getSupportFragmentManager().findFragmentByTag("camerafragment");
    }

    /** The presenter group's members are the presenter; the view follows its channel as it changes. */
    @Test
    public void theViewFollowsThePresenter() throws Exception {
        joinIntoSession();
        IMChannel screen = organizer.session.activate(SCREEN_CHANNEL, 1);
        share(screen, 0xff8000, 0x2060c0);
        runUntil(() -> pixel(5, 5) == 0xffff8000, 20000);
        assertEquals(0xffff8000, pixel(5, 5));

        // The organizer makes the attendee the presenter: the organizer's screen leaves the view.
        int me = MCSConnector.getInstance().getSession().getParticipantId();
        organizer.session.setGroup(PRESENTER_GROUP, new IntegerSet(new int[] {me}));
        runUntil(() -> body() instanceof WaitingRoomFragment, 10000);
        assertTrue(String.valueOf(body()), body() instanceof WaitingRoomFragment);

        // It takes the presenter's part back, before the program knows its attendee card, and
        // shares its screen anew: that screen is shown.
        int organizerId = organizer.session.getParticipantId();
        organizer.session.setGroup(PRESENTER_GROUP, new IntegerSet(new int[] {organizerId}));
        runUntil(() -> MeetingModel.getInstance().getSessionInfo().getPresenterId() == organizerId, 10000);
        share(screen, 0x40a040, 0x2060c0);
        runUntil(() -> pixel(5, 5) == 0xff40a040, 10000);
        assertEquals(0xff40a040, pixel(5, 5));
    }

    /**
     * The host's canvas writes the pixel arrays drawn on it into its bitmap, as a device's canvas
     * does: Robolectric's legacy canvas only records what is drawn, and its native graphics are not
     * served for Linux on Arm.
     */
    @Implements(Canvas.class)
    public static class PixelCanvas extends ShadowLegacyCanvas {
        @Implementation
        protected void drawBitmap(int[] colors, int offset, int stride, int x, int y, int width, int height, boolean hasAlpha, Paint paint) {
            Bitmap target = ReflectionHelpers.getField(this, "targetBitmap");
            target.setPixels(colors, offset, stride, x, y, width, height);
        }
    }

    /** The bitmap that the in-session body's screen view draws, or null while none is shown. */
    private SharedBitmap shownBitmap() {
        Fragment body = body();
        if (!(body instanceof ScreenSharingFragment) || body.getView() == null || !body.getView().isShown()) {
            return null;
        }
        // The support library wraps the fragment's own view, the screen view.
        View view = ((ViewGroup) body.getView()).getChildAt(0);
        SharedBitmap bitmap = ReflectionHelpers.getField(view, "_screenBitmap");
        return bitmap.isReady() ? bitmap : null;
    }

    private int pixel(int x, int y) {
        SharedBitmap bitmap = shownBitmap();
        if (bitmap == null) {
            return 0;
        }
        try {
            bitmap.lock();
            try {
                return bitmap.get().getPixel(x, y);
            } finally {
                bitmap.unlock();
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private int[] shownBitmapSize() throws InterruptedException {
        SharedBitmap bitmap = shownBitmap();
        assertNotNull(bitmap);
        bitmap.lock();
        try {
            Bitmap b = bitmap.get();
            return new int[] {b.getWidth(), b.getHeight()};
        } finally {
            bitmap.unlock();
        }
    }

    /** Sends one epoch of a 32x16 screen: display info and two 16x16 tiles of one colour each. */
    static void share(IMChannel screen, int left, int right) throws Exception {
        Vector<DataBuffer> packets = new Vector<>();
        packets.add(displayInfo(32, 16, 16, 16));
        packets.add(tile(0, 0, left));
        packets.add(tile(1, 0, right));
        assertTrue(screen.sendEpochAtomic(packets));
    }

    /** Display info as the viewer reads it: screen size, compression, tile size, depth and colour masks. */
    static DataBuffer displayInfo(int width, int height, int tileWidth, int tileHeight) throws Exception {
        DataBuffer data = new DataBuffer();
        data.writeByte(DISPLAY_INFO);
        data.writeInt(width);
        data.writeInt(height);
        data.writeInt(SMPC);
        data.writeInt(tileWidth);
        data.writeInt(tileHeight);
        data.writeByte(32);
        data.writeInt(0xff0000);
        data.writeInt(0x00ff00);
        data.writeInt(0x0000ff);
        data.writeInt(0xffffff);
        data.rewind();
        return data;
    }

    /** A tile at its column and row, SMPC-compressed as one colour. */
    static DataBuffer tile(int column, int row, int rgb) throws Exception {
        DataBuffer data = new DataBuffer();
        data.writeByte(TILE);
        data.writeByte(column);
        data.writeByte(row);
        data.writeByte(0x00);
        data.writeByte(rgb >> 16);
        data.writeByte(rgb >> 8);
        data.writeByte(rgb);
        data.rewind();
        return data;
    }
}
