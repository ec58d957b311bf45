package com.dallator.edf.style;

import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.dom.CSSStyleSheetListImpl;
import com.dallator.util.dom.DomUtil;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.stylesheets.LinkStyle;
import org.w3c.dom.stylesheets.StyleSheet;

/**
 * Writes a style sheet into the document's first embedded style element, creating one in head when
 * none exists.
 */
public class EmbeddedStyleApplier extends StyleApplierBase {
    /** The Constant STYLE_TAG */
    private static final String STYLE_TAG = "style";

    private CSSStyleSheetImpl styleSheet = null;
    private CSSStyleSheetListImpl styleSheetList = null;

    private PSVIDocumentImplExt document = null;

    /**
     * Instantiates a new embedded style applier.
     */
    public EmbeddedStyleApplier() {
        super();
        styleSheet = null;
        styleSheetList = null;
        document = null;
    }

    /**
     * Instantiates a new embedded style applier.
     * 
     * @param sheet
     *            the sheet
     * @param document
     *            the document
     */
    public EmbeddedStyleApplier(
            CSSStyleSheetImpl sheet,
            PSVIDocumentImplExt document) {
        super();
        styleSheet = sheet;
        this.document = document;
    }

    /**
     * @see com.dallator.edf.style.StyleApplierBase#apply()
     */
    @Override
    public void apply() {
        // A sheet list set through setStyleSheetList takes precedence; it is collapsed into one
        // sheet on every call, using the current mode.
        if (styleSheetList != null) {
            styleSheet = combineSheets(styleSheetList);
        }
        // An empty or missing sheet leaves the document untouched, so no empty style element is
        // ever created.
        if ((styleSheet != null) && (styleSheet.getCssRules().getLength() > 0)) {
            CSSStyleSheetListImpl list = (CSSStyleSheetListImpl) document
                    .getEmbeddedStyleSheets();
            CSSStyleSheetImpl targetSheet = null;
            // Assumes document is set; a null document here throws before any sheet is written.
            if (list.getChildCount() > 0) {
                targetSheet = findStyleElementSheet(list);
            }
            if (targetSheet == null) {
                // createStyleSheet returns null when the document has no head element, and then
                // nothing is written.
                CSSStyleSheetImpl newSheet = createStyleSheet();
                if (newSheet != null) {
                    newSheet.setCssText(styleSheet.getCssText());
                }
            } else {
                // The existing embedded sheet is the base and the applied sheet the overlay, so
                // the mode decides how clashing selectors resolve.
                StyleSheetMerger merger = new StyleSheetMerger(targetSheet,
                        styleSheet);
                merger.setMode(mode);
                CSSStyleSheetImpl result = merger.merge();
                if (result != null) {
                    // The merge works on a copy; the result is written back as text because the
                    // target sheet stays owned by its style element.
                    targetSheet.setCssText(result.getCssText());
                }
            }
        }
    }

    /**
     * Find style element sheet.
     * 
     * @param list
     *            the list
     * 
     * @return the CSS style sheet impl
     */
    private CSSStyleSheetImpl findStyleElementSheet(CSSStyleSheetListImpl list) {
        // Returns the first sheet in list order whose owner node is named "style"; sheets from
        // other owners, such as link elements, are skipped.
        CSSStyleSheetImpl result = null;
        if ((list != null) && (list.getLength() >= 0)) {
            for (int i = 0; i < list.getLength(); i++) {
                CSSStyleSheetImpl sheet = (CSSStyleSheetImpl) list.getItem(i);
                Node n = sheet.getOwnerNode();
                if ((n != null) && (n.getNodeName().equals(STYLE_TAG))) {
                    result = sheet;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Creates the style sheet.
     * 
     * @return the CSS style sheet impl
     */
    private CSSStyleSheetImpl createStyleSheet() {
        // Searches the document element for a head element and appends a new style element as its
        // last child.
        CSSStyleSheetImpl result = null;
        Node headNode = DomUtil.findElementByName(getDocument().getDocumentElement(),
                "head", true);
        if (headNode != null) {
            Element el = getDocument().createElement(STYLE_TAG);
            headNode.appendChild(el);
            // Relies on the created element implementing LinkStyle; a sheet that is not a
            // CSSStyleSheetImpl yields null.
            StyleSheet styleSheet = ((LinkStyle) el).getSheet();
            if (styleSheet instanceof CSSStyleSheetImpl) {
                result = (CSSStyleSheetImpl) styleSheet;
            }
        }
        return result;
    }

    /**
     * Gets the style sheet.
     * 
     * @return the style sheet
     */
    public CSSStyleSheetImpl getStyleSheet() {
        return styleSheet;
    }

    /**
     * Gets the document.
     * 
     * @return the document
     */
    public PSVIDocumentImplExt getDocument() {
        return document;
    }

    /**
     * Sets the style sheet.
     * 
     * @param styleSheet
     *            the new style sheet
     */
    public void setStyleSheet(CSSStyleSheetImpl styleSheet) {
        // A sheet and a sheet list are mutually exclusive; setting one clears the other.
        this.styleSheet = styleSheet;
        styleSheetList = null;
    }

    /**
     * Sets the style sheet list.
     * 
     * @param styleSheetList
     *            the new style sheet list
     */
    public void setStyleSheetList(CSSStyleSheetListImpl styleSheetList) {
        this.styleSheetList = styleSheetList;
        styleSheet = null;
    }

    /**
     * Sets the document.
     * 
     * @param document
     *            the new document
     */
    public void setDocument(PSVIDocumentImplExt document) {
        this.document = document;
    }
}
