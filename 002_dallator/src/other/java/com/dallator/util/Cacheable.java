package com.dallator.util;

import com.dallator.util.annotations.SecurityAware;

/**
 * Only the marker is shown here; what it changes is decided by code that reads it.
 */
@SecurityAware(enabled = true)
public interface Cacheable {

	/**
	 * Returns whether the current instance has been obtained from a cache.
	 *
	 * @return <tt>true</tt> if from cache, <tt>false</tt> otherwise
	 */
	boolean isFromCache();

}
