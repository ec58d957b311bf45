/*
 * Reports whether the ZXing encode-hint and QR code encoder classes load; any load failure returns
 * false.
 */
package com.dallator.util.dependencies;

import com.google.zxing.EncodeHintType;
import com.google.zxing.qrcode.encoder.QRCode;

class ZxingAvailability {

	public static boolean isAvailable() {
		try {
			EncodeHintType.class.getCanonicalName();
			QRCode.class.getCanonicalName();
		} catch (LinkageError|Exception e) {
			return false;
		}
		return true;
	}

}
