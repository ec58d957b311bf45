/*
 * Authentication schemes, each holding its scheme name.
 */
package com.dallator.util.url.connection2;

public enum AuthScheme {
	
	/**
	 * The null name becomes an AuthScope that matches any scheme.
	 */
	ANY(null),
	BASIC("Basic"),
	DIGEST("Digest"),
	NTLM("NTLM"),
	SPNEGO("Negotiate"),
	KERBEROS("Kerberos");
	
	private final String scheme;
	
	private AuthScheme(String scheme) {
		this.scheme = scheme;
	}
	
	public String getScheme() {
		return scheme;
	}

}
