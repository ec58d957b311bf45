/*
 * Decides two rendering quirk flags for one document: whether an inline formatting context's line
 * height acts as a minimum, and whether class selectors match case-sensitively. Each getter
 * returns an explicit override when one is set, and otherwise a default derived from the
 * document's doctype. Both defaults are recomputed together by refreshFromDoctype, lazily, on the
 * first request or after the document's doctype object changes.
 */
package com.dallator.xml.core.model.dom.html.util;

import com.dallator.w3c.dom.html.HTMLDocument;

import java.lang.ref.WeakReference;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;

public final class Quirks {

    private final Document document;
    
    /**
     * Doctype last used to compute the defaults, held weakly so a replaced doctype node is not
     * kept alive.
     */
    private WeakReference<DocumentType> doctypeRef;
    
    /**
     * Null means "derive from doctype"; any non-null value wins over the doctype default.
     */
    private Boolean ifcLineHeightAsMinimum = null;
    private boolean ifcLineHeightDoctypeDefault = false;
    
    private Boolean caseSensitiveClassSelectors = null;
    private boolean caseSensitiveDoctypeDefault = false;

    public Quirks(Document document) {

        this.document = document;
    }

    /**
     * Passing null drops the override and returns to the doctype-derived default.
     */
    public void setIfcLineHeightAsMinimum(Boolean ifcLineHeight) {
        ifcLineHeightAsMinimum = ifcLineHeight;
    }

    public boolean getIfcLineHeightAsMinimum() {

        return (ifcLineHeightAsMinimum != null ? ifcLineHeightAsMinimum : resolveIfcLineHeightAsMinimum());
    }

    private boolean resolveIfcLineHeightAsMinimum() {

        refreshFromDoctype();

        return ifcLineHeightDoctypeDefault;
    }

    public void setCaseSensitiveClassSelectors(Boolean caseSensitiveClassSelectors) {
        this.caseSensitiveClassSelectors = caseSensitiveClassSelectors;
    }

    public boolean getCaseSensitiveClassSelectors() {

        return (caseSensitiveClassSelectors != null ? caseSensitiveClassSelectors : resolveCaseSensitiveClassSelectors());
    }

    private boolean resolveCaseSensitiveClassSelectors() {

        refreshFromDoctype();

        return caseSensitiveDoctypeDefault;
    }

    private void refreshFromDoctype() {

        // refresh quirks from document only if quirks are inferred from document and we didn't refresh before, or the doctype changed

        if (document != null && (doctypeRef == null || doctypeRef.get() != document.getDoctype())) {

            HtmlDoctype doctype = HtmlDoctype.from(document.getDoctype());
            // A document that is not an HTMLDocument always gets true, whatever its doctype.
            ifcLineHeightDoctypeDefault = (HtmlDoctype.isNonQuirksMode(doctype) || !(document instanceof HTMLDocument));
            caseSensitiveDoctypeDefault = HtmlDoctype.isCaseSensitiveClassSelectors(doctype);

            doctypeRef = new WeakReference<DocumentType>(document.getDoctype());
        }
    }

}
