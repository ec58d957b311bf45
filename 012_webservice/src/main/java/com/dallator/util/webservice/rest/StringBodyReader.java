package com.dallator.util.webservice.rest;

import com.dallator.util.webservice.utils.IOToolkit;
import com.dallator.util.webservice.utils.Obfuscation;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.Consumes;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.Provider;

/**
 * {@link StringBodyReader} is used to consume input received via the REST API for strings. It reads a POST'd input
 * stream as string using UTF-8 or any other encoding specified by the optional Header "Content-Encoding". The lines
 * of the input data are joined and returned as a simple String.
 * 
 */
@Consumes(MediaType.APPLICATION_OCTET_STREAM)
@Provider
@Obfuscation(exclude = true)
public class StringBodyReader implements MessageBodyReader<String> {

	@Override
	public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		// Accepts every target type and media type, so this reader also runs for non-String
		// parameters.
		return true;
	}

	@Override
	public String readFrom(Class<String> type, Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, String> headers, InputStream inputStream) throws IOException {
		// The charset is taken from "Content-Encoding", not from the Content-Type charset.
		String charEncoding = headers.getFirst("Content-Encoding");
		if (charEncoding == null || charEncoding.length() == 0) {
			// A missing or empty header falls back to UTF-8; an unknown name fails in
			// IOToolkit.toString.
			charEncoding = IOToolkit.UTF_8.name();
		}
		return IOToolkit.toString(inputStream, charEncoding);
	}

}
