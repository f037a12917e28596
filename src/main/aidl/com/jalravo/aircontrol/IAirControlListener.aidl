package com.jalravo.aircontrol;

/** Status and results the air control service reports to each registered client. */
interface IAirControlListener {
    void onCameraReady(boolean ready);
    void onCaptureReady(boolean ready);
    void onToggleCaptureModeDone(int result);
    void onUartReady(boolean ready);
    void onTakePhotoDone(int result);
    void onStartVideoRecordingDone(int result);
    void onStopVideoRecordingDone(int result);
    void onSetVideoStreamIdDone(int result);
    void onVideoStreamIdChanged(int id);
    void onSetUartBaudrateDone(int result);
    void onVideoRecordingStatusChanged(boolean inVideoRecording);
    void onCaptureModeChanged(int mode);
    void onFreeSpaceChanged(int freeMB);
}
