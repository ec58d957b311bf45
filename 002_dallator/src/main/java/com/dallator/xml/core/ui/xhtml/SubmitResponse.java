/*
 * Holds the reply stream of a submission; the no-argument form leaves the source null, as after a
 * failed request.
 */
package com.dallator.xml.core.ui.xhtml;

import org.xml.sax.InputSource;

public class SubmitResponse {

	private InputSource source = null;
	
	public SubmitResponse() {
	}

	public SubmitResponse(InputSource s) {
		source = s;
	}
	
	public InputSource getSource() {
		return source;
	}
}
