/*
 * Process-wide holder of version-config properties: setProperties replaces the whole Properties
 * object, and getPropertie returns null for a missing key.
 */
package com.alterio.common.config;

import java.util.Properties;

/**
 * 版本配置文件（服务器version xml）的属性
 */
public class AppConfig {

	private static AppConfig instance = new AppConfig();

	private Properties properties = new Properties();

	private AppConfig() {
	}

	public static AppConfig getInstance() {
		return instance;
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	public String getPropertie(String key) {
		return properties.getProperty(key);
	}
}
