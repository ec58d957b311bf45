/*
 * Builds the description text for a bookmark anchor node. It reaches the reference toolkit through
 * the hosting view's editor kit, reads the anchor's bookmark id, and assembles a styled label of
 * the word Bookmark followed by the quoted name. If the view, its editor kit or the id is missing
 * or empty, it returns null.
 */
package com.dallator.edf.references;

import com.dallator.editor.XMLEditorKit;
import com.dallator.editor.XMLDocumentView;
import com.dallator.edf.description.AnchorTextProvider;
import com.dallator.edf.description.ChangeDescriptionBuilder;
import com.dallator.util.Strings;

import org.w3c.dom.Node;

/**
 * Provides the description text for bookmark anchors.
 */
public class BookmarkAnchorTextProvider extends AnchorTextProvider {

    /**
     * @param xmlDocumentView The hosting document view.
     */
    public BookmarkAnchorTextProvider(XMLDocumentView xmlDocumentView) {
        super(xmlDocumentView);
    }

    @Override
    protected String getAnchorText(Node anchorNode) {

        XMLDocumentView xmlDocumentView = this.getComponentHost();
        if (xmlDocumentView != null) {
            final XMLEditorKit editorKit = xmlDocumentView.getEditorKit();
            if (editorKit != null) {
                ReferenceToolkit referenceToolkit = editorKit.getReferenceToolkit();
                String bookmarkName = referenceToolkit.findBookmarkAnchorIdValue(anchorNode);
                // An anchor without a bookmark id gets no description at all, not a label with
                // empty quotes.
                if (Strings.isNotEmpty(bookmarkName)) {
                    ChangeDescriptionBuilder changeDescriptionBuilder = new ChangeDescriptionBuilder();
                    changeDescriptionBuilder.appendStyled("b", "Bookmark");
                    changeDescriptionBuilder.appendStyled("", " ");
                    changeDescriptionBuilder.appendStyled("c", "\"");

                    // The name goes in as plain text between the styled opening quote and a plain
                    // closing quote.
                    changeDescriptionBuilder.appendText(bookmarkName);
                    changeDescriptionBuilder.appendText("\"");
                    return changeDescriptionBuilder.build();
                }
            }
        }

        return null;
    }
}
