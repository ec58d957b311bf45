/*
 * Static facade over utility classes from other packages. It covers URL cleaning and relativizing,
 * host and operating system details, empty checks, log level conversion between
 * Configuration.LogLevel and java.util.logging, license key parsing, Jackson mapper creation and
 * reading stream or connection content. Each method is a single delegating call. Only the two
 * mapper factories check for Jackson first, and they return null when it is missing.
 */
package com.dallator.pdfreactor.util;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dallator.pdfreactor.Configuration;
import com.dallator.pdfreactor.conversion2.ConfigurationJson;
import com.dallator.pdfreactor.conversion2.Diagnostics;
import com.dallator.security.SecurityContext;
import com.dallator.util2.AppContexts;
import com.dallator.util.ClassNames;
import com.dallator.util.CollectionUtils;
import com.dallator.util.ResourceIo;
import com.dallator.util.TextUtils;
import com.dallator.util.annotations.CodeMarker;
import com.dallator.util.logging.LibraryToolkit;
import com.dallator.util.url.UrlUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.LogRecord;

@CodeMarker(enabled = true)
public class Toolkit {

	/**
	 * Describes key file names: licensekey, then optionally an underscore with digits, then
	 * optionally _DEV, _PROD, _TEMP or _EVAL, then .txt or .xml. licensekey.txt and
	 * licensekey_2_PROD.xml fit. licensekey_PROD_2.xml does not, because the digit group must come
	 * first. An underscore with no digits, as in licensekey_.txt, also fits.
	 */
	public static String LICENSEKEY_PATTERN = "licensekey(_(\\d)*)?(_(DEV|PROD|TEMP|EVAL))?\\.(txt|xml)";

	public static URL getCleanUrl(URL url) {
		return SecurityContext.trusted().getCleanURL(url);
	}

	/**
	 * Returns an URI object of the given URL.
	 */
	public static URI getCleanUri(URL url) throws URISyntaxException {
		return UrlUtils.encodeInvalidUri(url.toExternalForm());
	}

	public static String getHostName() {
		return ClassNames.getHostName();
	}

	public static long getMaxMemory() {
		return ClassNames.getMaxMemory();
	}

	public static String getOs() {
		return ClassNames.getOs();
	}

	public static boolean isHeadless() {
		return ClassNames.isHeadless();
	}

	/**
	 * Checks whether the given command can be found in the path.
	 */
	public static boolean isCommandInPath(String filterExecutable) {
		return ClassNames.isCommandInPath(filterExecutable);
	}

	/**
	 * Returns [target] in a relative form based on [ref].
	 */
	public static String makeRelative(URL ref, URL target) {
		return UrlUtils.relativeUrl(ref, target);
	}

	public static boolean isEmpty(String text) {
		return TextUtils.isEmpty((CharSequence) text);
	}

	public static boolean isEmpty(Collection<?> collection) {
		return CollectionUtils.isNullOrEmpty(collection);
	}

	public static String getJavaVersion() {
		return ClassNames.getJavaVersion();
	}

	public static int getEnvironmentCpuCores() {
		return AppContexts.getProcessorCount();
	}

	public static String getTimeZone() {
		return ClassNames.getTimeZone();
	}

	public static String getHostAddress() {
		return ClassNames.getHostAddress();
	}

	public static boolean isWindows() {
		return ClassNames.isWindows();
	}

	public static boolean isMac() {
		return ClassNames.isMac();
	}

	public static boolean isLinux() {
		return ClassNames.isLinux();
	}

	public static Level convertLogLevel(Configuration.LogLevel level) {
		return Diagnostics.toJulLevel(level);
	}

	public static Configuration.LogLevel convertLogLevel(Level julLevel) {
		return Diagnostics.fromJulLevel(julLevel);
	}

	/**
	 * A new LicenseInfo is built on every call, so the key is parsed again each time.
	 */
	public static LicenseInfo parseLicenseKey(String licenseKey) {
		return new LicenseInfo(licenseKey);
	}

	public static String getReadableException(Exception e) {
		return TextUtils.describeException(e);
	}

	public static String getFormattedLogMessage(LogRecord record) {
		return Diagnostics.formatRecord(record);
	}

	public static ObjectMapper getDefaultObjectMapper() {
		// Returns null instead of failing when Jackson is absent, so callers must check the
		// result.
		return LibraryToolkit.isAvailable(LibraryToolkit.Lib.JACKSON) ? ConfigurationJson.createDefaultMapper() : null;
	}

	public static ObjectMapper getExtendedObjectMapper(JsonFactory factory) {
		// The extended mapper is built on the caller's JsonFactory, and it is also null without
		// Jackson.
		return LibraryToolkit.isAvailable(LibraryToolkit.Lib.JACKSON) ? ConfigurationJson.buildMapper(factory, null) : null;
	}

	public static byte[] getContent(InputStream is) throws IOException {
		return ResourceIo.readBytes(is);
	}

	public static byte[] getContent(URLConnection con) throws IOException {
		return ResourceIo.readConnectionBytes(con);
	}

	public static String getFontconfigErrorMessage() {
		return Diagnostics.getFontconfigError();
	}
}
