/*
 * Stand-in for the air control service that runs on the air unit's board, a device this machine
 * lacks. It keeps the camera, recording, video stream, free space and UART state in fields, answers
 * from them with AirController's RES_* and CAP_MODE_* codes, and reports to registered listeners.
 */
package com.jalravo.aircontrol;

import android.os.RemoteException;

import com.jalravo.sdk.aircontrol.AirController;

import java.util.ArrayList;
import java.util.List;

public class AirControlService extends IAirControlService.Stub {
    private final List<IAirControlListener> mListeners = new ArrayList<>();
    private int mCaptureMode = AirController.CAP_MODE_PHOTO;
    private boolean mRecording = false;
    private int mVideoStreamId = 0;
    private int mFreeSpace;
    private final int[] mBaudrates;

    public AirControlService(int freeMB, int... baudrates) {
        mFreeSpace = freeMB;
        mBaudrates = baudrates;
    }

    @Override
    public void registerAirControlListener(IAirControlListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void unregisterAirControlListener(IAirControlListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void updateStatus() throws RemoteException {
        for (IAirControlListener l : mListeners) {
            l.onCameraReady(true);
            l.onCaptureReady(true);
            l.onCaptureModeChanged(mCaptureMode);
            l.onVideoRecordingStatusChanged(mRecording);
            l.onVideoStreamIdChanged(mVideoStreamId);
            l.onFreeSpaceChanged(mFreeSpace);
            l.onUartReady(mBaudrates.length > 0);
        }
    }

    @Override
    public int getUartCount() throws RemoteException {
        return mBaudrates.length;
    }

    @Override
    public int getUartBaudrate(int id) throws RemoteException {
        return id >= 0 && id < mBaudrates.length ? mBaudrates[id] : 0;
    }

    @Override
    public int setUartBaudrate(int id, int baudrate) throws RemoteException {
        if (id < 0 || id >= mBaudrates.length) {
            return AirController.RES_FAIL;
        }
        mBaudrates[id] = baudrate;
        for (IAirControlListener l : mListeners) {
            l.onSetUartBaudrateDone(AirController.RES_SUCCESS);
        }
        return AirController.RES_SUCCESS;
    }

    @Override
    public int getVideoStreamId() throws RemoteException {
        return mVideoStreamId;
    }

    @Override
    public int setVideoStreamId(int id) throws RemoteException {
        mVideoStreamId = id;
        for (IAirControlListener l : mListeners) {
            l.onSetVideoStreamIdDone(AirController.RES_SUCCESS);
            l.onVideoStreamIdChanged(id);
        }
        return AirController.RES_SUCCESS;
    }

    @Override
    public int getFreeSpace() throws RemoteException {
        return mFreeSpace;
    }

    /** Device event: the air unit's storage changed. */
    public void setFreeSpace(int mb) throws RemoteException {
        mFreeSpace = mb;
        for (IAirControlListener l : mListeners) {
            l.onFreeSpaceChanged(mb);
        }
    }

    @Override
    public boolean isPhotoCaptureMode() throws RemoteException {
        return mCaptureMode == AirController.CAP_MODE_PHOTO;
    }

    @Override
    public boolean isVideoCaptureMode() {
        return mCaptureMode == AirController.CAP_MODE_VIDEO;
    }

    @Override
    public int toggleCameraMode(int mode) throws RemoteException {
        if (mRecording) {
            return AirController.RES_CAP_NOT_READY;
        }
        mCaptureMode = mode;
        for (IAirControlListener l : mListeners) {
            l.onToggleCaptureModeDone(AirController.RES_SUCCESS);
            l.onCaptureModeChanged(mode);
        }
        return AirController.RES_SUCCESS;
    }

    @Override
    public int takePhoto() throws RemoteException {
        int ret = checkCapture(AirController.CAP_MODE_PHOTO);
        if (ret == AirController.RES_SUCCESS) {
            for (IAirControlListener l : mListeners) {
                l.onTakePhotoDone(AirController.RES_SUCCESS);
            }
        }
        return ret;
    }

    @Override
    public int startVideoRecording() throws RemoteException {
        int ret = checkCapture(AirController.CAP_MODE_VIDEO);
        if (ret == AirController.RES_SUCCESS) {
            setRecording(true);
        }
        return ret;
    }

    @Override
    public int stopVideoRecording() throws RemoteException {
        if (!mRecording) {
            return AirController.RES_FAIL;
        }
        setRecording(false);
        return AirController.RES_SUCCESS;
    }

    private int checkCapture(int mode) {
        if (mCaptureMode != mode) {
            return AirController.RES_CAP_NOT_READY;
        }
        return mFreeSpace == 0 ? AirController.RES_NO_FREE_MEM : AirController.RES_SUCCESS;
    }

    private void setRecording(boolean recording) throws RemoteException {
        mRecording = recording;
        for (IAirControlListener l : mListeners) {
            if (recording) {
                l.onStartVideoRecordingDone(AirController.RES_SUCCESS);
            } else {
                l.onStopVideoRecordingDone(AirController.RES_SUCCESS);
            }
            l.onVideoRecordingStatusChanged(recording);
        }
    }
}
