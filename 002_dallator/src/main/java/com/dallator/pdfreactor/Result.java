package com.dallator.pdfreactor;

import com.dallator.pdfreactor.contentobserver.Connection;
import com.dallator.pdfreactor.contentobserver.ExceedingContent;
import com.dallator.pdfreactor.contentobserver.MissingResource;

/**
 * This class contains the result of a conversion. Additionally, it may
 * contain additional reports regarding the conversion.
 */
public class Result {

	private final byte[] document;

	private final byte[][] documentArray;

	private final com.dallator.pdfreactor.Log log;

	private final int numberOfPages;

	private final int numberOfPagesLiteral;

	private final ExceedingContent[] exceedingContents;

	private final MissingResource[] missingResources;

	private final Connection[] connections;

	private final String conversionName;

	private final String javaScriptExports;

	/**
	 * Package-private: only code in this package builds results; the argument order differs from
	 * the field declaration order.
	 */
	Result(byte[] finalUpdatedContentStreams, byte[][] splitFiles, com.dallator.pdfreactor.Log surfacedLog,
			int numberOfPages, int numberOfPagesLiteral, ExceedingContent[] exceedingContents,
			Connection[] connections, String conversionName, String javaScriptExports,
			MissingResource[] missingResources) {

		// The single output document; splitFiles carries the per-part documents when the output is
		// split.
		this.document = finalUpdatedContentStreams;

		this.documentArray = splitFiles;

		this.log = surfacedLog;

		this.numberOfPages = numberOfPages;

		this.numberOfPagesLiteral = numberOfPagesLiteral;

		this.exceedingContents = exceedingContents;

		this.conversionName = conversionName;

		this.javaScriptExports = javaScriptExports;

		this.missingResources = missingResources;

		this.connections = connections;

	}

	/**
	 * Returns the result document.
	 * 
	 * @return The result document as a byte array.
	 */
	public byte[] getDocument() {

		return this.document;

	}

	/**
	 * Returns the two-dimensional result document array.
	 * 
	 * @return A 2-dimensional byte array. Every element of the first
	 *         dimension is a byte array containing an individual document or
	 *         document part.
	 */
	public byte[][] getDocumentArray() {

		return this.documentArray;

	}

	/**
	 * Returns the number of pages of the document.
	 * 
	 * @return the number of pages
	 */
	public int getNumberOfPages() {

		return this.numberOfPages;

	}
	
	/**
	 * Returns the literal number of pages of the document.
	 * 
	 * @return the literal number of pages
	 */
	public int getNumberOfPagesLiteral() {

		return this.numberOfPagesLiteral;

	}

	public com.dallator.pdfreactor.Log getLog() {

		return this.log;

	}

	public ExceedingContent[] getExceedingContents() {

		return this.exceedingContents;

	}

	public MissingResource[] getMissingResources() {

		return this.missingResources;

	}

	public Connection[] getConnections() {

		return this.connections;

	}
	
	public String getConversionName() {

		return this.conversionName;

	}
	
	public String getJavaScriptExports() {

		return this.javaScriptExports;

	}

}
