package standin.backend;

import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import standin.Portrait;
import standin.backend.Merchants.Merchant;

/**
 * Stand-in platform actions for real-name authentication and face login: the thresholds of a face comparison
 * (SY0028), the failed attempts of an ID number (SY0030), two faces compared (YDBS0002), a face compared with
 * the photo the public security register holds for an ID number (YDBS0001), the merchant's real-name submission
 * (SY0007, which the app also sends as realNameAuthentication), recorded as authenticated or refused with the
 * reason, and face login switched on with a face of the merchant (LF0001). The register is part of the stand-in:
 * ID numbers with the holder's name and the face of the photo on file. A face is compared by the colour of the
 * middle of its photo (the faces of the stand-in world differ by colour, see standin.Portrait). Part of the
 * backend stand-in.
 */
public final class RealNameActions {

	/** A person of the public security register: the name and the face (RRGGBB) of the photo on file. */
	private static final class Citizen {
		final String name;
		final int face;

		Citizen(String name, int face) {
			this.name = name;
			this.face = face;
		}
	}

	/** The thresholds of a face comparison (percent): below min the faces are not the same person's, from max they are. */
	public int minType = 50, maxType = 75;
	private final Map<String, Citizen> register = new HashMap<String, Citizen>();
	/** ID number → failed comparisons with the register and refused submissions. */
	private final Map<String, Integer> fails = new HashMap<String, Integer>();
	/** custId → the face (RRGGBB) face login was switched on with. */
	private final Map<String, Integer> faceLogins = new HashMap<String, Integer>();

	private RealNameActions() {
		citizen("110101199001011234", "张三", Portrait.DEFAULT_FACE);
	}

	/** Puts a person in the register: ID number, name and the face of the photo on file (RRGGBB). */
	public synchronized void citizen(String idNo, String name, int face) {
		register.put(idNo, new Citizen(name, face));
	}

	/** Whether the merchant has switched face login on. */
	public synchronized boolean faceLoginOn(String custId) {
		return faceLogins.containsKey(custId);
	}

	static RealNameActions install(Backend b) {
		final RealNameActions rn = new RealNameActions();
		final Merchants ms = b.merchants;
		// the thresholds of a face comparison
		b.on("SY0028", call -> call.put("minType", String.valueOf(rn.minType)).put("maxType",
				String.valueOf(rn.maxType)));
		// the failed attempts of an ID number
		b.on("SY0030", call -> call.put("failsNum", String.valueOf(rn.failsOf(call.get("idnumber")))));
		// two faces compared: the live face and the ID card's photo
		b.on("YDBS0002", call -> {
			int a = middle(call.get("face1")), c = middle(call.get("face2"));
			if (a < 0 || c < 0) {
				call.code("000322", "照片无法识别");
			} else {
				call.put("DATA", String.valueOf(similarity(a, c)));
			}
		});
		// a face compared with the register's photo of the ID number
		b.on("YDBS0001", call -> {
			String idNo = call.get("identityCardNo");
			Citizen citizen = rn.register.get(idNo);
			int face = middle(call.get("collectPhotoB64"));
			JsonObject data = new JsonObject();
			if (citizen == null) {
				data.addProperty("msg", "查无此身份信息");
			} else if (!citizen.name.equals(call.get("personalName"))) {
				data.addProperty("msg", "姓名与身份证号不一致");
			} else if (face < 0) {
				data.addProperty("msg", "照片无法识别");
			} else {
				double score = similarity(face, citizen.face);
				if (score < rn.minType / 100.0) {
					rn.failed(idNo);
				}
				JsonObject entity = new JsonObject();
				entity.addProperty("score", String.valueOf(score));
				data.add("entity", entity);
			}
			call.put("DATA", data);
		});
		// the real-name submission: the ID card's two sides, the holder's face, name and ID number
		b.on("SY0007", call -> {
			String mobile = call.get("custMobile");
			Merchant m = call.get("custId").isEmpty() ? ms.byMobile(mobile) : ms.byId(call.get("custId"));
			if (call.get("custId").isEmpty() && !ms.isVerified(mobile)) {
				call.code("000314", "请先完成手机验证");
			} else if (m != null && call.get("custId").isEmpty() && !m.regDatetime.isEmpty()) {
				call.code("000311", "该手机号已注册");
			} else if (m == null && !call.get("custId").isEmpty()) {
				call.code("000201", "用户不存在");
			} else if (call.get("cardFront").isEmpty() || call.get("cardBack").isEmpty()
					|| call.get("cardHandheld").isEmpty()) {
				call.code("000320", "请上传身份证正反面及人脸照片");
			} else if (call.get("custName").isEmpty() || call.get("certificateNo").isEmpty()) {
				call.code("000316", "请填写姓名和身份证号");
			} else {
				if (m == null) {
					m = ms.add(mobile, "");
				}
				String idNo = call.get("certificateNo");
				String reason = rn.refusal(ms, m, call.get("custName"), idNo, middle(call.get("cardHandheld")));
				m.name = call.get("custName");
				m.idNo = idNo;
				if (reason == null) {
					m.custStatus = 2;
					m.idcardImgExist = 1;
					m.realNameFailMsg = "";
					call.ok("实名认证成功");
				} else {
					m.custStatus = 3;
					m.realNameFailMsg = reason;
					rn.failed(idNo);
					call.code("000321", reason);
				}
			}
		});
		// face login switched on with the merchant's face
		b.on("LF0001", call -> {
			Merchant m = ms.byId(call.get("custId"));
			Citizen citizen = m == null ? null : rn.register.get(m.idNo);
			int face = middle(call.get("watermark_face"));
			if (m == null) {
				call.code("000201", "用户不存在");
			} else if (m.custStatus != 2) {
				call.code("000323", "请先完成实名认证");
			} else if (!m.idNo.equals(call.get("certNo")) || !m.name.equals(call.get("userName"))) {
				call.code("000324", "身份信息与账户不符");
			} else if (citizen == null) {
				call.code("000321", "查无此身份信息");
			} else if (face < 0 || similarity(face, citizen.face) < rn.minType / 100.0) {
				call.code("000325", "人脸与身份证照片不一致");
			} else {
				rn.faceLogins.put(m.custId, face);
				call.ok("人脸识别登录已开通");
			}
		});
		return rn;
	}

	/** Why the platform refuses this holder's submission, or null when it authenticates it. */
	private String refusal(Merchants ms, Merchant m, String name, String idNo, int face) {
		Citizen citizen = register.get(idNo);
		if (citizen == null) {
			return "查无此身份信息";
		}
		if (!citizen.name.equals(name)) {
			return "姓名与身份证号不一致";
		}
		Merchant holder = ms.authenticatedHolder(idNo);
		if (holder != null && holder != m) {
			return "该身份证已被其他商户认证";
		}
		if (face < 0 || similarity(face, citizen.face) < minType / 100.0) {
			return "人脸与身份证照片不一致";
		}
		return null;
	}

	private int failsOf(String idNo) {
		Integer n = fails.get(idNo);
		return n == null ? 0 : n;
	}

	private void failed(String idNo) {
		fails.put(idNo, failsOf(idNo) + 1);
	}

	/** The colour (RRGGBB) of the middle of a photo (base64 JPEG or PNG): the mean of its central quarter; -1 for no image. */
	static int middle(String base64) {
		BufferedImage img;
		try {
			img = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64)));
		} catch (IOException | IllegalArgumentException e) {
			return -1;
		}
		if (img == null) {
			return -1;
		}
		long r = 0, g = 0, bl = 0, n = 0;
		for (int y = img.getHeight() / 4; y < img.getHeight() * 3 / 4; y++) {
			for (int x = img.getWidth() / 4; x < img.getWidth() * 3 / 4; x++) {
				int rgb = img.getRGB(x, y);
				r += rgb >> 16 & 0xFF;
				g += rgb >> 8 & 0xFF;
				bl += rgb & 0xFF;
				n++;
			}
		}
		return n == 0 ? -1 : (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (bl / n);
	}

	/** How alike two faces are: 1 for the same colour, falling to 0 at a distance of 128 in RGB; two decimals. */
	static double similarity(int a, int b) {
		double dr = (a >> 16 & 0xFF) - (b >> 16 & 0xFF), dg = (a >> 8 & 0xFF) - (b >> 8 & 0xFF),
				db = (a & 0xFF) - (b & 0xFF);
		return Math.round(Math.max(0, 1 - Math.sqrt(dr * dr + dg * dg + db * db) / 128) * 100) / 100.0;
	}
}
