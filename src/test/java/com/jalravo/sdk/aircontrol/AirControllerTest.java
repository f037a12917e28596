/*
 * Tests AirController against a subclass of the local AirControlService that can be made to throw
 * RemoteException from its getters and requests, and that keeps the listener registered with it.
 * create routes the service's component name to that object in Robolectric's shadow application,
 * then builds a controller whose proxy listener records each callback as "name[args]". connect
 * starts the controller and discards the start-up reports. Callbacks are expected only after the
 * main looper idles, so assertCalls idles, compares the recorded list and clears it. The tests
 * cover start-up reports, reads, each request, the NOT_READY and REMOTE_ERROR fallbacks, and how
 * raw service codes map to RetValue and CaptureMode.
 */
package com.jalravo.sdk.aircontrol;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.RemoteException;

import com.jalravo.aircontrol.AirControlService;
import com.jalravo.aircontrol.IAirControlListener;
import com.jalravo.sdk.aircontrol.AirController.CaptureMode;
import com.jalravo.sdk.aircontrol.AirController.RetValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AirControllerTest {
    /**
     * One entry per listener callback in arrival order, such as "onFreeSpaceChanged[50]". connect
     * and assertCalls clear it.
     */
    private final List<String> calls = new ArrayList<>();
    private final AirControllerTestService service = new AirControllerTestService();
    private AirController controller;

    /** The stand-in, able to throw as a dead binder does and to hand out the registered listener. */
    private static class AirControllerTestService extends AirControlService {
        /**
         * When set, every overridden getter and request throws through check(). Registration is
         * not checked.
         */
        boolean dead;
        /**
         * The last listener the controller registered, so a test can push raw codes to it without
         * going through the service.
         */
        IAirControlListener listener;

        AirControllerTestService() {
            // 100 MB free and two UARTs at 115200 and 9600; readsState and setsUartBaudrate assert
            // these numbers.
            super(100, 115200, 9600);
        }

        private void check() throws RemoteException {
            if (dead) throw new RemoteException();
        }

        /**
         * Stores the listener before delegating, so the service still reports to it as usual.
         */
        @Override public void registerAirControlListener(IAirControlListener l) { listener = l; super.registerAirControlListener(l); }
        @Override public int getUartCount() throws RemoteException { check(); return super.getUartCount(); }
        @Override public int getUartBaudrate(int id) throws RemoteException { check(); return super.getUartBaudrate(id); }
        @Override public int getVideoStreamId() throws RemoteException { check(); return super.getVideoStreamId(); }
        @Override public int getFreeSpace() throws RemoteException { check(); return super.getFreeSpace(); }
        @Override public boolean isPhotoCaptureMode() throws RemoteException { check(); return super.isPhotoCaptureMode(); }
        @Override public int toggleCameraMode(int mode) throws RemoteException { check(); return super.toggleCameraMode(mode); }
        @Override public int takePhoto() throws RemoteException { check(); return super.takePhoto(); }
        @Override public int startVideoRecording() throws RemoteException { check(); return super.startVideoRecording(); }
        @Override public int stopVideoRecording() throws RemoteException { check(); return super.stopVideoRecording(); }
        @Override public int setVideoStreamId(int id) throws RemoteException { check(); return super.setVideoStreamId(id); }
        @Override public int setUartBaudrate(int id, int baud) throws RemoteException { check(); return super.setUartBaudrate(id, baud); }
    }

    /**
     * The routing is set before the controller is built, so its bind for this component gets the
     * local service object.
     */
    private AirController create() {
        Application app = RuntimeEnvironment.getApplication();
        String pkg = "com.jalravo.aircontrol", cls = "com.jalravo.aircontrol.AirControlService";
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setClassName(pkg, cls), new ComponentName(pkg, cls), service);
        controller = new AirController(app, (AirControlListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {AirControlListener.class},
                (proxy, method, args) -> calls.add(method.getName() + Arrays.toString(args))));
        return controller;
    }

    /**
     * Idles once so the start-up reports arrive, then drops them, leaving calls empty for the
     * test's own checks.
     */
    private void connect() {
        create().start();
        idle();
        calls.clear();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Called with no arguments, it asserts that nothing was posted.
     */
    private void assertCalls(String... expected) {
        idle();
        assertEquals(Arrays.asList(expected), calls);
        calls.clear();
    }

    @Test
    public void startReportsStatusOnMainThreadAndStopUnregisters() throws Exception {
        create().start();
        // These match the order of the service's updateStatus. The mode is PHOTO because the
        // service starts in photo mode, and UART ready is true because it has two baud rates.
        assertCalls("onCameraReady[true]", "onCaptureReady[true]", "onCaptureModeChanged[PHOTO]",
                "onVideoRecordingStatusChanged[false]", "onVideoStreamIdChanged[0]",
                "onFreeSpaceChanged[100]", "onUartReady[true]");

        service.setFreeSpace(50);
        // The service calls the listener synchronously, yet nothing is recorded until the looper
        // idles, so the controller's callbacks reach the test only by being posted.
        assertEquals(0, calls.size()); // posted, not yet run
        assertCalls("onFreeSpaceChanged[50]");

        // After stop, the service update produces no callback, and getFreeSpace falls back to -1
        // as it does before start.
        controller.stop();
        service.setFreeSpace(40);
        assertCalls();
        assertEquals(-1, controller.getFreeSpace());
    }

    @Test
    public void readsState() {
        connect();
        assertEquals(CaptureMode.PHOTO, controller.getCaptureMode());
        assertEquals(100, controller.getFreeSpace());
        assertEquals(0, controller.getVideoStreamId());
    }

    @Test
    public void togglesCaptureMode() {
        connect();
        assertEquals(RetValue.OK, controller.toggleCaptureMode(CaptureMode.VIDEO));
        // The service sends the done report before the changed report, and the controller then
        // reads back VIDEO.
        assertCalls("onToggleCaptureModeDone[SUCCESS]", "onCaptureModeChanged[VIDEO]");
        assertEquals(CaptureMode.VIDEO, controller.getCaptureMode());
    }

    @Test
    public void takesPhoto() {
        connect();
        assertEquals(RetValue.OK, controller.takePhoto());
        assertCalls("onTakePhotoDone[SUCCESS]");
    }

    @Test
    public void recordsVideo() {
        connect();
        // The service starts recording only in video mode, so the test switches modes first, then
        // idles and clears the toggle's callbacks.
        controller.toggleCaptureMode(CaptureMode.VIDEO);
        idle();
        calls.clear();
        assertEquals(RetValue.OK, controller.startVideoRecording());
        assertCalls("onStartVideoRecordingDone[SUCCESS]", "onVideoRecordingStatusChanged[true]");
        assertEquals(RetValue.OK, controller.stopVideoRecording());
        assertCalls("onStopVideoRecordingDone[SUCCESS]", "onVideoRecordingStatusChanged[false]");
    }

    @Test
    public void setsVideoStream() {
        connect();
        assertEquals(RetValue.OK, controller.setVideoStreamId(3));
        assertCalls("onSetVideoStreamIdDone[SUCCESS]", "onVideoStreamIdChanged[3]");
        assertEquals(3, controller.getVideoStreamId());
    }

    @Test
    public void setsUartBaudrate() {
        connect();
        // Two configured baud rates give a count of 2, and UART 1 reads 9600 before the change.
        assertEquals(2, controller.getUartCount());
        assertEquals(9600, controller.getUartBaudrate(1));
        assertEquals(RetValue.OK, controller.setUartBaudrate(1, 57600));
        assertCalls("onSetUartBaudrateDone[SUCCESS]");
        assertEquals(57600, controller.getUartBaudrate(1));
    }

    @Test
    public void everyCallIsNotReadyBeforeStart() {
        // Created but never started: reads give 0, 0, -1, -1 and UNKNOWN, and every request gives
        // NOT_READY.
        create();
        assertEquals(0, controller.getUartCount());
        assertEquals(0, controller.getUartBaudrate(0));
        assertEquals(-1, controller.getVideoStreamId());
        assertEquals(-1, controller.getFreeSpace());
        assertEquals(CaptureMode.UNKNOWN, controller.getCaptureMode());
        assertEquals(RetValue.NOT_READY, controller.toggleCaptureMode(CaptureMode.VIDEO));
        assertEquals(RetValue.NOT_READY, controller.takePhoto());
        assertEquals(RetValue.NOT_READY, controller.startVideoRecording());
        assertEquals(RetValue.NOT_READY, controller.stopVideoRecording());
        assertEquals(RetValue.NOT_READY, controller.setVideoStreamId(1));
        assertEquals(RetValue.NOT_READY, controller.setUartBaudrate(0, 9600));
    }

    @Test
    public void unknownModeNeverReachesService() {
        connect();
        // No callback follows and the mode stays PHOTO, which shows an UNKNOWN request returns
        // UNKNOWN without reaching the service.
        assertEquals(RetValue.UNKNOWN, controller.toggleCaptureMode(CaptureMode.UNKNOWN));
        assertCalls();
        assertEquals(CaptureMode.PHOTO, controller.getCaptureMode());
    }

    @Test
    public void remoteFailuresGiveRemoteErrorAndFallbackValues() {
        connect();
        // Once connected, every service call throws. Reads then fall back to the same values as
        // before start, and requests return REMOTE_ERROR.
        service.dead = true;
        assertEquals(0, controller.getUartCount());
        assertEquals(0, controller.getUartBaudrate(0));
        assertEquals(-1, controller.getVideoStreamId());
        assertEquals(-1, controller.getFreeSpace());
        assertEquals(CaptureMode.UNKNOWN, controller.getCaptureMode());
        assertEquals(RetValue.REMOTE_ERROR, controller.toggleCaptureMode(CaptureMode.VIDEO));
        assertEquals(RetValue.REMOTE_ERROR, controller.takePhoto());
        assertEquals(RetValue.REMOTE_ERROR, controller.startVideoRecording());
        assertEquals(RetValue.REMOTE_ERROR, controller.stopVideoRecording());
        assertEquals(RetValue.REMOTE_ERROR, controller.setVideoStreamId(1));
        assertEquals(RetValue.REMOTE_ERROR, controller.setUartBaudrate(0, 9600));
    }

    @Test
    public void requestCodesAreMapped() throws Exception {
        connect();
        // Traced through the service: starting a recording in PHOTO mode gives RES_CAP_NOT_READY,
        // mapped to CAP_NOT_READY. Stopping when not recording, and UART 7 of only two, both give
        // RES_FAIL, mapped to UNKNOWN. Zero free space makes takePhoto give RES_NO_FREE_MEM,
        // mapped to NO_FREE_MEM.
        assertEquals(RetValue.CAP_NOT_READY, controller.startVideoRecording());
        assertEquals(RetValue.UNKNOWN, controller.stopVideoRecording()); // RES_FAIL
        assertEquals(RetValue.UNKNOWN, controller.setUartBaudrate(7, 9600)); // RES_FAIL
        service.setFreeSpace(0);
        assertEquals(RetValue.NO_FREE_MEM, controller.takePhoto());
    }

    @Test
    public void resultAndModeCodesAreMapped() throws Exception {
        connect();
        // Raw codes go straight to the registered listener. RES_FAIL maps to FAIL, RES_TIMEOUT to
        // TIMEOUT, RES_NOT_READY to UNKNOWN, and an UNKNOWN mode code to CaptureMode UNKNOWN.
        service.listener.onTakePhotoDone(AirController.RES_FAIL);
        service.listener.onTakePhotoDone(AirController.RES_TIMEOUT);
        service.listener.onTakePhotoDone(AirController.RES_NOT_READY);
        service.listener.onCaptureModeChanged(AirController.UNKNOWN);
        assertCalls("onTakePhotoDone[FAIL]", "onTakePhotoDone[TIMEOUT]", "onTakePhotoDone[UNKNOWN]",
                "onCaptureModeChanged[UNKNOWN]");
    }
}
