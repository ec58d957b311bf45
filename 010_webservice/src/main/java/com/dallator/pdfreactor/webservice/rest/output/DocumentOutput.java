/*
 * Streams a stored conversion result by its id when the response is written. The page number
 * decides between the whole document and one entry of a page-document array.
 */
package com.dallator.pdfreactor.webservice.rest.output;

import com.dallator.pdfreactor.webservice.ConversionManager;

import java.io.IOException;
import java.io.OutputStream;

import javax.ws.rs.WebApplicationException;

/**
 * Sends a binary document represented by its id. Documents can be single or arrays of page documents.
 */
public class DocumentOutput extends ConversionOutput {
    private final String documentId;
    /**
     * Zero, which the two-argument constructor sets, means the whole document. Values above zero
     * select an entry of the array.
     */
    private final int pageNumber;

    public DocumentOutput(ConversionManager conversionManager, String documentId, int pageNumber) {
        super(conversionManager);
        this.documentId = documentId;
        this.pageNumber = pageNumber;
    }

    public DocumentOutput(ConversionManager conversionManager, String documentId) {
        this(conversionManager, documentId, 0);
    }

    @Override
    public void write(OutputStream outputStream) throws IOException, WebApplicationException {
        // Zero and negative numbers both take the whole-document branch.
        if (pageNumber > 0) {
            conversionManager.getDocumentArrayAsBinary(documentId, pageNumber, outputStream);
        } else {
            conversionManager.getDocumentAsBinary(documentId, outputStream);
        }
    }
}
