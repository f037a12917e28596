/*
 * Stand-in for the D2D service that drives the device's radio, which this machine lacks. It keeps
 * the registered listeners, the service state and the last signal reading, and reports them the
 * way the radio's service does.
 */
package com.pinecone.telephony;

import android.os.RemoteException;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;

import com.android.internal.telephony.d2d.ID2DInfoListener;
import com.android.internal.telephony.d2d.ID2DService;

import java.util.ArrayList;
import java.util.List;

public class D2DService extends ID2DService.Stub {
    private final List<ID2DInfoListener> mListeners = new ArrayList<>();
    private int mState = ServiceState.STATE_OUT_OF_SERVICE;
    private SignalStrength mSignal = null;

    /** A reading as the device's framework delivers it: the three LTE values, unclamped. */
    public static class LteReading extends SignalStrength {
        private final int mRsrq;
        private final int mRsrp;
        private final int mStrength;

        public LteReading(int rsrq, int rsrp, int strength) {
            mRsrq = rsrq;
            mRsrp = rsrp;
            mStrength = strength;
        }

        @Override
        public int getLteRsrq() {
            return mRsrq;
        }

        @Override
        public int getLteRsrp() {
            return mRsrp;
        }

        @Override
        public int getLteSignalStrength() {
            return mStrength;
        }
    }

    @Override
    public void registerForD2dInfoChanged(ID2DInfoListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void unregisterCallback(ID2DInfoListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void requestGetD2dInfo() throws RemoteException {
        for (ID2DInfoListener l : mListeners) {
            l.onD2DServiceStatusChanged(serviceState());
            if (mSignal != null) {
                l.onD2DSignalStrengthChanged(mSignal);
            }
        }
    }

    @Override
    public void requestD2dFreqNegotiation() throws RemoteException {
        for (ID2DInfoListener l : mListeners) {
            l.onRequestFreqNegotiationDone(mState == ServiceState.STATE_IN_SERVICE ? 0 : 1);
        }
    }

    /** Device event: the link's service state changed. */
    public void setServiceState(int state) throws RemoteException {
        mState = state;
        for (ID2DInfoListener l : mListeners) {
            l.onD2DServiceStatusChanged(serviceState());
        }
    }

    /** Device event: the radio measured a new signal. */
    public void reportSignalStrength(int rsrq, int rsrp, int strength) throws RemoteException {
        mSignal = new LteReading(rsrq, rsrp, strength);
        for (ID2DInfoListener l : mListeners) {
            l.onD2DSignalStrengthChanged(mSignal);
        }
    }

    private ServiceState serviceState() {
        ServiceState ss = new ServiceState();
        ss.setState(mState);
        return ss;
    }
}
