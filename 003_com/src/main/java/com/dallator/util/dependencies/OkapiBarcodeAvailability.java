/*
 * Reports whether the Okapi Barcode Symbol and QrCode classes resolve, returning false on any load
 * failure.
 */
package com.dallator.util.dependencies;

import uk.org.okapibarcode.backend.QrCode;
import uk.org.okapibarcode.backend.Symbol;

class OkapiBarcodeAvailability {

	public static boolean isAvailable() {
		try {
			Symbol.class.getCanonicalName();
			QrCode.class.getCanonicalName();
		} catch (LinkageError|Exception e) {
			return false;
		}
		return true;
	}

}
