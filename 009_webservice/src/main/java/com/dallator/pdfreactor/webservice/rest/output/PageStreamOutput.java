/*
 * Streams either a whole converted document or a single page of it, and reports the size of what
 * it streams.
 */
package com.dallator.pdfreactor.webservice.rest.output;

import com.dallator.pdfreactor.webservice.ConversionManager;

import java.io.IOException;
import java.io.OutputStream;

import javax.ws.rs.WebApplicationException;

/**
 * Streams one page of a conversion result.
 */
public class PageStreamOutput extends ConversionOutput implements SizedEntity {

    private final String documentId;

    private final int page;

    public PageStreamOutput(ConversionManager conversionManager, String documentId, int page) {
        super(conversionManager);
        this.documentId = documentId;
        this.page = page;
    }

    public PageStreamOutput(ConversionManager conversionManager, String documentId) {
        this(conversionManager, documentId, 0);
    }

    @Override
    public long getEntitySize() {
        // Result indexes are zero-based here: page 3 asks for index 2, while page 0 (whole
        // document) and page 1 both ask for index 0.
        return conversionManager.getResultSize(documentId, page > 0 ? page - 1 : 0);
    }

    @Override
    public void write(final OutputStream output) throws IOException, WebApplicationException {
        // A page of 0 or less writes the whole document instead of one page.
        if (page > 0) {
            conversionManager.writePage(documentId, page, output);
        } else {
            conversionManager.writeDocument(documentId, output);
        }
    }

}
