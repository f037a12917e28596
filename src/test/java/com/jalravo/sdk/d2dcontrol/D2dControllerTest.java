/*
 * Tests D2dController against the local D2DService, routed in Robolectric's shadow application,
 * with a proxy listener recording each callback as "name[args]". The service starts out of
 * service, so start yields a link-down report; connect then sets state 0 and clears both reports.
 * Callbacks are expected only after the main looper idles. The signal tests feed (rsrq, rsrp,
 * strength) triples and check which derived value reaches the air or the controller signal
 * callback.
 */
package com.jalravo.sdk.d2dcontrol;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.pinecone.telephony.D2DService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class D2dControllerTest {
    /**
     * Integer.MAX_VALUE, the value SignalStrength uses for an unavailable reading, passed wherever
     * a reading is absent.
     */
    private static final int INVALID = Integer.MAX_VALUE;
    private final List<String> calls = new ArrayList<>();
    private final D2DService service = new D2DService();
    private D2dController controller;

    private void start() {
        Application app = RuntimeEnvironment.getApplication();
        String pkg = "com.pinecone.telephony", cls = "com.pinecone.telephony.D2DService";
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setClassName(pkg, cls), new ComponentName(pkg, cls), service);
        controller = new D2dController(app, (D2dControlListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {D2dControlListener.class},
                (proxy, method, args) -> calls.add(method.getName() + Arrays.toString(args))));
        controller.start();
    }

    /** Starts the controller with the link up, the start-up reports cleared. */
    private void connect() throws Exception {
        start();
        assertCalls("onLinkConnectionChanged[false]");
        // 0 is ServiceState.STATE_IN_SERVICE.
        service.setServiceState(0);
        assertCalls("onLinkConnectionChanged[true]");
    }

    private void assertCalls(String... expected) {
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(expected), calls);
        calls.clear();
    }

    @Test
    public void reportsLinkStateAndStopUnregisters() throws Exception {
        start();
        assertCalls("onLinkConnectionChanged[false]");
        service.setServiceState(0);
        // The service reports synchronously, but nothing is recorded until the looper idles.
        assertEquals(0, calls.size()); // posted, not yet run
        assertCalls("onLinkConnectionChanged[true]");

        controller.stop();
        // State 1, out of service, reported after stop yields no callback, and exactly one service
        // connection has been unbound.
        service.setServiceState(1);
        assertCalls();
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void reportsSignals() throws Exception {
        connect();
        // Per the expectations, an INVALID rsrq routes the reading to onAirSignalChanged, and a
        // valid rsrq such as -10 routes it to onControllerSignalChanged. Here the larger of rsrp
        // -90 and the negated strength -85 is -85.
        service.reportSignalStrength(INVALID, -90, 85);
        assertCalls("onAirSignalChanged[-85]");
        service.reportSignalStrength(-10, -80, 99);
        assertCalls("onControllerSignalChanged[-80]");
    }

    @Test
    public void pairsAirUnit() throws Exception {
        connect();
        // In service, the service answers frequency negotiation with 0, which the test expects as
        // onPairAirDone[true].
        controller.requestPairAir();
        assertCalls("onPairAirDone[true]");
    }

    @Test
    public void mergesMasterAndSlaveReadings() throws Exception {
        // Every expectation fits max(rsrp, -strength), with an INVALID rsrp left out. For example,
        // rsrp -95 and strength 85 give max(-95, -85) = -85, and a strength-only reading is sent
        // by itself even after stronger ones.
        connect();
        service.reportSignalStrength(INVALID, INVALID, 85); // slave only, before any master
        assertCalls("onAirSignalChanged[-85]");
        service.reportSignalStrength(-10, INVALID, 95);
        assertCalls("onControllerSignalChanged[-95]");
        service.reportSignalStrength(INVALID, -90, 99); // master only, slave 99 ignored
        assertCalls("onAirSignalChanged[-90]");
        service.reportSignalStrength(INVALID, -80, 95); // master larger
        assertCalls("onAirSignalChanged[-80]");
        service.reportSignalStrength(INVALID, INVALID, 70); // slave only: the slave reading alone
        assertCalls("onAirSignalChanged[-70]");
        service.reportSignalStrength(INVALID, INVALID, 90); // slave only, weaker: no stale value
        assertCalls("onAirSignalChanged[-90]");
        service.reportSignalStrength(-10, -95, 85); // controller: slave larger
        assertCalls("onControllerSignalChanged[-85]");
        service.reportSignalStrength(-10, -60, 85); // controller: master larger
        assertCalls("onControllerSignalChanged[-60]");
        service.reportSignalStrength(-10, INVALID, 90);
        assertCalls("onControllerSignalChanged[-90]");
    }

    @Test
    public void readingsAreStoredButNotForwardedWhileLinkIsDown() throws Exception {
        start();
        assertCalls("onLinkConnectionChanged[false]");
        // While the link is down the reading is stored but not forwarded.
        service.reportSignalStrength(INVALID, -70, 99);
        assertCalls();
        // Both the link-up report and the stored -70 arrive together at the next idle.
        service.setServiceState(0);
        service.reportSignalStrength(INVALID, INVALID, 99); // no reading: the stored one is sent
        assertCalls("onLinkConnectionChanged[true]", "onAirSignalChanged[-70]");
    }

    @Test
    public void pairingFailsOutOfService() {
        start();
        assertCalls("onLinkConnectionChanged[false]");
        // Out of service, the service answers frequency negotiation with 1, expected as
        // onPairAirDone[false].
        controller.requestPairAir();
        assertCalls("onPairAirDone[false]");
    }
}
