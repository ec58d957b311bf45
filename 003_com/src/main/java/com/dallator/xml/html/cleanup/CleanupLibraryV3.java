/*
 * Cleans HTML with TagSoup by streaming SAX events from its parser straight into its XMLWriter.
 * The content is read from the stored markup, and the result is the serialized XML string.
 */
package com.dallator.xml.html.cleanup;

import com.dallator.util.text.XMLSource;
import com.dallator.xml.html.ParseResult;

import java.io.IOException;
import java.io.StringWriter;

import org.ccil.cowan.tagsoup.HTMLSchema;
import org.ccil.cowan.tagsoup.Parser;
import org.ccil.cowan.tagsoup.XMLWriter;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class CleanupLibraryV3 extends CleanupLibrary {
	
	@Override
	public String cleanup(ParseResult info, XMLSource source) throws IOException, SAXException
	{
		if (info != null)
		{
			log.finer("Cleanup with Tagsoup.");
	
			HTMLSchema schema = new HTMLSchema();
			StringWriter writer = new StringWriter();
			XMLWriter xmlWriter = new XMLWriter(writer);
			// Maps the HTML schema's namespace to the empty prefix, so elements are written
			// without a namespace prefix.
			xmlWriter.setPrefix(schema.getURI(),"");				
			
			InputSource inputSource = toInputSource(info, source);

			XMLReader xmlReader = new Parser();
			xmlReader.setProperty(Parser.schemaProperty, schema);
			// These features turn off TagSoup's default attribute values, restarting of elements
			// closed too early, and its special handling of unknown elements. The output then
			// stays closer to the input markup.
			xmlReader.setFeature(Parser.bogonsEmptyFeature, false);
			xmlReader.setFeature(Parser.defaultAttributesFeature, false);
			xmlReader.setFeature(Parser.restartElementsFeature, false);
			xmlReader.setContentHandler(xmlWriter);
			// Registering the writer as lexical handler passes comments, CDATA sections and the
			// doctype to the output too, not only elements and text.
			xmlReader.setProperty("http://xml.org/sax/properties/lexical-handler",xmlWriter);
			xmlReader.parse(inputSource);
	
			return writer.toString();
		}

		return null;
	}	
}
