/*
 * Vets each redirect target against a security manager before the default redirect logic runs.
 * isRedirected resolves the Location target, checks it against the request URI, reports it to an
 * optional listener, and then leaves the decision to the superclass. A refused target surfaces as
 * RedirectSecurityException, a ProtocolException whose unwrap returns the security exception.
 */
package com.dallator.util.url.client;

import com.dallator.security.UrlConnectionSecurityManager;
import com.dallator.util.exceptions.ConnectionSecurityException;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.hc.client5.http.impl.DefaultRedirectStrategy;
import org.apache.hc.core5.http.HttpException;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.HttpResponse;
import org.apache.hc.core5.http.ProtocolException;
import org.apache.hc.core5.http.protocol.HttpContext;

public class SecureRedirectStrategy extends DefaultRedirectStrategy {
	
	/**
	 * Queried on every isRedirected call, so each redirect is vetted by whatever manager the
	 * supplier returns at that moment.
	 */
	private final Supplier<UrlConnectionSecurityManager> securityManagerSupplier;
	/**
	 * May be null; when set, it receives each target that passed vetting.
	 */
	private final Consumer<URI> redirectListener;

	public SecureRedirectStrategy(Supplier<UrlConnectionSecurityManager> securityManagerSupplier, Consumer<URI> redirectListener) {
		this.securityManagerSupplier = securityManagerSupplier;
		this.redirectListener = redirectListener;
	}

	@Override
	public boolean isRedirected(HttpRequest request, HttpResponse response, HttpContext context) throws ProtocolException {
		try {
			// A URISyntaxException here skips vetting and the listener and goes straight to the
			// superclass.
			URI originalUri = request.getUri();
			URI redirectTarget = null;
			try {
				redirectTarget = getLocationURI(request, response, context);
				securityManagerSupplier.get().vetUrl(redirectTarget.toURL(), originalUri);
				
				if (redirectListener != null) {
					redirectListener.accept(redirectTarget);
				}
			}
			catch (ConnectionSecurityException e) {
				//Wrapped so that the caller can unwrap it later
				throw new RedirectSecurityException(e, redirectTarget);
			}
			catch (MalformedURLException | HttpException e) {
				//Ignored; super decides about the redirect
			}
		}
		catch (URISyntaxException e) {
			//Let super deal with it
		}
		
		return super.isRedirected(request, response, context);
	}
	
	/**
	 * Extends ProtocolException so it can pass through the throws clause of isRedirected.
	 */
	public class RedirectSecurityException extends ProtocolException {
		private static final long serialVersionUID = 2563639199377529685L;
		
		private ConnectionSecurityException cause;

		public RedirectSecurityException(ConnectionSecurityException cause, URI redirectTarget) {
			// Changes the caller's exception in place, so the unwrapped exception's message names
			// the target.
			cause.appendMessage("Offending redirect target URL: " + redirectTarget);
			this.cause = cause;
		}
		
		public ConnectionSecurityException unwrap() {
			return cause;
		}
	}

}
