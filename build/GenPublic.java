/*
 * Generates values/public.xml and values/ids.xml from an R.java file and a res directory, so that
 * resources keep the numbers R.java gives them. readR reads R.java into a map of type, then field
 * name, then id. main walks each res subdirectory: files under values go through readValues, other
 * files go straight to define, and every R.id name is added as well. define keys each name with
 * its dots turned into underscores, which is how the name is matched against R.java fields, and
 * the original name is what gets written. A resource gets a public entry only if it is found both
 * in res and in R.java.
 */
import java.io.File;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Build step: keeps the ids of the given R.java. Writes values/public.xml, which pins every resource that res/
 * defines to its number in R.java, and values/ids.xml, which defines each R.id.
 * Usage: java GenPublic.java R.java resDir outDir
 */
public class GenPublic {
	public static void main(String[] args) throws Exception {
		Map<String, Map<String, Integer>> ids = readR(new File(args[0]));
		Map<String, Map<String, String>> defined = new TreeMap<>();
		File[] dirs = new File(args[1]).listFiles();
		if (dirs != null) {
			for (File dir : dirs) {
				// The type is the directory name up to the first dash, so drawable-hdpi gives
				// drawable and values-zh gives values.
				String type = dir.getName().split("-")[0];
				File[] files = dir.listFiles();
				if (files == null) {
					continue;
				}
				for (File f : files) {
					if (type.equals("values")) {
						readValues(f, defined);
					} else {
						String name = f.getName();
						// The name stops at the first dot, so icon.9.png gives icon; a name
						// without a dot is kept whole.
						define(defined, type, name.substring(0, name.indexOf('.') < 0 ? name.length() : name.indexOf('.')));
					}
				}
			}
		}
		// Every R.id field is defined here, whether or not res declares it, so each one gets a
		// public entry.
		for (String name : ids.getOrDefault("id", Map.of()).keySet()) {
			define(defined, "id", name);
		}
		File values = new File(args[2], "values");
		values.mkdirs();
		try (PrintWriter pub = new PrintWriter(new File(values, "public.xml"), StandardCharsets.UTF_8);
				PrintWriter idx = new PrintWriter(new File(values, "ids.xml"), StandardCharsets.UTF_8)) {
			pub.println("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>");
			idx.println("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>");
			// Both map levels are TreeMaps, so entries come out sorted by type and then by
			// underscored name, in the same order on every run.
			for (Map.Entry<String, Map<String, String>> type : defined.entrySet()) {
				Map<String, Integer> known = ids.getOrDefault(type.getKey(), Map.of());
				for (Map.Entry<String, String> res : type.getValue().entrySet()) {
					Integer id = known.get(res.getKey());
					if (id != null) {
						// %08x prints the id as eight hex digits, so 2130771968 becomes
						// 0x7f010000.
						pub.printf("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", type.getKey(), res.getValue(), id);
					}
				}
			}
			for (String name : ids.getOrDefault("id", Map.of()).keySet()) {
				idx.printf("  <item type=\"id\" name=\"%s\"/>%n", name);
			}
			pub.println("</resources>");
			idx.println("</resources>");
		}
	}

	/** type -> field name -> id, for the int fields of each nested class but styleable. */
	static Map<String, Map<String, Integer>> readR(File r) throws Exception {
		Map<String, Map<String, Integer>> ids = new LinkedHashMap<>();
		Pattern cls = Pattern.compile("static final class (\\w+)");
		Pattern field = Pattern.compile("static final int (\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|\\d+)\\s*;");
		String type = null;
		for (String line : Files.readAllLines(r.toPath(), StandardCharsets.UTF_8)) {
			Matcher m = cls.matcher(line);
			if (m.find()) {
				type = m.group(1);
				continue;
			}
			m = field.matcher(line);
			// Fields that come before the first class line have no type and are skipped, as are
			// all fields of styleable.
			if (type != null && !type.equals("styleable") && m.find()) {
				String v = m.group(2);
				// Parsing as a long and then casting accepts hex values above 0x7fffffff, which
				// Integer.parseInt would reject; the cast keeps the low 32 bits.
				int id = v.startsWith("0x") ? (int) Long.parseLong(v.substring(2), 16) : (int) Long.parseLong(v);
				ids.computeIfAbsent(type, k -> new LinkedHashMap<>()).put(m.group(1), id);
			}
		}
		return ids;
	}

	static void readValues(File f, Map<String, Map<String, String>> defined) throws Exception {
		// public.xml is skipped so that its public tags are not read back as resources of a type
		// named public.
		if (!f.getName().endsWith(".xml") || f.getName().equals("public.xml")) {
			return;
		}
		NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).getDocumentElement()
				.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			if (!(n instanceof Element)) {
				continue;
			}
			Element e = (Element) n;
			String tag = e.getTagName();
			String name = e.getAttribute("name");
			switch (tag) {
			case "declare-styleable":
				// Attributes are searched at any depth; names with the android: prefix are left
				// out, so only the styleable's own attrs are defined.
				NodeList attrs = e.getElementsByTagName("attr");
				for (int j = 0; j < attrs.getLength(); j++) {
					String a = ((Element) attrs.item(j)).getAttribute("name");
					if (!a.startsWith("android:")) {
						define(defined, "attr", a);
					}
				}
				break;
			case "item":
				define(defined, e.getAttribute("type"), name);
				break;
			case "string-array":
			case "integer-array":
				define(defined, "array", name);
				break;
			case "eat-comment":
			case "skip":
				break;
			default:
				define(defined, tag, name);
			}
		}
	}

	static void define(Map<String, Map<String, String>> defined, String type, String name) {
		// Theme.App is stored under the key Theme_App with the value Theme.App; a later define of
		// the same name overwrites it.
		defined.computeIfAbsent(type, k -> new TreeMap<>()).put(name.replace('.', '_'), name);
	}
}
