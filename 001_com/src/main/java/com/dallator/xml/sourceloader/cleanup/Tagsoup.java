/*
 * Repairs HTML with TagSoup: it parses the source against the HTML schema and streams every SAX
 * event into an XMLWriter backed by a byte buffer. It then returns those bytes decoded with the
 * source's encoding.
 */
package com.dallator.xml.sourceloader.cleanup;

import com.dallator.util.text.XMLSource;
import com.dallator.xml.sourceloader.XMLContainer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.ccil.cowan.tagsoup.HTMLSchema;
import org.ccil.cowan.tagsoup.Parser;
import org.ccil.cowan.tagsoup.XMLWriter;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class Tagsoup extends Cleanup {
    
    //
    // Cleanup interface
    //

    /**@inheritDoc*/
    public String cleanup(XMLContainer container, XMLSource xmlSource) 
                                    throws IOException, SAXException {
        if (container != null) {
            log.finer("Cleanup with Tagsoup.");
            
            // Initialize
            
            String encoding = xmlSource.getEncoding();
            
            final HTMLSchema schema = new HTMLSchema();            
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            OutputStreamWriter writer = new OutputStreamWriter(outputStream, 
                                                               encoding);
            XMLWriter xmlWriter = new XMLWriter(writer);
            // Maps the schema's namespace to the empty prefix, so elements are written without a
            // namespace prefix.
            xmlWriter.setPrefix(schema.getURI(), "");
            InputSource inputSource = getInputSource(container, xmlSource);
            XMLReader parser = new Parser();
            
            parser.setProperty("http://www.ccil.org/~cowan/tagsoup/properties/schema", schema);
            // Unknown elements are not forced to be empty, and the next feature stops default
            // attribute values from the schema being added to the output.
            parser.setFeature("http://www.ccil.org/~cowan/tagsoup/features/bogons-empty", false);
            parser.setFeature("http://www.ccil.org/~cowan/tagsoup/features/default-attributes", false);
            parser.setContentHandler(xmlWriter);
            // Because the writer is also the lexical handler, comments, CDATA sections and DTD
            // events reach the output, not just content events.
            parser.setProperty("http://xml.org/sax/properties/lexical-handler", 
                               xmlWriter);

            // Parse
            
            parser.parse(inputSource);
            
            // The bytes are decoded with the encoding the writer used, which turns them back into
            // the text that was written.
            return new String(outputStream.toByteArray(), encoding);
        }
        return null;
    }
    
}
