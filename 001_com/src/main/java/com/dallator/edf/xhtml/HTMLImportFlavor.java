package com.dallator.edf.xhtml;

import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.edf.DocumentFilter;
import com.dallator.edf.transfer.ImportFilter;
import com.dallator.edf.transfer.ImportFlavor;
import com.dallator.edf.transfer.ImportParam;
import com.dallator.edf.transfer.ImportResult;
import com.dallator.edf.transfer.TableImportFilter;
import com.dallator.util.LineReader;
import com.dallator.util.StringToolkit;
import com.dallator.util.SystemToolkit;
import com.dallator.util.awt.StringLoader;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.TreeWalker;
import com.dallator.util.text.XMLLoader;
import com.dallator.util.text.XMLSource;
import com.dallator.xml.core.model.style.StyleResolver;
import com.dallator.xml.sourceloader.XHTMLToolkit;
import com.dallator.xml.sourceloader.XMLContainer;
import com.dallator.xml.sourceloader.XMLProcessor;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Implements an ImportFlavor for HTML text. The HTML text will be parsed into
 * a standard XHTML document and loaded into the active document using the standard
 * processes involved in ImportFlavors.
 *
 */
public class HTMLImportFlavor extends ImportFlavor {


    private static final String startHtmlMarker = "StartHTML";

    private static final String endHtmlMarker = "EndHTML";

    private static final String startFragmentMarker = "StartFragment";

    private static final String endFragmentMarker = "EndFragment";


    /**
     * Constant indicating an ImportFilter instance able to import a full HTML document.
     */
    public static final String HTML_DOCUMENT_FILTER = "com.dallator.edf.DocumentFilter";

    /**
     * Constant indicating an ImportFilter instance able to filter MS Word HTML.
     */
    public static final String HTML_MS_WORD_FILTER = "com.dallator.edf.xhtml.MSWordHTMLImportFilter";

    /**
     * Constant indicating an ImportFilter instance able to convert nodenames.
     */
    public static final String HTML_NODE_NAME_CONVERSION_FILTER = "com.dallator.edf.NodeNameConversionFilter";

    /**
     * Constant indicating an ImportFilter instance able to handle table dimension fixing.
     */
    public static final String HTML_TABLE_DIMENSION_FILTER = "com.dallator.edf.transfer.TableImportFilter";

    /**
     * Constant indicating an ImportFilter instance able to handle style effects.
     */
    public static final String HTML_STYLE_FILTER = "com.dallator.edf.transfer.StyleImportFilter";


    private CSSStyleSheetImpl userAgentStyleSheet;

    private ImportFilter documentFilter;

    private ImportFilter msWordFilter;

    private boolean extractHTMLFragment = false;

    private StringLoader stringLoader;

    private XMLLoader xmlLoader;

    private XMLProcessor xmlProcessor;

    private LineReader lineReader;


    /**
     * Creates the flavor, registers the supported data flavors and adds
     * the document and MS Word import filters.
     * @param id the unique identifying string of this flavor (should match
     *      the MIME type if possible).
     * @param humanName the human readable name of this flavor.
     */
    public HTMLImportFlavor(String id, String humanName) {
        // Each MIME type is registered for character classes as they are and for byte classes with
        // an explicit UTF-8 charset. text/ro-html data has its header stripped before parsing and
        // skips the document filter.
        super(id, "text/html", humanName, "Inserts the HTML of the clipboard into the current document.");
        
        // register the supported data flavors
        addDataFlavor("text/ro-html; class=java.lang.String");
        addDataFlavor("text/ro-html; class=java.io.Reader");
        addDataFlavor("text/ro-html; class=\"[C\"");           // char array
        addDataFlavor("text/ro-html; class=java.nio.CharBuffer");       // char buffers
        addDataFlavor("text/ro-html; class=java.io.InputStream; charset=UTF-8");
        addDataFlavor("text/ro-html; class=\"[B\"; charset=UTF-8");     // byte array
        addDataFlavor("text/ro-html; class=java.nio.ByteBuffer; charset=UTF-8");

        addDataFlavor("text/html; class=java.lang.String");
        addDataFlavor("text/html; class=java.io.Reader");
        addDataFlavor("text/html; class=\"[C\"");           // char array
        addDataFlavor("text/html; class=java.nio.CharBuffer");       // char buffers
        addDataFlavor("text/html; class=java.io.InputStream; charset=UTF-8");
        addDataFlavor("text/html; class=\"[B\"; charset=UTF-8");     // byte array
        addDataFlavor("text/html; class=java.nio.ByteBuffer; charset=UTF-8");
        
        // create and add document filter instance
        documentFilter = createImportFilter(HTML_DOCUMENT_FILTER);
        // The document filter is kept in a field so applyImportFilter can recognise it by
        // identity.
        addImportFilter(documentFilter);

        // createImportFilter is called from the constructor, so an override runs before the
        // subclass's own field initializers. A null return is passed to addImportFilter as it is.
        msWordFilter = createImportFilter(HTML_MS_WORD_FILTER);
        addImportFilter(msWordFilter);
    }

    /**
     * Creates an ImportFilter instance for the given class name.
     *
     * @param className a string describing the class of an ImportFilter. Currently supported
     *      classes are {@link DocumentFilter DocumentFilter},
     *      {@link MSWordHTMLImportFilter MSWordHTMLImportFilter} and
     *      {@link TableImportFilter TableImportFilter}.
     * @return the new ImportFilter or null if the class name is not supported
     */
    protected ImportFilter createImportFilter(String className) {
        // Names are compared ignoring case. HTML_NODE_NAME_CONVERSION_FILTER and HTML_STYLE_FILTER
        // are not handled here and yield null.
        if (className.equalsIgnoreCase(HTML_DOCUMENT_FILTER)) {
            return new DocumentFilter();
        } else if (className.equalsIgnoreCase(HTML_MS_WORD_FILTER)) {
            return new MSWordHTMLImportFilter();
        } else if (className.equalsIgnoreCase(HTML_TABLE_DIMENSION_FILTER)) {
            return new TableImportFilter();
        } else {
            return null;
        }
    }

    /**
     * Sets the extract-HTML-fragment flag.
     * @param extract the new value of the flag
     */
    public void setExtractHTMLFragment(boolean extract) {
        extractHTMLFragment = extract;
    }

    /**
     * Returns the extract-HTML-fragment flag.
     * @return the value of the flag
     */
    public boolean getExtractHTMLFragment() {
        return extractHTMLFragment;
    }

    //
    // ImportFlavor implementation
    //

    /**
     * Loads and parses the transferred HTML and stores the resulting
     * document in the ImportResult upon success.
     *
     * @param param The ImportParameters for this operation
     * @param result The ImportResult for this operation
     *
     * @return indicating whether processing the current stage has failed
     */
    protected boolean createDocument(ImportParam param, ImportResult result) {
        try {
            // Perform import operation:
            DataFlavor dataFlavor = result.getDataFlavor();
            String mimeType = dataFlavor.getMimeType();
            String htmlText = getStringFromObject(result.getTransferData(), dataFlavor);
            // ro-html data begins with a key:value header, and only the part between StartHTML and
            // EndHTML is parsed.
            if (mimeType.startsWith("text/ro-html")) {
                htmlText = extractFragmentFromHtml(htmlText);
            }
            XMLSource source = loadDocument(htmlText, param);
            // Returns true, meaning the stage failed, when loading or parsing yields nothing or
            // anything throws. This includes an out-of-range header offset.
            if (source == null) {
                return true;
            }
            XMLContainer container = parseDocument(source, param);
            if (container == null) {
                return true;
            }
            result.setDocument(container.getDocument());
            return false;
        } catch (Throwable t) {
            t.printStackTrace();
            return true;
        }
    }

    /**
     * Loads the data provided via the DataFlavor into a String. If the
     * DataFlavor provides another type than String the data will be loaded
     * from the Object into a String using a Reader or Buffer.
     *
     * @param object the Object to load data from
     * @param dataFlavor the DataFlavor describing the type of data to retrieve from the object
     * @return the data as a String
     */
    protected String getStringFromObject(Object object, DataFlavor dataFlavor) {
        if (stringLoader == null) {
            stringLoader = new StringLoader();
        }
        return stringLoader.load(object, dataFlavor);
    }

    /**
     * Extracts the HTML portion from a string that starts with a header
     * of "key:value" lines. The StartHTML and EndHTML values of the header
     * give the bounds of the HTML portion.
     *
     * @param source the source String to extract the fragment from
     * @return The HTML fragment portion of the text
     */
    private String extractFragmentFromHtml(String source) {
        // The defaults cover the whole string: without a StartHTML line the HTML starts at 0, and
        // without EndHTML it runs to the end. Offsets are char indices into the decoded string, so
        // StartHTML 150 and EndHTML 900 return chars 150 to 899.
        int startHtmlPos = 0;
        int endHtmlPos = source.length();

        ensureLineReader();
        lineReader.setText(source);
        String nextHeaderLine = "";
        // Reading stops once both values differ from their defaults. If either is missing, every
        // line is read, HTML included. A StartHTML of 0 counts as missing.
        while (lineReader.hasNextLine() && (startHtmlPos == 0 || endHtmlPos == source.length())) {
            nextHeaderLine = lineReader.nextLine();
            String keyPart = "";
            String valuePart = "";
            int colonPos = nextHeaderLine.indexOf(':');
            if (colonPos < 0) {
                keyPart = nextHeaderLine.trim();
            } else {
                keyPart = nextHeaderLine.substring(0, colonPos).trim();
                if (nextHeaderLine.length() >= colonPos + 1) {
                    valuePart = nextHeaderLine.substring(colonPos + 1).trim();
                }
            }
            // Lines without a colon or with an empty value are ignored, and keys match ignoring
            // case.
            if (valuePart.length() > 0) {
                if (startHtmlMarker.equalsIgnoreCase(keyPart)) {
                    // An unparsable value becomes Integer.MIN_VALUE, which makes the substring
                    // below throw; createDocument then reports failure.
                    startHtmlPos = SystemToolkit.parseInt(valuePart, Integer.MIN_VALUE);
                } else if (endHtmlMarker.equalsIgnoreCase(keyPart)) {
                    endHtmlPos = SystemToolkit.parseInt(valuePart, Integer.MIN_VALUE);
                }
            }
        }
        //assume what follows is HTML
        return source.substring(startHtmlPos, endHtmlPos);
    }

    /**
     * Loads the HTML source from a String.
     *
     * @param html the HTML source String to load
     * @param param the ImportParameters to use to parameterize loading
     * @return the XMLSource describing the loaded HTML
     */
    protected XMLSource loadDocument(String html, ImportParam param) throws IOException {
        // The loader is created once with setXHTML(true) and reused for every import.
        ensureXmlLoader();
        return xmlLoader.load(new InputSource(new StringReader(html)));
    }

    /**
     * Parses an XMLSource into an XMLContainer.
     *
     * @param source the XMLSource to parse
     * @param param the ImportParameters to use for parsing
     * @return The XMLContainer describing the parsed HTML document.
     */
    protected XMLContainer parseDocument(XMLSource source, ImportParam param)
                throws IOException, SAXException, TransformerException {
        // The processor is created once and reused for every import.
        ensureXmlProcessor();
        return xmlProcessor.process(source);
    }

    /**
     * Adds the XHTML transitional user agent style sheet to the styled
     * document of the ImportResult.
     *
     * @param param The ImportParameters used when processing the current operation
     * @param result The ImportResult storing the current and previous steps in the
     *      processing of the imported data.
     * @return whether the configurator should fail with the current operation or not
     */
    protected boolean configureStyledDocument(ImportParam param, ImportResult result) {
        StyleResolver styledDocument = result.getStyledDocument();
        if (styledDocument != null) {
            // add user agent style for document
            if (userAgentStyleSheet == null) {
                try {
                    userAgentStyleSheet = XHTMLToolkit.getXHTMLTransitionalStyleSheet();
                } catch (Throwable t) {
                    throw new RuntimeException(t);  // rethrow as runtime exception.
                }
            }
           styledDocument.addAuthorSheet(userAgentStyleSheet);
        }
        return false;
    }


    /**
     * Applies the import filter only if necessary to the result.
     *
     * @param filter the ImportFilter to apply (if necessary)
     * @param param the ImportParameters used for determining whether to apply
     *      the ImportFilter.
     * @param result the ImportResult in which to store accumulated processing
     *      information.
     */
    protected boolean applyImportFilter(ImportFilter filter, ImportParam param, ImportResult result) {
        // Only the document filter is skipped, and only for text/ro-html data. All other filters,
        // and every filter for text/html, take the normal path.
        if (result.getDataFlavor().getMimeType().startsWith("text/ro-html") && filter == documentFilter) {
            // the document filter is skipped for text/ro-html data
            return false;
        } else {
            return super.applyImportFilter(filter, param, result);
        }
    }

    /**
     * Determines the ranges that have to be inserted into the target. Ranges are
     * taken between StartFragment/EndFragment comments; if there are none, the
     * contents of the body (or the root element) are used.
     *
     * @param param The ImportParameters for the current sequence
     * @param result The ImportResult with the current target is cached
     */
    protected boolean determineRanges(ImportParam param, ImportResult result) {
        Document targetDoc = result.getDocument();
        if (targetDoc != null) {
            Node rootNode = targetDoc.getDocumentElement();
            if (rootNode != null) {
                // One walker serves all searches, so each search resumes after the previous hit
                // and start and end comments pair up in document order. A comment matches when its
                // node value equals the marker, as in <!--StartFragment-->.
                TreeWalker walker = new TreeWalker(rootNode);
                Node startFragCommentNode = findMarkerComment(walker, startFragmentMarker, true);
                Node endFragCommentNode = findMarkerComment(walker, endFragmentMarker, true);
                List ranges = new ArrayList();
                // Ranges are collected until no further end comment follows.
                while (endFragCommentNode != null) {
                    BoundaryContainer range = new BoundaryContainer();
                    range.setStartAfter(startFragCommentNode);
                    range.setEndBefore(endFragCommentNode);
                    ranges.add(range);
                    // keep looking:
                    startFragCommentNode = findMarkerComment(walker, startFragmentMarker, true);
                    endFragCommentNode = findMarkerComment(walker, endFragmentMarker, true);
                }

                // Without marker pairs, the whole content of the body, or of the root when there
                // is no body, becomes one range. An empty body yields no range, and none is
                // stored.
                if (ranges.isEmpty()) {
                    // search for body
                    Node bodyNode = XHTMLToolkit.getBody(targetDoc);
                    if (bodyNode == null) {
                        bodyNode = rootNode;
                    }
                    // fallback: use body/root elements first/last
                    Node firstChild = bodyNode.getFirstChild();
                    Node lastChild = bodyNode.getLastChild();
                    if (firstChild != null && lastChild != null) {
                        BoundaryContainer storedRange = new BoundaryContainer();
                        storedRange.setStartBefore(firstChild);
                        storedRange.setEndAfter(lastChild);
                        ranges.add(storedRange);
                    }
                }
                // cache accumulated ranges:
                if (!ranges.isEmpty()) {
                    result.setRanges(
                            (BoundaryContainer[]) ranges.toArray(
                                new BoundaryContainer[ranges.size()])
                            );
                }
            }
        }
        // Always reports success, even when no range was found.
        return false;
    }

    /**
     * From the walker's current node to the end of the document, find the first
     * comment node whose value matches the marker.
     *
     * @param walker the TreeWalker with a starting point
     * @param marker the marker to match
     * @param exact the flag passed to StringToolkit.stringEquals
     * @return the matching comment or null if none found
     */
    private Node findMarkerComment(TreeWalker walker, String marker, boolean exact) {
        // Searches from the walker's current position. On a match the walker is moved past it, so
        // the same comment is never returned twice.
        Node current = walker.node;
        while (current != null) {
            if (DOMToolkit.isCommentNode(current)) {
                if (StringToolkit.stringEquals(current.getNodeValue(), marker, exact)) {
                    // move beyond found node.
                    walker.next(0);
                    return current;
                }
            }
            current = walker.next(0);
        }
        return null;
    }

    private final void ensureXmlLoader() {
        if (xmlLoader == null) {
            xmlLoader = new XMLLoader();
            xmlLoader.setXHTML(true);
        }
    }

    private final void ensureXmlProcessor(){
        if (xmlProcessor == null) {
            xmlProcessor = new XMLProcessor();
            xmlProcessor.setDocumentType(2);
        }
    }

    private final void ensureLineReader() {
        if (lineReader == null) {
            lineReader = new LineReader();
        }
    }


}
