/*
 * Models a link element whose attributes are read and written as plain strings, with href resolved
 * against the base URI when read. For a style sheet link, getSheet builds one
 * LinkElementCSSStyleSheet and caches it. That inner class reads href, charset, media, title and
 * type back from the enclosing element, so the sheet sees the element's current attribute values
 * whenever it asks for them. Whether a sheet is built, and whether it starts disabled, both depend
 * on matchesRel, which tests the rel attribute using the owner document's CSS configuration.
 */
package com.dallator.xml.core.model.dom.html;

import com.dallator.apache.xerces.dom.NodeImpl;
import com.dallator.css.parser.selectors.OneOfAttributeConditionImpl;
import com.dallator.security.SecurityContext;
import com.dallator.util.url.UrlUtils;
import com.dallator.w3c.dom.html.HTMLLinkElement;
import com.dallator.w3c.dom.stylesheets.LinkStyle;
import com.dallator.w3c.dom.stylesheets.StyleSheet;
import com.dallator.xml.core.javascript.html.HTMLLinkElement2;
import com.dallator.xml.core.model.dom.ElementCSSStyleSheet;
import com.dallator.xml.core.model.dom.LinkNodeCSSStyleSheet;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;

public class HTMLLinkElementImpl extends HTMLElementImpl
  implements HTMLLinkElement, LinkStyle, HTMLLinkElement2 {

  private static final long serialVersionUID24 = 874345520063418879L;

  /* Loaded lazily if a style sheet is needed. */
  private ElementCSSStyleSheet sheet;

  public HTMLLinkElementImpl(HTMLDocumentImpl ownerDocument, String namespaceURI, String qualifiedName) {
    super(ownerDocument, namespaceURI, qualifiedName);
  }

  @Override
  public void setDisabled(boolean disabled) {
    setBooleanAttribute("disabled", disabled);
  }

  @Override
  public boolean getDisabled() {
    return hasNamedAttribute("disabled");
  }

  @Override
  public void setCharset(String charset) {
    setAttribute("charset", charset);
  }

  @Override
  public String getCharset() {
    return getAttribute("charset");
  }

  @Override
  public void setHref(String href) {
    setAttribute("href", href);
  }

  @Override
  public String getHref() {
    String href = getAttribute("href");
    // If the base URI and the href cannot form a URL, any exception is swallowed and the raw
    // attribute value is returned unchanged.
    try {
      href = SecurityContext.inert().newURL(getBaseURI(), href).toExternalForm();
      href = UrlUtils.fixSingleSlashFileUrl(href);
    }
    catch (Exception e) {
      // Do nothing
    }
    return href;
  }

  @Override
  public void setHreflang(String hreflang) {
    setAttribute("hreflang", hreflang);
  }

  @Override
  public String getHreflang() {
    return getAttribute("hreflang");
  }

  @Override
  public void setMedia(String media) {
    setAttribute("media", media);
  }

  @Override
  public String getMedia() {
    return getAttribute("media");
  }

  @Override
  public void setRel(String rel) {
    setAttribute("rel", rel);
  }

  @Override
  public String getRel() {
    return getAttribute("rel");
  }

  @Override
  public void setRev(String rev) {
    setAttribute("rev", rev);
  }

  @Override
  public String getRev() {
    return getAttribute("rev");
  }

  @Override
  public void setTarget(String target) {
    setAttribute("target", target);
  }

  @Override
  public String getTarget() {
    return getAttribute("target");
  }

  @Override
  public void setType(String type) {
    setAttribute("type", type);
  }

  @Override
  public String getType() {
    return getAttribute("type");
  }

  // from LinkStyle:

  @Override
  public StyleSheet getSheet() {
    // The sheet is built and parsed on the first call for a style sheet link. A link that is not a
    // style sheet link gets null and is checked again on every call.
    if ((sheet == null) && isStyleSheetLink()) {
      sheet = new LinkElementCSSStyleSheet(this);
      sheet.parseStyleSheet();
    }
    return sheet;
  }

  /*
   * These methods extend the basic DOM
   */

  private boolean isStyleSheetLink() {
    String type = getType();

    // An empty type counts as CSS, so rel="stylesheet" with no type yields a sheet, while
    // type="text/plain" yields none whatever rel holds.
    return (type.length() == 0 || type.equalsIgnoreCase("text/css"))
        && matchesRel("stylesheet");
  }

  final boolean matchesRel(String rel) {
    // The cast requires the owner document to be a PSVIDocumentImplExt; any other owner document
    // makes this throw ClassCastException. Rel is matched as a one-of attribute condition, so
    // rel="alternate stylesheet" matches both "alternate" and "stylesheet".
    return OneOfAttributeConditionImpl.matchOneOfAttribute(getRel(), rel, this,
        ((PSVIDocumentImplExt)getOwnerDocument()).getCSSConfiguration());
  }

  /*
   * Auxiliary "callback" class
   */

  final class LinkElementCSSStyleSheet extends LinkNodeCSSStyleSheet {

    LinkElementCSSStyleSheet(NodeImpl element) {
      super(element);
      // Media and title are handed to the sheet from the element's attributes while the sheet is
      // being constructed.
      setMedia(getMediaQuery());
      setTitle(getSourceTitle());
    }

    @Override
    protected String getHrefSpec() {
      return HTMLLinkElementImpl.this.getHref();
    }

    @Override
    protected String getEncodingName() {
      return HTMLLinkElementImpl.this.getCharset();
    }

    @Override
    protected String getMediaQuery() {
      return HTMLLinkElementImpl.this.getMedia();
    }

    @Override
    protected String getSourceTitle() {
      return HTMLLinkElementImpl.this.getAttribute("title");
    }

    @Override
    protected String getRequiredType() {
      return HTMLLinkElementImpl.this.getType();
    }

    @Override
    protected boolean isInitiallyDisabled() {
      // An "alternate stylesheet" link therefore yields a sheet that starts disabled, while a
      // plain "stylesheet" link yields one that does not.
      return HTMLLinkElementImpl.this.matchesRel("alternate");
    }
  }

}
