package standin.backend;

import com.lk.td.pay.utils.CryptoUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.backend.CardPayments.Card;
import standin.backend.CardPayments.Limits;
import standin.backend.Merchants.Merchant;

/**
 * Stand-in platform actions for the merchant's cards: the banks' logos, the regions (SY0012) and the bank
 * branches in a city (GET_KAIHU_ZHIHANG), the settlement cards (SY0008: add, change, set in use, unbind), the
 * daily limit (SY0027) and raising it by authenticating a card of the holder's (SY0020, or MS0020 then the SMS
 * code of type 04 that SY0013 checks), the pay password (setPayPwd, checked with VERIFYIDENTITY first), the
 * password-free amount (PWDMONENY0001/0002), the quick-pay cards (QUICK0002 bind, QUICK0005 unbind, QUICK0009
 * default) and requests to unlock a blacklisted card (RB0001-0003), audited as they come in (a card its issuer
 * locked is unlocked). Part of the backend stand-in.
 */
final class CardActions {
	/** Settlement cards a merchant may bind (the app hides its add button at three). */
	static final int MAX_CARDS = 3;
	/** What authenticating one more card of the holder's adds to the merchant's daily limit (fen). */
	static final long RAISE = 5000000;
	/** Password-free amounts a merchant may choose (yuan). */
	static final List<String> FREE_AMOUNTS = Arrays.asList("100", "200", "300", "500", "1000");
	/** Unlock requests as audited (auditStatus): approved, refused. */
	static final int APPROVED = 1, REFUSED = 2;
	/** SMS code type of a card's authentication. */
	static final String SMS_CARD = "04";

	/** The regions: province id, name, then its cities as id, name. */
	private static final String[][] REGIONS = {
			{ "110000", "北京", "110100", "北京市" },
			{ "310000", "上海", "310100", "上海市" },
			{ "440000", "广东省", "440100", "广州市", "440300", "深圳市", "440600", "佛山市" },
			{ "330000", "浙江省", "330100", "杭州市", "330200", "宁波市" },
			{ "320000", "江苏省", "320100", "南京市", "320500", "苏州市" },
			{ "510000", "四川省", "510100", "成都市" } };
	/** The branches every bank keeps in a city, after the bank's and the city's names. */
	private static final String[] BRANCHES = { "分行营业部", "高新区支行", "人民路支行" };

	private CardActions() {
	}

	static void install(final Backend b) {
		final Merchants ms = b.merchants;
		final CardPayments cp = ms.cardPayments;
		// the card and mobile each merchant's MS0020 authenticated, waiting for the SMS code
		final Map<String, String[]> smsAuth = new HashMap<String, String[]>();
		// the banks' logos the card lists show
		for (String[] bin : LoginActions.BINS.values()) {
			b.file(MainActions.FILES + "file/bankimg/" + bin[0] + ".jpg",
					MainActions.png(64, 64, bin[0].hashCode() * 0x9E3779B1 & 0xFFFFFF));
		}
		// the provinces and their cities
		b.on("SY0012", call -> {
			List<Map<String, Object>> provinces = new ArrayList<Map<String, Object>>();
			for (String[] r : REGIONS) {
				List<Map<String, Object>> cities = new ArrayList<Map<String, Object>>();
				for (int i = 2; i < r.length; i += 2) {
					Map<String, Object> city = new LinkedHashMap<String, Object>();
					city.put("cityId", r[i]);
					city.put("cityName", r[i + 1]);
					city.put("provId", r[0]);
					cities.add(city);
				}
				Map<String, Object> p = new LinkedHashMap<String, Object>();
				p.put("provId", r[0]);
				p.put("provName", r[1]);
				p.put("cityList", cities);
				provinces.add(p);
			}
			call.put("province", provinces);
		});
		// the branches of a bank (by its name) in a city
		b.on("GET_KAIHU_ZHIHANG", call -> {
			String[] bin = null;
			for (String[] known : LoginActions.BINS.values()) {
				if (known[1].equals(call.get("bankName"))) {
					bin = known;
				}
			}
			String city = cityName(call.get("provinceId"), call.get("cityId"));
			if (bin == null) {
				call.code("000330", "不支持的开户银行");
			} else if (city == null) {
				call.code("000336", "请选择开户省市");
			} else {
				call.put("subbank", branches(bin, call.get("cityId"), city));
			}
		});
		// the settlement cards: 1 add, 2 change, 3 put in use, 4 unbind
		b.on("SY0008", merchants(ms, CardActions::editCard));
		// the merchant's daily limit for card payments, what it used today and what is left (fen)
		b.on("SY0027", merchants(ms, (call, m) -> {
			long all = cp.limits(m.custId).daily;
			long used = cp.paidToday(m.custId, null)[0];
			call.put("allMoney", all).put("haveUseMoney", used).put("canUseMoney", Math.max(0, all - used))
					.put("custName", m.name).put("idNo", m.idNo);
		}));
		// authenticating a card of the holder's with its issuer; the limit goes up
		b.on("SY0020", merchants(ms, (call, m) -> {
			if (holdersCard(call, cp, m, call.get("issno"), "000332")) {
				raise(call, cp, m, call.get("accNo"));
			}
		}));
		// the same for a credit card, finished with the SMS code sent to the card's mobile
		b.on("MS0020", merchants(ms, (call, m) -> {
			if (holdersCard(call, cp, m, "", "000291")) {
				smsAuth.put(m.custId, new String[] { call.get("accNo"), call.get("mobileNo") });
				call.ok("请获取短信验证码");
			}
		}));
		final Backend.Action checkSms = b.action("SY0013");
		final Backend.Action checkCardSms = merchants(ms, (call, m) -> {
			String[] pending = smsAuth.get(m.custId);
			if (pending == null || !pending[0].equals(call.get("cardNo"))
					|| !pending[1].equals(call.get("custMobile"))) {
				call.code("000335", "请先认证银行卡");
			} else if (!ms.useSms(pending[1], SMS_CARD, call.get("msgCode"))) {
				call.code("000310", "短信验证码错误");
			} else {
				smsAuth.remove(m.custId);
				raise(call, cp, m, pending[0]);
			}
		});
		b.on("SY0013", call -> (SMS_CARD.equals(call.get("codeType")) ? checkCardSms : checkSms).handle(call));
		// the holder's login password and ID number, before the pay password is set
		b.on("VERIFYIDENTITY", merchants(ms, (call, m) -> {
			if (!m.pwd.equals(call.get("custPwd")) || !m.idNo.equalsIgnoreCase(call.get("certificateNo").trim())) {
				call.code("000341", "登录密码或身份证号有误");
			}
		}));
		// the pay password, kept as the app sends it (its digest)
		b.on("SETPAYPWD", merchants(ms, (call, m) -> {
			String pwd = call.get("payPwd");
			if (!pwd.matches("[0-9a-f]{32}") || pwd.equals(CryptoUtil.encrypt(""))) {
				call.code("000340", "支付密码格式有误");
			} else {
				m.payPwd = pwd;
				call.ok("设置成功");
			}
		}));
		// the password-free amounts to choose from, and the merchant's choice (yuan; 0 turns it off)
		b.on("PWDMONENY0002", call -> call.put("list", FREE_AMOUNTS));
		b.on("PWDMONENY0001", merchants(ms, (call, m) -> {
			String yuan = call.get("payPwdMoney");
			if (!"0".equals(yuan) && !FREE_AMOUNTS.contains(yuan)) {
				call.code("000342", "免密金额有误");
			} else {
				m.payPwdMoney = Long.parseLong(yuan) * 100;
			}
		}));
		// binding a quick-pay card of the holder's
		b.on("QUICK0002", merchants(ms, CardActions::bindQuickCard));
		// unbinding one; when it was the default, the first left becomes the default
		b.on("QUICK0005", merchants(ms, (call, m) -> {
			Map<String, Object> card = entry(call, m.quickCards, "cardNo", "000308", "银行卡未绑定快捷支付");
			if (card != null) {
				m.quickCards.remove(card);
				if (Integer.valueOf(1).equals(card.get("isDefault")) && !m.quickCards.isEmpty()) {
					m.quickCards.get(0).put("isDefault", 1);
				}
			}
		}));
		// the default quick-pay card
		b.on("QUICK0009", merchants(ms, (call, m) -> {
			Map<String, Object> card = entry(call, m.quickCards, "cardNo", "000308", "银行卡未绑定快捷支付");
			if (card != null) {
				for (Map<String, Object> c : m.quickCards) {
					c.put("isDefault", c == card ? 1 : 0);
				}
			}
		}));
		// a request to unlock a blacklisted card, with the holder's photos; a refused one may be sent again
		b.on("RB0001", merchants(ms, (call, m) -> requestUnlock(call, cp, m)));
		b.on("RB0002", merchants(ms, (call, m) -> call.put("list", m.unlockRequests)));
		// withdrawing a request from the list
		b.on("RB0003", merchants(ms, (call, m) -> {
			Map<String, Object> r = entry(call, m.unlockRequests, "id", "000347", "申请不存在");
			if (r != null) {
				m.unlockRequests.remove(r);
			}
		}));
	}

	/** An action of the logged-in merchant. */
	private interface MerchantAction {
		void handle(Backend.Call call, Merchant m);
	}

	/** The action run for the logged-in merchant of the call; without one the call is answered 888888. */
	private static Backend.Action merchants(final Merchants ms, final MerchantAction action) {
		return call -> {
			Merchant m = ms.byId(call.get("custId"));
			if (m == null) {
				call.code("888888", "请重新登录");
			} else {
				action.handle(call, m);
			}
		};
	}

	/** The entry of the list whose key holds the request's value of that key, or null with this refusal. */
	private static Map<String, Object> entry(Backend.Call call, List<Map<String, Object>> list, String key,
			String code, String msg) {
		Map<String, Object> e = find(list, key, call.get(key));
		if (e == null) {
			call.code(code, msg);
		}
		return e;
	}

	private static void editCard(Backend.Call call, Merchant m) {
		String op = call.get("operType");
		String cardNo = call.get("cardNo");
		Map<String, Object> card = find(m.cards, "cardNo", cardNo);
		if ("1".equals(op) || "2".equals(op)) {
			Map<String, Object> old = "2".equals(op) ? find(m.cards, "cardNo", call.get("oldCardNo")) : null;
			String[] bin = LoginActions.bin(cardNo);
			String city = cityName(call.get("provinceId"), call.get("cityId"));
			if ("2".equals(op) && old == null) {
				call.code("000337", "结算卡不存在");
			} else if (bin == null || !bin[0].equals(call.get("issno"))) {
				call.code("000315", "无法识别的银行卡号");
			} else if (card != null && card != old) {
				call.code("000318", "该银行卡已绑定");
			} else if ("1".equals(op) && m.cards.size() >= MAX_CARDS) {
				call.code("000319", "最多绑定" + MAX_CARDS + "张结算卡");
			} else if (!isMobile(call.get("mobileNo"))) {
				call.code("000333", "预留手机号有误");
			} else if (city == null) {
				call.code("000336", "请选择开户省市");
			} else if (find(branches(bin, call.get("cityId"), city), "subbankNo", call.get("subbankId")) == null) {
				call.code("000338", "请选择开户支行");
			} else {
				if (old == null) {
					old = new LinkedHashMap<String, Object>();
					old.put("isuse", 0);
					m.cards.add(old);
				}
				old.put("cardNo", cardNo);
				old.put("issnam", bin[1]);
				old.put("issno", bin[0]);
				old.put("cnapsCode", call.get("subbankId"));
				old.put("mobileNo", call.get("mobileNo"));
				old.put("provinceId", call.get("provinceId"));
				old.put("cityId", call.get("cityId"));
				old.put("subbankId", call.get("subbankId"));
				old.put("subbankName", call.get("subbankName"));
			}
		} else if (!"3".equals(op) && !"4".equals(op)) {
			call.code("000339", "不支持的操作");
		} else if (card == null) {
			call.code("000337", "结算卡不存在");
		} else if ("3".equals(op)) {
			if (Integer.valueOf(-1).equals(card.get("isuse"))) {
				call.code("000320", "该卡不能作为结算卡");
				return;
			}
			for (Map<String, Object> c : m.cards) {
				if (c == card) {
					c.put("isuse", 1);
				} else if (c.get("cardNo").equals(m.oldCardNo)) {
					// the card the platform asked the merchant to replace is out of use
					c.put("isuse", -1);
				} else if (Integer.valueOf(1).equals(c.get("isuse"))) {
					c.put("isuse", 0);
				}
			}
			if (!cardNo.equals(m.oldCardNo)) {
				m.oldCardNo = "";
			}
		} else if (Integer.valueOf(1).equals(card.get("isuse"))) {
			call.code("000321", "使用中的结算卡不能解绑");
		} else {
			m.cards.remove(card);
		}
	}

	/**
	 * Checks a card sent for authentication (accNo, realName, idcardNo, mobileNo, dcflag): the bin (and the issuer
	 * number, when sent), the card kind, the holder's name and ID number against the merchant's (refused with
	 * holderCode), the mobile, and that it is not authenticated yet. False with the refusal on the call.
	 */
	private static boolean holdersCard(Backend.Call call, CardPayments cp, Merchant m, String issno, String holderCode) {
		String[] bin = LoginActions.bin(call.get("accNo"));
		if (bin == null || !(issno.isEmpty() || bin[0].equals(issno))) {
			call.code("000315", "无法识别的银行卡号");
		} else if (!bin[2].equals(call.get("dcflag"))) {
			call.code("000331", "02".equals(call.get("dcflag")) ? "请使用信用卡认证" : "请使用储蓄卡认证");
		} else if (!m.name.equals(call.get("realName").trim()) || !m.idNo.equalsIgnoreCase(call.get("idcardNo").trim())) {
			call.code(holderCode, "持卡人身份信息与商户不符");
		} else if (!isMobile(call.get("mobileNo"))) {
			call.code("000333", "预留手机号有误");
		} else if (cp.isAuthenticated(m, call.get("accNo"))) {
			call.code("000334", "该银行卡已认证");
		} else {
			return true;
		}
		return false;
	}

	private static void raise(Backend.Call call, CardPayments cp, Merchant m, String cardNo) {
		cp.authenticate(m.custId, cardNo);
		Limits l = cp.limits(m.custId);
		l.daily += RAISE;
		call.ok("认证成功，今日额度已提升至" + l.daily / 100 + "元");
	}

	private static void bindQuickCard(Backend.Call call, Merchant m) {
		String cardNo = call.get("cardNo");
		String[] bin = LoginActions.bin(cardNo);
		boolean credit = bin != null && "02".equals(bin[2]);
		String validDate = call.get("validDate");
		if (bin == null) {
			call.code("000315", "无法识别的银行卡号");
		} else if (!bin[2].equals(call.get("dcFlag"))) {
			call.code("000331", "卡类型不符");
		} else if (!m.name.equals(call.get("custName")) || !m.idNo.equalsIgnoreCase(call.get("idNo"))) {
			call.code("000332", "持卡人身份信息与商户不符");
		} else if (!isMobile(call.get("telephone"))) {
			call.code("000333", "预留手机号有误");
		} else if (credit && (!call.get("cvn2").matches("[0-9]{3}") || !validDate.matches("(0[1-9]|1[0-2])[0-9]{2}"))) {
			call.code("000309", "CVN2或有效期有误");
		} else if (find(m.quickCards, "cardNo", cardNo) != null) {
			call.code("000318", "该银行卡已绑定");
		} else {
			Map<String, Object> card = new LinkedHashMap<String, Object>();
			card.put("cardNo", cardNo);
			card.put("bankName", bin[1]);
			card.put("cardName", m.name);
			card.put("cardIdNo", m.idNo);
			card.put("cardPhoneNo", call.get("telephone"));
			card.put("cardType", bin[2]);
			card.put("cvn2", credit ? call.get("cvn2") : "");
			card.put("validate", credit ? validDate : "");
			// a credit card may pay more at a time and a day than a debit card
			card.put("singleLimit", credit ? "2000000" : "500000");
			card.put("dayLimit", credit ? "5000000" : "1000000");
			card.put("isDefault", m.quickCards.isEmpty() ? 1 : 0);
			card.put("issno", bin[0]);
			m.quickCards.add(card);
			call.ok("绑定成功");
		}
	}

	/**
	 * Records a request to unlock a card and audits it: a card its issuer locked (wrong PINs), with both photos
	 * images, is unlocked and the request approved; any other is refused.
	 */
	private static void requestUnlock(Backend.Call call, CardPayments cp, Merchant m) {
		String cardNo = call.get("cardNo").trim();
		String id = call.get("id");
		Map<String, Object> r = id.isEmpty() ? null : find(m.unlockRequests, "id", id);
		if (!cardNo.matches("[0-9]{13,19}")) {
			call.code("000344", "银行卡号有误");
		} else if (!isImage(call.get("idCardHandheldPic")) || !isImage(call.get("bankCardHandheldPic"))) {
			call.code("000343", "照片无法识别，请重新拍摄");
		} else if (!id.isEmpty() && (r == null || !Integer.valueOf(REFUSED).equals(r.get("auditStatus")))) {
			call.code("000347", "申请不存在");
		} else {
			if (r == null) {
				r = new LinkedHashMap<String, Object>();
				r.put("id", "RB" + CardPayments.now() + String.format("%03d", m.unlockRequests.size() + 1));
				m.unlockRequests.add(r);
			}
			String[] bin = LoginActions.bin(cardNo);
			r.put("cardNo", cardNo);
			r.put("issnam", bin == null ? "" : bin[1]);
			Card card = cp.card(cardNo);
			if (card != null && card.locked) {
				card.locked = false;
				card.wrongPins = 0;
				r.put("auditStatus", APPROVED);
			} else {
				r.put("auditStatus", REFUSED);
			}
			call.ok("已提交");
		}
	}

	/** The branches of the bin's bank in this city: subbankNo (the 12-digit bank number) and subbankName. */
	private static List<Map<String, Object>> branches(String[] bin, String cityId, String cityName) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < BRANCHES.length; i++) {
			String no = bin[0].substring(1) + cityId.substring(0, 4) + String.format("%04d", i + 1);
			int sum = 0;
			for (char c : no.toCharArray()) {
				sum += c - '0';
			}
			Map<String, Object> branch = new LinkedHashMap<String, Object>();
			branch.put("subbankNo", no + sum % 10);
			branch.put("subbankName", bin[1] + cityName.replace("市", "") + BRANCHES[i]);
			list.add(branch);
		}
		return list;
	}

	/** The name of the city, if it is one of the province's; else null. */
	private static String cityName(String provinceId, String cityId) {
		for (String[] r : REGIONS) {
			for (int i = 2; r[0].equals(provinceId) && i < r.length; i += 2) {
				if (r[i].equals(cityId)) {
					return r[i + 1];
				}
			}
		}
		return null;
	}

	private static Map<String, Object> find(List<Map<String, Object>> list, String key, String value) {
		for (Map<String, Object> e : list) {
			if (value.equals(String.valueOf(e.get(key)))) {
				return e;
			}
		}
		return null;
	}

	/** A JPEG or PNG image in base64. */
	private static boolean isImage(String base64) {
		try {
			byte[] b = Base64.getMimeDecoder().decode(base64);
			return b.length > 8 && ((b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8
					|| (b[0] & 0xFF) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G');
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	private static boolean isMobile(String mobile) {
		return mobile.matches("1[3-9][0-9]{9}");
	}
}
