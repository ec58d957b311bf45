package com.dallator.util.dependencies;

import org.slf4j.LoggerFactory;

/**
 * Utility class to help test for SLF4J dependencies.
 */
class Slf4jAvailability {

	public static boolean isAvailable() {
		try {
			// Resolving LoggerFactory is the whole test; a missing SLF4J yields false.
			LoggerFactory.class.getCanonicalName();
		} catch (LinkageError|Exception e) {
			return false;
		}
		return true;
	}

}
