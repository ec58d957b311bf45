/*
 * Renames elements in a DOM subtree using a map from old node names to new ones. The constructors
 * either merge the caller's entries over three default entries (i, b and s mapped to em, strong
 * and strike, in lower and upper case), or use only the caller's map. convert visits a node and
 * then each of its children recursively, renaming any node whose exact name is a key through
 * DOMToolkit.rename.
 */
package com.dallator.edf;

import com.dallator.util.dom.DOMToolkit;

import java.util.HashMap;

import org.w3c.dom.Node;

public class NodeNameConversion {

  private HashMap conversions = null;

  /**
   * In the defaults branch, the caller's entries are put after the defaults, so a caller entry
   * with the same key, such as "i", replaces the default.
   */
  public NodeNameConversion(HashMap conv, boolean useDefaultConversions) {
    if (useDefaultConversions) {
      initDefaultConversions();
      if (conv != null && !conv.isEmpty()) {
        conversions.putAll(conv);
      }
    }
    else {
      if (conv != null) {
        // The caller's map is used as it is and not copied, so add and remove calls below change
        // that same map.
        conversions = conv;
      }
      else {
        conversions = new HashMap();
      }
    }
  }

  public NodeNameConversion(HashMap conv) {
    this(conv, false);
  }

  public NodeNameConversion() {
    this(null, true);
  }

  /**
   * With bothCases set, each call stores two keys, such as "i"->"em" and "I"->"EM", which gives
   * six entries in all.
   */
  public void initDefaultConversions() {
    if (conversions == null) {
      conversions = new HashMap();
    }

    addConversionEntry("i", "em", true);    // italic
    addConversionEntry("b", "strong", true); // bold
    addConversionEntry("s", "strike", true); // strikethrough
  }

  public void releaseDefaultConversions() {
    if (conversions != null) {
      removeConversionEntry("i", true);    // italic
      removeConversionEntry("b", true); // bold
      removeConversionEntry("s", true); // strikethrough
    }
  }

  public void convert(Node node) {
    if (node != null) {
      // An empty map stops the walk at once, and children are then left unvisited too.
      if (conversions != null && conversions.size() > 0) {
        String nodeName = node.getNodeName();

        // Does this node need to be converted?
        if (conversions.containsKey(nodeName)) {
          // Yes - convert it.
          String newNodeName = (String) conversions.get(nodeName);
          renameNode(node, newNodeName);
        }

        // Now iterate over the child nodes of this node (if any)
        Node currentChild = node.getFirstChild();
        while (currentChild != null) {
          convert(currentChild);

          // Step to the next child
          currentChild = currentChild.getNextSibling();
        }
      }
    }
  }

  /**
   * Renames a node.
   * @param orig The original node we want to change.
   * @param newName The new name for this node.
   */
  private void renameNode(Node orig, String newName) {
    DOMToolkit.rename(orig,newName);
  }

  /**
   * With bothCases, only the all-lower and all-upper forms are stored: ("Foo", "Bar", true) maps
   * "foo" to "bar" and "FOO" to "BAR", while "Foo" itself is not matched.
   */
  public void addConversionEntry(String oldName, String newName, boolean bothCases) {
    if (bothCases) {
      conversions.put(oldName.toLowerCase(), newName.toLowerCase());
      conversions.put(oldName.toUpperCase(), newName.toUpperCase());
    }
    else {
      conversions.put(oldName, newName);
    }
  }

  /**
   * With bothCases, only the lower- and upper-case keys are removed, so a mixed-case key added
   * without bothCases remains.
   */
  public void removeConversionEntry(String elementName, boolean bothCases) {
    if (bothCases) {
      conversions.remove(elementName.toLowerCase());
      conversions.remove(elementName.toUpperCase());
    }
    else {
      conversions.remove(elementName);
    }
  }

  public void addConversionEntry(String oldName, String newName) {
    addConversionEntry(oldName, newName, false);
  }

  public void removeConversionEntry(String elementName) {
    removeConversionEntry(elementName, false);
  }

}
