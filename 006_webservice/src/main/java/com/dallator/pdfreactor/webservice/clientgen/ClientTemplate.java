/*
 * Declares the steps that a client-library generator implements: one write method per web service
 * operation it emits, plus the URL helpers, version constant, trailer and epilogue.
 */
package com.dallator.pdfreactor.webservice.clientgen;

public interface ClientTemplate {

	public void writeConvert();

	public void writeConvertAsBinary();

	public void writeConvertAsync();

	public void writeGetProgress();

	public void writeGetDocument();

	public void writeGetDocumentAsBinary();

	public void writeDeleteDocument();

	public void writeGetVersion();

	public void writeGetStatus();

	public void writeGetProgressUrl();

	public void writeGetDocumentUrl();

	public void writeVersion();

	public void writeTrailer();

	public void writeEpilogue();

}
