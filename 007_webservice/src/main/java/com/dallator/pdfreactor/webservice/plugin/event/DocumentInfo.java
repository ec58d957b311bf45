/*
 * Immutable key for storage operations: a document id, an optional date and conversion metadata,
 * and a page number that selects what is addressed.
 */
package com.dallator.pdfreactor.webservice.plugin.event;

import com.dallator.pdfreactor.webservice.jaxb.ConversionMetadata;

import java.util.Date;

public class DocumentInfo {
	
	/**
	 * Page number 0 is used for the document itself and -1 for its conversion metadata;
	 * EventFactory's shorter methods pass these values.
	 */
	public static final int DOCUMENT = 0;
	public static final int CONVERSION_METADATA = -1;

	private final String id;
	private final Date date;
	private final int pageNumber;
	private final ConversionMetadata conversionMetadata;
	
	DocumentInfo(String id, Date date, int pageNumber, ConversionMetadata conversionMetadata) {
		this.id = id;
		this.date = date;
		this.conversionMetadata = conversionMetadata;
		this.pageNumber = pageNumber;
		
	}
	
	public String getId() {
		return id;
	}
	
	public Date getDate() {
		return date;
	}
	
	public int getPageNumber() {
		return pageNumber;
	}
	
	public ConversionMetadata getConversionMetadata() {
		return conversionMetadata;
	}

}
