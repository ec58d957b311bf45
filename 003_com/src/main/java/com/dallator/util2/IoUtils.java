/*
 * Static helpers for loading class-path resources, reading streams and SAX input sources into
 * bytes or text, pulling element text out of a DOM by tag name, parsing XML strings and fetching
 * URLs. readSource builds on readText and readBytes. getResource2 and parseXml swallow exceptions
 * and return null, while the read methods let IOException propagate.
 */
package com.dallator.util2;

import com.dallator.apache.xerces.jaxp.DocumentBuilderFactoryImpl;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class IoUtils {

  public static boolean isEmpty(String str) {
    return ((str == null) || str.length() == 0);
  }

  /**
   * A class turns the name into a package-relative path, so class a.b.C with "x.txt" looks up
   * "a/b/x.txt". The lookup always uses IoUtils' own class loader, and a null name or any
   * exception yields null.
   */
  public static URL getResource2(Class<?> clazz, String resourceName) {
    URL result = null;
    try {
      if (resourceName != null) {
        if (clazz != null) {
          // Note: clazz can be null.
          resourceName = packageOf(clazz).replace('.', '/') + "/" + resourceName;
        }
        result = IoUtils.class.getClassLoader().getResource(resourceName);
      }
    } catch (Exception ignore) {
    }
    return result;
  }

  /**
   * Loads the content of the given InputStream and returns the content as a byte
   * array.
   * 
   * @param in InputStream
   * @return Content of the given stream as byte array.
   * @throws IOException In case of a problem with the given InputStream
   */
  public static byte[] readBytes(InputStream in) throws IOException {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream(8192);
    // A null stream yields an empty array, and a stream that is read to its end is closed here.
    if (in != null) {
      byte[] tmp = new byte[8192];
      int bytesRead;
      while ((bytesRead = in.read(tmp)) != -1) {
        buffer.write(tmp, 0, bytesRead);
      }
      in.close();
    }
    return buffer.toByteArray();
  }

  /**
   * @param reader Reader to read text from.
   * @return Content of the reader as string.
   * @throws IOException In case of a problem with the reader.
   */
  private static String readText(final Reader reader) throws IOException {
    // Unlike readBytes this leaves the reader open, and a null reader yields an empty string.
    StringBuilder buffer = new StringBuilder(8192);
    if (reader != null) {
      char[] tmp = new char[8192];
      int charsRead;
      while ((charsRead = reader.read(tmp)) > -1) {
        buffer.append(tmp, 0, charsRead);
      }
    }
    return buffer.toString();
  }

  /**
   * Takes the first input available, in this order: character stream, byte stream, system id URL,
   * then public id URL. It returns null if none is set. Bytes are decoded with the source's
   * encoding or, when that is empty, UTF-8.
   */
  public static String readSource(InputSource source) throws IOException {

    if (source.getCharacterStream() != null) {
      return readText(source.getCharacterStream());
    } else {
      InputStream in = source.getByteStream();
      if (in == null && !isEmpty(source.getSystemId())) {
        in = new URL(source.getSystemId()).openStream();
      }
      if (in == null && !isEmpty(source.getPublicId())) {
        in = new URL(source.getPublicId()).openStream();
      }
      if (in == null) {
        return null;
      }
      final String encoding = source.getEncoding();
      final byte[] content = readBytes(in);
      return new String(content, isEmpty(encoding) ? "UTF-8" : encoding);
    }
  }

  public static boolean hasElement(Document dom, String elementName) {
    if (dom.getElementsByTagName(elementName) != null && dom.getElementsByTagName(elementName).getLength() > 0) {
      return true;
    }
    return false;
  }

  /**
   * More than one match prints a warning and returns a message instead of text. No match, or an
   * element without children, gives "". Otherwise the first child's node value is returned.
   */
  public static String getElementText(Document dom, String elementName) {
    NodeList nl = dom.getElementsByTagName(elementName);
    if (nl != null && nl.getLength() > 1) {
      System.out.println("Warning: several elements found named: " + elementName);
      return "Several elements found named: " + elementName;
    } else if (nl == null || nl.item(0) == null || nl.item(0).getFirstChild() == null) {
      return "";
    } else {
      return nl.item(0).getFirstChild().getNodeValue();
    }
  }

  public static ArrayList<String> getElementTexts(Document dom, String elementName) {
    return getElementTexts(dom, elementName, false);
  }

  /**
   * Skips elements without children, and lowercases with the default locale while leaving null or
   * empty values unchanged.
   */
  public static ArrayList<String> getElementTexts(Document dom, String elementName, boolean toLowercase) {
    NodeList nl = dom.getElementsByTagName(elementName);
    ArrayList<String> result = new ArrayList<String>();
    for (int i = 0; i < nl.getLength(); i++) {
      if (nl.item(i) == null || nl.item(i).getFirstChild() == null) {
        continue;
      } else {
        String nodeValue = nl.item(i).getFirstChild().getNodeValue();
        if (toLowercase && !IoUtils.isEmpty(nodeValue)) {
          result.add(nodeValue.toLowerCase());
        } else {
          result.add(nodeValue);
        }
      }
    }
    return result;
  }

  /**
   * Returns the document's root element, or null on any parse or configuration exception.
   */
  public static Node parseXml(String xml) {
    Node result = null;
    try {
      DocumentBuilderFactoryImpl factory = new DocumentBuilderFactoryImpl();
      // Do not resolve external entities or DTDs.
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      DocumentBuilder b = factory.newDocumentBuilder();
      Document d = b.parse(new InputSource(new StringReader(xml)));
      result = d.getDocumentElement();
    } catch (Exception ignore) {
    }
    return result;
  }

  /**
   * Joins the response lines without their line terminators, decoding them with the platform
   * default charset. A malformed URL returns null, and a later failure prints the stack trace and
   * returns whatever was read so far.
   */
  public static String fetchUrl(String url) {
    BufferedReader in;
    StringBuilder sb = null;
    try {
      URL rawUrl = new URL(url);
      sb = new StringBuilder();
      URLConnection c = rawUrl.openConnection();
      in = new BufferedReader(new InputStreamReader(c.getInputStream()));
      String inputLine;
      while ((inputLine = in.readLine()) != null) {
        sb.append(inputLine);
      }
      in.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return sb != null ? sb.toString() : null;
  }

  /**
   * Takes the class name up to its last dot, so "a.b.C" gives "a.b". Only a name without a dot
   * falls back to Class.getPackage.
   */
  private static String packageOf(Class<?> clazz) {
    String name = clazz.getName();
    int last = name.lastIndexOf(".");
    String packageName;
    if (last != -1) {
      packageName = name.substring(0, last);
    } else {
      packageName = clazz.getPackage().getName();
    }
    return packageName;
  }
}
