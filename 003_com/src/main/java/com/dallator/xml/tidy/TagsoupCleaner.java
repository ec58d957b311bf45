/*
 * Repairs HTML with TagSoup. The stored content is parsed against the HTML schema, and each SAX
 * event goes to an XMLWriter, which serializes straight into a string buffer that clean returns. A
 * null parse state yields null.
 */
package com.dallator.xml.tidy;

import com.dallator.util.text.XMLSource;
import com.dallator.xml.htmlmodel.ParseState;

import java.io.IOException;
import java.io.StringWriter;

import org.ccil.cowan.tagsoup.HTMLSchema;
import org.ccil.cowan.tagsoup.Parser;
import org.ccil.cowan.tagsoup.XMLWriter;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class TagsoupCleaner extends Cleaner {

    @Override
    public String clean(ParseState parseState, XMLSource xmlSource) throws IOException, SAXException {
        if (parseState != null) {
            log.debug("Cleanup with Tagsoup.");
            final XMLReader reader;
            final XMLWriter writer;
            final HTMLSchema schema;
            final StringWriter sw;

            schema = new HTMLSchema();
            sw = new StringWriter();
            // XMLWriter serves as content handler and lexical handler
            writer = new XMLWriter(sw);
            // Maps the schema's HTML namespace to the empty prefix, so elements are written
            // without a prefix.
            writer.setPrefix(schema.getURI(), "");

            InputSource source = createInputSource(parseState, xmlSource);

            reader = new Parser();
            reader.setProperty(Parser.schemaProperty, schema);
            // These turn off treating unknown elements as empty, adding schema default attributes,
            // and reopening elements that were closed implicitly.
            reader.setFeature(Parser.bogonsEmptyFeature, false);
            reader.setFeature(Parser.defaultAttributesFeature, false);
            reader.setFeature(Parser.restartElementsFeature, false);
            reader.setContentHandler(writer);
            reader.setProperty(Parser.lexicalHandlerProperty, writer);
            reader.parse(source);
            return sw.toString();
        }
        return null;
    }
}
