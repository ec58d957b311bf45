/*
 * Answers, for each optional library, whether it can be used, by calling a package-private helper
 * class per library and turning any LinkageError or Exception into false. The outer catch also
 * covers errors thrown while the helper class itself is loaded or initialized, which happen
 * outside the helper's own try block. initLogging follows the same pattern but returns nothing and
 * swallows every such failure.
 */
package com.dallator.util.dependencies;

/**
 * Utility class for testing dependencies.
 */
public class FeatureChecks {

	public static boolean isTidyAvailable() {
		try {
			return TidyAvailability.isAvailable();
		} catch (LinkageError|Exception e) {
			return false;
		}
	}

	public static boolean isTagSoupAvailable() {
		try {
			return TagSoupAvailability.isAvailable();
		} catch (LinkageError|Exception e) {
			return false;
		}
	}

	/**
	 * The SVG helper declares checked exceptions, so catching Exception here is also what lets
	 * this method need no throws clause.
	 */
	public static boolean isSvgAvailable() {
		try {
			return SvgAvailability.isAvailable();
		} catch (LinkageError|Exception e) {
			return false;
		}
	}

	public static boolean isJacksonAvailable() {
		try {
			return JacksonAvailability.isAvailable();
		} catch (LinkageError|Exception e) {
			return false;
		}
	}

	public static boolean isHttpClientAvailable() {
		try {
			return HttpClientAvailability.isAvailable();
		} catch (LinkageError|Exception e) {
			return false;
		}
	}

	public static boolean isOkapiBarcodeAvailable() {
		try {
			return OkapiBarcodeAvailability.isAvailable();
		} catch (LinkageError|Exception e) {
			return false;
		}
	}

	public static boolean isJavaScriptAvailable() {
		try {
			return JavaScriptAvailability.isAvailable();
		} catch (LinkageError|Exception e) {
			return false;
		}
	}

	public static boolean isSlf4jAvailable() {
		try {
			return Slf4jAvailability.isAvailable();
		} catch (LinkageError|Exception e) {
			return false;
		}
	}

	public static void initLogging() {
		try {
			LoggerInitializer.initLogger();
		} catch (LinkageError|Exception e) {
		}
	}

	public static boolean isBarcode4jAvailable() {
		try {
			return Barcode4jAvailability.isAvailable();
		} catch (LinkageError|Exception e) {
			return false;
		}
	}

	public static boolean isZxingAvailable() {
		try {
			return ZxingAvailability.isAvailable();
		} catch (LinkageError|Exception e) {
			return false;
		}
	}

}
