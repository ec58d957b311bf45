/*
 * Holds the output of an ImportFlavor run: which flavor and data flavor matched, the raw transfer
 * data, and the document, style resolver and ranges derived from it. The result owns the document
 * and everything built on it. Replacing the document or calling release detaches the ranges,
 * resets the style resolver and empties the old document, in that order.
 */
package com.dallator.edf.transfer;

import com.dallator.edf.StyledDocumentSupport;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.style.StyleResolver;

import java.awt.datatransfer.DataFlavor;

import org.w3c.dom.Document;
import org.w3c.dom.ranges.Range;

/**
 * Holds the results from importing something. The result can contain
 * a document and/or set of ranges. Before using either one they should
 * be validated in order to ensure data integrity.
 *
 */
public class ImportResult {
    private ImportFlavor importFlavor;
    private DataFlavor dataFlavor;
    private Object transferData;

    private Document document;
    private StyleResolver styledDocument;
    private BoundaryContainer[] ranges;

    public ImportResult() {
    }

    public ImportResult(ImportFlavor importFlavor) {
        this.importFlavor = importFlavor;
    }

    public void setImportFlavor(ImportFlavor importFlavor) {
        this.importFlavor = importFlavor;
    }

    public ImportFlavor getImportFlavor() {
        return importFlavor;
    }

    public void setDataFlavor(DataFlavor flavor) {
        this.dataFlavor = flavor;
    }

    public DataFlavor getDataFlavor() {
        return dataFlavor;
    }

    public void setTransferData(Object transferData) {
        this.transferData = transferData;
    }

    public Object getTransferData() {
        return transferData;
    }

    /**
     * Sets the document, releasing the ranges, styled document and
     * previous document first.
     *
     * @param document
     */
    public void setDocument(Document document) {
        // The identity check keeps a repeated call with the same document from emptying the
        // document being set.
        if (document != this.document) {
            detachRanges();
            clearStyledDocument();
            clearDocument();
            this.document = document;
        }
    }

    private final void clearDocument() {
        if (document != null) {
            // Empties the old document's tree in place, so any other holder of that document also
            // sees it emptied.
            DOMToolkit.removeAllDescendants(document);
            document = null;
        }
    }

    public Document getDocument() {
        return document;
    }

    /**
     * Returns the styled document, creating it lazily for PSVI documents.
     *
     * @return
     */
    public StyleResolver getStyledDocument() {
        // Created only for PSVIDocumentImplExt documents and cached. There is no setter, so for
        // any other document this returns null.
        if ((styledDocument == null) && (document instanceof PSVIDocumentImplExt)) {
            styledDocument = StyledDocumentSupport.create((PSVIDocumentImplExt) document);
        }
        return styledDocument;
    }

    final void clearStyledDocument() {
        if (styledDocument != null) {
            styledDocument.reset();
            styledDocument = null;
        }
    }

    /**
     * The previous array is not detached here, unlike in setDocument.
     */
    public void setRanges(BoundaryContainer[] ranges) {
        this.ranges = ranges;
    }

    private final void detachRanges() {
        if (ranges != null) {
            int count = ranges.length;
            for (int n = 0; n < count; n++) {
                Range range = ranges[n];
                if (range != null) {
                    range.detach();
                    // Clearing each slot makes a second detach pass skip ranges already detached.
                    ranges[n] = null;
                }
            }
        }
    }

    public BoundaryContainer[] getRanges() {
        return ranges;
    }

    /**
     * After release every getter returns null, except getStyledDocument, which also returns null
     * because the document is gone.
     */
    public void release() {
        importFlavor = null;
        dataFlavor = null;
        transferData = null;

        detachRanges();
        clearStyledDocument();
        clearDocument();
    }


}
