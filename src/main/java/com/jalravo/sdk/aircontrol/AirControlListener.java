/*
 * Declares the callbacks AirController delivers on the main thread: readiness flags, the Result of
 * each requested photo, recording, mode, stream and baud-rate command, and pushed changes to
 * stream id, recording state, capture mode and free space.
 */
package com.jalravo.sdk.aircontrol;

public interface AirControlListener {
    public void onCameraReady(boolean ready);
    public void onCaptureReady(boolean ready);
    public void onToggleCaptureModeDone(AirController.Result result);
    public void onTakePhotoDone(AirController.Result result);
    public void onStartVideoRecordingDone(AirController.Result result);
    public void onStopVideoRecordingDone(AirController.Result result);
    public void onSetVideoStreamIdDone(AirController.Result result);
    public void onVideoStreamIdChanged(int id);
    public void onVideoRecordingStatusChanged(boolean inVideoRecording);
    public void onCaptureModeChanged(AirController.CaptureMode mode);
    public void onFreeSpaceChanged(int freeMB);
    public void onUartReady(boolean ready);
    public void onSetUartBaudrateDone(AirController.Result result);
}
