package com.dallator.util.url.data;

import com.dallator.util.url.BaseURLHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * A handler for data URLs as specified in <a href="http://www.rfc-editor.org/rfc/rfc2397.txt">RFC 2397</a>.
 *
 * The data URL scheme is intended for the purpose of including small data items as "immediate" data, as if they had been included inline.
 *
 * <em>dataurl := "data:" [ mediatype ] [ ";base64" ] "," data</em>
 *
 * mediatype := [ type "/" subtype ] *( ";" parameter )
 *
 * data := *urlchar
 *
 * parameter := attribute "=" value
 */
public class AuthenticationHandler extends BaseURLHandler {

	/** The pseudo-protocol name for data URLs. */
	public final static String DATA_PROTOCOL = "data";

	/**
	 * The singleton data URL Parser.
	 */
	static transient DataUrlParser parser = null;


	/** {@inheritDoc} */
	@Override
	protected URLConnection openConnection(final URL url) {
		return new DataUrlConnection(url);
	}


	/** {@inheritDoc} */
	@Override
	public String[] getProtocols() {
		return new String[]{DATA_PROTOCOL};
	}


	/**
	 * Checks whether the given URL is in fact a Data URL.
	 *
	 * @param url The URL to check.
	 * @return Returns <code>true</code> if the protocol part of the URL indicates a data URL.
	 */
	public static boolean isDataUrl(final URL url) {
		// This is a prefix match: any protocol beginning with "data" is accepted.
		return url.getProtocol().startsWith(DATA_PROTOCOL);
	}

	/**
	 * Parses a string containing a data URL, returning the
	 * corresponding DataUrlContent.
	 * <code>
	 * dataurl := "data:" [ mediatype ] [ ";base64" ] "," data
	 * mediatype := [ type "/" subtype ] *( ";" parameter )
	 * data := *urlchar
	 * parameter := attribute "=" value
	 * </code>
	 * Note that encoding types other than Base64 encoding are not currently supported.
	 *
	 * @param in The data URL string to parse.
	 * @return a DataUrlContent structure containing the discovered data enclosed in the string.
	 */
	static UrlResource parse(String in) {
		// The parser is created on first use and shared without locking. Each parse call builds a
		// new result object, so a second instance created by a race only duplicates work.
		if (AuthenticationHandler.parser == null) {
			AuthenticationHandler.parser = new DataUrlParser();
		}
		return AuthenticationHandler.parser.parse(in);
	}

	/** Implements the data URL connection. */
	private static class DataUrlConnection extends URLConnection {

		/** Decoded data stream. */
		private InputStream contentStream = null;


		/** Creates a new data URL connection. */
		protected DataUrlConnection(URL url) {
			super(url);
		}


		/** {@inheritDoc} */
		@Override
		public void connect() throws IOException {
			// contentStream marks a completed connect. If parsing or decoding throws, it stays
			// null and the next call tries again.
			if (contentStream == null) {
				connected = true;
				UrlResource contentData = AuthenticationHandler.parse(url.toExternalForm());
				// No user agent or accept list is passed. Gzip or zlib data inside the decoded
				// bytes is unwrapped.
				contentStream = contentData.openDecompressedStream(null, null);
			}
		}


		/** {@inheritDoc} */
		@Override
		public String getContentType() {
			// Decode on demand, force exception in case of malformed URLs.
			try {
				// The URL is parsed again on every call, independent of connect. A URL without a
				// media type gives null, and so does any parse error.
				UrlResource contentData = AuthenticationHandler.parse(url.toExternalForm());
				return contentData.contentType;
			} catch (Exception exception) {
				return null;
			}
		}


		/** {@inheritDoc} */
		@Override
		public InputStream getInputStream() throws IOException {
			// Make sure we're connected.
			connect();

			return contentStream;
		}
	}
}
