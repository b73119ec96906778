/*
 * Drives a card reader over the inherited Bluetooth client as one shared instance. The public
 * request methods build command frames with PacketCodec and send them. Each reply frame arrives in
 * dataListener2, which checks status and length, cuts out the payload and passes it to
 * dispatchCommand. dispatchCommand picks a handler by the two command-code bytes, and the handler
 * reports through the QPosCallback given to setCallback. That callback therefore has to be set
 * before requests go out. close drops both the shared instance and the callback, so a later
 * getInstance builds a fresh reader.
 */
package com.dalledor.qpos.reader.api;

import android.content.Context;

import lib.util.codec.hex.ByteConverter;
import com.dalledor.qpos.sdk.BluetoothClient;
import com.dalledor.qpos.sdk.DataListener;
import com.dalledor.qpos.sdk.util.HexUtils;
import com.dalledor.qpos.sdk.util.PacketCodec;

public class CardReaderApi extends BluetoothClient {
    private static CardReaderApi instance;
    private QPosCallback callback;
    /**
     * Reads each incoming frame as follows: command code in bytes 4-5, status in byte 6, a
     * two-byte payload length in bytes 7-8, and the payload from byte 9. A frame too short for
     * these fields, or whose declared length runs past its end, gives onError(-6). A nonzero
     * status is passed on as an unsigned value from 0 to 255.
     */
    private DataListener dataListener2 = new DataListener() {
        @Override
        public void onData(byte[] data) {
            if (data == null || data.length < 7) {
                callback.onError(-6);
                return;
            }
            byte status = data[6];//返回码
            if (status == 0x00) {
                if (data.length < 9) {
                    callback.onError(-6);
                    return;
                }
                byte[] lenbt = new byte[2];
                System.arraycopy(data, 7, lenbt, 0, lenbt.length);
                int respLen = ByteConverter.bytesToInt(lenbt);
                // Example: a 20-byte frame leaves 11 bytes after the header, so respLen 11 is
                // accepted and 12 is rejected. Bytes after the payload are ignored.
                if (respLen < 0 || respLen > data.length - 9) {
                    callback.onError(-6);
                    return;
                }
                byte[] resp = new byte[respLen];
                System.arraycopy(data, 9, resp, 0, resp.length);
                byte[] cmd = new byte[2];
                System.arraycopy(data, 4, cmd, 0, 2);
                CardReaderApi.this.dispatchCommand(cmd, resp);
            } else {
                callback.onError(status & 0xFF);
            }
        }
    };

    private CardReaderApi(Context context) {
        super(context);
        setDataListener(dataListener2);
    }

    /**
     * Creates the instance on the first call only. Later calls ignore their context until close
     * clears it.
     */
    public static CardReaderApi getInstance(Context context) {
        if (instance == null)
            instance = new CardReaderApi(context);
        return instance;
    }

    /**
     * Both bytes must match a CommandCodes entry, and a code matching none is dropped with no
     * callback. The catch turns index errors from a short or malformed payload into onError(-6).
     */
    private void dispatchCommand(byte[] cmd, byte[] resp) {
        try {
            if (cmd[0] == CommandCodes.deviceInfoCode[0] && cmd[1] == CommandCodes.deviceInfoCode[1]) {
                handleDeviceInfo(resp);
            } else if (cmd[0] == CommandCodes.signInCode[0] && cmd[1] == CommandCodes.signInCode[1]) {
                handleSignInSuccess();
            } else if (cmd[0] == CommandCodes.cardDataCode[0] && cmd[1] == CommandCodes.cardDataCode[1]) {
                handleCardData(resp);
            } else if (cmd[0] == CommandCodes.reservedCode[0] && cmd[1] == CommandCodes.reservedCode[1]) {
                handleReserved();
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError(-6);
        }
    }

    /**
     * The payload must hold at least 18 bytes: an 8-byte PSAM number followed by a 10-byte device
     * id.
     */
    private void handleDeviceInfo(byte[] resp) {
        byte[] psamNumber = new byte[8];
        byte[] deviceId = new byte[10];
        System.arraycopy(resp, 0, psamNumber, 0, psamNumber.length);
        System.arraycopy(resp, 8, deviceId, 0, deviceId.length);
        QPosLog.logDebug("psamId = " + ByteConverter.bytesToHex(psamNumber));
        QPosLog.logDebug("deviceId = " + ByteConverter.bytesToHex(deviceId));
        callback.onDeviceInfo(ByteConverter.bytesToHex(psamNumber), ByteConverter.bytesToHex(deviceId));
    }

    /**
     * Walks the payload with one cursor in this order. Track-2 ciphertext, track-3 ciphertext,
     * track data and card number each come after a one-byte length read as 0-255. Next comes an
     * 8-byte PIN block, then length-prefixed field-55 data and TLV block, then 8 random bytes.
     * Example: a payload starting 02 AA BB 01 CC gives secTracks AA BB and trdTracks CC, and the
     * track-data length is read at 5.
     */
    private void handleCardData(byte[] resp) {
        int index = 0;
        int secLen = resp[index] & 0x00FF;//获取2磁道密文长度
        byte[] secTracks = new byte[secLen];
        System.arraycopy(resp, ++index, secTracks, 0, secTracks.length);
        index += secTracks.length;
        int trdLen = resp[index] & 0x00FF;//获取3磁道密文长度
        byte[] trdTracks = new byte[trdLen];
        System.arraycopy(resp, ++index, trdTracks, 0, trdTracks.length);
        index += trdTracks.length;
        int temLen = resp[index] & 0x00FF;//获取磁道数据长度
        byte[] trackData = new byte[temLen];
        System.arraycopy(resp, ++index, trackData, 0, trackData.length);
        index += trackData.length;
        int panLen = resp[index] & 0x00FF;//获取卡号长度
        byte[] panBytes = new byte[panLen];
        System.arraycopy(resp, ++index, panBytes, 0, panBytes.length);
        index += panBytes.length;
        byte[] pinCode = new byte[8];
        System.arraycopy(resp, index, pinCode, 0, pinCode.length);
        index += pinCode.length;
        int fieldLen = resp[index] & 0x00FF;//获取55域数据长度
        byte[] field = new byte[fieldLen];
        System.arraycopy(resp, ++index, field, 0, field.length);
        index += field.length;
        int tlvLen = resp[index] & 0x00FF;//获取TLV块长度
        byte[] tlvData = new byte[tlvLen];
        System.arraycopy(resp, ++index, tlvData, 0, tlvData.length);
        //获取随机数
        byte[] random = new byte[8];
        // index still points at the TLV block's first byte, so the random bytes are taken right
        // after it by adding tlvData.length.
        System.arraycopy(resp, index + tlvData.length, random, 0, random.length);

        String panStr = new String(trackData);
        // Non-empty track data selects the magnetic-stripe result: its first 6 characters are the
        // expiry date and the 7th is the service code. Fewer than 7 characters makes substring
        // throw, which is reported as onError(-6). Empty track data selects the IC-card result,
        // read from the TLV block.
        if (trackData.length > 0) {
            String expDate = panStr.substring(0, 6);
            String seCode = panStr.substring(6, 7);
            QPosLog.logDebug("2磁道密文数据 = " + ByteConverter.bytesToHex(secTracks));
            QPosLog.logDebug("3磁道密文数据 = " + ByteConverter.bytesToHex(trdTracks));
            QPosLog.logDebug("卡号 = " + new String(panBytes));
            QPosLog.logDebug("卡有效期 = " + expDate);
            QPosLog.logDebug("服务代码 = " + seCode);
            QPosLog.logDebug("PIN密文 = " + ByteConverter.bytesToHex(pinCode));
            QPosLog.logDebug("随机数 = " + ByteConverter.bytesToHex(random));
            callback.onMagCardData(ByteConverter.bytesToHex(secTracks), ByteConverter.bytesToHex(trdTracks), new String(panBytes), expDate, seCode, ByteConverter.bytesToHex(pinCode), ByteConverter.bytesToHex(random));
        } else {
            // Each element is read as a length byte plus its value. One byte is skipped before the
            // first length and two before each later one. Example: with equiLen 3 the value sits
            // at 2-4, index2 becomes 2+3+2 = 7, and the expiry length is read at 7, skipping bytes
            // 5 and 6.
            int index2 = 1;
            int equiLen = tlvData[index2] & 0x00FF;//获取等效二磁直接长度
            byte[] equiSecTrack = new byte[equiLen];
            System.arraycopy(tlvData, ++index2, equiSecTrack, 0, equiLen);
            index2 += equiLen + 2;
            int expireLen = tlvData[index2] & 0x00FF;//获取卡有效期长度
            byte[] expire = new byte[expireLen];
            System.arraycopy(tlvData, ++index2, expire, 0, expire.length);
            index2 += expire.length + 2;
            int panSeqLen = tlvData[index2] & 0x00FF;//获取IC卡序列号长度
            byte[] panSeqNo = new byte[panSeqLen];
            System.arraycopy(tlvData, ++index2, panSeqNo, 0, panSeqNo.length);
            QPosLog.logDebug("等效二磁密文 = " + ByteConverter.bytesToHex(equiSecTrack));
            QPosLog.logDebug("卡号 = " + new String(panBytes));
            QPosLog.logDebug("卡有效期 = " + ByteConverter.bytesToHex(expire));
            QPosLog.logDebug("PIN密文 = " + ByteConverter.bytesToHex(pinCode));
            QPosLog.logDebug("55域数据 = " + ByteConverter.bytesToHex(field));
            QPosLog.logDebug("IC卡序列号 = " + ByteConverter.bytesToHex(panSeqNo));
            QPosLog.logDebug("随机数 = " + ByteConverter.bytesToHex(random));
            callback.onIcCardData(ByteConverter.bytesToHex(equiSecTrack), new String(panBytes), ByteConverter.bytesToHex(expire), ByteConverter.bytesToHex(pinCode), ByteConverter.bytesToHex(field), ByteConverter.bytesToHex(panSeqNo), ByteConverter.bytesToHex(random));
        }
    }

    private void handleSignInSuccess() {
        QPosLog.logDebug("签到成功");
        callback.onSignIn();
    }

    private void handleReserved() {
    }

    @Override
    public void close() {
        super.close();
        instance = null;
        callback = null;
    }

    /**
     * The same listener goes to the base client and is also kept here, because the frame handlers
     * call it directly.
     */
    public void setCallback(QPosCallback listener) {
        super.setListener(listener);
        this.callback = listener;
    }

    @Override
    public void setDebug(boolean debugEnabled) {
        // Also switches QPosLog, so this class's log lines follow the same flag.
        super.setDebug(debugEnabled);
        QPosLog.setEnabled(debugEnabled);
    }

    /**
     * Sends the device-info command with no payload; the reply reaches the callback through
     * handleDeviceInfo.
     */
    public void getDeviceId() {
        QPosLog.logDebug("==========获取设备ID==========");
        sendData(PacketCodec.buildFrame(CommandCodes.deviceInfoCode, null));
    }

    /**
     * 签到
     *
     * @param signKey 签到密钥, 十六进制字符串,长度32字符
     */
    public void signIn(String signKey) {
        // Only the length is checked: 32 hex characters become a 16-byte payload. Anything else
        // gives onError(-7) and nothing is sent.
        if (signKey == null || signKey.length() != 32) {
            QPosLog.logError("签到-参数错误");
            callback.onError(-7);
            return;
        }
        QPosLog.logDebug("==========签到==========");
        byte[] data = ByteConverter.hexToBytes(signKey);
        sendData(PacketCodec.buildFrame(CommandCodes.signInCode, data));
    }

    /**
     * 刷卡
     *
     * @param pan     卡号
     * @param amount  金额 (12长度)
     * @param cardDev 卡设备 0： 磁条卡 ，1：Ic卡，2： 磁条卡/Ic卡
     */
    public void swipeCard(String pan, String amount, int cardDev) {
        // A card number longer than 12 characters, or an amount not exactly 12, gives onError(-7).
        // A card type other than 0, 1 or 2 gives onError(-8).
        if (pan.length() > 12 || amount.length() != 12) {
            callback.onError(-7);
            return;
        }
        String cardDev2 = null;
        if (cardDev == 0) {//磁条卡
            cardDev2 = "00";
        } else if (cardDev == 1) {//IC卡
            cardDev2 = "01";
        } else if (cardDev == 2) {//磁条卡/IC卡
            cardDev2 = "02";
        } else {
            callback.onError(-8);
            return;
        }
        // The payload is built as a hex string in three fields. First come 00, the number length
        // formatted by HexUtils, and the encoded number. Then 06 and the 12 amount characters,
        // which make 6 bytes. Then 01 and the one-byte card type. Example: amount 000000001000
        // with cardDev 1 appends 06000000001000 and 0101.
        String textLen = HexUtils.formatLength(pan.length(), 2, false);
        StringBuilder sb = new StringBuilder();
        sb.append("00").append(textLen).append(HexUtils.encodeString(pan));
        sb.append("06").append(amount);
        sb.append("01").append(cardDev2);
        QPosLog.logDebug("==========刷卡========== " + pan);
        sendData(PacketCodec.buildFrame(CommandCodes.cardDataCode, ByteConverter.hexToBytes(sb.toString())));
    }
}
