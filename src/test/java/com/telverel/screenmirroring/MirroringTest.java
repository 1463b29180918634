/*
 * Drives the Screen Mirroring screen under Robolectric. It starts at Home and goes through the
 * play control, the capture permission result, CaptureScreenService and the receiver record in
 * SenderUtil.RECEIVER. The helpers run in a fixed order: openMirroring opens the screen, play taps
 * the control and returns the permission request, and grant answers that request with a proxy
 * projection, builds the service and waits for the capture model to run. Checks then read private
 * fields of the capture model by reflection. They compare the display count, the receiver's video
 * state, the WPS status and the control's label.
 */
package com.telverel.screenmirroring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.ViewGroup;
import android.widget.Button;

import com.telverel.mirrorop.presenter.AppTestBase;
import com.telverel.mirrorop.presenter.MOPGlobal;
import com.telverel.mirrorop.presenter.PresenterManager;
import com.telverel.mirrorop.presenter.R;
import com.telverel.mirrorop2sdk.util.SenderUtil;
import com.telverel.screenmirroring.mvvm.CaptureScreenService;
import com.telverel.wpstool.WPSClientAdapter;
import com.telverel.wpstool.WPSManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

public class MirroringTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Incremented by the proxy built in grant each time stop is called on the projection;
     * leavingAppStopsServiceAndProjection expects exactly one such call.
     */
    private final AtomicInteger projectionStops = new AtomicInteger();
    /**
     * Set by each grant, so after several grants it holds only the latest service; tests use it to
     * read the foreground notification and to destroy the service.
     */
    private ServiceController<CaptureScreenService> service;
    /**
     * The ImageReader surface from the latest grant; assertStopped accepts null (nothing granted
     * yet) or a surface that is no longer valid (reader released).
     */
    private Surface screen;

    /**
     * playDeniedStartsNothing and leavingAppStopsServiceAndProjection assert this field is null,
     * so each test must start from null.
     */
    @Before
    public void resetProjection() {
        // MOPGlobal's statics outlive a test in the sandbox
        MOPGlobal.mMediaProjection = null;
    }

    @After
    public void leave() {
        // leavingAppStopsServiceAndProjection destroys the activity itself, hence the isDestroyed
        // check before tearing it down here.
        if (main != null && !main.isDestroyed())
            mainController.pause().stop().destroy();
    }

    private WPSManager.STATUS status() {
        return WPSClientAdapter.getInstance(main).getStatus();
    }

    /**
     * Finds the child by its tag inside the container, clicks it, then calls idle() so the caller
     * checks the state after the click.
     */
    private void tap(int containerId, int tag) {
        ViewGroup container = main.findViewById(containerId);
        container.findViewWithTag(tag).performClick();
        idle();
    }

    /** Home (connected unless told not to) -> Screen Mirroring. */
    private void openMirroring(boolean connect) {
        startApp();
        // The loopback address resolves without a network, so SenderUtil.login sets the receiver's
        // name and user name and later sends find a logged-in receiver.
        if (connect)
            assertEquals(0, WPSClientAdapter.getInstance(main).connect("127.0.0.1", "user"));
        tap(R.id.home_function_container, PresenterManager.FRAGMENT_SCREEN_MIRRORING);
        assertEquals(PresenterManager.FRAGMENT_SCREEN_MIRRORING, main.getCurrentFragmentID());
    }

    private Button playButton() {
        return main.findViewById(R.id.action_bar_play);
    }

    /**
     * Takes the next for-result request off the shadow's queue, so a second call checks a
     * different request.
     */
    private boolean asked() {
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        return request != null && request.requestCode == 1119;
    }

    /** Taps play and returns the capture permission request. */
    private ShadowActivity.IntentForResult play() {
        playButton().performClick();
        idle();
        // Fails with a NullPointerException rather than an assertion if the tap started no
        // request.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1119, request.requestCode);
        return request;
    }

    /** The user grants the capture: the service runs and MediaPjScreenCap's worker opens the capture. */
    private void grant(ShadowActivity.IntentForResult request) throws Exception {
        final Binder binder = new Binder();
        // A proxy IMediaProjection. asBinder returns the binder that wraps it, stop is counted and
        // applyVirtualDisplayFlags returns its argument unchanged. Every other method returns true
        // if it returns boolean, 0 if it returns int, and null otherwise, including void methods.
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    if (method.getName().equals("asBinder"))
                        return binder;
                    if (method.getName().equals("stop"))
                        projectionStops.incrementAndGet();
                    if (method.getName().equals("applyVirtualDisplayFlags"))
                        return args[0];
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? Boolean.TRUE : type == int.class ? (Object) 0 : null;
                });
        // attachInterface makes queryLocalInterface on this binder return the proxy, so code that
        // takes the binder from the result gets the proxy directly.
        binder.attachInterface(projection, "android.media.projection.IMediaProjection");
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        Intent data = new Intent().putExtras(extras);
        // Delivering RESULT_OK must make the app start CaptureScreenService with the result code
        // and data as extras, which the next lines assert.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, data);

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CaptureScreenService.class.getName(), started.getComponent().getClassName());
        assertEquals(Activity.RESULT_OK, started.getIntExtra("code", 0));
        assertEquals(data, started.getParcelableExtra("data"));
        // The service is built from the intent the app started, so it sees the same code and data
        // extras; startCommand passes flags 0 and startId 1.
        service = Robolectric.buildService(CaptureScreenService.class, started).create().startCommand(0, 1);
        // The capture opens on a worker thread, so this polls up to 100 times 50 ms (5 s); if it
        // never starts, the later assertions fail instead.
        for (int i = 0; i < 100 && !(Boolean) capture("mProjectionRunning"); i++)
            Thread.sleep(50);
        idle();
        screen = reader().getSurface();
    }

    /**
     * getDeclaredField looks only at the runtime class itself, so a field inherited from a
     * superclass is not found here.
     */
    private Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private Object capture(String name) throws Exception {
        return field(main.getScreenCapModel(), name);
    }

    private int displays() {
        return ((DisplayManager) app.getSystemService(Context.DISPLAY_SERVICE)).getDisplays().length;
    }

    /**
     * Throws if mScreenShot is null, so this is only usable after a successful grant.
     */
    private ImageReader reader() throws Exception {
        return (ImageReader) field(capture("mScreenShot"), "mImageReader");
    }

    private void assertStopped(WPSManager.STATUS expected) throws Exception {
        assertNull(capture("mScreenShot"));
        assertNull(capture("mScreenCap"));
        // the virtual display and the reader are released
        assertEquals(1, displays());
        assertTrue(screen == null || !screen.isValid());
        assertFalse(SenderUtil.RECEIVER.videoOn);
        assertEquals(expected, status());
        assertFalse(main.inScreenMirroring());
        assertEquals(main.getString(R.string.STR_IDX_PLAY), playButton().getText().toString());
    }

    @Test
    public void playGrantedStartsServiceCaptureAndVideoAtCaptureSize() throws Exception {
        openMirroring(true);
        grant(play());

        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        assertNotNull(MOPGlobal.mMediaProjection);
        DisplayMetrics dm = new DisplayMetrics();
        main.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        // Rounds each side down to a multiple of 16; for example, 1080 x 1920 becomes 1072 x 1920.
        int w = dm.widthPixels / 16 * 16, h = dm.heightPixels / 16 * 16;
        assertEquals(w, reader().getWidth());
        assertEquals(h, reader().getHeight());
        // The default display plus the virtual display that the capture created.
        assertEquals(2, displays());
        assertNotNull(capture("mScreenCap"));
        assertTrue(SenderUtil.RECEIVER.videoOn);
        assertEquals(w, SenderUtil.RECEIVER.videoWidth);
        assertEquals(h, SenderUtil.RECEIVER.videoHeight);
        assertEquals(WPSManager.STATUS.STATUS_PLAY, status());
        assertTrue(main.inScreenMirroring());
        assertEquals(main.getString(R.string.STR_IDX_STOP), playButton().getText().toString());
    }

    @Test
    public void screenImageReachesReceiverAsThumbnail() throws Exception {
        openMirroring(true);
        grant(play());

        // the screen, as the virtual display would draw it
        Surface screen = reader().getSurface();
        // Draws a solid red frame straight into the reader's surface, in place of the virtual
        // display's output.
        Canvas canvas = screen.lockHardwareCanvas();
        canvas.drawColor(Color.rgb(220, 30, 40));
        screen.unlockCanvasAndPost(canvas);
        // Thumbnails are produced off the test thread, so this waits up to 100 times 50 ms for the
        // first one.
        for (int i = 0; i < 100 && SenderUtil.RECEIVER.thumbnails == 0; i++)
            Thread.sleep(50);

        assertEquals(1, SenderUtil.RECEIVER.thumbnails);
        byte[] jpeg = SenderUtil.RECEIVER.lastThumbnail;
        Bitmap thumb = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(320, thumb.getWidth());
        assertEquals(180, thumb.getHeight());
        int pixel = thumb.getPixel(160, 90);
        // JPEG is lossy, so the colour is checked against thresholds rather than the exact
        // rgb(220, 30, 40).
        assertTrue(Color.red(pixel) > 180 && Color.blue(pixel) < 90);
    }

    @Test
    public void projectionNeverPublishedShowsFailure() throws Exception {
        openMirroring(true);
        // granted, but the service never publishes a projection: the worker gives up after about 5 s
        shadowOf(main).receiveResult(play().intent, Activity.RESULT_OK, new Intent());
        // Polls up to 80 times 100 ms (8 s), longer than the worker's wait, and idles each round
        // so the toast posted to the main thread gets shown.
        for (int i = 0; i < 80 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(100);
            idle();
        }
        assertEquals("Failed to start media projection.", ShadowToast.getTextOfLatestToast());
        assertNull(capture("mScreenShot"));
    }

    @Test
    public void playDeniedStartsNothing() throws Exception {
        openMirroring(true);
        ShadowActivity.IntentForResult request = play();
        // A cancelled result arrives with no data intent.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        idle();

        assertNull(shadowOf(app).getNextStartedService());
        assertNull(MOPGlobal.mMediaProjection);
        assertStopped(WPSManager.STATUS.STATUS_STOP);
    }

    @Test
    public void stopFromControlAndFromReceiverAndOnClose() throws Exception {
        // Settings is opened and closed again: mirroring must not rely on it to hear the receiver
        startApp();
        WPSClientAdapter.getInstance(main).connect("127.0.0.1", "user");
        tap(R.id.home_function_container, PresenterManager.FRAGMENT_VITALI_SETTINGS);
        main.findViewById(R.id.action_bar_home).performClick();
        idle();
        tap(R.id.home_function_container, PresenterManager.FRAGMENT_SCREEN_MIRRORING);
        assertEquals(PresenterManager.FRAGMENT_SCREEN_MIRRORING, main.getCurrentFragmentID());

        grant(play());
        assertEquals(WPSManager.STATUS.STATUS_PLAY, status());
        // A tap while playing stops mirroring.
        playButton().performClick();
        // the stop runs on the fragment's worker thread, which then refreshes the control
        for (int i = 0; i < 100 && !playButton().getText().toString().equals(main.getString(R.string.STR_IDX_PLAY)); i++) {
            Thread.sleep(50);
            idle();
        }
        assertStopped(WPSManager.STATUS.STATUS_STOP);

        grant(play());
        assertTrue(SenderUtil.RECEIVER.videoOn);
        // The receiver's stop request goes through the listener registered with SenderUtil; the
        // connection stays, so the status becomes STOP rather than DISCONNECTED.
        SenderUtil.RECEIVER.requestStopPlay();
        idle();
        assertStopped(WPSManager.STATUS.STATUS_STOP);

        // the receiver closes the connection while mirroring
        grant(play());
        // close logs the sender out before calling onClose, so the receiver record is already
        // cleared when the app reacts.
        SenderUtil.RECEIVER.close();
        idle();
        assertStopped(WPSManager.STATUS.STATUS_DISCONNECTED);

        // Reconnecting after a close must allow a new grant and a new mirroring session.
        WPSClientAdapter.getInstance(main).connect("127.0.0.1", "user");
        grant(play());
        assertTrue(main.inScreenMirroring());
    }

    @Test
    public void noH264OrDisconnectedStartsNothing() throws Exception {
        // With no connection, the tap must neither ask for capture nor show a dialog.
        openMirroring(false);
        playButton().performClick();
        idle();
        assertFalse(asked());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(WPSManager.STATUS.STATUS_DISCONNECTED, status());

        WPSClientAdapter.getInstance(main).connect("127.0.0.1", "user");
        // The receiver now reports no H.264 decoding, so the tap must show the warning dialog
        // instead of asking for capture.
        SenderUtil.RECEIVER.property.bH264Decode = false;
        playButton().performClick();
        idle();
        AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(box.isShowing());
        assertEquals(main.getString(R.string.STR_IDX_CANT_SUPPORT_H264), shadowOf(box).getMessage().toString());
        assertFalse(asked());
        assertFalse(SenderUtil.RECEIVER.videoOn);
        assertEquals(WPSManager.STATUS.STATUS_STOP, status());
    }

    @Test
    public void leavingAppStopsServiceAndProjection() throws Exception {
        openMirroring(true);
        grant(play());

        // Destroying the activity must stop the service and the projection, and remove the virtual
        // display.
        mainController.pause().stop().destroy();
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(CaptureScreenService.class.getName(), stopped.getComponent().getClassName());
        assertEquals(1, projectionStops.get());
        assertEquals(1, displays());
        // Destroying the service is what must clear MOPGlobal.mMediaProjection.
        service.destroy();
        assertNull(MOPGlobal.mMediaProjection);
    }
}
