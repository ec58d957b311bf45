/*
 * Builds the context objects that the webservice hands to its plugins, and is the only way to
 * create them from outside this package because their constructors are package-private. Document
 * contexts carry a document id, an optional date, a page number that also selects the kind of
 * entry, and optional conversion metadata. Response contexts carry an HTTP status, request
 * headers, an optional fault and a document id. Statistics contexts take their data from a
 * statistics record.
 */
package com.dallator.pdfreactor.webservice.plugin.context;

import com.dallator.pdfreactor.webservice.exceptions.WebserviceFault;
import com.dallator.pdfreactor.webservice.jaxb.ConversionMetadata;
import com.dallator.pdfreactor.webservice.statistics.StatisticsRecord;

import java.util.Date;

import javax.ws.rs.core.HttpHeaders;

import org.apache.cxf.jaxrs.impl.HttpHeadersImpl;
import org.apache.cxf.message.Message;

public class ContextFactory {

    /**
     * No date is set, so a storage plugin has to find the entry by its name. The page number 0
     * (DOCUMENT) marks the whole document.
     */
    public DocumentContext createDocumentContext(String id) {
        return new DocumentContext(id, null, DocumentContext.DOCUMENT, null);
    }

    public DocumentContext createDocumentContext(String id, int pageNumber) {
        return new DocumentContext(id, null, pageNumber, null);
    }

    public DocumentContext createDocumentContext(String id, Date date, int pageNumber, ConversionMetadata conversionMetadata) {
        return new DocumentContext(id, date, pageNumber, conversionMetadata);
    }

    /**
     * The page number -1 (CONVERSION_METADATA) makes storage use the metadata entry instead of a
     * page entry.
     */
    public DocumentContext createDocumentContextForMetadata(String id) {
        return new DocumentContext(id, null, DocumentContext.CONVERSION_METADATA, null);
    }

    public ResponseContext createResponseContext(int status, HttpHeaders requestHeaders, WebserviceFault webserviceFault, String documentId) {
        return new ResponseContext(status, requestHeaders, webserviceFault, documentId);
    }

    /**
     * Always a success response: status 200 and no fault. Request headers are read from the CXF
     * message when one is given, and stay null otherwise.
     */
    public ResponseContext createResponseContext(Message message, String documentId) {
        HttpHeadersImpl headers = null;
        if (message != null) {
            headers = new HttpHeadersImpl(message);
        }
        return new ResponseContext(200, headers, null, documentId);
    }

    public StatisticsContext createStatisticsContext(StatisticsRecord statisticsRecord) {
        return new StatisticsContext(statisticsRecord);
    }
}
