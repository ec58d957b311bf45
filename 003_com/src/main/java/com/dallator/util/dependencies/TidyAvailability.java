package com.dallator.util.dependencies;

import org.w3c.tidy.Tidy;

/**
 * Utility class to help test for Tidy dependencies.
 */
final class TidyAvailability {

	public static boolean isAvailable() {
		try {
			// Resolving the Tidy class is the whole test; a missing library yields false.
			Tidy.class.getCanonicalName();
		} catch (LinkageError|Exception e) {
			return false;
		}
		return true;
	}

}
