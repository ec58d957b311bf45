/*
 * Builds the plugin event and info objects, whose constructors are package-private, so code
 * outside this package can create them only through these methods. Each method forwards to a
 * constructor and fills in defaults where the caller passes fewer arguments.
 */
package com.dallator.pdfreactor.webservice.plugin.event;

import com.dallator.pdfreactor.webservice.callback.CallbackTask;
import com.dallator.pdfreactor.webservice.exceptions.WebserviceFault;
import com.dallator.pdfreactor.webservice.jaxb.ConversionMetadata;
import com.dallator.pdfreactor.webservice.statistics.StatisticsRecord;

import java.util.Date;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.HttpHeaders;

import org.apache.cxf.jaxrs.impl.HttpHeadersImpl;
import org.apache.cxf.message.Message;

public class EventFactory {

	public ConversionEvent createConversionEvent(StatisticsRecord statisticsRecord, String id) {
		return new ConversionEvent(statisticsRecord, id);
	}
	
	public CallbackEvent createCallbackEvent(String documentId, Object entity, WebserviceFault exception, CallbackTask task) {
		return new CallbackEvent(documentId, entity, exception,task);
	}
	
	public CleanupEvent createCleanupEvent(){
		return new CleanupEvent(); 
	}
	
	/**
	 * Date and metadata are null, and the page number is DOCUMENT (0), which marks the document
	 * itself.
	 */
	public DocumentInfo createDocumentInfo(String documentId) {
		return new DocumentInfo(documentId, null, DocumentInfo.DOCUMENT, null);
	}

	/**
	 * Date and metadata stay null, and pageNumber is stored unchecked, so passing 0 or -1 gives
	 * the same values as the DOCUMENT and CONVERSION_METADATA markers.
	 */
	public DocumentInfo createDocumentInfo(String documentId, int pageNumber) {
		return new DocumentInfo(documentId, null, pageNumber, null);
	}
	
	public DocumentInfo createDocumentInfo(String documentId, Date date, int pageNumber, ConversionMetadata conversionMetadata) {
		return new DocumentInfo(documentId, date, pageNumber, conversionMetadata);
	}

	/**
	 * Page number CONVERSION_METADATA (-1) addresses the document's metadata entry rather than the
	 * document.
	 */
	public DocumentInfo createDocumentInfoForMetadata(String documentId) {
		return new DocumentInfo(documentId, null, DocumentInfo.CONVERSION_METADATA, null);
	}

	public ResponseInfo createResponseInfo(int status, HttpHeaders requestHeaders, WebserviceFault exception, String documentId) {
		return new ResponseInfo(status, requestHeaders, exception, documentId);
	}
	
	/**
	 * Always reports status 200 with no fault, so the resulting info is never an error. The CXF
	 * message is wrapped in HttpHeadersImpl to expose its headers, and a null message yields null
	 * headers.
	 */
	public ResponseInfo createResponseInfo(Message outMessage, String documentId) {
		HttpHeaders requestHeaders = null;
		if (outMessage != null) {
			requestHeaders = new HttpHeadersImpl(outMessage);
		}
		return new ResponseInfo(200, requestHeaders, null, documentId);
	}

	public RequestInfo createRequestInfo(ContainerRequestContext request) {
		return new RequestInfo(request);
	}
	
	public StatisticsInfo createStatisticsInfo(StatisticsRecord statisticsRecord, boolean lastResort) {
		return new StatisticsInfo(statisticsRecord, lastResort);
	}
	
	/**
	 * Same as createStatisticsInfo(record, false).
	 */
	public StatisticsInfo createStatisticsEvent(StatisticsRecord statisticsRecord) {
		return new StatisticsInfo(statisticsRecord, false);
	}
	
	public ConnectionInfo createConnectionInfo(int connectTimeout, int readTimeout) {
		return new ConnectionInfo(connectTimeout, readTimeout);
	}
}
