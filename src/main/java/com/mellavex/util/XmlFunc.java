/*
 * Parses XML from streams or strings, creates documents with a single root element, and writes DOM
 * documents back out through a JAXP Transformer. Every parse and create goes through newBuilder,
 * so they all share one parser setup. Each call builds its own factory and builder, so calls share
 * no parser state. The only process-wide effect is the system property that fixTransformerFactory
 * may set, which later TransformerFactory.newInstance lookups in saveDocument read.
 */
package com.mellavex.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * xml文档的读写工具
 */
public final class XmlFunc {
	/**
	 * System property key that JAXP reads when TransformerFactory.newInstance chooses an
	 * implementation.
	 */
	private static final String TRANSFORMER_FACTORY = "javax.xml.transform.TransformerFactory";

	private XmlFunc() {
	}

	/**
	 * Turns off entity-reference expansion, external general and parameter entities, and external
	 * DTD loading before the builder is made, so a document is parsed from its own text. If the
	 * parser does not support one of these features, setFeature throws, and every getDocument and
	 * createDocument call fails with it.
	 */
	private static DocumentBuilder newBuilder() throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setExpandEntityReferences(false);
		f.setFeature("http://xml.org/sax/features/external-general-entities", false);
		f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return f.newDocumentBuilder();
	}

	public static Document getDocument(InputStream in) throws Exception {
		return newBuilder().parse(in);
	}

	/**
	 * 从xml文本解析文档
	 */
	public static Document getDocument(String xml) throws Exception {
		return newBuilder().parse(new InputSource(new StringReader(xml)));
	}

	/**
	 * 创建一个只有根节点的文档
	 */
	public static Document createDocument(String rootTag) throws Exception {
		Document doc = newBuilder().newDocument();
		doc.appendChild(doc.createElement(rootTag));
		return doc;
	}

	public static void saveDocument(Document doc, OutputStream out, String encoding) throws Exception {
		saveDocument(doc, out, encoding, true);
	}

	/**
	 * 把文档按指定编码写入流，流不关闭
	 */
	public static void saveDocument(Document doc, OutputStream out, String encoding, boolean indent) throws Exception {
		// Creates a new Transformer on every call, so concurrent saves never share one.
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.ENCODING, encoding);
		t.setOutputProperty(OutputKeys.METHOD, "xml");
		t.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
		// The indent width of 2 uses an implementation-specific output property, so it is set only
		// when indenting.
		if (indent)
			t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		t.transform(new DOMSource(doc), new StreamResult(out));
		// Flushes so buffered output reaches the caller's stream, which stays open for more
		// writes.
		out.flush();
	}

	public static byte[] document2bytes(Document doc, String encoding) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Goes through the four-argument overload with indent true, so these bytes are always
		// indented.
		saveDocument(doc, out, encoding);
		return out.toByteArray();
	}

	/**
	 * 设置节点属性，value为null时不输出该属性
	 */
	public static void setElementAttribute(Element elem, String name, String value) {
		// A null value removes any existing attribute instead of writing an empty one. For
		// example, null for name "a" on an element with a="1" leaves no "a" in the output.
		if (value == null)
			elem.removeAttribute(name);
		else
			elem.setAttribute(name, value);
	}

	/**
	 * 没有指定TransformerFactory时，使用jdk自带的实现，避免使用classpath中其它不兼容的实现
	 */
	public static void fixTransformerFactory() {
		String f = System.getProperty(TRANSFORMER_FACTORY);
		// A blank or whitespace-only value counts as unset; a non-blank value already set is never
		// overridden.
		if (f == null || f.trim().length() == 0)
			System.setProperty(TRANSFORMER_FACTORY, "com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl");
	}
}
