package standin.backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import standin.backend.Merchants.Merchant;

/**
 * Stand-in platform actions for the settings: a new login password once the old one checks (REVISEPWD, both as
 * the app sends them, hashed), the merchants' feedback, which the platform keeps (FEEDBACK), and the SMS check
 * before the app resets its gesture lock (SY0002 with code type 06; other code types stay registering's last
 * step). Part of the backend stand-in.
 */
public final class SettingActions {
	/** SMS code type of the gesture lock's reset. */
	static final String SMS_GESTURE = "06";

	/** A feedback a merchant sent. */
	public static final class Feedback {
		public final String custId;
		public final String mobile;
		public final String content;
		/** yyyyMMddHHmmss */
		public final String time;

		Feedback(String custId, String mobile, String content, String time) {
			this.custId = custId;
			this.mobile = mobile;
			this.content = content;
			this.time = time;
		}
	}

	private final List<Feedback> feedback = new ArrayList<Feedback>();

	private SettingActions() {
	}

	/** The feedback received so far, oldest first. */
	public synchronized List<Feedback> feedback() {
		return new ArrayList<Feedback>(feedback);
	}

	static SettingActions install(final Backend b) {
		final Merchants ms = b.merchants;
		final SettingActions settings = new SettingActions();
		// a new login password: the old one must be the merchant's
		b.on("REVISEPWD", call -> {
			Merchant m = ms.byId(call.get("custId"));
			if (m == null) {
				call.code("888888", "请重新登录");
			} else if (!m.pwd.equals(call.get("custPwd"))) {
				call.code("000317", "原密码错误");
			} else if (call.get("newPwd").isEmpty()) {
				call.code("000318", "请输入新密码");
			} else {
				m.pwd = call.get("newPwd");
				m.wrongPwd = 0;
				call.ok("密码修改成功");
			}
		});
		// feedback: kept with the merchant who sent it
		b.on("FEEDBACK", call -> {
			Merchant m = ms.byId(call.get("custId"));
			String content = call.get("content").trim();
			if (m == null) {
				call.code("888888", "请重新登录");
			} else if (content.isEmpty()) {
				call.code("000319", "反馈内容不能为空");
			} else {
				synchronized (settings) {
					settings.feedback.add(new Feedback(m.custId, m.mobile, content,
							new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())));
				}
				call.ok("感谢您的反馈，我们会尽快处理");
			}
		});
		// SY0002 with code type 06: the SMS code the gesture reset sent; other code types go on to registering
		final Backend.Action register = b.action("SY0002");
		b.on("SY0002", call -> {
			if (!SMS_GESTURE.equals(call.get("codeType"))) {
				register.handle(call);
				return;
			}
			Merchant m = ms.byMobile(call.get("custMobile"));
			if (m == null || m.regDatetime.isEmpty()) {
				call.code("000312", "该手机号未注册");
			} else if (!ms.useSms(m.mobile, SMS_GESTURE, call.get("msgCode"))) {
				call.code("000310", "短信验证码错误");
			} else {
				call.put("custRegDatetime", m.regDatetime);
			}
		});
		return settings;
	}
}
