/*
 * Processing instruction for xml-stylesheet that exposes its linked CSS as a style sheet.
 * Pseudo-attributes such as href, type and media are read and written by plain text search over
 * the instruction's data. On first call, getSheet builds a ProcessingInstructionCSSStyleSheetImpl
 * when the type is text/css. That inner class feeds its pseudo-attributes into the parse flow of
 * ExternalCSSStyleSheet, and LinkNodeCSSStyleSheetImpl turns href into an input source resolved
 * against the node's base URI.
 */
package com.dallator.xml.core.model.dom;

import com.dallator.apache.xerces.dom.CoreDocumentImpl;
import com.dallator.apache.xerces.dom.NodeImpl;
import com.dallator.apache.xerces.dom.ProcessingInstructionImpl;
import com.dallator.css.dom.CSSRuleListImpl;
import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.dom.DOMExceptionImpl;
import com.dallator.css.dom.events.StyleChangeEvent;
import com.dallator.css.parser.CSSOMParser;
import com.dallator.util.StringToolkit;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.url.URLToolkit;

import java.net.MalformedURLException;

import org.w3c.css.sac.InputSource;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.stylesheets.LinkStyle;
import org.w3c.dom.stylesheets.StyleSheet;

/**
 * Impl for PIs holding CSS data (i.e. &lt;?xml-stylesheet?&gt;).
 */

public class StyleSheetProcessingInstructionImpl
  extends ProcessingInstructionImpl
  implements LinkStyle {

  private static final long SERIAL_VERSION_ID = 3986004307701228754L;

  private static final String NEW_SHEET_MESSAGE = "new sheet loaded from node";
  private static final String LOAD_ERROR_MESSAGE = "stylesheet load/parse error";

  private ExternalCSSStyleSheet sheet = null;

  public StyleSheetProcessingInstructionImpl(Document ownerDocument, String target, String data) {
    super((CoreDocumentImpl)ownerDocument, target, data);
    assert target.equals("xml-stylesheet");
  }

  /**
   * Finds the first occurrence of name anywhere in the data, so a name that also appears inside
   * another name or value can match. The value is the text between the next quote after it,
   * single or double, and the next matching quote.
   */
  public String getPseudoAttribute(String name) {
    // Example: with data type="text/css" href='a.css' and name href, no double quote follows href,
    // so dq is -1, sq is chosen, and a.css is returned.
    int attrLoc = 0, attrValFirst = 0, attrValLast = 0;
    attrLoc = this.data.indexOf(name);
    if (attrLoc > -1) {
      int dq = this.data.indexOf('"', attrLoc), sq = this.data.indexOf('\'', attrLoc);
      attrValFirst = (sq > -1 && (dq < 0 || sq < dq)) ? sq : dq;
      char quote = this.data.charAt(attrValFirst++);
      attrValLast = this.data.indexOf(quote, attrValFirst);
      return this.data.substring(attrValFirst, attrValLast);
    } else return null;
  }

  /**
   * Assumes the name is followed directly by =" so the value starts name length plus 2 past the
   * match and ends at the next double quote. Example: data href="a.css" and name href give start 6
   * and end 11, so a.css is replaced. A name that is not found is appended as name="value" after a
   * space.
   */
  public void setPseudoAttribute(String name, String value) {
    int attrLoc = 0, attrValFirst = 0, attrValLast = 0;
    attrLoc = this.data.indexOf(name);
    if (attrLoc > -1) {
      StringBuffer buf = new StringBuffer(this.data);
      attrValFirst = attrLoc + name.length() + 2;
      attrValLast = buf.indexOf("\"", attrValFirst);
      buf.replace(attrValFirst, attrValLast, value);
      this.data = buf.toString();
    }
    else {
      this.data = this.data + " "+ name + "=\"" + value + "\"";
    }
  }

  private boolean isCssTypeSheet() {
    int attrLoc = 0, attrValFirst = 0, attrValLast = 0;
    // Only a double-quoted value of exactly text/css counts, with optional whitespace around the
    // equals sign. The tested text runs from the first "type" to the second double quote after it;
    // an absent "type" leaves attrLoc at -1 and returns false.
    attrLoc = this.data.indexOf("type");
    attrValFirst = this.data.indexOf("\"", attrLoc);
    attrValLast = this.data.indexOf("\"", attrValFirst + 1);
    if (attrLoc > -1 && attrValLast > -1) {
      return this.data.substring(attrLoc, attrValLast + 1).
          matches("type[ \t\r\n]*=[ \t\r\n]*\"text/css\"");
    } else return false;
  }

  public StyleSheet getSheet() {
    // The sheet is built once and kept. While the type is not text/css the field stays null, so
    // the check repeats on each call.
    if (this.sheet == null && isCssTypeSheet()) {
      this.sheet = new ProcessingInstructionCSSStyleSheetImpl();
      this.sheet.parseStyleSheet();
    }
    return this.sheet;
  }

  public abstract static class ExternalCSSStyleSheet
    extends CSSStyleSheetImpl {

    public boolean validStyleSheet = false;

    public ExternalCSSStyleSheet() {
      super();
      // super.setOwnerNode is used because this class's own setOwnerNode always throws. An
      // alternate sheet starts disabled, and href starts as the node's base URI.
      super.setOwnerNode(this.getReferenceNode());
      if (this.getAlternateFromNode()) {
        setAlternate(this.getAlternateFromNode());
        setDisabled(true);
      }
      setHref(this.getReferenceNode().getBaseURI());
    }

    protected abstract NodeImpl getReferenceNode();

    protected abstract InputSource createInputSource();

    protected boolean isValidNodePosition() {
      return true;
    }

    protected String getEncodingFromNode() {
      return null;
    }
    protected String getMediaFromNode() {
      return null;
    }
    protected String getTitleFromNode() {
      return null;
    }
    protected String getTypeFromNode() {
      return null;
    }
    protected boolean getAlternateFromNode() {
      return false;
    }

    /**
     * A missing or empty type pseudo-attribute matches; any other value must equal the sheet's
     * type, ignoring case.
     */
    private final boolean isTypeMatching() {
      String modelType = this.getTypeFromNode();
      return (modelType == null || modelType.length() == 0) ||
        modelType.equalsIgnoreCase(getType());
    }

    protected CSSOMParser getCSSOMParser() {
      return ((PSVIDocumentImplExt)this.getOwnerNode().getOwnerDocument()).getCSSOMParser();
    }

    public void parseStyleSheet() {
      // If either condition fails, nothing is loaded and the block below empties any existing
      // rules.
      this.validStyleSheet = isTypeMatching() && isValidNodePosition();
      if (this.validStyleSheet) {
        try {
          InputSource source = createInputSource();
          // A null source leaves the current rules and the valid flag as they are.
          if (source != null) {
            String oldSheet = getCssText();
            source.setEncoding(this.getEncodingFromNode());
            source.setMedia(this.getMediaFromNode());
            source.setTitle(this.getTitleFromNode());
            CSSOMParser parser = getCSSOMParser();
            NodeImpl node = this.getReferenceNode();
            CSSStyleSheetImpl newSheet = (CSSStyleSheetImpl)parser.
                parseStyleSheet(source, node);
            setCssRules((CSSRuleListImpl)newSheet.getCssRules());
            // The event carries the CSS text from before and after the rule swap; media and title
            // are synced only after it fires.
            fireEvent(new StyleChangeEvent(this,
                                           NEW_SHEET_MESSAGE + node,
                                           oldSheet,
                                           getCssText()));
            if (!SystemToolkit.objectEquals(newSheet.getMedia(), getMedia()))
              setMedia(newSheet.getMedia().getMediaText());
            if (!SystemToolkit.objectEquals(newSheet.getTitle(), getTitle()))
              setTitle(newSheet.getTitle());
          }
        } catch(Throwable ignore) {
          // Any failure, parse errors included, marks the sheet invalid so the block below empties
          // it.
          this.validStyleSheet = false;
        }
      }
      // Clear rules on error
      if (!this.validStyleSheet && getCssRules().getLength() > 0) {
        // The load-error event fires only when there were rules to remove.
        String oldSheet = getCssText();
        setCssRules(new CSSRuleListImpl());
        fireEvent(new StyleChangeEvent(this, LOAD_ERROR_MESSAGE, oldSheet, getCssText()));
      }
    }

    public final Node getOwnerNode() {
      return getReferenceNode();
    }

    public final void  setOwnerNode(Node value){
      // The owner node is fixed and there is no parent sheet, so both setters reject changes with
      // INVALID_MODIFICATION_ERR.
      throw new DOMExceptionImpl(DOMException.INVALID_MODIFICATION_ERR, 0);
    }

    public void setParentStyleSheet(CSSStyleSheetImpl value){
      throw new DOMExceptionImpl(DOMException.INVALID_MODIFICATION_ERR, 0);
    }
  }

  public abstract static class LinkNodeCSSStyleSheetImpl
    extends ExternalCSSStyleSheet {

    protected abstract String getHrefFromNode();

    protected InputSource createInputSource() {
      try {
        NodeImpl node = this.getReferenceNode();
        String href = this.getHrefFromNode();
        // No href means nothing to load. A resolved URL that matches the sheet's current href also
        // yields null, so parseStyleSheet keeps the existing rules; a malformed URL gives null as
        // well.
        if (href == null) return null;
        String base = node.getBaseURI();
        String url = URLToolkit.newURL(base, href).toString();
        if (StringToolkit.stringEquals(this.getHref(), url, false)) return null;
        InputSource source = new InputSource(url);
        return source;
      }
      catch (MalformedURLException ignore) {
      }
      return null;
    }
  }

  final class ProcessingInstructionCSSStyleSheetImpl
    extends LinkNodeCSSStyleSheetImpl {

    private static final long serialVersionUID5 = -212025589194766483L;

    protected boolean isValidNodePosition() {
      // Accepted only when the instruction's parent is the document itself and
      // DOMToolkit.isEarlierNode places it before the document element. Otherwise parseStyleSheet
      // treats the sheet as invalid.
      Node node = getReferenceNode();
      assert node.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE;
      Document docNode = (Document)node.getOwnerDocument();
      return (node.getParentNode() == docNode) &&
        DOMToolkit.isEarlierNode(node, docNode.getDocumentElement());
    }

    private final String getPseudoAttributeValue(String name) {
      return StyleSheetProcessingInstructionImpl.this.getPseudoAttribute(name);
    }

    /**
     * The enclosing instruction is the reference node, so every pseudo-attribute getter here reads
     * that instruction's data.
     */
    protected final NodeImpl getReferenceNode() {
      return StyleSheetProcessingInstructionImpl.this;
    }

    protected String getHrefFromNode() {
      return this.getPseudoAttributeValue("href");
    }
    protected String getEncodingFromNode() {
      return this.getPseudoAttributeValue("charset");
    }
    protected String getMediaFromNode() {
      return this.getPseudoAttributeValue("media");
    }
    protected String getTitleFromNode() {
      return this.getPseudoAttributeValue("title");
    }
    protected String getTypeFromNode() {
      return this.getPseudoAttributeValue("type");
    }
    protected boolean getAlternateFromNode() {
      // Only alternate="yes", in any letter case, marks the sheet as alternate.
      String value = this.getPseudoAttributeValue("alternate");
      return (value != null && value.equalsIgnoreCase("yes"));
    }
  }

}
