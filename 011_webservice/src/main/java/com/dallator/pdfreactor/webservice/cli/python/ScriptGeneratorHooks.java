package com.dallator.pdfreactor.webservice.cli.python;

/**
 * The parts of a generated script client, one generated method or section per call. The
 * generator calls them in the order the client needs.
 */
public interface ScriptGeneratorHooks {

	void writeConvert();

	void writeConvertAsBinary();

	void writeConvertAsync();

	void writeGetProgress();

	void writeGetDocument();

	void writeGetDocumentAsBinary();

	void writeDeleteDocument();

	void writeGetVersion();

	void writeGetStatus();

	void writeGetProgressUrl();

	void writeGetDocumentUrl();

	void writeVersion();

	void writeExtras();

	void writeEnd();

	void writeFooter();
}
