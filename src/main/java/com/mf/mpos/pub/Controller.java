/*
 * Static facade that drives a card reader over MessageComm. Each command method builds a
 * MessageBuilder with a command code, exchanges it with a timeout or a retry count, and copies
 * fields out of the MessageReader into a result object. It reads those fields only when the comm
 * return is NOERROR; otherwise just the status comes back. init stores the manufacturer id that
 * later calls consult and hands the context and connection mode to MessageComm. connectPos opens
 * the link and completes a handshake. The card calls (openCard, readCardTrack,
 * startEmvTransaction) and sendTransactionTlv then exchange with the open channel.
 */
package com.mf.mpos.pub;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.mf.mpos.audio.AudioRecordManager;
import com.mf.mpos.audio.HeadsetAudioPlayer;
import com.mf.mpos.message.MessageBuilder;
import com.mf.mpos.message.MessageComm;
import com.mf.mpos.message.MessageReader;
import com.mf.mpos.pub.CommEnum.COMMRET;
import com.mf.mpos.pub.CommEnum.CONNECTMODE;
import com.mf.mpos.pub.CommEnum.ECASHPERMIT;
import com.mf.mpos.pub.CommEnum.EMVEXECTYPE;
import com.mf.mpos.pub.CommEnum.FORCEONLINE;
import com.mf.mpos.pub.CommEnum.OPENCARDTYPE;
import com.mf.mpos.pub.CommEnum.PANMASK;
import com.mf.mpos.pub.CommEnum.READCARDTRACK;
import com.mf.mpos.pub.CommEnum.SWIPECARDTYPE;
import com.mf.mpos.pub.CommEnum.TRANSTYPE;
import com.mf.mpos.pub.result.ByteArrayResult;
import com.mf.mpos.pub.result.CommError;
import com.mf.mpos.pub.result.DataResult;
import com.mf.mpos.pub.result.EmptyResult;
import com.mf.mpos.pub.result.EmvStartResult;
import com.mf.mpos.pub.result.FlagResult;
import com.mf.mpos.pub.result.PanResult;
import com.mf.mpos.pub.result.PlainResult;
import com.mf.mpos.pub.result.PosStatusResult;
import com.mf.mpos.pub.result.SwipeResult;
import com.mf.mpos.util.ByteUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class Controller {
	
	private static String logTag = "Controler";

	/**
	 * Narrowed from the int given to init. It is appended to every string command. Values 0 and 3
	 * make sendTlv read card fields by TLV tags, and 0 alone makes parseCardTrack truncate the
	 * holder name and expiry.
	 */
	public static byte manufacturerId = 0;
	/**
	 * Default listener that only logs plug events. It is public and static, so a caller can assign
	 * its own.
	 */
	public static DeviceListener deviceListener = new DeviceListener() {

		@Override
		public void onPlugin(String btaddress) {
			Log.i(logTag, "listener device_Plugin " + btaddress);
		}

		@Override
		public void onPlugout(String btaddress) {
			Log.i(logTag, "listener device_Plugout " + btaddress);
		}
		
	};

	/**
	 * Connects, then requires a handshake before reporting success. In audio mode it first sends
	 * the config and gives up if that returns CANCEL. It then sends the local time and succeeds
	 * only on a NOERROR reply. Any failure after the link opened disconnects, so no half-open
	 * channel is left behind.
	 */
	public static CommError connectPos(String btaddress) {
		CommError ce = new CommError();
		ce.message = "连接失败";

		CONNECTMODE mode = Controller.getConnectMode();
		mode = CONNECTMODE.BLUETOOTH;
		// The caller's address is passed through DeviceModel.resolveAddress before connecting and
		// before it is handed to sendConfig.
		btaddress = DeviceModel.resolveAddress(btaddress);
		ce.success = MessageComm.connect(btaddress);
		if (ce.success) {
			// Because of the short-circuit &&, the config is sent only in audio mode. In other
			// modes flag is false and the time handshake runs directly.
			boolean flag = Controller.getConnectMode() == CONNECTMODE.AUDIO &&
					Controller.sendConfig(btaddress, 1000).getCommRet() == COMMRET.CANCEL;
			if (!flag) {
				Date date = new Date();
				String format = "yyyyMMddHHmmss";
				SimpleDateFormat sdf = new SimpleDateFormat(format);
				String timeMessage = sdf.format(date);
				// The time goes out as a 14-digit yyyyMMddHHmmss string with a 5 s timeout.
				PlainResult pr = sendStringCommand(timeMessage, 5000);
				ce.success = pr.result == COMMRET.NOERROR;
			} else {
				ce.success = false;
			}
			if (!ce.success) {
				disconnectPos();
			}
		}

		// Runs whether or not the connection worked, so code carries the audio bps base even on
		// success.
		if (getConnectMode() == CONNECTMODE.AUDIO) {
			ce.code = AudioRecordManager.getBpsBase();
			if (!ce.success) {
				ce.message = "请确保已关闭音效，音量最大，允许录音";
				// The most specific message wins: a null headset receiver is checked first, then
				// an audioTrack that is false. Otherwise the generic audio message set just above
				// stays.
				if (HeadsetAudioPlayer.headsetReceiver == null) {
					ce.message = "Controler.Init() 未调用";
				} else if (!HeadsetAudioPlayer.headsetReceiver.audioTrack) {
					ce.message = "音频设备未插入";
				}
			}
		}

		Log.i(logTag, "connectPos  " + ce.success);
		return ce;
	}

	/**
	 * Selects the tags to request by transaction type, keeping the order shown. Purchase-like
	 * types ask for 21 tags, the script type for 11, reversal for 5, and TC for 20 (the purchase
	 * set without DEDICATED_FILE_NAME). Any other type leaves the list empty, so sendTlv sends a
	 * command with no tag bytes.
	 */
	public static DataResult sendTransactionTlv(TRANSTYPE tt, boolean readDeviceInfo) {
		// tags requested from the device for the given transaction type
		List<byte[]> list = new ArrayList<byte[]>();
		switch (tt) {
		case FUNC_BALANCE:
		case FUNC_SALE:
		case FUNC_PREAUTH:
		case FUNC_INSTALMENT:
		case FUNC_BONUS_IIS_SALE:
		case FUNC_BONUS_ALLIANCE:
		case FUNC_QPBOC:
		case FUNC_EC_PURCHASE:
		case FUNC_EC_LOAD:
		case FUNC_EC_LOAD_CASH:
		case FUNC_EC_NOT_BIND_IN:
		case FUNC_EC_VOID_LOAD_CASH:
			list.add(TlvTags.APP_CRYPTOGRAM);
			list.add(TlvTags.CRYPTOGRAM_INFO_DATA);
			list.add(TlvTags.ISSUER_APP_DATA);
			list.add(TlvTags.UNPREDICTABLE_NUMBER);
			list.add(TlvTags.APP_TRANSACTION_COUNTER);
			list.add(TlvTags.TERMINAL_VERIFICATION_RESULTS);
			list.add(TlvTags.TRANSACTION_DATE);
			list.add(TlvTags.TRANSACTION_TYPE);
			list.add(TlvTags.AMOUNT_AUTHORISED);
			list.add(TlvTags.TRANSACTION_CURRENCY_CODE);
			list.add(TlvTags.APP_INTERCHANGE_PROFILE);
			list.add(TlvTags.TERMINAL_COUNTRY_CODE);
			list.add(TlvTags.AMOUNT_OTHER);
			list.add(TlvTags.TERMINAL_CAPABILITIES);
			list.add(TlvTags.CVM_RESULTS);
			list.add(TlvTags.TERMINAL_TYPE);
			list.add(TlvTags.IFD_SERIAL_NUMBER);
			list.add(TlvTags.DEDICATED_FILE_NAME);
			list.add(TlvTags.APP_VERSION_NUMBER);
			list.add(TlvTags.TRANSACTION_SEQUENCE_COUNTER);
			list.add(TlvTags.CARD_PRODUCT_INFO);
			break;
		case FUNC_EMV_SCRIPE:
			list.add(TlvTags.TERMINAL_CAPABILITIES);
			list.add(TlvTags.TERMINAL_VERIFICATION_RESULTS);
			list.add(TlvTags.UNPREDICTABLE_NUMBER);
			list.add(TlvTags.TRANSACTION_SEQUENCE_COUNTER);
			list.add(TlvTags.ISSUER_APP_DATA);
			list.add(TlvTags.APP_CRYPTOGRAM);
			list.add(TlvTags.APP_TRANSACTION_COUNTER);
			list.add(TlvTags.APP_INTERCHANGE_PROFILE);
			list.add(TlvTags.ISSUER_SCRIPT_RESULT);
			list.add(TlvTags.TERMINAL_COUNTRY_CODE);
			list.add(TlvTags.TRANSACTION_DATE);
			break;
		case FUNC_REVERSAL:
			list.add(TlvTags.TERMINAL_VERIFICATION_RESULTS);
			list.add(TlvTags.TRANSACTION_SEQUENCE_COUNTER);
			list.add(TlvTags.ISSUER_APP_DATA);
			list.add(TlvTags.APP_TRANSACTION_COUNTER);
			list.add(TlvTags.ISSUER_SCRIPT_RESULT);
			break;
			
		case FUNC_TC:
			list.add(TlvTags.APP_CRYPTOGRAM);
			list.add(TlvTags.CRYPTOGRAM_INFO_DATA);
			list.add(TlvTags.ISSUER_APP_DATA);
			list.add(TlvTags.UNPREDICTABLE_NUMBER);
			list.add(TlvTags.APP_TRANSACTION_COUNTER);
			list.add(TlvTags.TERMINAL_VERIFICATION_RESULTS);
			list.add(TlvTags.TRANSACTION_DATE);
			list.add(TlvTags.TRANSACTION_TYPE);
			list.add(TlvTags.AMOUNT_AUTHORISED);
			list.add(TlvTags.TRANSACTION_CURRENCY_CODE);
			list.add(TlvTags.APP_INTERCHANGE_PROFILE);
			list.add(TlvTags.TERMINAL_COUNTRY_CODE);
			list.add(TlvTags.AMOUNT_OTHER);
			list.add(TlvTags.TERMINAL_CAPABILITIES);
			list.add(TlvTags.CVM_RESULTS);
			list.add(TlvTags.TERMINAL_TYPE);
			list.add(TlvTags.IFD_SERIAL_NUMBER);
			list.add(TlvTags.APP_VERSION_NUMBER);
			list.add(TlvTags.TRANSACTION_SEQUENCE_COUNTER);
			list.add(TlvTags.CARD_PRODUCT_INFO);
			break;

		default:
			break;
		}
		return sendTlv(list, readDeviceInfo);
	}

	public static DataResult sendTlv(List<byte[]> list) {
		return sendTlv(list, false);
	}

	/**
	 * Concatenates the raw tag bytes in list order; for example, a 2-byte tag and a 1-byte tag
	 * give a 3-byte body. The request is sent as command 0x1C04 with a 5 s timeout and 3 tries.
	 * The reply is read in a fixed order: length-prefixed data, a short length, then an 8-byte
	 * signature.
	 */
	public static DataResult sendTlv(List<byte[]> list, boolean readDeviceInfo) {
		int nTagCount = 0;
		for (byte[] tag : list) {
			nTagCount += tag.length;
		}
		byte btag[] = new byte[nTagCount];
		int offset = 0;
		for (byte[] tag : list) {
			System.arraycopy(tag, 0, btag, offset, tag.length);
			offset += tag.length;
		}
		MessageBuilder mb = new MessageBuilder(0x1C04);
		mb.addBytes(btag);
		int nTimeout = 5000;
		MessageReader mr = MessageComm.exchangeWithRetry(mb, nTimeout, 3);
		DataResult v = new DataResult();
		v.result = mr.getCommRet();
		if (v.result == COMMRET.NOERROR) {
			v.data = mr.readLengthPrefixed();
			v.length = mr.readShort();
			v.signature = mr.readBytes(8);
			// Device info costs a second exchange, and its status overwrites v.result. A failure
			// there makes the whole call fail, even though the TLV data above was already filled
			// in.
			if (readDeviceInfo) {
				if (manufacturerId == 0 || manufacturerId == 3) {
					list = new ArrayList<byte[]>();
					list.add(TlvTags.PAN);
					list.add(TlvTags.PAN_SEQUENCE_NUMBER);
					list.add(TlvTags.TRACK2_DATA);
					list.add(TlvTags.EXPIRY_DATE);
					// The nested call uses the one-argument overload, so readDeviceInfo is false
					// there and the recursion stops after one level.
					DataResult ir = Controller.sendTlv(list);
					v.result = ir.result;
					if (v.result == COMMRET.NOERROR) {
						// A parse error is only logged. Fields assigned before the exception keep
						// their values, and extractField still runs.
						try {
							Vector<TlvItem> vt = new Vector<TlvItem>();
							ByteUtils.parseTlv(vt, ir.data, ir.length);
							// The tag-to-field mapping is: PAN to name, PAN_SEQUENCE_NUMBER to
							// number, EXPIRY_DATE to label, and TRACK2_DATA to expiry. A tag that
							// appears twice keeps its last value.
							for (TlvItem item : vt) {
								if (item.hasTag(TlvTags.PAN)) {
									v.name = item.getValue();
								} else if (item.hasTag(TlvTags.PAN_SEQUENCE_NUMBER)) {
									v.number = item.getValue();
								} else if (item.hasTag(TlvTags.EXPIRY_DATE)) {
									v.label = item.getValue();
								} else if (item.hasTag(TlvTags.TRACK2_DATA)) {
									v.expiry = item.getValue();
								}
							}
						} catch (Exception e) {
							String info = "parse  icinfo.tlvData error   s_nManufacturerID = "
									+ (int) manufacturerId;
							Log.v(logTag, info);
						}
						// If the EXPIRY_DATE tag was missing, label is derived from the value
						// stored in expiry by extractField.
						v.label = extractField(v.label, v.expiry);
					}
				} else {
					ByteArrayResult bar = queryKeyInfo();
					v.result = bar.result;
					if (v.result == COMMRET.NOERROR) {
						// Each block is rendered with twice its byte length in characters. The
						// first, second and fourth blocks go through bytesToText, and the third
						// goes through bytesToHex.
						v.name = ByteUtils.bytesToText(bar.firstBlock, bar.firstBlock.length * 2, 0, true);
						v.number = ByteUtils.bytesToText(bar.secondBlock, bar.secondBlock.length * 2, 0, true);
						v.expiry = ByteUtils.bytesToHex(bar.thirdBlock, bar.thirdBlock.length * 2, 0);
						v.label = ByteUtils.bytesToText(bar.fourthBlock, bar.fourthBlock.length * 2, 0, true);
					}
				}
			}
		}
		return v;
	}

	/**
	 * A timeout of 0 is replaced by 60. Only the low 8 bits are sent, so 300 goes out as 44. A
	 * fixed 0x01 byte follows, then the scheme id. An emvautotimeout of 0 is sent as an empty hex
	 * string. The exchange waits up to 100 s.
	 */
	public static SwipeResult openCard(String schemeID, long emvautotimeout,
			int nOpenTimeout, OPENCARDTYPE openCardType,
			String isSupportMultiApp) {
		MessageBuilder mb = new MessageBuilder(0xD121);
		mb.addByte(openCardType.toByte());
		nOpenTimeout = nOpenTimeout == 0 ? 60 : nOpenTimeout;
		mb.addByte((byte) nOpenTimeout);
		mb.addByte((byte) 0x01);

		mb.addHexString(schemeID);

		mb.addHexString(emvautotimeout == 0 ? "" : String.valueOf(emvautotimeout));

		MessageReader mr = MessageComm.exchangeWithTimeout(mb, 100000);
		SwipeResult sr = new SwipeResult();
		sr.result = mr.getCommRet();
		if (sr.result == COMMRET.NOERROR) {
			byte byType = mr.readByte();
			// TIMEOVER is the fallback. A type byte that is negative or beyond the enum's range
			// throws on indexing, the exception is caught, and the result stays TIMEOVER.
			sr.swipeCardType = SWIPECARDTYPE.TIMEOVER;
			try {
				sr.swipeCardType = SWIPECARDTYPE.values()[byType];
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return sr;
	}

	/**
	 * Fields are parsed only when the first byte is 0, and the reads must follow the device's
	 * field order exactly. When manufacturerId is 0, the holder name and expiry are cut to the
	 * lengths read from lengthA and lengthB. A length larger than the string makes substring
	 * throw.
	 */
	public static PanResult parseCardTrack(MessageReader mr, PANMASK panMask) {
		PanResult r = new PanResult();
		r.result = mr.getCommRet();
		if (r.result == COMMRET.NOERROR) {
			r.masked = mr.readByte() == 0;
			if (r.masked) {
				r.panMask = panMask;
				r.pan = mr.toHexString(false);
				r.track2 = mr.readHexString(2);
				r.ksn = mr.readBytes(3);
				r.lengthA = mr.readByte();
				r.lengthB = mr.readByte();
				r.holderName = mr.toHexString(true);
				if (manufacturerId == 0) {
					r.holderName = r.holderName.substring(0, r.lengthA);
				}
				r.cardExpiry = mr.toHexString(true);
				if (manufacturerId == 0) {
					r.cardExpiry = r.cardExpiry.substring(0, r.lengthB);
				}
				r.track = mr.readBytes(8);
			}
		}
		return r;
	}

	/**
	 * Sends the track selector and the mask byte. The same mask value is copied into the result by
	 * parseCardTrack.
	 */
	public static PanResult readCardTrack(READCARDTRACK track,
			PANMASK PHexMask) {
		MessageBuilder mb = new MessageBuilder(0xD122);
		mb.addByte(track.toByte());
		mb.addByte(PHexMask.toByte());
		MessageReader mr = MessageComm.exchangeWithRetry(mb, 5000, 3);
		PanResult r = parseCardTrack(mr, PHexMask);
		return r;
	}

	/**
	 * Appends manufacturerId after the string and returns only the comm status, with no payload.
	 */
	public static PlainResult sendStringCommand(String cmd, int nTimeout) {
		MessageBuilder mb = new MessageBuilder(0x1D04);
		mb.addString(cmd);
		mb.addByte(manufacturerId);
		MessageReader mr = MessageComm.exchangeWithTimeout(mb, nTimeout);
		PlainResult r = new PlainResult();
		r.result = mr.getCommRet();
		return r;
	}

	/**
	 * For FULL, it packs up to three TLVs into a 256-byte buffer and sends only the used part.
	 * Each amount is padded with '0' to 12 digits, which pack into 6 BCD bytes. Other exec types
	 * send an empty hex string in that slot. Three option bytes follow either way. After a 300 ms
	 * pause there is a single try with a 100 s timeout.
	 */
	public static EmvStartResult startEmvTransaction(long transactionAmount,
			long cashbackAmount, TRANSTYPE transinitType, ECASHPERMIT ecashPermit,
			EMVEXECTYPE execEmvCmd, FORCEONLINE forceOnline) {
		MessageBuilder mb = new MessageBuilder(0x1C05);
		if (execEmvCmd.equals(EMVEXECTYPE.FULL)) {
			byte[] btag = new byte[256];
			int offset = 0;

			String s12Amount = String.valueOf(transactionAmount);
			s12Amount = ByteUtils.padString(s12Amount, "0", 12, 0);
			byte[] bAmount = ByteUtils.stringToBcd(s12Amount, 0, 12, 0);
			offset += ByteUtils.packTlv(btag, offset, TlvTags.AMOUNT_AUTHORISED, TlvTags.AMOUNT_AUTHORISED.length, bAmount, bAmount.length);

			String s12CashbackAmount = String.valueOf(cashbackAmount);
			s12CashbackAmount = ByteUtils.padString(s12CashbackAmount, "0", 12, 0);
			byte[] bCashbackAmount = ByteUtils.stringToBcd(s12CashbackAmount, 0, 12, 0);
			offset += ByteUtils.packTlv(btag, offset, TlvTags.AMOUNT_OTHER, TlvTags.AMOUNT_OTHER.length, bCashbackAmount, bCashbackAmount.length);

			byte[] transtype = new byte[1];
			transtype[0] = CodeConverter.toTransTypeCode(transinitType);
			offset += ByteUtils.packTlv(btag, offset, TlvTags.TRANSACTION_TYPE, TlvTags.TRANSACTION_TYPE.length, transtype, transtype.length);
			mb.addBytesPart(btag, offset);
		} else {
			mb.addHexString("");
		}

		mb.addByte(ecashPermit.toByte());
		mb.addByte(execEmvCmd.toByte());
		mb.addByte(forceOnline.toByte());

		ByteUtils.sleep(300L);
		MessageReader mr = MessageComm.exchangeWithRetry(mb, 100000, 1);
		EmvStartResult r = new EmvStartResult();
		r.result = mr.getCommRet();
		if (r.result == COMMRET.NOERROR) {
			byte bStatus = mr.readByte();
			r.emvResult = CodeConverter.toEmvResult(bStatus);
			// ready is true only when the second byte is exactly 1.
			r.ready = mr.readByte() == 1;
		}
		return r;
	}

	// falls back to the four characters after the 'D' or '=' separator of the track data
	public static String extractField(String f57, String track) {
		if (f57 == null || f57.length() == 0) {
			if (track != null && track.length() > 0) {
				int pos = track.indexOf("D");
				if (pos == -1) {
					pos = track.indexOf("=");
				}
				if (pos != -1) {
					f57 = track.substring(pos + 1, pos + 5);
				}
			}
		}
		return f57;
	}

	public static void resetMessageChannel() {
		MessageComm.destroy();
	}

	/**
	 * Logs the SDK version, the device model and the connect info. It then marks DeviceModel
	 * initialized, stores the id narrowed to a byte, and initializes MessageComm.
	 */
	public static void init(Context context, CONNECTMODE connectMode, int manufacturerId) {
		Log.w(logTag, getSdkVersion());
		Log.w(logTag, "MODEL:" + Build.MODEL);
		Log.w(logTag, "ModelConnectInfo:" + DeviceModel.getModelConnectInfo());
		DeviceModel.initialized = true;
		Controller.manufacturerId = (byte) manufacturerId;
		MessageComm.init(context, connectMode);
	}


	/**
	 * Builds command 0x1D9A from the parsed config: two shorts, then two bytes, in a fixed order.
	 * A missing leadingnumber falls back to DeviceModel.defaultConfig[3], and the other missing
	 * keys send 0. A value that is not numeric makes Integer.parseInt throw, and nothing here
	 * catches it.
	 */
	public static MessageReader sendConfig(String btAddress, int nTimeout) {
		Map<String, String> m = DeviceModel.parseConfig(btAddress);
		MessageBuilder mb = new MessageBuilder(0x1D9A);
		if (m.containsKey("leadingnumber")) {
			mb.addShort((short)Integer.parseInt(m.get("leadingnumber")));
		} else {
			mb.addShort((short)DeviceModel.defaultConfig[3]);
		}
		if (m.containsKey("npacklen")) {
			mb.addShort((short)Integer.parseInt(m.get("npacklen")));
		} else {
			mb.addShort((short)0);
		}
		if (m.containsKey("nfudu")) {
			mb.addByte((byte)Integer.parseInt(m.get("nfudu")));
		} else {
			mb.addByte((byte)0);
		}
		if (m.containsKey("termtype")) {
			mb.addByte((byte)Integer.parseInt(m.get("termtype")));
		} else {
			mb.addByte((byte)0);
		}

		return MessageComm.exchangeWithTimeout(mb, nTimeout);
	}

	public static CONNECTMODE getConnectMode() {
		return MessageComm.getConnectMode();
	}

	/**
	 * Reads four length-prefixed blocks, in order, with a 3 s timeout and 3 tries.
	 */
	public static ByteArrayResult queryKeyInfo() {
		MessageBuilder mb = new MessageBuilder(0x8004);
		MessageReader mr = MessageComm.exchangeWithRetry(mb, 3000, 3);
		ByteArrayResult r = new ByteArrayResult();
		r.result = mr.getCommRet();
		if (r.result == COMMRET.NOERROR) {
			r.firstBlock = mr.readLengthPrefixed();
			r.secondBlock = mr.readLengthPrefixed();
			r.thirdBlock = mr.readLengthPrefixed();
			r.fourthBlock = mr.readLengthPrefixed();
		}
		return r;
	}

	/**
	 * A short 500 ms probe that reports only the comm status.
	 */
	public static EmptyResult queryDeviceStatus() {
		MessageBuilder mb = new MessageBuilder(0x1C07);
		MessageReader mr = MessageComm.exchangeWithTimeout(mb, 500);
		EmptyResult r = new EmptyResult();
		r.result = mr.getCommRet();
		return r;
	}

	/**
	 * Uses the plain exchange with no explicit timeout. The serial number is 15 characters with
	 * surrounding spaces trimmed. A status byte and a flags byte follow, then the model, firmware
	 * and hardware as hex strings.
	 */
	public static PosStatusResult queryDeviceInfo() {
		MessageBuilder mb = new MessageBuilder(0xF101);
		MessageReader mr = MessageComm.exchange(mb);
		PosStatusResult r = new PosStatusResult();
		r.result = mr.getCommRet();
		if (r.result == COMMRET.NOERROR) {
			r.serialNumber = mr.readString(15);
			r.serialNumber = r.serialNumber.trim();
			byte statusByte = mr.readByte();
			r.posStatus = CodeConverter.toPosStatus(statusByte);
			r.flags = mr.readByte();
			r.model = mr.toHexString(false);
			r.firmware = mr.toHexString(false);
			r.hardware = mr.toHexString(false);
		}
		return r;
	}

	/**
	 * success is true when the status byte is 0; the exchange uses a 1.5 s timeout.
	 */
	public static FlagResult checkReady() {
		MessageBuilder mb = new MessageBuilder(0x1D08);
		MessageReader mr = MessageComm.exchangeWithTimeout(mb, 1500);
		FlagResult r = new FlagResult();
		r.result = mr.getCommRet();
		if (r.result == COMMRET.NOERROR) {
			byte b = mr.readByte();
			r.success = (b == 0);
		}
		return r;
	}

	public static void disconnectPos() {
		MessageComm.disconnect();
		Log.i(logTag, "disconnectPos  ");
	}

	public static boolean isConnected() {
		return MessageComm.isConnected();
	}

	/**
	 * Does no exchange; it only sets the cancelled flag on MessageComm.
	 */
	public static void setStandby() {
		MessageComm.setCancelled(true);
	}
	
	public interface DeviceListener {
		void onPlugin(String btAddress);
		void onPlugout(String btAddress);
	}

	/**
	 * Fixed version string, which init logs.
	 */
	public static String getSdkVersion() {
		return "MPOS_Andriod_SDK_2017032701";
	}
}
