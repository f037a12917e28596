/*
 * Bridges an app to a remote service reached by binding. start binds, and once the connection
 * arrives the binder is kept in mAirControlService and a callback stub is registered with it.
 * Command methods call the service directly and turn its integer reply into a RetValue. The
 * service separately reports through the stub's callbacks, whose integer codes become Result or
 * CaptureMode values. Each callback is reposted to the main looper before it reaches the
 * AirControlListener given to the constructor. Before connection, and after disconnect or stop,
 * every public method returns a not-ready or default value without touching the service.
 */
package com.jalravo.sdk.aircontrol;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.jalravo.aircontrol.IAirControlListener;
import com.jalravo.aircontrol.IAirControlService;

public class AirController {
    private final String TAG = "AirController";
    /**
     * Immediate reply of a command method. OK, NOT_READY, WAIT_PENDING, CAP_NOT_READY and
     * NO_FREE_MEM mirror service codes. REMOTE_ERROR means the binder call threw. UNKNOWN covers
     * an unmapped code or a request for the UNKNOWN capture mode.
     */
    public enum RetValue {
        OK,
        NOT_READY,
        WAIT_PENDING,
        CAP_NOT_READY,
        NO_FREE_MEM,
        REMOTE_ERROR,
        UNKNOWN
    }

    /**
     * Passed to the listener's ...Done callbacks. Only service codes 0, 3 and 4 have their own
     * value, so a code such as RES_WAIT_PENDING (2) arrives as UNKNOWN.
     */
    public enum Result {
        SUCCESS,
        FAIL,
        TIMEOUT,
        UNKNOWN
    }

    public enum CaptureMode {
        PHOTO,
        VIDEO,
        UNKNOWN
    }

    /**
     * Integer codes exchanged with the service. toRetValue and toResult each map a different
     * subset of these.
     */
    public final static int RES_SUCCESS = 0;
    public final static int RES_NOT_READY = 1;
    public final static int RES_WAIT_PENDING = 2;
    public final static int RES_FAIL = 3;
    public final static int RES_TIMEOUT = 4;
    public final static int RES_CAP_NOT_READY = 5;
    public final static int RES_NO_FREE_MEM = 6;

    /**
     * toInt returns UNKNOWN for a mode that has no code. The CAP_MODE_ values are the mode codes
     * sent to the service and received back from it.
     */
    public final static int UNKNOWN = -1;
    public final static int CAP_MODE_PHOTO = 1;
    public final static int CAP_MODE_VIDEO = 2;

    /**
     * Null until onServiceConnected runs, and null again after a disconnect or stop. Every public
     * method checks it first.
     */
    private AirControlListener mListener;
    private IAirControlService mAirControlService = null;
    private Context mContext;
    private Handler mHandler;

    public AirController(Context context, AirControlListener listener) {
        mListener = listener;
        mContext = context;
        // Bound to the main looper, so the Runnables posted by the callback stub run on the main
        // thread.
        mHandler = new Handler(mContext.getMainLooper());
    }

    /**
     * Binding is asynchronous: the service reference is set only when onServiceConnected fires
     * later. Calls made right after start therefore return NOT_READY or the default values.
     */
    public void start() {
        bindAirControlService();
    }

    /**
     * Must follow start, because unbindService is called even when no connection has arrived.
     */
    public void stop() {
        unbindAirControlService();
    }

    /**
     * Returns 0 both when not connected and when the call throws, so 0 alone does not show that a
     * count was read.
     */
    public int getUartCount() {
        if (mAirControlService == null) {
            return 0;
        }
        try {
            return mAirControlService.getUartCount();
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
        return 0;
    }

    /**
     * Uses the same 0 fallback as getUartCount, and id is passed through unchecked.
     */
    public int getUartBaudrate(int id) {
        if (mAirControlService == null) {
            return 0;
        }
        try {
            return mAirControlService.getUartBaudrate(id);
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
        return 0;
    }

    /**
     * -1 stands for both "not connected" and a failed call.
     */
    public int getVideoStreamId() {
        if (mAirControlService == null) {
            return -1;
        }
        try {
            return mAirControlService.getVideoStreamId();
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
        return -1;
    }

    /**
     * -1 when not connected or when the call throws.
     */
    public int getFreeSpace() {
        if (mAirControlService == null) {
            return -1;
        }
        try {
            return mAirControlService.getFreeSpace();
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
        return -1;
    }

    /**
     * Makes up to two remote calls, checking photo first and then video. If neither is set, or
     * either call throws, the result is UNKNOWN.
     */
    public CaptureMode getCaptureMode() {
        if (mAirControlService == null) {
            return CaptureMode.UNKNOWN;
        }
        try {
            if (mAirControlService.isPhotoCaptureMode()) {
                return CaptureMode.PHOTO;
            } else if (mAirControlService.isVideoCaptureMode()) {
                return CaptureMode.VIDEO;
            }
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
        return CaptureMode.UNKNOWN;
    }

    /**
     * An UNKNOWN mode is refused before any remote call, so this path never sends -1 to the
     * service. REMOTE_ERROR is reached only when the call throws.
     */
    public RetValue toggleCaptureMode(CaptureMode mode) {
        if (mAirControlService == null) {
            return RetValue.NOT_READY;
        }
        if (mode == CaptureMode.UNKNOWN) {
            return RetValue.UNKNOWN;
        }
        try {
            int ret = mAirControlService.toggleCameraMode(toInt(mode));
            return toRetValue(ret);
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
        return RetValue.REMOTE_ERROR;
    }

    /**
     * Follows the same pattern as the other commands: NOT_READY without a connection, REMOTE_ERROR
     * if the call throws, otherwise toRetValue of the reply. For example, a reply of 6 gives
     * NO_FREE_MEM.
     */
    public RetValue takePhoto() {
        if (mAirControlService == null) {
            return RetValue.NOT_READY;
        }
        try {
            int ret = mAirControlService.takePhoto();
            return toRetValue(ret);
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
        return RetValue.REMOTE_ERROR;
    }

    public RetValue startVideoRecording() {
        if (mAirControlService == null) {
            return RetValue.NOT_READY;
        }
        try {
            int ret = mAirControlService.startVideoRecording();
            return toRetValue(ret);
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
        return RetValue.REMOTE_ERROR;
    }

    public RetValue stopVideoRecording() {
        if (mAirControlService == null) {
            return RetValue.NOT_READY;
        }
        try {
            int ret = mAirControlService.stopVideoRecording();
            return toRetValue(ret);
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
        return RetValue.REMOTE_ERROR;
    }

    /**
     * id is forwarded unchecked, and the service's reply decides whether it is accepted.
     */
    public RetValue setVideoStreamId(int id) {
        if (mAirControlService == null) {
            return RetValue.NOT_READY;
        }
        try {
            int ret = mAirControlService.setVideoStreamId(id);
            return toRetValue(ret);
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
        return RetValue.REMOTE_ERROR;
    }

    public RetValue setUartBaudrate(int id, int baudrate) {
        if (mAirControlService == null) {
            return RetValue.NOT_READY;
        }
        try {
            int ret = mAirControlService.setUartBaudrate(id, baudrate);
            return toRetValue(ret);
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
        return RetValue.REMOTE_ERROR;
    }

    /**
     * Android delivers both connection callbacks on the main thread.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                IBinder service) {
            Log.v(TAG, "AirControlService connected");
            // asInterface wraps the binder for this interface, and from here on the command
            // methods reach the service.
            mAirControlService = IAirControlService.Stub.asInterface(service);
            try {
                // Registration comes before updateStatus. Separate try blocks keep a failure in
                // one call from skipping the other.
                mAirControlService.registerAirControlListener(mAirControlListener);
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
            try {
                mAirControlService.updateStatus();
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            Log.v(TAG, "AirControlService disconnected");
            // Only the reference is cleared and the listener gets no callback. Commands return
            // NOT_READY until a new connection registers the stub again.
            mAirControlService = null;
        }
    };

    // Service callbacks arrive on binder threads; each is forwarded to the listener on the main thread.
    private IAirControlListener mAirControlListener = new IAirControlListener.Stub() {

        // Codes 1, 2, 5 and 6 have no Result and become UNKNOWN, for example RES_CAP_NOT_READY
        // (5).
        private Result toResult(int r) {
            switch (r) {
                case RES_SUCCESS:
                    return Result.SUCCESS;

                case RES_FAIL:
                    return Result.FAIL;

                case RES_TIMEOUT:
                    return Result.TIMEOUT;

                default:
                    return Result.UNKNOWN;
            }
        }

        // Codes 1 and 2 map to PHOTO and VIDEO. Anything else, including -1, becomes UNKNOWN.
        private CaptureMode toCaptureMode(int mode) {
            switch(mode) {
                case CAP_MODE_PHOTO:
                    return CaptureMode.PHOTO;

                case CAP_MODE_VIDEO:
                    return CaptureMode.VIDEO;

                default:
                    return CaptureMode.UNKNOWN;
            }
        }

        @Override
        public void onCameraReady(final boolean ready) throws RemoteException {
            // Parameters are final so the posted Runnable can capture them. The binder call
            // returns once the post is queued, without waiting for the listener to run.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "onCameraReady:" + ready);
                    mListener.onCameraReady(ready);
                }
            });
        }

        @Override
        public void onCaptureReady(final boolean ready) throws RemoteException {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "onCaptureReady:" + ready);
                    mListener.onCaptureReady(ready);
                }
            });
        }

        @Override
        public void onToggleCaptureModeDone(final int result) throws RemoteException {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The raw code is logged before mapping, so an UNKNOWN Result can be traced
                    // back to the number the service sent.
                    Log.d(TAG, "onToggleCaptureModeDone:" + result);
                    mListener.onToggleCaptureModeDone(toResult(result));
                }
            });
        }

        @Override
        public void onUartReady(final boolean ready) throws RemoteException {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "onUartReady:" + ready);
                    mListener.onUartReady(ready);
                }
            });
        }

        @Override
        public void onTakePhotoDone(final int result) throws RemoteException {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "onTakePhotoDone:" + result);
                    mListener.onTakePhotoDone(toResult(result));
                }
            });
        }

        @Override
        public void onStartVideoRecordingDone(final int result) throws RemoteException {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "onStartVideoRecordingDone:" + result);
                    mListener.onStartVideoRecordingDone(toResult(result));
                }
            });
        }

        @Override
        public void onStopVideoRecordingDone(final int result) throws RemoteException {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "onStopVideoRecordingDone:" + result);
                    mListener.onStopVideoRecordingDone(toResult(result));
                }
            });
        }

        @Override
        public void onSetVideoStreamIdDone(final int result) throws RemoteException {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "onSetVideoStreamIdDone:" + result);
                    mListener.onSetVideoStreamIdDone(toResult(result));
                }
            });
        }

        @Override
        public void onVideoStreamIdChanged(final int id) throws RemoteException {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "onVideoStreamIdChanged:" + id);
                    mListener.onVideoStreamIdChanged(id);
                }
            });
        }

        @Override
        public void onSetUartBaudrateDone(final int result) throws RemoteException {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "onSetUartBaudrateDone:" + result);
                    mListener.onSetUartBaudrateDone(toResult(result));
                }
            });
        }

        @Override
        public void onVideoRecordingStatusChanged(final boolean inVideoRecording) throws RemoteException {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "onVideoRecordingStatusChanged:" + inVideoRecording);
                    mListener.onVideoRecordingStatusChanged(inVideoRecording);
                }
            });
        }

        // The mode arrives as an int and is converted with toCaptureMode only inside the Runnable,
        // on the main thread.
        @Override
        public void onCaptureModeChanged(final int mode) throws RemoteException {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "onCaptureModeChanged:" + mode);
                    mListener.onCaptureModeChanged(toCaptureMode(mode));
                }
            });
        }

        @Override
        public void onFreeSpaceChanged(final int freeMB) throws RemoteException {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "onFreeSpaceChanged:" + freeMB);
                    mListener.onFreeSpaceChanged(freeMB);
                }
            });
        }
    };

    /**
     * Targets the service by explicit package and class name, and BIND_AUTO_CREATE lets the system
     * create it if it is not running. The boolean returned by bindService is ignored, so a failed
     * bind shows only as the connection never arriving.
     */
    protected void bindAirControlService() {
        Log.d(TAG, "bindAirControlService");
        Intent toService = new Intent();
        toService.setClassName("com.jalravo.aircontrol",
                "com.jalravo.aircontrol.AirControlService");
        mContext.bindService(toService, mConnection, Context.BIND_AUTO_CREATE);
    }

    protected void unbindAirControlService() {
        Log.v(TAG, "unbindAirControlService");
        // Unregistering needs the binder, so it happens only while connected; unbindService runs
        // either way.
        if (mAirControlService != null) {
            try {
                mAirControlService.unregisterAirControlListener(mAirControlListener);
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
        }
        mContext.unbindService(mConnection);
        // Cleared here as well, because Android does not call onServiceDisconnected after an
        // explicit unbind.
        mAirControlService = null;
    }

    /**
     * Codes without a case, such as RES_FAIL (3) or RES_TIMEOUT (4), leave res at UNKNOWN. A reply
     * of 2, for example, gives WAIT_PENDING.
     */
    private RetValue toRetValue(int ret) {
        RetValue res = RetValue.UNKNOWN;
        switch (ret) {
            case RES_SUCCESS:
                res = RetValue.OK;
                break;

            case RES_NOT_READY:
                res = RetValue.NOT_READY;
                break;

            case RES_WAIT_PENDING:
                res = RetValue.WAIT_PENDING;
                break;

            case RES_CAP_NOT_READY:
                res = RetValue.CAP_NOT_READY;
                break;

            case RES_NO_FREE_MEM:
                res = RetValue.NO_FREE_MEM;
                break;
        }
        return res;
    }

    /**
     * UNKNOWN falls out of the switch and returns -1. toggleCaptureMode filters it out before
     * calling this.
     */
    private int toInt(CaptureMode mode) {
        switch(mode) {
            case PHOTO:
                return CAP_MODE_PHOTO;
            case VIDEO:
                return CAP_MODE_VIDEO;
        }
        return UNKNOWN;
    }
}
