package standin.backend;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import standin.backend.Merchants.Merchant;

/**
 * Stand-in platform actions for signing in and the account: SMS codes and their check, log in, registering
 * (card bin lookup, the holder's details, the login password), a new password after an SMS check, unlocking a
 * locked account, the user's info and cards. Part of the backend stand-in.
 */
final class LoginActions {
	/** Wrong passwords in a row before the account locks (the login screen's dialogs count 1, 2, 3). */
	static final int MAX_WRONG_PWD = 4;
	/** SMS code types: register, find the password, log in, unlock the account. */
	static final String SMS_REGISTER = "01", SMS_FIND_PWD = "02", SMS_LOGIN = "07", SMS_UNLOCK = "09";

	/** Card bins the platform knows: bin → issuer number, issuer name, 01 debit / 02 credit. */
	static final Map<String, String[]> BINS = new LinkedHashMap<String, String[]>();

	static {
		BINS.put("622202", new String[] { "0102", "中国工商银行", "01" });
		BINS.put("622848", new String[] { "0103", "中国农业银行", "01" });
		BINS.put("621661", new String[] { "0104", "中国银行", "01" });
		BINS.put("621700", new String[] { "0105", "中国建设银行", "01" });
		BINS.put("622588", new String[] { "0308", "招商银行", "01" });
		BINS.put("625965", new String[] { "0102", "中国工商银行", "02" });
		BINS.put("622575", new String[] { "0308", "招商银行", "02" });
	}

	private LoginActions() {
	}

	static void install(final Backend b) {
		final Merchants ms = b.merchants;
		// send an SMS code
		b.on("SY0001", call -> {
			String mobile = call.get("custMobile");
			String type = call.get("codeType");
			Merchant m = ms.byMobile(mobile);
			if (mobile.isEmpty()) {
				call.code("000312", "请输入手机号");
			} else if (SMS_REGISTER.equals(type) && m != null && !m.regDatetime.isEmpty()) {
				call.code("000311", "该手机号已注册");
			} else if ((SMS_FIND_PWD.equals(type) || SMS_LOGIN.equals(type) || SMS_UNLOCK.equals(type))
					&& (m == null || m.regDatetime.isEmpty())) {
				call.code("000312", "该手机号未注册");
			} else {
				ms.sendSms(mobile, type);
			}
		});
		// check an SMS code; custRegDatetime tells the app how far the mobile is registered
		b.on("SY0013", call -> {
			String mobile = call.get("custMobile");
			Merchant m = ms.byMobile(mobile);
			if (!ms.checkSms(mobile, call.get("codeType"), call.get("msgCode"))) {
				call.code("000310", "短信验证码错误");
			} else if (SMS_REGISTER.equals(call.get("codeType")) && m != null && !m.regDatetime.isEmpty()) {
				call.code("000311", "该手机号已注册");
			} else {
				ms.markVerified(mobile);
				// "0": the holder's details are in, only the password is missing; "": nothing yet
				call.put("custRegDatetime", m == null ? "" : m.regDatetime.isEmpty() ? "0" : m.regDatetime);
			}
		});
		// log in
		b.onOpen("SY0003", call -> {
			Merchant m = ms.byMobile(call.get("custMobile"));
			String type = call.get("loginType");
			if (call.get("province").isEmpty() || call.get("city").isEmpty()) {
				call.code("000103", "定位信息不全");
			} else if (m == null || m.regDatetime.isEmpty()) {
				call.code("000201", "用户不存在");
			} else if (m.locked) {
				call.code("000101", "账户已锁定");
			} else if ("LCODE".equals(type)) {
				if (ms.useSms(m.mobile, SMS_LOGIN, call.get("custPwd"))) {
					loggedIn(call, ms, m);
				} else {
					call.code("000310", "短信验证码错误");
				}
			} else if (m.pwd.equals(call.get("custPwd"))) {
				loggedIn(call, ms, m);
			} else {
				m.wrongPwd++;
				if (m.wrongPwd >= MAX_WRONG_PWD) {
					m.locked = true;
					call.code("000101", "账户已锁定");
				} else {
					call.code("000102", "密码错误").put("pwdSum", m.wrongPwd);
				}
			}
		});
		// the issuer of a card, by its bin
		b.on("KB0001", call -> {
			String[] bin = bin(call.get("cardNo"));
			if (bin == null) {
				call.code("000315", "无法识别的银行卡号");
			} else {
				call.put("issno", bin[0]).put("issnam", bin[1]).put("dcflag", bin[2]);
			}
		});
		// registering, first step: the holder's name, ID number and settlement card
		b.on("SY0071", call -> {
			String mobile = call.get("custMobile");
			String[] bin = bin(call.get("cardNo"));
			Merchant m = ms.byMobile(mobile);
			if (!ms.isVerified(mobile)) {
				call.code("000314", "请先完成手机验证");
			} else if (m != null && !m.regDatetime.isEmpty()) {
				call.code("000311", "该手机号已注册");
			} else if (bin == null || !bin[0].equals(call.get("issno"))) {
				call.code("000315", "无法识别的银行卡号");
			} else if (call.get("custName").isEmpty() || call.get("certificateNo").isEmpty()) {
				call.code("000316", "请填写姓名和身份证号");
			} else {
				if (m == null) {
					m = ms.add(mobile, "");
				}
				m.name = call.get("custName");
				m.idNo = call.get("certificateNo");
				m.custStatus = 1;
				m.cards.clear();
				Map<String, Object> card = new LinkedHashMap<String, Object>();
				card.put("cardNo", call.get("cardNo"));
				card.put("issnam", bin[1]);
				card.put("issno", bin[0]);
				card.put("cnapsCode", "");
				card.put("mobileNo", call.get("mobileNo"));
				card.put("isuse", 1);
				m.cards.add(card);
			}
		});
		// registering, last step: the login password
		b.on("SY0002", call -> {
			Merchant m = ms.byMobile(call.get("custMobile"));
			if (m == null || !ms.isVerified(m.mobile)) {
				call.code("000314", "请先完成手机验证");
			} else if (!m.regDatetime.isEmpty()) {
				call.code("000311", "该手机号已注册");
			} else {
				m.pwd = call.get("custPwd");
				m.regDatetime = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
				call.ok("注册成功");
			}
		});
		// a new login password after the SMS check; it also lifts a lock
		b.on("FINDPWD", call -> {
			Merchant m = ms.byMobile(call.get("custMobile"));
			if (m == null || m.regDatetime.isEmpty()) {
				call.code("000312", "该手机号未注册");
			} else if (!ms.useSms(m.mobile, SMS_FIND_PWD, call.get("msgCode"))) {
				call.code("000310", "短信验证码错误");
			} else {
				m.pwd = call.get("newPwd");
				m.wrongPwd = 0;
				m.locked = false;
			}
		});
		// unlocking an account locked by wrong passwords: the holder's ID number and an SMS code
		b.on("UNLOCKACCOUNT", call -> {
			Merchant m = ms.byMobile(call.get("custLogin"));
			if (m == null || m.regDatetime.isEmpty()) {
				call.code("000312", "该手机号未注册");
			} else if (!m.idNo.equalsIgnoreCase(call.get("cretificateNo").trim())) {
				call.code("000313", "身份证号与账户不符");
			} else if (!ms.useSms(m.mobile, SMS_UNLOCK, call.get("msgCode"))) {
				call.code("000310", "短信验证码错误");
			} else {
				m.wrongPwd = 0;
				m.locked = false;
			}
		});
		// the merchant's settlement cards
		b.on("SY0015", call -> {
			Merchant m = ms.byId(call.get("custId"));
			if (m == null) {
				call.code("888888", "请重新登录");
			} else {
				call.put("bankCardList", m.cards);
			}
		});
		// the merchant's account information
		b.on("GET_USER_INFO", call -> {
			Merchant m = ms.byId(call.get("custId"));
			if (m == null) {
				call.code("888888", "请重新登录");
			} else {
				call.put("custTxAcbal", b.trades.withdrawable(m)).put("payPwdMoney", m.payPwdMoney)
						.put("faceFlag", m.idcardImgExist == 1 ? "1" : "0")
						.put("payPwd", m.payPwd).put("quickCardNum", m.quickCards.size())
						.put("realNameFailMsg", m.custStatus == 3 ? m.realNameFailMsg : "").put("agentId", m.agentId)
						.put("vipEntryFlag", m.vipEntryFlag).put("svipFlag", m.svipFlag).put("integral", m.integral)
						.put("termNum", ms.cardPayments.terminals(m.custId).size())
						// the credit level of the score: 1 poor, 2 good (from 100), 3 very good (450), 4 excellent (650)
						.put("creditLevel", m.integral < 100 ? 1 : m.integral < 450 ? 2 : m.integral < 650 ? 3 : 4);
				// the memberships' days left, the terminal on its way, the agent
				MerchantActions.userInfo(call, m);
			}
		});
	}

	/** The bin table's issuer number, issuer name and 01 debit / 02 credit of this card, or null. */
	static String[] bin(String cardNo) {
		return cardNo.length() < 16 ? null : BINS.get(cardNo.substring(0, 6));
	}

	private static void loggedIn(Backend.Call call, Merchants ms, Merchant m) {
		m.wrongPwd = 0;
		ms.openSession(m, call.get("sysTerNo"));
		call.put("custName", m.name).put("custLogin", m.mobile).put("idcardNo", m.idNo)
				.put("cardStatus", m.cardStatus).put("custStatus", m.custStatus)
				.put("idcardImgExist", m.idcardImgExist).put("policeIdentifypic", "")
				.put("custId", m.custId).put("merclass", m.merclass).put("whiteCount", m.whiteCount)
				.put("custPwd", m.pwd).put("oldCardNo", m.oldCardNo);
	}
}
