package com.newland.mtype.module.common.swiper;

/**
 * 读卡结果: the clear track data, tracks 2 and 3 enciphered under the track key, the service code
 * of a swiped stripe (null when the card was read by its chip), the card information (sequence
 * number) and the PIN block typed on the device.
 */
public class SwipeResult {

    private final TrackData trackData;
    private final byte[] track2;
    private final byte[] track3;
    private final String serviceCode;
    private final String cardInfo;
    private final byte[] pinBlock;

    public SwipeResult(TrackData trackData, byte[] track2, byte[] track3, String serviceCode,
                       String cardInfo, byte[] pinBlock) {
        this.trackData = trackData;
        this.track2 = track2;
        this.track3 = track3;
        this.serviceCode = serviceCode;
        this.cardInfo = cardInfo;
        this.pinBlock = pinBlock;
    }

    public TrackData getTrackData() {
        return trackData;
    }

    public byte[] getTrack2() {
        return track2;
    }

    public byte[] getTrack3() {
        return track3;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    public String getCardInfo() {
        return cardInfo;
    }

    public byte[] getPinBlock() {
        return pinBlock;
    }
}
