package com.dallator.pdfreactor.webservice.util;

import com.dallator.pdfreactor.events.DefaultHandler;

/**
 * Default log handler of the Web Service, writing to the standard error stream.
 * 
 */
public class WebServiceLogHandler extends DefaultHandler {

    public WebServiceLogHandler() {
	    // Log output goes to standard error, labelled "Web Service".
	    super(System.err, "Web Service");
    }
}
