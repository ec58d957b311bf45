/*
 * Parses the content with the CyberNeko DOM parser into a DOM. External DTD loading is off, an
 * XHTML 1.0 Transitional doctype is set, and element and attribute names are lowercased. A filter
 * removes characters that XML does not allow from attribute values. The DOM is then serialized by
 * XhtmlSerializer without indenting, with an XML declaration and the source's encoding. Without a
 * processing result, null is returned.
 */
package com.dallator.xml.cleanup;

import com.dallator.apache.xerces.util.XMLChar;
import com.dallator.apache.xerces.xni.QName;
import com.dallator.apache.xerces.xni.XMLAttributes;
import com.dallator.apache.xerces.xni.parser.XMLDocumentFilter;
import com.dallator.cyberneko.html.filters.BaseHtmlFilter;
import com.dallator.cyberneko.html.parsers.DOMParser;
import com.dallator.util.text.XMLSource;
import com.dallator.xml.load.ProcessingResult;
import com.dallator.xml.load.XhtmlSerializer;

import java.io.IOException;

import org.xml.sax.SAXException;

/**
 * Cleans up XML or desguises as XML with help of Neko.
 */
public class SimpleCleanup extends CleanupProcessor {

  @Override
  public String cleanup(ProcessingResult processingResult, XMLSource source) throws IOException, SAXException {
    if(processingResult != null) {
      log.finer("Cleanup with Cyberneko.");
      final DOMParser parser = new DOMParser();
      final String feature = "http://apache.org/xml/features/nonvalidating/load-external-dtd";
      // The feature is registered as recognized before setFeature, so that the parser
      // configuration accepts it.
      parser.getXMLParserConfiguration().addRecognizedFeatures(new String[] { feature });
      parser.setFeature(feature, false);
      // NekoHTML expands entity references in text by itself; the feature only has to be known.
      parser.getXMLParserConfiguration().addRecognizedFeatures(new String[] { "http://cyberneko.dallator.com/html/features/expandPlainTextEntities" });
      parser.setFeature("http://cyberneko.dallator.com/html/features/expandPlainTextEntities", true);
      parser.setProperty("http://cyberneko.org/html/properties/doctype/pubid", "-//W3C//DTD XHTML 1.0 Transitional//EN");
      parser.setProperty("http://cyberneko.org/html/properties/doctype/sysid", "http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd");
      parser.setProperty("http://cyberneko.org/html/properties/names/elems", "lower");
      parser.setProperty("http://cyberneko.org/html/properties/names/attrs", "lower");
      // The filter is plugged into the parser's filter chain, so attribute values are cleaned
      // while the DOM is being built.
      parser.setProperty("http://cyberneko.org/html/properties/filters", new XMLDocumentFilter[] { new InvalidXmlCharFilter() });
      // toInputSource returns a non-null source here, because processingResult was checked above.
      parser.parse(toInputSource(processingResult, source));

      final XhtmlSerializer serializer = new XhtmlSerializer();
      serializer.setIndenting(false);
      serializer.setEncoding(source.getEncoding());
      serializer.setXmlDeclarationEnabled(true);
      return serializer.serializeToString(parser.getDocument());
    }
    return null;
  }

  /**
   * Removes characters not allowed in XML from attribute values.
   */
  private static final class InvalidXmlCharFilter extends BaseHtmlFilter {

    /**
     * One buffer is reused for every value, so a filter instance must not strip values from
     * several threads at once.
     */
    private final StringBuffer buffer = new StringBuffer();

    public InvalidXmlCharFilter() {
    }

    @Override
    protected void handleStartElement(QName element, XMLAttributes attributes) {
      super.handleStartElement(element, attributes);
      if(attributes != null) {
        int length = attributes.getLength();
        // Each value is replaced at its own index, so the number and order of attributes stay the
        // same.
        for(int i = 0; i < length; i++) {
          String value = attributes.getValue(i);
          attributes.setValue(i, stripInvalidChars(value));
        }
      }
    }

    protected String stripInvalidChars(String value) {
      buffer.setLength(0);
      final int length = value.length();
      for(int i = 0; i < length; i++) {
        final char c = value.charAt(i);
        if(XMLChar.isValid(c)) {
          buffer.append(c);
        } else if(XMLChar.isHighSurrogate(c) && i + 1 < length && XMLChar.isLowSurrogate(value.charAt(i + 1))) {
          // The pre-increment consumes the low surrogate, so the loop does not look at it again.
          buffer.append(c).append(value.charAt(++i));
        }
      }
      final String result = buffer.toString();
      return result;
    }
  }
}
