package com.dallator.util.url.data;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipException;

/**
 * A class which encapsulates the parts of a URL and can open a stream to the addressed resource.
 */
public class UrlResource {

	/** The header key used for specifying a user agent. Used when attempting to open a URL. */
	String userAgentHeader     = "User-Agent";
	/** The header key used for specifying content types which will be accepted when retrieving a resource. */
	String acceptHeader        = "Accept";
	/** The header key used for specifying languages which will be accepted when retrieving a resource. */
	String acceptLanguageHeader      = "Accept-Language";
	/** The header key used for specifying encodings which will be accepted when retrieving a resource. */
	String acceptEncodingHeader        = "Accept-Encoding";

	/**
	 * Shared list of accepted encodings.
	 */
	protected static List acceptedEncodings;

	static {
		// Only gzip is advertised in Accept-Encoding. The list is static and shared, so a change
		// affects every instance.
		UrlResource.acceptedEncodings = new LinkedList();
		UrlResource.acceptedEncodings.add("gzip");
	}

	/** The magic number at the start of gzip data. */
	public static final byte[] GZIP_MAGIC = {(byte) 0x1f, (byte) 0x8b};

	/**
	 * Try and determine if the current stream contains compressed data, and if so, unwrap that data stream in the appropriate stream decoder.
	 */
	public static InputStream decompress(InputStream input_stream) throws java.io.IOException {
		InputStream decompressed_stream = null;

		// Peeking at two bytes needs mark and reset, so streams without mark support are wrapped
		// first.
		if (!input_stream.markSupported()) {
			input_stream = new BufferedInputStream(input_stream);
		}
		final byte[] detect_bytes = new byte[2];
		try {
			input_stream.mark(2);
			// A short read leaves the missing bytes at 0, which matches neither the gzip nor the
			// zlib test, so such streams are returned as they are.
			input_stream.read(detect_bytes);
			input_stream.reset();
		} catch (Exception e) {
			input_stream.reset();
			return input_stream;
		}
		final byte b0 = detect_bytes[0];
		final byte b1 = detect_bytes[1];

		// analyze first two bytes.

		// try and detect gzip stream
		if (b0 == UrlResource.GZIP_MAGIC[0] && b1 == UrlResource.GZIP_MAGIC[1]) {
			// GZIPInputStream reads the gzip header in its constructor, so a corrupt header throws
			// here.
			decompressed_stream = new GZIPInputStream(input_stream);
		} else if (((b0 & 0x0f) == 0x08) && ((b0 >>> 4) <= 7)) { // Not a gzip magic number, but could be a zlib stream of standard deflate data
			// The compression info in the LH nibble of b0 is less than 8, and the compression
			// format is standard deflate (8), so it could be zlib compressed (rfc1950).
			// The first byte of zlib data is: CMF (method + info as above)
			// then FLG (flags, plus compression info, and check bits (last 5))
			// the rules are:
			// compression method === 8
			// ((CMF * 256) + FLG) % 31 === 0
			if (((((b0 & 0xff) * 256) + (b1 & 0xff)) % 31) == 0) {
				// Example: the common zlib header 0x78 0x9C gives 120*256+156 = 30876 = 31*996, so
				// it passes.
				try {
					// The probe reads through input_stream, and the mark lets those reads be
					// undone. A ZipException from the probe means the bytes are not deflate data,
					// and the raw stream is returned.
					input_stream.mark(100);
					// probe the data; the underlying stream is reset afterwards.
					InputStream other_decompressed_stream = new InflaterInputStream(input_stream);
					if (!other_decompressed_stream.markSupported()) {
						other_decompressed_stream = new BufferedInputStream(other_decompressed_stream);
					}
					other_decompressed_stream.mark(2);
					// Reading forces the inflater to decode, which is what raises the
					// ZipException.
					other_decompressed_stream.read(detect_bytes);
					input_stream.reset();
					// The probe is discarded and a fresh inflater starts on the rewound stream.
					decompressed_stream = new InflaterInputStream(input_stream);
				} catch (ZipException ze) {
					input_stream.reset();
					return input_stream;
				}
			} else {
				// The method nibble fits but the header checksum does not, so the data is passed
				// through raw.
				decompressed_stream = input_stream;
			}
		} else {
			decompressed_stream = input_stream;
		}
		return decompressed_stream;
	}


	/** The protocol being used. Content retrieval will occur by default using this protocol. */
	public String protocol = null;
	/** The host being targeted. Content retrieval will occur by default from this host. */
	public String host     = null;
	/** The port being used. Content retrieval will occur by default by accessing this port on host. */
	public int port = -1;
	/** The file or path being addressed. Content retrieval will occur by default by accessing this file on the host and port. */
	public String file = null;
	/** Anchor of fragment being used. */
	public String ref  = null;
	/** The MIME type of the connection. */
	public String contentType     = null;
	/** The encoding type of the connection. */
	public String contentEncoding = null;
	/**
	 * The referenced stream which code can use, if it exists.
	 */
	public InputStream stream = null;
	/** A flag to indicate that a stream has been opened since this bean has been established. */
	public boolean opened = false;


	/** A default constructor. */
	public UrlResource() {
		super();
	}

	public UrlResource(final URL url) {
		super();

		protocol = url.getProtocol();
		// Empty parts become null so that equals, hashCode and toString treat empty and absent
		// parts alike.
		if ((protocol != null) && (protocol.length() == 0)) {
			protocol = null;
		}
		host = url.getHost();
		if ((host != null) && (host.length() == 0)) {
			host = null;
		}
		port = url.getPort();

		file = url.getFile();
		if ((file != null) && (file.length() == 0)) {
			file = null;
		}

		ref = url.getRef();
		if ((ref != null) && (ref.length() == 0)) {
			ref = null;
		}
	}

	protected URL toUrl() throws MalformedURLException {
		URL result = null;
		// Without both protocol and host, the URL is parsed from toString(), as for host-less file
		// URLs.
		if ((protocol != null) && (host != null)) {
			String path = "";
			if (file != null) {
				path = file;
			}

			// A port of -1 leaves the protocol's default port in effect.
			if (port == -1) result = new URL(protocol, host, path);
			else result = new URL(protocol, host, port, path);
		} else {
			result = new URL(toString());
		}
		return result;
	}

	/**
	 * Implement an algorithm which is guaranteed to equate to equal equals objects and hopefully have equal hash values for most non-equal equals objects.
	 */
	@Override
	public int hashCode() {
		// everything else is null compare.
		int result = port;

		// lexical compare
		if (protocol != null) {
			result = result ^ protocol.hashCode();
		}
		if (host != null) {
			result = result ^ host.hashCode();
		}

		// complex compare
		if (file != null) {
			final int file_len = file.length();
			// Only the last 20 characters of file and ref are hashed. equals compares them in
			// full, so equal objects still hash alike.
			if (file_len > 20) {
				result = result ^ file.substring(file_len - 20).hashCode();
			} else {
				result = result ^ file.hashCode();
			}
		}
		if (ref != null) {
			final int ref_len = ref.length();
			if (ref_len > 20) {
				result = result ^ ref.substring(ref_len - 20).hashCode();
			} else {
				result = result ^ ref.hashCode();
			}
		}

		return result;
	}

	/**
	 * Compares two resources for equality of port, protocol, host, reference and file.
	 */
	@Override
	public boolean equals(final Object object) {
		if (object == null) return false;
		if (!(object instanceof UrlResource)) return false;
		final UrlResource uloa = (UrlResource) object;
		if (uloa.port != port) return false;
		if (uloa.protocol == null) {
			if (protocol != null) return false;
		} else if (protocol == null) {
			return false;
		} else if (!uloa.protocol.equals(protocol)) return false;
		if (uloa.host == null) {
			if (host != null) return false;
		} else if (host == null) {
			return false;
		} else if (!uloa.host.equals(host)) return false;
		if (uloa.ref == null) {
			if (ref != null) return false;
		} else if (ref == null) {
			return false;
		} else if (!uloa.ref.equals(ref)) return false;
		if (uloa.file == null) {
			if (file != null) return false;
		} else if (file == null) {
			return false;
		} else if (!uloa.file.equals(file)) return false;

		return true;
	}

	public String getContentType(final String defaultType) {
		String result = contentType;
		if (result == null) {
			// The content type is learned by opening the connection once. Only HTTP connections
			// fill it, a failed open leaves it null, and the opened stream stays cached in stream.
			if (!opened) {
				try {
					openConnectionStream(defaultType, null, null);
				} catch (IOException ioe) {
					// The content type stays unknown.
				}
			}
			result = contentType;
		}
		return result;
	}

	public String getContentEncoding(final String defaultType) {
		String result = contentEncoding;
		if (result == null) {
			if (!opened) {
				try {
					openConnectionStream(defaultType, null, null);
				} catch (IOException ioe) {
					// The content encoding stays unknown.
				}
			}
			result = contentEncoding;
		}
		return result;
	}

	public boolean isWellFormed() {
		boolean result = true;
		try {
			toUrl();
		} catch (MalformedURLException mue) {
			result = false;
		}
		return result;
	}

	/**
	 * Open a decompressed stream, using the iterator over the accepted mime-types, and the shared list of accepted content-encodings.
	 *
	 * @param userAgent            The user agent to send, or <code>null</code>.
	 * @param acceptedContentTypes The accepted content types, or <code>null</code>.
	 * @return The decompressed stream, or <code>null</code> if no stream could be opened.
	 * @throws java.io.IOException If the stream cannot be opened.
	 */
	public InputStream openDecompressedStream(final String userAgent, final Iterator acceptedContentTypes) throws java.io.IOException {
		final InputStream raw_stream = openConnectionStream(userAgent, acceptedContentTypes, UrlResource.acceptedEncodings.iterator());
		if (raw_stream == null) return null;

		// Clearing stream hands the cached stream over to the caller, so the next open connects
		// again.
		stream = null;
		return UrlResource.decompress(raw_stream);
	}

	public InputStream openStream(final String userAgent, final Iterator acceptedContentTypes) throws java.io.IOException {
		final InputStream result = openConnectionStream(userAgent, acceptedContentTypes, null);
		stream = null;
		return result;
	}

	protected InputStream openConnectionStream(final String userAgent, final Iterator acceptedContentTypes, final Iterator acceptedEncodings) throws java.io.IOException {
		InputStream result = stream;

		// don't open stream again !!!
		if (result != null) return result;

		// opened is set before the URL is built, so a failed attempt is not retried by the content
		// type and encoding getters.
		opened = true;
		final URL url;
		try {
			url = toUrl();
		} catch (MalformedURLException mue) {
			throw new IOException("Unable to make sense of URL for connection");
		}

		if (url == null) return null;

		final URLConnection connection = url.openConnection();
		if (connection instanceof HttpURLConnection) {
			// Request headers are set only for HTTP connections. For other protocols the arguments
			// are ignored.
			if (userAgent != null) connection.setRequestProperty(userAgentHeader, userAgent);
			// add accepted content-types
			if (acceptedContentTypes != null) {
				String prop = "";
				Object cto = null;

				while (acceptedContentTypes.hasNext()) {
					cto = acceptedContentTypes.next();
					prop = prop + cto;
					if (acceptedContentTypes.hasNext()) {
						prop = prop + ",";
					}
				}
				connection.setRequestProperty(acceptHeader, prop);
			}
			// add accepted encoding types
			if (acceptedEncodings != null) {
				String prop = "";
				Object ao = null;
				while (acceptedEncodings.hasNext()) {
					ao = acceptedEncodings.next();
					prop = prop + ao;
					if (acceptedEncodings.hasNext()) {
						prop = prop + ",";
					}
				}
				connection.setRequestProperty(acceptEncodingHeader, prop);
			}
			// getContentType sends the request, so all request properties must be set before this
			// call.
			contentType = connection.getContentType();
			contentEncoding = connection.getContentEncoding();
		}

		result = connection.getInputStream();

		stream = result;
		return result;
	}

	public String getBase() {
		String result = "";
		if (protocol != null) result = result + protocol + ":";
		if ((host != null) || (port != -1)) {
			result = result + "//";
			if (host != null) result = result + host;
			if (port != -1) result = result + ":" + port;
		}
		return result;
	}

	/**
	 * Compare this UrlResource with another UrlResource for whether they reference the same resource,
	 * i.e. whether port, file, host and protocol are equal; the fragment/anchor is ignored.
	 */
	protected boolean isSameLocation(final UrlResource other) {
		final boolean result;
		if (this == other) {
			result = true;
		} else if ((port != other.port) || ((file != other.file) && ((file == null) || (!file.equals(other.file))))
				|| ((host != other.host) && ((host == null) || (!host.equals(other.host))))
				|| ((protocol != other.protocol) && ((protocol == null) || (!protocol.equals(other.protocol))))) {
			result = false;
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * Implement toString (if there is no reference to a file, do not add anything)
	 */
	@Override
	public String toString() {
		String result = getBase();

		if (file != null) {
			result = result + file;
		}

		if (ref != null) {
			result = result + "#" + ref;
		}

		return result;
	}
}
