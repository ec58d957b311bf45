package com.dallator.cyberneko.html;

/**
 * This class is used to identify the version of this library.
 */

public class Version {

	//
	// Public static methods
	//

	/** Returns the version of the NekoHTML library. */
	public static String getVersion() {
		// Fixed string; main prints exactly this, so change both together.
		return "NekoHTML 1.9.11";
	}

	/** Main. */
	public static void main(String[] argv) {
		System.out.println(getVersion());
	}

} // class Version
