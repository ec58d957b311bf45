/*
 * Runs the configured content through the TagSoup SAX parser with an HTML schema and lets an
 * XMLWriter turn the parse events back into markup in an in-memory byte buffer. The buffer is then
 * decoded with the source's encoding and returned. Without a processing result nothing is parsed
 * and null is returned. The content and log set by configure are used, so configure must come
 * first.
 */
package com.dallator.xml.cleanup;

import com.dallator.util.text.XMLSource;
import com.dallator.xml.load.ProcessingResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.ccil.cowan.tagsoup.HTMLSchema;
import org.ccil.cowan.tagsoup.Parser;
import org.ccil.cowan.tagsoup.XMLWriter;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Cleans up XML or desguises as XML with help of Tagsoup.
 */
public class ExtendedCleanup extends CleanupProcessor {

  @Override
  public String cleanup(ProcessingResult processingResult, XMLSource source) throws IOException, SAXException {
    if(processingResult != null) {
      log.finer("Cleanup with Tagsoup.");
      final String encoding = source.getEncoding();
      final HTMLSchema schema = new HTMLSchema();
      final ByteArrayOutputStream doc = new ByteArrayOutputStream();
      // Bytes are written in the source's encoding, and the result is decoded with that same
      // encoding, so the round trip keeps the characters intact.
      OutputStreamWriter fout = new OutputStreamWriter(doc, encoding);
      XMLWriter r = new XMLWriter(fout);
      // Maps the schema's namespace to the empty prefix, so elements are written without a
      // namespace prefix.
      r.setPrefix(schema.getURI(), "");
      final InputSource xmlSource = toInputSource(processingResult, source);

      XMLReader reader = new Parser();
      reader.setProperty("http://www.ccil.org/~cowan/tagsoup/properties/schema", schema);
      reader.setFeature("http://www.ccil.org/~cowan/tagsoup/features/bogons-empty", false);
      reader.setFeature("http://www.ccil.org/~cowan/tagsoup/features/default-attributes", false);
      reader.setContentHandler(r);
      // Registering the writer as the SAX lexical handler as well lets comments, CDATA and DOCTYPE
      // events reach the output too, not only elements and text.
      reader.setProperty("http://xml.org/sax/properties/lexical-handler", r);
      reader.parse(xmlSource);

      final String result = new String(doc.toByteArray(), encoding);
      return result;
    }
    return null;
  }
}
