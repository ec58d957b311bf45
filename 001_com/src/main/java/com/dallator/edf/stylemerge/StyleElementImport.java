package com.dallator.edf.stylemerge;

import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.dom.CSSStyleSheetListImpl;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import com.dallator.w3c.dom.stylesheets.LinkStyle;
import com.dallator.w3c.dom.stylesheets.StyleSheet;

/**
 * This Class provides functionality for applying {@link CSSStyleSheetImpl}-Information from an external stylesheet to a
 * document into its style element.<br>
 * One or more external stylesheets can be applied to the document element's style element. If the style element
 * does not exist the new stylesheet(s) will be added to a new style element created in the document's head element.
 *
 * @see StyleSheetMerge
 * @see StyleInlineImport
 */
public class StyleElementImport extends StyleImporter {
    private static final String STYLE_ELEMENT_NAME = "style";
    private CSSStyleSheetImpl externalStyleSheet = null;
    private CSSStyleSheetListImpl externalStyleSheetList = null;

    private PSVIDocumentImplExt destinationDocument = null;

    public StyleElementImport() {
        externalStyleSheet = null;
        externalStyleSheetList = null;
        destinationDocument = null;
    }

    public StyleElementImport(CSSStyleSheetImpl externalStyleSheet, PSVIDocumentImplExt destinationDocument) {
        this.externalStyleSheet = externalStyleSheet;
        this.destinationDocument = destinationDocument;
    }


    public void performImport() {

        // check if list of external stylesheets exist
        if (externalStyleSheetList != null) {
            // A set list replaces any single sheet with the merge result, which is null for method
            // 0 or below.
            externalStyleSheet = mergeStyleSheetList(externalStyleSheetList);
        }

        // An empty external sheet leaves the document unchanged.
        if (externalStyleSheet != null && externalStyleSheet.getCssRules().getLength() > 0) {

            // get any existing embedded stylesheets
            CSSStyleSheetListImpl embeddedStyleSheets = (CSSStyleSheetListImpl) destinationDocument.getEmbeddedStyleSheets();

            // get any existing style-element stylesheet
            CSSStyleSheetImpl destinationStyleSheet = null;
            // Only the first sheet owned by a style element is used as the merge target.
            if (embeddedStyleSheets.getChildCount() > 0) {
                destinationStyleSheet = findStyleElementSheet(embeddedStyleSheets);
            }

            if (destinationStyleSheet == null) {
                // create stylesheet and set the css text
                CSSStyleSheetImpl impl = createHeadStyleSheet();
                if (impl != null) {
                    impl.setCssText(externalStyleSheet.getCssText());
                }
            } else {
                // merge external stylesheet with the existing style-element stylesheet
                StyleSheetMerge merge = new StyleSheetMerge(destinationStyleSheet, externalStyleSheet);
                merge.setMethod(method);

                CSSStyleSheetImpl merged = merge.performMerge();
                if (merged != null) {
                    // The result is written back as text, because performMerge builds a separate
                    // sheet.
                    destinationStyleSheet.setCssText(merged.getCssText());
                }

            }
        }
    }


    private CSSStyleSheetImpl findStyleElementSheet(CSSStyleSheetListImpl sheetList) {
        CSSStyleSheetImpl sheet = null;
        // The length check is always true once the list is non-null; only the null test has an
        // effect.
        if (sheetList != null && sheetList.getLength() >= 0) {
            for (int i = 0; i < sheetList.getLength(); i++) {
                CSSStyleSheetImpl item = (CSSStyleSheetImpl) sheetList.getItem(i);
                Node owner = item.getOwnerNode();
                if (owner != null) {
                    // Matches the node name exactly, so prefixed or differently cased names are
                    // not found.
                    if (owner.getNodeName().equals(STYLE_ELEMENT_NAME)) {
                        sheet = item;
                        break;
                    }
                }
            }
        }
        return sheet;
    }

    private CSSStyleSheetImpl createHeadStyleSheet() {
        CSSStyleSheetImpl newSheet = null;

        // The final true argument is passed to getChildByName to find head; its effect is not
        // visible in this code.
        Node head = DOMToolkit.getChildByName(getDestinationDocument().getDocumentElement(), "head", true);
        if (head != null) {
            // create new style element
            Element element = getDestinationDocument().createElement(STYLE_ELEMENT_NAME);
            head.appendChild(element);
            // get created stylesheet from element
            StyleSheet sheet = ((LinkStyle) element).getSheet();
            if (sheet instanceof CSSStyleSheetImpl) {
                newSheet = (CSSStyleSheetImpl) sheet;
            }
        }
        return newSheet;
    }


    public CSSStyleSheetImpl getExternalStyleSheet() {
        return externalStyleSheet;
    }

    public PSVIDocumentImplExt getDestinationDocument() {
        return destinationDocument;
    }


    public void setExternalStyleSheet(CSSStyleSheetImpl externalStyleSheet) {
        this.externalStyleSheet = externalStyleSheet;
        this.externalStyleSheetList = null;
    }

    public void setExternalStyleSheets(CSSStyleSheetListImpl externalStyleSheetSet) {
        this.externalStyleSheetList = externalStyleSheetSet;
        this.externalStyleSheet = null;
    }

    public void setDestinationDocument(PSVIDocumentImplExt destinationDocument) {
        this.destinationDocument = destinationDocument;
    }
}
