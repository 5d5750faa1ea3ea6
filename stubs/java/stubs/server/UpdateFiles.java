/*
 * Stand-in for the game's update server (version XML and update files). Serves /version.xml and
 * /testversion.xml (the iver rule's test server) and the update files under /xdjwt/, all built in
 * memory with their MD5s. The default version XML is up to date with the bundled assets/xdjwt/all.zip
 * (resource version 3, apk version 1), so a start goes straight to the game; tests switch to an
 * update scenario by putting another version XML built with versionXml(overrides).
 */
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class UpdateFiles {

	public static final String HOST = "http://update.gamesdk.example:82";
	public static final String RES_URL = HOST + "/xdjwt/res/";
	public static final String ALL_URL = HOST + "/xdjwt/all.zip";
	public static final String APK_URL = HOST + "/xdjwt/game.apk";
	public static final String EXT_URL = HOST + "/xdjwt/extall.zip";

	/** Full package: resource version 6, over 1 MB so the download asks first. */
	public static final byte[] ALL_ZIP = zip("Config/version.txt", "6\n".getBytes(), "Res/big.bin", random(1, 1200 * 1024));
	/** Incremental packages 4 and 5 (each a little over 32 KB, enough for several pieces). */
	public static final byte[] RES_4 = zip("Res/patch4.bin", random(4, 40 * 1024));
	public static final byte[] RES_5 = zip("Res/patch5.bin", random(5, 40 * 1024));
	public static final byte[] APK = random(7, 30 * 1024);
	public static final byte[] EXT_ZIP = zip("Res/ext.bin", random(8, 50 * 1024));

	static void install(GameServer s) {
		s.put("/version.xml", versionXml());
		s.put("/testversion.xml", versionXml("fbinviteurl", HOST + "/invite/test"));
		s.put("/xdjwt/all.zip", ALL_ZIP);
		s.put("/xdjwt/res/4.zip", RES_4);
		s.put("/xdjwt/res/5.zip", RES_5);
		s.put("/xdjwt/game.apk", APK);
		s.put("/xdjwt/extall.zip", EXT_ZIP);
	}

	/** The default version XML with the given key, value pairs replaced or added. */
	public static String versionXml(String... overrides) {
		Map<String, String> v = new LinkedHashMap<String, String>();
		v.put("allresver", "0");
		v.put("resver", "3");
		v.put("apkver", "1");
		v.put("iver", "1");
		v.put("ismaintain", "0");
		v.put("strmaintain", "The server is under maintenance.");
		v.put("isopen", "1");
		v.put("stropen", "The server is not open yet.");
		v.put("dirbase", "/xdjwt/");
		v.put("apkurl", APK_URL);
		v.put("md5apk", md5(APK));
		v.put("resurl", RES_URL);
		v.put("allresurl", ALL_URL);
		v.put("md5allres", md5(ALL_ZIP));
		v.put("md5res4", md5(RES_4));
		v.put("md5res5", md5(RES_5));
		v.put("extresurl", EXT_URL);
		v.put("extmd5", md5(EXT_ZIP));
		v.put("baseresurl", HOST + "/xdjwt/base/");
		v.put("basemd5allres", "");
		v.put("baseresver", "0");
		v.put("baseallresver", "0");
		v.put("apkurlbase", "");
		v.put("md5apkbase", "");
		v.put("serverip", "10.0.0.1");
		v.put("section", "1");
		v.put("sectionname1", "Jakarta");
		v.put("sectionip1", "10.0.0.1:9000");
		v.put("sectionstate1", "0");
		v.put("sectionstatestr1", "Open");
		v.put("sectionrecommend1", "1");
		v.put("sectionsortid1", "1");
		v.put("sectionid1", "101");
		v.put("uploadip", "10.0.0.2");
		v.put("uploadport", "9100");
		v.put("downloadip", "10.0.0.3");
		v.put("downloadport", "9200");
		v.put("mmpreregistration", "0");
		v.put("mmpreregistrationurl", "");
		v.put("fbinviteurl", HOST + "/invite");
		v.put("paylevellimit", "10");
		v.put("feedbackurl", HOST + "/feedback");
		v.put("notice", "Welcome back!");
		for (int i = 0; i + 1 < overrides.length; i += 2) {
			v.put(overrides[i], overrides[i + 1]);
		}
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<version>\n");
		for (Map.Entry<String, String> e : v.entrySet()) {
			sb.append("<").append(e.getKey()).append(">").append(escape(e.getValue())).append("</").append(e.getKey()).append(">\n");
		}
		return sb.append("</version>\n").toString();
	}

	public static String md5(byte[] data) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** A zip of name, bytes pairs. */
	public static byte[] zip(Object... entries) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ZipOutputStream out = new ZipOutputStream(bytes);
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new ZipEntry((String) entries[i]));
				out.write((byte[]) entries[i + 1]);
				out.closeEntry();
			}
			out.close();
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	static byte[] random(long seed, int size) {
		byte[] b = new byte[size];
		new Random(seed).nextBytes(b);
		return b;
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
