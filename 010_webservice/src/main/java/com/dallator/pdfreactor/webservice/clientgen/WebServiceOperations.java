package com.dallator.pdfreactor.webservice.clientgen;

/**
 * Each method appends one part of a generated client binding to the script being built; the
 * callers decide the order in which these parts appear.
 */
public interface WebServiceOperations {
	void convert2();

	void convertAsBinary2();

	void convertAsync2();
	
	void getProgress2();

	void getDocument2();

	void getDocumentAsBinary2();
	
	void deleteDocument2();
	
	void getVersion2();
	
	void getStatus2();
	
	void getProgressUrl2();
	
	void getDocumentUrl2();
	
	void appendVersionConstant();
	
	void writeHelpers();
	
	void writeTrailer();
}
