/*
 * Writes a WebserviceResult to the response as nothing but the bytes of its error string, for the
 * binary, image and text media types listed in @Produces. The JAX-RS runtime asks getSize for the
 * length up front and then calls writeTo to stream the body. When the result has no error text,
 * the size is reported as unknown and the body is left empty.
 */
package com.dallator.pdfreactor.webservice.configuration.provider;

import com.dallator.pdfreactor.webservice.jaxb.WebserviceResult;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

/**
 * The Class ErrorBodyWriter.
 */
@Provider
@Produces({"application/octet-stream",
	"application/pdf", 
	"application/zip", 
	"image/bmp", 
	"image/gif", 
	"image/jpeg", 
	"image/png",
	"image/tiff", 
	"text/plain", 
	"text/html"
})
public class ErrorBodyWriter implements MessageBodyWriter<WebserviceResult> {

	public ErrorBodyWriter(){
	}
	
	/* (non-Javadoc)
	 * @see javax.ws.rs.ext.MessageBodyWriter#getSize(java.lang.Object, java.lang.Class, java.lang.reflect.Type, java.lang.annotation.Annotation[], javax.ws.rs.core.MediaType)
	 */
	public long getSize(WebserviceResult result, Class<?> arg1, Type arg2, Annotation[] arg3, MediaType arg4) {
		// The reported size is the character count of the error string. For example, "Timeout"
		// gives 7.
		if (result.getError()!=null){
			return result.getError().length();
		}else{
			// A return of -1 tells the JAX-RS runtime that the length is not known in advance.
			return -1;
		}
	}

	/* (non-Javadoc)
	 * @see javax.ws.rs.ext.MessageBodyWriter#isWriteable(java.lang.Class, java.lang.reflect.Type, java.lang.annotation.Annotation[], javax.ws.rs.core.MediaType)
	 */
	public boolean isWriteable(Class<?> clazz, Type type, Annotation[] annotations, MediaType mediaType) {
		// Accepts every class, generic type and media type passed in. Only the @Produces list and
		// the WebserviceResult type parameter restrict when this writer is picked.
		return true;
	}

	/* (non-Javadoc)
	 * @see javax.ws.rs.ext.MessageBodyWriter#writeTo(java.lang.Object, java.lang.Class, java.lang.reflect.Type, java.lang.annotation.Annotation[], javax.ws.rs.core.MediaType, javax.ws.rs.core.MultivaluedMap, java.io.OutputStream)
	 */
	public void writeTo(WebserviceResult result, Class<?> arg1, Type arg2, Annotation[] arg3, MediaType arg4, MultivaluedMap<String, Object> arg5, OutputStream entityStream) throws IOException, WebApplicationException {
		if (result.getError()!=null){
			// getBytes() without an argument encodes with the platform default charset. A null
			// error writes no bytes at all.
			entityStream.write(result.getError().getBytes());
		}
	}
	
}
