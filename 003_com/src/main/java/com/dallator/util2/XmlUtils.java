/*
 * Static helpers that read classpath resources, streams, URLs and XML input sources into bytes or
 * text, and that pull element text out of DOM documents by tag name. readSource picks one source
 * from an InputSource and hands it to readText or readBytes. getClasspathResource relies on
 * getPackageName. The methods keep no shared state.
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

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XmlUtils {

  public static boolean isEmpty(String aString) {
    return ((aString == null) || (aString.length() == 0));
  }

  public static URL getClasspathResource(Class<?> context, String resource) {
    try {
      if (resource != null) {
        if (context != null) {
          // A context class makes the path relative to its package, so context com.a.B and "x.xml"
          // become "com/a/x.xml"; lookup always goes through this class's loader, and any
          // exception yields null.
          resource = getPackageName(context).replace('.', '/') + "/" + resource;
        }
        return XmlUtils.class.getClassLoader().getResource(resource);
      }
    }
    catch (Exception e) {
      // suppress
    }
    return null;
  }

  public static byte[] readBytes(InputStream inputStream) throws IOException {
    // Copies the stream in 8 KB chunks until end of stream, then closes the stream it was given; a
    // null stream yields an empty array, not null.
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream(8192);
    if (inputStream != null) {
      byte[] buffer = new byte[8192];
      int length;
      while ((length = inputStream.read(buffer)) != -1) {
        outputStream.write(buffer, 0, length);
      }
      inputStream.close();
    }
    return outputStream.toByteArray();
  }

  private static String readText(Reader inputStream) throws IOException {
    // Unlike readBytes, this leaves the reader open; a null reader yields an empty string.
    StringBuilder outputStream = new StringBuilder(8192);
    if (inputStream != null) {
      char[] buffer = new char[8192];
      int length;
      while ((length = inputStream.read(buffer)) > -1) {
        outputStream.append(buffer, 0, length);
      }
    }
    return outputStream.toString();
  }

  public static String readSource(InputSource source) throws IOException {
    // The character stream wins if present; otherwise the byte stream is used, then the system id,
    // then the public id opened as a URL.
    if (source.getCharacterStream() != null) {
      return readText(source.getCharacterStream());
    }

    InputStream i = source.getByteStream();
    if ((i == null) && !isEmpty(source.getSystemId())) {
      URL url = new URL(source.getSystemId());
      i = url.openStream();
    }
    if ((i == null) && !isEmpty(source.getPublicId())) {
      URL url = new URL(source.getPublicId());
      i = url.openStream();
    }
    // None of the four sources is set, so there is nothing to read.
    if (i == null) {
      return null;
    }

    byte[] bytes = readBytes(i);
    String encoding = source.getEncoding();
    // Bytes are decoded with the declared encoding, or UTF-8 when none is given.
    if (isEmpty(encoding)) {
      encoding = "UTF-8";
    }
    return new String(bytes, encoding);
  }

  public static boolean hasElement(Document contentFile, String element) {
    if (contentFile.getElementsByTagName(element) != null && contentFile.getElementsByTagName(element).getLength() > 0) {
      return true;
    }
    return false;
  }

  public static String getElementText(Document contentFile, String element) {
    NodeList elem = contentFile.getElementsByTagName(element);
    // Two or more matches return warning text instead of a value, and no match or a childless
    // element returns "".
    if (elem != null && elem.getLength() > 1) {
      System.out.println("Warning: several elements found named: " + element);
      return "Several elements found named: " + element;
    }
    // Only the first child node's value is taken, so <a>x<b/>y</a> gives "x".
    if (elem != null && elem.item(0) != null && elem.item(0).getFirstChild() != null) {
      return elem.item(0).getFirstChild().getNodeValue();
    }
    return "";
  }

  public static ArrayList<String> getElementValues(Document contentFile, String element) {
    return getElementValues(contentFile, element, false);
  }

  public static ArrayList<String> getElementValues(Document contentFile, String element, boolean trim) {
    NodeList elem = contentFile.getElementsByTagName(element);
    ArrayList<String> elements = new ArrayList<String>();
    for (int i = 0; i < elem.getLength(); i++) {
      // Matching elements without a child node are skipped rather than added as null.
      if (elem.item(i) != null && elem.item(i).getFirstChild() != null) {
        String val = elem.item(i).getFirstChild().getNodeValue();
        // When the flag is true, non-empty values are lowercased, and surrounding whitespace is
        // kept as is.
        if (trim && !isEmpty(val)) {
          elements.add(val.toLowerCase());
        }
        else {
          elements.add(val);
        }
      }
    }
    return elements;
  }

  public static Node parseElement(String message) {
    Element e = null;
    try {
      DocumentBuilderFactoryImpl factory = new DocumentBuilderFactoryImpl();
      // keep external entities and DTDs out of the parsed message
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      // Returns the root element, or null when building the parser or parsing fails for any
      // reason.
      e = factory.newDocumentBuilder().parse(new InputSource(new StringReader(message)))
          .getDocumentElement();
    }
    catch (Exception ex) {
      // suppress
    }
    return e;
  }

  public static String readUrl(String f) {
    StringBuilder lines = null;
    try {
      URL url = new URL(f);

      lines = new StringBuilder();
      URLConnection urlc = url.openConnection();
      // Decodes with the platform default charset, and readLine strips line breaks, so "a\nb"
      // comes back as "ab".
      BufferedReader in = new BufferedReader(new InputStreamReader(urlc.getInputStream()));
      String line;
      while ((line = in.readLine()) != null) {
        lines.append(line);
      }
      in.close();
    }
    catch (Exception e) {
      e.printStackTrace();
      lines = null;
    }
    // Null when the URL is malformed or the read fails.
    return lines != null ? lines.toString() : null;
  }

  private static String getPackageName(Class<?> clazz) {
    String name = clazz.getName();
    // Cuts off the simple name after the last dot, so com.a.B gives com.a.
    int lastDotIndex = name.lastIndexOf(".");
    if (lastDotIndex != -1) {
      return name.substring(0, lastDotIndex);
    }
    return clazz.getPackage().getName();
  }

}
