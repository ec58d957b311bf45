/*
 * Lists the elements below a root node that a CSS selector string matches. The constructor parses
 * the text once into a selector list. nextMatchingElementAfter walks the subtree in document order
 * and tests each element against that list, using the owning HTML document's CSS configuration.
 * Parsing refuses some characters before the CSS parser runs and turns any failure into a
 * SYNTAX_ERR DOMException.
 */
package com.dallator.xml.core.model.dom.html;

import com.dallator.apache.xerces.dom.DeepNodeListImpl;
import com.dallator.apache.xerces.dom.NodeImpl;
import com.dallator.css.parser.CSSOMParser;
import com.dallator.css.parser.SelectorListImpl;

import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.css.sac.CSSException;
import org.w3c.css.sac.CSSParseException;
import org.w3c.css.sac.ErrorHandler;
import org.w3c.css.sac.InputSource;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class provides a NodeList of all elements below a root node
 * that are matched by a selector string.
 */
public class SelectorNodeListImpl extends DeepNodeListImpl implements NodeList  {
  
  /**
   * Matches '~', '!' or '^' only when '=' does not follow directly. Attribute operators such as ~=
   * and ^= therefore pass, while "a ~ b" is refused.
   */
  private static final Pattern unsupportedPattern = Pattern.compile("[\\~\\!\\^](?!\\=)");
  
  /**
   * Set only in the constructor and read at every matching step.
   */
  private SelectorListImpl selectorList;
  
  public SelectorNodeListImpl(NodeImpl rootNode, String selectorText) {
    super(rootNode, selectorText);
    // An invalid selector throws here, so no list object is built from bad text.
    selectorList = parse(selectorText);
  }
  
  /**
   * Find the next element matched by the selector, starting at n
   * and not leaving the subtree of the root node.
   */
  @Override
  protected Node nextMatchingElementAfter(Node n) {
    while (n != null) {
      if (n.hasChildNodes()) {
        n = n.getFirstChild();
      } else if (n == rootNode || null == (n.getNextSibling())) {
        Node m = null;
        for (;;) {
          if (n == rootNode)
            return null;
          m = n.getNextSibling();
          if (m != null)
            break;
          n = n.getParentNode();
        }
        n = m;
      } else {
        n = n.getNextSibling();
      }
      // Elements whose owner document is not an HTMLDocumentImpl are skipped without a test,
      // because the CSS configuration comes from that document.
      if (n != null && n != rootNode && n.getNodeType() == Node.ELEMENT_NODE
          && n.getOwnerDocument() instanceof HTMLDocumentImpl) {
        if (selectorList.coversNode((Element) n, ((HTMLDocumentImpl) n.getOwnerDocument()).getCSSConfiguration(), null, "en")) {
          return n;
        }
      }
    }
    return null;
  }
  
  public static SelectorListImpl parse(String selectorText) {
    try {
      Matcher m = unsupportedPattern.matcher(selectorText);
      // Checked before parsing so that the error message can name the refused character.
      if ( m.find() ) {
        throw new CSSException("Selector \""+m.group().trim()+"\" is not supported");
      }
      
      CSSOMParser parser = new CSSOMParser(true);
      // Warnings are ignored. Errors and fatal errors are rethrown, which stops parseSelectors and
      // lets the outer catch convert them.
      parser.setErrorHandler(new ErrorHandler() {
        @Override
        public void warning(CSSParseException exception) throws CSSException {
        }
        
        @Override
        public void fatalError(CSSParseException exception) throws CSSException {
          throw exception;
        }
        
        @Override
        public void error(CSSParseException exception) throws CSSException {
          throw exception;
        }
      });
      return (SelectorListImpl) parser.parseSelectors(new InputSource(new StringReader(selectorText)));
    } catch (Exception e) {
      throw new DOMException(DOMException.SYNTAX_ERR, e.toString());
    }
  }
  
}
