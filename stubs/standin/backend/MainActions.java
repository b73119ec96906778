package standin.backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Stand-in platform actions for the main tabs and what they open: the notices (SY0011; the platform can
 * publish one), the home tab's banner (MAIN_AD_IMG, its images served to GET requests on the image host), the
 * help list (HELPLIST), the agent's rates (AG0016), the customer service robot (SOS001 answers a question
 * from the table of questions it keeps, SOS002 one entry of it) and the credit cards one can apply for (CA0001,
 * their icons and pages served too). The balances the tabs show are TradeActions'. Part of the backend
 * stand-in.
 */
public final class MainActions {
	/** Where the app fetches images and pages: http://203.0.113.10:8080/mpcctp/ + a path of these answers. */
	static final String FILES = "/mpcctp/";
	/** The rates of an agent the platform does not know. */
	static final String NO_AGENT = "000601";

	/** A notice of the platform. */
	public static final class Notice {
		public final String id;
		public final String title;
		public final String body;
		/** yyyyMMddHHmmss */
		public final String createDate;

		Notice(String id, String title, String body, String createDate) {
			this.id = id;
			this.title = title;
			this.body = body;
			this.createDate = createDate;
		}
	}

	/** A banner image of the home tab. */
	public static final class Banner {
		/** The image's path under {@link #FILES}. */
		public final String path;
		/** The colour the image is filled with (RRGGBB). */
		public final int rgb;
		/** The membership offer: tapping it leads to the upgrade. */
		public final boolean promo;

		Banner(String path, int rgb, boolean promo) {
			this.path = path;
			this.rgb = rgb;
			this.promo = promo;
		}
	}

	/** An entry of the customer service robot: its number, the question it answers, the answer, the words it is found by. */
	static final class Entry {
		final int no;
		final String question;
		final String answer;
		final List<String> words;

		Entry(int no, String question, String answer, String... words) {
			this.no = no;
			this.question = question;
			this.answer = answer;
			this.words = Arrays.asList(words);
		}
	}

	private final Backend backend;
	/** Newest first. */
	private final List<Notice> notices = new ArrayList<Notice>();
	private final List<Banner> banners = new ArrayList<Banner>();
	private final List<String[]> help = new ArrayList<String[]>();
	private final List<Entry> robot = new ArrayList<Entry>();
	/** agentId → its rates, as AG0016 names them (percent for the trade rates, fen a withdrawal for the fees). */
	private final Map<String, Map<String, Object>> agents = new LinkedHashMap<String, Map<String, Object>>();
	/** businessType → the businesses one can apply to: name, icon path, page path. */
	private final Map<String, List<String[]>> businesses = new LinkedHashMap<String, List<String[]>>();
	private int noticeSeq;

	private MainActions(Backend backend) {
		this.backend = backend;
		publish("系统升级通知", "为提供更好的服务，系统将于本周日凌晨2:00至4:00升级，期间暂停收款，给您带来不便敬请谅解。");
		addBanner(0x4894EC, false);
		addBanner(0xF5A623, true);
		addBanner(0x2EB872, false);
		help.add(new String[] { "如何绑定刷卡设备？", "在“收款”页点击左上角的设备名称，选择您的设备型号后按提示连接即可。" });
		help.add(new String[] { "交易款项何时到账？", "T0交易提现后当日到账，T1交易在下一个工作日到账。" });
		help.add(new String[] { "如何修改结算银行卡？", "在“我的”页进入“结算银行卡”，选择更换银行卡并完成验证。" });
		robot.add(new Entry(101, "如何绑定刷卡设备？", "在“收款”页点击左上角的设备名称，选择设备型号后按提示连接即可。", "绑定", "设备", "刷卡器"));
		robot.add(new Entry(102, "刷卡设备连接不上怎么办？", "请确认手机蓝牙已打开、设备电量充足，并在设备列表中重新选择。", "连接", "蓝牙", "设备"));
		robot.add(new Entry(201, "交易款项何时到账？", "T0交易提现后当日到账，T1交易在下一个工作日到账。", "到账", "提现", "结算"));
		robot.add(new Entry(202, "提现手续费是多少？", "提现手续费见“我的”页的“费率”，按笔收取。", "手续费", "费率", "提现"));
		robot.add(new Entry(301, "如何修改结算银行卡？", "在“我的”页进入“结算银行卡”，选择更换银行卡并完成验证。", "银行卡", "结算卡", "换卡"));
		Map<String, Object> rates = new LinkedHashMap<String, Object>();
		rates.put("tradeRate", "0.38");
		rates.put("txFee", 200);
		rates.put("tradeRate1", "0.35");
		rates.put("txFee1", 100);
		rates.put("nocardTradeRate", "0.40");
		rates.put("nocardTxFee", 200);
		rates.put("qrunionTradeRate", "0.38");
		rates.put("qrunionTxFee", 200);
		rates.put("quickTradeRate", "0.50");
		rates.put("quickTxFee", 300);
		rates.put("posTradeRate", "0.60");
		rates.put("posTradeRate1", "0.55");
		rates.put("posTxFee", 300);
		rates.put("posTxFee1", 200);
		agents.put(Merchants.AGENT, rates);
		addBusiness("01", "工商银行信用卡", 0xC7000B);
		addBusiness("01", "招商银行信用卡", 0xD6001C);
		addBusiness("01", "建设银行信用卡", 0x0066B3);
	}

	static MainActions install(final Backend b) {
		final MainActions main = new MainActions(b);
		// the notices, newest first, a page of them
		b.on("SY0011", call -> {
			int size = number(call.get("pageSize"), 10);
			int start = number(call.get("start"), 0);
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			synchronized (main) {
				for (int i = start; i >= 0 && i < main.notices.size() && list.size() < size; i++) {
					Notice n = main.notices.get(i);
					Map<String, Object> item = new LinkedHashMap<String, Object>();
					item.put("noticeId", n.id);
					item.put("noticeTitle", n.title);
					item.put("noticeBody", n.body);
					item.put("createDate", n.createDate);
					list.add(item);
				}
				call.put("noticeList", list).put("totalNum", main.notices.size());
			}
		});
		// the banner images of the home tab
		b.on("MAIN_AD_IMG", call -> {
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (Banner banner : main.banners()) {
				Map<String, Object> item = new LinkedHashMap<String, Object>();
				item.put("appimgPath", banner.path);
				item.put("appingHuodong", banner.promo ? 1 : 0);
				list.add(item);
			}
			call.put("imgList", list);
		});
		// the help list
		b.on("HELPLIST", call -> {
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			synchronized (main) {
				for (String[] h : main.help) {
					Map<String, Object> item = new LinkedHashMap<String, Object>();
					item.put("question", h[0]);
					item.put("answer", h[1]);
					list.add(item);
				}
			}
			call.put("helpList", list);
		});
		// the rates of the merchant's agent
		b.on("AG0016", call -> {
			Map<String, Object> rates;
			synchronized (main) {
				rates = main.agents.get(call.get("agentId"));
			}
			if (rates == null) {
				call.code(NO_AGENT, "未查询到代理商费率");
			} else {
				call.put("agentRateInf", rates);
			}
		});
		// the robot: the entries a question is found by, the best first; the others are offered to choose from
		b.on("SOS001", call -> call.put("answer", main.answer(call.get("question"))));
		// one entry, chosen by its number
		b.on("SOS002", call -> {
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (Entry e : main.robot) {
				if (String.valueOf(e.no).equals(call.get("serviceId"))) {
					list.add(item(e));
				}
			}
			call.put("answer", list);
		});
		// the businesses one can apply to (01: credit cards)
		b.on("CA0001", call -> {
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			synchronized (main) {
				List<String[]> of = main.businesses.get(call.get("businessType"));
				for (int i = 0; of != null && i < of.size(); i++) {
					Map<String, Object> item = new LinkedHashMap<String, Object>();
					item.put("businessName", of.get(i)[0]);
					item.put("businessIco", "http://203.0.113.10:8080" + FILES + of.get(i)[1]);
					item.put("businessLink", "http://203.0.113.10:8080" + FILES + of.get(i)[2]);
					list.add(item);
				}
			}
			call.put("data", list);
		});
		return main;
	}

	/** The rates of this agent as AG0016 answers them; the platform's own agent's for an agent it does not know. */
	synchronized Map<String, Object> rates(String agentId) {
		Map<String, Object> rates = agents.get(agentId);
		return rates != null ? rates : agents.get(Merchants.AGENT);
	}

	/** Publishes a notice; it heads the list from now on. */
	public synchronized Notice publish(String title, String body) {
		Notice n = new Notice(String.valueOf(++noticeSeq), title, body,
				new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
		notices.add(0, n);
		return n;
	}

	/** Adds a banner image filled with this colour; the platform serves it from now on. */
	public synchronized Banner addBanner(int rgb, boolean promo) {
		Banner banner = new Banner("ad/banner" + (banners.size() + 1) + ".png", rgb, promo);
		backend.file(FILES + banner.path, png(64, 32, rgb));
		banners.add(banner);
		return banner;
	}

	public synchronized List<Banner> banners() {
		return new ArrayList<Banner>(banners);
	}

	private void addBusiness(String type, String name, int rgb) {
		List<String[]> of = businesses.get(type);
		if (of == null) {
			of = new ArrayList<String[]>();
			businesses.put(type, of);
		}
		String base = "business/" + type + "/" + (of.size() + 1);
		backend.file(FILES + base + ".png", png(32, 32, rgb));
		backend.file(FILES + base + ".html", ("<html><head><meta charset=\"utf-8\"><title>" + name
				+ "</title></head><body><h3>" + name + "</h3><p>在线申请</p></body></html>").getBytes(StandardCharsets.UTF_8));
		of.add(new String[] { name, base + ".png", base + ".html" });
	}

	/** The entries whose words the question holds, those holding the most first. */
	private List<Map<String, Object>> answer(String question) {
		List<Entry> found = new ArrayList<Entry>();
		final Map<Entry, Integer> hits = new LinkedHashMap<Entry, Integer>();
		for (Entry e : robot) {
			int n = 0;
			for (String w : e.words) {
				if (question.contains(w)) {
					n++;
				}
			}
			if (n > 0) {
				found.add(e);
				hits.put(e, n);
			}
		}
		Collections.sort(found, (a, b) -> hits.get(b) - hits.get(a));
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Entry e : found) {
			list.add(item(e));
		}
		return list;
	}

	/** An entry as the app reads it; its number is both the keywords (the app's button id) and the serviceId. */
	private static Map<String, Object> item(Entry e) {
		Map<String, Object> item = new LinkedHashMap<String, Object>();
		item.put("serviceId", String.valueOf(e.no));
		item.put("keywords", String.valueOf(e.no));
		item.put("question", e.question);
		item.put("answer", e.answer);
		return item;
	}

	private static int number(String s, int dflt) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	/** A PNG of this size filled with one colour. */
	static byte[] png(int w, int h, int rgb) {
		byte[] raw = new byte[h * (1 + w * 3)];
		for (int y = 0, i = 0; y < h; y++) {
			raw[i++] = 0;
			for (int x = 0; x < w; x++) {
				raw[i++] = (byte) (rgb >> 16);
				raw[i++] = (byte) (rgb >> 8);
				raw[i++] = (byte) rgb;
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw);
		deflater.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (!deflater.finished()) {
			z.write(buf, 0, deflater.deflate(buf));
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
			byte[] ihdr = new byte[13];
			int32(ihdr, 0, w);
			int32(ihdr, 4, h);
			ihdr[8] = 8;
			ihdr[9] = 2;
			chunk(out, "IHDR", ihdr);
			chunk(out, "IDAT", z.toByteArray());
			chunk(out, "IEND", new byte[0]);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		byte[] n = new byte[4];
		int32(n, 0, data.length);
		out.write(n);
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		out.write(t);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		int32(n, 0, (int) crc.getValue());
		out.write(n);
	}

	private static void int32(byte[] b, int at, int v) {
		b[at] = (byte) (v >>> 24);
		b[at + 1] = (byte) (v >>> 16);
		b[at + 2] = (byte) (v >>> 8);
		b[at + 3] = (byte) v;
	}
}
