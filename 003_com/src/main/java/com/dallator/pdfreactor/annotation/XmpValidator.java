package com.dallator.pdfreactor.annotation;

import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Checks XMP metadata before it is written into a PDF: it must be well-formed XML without a
 * document type declaration and hold an RDF element.
 */
public final class XmpValidator {

	private static final String RDF_NS = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";

	private XmpValidator() {
	}

	/**
	 * @return the error message, or null when the XMP is valid
	 */
	public static String validate(String xmp) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xmp)));
			if (document.getElementsByTagNameNS(RDF_NS, "RDF").getLength() == 0) {
				return "Invalid XMP: no rdf:RDF element.";
			}
			return null;
		} catch (Exception e) {
			return "Invalid XMP: " + e.getMessage();
		}
	}
}
