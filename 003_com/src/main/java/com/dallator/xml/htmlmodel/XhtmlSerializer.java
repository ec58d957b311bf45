package com.dallator.xml.htmlmodel;

import com.dallator.util.ClassNames;
import com.dallator.util.dom.NodeUtils;
import com.dallator.util.text.decode.TextDecoder;
import com.dallator.xml.core.model.dom.markup.DomSerializer;
import com.dallator.xml.core.model.dom.markup.EntityMapper;
import com.dallator.xml.core.model.dom.markup.NameValidator;
import com.dallator.xml.core.model.dom.markup.PrettyWriter;
import com.dallator.xml.core.model.dom.markup.StyleResolver;
import com.dallator.xml.core.model.dom.html.util.HtmlDoctype;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ls.LSSerializerFilter;

/**
 * Serializes a DOM node as XML, XHTML 1.0 or HTML5 markup, either to a string, a byte stream or a
 * writer. Settings are read on every write call.
 */
public class XhtmlSerializer {

    public static final int MODE_AUTO  =0;  // automatic mode switching
    public static final int MODE_XML   =1;  // xml
    public static final int MODE_XHTML1=2;  // xhtml 1.0
    public static final int MODE_HTML5 =3;  // html 5

    private static final String defaultNewLine = ClassNames.defaultLineSeparator();

    /**
     * Static and shared by every serializer instance, so they must not carry per-call state.
     */
    private static final NameValidator ENTITY_WRITER = new HtmlElementSets();
    private static final StyleResolver ATTRIBUTE_WRITER = new DisplayPolicy();

    private int     mode = MODE_AUTO;
    private String  encoding = "UTF-8";
    private boolean indent = false;
    private int     lineWidth = 120;
    private String  newLine = null;
    private boolean prolog = true;
    private boolean doctypeEnabled = true;
    private boolean wellFormed = false;
    private List<?> cdataElements = null;
    private List<?> preformattedElements = null;
    private LSSerializerFilter nodeFilter = null;
    /**
     * Only the value 3 enables HTML void tags in writeDocument. The default of 2 leaves them off.
     */
    private int htmlVersion = 2;

    public XhtmlSerializer() {
        super();
    }

    /**
     * Sets the output mode. Values outside of MODE_AUTO to MODE_HTML5 are ignored.
     * 
     * @param mode One of the MODE_ constants.
     */
    public void setMode(int mode) {
        if (mode >= MODE_AUTO && mode <= MODE_HTML5) {
            this.mode = mode;
        }
    }

    /**
     * @return Configured output mode.
     */
    public int getMode() {
        return mode;
    }

    /**
     * Sets the name of the output encoding.
     * 
     * @param encoding Output encoding name.
     */
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    /**
     * @return Name of the output encoding.
     */
    public String getEncoding() {
        return encoding;
    }

    /**
     * Enable or disable indenting.
     * 
     * @param indent True when initializing the formatter object used to create the output with indenting.
     */
    public void setIndent(boolean indent) {
        this.indent = indent;
    }

    /**
     * @return True when indenting is enabled.
     */
    public boolean isIndent() {
        return indent;
    }

    /**
     * Sets the expected line width when wrapping lines.
     * 
     * @param lineWidth Line width when wrapping is enabled, 0 or less otherwise.
     */
    public void setLineWidth(int lineWidth) {
        // Negative widths are stored as 0.
        this.lineWidth = Math.max(lineWidth, 0);
    }

    /**
     * @return Line width when wrapping is enabled or 0 when line wrapping is disabled.
     */
    public int getLineWidth() {
        return lineWidth;
    }

    /**
     * Defines the expected behaviour when writing line breaks.
     * 
     * @param newLine Accepted values are "\n", "\r" or "\r\n". Any invalid string is replaced by the default value. Set to
     *                null (default) to use the default value.
     */
    public void setNewLine(String newLine) {
        this.newLine = newLine;
    }

    /**
     * @return Expected strategy for line breaks.
     */
    public String getNewLine() {
        return newLine;
    }

    /**
     * Defines wether or not a prolog is expected.
     * 
     * @param prolog True if a prolog must be written.
     */
    public void setProlog(boolean prolog) {
        this.prolog = prolog;
    }

    /**
     * Defines wether or not a prolog should be written.
     * 
     * @return True when the prolog mode is enabled.
     */
    public boolean isProlog() {
        return prolog;
    }

    /**
     * Defines wether or not an entity mapper is used when writing HTML.
     * 
     * @param doctypeEnabled True when entity mapping is enabled.
     */
    public void setDoctypeEnabled(boolean doctypeEnabled) {
        this.doctypeEnabled = doctypeEnabled;
    }

    /**
     * @return True when entity mapping is enabled.
     */
    public boolean isDoctypeEnabled() {
        return doctypeEnabled;
    }

    /**
     * Defines wether or not a document shall be written well formed.
     * 
     * @param wellFormed Set to true for well formed output.
     */
    public void setWellFormed(boolean wellFormed) {
        this.wellFormed = wellFormed;
    }

    /**
     * @return True for well formed output, false by default.
     */
    public boolean isWellFormed() {
        return wellFormed;
    }

    /**
     * Elements listed by names in this list will be written as CDATA.
     * 
     * @param cdataElements List of element names or elements.
     */
    public void setCdataElements(List<?> cdataElements) {
        this.cdataElements = cdataElements;
    }

    /**
     * @return List CDATA elements represented either by serialized String or DOM elements.
     */
    public List<?> getCdataElements() {
        return cdataElements;
    }

    /**
     * Elements listed in this list should avoid any line breaks because preformatting is essential. This can be used for texts with indenting
     * and/or line wrapping enabled.
     * 
     * @param preformattedElements List of element names of Elements
     */
    public void setPreformattedElements(List<?> preformattedElements) {
        this.preformattedElements = preformattedElements;
    }

    /**
     * @return List of elements (Elements or String) where format should be ignored.
     */
    public List<?> getPreformattedElements() {
        return preformattedElements;
    }

    /**
     * Optional node filter to apply while writing XML/XHTML.
     * @param nodeFilter Filter object or null if nothing is filtered.
     */
    public void setNodeFilter(LSSerializerFilter nodeFilter) {
        this.nodeFilter = nodeFilter;
    }

    /**
     * @return Currently configured filter or null when nodes are not filtered at all.
     */
    public LSSerializerFilter getNodeFilter() {
        return nodeFilter;
    }

    public void setHtmlVersion(int htmlVersion) {
        this.htmlVersion = htmlVersion;
    }

    public String serialize(Node node) {
        try {
            if (node == null) {
                return null;
            } else {
                // A capacity hint only: 8 KiB for documents, 1 KiB for fragments and 64 chars for
                // any other node.
                StringWriter writerHandler = new StringWriter(initialBufferSize(node));
                writeDocument(node, writerHandler);
                return writerHandler.toString();
            }
        } catch (IOException ioEx) {
            // IOException is rethrown unchecked. A null node returns null instead of an empty
            // string.
            throw new RuntimeException(ioEx);
        }
    }

    public void writeTo(Node node, OutputStream contents) throws IOException, UnsupportedEncodingException {
        if (node != null) {
            // The charset comes from the configured encoding name. The stream is flushed by
            // writeDocument but never closed here.
            writeDocument(node, new OutputStreamWriter(contents, TextDecoder.lookupCharset(encoding, true)));
        }
    }

    public void writeTo(Node node, Writer contents) throws IOException {
        // A null node or writer writes nothing.
        writeDocument(node, contents);
    }

    private void writeDocument(Node node, Writer writer) throws IOException {
        if (node != null && writer != null) {
            PrettyWriter output = new PrettyWriter(writer);

            output.setLineSeparator(lineSeparator());
            output.setPrettyPrint(indent);
            output.setLineWidth(lineWidth);
            output.setPositions(preformattedElements);

            DomSerializer serializer = new DomSerializer();
            serializer.setEncoding(encoding);
            serializer.setFilter(nodeFilter);
            serializer.setMarkers(cdataElements);

            // With MODE_AUTO the mode is detected again for each node written.
            int htmlMode = detectMode(node);
            boolean xhtml5 = htmlMode == MODE_HTML5;
            
            // Doctype, element filter, display resolver and entity table are set only for XHTML
            // 1.0 and HTML5. Plain XML output gets none of them.
            if (xhtml5 || htmlMode == MODE_XHTML1) {
                serializer.setDoctypeName("html");
                if (htmlMode == MODE_XHTML1) {
                    serializer.setPublicId(XhtmlDocuments.transitionalPublicId);
                    serializer.setSystemId("http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd");
                } else if (xhtml5) {
                    serializer.setPublicIdMode(3);
                    serializer.setSystemIdMode(3);
                }

                serializer.setElementFilter(ENTITY_WRITER);
                serializer.setDisplayResolver(ATTRIBUTE_WRITER);
                serializer.setEntityTable(createDoctypeHandler(htmlMode));
            }

            // HTML5 output never gets a prolog, even when prolog is true.
            serializer.setFormatOutput(!xhtml5 && prolog);
            serializer.setHtmlVoidTags(htmlVersion == 3);
            serializer.setSkipRawText(wellFormed);
            serializer.serialize(node, output);

            output.flush();
        }
    }

    private int initialBufferSize(Node node) {
        if (node != null) {
            switch (node.getNodeType()) {
            case Node.DOCUMENT_NODE:
                return 8 * 1024;
            case Node.DOCUMENT_FRAGMENT_NODE:
                return 1024;
            default:
            }
        }
        return 64;
    }

    private String lineSeparator() {
        // Only these three exact strings are accepted. Null or anything else falls back to the
        // platform line separator.
        if (newLine != null && (newLine.equals("\r\n") || newLine.equals("\r") || newLine.equals("\n"))) {
            return newLine;
        } else {
            return defaultNewLine;
        }
    }

    /**
     * XHTML 1.0 gets EntityCodec and HTML5 gets EntityNameMapper. With entity mapping disabled, no
     * table is set.
     */
    private EntityMapper createDoctypeHandler(int htmlMode) {
        if (doctypeEnabled) {
            return htmlMode == MODE_XHTML1
                ? new EntityCodec()
                : new EntityNameMapper()
                ;
            } else {
                return null;
            }
    }

    /**
     * An explicit mode always wins. In auto mode, a root not named "html" gives MODE_XML. A
     * missing root or an "html" root is decided by the owner document's doctype: HTML5 gives
     * MODE_HTML5, and anything else gives MODE_XHTML1.
     */
    private int detectMode(Node node) {
        if (mode != MODE_AUTO) {
            return mode;
        } else {
            Element root = NodeUtils.getDocumentElement(node);
            if (root != null) {
                String name = NodeUtils.getNodeLocalNameOrName(root);
                if (name != null && !name.equalsIgnoreCase("html")) {
                    return MODE_XML;
                }
            }

            HtmlDoctype doctype = HtmlDoctype.from(NodeUtils.getOwnerDocumentOrSelf(node));
            boolean html5 = HtmlDoctype.isHtml5(doctype);

            return html5 ? MODE_HTML5 : MODE_XHTML1;
        }
    }

}
