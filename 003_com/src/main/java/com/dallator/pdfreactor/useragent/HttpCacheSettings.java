/*
 * Fluent, mutable holder of HTTP cache options. Its boxed fields stay null until set, and each
 * setter returns this so calls can be chained. The primitive accessors map null to false, 0 or 0L.
 */
package com.dallator.pdfreactor.useragent;

import java.nio.file.Path;

public class HttpCacheSettings {

	private Boolean enabled;
	private Path directory;
	private Integer maxEntries;
	private Long maxObjectSize;

	public Boolean getEnabled() {
		return enabled;
	}

	public boolean isEnabled() {
		return enabled != null ? enabled.booleanValue() : false;
	}

	public HttpCacheSettings setEnabled(Boolean enabled) {
		this.enabled = enabled;
		return this;
	}

	public Path getDirectory() {
		return directory;
	}

	public HttpCacheSettings setDirectory(Path directory) {
		this.directory = directory;
		return this;
	}

	public Integer getMaxEntries() {
		return maxEntries;
	}

	/**
	 * This name starts with "get" and takes no arguments, so ConfigurationMerger visits it. It
	 * finds no setMaxEntriesInt setter and skips the property; getMaxObjectSizeLong is handled the
	 * same way.
	 */
	public int getMaxEntriesInt() {
		return maxEntries != null ? maxEntries.intValue() : 0;
	}

	public HttpCacheSettings setMaxEntries(Integer maxEntries) {
		this.maxEntries = maxEntries;
		return this;
	}

	public Long getMaxObjectSize() {
		return maxObjectSize;
	}

	public long getMaxObjectSizeLong() {
		return maxObjectSize != null ? maxObjectSize.longValue() : 0L;
	}

	public HttpCacheSettings setMaxObjectSize(Long maxObjectSize) {
		this.maxObjectSize = maxObjectSize;
		return this;
	}

}
