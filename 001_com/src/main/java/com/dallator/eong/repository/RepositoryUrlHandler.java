package com.dallator.eong.repository;

import com.dallator.util.url.URLProtocolHandler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Opens the editor's HTTP and HTTPS connections with the repository manager as their
 * authenticator, so that documents and images in a configured WebDAV repository load with its
 * credentials.
 */
class RepositoryUrlHandler extends URLProtocolHandler {

	private final RepositoryManager manager;

	RepositoryUrlHandler(RepositoryManager manager) {
		this.manager = manager;
	}

	@Override
	public String[] protocolsHandled() {
		return new String[] {"http", "https"};
	}

	@Override
	protected URLConnection openConnection(URL url) throws IOException {
		// a URL made from the text has the JDK's own handler for its protocol
		URLConnection connection = new URL(url.toExternalForm()).openConnection();
		if (connection instanceof HttpURLConnection) {
			((HttpURLConnection) connection).setAuthenticator(manager);
		}
		return connection;
	}
}
