/*
 * Wraps a single PaxUCSwiper card reader behind a process-wide facade, turning each request into a
 * swiper call and adapting the swiper's callback types into this package's listener and result
 * types. Every public method is asynchronous: it hands the swiper an anonymous listener that later
 * copies fields into MposDeviceInfo, MagProcessResult, StartPBOCResult or OnlineDataProcessResult
 * and forwards success or error. Callers drive the sequence themselves, such as search, connect,
 * checkCard, then magProcess or startPBOC, inputPin and onlineDataProcess, and finally
 * closeDevice. No method here checks that an earlier step ran. The only state kept is the swiper,
 * the context and the close-in-progress flag.
 */
package com.pax.haike.d121.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.pax.commonlib.log.AppDebug;
import com.pax.haike.d121.listener.CheckCardListener;
import com.pax.haike.d121.listener.ConnectListener;
import com.pax.haike.d121.listener.DeviceSearchListener;
import com.pax.haike.d121.listener.GetDeviceInfoListener;
import com.pax.haike.d121.listener.InputPinListener;
import com.pax.haike.d121.listener.MagProcessListener;
import com.pax.haike.d121.listener.PBOCOnlineDataProcessListener;
import com.pax.haike.d121.listener.StartPBOCListener;
import com.pax.haike.d121.mis.Enum.CardType;
import com.pax.haike.d121.mis.MagProcessResult;
import com.pax.haike.d121.mis.MposDeviceInfo;
import com.pax.haike.d121.mis.OnlineDataProcessResult;
import com.pax.haike.d121.mis.PBOCOnlineData;
import com.pax.haike.d121.mis.StartPBOCParam;
import com.pax.haike.d121.mis.StartPBOCResult;
import com.pax.ucswiper.api.PaxUCSwiper;
import com.pax.ucswiper.listener.UCancelListener;
import com.pax.ucswiper.listener.UCheckCardListener;
import com.pax.ucswiper.listener.UConnectListener;
import com.pax.ucswiper.listener.UDeviceSearchListener;
import com.pax.ucswiper.listener.UGetTermInfoListener;
import com.pax.ucswiper.listener.UGetTrackInfoListener;
import com.pax.ucswiper.listener.UInputPinListener;
import com.pax.ucswiper.listener.USecondIssuanceListener;
import com.pax.ucswiper.listener.UStartPBOCListener;
import com.pax.ucswiper.mis.UCtrlFlag;
import com.pax.ucswiper.mis.UTerminalInfo;
import com.pax.ucswiper.mis.UTransResult;
import com.pax.ucswiper.mis.UTransactionInfo;

public class HaiKeD121PaxMpos {

    private static final String TAG = "HaiKeD121PaxMpos";

    /**
     * Shared wrapper; the Context given on the first getInstance call is the one kept.
     */
    private static HaiKeD121PaxMpos instance;
    private Context context;
    private PaxUCSwiper swiper;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
        }
    };

    /**
     * Obtains the swiper for the context and switches on every AppDebug log level, so building the
     * wrapper re-enables logging globally.
     */
    private HaiKeD121PaxMpos(Context context) {
        this.context = context;
        this.swiper = PaxUCSwiper.getInstance(context);
        boolean DEBUG_D = true;
        AppDebug.DEBUG_D = DEBUG_D;
        AppDebug.DEBUG_E = true;
        AppDebug.DEBUG_I = DEBUG_D;
        AppDebug.DEBUG_V = DEBUG_D;
        AppDebug.DEBUG_W = true;
    }


    /**
     * Creates the wrapper only on the first call; later calls return it and ignore their context
     * argument.
     */
    public static HaiKeD121PaxMpos getInstance(Context context) {
        if (instance == null) {
            instance = new HaiKeD121PaxMpos(context);
        }
        return instance;
    }



    /**
     * Encodes the card type as the swiper's mode string: IC_CARD gives "I", MAGNETIC_CARD gives
     * "S", MAGNETIC_IC_CARD gives "SI". Any other value, including null, leaves the empty string.
     */
    public void checkCard(CardType cardType, int timeout, final CheckCardListener listener){
        String  t="";
        if(cardType==CardType.IC_CARD){
            t="I";
        }else if(cardType==CardType.MAGNETIC_CARD){
            t="S";
        }else if(cardType==CardType.MAGNETIC_IC_CARD){
            t="SI";
        }
        swiper.checkCard(t, timeout, new UCheckCardListener() {
            @Override
            public void onCheckCardSuccess(String s) {
                Log.i("iii", "onCheckCardSuccess");

                // Only "S" and "I" are forwarded; any other string from the swiper produces no
                // listener callback at all.
                if(s.equals("S")) {
                    listener.onSucc(CardType.MAGNETIC_CARD);
                }else if(s.equals("I")){
                    listener.onSucc(CardType.IC_CARD);
                }
            }

            @Override
            public void onError(int i, String s) {
                Log.i("iii", "onError");
                listener.onError(i,s);
            }

            @Override
            public void onWaitingForCard() {
                Log.i("iii", "onWaitingForCard");
            }
        });
    }

    private Thread closeThread=null;
    /**
     * Volatile so the reset done on the worker thread is seen by the next caller; while true,
     * further closeDevice calls start no new thread.
     */
    private volatile boolean closing;
    /**
     * Does nothing unless the swiper reports a connection. Otherwise a background thread waits one
     * second, cancels any pending swiper operation, and disconnects whether the cancel succeeds or
     * fails, then clears closing so a later close can run.
     */
    public void closeDevice(){
        if(swiper.isDeviceConnected()){
            if(!closing){
                closing=true;
                closeThread=new Thread(new Runnable() {
                    @Override public void run() {
                        SystemClock.sleep(1*1000);
                        AppDebug.d(TAG, ">>>closeDevice,cancel first");
                        swiper.cancel(new UCancelListener() {
                            @Override public void onSuccess() {
                                AppDebug.d(TAG, ">>>cancel success, disConnect");
                                swiper.disConnect();
                                closing=false;
                            }

                            @Override public void onError(int i, String s) {
                                AppDebug.d(TAG, ">>>cancel error, disConnect"+s);
                                swiper.disConnect();
                                closing=false;
                            }
                        });
                    }
                });
                closeThread.start();
            }else{
                // A close requested while another is under way is only logged.
                AppDebug.d(TAG, "#############################");
            }
        }
    }

    /**
     * Passes the address straight to the swiper and relays its success or error unchanged.
     */
    public void connect(String address, final ConnectListener listener){
        swiper.connect(address, new UConnectListener() {
            @Override
            public void onError(int i, String s) {
                listener.onError(i,s);
            }

            @Override
            public void onSucc() {
                listener.onSucc();
            }
        });
    }

    public void getDeviceInfo(final GetDeviceInfoListener listener){
        swiper.getTermInfo(new UGetTermInfoListener() {
            @Override
            public void onError(int i, String s) {
                listener.onError(i,s);
            }

            @Override
            public void onGetTerminalInfo(UTerminalInfo uTerminalInfo) {

                // Vendor is fixed here rather than read from the device, and the terminal's ksn
                // field is reported as the customer serial number.
                MposDeviceInfo info = new MposDeviceInfo();
                info.setAppVersion(uTerminalInfo.firmwareVer);
                info.setCustomerSN(uTerminalInfo.ksn);
                info.setModel(uTerminalInfo.termType);
                info.setProductSN(uTerminalInfo.sn);
                info.setVendor("PAX");
                listener.onSucc(info);

            }
        });
    }

    /**
     * Relays PIN entry for the given card number and transaction type; the bytes from
     * onInputPinSucc reach the listener unaltered.
     */
    public void inputPin(String cardNo, String transType, final InputPinListener listener){
        swiper.inputPin(0, cardNo, transType, new UInputPinListener() {
            @Override
            public void onError(int i, String s) {
                listener.onError(i, s);
            }

            @Override
            public void onInputPinSucc(byte[] bytes) {
                listener.onInputPinSucc(bytes);
            }
        });
    }

    public void magProcess(final MagProcessListener listener){
        // Requests encrypted track data, field 55 and IC track 2 with the PAN left unmasked;
        // startPBOC builds an identical flag set.
        UCtrlFlag ctrlFlag = new UCtrlFlag();
        ctrlFlag.isTrackDataEnc =true;
        ctrlFlag.isEncTrackUnp = false;
        ctrlFlag.isPanMasked = false;
        ctrlFlag.isField55Enc = true;
        ctrlFlag.isIcTrack2Enc = true;

        swiper.getTrackInfo(ctrlFlag, 0, "NULL".getBytes(), new UGetTrackInfoListener() {
            @Override
            public void onError(int i, String s) {
                listener.onError(i, s);
            }

            @Override
            public void onGetTrakInfo(UTransResult uTransResult) {
                // Copies the encrypted tracks 2 and 3 with their lengths, plus expiry, PAN and the
                // random value, into the package's result type.
                MagProcessResult mag = new MagProcessResult();
                mag.setCipherTrack2(uTransResult.track2);
                mag.setCipherTrack3(uTransResult.track3);
                mag.setExpiry(uTransResult.expiryDate);
                mag.setPan(uTransResult.pan);
                mag.setRandom(uTransResult.random);
                mag.setTrack2length(uTransResult.track2Length);
                mag.setTrack3length(uTransResult.track3Length);
                listener.onSucc(mag);
            }
        });


    }

    /**
     * Sends the host's authorization response code and online data to the swiper's second-issuance
     * step. The int, script bytes and ICC data from onICResponse become result, resultScript and
     * iccData in that order.
     */
    public void onlineDataProcess(PBOCOnlineData data, final PBOCOnlineDataProcessListener listener){
        swiper.secondIssuance(data.getAuthRespCode(), data.getOnlineData(), new USecondIssuanceListener() {
            @Override
            public void onError(int i, String s) {
                listener.onError(i, s);
            }

            @Override
            public void onICResponse(int i, byte[] bytes, byte[] bytes1) {
                OnlineDataProcessResult result = new OnlineDataProcessResult();
                result.setResult(i);
                result.setResultScript(bytes);
                result.setIccData(bytes1);
                listener.onSucc(result);
            }
        });
    }

    /**
     * Starts an IC transaction using the amount, date-time and transaction type taken from param.
     * The currency code and transaction number are always sent as empty strings.
     */
    public void startPBOC(StartPBOCParam param, final StartPBOCListener listener){
        UCtrlFlag uCtrlFlag = new UCtrlFlag();
        uCtrlFlag.isTrackDataEnc =true;
        uCtrlFlag.isEncTrackUnp = false;
        uCtrlFlag.isPanMasked = false;
        uCtrlFlag.isField55Enc = true;
        uCtrlFlag.isIcTrack2Enc = true;

        UTransactionInfo uTransactionInfo = new UTransactionInfo();
        uTransactionInfo.setAmout(param.getAuthAmount());
        uTransactionInfo.setCurrencyCode("");
        uTransactionInfo.setDateTime(param.getDateTime());
        uTransactionInfo.setTransNum("");

        uTransactionInfo.setTransType(param.getTransType());

        swiper.startPBOC(uCtrlFlag, (byte)0, "NUL".getBytes(), uTransactionInfo, new UStartPBOCListener() {
            @Override
            public void onError(int i, String s) {
                listener.onError(i, s);
            }

            @Override
            public void onStartPboc(UTransResult uTransResult) {
                // The swiper's result field is stored through setOptionl and also logged. The PIN
                // block and encrypted track 2 come back in this same result, so no separate
                // inputPin call feeds it.
                StartPBOCResult result = new StartPBOCResult();
                result.setCardSeq(uTransResult.cardSerial);
                result.setExpiry(uTransResult.expiryDate);
                result.setIccData(uTransResult.emvDataInfo);
                result.setOptionl(uTransResult.result);
                Log.i("iii","Optionl---"+uTransResult.result);
                result.setPan(uTransResult.pan);
                result.setRandom(uTransResult.random);
                result.setPinBlock(uTransResult.pinblock);
                result.setTrack2Cipher(uTransResult.track2);
                result.setTrack2length(uTransResult.track2Length);
                listener.onSucc(result);
            }
        });
    }

    /**
     * Relays device discovery: each device is passed on as the swiper finds it, then onFinished
     * once the swiper reports discovery complete.
     */
    public void startSearchDev(long timeout, final DeviceSearchListener listener){
        AppDebug.d(TAG, "search bt device");
        swiper.startSearchDev(timeout, new UDeviceSearchListener() {
            @Override public void onDiscoverComplete() {
                listener.onFinished();
            }

            // For example "*D121" is passed on as "PAXD121"; null names and names without the star
            // are forwarded as they are.
            @Override public void onDiscoveredOneDevice(String btName, String btAddr) {
                AppDebug.d(TAG, "name=" + btName);
                // Names beginning with '*' are reported with a "PAX" prefix instead
                if (btName != null && btName.startsWith("*"))
                    btName = "PAX" + btName.substring(1);
                AppDebug.d(TAG, "name=" + btName);
                listener.onDiscoveredOneDevice(btName, btAddr);
            }



        });
    }

    /**
     * Ends a search begun by startSearchDev.
     */
    public void stopSearchDev(){
        swiper.stoptSearchDev();
    }

}
