package com.dalledor.qpos.dfh.api;

import com.dalledor.qpos.sdk.BluetoothListener;

public interface QPosListener extends BluetoothListener {
    /**
     * 获取设备信息
     *
     * @param psamId
     * @param deviceId
     */
    void onGetDeviceInfo(String psamId, String deviceId);

    /**
     * 签到
     */
    void onSignIn();

    /**
     * IC卡交易结果
     *
     * @param encTrack2
     * @param cardNumber
     * @param cardExpire
     * @param encPin
     * @param data55
     * @param icSerialNo
     * @param random
     */
    void onICTrade(String encTrack2, String cardNumber, String cardExpire, String encPin, String data55, String icSerialNo, String random);

    /**
     * 磁条卡交易结果
     *
     * @param encTrack2
     * @param encTrack3
     * @param cardNumber
     * @param cardExpire
     * @param serviceCode
     * @param encPin
     * @param random
     */
    void onMagTrade(String encTrack2, String encTrack3, String cardNumber, String cardExpire, String serviceCode, String encPin,
                    String random);

}
