/*
 * A DefaultHandler preset with System.err and the label "Web Service".
 */
package com.dallator.pdfreactor.webservice.support;

import com.dallator.pdfreactor.events.DefaultHandler;

public class WebServiceLogHandler extends DefaultHandler {
	public WebServiceLogHandler() {
		super(System.err, "Web Service");
	}
}
