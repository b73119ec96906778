package standin.backend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import standin.backend.CardPayments.Terminal;
import standin.backend.Merchants.Merchant;

/**
 * Stand-in platform actions for the merchant's trade records, sales slips, balances and withdrawals. The trades
 * are the ones the other actions keep (card payments in {@link Merchants#cardPayments}, QR, UnionPay and quick-pay
 * orders in {@link Merchants#qrOrders}, memberships paid in {@link Merchant#membership}); this class keeps only
 * what follows them: the withdrawals, the rebates the platform credits, and the slips the app uploads. Each paid
 * trade is credited to one of the merchant's accounts ({@link Account}): card payments to the card account (POS
 * terminals' to the POS account) less the trade's fee, QR and quick-pay collections in full; a withdrawal takes
 * its amount from its account and pays it, less the withdrawal fee, to the settlement card. The balances
 * (GB0001, UNIGB0001) are what the trades credited less what was withdrawn, all of it withdrawable today; the fee
 * of a withdrawal (GB0002, QRGB0002, QUICK0008, UNIGB0002, EZFGB0002) is the agent's fee a withdrawal of that
 * account (AG0016's table) and {@link #T0_RATE} of the amount, POS0006's the agent's POS fee a withdrawal (it is
 * asked without an amount). The records: TR0001 (card payments and card-account withdrawals), POS0001, QRTR0001,
 * QUICKTR0001, UNITR0001, QR_QUICKTR0001, EZFTR0001, SHLB0011 (rebates and their withdrawals) and ZVIPTR0001 (SVIP
 * paid), newest first, a page at a time, within a date range. The slips the app uploads are kept: UP0002 (a card
 * payment's), EZFUP0001 (a pay code's, a rebate's or an SVIP payment's); an order's slip is served as an image
 * with its record (payReceipt). Requests sent without a custId (ApiClient.sendRequest) are the merchant's logged
 * in on the asking device. Part of the backend stand-in.
 */
public final class TradeActions {

	/** The accounts of a merchant, each with the action that withdraws from it and the agent's fee a withdrawal. */
	public enum Account {
		CARD("PY0004", "txFee"), POS("POS0002", "posTxFee"), QR("QRPY0004", "nocardTxFee"),
		QUICK("QUICK0004", "quickTxFee"), QRQUICK("QR_QUICK0004", "quickTxFee"), EZF("EZF0004", "nocardTxFee"),
		UNION("UNION0004", "qrunionTxFee"), REBATE("SVIP0002", null);

		/** The action that withdraws from this account. */
		final String withdrawAction;
		/** The agent's fee a withdrawal (AG0016's name), null for none. */
		final String feeName;

		Account(String withdrawAction, String feeName) {
			this.withdrawAction = withdrawAction;
			this.feeName = feeName;
		}
	}

	/** A withdrawal, paid to the merchant's settlement card. */
	public static final class Withdrawal {
		public String ordNo;
		public String custId;
		public Account account;
		/** Taken from the account (fen); the card receives it less the fee. */
		public long amount;
		public long fee;
		/** The trade it was asked for after paying (its prdordNo), if any. */
		public String prdordNo = "";
		public String cardNo;
		public String bankName;
		/** 01 paid to the card */
		public String status = CardPayments.PAID;
		/** yyyyMMddHHmmss */
		public String time;
	}

	/** A rebate the platform credits to a merchant's rebate account. */
	public static final class Rebate {
		public String ordNo;
		public String custId;
		/** In fen. */
		public long amount;
		/** yyyyMMddHHmmss */
		public String time;
	}

	/** The withdrawal fee besides the agent's fee a withdrawal, per ten thousand of the amount. */
	public static final int T0_RATE = 5;
	/** Where the image host serves the slips and signatures. */
	private static final String FILES = MainActions.FILES;
	/** Where the POS host serves the signatures of POS trades. */
	private static final String POS_FILES = "/dfposp/";

	private final Backend backend;
	private final List<Withdrawal> withdrawals = new ArrayList<Withdrawal>();
	private final List<Rebate> rebates = new ArrayList<Rebate>();
	/** ordNo → the slip image the app uploaded (base64), for card payments, rebates and SVIP payments. */
	private final Map<String, String> receipts = new HashMap<String, String>();
	private int seq;

	private TradeActions(Backend backend) {
		this.backend = backend;
	}

	static TradeActions install(final Backend b) {
		final TradeActions t = new TradeActions(b);
		final Merchants ms = b.merchants;
		// the balances
		b.on("GB0001", call -> {
			Merchant m = t.merchant(call);
			if (m == null) {
				return;
			}
			long card = t.balance(m, Account.CARD);
			call.put("acBal", card).put("acT0", card).put("acT1", 0).put("acT1Y", 0)
					.put("custFissionBal", t.balance(m, Account.REBATE)).put("frozBalance", 0)
					.put("qrAccount", account(t.balance(m, Account.QR), "acT0Bal"))
					.put("dfQRAccount", account(t.balance(m, Account.QRQUICK), "acT0Bal"))
					.put("quickAccount", account(t.balance(m, Account.QUICK), "acT0Bal"))
					.put("ezfAccount", account(t.balance(m, Account.EZF), "acT0Bal"))
					.put("posAccount", account(t.balance(m, Account.POS), "acT0"))
					.put("directMap", MerchantActions.bounty(ms.cardPayments, m));
		});
		b.on("UNIGB0001", call -> {
			Merchant m = t.merchant(call);
			if (m != null) {
				long union = t.balance(m, Account.UNION);
				call.put("acBal", union).put("acT0Bal", union);
			}
		});
		// the fee of a withdrawal of this amount
		b.on("GB0002", call -> t.quoteFee(call, Account.CARD));
		b.on("QRGB0002", call -> t.quoteFee(call, Account.QR));
		b.on("QUICK0008", call -> t.quoteFee(call, Account.QUICK));
		b.on("UNIGB0002", call -> t.quoteFee(call, Account.UNION));
		b.on("EZFGB0002", call -> t.quoteFee(call, Account.EZF));
		b.on("POS0006", call -> {
			Merchant m = t.merchant(call);
			if (m != null) {
				call.put("txFee", t.agentFee(m, Account.POS));
			}
		});
		// the withdrawals
		for (final Account a : Account.values()) {
			b.on(a.withdrawAction, call -> t.withdraw(call, a));
		}
		// the records
		b.on("TR0001", call -> t.cardRecords(call));
		b.on("POS0001", call -> t.posRecords(call));
		b.on("QRTR0001", call -> t.orderRecords(call, Account.QR, "WEIXIN", "ALIPAY"));
		b.on("QUICKTR0001", call -> t.orderRecords(call, Account.QUICK, "QUICK"));
		b.on("UNITR0001", call -> t.orderRecords(call, Account.UNION, "UNION"));
		b.on("QR_QUICKTR0001", call -> t.orderRecords(call, Account.QRQUICK, "QRQUICK"));
		b.on("EZFTR0001", call -> t.orderRecords(call, Account.EZF));
		b.on("SHLB0011", call -> t.rebateRecords(call));
		b.on("ZVIPTR0001", call -> t.svipRecords(call));
		// the slips
		b.on("UP0002", call -> {
			Merchant m = t.merchant(call);
			CardPayments.Order o = ms.cardPayments.order(call.get("prdordNo"));
			if (m == null) {
				return;
			} else if (o == null || !o.custId.equals(m.custId)) {
				call.code("000305", "订单不存在");
			} else if (image(call.get("business")) == null) {
				call.code("000301", "小票内容为空");
			} else {
				t.keep(o.ordNo, call.get("business"));
			}
		});
		b.on("EZFUP0001", call -> {
			Merchant m = t.merchant(call);
			String ordNo = call.get("qrPayordno");
			QrOrders.Order o = ms.qrOrders.byNo(ordNo);
			if (m == null) {
				return;
			} else if (image(call.get("payReceiptContent")) == null) {
				call.code("000301", "小票内容为空");
			} else if (o != null && o.custId.equals(m.custId)) {
				o.receipt = call.get("payReceiptContent");
			} else if (t.ownsRebate(m, ordNo) || svipPayment(m, ordNo) != null) {
				t.keep(ordNo, call.get("payReceiptContent"));
			} else {
				call.code("000305", "订单不存在");
			}
		});
		return t;
	}

	/** The platform credits a rebate (fen) to the merchant's rebate account. */
	public synchronized Rebate rebate(String custId, long amount) {
		Rebate r = new Rebate();
		r.time = CardPayments.now();
		r.ordNo = "FL" + r.time + String.format("%06d", ++seq);
		r.custId = custId;
		r.amount = amount;
		rebates.add(r);
		return r;
	}

	/** The merchant's withdrawals, oldest first. */
	public synchronized List<Withdrawal> withdrawals(String custId) {
		List<Withdrawal> list = new ArrayList<Withdrawal>();
		for (Withdrawal w : withdrawals) {
			if (w.custId.equals(custId)) {
				list.add(w);
			}
		}
		return list;
	}

	/** The slip image (JPEG) the app uploaded for this card payment, rebate or SVIP payment; null if none. */
	public synchronized byte[] receipt(String ordNo) {
		return receipts.containsKey(ordNo) ? image(receipts.get(ordNo)) : null;
	}

	/** What the account holds (fen): what its paid trades credited less what was withdrawn from it. */
	public synchronized long balance(Merchant m, Account a) {
		long sum = 0;
		if (a == Account.CARD || a == Account.POS) {
			for (CardPayments.Order o : backend.merchants.cardPayments.orders(m.custId)) {
				if (CardPayments.PAID.equals(o.status) && "01".equals(o.prdordType) && accountOf(o) == a) {
					sum += o.amount - o.fee;
				}
			}
		} else if (a == Account.REBATE) {
			for (Rebate r : rebates) {
				sum += r.custId.equals(m.custId) ? r.amount : 0;
			}
		} else {
			for (QrOrders.Order o : backend.merchants.qrOrders.of(m.custId)) {
				if (QrOrders.PAID.equals(o.status) && accountOf(o) == a) {
					sum += Long.parseLong(o.amount);
				}
			}
		}
		for (Withdrawal w : withdrawals) {
			sum -= w.custId.equals(m.custId) && w.account == a ? w.amount : 0;
		}
		return sum;
	}

	/** What the merchant may withdraw from all its accounts (fen). */
	public synchronized long withdrawable(Merchant m) {
		long sum = 0;
		for (Account a : Account.values()) {
			sum += balance(m, a);
		}
		return sum;
	}

	/** The fee (fen) of withdrawing this amount from the account. */
	long fee(Merchant m, Account a, long amount) {
		return a == Account.REBATE ? 0 : a == Account.POS ? agentFee(m, a) : agentFee(m, a) + (amount * T0_RATE + 9999) / 10000;
	}

	/** The agent's fee a withdrawal of the account (fen); the POS account's by the merchant's pay type. */
	private long agentFee(Merchant m, Account a) {
		Map<String, Object> rates = backend.main.rates(m.agentId);
		String name = a == Account.POS && "002".equals(m.pos.countryFlag) ? a.feeName + "1" : a.feeName;
		return ((Number) rates.get(name)).longValue();
	}

	private void quoteFee(Backend.Call call, Account a) {
		Merchant m = merchant(call);
		if (m == null) {
			return;
		} else if (!isAmount(call.get("txamt"))) {
			call.code("000301", "金额不正确");
		} else {
			call.put("fee", fee(m, a, Long.parseLong(call.get("txamt"))));
		}
	}

	/**
	 * A withdrawal of txamt from the account to the settlement card in use. The card payment one may instead
	 * name the trade just paid (prdordNo) without an amount: its amount less its fee is withdrawn.
	 */
	private synchronized void withdraw(Backend.Call call, Account a) {
		Merchant m = merchant(call);
		if (m == null) {
			return;
		}
		String prdordNo = call.get("prdordNo").isEmpty() ? call.get("prdOrdNo") : call.get("prdordNo");
		CardPayments.Order trade = backend.merchants.cardPayments.order(prdordNo);
		String txamt = call.get("txamt");
		if (a == Account.CARD && txamt.isEmpty() && trade != null && trade.custId.equals(m.custId)
				&& CardPayments.PAID.equals(trade.status)) {
			txamt = String.valueOf(trade.amount - trade.fee);
		}
		Map<String, Object> card = settlementCard(m);
		if (!isAmount(txamt)) {
			call.code("000301", "金额不正确");
			return;
		}
		long amount = Long.parseLong(txamt);
		long fee = fee(m, a, amount);
		if (card == null) {
			call.code("000352", "请先绑定结算银行卡");
		} else if (amount > balance(m, a)) {
			call.code("000350", "可提现余额不足");
		} else if (amount <= fee) {
			call.code("000351", "提现金额不足以支付手续费");
		} else {
			Withdrawal w = new Withdrawal();
			w.time = CardPayments.now();
			w.ordNo = "TX" + w.time + String.format("%06d", ++seq);
			w.custId = m.custId;
			w.account = a;
			w.amount = amount;
			w.fee = fee;
			w.prdordNo = trade != null && trade.custId.equals(m.custId) ? prdordNo : "";
			w.cardNo = String.valueOf(card.get("cardNo"));
			w.bankName = String.valueOf(card.get("issnam"));
			withdrawals.add(w);
			call.ok("提现成功").put("casOrdNo", w.ordNo).put("txamt", w.amount).put("fee", w.fee)
					.put("actualAmt", w.amount - w.fee);
		}
	}

	/** TR0001: the card payments (01 sales, 02 memberships paid by card) and the card account's withdrawals (03). */
	private synchronized void cardRecords(Backend.Call call) {
		Merchant m = merchant(call);
		if (m == null) {
			return;
		}
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (CardPayments.Order o : backend.merchants.cardPayments.orders(m.custId)) {
			if (accountOf(o) != Account.CARD || !call.get("prdordNo").isEmpty() && !call.get("prdordNo").equals(o.ordNo)) {
				continue;
			}
			Map<String, Object> r = new LinkedHashMap<String, Object>();
			r.put("ordNo", o.ordNo);
			r.put("prdordtype", o.prdordType);
			r.put("ordamt", o.amount);
			r.put("ordstatus", o.status);
			r.put("ordtime", timeOf(o));
			r.put("PAY_CARDNO", o.cardNo);
			r.put("PAY_SIGN_PIC", o.signaturePath);
			r.put("TER_NO", o.termNo);
			r.put("FEE", o.fee);
			r.put("custName", m.name);
			r.put("custId", m.custId);
			r.put("issnam", issuer(o.cardNo));
			if (CardPayments.PAID.equals(o.status)) {
				// the batch (the day's), the voucher (the order's sequence) and the reference of the host
				String seqNo = o.ordNo.substring(o.ordNo.length() - 6);
				r.put("tbatno", o.payTime.substring(2, 8));
				r.put("tcseqno", seqNo);
				r.put("tsrefno", o.payTime.substring(8) + seqNo);
			}
			list.add(r);
		}
		for (Withdrawal w : call.get("prdordNo").isEmpty() ? withdrawals(m.custId) : new ArrayList<Withdrawal>()) {
			if (w.account == Account.CARD) {
				Map<String, Object> r = new LinkedHashMap<String, Object>();
				r.put("ordNo", w.ordNo);
				r.put("prdordtype", "03");
				r.put("ordamt", w.amount);
				r.put("ordstatus", w.status);
				r.put("ordtime", w.time);
				r.put("PAY_CARDNO", w.cardNo);
				r.put("FEE", w.fee);
				r.put("custName", m.name);
				r.put("custId", m.custId);
				r.put("issnam", w.bankName);
				list.add(r);
			}
		}
		call.put("tranList", page(call, list, "prdordtype", "busType", at("ordtime"), "startTime", "endTime"));
	}

	/** POS0001: the trades of the merchant's POS terminals and the POS account's withdrawals. */
	private synchronized void posRecords(Backend.Call call) {
		Merchant m = merchant(call);
		if (m == null) {
			return;
		}
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (CardPayments.Order o : backend.merchants.cardPayments.orders(m.custId)) {
			if (accountOf(o) == Account.POS) {
				Map<String, Object> r = posRecord(m, o.ordNo, o.prdordType, o.amount, o.status, timeOf(o), o.cardNo,
						issuer(o.cardNo));
				r.put("terNo", o.termNo);
				r.put("termerNo", o.merNo);
				if (o.signature != null) {
					backend.file(POS_FILES + o.signaturePath, o.signature);
					r.put("fjpath", o.signaturePath);
				}
				list.add(r);
			}
		}
		for (Withdrawal w : withdrawals(m.custId)) {
			if (w.account == Account.POS) {
				list.add(posRecord(m, w.ordNo, "03", w.amount, w.status, w.time, w.cardNo, w.bankName));
			}
		}
		call.put("ordList", page(call, list, "ordType", "busType", r -> "" + r.get("ordDate") + r.get("ordTime"),
				"startTime", "endTime"));
	}

	private static Map<String, Object> posRecord(Merchant m, String ordNo, String type, long amount, String status,
			String time, String cardNo, String bank) {
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("ordNo", ordNo);
		r.put("ordType", type);
		r.put("ordAmt", amount);
		r.put("ordStatus", status);
		r.put("ordDate", time.substring(0, 8));
		r.put("ordTime", time.substring(8));
		r.put("busName", m.name);
		r.put("cardNo", cardNo);
		r.put("issNam", bank);
		return r;
	}

	/** The orders of these ways the merchant collected (01), and the account's withdrawals (03). */
	private synchronized void orderRecords(Backend.Call call, Account a, String... payWays) {
		Merchant m = merchant(call);
		if (m == null) {
			return;
		}
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (QrOrders.Order o : backend.merchants.qrOrders.of(m.custId)) {
			if (accountOf(o) == a && Arrays.asList(payWays).contains(o.payWay)) {
				Map<String, Object> r = orderRecord(m, o.ordNo, "01", o.amount, o.status, o.createTime, o.payWay);
				r.put("payBankNo", o.bankCardNo);
				r.put("custIdS", o.custId);
				r.put("custIdF", o.payerId);
				r.put("qrquick", o.payWay);
				r.put("payReceipt", serve(o.ordNo, o.receipt));
				list.add(r);
			}
		}
		for (Withdrawal w : withdrawals(m.custId)) {
			if (w.account == a) {
				Map<String, Object> r = orderRecord(m, w.ordNo, "03", String.valueOf(w.amount), w.status, w.time, "");
				r.put("payBankNo", w.cardNo);
				list.add(r);
			}
		}
		call.put("orderRecord", page(call, list, "orderType", "orderType", at("orderDate"), "startTime", "endTime"));
	}

	private static Map<String, Object> orderRecord(Merchant m, String ordNo, String type, String amount,
			String status, String time, String way) {
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("orderNo", ordNo);
		r.put("orderType", type);
		r.put("amt", amount);
		r.put("ordStatus", status);
		r.put("orderDate", time);
		r.put("way", way);
		r.put("custId", m.custId);
		return r;
	}

	/** SHLB0011: the rebates credited (type 06) or the rebate account's withdrawals (03). */
	private synchronized void rebateRecords(Backend.Call call) {
		Merchant m = merchant(call);
		if (m == null) {
			return;
		}
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		if ("06".equals(call.get("type"))) {
			for (Rebate rebate : rebates) {
				if (rebate.custId.equals(m.custId)) {
					Map<String, Object> r = new LinkedHashMap<String, Object>();
					r.put("payOrdNo", rebate.ordNo);
					r.put("payAmt", rebate.amount);
					r.put("payStatus", CardPayments.PAID);
					r.put("createTime", rebate.time);
					r.put("custId", m.custId);
					list.add(r);
				}
			}
			call.put("list", page(call, list, null, null, at("createTime"), "dateStart", "dateEnd"));
		} else if ("03".equals(call.get("type"))) {
			for (Withdrawal w : withdrawals(m.custId)) {
				if (w.account == Account.REBATE) {
					Map<String, Object> r = new LinkedHashMap<String, Object>();
					r.put("casOrdNo", w.ordNo);
					r.put("casAmt", w.amount);
					r.put("casStatus", w.status);
					r.put("txTime", w.time);
					r.put("txCardNo", w.cardNo);
					r.put("custId", m.custId);
					list.add(r);
				}
			}
			call.put("list", page(call, list, null, null, at("txTime"), "dateStart", "dateEnd"));
		} else {
			call.code("000302", "不支持的类型");
		}
	}

	/** ZVIPTR0001: SVIP paid, by a quick-pay card (payWay 03) or by a card through a reader (01). */
	private synchronized void svipRecords(Backend.Call call) {
		Merchant m = merchant(call);
		if (m == null) {
			return;
		}
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, String> p : m.membership.payments) {
			if ("SVIP".equals(p.get("type"))) {
				CardPayments.Order byCard = backend.merchants.cardPayments.order(p.get("ordNo"));
				Map<String, Object> r = new LinkedHashMap<String, Object>();
				r.put("payOrdNo", p.get("ordNo"));
				r.put("payAmt", p.get("amount"));
				r.put("payStatus", CardPayments.PAID);
				r.put("payWay", byCard != null ? "01" : "03");
				r.put("createTime", p.get("payTime"));
				r.put("cardNo", byCard != null ? byCard.cardNo : p.get("cardNo"));
				r.put("custId", m.custId);
				list.add(r);
			}
		}
		call.put("tranList", page(call, list, null, null, at("createTime"), "dateStart", "dateEnd"));
	}

	/** The merchant of the call (by custId, or the one logged in on the asking device), or null with 888888. */
	private Merchant merchant(Backend.Call call) {
		Merchant m = call.get("custId").isEmpty() ? backend.merchants.onDevice(call.get("sysTerNo"))
				: backend.merchants.byId(call.get("custId"));
		if (m == null) {
			call.code("888888", "请重新登录");
		}
		return m;
	}

	private Account accountOf(CardPayments.Order o) {
		Terminal t = backend.merchants.cardPayments.terminal(o.termNo);
		return t != null && CardPayments.POS.equals(t.type) ? Account.POS : Account.CARD;
	}

	private static Account accountOf(QrOrders.Order o) {
		if ("WEIXIN".equals(o.payWay) || "ALIPAY".equals(o.payWay)) {
			return Account.QR;
		}
		return "UNION".equals(o.payWay) ? Account.UNION : "QUICK".equals(o.payWay) ? Account.QUICK : Account.QRQUICK;
	}

	private synchronized boolean ownsRebate(Merchant m, String ordNo) {
		for (Rebate r : rebates) {
			if (r.ordNo.equals(ordNo) && r.custId.equals(m.custId)) {
				return true;
			}
		}
		return false;
	}

	private static Map<String, String> svipPayment(Merchant m, String ordNo) {
		for (Map<String, String> p : m.membership.payments) {
			if (ordNo.equals(p.get("ordNo")) && "SVIP".equals(p.get("type"))) {
				return p;
			}
		}
		return null;
	}

	private synchronized void keep(String ordNo, String image) {
		receipts.put(ordNo, image);
	}

	/** Serves an uploaded slip as an image and gives its path, or "" when there is none. */
	private String serve(String ordNo, String receipt) {
		byte[] image = image(receipt);
		if (image == null) {
			return "";
		}
		String path = "file/receipt/" + ordNo + ".jpg";
		backend.file(FILES + path, image);
		return path;
	}

	/** The settlement card in use, or null. */
	private static Map<String, Object> settlementCard(Merchant m) {
		for (Map<String, Object> card : m.cards) {
			if ("1".equals(String.valueOf(card.get("isuse")))) {
				return card;
			}
		}
		return null;
	}

	private static String timeOf(CardPayments.Order o) {
		return o.payTime.isEmpty() ? o.createTime : o.payTime;
	}

	private static String issuer(String cardNo) {
		String[] bin = LoginActions.bin(cardNo);
		return bin == null ? "" : bin[1];
	}

	/**
	 * The page (start, pageSize) of the records of the type the request asks for (typeParam: "00" or empty for
	 * all) whose time (yyyyMMddHHmmss) falls within the days it asks for (yyyyMMdd; an empty end is open),
	 * newest first.
	 */
	private static List<Map<String, Object>> page(Backend.Call call, List<Map<String, Object>> list, String typeKey,
			String typeParam, Function<Map<String, Object>, String> time, String startParam, String endParam) {
		String type = typeParam == null ? "" : call.get(typeParam);
		String start = call.get(startParam);
		String end = call.get(endParam);
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> r : list) {
			String day = time.apply(r).substring(0, 8);
			if ((type.isEmpty() || "00".equals(type) || type.equals(String.valueOf(r.get(typeKey))))
					&& (start.isEmpty() || day.compareTo(start) >= 0) && (end.isEmpty() || day.compareTo(end) <= 0)) {
				found.add(r);
			}
		}
		Collections.reverse(found);
		Collections.sort(found, (a, b) -> time.apply(b).compareTo(time.apply(a)));
		int from = Math.min(number(call.get("start"), 0), found.size());
		int to = Math.min(from + number(call.get("pageSize"), 20), found.size());
		return new ArrayList<Map<String, Object>>(found.subList(from, to));
	}

	/** The time of a record under this key. */
	private static Function<Map<String, Object>, String> at(final String key) {
		return r -> String.valueOf(r.get(key));
	}

	private static int number(String s, int dflt) {
		try {
			return Math.max(0, Integer.parseInt(s));
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	private static Map<String, Object> account(long balance, String t0Name) {
		Map<String, Object> account = new LinkedHashMap<String, Object>();
		account.put("acBal", balance);
		account.put(t0Name, balance);
		return account;
	}

	private static byte[] image(String base64) {
		try {
			byte[] b = Base64.getMimeDecoder().decode(base64);
			return b.length == 0 ? null : b;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private static boolean isAmount(String fen) {
		return fen.matches("[1-9][0-9]{0,11}");
	}
}
