/*
 * Fetches an XML document over HTTP and flattens it into Properties keyed by tag name, each value
 * holding the element's trimmed text. Every element below the root is visited in document order,
 * so for a repeated tag the last one wins, and a parent's value is the joined text of all its
 * descendants.
 */
package com.alterio.autoupdate;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 解析url处的xml，每个元素的文本按标签名存入Properties
 */
public class ParseXML {

	private Properties props = new Properties();

	public Properties getProps() {
		return props;
	}

	public void parse(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Asking for identity encoding requests an uncompressed body, and with caches off each
		// parse reads the server's current file.
		conn.setRequestProperty("Accept-Encoding", "identity");
		conn.setUseCaches(false);
		conn.setConnectTimeout(AutoUpdate.OVARTIME_CONNECT);
		conn.setReadTimeout(AutoUpdate.OVARTIME_READ);
		InputStream in = conn.getInputStream();
		try {
			NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(in).getDocumentElement().getElementsByTagName("*");
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				props.setProperty(((Element) node).getTagName(), node.getTextContent().trim());
			}
		} finally {
			in.close();
			conn.disconnect();
		}
	}
}
