/*
 * DOM helpers used by ConfigFactory: they create an empty document, parse one from a file path,
 * and write one back to a path as UTF-8 through a default Transformer. Each call builds a fresh
 * factory, so no parser or transformer is shared between calls.
 */
package com.alterio.autoupdate;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * XML文档的读写
 */
public class XmlOper {

	public static Document newDocument() throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
	}

	public static Document getDocument(String path) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path));
	}

	public static void saveDocument(Document doc, String path) throws Exception {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		t.transform(new DOMSource(doc), new StreamResult(new File(path)));
	}
}
