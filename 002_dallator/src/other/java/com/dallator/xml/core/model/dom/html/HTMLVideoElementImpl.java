package com.dallator.xml.core.model.dom.html;

import com.dallator.dom.html.HTMLVideoElement;

public class HTMLVideoElementImpl extends HTMLMediaElementImpl implements HTMLVideoElement {

  public HTMLVideoElementImpl(HTMLDocumentImpl doc, String namespaceURI, String name) {
    super(doc, namespaceURI, name);
  }

  /**
   * Stored through setIntAttribute, so getWidth reads back the same number.
   */
  public void setWidth(int width) {
    setIntAttribute("width", width);
  }

  public int getWidth() {
    // Strict parsing over the whole int range, so only a non-numeric value throws SYNTAX_ERR; a
    // missing or blank attribute yields 0.
    return Utils.parseIntAttribute(getAttribute("width"), Integer.MIN_VALUE, Integer.MAX_VALUE, 0, true);
  }

  public void setHeight(int height) {
    setIntAttribute("height", height);
  }

  public int getHeight() {
    return Utils.parseIntAttribute(getAttribute("height"), Integer.MIN_VALUE, Integer.MAX_VALUE, 0, true);
  }

  /**
   * Mirrors the width attribute, so an element without one reports 0.
   */
  public int getVideoWidth() {
    // the intrinsic video size is not known, so the width attribute is reported
    return getWidth();
  }

  public int getVideoHeight() {
    // the intrinsic video size is not known, so the height attribute is reported
    return getHeight();
  }

  public void setPoster(String poster) {
    setAttribute("poster", poster);
  }

  public String getPoster() {
    return getAttribute("poster");
  }

}
