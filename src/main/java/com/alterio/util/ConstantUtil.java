/*
 * Loads the key=value pairs of assets/config.properties into one static Properties object. init
 * must run before getStringValue, or every key reads as "".
 */
package com.alterio.util;

import android.content.Context;

import java.io.InputStream;
import java.util.Properties;

/**
 * 读取assets下的配置文件 config.properties
 */
public class ConstantUtil {

	private static final String CONFIG_FILE = "config.properties";

	private static Properties properties = new Properties();

	/**
	 * A missing or unreadable file is only printed; values already loaded stay, and a second call
	 * adds to them.
	 */
	public static void init(Context context) {
		try {
			InputStream in = context.getAssets().open(CONFIG_FILE);
			properties.load(in);
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String getStringValue(String key) {
		// An unknown key gives "" rather than null.
		return properties.getProperty(key, "");
	}
}
