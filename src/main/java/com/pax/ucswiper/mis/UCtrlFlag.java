/*
 * Five public boolean flags that each start false and carry no behaviour of their own.
 */
package com.pax.ucswiper.mis;

public class UCtrlFlag {
    public boolean isEncTrackUnp;
    public boolean isPanMasked;
    public boolean isIcTrack2Enc;
    public boolean isField55Enc;
    public boolean isTrackDataEnc;
}
