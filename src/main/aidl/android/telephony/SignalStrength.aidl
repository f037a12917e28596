package android.telephony;

parcelable SignalStrength;
