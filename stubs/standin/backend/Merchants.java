package standin.backend;

import com.lk.td.pay.utils.CryptoUtil;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in platform state: the registered merchants, the SMS codes it sent and the merchants' sessions. Part of
 * the backend stand-in.
 */
public final class Merchants {

	/** A registered merchant. */
	public static final class Merchant {
		public String custId;
		public String mobile;
		/** The login password as the app sends it (hashed). */
		public String pwd;
		public String name = "";
		public String idNo = "";
		/** 0 not authenticated, 1 under audit, 2 authenticated, 3 refused */
		public int custStatus;
		public int merclass = 1;
		public int whiteCount = 1;
		public int cardStatus;
		public int idcardImgExist;
		public int wrongPwd;
		public boolean locked;
		public String realNameFailMsg = "";
		/** The agent the merchant came through (its rates are AG0016's); empty for none. */
		public String agentId = "";
		/** When the login password was set (yyyyMMddHHmmss); empty while registration is unfinished. */
		public String regDatetime = "";
		/** A settlement card the platform asks the merchant to replace (login's oldCardNo); empty if none. */
		public String oldCardNo = "";
		/** 1: the membership entries (upgrade, share code) are open to the merchant. */
		public int vipEntryFlag = 1;
		/** 1: the merchant is an SVIP member. */
		public int svipFlag;
		/** The merchant's points: a credit score from 100 to 850. */
		public int integral = 350;
		/** Settlement cards: cardNo, issnam, issno, cnapsCode, isuse. */
		public final List<Map<String, Object>> cards = new ArrayList<Map<String, Object>>();
		/** The pay password as the app sends it (encrypted); empty until set. */
		public String payPwd = "";
		/** Quick-pay cards, with the fields QUICK0007 lists: cardNo, bankName, cardName, cardIdNo, cardPhoneNo, cardType, cvn2, validate, singleLimit, dayLimit (fen), isDefault, issno. */
		public final List<Map<String, Object>> quickCards = new ArrayList<Map<String, Object>>();
		/** Up to this amount (fen) a quick payment needs no pay password (GET_USER_INFO's payPwdMoney); 0: always. */
		public long payPwdMoney = QrActions.FREE_PWD_AMOUNT;
		/** Requests to unlock blacklisted cards (RB0002 lists them): id, cardNo, issnam, auditStatus 1 approved / 2 refused. */
		public final List<Map<String, Object>> unlockRequests = new ArrayList<Map<String, Object>>();
		/** The POS entry and the settings of the POS account (MerchantActions). */
		public final MerchantActions.PosEntry pos = new MerchantActions.PosEntry();
		/** The memberships and the terminal applied for (MerchantActions). */
		public final MerchantActions.Membership membership = new MerchantActions.Membership();
	}

	/** The platform's agent. */
	static final String AGENT = "10001";

	private final Map<String, Merchant> byMobile = new LinkedHashMap<String, Merchant>();
	private final Map<String, String> smsCodes = new HashMap<String, String>();
	/** Mobiles whose SMS code was verified (SY0013), so registration may go on. */
	private final Set<String> verified = new HashSet<String>();
	/** custId → the device (sysTerNo) the merchant's session was opened from at its last login. */
	private final Map<String, String> sessionDevices = new HashMap<String, String>();
	/** device → the custId of the merchant logged in on it last. */
	private final Map<String, String> deviceSessions = new HashMap<String, String>();
	/** custIds whose session has ended: their requests are answered 888888 until they log in again. */
	private final Set<String> endedSessions = new HashSet<String>();
	private final SecureRandom random = new SecureRandom();
	/** The QR collection and quick-pay orders (QrActions). */
	public final QrOrders qrOrders = new QrOrders();
	/** The terminals, card-payment orders and trades, limits and the issuer's cards (PayActions). */
	public final CardPayments cardPayments = new CardPayments();
	/** Customer ids have 14 digits (the quick-pay codes carry one and the app checks its length). */
	private long nextId = 10000000100001L;

	Merchants() {
		Merchant m = add("13800138000", CryptoUtil.encrypt("abc12345"));
		m.name = "张三";
		m.idNo = "110101199001011234";
		m.custStatus = 2;
		m.merclass = 2;
		m.idcardImgExist = 1;
		m.agentId = AGENT;
		m.regDatetime = "20250101090000";
		Map<String, Object> card = new LinkedHashMap<String, Object>();
		card.put("cardNo", "6222021001112223334");
		card.put("issnam", "中国工商银行");
		card.put("issno", "0102");
		card.put("cnapsCode", "102100099996");
		card.put("isuse", 1);
		m.cards.add(card);
	}

	public synchronized Merchant add(String mobile, String pwd) {
		Merchant m = new Merchant();
		m.custId = String.valueOf(nextId++);
		m.mobile = mobile;
		m.pwd = pwd;
		byMobile.put(mobile, m);
		return m;
	}

	public synchronized Merchant byMobile(String mobile) {
		return byMobile.get(mobile);
	}

	/** The merchant authenticated (custStatus 2) with this ID number, or null. */
	synchronized Merchant authenticatedHolder(String idNo) {
		for (Merchant m : byMobile.values()) {
			if (m.custStatus == 2 && m.idNo.equals(idNo)) {
				return m;
			}
		}
		return null;
	}

	public synchronized Merchant byId(String custId) {
		for (Merchant m : byMobile.values()) {
			if (m.custId.equals(custId)) {
				return m;
			}
		}
		return null;
	}

	/** Sends (records) a new 6-digit SMS code for this mobile and code type, and returns it. */
	public synchronized String sendSms(String mobile, String codeType) {
		String code = String.format("%06d", random.nextInt(1000000));
		smsCodes.put(mobile + "/" + codeType, code);
		System.out.println("[stand-in SMS] to " + mobile + " (type " + codeType + "): " + code);
		return code;
	}

	/** The last code sent to this mobile for this type, as the user would read it from the SMS. */
	public synchronized String lastSms(String mobile, String codeType) {
		return smsCodes.get(mobile + "/" + codeType);
	}

	public synchronized boolean checkSms(String mobile, String codeType, String code) {
		String sent = smsCodes.get(mobile + "/" + codeType);
		return sent != null && sent.equals(code);
	}

	/** Checks the code as {@link #checkSms} does and, if right, uses it up. */
	public synchronized boolean useSms(String mobile, String codeType, String code) {
		boolean right = checkSms(mobile, codeType, code);
		if (right) {
			smsCodes.remove(mobile + "/" + codeType);
		}
		return right;
	}

	synchronized void markVerified(String mobile) {
		verified.add(mobile);
	}

	synchronized boolean isVerified(String mobile) {
		return verified.contains(mobile);
	}

	/** Opens the merchant's session from this device; a session open on another device is taken over. */
	public synchronized void openSession(Merchant m, String device) {
		sessionDevices.put(m.custId, device);
		deviceSessions.put(device, m.custId);
		endedSessions.remove(m.custId);
	}

	/** The merchant logged in on this device last, while its session is open; null for none. */
	synchronized Merchant onDevice(String device) {
		String custId = deviceSessions.get(device);
		return custId == null || endedSessions.contains(custId) || !device.equals(sessionDevices.get(custId))
				? null : byId(custId);
	}

	/** Ends the merchant's session, as the platform does when it has been idle too long. */
	public synchronized void endSession(String mobile) {
		endedSessions.add(byMobile.get(mobile).custId);
	}

	/**
	 * The code refusing a request of this merchant from this device: 888888 when its session has ended,
	 * 888889 when it logged in on another device since (a request naming no device, null, is not checked for
	 * it); null when the request may go on (also for merchants with no login seen, e.g. the seed, whose session
	 * counts as open).
	 */
	synchronized String sessionRefusal(String custId, String device) {
		if (endedSessions.contains(custId)) {
			return "888888";
		}
		String open = sessionDevices.get(custId);
		return open == null || device == null || open.equals(device) ? null : "888889";
	}
}
