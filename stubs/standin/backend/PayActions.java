package standin.backend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import standin.PaxReader;
import standin.StandInCard;
import standin.ZcReader;
import standin.backend.CardPayments.Card;
import standin.backend.CardPayments.Keys;
import standin.backend.CardPayments.Limits;
import standin.backend.CardPayments.Order;
import standin.backend.CardPayments.Terminal;
import standin.backend.Merchants.Merchant;

/**
 * Stand-in platform actions for card payments through a card reader: the merchant's terminals (TE0002 lists
 * them, SY0040 binds a card reader, or a POS terminal by its serial number), the card check before a payment
 * (KB0002), the order (OD0001) and its signature (UP0001, then served as an image file for the sales slip), the
 * route of a trade (ROUTE0001), a terminal's sign-in with its working keys (SG0002), the payment (PY0001, and
 * ZVIP0002 for a membership upgrade paid by card) and a card's balance (PY0003). The PIN block is deciphered
 * under the PIN key the terminal signed in with (a BF02/BFM02 reader that never signed in: its maker's), tracks in the clear, under the keys it issued or under a reader's session key; the issuer's
 * answer comes from the card it holds (PIN, balance). State in {@link Merchants#cardPayments}. Part of the
 * backend stand-in.
 */
final class PayActions {
	/** The reader models the platform supports (terminalCom). */
	static final List<String> MODELS = Arrays.asList("ZF02", "BB02", "BB03", "TY02", "BB", "DL02", "XDL02", "BF02",
			"RF02", "ZC02", "MF02", "QPOS02", "JHLMPOS", "TYMPOS", "BFM02");
	/** The models whose keys the platform holds from their maker, by serial (StandInCard.factoryKey). */
	static final List<String> MAKER_KEYED = Arrays.asList("BF02", "BFM02");

	private PayActions() {
	}

	static void install(final Backend b) {
		final Merchants ms = b.merchants;
		final CardPayments cp = ms.cardPayments;
		// the merchant's terminals
		b.on("TE0002", call -> {
			Merchant m = merchant(call, ms);
			if (m == null) {
				return;
			}
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (Terminal t : cp.terminals(m.custId)) {
				Map<String, Object> e = new LinkedHashMap<String, Object>();
				e.put("termNo", t.sn);
				e.put("terminalNo", t.sn);
				e.put("terminalType", t.type);
				e.put("terminalCom", t.com);
				e.put("macAddress", t.macAddress);
				e.put("agentId", t.agentId);
				e.put("bindTime", t.bindTime);
				list.add(e);
			}
			call.put("termList", list);
		});
		// binding a card reader (terminalType 1, with its model and Bluetooth address), or a POS terminal by its
		// serial number alone
		b.on("SY0040", call -> {
			Merchant m = merchant(call, ms);
			String sn = call.get("terminalNo").trim();
			if (m == null) {
				return;
			}
			Terminal t = cp.terminal(sn);
			if (sn.isEmpty()) {
				call.code("000321", "请输入终端序列号");
			} else if (t != null && !t.custId.isEmpty() && !t.custId.equals(m.custId)) {
				call.code("000323", "该终端已被其他商户绑定");
			} else if (CardPayments.READER.equals(call.get("terminalType"))) {
				if (!MODELS.contains(call.get("terminalCom"))) {
					call.code("000322", "不支持的设备型号");
				} else {
					cp.bind(m.custId, sn, CardPayments.READER, call.get("terminalCom"), call.get("macAddress"));
					call.ok("绑定成功");
				}
			} else if (t == null) {
				call.code("000324", "终端序列号不存在");
			} else if (t.custId.equals(m.custId)) {
				call.code("000325", "该终端已绑定");
			} else {
				cp.bind(m.custId, sn, t.type, t.com, t.macAddress);
				call.ok("绑定成功");
			}
		});
		// the card check before a payment: "1" go on, "0" the card must be authenticated first, or a refusal
		b.on("KB0002", call -> {
			Merchant m = merchant(call, ms);
			String cardNo = call.get("cardNo");
			if (m == null) {
				return;
			}
			Card card = cp.card(cardNo);
			Limits l = cp.limits(m.custId);
			if (!cardNo.matches("[0-9]{13,19}")) {
				call.code("000265", "银行卡号有误");
			} else if (card != null && card.locked) {
				call.code("000266", "该银行卡已被锁定");
			} else if (!isAmount(call.get("payAmt"))) {
				call.code("000301", "金额不正确");
			} else {
				long amount = Long.parseLong(call.get("payAmt"));
				if (cp.paidToday(null, cardNo)[1] >= CardPayments.CARD_TRADES_A_DAY) {
					call.code("000271", "该银行卡今日交易次数已达上限");
				} else if (amount > l.single) {
					call.code("000270", "超过单笔限额");
				} else if (cp.paidToday(m.custId, null)[0] + amount > l.daily) {
					call.code("000277", "今日可用额度不足");
				} else if (amount > l.unauthenticated && !cp.isAuthenticated(m, cardNo)) {
					call.code("0", "银行卡未认证");
				} else {
					call.code("1", "可以交易");
				}
			}
		});
		// a card payment's order
		b.on("OD0001", call -> {
			Merchant m = merchant(call, ms);
			if (m == null) {
				return;
			}
			if (!isAmount(call.get("prdordAmt"))) {
				call.code("000301", "金额不正确");
			} else if (!call.get("cardNo").matches("[0-9]{13,19}")) {
				call.code("000265", "银行卡号有误");
			} else if (call.get("city").isEmpty() || call.get("province").isEmpty()) {
				call.code("000103", "定位信息不全");
			} else {
				Order o = cp.newOrder(m.custId, call.get("prdordType"), Long.parseLong(call.get("prdordAmt")),
						call.get("cardNo"), call.get("city"), call.get("province"));
				call.put("prdordNo", o.ordNo).put("channelTip", o.channelTip);
			}
		});
		// the cardholder's signature of an order, kept and served as an image for the sales slip
		b.on("UP0001", call -> {
			Order o = ownOrder(call, cp);
			byte[] image = base64(call.get("content"));
			if (o == null) {
				call.code("000305", "订单不存在");
			} else if (image == null || image.length == 0) {
				call.code("000298", "签名为空");
			} else {
				o.signature = image;
				o.signaturePath = "file/sign/" + o.ordNo + ".jpg";
				b.file("/mpcctp/" + o.signaturePath, image);
			}
		});
		// where a trade goes: the merchant's own merchant number, or one of its organisation merchants to choose
		b.on("ROUTE0001", call -> {
			Merchant m = merchant(call, ms);
			if (m == null) {
				return;
			}
			List<Map<String, Object>> org = cp.orgMerchants(m.custId);
			call.put("merNo", CardPayments.merNo(m.custId)).put("routeSwitch", org.isEmpty() ? 0 : 1)
					.put("orgMerList", org);
		});
		// a terminal signs in: its working keys, each under the reader's master key with its check value
		b.on("SG0002", call -> {
			Terminal t = ownTerminal(call, ms, cp);
			if (t == null) {
				return;
			}
			Keys k = cp.signIn(t.sn);
			byte[] tmk = StandInCard.hexToBytes(StandInCard.readerMasterKey());
			call.put("zpinkey", StandInCard.hex(StandInCard.encipher(tmk, k.pin))).put("zpincv", checkValue(k.pin))
					.put("ztrackkey", StandInCard.hex(StandInCard.encipher(tmk, k.track)))
					.put("ztrackcv", checkValue(k.track))
					.put("zmakkey", StandInCard.hex(StandInCard.encipher(tmk, k.mac))).put("zmakcv", checkValue(k.mac));
		});
		// the payment of an order with the card read and the PIN, and the same for a membership upgrade
		b.on("PY0001", call -> pay(call, ms, cp, "01"));
		b.on("ZVIP0002", call -> MerchantActions.upgradeByCard(call, ms, () -> pay(call, ms, cp, "02")));
		// a card's balance
		b.on("PY0003", call -> {
			Terminal t = ownTerminal(call, ms, cp);
			if (t == null) {
				return;
			}
			Keys k = cp.keys(t.sn);
			String pan = panOf(call.get("track"), k);
			if (pan == null) {
				pan = panOfIcData(call.get("icdata"));
			}
			if (pan == null) {
				pan = panOfTrack2(readerTrack2(t.sn, call.get("track"), call.get("random")));
			}
			if (pan == null) {
				pan = panOfTrack2(zcTrack2(call.get("track"), call.get("random")));
			}
			Card card = cp.card(pan);
			if (card == null) {
				call.code("000292", "无法识别的银行卡");
			} else if (checkPin(call, cp, card, pinKeys(t, k, call.get("random")))) {
				call.put("balance", card.balance);
			}
		});
	}

	private static void pay(Backend.Call call, Merchants ms, CardPayments cp, String prdordType) {
		Merchant m = merchant(call, ms);
		if (m == null) {
			return;
		}
		Order o = ownOrder(call, cp);
		Terminal t = cp.terminal(call.get("termNo"));
		if (o == null) {
			call.code("000305", "订单不存在");
		} else if (!CardPayments.WAITING.equals(o.status)) {
			call.code("000306", "订单已支付");
		} else if (!String.valueOf(o.amount).equals(call.get("payAmt")) || !o.channelTip.equals(call.get("channelTip"))) {
			call.code("000297", "交易信息与订单不符");
		} else if (o.signature == null) {
			call.code("000298", "请持卡人签名");
		} else if (t == null || !t.custId.equals(m.custId)) {
			call.code("000294", "终端未绑定");
		} else if (!call.get("merNo").equals(CardPayments.merNo(m.custId)) && !isOrgMerchant(cp, m, call.get("merNo"))) {
			call.code("000297", "商户号不符");
		} else {
			Keys k = cp.keys(t.sn);
			String trackPan = panOf(call.get("track"), k);
			Card card = cp.card(o.cardNo);
			Limits l = cp.limits(m.custId);
			if (trackPan != null && !trackPan.equals(o.cardNo)) {
				call.code("000295", "卡号与磁道信息不符");
			} else if (card == null) {
				call.code("000292", "无法识别的银行卡");
			} else if (!checkPin(call, cp, card, pinKeys(t, k, call.get("random")))) {
				return;
			} else if (o.amount > l.single) {
				call.code("000270", "超过单笔限额");
			} else if (cp.paidToday(m.custId, null)[0] + o.amount > l.daily) {
				call.code("000277", "今日可用额度不足");
			} else if (card.balance < o.amount) {
				call.code("000291", "余额不足");
			} else {
				card.balance -= o.amount;
				o.prdordType = prdordType;
				o.termNo = t.sn;
				o.merNo = call.get("merNo");
				o.fee = (o.amount * CardPayments.FEE_RATE + 9999) / 10000;
				o.payTime = CardPayments.now();
				o.status = CardPayments.PAID;
				call.ok("交易成功").put("prdordNo", o.ordNo).put("payAmt", o.amount).put("fee", o.fee)
						.put("whiteCardFlag", cp.isAuthenticated(m, o.cardNo) ? 1 : 0);
			}
		}
	}

	/**
	 * Checks the PIN block against the card's PIN, deciphered under the first of the keys that gives one; with no
	 * key the platform cannot decipher it and lets the issuer go on. A wrong PIN counts, and the third in a row
	 * locks the card. False with the refusal on the call.
	 */
	private static boolean checkPin(Backend.Call call, CardPayments cp, Card card, byte[]... pinKeys) {
		if (card.locked) {
			call.code("000281", "该银行卡已被锁定");
			return false;
		}
		if (pinKeys.length == 0) {
			return true;
		}
		String pin = null;
		for (int i = 0; pin == null && i < pinKeys.length; i++) {
			pin = pinOf(pinKeys[i], call.get("pinblk"), card.pan);
		}
		if (card.pin.equals(pin)) {
			card.wrongPins = 0;
			return true;
		}
		if (++card.wrongPins >= CardPayments.MAX_WRONG_PINS) {
			card.locked = true;
			call.code("000281", "密码错误次数超限，该银行卡已锁定");
		} else {
			call.code("000290", "密码错误");
		}
		return false;
	}

	/**
	 * The keys a PIN block of the terminal may be under: the PIN key of its sign-in; without one, for a reader whose
	 * maker's keys the platform holds, the PIN key its maker put into it, under the session key of the request's
	 * random (a chip card's PIN takes the data key's random) or as it is; otherwise none.
	 */
	private static byte[][] pinKeys(Terminal t, Keys k, String random) {
		if (k != null) {
			return new byte[][] {k.pin};
		}
		if (!MAKER_KEYED.contains(t.com)) {
			return new byte[0][];
		}
		byte[] key = StandInCard.factoryKey("3:0", t.sn);
		return random.matches("[0-9A-Fa-f]{16}")
				? new byte[][] {PaxReader.sessionKey(key, StandInCard.hexToBytes(random)), key}
				: new byte[][] {key};
	}

	/** The PIN in an ISO 9564 format 0 block enciphered under key, or null when it is not one. */
	static String pinOf(byte[] key, String pinblk, String pan) {
		if (!pinblk.matches("[0-9A-Fa-f]{16}")) {
			return null;
		}
		byte[] block = StandInCard.decipher(key, StandInCard.hexToBytes(pinblk));
		String account = "000000000000" + pan.substring(0, pan.length() - 1);
		byte[] panField = StandInCard.hexToBytes("0000" + account.substring(account.length() - 12));
		for (int i = 0; i < 8; i++) {
			block[i] ^= panField[i];
		}
		String field = StandInCard.hex(block);
		int n = Character.digit(field.charAt(1), 16);
		if (field.charAt(0) != '0' || n < 4 || n > 12 || !field.substring(2, 2 + n).matches("[0-9]+")
				|| !field.substring(2 + n).matches("F*")) {
			return null;
		}
		return field.substring(2, 2 + n);
	}

	/**
	 * The card number in track 2 (the first of "track2|track3"), in the clear or enciphered under the track or PIN
	 * key of the terminal's sign-in; null when it cannot be read.
	 */
	static String panOf(String track, Keys k) {
		String t2 = track.split("\\|")[0].trim();
		String pan = panOfTrack2(t2);
		if (pan == null && k != null && t2.matches("([0-9A-Fa-f]{16})+")) {
			for (byte[] key : new byte[][] {k.track, k.pin}) {
				pan = panOfTrack2(StandInCard.hex(StandInCard.decipher(key, StandInCard.hexToBytes(t2))));
				if (pan != null) {
					break;
				}
			}
		}
		return pan;
	}

	/**
	 * Track 2 (the first of "track2|track3") as a BF02/BFM02 reader enciphers it under the session key of the
	 * random and the data key its maker put into it (the platform holds the keys of the readers it issues),
	 * deciphered; "" when it is not such a track.
	 */
	static String readerTrack2(String sn, String track, String random) {
		return track2Under(track, random, r -> PaxReader.sessionKey(StandInCard.factoryKey("5:0", sn), r));
	}

	/**
	 * Track 2 (the first of "track2|track3") as a ZC02 reader enciphers it, stripe or chip, under the session key
	 * of its random and its master key (ZcReader.sessionKey), deciphered; "" when it is not such a track.
	 */
	static String zcTrack2(String track, String random) {
		return track2Under(track, random, ZcReader::sessionKey);
	}

	private static String track2Under(String track, String random, Function<byte[], byte[]> sessionKey) {
		String t2 = track.split("\\|")[0].trim();
		if (!t2.matches("([0-9A-Fa-f]{16})+") || !random.matches("[0-9A-Fa-f]{16}")) {
			return "";
		}
		byte[] key = sessionKey.apply(StandInCard.hexToBytes(random));
		return StandInCard.hex(StandInCard.decipher(key, StandInCard.hexToBytes(t2)));
	}

	private static String panOfTrack2(String t2) {
		String s = t2.toUpperCase().replace('D', '=');
		return s.matches("[0-9]{12,19}=[0-9]{4}[0-9]*F*") ? s.substring(0, s.indexOf('=')) : null;
	}

	/** The card number in field 55 data (tag 5A, or track 2 in tag 57), when the chip data is in the clear. */
	static String panOfIcData(String icdata) {
		int i = 0;
		try {
			while (i + 4 <= icdata.length()) {
				int tagLen = (Integer.parseInt(icdata.substring(i, i + 2), 16) & 0x1F) == 0x1F ? 4 : 2;
				String tag = icdata.substring(i, i + tagLen).toUpperCase();
				int len = Integer.parseInt(icdata.substring(i + tagLen, i + tagLen + 2), 16);
				String value = icdata.substring(i + tagLen + 2, i + tagLen + 2 + 2 * len).toUpperCase();
				if (tag.equals("5A")) {
					return value.replace("F", "");
				} else if (tag.equals("57")) {
					return panOfTrack2(value);
				}
				i += tagLen + 2 + 2 * len;
			}
		} catch (RuntimeException e) {
			// not TLV in the clear
		}
		return null;
	}

	private static String checkValue(byte[] key) {
		return StandInCard.hex(StandInCard.encipher(key, new byte[8])).substring(0, 8);
	}

	private static boolean isOrgMerchant(CardPayments cp, Merchant m, String merNo) {
		for (Map<String, Object> org : cp.orgMerchants(m.custId)) {
			if (merNo.equals(org.get("merNo"))) {
				return true;
			}
		}
		return false;
	}

	/** The terminal of the call (termNo), bound to the logged-in merchant, or null with the refusal on the call. */
	private static Terminal ownTerminal(Backend.Call call, Merchants ms, CardPayments cp) {
		Merchant m = merchant(call, ms);
		if (m == null) {
			return null;
		}
		Terminal t = cp.terminal(call.get("termNo"));
		if (t == null || !t.custId.equals(m.custId)) {
			call.code("000294", "终端未绑定");
			return null;
		}
		return t;
	}

	/** The logged-in merchant of the call, or null with 888888 on the call. */
	static Merchant merchant(Backend.Call call, Merchants ms) {
		Merchant m = ms.byId(call.get("custId"));
		if (m == null) {
			call.code("888888", "请重新登录");
		}
		return m;
	}

	/** The order, if it is the logged-in merchant's. */
	private static Order ownOrder(Backend.Call call, CardPayments cp) {
		Order o = cp.order(call.get("prdordNo"));
		return o != null && o.custId.equals(call.get("custId")) ? o : null;
	}

	private static byte[] base64(String s) {
		try {
			return Base64.getMimeDecoder().decode(s);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private static boolean isAmount(String fen) {
		return fen.matches("[1-9][0-9]{0,11}");
	}
}
