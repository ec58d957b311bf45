/*
 * Builds an agent from a UserAgentConfiguration. It first checks that the HTTP client library is
 * present. It then keeps its own copy of the given configuration, or a fresh empty one for null.
 * When caching is enabled it validates or creates the cache directory, and finally it registers
 * itself with HttpCacheRegistry. close() undoes that registration, so each constructed agent
 * should be closed.
 */
package com.dallator.pdfreactor.useragent;

import com.dallator.pdfreactor.PDFreactor;
import com.dallator.pdfreactor.cache.HttpCacheRegistry;
import com.dallator.pdfreactor.useragent.exceptions.HttpCacheException;
import com.dallator.pdfreactor.useragent.exceptions.UserAgentException;
import com.dallator.pdfreactor.util.ConfigurationMerger;
import com.dallator.util.TextUtils;
import com.dallator.util.logging.LibraryToolkit;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

public class UserAgent implements Closeable {

	private final UserAgentConfiguration configuration;
	private final int instanceHash;

	public UserAgent(UserAgentConfiguration config) throws UserAgentException {
		if (!LibraryToolkit.isAvailable(LibraryToolkit.Lib.HTTP_CLIENT)) {
			throw new UserAgentException("Missing dependency: " + LibraryToolkit.Lib.HTTP_CLIENT.getArtifact());
		}

		// A random value fixed per instance serves as hashCode. equals is inherited from Object,
		// so two distinct agents never compare equal.
		instanceHash = UUID.randomUUID().hashCode();

		if (config == null) {
			configuration = new UserAgentConfiguration();
		} else {
			// The prefix is the package of PDFreactor, so UserAgentConfiguration and
			// HttpCacheSettings count as cloneable. They are copied into new objects instead of
			// being shared with the caller's config.
			ConfigurationMerger merger = new ConfigurationMerger(true);
			merger.withInstantiatableClassPackageNames(PDFreactor.class.getPackage().getName());
			configuration = merger.clone(config, UserAgentConfiguration.class);
		}

		if (isHttpCacheEnabled()) {
			Path cachePath = configuration.getHttpCacheSettings().getDirectory();
			// When caching is enabled but the directory is null, no check is made.
			if (cachePath != null) {
				if (!Files.exists(cachePath)) {
					try {
						// Only the last path element is created. A missing parent makes this
						// throw, and the error surfaces as HttpCacheException.
						Files.createDirectory(cachePath);
					} catch (IOException e) {
						throw new HttpCacheException("Could not create cache directory: "
								+ TextUtils.describeExceptionWith(e, true, ": "));
					}
				} else if (!Files.isDirectory(cachePath)) {
					throw new HttpCacheException("Cache path is not a directory");
				}
			}
		}

		// Registration comes last, so a constructor that throws leaves nothing registered.
		HttpCacheRegistry.registerAgent(this);
	}

	public UserAgentConfiguration getConfig() {
		return configuration;
	}

	public boolean isHttpCacheEnabled() {
		return configuration.getHttpCacheSettings() != null && configuration.getHttpCacheSettings().isEnabled();
	}

	public Path getHttpCachePath() {
		if (isHttpCacheEnabled()) {
			return configuration.getHttpCacheSettings().getDirectory();
		} else {
			return null;
		}
	}

	@Override
	public int hashCode() {
		return instanceHash;
	}

	@Override
	public void close() throws IOException {
		HttpCacheRegistry.unregisterAgent(this);
	}

}
