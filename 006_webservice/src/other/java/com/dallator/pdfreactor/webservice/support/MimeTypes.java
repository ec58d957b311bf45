/*
 * Holds media type strings as constants, including the wildcard ANY, plus SUPPORTED_TYPES listing
 * the JSON, XML, plain text and HTML types.
 */
package com.dallator.pdfreactor.webservice.support;

public class MimeTypes {

	public static final String TEXT_PLAIN = "text/plain";
	public static final String TEXT_HTML = "text/html";
	public static final String TEXT_JSON = "text/json";
	public static final String TEXT_XML = "text/xml";

	public static final String APPLICATION_JSON = "application/json";
	public static final String APPLICATION_XML = "application/xml";

	public static final String APPLICATION_PDF = "application/pdf";

	public static final String IMAGE_JPEG = "image/jpeg";
	public static final String IMAGE_PNG = "image/png";
	public static final String IMAGE_TIFF = "image/tiff";
	public static final String IMAGE_GIF = "image/gif";
	public static final String IMAGE_BMP = "image/bmp";

	public static final String APPLICATION_OCTET_STREAM = "application/octet-stream";

	public static final String ANY = "*/*";

	/**
	 * Covers only the six text, JSON and XML types, in the order given; PDF, the image types,
	 * octet-stream and ANY are not listed.
	 */
	public static final String[] SUPPORTED_TYPES = {
		TEXT_JSON,
		APPLICATION_JSON,
		TEXT_XML,
		APPLICATION_XML,
		TEXT_PLAIN,
		TEXT_HTML,
	};
}
