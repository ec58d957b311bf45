/*
 * Carries the metadata of one conversion as a JAXB bean bound through its getters and setters:
 * page counts, log, exceeding contents, two flags, a timestamp and error details. toPartialResult
 * builds a WebserviceResult from part of these values.
 */
package com.dallator.pdfreactor.webservice.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = ConversionMetadata.ELEMENT_NAME)
@XmlType(name = ConversionMetadata.CLASS_NAME)
@XmlAccessorType(XmlAccessType.PROPERTY)
public class ConversionMetadata {

	public static final String CLASS_NAME = "ConversionMetadata";
	public static final String ELEMENT_NAME = "conversionMetadata";

	private WebserviceLog log;
	private int numberOfPages;
	private int numberOfPagesLiteral;
	private WebserviceExceedingContent[] exceedingContents;
	private boolean keepDocument;
	private boolean multiImage;

	private long timestamp;
	private String errorId;
	private String error;

	/**
	 * Default constructor
	 */
	public ConversionMetadata() {
	}

	public WebserviceLog getLog() {
		return log;
	}

	public void setLog(WebserviceLog log) {
		this.log = log;
	}

	public int getNumberOfPages() {
		return numberOfPages;
	}

	public void setNumberOfPages(int numberOfPages) {
		this.numberOfPages = numberOfPages;
	}

	public int getNumberOfPagesLiteral() {
		return numberOfPagesLiteral;
	}

	public void setNumberOfPagesLiteral(int numberOfPagesLiteral) {
		this.numberOfPagesLiteral = numberOfPagesLiteral;
	}

	public WebserviceExceedingContent[] getExceedingContents() {
		return exceedingContents;
	}

	public void setExceedingContents(WebserviceExceedingContent[] exceedingContents) {
		this.exceedingContents = exceedingContents;
	}

	public boolean isKeepDocument() {
		return keepDocument;
	}

	public void setKeepDocument(boolean keepDocument) {
		this.keepDocument = keepDocument;
	}

	public boolean isMultiImage() {
		return multiImage;
	}

	public void setMultiImage(boolean multiImage) {
		this.multiImage = multiImage;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getErrorId() {
		return errorId;
	}

	public void setErrorId(String errorId) {
		this.errorId = errorId;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public WebserviceResult toPartialResult() {
		// Copies the page counts, error, log and exceeding contents; keepDocument, multiImage,
		// timestamp and errorId are left out. The log and the array references from the getters
		// are passed straight to the result's setters.
		WebserviceResult result = new WebserviceResult();
		result.setNumberOfPages(getNumberOfPages());
		result.setNumberOfPagesLiteral(getNumberOfPagesLiteral());
		result.setError(getError());
		result.setLog(getLog());
		result.setExceedingContents(getExceedingContents());
		return result;
	}
}
