/*
 * Reports whether the Barcode4j classes can be loaded, returning false when resolving either class
 * literal fails.
 */
package com.dallator.util.dependencies;

import org.krysalis.barcode4j.BarcodeGenerator;
import org.krysalis.barcode4j.BarcodeUtil;

class Barcode4jAvailability {

	public static boolean isAvailable() {
		try {
			BarcodeGenerator.class.getCanonicalName();
			BarcodeUtil.class.getCanonicalName();
		} catch (LinkageError|Exception e) {
			return false;
		}
		return true;
	}

}
