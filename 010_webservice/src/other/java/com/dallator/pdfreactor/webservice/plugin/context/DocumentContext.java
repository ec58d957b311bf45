/*
 * Holds the id, creation date and page number that identify one stored document. A negative page
 * number is stored as zero, and the two-argument constructor uses page zero.
 */
package com.dallator.pdfreactor.webservice.plugin.context;

import java.util.Date;

public class DocumentContext {
	private final String id;
	private final Date date;
	private final int pageNumber;

	DocumentContext(String id, Date date, int pageNumber) {
		this.id = id;
		this.date = date;
		if (pageNumber < 0) {
			this.pageNumber = 0;
		} else {
			this.pageNumber = pageNumber;
		}
	}

	public DocumentContext(String id, Date date) {
		this(id, date, 0);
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
}
