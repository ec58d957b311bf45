/*
 * Treats the processing instruction's data as a list of pseudo-attributes, reading and rewriting
 * them through DomUtil, and serves it as a CSS style sheet link. getSheet builds the inner sheet
 * lazily, once the type pseudo-attribute is text/css, and parses it on creation. The inner sheet
 * class reads href, charset, media, title, type and alternate back from the enclosing instruction.
 */
package com.dallator.xml.core.model.dom;

import com.dallator.apache.xerces.dom.CoreDocumentImpl;
import com.dallator.apache.xerces.dom.NodeImpl;
import com.dallator.apache.xerces.dom.ProcessingInstructionImpl;
import com.dallator.util.dom.DomUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.stylesheets.LinkStyle;
import org.w3c.dom.stylesheets.StyleSheet;

/**
 * Style sheet processing instruction DOM object, providing a CSS style
 * sheet for pseudo attribute type="text/css"
 */
public class StyleSheetProcessingInstructionImpl 
              extends ProcessingInstructionImpl
              implements LinkStyle {

  private static final long SERIAL_VERSION = 3986004307701228754L;

  private ElementCSSStyleSheet linkedSheet;

  public StyleSheetProcessingInstructionImpl(Document ownerDocument,
                                             String target,
                                             String data) {
    super((CoreDocumentImpl)ownerDocument,target,data);
  }

  public String getPseudoAttribute(String pseudoAttribute) {
    return DomUtil.getPseudoAttribute(data,pseudoAttribute);
  }

  public void setPseudoAttribute(String pseudoAttribute, String value) {
    // The whole data string is replaced; nothing here reparses a sheet already built by getSheet.
    data = DomUtil.setPseudoAttribute(data,pseudoAttribute,value);
  }

  public boolean hasPseudoAttribute(String pseudoAttribute, String value, boolean ignoreCase) {
    return DomUtil.hasPseudoAttribute(data,pseudoAttribute,value,ignoreCase);
  }

  // LinkStyle

  public StyleSheet getSheet() {
    // The type match is case-sensitive, so type="TEXT/CSS" yields no sheet. While linkedSheet is
    // null the check reruns on each call, so a sheet appears once type becomes text/css; after
    // that the cached sheet is returned without rechecking.
    if (linkedSheet == null && hasPseudoAttribute("type","text/css",false)) {
      linkedSheet = new ProcessingInstructionCSSStyleSheet(this);
      linkedSheet.parseStyleSheet();
    }
    // Null when no sheet has been built and type is not text/css.
    return linkedSheet;
  }

  final class ProcessingInstructionCSSStyleSheet 
        extends LinkNodeCSSStyleSheet {

    private static final long SERIAL_VERSION = -212025589194766483L;

    ProcessingInstructionCSSStyleSheet(NodeImpl owner) {
      super(owner);
    }

    @Override
    protected boolean isTopLevel() {
      // only top level if the parent node is the Document node and this
      // node precedes the root element node
      Node owner = getOwnerNode();
      Document document = owner.getOwnerDocument();
      // Top level only when the instruction is a direct child of the document and comes before the
      // document element.
      return owner.getParentNode() == document
             && DomUtil.isBefore(owner,document.getDocumentElement());
    }

    @Override
    protected String getHrefText() {
      return getPseudoAttribute("href");
    }
  
    @Override
	protected String getCharsetText() {
	  return getPseudoAttribute("charset");
	}

    @Override
    protected String getMediaText() {
      return getPseudoAttribute("media");
    }

    @Override
    protected String getTitleText() {
      return getPseudoAttribute("title");
    }

    @Override
    protected String getTypeText() {
      return getPseudoAttribute("type");
    }

    @Override
    protected boolean isAlternate() {
      // Unlike the type check in getSheet, this match ignores case, so alternate="YES" counts.
      return hasPseudoAttribute("alternate","yes",true);
    }

  } 
}
