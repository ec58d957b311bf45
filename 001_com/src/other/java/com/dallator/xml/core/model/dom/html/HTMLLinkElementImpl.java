/*
 * Link element that exposes its attributes as HTMLLinkElement properties and, as a LinkStyle,
 * supplies a CSS style sheet when the link qualifies. getSheet checks the type and rel attributes,
 * then creates a LinkElementCSSStyleSheetImpl and has it parse. That inner sheet reads href,
 * charset, media, title, type and the alternate flag back from this element through its overridden
 * hooks. The created sheet is kept in a field and returned on later calls.
 */
package com.dallator.xml.core.model.dom.html;

import com.dallator.apache.xerces.dom.NodeImpl;
import com.dallator.css.parser.selectors.OneOfAttributeConditionImpl;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.dom.StyleSheetProcessingInstructionImpl;

import org.w3c.dom.html.HTMLLinkElement;
import org.w3c.dom.stylesheets.LinkStyle;
import org.w3c.dom.stylesheets.StyleSheet;

public class HTMLLinkElementImpl
        extends HTMLElementImpl
        implements HTMLLinkElement, LinkStyle {

    // ----------------------------------------------------------------------
    // Fields

    @SuppressWarnings("hiding")
    private static final long serialVersionUID = 874345520063418879L;

    /**
     * Stays null until getSheet first sees a CSS stylesheet link. After that the same object is
     * returned and no code here clears it, so later changes to href, rel or type do not produce a
     * new sheet.
     */
    private StyleSheetProcessingInstructionImpl.ExternalCSSStyleSheet styleSheet = null;

    // #end fields --------------------------------------------------------------

    // ----------------------------------------------------------------------
    // HTMLLinkElement implementation

    // ==========================================================
    // disabled

    public boolean getDisabled() {
        return getBooleanAttribute("disabled");
    }

    public void setDisabled(boolean disabled) {
        setBooleanAttribute("disabled", disabled);
    }

    // #end disabled ------------------------------------------------------------

    // ==========================================================
    // charset

    public String getCharset() {
        return getAttribute("charset");
    }

    public void setCharset(String charset) {
        setAttribute("charset", charset);
    }

    // #end charset -------------------------------------------------------------

    // ==========================================================
    // href

    public String getHref() {
        return getAttribute("href");
    }

    public void setHref(String href) {
        setAttribute("href", href);
    }

    // #end href ----------------------------------------------------------------

    // ==========================================================
    // hreflang

    public String getHreflang() {
        return getAttribute("hreflang");
    }

    public void setHreflang(String hreflang) {
        setAttribute("hreflang", hreflang);
    }

    // #end hreflang ------------------------------------------------------------

    // ==========================================================
    // media

    public String getMedia() {
        return getAttribute("media");
    }

    public void setMedia(String media) {
        setAttribute("media", media);
    }

    // #end media ---------------------------------------------------------------

    // ==========================================================
    // rel

    public String getRel() {
        return getAttribute("rel");
    }

    public void setRel(String rel) {
        setAttribute("rel", rel);
    }

    // #end rel -----------------------------------------------------------------

    // ==========================================================
    // rev

    public String getRev() {
        return getAttribute("rev");
    }

    public void setRev(String rev) {
        setAttribute("rev", rev);
    }

    // #end rev -----------------------------------------------------------------

    // ==========================================================
    // target

    public String getTarget() {
        return getAttribute("target");
    }

    public void setTarget(String target) {
        setAttribute("target", target);
    }

    // #end target --------------------------------------------------------------

    // ==========================================================
    // type

    public String getType() {
        return getAttribute("type");
    }

    public void setType(String type) {
        setAttribute("type", type);
    }

    // #end type ----------------------------------------------------------------

    // #end HTMLLinkElement implementation --------------------------------------

    // ----------------------------------------------------------------------
    // Constructor

    public HTMLLinkElementImpl(HTMLDocumentImpl doc, String namespaceURI, String qualifiedName) {
        super(doc, namespaceURI, qualifiedName);
    }

    // #end constructor ---------------------------------------------------------

    // ----------------------------------------------------------------------

    final boolean hasRel(String rel) {
        // Hands the test to the CSS selector matcher for one-of attribute conditions, together
        // with the rel attribute, this element and the owner document's CSS configuration. The
        // owner document must be a PSVIDocumentImplExt, or the cast throws ClassCastException.
        return OneOfAttributeConditionImpl.matchOneOfAttribute(rel,
                                   getRel(),
                                   this,
                                   ((PSVIDocumentImplExt) getOwnerDocument()).getCSSConfiguration());
    }

    /**
     * An empty type counts as CSS, and the comparison ignores case, so type="TEXT/CSS" qualifies
     * while type="text/xsl" fails whatever rel holds. The type check runs first, so for non-CSS
     * types hasRel and its document cast are skipped.
     */
    private final boolean isCssStylesheet() {
        final String type = getType();
        return (type.length() == 0 || type.equalsIgnoreCase("text/css")) && hasRel("stylesheet");
    }

    public StyleSheet getSheet() {
        // Creation and parsing happen only on the first qualifying call. When the link does not
        // qualify, null is returned and the check runs again on the next call, so a link whose
        // attributes change so that it qualifies later can still get a sheet.
        if (styleSheet == null && isCssStylesheet()) {
            styleSheet = new LinkElementCSSStyleSheetImpl();
            styleSheet.parseStyleSheet();
        }
        return styleSheet;
    }

    // ----------------------------------------------------------------------
    // Inner classes

    /**
     * CSS style sheet referenced by a LINK element.
     */
    final class LinkElementCSSStyleSheetImpl
            extends StyleSheetProcessingInstructionImpl.LinkNodeCSSStyleSheetImpl {

        /**
         * These hooks let the base sheet class draw its source data from the enclosing link
         * element, calling its live getters each time the base asks.
         */
        @Override
        protected NodeImpl getReferenceNode() {
            return HTMLLinkElementImpl.this;
        }

        @Override
        protected String getHrefFromNode() {
            return HTMLLinkElementImpl.this.getHref();
        }

        @Override
        protected String getEncodingFromNode() {
            // The charset attribute serves as the sheet's encoding.
            return HTMLLinkElementImpl.this.getCharset();
        }

        @Override
        protected String getMediaFromNode() {
            return HTMLLinkElementImpl.this.getMedia();
        }

        @Override
        protected String getTitleFromNode() {
            return HTMLLinkElementImpl.this.getAttribute("title");
        }

        @Override
        protected String getTypeFromNode() {
            return HTMLLinkElementImpl.this.getType();
        }

        @Override
        protected boolean getAlternateFromNode() {
            // Uses the same rel test as isCssStylesheet, asking for alternate instead of
            // stylesheet.
            return hasRel("alternate");
        }
    }

    // #end inner classes -------------------------------------------------------
}
