package standin.backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import standin.backend.CardPayments.Terminal;
import standin.backend.Merchants.Merchant;

/**
 * Stand-in platform actions for the merchant's POS entry and the settings of its POS account, and for the
 * memberships. The POS entry: the account's state (POS0015, asked without a custId, so the merchant is the one
 * logged in on the asking device), a POS terminal's maker and agent by its serial number (POS0020, POS0005), the
 * licence number's check (POS0016) and the entry itself (POS0009), which then waits for the platform's audit
 * ({@link PosEntry#pass()}, {@link PosEntry#refuse(String)}). Once the entry passed: the merchant categories of
 * an area (POS0010), the POS accounts of a category (POS0012, by name POS0021) and choosing one (POS0014), the
 * default and the fixed mode (POS0013, posFixedMode), the settlement (POS0008), the pay type (changePosPayType)
 * and the billing (POS0019). The memberships: whether the merchant may buy one (TJSVIP0001), buying VIP (SVIP0001)
 * and SVIP (ZVIP0001) with a quick-pay card and the pay password, or SVIP with a card payment (ZVIP0002, see
 * {@link #upgradeByCard}); their days left, the terminal application (terminalApply, shipped at once) and its
 * receipt (SY0036), which the user info reports ({@link #userInfo}), and the SVIP bounty (GB0001's directMap,
 * {@link #bounty}). State in {@link Merchant#pos} and {@link Merchant#membership}. Part of the backend stand-in.
 */
public final class MerchantActions {
	/** The POS entry's audit states as the app shows them. */
	public static final int REFUSED = 0, AUDITING = 1, PASSED = 2, TO_CHECK = 3, UPLOAD_FAILED = 4, NOT_ENTERED = 5;
	/** Settlement modes of a POS account (modeSelective): the default, a POS account chosen, the fixed mode. */
	public static final int DEFAULT_MODE = 1, CHOSEN_MODE = 2, FIXED_MODE = 3;
	/** The shipment of an applied terminal (expressStatus): none, on its way, received. */
	public static final String NOT_SHIPPED = "0", SHIPPED = "1", RECEIVED = "2";
	/** Card trades an SVIP member makes for the bounty, and the bounty (yuan). */
	static final int BOUNTY_TRADES = 60, BOUNTY = 200;

	/** The makers of POS terminals: the terminal's model code (terminalCom) → the maker's name. */
	private static final Map<String, String> MAKERS = new LinkedHashMap<String, String>();
	/** The merchant categories: MCC, its name. */
	private static final String[][] MCCS = { { "5311", "百货商店" }, { "5411", "超市" }, { "5812", "餐馆" },
			{ "5541", "加油站" }, { "5999", "其他零售" } };
	/** The POS accounts of each category in an area: name after the city's, trade hours and amounts (yuan). */
	private static final String[][] ACCOUNTS = { { "商贸有限公司", "9", "18", "100", "5000" },
			{ "实业有限公司", "8", "22", "200", "20000" } };
	/** VIP plans (SVIP0001) and SVIP plans (ZVIP0001, ZVIP0002): price in fen → days. */
	private static final Map<Long, Integer> VIP_PLANS = new LinkedHashMap<Long, Integer>();
	private static final Map<Long, Integer> SVIP_PLANS = new LinkedHashMap<Long, Integer>();
	/** The agents: agentId → name, mobile. */
	private static final Map<String, String[]> AGENTS = new LinkedHashMap<String, String[]>();

	static {
		MAKERS.put("LANDI", "联迪");
		MAKERS.put("NEWLAND", "新大陆");
		MAKERS.put("CENTERM", "升腾");
		MAKERS.put("MOFANG", "魔方");
		VIP_PLANS.put(19800L, 180);
		VIP_PLANS.put(29800L, 360);
		SVIP_PLANS.put(9800L, 90);
		SVIP_PLANS.put(29800L, 180);
		AGENTS.put(Merchants.AGENT, new String[] { "深圳市信联代理", "075526001234" });
	}

	/** A merchant's POS entry, its audit, and the settings of its POS account. */
	public static final class PosEntry {
		/** REFUSED … NOT_ENTERED */
		public int auditStatus = NOT_ENTERED;
		/** Why the audit refused the entry. */
		public String auditFailReason = "";
		/** The entry as submitted (POS0009's fields; the licence photo in Base64 under businessLicensePicId). */
		public final Map<String, String> fields = new LinkedHashMap<String, String>();
		/** The settlement modes the merchant may choose from (modeFlag): 2 all, 3 no default mode, 5 none. */
		public int modeFlag = 2;
		/** The mode in use: DEFAULT_MODE, CHOSEN_MODE or FIXED_MODE. */
		public int modeSelective = DEFAULT_MODE;
		/** The POS account chosen (POS0014); empty in the other modes. */
		public final Map<String, String> account = new LinkedHashMap<String, String>();
		/** 0 settled at once, 1 through the merchant's balance (POS0008). */
		public int settleStatus;
		/** 001 standard, 002 preferential (changePosPayType). */
		public String countryFlag = "001";
		/** 0 convenient, 1 perfect (POS0019). */
		public int billType;

		/** The platform's audit passes the entry. */
		public void pass() {
			auditStatus = PASSED;
			auditFailReason = "";
		}

		/** The audit refuses the entry; the merchant sees why and may submit it again. */
		public void refuse(String reason) {
			auditStatus = REFUSED;
			auditFailReason = reason;
		}
	}

	/** A merchant's memberships, what it paid for them, and the terminal it applied for. */
	public static final class Membership {
		/** 1: VIP is offered to the merchant (the user info's vipFlag). */
		public int vipFlag;
		/** Whether SVIP is offered to the merchant (the user info's directCustStatus): 0 no, 1 yes, 2 with the bounty. */
		public int directCustStatus;
		/** The last days of the VIP and of the SVIP membership (yyyyMMdd); empty for none. */
		public String vipUntil = "";
		public String svipUntil = "";
		/** The first day of SVIP (yyyyMMdd): card trades from then on count for the bounty. */
		public String svipSince = "";
		/** The memberships paid: ordNo, type (VIP, SVIP), amount (fen), cardNo, payTime. */
		public final List<Map<String, String>> payments = new ArrayList<Map<String, String>>();
		/** The terminal application (terminalApply's fields), and its shipment. */
		public final Map<String, String> application = new LinkedHashMap<String, String>();
		public String expressStatus = NOT_SHIPPED;
		public String expressId = "";
		/** yyyy-MM-dd */
		public String expressDate = "";
	}

	private MerchantActions() {
	}

	static void install(final Backend b) {
		final Merchants ms = b.merchants;
		final CardPayments cp = ms.cardPayments;
		// the POS account's state, asked by the device the merchant is logged in on
		b.on("POS0015", call -> {
			Merchant m = call.get("custId").isEmpty() ? ms.onDevice(call.get("sysTerNo")) : ms.byId(call.get("custId"));
			if (m == null) {
				call.code("888888", "请重新登录");
				return;
			}
			PosEntry p = m.pos;
			call.put("auditStatus", p.auditStatus).put("settleStatus", p.settleStatus)
					.put("flag", p.auditStatus == PASSED ? 2 : 1).put("modeSelective", p.modeSelective)
					.put("modeFlag", p.modeFlag).put("paraCodeFlag", p.modeFlag == 5 ? 1 : 0)
					.put("countryflag", p.countryFlag)
					.put("terminalFlag", cp.terminals(m.custId).isEmpty() ? 0 : 1);
			if (p.auditStatus == REFUSED) {
				Map<String, String> posList = new LinkedHashMap<String, String>(p.fields);
				posList.remove("businessLicensePicId");
				posList.put("countryflag", p.fields.get("countryFlag"));
				posList.put("auditFailReason", p.auditFailReason);
				call.put("posList", posList);
			}
		});
		// a POS terminal's maker
		b.on("POS0020", call -> {
			Terminal t = posTerminal(call, cp, call.get("terminalNo"));
			if (t != null) {
				call.put("termcomName", MAKERS.get(t.com));
			}
		});
		// a POS terminal's agent, before the entry: it must be free or the merchant's own
		b.on("POS0005", call -> {
			Merchant m = PayActions.merchant(call, ms);
			Terminal t = m == null ? null : posTerminal(call, cp, call.get("termPhyNo"));
			if (t == null) {
				return;
			} else if (!t.custId.isEmpty() && !t.custId.equals(m.custId)) {
				call.code("000323", "该终端已被其他商户绑定");
			} else {
				call.put("agentId", t.agentId).put("posTermcomName", MAKERS.get(t.com)).put("trmCom", t.com);
			}
		});
		// the business licence number's check
		b.on("POS0016", call -> {
			Merchant m = PayActions.merchant(call, ms);
			if (m != null && !isLicence(call.get("licNo"))) {
				call.code("000331", "营业执照号无效");
			}
		});
		// the POS entry
		b.on("POS0009", call -> {
			Merchant m = PayActions.merchant(call, ms);
			if (m == null) {
				return;
			}
			Terminal t = cp.terminal(call.get("terminalNo"));
			if (m.pos.auditStatus == AUDITING || m.pos.auditStatus == PASSED) {
				call.code("000330", "您已提交进件，请等待审核");
			} else if (t == null || !CardPayments.POS.equals(t.type) || !t.com.equals(call.get("terminalCom"))) {
				call.code("000324", "终端序列号不存在");
			} else if (!t.custId.isEmpty() && !t.custId.equals(m.custId)) {
				call.code("000323", "该终端已被其他商户绑定");
			} else if (!t.agentId.equals(call.get("agentId")) || !m.agentId.isEmpty() && !m.agentId.equals(t.agentId)) {
				call.code("000325", "不能跨代理商绑定");
			} else if (call.get("custName").isEmpty() || call.get("legalIdentityNo").isEmpty()
					|| !call.get("moblieNo").matches("1[0-9]{10}")) {
				call.code("000316", "请填写法人姓名、身份证号和手机号");
			} else if (call.get("provinceName").isEmpty() || call.get("cityName").isEmpty()) {
				call.code("000103", "请选择省市");
			} else if (!isImage(call.get("businessLicensePicId"))) {
				call.code("000332", "请上传营业执照照片");
			} else if (!call.get("licNo").isEmpty() && !isLicence(call.get("licNo"))) {
				call.code("000331", "营业执照号无效");
			} else {
				m.pos.fields.clear();
				for (String key : new String[] { "agentId", "custName", "custLogin", "legalIdentityNo", "licNo",
						"licName", "provinceName", "cityName", "mcc", "countryFlag", "tel", "moblieNo", "address",
						"terminalNo", "terminalCom", "issettlement", "businessLicensePicId" }) {
					m.pos.fields.put(key, call.get(key));
				}
				m.pos.auditStatus = AUDITING;
				m.pos.auditFailReason = "";
				call.ok("提交成功").put("auditStatus", AUDITING);
			}
		});
		// the merchant categories of the area
		b.on("POS0010", call -> {
			if (passed(call, ms) != null && area(call, call.get("province"), call.get("city"))) {
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				for (String[] mcc : MCCS) {
					Map<String, Object> item = new LinkedHashMap<String, Object>();
					item.put("mccDetailId", mcc[0]);
					item.put("mccDetailName", mcc[1]);
					list.add(item);
				}
				call.put("mccList", list);
			}
		});
		// the POS accounts of a category in the area, or those whose name holds a text
		b.on("POS0012", call -> {
			if (passed(call, ms) != null && area(call, call.get("provinceName"), call.get("cityName"))) {
				call.put("freeList", accounts(call.get("provinceName"), call.get("cityName"), call.get("mcc"), ""));
			}
		});
		b.on("POS0021", call -> {
			if (passed(call, ms) != null && area(call, call.get("provinceName"), call.get("cityName"))) {
				call.put("freeList", accounts(call.get("provinceName"), call.get("cityName"), call.get("countyId"),
						call.get("merName")));
			}
		});
		// settling to a POS account the merchant chose
		b.on("POS0014", call -> {
			Merchant m = passed(call, ms);
			if (m == null) {
				return;
			} else if (m.pos.modeFlag != 2 && m.pos.modeFlag != 3) {
				call.code("000333", "您的账户不支持自选商户");
			} else if (!call.get("merNo").startsWith("898") || call.get("merName").isEmpty()) {
				call.code("000334", "商户不存在");
			} else {
				m.pos.account.clear();
				for (String key : new String[] { "merNo", "merName", "mcc", "provinceId", "cityId", "coopName",
						"cooporgNo", "rateType" }) {
					m.pos.account.put(key, call.get(key));
				}
				m.pos.modeSelective = CHOSEN_MODE;
			}
		});
		// back to the default mode, or to the fixed mode
		b.on("POS0013", call -> changeMode(call, ms, DEFAULT_MODE, m -> m.pos.modeFlag == 2));
		b.on("posFixedMode", call -> changeMode(call, ms, FIXED_MODE, m -> m.pos.modeFlag != 5));
		// the settlement
		b.on("POS0008", call -> {
			Merchant m = passed(call, ms);
			if (m != null && choice(call, call.get("settleStatus"))) {
				m.pos.settleStatus = Integer.parseInt(call.get("settleStatus"));
			}
		});
		// the pay type: standard or preferential, for the merchant's area
		b.on("changePosPayType", call -> {
			Merchant m = passed(call, ms);
			if (m == null) {
				return;
			} else if (!"001".equals(call.get("countryflag")) && !"002".equals(call.get("countryflag"))) {
				call.code("000302", "不支持的支付类型");
			} else if (area(call, call.get("province"), call.get("city"))) {
				m.pos.countryFlag = call.get("countryflag");
			}
		});
		// the billing: convenient or perfect; the answer names the one now in use
		b.on("POS0019", call -> {
			Merchant m = passed(call, ms);
			if (m != null && choice(call, call.get("resFld7"))) {
				m.pos.billType = Integer.parseInt(call.get("resFld7"));
				call.put("billType", m.pos.billType == 1 ? "已切换为完美类" : "已切换为便捷类");
			}
		});
		// whether the merchant may buy a membership now: flag 1 yes, 0 a terminal must be bound first,
		// 2 no, with the reason in msg
		b.on("TJSVIP0001", call -> {
			Merchant m = PayActions.merchant(call, ms);
			if (m == null) {
				return;
			}
			Map<String, Object> type = new LinkedHashMap<String, Object>();
			if (m.agentId.isEmpty() || !m.agentId.equals(call.get("agentId"))) {
				type.put("flag", 2);
				type.put("msg", "您的代理商暂未开通会员业务，请联系代理商");
			} else {
				type.put("flag", cp.terminals(m.custId).isEmpty() ? 0 : 1);
				type.put("msg", "");
			}
			call.put("type", type);
		});
		// VIP, and SVIP, paid with a quick-pay card and the pay password
		b.on("SVIP0001", call -> buyByQuickCard(call, ms, cp, false));
		b.on("ZVIP0001", call -> buyByQuickCard(call, ms, cp, true));
		// applying for a terminal: the platform ships it at once
		b.on("terminalApply", call -> {
			Merchant m = PayActions.merchant(call, ms);
			if (m == null) {
				return;
			} else if (SHIPPED.equals(m.membership.expressStatus)) {
				call.code("000343", "您申请的机具已发货，请先确认收货");
			} else if (call.get("buyName").trim().isEmpty() || call.get("buyAddress").trim().isEmpty()) {
				call.code("000316", "请填写收货人和收货地址");
			} else if (!call.get("buyMobile").matches("1[0-9]{10}")) {
				call.code("000312", "手机号格式不正确");
			} else {
				Membership v = m.membership;
				v.application.clear();
				for (String key : new String[] { "custName", "buyName", "buyMobile", "buyAddress" }) {
					v.application.put(key, call.get(key));
				}
				v.application.put("applyTime", CardPayments.now());
				v.expressStatus = SHIPPED;
				v.expressId = "SF" + CardPayments.now().substring(2) + m.custId.substring(m.custId.length() - 4);
				v.expressDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
			}
		});
		// the merchant received the terminal shipped to it
		b.on("SY0036", call -> {
			Merchant m = PayActions.merchant(call, ms);
			if (m == null) {
				return;
			} else if (!SHIPPED.equals(m.membership.expressStatus)
					|| !m.membership.expressId.equals(call.get("expressId"))) {
				call.code("000305", "运单不存在");
			} else if (!RECEIVED.equals(call.get("expressStatus"))) {
				call.code("000302", "不支持的状态");
			} else {
				m.membership.expressStatus = RECEIVED;
			}
		});
	}

	/**
	 * What the user info (GET_USER_INFO) tells of the merchant's memberships and its agent: whether VIP and SVIP
	 * are offered, their days left (canUseDay, svipCanUseDay), the terminal on its way to it.
	 */
	static void userInfo(Backend.Call call, Merchant m) {
		Membership v = m.membership;
		String[] agent = AGENTS.get(m.agentId);
		call.put("vipFlag", v.vipFlag).put("canUseDay", daysLeft(v.vipUntil))
				.put("svipCanUseDay", daysLeft(v.svipUntil))
				.put("directCustStatus", v.directCustStatus)
				.put("expressStatus", SHIPPED.equals(v.expressStatus) ? SHIPPED : NOT_SHIPPED)
				.put("expressId", v.expressId).put("expressDate", v.expressDate)
				.put("agentNo", m.agentId).put("agentName", agent == null ? "" : agent[0])
				.put("agentMobile", agent == null ? "" : agent[1]);
	}

	/** The SVIP bounty (GB0001's directMap): the card trades made since SVIP began, of those it needs. */
	static Map<String, Object> bounty(CardPayments cp, Merchant m) {
		int num = 0;
		for (CardPayments.Order o : cp.orders(m.custId)) {
			if (!m.membership.svipSince.isEmpty() && CardPayments.PAID.equals(o.status)
					&& "01".equals(o.prdordType) && o.payTime.compareTo(m.membership.svipSince) >= 0) {
				num++;
			}
		}
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("money", BOUNTY);
		map.put("num", num);
		map.put("totleNum", BOUNTY_TRADES);
		return map;
	}

	/**
	 * SVIP paid with a card through a reader (ZVIP0002): the price must be an SVIP plan's and SVIP offered to
	 * the merchant; pay runs the card payment, and once it is paid the membership is extended.
	 */
	static void upgradeByCard(Backend.Call call, Merchants ms, Runnable pay) {
		Merchant m = PayActions.merchant(call, ms);
		if (m == null) {
			return;
		}
		Integer days = SVIP_PLANS.get(fen(call.get("payAmt")));
		if (days == null) {
			call.code("000301", "金额不正确");
		} else if (m.membership.directCustStatus < 1) {
			call.code("000340", "您不支持该业务");
		} else {
			pay.run();
			if (call.isOk()) {
				extend(m, true, days, call.get("prdordNo"), call.get("payAmt"), "");
			}
		}
	}

	private static void buyByQuickCard(Backend.Call call, Merchants ms, CardPayments cp, boolean svip) {
		Merchant m = PayActions.merchant(call, ms);
		if (m == null) {
			return;
		}
		Integer days = (svip ? SVIP_PLANS : VIP_PLANS).get(fen(call.get("amount")));
		if (days == null) {
			call.code("000301", "金额不正确");
		} else if (svip ? m.membership.directCustStatus < 1 : m.membership.vipFlag != 1) {
			call.code("000340", "您不支持该业务");
		} else if (cp.terminals(m.custId).isEmpty()) {
			call.code("000341", "请先绑定终端");
		} else if (m.payPwd.isEmpty() || !m.payPwd.equalsIgnoreCase(call.get("payPwd"))) {
			call.code("000307", "支付密码错误");
		} else if (QrActions.chargeable(call, m)) {
			extend(m, svip, days, (svip ? "ZV" : "VP") + CardPayments.now()
					+ String.format("%04d", m.membership.payments.size() + 1), call.get("amount"),
					call.get("bankCardNo"));
			call.ok("升级成功");
		}
	}

	/** Adds the days of a plan to the membership, from its last day or from today, and records the payment. */
	private static void extend(Merchant m, boolean svip, int days, String ordNo, String amount, String cardNo) {
		Membership v = m.membership;
		SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
		String today = day.format(new Date());
		String until = svip ? v.svipUntil : v.vipUntil;
		Calendar c = Calendar.getInstance();
		try {
			c.setTime(day.parse(until.compareTo(today) >= 0 ? until : today));
		} catch (java.text.ParseException e) {
			throw new IllegalStateException(e);
		}
		c.add(Calendar.DAY_OF_MONTH, days);
		if (svip) {
			if (daysLeft(v.svipUntil) == 0) {
				v.svipSince = today;
			}
			v.svipUntil = day.format(c.getTime());
			m.svipFlag = 1;
		} else {
			v.vipUntil = day.format(c.getTime());
		}
		Map<String, String> payment = new LinkedHashMap<String, String>();
		payment.put("ordNo", ordNo);
		payment.put("type", svip ? "SVIP" : "VIP");
		payment.put("amount", amount);
		payment.put("cardNo", cardNo);
		payment.put("payTime", CardPayments.now());
		v.payments.add(payment);
	}

	/** The days from today to the last day of a membership (yyyyMMdd); 0 for none or one that ended. */
	static int daysLeft(String until) {
		if (until.isEmpty()) {
			return 0;
		}
		SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
		try {
			long ms = day.parse(until).getTime() - day.parse(day.format(new Date())).getTime();
			return (int) Math.max(0, Math.round(ms / 86400000.0));
		} catch (java.text.ParseException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void changeMode(Backend.Call call, Merchants ms, int mode, Predicate<Merchant> allowed) {
		Merchant m = passed(call, ms);
		if (m == null) {
			return;
		} else if (!allowed.test(m)) {
			call.code("000333", "您的账户不支持该出款模式");
		} else {
			m.pos.modeSelective = mode;
			m.pos.account.clear();
		}
	}

	/** The POS accounts of a category in an area whose names hold the text (all for ""). */
	private static List<Map<String, Object>> accounts(String province, String city, String mcc, String text) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (String[] cat : MCCS) {
			if (!cat[0].equals(mcc)) {
				continue;
			}
			for (int i = 0; i < ACCOUNTS.length; i++) {
				String[] a = ACCOUNTS[i];
				String name = city.replace("市", "") + cat[1] + a[0];
				if (!name.contains(text)) {
					continue;
				}
				Map<String, Object> item = new LinkedHashMap<String, Object>();
				item.put("merNo", "898" + String.format("%08d", Math.abs((province + city).hashCode()) % 100000000)
						+ mcc + i);
				item.put("merName", name);
				item.put("mcc", mcc);
				item.put("mccName", cat[1]);
				item.put("provinceId", province);
				item.put("cityId", city);
				item.put("coopName", "银联商务");
				item.put("cooporgNo", "48020000");
				item.put("rateType", String.valueOf(i + 1));
				item.put("merStatus", "1");
				item.put("countyFlag", "001");
				item.put("tradeTimeStart", a[1]);
				item.put("tradeTimeEnd", a[2]);
				item.put("tradeAccountStart", a[3]);
				item.put("tradeAccountEnd", a[4]);
				list.add(item);
			}
		}
		return list;
	}

	/** The issued POS terminal of this serial number, or null with the refusal on the call. */
	private static Terminal posTerminal(Backend.Call call, CardPayments cp, String sn) {
		Terminal t = cp.terminal(sn.trim());
		if (t == null || !CardPayments.POS.equals(t.type) || !MAKERS.containsKey(t.com)) {
			call.code("000324", "终端序列号不存在");
			return null;
		}
		return t;
	}

	/** A business licence number: 15 digits, or an 18-character unified credit code. */
	private static boolean isLicence(String licNo) {
		return licNo.matches("[0-9]{15}|[0-9A-Z]{18}");
	}

	private static boolean isImage(String base64) {
		try {
			byte[] b = Base64.getMimeDecoder().decode(base64);
			// JPEG or PNG
			return b.length > 4 && ((b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8 || (b[0] & 0xFF) == 0x89 && b[1] == 'P');
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	private static boolean area(Backend.Call call, String province, String city) {
		if (province.isEmpty() && city.isEmpty()) {
			call.code("000103", "定位信息不全");
			return false;
		}
		return true;
	}

	private static boolean choice(Backend.Call call, String value) {
		if (!"0".equals(value) && !"1".equals(value)) {
			call.code("000302", "不支持的选项");
			return false;
		}
		return true;
	}

	private static long fen(String amount) {
		return amount.matches("[0-9]{1,12}") ? Long.parseLong(amount) : -1;
	}

	/** The logged-in merchant whose POS entry passed its audit, or null with the refusal on the call. */
	private static Merchant passed(Backend.Call call, Merchants ms) {
		Merchant m = PayActions.merchant(call, ms);
		if (m != null && m.pos.auditStatus != PASSED) {
			call.code("000335", "POS进件未审核通过");
			return null;
		}
		return m;
	}
}
