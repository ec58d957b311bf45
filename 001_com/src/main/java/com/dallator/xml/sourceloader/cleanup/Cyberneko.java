package com.dallator.xml.sourceloader.cleanup;

import com.dallator.apache.xerces.util.XMLChar;
import com.dallator.apache.xerces.xni.QName;
import com.dallator.apache.xerces.xni.XMLAttributes;
import com.dallator.apache.xerces.xni.parser.XMLDocumentFilter;
import com.dallator.cyberneko.html.parsers.DOMParser;
import com.dallator.cyberneko.html.filters.Purifier;
import com.dallator.util.text.XMLSource;
import com.dallator.xml.sourceloader.XMLContainer;
import com.dallator.xml.sourceloader.XMLSerializer;

import java.io.IOException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Cyberneko extends Cleanup {
    
    //
    // Cleanup interface
    //

    /**@inheritDoc*/
    public String cleanup(XMLContainer container, XMLSource xmlSource) 
                                    throws IOException, SAXException {
        if (container != null) {
            log.finer("Cleanup with Cyberneko.");

            // Create parser
            DOMParser parser = new DOMParser();
            
            // Recognized features
            final String externalDTDFeature = "http://apache.org/xml/features/nonvalidating/load-external-dtd";
            // The feature must be registered as recognized before it can be set, otherwise
            // setFeature would reject it.
            parser.getXMLParserConfiguration()
                  .addRecognizedFeatures(new String[] { externalDTDFeature });

            // Features
            //----------

            // Features: Don't load external DTD
            parser.setFeature(externalDTDFeature, false);
            
            // Features: Expand entities in plain text
            final String expandPlainTextEntitiesFeature 
                                    = "http://cyberneko.dallator.com/html/features/expandPlainTextEntities";
            // Entities in plain text are expanded to characters during parsing.
            // NekoHTML expands entity references in text by itself; the feature only has to be known.
            parser.getXMLParserConfiguration().addRecognizedFeatures(new String[] { expandPlainTextEntitiesFeature });
            parser.setFeature(expandPlainTextEntitiesFeature, true);

            // Properties
            //------------
            
            // Properties: DocType public id and system id
            final String docTypePubidProperty 
                                    = "http://cyberneko.org/html/properties/doctype/pubid";
            parser.setProperty(docTypePubidProperty, 
                               "-//W3C//DTD XHTML 1.0 Transitional//EN");
            final String docTypeSysIdProperty 
                                    = "http://cyberneko.org/html/properties/doctype/sysid";
            parser.setProperty(docTypeSysIdProperty, 
                               "http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd");
            
            // Properties: Element name transform
            final String elemNamesProperty 
                                    = "http://cyberneko.org/html/properties/names/elems";
            // Element and attribute names are lowercased so they match the lowercase tables used
            // by the serializer.
            parser.setProperty(elemNamesProperty, "lower");
            // Properties: Attribute names transform
            final String attrsNamesProperty 
                                    = "http://cyberneko.org/html/properties/names/attrs";
            parser.setProperty(attrsNamesProperty, "lower");
            // The library's default HTML DOM upper-cases element names whatever the setting above, so
            // the parser builds a plain DOM.
            parser.setProperty("http://apache.org/xml/properties/dom/document-class-name",
                               "com.dallator.apache.xerces.dom.DocumentImpl");

            // Properties: Filters for pre-transforming the tree
            final String filtersProperty 
                                    = "http://cyberneko.org/html/properties/filters";
            // PurifierExt runs on the event stream before the DOM is built, so attribute values
            // are already cleaned when serialized.
            parser.setProperty(filtersProperty, 
                               new XMLDocumentFilter[] {
                                   new PurifierExt(),
                               });
            
            // Parse
            InputSource input = getInputSource(container, xmlSource);
            parser.parse(input);

            // Serialize
            XMLSerializer serializer = new XMLSerializer();
            serializer.setPrettyPrint(false);
            // Output uses the source encoding, keeping the XML declaration consistent with the
            // input.
            serializer.setEncoding(xmlSource.getEncoding());
            serializer.setXMLDeclaration(true);
            // Returns null if serialization fails, since the String overload swallows errors.
            return serializer.serialize(parser.getDocument());
        }
        return null;
    }

    //
    // Inner classes
    //
    
    private final static class PurifierExt extends Purifier {

        //
        // Instance variables
        //

        private final StringBuffer textBuffer = new StringBuffer();

        //
        // Constructor
        //

        public PurifierExt() {
        }

        //
        // Override Purifier methods
        //
        
        /**
         * Overriden to purify attribute values.
         */
        protected void handleStartElement(QName element, 
                                          XMLAttributes attributes) {
            // The base purifier runs first; attribute values are cleaned only afterwards.
            super.handleStartElement(element, attributes);
            if (attributes != null) {
                int attrCount = attributes.getLength();
                for (int i = 0; i < attrCount; i++) {
                    String value = attributes.getValue(i);
                    value = purifyAttrValue(value);
                    // Values are replaced in place in the attribute list that is passed on
                    // downstream.
                    attributes.setValue(i, value);
                }
            }
        }

        /**
         * Returns the name itself where it needs no change: the tag balancer keeps the names
         * that it hands this filter and compares them by identity (Xerces' QName.equals), so a
         * new string for the same name lost elements (the first one after text, the head).
         */
        protected String purifyName(String name, boolean localpart) {
            String purified = super.purifyName(name, localpart);
            return name != null && name.equals(purified) ? name : purified;
        }

        /**
         * Removes all characters that are not valid XML characters.
         */
        protected String purifyAttrValue(String value) {
            // The buffer is reused for every value, so this is not safe for concurrent use on one
            // instance.
            textBuffer.setLength(0);
            
            int length = value.length(); 
            for (int i = 0; i < length; i++) {
                char character = value.charAt(i);
                // Characters are tested one UTF-16 unit at a time, and a surrogate pair is kept
                // as one supplementary character.
                if (XMLChar.isValid(character)) {
                    textBuffer.append(character);
                } else if (XMLChar.isHighSurrogate(character) && i + 1 < length && XMLChar.isLowSurrogate(value.charAt(i + 1))) {
                    textBuffer.append(character).append(value.charAt(++i));
                }
            }
            
            return textBuffer.toString();
        }
        
    }

}
