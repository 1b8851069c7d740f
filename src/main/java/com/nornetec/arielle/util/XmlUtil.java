/*
 * Wraps JAXP parsing, DOM building and serialization, and adds gzip packing of XML text and
 * lookups of child elements. Each parse or write gets a new DocumentBuilder or Transformer from
 * its factory, so calls share no parser state. Checked parser and IO exceptions are rethrown as
 * RuntimeException. The lookup helpers look only at direct children and report missing or
 * duplicate elements with IllegalArgumentException, so callers choose between find, which may
 * return null, and get, which requires the element.
 */
package com.nornetec.arielle.util;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * DOM helpers. Documents are written as indented UTF-8.
 */
public final class XmlUtil {
  private XmlUtil() {
  }

  /**
   * The factory defaults are not namespace aware, so getNodeName returns the qualified name,
   * prefix included.
   */
  private static DocumentBuilder newBuilder() {
    try {
      return DocumentBuilderFactory.newInstance().newDocumentBuilder();
    } catch (Exception e) {
      throw new RuntimeException("No XML parser", e);
    }
  }

  public static Document newDocument() {
    return newBuilder().newDocument();
  }

  public static Document streamToDocument(InputStream in) {
    try {
      return newBuilder().parse(in);
    } catch (Exception e) {
      throw new RuntimeException("Cannot parse XML", e);
    }
  }

  /**
   * The text is read as characters from a StringReader, so the parser does not decode it by any
   * encoding declared in the text.
   */
  public static Document stringToDocument(String xml) {
    try {
      return newBuilder().parse(new InputSource(new StringReader(xml)));
    } catch (Exception e) {
      throw new RuntimeException("Cannot parse XML", e);
    }
  }

  public static void documentToStream(Document doc, OutputStream out) {
    try {
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      // ENCODING sets both the XML declaration and the bytes written, and documentToString relies
      // on this when it decodes the bytes as UTF-8.
      transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      transformer.transform(new DOMSource(doc), new StreamResult(out));
    } catch (Exception e) {
      throw new RuntimeException("Cannot write XML", e);
    }
  }

  public static byte[] documentToByteArray(Document doc) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    documentToStream(doc, out);
    return out.toByteArray();
  }

  public static String documentToString(Document doc) {
    return new String(documentToByteArray(doc), StandardCharsets.UTF_8);
  }

  /**
   * Gzipped UTF-8 bytes of the string, small enough to pass in an intent.
   */
  public static byte[] pack(String xml) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The gzip stream must be closed before toByteArray so that its trailer is written;
    // try-with-resources closes it at the end of the block.
    try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
      gz.write(xml.getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    return out.toByteArray();
  }

  public static byte[] unpack(byte[] packed) {
    try (GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(packed))) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      // With a non-empty buffer, read blocks until at least one byte arrives or the stream ends,
      // so the loop stops only when read returns -1.
      for (int n; (n = gz.read(buf)) > 0; ) {
        out.write(buf, 0, n);
      }
      return out.toByteArray();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public static Element addElement(Node parent, String name) {
    // A Document has no owner document, so it creates the element itself; any other node uses its
    // owner.
    Document doc = parent instanceof Document ? (Document) parent : parent.getOwnerDocument();
    Element element = doc.createElement(name);
    parent.appendChild(element);
    return element;
  }

  public static void addText(Node parent, String text) {
    parent.appendChild(parent.getOwnerDocument().createTextNode(text));
  }

  public static void addComment(Node parent, String comment) {
    parent.appendChild(parent.getOwnerDocument().createComment(comment));
  }

  public static List<Element> getElementChildren(Element parent) {
    return getElementChildren(parent, null);
  }

  /**
   * Direct element children, only those with the given tag name unless it is null.
   */
  public static List<Element> getElementChildren(Element parent, String name) {
    List<Element> ret = new ArrayList<Element>();
    NodeList children = parent.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      Node child = children.item(i);
      // Text, comment and other non-element nodes are skipped, and names are matched with
      // getNodeName.
      if (child instanceof Element && (name == null || name.equals(child.getNodeName()))) {
        ret.add((Element) child);
      }
    }
    return ret;
  }

  /**
   * Null when there is no such child; IllegalArgumentException when there are several.
   */
  public static Element findSingleChildElement(Element parent, String name) {
    List<Element> children = getElementChildren(parent, name);
    // e.g. two run children under runs throw, one run child is returned, and none gives null.
    if (children.size() > 1) {
      throw new IllegalArgumentException("Several " + name + " elements in " + parent.getNodeName());
    }
    return children.isEmpty() ? null : children.get(0);
  }

  /**
   * Required form of findSingleChildElement: it returns the one matching child or throws
   * IllegalArgumentException.
   */
  public static Element getSingleChildElement(Element parent, String name) {
    Element child = findSingleChildElement(parent, name);
    if (child == null) {
      throw new IllegalArgumentException("No " + name + " element in " + parent.getNodeName());
    }
    return child;
  }

  public static boolean isRootElement(Document doc, String name) {
    // A document with no root element never matches.
    return doc.getDocumentElement() != null && name.equals(doc.getDocumentElement().getNodeName());
  }

  public static Element getRootElement(Document doc, String name) {
    if (!isRootElement(doc, name)) {
      throw new IllegalArgumentException("Root element is not " + name);
    }
    return doc.getDocumentElement();
  }
}
