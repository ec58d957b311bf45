/*
 * Opens data: URLs by handing the full URL text to a shared ParsedURLDataProtocolHandler, which is
 * created on first use, and returning the stream it opens as the connection's input.
 * openConnection only wraps the URL; parsing waits for the first connect or getInputStream call.
 */
package com.dallator.util.url.data;

import com.dallator.apache.batik.util.ParsedURLData;
import com.dallator.apache.batik.util.ParsedURLDataProtocolHandler;
import com.dallator.util.url.URLProtocolHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class DataURLProtocolHandler extends URLProtocolHandler {
	public static final String DATA_PROTOCOL = "data";

	static transient ParsedURLDataProtocolHandler sharedParser = null;

	protected URLConnection openConnection(final URL url) {
		assert isDataURL(url);

		return (new DataURLConnection(url));
	}

	public String[] protocolsHandled() {
		return new String[]{DATA_PROTOCOL};
	}

	public static boolean isDataURL(URL url) {
		// This is a prefix match, so any protocol whose name begins with "data" passes.
		return url.getProtocol().startsWith(DATA_PROTOCOL);
	}

	static ParsedURLData parseDataURL(String urlString) {
		if (sharedParser == null) {
			sharedParser = new ParsedURLDataProtocolHandler();
		}
		return sharedParser.parseURL(urlString);
	}

	private static class DataURLConnection extends URLConnection {
		private InputStream dataStream;

		protected DataURLConnection(final URL url) {
			super(url);
			dataStream = null;
		}

		public void connect() throws IOException {
			// Once a stream has been opened, later connect calls reuse it instead of parsing the
			// URL again.
			if (dataStream == null) {
				connected = true;

				ParsedURLData dataParser = parseDataURL(url.toExternalForm());
				dataStream = dataParser.openStream(null, null);
			}
		}

		public InputStream getInputStream() throws IOException {
			connect();

			return (dataStream);
		}
	}
}
