/*
 * Gives the CSS code a document's validation mode, a per-class element query and its
 * CSSStyledDocumentExposer.
 */
package com.dallator.css.exposer;

import com.dallator.css.data.CssData;

import org.w3c.dom.Element;

public interface PSVIDocumentImplExtExposer {
    public CssData.CssDataMode getCssValidationMode();
    public Boolean hasClassCaseSensitiveExposerOnly(Element element, String className);
    public CSSStyledDocumentExposer getCSSStyledDocument();
}
