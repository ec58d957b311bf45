/*
 * Extends the Xerces DOM parser with an entity configuration built from the URL handler and the
 * external-access flag. It can also turn off external entities, external DTDs and XInclude,
 * install a filter that skips inline elements nested in an equal one, and cap expanded general
 * entity text. urlHandleSource is the shared loader that XMLInternalEntityManager calls for every
 * entity source: sources given only by a system ID are read into memory, and any failure yields an
 * empty reader instead of an exception.
 */
package com.dallator.xml.core.model.dom.parser;

import com.dallator.apache.xerces.impl.XMLEntityManager;
import com.dallator.apache.xerces.parsers.DOMParser;
import com.dallator.apache.xerces.util.SymbolTable;
import com.dallator.apache.xerces.xni.Augmentations;
import com.dallator.apache.xerces.xni.XNIException;
import com.dallator.apache.xerces.xni.parser.XMLInputSource;
import com.dallator.security.SecurityContext;
import com.dallator.util.CollectionUtils;
import com.dallator.util.ResourceIo;
import com.dallator.util.ResourceType;
import com.dallator.util.TextUtils;
import com.dallator.util.dom.NodeUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Reader;
import java.net.URLStreamHandler;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.w3c.dom.ls.LSParserFilter;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public class DOMParserExt extends DOMParser {

	/**
	 * Limit in characters, 1,048,576, for the text node checked in endGeneralEntity.
	 */
	private static final int MAX_ENTITY_LENGTH = 1024 * 1024;


    /**
     * The filter is installed together with the skipped-element stack inherited from the base
     * parser.
     */
    private void initFilters() {
        fDOMFilter = new NestedEqualInlineElementsFilter();
        fSkippedElemStack = new Stack();
    }

	/**
	 * No filter, external resources allowed, no custom URL handler.
	 */
	public DOMParserExt() {
		this(false, true, null);
	}

	public DOMParserExt(boolean initFilter, boolean allowExternal, URLStreamHandler handler) {
		super(new XMLInternalEntityConfiguration(new SymbolTable(2039), null, handler, allowExternal));
        // An unrecognized or unsupported feature is swallowed, and any setFeature calls after it
        // in this block are then not made.
        try {
            // Entity references are expanded inline rather than kept as EntityReference nodes.
            setFeature("http://apache.org/xml/features/dom/create-entity-ref-nodes", false);
            if (!allowExternal) {
	            setFeature("http://xml.org/sax/features/external-general-entities", false);
	            setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	            setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	            setFeature("http://apache.org/xml/features/xinclude", false);
            }
        }
        catch (SAXNotRecognizedException ignore) {}
        catch (SAXNotSupportedException ignore) {}
        if (initFilter)
            initFilters();
	}



	/**
	 * Reports end of stream on the first read; urlHandleSource installs it so a failed fetch
	 * parses as empty content.
	 */
	private final static class EmptyReader extends Reader {

		@Override
        public int read(final char[] cbuf, final int off, final int len) throws IOException {
            return -1;
        }

		@Override
        public void close() throws IOException {
        }

    }


	public final class NestedEqualInlineElementsFilter implements LSParserFilter {

		/**
		 * Names are compared case-sensitively with getNodeName, so an uppercase B is not matched.
		 */
		final private Set<String> inlineElements = CollectionUtils.setOf(new String[]{"abbr", "acronym", "b",
				"bdo", "big", "blink", "cite", "code", "del", "dfn", "em", "i", "ins", "kbd", "q", "ruby",
				"rbc", "rtc", "rb", "rt", "rp", "s", "samp", "small", "strike", "strong", "sub",
				"sup", "tt", "u"});

		@Override
		public short acceptNode(Node n) {
			return LSParserFilter.FILTER_ACCEPT;
		}

		@Override
		public short startElement(Element element) {
			// drop an inline element nested in an equal one, keeping its children
			if (inlineElements.contains(element.getNodeName()) && NodeUtils.isEqualNode(fCurrentNode, element, false)) {
				// The comparison is with fCurrentNode, the element being built, so only direct
				// nesting counts, and elements not listed, such as div, stay nested.
				return LSParserFilter.FILTER_SKIP;
			}
			else {
				return LSParserFilter.FILTER_ACCEPT;
			}
		}


		@Override
		public int getWhatToShow() {
			return 0;
		}

	}

	/**
	 * Sets each feature of the map (feature name to Boolean value); a null map sets none.
	 */
	public void setFeatures(Map<?, ?> features) throws SAXNotRecognizedException, SAXNotSupportedException {
		if (features != null) {
			for (Map.Entry<?, ?> feature : features.entrySet()) {
				// A non-String key or non-Boolean value throws ClassCastException and a null value
				// throws NullPointerException; entries already applied stay set.
				setFeature((String) feature.getKey(), ((Boolean) feature.getValue()).booleanValue());
			}
		}
	}

	/**
	 * Sets each property of the map (property name to value); a null map sets none.
	 */
	public void setProperties(Map<?, ?> properties) throws SAXNotRecognizedException, SAXNotSupportedException {
		if (properties != null) {
			for (Map.Entry<?, ?> property : properties.entrySet()) {
				// Keys must be Strings; values are passed on unchanged.
				setProperty((String) property.getKey(), property.getValue());
			}
		}
	}

    @Override
	public void endGeneralEntity(String name, Augmentations augs)
            throws XNIException {
		// Checks the text node just before fCurrentNode; above 1,048,576 characters parsing
		// aborts, quoting its first 128 characters, which always exist since the text is longer.
		if (fCurrentNode.getPreviousSibling() instanceof Text && fCurrentNode.getPreviousSibling().getNodeValue().length() > MAX_ENTITY_LENGTH) {
			throw new XNIException("Entity exceeded length constraint: "+name+": "+fCurrentNode.getPreviousSibling().getNodeValue().substring(0, 128)+"...");
		}
		super.endGeneralEntity(name, augs);
	}



	/**
	 * Only a source with neither stream and a non-empty system ID is touched; any other source, or
	 * null, is returned as is.
	 */
	public final static XMLInputSource urlHandleSource(XMLInputSource source, URLStreamHandler handler, boolean strict, boolean disallowExternal) {
        if (source != null &&
        		source.getCharacterStream() == null &&
        		source.getByteStream() == null &&
        		!TextUtils.isEmpty(source.getSystemId())) {
            try {
                // This exception is caught below, so a disallowed external source parses as empty
                // content rather than failing.
                if (disallowExternal) {
                	throw new IllegalStateException("External XML parser resources are disallowed");
                }
				// The system ID is resolved against the base ID and read fully into memory before
				// being attached as the byte stream.
				byte[] resourceBytes = ResourceIo.readUrlBytes(SecurityContext.untrusted().
						withResourceType(ResourceType.DOCUMENT).newURL(
								XMLEntityManager.expandSystemId(source.getSystemId(), source.getBaseSystemId(), strict), handler));
	            source.setByteStream(new ByteArrayInputStream(resourceBytes));
            }
            catch (Exception e) {
    			// The byte stream is cleared so the empty reader is used.
    			source.setByteStream(null);
    			source.setCharacterStream(new EmptyReader());
			}
        }
		return source;
	}




}
