/*
 * Declares the hooks a client binding generator implements: one per service operation, plus the
 * version constant, helpers and trailer. Each generator shown implements every hook by appending
 * code.
 */
package com.dallator.pdfreactor.webservice.clientgen;

public interface WebServiceOperations {
	void convert();

	void convertAsBinary();

	void convertAsync();
	
	void getProgress();

	void getDocument();

	void getDocumentAsBinary();
	
	void deleteDocument();
	
	void getVersion();
	
	void getStatus();
	
	void getProgressUrl();
	
	void getDocumentUrl();
	
	void appendVersionConstant();
	
	void writeHelpers();
	
	void writeTrailer();
}
