package com.dallator.util.webservice.utils;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

/**
 * Toolkit class with methods to unmarshal information contained in (possibly binary) {@link InputStream} that is offered
 * by a REST API. The only method that _must_ be used for input and output handling is
 * {@link IOToolkit#toString(InputStream, String)} because it provides all-<b>important</b> handling of the charset that
 * will ensure that all data is correctly converted to String
 * 
 */
public class IOToolkit {
	/**
	 * Use always the same, validated instance for UTF-8
	 */
	public static final Charset UTF_8 = Charset.forName("UTF-8");

	/**
	 * Creates a readable string from the supplied input stream.
	 * 
	 * @param inStream
	 *            Input data
	 * @param charset
	 *            Name of a character set. Is used to translate the binary data in the input stream to valid text. This
	 *            is relevant for test-based API input/output
	 * @throws IOException
	 *             if reading the input fails
	 */
	public static String toString(InputStream inStream, String charset) throws IOException {
		BufferedReader reader = null;
		StringBuilder outputBuilder = new StringBuilder();
		String line;
		try {
			reader = new BufferedReader(new InputStreamReader(inStream, charset));
			// readLine strips line terminators, so the lines are joined with no separator. For
			// example, "a\nb" becomes "ab".
			while ((line = reader.readLine()) != null) {
				outputBuilder.append(line);
			}
		} finally {
			if (reader != null) {
				// Closing the reader also closes the caller's stream.
				reader.close();
			}
		}
		return outputBuilder.toString();
	}

	/**
	 * Unmarshal an incoming input-stream to an object of the requested type using JSON marshalling
	 * 
	 * @param inStream
	 *            Input data
	 * @param type
	 *            Class to instantiate based on input
	 * @return Instance of 'type', filled with values from the input data
	 * @throws JsonParseException
	 *             if converting the input fails
	 * @throws JsonMappingException
	 *             if converting the input fails
	 * @throws IOException
	 *             if reading the input fails
	 */
	public static Object unmarshal(InputStream inStream, Class<?> type) throws JsonParseException, JsonMappingException, IOException {
		return unmarshal(inStream, type, false);
	}

	/**
	 * Unmarshal an incoming input-stream to an object of the requested type using JSON marshalling
	 * 
	 * @param inStream
	 *            Input data
	 * @param type
	 *            Class to instantiate based on input
	 * @param lenient
	 *            <code>true</code> to ignore unknown JSON properties, <code>false</code> otherwise.
	 * @return Instance of 'type', filled with values from the input data
	 * @throws JsonParseException
	 *             if converting the input fails
	 * @throws JsonMappingException
	 *             if converting the input fails
	 * @throws IOException
	 *             if reading the input fails
	 */
	public static Object unmarshal(InputStream inStream, Class<?> type, boolean lenient) throws JsonParseException, JsonMappingException, IOException {

		// A new mapper is created on every call; its configuration is not shared with other calls.
		ObjectMapper objectMapper = new ObjectMapper();
		// When lenient is false, any unknown JSON property makes readValue throw
		// JsonMappingException.
		objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, !lenient);
		return objectMapper.readValue(inStream, type);
	}
}
