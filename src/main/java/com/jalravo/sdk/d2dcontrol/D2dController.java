/*
 * Binds to a remote D2D service, registers a Binder callback with it, and passes link state,
 * signal readings and pairing results to a D2dControlListener on the main thread. start binds
 * asynchronously. onServiceConnected then stores the service proxy, registers mD2DInfoListener and
 * asks the service for its info. stop unregisters and unbinds. Each signal report is sorted into
 * an air or a controller reading by whether its RSRQ is the INVALID sentinel, and readings go to
 * the listener only while the last service state was in service.
 */
package com.jalravo.sdk.d2dcontrol;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.util.Log;

import com.android.internal.telephony.d2d.ID2DInfoListener;
import com.android.internal.telephony.d2d.ID2DService;

import java.lang.reflect.Method;

public class D2dController  {
    private static final String TAG = "D2dController";
    private Context mContext = null;
    /**
     * Sentinel for "no reading". Every RSRP field starts at it, and values read from
     * SignalStrength are compared against it.
     */
    private static final int INVALID = Integer.MAX_VALUE;
    private D2dControlListener mListener = null;
    /**
     * Controller-side readings: master comes from RSRP, slave from the negated LTE signal
     * strength; mReportControllerRsrp is the value handed to the listener.
     */
    private int   mControllerMasterRsrp = INVALID;
    private int   mControllerSlaveRsrp = INVALID;

    /**
     * Values passed to the listener; they stay INVALID until a report carries a usable reading.
     */
    private int   mReportAirRsrp = INVALID;
    private int   mReportControllerRsrp = INVALID;

    private int   mAirMasterRsrp = INVALID;
    private int   mAirSlaveRsrp = INVALID;
    private Handler mHandler;
    /**
     * Written by the service-state callback and read by the signal callback to decide whether to
     * forward readings.
     */
    private boolean mD2DLinkConnected = false;
    public D2dController(Context context, D2dControlListener listener){
        mListener = listener;
        mContext = context;
        // Uses the main looper so every listener call runs on the main thread rather than on the
        // Binder thread that delivers ID2DInfoListener callbacks.
        mHandler = new Handler(context.getMainLooper());
    }
    /**
     * Returns before any connection exists; mD2DService is set later in onServiceConnected.
     */
    public void start() {
        bindToD2DService();
    }
    public void stop() {
        unbindToD2DService();
    }
    /**
     * The result arrives later through onRequestFreqNegotiationDone. Call this only after the
     * service has connected, because it uses mD2DService directly. A RemoteException reports
     * failure to the listener at once.
     */
    public void requestPairAir() {
        try {
            mD2DService.requestD2dFreqNegotiation();
        } catch (RemoteException err) {
            err.printStackTrace();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onPairAirDone(false);
                }
            });
        }
    }

    /**
     * Callback registered with the service. Only service state, signal strength and
     * frequency-negotiation results are acted on; every other callback is empty.
     */
    private ID2DInfoListener mD2DInfoListener = new ID2DInfoListener.Stub() {
        @Override
        public void onD2DServiceStatusChanged(ServiceState ss) throws android.os.RemoteException {
            Log.v(TAG, "onD2DServiceStatusChanged: service state = " + ss);
            // In service counts as connected; any other state reports the link as down.
            int state = ss.getState();
            if (ServiceState.STATE_IN_SERVICE == state) {
                mD2DLinkConnected = true;
            } else {
                mD2DLinkConnected = false;
            }
            // The Runnable reads mD2DLinkConnected when it runs, not when it is posted. If the
            // state changes again before it runs, both posts report the newer value.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onLinkConnectionChanged(mD2DLinkConnected);
                }
            });
            
        }

        @Override
        public void onD2DFrequencyListReceived() throws android.os.RemoteException {

        }

        @Override
        public void onD2DSignalStrengthChanged(SignalStrength ss) throws android.os.RemoteException {
            // The getters are looked up by name through reflection. A missing method or a
            // non-Integer result throws and is caught below. All three reads come before any field
            // is written, so a failed read leaves the stored readings unchanged.
            try {
                Method method = ss.getClass().getMethod("getLteRsrq");
                int rsrq = (Integer) method.invoke(ss);

                method = ss.getClass().getMethod("getLteRsrp");
                int rsrp = (Integer) method.invoke(ss);

                method = ss.getClass().getMethod("getLteSignalStrength");
                int signalstrength = (Integer) method.invoke(ss);

                // An RSRQ equal to INVALID marks the report as air-side; any other RSRQ routes it
                // to the controller side.
                if (rsrq == INVALID) {
                    // A master reading replaces the reported value outright, so the slave
                    // comparison below starts from the current master.
                    if (rsrp != INVALID) {
                        mAirMasterRsrp = rsrp;
                        mReportAirRsrp = mAirMasterRsrp;
                    }
                    // Slave strength arrives as a positive magnitude and is negated to dBm, e.g.
                    // 85 becomes -85; the larger of the two (e.g. max(-90, -85) = -85) is
                    // reported, or the slave alone when this report has no master reading.
                    if (signalstrength != 99) { //99 = invalid
                        mAirSlaveRsrp = -1 * signalstrength;//slave
                        mReportAirRsrp = rsrp == INVALID ? mAirSlaveRsrp : Math.max(mReportAirRsrp, mAirSlaveRsrp);
                    }
                    Log.d(TAG, "onD2DSignalStrengthChanged: air:" + mAirMasterRsrp + " " + mAirSlaveRsrp);
                    // Readings are stored even while the link is down; only forwarding is skipped.
                    if (mD2DLinkConnected) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Reads the field at run time, so a later report processed before
                                // this runs can change the delivered value.
                                mListener.onAirSignalChanged(mReportAirRsrp);
                            }
                        });
                    }
                } else {
                    // Same rules as the air branch. For example, rsrp -95 and signalstrength 88
                    // store a slave of -88 and report max(-95, -88) = -88.
                    if (rsrp != INVALID) {
                        mControllerMasterRsrp = rsrp;
                        mReportControllerRsrp = mControllerMasterRsrp;
                    }
                    if (signalstrength != 99) { //99 = invalid
                        mControllerSlaveRsrp = -1 * signalstrength;//slave
                        mReportControllerRsrp = rsrp == INVALID ? mControllerSlaveRsrp : Math.max(mReportControllerRsrp, mControllerSlaveRsrp);
                    }

                    Log.d(TAG, "onD2DSignalStrengthChanged: controller:" + mControllerMasterRsrp + " " + mControllerSlaveRsrp);
                    if (mD2DLinkConnected) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mListener.onControllerSignalChanged(mReportControllerRsrp);
                            }
                        });
                    }
                }
            } catch (Exception e) {
                // The report is dropped and the listener receives nothing for it.
                e.printStackTrace();
            }
        }

        @Override
        public void onD2DULSpeedChanged(int ul_bw, int ul_bit_rate) throws android.os.RemoteException {

        }

        @Override
        public void onD2DSnrGcsChanged(int snr_master, int snr_slave) throws android.os.RemoteException {

        }

        @Override
        public void onD2DSnrUavChanged(int snr_master, int snr_slave) throws android.os.RemoteException {

        }

        @Override
        public void onD2DAgcGcsChanged(int agc_master, int agc_slave) throws android.os.RemoteException {

        }

        @Override
        public void onD2DAgcUavChanged(int agc_master, int agc_slave) throws android.os.RemoteException {

        }

        @Override
        public void onD2DInterferenceListReceived() throws android.os.RemoteException {

        }

        @Override
        public void onD2DRadioPowerChanged(boolean is_power_on) throws android.os.RemoteException {

        }

        @Override
        public void onRequestFreqNegotiationDone(int errorCode) throws android.os.RemoteException {
            Log.d(TAG, "Pair is done " + errorCode);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // An errorCode of 0 counts as success; any other value reports failure.
                    mListener.onPairAirDone(errorCode == 0);
                }
            });

        }

        @Override
        public void onRequestFreqResetDone(int errorCode) throws android.os.RemoteException {

        }

        @Override
        public void onRequestFreqHopCtrlDone(int errorCode) throws android.os.RemoteException {

        }

        @Override
        public void onRequestGetFreqHopStateDone(int dl_hop_enabled, int ul_hop_enabled, int errorCode) throws android.os.RemoteException {

        }

        @Override
        public void onRequestGetDlFrequencyPointDone(int dl_frequency_point, int errorCode) throws android.os.RemoteException {

        }

        @Override
        public void onRequestSendCtrlCmdDone(int errorCode) throws android.os.RemoteException {

        }

        @Override
        public void onRequestConfigBandwidthDone(int errorCode) throws android.os.RemoteException {

        }
    };

    private ID2DService mD2DService = null;


    /**
     * Receives the callbacks for the bindService call in bindToD2DService.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.v(TAG, "D2DService connected");
            mD2DService = ID2DService.Stub.asInterface(service);
            try {
                // Registering first lets any callbacks the service makes in response to
                // requestGetD2dInfo below reach mD2DInfoListener.
                mD2DService.registerForD2dInfoChanged(mD2DInfoListener);
            } catch (android.os.RemoteException err) {
                err.printStackTrace();
            }

            //get common info
            try {
                mD2DService.requestGetD2dInfo();
            } catch (android.os.RemoteException err) {
                err.printStackTrace();
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            Log.v(TAG, "D2DService disconnected");
            // Clearing the proxy lets bindToD2DService bind again. The listener is not told that
            // the link dropped.
            mD2DService = null;
        }
    };

    protected void bindToD2DService() {
        Log.v(TAG, "bindToD2DService");
        // mD2DService is set only after the connection completes, so a second start before then
        // issues another bindService.
        if (mD2DService != null) {
            Log.v(TAG, "Already bindToD2DService");
            return;
        }
        Intent toService = new Intent();
        // Targets an explicit component by package and class name. The boolean result of
        // bindService is not checked.
        toService.setClassName("com.pinecone.telephony", "com.pinecone.telephony.D2DService");
        mContext.bindService(toService, mConnection, Context.BIND_AUTO_CREATE);
    }

    protected void unbindToD2DService() {
        Log.v(TAG, "unbindToD2DService");
        // Unregistering happens only while a proxy is held, but unbindService below runs either
        // way. The second catch also covers failures other than RemoteException.
        if (mD2DService != null) {
            try {
                mD2DService.unregisterCallback(mD2DInfoListener);
            } catch (android.os.RemoteException err) {
                err.printStackTrace();
            } catch (Exception err) {
                err.printStackTrace();
            }
        }
        mContext.unbindService(mConnection);
        // Cleared here because Android does not call onServiceDisconnected for an explicit unbind.
        mD2DService = null;
    }
}
