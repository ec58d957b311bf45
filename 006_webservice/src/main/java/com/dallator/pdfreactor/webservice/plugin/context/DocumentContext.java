/*
 * Immutable key that tells a storage plugin which stored entry is meant. The id names the
 * conversion, the page number selects the entry, and the optional date places it in time. The date
 * object is stored and returned as given.
 */
package com.dallator.pdfreactor.webservice.plugin.context;

import com.dallator.pdfreactor.webservice.jaxb.ConversionMetadata;

import java.util.Date;

public class DocumentContext {
    /**
     * Page number 0 stands for the whole document and -1 for its conversion metadata. Other values
     * are plain page numbers.
     */
    public static final int DOCUMENT = 0;
    public static final int CONVERSION_METADATA = -1;
    private final String id;
    private final Date date;
    private final int pageNumber;
    private final ConversionMetadata conversionMetadata;

    DocumentContext(String id, Date date, int pageNumber, ConversionMetadata conversionMetadata) {
        this.id = id;
        this.date = date; // NOSONAR
        this.conversionMetadata = conversionMetadata;
        this.pageNumber = pageNumber; // NOSONAR
    }

    public String getId() {
        return id;
    }

    public Date getDate() {
        return date; // NOSONAR
    }

    public int getPageNumber() {
        return pageNumber; // NOSONAR
    }

    public ConversionMetadata getConversionMetadata() {
        return conversionMetadata; // NOSONAR
    }
}
