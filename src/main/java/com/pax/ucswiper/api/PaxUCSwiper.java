/*
 * Drives a device reached over Bluetooth through one shared instance. Each command method checks
 * the link, builds a text request of key=value fields joined by '|', and wraps it in an Apdu whose
 * CLA and INS come from UCmd.cmdTable. It then runs the exchange on a new worker thread. Every
 * exchange goes through the synchronized transceive, so one request/response pair is in flight per
 * instance, and parseKeyValues splits the reply into a table that fills the listener's result.
 * Most outcomes are posted to a Handler tied to the thread that created the instance, but a few
 * methods call their listener directly on the worker or caller thread. connect creates the shared
 * comm and protocol objects that command methods check before sending.
 */
package com.pax.ucswiper.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.pax.commonlib.comm.BluetoothScan;
import com.pax.commonlib.comm.BluetoothScan.BtDevice;
import com.pax.commonlib.comm.BluetoothScan.BtScanListener;
import com.pax.commonlib.comm.CommBluetooth;
import com.pax.commonlib.comm.IComm;
import com.pax.commonlib.convert.Convert;
import com.pax.commonlib.dataformat.Apdu;
import com.pax.commonlib.init.CommonLibInit;
import com.pax.commonlib.log.AppDebug;
import com.pax.mpos.proto.baifutong.api.BaiFuTong;
import com.pax.mpos.proto.baifutong.api.BaiFuTongException;
import com.pax.ucswiper.listener.UCalcPinBlockListener;
import com.pax.ucswiper.listener.UCalculateMacListener;
import com.pax.ucswiper.listener.UCancelListener;
import com.pax.ucswiper.listener.UCheckCardListener;
import com.pax.ucswiper.listener.UClearTermiParasListener;
import com.pax.ucswiper.listener.UConnectListener;
import com.pax.ucswiper.listener.UDeviceSearchListener;
import com.pax.ucswiper.listener.UGetRandomListener;
import com.pax.ucswiper.listener.UGetTermInfoListener;
import com.pax.ucswiper.listener.UGetTrackInfoListener;
import com.pax.ucswiper.listener.UInputPinListener;
import com.pax.ucswiper.listener.USecondIssuanceListener;
import com.pax.ucswiper.listener.UStartPBOCListener;
import com.pax.ucswiper.listener.UUpdateFirmwareListener;
import com.pax.ucswiper.listener.UUpdateTermiParasListener;
import com.pax.ucswiper.listener.UWriteKeyListener;
import com.pax.ucswiper.mis.UCmd;
import com.pax.ucswiper.mis.UCtrlFlag;
import com.pax.ucswiper.mis.UEnum.UCmdType;
import com.pax.ucswiper.mis.UEnum.UPBOCResultOption;
import com.pax.ucswiper.mis.UEnum.UParamType;
import com.pax.ucswiper.mis.UKeyInfo;
import com.pax.ucswiper.mis.URespCode;
import com.pax.ucswiper.mis.UTerminalInfo;
import com.pax.ucswiper.mis.UTransResult;
import com.pax.ucswiper.mis.UTransactionInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;

public class PaxUCSwiper {
	/**
	 * Created lazily by getInstance and never reset, so the Context from the first call is the one
	 * kept for the life of the process.
	 */
	private static PaxUCSwiper uCSwiper = null;
	private Context context = null;
	/**
	 * Static session over comm, created or replaced only in connect; command methods treat null or
	 * not connected as a missing link and report code 53250.
	 */
	private static BaiFuTong protocol = null;
	private IComm comm = null;
	/**
	 * Address the current protocol last connected to; the empty string means no recorded
	 * connection. connect compares against it to decide whether to create, reuse or replace the
	 * session, and disConnect resets it.
	 */
	private static String connectedAddress="";
	/**
	 * Holds only the most recently started thread; each command overwrites it, so earlier threads
	 * are not tracked here.
	 */
	private Thread worker = null;
	/**
	 * Volatile because the firmware loop writes it on the worker thread while posted progress
	 * runnables read it on the handler's thread; a runnable reads the field when it runs, so it
	 * shows the value current at that moment.
	 */
	private volatile int downloadOffset = 0;

	/**
	 * Used only for post(), since handleMessage is empty. The no-argument constructor binds it to
	 * the Looper of the thread that builds the instance, so posted callbacks run on the thread
	 * that first called getInstance, and that thread needs a Looper.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
		}
	};

	/**
	 * Fills the response-code and command tables before any command looks them up, then turns on
	 * debug logging.
	 */
	private PaxUCSwiper(Context context){
		this.context = context;
		URespCode.initRespCodeTable();
		UCmd.initCmdTable();
		setLogEnabled(true);
	}

	/**
	 * Sends one request and waits for one reply. Being synchronized on the instance, concurrent
	 * workers queue here and exchanges never interleave on the link. The send gets a third of the
	 * timeout and the receive the full amount: for 60000 ms, send gets 20000 ms and recv 60000 ms.
	 * Any BaiFuTongException yields null, which callers report as 53250. A non-null reply still
	 * needs its status checked.
	 */
	private synchronized Apdu transceive(Apdu cmd, int timeout) {
		Apdu resp = null;
		try {
			protocol.send(cmd.packReqBytes(), timeout/3);
			byte[] respData = protocol.recv(timeout);
			resp = new Apdu();
			resp.setRspData(respData);
		} catch (BaiFuTongException e) {
			AppDebug.e("PaxCSwiper", "send && recv error");
			e.printStackTrace();
			return null;
		}
		return resp;
	}

	/**
	 * Splits a reply such as "pinblock=AB12|random=" at each '|' and each field at its first '=',
	 * giving pinblock=AB12 and random="". A value may itself contain '='. A later duplicate key
	 * overwrites an earlier one. If any field lacks '=', the whole result is an empty table, so
	 * callers treat size 0 as a malformed reply; an empty string becomes one empty field and so
	 * also yields an empty table.
	 */
	private Hashtable<String, String> parseKeyValues (String tlvBcdString)  {
		Hashtable<String, String> hashtable = new Hashtable<String, String>();

		// split drops trailing empty strings, so a trailing '|' is ignored, while a leading '|'
		// produces an empty first field and therefore an empty result.
		String[] s = tlvBcdString.split("\\|");
		for (int i = 0; i < s.length; i++) {
			AppDebug.d("PaxCSwiper","field" + i + ": \"" + s[i] +"\"");
			if(!s[i].contains("=")){
				AppDebug.e("PaxCSwiper","data format error, not format \"key=value\"");
				return new Hashtable<String, String>();
			}
			int index = s[i].indexOf("=");
			String key = s[i].substring(0, index);
			String value = s[i].substring(index+1);
			AppDebug.d("PaxCSwiper","key=\"" + key + "\"" + "  value=\"" + value
					+ "\"");
			hashtable.put(key, value);
		}
		return hashtable;
	}

	/**
	 * Error and warning logs stay on regardless of the argument; only debug, info and verbose
	 * follow it.
	 */
	private void setLogEnabled(boolean isLogEnabled){
		AppDebug.DEBUG_D = isLogEnabled;
		AppDebug.DEBUG_E = true;
		AppDebug.DEBUG_I = isLogEnabled;
		AppDebug.DEBUG_V = isLogEnabled;
		AppDebug.DEBUG_W = true;
	}

	/**
	 * Packs five flags into the low bits of byte 0, most significant first: isIcTrack2Enc,
	 * isField55Enc, isPanMasked, isEncTrackUnp, isTrackDataEnc. Each later flag is prepended, so
	 * the first one tested becomes the lowest bit. Example: only isTrackDataEnc and isPanMasked
	 * set gives "00101", value 5, so the result is {5,0,0,0}; bytes 1 to 3 stay zero.
	 */
	private byte[] buildFlagBytes(UCtrlFlag ctrlFlag){
		String binary = "";
		if (ctrlFlag.isTrackDataEnc) {
			binary += 1;
		} else {
			binary += 0;
		}

		if (ctrlFlag.isEncTrackUnp) {
			binary  = 1 + binary;
		} else {
			binary  = 0 + binary;
		}

		if (ctrlFlag.isPanMasked) {
			binary  = 1 + binary;
		} else {
			binary  = 0 + binary;
		}

		if (ctrlFlag.isField55Enc) {
			binary  = 1 + binary;
		} else {
			binary  = 0 + binary;
		}

		if (ctrlFlag.isIcTrack2Enc) {
			binary  = 1 + binary;
		} else {
			binary  = 0 + binary;
		}

		int v = binaryToInt(binary);

		AppDebug.d("PaxCSwiper","byte0="+binary+" v="+v);
		byte[] flag = new byte[4];
		flag[0] = (byte) v;
		return flag;
	}

	/**
	 * Reads the file into a buffer sized by available() with a single read. A missing file or an
	 * I/O error gives null, which updateFirmware reports as 53253. An empty file gives a
	 * zero-length array, not null.
	 */
	private byte[] readFileBytes(String filePath){
		File file = new File(filePath);
		FileInputStream fin;
		byte[] buf = null;
		try {
			fin = new FileInputStream(file);
			buf = new byte[fin.available()];
			fin.read(buf);
			fin.close();
			return buf;
		} catch (FileNotFoundException e) {
			AppDebug.e("PaxCSwiper", "FileNotFoundException");
			e.printStackTrace();
		} catch (IOException e) {
			AppDebug.e("PaxCSwiper", "IOException");
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Reads the string as base two, shifting left once per character; any character other than '1'
	 * counts as a zero bit. "00101" steps through 0, 0, 1, 2, 5.
	 */
	private int binaryToInt(String binary) {
		int v = 0;
		for (int i = 0; i < binary.length(); ++i) {
			v <<= 1;
			if (binary.charAt(i) == '1') {
				v += 1;
			}
		}
		return v;
	}

	/**
	 * Only the first call creates the instance and runs CommonLibInit.init. Later calls ignore
	 * their context and return the existing object. The null check has no lock around it.
	 */
	public static PaxUCSwiper getInstance(Context context){
		if(uCSwiper==null){
			uCSwiper = new PaxUCSwiper(context);
			CommonLibInit.init(context);
		}
		return uCSwiper;
	}

	/**
	 * Sends one parameter package synchronously on the calling thread and returns the raw reply,
	 * or null if the exchange failed; updateTerminalParameters calls it from its worker. The
	 * request is data=<bcd2Str of data>|flag=1 for PAX_AID, flag=0 otherwise, then |packageNo=.
	 * The byte is appended as signed decimal, so 5 gives packageNo=5 and (byte)128 gives
	 * packageNo=-128.
	 */
	public Apdu _updateTerminalParameters(UParamType paramType, byte packageNo, byte[] data) {
		String sendDataStr = "";
		sendDataStr += "data=";
		sendDataStr += Convert.bcd2Str(data);

		if(paramType == UParamType.PAX_AID){
			sendDataStr += "|flag=1";
		}else{
			sendDataStr +="|flag=0";
		}

		sendDataStr += "|packageNo=";
		sendDataStr += packageNo;
		AppDebug.d("PaxCSwiper","send data string: " + sendDataStr);

		// PARAM_DOWNLOAD is also the command clearTerminalParameters sends with packageNo 0.
		UCmd cmd = UCmd.cmdTable.get(UCmdType.PARAM_DOWNLOAD);
		Apdu apdu = new Apdu(cmd.CLA,cmd.INS,(byte)0,(byte)0,sendDataStr.getBytes());
		Apdu resp = transceive(apdu, 60*1000);
		return resp;
	}

	/**
	 * Has the device compute a PIN block over passwd and pan on a worker thread. keyIndex 0
	 * selects the random path and needs a non-empty random. Any other keyIndex is sent as tpkIndex
	 * and forbids random. Parameter errors (53254) reach the listener directly on the worker
	 * thread; link, status and parse errors are posted. On success the pinblock and random hex
	 * fields are turned into bytes, with a missing random treated as an empty string.
	 */
	public void calcPinBlock(final int keyIndex, final byte[] random, final int mode, final String passwd, final String pan, final UCalcPinBlockListener listener){
		AppDebug.d("PaxCSwiper", ">>>calcPinBlock");
		// The link check runs on the caller's thread, but the error is posted, so the listener
		// hears of it after this method has returned.
		if(null == protocol || !protocol.isConnected()){
			handler.post(new Runnable() {

				@Override
				public void run() {
					listener.onError(53250, URespCode.getRespCodeMsg(53250));
				}
			});

			AppDebug.e("PaxCSwiper", "bt not connected");
			return;
		}
		worker = new Thread(new Runnable() {

			@Override
			public void run() {
				String sendDataStr = "";
				sendDataStr += "mode=";
				sendDataStr +=mode;
				if (keyIndex == 0) {
					if (random == null || random.length == 0) {
						AppDebug.e("PaxCSwiper","param error index or random");
						listener.onError(53254, URespCode.getRespCodeMsg(53254));
						return;
					}
					// a random of the three characters "NUL" is sent as plain text
					String randomStr = "";
					if(random.length==3 && random[0]=='N' && random[1]=='U' && random[2]=='L'){
						randomStr = "NUL";
					}else{
						randomStr = Convert.bcd2Str(random);
					}

					sendDataStr += "|random=";
					sendDataStr += randomStr;
				} else {
					if (random != null && random.length !=0 ) {
						AppDebug.e("PaxCSwiper","param error index or random");
						listener.onError(53254, URespCode.getRespCodeMsg(53254));
						return;
					}
					sendDataStr += "|tpkIndex=";
					sendDataStr += keyIndex;
				}

				sendDataStr += "|passwd=";
				sendDataStr += passwd;
				sendDataStr += "|data=";
				sendDataStr += pan;
				// The passwd segment is replaced with *** only in the log line; the request itself
				// still carries the text.
				AppDebug.d("PaxCSwiper","send data string: " + sendDataStr.replace("|passwd=" + passwd, "|passwd=***"));
				UCmd cmd = UCmd.cmdTable.get(UCmdType.GET_PINBLOCK);
				Apdu apdu = new Apdu(cmd.CLA,cmd.INS,(byte)0,(byte)0,sendDataStr.getBytes());
				// Null here means the exchange threw inside transceive; it is reported with the
				// same 53250 used for a missing link.
				final Apdu resp = transceive(apdu, 60*1000);
				if(resp == null){
					handler.post(new Runnable() {

						@Override
						public void run() {
							listener.onError(53250, URespCode.getRespCodeMsg(53250));
						}
					});
					return;
				}
				// A non-success status is passed on as the error code, with its message looked up
				// from the Apdu itself.
				if(resp.getStatus()!=URespCode.SUCCESS){
					handler.post(new Runnable() {

						@Override
						public void run() {
							listener.onError(resp.getStatus(), URespCode.getRespCodeMsg(resp));
						}
					});
					AppDebug.e("PaxCSwiper","resp code != 9000");
					return;
				}
				final byte[] respData = resp.getRspData();
				if (respData == null) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							listener.onError(53251, URespCode.getRespCodeMsg(53251));
						}
					});
					AppDebug.e("PaxCSwiper","no resp data");
					return;
				}
				String respDataStr = new String(respData);
				final Hashtable<String, String >params = parseKeyValues(respDataStr);
				// Size 0 means the reply did not parse as key=value fields and is reported as
				// 53251.
				if(params.size() !=0){
					handler.post(new Runnable() {

						@Override
						public void run() {
							String pinblock = params.get("pinblock");
							String random = params.get("random");
							if(random == null){
								random = "";
							}
							listener.onCalcPinBlock(Convert.str2Bcd(pinblock), Convert.str2Bcd(random));
						}
					});

				}else{
					handler.post(new Runnable() {

						@Override
						public void run() {
							listener.onError(53251, URespCode.getRespCodeMsg(53251));

						}
					});

				}
			}
		});
		worker.start();

	}

	/**
	 * Same request pattern as calcPinBlock, for a MAC over data. desIndex 0 needs a random; any
	 * other value is sent as takIndex and forbids random. data is optional and left out of the
	 * request when null. The reply's mac and random fields become bytes, random defaulting to
	 * empty.
	 */
	public void calculateMac(final int desIndex, final byte[] random, final int macType, final byte[] data, final UCalculateMacListener listener) {
		AppDebug.d("PaxCSwiper", ">>>calculateMac");
		if(null == protocol || !protocol.isConnected()){
			handler.post(new Runnable() {

				@Override
				public void run() {
					listener.onError(53250, URespCode.getRespCodeMsg(53250));
				}
			});
			
			AppDebug.e("PaxCSwiper", "bt not connected");
			return;
		}
		worker = new Thread(new Runnable() {

			@Override
			public void run() {
				String sendDataStr = "";
				sendDataStr += "macType=";
				sendDataStr += macType;
				if (desIndex == 0) {
					if (random == null || random.length == 0) {
						AppDebug.e("PaxCSwiper","param error index or random");
						listener.onError(53254, URespCode.getRespCodeMsg(53254));
						return;
					}

					String randomStr = "";
					// As in calcPinBlock, the three bytes 'N','U','L' go out as the literal NUL
					// rather than their hex form.
					if(random.length==3 && random[0]=='N' && random[1]=='U' && random[2]=='L'){
						randomStr = "NUL";
					}else{
						randomStr = Convert.bcd2Str(random);
					}

					sendDataStr += "|random=";
					sendDataStr += randomStr;
				} else {
					if (random != null && random.length !=0 ) {
						AppDebug.e("PaxCSwiper","param error desIndex or random");
						listener.onError(53254, URespCode.getRespCodeMsg(53254));
						return;
					}
					sendDataStr += "|takIndex=";
					sendDataStr += desIndex;
				}
				if(data != null){
					sendDataStr += "|data=";
					sendDataStr += Convert.bcd2Str(data);
				}
				AppDebug.d("PaxCSwiper","send data string: " + sendDataStr);
				UCmd cmd = UCmd.cmdTable.get(UCmdType.CAL_MAC);
				Apdu apdu = new Apdu(cmd.CLA,cmd.INS,(byte)0,(byte)0,sendDataStr.getBytes());
				final Apdu resp = transceive(apdu, 60*1000);
				if(resp == null){
					handler.post(new Runnable() {

						@Override
						public void run() {
							listener.onError(53250, URespCode.getRespCodeMsg(53250));
						}
					});
					return;
				}
				if(resp.getStatus()!=URespCode.SUCCESS){
					handler.post(new Runnable() {

						@Override
						public void run() {
							listener.onError(resp.getStatus(), URespCode.getRespCodeMsg(resp));
						}
					});
					AppDebug.e("PaxCSwiper","resp code != 9000");
					return;
				}
				final byte[] respData = resp.getRspData();
				if (respData == null) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							listener.onError(53251, URespCode.getRespCodeMsg(53251));
						}
					});
					AppDebug.e("PaxCSwiper","no resp data");
					return;
				}
				String respDataStr = new String(respData);
				final Hashtable<String, String >params = parseKeyValues(respDataStr);
				if(params.size() !=0){
					handler.post(new Runnable() {

						@Override
						public void run() {
							String mac = params.get("mac");
							String random = params.get("random");
							if(random == null)
								random = "";
							listener.onCalcMac(Convert.str2Bcd(mac),Convert.str2Bcd(random));
						}
					});

				}else{
					handler.post(new Runnable() {

						@Override
						public void run() {
							listener.onError(53251, URespCode.getRespCodeMsg(53251));
						}
					});

				}

			}
		});
		worker.start();

	}

	/**
	 * Sends the cancel command and reports onSuccess for any reply, whatever its status; only a
	 * failed exchange yields 53250. Unlike the other commands, the link check uses
	 * isDeviceConnected, the comm status, rather than protocol.isConnected.
	 */
	public void cancel(final UCancelListener listener) {
		AppDebug.d("PaxCSwiper", ">>>cancel");
		if(null == protocol || !isDeviceConnected()){
			AppDebug.e("PaxCSwiper", "bt not connected");
			handler.post(new Runnable() {

				@Override
				public void run() {
					listener.onError(53250, URespCode.getRespCodeMsg(53250));
				}
			});

			AppDebug.e("PaxCSwiper", "bt not connected");
			return;
		}
		// Runs on the caller's thread before the worker exists. Another worker may be holding the
		// instance lock inside transceive; the cancel request below cannot be sent until that
		// exchange returns.
		comm.cancelRecv();

		worker = new Thread(new Runnable() {
			@Override
			public void run() {
				// No other method locks comm, so this only makes overlapping cancel calls run one
				// after another; the transceive inside still needs the instance lock.
				synchronized(comm)
				{
					AppDebug.d("PaxCSwiper", "###cancel");
					UCmd cmd = UCmd.cmdTable.get(UCmdType.CANCEL);
					Apdu apdu = new Apdu(cmd.CLA,cmd.INS);
					// Waits 500 ms before sending, on the worker thread.
					SystemClock.sleep(500);
					Apdu resp = transceive(apdu, 60*1000);
					if(resp == null){
						handler.post(new Runnable() {

							@Override
							public void run() {
								listener.onError(53250, URespCode.getRespCodeMsg(53250));
							}
						});

					}else{
						handler.post(new Runnable() {

							@Override
							public void run() {
								listener.onSuccess();
							}
						});

					}
				}
			}
		});
		worker.start();
	}

	/**
	 * Waits for a card of cardType; timeout is in seconds and is sent in the request. The reply is
	 * decoded as GBK and must hold a cardType field, which is passed to onCheckCardSuccess;
	 * otherwise 53251 is reported.
	 */
	public void checkCard(final String cardType, final int timeout, final UCheckCardListener listener) {
		AppDebug.d("PaxCSwiper", ">>>checkCard");
		if(null == protocol || !protocol.isConnected()){
			handler.post(new Runnable() {

				@Override
				public void run() {
					listener.onError(53250, URespCode.getRespCodeMsg(53250));
				}
			});

			AppDebug.e("PaxCSwiper", "bt not connected");
			return;
		}
		worker = new Thread(new Runnable() {

			@Override
			public void run() {
				String sendDataStr = "";
				sendDataStr += "cardType=";
				sendDataStr += cardType;
				sendDataStr += "|timeout=";
				sendDataStr += timeout;
				AppDebug.d("PaxCSwiper","send data string: " + sendDataStr);
				UCmd cmd = UCmd.cmdTable.get(UCmdType.WAITING_CARD);

				Apdu apdu = new Apdu(cmd.CLA,cmd.INS,(byte)0,(byte)0,sendDataStr.getBytes());
				// Posted before the exchange starts, so the listener learns the device is waiting
				// while recv is still blocked.
				handler.post(new Runnable() {

					@Override
					public void run() {
						listener.onWaitingForCard();
					}
				});
				// The receive limit is the device timeout plus 60 s: timeout 30 gives 90000 ms for
				// recv and 30000 ms for the send.
				final Apdu resp = transceive(apdu, timeout * 1000 + 60 * 1000);
				if (resp == null) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							listener.onError(53250, URespCode.getRespCodeMsg(53250));
						}
					});
					return;
				}

				if (resp.getStatus() != URespCode.SUCCESS) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							listener.onError(resp.getStatus(), URespCode.getRespCodeMsg(resp));
						}
					});
					AppDebug.e("PaxCSwiper", "resp code != 9000");
					return;
				}

				final byte[] respData = resp.getRspData();
				if (respData == null) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							listener.onError(53251, URespCode.getRespCodeMsg(53251));
						}
					});
					AppDebug.e("PaxCSwiper","no resp data");
					return;
				}
				String respDataStr = null;
				try {
					// If the platform lacked GBK the method would return with no listener
					// callback.
					respDataStr = new String(respData, "GBK");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					return;
				}
				final Hashtable<String, String> params = parseKeyValues(respDataStr);
				if(params.size() !=0 && params.containsKey("cardType") ){
					handler.post(new Runnable() {

						@Override
						public void run() {
							listener.onCheckCardSuccess(params.get("cardType"));
						}
					});
				}else{
					handler.post(new Runnable() {

						@Override
						public void run() {
							listener.onError(53251, URespCode.getRespCodeMsg(53251));
						}
					});
				}
			}
		});
		worker.start();

	}

	/**
	 * Sends PARAM_DOWNLOAD with packageNo=0 and no data field; updateTerminalParameters uses the
	 * same command with packages from 1. flag is 1 for PAX_AID and 0 otherwise. No listener call
	 * here is posted: the link error arrives on the caller's thread and the rest on the worker
	 * thread. Success needs only a success status; reply data is not read.
	 */
	public void clearTerminalParameters(final UParamType paramType, final UClearTermiParasListener listener) {
		AppDebug.d("PaxCSwiper", ">>>clearTerminalParameters");
		if(protocol==null || !protocol.isConnected()){
			listener.onError(53250, URespCode.getRespCodeMsg(53250));
			return;
		}
		worker = new Thread(new Runnable() {

			@Override
			public void run() {
				String sendDataStr = "";
				sendDataStr += "packageNo=";
				sendDataStr += "0";

				if(paramType == UParamType.PAX_AID){
					sendDataStr += "|flag=1";
				}else{
					sendDataStr +="|flag=0";
				}

				AppDebug.d("PaxCSwiper","send data string: " + sendDataStr);

				UCmd cmd = UCmd.cmdTable.get(UCmdType.PARAM_DOWNLOAD);
				Apdu apdu = new Apdu(cmd.CLA,cmd.INS,(byte)0,(byte)0,sendDataStr.getBytes());
				Apdu resp = transceive(apdu, 60*1000);
				if(resp == null){
					listener.onError(53250, URespCode.getRespCodeMsg(53250));
					return;
				}
				if(resp.getStatus()!=URespCode.SUCCESS){
					listener.onError(resp.getStatus(), URespCode.getRespCodeMsg(resp));
					AppDebug.e("PaxCSwiper","resp code != 9000");
					return;
				}

				listener.onClearTermParams();
			}
		});
		worker.start();
	}

	/**
	 * Runs on a worker thread and locks the class, so concurrent connects run one at a time. With
	 * no recorded address, new comm and protocol objects are built; with a different address, the
	 * old protocol is closed, the address cleared and new objects built; with the same address,
	 * the existing protocol is reused and connect is called on it again. connectedAddress is set
	 * only when protocol.connect() returns true; false or an exception both post 53249.
	 */
	public void connect(final String address, final UConnectListener listener) {
		AppDebug.d("PaxCSwiper", ">>>connect");
		worker = new Thread(new Runnable() {

			@Override
			public void run() {
				synchronized(PaxUCSwiper.class) {
					// Empty means no recorded connection, so any earlier comm and protocol objects
					// are replaced here without being closed by this branch.
					if (connectedAddress.equals("")) {
						AppDebug.d("PaxCSwiper", "first connect...");
						comm = new CommBluetooth(context, address);
						protocol = new BaiFuTong(context, comm);
					} else {
						AppDebug.d("PaxCSwiper", "has connected...");
						if (!address.equals(connectedAddress)) {
							AppDebug.d("PaxCSwiper", "connect another device...");
							try {
								// A close failure is only logged, so the switch to the new device
								// continues.
								protocol.close();
							} catch (BaiFuTongException e) {
								e.printStackTrace();
							}
							connectedAddress = "";
							comm = new CommBluetooth(context, address);
							protocol = new BaiFuTong(context, comm);
						}
					}
					try {
						if (protocol.connect()) {
							connectedAddress = address;
							handler.post(new Runnable() {

								@Override
								public void run() {
									listener.onSucc();
								}
							});

						} else {
							handler.post(new Runnable() {

								@Override
								public void run() {
									listener.onError(53249, URespCode.getRespCodeMsg(53249));
								}
							});

						}
					} catch (BaiFuTongException e) {
						e.printStackTrace();
						handler.post(new Runnable() {

							@Override
							public void run() {
								listener.onError(53249, URespCode.getRespCodeMsg(53249));
							}
						});
					}
				}// end synchronized(PaxUCSwiper.class)
			}
		});
		worker.start();
	}

	/**
	 * Runs on the caller's thread. If protocol reports connected it is closed, close errors
	 * ignored, and the address cleared. If protocol exists but is already not connected, the
	 * method returns before clearing connectedAddress, so a later connect to that same address
	 * reuses the existing protocol. With no protocol at all the address is still cleared.
	 */
	public void disConnect(){
		AppDebug.d("PaxCSwiper", ">>>disConnect");
		if (protocol != null){
			if(!protocol.isConnected()){
				return;
			}else{
				try {
					protocol.close();
				} catch (BaiFuTongException e) {
					e.printStackTrace();
				}
			}
		}
		connectedAddress = "";
	}

	/**
	 * Fetches a random value; the reply's random field is converted from hex text to bytes. Any
	 * non-empty parse is passed on without checking that random is among the keys.
	 */
	public void getRandom(final UGetRandomListener listener) {
		AppDebug.d("PaxCSwiper", ">>>getRandom");
		if(null == protocol || !protocol.isConnected()){
			handler.post(new Runnable() {

				@Override
				public void run() {
					listener.onError(53250, URespCode.getRespCodeMsg(53250));
				}
			});

			AppDebug.e("PaxCSwiper", "bt not connected");
			return;
		}

		worker = new Thread(new Runnable() {

			@Override
			public void run() {
				UCmd cmd = UCmd.cmdTable.get(UCmdType.GET_RANDOM);
				Apdu apdu = new Apdu(cmd.CLA,cmd.INS);
				final Apdu resp = transceive(apdu, 60*1000);
				if(resp == null){
					handler.post(new Runnable() {

						@Override
						public void run() {
							listener.onError(53250, URespCode.getRespCodeMsg(53250));
						}
					});

					return;
				}
				if(resp.getStatus()!=URespCode.SUCCESS){
					handler.post(new Runnable() {

						@Override
						public void run() {
							listener.onError(resp.getStatus(), URespCode.getRespCodeMsg(resp));
						}
					});

					AppDebug.e("PaxCSwiper","resp code != 9000");
					return;
				}
				final byte[] respData = resp.getRspData();
				if (respData == null) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							listener.onError(53251, URespCode.getRespCodeMsg(53251));
						}
					});

					AppDebug.e("PaxCSwiper","no resp data");
					return;
				}
				String respDataStr = new String(respData);
				final Hashtable<String, String> params = parseKeyValues(respDataStr);
				if(params.size() !=0){
					handler.post(new Runnable() {

						@Override
						public void run() {
							String random = params.get("random");
							listener.ongetRandom(Convert.str2Bcd(random));
						}
					});

				}else{
					handler.post(new Runnable() {

						@Override
						public void run() {
							listener.onError(53251, URespCode.getRespCodeMsg(53251));
						}
					});

				}
			}
		});
		worker.start();
	}

	/**
	 * Reads device information with a 30 s receive limit. All listener calls are direct: the link
	 * error on the caller's thread, the rest on the worker thread. The GBK-decoded reply fills
	 * UTerminalInfo field by field; a missing key leaves null, and an unparseable reply leaves
	 * every field null while onGetTerminalInfo is still called.
	 */
	public void getTermInfo(final UGetTermInfoListener listener) {
		AppDebug.d("PaxCSwiper", ">>>getTermInfo");
		if (protocol == null || !protocol.isConnected()) {
			listener.onError(53250, URespCode.getRespCodeMsg(53250));
			return;
		}
		worker = new Thread(new Runnable() {

			@Override
			public void run() {
				UCmd cmd = UCmd.cmdTable.get(UCmdType.GET_DEVICE_INFO);
				Apdu apdu = new Apdu(cmd.CLA, cmd.INS);
				Apdu resp = transceive(apdu, 30 * 1000);
				if (resp == null) {
					listener.onError(53250, URespCode.getRespCodeMsg(53250));
					return;
				}
				if (resp.getStatus() != URespCode.SUCCESS) {
					listener.onError(resp.getStatus(), URespCode.getRespCodeMsg(resp));
					AppDebug.e("PaxCSwiper", "resp code != 9000");
					return;
				}
				final byte[] respData = resp.getRspData();
				if (respData == null) {
					listener.onError(53251, URespCode.getRespCodeMsg(53251));
					AppDebug.e("PaxCSwiper", "no resp data");
					return;
				}
				String respDataStr = null;
				try {
					respDataStr = new String(respData, "GBK");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					return;
				}
				AppDebug.d("PaxCSwiper", "respDataStr=" + respDataStr);
				Hashtable<String, String> params = parseKeyValues(respDataStr);
				final UTerminalInfo terminalInfo = new UTerminalInfo();
				terminalInfo.termType = params.get("termType");
				terminalInfo.hardwareVer = params.get("hardwareVer");
				terminalInfo.firmwareVer = params.get("firmwareVer");
				terminalInfo.sn = params.get("sn");
				terminalInfo.ksn =params.get("ksn");
				terminalInfo.btMac = params.get("btMac");
				terminalInfo.bootloader = params.get("bootloader");
				terminalInfo.monitor = params.get("monitor");
				listener.onGetTerminalInfo(terminalInfo);
			}
		});
		worker.start();
	}

	/**
	 * Requests track data, sending the flag from buildFlagBytes and either a random (desIndex 0)
	 * or tdkIndex. The result is posted even when the reply parsed to an empty table: absent
	 * tracks and random stay unset, absent lengths become 0, and pan, expiryDate and
	 * cardHolderName are copied as found, possibly null.
	 */
	public void getTrackInfo(final UCtrlFlag ctrlFlag, final int desIndex, final byte[] random, final UGetTrackInfoListener listener) {

		AppDebug.d("PaxCSwiper", ">>>getTrackInfo");
		if(null == protocol || !protocol.isConnected()){
			handler.post(new Runnable() {

				@Override
				public void run() {
					listener.onError(53250, URespCode.getRespCodeMsg(53250));
				}
			});

			AppDebug.e("PaxCSwiper", "bt not connected");
			return;
		}
		worker = new Thread(new Runnable() {

			@Override
			public void run() {
				String sendDataStr = "";
				byte[] flag = buildFlagBytes(ctrlFlag);
				sendDataStr += "flag=";
				sendDataStr += Convert.bcd2Str(flag);

				if (desIndex == 0) {
					if (random == null || random.length == 0) {
						AppDebug.e("PaxCSwiper","param error desIndex or random");
						listener.onError(53254, URespCode.getRespCodeMsg(53254));
						return;
					}

					String randomStr = "";
					if(random.length==3 && random[0]=='N' && random[1]=='U' && random[2]=='L'){
						randomStr = "NUL";
					}else{
						randomStr = Convert.bcd2Str(random);
					}

					sendDataStr += "|random=";
					sendDataStr += randomStr;
				} else {
					if (random != null && random.length !=0 ) {
						AppDebug.e("PaxCSwiper",">param error desIndex or random");
						listener.onError(53254,URespCode.getRespCodeMsg(53254));
						return;
					}
					sendDataStr += "|tdkIndex=";
					sendDataStr += desIndex;
				}

				AppDebug.d("PaxCSwiper","send data string: " + sendDataStr);
				UCmd cmd = UCmd.cmdTable.get(UCmdType.GET_TRACKINFO);
				Apdu apdu = new Apdu(cmd.CLA,cmd.INS,(byte)0,(byte)0,sendDataStr.getBytes());

				final Apdu resp = transceive(apdu, 60*1000);
				if(resp == null){
					handler.post(new Runnable() {

						@Override
						public void run() {
							listener.onError(53250, URespCode.getRespCodeMsg(53250));
						}
					});

					return;
				}
				if(resp.getStatus()!=URespCode.SUCCESS){
					handler.post(new Runnable() {

						@Override
						public void run() {
							listener.onError(resp.getStatus(), URespCode.getRespCodeMsg(resp));
						}
					});

					AppDebug.e("PaxCSwiper","resp code != 9000");
					return;
				}
				final byte[] respData = resp.getRspData();
				if (respData == null) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							listener.onError(53251, URespCode.getRespCodeMsg(53251));
						}
					});

					AppDebug.e("PaxCSwiper","no resp data");
					return;
				}
				// Decoded with the platform default charset, unlike checkCard, getTermInfo and
				// secondIssuance, which use GBK.
				String respDataStr = new String(respData);
				final Hashtable<String, String> params = parseKeyValues(respDataStr);

				handler.post(new Runnable() {

					@Override
					public void run() {
						UTransResult uTransResult = new UTransResult();
						String track2Str = params.get("track2");
						if(track2Str!=null && track2Str.length()!=0){
							uTransResult.track2 = Convert.str2Bcd(track2Str);
						}
						String track3Str = params.get("track3");
						if(track3Str!=null && track3Str.length()!=0){
							uTransResult.track3 = Convert.str2Bcd(track3Str);
						}
						// Length fields are parsed as decimal integers only when present;
						// otherwise 0.
						uTransResult.track2Length = params.get("track2Length")==null?0:Integer.parseInt(params.get("track2Length"));
						uTransResult.track3Length = params.get("track3Length")==null?0:Integer.parseInt(params.get("track3Length"));
						uTransResult.pan = params.get("pan");
						String randomStr = params.get("random");
						if(randomStr!=null && randomStr.length()!=0){
							uTransResult.random = Convert.str2Bcd(randomStr);
						}
						uTransResult.expiryDate = params.get("expiryDate");
						uTransResult.cardHolderName = params.get("cardHolderName");
						listener.onGetTrakInfo(uTransResult);
					}
				});

			}
		});
		worker.start();

	}

	/**
	 * Has the device take a PIN for amount under key tpkIndex. timeout is a string of seconds,
	 * sent as given and also parsed for the receive limit. The reply must contain pinblock, which
	 * is returned as bytes; otherwise 53251.
	 */
	public void inputPin(final int keyIndex, final String amount, final String timeout, final UInputPinListener listener) {
		AppDebug.d("PaxCSwiper", ">>>inputPin");
		if(null == protocol || !protocol.isConnected()){
			handler.post(new Runnable() {

				@Override
				public void run() {
					listener.onError(53250, URespCode.getRespCodeMsg(53250));
				}
			});

			AppDebug.e("PaxCSwiper", "bt not connected");
			return;
		}
		worker = new Thread(new Runnable() {

			@Override
			public void run() {
				String sendDataStr = "";
				sendDataStr += "amount=";
				sendDataStr += amount;
				sendDataStr += "|timeout=";
				sendDataStr += timeout;
				sendDataStr += "|tpkIndex=";
				sendDataStr += keyIndex;
				AppDebug.d("PaxCSwiper","send data string: " + sendDataStr);
				UCmd cmd = UCmd.cmdTable.get(UCmdType.INPUT_PIN);
				Apdu apdu = new Apdu(cmd.CLA,cmd.INS,(byte)0,(byte)0,sendDataStr.getBytes());
				// "30" gives 30*1000 + 60000 = 90000 ms. The parse runs on the worker thread, so a
				// non-numeric timeout throws there before any request is sent.
				final Apdu resp = transceive(apdu, Integer.parseInt(timeout)*1000 + 60*1000);
				if(resp == null){
					handler.post(new Runnable() {

						@Override
						public void run() {
							listener.onError(53250, URespCode.getRespCodeMsg(53250));
						}
					});

					return;
				}
				if(resp.getStatus() != URespCode.SUCCESS){
					handler.post(new Runnable() {

						@Override
						public void run() {
							listener.onError(resp.getStatus(), URespCode.getRespCodeMsg(resp));
						}
					});

					AppDebug.e("PaxCSwiper","resp code != 9000");
					return;
				}

				byte[] respData = resp.getRspData();
				if(respData == null){
					handler.post(new Runnable() {

						@Override
						public void run() {
							listener.onError(53251, URespCode.getRespCodeMsg(53251));
						}
					});

					AppDebug.e("PaxCSwiper","no resp data");
					return;
				}
				String respDataStr = new String(respData);
				Hashtable<String, String> params = parseKeyValues(respDataStr);
				if(params.size()!=0 && params.containsKey("pinblock")){
					final String pin = params.get("pinblock");
					handler.post(new Runnable() {

						@Override
						public void run() {
							listener.onInputPinSucc(Convert.str2Bcd(pin));
						}
					});

				}else{
					handler.post(new Runnable() {

						@Override
						public void run() {
							listener.onError(53251, URespCode.getRespCodeMsg(53251));
						}
					});

				}
			}
		});
		worker.start();

	}

	/**
	 * Reflects the comm link status rather than the protocol's; false before the first connect
	 * because comm is null until then.
	 */
	public boolean isDeviceConnected(){
		AppDebug.d("PaxCSwiper", ">>>isDeviceConnected");
		return (comm!=null && comm.getConnectStatus() == IComm.ConnectStatus.CONNECTED);
	}

	/**
	 * Sends the online authorisation response code plus onlineData, which is left out when null or
	 * empty, and passes back the device's result. The reply is decoded as GBK. result defaults to
	 * 1 and scriptLen to 0 when absent, and a zero scriptLen passes a null script.
	 */
	public void secondIssuance(final String authRespCode, final byte[] plantEmvData, final USecondIssuanceListener listener) {
		AppDebug.d("PaxCSwiper", ">>>secondIssuance");
		if(null == protocol || !protocol.isConnected()){
			handler.post(new Runnable() {

				@Override
				public void run() {
					listener.onError(53250, URespCode.getRespCodeMsg(53250));
				}
			});

			AppDebug.e("PaxCSwiper", "bt not connected");
			return;
		}
		worker = new Thread(new Runnable() {

			@Override
			public void run() {
				String sendDataStr = "";
				sendDataStr += "authRespCode=";
				sendDataStr += authRespCode;
				if(plantEmvData!=null && plantEmvData.length!=0){
					sendDataStr += "|onlineData=";
					sendDataStr += Convert.bcd2Str(plantEmvData);
				}
				AppDebug.d("PaxCSwiper","send data string: " + sendDataStr);
				UCmd cmd = UCmd.cmdTable.get(UCmdType.PBOC_ONLINE_PROCESS);
				Apdu apdu = new Apdu(cmd.CLA,cmd.INS,(byte)0,(byte)0,sendDataStr.getBytes());
				final Apdu resp = transceive(apdu, 60*1000);
				if(resp == null){
					handler.post(new Runnable() {

						@Override
						public void run() {
							listener.onError(53250, URespCode.getRespCodeMsg(53250));
						}
					});

					AppDebug.e("PaxCSwiper","bt not connected");
					return;
				}

				if(resp.getStatus() != URespCode.SUCCESS){
					handler.post(new Runnable() {

						@Override
						public void run() {
							listener.onError(resp.getStatus(), URespCode.getRespCodeMsg(resp));
						}
					});

					AppDebug.e("PaxCSwiper","resp code != 9000");
					return;
				}

				byte[] respData = resp.getRspData();
				if(respData == null){
					handler.post(new Runnable() {

						@Override
						public void run() {
							listener.onError(53251, URespCode.getRespCodeMsg(53251));
						}
					});

					AppDebug.e("PaxCSwiper","no resp data");
					return;
				}
				String respDataStr = null;
				try {
					respDataStr = new String(respData, "GBK");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					return;
				}
				final Hashtable<String, String> params = parseKeyValues(respDataStr);
				handler.post(new Runnable() {

					@Override
					public void run() {
						byte[] field55 = null;
						int result = Integer.parseInt(params.get("result")==null?"1":params.get("result"));
						int scriptLen = Integer.parseInt(params.get("scriptLen")==null?"0":params.get("scriptLen"));
						String script = params.get("resultScript");
						String resultScript = null;
						if(scriptLen==0){
							resultScript = null;
						}else{
							// the script is prefixed with its length as two hex digits
							String scriptLenStr = "";
							// Worked values: scriptLen 10 gives "0a", 200 gives "c8"; from 256 on
							// the prefix has three digits.
							if(Integer.toHexString(scriptLen).length()==1){
								scriptLenStr= "0"+ Integer.toHexString(scriptLen);
							}else{
								scriptLenStr= Integer.toHexString(scriptLen);
							}
							resultScript = scriptLenStr + script;
						}

						String iccData = params.get("iccData");
						// field55 is never assigned, so a reply without iccData passes null as the
						// ICC data.
						listener.onICResponse(result, resultScript==null?null:Convert.str2Bcd(resultScript),iccData!=null?Convert.str2Bcd(iccData):field55);
					}
				});

			}
		});
		worker.start();

	}

	/**
	 * Starts the chip transaction with the flag byte, key selection and transaction details.
	 * desIndex is a byte; 0 selects the random path as in getTrackInfo. authAmt is always sent as
	 * returned by getAmount, while dateTime, currencyCode, transType and transNum are added only
	 * when non-null and non-empty.
	 */
	public void startPBOC(final UCtrlFlag ctrlFlag, final byte desIndex, final byte[] random, final UTransactionInfo transactionInfo, final UStartPBOCListener listener) {
		AppDebug.d("PaxCSwiper", ">>>startPBOC");
		if(null == protocol || !protocol.isConnected()){
			handler.post(new Runnable() {

				@Override
				public void run() {
					listener.onError(53250, URespCode.getRespCodeMsg(53250));
				}
			});

			AppDebug.e("PaxCSwiper", "bt not connected");
			return;
		}
		worker = new Thread(new Runnable() {

			@Override
			public void run() {
				String sendDataStr = "";
				byte[] flag = buildFlagBytes(ctrlFlag);
				sendDataStr += "flag=";
				sendDataStr += Convert.bcd2Str(flag);

				if (desIndex == 0) {
					if (random == null || random.length == 0) {
						AppDebug.e("PaxCSwiper","param error desIndex or random");
						listener.onError(53254,URespCode.getRespCodeMsg(53254));
						return;
					}

					String randomStr = "";
					if(random.length==3 && random[0]=='N' && random[1]=='U' && random[2]=='L'){
						randomStr = "NUL";
					}else{
						randomStr = Convert.bcd2Str(random);
					}

					sendDataStr += "|random=";
					sendDataStr += randomStr;
				} else {
					if (random != null && random.length !=0 ) {
						AppDebug.e("PaxCSwiper",">param error desIndex or random");
						listener.onError(53254,URespCode.getRespCodeMsg(53254));
						return;
					}
					sendDataStr += "|tdkIndex=";
					sendDataStr += desIndex;
				}

				sendDataStr += "|authAmt=";
				sendDataStr += transactionInfo.getAmount();
				if(transactionInfo.getDateTime()!=null && transactionInfo.getDateTime().length()!=0){
					sendDataStr += "|dateTime=";
					sendDataStr += transactionInfo.getDateTime();
				}

				if(transactionInfo.getCurrencyCode()!=null && transactionInfo.getCurrencyCode().length()!=0){
					sendDataStr += "|currencyCode=";
					sendDataStr += transactionInfo.getCurrencyCode();
				}

				if(transactionInfo.getTransType()!=null && transactionInfo.getTransType().length()!=0){
					sendDataStr += "|transType=";
					sendDataStr += transactionInfo.getTransType();
				}

				if(transactionInfo.getTransNum()!=null && transactionInfo.getTransNum().length()!=0){
					sendDataStr += "|transNum=";
					sendDataStr += transactionInfo.getTransNum();
				}

				AppDebug.d("PaxCSwiper","send data string: " + sendDataStr);
				UCmd cmd = UCmd.cmdTable.get(UCmdType.START_PBOC);
				Apdu apdu = new Apdu(cmd.CLA,cmd.INS,(byte)0,(byte)0,sendDataStr.getBytes());
				final Apdu resp = transceive(apdu, 60*1000);

				if(resp == null){
					handler.post(new Runnable() {

						@Override
						public void run() {
							listener.onError(53250, URespCode.getRespCodeMsg(53250));
						}
					});

					return;
				}

				if(resp.getStatus() != URespCode.SUCCESS){
					handler.post(new Runnable() {

						@Override
						public void run() {
							listener.onError(resp.getStatus(), URespCode.getRespCodeMsg(resp));
						}
					});

					AppDebug.e("PaxCSwiper","resp code != 9000");
					return;
				}

				byte[] respData = resp.getRspData();
				if(respData == null){
					handler.post(new Runnable() {

						@Override
						public void run() {
							listener.onError(53251, URespCode.getRespCodeMsg(53251));
						}
					});

					AppDebug.e("PaxCSwiper","no resp data");
					return;
				}
				// Default charset again, as in getTrackInfo.
				String respDataStr = new String(respData);
				final Hashtable<String, String> params = parseKeyValues(respDataStr);
				if(params.size() != 0){
					handler.post(new Runnable() {

						@Override
						public void run() {
							UTransResult uTransResult = new UTransResult();

							// Only four result strings map to UPBOCResultOption. Any other value
							// reports 53251 from the handler thread and skips onStartPboc. With no
							// result key, uTransResult.result keeps whatever UTransResult starts
							// with.
							if(params.containsKey("result")){
								String result = params.get("result");
								if(result.equals("APPROVED")){
									uTransResult.result = UPBOCResultOption.APPROVED;
								}else if(result.equals("DENIAL")){
									uTransResult.result = UPBOCResultOption.DENIAL;
								}else if(result.equals("FALLBACK")){
									uTransResult.result = UPBOCResultOption.FALLBACK;
								}else if(result.equals("ONLINE")){
									uTransResult.result = UPBOCResultOption.ONLINE;
								}else{
									listener.onError(53251, URespCode.getRespCodeMsg(53251));
									return;
								}
							}
							String track2Str = params.get("track2");
							if(track2Str!=null && track2Str.length()!=0){
								uTransResult.track2 = Convert.str2Bcd(track2Str);
							}

							// Parsed as decimal when present, else 0.
							uTransResult.track2Length = params.get("track2Length") == null?0:Integer.parseInt(params.get("track2Length"));
							uTransResult.pan = params.get("pan");
							String pinBlockStr = params.get("pinblock");
							if(pinBlockStr!=null && pinBlockStr.length()!=0){
								uTransResult.pinblock = Convert.str2Bcd(pinBlockStr);
							}
							String randomStr = params.get("random");
							if(randomStr!=null && randomStr.length()!=0){
								uTransResult.random = Convert.str2Bcd(randomStr);
							}
							uTransResult.expiryDate = params.get("expiryDate");
							uTransResult.cardHolderName = params.get("cardHolderName");
							uTransResult.cardSerial = params.get("cardSerial");
							uTransResult.cvm = params.get("cvm");
							String emvDataInfo = params.get("emvDataInfo");
							if(emvDataInfo !=null && emvDataInfo.length() !=0){
								uTransResult.emvDataInfo = Convert.str2Bcd(emvDataInfo);
							}

							listener.onStartPboc(uTransResult);
						}
					});

				}else{
					handler.post(new Runnable() {

						@Override
						public void run() {
							listener.onError(53251, URespCode.getRespCodeMsg(53251));
						}
					});

				}
			}
		});
		worker.start();

	}

	/**
	 * Starts a Bluetooth scan and forwards each discovery as name and address, then completion.
	 * These callbacks are not posted through the handler, so they arrive on whatever thread
	 * BluetoothScan uses. timeoutMs is narrowed to int for the scanner.
	 */
	public void startSearchDev(final long timeoutMs, final UDeviceSearchListener listener) {
		AppDebug.d("PaxCSwiper", ">>>search bt device");
		BluetoothScan.getInstance(context,
				new BtScanListener() {

					@Override
					public void onDiscovered(BtDevice device) {
						listener.onDiscoveredOneDevice(device.getName(),
								device.getAddress());
					}

					@Override
					public void onFinished() {
						listener.onDiscoverComplete();
					}
				}, (int) timeoutMs).start();
	}

	/**
	 * Fetches the scanner with a null listener and a 10 s timeout and stops it; the device link is
	 * not touched.
	 */
	public void stoptSearchDev() {
		AppDebug.d("PaxCSwiper", ">>>stoptSearchDev");
		BluetoothScan.getInstance(context, null, 10 * 1000).stop();
	}

	/**
	 * Uploads a firmware file in frames on a worker thread. The opening request, P1 0, carries the
	 * file length in four bytes. Middle frames go with P1 1, and the frame that ends exactly at
	 * the file end goes with P1 2. The upload completes when the offset the device reports equals
	 * the file length. Progress is posted after each middle frame.
	 */
	public void updateFirmware(final String FilePath, final UUpdateFirmwareListener listener) {
		AppDebug.d("PaxCSwiper", ">>>updateFirmware");

		if(null == protocol || !protocol.isConnected()){
			handler.post(new Runnable() {

				@Override
				public void run() {
					listener.onError(53250, URespCode.getRespCodeMsg(53250));
				}
			});

			AppDebug.e("PaxCSwiper", "bt not connected");
			return;
		}
		worker = new Thread(new Runnable() {

			@Override
			public void run() {
				final byte[] fileData = readFileBytes(FilePath);
				if(fileData == null){
					handler.post(new Runnable() {

						@Override
						public void run() {
							listener.onError(53253, URespCode.getRespCodeMsg(53253));
						}
					});

					AppDebug.e("PaxCSwiper", "getFileContent error");
					return;
				}
				AppDebug.d("PaxCSwiper","file length is " + fileData.length);
				// int2ByteArray writes the length into the four bytes from index 0. The opening
				// exchange uses a 30 s limit and later frames 60 s.
				byte[] length = new byte[4];
				Convert.int2ByteArray(fileData.length, length, 0);
				UCmd cmd = UCmd.cmdTable.get(UCmdType.FIRMWARE_UPDATE);
				Apdu apdu = new Apdu(cmd.CLA,cmd.INS ,(byte)0, (byte)0, length);
				Apdu resp = transceive(apdu, 30*1000);
				if(resp == null){
					handler.post(new Runnable() {

						@Override
						public void run() {
							listener.onError(53250, URespCode.getRespCodeMsg(53250));
						}
					});

					return;
				}
				final short state = resp.getStatus();
				if(resp.getStatus() != URespCode.SUCCESS){
					handler.post(new Runnable() {

						@Override
						public void run() {
							listener.onError(state, URespCode.getRespCodeMsg(state));
						}
					});

					AppDebug.e("PaxCSwiper","resp code != 9000");
					return;
				}

				byte[] respData = resp.getRspData();
				if (respData == null) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							listener.onError(53251, URespCode.getRespCodeMsg(53251));
						}
					});

					AppDebug.e("PaxCSwiper","no resp data");
					return;
				}
				// each reply holds the next frame length (2 bytes) and the offset reached so far (4 bytes)
				int offset = 0;
				// offset stays 0, so every reply is read from its start: the length from bytes 0-1
				// and the position from bytes 2-5.
				int len = Convert.byteArray2Short(respData, offset);
				downloadOffset = Convert.byteArray2Int(respData, offset + 2);
				// Worked example for a 1000-byte file: replies (400,0) send bytes 0-399 with P1 1;
				// (400,400) send 400-799 with P1 1; (200,800) satisfy 800+200 == 1000 and send the
				// last frame with P1 2; a reported offset of 1000 then ends in onDownloadComplete.
				// A negative length or an offset outside 0..file length leaves the loop.
				while (len >= 0 && downloadOffset >= 0 && downloadOffset <= fileData.length) {
					AppDebug.d("PaxCSwiper","has download " +downloadOffset+ "  total is " + fileData.length);
					if (downloadOffset == fileData.length) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								listener.onDownloadComplete();
							}
						});

						return;
					} else if (downloadOffset + len < fileData.length) {
						// The frame ends before the file end, so len bytes are copied from the
						// reported offset and sent as a middle frame.
						AppDebug.d("PaxCSwiper","################## continue...");
						byte[] data = new byte[len];
						System.arraycopy(fileData, downloadOffset, data, 0,len);
						Apdu apduReq = new Apdu(cmd.CLA,cmd.INS ,(byte)1, (byte)0, data);
						resp = transceive(apduReq, 60*1000);
						if(resp == null){
							handler.post(new Runnable() {

								@Override
								public void run() {
									listener.onError(53250, URespCode.getRespCodeMsg(53250));
								}
							});

							return;
						}
						short tmpState = resp.getStatus();
						final short status = tmpState;
						if(resp.getStatus() != URespCode.SUCCESS){
							handler.post(new Runnable() {

								@Override
								public void run() {
									listener.onError(status, URespCode.getRespCodeMsg(status));
								}
							});

							AppDebug.e("PaxCSwiper","resp code != 9000");
							return;
						}
						respData = resp.getRspData();
						if (respData == null) {
							handler.post(new Runnable() {

								@Override
								public void run() {
									listener.onError(53251, URespCode.getRespCodeMsg(53251));
								}
							});

							AppDebug.e("PaxCSwiper","no resp data");
							return;
						}
						// Both the next frame length and the new offset come from this reply.
						len = Convert.byteArray2Short(respData, offset);
						downloadOffset = Convert.byteArray2Int(respData, offset + 2);
						handler.post(new Runnable() {

							@Override
							public void run() {
								listener.onDownloadProgress(downloadOffset, fileData.length);
							}
						});

					} else if (downloadOffset + len == fileData.length) {
						// Last frame: only the offset is read back afterwards, len keeps its old
						// value, and the next pass normally finds the offset equal to the file
						// length.
						AppDebug.d("PaxCSwiper","################## last frame");
						byte[] data = new byte[len];
						System.arraycopy(fileData, downloadOffset, data, 0,
								len);
						Apdu apduReq = new Apdu(cmd.CLA,cmd.INS,(byte)2, (byte)0, data);
						resp = transceive(apduReq, 60*1000);
						if(resp == null){
							handler.post(new Runnable() {

								@Override
								public void run() {
									listener.onError(53250, URespCode.getRespCodeMsg(53250));
								}
							});

							return;
						}
						final short status2 = resp.getStatus();
						if(resp.getStatus() != URespCode.SUCCESS){
							handler.post(new Runnable() {

								@Override
								public void run() {
									listener.onError(status2, URespCode.getRespCodeMsg(status2));
								}
							});

							AppDebug.e("PaxCSwiper","resp code != 9000");
							return;
						}
						respData = resp.getRspData();
						if (respData == null) {
							handler.post(new Runnable() {

								@Override
								public void run() {
									listener.onError(53251, URespCode.getRespCodeMsg(53251));
								}
							});

							AppDebug.e("PaxCSwiper","no resp data");
							return;
						}
						downloadOffset = Convert.byteArray2Int(respData,offset + 2);
					} else {
						// A frame that would run past the file end is refused with 53251 and
						// nothing is sent.
						handler.post(new Runnable() {

							@Override
							public void run() {
								listener.onError(53251, URespCode.getRespCodeMsg(53251));
							}
						});

						AppDebug.e("PaxCSwiper","date length error");
						return;
					}
				}
				// Reached only when the loop condition fails.
				handler.post(new Runnable() {

					@Override
					public void run() {
						listener.onError(53251, URespCode.getRespCodeMsg(53251));
					}
				});

			}
		});
		worker.start();

	}

	/**
	 * Sends each array in paramList as one package, numbered from 1, in order on a worker thread,
	 * stopping at the first failed exchange or non-success status. An empty list sends nothing and
	 * calls onUpdateTermParams at once. Listener calls are direct, not posted.
	 */
	public void updateTerminalParameters(final UParamType paramType, final ArrayList<byte[]> paramList, final UUpdateTermiParasListener listener) {
		AppDebug.d("PaxCSwiper",">>>updateTerminalParameters");
		if(protocol==null || !protocol.isConnected()){
			listener.onError(53250, URespCode.getRespCodeMsg(53250));
			return;
		}
		worker = new Thread(new Runnable() {

			@Override
			public void run() {

				for(int i=0; i<paramList.size(); i++){
					// Numbers past 127 wrap in the byte cast: the 128th array (i 127) is sent as
					// packageNo=-128.
					byte packNo = (byte)(1+i);
					byte[] data = paramList.get(i);
					Apdu apdu = _updateTerminalParameters(paramType, packNo, data);
					if(apdu == null){
						listener.onError(53250, URespCode.getRespCodeMsg(53250));
						return;
					}
					if(apdu.getStatus()!=URespCode.SUCCESS){
						listener.onError(apdu.getStatus(), URespCode.getRespCodeMsg(apdu));
						AppDebug.e("PaxCSwiper","resp code != 9000");
						return;
					}
					AppDebug.d("PaxCSwiper","download pack " + i + "1success");
				}

				listener.onUpdateTermParams();
			}
		});
		worker.start();
	}

	/**
	 * Loads a key into the device. Key types are sent as enum ordinal plus one, so the first
	 * constant becomes 1. keyValue goes in the data field only when non-null. Success depends on
	 * the status alone; reply data is not read, and destKeyType is passed back.
	 */
	public void writeKey(final UKeyInfo ukeyInfo, final UWriteKeyListener listener) {
		AppDebug.d("PaxCSwiper", ">>>writeKey");
		if(null == protocol || !protocol.isConnected()){
			handler.post(new Runnable() {

				@Override
				public void run() {
					listener.onError(53250, URespCode.getRespCodeMsg(53250));
				}
			});

			AppDebug.e("PaxCSwiper", "bt not connected");
			return;
		}
		worker = new Thread(new Runnable() {

			@Override
			public void run() {
				String sendDataStr = "";
				sendDataStr += "srcKeyType=";
				sendDataStr += ukeyInfo.srcKeyType.ordinal()+1;
				sendDataStr += "|srcKeyIndex=";
				sendDataStr += ukeyInfo.srcKeyIndex;
				sendDataStr += "|destKeyType=";
				sendDataStr += ukeyInfo.destKeyType.ordinal()+1;
				sendDataStr += "|destKeyIndex=";
				sendDataStr += ukeyInfo.destKeyIndex;
				sendDataStr += "|checkMode=";
				sendDataStr += ukeyInfo.checkMode;
				if(ukeyInfo.keyValue!=null) {
					sendDataStr += "|data=";
					sendDataStr += Convert.bcd2Str(ukeyInfo.keyValue);
				}
				if(ukeyInfo.checkValue!=null){
					// With checkMode 3 the check value is sent as is; any other mode prefixes it
					// with "04".
					if(ukeyInfo.checkMode == 3){
						sendDataStr += "|checkValue=";
						sendDataStr += Convert.bcd2Str(ukeyInfo.checkValue);
					}else{
						sendDataStr += "|checkValue=";
						sendDataStr += "04";
						sendDataStr += Convert.bcd2Str(ukeyInfo.checkValue);
					}
				}
				AppDebug.d("PaxCSwiper","send data string: " + sendDataStr);

				UCmd cmd = UCmd.cmdTable.get(UCmdType.WRITE_KEY);
				Apdu apdu = new Apdu(cmd.CLA,cmd.INS,(byte)0,(byte)0,sendDataStr.getBytes());
				final Apdu resp = transceive(apdu, 60*1000);
				if(resp == null){
					handler.post(new Runnable() {

						@Override
						public void run() {
							listener.onError(53250, URespCode.getRespCodeMsg(53250));
						}
					});

					return;
				}
				if(resp.getStatus() != URespCode.SUCCESS){
					handler.post(new Runnable() {

						@Override
						public void run() {
							listener.onError(resp.getStatus(), URespCode.getRespCodeMsg(resp));
						}
					});

					AppDebug.e("PaxCSwiper","resp code != 9000");
					return;
				}
				handler.post(new Runnable() {

					@Override
					public void run() {
						listener.onWriteKeySucc(ukeyInfo.destKeyType);
					}
				});

			}
		});
		worker.start();

	}

}
