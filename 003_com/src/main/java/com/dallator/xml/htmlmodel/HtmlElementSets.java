/*
 * Answers two name checks against fixed sets of HTML element names, which each instance builds in
 * its constructor. isXmlNameValid is true only for names in the first set, the elements that take
 * no content or end tag, such as br and img. isHtmlNameValid is true only for names in the second
 * set of other known elements. The two sets do not overlap, so br passes the first check but fails
 * the second. Both lookups lowercase the argument, so BR and br give the same answer, and a null
 * name throws NullPointerException.
 */
package com.dallator.xml.htmlmodel;

import java.util.HashSet;

import com.dallator.xml.core.model.dom.markup.NameValidator;

final class HtmlElementSets implements NameValidator {

  /**
   * Elements without content or end tag; only isXmlNameValid reads this set.
   */
  private final HashSet<String> voidElements = new HashSet<String>();
  /**
   * Elements that take content; only isHtmlNameValid reads this set.
   */
  private final HashSet<String> knownElements = new HashSet<String>();

  /**
   * Constructor method
   */
  public HtmlElementSets() {
    super();
    // Every name added here and below must be lowercase, or the lowercasing lookups will never
    // find it.
    this.voidElements.add("area");
    this.voidElements.add("base");
    this.voidElements.add("basefont");
    this.voidElements.add("br");
    this.voidElements.add("col");
    this.voidElements.add("frame");
    this.voidElements.add("hr");
    this.voidElements.add("img");
    this.voidElements.add("input");
    this.voidElements.add("isindex");
    this.voidElements.add("link");
    this.voidElements.add("meta");
    this.voidElements.add("param");

    this.knownElements.add("a");
    this.knownElements.add("abbr");
    this.knownElements.add("acronym");
    this.knownElements.add("address");
    this.knownElements.add("applet");
    this.knownElements.add("b");
    this.knownElements.add("bdo");
    this.knownElements.add("big");
    this.knownElements.add("blockquote");
    this.knownElements.add("body");
    this.knownElements.add("button");
    this.knownElements.add("caption");
    this.knownElements.add("center");
    this.knownElements.add("cite");
    this.knownElements.add("code");
    this.knownElements.add("colgroup");
    this.knownElements.add("dd");
    this.knownElements.add("del");
    this.knownElements.add("dfn");
    this.knownElements.add("dir");
    this.knownElements.add("div");
    this.knownElements.add("dl");
    this.knownElements.add("dt");
    this.knownElements.add("em");
    this.knownElements.add("fieldset");
    this.knownElements.add("font");
    this.knownElements.add("form");
    this.knownElements.add("frameset");
    this.knownElements.add("h1");
    this.knownElements.add("h2");
    this.knownElements.add("h3");
    this.knownElements.add("h4");
    this.knownElements.add("h5");
    this.knownElements.add("h6");
    this.knownElements.add("head");
    this.knownElements.add("html");
    this.knownElements.add("i");
    this.knownElements.add("iframe");
    this.knownElements.add("ins");
    this.knownElements.add("kbd");
    this.knownElements.add("label");
    this.knownElements.add("legend");
    this.knownElements.add("li");
    this.knownElements.add("map");
    this.knownElements.add("menu");
    this.knownElements.add("noframes");
    this.knownElements.add("noscript");
    this.knownElements.add("object");
    this.knownElements.add("ol");
    this.knownElements.add("optgroup");
    this.knownElements.add("option");
    this.knownElements.add("p");
    this.knownElements.add("pre");
    this.knownElements.add("q");
    this.knownElements.add("s");
    this.knownElements.add("samp");
    this.knownElements.add("script");
    this.knownElements.add("select");
    this.knownElements.add("small");
    this.knownElements.add("span");
    this.knownElements.add("strike");
    this.knownElements.add("strong");
    this.knownElements.add("style");
    this.knownElements.add("sub");
    this.knownElements.add("sup");
    this.knownElements.add("table");
    this.knownElements.add("tbody");
    this.knownElements.add("td");
    this.knownElements.add("textarea");
    this.knownElements.add("tfoot");
    this.knownElements.add("th");
    this.knownElements.add("thead");
    this.knownElements.add("title");
    this.knownElements.add("tr");
    this.knownElements.add("tt");
    this.knownElements.add("u");
    this.knownElements.add("ul");
    this.knownElements.add("var");
  }
  
  /**
   * @see com.dallator.xml.core.model.dom.markup.NameValidator#isXmlNameValid(java.lang.String)
   */
  @Override
  public boolean isXmlNameValid( final String name ) {
    // Example: isXmlNameValid("Img") looks up img and returns true, while isXmlNameValid("div")
    // returns false.
    return this.voidElements.contains(name.toLowerCase());
  }

  /**
   * @see com.dallator.xml.core.model.dom.markup.NameValidator#isHtmlNameValid(java.lang.String)
   */
  @Override
  public boolean isHtmlNameValid( final String name ) {
    // Example: isHtmlNameValid("TABLE") returns true, while isHtmlNameValid("hr") returns false
    // because hr is held only in voidElements.
    return this.knownElements.contains(name.toLowerCase());
  }
}
