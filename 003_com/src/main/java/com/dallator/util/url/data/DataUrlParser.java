/*
 * Splits a data URL string into scheme, header and payload, filling a DataUrlContent through its
 * UrlResource fields. The header goes into host, its media type into contentType, and a trailing
 * parameter without '=' into contentEncoding. A charset parameter goes into charset, and the text
 * after the comma goes into file. Reading the content percent-decodes file into bytes and, when
 * the encoding is exactly "base64", wraps them in a Base64 decoder.
 */
package com.dallator.util.url.data;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.Iterator;

/**
 * Parses data URL strings.
 */
public class DataUrlParser {

	static final String DATA_SCHEME = "data";

	static final String BASE64_ENCODING = "base64";

	static final String CHARSET_PARAM = "charset";

	protected String defaultScheme = DataUrlParser.DATA_SCHEME;

	public UrlResource parse(final String data_url) {
		final DataUrlContent result = new DataUrlContent();
		int sindex = 0;
		int cindex = data_url.indexOf(':');

		// A colon only ends the scheme if the text before it holds no '/'; otherwise protocol
		// stays null and the header search starts at index 0.
		if (cindex != -1) {
			result.protocol = data_url.substring(sindex, cindex);
			if (result.protocol.indexOf('/') == -1) {
				sindex = cindex + 1;
			} else {
				result.protocol = null;
				sindex = 0;
			}
		}

		cindex = data_url.indexOf(',', sindex);
		if ((cindex == -1) || (cindex == sindex)) {
			// "data:,..." with no mime-type/param is ok.
			cindex = cindex + 1;
		} else {

			// Check for parameters: currently just contentType possibly followed by ";base64"
			result.host = data_url.substring(sindex, cindex);
			cindex = cindex + 1;

			// check for base64 encoding
			int eindex = result.host.lastIndexOf(';');

			// Example: for header "text/plain;charset=UTF-8;base64" the tail after the last ';'
			// has no '=', so contentEncoding is "base64" and contentType is
			// "text/plain;charset=UTF-8"; a tail like "charset=UTF-8" keeps the whole header as
			// contentType.
			if ((eindex == -1) || (eindex == result.host.length())) {
				result.contentType = result.host;
			} else {
				final String tmp = result.host.substring(eindex + 1);
				if (tmp.indexOf('=') == -1) {
					result.contentEncoding = tmp;
					result.contentType = result.host.substring(0, eindex);
				} else {
					result.contentType = result.host;
				}

				// check for charset
				eindex = result.contentType.indexOf(';', 0);
				// Checks each ';'-separated parameter after the media type; parameters without '='
				// are ignored, and a later charset overwrites an earlier one.
				if (eindex != -1) {
					int sc = eindex + 1;
					for (; sc < result.contentType.length(); sc = eindex + 1) {
						eindex = result.contentType.indexOf(';', sc);
						if (eindex == -1) eindex = result.contentType.length();
						final String kv = result.contentType.substring(sc, eindex);
						sindex = kv.indexOf('=');
						if (sindex != -1) {
							if (DataUrlParser.CHARSET_PARAM.equals(kv.substring(0, sindex))) {
								result.charset = kv.substring(sindex + 1);
							}
						}
					}
				}
			}
		}

		// Following the initial header is data, between one and four characters per byte
		if (cindex < data_url.length()) {
			// When the comma is the last character, file stays null, so isWellFormed returns
			// false.
			result.file = data_url.substring(cindex);
		}

		return result;
	}

	static class DataUrlContent extends UrlResource {

		String charset = null;

		@Override
		public boolean isWellFormed() {
			return file != null;
		}

		@Override
		public String getBase() {
			String result = "data:";

			if (host != null) {
				result = result + host;
			}

			result = result + ",";

			return result;
		}

		@Override
		public String toString() {
			String result = getBase();

			if (file != null) {
				result = result + file;
			}

			return result;
		}


		/**
		 * Returns the parsed type as is; defaultType is ignored and no stream is opened to find
		 * it.
		 */
		@Override
		public String getContentType(final String defaultType) {
			return contentType;
		}


		@Override
		public String getContentEncoding(final String defaultType) {
			return contentEncoding;
		}

		@Override
		protected InputStream openConnectionStream(final String userAgent, final Iterator accepted, final Iterator acceptEncs) throws IOException {
			// Percent-decoding runs before Base64, so the decoder sees unescaped bytes; the
			// encoding check is case-sensitive.
			stream = DataUrlParser.DataUrlContent.decodePercent(file == null ? "" : file);
			if (DataUrlParser.BASE64_ENCODING.equals(contentEncoding)) {
				stream = Base64.getDecoder().wrap(stream);
			}
			return stream;
		}

		/**
		 * Decode percent-encoded byte values within a string.
		 */
		public static InputStream decodePercent(final String escapes) {
			final int len = escapes.length();
			final byte[] decoded = new byte[len];
			char c, c2;
			int decoded_ptr = 0;

			for (int i = 0; i < len; i++) {
				c = escapes.charAt(i);
				switch (c) {
					case '%':
						// decode two hex-digits as a byte or skip
						// three undecoded characters
						if ((i + 2) < len) {
							i = i + 2;
							byte bval;
							c = escapes.charAt(i - 1);
							c2 = escapes.charAt(i);

							if (c >= '0' && c <= '9') {
								bval = (byte) (c - '0');
							} else if (c >= 'a' && c <= 'z') {
								bval = (byte) (c - 'a' + 10);
							} else if (c >= 'A' && c <= 'Z') {
								bval = (byte) (c - 'A' + 10);
							} else
								break;
							// Example: "%41" gives 4 * 16 + 1 = 65. If a character is neither
							// digit nor letter, the break leaves the switch with i already
							// advanced, dropping all three characters.
							bval = (byte) (bval * 16);
							if (c2 >= '0' && c2 <= '9') {
								bval += (byte) (c2 - '0');
							} else if (c2 >= 'a' && c2 <= 'z') {
								bval += (byte) (c2 - 'a' + 10);
							} else if (c2 >= 'A' && c2 <= 'Z') {
								bval += (byte) (c2 - 'A' + 10);
							} else
								break;
							decoded[decoded_ptr++] = bval;
						}
						break;
					default:
						decoded[decoded_ptr++] = (byte) c;
						break;
				}
			}
			ByteArrayInputStream bais = new ByteArrayInputStream(decoded, 0, decoded_ptr);
			return bais;
		}
	}
}
