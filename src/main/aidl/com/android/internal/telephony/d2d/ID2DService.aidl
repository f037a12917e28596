package com.android.internal.telephony.d2d;

import com.android.internal.telephony.d2d.ID2DInfoListener;

/** The D2D radio service: reports link state and signal, and pairs the air unit. */
interface ID2DService {
    void registerForD2dInfoChanged(ID2DInfoListener listener);
    void unregisterCallback(ID2DInfoListener listener);
    void requestGetD2dInfo();
    void requestD2dFreqNegotiation();
}
