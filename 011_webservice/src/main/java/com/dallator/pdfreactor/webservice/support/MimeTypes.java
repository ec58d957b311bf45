/*
 * Holds MIME type strings and maps the webservice content-type and output-type enums to them.
 */
package com.dallator.pdfreactor.webservice.support;

import com.dallator.pdfreactor.webservice.jaxb.WebserviceData;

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
	public static final String ANY_TYPE = "*/*";
	public static final String APPLICATION_ZIP = "application/zip";

	/**
	 * Holds the same string as APPLICATION_XML.
	 */
	public static final String APPLICATION_XML_ALIAS = "application/xml";
	
	/**
	 * Lists six types, JSON and XML first, then plain text and HTML.
	 */
	public static final String[] SUPPORTED_TYPES = {
			TEXT_JSON,
			APPLICATION_JSON,
			TEXT_XML,
			APPLICATION_XML,
			TEXT_PLAIN,
			TEXT_HTML
	};

	/**
	 * Returns null for a null content type and for any constant not listed; for example JSON gives
	 * "application/json" and TEXT gives "text/plain".
	 */
	public static String toMimeType(final WebserviceData.ContentType contentType) {
		if (contentType == null) return null;
		switch (contentType) {
			case BINARY:
				return APPLICATION_OCTET_STREAM;
			case BMP:
				return IMAGE_BMP;
			case GIF:
				return IMAGE_GIF;
			case JPEG:
				return IMAGE_JPEG;
			case JSON:
				return APPLICATION_JSON;
			case HTML:
				return TEXT_HTML;
			case PDF:
				return APPLICATION_PDF;
			case PNG:
				return IMAGE_PNG;
			case TEXT:
				return TEXT_PLAIN;
			case TIFF:
				return IMAGE_TIFF;
			case XML:
				return APPLICATION_XML;
			default:
				return null;
		}
	}

	/**
	 * Falls back to PDF for null and for every output type not listed, so an unknown output type
	 * is served as "application/pdf". All four PNG variants share "image/png", and all six TIFF
	 * compressions share "image/tiff".
	 */
	public static String outputMimeType(WebserviceData.OutputType outputType) {
		if (outputType == null) return APPLICATION_PDF;
		switch (outputType) {
		case BMP:
			return "image/bmp";
		case GIF:
			return "image/gif";
		case JPEG:
			return "image/jpeg";
		case PNG:
		case PNG_AI:
		case PNG_TRANSPARENT:
		case PNG_TRANSPARENT_AI:
			return "image/png";
		case TIFF_CCITT_1D:
		case TIFF_CCITT_GROUP_3:
		case TIFF_CCITT_GROUP_4:
		case TIFF_LZW:
		case TIFF_PACKBITS:
		case TIFF_UNCOMPRESSED:
			return "image/tiff";
		default:
			return APPLICATION_PDF;
		}
	}
	
}
