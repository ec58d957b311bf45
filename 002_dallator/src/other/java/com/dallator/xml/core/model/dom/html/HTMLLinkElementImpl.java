/*
 * Backs an HTML link element whose properties are stored as DOM attributes. When the link points
 * to a CSS style sheet, it exposes that sheet through the LinkStyle interface. getSheet asks
 * isStylesheetLink and matchesRel whether the link qualifies, then builds a
 * LinkElementCSSStyleSheet once and caches it in the sheet field. That inner sheet reads href,
 * charset, media, title, type and the alternate flag from the enclosing element each time it asks,
 * so it sees the element's current attributes.
 */
package com.dallator.xml.core.model.dom.html;

import com.dallator.apache.xerces.dom.NodeImpl;
import com.dallator.css.parser.selectors.OneOfAttributeConditionImpl;
import com.dallator.xml.core.model.dom.ElementCSSStyleSheet;
import com.dallator.xml.core.model.dom.LinkNodeCSSStyleSheet;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;

import org.w3c.dom.html.HTMLLinkElement;
import org.w3c.dom.stylesheets.LinkStyle;
import org.w3c.dom.stylesheets.StyleSheet;

/**
 * HTMLLinkElement
 */
public class HTMLLinkElementImpl extends HTMLElementImpl implements HTMLLinkElement, LinkStyle {
  private static final long serialVersionUID = 874345520063418879L;

  /**
   * The <code>sheet</code> of a <code>HTMLLinkElementImpl</code> is a <code>StyleSheet</code>.
   */
  private ElementCSSStyleSheet sheet;

  /**
   * Creates the element.
   * 
   * @param document
   *          The document this element belongs to.
   * @param namespaceURI
   *          The element's NS URI.
   * @param qualifiedName
   *          The element's tag name.
   */
  public HTMLLinkElementImpl(HTMLDocumentImpl document, String namespaceURI, String qualifiedName) {
    super(document, namespaceURI, qualifiedName);
  }

  // -----------------------------------------------------
  // HTMLLinkElement implementation
  // -----------------------------------------------------
  public void setDisabled(boolean disabled) {
    setBooleanAttribute("disabled", disabled);
  }

  public boolean getDisabled() {
    return hasAttributeNode("disabled");
  }

  public void setCharset(String charset) {
    setAttribute("charset", charset);
  }

  public String getCharset() {
    return getAttribute("charset");
  }

  public void setHref(String href) {
    setAttribute("href", href);
  }

  public String getHref() {
    return getAttribute("href");
  }

  public void setHreflang(String hreflang) {
    setAttribute("hreflang", hreflang);
  }

  public String getHreflang() {
    return getAttribute("hreflang");
  }

  public void setMedia(String media) {
    setAttribute("media", media);
  }

  public String getMedia() {
    return getAttribute("media");
  }

  public void setRel(String rel) {
    setAttribute("rel", rel);
  }

  public String getRel() {
    return getAttribute("rel");
  }

  public void setRev(String rev) {
    setAttribute("rev", rev);
  }

  public String getRev() {
    return getAttribute("rev");
  }

  public void setTarget(String target) {
    setAttribute("target", target);
  }

  public String getTarget() {
    return getAttribute("target");
  }

  public void setType(String type) {
    setAttribute("type", type);
  }

  public String getType() {
    return getAttribute("type");
  }
  
  /**
   * The sheet is created and parsed on the first call that finds a style-sheet link, then reused;
   * once sheet is set, later calls never re-check the attributes. While the link does not qualify,
   * the method returns null and tests again on the next call.
   */
  public StyleSheet getSheet() {
    if (sheet == null && isStylesheetLink()) {
      sheet = new LinkElementCSSStyleSheet(this);
      sheet.parseStyleSheet();
    }
    return sheet;
  }
  
  /**
   * Example: type="TEXT/CSS" with rel matching "stylesheet" qualifies because the type test
   * ignores case. An absent type also qualifies, since getAttribute then gives the empty string.
   * type="text/xsl" does not.
   */
  private boolean isStylesheetLink() {
    final String type = getType();
    return (type.length() == 0 || type.equalsIgnoreCase("text/css"))
      && matchesRel("stylesheet");
  }

  /**
   * Requires the owner document to be a PSVIDocumentImplExt, since its CSS configuration is passed
   * to the one-of-attribute match along with this element and the rel value.
   */
  final boolean matchesRel(final String s) {
    return OneOfAttributeConditionImpl.matchOneOfAttribute(
      s, getRel(), this,
      ((PSVIDocumentImplExt)getOwnerDocument()).getCSSConfiguration());
  }


  final class LinkElementCSSStyleSheet extends LinkNodeCSSStyleSheet {
    LinkElementCSSStyleSheet(final NodeImpl node) {
      super(node);
    }

    @Override
    protected String getHref2() {
      return HTMLLinkElementImpl.this.getHref();
    }

    @Override
    protected String getCharset2() {
      return HTMLLinkElementImpl.this.getCharset();
    }

    @Override
    protected String getMedia2() {
      return HTMLLinkElementImpl.this.getMedia();
    }

    @Override
    protected String getTitle2() {
      // Title has no getter on this element, so it is read straight from the title attribute.
      return HTMLLinkElementImpl.this.getAttribute("title");
    }

    @Override
    protected String getType2() {
      return HTMLLinkElementImpl.this.getType();
    }

    @Override
    protected boolean isAlternate() {
      return HTMLLinkElementImpl.this.matchesRel("alternate");
    }
  }
}
