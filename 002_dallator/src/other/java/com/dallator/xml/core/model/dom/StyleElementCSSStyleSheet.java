package com.dallator.xml.core.model.dom;

import com.dallator.apache.xerces.dom.NodeImpl;
import com.dallator.css.dom.events.StyleChangeEvent;
import com.dallator.util.css.CssUtil;
import com.dallator.util.dom.DomUtil;

import org.w3c.css.sac.InputSource;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/**
 * CSS style sheet enclosed in a &lt;style&gt; element
 */
public class StyleElementCSSStyleSheet extends ElementCSSStyleSheet {

  // attribute names
  private final String mediaName;
  private final String titleName;

  // internal variables
  private int parseGuard = 0;

  /**
   * Initialize style sheet from given style element and media / title names
   */
  public StyleElementCSSStyleSheet(NodeImpl node, String mediaName, String titleName) {
    super(node);
    this.mediaName = mediaName;
    this.titleName = titleName;
    // add node listener to track the text node value
    NodeListener nl = new NodeListener();
    // These capturing listeners reparse the sheet on any child insertion, removal or text change
    // under the style element.
    node.addEventListener("DOMNodeInserted", nl, true);
    node.addEventListener("DOMNodeIsRemoved", nl, true);
    node.addEventListener("DOMCharacterDataModified", nl, true);
    // now we are ready
    parseGuard = -1;
  }

  @Override
  protected String getMediaText() {
    return DomUtil.getAttribute(getOwnerNode(), mediaName, null, false);
  }

  @Override
  protected String getTitleText() {
    return DomUtil.getAttribute(getOwnerNode(), titleName, null, false);
  }

  @Override
  protected InputSource createInputSource() {
    String text = DomUtil.getTextContent(getOwnerNode());
    // Null or empty text gives no input source at all, not an empty sheet.
    if (text != null && text.length() > 0) {
      InputSource is = CssUtil.toInputSource(text);
      is.setURI(DomUtil.getBaseURI(getOwnerNode()));
      return is;
    }
    // no content
    return null;
  }

  /**
   * Parses the style sheet unless parsing or synchronizing is in progress
   */
  public void parseStyleSheet() {
    // Raising the guard to 0 or more means the DOM events fired by parsing, including text
    // synchronisation, do not trigger another parse.
    if (isParsing()) {
      parseGuard++;
      super.parseStyleSheet();
      parseGuard--;
    }
  }

  /**
   * Hook to keep the text node in sync with our new CSS text
   */
  protected void fireEvent(StyleChangeEvent evt) {
    super.fireEvent(evt);
    // Writing the CSS text back into the element fires DOM events. The guard raised in
    // syncTextNode keeps those events from reparsing the sheet.
    syncTextNode();
  }

  /**
   * False for guard values > -1, we are parsing or synchronizing nodes, this
   * means no more parsing needed, we don't allow parsing recursively here
   */
  private boolean isParsing() {
    // -1 means idle. Any value of 0 or more means a parse or sync is in progress.
    return parseGuard < 0;
  }

  /**
   * Copies the stylesheets textual representation back into the contained text
   * node
   */
  private void syncTextNode() {
    if (isParsing()) {
      parseGuard++;

      String text = getCssText();
      CharacterData textNode = null;
      // let's synch the content's text node
      Node cdataParent =  getOwnerNode();
      Node current = cdataParent.getFirstChild();
      // algorithm allows for most 1 text/cdata section child node to take the
      // stylesheet while all else is removed
      while (current != null) {
        // Only the first CharacterData child is kept. Every other child, including elements, is
        // removed. The next sibling is fetched before each removal, because removal detaches the
        // node.
        if (textNode == null && current instanceof CharacterData) {
          textNode = (CharacterData)current;
        }
        else {
          Node remove = current;
          current = current.getNextSibling();
          cdataParent.removeChild(remove);
          continue;
        }
        current = current.getNextSibling();
      }
      // set the text
      if (text == null || text.length() == 0) {
        // Empty CSS text leaves the element with no children at all.
        if (textNode != null) {
          cdataParent.removeChild(textNode);
        }
      }
      else {
        if (textNode == null) {
          // If there was no text child, an empty text node is created and then filled by setData
          // below.
          textNode = cdataParent.getOwnerDocument().createTextNode("");
          cdataParent.appendChild(textNode);
        }
        textNode.setData(text);
      }
      // turn off parse guard again
      parseGuard--;
    }
  }

  /**
   * Node listener for tracking style element content changes, reparses the
   * style sheet on every change
   */
  final class NodeListener implements EventListener {
    public void handleEvent(Event evt) {
      parseStyleSheet();
    }
  }

}
