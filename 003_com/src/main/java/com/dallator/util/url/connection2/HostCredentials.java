/*
 * Mutable credential entry for one host, port, realm, domain and scheme, with chaining setters.
 * ConfiguredCredentialsProvider turns each entry that has a non-empty password into an AuthScope
 * and UsernamePasswordCredentials pair, so these fields decide which requests get the credentials.
 */
package com.dallator.util.url.connection2;

public class HostCredentials {
	
	private String username;
	/**
	 * A null or empty value means ConfiguredCredentialsProvider skips the entry.
	 */
	private String password;
	private String host;
	private String realm;
	/**
	 * Passed unchanged into AuthScope, where a negative port matches any port.
	 */
	private int port;
	private String domain;
	/**
	 * ConfiguredCredentialsProvider calls getScheme on this, so set it even for entries that match
	 * every scheme, using ANY.
	 */
	private AuthScheme scheme;

	public HostCredentials(String username, String password, String host, String realm, int port, String domain, AuthScheme scheme) {
		this.username = username;
		this.password = password;
		this.host = host;
		this.realm = realm;
		this.port = port;
		this.domain = domain;
		this.scheme = scheme;
	}
	
	public String getUsername() {
		return username;
	}

	public HostCredentials setUsername(String username) {
		this.username = username;
		return this;
	}

	public String getPassword() {
		return password;
	}

	public HostCredentials setPassword(String password) {
		this.password = password;
		return this;
	}

	public String getHost() {
		return host;
	}

	public HostCredentials setHost(String host) {
		this.host = host;
		return this;
	}

	public String getRealm() {
		return realm;
	}

	public HostCredentials setRealm(String realm) {
		this.realm = realm;
		return this;
	}

	public int getPort() {
		return port;
	}

	public HostCredentials setPort(int port) {
		this.port = port;
		return this;
	}

	public String getDomain() {
		return domain;
	}

	public HostCredentials setDomain(String domain) {
		this.domain = domain;
		return this;
	}

	public AuthScheme getScheme() {
		return scheme;
	}

	public HostCredentials setScheme(AuthScheme scheme) {
		this.scheme = scheme;
		return this;
	}
	
}
