package com.dallator.util.webservice.utils;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.dallator.util.webservice.WebserviceToolkit;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ConnectionToolkit {

	/**
	 * Milliseconds, used for both the connect timeout and the read timeout.
	 */
	private static final int ADMIN_SERVICE_TIMEOUT = 3000;

	public static Response get(URL url, String sub) throws IOException {
		try {
			return request("GET", url, sub, null);
		} catch (JsonGenerationException e) {
			// ignore since we're not doing json at this point
		} catch (JsonMappingException e) {
			// ignore since we're not doing json at this point
		}
		// Reached only if request throws one of the JSON exceptions, which is unexpected without a
		// body.
		return null; // never reached
	}

	public static Response post(URL url, String sub, Object input) throws JsonGenerationException, JsonMappingException, IOException {
		return request("POST", url, sub, input);
	}

	public static Response put(URL url, String sub, Object input) throws JsonGenerationException, JsonMappingException, IOException {
		return request("PUT", url, sub, input);
	}

	public static Response delete(URL url, String sub) throws IOException {
		try {
			return request("DELETE", url, sub, null);
		} catch (JsonGenerationException e) {
			// ignore since we're not doing json at this point
		} catch (JsonMappingException e) {
			// ignore since we're not doing json at this point
		}
		return null;// never reached;
	}

	public static Response request(String method, URL url, String sub, Object input) throws JsonGenerationException, JsonMappingException, IOException {
		if (sub != null) {
			// Only host, port and path are kept, so any query string or fragment of the base URL
			// is dropped.
			url = new URL(url.getProtocol(), url.getHost(), url.getPort(), url.getPath() + sub);
		}
		
		// One connection per call; nothing here disconnects it.
		HttpURLConnection connection = (HttpURLConnection)url.openConnection();
		connection.setRequestMethod(method.toUpperCase());
		// The JSON content type is sent even when there is no body.
		connection.setRequestProperty("Content-type", "application/json");
		connection.setConnectTimeout(ADMIN_SERVICE_TIMEOUT);
		connection.setReadTimeout(ADMIN_SERVICE_TIMEOUT);
		if (input != null) {
			connection.setDoOutput(true);
			// The body is written before getResponseCode, since the request is sent at the first
			// read of the response.
			WebserviceToolkit.marshal(input, connection.getOutputStream());
			connection.getOutputStream().close();
		}

		// Blocks until the status line arrives or the read timeout expires.
		int responseCode = connection.getResponseCode();
		// check if we could read input- or errorstream
		try {
			// For error codes getInputStream throws IOException, which moves on to the error
			// stream path.
			if (connection.getInputStream() != null) {
				return new Response(responseCode, connection);
			}
		} catch (IOException ex) {
			// ignore
		}
		
		// creating the response may throw an IOException here. This is
		// ok, because it indicates a communication error.
		if (connection.getErrorStream() != null) {
			// Both branches build the same Response; the constructor picks the stream and may
			// itself throw.
			return new Response(responseCode, connection);
		} else {
			return new Response(responseCode, connection);
		}
	}
	
	/**
	 * Represents a response from an {@link HttpURLConnection} that can be
	 * marshalled into various objects. Since you can call {@link #getInputStream()}
	 * only once, this class will serve as a "store" and returning all states.
	 *
	 */
	public static class Response {
		private final int code;
		private InputStream inputStream;
		private String message;
		private boolean error;

		/**
		 * Constructs a response from a {@link HttpURLConnection} object.
		 * @param code The status code.
		 * @param connection Server connection
		 * @throws IOException if the response stream cannot be opened
		 */
		Response(int code, HttpURLConnection connection) throws IOException {
			super();
			this.code = code;
			// Codes outside 200..399 are errors, e.g. 404 and 500, as well as 1xx.
			this.error = code < 200 || code >= 400;
			// getInputStream throws IOException for codes of 400 and above, so those read the error
			// stream instead.
			if (code < 400 && connection.getInputStream() != null) {
				inputStream = connection.getInputStream();
			} else if (connection.getErrorStream() != null) {
				inputStream = connection.getErrorStream();
			}
		}
		
		public int getCode() {
			return code;
		}

		public String getMessage() throws IOException {
			if (message == null && inputStream != null) {
				// The stream is consumed once, and its text is cached in message for later calls.
				message = IOToolkit.toString(inputStream, IOToolkit.UTF_8.name());
				// After getMessage, getInputStream returns null.
				inputStream = null;
			}
			return message;
		}
		
		/**
		 * Get content from server
		 * @return {@link InputStream} containing content (may be <code>null</code>)
		 */
		public InputStream getInputStream() {
			return inputStream;
		}
		
		public boolean isError() {
			return error;
		}
	}
	
}
