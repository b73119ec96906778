package standin.backend;

import standin.backend.Merchants.Merchant;

/**
 * Stand-in platform actions for log in and the account: SMS codes, log in, the user's info and cards.
 * Part of the backend stand-in.
 */
final class LoginActions {
	/** Wrong passwords in a row before the account locks. */
	static final int MAX_WRONG_PWD = 4;

	private LoginActions() {
	}

	static void install(final Backend b) {
		final Merchants ms = b.merchants;
		// send an SMS code
		b.on("SY0001", call -> ms.sendSms(call.get("custMobile"), call.get("codeType")));
		// log in
		b.on("SY0003", call -> {
			Merchant m = ms.byMobile(call.get("custMobile"));
			String type = call.get("loginType");
			if (call.get("province").isEmpty() || call.get("city").isEmpty()) {
				call.code("000103", "定位信息不全");
			} else if (m == null) {
				call.code("000201", "用户不存在");
			} else if (m.locked) {
				call.code("000101", "账户已锁定");
			} else if ("LCODE".equals(type)) {
				if (ms.checkSms(m.mobile, "07", call.get("custPwd"))) {
					loggedIn(call, m);
				} else {
					call.code("000202", "短信验证码错误");
				}
			} else if (m.pwd.equals(call.get("custPwd"))) {
				loggedIn(call, m);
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
				call.put("custTxAcbal", 0).put("canUseDay", 0).put("payPwdMoney", "500")
						.put("directCustStatus", 0).put("faceFlag", "1").put("agentId", m.agentId);
			}
		});
	}

	private static void loggedIn(Backend.Call call, Merchant m) {
		m.wrongPwd = 0;
		call.put("custName", m.name).put("custLogin", m.mobile).put("idcardNo", m.idNo)
				.put("cardStatus", m.cardStatus).put("custStatus", m.custStatus)
				.put("idcardImgExist", m.idcardImgExist).put("policeIdentifypic", "")
				.put("custId", m.custId).put("merclass", m.merclass).put("whiteCount", m.whiteCount)
				.put("custPwd", m.pwd);
	}
}
