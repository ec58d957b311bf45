/*
 * Paste action that, for a PSVI extended document, runs a fresh TagAliasMap's tag replacement over
 * the document element; other document types pass through untouched.
 */
package com.dallator.editor;

import com.dallator.edf.clipboard.Action2;
import com.dallator.edf.clipboard.ImportRequest;
import com.dallator.edf.clipboard.PasteContext;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;

import org.w3c.dom.Document;

public class PsviDocumentHandler implements Action2 {

    public PsviDocumentHandler() {
    }

    @Override
    public boolean execute(ImportRequest request, PasteContext context) {
        Document document = context.getDocument();
        if (document instanceof PSVIDocumentImplExt) {
            new TagAliasMap().replaceTags(((PSVIDocumentImplExt) document).getDocumentElement());
        }
        // Always returns false, the same result EmptyElementFiller.execute gives.
        return false;
    }
}
