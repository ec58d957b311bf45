package com.dallator.util;

import com.dallator.util.annotations.CodeMarker;

/**
 * Interface implemented by cacheable objects.
 * 
 */
@CodeMarker(enabled = true)
public interface Cacheable {

	/**
	 * 
	 * @return Returns true if the object was retrieved from a cache
	 */
	boolean isFromCache();

	/**
	 * 
	 * @return Returns the cache status for logging
	 */
	String getCacheStatus ();
	
}
