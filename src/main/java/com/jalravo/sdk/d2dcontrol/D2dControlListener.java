/*
 * Interface through which the controller reports link, signal and pairing events.
 */
package com.jalravo.sdk.d2dcontrol;

public interface D2dControlListener {
    public void onLinkConnectionChanged(boolean connected);
    public void onAirSignalChanged(int signal);
    public void onControllerSignalChanged(int signal);
    public void onPairAirDone(boolean success);
}
