/*
 * Hands the security manager and managed HTTP handler to the inherited URL handler, passing null
 * and false between them.
 */
package com.dallator.pdfreactor.net.handler;

import com.dallator.security.UrlConnectionSecurityManager;
import com.dallator.util.url.DefaultURLHandler;

public class PdfUrlHandler extends DefaultURLHandler {

	public PdfUrlHandler(UrlConnectionSecurityManager securityManager, ManagedUrlHandler httpSession) {
		super(securityManager, null, false, httpSession);
	}
}
