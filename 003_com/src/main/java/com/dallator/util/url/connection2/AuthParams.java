/*
 * Mutable holder of authentication settings: username, realm, host, scheme name and whether to
 * authenticate preemptively. Each setter returns the same instance, so calls can be chained after
 * construction.
 */
package com.dallator.util.url.connection2;

public class AuthParams {
	
	private String username;
	private String realm;
	private String host;
	/**
	 * A plain string, unlike HostCredentials, which uses the AuthScheme enum.
	 */
	private String scheme;
	private boolean preemptive;

	public AuthParams(String username, String realm, String host, String scheme, boolean preemptive) {
		this.username = username;
		this.realm = realm;
		this.host = host;
		this.scheme = scheme;
		this.preemptive = preemptive;
	}

	public String getUsername() {
		return username;
	}

	public AuthParams setUsername(String username) {
		this.username = username;
		return this;
	}

	public String getRealm() {
		return realm;
	}

	public AuthParams setRealm(String realm) {
		this.realm = realm;
		return this;
	}

	public String getHost() {
		return host;
	}

	public AuthParams setHost(String host) {
		this.host = host;
		return this;
	}

	public String getScheme() {
		return scheme;
	}

	public AuthParams setScheme(String scheme) {
		this.scheme = scheme;
		return this;
	}

	public boolean isPreemptive() {
		return preemptive;
	}

	public AuthParams setPreemptive(boolean preemptive) {
		this.preemptive = preemptive;
		return this;
	}
	
}
