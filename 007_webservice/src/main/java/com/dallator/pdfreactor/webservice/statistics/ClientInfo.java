package com.dallator.pdfreactor.webservice.statistics;

/**
 * The client side of a conversion request, as the statistics record it and the plugins read it.
 */
public class ClientInfo {

	private String requestUri;

	private String remoteAddress;

	private String userAgent;

	private String roUserAgent;

	private String service;

	public String getRequestUri() {
		return requestUri;
	}

	public void setRequestUri(String requestUri) {
		this.requestUri = requestUri;
	}

	public String getRemoteAddress() {
		return remoteAddress;
	}

	public void setRemoteAddress(String remoteAddress) {
		this.remoteAddress = remoteAddress;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public String getRoUserAgent() {
		return roUserAgent;
	}

	public void setRoUserAgent(String roUserAgent) {
		this.roUserAgent = roUserAgent;
	}

	public String getService() {
		return service;
	}

	public void setService(String service) {
		this.service = service;
	}
}
