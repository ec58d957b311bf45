package com.dallator.xml.html.cleanup;

import com.dallator.apache.xerces.util.XMLChar;
import com.dallator.apache.xerces.xni.QName;
import com.dallator.apache.xerces.xni.XMLAttributes;
import com.dallator.apache.xerces.xni.parser.XMLDocumentFilter;
import com.dallator.cyberneko.html.filters.BaseHtmlFilter;
import com.dallator.cyberneko.html.parsers.DOMParser;
import com.dallator.util.text.XMLSource;
import com.dallator.xml.html.DocumentSerializer;
import com.dallator.xml.html.HtmlDocumentUtil;
import com.dallator.xml.html.ParseResult;

import java.io.IOException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class CleanupLibraryV2 extends CleanupLibrary {

	/**
	 * Returns null without parsing when info is null. Otherwise the content is parsed into a DOM
	 * and serialized as XML, with a declaration and the source encoding.
	 */
	@Override
	public String cleanup(ParseResult info, XMLSource source) throws IOException, SAXException
	{
		if (info != null)
		{
			log.finer("Cleanup with Cyberneko.");
	
			DOMParser neko = new DOMParser();
	
			// init neko				
			String loadExternalDtdFeature   = "http://apache.org/xml/features/nonvalidating/load-external-dtd";
			// The feature is registered as recognized before it is set, because setting an
			// unrecognized feature fails.
			neko.getXMLParserConfiguration().addRecognizedFeatures(new String[] { loadExternalDtdFeature } );
			neko.setFeature(loadExternalDtdFeature, false);
			// NekoHTML expands entity references in text by itself; the feature only has to be known.
			neko.getXMLParserConfiguration().addRecognizedFeatures(new String[] { "http://cyberneko.dallator.com/html/features/expandPlainTextEntities" });
			neko.setFeature("http://cyberneko.dallator.com/html/features/expandPlainTextEntities", true);
			// Documents are given the XHTML 1.0 Transitional DOCTYPE.
			neko.setProperty("http://cyberneko.org/html/properties/doctype/pubid", HtmlDocumentUtil.xhtml1TransitionalPublicId);
			neko.setProperty("http://cyberneko.org/html/properties/doctype/sysid", "http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd");
			// Element and attribute names are lowercased so the serialized XML uses consistent
			// names.
			neko.setProperty("http://cyberneko.org/html/properties/names/elems", "lower");
			neko.setProperty("http://cyberneko.org/html/properties/names/attrs", "lower");
			neko.setProperty("http://cyberneko.org/html/properties/filters", new XMLDocumentFilter[] { new CharacterStripFilter() } );
	
			InputSource inputSource = toInputSource(info, source);
			
			neko.parse(inputSource);
	
			DocumentSerializer serializer = new DocumentSerializer();
			serializer.setIndenting(false);
			serializer.setEncoding(source.getEncoding());
			serializer.setXmlDeclarationEnabled(true);
			return serializer.serializeToString(neko.getDocument());
		}

		return null;
	}	

	/**
	 * Removes characters that are not valid XML from attribute values before they reach the DOM.
	 * The buffer is reused across calls, so one instance must not serve concurrent parses.
	 */
	private final static class CharacterStripFilter extends BaseHtmlFilter	{

		private final StringBuffer buffer = new StringBuffer();

		/**
		 * Default constructor.
		 */
		public CharacterStripFilter() {
		}

		/**
		 * Handles a start element event. Calls the parent class handler first, then removes
		 * characters that are not valid in XML from all attribute values.
		 * 
		 * @param anElementName
		 *            The name of the element.
		 * @param someAttributes
		 *            The attributes associated with the element.
		 **/
		@Override
		protected void handleStartElement(QName anElementName, XMLAttributes someAttributes) {
			super.handleStartElement(anElementName, someAttributes);
			if (someAttributes != null) {	
				int aLength = someAttributes.getLength();
				for (int i = 0; i < aLength; i++) {
					someAttributes.setValue(i, stripInvalidChars(someAttributes.getValue(i)));
				}
			}
		}

		/**
		 * Returns the given text without the characters that are not valid in XML.
		 * 
		 * @param data
		 *            The text to clean.
		 */
		protected String stripInvalidChars(String data)
		{
			this.buffer.setLength(0);
			int length = data.length();
			char c;
			for (int i = 0; i < length; i++) {
				c = data.charAt(i);
				if(XMLChar.isValid(c))
					buffer.append(c);
				else if(XMLChar.isHighSurrogate(c) && i + 1 < length && XMLChar.isLowSurrogate(data.charAt(i + 1)))
					buffer.append(c).append(data.charAt(++i));
			}				
			return buffer.toString();
		}
	}
}
