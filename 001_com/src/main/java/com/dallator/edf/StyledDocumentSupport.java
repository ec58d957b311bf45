package com.dallator.edf;

import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.style.StyleResolver;
import com.dallator.xml.sourceloader.XHTMLToolkit;
import com.dallator.xml.sourceloader.XMLContainer;

/**
 * The editor's styled document is the view's style engine, a {@link StyleResolver}. Its sheet lists stand in
 * the cascade's order: user agent ({@code getAuthorSheets}), user, the document's own sheets
 * ({@code getDocumentSheets}), user important ({@code getAgentSheets}).
 */
public final class StyledDocumentSupport {

    private StyledDocumentSupport() {
    }

    /**
     * Creates a styled document bound to the given document.
     */
    public static StyleResolver create(PSVIDocumentImplExt document) {
        StyleResolver styledDocument = new StyleResolver();
        styledDocument.attach(document);
        return styledDocument;
    }

    /**
     * Gives the target a copy of the source's application properties, its media and default language, the XHTML
     * styles of the target container and, if asked, the source's sheets ahead of its own in each list.
     */
    public static void shareStyledDocumentProperties(StyleResolver target, StyleResolver source,
            XMLContainer targetContainer, boolean shareStylesheets) {
        target.setProperties(source.copyProperties());
        target.setMediaAcceptor(source.getMediaAcceptor());
        target.setLanguage(source.getLanguage());
        XHTMLToolkit.addXHTMLStylesToStyledDocument(target, targetContainer, null);
        if (shareStylesheets) {
            target.getAuthorSheets().insert(source.getAuthorSheets(), 0);
            target.getUserSheets().insert(source.getUserSheets(), 0);
            target.getAgentSheets().insert(source.getAgentSheets(), 0);
            target.getDocumentSheets().insert(source.getDocumentSheets(), 0);
        }
    }
}
