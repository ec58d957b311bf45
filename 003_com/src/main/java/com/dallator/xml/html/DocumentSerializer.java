/*
 * Writes a DOM node as XML, XHTML or HTML text to a Writer, an OutputStream or a String. Every
 * public serialize call ends in serializeNode. That method builds a fresh Printer for line layout
 * and a DOMTreeSerializer for markup from this object's fields, picks the output mode, serializes
 * the node and then flushes the printer. In auto mode the node's document decides the mode: a root
 * element with another local name than html gives XML, a bare html DOCTYPE gives HTML, and
 * anything else gives XHTML. The HTML rules, style provider and entity converter are static and
 * shared by every instance. Each call reads the fields afresh, so a setter takes effect on the
 * next serialize call.
 */
package com.dallator.xml.html;

import com.dallator.util.dom.NodeUtils;
import com.dallator.util.SystemUtils;
import com.dallator.util.text.charset.DocumentDecoder2;
import com.dallator.xml.core.model.dom.save.DOMTreeSerializer;
import com.dallator.xml.core.model.dom.save.DTDInfo;
import com.dallator.xml.core.model.dom.save.EntityConverter;
import com.dallator.xml.core.model.dom.save.Printer;
import com.dallator.xml.core.model.dom.save.StyleProvider;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ls.LSSerializerFilter;

public class DocumentSerializer
{

    // PUBLIC CONSTANTS
    public static final int MODE_AUTO = 0;
    /**
     * These numeric values match the mode constants of DocumentInfo.
     */
    public static final int MODE_XML = 1;
    public static final int MODE_XHTML = 2;
    public static final int MODE_HTML = 3;

    // CONSTANTS
    private static final String lineSeparator = SystemUtils.getLineSeparator();
    /**
     * These are shared by all instances and handed to the tree serializer only in HTML and XHTML
     * modes, as are the two fields below.
     */
    private static final DTDInfo dtdInfo = new HtmlDTDInfo();
    private static final StyleProvider styleProvider = new CssStyleProvider();
    private static final EntityConverter entityConverter = new HtmlEntityConverter();

    // MEMBERS
    private int outputMode = MODE_AUTO;
    private String encoding = "UTF-8";
    private boolean indenting = false;
    private int lineWidth = 120;
    /**
     * Null means the platform separator from SystemUtils; getLineSeparator decides which custom
     * values are used.
     */
    private String customLineSeparator = null;
    private boolean xmlDeclarationEnabled = true;
    private boolean entityConversionEnabled = true;
    private boolean targetHtml5 = false;
    /**
     * Both lists are handed unchanged to the DOMTreeSerializer and Printer on each call.
     */
    private List updateList = null;
    private List offsetList = null;
    private LSSerializerFilter serializerFilter = null;
    /**
     * Only the value 3 changes output, by disabling self-closing tags; any other value, this
     * default included, leaves them enabled.
     */
    private int selfClosingMode = 2;

    // METHODS
    public void setOutputMode(int mode)
    {
        // Out-of-range values are ignored and keep the previous mode, e.g. setOutputMode(4) leaves
        // MODE_AUTO in place.
        if (mode < MODE_AUTO || mode > MODE_HTML)
        {
            return;
        }
        this.outputMode = mode;
    }

    public int getOutputMode()
    {
        return outputMode;
    }

    public void setEncoding(String encoding)
    {
        this.encoding = encoding;
    }

    public String getEncoding()
    {
        return encoding;
    }

    public void setIndenting(boolean indenting)
    {
        this.indenting = indenting;
    }

    public boolean isIndenting()
    {
        return indenting;
    }

    public void setLineWidth(int lineWidth)
    {
        // Negative widths are clamped to 0, so setLineWidth(-5) stores 0.
        this.lineWidth = Math.max(lineWidth, 0);
    }

    public int getLineWidth()
    {
        return lineWidth;
    }

    public void setCustomLineSeparator(String separator)
    {
        // Stored as given; an unsupported value is not rejected here but replaced by the platform
        // separator when serializing.
        this.customLineSeparator = separator;
    }

    public String getCustomLineSeparator()
    {
        return customLineSeparator;
    }

    public void setXmlDeclarationEnabled(boolean xmlDeclarationEnabled)
    {
        this.xmlDeclarationEnabled = xmlDeclarationEnabled;
    }

    public boolean isXmlDeclarationEnabled()
    {
        return xmlDeclarationEnabled;
    }

    public void setEntityConversionEnabled(boolean entityConversionEnabled)
    {
        this.entityConversionEnabled = entityConversionEnabled;
    }

    public boolean isEntityConversionEnabled()
    {
        return entityConversionEnabled;
    }

    /**
    * Returns whether HTML 5 is targeted.
    *
    * @return Returns whether HTML 5 is targeted.
    */
    public boolean isTargetHtml5()
    {
        return targetHtml5;
    }

    /**
    * Sets whether HTML 5 is targeted.
    *
    * @param targetHtml5 Specifies whether HTML 5 is targeted.
    */
    public void setTargetHtml5(boolean targetHtml5)
    {
        this.targetHtml5 = targetHtml5;
    }

    /**
    * Registers the list for tracing update actions (insertions, deletions) while serializing.
    *
    * @param updateList Collects all modifications within the serialization process (insertions of line breaks, deletions of whitespace), such
    * that the user can understand how the printed document corresponds to the original one.
    */
    public void setUpdateList(List updateList)
    {
        this.updateList = updateList;
    }

    public List getUpdateList()
    {
        return updateList;
    }

    /**
    * Registers the list for collecting offsets of the last character of every new line.
    *
    * @param offsetList Collects resulting offsets of the serialization process.
    */
    public void setOffsetList(List offsetList)
    {
        this.offsetList = offsetList;
    }

    public List getOffsetList()
    {
        return offsetList;
    }

    public void setSerializerFilter(LSSerializerFilter serializerFilter)
    {
        this.serializerFilter = serializerFilter;
    }

    public LSSerializerFilter getSerializerFilter()
    {
        return serializerFilter;
    }

    public void setSelfClosingMode(int selfClosingMode)
    {
        this.selfClosingMode = selfClosingMode;
    }

    public String serializeToString(Node node)
    {
        try
        {
            if (node == null)
            {
                return null;
            }
            // This is only an initial capacity guessed from the node type; the StringWriter grows
            // as needed.
            StringWriter writer = new StringWriter(getBufferSize(node));
            serializeNode(node, writer);
            return writer.toString();
        }
        catch (IOException ex)
        {
            // The IOException is rethrown unchecked so callers of this String variant need no
            // checked handling.
            throw new RuntimeException(ex);
        }
    }

    public void serialize(Node node, OutputStream stream) throws IOException, UnsupportedEncodingException
    {
        if (node != null)
        {
            // The stream is wrapped in a writer for the configured encoding, looked up through
            // DocumentDecoder2; a null node writes nothing.
            serializeNode(
                node,
                new OutputStreamWriter(
                    stream,
                    DocumentDecoder2.lookupCharset(encoding, true)));
        }
    }

    public void serialize(Node node, Writer writer) throws IOException
    {
        // A null node or writer is tolerated because serializeNode then returns without writing.
        serializeNode(node, writer);
    }

    private void serializeNode(Node node, Writer target) throws IOException
    {
        if (node == null || target == null)
        {
            return;
        }

        // A new Printer and DOMTreeSerializer are built per call, so their settings reflect the
        // fields at the time of the call.
        Printer printer = new Printer(target);
        printer.setLineSeparator(getLineSeparator());
        printer.setIndenting(indenting);
        printer.setLineWidth(lineWidth);
        printer.setOffsetList(offsetList);

        DOMTreeSerializer serializer = new DOMTreeSerializer();
        serializer.setEncoding(encoding);
        serializer.setLSSerializerFilter(serializerFilter);
        serializer.setUpdateList(updateList);

        int startMode = detectOutputMode(node);

        boolean html = startMode == MODE_HTML; // pure HTML output?
        if (html || startMode == MODE_XHTML)
        {
            // apply HTML/XHTML configurations
            serializer.setDocTypeName("html");
            if (startMode == MODE_XHTML)
            {
                // transitional XHTML
                serializer.setDocTypePublicId(HtmlDocumentUtil.xhtml1TransitionalPublicId);
                serializer.setDocTypeSystemId(HtmlDocumentUtil.xhtml1TransitionalSystemId);
            }
            else
            {
                if (html)
                {
                    // pure HTML output: take the identifiers from the document
                    serializer.setDocTypePublicIdSource(3);
                    serializer.setDocTypeSystemIdSource(3);
                }
            }
            // Only HTML and XHTML output get the HTML end-tag rules, CSS style provider and entity
            // converter; XML output never sets them here.
            serializer.setDTDInfo(dtdInfo);
            serializer.setStyleProvider(styleProvider);
            serializer.setEntityConverter(getEntityConverter());
        }
        // HTML output never gets an XML declaration even when the flag is on; XML and XHTML follow
        // the flag.
        serializer.setXMLDeclarationEnabled(!html && (xmlDeclarationEnabled));
        serializer.setSelfClosingTagsDisabled(selfClosingMode == 3);
        serializer.setTargetHtml5(targetHtml5);

        // The printer is flushed only after the whole tree is serialized; if serialize throws, no
        // flush happens here.
        serializer.serialize(node, printer);

        printer.flush();
    }

    private int getBufferSize(Node node)
    {
        if (node != null)
        {
            // Starting capacities are 8192 for documents, 1024 for fragments and 64 for any other
            // node type.
            switch (node.getNodeType())
            {
                case Node.DOCUMENT_NODE:
                    return 8192;
                case Node.DOCUMENT_FRAGMENT_NODE:
                    return 1024;
            }
        }
        return 64;
    }

    private String getLineSeparator()
    {
        // Only the three standard separators are accepted; anything else, such as an empty string
        // or "\n\n", falls back to the platform separator.
        if (customLineSeparator != null &&
                (customLineSeparator.equals("\r\n") || customLineSeparator.equals("\r") || customLineSeparator.equals("\n")))
        {
            // valid custom line separator specified
            return customLineSeparator;
        }
        else
        {
            // default line separator
            return lineSeparator;
        }
    }

    private EntityConverter getEntityConverter()
    {
        // Returns null when conversion is disabled, so the tree serializer is handed no converter.
        if (entityConversionEnabled)
        {
            return entityConverter;
        }
        return null;
    }

    private int detectOutputMode(Node node)
    {
        // An explicitly chosen mode always wins over detection.
        if (outputMode != MODE_AUTO)
        {
            return outputMode;
        }
        Element root = NodeUtils.getDocumentElement(node);
        if (root != null)
        {
            // a document element other than "html" means XML
            String rootName = NodeUtils.getNodeLocalName(root);
            // Example: a root element named svg yields MODE_XML whatever the DOCTYPE says. A root
            // named HTML in any case goes on to the DOCTYPE check, as does a node with no document
            // element found or a null local name.
            if (rootName != null && !rootName.equalsIgnoreCase("html"))
            {
                return MODE_XML;
            }
        }
        // Example: a document with DOCTYPE html and an html root gives MODE_HTML; the same root
        // with an XHTML public ID, or with no DOCTYPE at all, gives MODE_XHTML.
        Document document = NodeUtils.getOwnerDocumentOrSelf(node);
        if (document != null && isPlainHtmlDoctype(document.getDoctype()))
        {
            // documents that define the plain document type "html" are HTML (not XHTML)
            return MODE_HTML;
        }
        // otherwise we assume this is XHTML
        return MODE_XHTML;
    }

    /**
     * Returns true only for a DOCTYPE named html in any case that has no public ID, system ID or
     * internal subset, and whose entity and notation maps are non-null and empty. A DOCTYPE html
     * that carries any system ID, for instance, returns false and so leads to XHTML.
     */
    private boolean isPlainHtmlDoctype(DocumentType docType)
    {
        if (docType == null)
        {
            // no DOCTYPE
            return false;
        }
        String name = docType.getName();
        if (name == null || !name.equalsIgnoreCase("html"))
        {
            // no DOCTYPE name "html"
            return false;
        }

        // we have a document with a DOCTYPE name "html": now check whether DOCTYPE has additional specifications
        return (docType.getPublicId() == null &&
                docType.getSystemId() == null &&
                docType.getInternalSubset() == null &&
                docType.getEntities() != null &&
                docType.getEntities().getLength() == 0 &&
                docType.getNotations() != null && docType.getNotations().getLength() == 0);
    }

}
