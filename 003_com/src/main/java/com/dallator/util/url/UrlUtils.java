package com.dallator.util.url;

import com.ibm.icu.lang.UCharacter;
import com.dallator.security.SecurityContext;
import com.dallator.util.ClassNames;
import com.dallator.util.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.IDN;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import org.xml.sax.InputSource;

public class UrlUtils {

	private static final Pattern BASE64_DATA_PATTERN = Pattern.compile("^[^,]+;\\s*base64\\s*,", Pattern.CASE_INSENSITIVE);

	/**
	 * The default URL handler (<em>Trusting</em>), used when no handler is given.
	 */
	static final URLStreamHandler DEFAULT_HANDLER = SecurityContext.TRUSTING_URL_HANDLER;

	/** The {@link URL} protocol for "jar:" URLs. */
	public static final String JAR_PROTOCOL = "jar";

	/** The {@link URL} protocol for "file:" URLs. */
	public static final String FILE_PROTOCOL = "file";

	/** The {@link URL} protocol for "data:" URLs. */
	public static final String DATA_PROTOCOL = "data";

	/** The {@link URL} protocol for "blob:" URLs. */
	public static final String BLOB_PROTOCOL = "blob";

	private static final String PARENT_DIR_SEGMENT = "/..";

	private static final HashSet<Integer> UNSAFE_CHARS = new HashSet<Integer>(Arrays.asList(34, 37, 60, 62, 91, 92, 93, 94, 96, 123, 124, 125));

	////////////////////////////////////////////////////////////////////////////
	// URL/file conversions
	////////////////////////////////////////////////////////////////////////////

	/**
	 * <em>Deprecated:</em> Parse a String into an {@link URL}, preserving the String if it represents a valid
	 * {@link URI} and treating it as a File path otherwise
	 *
	 * @param url -
	 *            the url String to parse
	 * @throws MalformedURLException -
	 *             if no URL can be created from the String
	 * @return the generated {@link URL}
	 */
	@Deprecated
	public static URL parseUrlLegacy(final String url) throws MalformedURLException {
		return parseUrlOrFile(url, null);
	}

	/**
	 * <em>Deprecated:</em> Create an URL from a URL String or, if that fails, from a file path.
	 *
	 * @param urlOrFilePath -
	 *            the URL String to parse, or the file path to convert
	 * @param handler -
	 *            the URL stream handler to use, or null for the default
	 * @return the generated {@link URL}
	 * @throws MalformedURLException -
	 *             if a valid URL cannot be created from the given String or file path
	 */
	@Deprecated
	public static URL parseUrlOrFile(final String urlOrFilePath, final URLStreamHandler handler) throws MalformedURLException {
		try {
			return uriToUrlWithHandler(encodeInvalidUri(urlOrFilePath), handler);
		} catch (final Exception e) {
			return uriToUrlWithHandler(new File(urlOrFilePath).toURI(), handler);
		}
	}

	/**
	 * Checks whether a String denotes an URL that can be parsed (or can be converted from a File path).
	 *
	 * @param url -
	 *            the URL (or File path) to check
	 * @return true if the URL is valid (otherwise false)
	 */
	public static boolean isUrl(final String url) {
		return isValidUrl(url, null);
	}

	/**
	 * Checks whether a String denotes an URL that can be parsed (or can be converted from a File path).
	 *
	 * @param url -
	 *            the URL (or File path) to check
	 * @param handler -
	 *            the URL Stream handler to use, or null
	 * @return true if the URL is valid (otherwise false)
	 */
	public static boolean isValidUrl(final String url, final URLStreamHandler handler) {
		try {
			parseUrlOrFile(url, handler);
			return true;
		} catch (final Exception e) {
			return false;
		}
	}

	////////////////////////////////////////////////////////////////////////////
	// InputSource conversions
	////////////////////////////////////////////////////////////////////////////

	/**
	 * @param urlOrFilePath -
	 *            the URL (or File path) to open
	 * @return an {@link InputStream} for the given URL or File path
	 * @throws IOException if the stream cannot be created
	 * @deprecated Use {@link URLConnection#getInputStream()}.
	 */
	@Deprecated
	public static InputStream openStream(final String urlOrFilePath) throws IOException {
		return openStreamWithHandler(urlOrFilePath, null);
	}

	/**
	 * @param urlOrFilePath -
	 *            the URL (or File path) to open
	 * @param handler -
	 *            the URL Stream handler to use, or null
	 * @return an {@link InputStream} for the given URL (or the File for the given file path)
	 * @throws IOException if the stream cannot be created
	 * @deprecated Use {@link URLConnection#getInputStream()}.
	 */
	@Deprecated
	public static InputStream openStreamWithHandler(final String urlOrFilePath, final URLStreamHandler handler) throws IOException {
		final URL url = parseUrlOrFile(urlOrFilePath, handler);
		return url != null ? url.openStream() : null;
	}

	/**
	 * Convert a URL (or File path) String to an {@link InputSource}, using a null handler. The URL is derived through
	 * {@link #parseUrlOrFile(String, URLStreamHandler)} and is converted to an external form (String).
	 *
	 * @param urlOrFilePath -
	 *            the URL (or File path) String to convert
	 * @return the generated InputSource
	 * @throws MalformedURLException -
	 *             if a valid URL cannot be created from the given String or file path
	 */
	@Deprecated
	public static InputSource toInputSource(final String urlOrFilePath) throws MalformedURLException {
		return toInputSourceWithHandler(urlOrFilePath, null);
	}

	/**
	 * Convert a URL (or File path) String to an {@link InputSource}. The URL is derived through
	 * {@link #parseUrlOrFile(String, URLStreamHandler)} and is converted to an external form (String).
	 *
	 * @param urlOrFilePath -
	 *            the URL (or File path) String to convert
	 * @param handler -
	 *            the URL Stream handler to use, or null
	 * @return the generated InputSource
	 * @throws MalformedURLException -
	 *             if a valid URL cannot be created from the given String or file path
	 */
	@Deprecated
	public static InputSource toInputSourceWithHandler(final String urlOrFilePath, final URLStreamHandler handler) throws MalformedURLException {
		final URL url = parseUrlOrFile(urlOrFilePath, handler);
		return url != null ? new InputSource(url.toExternalForm()) : null;
	}

	////////////////////////////////////////////////////////////////////////////
	// URI (URL) parsing
	////////////////////////////////////////////////////////////////////////////

	/**
	 * <em>Deprecated:</em> Create an {@link URI} from a String.
	 *
	 * @param uriString -
	 *            the URI String to parse
	 * @return the {@link URI}, or null if it cannot be created
	 */
	@Deprecated
	public static URI parseUri(final String uriString) {
		try {
			return uriString != null && uriString.length() > 0 ? new URI(uriString) : null;
		} catch (final Exception e) {
			return null;
		}
	}

	/**
	 * Parse a String as an {@link URI} and return its String form.
	 *
	 * @param uriString -
	 *            the URI String to parse
	 * @return the {@link URI} String, or null if it cannot be created
	 * @see #parseUri(String)
	 */
	public static String normalizeUriString(final String uriString) {
		final URI uri = parseUri(uriString);
		if (uri != null) {
			return uri.toString();
		}
		return null;
	}

	/**
	 * <em>Deprecated:</em> Create an URL from a String, without throwing an exception if it fails to parse.
	 *
	 * @param url -
	 *            the URL String to parse
	 * @return the {@link URL}, or null if it cannot be created
	 */
	@Deprecated
	public static URL parseUrlOrNull(final String url) {
		try {
			return url != null && url.length() > 0 ? new URL(url) : null;
		} catch (final Exception e) {
			return null;
		}
	}

	/**
	 * Parse a String as an {@link URL} and return its String form.
	 *
	 * @param url -
	 *            the URL String to parse
	 * @return the {@link URL} String, or null if it cannot be created
	 * @see #parseUrlOrNull(String)
	 */
	public static String normalizeUrlString(final String url) {
		final URL u = parseUrlOrNull(url);
		if (u != null) {
			return u.toString();
		}
		return null;
	}

	/**
	 * <em>Deprecated:</em> Attempt to repair invalid characters in a URI String, by escaping the characters at the
	 * positions reported by {@link URISyntaxException}s.
	 *
	 * @param uriString -
	 *            the URI String (or File path) to escape
	 * @return an URI
	 * @throws URISyntaxException -
	 *             if the necessary encoding cannot be performed
	 */
	@Deprecated
	public static URI encodeInvalidUri(final String uriString) throws URISyntaxException {
		String u = uriString;
		final boolean hasBase64 = hasBase64Prefix(u);
		final boolean isFileProtocol = !hasBase64 && u.toLowerCase().startsWith("file:");
		int lastIndex = -1;
		int lastCount = Integer.MAX_VALUE;
		while (true) {
			try {
				return new URI(u);
			} catch (final URISyntaxException e) {
				final int i = e.getIndex();
				final int l = u.length();
				// protect against loop: the error position must advance, or the string must get shorter
				if (i >= lastIndex && (i != lastIndex || l < lastCount) && i < u.length()) {
					final int cp = UCharacter.codePointAt(u, i);
					final String b;
					if (hasBase64) {
						b = "";
					} else if (isFileProtocol && cp == '\\') {
						// a file protocol that otherwise validates can contain backslashes
						b = "/";
					} else if (cp < 'a' || cp > 'z') {
						if (cp < 'A' || cp > 'Z') {
							b = com.dallator.util.Escaper.URI_COMPONENT.escapeChar(cp, true);
						} else {
							throw e;
						}
					} else {
						throw e;
					}
					u = u.substring(0, i) + b + u.substring(i + UCharacter.charCount(cp));
					lastIndex = i;
					lastCount = l;
					continue;
				}
				throw e;
			}
		}
	}

	private static boolean hasBase64Prefix(final String value) {
		return BASE64_DATA_PATTERN.matcher(value).find();
	}

	/**
	 * <em>Deprecated:</em> Convert an URL to an {@link URI} and back, in order to normalize it.
	 *
	 * @param url -
	 *            the {@link URL} to normalize
	 * @return the normalized URL, or null
	 * @see #normalizeUriString(String)
	 */
	@Deprecated
	public static URL normalizeUrl(final URL url) {
		return normalizeUrlWithHandler(url, null);
	}

	/**
	 * <em>Deprecated:</em> Convert an URL to an {@link URI} and back, in order to normalize it.
	 *
	 * @param url -
	 *            the {@link URL} to normalize
	 * @param handler -
	 *            optional {@link URLStreamHandler} to be used when the URL is constructed.
	 * @return the normalized URL, or null
	 * @see #normalizeUriString(String)
	 */
	@Deprecated
	public static URL normalizeUrlWithHandler(final URL url, final URLStreamHandler handler) {
		if (url != null) {
			try {
				return uriToUrlWithHandler(encodeInvalidUri(url.toExternalForm()), handler);
			} catch (final Exception e) {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * <em>Deprecated:</em> Convert a File to an {@link URI}. The number of leading slashes of the resulting URI is
	 * normalized depending on the <code>isWindowsFS</code> parameter.
	 *
	 * @param file -
	 *            the {@link File} to normalize
	 * @param isWindowsFS -
	 *            indicates whether the native file system is Windows
	 * @return a normalized {@link URI} representing the file path
	 * @see #urlToFile(URL)
	 */
	@Deprecated
	public static URI fileToUri(final File file, final boolean isWindowsFS) {
		URI uri = null;
		try {
			uri = file.toURI();
			uri = new URI(uri.toURL().toString());
			uri = fixFileUri(uri, isWindowsFS);
		} catch (final Exception e) {
			// ignore
		}
		return uri;
	}

	/**
	 * <em>Deprecated:</em> Fix the number of leading slashes of a "file:" URI.
	 *
	 * @param uri -
	 *            the {@link URI} to fix
	 * @param isWindowsFS -
	 *            indicates whether the native file system is Windows
	 * @return the normalized {@link URI}, or the original one in case of any error
	 */
	@Deprecated
	public static URI fixFileUri(final URI uri, final boolean isWindowsFS) {
		try {
			if (uri == null) {
				return null;
			}
			String uriString = uri.toString();
			if (!uriString.startsWith("file:")) {
				return uri;
			}
			int cnt = 0;
			int i;
			for (i = 5; i < uriString.length(); i++) {
				final char ch = uriString.charAt(i);
				if (ch == '/') {
					cnt++;
				} else {
					break;
				}
			}
			if (cnt < 2) {
				// missing leading slashes
				uriString = "file:///" + uriString.substring(i);
			}
			if (isWindowsFS) {
				if (cnt > 3) {
					if (uriString.length() > i) {
						// assume hostname
						uriString = "file://" + uriString.substring(i);
					} else {
						uriString = "file:///" + uriString.substring(i);
					}
				}
			} else {
				if (cnt == 2 || cnt > 4) {
					uriString = "file:////" + uriString.substring(i);
				}
			}
			return new URI(uriString);
		} catch (final Exception e) {
			// ignore
		}
		return uri;
	}

	/**
	 * Fix a single leading slash in a "file:" URL String by replacing it with three slashes.
	 */
	public static String fixSingleSlashFileUrl(final String url) {
		if (url != null && url.startsWith("file:/") && (url.length() == 6 || url.charAt(6) != '/')) {
			return "file:///" + url.substring(6);
		}
		return url;
	}


	////////////////////////////////////////////////////////////////////////////
	// URL resolving
	////////////////////////////////////////////////////////////////////////////

	/**
	 * @deprecated Resolve a URL String against a base URL String.
	 * @see #resolveUrlDefaultHandler(String, String)
	 * @see #resolveUrlWithHandler(String, String, URLStreamHandler)
	 */
	@Deprecated
	public static URL resolveUrl(final String baseUrl, final String url) throws MalformedURLException {
		return resolveUrlDefaultHandler(baseUrl, url);
	}

	/**
	 * <em>Deprecated:</em> Resolve a relative URL against a base URL. The URL can be given as a relative or absolute URI
	 * in String form.
	 *
	 * @param baseUrlString -
	 *            the base URL
	 * @param urlString -
	 *            the URL to resolve against the other
	 * @return the resolved {@link URL}
	 * @throws MalformedURLException -
	 *             if the URL cannot be resolved
	 * @see #resolveFile(URL, String)
	 * @see #resolveUrlWithHandler(String, String, URLStreamHandler)
	 * @see #toUrlDefault(String)
	 */
	@Deprecated
	public static URL resolveUrlDefaultHandler(final String baseUrlString, final String urlString) throws MalformedURLException {
		return resolveUrlWithHandler(baseUrlString, urlString, null);
	}

	/**
	 * <em>Deprecated:</em> Resolve a relative URL against a base URL. The URL can be given as a relative or absolute URI
	 * in String form. If the base URL cannot be parsed, the URL is resolved without a base.
	 *
	 * @param baseUrlString -
	 *            the base URL
	 * @param urlString -
	 *            the URL to resolve against the other
	 * @param handler -
	 *            the URL Stream handler to use, or null
	 * @return the resolved {@link URL}
	 * @throws MalformedURLException -
	 *             if the URL cannot be resolved
	 * @see #resolveFile(URL, String)
	 * @see #toUrl(String, URLStreamHandler)
	 */
	@Deprecated
	public static URL resolveUrlWithHandler(final String baseUrlString, final String urlString, final URLStreamHandler handler) throws MalformedURLException {
		URL baseUrl = null;
		if (!TextUtils.isEmpty(baseUrlString)) {
			try {
				baseUrl = toUrl(baseUrlString, handler);
			} catch (final Exception e) {
				// ignore, e.g incorrect format, space etc
			}
		}
		return resolveRelativeWithHandler(baseUrl, urlString, handler);
	}

	/**
	 * <em>Deprecated:</em> Resolve a list of URL Strings one after the other, each against the result of the previous
	 * ones. If resolving the last URL String fails, the exception is thrown.
	 *
	 * @param handler -
	 *            the URL Stream handler to use, or null
	 * @param urlStrings -
	 *            the URL Strings
	 * @return the resolved {@link URL}
	 * @throws MalformedURLException -
	 *             if the URL cannot be resolved
	 * @see #resolveUrlWithHandler(String, String, URLStreamHandler)
	 * @see #toUrl(String, URLStreamHandler)
	 */
	@Deprecated
	public static URL resolveFirstValidUrl(final URLStreamHandler handler, final String... urlStrings) throws MalformedURLException {
		URL targetUrl = null;
		MalformedURLException exception = null;
		for (final String urlString : urlStrings) {
			try {
				targetUrl = resolveRelativeWithHandler(targetUrl, urlString, handler);
				exception = null;
			} catch (final MalformedURLException e) {
				exception = e;
			}
		}
		if (exception != null) {
			throw exception;
		}
		return targetUrl;
	}

	/**
	 * <em>Deprecated:</em> Resolve a URL relative to another {@link URL} (or without base, if the base URL is null),
	 * and return the result.
	 *
	 * @param baseUrl -
	 *            the base URL of this URL, using URL notation
	 * @param urlString -
	 *            the URL to resolve relative to <code>baseUrl</code>
	 * @return the resolved URL
	 * @throws MalformedURLException -
	 *             if resolving fails
	 * @see #resolveRelativeWithHandler(URL, String, URLStreamHandler)
	 */
	@Deprecated
	public static URL resolveRelative(final URL baseUrl, final String urlString) throws MalformedURLException {
		return resolveRelativeWithHandler(baseUrl, urlString, null);
	}

	/**
	 * <em>Deprecated:</em> Resolve a URL relative to another {@link URL} (or without base, if the base URL is null),
	 * and return the result.
	 *
	 * @param baseUrl -
	 *            the base URL of this URL, using URL notation
	 * @param urlString -
	 *            the URL to resolve relative to <code>baseUrl</code>
	 * @param handler -
	 *            the URL Stream handler to use, or null for the default handler
	 * @return the resolved URL
	 * @throws MalformedURLException -
	 *             if resolving fails
	 * @see #toUrl(String, URLStreamHandler)
	 */
	@Deprecated
	public static final URL resolveRelativeWithHandler(final URL baseUrl, final String urlString, final URLStreamHandler handler) throws MalformedURLException {
		return resolveRelativeFull(baseUrl, urlString, handler, false);
	}

	/**
	 * <em>Deprecated:</em> Resolve a URL relative to another {@link URL}, and return the result. The base URL can be
	 * null, in which case the url string is converted directly to an URL. Leading and trailing spaces and control
	 * characters are stripped and some invalid characters are encoded. Percent-encoded host names are converted to
	 * ASCII, and the query part of "file:" URLs is removed.
	 *
	 * @param baseUrl -
	 *            the base URL of this URL, using URL notation
	 * @param urlString -
	 *            the URL to resolve relative to <code>baseUrl</code>
	 * @param handler -
	 *            the URL Stream handler to use, or null
	 * @param keepNullHandler -
	 *            if true, a null handler is kept instead of being replaced by the default handler
	 * @return the resolved URL
	 * @throws MalformedURLException -
	 *             if resolving fails
	 * @see #toUrl(String, URLStreamHandler)
	 */
	@Deprecated
	public static final URL resolveRelativeFull(final URL baseUrl, final String urlString, URLStreamHandler handler, final boolean keepNullHandler)
			throws MalformedURLException {
		URL url;
		if (handler == null && !keepNullHandler) {
			handler = DEFAULT_HANDLER; // NOSONAR
		}
		String stripped = stripControlAndSpaces(urlString);
		stripped = com.dallator.util.Escaper.URI.escape(stripped, null, UNSAFE_CHARS); // encode characters
																								// that might have
																								// previously been not
																								// encoded
		if (!TextUtils.isEmpty(stripped) && baseUrl != null && stripped.startsWith("//")) {// NOI18N
			stripped = baseUrl.getProtocol() + ":" + stripped;
		}
		url = new URL(baseUrl, stripped, handler);

		final String host = url.getHost();
		if (!TextUtils.isEmpty(host) && host.contains("%")) {
			try {
				final String encodedHost = IDN.toASCII(encodeUri(host));
				final String urlString2 = url.toExternalForm();
				final String url2 = urlString2.substring(0, urlString2.indexOf(host, urlString2.indexOf(':'))) + encodedHost + urlString2.substring(urlString2.indexOf(host, urlString2.indexOf(':')) + host.length());
				url = new URL((URL)null, url2, handler);
			} catch (final Exception e) {
				// ignore
			}
		}
		// remove query string in file URLs
		if (url.getQuery() != null && url.getProtocol().equals(FILE_PROTOCOL)) {
			final String urlStringWithNoQuery = url.toString();
			final String newUrl = urlStringWithNoQuery.substring(0, urlStringWithNoQuery.indexOf("?"));
			url = new URL((URL)null, newUrl, handler);
		}
		return url;
	}

	/**
	 * <em>Deprecated:</em> Convert a URL notation String into a {@link URL}, using the default handler.
	 *
	 * @param urlString -
	 *            the URL to be converted
	 * @return a parsed URL object
	 * @throws MalformedURLException -
	 *             if the URL cannot be created
	 * @see #toUrl(String, URLStreamHandler)
	 */
	@Deprecated
	public static URL toUrlDefault(final String urlString) throws MalformedURLException {
		return toUrl(urlString, null);
	}

	/**
	 * <em>Deprecated:</em> Convert a URL notation String into a {@link URL}, using a specific handler. The String is
	 * trimmed before processing, and some invalid characters inside an URL will be encoded.
	 *
	 * @param urlString -
	 *            the URL to be converted
	 * @param handler -
	 *            the handler to be used for stream handling (or null for the default)
	 * @return a parsed URL object
	 * @throws MalformedURLException -
	 *             if the URL cannot be created
	 * @see #resolveRelativeWithHandler(URL, String, URLStreamHandler)
	 */
	@Deprecated
	public static URL toUrl(final String urlString, final URLStreamHandler handler) throws MalformedURLException {
		return resolveRelativeWithHandler(null, urlString, handler);
	}

	private static String stripControlAndSpaces(final String s) {
		// strip leading and trailing spaces and control characters, remove tabs and line breaks
		if (TextUtils.isEmpty(s)) {
			return s;
		}
		int begin = 0;
		for (int i = begin; i < s.length(); i++) {
			final char ch = s.charAt(i);
			if (ch != ' ' && (ch < '\u0000' || ch > '\u001F')) {
				break;
			}
			begin++;
		}
		int end = s.length();
		for (int i = end; i > begin; i--) {
			final char ch = s.charAt(i - 1);
			if (ch != ' ' && (ch < '\u0000' || ch > '\u001F')) {
				break;
			}
			end--;
		}
		// spaces are removed in base64 data URLs as well
		final boolean isDataBase64 = hasBase64Prefix(s);
		StringBuilder sb = null;
		final char[] chars = s.toCharArray();
		for (int i = begin; i < end; i++) {
			final char ch = chars[i];
			if (ch == '\t' || ch == '\n' || ch == '\r' || (isDataBase64 && ch == ' ')) {
				if (sb == null) {
					sb = new StringBuilder(end - begin);
					// process the partial string up to the point where problem characters are found
					sb.append(s, begin, i);
				}
				continue;
			}
			if (sb != null) {
				sb.append(ch);
			}
		}
		return sb != null ? sb.toString() : s.substring(begin, end);
	}

	/**
	 * <em>Deprecated:</em> Perform a conversion from an {@link URI} to an {@link URL}.
	 *
	 * @param uri -
	 *            the URI to be converted
	 * @return a converted URL object
	 * @throws MalformedURLException -
	 *             if the URL cannot be created
	 * @see #uriToUrlWithHandler(URI, URLStreamHandler)
	 * @see #toUrl(String, URLStreamHandler)
	 */
	@Deprecated
	public static URL uriToUrl(final URI uri) throws MalformedURLException {
		return uriToUrlWithHandler(uri, null);
	}

	/**
	 * <em>Deprecated:</em> Perform a conversion from an {@link URI} to an {@link URL}.
	 *
	 * @param uri -
	 *            the URL to be converted
	 * @param handler -
	 *            the handler to be used for stream handling (or null for the default)
	 * @return a converted URL object
	 * @throws MalformedURLException -
	 *             if the URL cannot be created
	 * @see #toUrl(String, URLStreamHandler)
	 */
	@Deprecated
	public static URL uriToUrlWithHandler(final URI uri, final URLStreamHandler handler) throws MalformedURLException {
		return toUrl(uri.toString(), handler);
	}

	/**
	 * <em>Deprecated:</em> Perform a conversion from an {@link URI} String to a File.
	 *
	 * @param uriString -
	 *            the {@link URI} String to be converted
	 * @return a File object
	 * @throws URISyntaxException -
	 *             if the URI cannot be converted
	 * @see #urlToFile(URL)
	 * @see #resolveFile(URL, String)
	 * @see #uriToUrlWithHandler(URI, URLStreamHandler)
	 */
	@Deprecated
	public static File uriStringToFile(final String uriString) throws URISyntaxException {
		URI uri = null;
		try {
			uri = new URI(uriString);
		} catch (final Exception e) {
			// if parsing fails, try again after encoding forbidden characters
			uri = encodeInvalidUri(uriString);
		}
		if (uri != null) {
			try {
				uri = fixFileUri(uri, ClassNames.isWindows());
			} catch (final Exception e1) {
				// ignore
			}
			if (uri != null) {
				try {
					return Paths.get(uri).toFile(); // uses the native file system uri converter
				} catch (final Exception e) {
					// ignore
				}
				try {
					return new File(uri);
				} catch (final Exception e) {
					// ignore
				}
				// use path of the URI instead
				try {
					return new File(uri.getPath());
				} catch (final Exception e) {
					// ignore
				}
			}
		}
		// fall back to legacy way of parsing
		try {
			final URL url = toUrlDefault(uriString);
			return new File(url.getPath());
		} catch (final Exception e3) {
			// ignore
		}
		// finally, give up and parse it
		new URI(uriString);
		throw new URISyntaxException(uriString, "Cannot convert URI to File"); // NOI18N
	}

	/**
	 * <em>Deprecated:</em> Convert an {@link URL} to a File.
	 *
	 * @param url the {@link URL} to be converted
	 * @return a File object, or null
	 * @see #resolveFile(URL, String)
	 * @see #toUrl(String, URLStreamHandler)
	 */
	@Deprecated
	public static File urlToFile(final URL url) {
		return resolveFile(null, url.toString());
	}

	/**
	 * <em>Deprecated:</em> Resolve a URL string against an optional base URL and convert the result to a File.
	 *
	 * @param baseDir -
	 *            the base URL, or null
	 * @param url -
	 *            the URL that is to be resolved against the base URL
	 * @return a File object, or null
	 * @see #uriStringToFile(String)
	 * @see #toUrl(String, URLStreamHandler)
	 */
	@Deprecated
	public static File resolveFile(final URL baseDir, final String url) {
		try {
			final URL u = resolveRelative(baseDir, url);
			final File file = uriStringToFile(u.toString());
			return file;
		} catch (final NullPointerException e) {
			// ignore
		} catch (final Exception e) {
			// ignore
		}
		return null;
	}

	/**
	 * <em>Deprecated:</em> Convert a file path string to an {@link URL}.
	 *
	 * @param path -
	 *            the path to parse
	 * @return an {@link URL}
	 * @deprecated Use pathToUrlWithHandler instead and pass an URLStreamHandler.
	 * @see #pathToUrlWithHandler(String, URLStreamHandler)
	 * @see #fileToUrl(File,URLStreamHandler)
	 */
	@Deprecated
	public static URL pathToUrl(final String path) {
		return pathToUrlWithHandler(path, null);
	}

	/**
	 * <em>Deprecated:</em> Convert a file path string to an {@link URL}.
	 *
	 * @param path -
	 *            the path to parse
	 * @param handler -
	 *            the {@link URLStreamHandler} to use when converting the path to a URL
	 * @return an {@link URL}
	 * @see #fileToUrl(File,URLStreamHandler)
	 */
	@Deprecated
	public static URL pathToUrlWithHandler(final String path, final URLStreamHandler handler) {
		return fileToUrl(new File(path), handler);
	}

	/**
	 * <em>Deprecated:</em> Convert the specified file into a URL.
	 *
	 * @param file -
	 *            file which is to be transformed into an {@link URL}.
	 * @param handler -
	 *            the {@link URLStreamHandler} to use when converting the path to a URL
	 * @return specified file as an {@link URL}, or null
	 */
	@Deprecated
	public static URL fileToUrl(final File file, final URLStreamHandler handler) {
		try {
			return file != null ? uriToUrlWithHandler(file.toURI(), handler) : null;
		} catch (final Exception e) {
			return null;
		}
	}

	/**
	 * Check whether a path can be parsed to a File.
	 *
	 * @param path -
	 *            the path to check
	 * @return true if the path can be parsed, false otherwise
	 * @see #encodeInvalidUri(String)
	 */
	public static boolean isValidFilePath(final String path) {
		try {
			if (path == null) {
				return false;
			} else {
				new File(encodeInvalidUri(path));
			}
			return true;
		} catch (final Exception e) {
			return false;
		}
	}

	////////////////////////////////////////////////////////////////////////////
	// File resources wrt. class
	////////////////////////////////////////////////////////////////////////////

	/**
	 * <em>Deprecated:</em> Find a resource located in a Java class path. The resource is searched for with the class
	 * loader of this class, the class loader for the class that was passed in (if any), the OSGi bundle of that class,
	 * and finally as a "resource:" URL.
	 *
	 * @param inClass -
	 *            the class whose package the file name is relative to, or null
	 * @param fileName -
	 *            the name of the file to be found
	 * @return the URL of the resource, or null
	 * @see #getClassRootUrl(URLStreamHandler, Class)
	 */
	@Deprecated
	public static URL findClassResource(final Class<?> inClass, final String fileName) {
		URL f = null;
		if (fileName == null) {
			return f;
		}
		String fn = fileName;
		if (inClass != null) {
			fn = ClassNames.getPackageName(inClass).replace('.', '/') + "/" + fileName;
		}
		try {
			final URL u = UrlUtils.class.getClassLoader().getResource(fn);
			if (u != null)
			 {
				return u;
			}
		} catch (final Exception e) {
			// ignore
		}
		if (inClass != null) {
			try {
				final URL u = inClass.getClassLoader().getResource(fn);
				if (u != null)
				 {
					return u;
				}
			} catch (final Exception e) {
				// ignore
			}
		}
		Object bundle = null;
		try {
			bundle = invokeStaticMethod("org.osgi.framework.FrameworkUtil", "getBundle", inClass);
		} catch (final Exception e) {
			// ignore
		}
		if (bundle != null) {
			try {
				final URL u = (URL)invokeInstanceMethod(bundle, "getResource", fn);
				if (u != null)
				 {
					return u;
				}
			} catch (final Exception e) {
				// ignore
			}
			try {
				final URL u = (URL)invokeInstanceMethod(bundle, "getEntry", fn);
				if (u != null)
				 {
					return u;
				}
			} catch (final Exception e) {
				// ignore
			}
		}
		try {
			f = toUrlDefault("resource:" + fn).toURI().normalize().toURL();
		} catch (final Exception e) {
			// ignore
		}
		return f;
	}

	/**
	 * <em>Deprecated:</em> Return the URL String of the resource directory of a class' package, ending with a slash.
	 *
	 * @param inClass - the class whose package directory is to be found
	 * @return the package directory URL String, or null
	 * @see #findClassResource(Class, String)
	 */
	@Deprecated
	public static String getClassResourceBase(final Class<?> inClass) {
		final URL cl = findClassResource(inClass, "");
		if (cl != null) {
			String s = cl.toString();
			if (!s.endsWith("/")) {
				s += "/";
			}
			return s;
		}
		return null;
	}

	private static Object invokeStaticMethod(final String className, final String methodName, final Object arg) throws Exception {
		return invokeMethod(Class.forName(className), null, methodName, arg);
	}

	private static Object invokeInstanceMethod(final Object on, final String methodName, final Object arg) throws Exception {
		return invokeMethod(on.getClass(), on, methodName, arg);
	}

	private static Object invokeMethod(final Class<?> clazz, final Object on, final String methodName, final Object arg) throws Exception {
		final Method method = clazz.getMethod(methodName, arg.getClass());
		return method.invoke(on, arg);
	}

	/**
	 * <em>Deprecated:</em> Find an URL for a file resource, relative to a class. The class is given by name. If the
	 * class cannot be found, return null.
	 *
	 * @param className -
	 *            the name of the class to find
	 * @param fileName -
	 *            the file name relative to the class
	 * @return the URL to the file resource, or null
	 * @see #findClassResource(Class, String)
	 */
	@Deprecated
	public static URL findNamedClassResource(final String className, final String fileName) {
		try {
			return findClassResource(Class.forName(className), fileName);
		} catch (final Exception e) {
			// ignore
		}
		return null;
	}

	////////////////////////////////////////////////////////////////////////////
	// Class root detection wrt. class
	////////////////////////////////////////////////////////////////////////////

	/**
	 * Return the class path root URL of this class.
	 *
	 * @return the class root URL, or null
	 * @see #getOwnClassRootUrlWithHandler(URLStreamHandler)
	 */
	@Deprecated
	public static URL getOwnClassRootUrl() {
		return getOwnClassRootUrlWithHandler(null);
	}

	/**
	 * Return the class path root URL of this class.
	 *
	 * @param handler -
	 *            the {@link URLStreamHandler} to use
	 * @return the class root URL, or null
	 * @see #getClassRootUrl(URLStreamHandler, Class)
	 */
	@Deprecated
	public static URL getOwnClassRootUrlWithHandler(final URLStreamHandler handler) {
		return getClassRootUrl(handler, UrlUtils.class);
	}

	/**
	 * <em>Deprecated:</em> Determine the class path root of a class, as an URL.
	 * <ul>
	 * <li>for a class inside a .jar, the URL of the jar file is returned,</li>
	 * <li>for a class inside a folder, the URL of the folder is returned.</li>
	 * </ul>
	 * Other protocols yield null.
	 *
	 * @param handler -
	 *            the {@link URLStreamHandler} to use
	 * @param clazz -
	 *            the class whose root is to be determined
	 * @return the class root URL, or null
	 */
	@Deprecated
	public static URL getClassRootUrl(final URLStreamHandler handler, final Class<?> clazz) {
		try {
			final String classLocation = clazz.getName().replace('.', '/') + ".class";
			final ClassLoader loader = clazz.getClassLoader();
			final URL classUrl = loader.getResource(classLocation);
			if (classUrl == null) {
				return null;
			}
			final String protocol = classUrl.getProtocol();
			if (protocol == null) {
				return null;
			}
			if (protocol.equalsIgnoreCase("jar")) {
				final String classPath = classUrl.getPath();
				final int index = classPath.lastIndexOf("!/" + classLocation);
				if (index != -1) {
					return toUrl(classPath.substring(0, index), handler);
				}
				return null;
			} else if (protocol.equalsIgnoreCase("file")) {
				final String classPath = classUrl.toString();
				final int index = classPath.lastIndexOf(classLocation);
				if (index != -1) {
					return toUrl(classPath.substring(0, index), handler);
				}
				return null;
			} else {
				return null;
			}
		} catch (final Exception e) {
			return null;
		}
	}

	/**
	 * <em>Deprecated:</em> Resolve a path against the parent of this class' class path root.
	 *
	 * @param relativeUrl -
	 *            the relative URL
	 * @return the resolved URL, or null
	 */
	@Deprecated
	public static URL resolveFromClassRoot(final String relativeUrl) {
		return resolveFromClassRootWithHandler(relativeUrl, null);
	}

	/**
	 * <em>Deprecated:</em> Resolve a path against the parent of this class' class path root.
	 *
	 * @param relativeUrl -
	 *            the relative URL
	 * @param handler -
	 *            the {@link URLStreamHandler} to use when constructing the URL
	 * @return the resolved URL, or null
	 */
	@Deprecated
	public static URL resolveFromClassRootWithHandler(final String relativeUrl, final URLStreamHandler handler) {
		try {
			return resolveRelativeWithHandler(getOwnClassRootUrlWithHandler(handler), "../" + relativeUrl, handler);
		} catch (final Exception e) {
			return null;
		}
	}

	////////////////////////////////////////////////////////////////////////////
	// Data sources
	////////////////////////////////////////////////////////////////////////////

	/**
	 * Convert a byte array to a base64 "data:" URL, with no specific content type ("data:;base64,").
	 *
	 * @param data - the data to format
	 * @return the formatted data: URL String
	 */
	public static String toDataUri(final byte[] data) {
		return toDataUriWithType(data, null);
	}

	/**
	 * Convert a byte array to a base64 "data:" URL, with a specific content type ("data:[<media type>];base64,").
	 *
	 * @param data - the data to format
	 * @param mediaType - the content type to add to the data URL
	 * @return the formatted data: URL String
	 */
	public static String toDataUriWithType(final byte[] data, final String mediaType) {
		return "data:" + TextUtils.toStringOrEmpty(mediaType) + ";base64," + TextUtils.base64Encode(data); // NOI18N
	}

	////////////////////////////////////////////////////////////////////////////
	// Escaping
	////////////////////////////////////////////////////////////////////////////

	/**
	 * <em>Deprecated:</em> Escape a String using {@link com.dallator.util.Escaper#URI_COMPONENT}.
	 *
	 * @param str -
	 *            the String to be escaped
	 * @return an escaped String
	 * @see #escapeUriComponent(String)
	 * @see com.dallator.util.Escaper
	 */
	@Deprecated
	public static String escapeComponentLegacy(final String str) {
		return escapeUriComponent(str);
	}

	/**
	 * <em>Deprecated:</em> Convert a URI String to an escaped String.
	 *
	 * @param str -
	 *            the String to be escaped.
	 * @return an escaped String
	 * @see #encodeUri(String)
	 * @see com.dallator.util.Escaper
	 */
	@Deprecated
	public static String encodeUriLegacy(final String str) {
		return encodeUri(str);
	}

	////////////////////////////////////////////////////////////////////////////
	// Escaping of URIs
	////////////////////////////////////////////////////////////////////////////

	/**
	 * Escapes a String as an URI component.
	 *
	 * @param str -
	 *            the String to be escaped.
	 * @return an escaped String
	 * @see com.dallator.util.Escaper
	 */
	public static String escapeUriComponent(final String str) {
		return com.dallator.util.Escaper.URI_COMPONENT.escape(str);
	}

	/**
	 * Converts an URI String to an escaped String.
	 *
	 * @param str -
	 *            the String to be escaped.
	 * @return an escaped String
	 * @see com.dallator.util.Escaper
	 */
	public static String encodeUri(final String str) {
		return com.dallator.util.Escaper.unescape(str, true, true, false);
	}

	/**
	 * Converts a String to an escaped String using {@link com.dallator.util.Escaper#URI}.
	 *
	 * @param str -
	 *            the String to be escaped
	 * @return an escaped String
	 * @see com.dallator.util.Escaper
	 */
	public static String encodeUriPath(final String str) {
		return com.dallator.util.Escaper.URI.escape(str);
	}

	/**
	 * Converts an URI String to an escaped String, like {@link #encodeUri(String)} but with the first option disabled.
	 *
	 * @param str -
	 *            the String to be escaped
	 * @return an escaped String
	 * @see com.dallator.util.Escaper
	 */
	public static String encodeUriRelaxed(final String str) {
		return com.dallator.util.Escaper.unescape(str, false, true, false);
	}

	/**
	 * Opens a Reader to read a character sequence from an URLConnection.
	 *
	 * @param connection - the connection, which was opened.
	 * @return a character sequence representing the connection content
	 * @throws IOException -
	 *             if the content cannot be read
	 */
	public static Reader openReader(final URLConnection connection) throws IOException {
		final InputStream is = connection.getInputStream();
		final String encoding = charsetOf(connection.getContentType());
		if (!TextUtils.isEmpty(encoding)) {
			try {
				return new InputStreamReader(is, encoding);
			} catch (final Exception e) {
				// ignore
			}
		}
		// fall back to UTF-8
		return new InputStreamReader(is, "UTF-8"); // NOI18N
	}

	// returns the charset parameter of a content type, or null
	private static String charsetOf(final String contentType) {
		if (contentType != null) {
			for (final String param : contentType.split(";")) {
				final String p = param.trim();
				if (p.regionMatches(true, 0, "charset=", 0, 8)) {
					return p.substring(8).replace("\"", "").trim();
				}
			}
		}
		return null;
	}

	/**
	 * Resolve a relative URL against a base URL String and normalize the result. If the resolution fails, the value
	 * is returned unchanged. If the value is empty, the base URL is returned (or null, if it is empty too).
	 *
	 * @param baseUrl -
	 *            the base URL to use
	 * @param value -
	 *            the possibly relative URL to resolve against the base URL string
	 * @return the resolved URL String
	 */
	public static String resolveAndNormalize(final String baseUrl, final String value) {
		if (TextUtils.isEmpty(value)) {
			if (TextUtils.isEmpty(baseUrl)) {
				return null;
			} else {
				return baseUrl;
			}
		}
		String urlString = value;
		try {
			final URL url = resolveUrlDefaultHandler(baseUrl, value);
			urlString = url.toExternalForm();
			urlString = new URI(urlString).normalize().toString();
		} catch (final Exception e) {
			// ignore
		}
		return urlString;
	}

	////////////////////////////////////////////////////////////////////////////
	// Programmatic handler detection
	////////////////////////////////////////////////////////////////////////////

	/**
	 * Find an {@link URLStreamHandler} that matches a URLs protocol. If there is no handler, the default one is
	 * returned (protocol <em>""</em>).
	 *
	 * @param handlers - the map of available {@link URLStreamHandler}s
	 * @param url - the URL whose protocol is looked up
	 * @return the best handler for the protocol, or the default handler (with a <em>""</em> protocol), which may be
	 *         null
	 */
	public static URLStreamHandler findHandler(final Map<String, URLStreamHandler> handlers, final URL url) {
		if (handlers.containsKey(url.getProtocol())) {
			return handlers.get(url.getProtocol());
		} else {
			return handlers.get(""); // NOI18N
		}
	}

	public static String relativeUrl(final URL ctxUrl, final URL url) {
		final String ctx = ctxUrl.toExternalForm();
		if (url == null || !isSameServer(ctxUrl, url)) {
			return ctx;
		}
		try {
			final String path1 = stripLeadingSlashDrive(url.getPath());
			final String path2 = stripLeadingSlashDrive(ctxUrl.getPath());
			final String relative = Paths.get(path1.substring(0, path1.lastIndexOf('/') + 1)).relativize(Paths.get(path2)).toString().replace(File.separatorChar, '/');
			if (relative.endsWith("..") && !ctx.endsWith("/")) {
				// the relative path ends at a parent directory: append the last segment of the URL
				return relative + PARENT_DIR_SEGMENT + ctx.substring(ctx.lastIndexOf('/'));
			}
			return relative;
		} catch (final Exception e) {
			// ignore
		}
		return ctx;
	}

	// removes the leading slash before a drive letter ("/C:...")
	private static String stripLeadingSlashDrive(final String path) {
		if (path.length() > 2 && path.charAt(2) == ':' && path.charAt(0) == '/') {
			final char drive = path.charAt(1);
			if (drive >= 'A' && drive <= 'Z' || drive >= 'a' && drive <= 'z') {
				return path.substring(1);
			}
		}
		return path;
	}

	////////////////////////////////////////////////////////////////////////////
	// Misc. data
	////////////////////////////////////////////////////////////////////////////

	/**
	 * Return a cropped data {@link URL} String that can be used as a display name. The payload part is abbreviated.
	 *
	 * @param value -
	 *            the string to abbreviate
	 * @return the abbreviated string
	 */
	public static String abbreviateDataUri(final String value) {
		if (value == null) {
			return value;
		}
		// keep the part up to the comma, abbreviate the payload
		int i = 4; // after data
		if (value.contains(",")) {
			i = value.indexOf(",") + 1;
		}
		return value.substring(0, i) + TextUtils.abbreviateMiddle(value.substring(i), 20);
	}

	private static String abbreviateBlobUri(final String value) {
		if (value == null) {
			return value;
		}
		// abbreviate the last path segment
		int i = 4;
		if (value.contains("/")) {
			i = value.lastIndexOf("/") + 1;
		}
		return value.substring(0, i) + TextUtils.abbreviateMiddle(value.substring(i), 20);
	}

	/**
	 * Resolve the content type of a resource. Request a HEAD for HTTP connections, in order to avoid reading content
	 * data.
	 *
	 * @param url - the resource location
	 * @return the content type, or null
	 * @throws IOException - if the content type cannot be determined.
	 */
	@Deprecated
	public static String getContentType(final URL url) throws IOException {
		InputStream is = null;
		final URLConnection connection = url.openConnection();
		try {
			if (connection instanceof HttpURLConnection) {
				((HttpURLConnection)connection).setRequestMethod("HEAD");
				final int status = ((HttpURLConnection)connection).getResponseCode(); // throws IOException
				if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
					throw new IOException("Could not determine content type (status " + status + ")");
				}
			} else {
				// read content data for other protocols
				is = connection.getInputStream(); // throws IOException
				is.read();
			}
			return connection.getContentType();
		} finally {
			if (is != null) {
				is.close();
			}

		}
	}

	/**
	 * <em>Deprecated:</em> Convert a {@link URL} to a normalized {@link URL} instance. Leading "/.." segments of the
	 * path are removed and the port is omitted if it is the default port. When <code>normalizeUrl</code> is
	 * <b>true</b>, the user info, query and ref are dropped, and "jar:" URLs are replaced by the URL of their jar file.
	 *
	 * @param url -
	 *            the URL to convert and normalize
	 * @param handler -
	 *            The {@link URLStreamHandler} to use when constructing the URL
	 * @param normalizeUrl -
	 *            indicates whether user info, query and ref are to be dropped
	 * @return an {@link URL}
	 * @throws MalformedURLException if the URL cannot be converted
	 */
	@Deprecated
	public static URL normalizeUrlWithFlag(final URL url, final URLStreamHandler handler, final boolean normalizeUrl) throws MalformedURLException {
		try {
			final int defaultPort = url.getDefaultPort();
			if (normalizeUrl && JAR_PROTOCOL.equals(url.getProtocol())) {
				try {
					final JarURLConnection jarURLConnection = (JarURLConnection)url.openConnection();
					final URL jarFileUrl = jarURLConnection.getJarFileURL();
					// return value not used
					jarFileUrl.getDefaultPort();
					return normalizeUrlWithFlag(jarFileUrl, handler, normalizeUrl);
				} catch (final IOException e) {
					throw new MalformedURLException(e.getMessage());
				}
			}
			URL normalizedUrl = encodeInvalidUri(url.toExternalForm()).normalize().toURL(); // throws URISyntaxException
			if (DATA_PROTOCOL.equals(normalizedUrl.getProtocol())) {
				return toUrl(normalizedUrl.toExternalForm(), handler);
			}
			String path = normalizeUrl ? normalizedUrl.getPath() : normalizedUrl.getFile();
			// remove leading "/.." segments
			if (TextUtils.isNotEmpty(path) && path.startsWith(PARENT_DIR_SEGMENT)) {
				while (path.startsWith(PARENT_DIR_SEGMENT)) {
					path = path.substring(PARENT_DIR_SEGMENT.length());
				}
			}
			final StringBuilder urlString = new StringBuilder();
			urlString.append(normalizedUrl.getProtocol());
			urlString.append(":"); // NOI18N
			if (TextUtils.isNotEmpty(normalizedUrl.getAuthority())) {
				urlString.append("//"); // NOI18N
				final String normalizedUserInfo = normalizedUrl.getUserInfo();
				if (!normalizeUrl && TextUtils.isNotEmpty(normalizedUserInfo)) {
					urlString.append(normalizedUserInfo);
					urlString.append("@"); // NOI18N
				}
				urlString.append(normalizedUrl.getHost());
				final int port = normalizedUrl.getPort();
				if (port >= 0 && port != defaultPort) {
					urlString.append(":"); // NOI18N
					urlString.append(port);
				}
			}
			urlString.append(path);
			final String normalizedRef = normalizedUrl.getRef();
			if (!normalizeUrl && TextUtils.isNotEmpty(normalizedRef)) {
				urlString.append("#");
				urlString.append(normalizedRef);
			}
			normalizedUrl = toUrl(urlString.toString(), handler);
			return normalizedUrl;
		} catch (final URISyntaxException e) {
			throw new MalformedURLException(TextUtils.describeExceptionWith(e, false, ": "));
		}
	}

	public static String toCanonicalString(final URL referenceUrl, final URLStreamHandler handler) {
		URL url = referenceUrl;
		try {
			url = normalizeUrlWithFlag(url, handler, false);
		} catch (final MalformedURLException e1) {
			// ignore
		}
		if (url.getProtocol().equals(FILE_PROTOCOL)) {
			try {
				return fixFileUri(url.toURI(), ClassNames.isWindows()).toString();
			} catch (final URISyntaxException e) {
				// ignore
			}
		}
		return url.toExternalForm();
	}

	/**
	 * Strip the content(payload) part of an url and leave unchanged those which are not of 'data' protocol
	 *
	 * @param referenceUrl the url
	 * @return the transformed external form of the url.
	 */
	public static String stripDataUriPayload(final URL referenceUrl) {
		if (referenceUrl.getProtocol().equals(DATA_PROTOCOL)) {
			final String externalForm = referenceUrl.toExternalForm();
			return externalForm.substring(0, externalForm.indexOf(",") + 1);
		} else {
			return referenceUrl.toExternalForm();
		}
	}

	/**
	 * @param url url/path/file name which file name should be extracted.
	 * @return the leaf from the url/path/file name.
	 */
	public static String fileNameOf(final String url) {
		if (TextUtils.isEmpty(url)) {
			return url;
		}
		try {
			final URL regularUrl = resolveUrlDefaultHandler("http://host/path1/path2/path3/file", url);
			final String path = regularUrl.getPath();
			return path.substring(path.lastIndexOf('/') + 1);
		} catch (final Exception e) {
			return url;
		}
	}

	/**
	 * Converts the input uriString with {@link #canonicalUriString(URI)} if it is a {@link URI} string, otherwise
	 * returns the input as is.
	 *
	 * @param uriString a URI string that may or may not be a valid {@link URI} string.
	 * @return the input uriString if it is not a {@link URI} string, otherwise the converted {@link URI} string.
	 */
	public static String normalizeUriOrOriginal(final String uriString) {
		if (uriString != null) {
			try {
				return canonicalUriString(new URI(uriString));
			} catch (final URISyntaxException e) {
				return uriString;
			}
		}
		return uriString;
	}

	/**
	 * Converts a {@link URL} with {@link #canonicalUriString(URI)}, or returns its String form if it is no valid
	 * {@link URI}.
	 *
	 * @return the converted {@link URI} String
	 * @see #normalizeUriOrOriginal(String)
	 */
	public static String toNormalizedString(final URL url) {
		if (url != null) {
			try {
				return canonicalUriString(url.toURI());
			} catch (final URISyntaxException e) {
				// ignore
			}
		}
		return url + "";
	}

	/*
	 * Convert a URI to a String for display: "file:" URIs get fixed slashes, "data:" and "blob:" URIs are abbreviated.
	 */
	public static String canonicalUriString(final URI url) {
		if (url == null) {
			return null;
		}
		final URI initialUri = url;

		if (initialUri.isAbsolute()) {
			switch (initialUri.getScheme().toLowerCase()) {
				case FILE_PROTOCOL:
					return fixFileUri(initialUri, ClassNames.isWindows()).toString();
				case DATA_PROTOCOL:
					return abbreviateDataUri(initialUri.toString());
				case BLOB_PROTOCOL:
					return abbreviateBlobUri(initialUri.toString());
			}
		}
		return initialUri.toString();
	}

	/*
	 * Format a URL String for display: the quoted input, followed by its normalized, escaped, punycode-decoded and file
	 * path forms in parentheses, where these differ.
	 */
	public static String formatUrlForDisplay(final String inputString) {
		String fallback = inputString;
		try {
			final String input = TextUtils.toStringOrEmpty(normalizeUriOrOriginal(inputString));
			final String quotedInput = '"' + input + '"';
			fallback = quotedInput;

			URL initialUrl = SecurityContext.inert().newURL(input);
			try {
				initialUrl = initialUrl.toURI().normalize().toURL();
			} catch (final Exception e) {
				// ignore
			}
			final String canonicalForm = UrlUtils.toNormalizedString(initialUrl);
			final String uriEncoded = normalizeUriOrOriginal(encodeUriRelaxed(canonicalForm));
			final String fileForm;
			if ("file".equals(initialUrl.getProtocol()) && TextUtils.isEmpty(initialUrl.getHost())) {
				fileForm = UrlUtils.urlToFile(initialUrl).getAbsoluteFile().toString();
			} else {
				fileForm = null;
			}

			// resolve punycode (xn--).
			final String idnaForm = TextUtils.replaceGroupWithFunction(uriEncoded, "(/)(xn--.*?)($|\\/)", 2, IDN::toUnicode);

			// Remove duplicates for nicer outputs

			final String standardized = input.equals(canonicalForm) ? null : canonicalForm;
			final String idnaVersion = input.equals(idnaForm) || Objects.equals(standardized, idnaForm) ? null : idnaForm;

			String result = quotedInput;
			if (!TextUtils.isEmpty(standardized) || !TextUtils.isEmpty(idnaVersion) || !TextUtils.isEmpty(fileForm)) {
				final StringBuilder auxBuffer = new StringBuilder(quotedInput.length() * 5);
				if (!TextUtils.isEmpty(standardized)) {
					auxBuffer.append('"').append(standardized).append("\", ");
				}
				if (!TextUtils.isEmpty(idnaVersion)) {
					auxBuffer.append('"').append(idnaVersion).append("\", ");
				}
				if (!TextUtils.isEmpty(fileForm)) {
					auxBuffer.append('"').append(fileForm).append("\", ");
				}
				result += " (" + auxBuffer.substring(0, auxBuffer.length() - 2) + ")";
			}
			return result;
		} catch (final Exception error) {
			// ignore
		}
		return fallback;
	}

	public static boolean isSameServer(final URL url1, final URL url2) {
		return url1.getProtocol().equals(url2.getProtocol()) && url1.getHost().equals(url2.getHost())
			&& getEffectivePort(url1) == getEffectivePort(url2);
	}

	public static int getEffectivePort(final URL url) {
		final int port = url.getPort();
		return port >= 0 ? port : url.getDefaultPort();
	}


	/* ========== the names the security context and other callers use for the members above ========== */

	public static URL toURL(final String urlOrFilePath) throws MalformedURLException {
		return parseUrlOrFile(urlOrFilePath, null);
	}

	public static URL createUrlFromString(final String urlString, final URLStreamHandler handler) throws MalformedURLException {
		return toUrl(urlString, handler);
	}

	public static URL resolveUrlOrFile(final String baseUrlString, final String urlString, final URLStreamHandler handler)
			throws MalformedURLException {
		return resolveUrlWithHandler(baseUrlString, urlString, handler);
	}

	public static URL createUrlFromSpec(final URL baseUrl, final String urlString, final URLStreamHandler handler,
			final boolean keepNullHandler) throws MalformedURLException {
		return resolveRelativeFull(baseUrl, urlString, handler, keepNullHandler);
	}

	public static InputStream makeInputStream(final String urlOrFilePath, final URLStreamHandler handler) throws IOException {
		return openStreamWithHandler(urlOrFilePath, handler);
	}

	public static InputSource inputSourceFromUrl(final String urlOrFilePath, final URLStreamHandler handler)
			throws MalformedURLException {
		return toInputSourceWithHandler(urlOrFilePath, handler);
	}

	public static File toFile(final URL baseDir, final String url) {
		return resolveFile(baseDir, url);
	}

	public static URI createCleanURI(final String uriString) throws URISyntaxException {
		return encodeInvalidUri(uriString);
	}

	public static String cleanUriString(final String uriString) {
		return normalizeUriString(uriString);
	}

	public static URL getCleanURL(final URL url, final URLStreamHandler handler) {
		return normalizeUrlWithHandler(url, handler);
	}

	public static URL getResource(final Class<?> resourceBase, final String resourceName) {
		return findClassResource(resourceBase, resourceName);
	}

	public static String getResourceDir(final Class<?> resourceBase) {
		return getClassResourceBase(resourceBase);
	}

	public static URL getResourceRef(final String resourceName, final String resourceBase) {
		return findNamedClassResource(resourceBase, resourceName);
	}

	public static URL getJarLocation(final URLStreamHandler handler, final Class<?> resourceBase) {
		return getClassRootUrl(handler, resourceBase);
	}

	public static URL getRootResource(final String resourceName, final URLStreamHandler handler) {
		return resolveFromClassRootWithHandler(resourceName, handler);
	}

	public static String getCanonicalURLString(final URL url, final URLStreamHandler handler) {
		return toCanonicalString(url, handler);
	}

	public static String urlToNormalizedString(final URL url) {
		return toNormalizedString(url);
	}

	public static String toDataUrlWithType(final byte[] data, final String mediaType) {
		return toDataUriWithType(data, mediaType);
	}

}
