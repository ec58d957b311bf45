/*
 * Mutable, fluent container for the security, network and HTTP cache settings of a UserAgent. Any
 * of the three may be null; UserAgent treats null cache settings as caching disabled.
 */
package com.dallator.pdfreactor.useragent;

import com.dallator.pdfreactor.Configuration;

public class UserAgentConfiguration {

	private Configuration.SecuritySettings securitySettings;
	private Configuration.NetworkSettings networkSettings;
	private HttpCacheSettings httpCacheSettings;

	public UserAgentConfiguration() {
		super();
	}

	/**
	 * This is a shallow copy: the new instance shares the same settings objects, so a change made
	 * through either configuration shows in both. UserAgent uses ConfigurationMerger instead when
	 * it needs an independent copy.
	 */
	public UserAgentConfiguration(UserAgentConfiguration configuration) {
		this.networkSettings = configuration.getNetworkSettings();
		this.securitySettings = configuration.getSecuritySettings();
		this.httpCacheSettings = configuration.getHttpCacheSettings();
	}

	public UserAgentConfiguration setSecuritySettings(Configuration.SecuritySettings securitySettings) {
		this.securitySettings = securitySettings;
		return this;
	}

	public Configuration.SecuritySettings getSecuritySettings() {
		return securitySettings;
	}

	public UserAgentConfiguration setNetworkSettings(Configuration.NetworkSettings networkSettings) {
		this.networkSettings = networkSettings;
		return this;
	}

	public Configuration.NetworkSettings getNetworkSettings() {
		return networkSettings;
	}

	public UserAgentConfiguration setHttpCacheSettings(HttpCacheSettings httpCacheSettings) {
		this.httpCacheSettings = httpCacheSettings;
		return this;
	}

	public HttpCacheSettings getHttpCacheSettings() {
		return httpCacheSettings;
	}

}
