/*
 * Drives a card terminal over the inherited BluetoothController and turns its replies into
 * QPosListener callbacks. Each public request wraps a command code from Instruct and a payload
 * with PacketsUtils.encapsulatePackets and passes it to sendRequest. Replies come back through
 * mResponseListener, which checks the status byte and cuts out the payload. dispatchData then
 * matches the command code to a handler that parses the payload and calls the listener. The
 * instance is a lazy singleton. Error paths and handlers call mQPosListener without a null check,
 * so setQPosListener must be called before any request.
 */
package com.dalledor.qpos.dfh.api;

import android.content.Context;

import cn.com.fmsh.util.FM_Bytes;

import com.dalledor.qpos.sdk.BluetoothController;
import com.dalledor.qpos.sdk.DataListener;
import com.dalledor.qpos.sdk.utils.PacketsUtils;
import com.dalledor.qpos.sdk.utils.Utils;

/**
 * QPOS 管理器
 */
public class QPosManager extends BluetoothController {

    /**
     * Shared instance. getInstance creates it and destroy clears it.
     */
    private static QPosManager mQPosManager;
    private boolean mCardNumber;
    /**
     * 设置回调
     */
    private QPosListener mQPosListener;

    /**
     * 回调返回响应到蓝牙操作层 调用QPosManager 处理响应
     */
    private DataListener mResponseListener = new DataListener() {
        @Override
        public void onData(byte[] respData) {
            // Reply layout as read here: bytes 4-5 hold the command code, byte 6 the status, bytes
            // 7-8 the payload length (converted by FM_Bytes.bytesToInt), and the payload starts at
            // byte 9.
            byte respCode = respData[6];
            if (respCode == 0x00) {
                byte[] dataLength = new byte[2];
                System.arraycopy(respData, 7, dataLength, 0, dataLength.length);
                int realLength = FM_Bytes.bytesToInt(dataLength);
                byte[] realData = new byte[realLength];
                System.arraycopy(respData, 9, realData, 0, realData.length);
                byte[] cmd = new byte[2];
                System.arraycopy(respData, 4, cmd, 0, cmd.length);
                dispatchData(cmd, realData);

            } else {
                // Masking with 0xFF makes a status byte such as (byte) 0x8A reach the listener as
                // 138, not as -118.
                mQPosListener.onError(respCode & 0xFF);
            }

        }
    };

    private QPosManager(Context context) {
        super(context);
        // Routes every reply from the transport layer into mResponseListener above.
        setResponseListener(mResponseListener);
    }

    /**
     * 获取管理器实例
     *
     * @param context
     * @return
     */
    public static QPosManager getInstance(Context context) {
        // Only the first call uses its context. Later calls return the same instance until destroy
        // runs.
        if (mQPosManager == null) {
            mQPosManager = new QPosManager(context);
        }
        return mQPosManager;
    }

	/**
	 * 添加监听器
	 *
	 * @param listener
	 */
    public void setQPosListener(QPosListener listener) {
        // The same object receives both the base class's Bluetooth callbacks and this class's
        // result callbacks.
        super.setBluetoothListener(listener);
        this.mQPosListener = listener;
    }

    /**
     * 销毁管理器
     */
    public void destroy() {
        super.destroy();
        // Clearing the static lets the next getInstance build a new manager. The listener is
        // dropped as well, so it must be set again.
        mQPosManager = null;
        mQPosListener = null;

    }

    /**
     * 开启日志
     */
    public void setDebug(boolean debug) {
        super.setDebug(debug);
        // One flag turns on debugging in the base class and in Logger together.
        Logger.setDebug(debug);
    }

    /**
     * 获取设备信息
     */
    public void getDeviceInfo() {
        Logger.d("==========获取设备ID==========");
        sendRequest(PacketsUtils.encapsulatePackets(Instruct.GET_DEVICEID, null));
    }

    /**
     * 签到, 下发密钥 (32 位十六进制字符串)
     */
    public void signIn(String pinkey) {
        byte[] bKey;
        // Only a 32-character hex string is accepted, which gives a 16-byte key. Null or any other
        // length reports error -7 and sends nothing.
        if (pinkey != null && pinkey.length() == 32) {
            bKey = FM_Bytes.hexStringToBytes(pinkey);
            Logger.d("==========签到==========");
            sendRequest(PacketsUtils.encapsulatePackets(Instruct.SIGN_IN, bKey));
        }
        else {

            Logger.e("签到-参数错误");
            mQPosListener.onError(-7);
        }
    }

    /**
     * 刷卡(交易)
     *
     * @param amount   金额, 最长 12 位
	 * @param tradeDate 交易日期, 12 位
	 * @param tradeType 交易类型 0, 1 或 2
     */
    public void doTrade(String amount, String tradeDate, int tradeType) {
        String icTradeType = "";
        // An amount longer than 12 characters, or a date that is not exactly 12 characters,
        // reports -7 and sends nothing.
        if (amount.length() > 12 || tradeDate.length() != 12) {
            mQPosListener.onError(-7);
            return;
        }
        // tradeType 0, 1 and 2 become the codes "00", "01" and "02". Any other value reports -8
        // and sends nothing.
        if (tradeType == 0) {
            icTradeType = "00";
        }
        else if (tradeType == 1) {
            icTradeType = "01";
        }
        else if (tradeType == 2) {
            icTradeType = "02";
        }
        else {
            mQPosListener.onError(-8);
            return;
        }
        String amountLength = Utils.getHexStringLength(amount.length(), 2,
                false);
        // The payload is built as one hex string: "00", the amount length, the amount run through
        // Utils.hexStringToASCII, then "06" with the date appended as raw hex (12 digits become 6
        // bytes), then "01" with the one-byte trade type. Because hexStringToBytes converts the
        // whole string, the date must consist of hex digits.
        StringBuilder sb = new StringBuilder();
        sb.append("00").append(amountLength).append(Utils.hexStringToASCII(amount)).append("06").append(tradeDate).append("01").append(
                icTradeType);
        Logger.d("==========刷卡========== " + amount);
        byte[] bCheque = FM_Bytes.hexStringToBytes(sb.toString());
        sendRequest(PacketsUtils.encapsulatePackets(Instruct.DO_TRADE, bCheque));

    }

    /**
     * 取消刷卡
     */
    public void cancelSwpieCard() {
        Logger.d("==========取消刷卡==========");
        // The payload is the single byte 0xFF, sent through the sendRequest overload that takes an
        // extra true argument.
        sendRequest(PacketsUtils.encapsulatePackets(Instruct.CANCEL_SWIPECARD,
                new byte[]{(byte) 0xFF}), true);
    }

    // -------------------- 响应处理 --------------------------//

    /**
     * 处理获取设备ID
     *
     * @param responseData
     * @throws Exception
     */
    private void handleGetDeviceInfo(byte[] responseData) throws Exception {
        // The payload holds an 8-byte PSAM id and then a 10-byte device id. A shorter payload
        // makes arraycopy throw, and dispatchData reports that as -6.
        byte[] psamId = new byte[8];
        byte[] deviceId = new byte[10];

        System.arraycopy(responseData, 0, psamId, 0, psamId.length);
        System.arraycopy(responseData, 8, deviceId, 0, deviceId.length);

        Logger.d("psamId = " + FM_Bytes.bytesToHexString(psamId));
        Logger.d("deviceId = " + FM_Bytes.bytesToHexString(deviceId));

        mQPosListener.onGetDeviceInfo(FM_Bytes.bytesToHexString(psamId),
                FM_Bytes.bytesToHexString(deviceId));
    }

    /**
     * 处理签到
     *
     * @throws Exception
     */
    private void handleSignIn() throws Exception {
        Logger.d("签到成功");
        mQPosListener.onSignIn();
    }

    /**
     * 处理刷卡
     *
     * @param responseData
     */
    private void handleDoTrade(byte[] responseData) {
        // 依次解析: 长度前缀的各数据段
        int pos = 0;
        // Most fields are one length byte followed by that many bytes. The ++pos in each arraycopy
        // steps past the length byte. For example, a payload starting 03 AA BB CC 00 gives
        // encTrack2 = AABBCC and leaves pos at 4, where a zero track-3 length is read.
        int encTrack2Length = responseData[pos] & 0xFF;
        byte[] encTrack2 = new byte[encTrack2Length];
        System.arraycopy(responseData, ++pos, encTrack2, 0, encTrack2.length);

        pos += encTrack2.length;
        int encTrack3Length = responseData[pos] & 0xFF;
        byte[] encTrack3 = new byte[encTrack3Length];
        System.arraycopy(responseData, ++pos, encTrack3, 0, encTrack3.length);

        pos += encTrack3.length;
        // Whether this third field is empty decides the card branch below.
        int tempLength = responseData[pos] & 0xFF;
        byte[] temp = new byte[tempLength];
        System.arraycopy(responseData, ++pos, temp, 0, temp.length);

        pos += temp.length;
        int cardNumberLength = responseData[pos] & 0xFF;
        byte[] cardNumber = new byte[cardNumberLength];
        System.arraycopy(responseData, ++pos, cardNumber, 0, cardNumber.length);

        pos += cardNumber.length;
        // The PIN block has no length byte. It is always exactly 8 bytes.
        byte[] encPin = new byte[8];
        System.arraycopy(responseData, pos, encPin, 0, encPin.length);

        pos += encPin.length;
        int data55Length = responseData[pos] & 0xFF;
        byte[] data55 = new byte[data55Length];
        System.arraycopy(responseData, ++pos, data55, 0, data55.length);

        pos += data55.length;
        int dataNo55Length = responseData[pos] & 0xFF;
        byte[] dataNo55 = new byte[dataNo55Length];
        System.arraycopy(responseData, ++pos, dataNo55, 0, dataNo55Length);

        pos += dataNo55.length;
        // The random value is the final fixed 8 bytes, also without a length byte.
        byte[] random = new byte[8];
        System.arraycopy(responseData, pos, random, 0, random.length);

        String strTemp = new String(temp);
        // A non-empty temp field takes the magnetic-stripe branch. Fewer than 7 characters makes
        // substring throw, which dispatchData reports as -6.
        if (tempLength > 0) {
            // 磁条卡: temp 含有效期和服务代码
            String cardExpire = strTemp.substring(0, 6);
            String serviceCode = strTemp.substring(6, 7);

            Logger.d("2磁道密文数据 = " + FM_Bytes.bytesToHexString(encTrack2));
            Logger.d("3磁道密文数据 = " + FM_Bytes.bytesToHexString(encTrack3));
            Logger.d("卡号 = " + new String(cardNumber));
            Logger.d("卡有效期 = " + cardExpire);
            Logger.d("服务代码 = " + serviceCode);
            Logger.d("PIN密文 = " + FM_Bytes.bytesToHexString(encPin));
            Logger.d("随机数 = " + FM_Bytes.bytesToHexString(random));

            mQPosListener.onMagTrade(FM_Bytes.bytesToHexString(encTrack2),
                    FM_Bytes.bytesToHexString(encTrack3), new String(cardNumber),
                    cardExpire, serviceCode, FM_Bytes.bytesToHexString(encPin),
                    FM_Bytes.bytesToHexString(random));
        }
        else {
            // IC卡: 从 dataNo55 中解析等效二磁、有效期和序列号
            pos = 1;
            // pos starts at 1, so byte 0 of dataNo55 is skipped. After each field, pos moves two
            // more bytes before reading the next length. For example, with dataNo55 = X 02 A1 A2 Y
            // Z 01 B1, icTrack2 = A1A2, pos becomes 6, and cardExpire = B1.
            int icTrack2Length = dataNo55[pos] & 0xFF;
            byte[] icTrack2 = new byte[icTrack2Length];
            System.arraycopy(dataNo55, ++pos, icTrack2, 0, icTrack2.length);

            pos += icTrack2.length + 2;
            int cardExpireLength = dataNo55[pos] & 0xFF;
            byte[] cardExpire = new byte[cardExpireLength];
            System.arraycopy(dataNo55, ++pos, cardExpire, 0, cardExpire.length);

            pos += cardExpire.length + 2;
            int icSerialNoLength = dataNo55[pos] & 0xFF;
            byte[] icSerialNo = new byte[icSerialNoLength];
            System.arraycopy(dataNo55, ++pos, icSerialNo, 0, icSerialNo.length);

            Logger.d("等效二磁密文 = " + FM_Bytes.bytesToHexString(icTrack2));
            Logger.d("卡号 = " + new String(cardNumber));
            Logger.d("卡有效期 = " + FM_Bytes.bytesToHexString(cardExpire));
            Logger.d("PIN密文 = " + FM_Bytes.bytesToHexString(encPin));
            Logger.d("55域数据 = " + FM_Bytes.bytesToHexString(data55));
            Logger.d("IC卡序列号 = " + FM_Bytes.bytesToHexString(icSerialNo));
            Logger.d("随机数 = " + FM_Bytes.bytesToHexString(random));

            // The IC result carries the track-2 data taken from dataNo55, not the outer encTrack2.
            // encTrack3 is not passed on.
            mQPosListener.onICTrade(FM_Bytes.bytesToHexString(icTrack2),
                    new String(cardNumber), FM_Bytes.bytesToHexString(cardExpire),
                    FM_Bytes.bytesToHexString(encPin),
                    FM_Bytes.bytesToHexString(data55),
                    FM_Bytes.bytesToHexString(icSerialNo),
                    FM_Bytes.bytesToHexString(random));
        }

    }

    /**
     * 处理取消刷卡
     */
    private void handleCancelSwipeCard() {

    }

    // --------------------------------- 响应分发 ------------------------------------//
    private void dispatchData(byte[] cmd, byte[] data){
        try {
              // Both command bytes must match. A reply whose code matches no branch produces no
              // callback. Any exception from a handler, such as an out-of-range copy on a short
              // payload, becomes onError(-6).
              if( cmd[0] == Instruct.GET_DEVICEID[0] &&
                  cmd[1] == Instruct.GET_DEVICEID[1]){
                  // 获取PSAM卡号和设备ID
                  handleGetDeviceInfo(data);
              }
              else if(cmd[0] == Instruct.SIGN_IN[0] &&
                      cmd[1] == Instruct.SIGN_IN[1]){
                  // 签到
                  handleSignIn();
              }
              else if(cmd[0] == Instruct.DO_TRADE[0] &&
                      cmd[1] == Instruct.DO_TRADE[1]){
                  // 刷卡
                  handleDoTrade(data);
              }
              else if(cmd[0] == Instruct.CANCEL_SWIPECARD[0] &&
                      cmd[1] == Instruct.CANCEL_SWIPECARD[1]){
                  // The cancel handler has an empty body, so a successful cancel reply reaches no
                  // listener callback.
                  handleCancelSwipeCard();
              }
        } catch (Exception e) {
            e.printStackTrace();
            mQPosListener.onError(-6);
        }
    }
}
