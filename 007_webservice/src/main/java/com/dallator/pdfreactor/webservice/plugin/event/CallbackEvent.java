/*
 * Immutable snapshot of a callback's outcome: the document id, the entity sent, whether an error
 * occurred, and three settings read once from the CallbackTask, namely whether a body is enabled,
 * the content type and whether the content is binary.
 */
package com.dallator.pdfreactor.webservice.plugin.event;

import com.dallator.pdfreactor.webservice.callback.CallbackTask;
import com.dallator.pdfreactor.webservice.exceptions.WebserviceFault;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceData;

public class CallbackEvent {
	private final String errorId;
	private final boolean error;
	private final String documentId;
	private final Object entity;
	private final boolean providesData;
	private final WebserviceData.ContentType contentType;
	private final boolean streamed;

	/**
	 * error is true exactly when a fault is passed, and errorId is then the fault's getErrorId; on
	 * success errorId is null. task must not be null, since its getters are called
	 * unconditionally.
	 */
	CallbackEvent(String documentId, Object entity, WebserviceFault e, CallbackTask task) {
		this.error = e != null;
		this.documentId = documentId;
		this.entity = entity;
		this.providesData = task.isBodyEnabled();
		this.contentType = task.getContentType();
		this.streamed = task.isBinaryContent();
		if (e != null) {
			errorId = e.getErrorId();
		} else if (error) {
			errorId = "serviceError";
		} else {
			errorId = null;
		}
	}

	public String getErrorId() {
		return errorId;
	}
	
	public String getDocumentId() {
		return documentId;
	}

	public Object getEntity() {
		return entity;
	}

	public WebserviceData.ContentType getContentType() {
		return contentType;
	}

	public boolean isError() {
		return error;
	}

	public boolean providesData() {
		return providesData;
	}

	public boolean isStreamed() {
		return streamed;
	}

}
