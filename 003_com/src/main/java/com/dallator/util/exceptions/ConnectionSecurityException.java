/*
 * IOException for a URL connection blocked by some preventer, with the reason kept separately;
 * further text can be appended later and is added to both the message and the deny reason.
 */
package com.dallator.util.exceptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ConnectionSecurityException extends IOException {

	private static final String SECURITY_MESSAGE = "URL connection prevented by %s. Reason: %s. Please refer to the manual on how to configure security settings.";

	private final String denyReason;
	private List<String> additionalMessages=null;

	public ConnectionSecurityException(String preventer, String denyReason) {
		super(String.format(SECURITY_MESSAGE, preventer, denyReason));
		this.denyReason = denyReason;
	}

	public String getMessage() {
		return super.getMessage()+getAppendedMessages();
	}


	/**
	 * Carries only the message text, not this exception as its cause.
	 */
	public RuntimeException asRuntimeException() {
		return new RuntimeException(getMessage());
	}

	public String getDenyReason() {
		return denyReason+getAppendedMessages();
	}

	public void appendMessage(String message) {
		if (additionalMessages == null) {
			additionalMessages = new ArrayList<>();
		}
		additionalMessages.add(message);
	}


	private String getAppendedMessages() {
		if (additionalMessages != null) {
			// Appending "a" and then "b" gives the suffix " a b"; with nothing appended the suffix
			// is empty.
			return " "+String.join(" ", additionalMessages);
		}
		return "";
	}

	private static final long serialVersionUID = -942213615261890462L;
}
