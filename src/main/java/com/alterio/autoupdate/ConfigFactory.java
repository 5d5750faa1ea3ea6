/*
 * Writes and reads the XML config kept beside a download. createConfig builds a config root
 * holding the download's attributes, a urls element with one url child, and an empty pieces
 * element. It saves the document at the save path plus "_config" and wraps it in a Config;
 * loadConfig parses such a file back into a Config.
 */
package com.alterio.autoupdate;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 创建、读取下载配置文件（保存路径加 "_config"）
 */
public class ConfigFactory {

	public static Config createConfig(String id, String name, String url, String save, long length, int threads) throws Exception {
		Document doc = XmlOper.newDocument();
		Element root = doc.createElement("config");
		root.setAttribute("id", id);
		root.setAttribute("name", name);
		root.setAttribute("save", save);
		root.setAttribute("length", String.valueOf(length));
		root.setAttribute("threads", String.valueOf(threads));
		doc.appendChild(root);
		Element urls = doc.createElement("urls");
		Element u = doc.createElement("url");
		u.setAttribute("src", url);
		urls.appendChild(u);
		root.appendChild(urls);
		root.appendChild(doc.createElement("pieces"));
		String path = save + "_config";
		XmlOper.saveDocument(doc, path);
		return new Config(doc, path);
	}

	public static Config loadConfig(String path) throws Exception {
		return new Config(XmlOper.getDocument(path), path);
	}
}
