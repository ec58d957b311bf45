package com.dallator.xml.sourceloader;

import com.dallator.cyberneko.html.HTMLEntities;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.DOMToolkit;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.w3c.dom.Node;

/**
 * Serializes a parsed HTML document as XHTML. The serializer can be
 * customized with encoding, pretty-print, line width, line separator,
 * XML declaration and entity reference settings.
 */
public class XMLSerializer {
    
    //
    // Constants
    //

    private final static String defaultLineSeparator = SystemToolkit.getLineSeparator();

    /**
     * The three helpers below are shared by every serializer instance, so they must hold no
     * per-call state; they are only read after construction.
     */
    private final static DTDInfo dtdInfo = new HTMLDTDInfo();
    private final static StyleProvider styleProvider = new HTMLStyleProvider();
    /**
     * Used only when entity references are enabled; see resolveEntityConverter().
     */
    private final static EntityConverter entityConverter = new HTMLEntityConverter();
        
    //
    // Instance variables
    //

    private String encoding = "UTF-8";
    private boolean prettyPrint = false;
    private int lineWidth = 120;
    /**
     * Stays null until set; null or any unrecognized value makes writeNode fall back to the
     * platform line separator.
     */
    private String lineSeparator;
    private boolean xmlDeclaration = true;
    private boolean entityReferences = true;
    /**
     * Both lists are handed to the printer and tree serializer as given, so later changes to them
     * by the caller affect the next serialization.
     */
    private List updateList;
    private List offsetList;

    //
    // Constructors
    //

    public XMLSerializer() {
    }
    
    //
    // Public methods
    //

    /**
     * Sets the encoding that should be used for serialization.
     * The default encoding is <i>UTF-8</i>.
     * 
     * @param encoding the encoding.
     *                 
     * @see #getEncoding()
     */
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }
    
    /**
     * Returns the encoding that is being used for serialization.
     * 
     * @return the encoding.
     * 
     * @see #setEncoding(String)
     */
    public String getEncoding() {
        return encoding;
    }
    
    /**
     * Sets if the output should be pretty-printed.
     * Default is <code>false</code>.
     * 
     * @param prettyPrint if <code>true</code> the output is indented
     * 
     * @see #setLineWidth(int) 
     * @see #getPrettyPrint()
     */
    public void setPrettyPrint(boolean prettyPrint) {
        this.prettyPrint = prettyPrint;
    }

    /**
     * Returns if pretty-print is enabled or disabled.
     * Default is <code>false</code>.
     * 
     * @return <code>true</code> if pretty-print is enabled else
     *         <code>false</code> 
     * 
     * @see #setPrettyPrint(boolean)
     */
    public boolean getPrettyPrint() {
        return prettyPrint;
    }
    
    /**
     * Sets the maximal width of a line.
     * The default value is 120 characters. Negative values are
     * treated as 0.
     * 
     * @param lineWidth the line width
     *  
     * @see #getLineWidth()
     * @see #setPrettyPrint(boolean)
     */
    public void setLineWidth(int lineWidth) {
        // Clamped so the printer never receives a negative width; for example -5 is stored as 0.
        this.lineWidth = Math.max(lineWidth, 0);
    }

    /**
     * The maximal width of a line.
     * The default value is 120 characters.
     * 
     * @return the line width.
     *  
     * @see #setLineWidth(int)
     */
    public int getLineWidth() {
        return lineWidth;
    }

    /**
     * Sets the line separator to be used when writing this 
     * <i>XHTML</i> document.
     * <p>If this value is <code>null</code>, then System default
     * line separator is used.
     * </p>
     * 
     * @param lineSeparator the line separator to use.
     *
     * @see #getLineSeparator()
     */
    public void setLineSeparator(String lineSeparator) {
        this.lineSeparator = lineSeparator;
    }
	
    /**
     * Returns the line separator to be used.
     * 
     *  @return the line separator.
     *  
     *  @see #setLineSeparator(String)
     */
    public String getLineSeparator() {
        // Returns the raw value that was set, which may be null or a value that serialization will
        // ignore in favor of the default.
        return lineSeparator;
    }

    /**
     * Set the flag if an XML Declaration is written at the beginning
     * of the XHTML output. By default this is set to <code>true</code>.
     * 
     * @param xmlDeclaration <code>true</code> if XML Declaration 
     *                       should be written
     *                       
     * @see #getXMLDeclaration()    
     */
    public void setXMLDeclaration(boolean xmlDeclaration) {
        this.xmlDeclaration = xmlDeclaration;
    }

    /**
     * Returns if an XML Declaration is written at the beginning
     * of the XHTML output. 
     * 
     * @return <code>true</code> if XML Declaration should be written.
     * 
     * @see #setXMLDeclaration(boolean)
     */
    public boolean getXMLDeclaration() {
        return xmlDeclaration;
    }

    /**
     * Set whether to use entity references for entities and
     * characters of character data and markup symbols in the output.
     * The default is <code>true</code>.
     * 
     * @param entityReferences the flag if entity references should be 
     *                         written on output
     * 
     * @see #getEntityReferences()           
     */
    public void setEntityReferences(boolean entityReferences) {
        this.entityReferences = entityReferences;
    }

    /**
     * Returns whether entity references are written for entities and
     * characters of character data and markup symbols in the output.
     * 
     * @return <code>true</code> if writing entity references is enabled
     * 
     * @see #setEntityReferences(boolean)
     */
    public boolean getEntityReferences() {
        return entityReferences;
    }
    
    /**
     * List of <code>Update</code> objects with required updates of the
     * XML tree before serializing the annotated XHTML document.
     * 
     * @param updateList a list of update objects
     * 
     * @see #getUpdateList()
     */
    public void setUpdateList(List updateList) {
        this.updateList = updateList;
    }

    /**
     * The list of <code>Update</code> objects with required updates of the
     * XML tree before serializing the annotated XHTML document.
     * 
     * @return the <code>List</code> of <code>Update</code>s
     * 
     * @see #setUpdateList(List)
     */
    public List getUpdateList() {
        return updateList;
    }

    /**
     * List of <code>Update</code> objects storing the information
     * of the current offsets of the annotated XHTML document.
     * 
     * @param offsetList a list with offset information
     * 
     * @see #getOffsetList()
     */
    public void setOffsetList(List offsetList) {
        this.offsetList = offsetList;
    }

    /**
     * The list of <code>Update</code> objects containing the offset
     * information of this XHTML document.
     * 
     * @return the <code>List</code> of <code>Update</code>s
     * 
     * @see #setOffsetList(List)
     */
    public List getOffsetList() {
        return offsetList;
    }

    /**
     * Serializes the Node as XML document.
     * 
     * @param node a Document, Element, EntityReference or DocumentFragment
     *             Node
     * 
     * @return the XML represented as <code>String</code>, or
     *         <code>null</code> if the node is <code>null</code> or
     *         serialization failed.
     */
    public String serialize(Node node) {
        // Every failure, including runtime errors, is printed and turned into a null return, so
        // callers cannot tell a null node from a failed serialization.
        try {
            if (node != null) {
                // The initial capacity is only a sizing hint; the writer grows as needed.
                StringWriter writer = new StringWriter(bufferSizeFor(node));
                writeNode(node, writer);
                return writer.toString();
            }
        }
        catch (Throwable error) {
			error.printStackTrace();
        }
        return null;
    }

    /**
     * Serializes the Node as XML document to the given OutputStream using 
     * a Writer.
     * 
     * @param node a Document, Element, EntityReference or DocumentFragment
     *             Node
     * 
     * @param stream the OutputStream to be written to
     * 
     * @throws IOException if an IO exception occurs
     * @throws UnsupportedEncodingException if the specified encoding is not
     *                                      suppported on this platform
     */
    public void serialize(Node node, OutputStream stream) 
                                    throws IOException,
                                           UnsupportedEncodingException {
        try {
            if (node != null) {
                // The OutputStreamWriter is flushed by writeNode but never closed, so the caller
                // keeps ownership of the stream.
                writeNode(node, new OutputStreamWriter(stream, encoding));
            }
        }
        catch (UnsupportedEncodingException error) {
            // I/O and encoding failures are rethrown; any other Throwable is printed and
            // swallowed, leaving partial output in the stream.
            throw error;
        }
        catch (IOException error) {
            throw error;
        }
        catch (Throwable error) {
            error.printStackTrace();
        }
    }
    
    /**
     * Serializes the Node as XML document to a Writer.
     * 
     * @param node a Document, Element, EntityReference or DocumentFragment
     *             Node
     * 
     * @param writer the Writer to be written to
     * 
     * @throws IOException if an IO exception occurs
     */
    public void serialize(Node node, Writer writer) throws IOException {
        try {
            // Unlike the other overloads there is no null check here; writeNode silently writes
            // nothing for a null node or writer.
            writeNode(node, writer);
        }
        catch (IOException error) {
            throw error;
        }
        catch (Throwable error) {
            error.printStackTrace();
        }
    }

    //
    // Private methods
    //

    private int bufferSizeFor(Node node) {
        // Whole documents get 8 KB, fragments 1 KB and single nodes 64 characters as a starting
        // buffer.
        if (node != null) {
            switch (node.getNodeType()) {
                case Node.DOCUMENT_NODE:
                    return 8 * 1024;
                case Node.DOCUMENT_FRAGMENT_NODE:
                    return 1024;
            }
        }
        return 64;
    }
    
    /**
     * Settings are copied onto a fresh Printer and DOMTreeSerializer on each call, so changing
     * this serializer between calls never affects output already produced.
     */
    private void writeNode(Node node, Writer writer) throws IOException {
        if ((node != null) && (writer != null)) {
            Printer printer = new Printer(writer);
            // Only CRLF, CR or LF are accepted; anything else is replaced by the system default.
            printer.setLineSeparator(resolveLineSeparator());
            printer.setIndenting(prettyPrint);
            printer.setLineWidth(lineWidth);
            printer.setOffsetList(offsetList);
            
            DOMTreeSerializer serializer = new DOMTreeSerializer();
            serializer.setXMLDeclarationEnabled(xmlDeclaration);
            serializer.setEncoding(encoding);
            // The doctype is always XHTML 1.0 Transitional, regardless of the input's own doctype.
            serializer.setDocTypeName("html");
            serializer.setDocTypePublicId("-//W3C//DTD XHTML 1.0 Transitional//EN");
            serializer.setDocTypeSystemId("http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd");
            serializer.setDTDInfo(dtdInfo);
            serializer.setStyleProvider(styleProvider);
            // A null converter means no entity references are written.
            serializer.setEntityConverter(resolveEntityConverter());
            serializer.setUpdateList(updateList);
            serializer.serialize(node, printer);
            // Flushing is needed because the printer may buffer; without it stream output could
            // stay incomplete.
            printer.flush();
        }
    }
    
    private String resolveLineSeparator() {
        // Comparison is exact, so a separator like " \n" with extra characters is rejected.
        if (    (lineSeparator != null)
             && (   lineSeparator.equals("\r\n")
                 || lineSeparator.equals("\r") 
                 || lineSeparator.equals("\n")  
                )
           ) {
            return lineSeparator;
        }
        return defaultLineSeparator;
    }

    private EntityConverter resolveEntityConverter() {
        if (entityReferences) {
            return entityConverter;
        }
        return null;
    }

    /**
     * Element-name tables for the printer: forbidden names are written as empty tags, required
     * names always get an explicit end tag even when empty.
     */
    static final class HTMLDTDInfo implements DTDInfo {

        //
        // Instance variables
        //

        private final HashSet endTagForbiddenNames = new HashSet();
        private final HashSet endTagRequiredNames = new HashSet();

        //
        // Constructor
        //

        public HTMLDTDInfo() {
            // No End-Tags allowed
            endTagForbiddenNames.add("area");
            endTagForbiddenNames.add("base");
            endTagForbiddenNames.add("basefont");
            endTagForbiddenNames.add("br");
            endTagForbiddenNames.add("col");
            endTagForbiddenNames.add("frame");
            endTagForbiddenNames.add("hr");
            endTagForbiddenNames.add("img");
            endTagForbiddenNames.add("input");
            endTagForbiddenNames.add("isindex");
            endTagForbiddenNames.add("link");
            endTagForbiddenNames.add("meta");
            endTagForbiddenNames.add("param");            
            // End-Tags required
            endTagRequiredNames.add("a");
            endTagRequiredNames.add("abbr");
            endTagRequiredNames.add("acronym");
            endTagRequiredNames.add("address");
            endTagRequiredNames.add("applet");
            endTagRequiredNames.add("b");
            endTagRequiredNames.add("bdo");
            endTagRequiredNames.add("big");
            endTagRequiredNames.add("blockquote");
            endTagRequiredNames.add("button");
            endTagRequiredNames.add("caption");
            endTagRequiredNames.add("center");
            endTagRequiredNames.add("cite");
            endTagRequiredNames.add("code");
            endTagRequiredNames.add("del");
            endTagRequiredNames.add("dfn");
            endTagRequiredNames.add("dir");
            endTagRequiredNames.add("div");
            endTagRequiredNames.add("dl");
            endTagRequiredNames.add("em");
            endTagRequiredNames.add("fieldset");
            endTagRequiredNames.add("font");
            endTagRequiredNames.add("form");
            endTagRequiredNames.add("frameset");
            endTagRequiredNames.add("h1");
            endTagRequiredNames.add("h2");
            endTagRequiredNames.add("h3");
            endTagRequiredNames.add("h4");
            endTagRequiredNames.add("h5");
            endTagRequiredNames.add("h6");
            endTagRequiredNames.add("i");
            endTagRequiredNames.add("iframe");
            endTagRequiredNames.add("ins");
            endTagRequiredNames.add("kbd");
            endTagRequiredNames.add("label");
            endTagRequiredNames.add("legend");
            endTagRequiredNames.add("map");
            endTagRequiredNames.add("menu");
            endTagRequiredNames.add("noframes");
            endTagRequiredNames.add("noscript");
            endTagRequiredNames.add("object");
            endTagRequiredNames.add("ol");
            endTagRequiredNames.add("optgroup");
            endTagRequiredNames.add("pre");
            endTagRequiredNames.add("q");
            endTagRequiredNames.add("s");
            endTagRequiredNames.add("samp");
            endTagRequiredNames.add("script");
            endTagRequiredNames.add("select");
            endTagRequiredNames.add("small");
            endTagRequiredNames.add("span");
            endTagRequiredNames.add("strike");
            endTagRequiredNames.add("strong");
            endTagRequiredNames.add("style");
            endTagRequiredNames.add("sub");
            endTagRequiredNames.add("sup");
            endTagRequiredNames.add("table");
            endTagRequiredNames.add("textarea");
            endTagRequiredNames.add("title");
            endTagRequiredNames.add("tt");
            endTagRequiredNames.add("u");
            endTagRequiredNames.add("ul");
            endTagRequiredNames.add("var");
        }

        //
        // DTDInfo interface
        //

        /**@inheritDoc*/
        public boolean isEndTagForbidden(String nodeName) {
            // Lookup lowercases the name, so "BR" and "br" match the same entry; a null name
            // throws.
            return endTagForbiddenNames.contains(nodeName.toLowerCase());
        }
        /**@inheritDoc*/
        public boolean isEndTagRequired(String nodeName) {
            return endTagRequiredNames.contains(nodeName.toLowerCase());
        }

    }

    /**
     * Maps lowercase HTML element names to display and whitespace codes consumed by the printer's
     * layout.
     */
    static final class HTMLStyleProvider implements StyleProvider {

        //
        // Instance variables
        //

        private final HashMap displayValues = new HashMap();
        private final HashSet whitespaceElements = new HashSet();

        //
        // Constructors
        //

        public HTMLStyleProvider() {
            // Content of these elements keeps its whitespace.
            whitespaceElements.add("pre");
            whitespaceElements.add("script");
            whitespaceElements.add("style");

            registerInline("a");
            registerInline("abbr");
            registerInline("acronym");
            registerInline("address");
            registerInline("applet");
            registerInline("area");
            registerInline("b");
            registerBlock("base");
            registerInline("basefont");
            registerInline("bdo");
            registerInline("big");
            registerBlock("blockquote");
            registerBlock("body");
            registerInline("br");
            registerInlineBlock("button");
            registerTableCaption("caption");
            registerBlock("center");
            registerInline("cite");
            registerInline("code");
            registerTableColumn("col");
            registerTableColumnGroup("colgroup");
            registerBlock("dd");
            registerInline("del");
            registerInline("dfn");
            registerBlock("dir");
            registerBlock("div");
            registerBlock("dl");
            registerBlock("dt");
            registerInline("em");
            registerBlock("fieldset");
            registerInline("font");
            registerBlock("form");
            registerBlock("frame");
            registerBlock("frameset");
            registerBlock("h1");
            registerBlock("h2");
            registerBlock("h3");
            registerBlock("h4");
            registerBlock("h5");
            registerBlock("h6");
            registerBlock("head");
            registerBlock("hr");
            registerBlock("html");
            registerInline("i");
            registerInline("iframe");
            registerInline("img");
            registerInlineBlock("input");
            registerInline("ins");
            registerBlock("isindex");
            registerInline("kbd");
            registerInline("label");
            registerInline("legend");
            registerListItem("li");
            registerBlock("link");
            registerInline("map");
            registerBlock("menu");
            registerBlock("meta");
            registerBlock("noframes");
            registerBlock("noscript");
            registerInlineBlock("object");
            registerBlock("ol");
            registerBlock("optgroup");
            registerBlock("option");
            registerBlock("p");
            registerBlock("param");
            registerBlock("pre");
            registerInline("q");
            registerInline("s");
            registerInline("samp");
            // Script and style are registered as hidden, while still preserving whitespace above.
            registerHidden("script");
            registerInlineBlock("select");
            registerInline("small");
            registerInline("span");
            registerInline("strike");
            registerInline("strong");
            registerHidden("style");
            registerInline("sub");
            registerInline("sup");
            registerTable("table");
            registerTableRowGroup("tbody");
            registerTableCell("td");
            registerInlineBlock("textarea");
            registerTableFooter("tfoot");
            registerTableCell("th");
            registerTableHeader("thead");
            registerBlock("title");
            registerTableRow("tr");
            registerInline("tt");
            registerInline("u");
            registerBlock("ul");
            registerInline("var");
        }

        //
        // StyleProvider interface
        //
        
        /**@inheritDoc*/
        public short getDisplayValue(Node node) {
            String localName = DOMToolkit.getLocalName(node);
            if (localName != null) {
                Object displayObject = displayValues.get(localName.toLowerCase());
                if (displayObject != null) {
                    return ((Short) displayObject).shortValue();
                }
            }
            // Unknown elements and nodes without a local name fall back to the same code as inline
            // elements.
            return 203;
        }
        /**@inheritDoc*/
        public short getWhitespaceValue(Node node) {
            String localName = DOMToolkit.getLocalName(node);
            if (    (localName != null)
                 && whitespaceElements.contains(localName.toLowerCase())
               ) {
                // Returned only for pre, script and style; all other nodes get the default code.
                return 358;
            }
            return 4;
        }
        
        //
        // Private methods
        //

        private void registerInline(String name) {
            registerDisplay(name, (short) 203);
        }

        private void registerInlineBlock(String name) {
            registerDisplay(name, (short) 207);
        }

        private void registerBlock(String name) {
            registerDisplay(name, (short) 204);
        }
        private void registerHidden(String name) {
            registerDisplay(name, (short) 206);
        }

        private void registerListItem(String name) {
            registerDisplay(name, (short) 205);
        }

        private void registerTable(String name) {
            registerDisplay(name, (short) 208);
        }

        private void registerTableCell(String name) {
            registerDisplay(name, (short) 216);
        }

        private void registerTableRow(String name) {
            registerDisplay(name, (short) 212);
        }

        private void registerTableRowGroup(String name) {
            registerDisplay(name, (short) 213);
        }

        private void registerTableColumn(String name) {
            registerDisplay(name, (short) 214);
        }

        private void registerTableColumnGroup(String name) {
            registerDisplay(name, (short) 215);
        }

        private void registerTableHeader(String name) {
            registerDisplay(name, (short) 210);
        }

        private void registerTableFooter(String name) {
            registerDisplay(name, (short) 211);
        }

        private void registerTableCaption(String name) {
            registerDisplay(name, (short) 217);
        }

        private void registerDisplay(String name, short value) {
            // A later registration for the same name replaces the earlier value.
            displayValues.put(name, new Short(value));
        }
        
    }

    /**
     * Adapts the HTML entity table to the serializer's converter interface in both directions.
     */
    static final class HTMLEntityConverter extends HTMLEntities
                                              implements EntityConverter {
        
        //
        // EntityConverter interface 
        //
        
        /**@inheritDoc*/
        public String charToString(char character) {
            return get(character);
        }
        /**@inheritDoc*/
        public char stringToChar(String entityString) {
            // The integer lookup result is narrowed to a char, so values outside the char range
            // are truncated.
            return (char) get(entityString);
        }
        
    }

}
