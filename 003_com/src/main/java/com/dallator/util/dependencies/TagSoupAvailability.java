package com.dallator.util.dependencies;

import org.ccil.cowan.tagsoup.Parser;

/**
 * Utility class to help test for TagSoup dependencies.
 */
final class TagSoupAvailability {

	public static boolean isAvailable() {
		try {
			// Resolving the TagSoup parser class is the whole test; a missing library yields
			// false.
			Parser.class.getCanonicalName();
		} catch (LinkageError|Exception e) {
			return false;
		}
		return true;
	}

}
