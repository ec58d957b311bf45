package com.dallator.xml.core.model.dom;

import com.dallator.apache.xerces.dom.NodeImpl;
import com.dallator.css.dom.events.StyleChangeEvent;
import com.dallator.util.css.CSSToolkit;
import com.dallator.util.dom.DOMToolkit;

import org.w3c.css.sac.InputSource;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/**
 * A CSS StyleSheet implementation based on the stylesheet
 * contained in a style element
 */
public class StyleElementCSSStyleSheet extends ElementCSSStyleSheet
{
  /** The name of the media attribute. */
  private final String mediaAttributeName;

  /** The name of the title attribute. */
  private final String titleAttributeName;

  /**
   * The depth of parsing operations. Parsing and updating are only allowed
   * while this is negative; it is raised while one of them is running.
   */
  private int parseDepth = 0;

  /**
   * Construct a StyleElementCSSStyleSheet.
   * 
   * @param node
   *          The style element containing the stylesheet.
   * @param mediaAttributeName
   *          The name of the media attribute to use.
   * @param titleAttributeName
   *          The name of the title attribute to use.
   */
  public StyleElementCSSStyleSheet(NodeImpl node, String mediaAttributeName, String titleAttributeName)
  {
    super(node);
    this.mediaAttributeName = mediaAttributeName;
    this.titleAttributeName = titleAttributeName;
    final NodeListener nodeListener = new NodeListener();
    node.addEventListener("DOMNodeInserted", nodeListener, true);
    node.addEventListener("DOMNodeIsRemoved", nodeListener, true);
    node.addEventListener("DOMCharacterDataModified", nodeListener, true);
    // The depth stays at 0 while the listeners are being registered and is set to -1 only at the
    // end, so no parse can run from inside the constructor.
    parseDepth = -1;
  }

  /** {@inheritDoc} */
  protected String getMediaFromNode()
  {
    return DOMToolkit.getAttribute(getOwnerNode(), mediaAttributeName, null, false);
  }

  /** {@inheritDoc} */
  protected String getTitleFromNode()
  {
    return DOMToolkit.getAttribute(getOwnerNode(), titleAttributeName, null, false);
  }

  /** {@inheritDoc} */
  protected InputSource createInputSource()
  {
    String content = DOMToolkit.getFullTextContent(getOwnerNode());
    // An empty style element gives no input source and so has no rules to parse.
    if (content == null || content.length() <= 0)
    {
      return null;
    }
    InputSource inputSource = CSSToolkit.createInputSource(content);
    inputSource.setURI(DOMToolkit.getBaseURI(getOwnerNode()));
    return inputSource;
  }

  /** {@inheritDoc} */
  public void parseStyleSheet()
  {
    if (isParsingAllowed())
    {
      // The depth is raised while parsing, so mutation events caused by the parse do not start a
      // second parse. There is no finally block, so an exception here leaves parsing blocked for
      // good.
      parseDepth++;
      super.parseStyleSheet();
      parseDepth--;
    }
  }

  /** {@inheritDoc} */
  protected void fireEvent(StyleChangeEvent newEvent)
  {
    super.fireEvent(newEvent);
    // Each style change event writes the stylesheet text back into the element, so the DOM matches
    // the CSS object model.
    updateNodeFromCssText();
  }

  /**
   * Determines whether parsing is allowed (not already active).
   * 
   * @return <code>true</code> if is parsing allowed.
   */
  private boolean isParsingAllowed()
  {
    return parseDepth < 0;
  }

  /**
   * Updates the node text content from the css text. This is needed to
   * guarantee parity between the DOM and the CSS stylesheet
   */
  private void updateNodeFromCssText()
  {
    if (isParsingAllowed())
    {
      // Because the depth is raised here, the node changes made below fire listener events that do
      // not parse the sheet again.
      parseDepth++;
      String cssText = getCssText();
      CharacterData textChild = null;
      Node styleElement = getOwnerNode();
      Node child = styleElement.getFirstChild();
      while (child != null)
      {
        // Keep the first character data child, remove all other children
        if (textChild == null && child instanceof CharacterData)
        {
          textChild = (CharacterData) child;
          child = child.getNextSibling();
          continue;
        }
        Node nextChild = child;
        child = child.getNextSibling();
        styleElement.removeChild(nextChild);
      }

      // An empty stylesheet leaves the element with no children at all.
      if (cssText == null || cssText.length() == 0)
      {
        if (textChild != null)
        {
          styleElement.removeChild(textChild);
        }
      }
      else
      {
        if (textChild == null)
        {
          textChild = styleElement.getOwnerDocument().createTextNode("");
          styleElement.appendChild(textChild);
        }
        textChild.setData(cssText);
      }
      parseDepth--;
    }
  }

  /**
   * Listener that notifies when the style element children have changed
   */
  final class NodeListener implements EventListener
  {
    public void handleEvent(Event evt)
    {
      // Every insertion, removal or text change under the style element parses the sheet again,
      // unless a parse or update is already running.
      StyleElementCSSStyleSheet.this.parseStyleSheet();
    }
  }
}
