package com.dalledor.qpos.reader.api;

import com.dalledor.qpos.sdk.BluetoothListener;

/**
 * Receives parsed reader results. Errors arrive through onError: -6 for a short or unparsable
 * response, -7 for bad arguments, -8 for an unknown card type, and 1 to 255 for a status code from
 * the device.
 */
public interface QPosCallback extends BluetoothListener {
    /**
     * 获取签到成功
     */
    void onSignIn();

    /**
     * 获取PSAM卡和设备唯一ID
     *
     * @param psamNo   PSAM卡号
     * @param deviceId 设备唯一标识
     */
    void onDeviceInfo(String psamNo, String deviceId);

    /**
     * 获取刷磁条卡数据
     *
     * @param secTrack 2磁道密文  16进制数据
     * @param trdTrack 3磁道密文  16进制数据
     * @param pan      卡号  16进制数据
     * @param expDate  卡有效期  16进制数据
     * @param seCode   服务代码  16进制数据
     * @param pin      PIN密文  16进制数据
     * @param random   随机数  16进制数据
     */
    void onMagCardData(String secTrack, String trdTrack, String pan, String expDate, String seCode, String pin, String random);

    /**
     * 获取刷IC卡数据
     *
     * @param equiSecTrack  等效二磁密文  16进制数据
     * @param pan           卡号   16进制数据
     * @param expDate       卡有效期   16进制数据
     * @param pin           PIN密文   16进制数据
     * @param fiedl55       55域数据   16进制数据
     * @param panSeqNo      IC序列号   16进制数据
     * @param random        随机数   16进制数据
     */
    void onIcCardData(String equiSecTrack, String pan, String expDate, String pin, String fiedl55, String panSeqNo, String random);
}
