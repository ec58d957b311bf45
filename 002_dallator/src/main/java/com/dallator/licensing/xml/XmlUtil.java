package com.dallator.licensing.xml;

import java.net.URL;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * This class contains all the utility methods used for processing
 * XML documents.
 */

public class XmlUtil {


  /**
   * Returns true if the given string is <code>null</code> or represents an
   * empty string. Otherwise it returns <code>false</code>.
   *
   * @param string The String to check for emptiness.
   * @return true if the string is null or empty
   */

  public static boolean isEmpty(final String string) {
    return (string == null) || (string.length() == 0);
  }


  /**
   * returns a URL object for getting an input stream for resource
   * files of class parm resClass with name parm resName
   *
   * @param resClass
   * @param resName
   * @return resource URL
   */
  public static URL getResourceUrl(final Class<?> resClass, String resName) {
    // Stays null when resName is null, when the resource is missing, or when the lookup throws.
    URL url = null;
    try {
      if (resName != null) {
        if (resClass != null) {
          // A class given here makes the name relative to its package, with dots turned into
          // slashes, e.g. package a.b and name x.xml give a/b/x.xml.
          resName = getPackageName(resClass).replace('.', '/') + "/" + resName;
        }
        // The lookup always goes through this class's own loader, not the loader of resClass, so
        // the resource must be visible to it.
        url = XmlUtil.class.getClassLoader().getResource(resName);
      }
    } catch (Exception e) {
      // lookup failed, no URL is returned
    }
    return url;
  }

  /**
   * Attempts to determine the number of CPUs in the computer.
   *
   * @return the CPU count determined by the java runtime.
   */
  public static int getProcessorCount() {
    // The count is what the JVM reports and can differ from the physical cores; license checks
    // compare against this figure.
    return Runtime.getRuntime().availableProcessors();
  }

  /**
   * Checks whether the given document has one or more element elements of the
   * given name.
   *
   * @param doc the Document
   * @param element the name of the element
   * @return true if such an element is contained
   */
  public static boolean hasElement(Document doc, String element){
    // The tag lookup runs twice; a null doc throws instead of returning false.
    if (null != doc.getElementsByTagName(element) &&
      doc.getElementsByTagName(element).getLength() > 0)
      return true;
    return false;
  }

  /**
   * Returns the first text element of the given name, or an empty string if
   * the element is not found.
   *
   * @param doc the Document
   * @param element The name of the element
   * @return the text of the element, a warning if several elements exist, or an empty string
   */
  public static String getElementText(Document doc, String element) {
    NodeList nodes = doc.getElementsByTagName(element);
    // More than one match returns a warning sentence as if it were the element text, so callers
    // cannot tell it from real content.
    if (nodes != null && nodes.getLength()>1) {
      System.out.println("Warning: several elements found named: " + element);
      return "Several elements found named: " + element;
    }

    // Only the first child node is read. An element whose first child is not a text node, or whose
    // text is split, returns that node's value only. An element with no children gives an empty
    // string.
    if (nodes != null && nodes.item(0) != null && nodes.item(0).getFirstChild() != null) {
      return nodes.item(0).getFirstChild().getNodeValue();
    }
    return "";
  }

  /**
   * Returns the text for all elements with the given name, or an empty list
   * if the element is not found.
   *
   * @param doc  the document
   * @param elementName the name of the element
   * @return the texts of all matching elements
   */
  public static ArrayList<String> getElementTexts(Document doc, String elementName) {
    final NodeList nodes = doc.getElementsByTagName(elementName);
    final ArrayList<String> ret = new ArrayList<String>();
    // Elements with no child are skipped, so the list can be shorter than the number of matches. A
    // null doc throws.
    for (int i=0; i<nodes.getLength(); i++) {
      if (nodes.item(i) != null && nodes.item(i).getFirstChild() != null) {
        ret.add(nodes.item(i).getFirstChild().getNodeValue());
      }
    }

    return ret;
  }


  private static String getPackageName(Class c) {
    String fullyQualifiedName = c.getName();
    // A class in the default package has no dot, so its name comes from the Package object
    // instead.
    int lastDot = fullyQualifiedName.lastIndexOf(".");
    if (lastDot != -1) {
      return fullyQualifiedName.substring(0, lastDot);
    } else {
      return c.getPackage().getName();
    }
  }

}
