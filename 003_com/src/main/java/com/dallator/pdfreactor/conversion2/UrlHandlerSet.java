/*
 * Builds the URL handlers used to load resources during a conversion, both set up from the same
 * render settings. The default handler runs under a StrictSecurityManager, and the API handler
 * runs under a TrustingApiSecurityManager unless logging is enabled, in which case both fields
 * refer to the same handler. Both share a debug resource cache, a URL rewriter, the connect
 * timeout, and the User-Agent, header, cookie, credential, read-timeout and cookie-policy
 * settings. close() closes the handlers held in the array.
 */
package com.dallator.pdfreactor.conversion2;

import com.dallator.pdfreactor.Configuration;
import com.dallator.pdfreactor.conversion.AbstractConverter;
import com.dallator.pdfreactor.conversion.RenderSettings;
import com.dallator.pdfreactor.cache.HttpCacheRegistry;
import com.dallator.pdfreactor.useragent.UserAgent;
import com.dallator.security.StrictSecurityManager;
import com.dallator.security.TrustingApiSecurityManager;
import com.dallator.security.UrlConnectionSecurityManager;
import com.dallator.util.Log;
import com.dallator.util.TextUtils;
import com.dallator.util.url.DebugResourceZip;
import com.dallator.util.url.DefaultURLHandler;
import com.dallator.util.url.UrlRewriter;
import com.dallator.util.url.httpclient.ConnectionPolicy;
import com.dallator.util.url.connection2.AuthParams;
import com.dallator.util.url.connection2.AuthScheme;
import com.dallator.util.url.connection2.HostCredentials;
import com.dallator.util.url.connection2.ManagedUrlConnection;
import com.dallator.util.url.handler.CloseableUrlHandler;

import java.util.stream.Collectors;

public class UrlHandlerSet {
	
	/**
	 * Redirect limit, passed only to handlers built as CloseableUrlHandler.
	 */
	private static final int maxRedirects = 8;
	
	private final DefaultURLHandler apiHandler;
	private final DefaultURLHandler defaultHandler;
	private final DefaultURLHandler handlers[];
	private final DebugResourceZip resourceCache;

	public UrlHandlerSet(boolean debugResources, String product, String version, RenderSettings settings, Log log) {
		// URL logging follows debug mode but is switched off whenever logging is enabled.
		Boolean urlLogging = settings.getDebugMode();
		if (settings.getLogEnabled() != null && settings.getLogEnabled() == true) {
			urlLogging = false;
		}

		StrictSecurityManager defaultSecurityManager = new StrictSecurityManager(
				"PDFreactor",
				product,
				version,
				settings.getJavaScriptEnabled(),
				urlLogging,
				settings.getCompressStreams(),
				settings.getEmbedFonts(),
				settings.getAddressTypes(),
				settings.getAllowedHosts(),
				settings.getSecurityRules(),
				log);
		if (debugResources) {
			// The debug resource zip is created only when debugResources is set, and the same
			// cache is given to both handlers.
			resourceCache = new DebugResourceZip(log);
		} else {
			resourceCache = null;
		}

		UrlRewriter rewriter = null;
		// A rewriter is built only when at least one rule exists. Rules are added in their
		// configured order.
		if (settings.getUrlRewriteSettings() != null && settings.getUrlRewriteSettings().getRules().size() > 0) {
			rewriter = new UrlRewriter(log);
			for (Configuration.UrlRewriteRule rule : settings.getUrlRewriteSettings().getRules()) {
				rewriter.addRule(rule.getPattern(), rule.getSubstitution());
			}
		}

		// A user agent's network settings take precedence over the render settings' own network
		// settings.
		Configuration.NetworkSettings networkSettings = settings.getUserAgent() != null? settings.getUserAgent().getConfig().getNetworkSettings() : settings.getNetworkSettings();
		Integer connectTimeout = networkSettings != null? networkSettings.getConnectTimeout() : null;

		defaultHandler = createHandler(defaultSecurityManager, resourceCache, rewriter, settings.getUserAgent(), connectTimeout, log);

		if (settings.getLogEnabled() != null && settings.getLogEnabled() == true) {
			// With logging enabled, no separate trusting handler is made; handlers then holds the
			// same object twice.
			apiHandler = defaultHandler;
		} else {
			apiHandler = createHandler(
					new TrustingApiSecurityManager(
							settings.getCompressStreams() == null || settings.getCompressStreams(),
							log),
					resourceCache,
					rewriter,
					settings.getUserAgent(), 
					connectTimeout,
					log);			
		}
		handlers = new DefaultURLHandler[] { apiHandler, defaultHandler };
		for (DefaultURLHandler handler : handlers) {
			// Verbose mode sends the fixed agent string, and every other mode sends USER_AGENT.
			if (settings.isVerbose()) {
				handler.putRequestProperty("User-Agent", AbstractConverter.USER_AGENT_FIXED);
			} else {
				handler.putRequestProperty("User-Agent", AbstractConverter.USER_AGENT);
			}
			ManagedUrlConnection httpManager = handler.getHttpManager();
			httpManager.setMultiThreaded(settings.isMultiThreaded());
			
			if (networkSettings != null) {
				if (networkSettings.getRequestHeaders() != null) {
					for (Configuration.KeyValuePair pair : networkSettings.getRequestHeaders()) {
						handler.putRequestProperty(pair.getKey(), pair.getValue());
					}
				}
				if (networkSettings.getCookies() != null) {
					// Cookies with an empty name or value are dropped before they reach the HTTP
					// manager.
					httpManager.setAuthParams(networkSettings.getCookies().stream().
							filter(c -> TextUtils.isNotEmpty(c.getName()) && TextUtils.isNotEmpty(c.getValue())).
							map(c -> new AuthParams(c.getName(), c.getValue(), c.getDomain(), c.getPath(), c.isSecure())).collect(Collectors.toList()));
				}
				if (networkSettings.getAuthenticationCredentials() != null) {
					// Credentials lacking a username or password are dropped. A null port becomes
					// -1.
					httpManager.setHostCredentials(networkSettings.getAuthenticationCredentials().stream().
							filter(c -> TextUtils.isNotEmpty(c.getUsername()) && TextUtils.isNotEmpty(c.getPassword())).
							map(c -> new HostCredentials(c.getUsername(), c.getPassword(), protocolName(c.getProtocol()), c.getHost(), timeoutOrDefault(c.getPort()), c.getRealm(), toAuthScheme(c.getAuthScheme()))).collect(Collectors.toList()));
				}

				handler.setReadTimeout(networkSettings.getReadTimeoutInt());
				
				httpManager.setPolicy(toCookiePolicy(networkSettings.getCookiePolicy()));
				httpManager.setTimeout(networkSettings.getConnectTimeout());
			}
		}
	}

	/**
	 * Returns -1 for a null value, otherwise the value itself.
	 */
	private int timeoutOrDefault(Integer port) {
		return port != null? port : -1;
	}

	public DefaultURLHandler getApiHandler() {
		return apiHandler;
	}

	public DefaultURLHandler getDefaultHandler() {
		return defaultHandler;
	}

	/**
	 * Returns the internal array, ordered with the API handler first and then the default handler.
	 */
	public DefaultURLHandler[] getHandlers() {
		return handlers;
	}

	public DebugResourceZip getResourceCache() {
		return resourceCache;
	}
	
	public void close() {
		for (DefaultURLHandler handler : handlers) {
			if (handler != null) {
				handler.close();
			}
		}
	}
	
	/**
	 * With a user agent and no debug cache, the handler comes from HttpCacheRegistry. Otherwise a
	 * new CloseableUrlHandler is built, so cached resources are captured. The rewriter is applied
	 * in either case.
	 */
	private DefaultURLHandler createHandler(UrlConnectionSecurityManager manager, DebugResourceZip resourceCache, UrlRewriter rewriter, UserAgent userAgent, Integer connectTimeout, Log log) {
		final DefaultURLHandler result;
		if (userAgent != null && resourceCache == null) { // if there is active resource caching, we create a normal handler 
			result = HttpCacheRegistry.getUrlHandler(manager, userAgent);
		} else {
			result = new CloseableUrlHandler(manager, resourceCache, false, maxRedirects, connectTimeout);
		}
		if (rewriter != null) {
			result.setUrlRewriter(rewriter);
		}
		return result;
	}

	
	/**
	 * Only HTTP and HTTPS get a name; null or any other constant gives null.
	 */
	private String protocolName(Configuration.HttpProtocol protocol) {
		if (protocol != null) {
			switch (protocol) {
			case HTTP:
				return "http";
			case HTTPS:
				return "https";
			default:
				break;
			}
		}
		return null;
	}
	
	/**
	 * Maps by constant name, so a name missing from AuthScheme makes valueOf throw
	 * IllegalArgumentException. A null scheme gives ANY.
	 */
	private AuthScheme toAuthScheme(Configuration.HttpAuthScheme authScheme) {
		if (authScheme != null) {
			return AuthScheme.valueOf(authScheme.name());
		}
		return AuthScheme.ANY;
	}
	
	/**
	 * Maps by constant name the same way, but a null policy stays null.
	 */
	private ConnectionPolicy toCookiePolicy(Configuration.CookiePolicy cookiePolicy) {
		if (cookiePolicy != null) {
			return ConnectionPolicy.valueOf(cookiePolicy.name());
		}
		return null;
	}

}
