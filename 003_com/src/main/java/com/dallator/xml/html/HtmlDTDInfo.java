/*
 * Supplies HTML end-tag rules to the DOM serializer through DTDInfo. One set names the elements
 * whose end tag is forbidden, and another names those whose end tag is required. Both sets are
 * filled once in the constructor and only read afterwards, which lets DocumentSerializer share a
 * single instance across all serializations. Lookups lowercase the tag name first, so matching
 * ignores case. A tag that is in neither set gets false from both queries.
 */
package com.dallator.xml.html;

import com.dallator.xml.core.model.dom.save.DTDInfo;

import java.util.HashSet;

final class HtmlDTDInfo implements DTDInfo
{

    // MEMBERS
    private final HashSet<String> voidTags = new HashSet<String>();
    /**
     * As filled below, this set shares no name with voidTags, so no tag is reported as both
     * forbidden and required.
     */
    private final HashSet<String> requiredEndTags = new HashSet<String>();

    // CONSTRUCTORS
    public HtmlDTDInfo()
    {

        // These are the void elements, 13 names such as br, img and meta; isEndTagForbidden
        // returns true for them.
        voidTags.add("area");
        voidTags.add("base");
        voidTags.add("basefont");
        voidTags.add("br");
        voidTags.add("col");
        voidTags.add("frame");
        voidTags.add("hr");
        voidTags.add("img");
        voidTags.add("input");
        voidTags.add("isindex");
        voidTags.add("link");
        voidTags.add("meta");
        voidTags.add("param");

        // Names are stored in lowercase so the lowercased lookups below can match them.
        requiredEndTags.add("a");
        requiredEndTags.add("abbr");
        requiredEndTags.add("acronym");
        requiredEndTags.add("address");
        requiredEndTags.add("applet");
        requiredEndTags.add("b");
        requiredEndTags.add("bdo");
        requiredEndTags.add("big");
        requiredEndTags.add("blockquote");
        requiredEndTags.add("body");
        requiredEndTags.add("button");
        requiredEndTags.add("caption");
        requiredEndTags.add("center");
        requiredEndTags.add("cite");
        requiredEndTags.add("code");
        requiredEndTags.add("colgroup");
        requiredEndTags.add("dd");
        requiredEndTags.add("del");
        requiredEndTags.add("dfn");
        requiredEndTags.add("dir");
        requiredEndTags.add("div");
        requiredEndTags.add("dl");
        requiredEndTags.add("dt");
        requiredEndTags.add("em");
        requiredEndTags.add("fieldset");
        requiredEndTags.add("font");
        requiredEndTags.add("form");
        requiredEndTags.add("frameset");
        requiredEndTags.add("h1");
        requiredEndTags.add("h2");
        requiredEndTags.add("h3");
        requiredEndTags.add("h4");
        requiredEndTags.add("h5");
        requiredEndTags.add("h6");
        requiredEndTags.add("head");
        requiredEndTags.add("html");
        requiredEndTags.add("i");
        requiredEndTags.add("iframe");
        requiredEndTags.add("ins");
        requiredEndTags.add("kbd");
        requiredEndTags.add("label");
        requiredEndTags.add("legend");
        requiredEndTags.add("li");
        requiredEndTags.add("map");
        requiredEndTags.add("menu");
        requiredEndTags.add("noframes");
        requiredEndTags.add("noscript");
        requiredEndTags.add("object");
        requiredEndTags.add("ol");
        requiredEndTags.add("optgroup");
        requiredEndTags.add("option");
        requiredEndTags.add("p");
        requiredEndTags.add("pre");
        requiredEndTags.add("q");
        requiredEndTags.add("s");
        requiredEndTags.add("samp");
        requiredEndTags.add("script");
        requiredEndTags.add("select");
        requiredEndTags.add("small");
        requiredEndTags.add("span");
        requiredEndTags.add("strike");
        requiredEndTags.add("strong");
        requiredEndTags.add("style");
        requiredEndTags.add("sub");
        requiredEndTags.add("sup");
        requiredEndTags.add("table");
        requiredEndTags.add("tbody");
        requiredEndTags.add("td");
        requiredEndTags.add("textarea");
        requiredEndTags.add("tfoot");
        requiredEndTags.add("th");
        requiredEndTags.add("thead");
        requiredEndTags.add("title");
        requiredEndTags.add("tr");
        requiredEndTags.add("tt");
        requiredEndTags.add("u");
        requiredEndTags.add("ul");
        requiredEndTags.add("var");

    }

    // METHODS
    public boolean isEndTagForbidden(String tagName)
    {
        // Example: "BR" is lowered to "br" and found, giving true. A null name throws
        // NullPointerException from toLowerCase.
        return voidTags.contains(tagName.toLowerCase());
    }

    public boolean isEndTagRequired(String tagName)
    {
        // Example: "Div" becomes "div" and returns true, while "br" returns false because it is
        // only in voidTags.
        return requiredEndTags.contains(tagName.toLowerCase());
    }

}
