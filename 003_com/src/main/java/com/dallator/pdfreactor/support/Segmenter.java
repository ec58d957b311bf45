/*
 * Converts an HTML document in segments, so that only part of it is laid out at a time. Two
 * threads take turns under one lock. The parsing thread runs segment(), and once enough elements
 * have been parsed, handleStartTag hands control to the conversion thread through
 * startSegmentation and syncWithCore. The conversion thread is started by SegmenterTask; it calls
 * beforeLayout before each layout and hands control back whenever it needs more of the document.
 * beforeLayout copies the live parsed body into the layout, removes the content before the last
 * transition point, finds a new transition box near the end, and stores its position, counter
 * state and page margin for the next round. Per-round element limits are rescaled from the pages
 * laid out so far, segments with unresolved cross-references are stored and replayed after parsing
 * ends, and PrefetchReader reads the input ahead on a third thread.
 */
package com.dallator.pdfreactor.support;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.AbstractCSSNode;
import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.parser.LexicalUnitImpl;
import com.dallator.pdfreactor.Exceptions.InternalException;
import com.dallator.pdfreactor.Exceptions.PDFreactorException;
import com.dallator.pdfreactor.overlay.ChunkedCharWriter;
import com.dallator.pdfreactor.support.overlay.DocumentContext;
import com.dallator.util.CollectionUtils;
import com.dallator.util.CssEscaper;
import com.dallator.util.Log;
import com.dallator.util.NumberFormatter;
import com.dallator.util.StringUtils;
import com.dallator.util.SystemUtils;
import com.dallator.util.dom.DomUtil;
import com.dallator.util.dom.NodePath;
import com.dallator.util.dom.NodeUtils;
import com.dallator.util.exceptions.DallaTorException;
import com.dallator.util.text.charset.DocumentDecoder2;
import com.dallator.validator.htmlparser.common.XmlViolationPolicy;
import com.dallator.validator.htmlparser.dom.HtmlDocumentBuilder;
import com.dallator.validator.htmlparser.ropatch.ElementAppendListener;
import com.dallator.w3c.css.sac.LexicalUnit;
import com.dallator.w3c.dom.css.CSSRuleList;
import com.dallator.xml.core.bom.script.JsSettings;
import com.dallator.xml.core.bom.script.JsToolkit;
import com.dallator.xml.core.model.dom.html.HTMLDOMImplementationImpl;
import com.dallator.xml.core.model.dom.html.HTMLDocumentImpl;
import com.dallator.xml.core.model.dom.html.HTMLElementImpl;
import com.dallator.xml.core.util.NamedMutex;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.boxgroup.AnchorBoxGroup;
import com.dallator.xml.core.view.css.content.ContentUtils;
import com.dallator.xml.core.view.css.flex.FlexFlags;
import com.dallator.xml.core.view.css.floats.FloatFormatterSimple;
import com.dallator.xml.core.view.css.generated.GeneratedContent;
import com.dallator.xml.core.view.css.scope.AbstractScope;
import com.dallator.xml.core.view.css.scope.counter.CounterManager;
import com.dallator.xml.core.view.css.scope.namedStrings.NamedStringManager;
import com.dallator.xml.core.view.css.table.FastTableFormatter;
import com.dallator.xml.core.view.css.table2.RowGroupBox;
import com.dallator.xml.html.DocumentLoader2;
import com.dallator.xml.html.DocumentSerializer;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;

/**
 * Implementation of PDFreactor Document Segmentation.
 *
 * The input document is parsed incrementally. Once enough elements have been
 * parsed, a conversion is started on a separate thread with this object as
 * its RenderListener. Each layout of that conversion prepares one segment:
 * the content of the previous segment is cleared, the layout is measured, a
 * seamless transition page is searched and the page, counter and string-set
 * styles for the following segment are collected.
 *
 * Segments containing cross-references (target-counter(), target-counters()
 * and target-text()) whose targets have not been resolved yet are delayed and
 * laid out again after the whole document has been parsed.
 */
public class Segmenter implements ElementAppendListener, RenderListener {
    
    /**
     * Records which formatter produced the transition box; FAST_TABLE makes clearPreviousSegment
     * keep only one preceding sibling per level instead of 1024.
     */
    private enum LayoutMode {
        NORMAL, FAST_TABLE
    }
    
    /**
     * ConversionSettings as given by the user
     */
    private final ConversionSettings settings;
    
    /**
     * Renderer that runs the inner conversion on the core thread; it also supplies the log, the
     * page limit and render-listener registration.
     */
    private final PdfRenderer2 context;
    
    /**
     * First failure recorded by wrapException; later ones are ignored, so the original cause is
     * what throwIfFailed throws on the parsing thread and what syncWithCore rethrows on the core
     * thread.
     */
    private PDFreactorException segmentationException = null;
    
    // state
    private ImageSink outputTarget;
    
    /**
     * System id of the input, reused for the serialized source that the core thread converts.
     */
    private String systemId;
    
    /**
     * Resource loader for this segment() call; it provides the URL handlers and the default
     * encoding used by both parsers.
     */
    private DocumentContext documentContext = null;
    
    /**
     * True until segmentation has been started for the first time.
     */
    private boolean bodyEmpty = true;
    
    /**
     * Counts segments prepared so far
     */
    private int segmentCount = 0;
    
    /**
     * Number of elements parsed since segmentation was last started.
     */
    private int elementCount = 0;
    
    /**
     * Flag which holds if source has been completely parsed.
     */
    private boolean parsed = false;
    
    /**
     * Number of the first page of the current segment.
     */
    private int fromPage = 1;
    /**
     * The body element of the parsed document.
     */
    private Element body = null;
    
    /**
     * Element of the parsed body at which the next segment starts.
     */
    private Element terminatingElement = null;
    
    /**
     * Holds the layout mode in which the segment was laid out. This can be set to null.
     */
    private LayoutMode layoutMode = null;
    
    /**
     * Content box y of the box at the transition page, used to compute the
     * margin-top of the first page of the next segment.
     */
    private float marginTopOffset = 0;
    
    private CSSStyleSheetImpl pageStyleSheet = null, counterStyleSheet = null; // the created style sheets which should be inserted into every new segment
    
    /**
     * Defines a single lock for the whole class.
     */
    private final NamedMutex.PdfSegmenterMutex lock = new NamedMutex.PdfSegmenterMutex();
    
    /**
     * While true, currentNodeLimit and minSegmentPages use the smaller transition values;
     * beforeLayout sets it back to true for every new segment and clears it after building the
     * page style.
     */
    private boolean measuring = true; // true while the current segment is being measured
    
    /**
     * Elements parsed since the body start tag; it is not reset between rounds, so updateLimits
     * can derive the average number of elements per page from it.
     */
    private long nodeCount = 0;
    
    /**
     * Elements to parse before handing over to the core thread when not measuring; updateLimits
     * sizes it for targetPageCount pages.
     */
    private int nodeLimit = 100;
    
    /**
     * Same kind of limit, sized for five pages; used while measuring.
     */
    private int transitionNodeLimit = 100;
    
    /**
     * Wait flags for syncWithCore: awaitingCore keeps the core thread blocked until the parsing
     * side releases it, and awaitingSegmenter keeps the parsing thread blocked until the core side
     * releases it.
     */
    private boolean awaitingCore = false, awaitingSegmenter = false;
    
    /**
     * Structure-tree twins of the transition box from the previous segment; they are remapped onto
     * the first seamless box of the next segment and then cleared.
     */
    private List<BlockBox> carriedTags = null;
    
    /**
     * Running elements of the current layout, mapped into the parsed document;
     * clearPreviousSegment leaves them in place instead of clearing them.
     */
    private Set<Element> runningElements = null;
    
    /**
     * Declarations per element (the null key being the next segment's first page) that rebuild the
     * counter and string-set state found at the transition box; toCssRules turns them into rules.
     */
    private Map<Element, String[]> counterStyles;
    
    /**
     * Pages each segment aims for; it always lies between 10 and 1000, with 1000 as the default.
     */
    private final int targetPageCount;
    
    /**
     * Receives target lookups from generated content during every layout; see visitLayout.
     */
    private final TargetCollector targetCollector = new TargetCollector();
    
    /**
     * Final page order, built once when the delayed phase starts and handed to the core with the
     * last delayed segment.
     */
    private LinkedList<Integer> pageNumbers = null;
    
    /**
     * Segments whose cross-references were unresolved, kept in layout order and replayed once
     * parsing has finished.
     */
    private LinkedList<DelayedSegment> delayedSegments = new LinkedList<>();
    
    /**
     * Set once a segment has been prepared after parsing finished; from then on beforeLayout only
     * replays delayed segments.
     */
    private boolean inDelayedPhase = false;
    
    /**
     * Ensures that the style sheets' cross-reference targets are collected on the first layout
     * only.
     */
    private boolean initialTargetsPending = true;
    
    
    
    /**
     * targetPageCount comes from settings.getMaxRetries(). A positive value is clamped into
     * 10..1000, so 5 gives 10 and 2500 gives 1000; zero or a negative value keeps 1000.
     */
    public Segmenter(PdfRenderer2 context, ConversionSettings settings) {
        context.log.info("Segmentation enabled.");
        this.context = context;
        this.settings = settings;
        
        int targetPageCount = 1000;
        int specifiedTargetPageCount = settings.getMaxRetries();
        if (specifiedTargetPageCount>0) {
            targetPageCount = Math.min(Math.max(specifiedTargetPageCount, 10), 1000);
            context.log.info("Target Segment Page Count set to " + targetPageCount);
        }
        
        this.targetPageCount = targetPageCount;
    }
    
    /**
     * Entry point on the parsing thread. It holds the lock for the whole parse, so the core thread
     * only runs while this thread waits in syncWithCore. Parsing calls handleStartTag for each
     * element, and segments start as the document grows; after the parse a final round is started.
     * On failure the error is recorded, a waiting core thread is released and the prefetch thread
     * is interrupted before the recorded exception is thrown.
     */
    public void segment(InputSource source, ImageSink target) throws PDFreactorException {
        // We lock the lock so we can wait for feedback to/from the core.
        synchronized (lock) {
            try {
                // Store the sink where the output will be ultimately sent
                outputTarget = target;

                // Store system id and create the inner document context
                systemId = source.getSystemId();
                // Created before the source is normalized, because normalizeSource reads its
                // default encoding.
                documentContext = ConversionBase.createResourceLoader(settings, source, context.log);
                
                // Set the protocol handlers
                ConversionBase.configureUrlHandlers(settings, context.log, documentContext.getProtocolHandlers());
                
                // Checks the system id URL and decodes the input into a character stream.
                source = normalizeSource(source, settings, documentContext, context.log);

                // With JavaScript settings, the whole document is first parsed and scripted
                // without layout, then parsed again from its serialized form; preprocessJavaScript
                // records any failure, which throwIfFailed reports right away.
                if (settings.getJsSettings() != null) {
                    // Perform JS preprocessing
                    Reader reader = preprocessJavaScript(source);
                    // Abort if an exception occurred
                    // (The method has wrapped it if there was one)
                    throwIfFailed();

                    // Reparse the preprocessed source
                    source = new InputSource(source.getSystemId());
                    if (reader != null) {
                        source.setCharacterStream(reader);
                    }
                    // The reparsed source passes through the same URL check and decoding step as
                    // the original input.
                    source = normalizeSource(source, settings, documentContext, context.log);
                } else {
                    // Prefetch the stream on a separate thread
                    source.setCharacterStream(new PrefetchReader(source.getCharacterStream()));
                }


                // Passing this object as the listener makes the parser call handleStartTag for
                // elements as they are appended, which drives segmentation during the parse.
                HtmlDocumentBuilder parser = new HtmlDocumentBuilder(
                        HTMLDOMImplementationImpl.getHTMLDOMImplementation(documentContext.getUrlStreamHandler(),
                                context.log.getLogger()),
                        XmlViolationPolicy.ALTER_INFOSET,
                        this);
                parser.setIgnoringComments(false);
                parser.setXmlnsPolicy(XmlViolationPolicy.ALLOW);
                parser.setStreamabilityViolationPolicy(XmlViolationPolicy.FATAL);

                // Blocks for the whole parse; earlier segments are laid out on the core thread
                // during it, each time handleStartTag hands over control.
                parser.parse(source);
                throwIfFailed();
                // As soon as parsing is complete and successful, we start
                // segmentation.
                parsed = true;
                // With parsed set, beforeLayout lays out the rest of the body as the final
                // segment. If no round was started during parsing, the core thread starts now
                // without the render listener, so the document is converted in one piece.
                startSegmentation();
            } catch (Exception ex) {
                // Records the failure, wakes a core thread that may be waiting, and stops the
                // prefetch producer.
                wrapException(ex);
                // Release the core thread, if any
                syncWithCore(false, false);
                // Abort pre-parsing if we are using it
                if (source.getCharacterStream() instanceof PrefetchReader) {
                    ((PrefetchReader) source.getCharacterStream()).stop();
                }
            }
            // Also reports failures that the core thread recorded during the final round.
            throwIfFailed();
        }
    }
    
    /**
     * Parses the whole document into a DOM, runs its own scripts and the configured ones without
     * layout, and serializes the result into an in-memory chunked writer whose reader becomes the
     * new input. On failure the exception is logged and recorded, and null is returned.
     */
    private Reader preprocessJavaScript(InputSource source) {
        // Process JavaScript if necessary
        // Do not set the resulting characterstream in the source object.
        // Instead pass it back to the calling method.
        
        try {
            context.log.info("Start of JavaScript preprocessing " + settings.getJsSettings().getModString());

            // A separate parser with a plain source-location listener, so no segmentation is
            // triggered during this pass.
            HtmlDocumentBuilder parser = new HtmlDocumentBuilder(
                        HTMLDOMImplementationImpl.getHTMLDOMImplementation(documentContext.getUrlStreamHandler(),
                                context.log.getLogger()),
                        XmlViolationPolicy.ALTER_INFOSET,
                        new DocumentLoader2.SourceLocationListener());
            parser.setIgnoringComments(false);
            parser.setXmlnsPolicy(XmlViolationPolicy.ALLOW);
            parser.setStreamabilityViolationPolicy(XmlViolationPolicy.FATAL);
            
            HTMLDocumentImpl document = (HTMLDocumentImpl) parser.parse(source);

            
            // The stream handler and the document URI let scripts resolve relative resources
            // against the input location.
            document.setURLStreamHandler(documentContext.getUrlStreamHandler());
            document.setDocumentURI(source.getSystemId());
            // Now execute the JavaScript
            JsToolkit.processJavaScriptNoLayout(document,
                    settings.getScripts(),
                    settings.getExtraScripts(),
                    settings.getJsSettings(),
                    documentContext.getUrlStreamHandler(),
                    context.log.getLogger());
            
            // Now that JS has been processed, serialize the resulting dom
            DocumentSerializer s = new DocumentSerializer();
            // Compact HTML output, because the result is parsed again rather than read.
            s.setPrettyPrint(false);
            s.setHtmlOutput(true);
            ChunkedCharWriter writer = new ChunkedCharWriter();
            s.serialize(document, writer);

            
            
            context.log.finer("Finished JavaScript preprocessing");
            // Hands the buffered serialization back as a Reader for the second parse.
            return writer.reader();
        } catch (Exception ex) {
            context.log.throwable(ex, "Error during JavaScript processing before segmentation");
            wrapException(ex);
            return null;
        }
    }
    
    /**
     * Body of the core thread. It converts the document parsed so far while holding the lock,
     * which it only gives up while waiting in syncWithCore from beforeLayout. Whatever happens,
     * the finally block releases the parsing thread so it doesn't wait forever.
     */
    private final class SegmenterTask implements Runnable {

        @Override
        public void run() {
            synchronized (lock) {
                try {
                    // Setup conversion
                    InputSource source = new InputSource(systemId);
                    // Serializes the whole owner document as parsed at this moment; later segments
                    // get their content by re-importing body in beforeLayout.
                    source.setCharacterStream(new StringReader(NodeUtils.serialize(body.getOwnerDocument(), false, true)));
                    // Turns off JavaScript and the file name for the inner conversion, and adds
                    // the rules that give meaning to the segmentation-clear attribute.
                    prepareSettings(settings);
                    context.convert(source, settings, outputTarget);
                } catch (Throwable ex) {
                    wrapException(ex);
                } finally {
                    // Release segmenter thread
                    try {
                        // With fromCore set, syncWithCore rethrows a recorded failure as a
                        // RuntimeException; it is ignored here because the parsing thread reports
                        // it.
                        syncWithCore(false, true);
                    } catch (Exception ex) {
                    }
                }
            }
        }
    }
    
    // Callback for every parsed element; segmentation is started once enough elements have been parsed.
    
    @Override
    public void handleStartTag(Element el, Locator locator, Locator end) {
        // The Synchronization on lock here ensures these handlers are not called
        // while the core thread is running
        synchronized (lock) {
            // Every element is counted, but counting only matters from body on: both counters
            // restart at zero when the body element appears, so head content never counts.
            try {
                elementCount++;
                nodeCount++;
                
                // Only HTML elements are handled further, but every element has already been
                // counted toward the limits.
                if (!(el instanceof HTMLElementImpl))
                    return;
                // After a failure, no further round is started.
                if (segmentationException != null)
                    return;

                // Until body is known, each element is compared with the document's body and
                // nothing else is done.
                if (body == null) {
                    if (el == ((HTMLDocumentImpl) el.getOwnerDocument()).getBody()) {
                        elementCount = 0;
                        nodeCount = 0;
                        body = el;
                    }
                    return;
                }

                // fixup for HTML tables
                if ((el.getNodeName().equalsIgnoreCase("tfoot") || el.getNodeName().equalsIgnoreCase("thead"))
                        && el.getParentNode() != null && el.getParentNode().getNodeName().equalsIgnoreCase("table")) {
                    // Walks back over the preceding element siblings; the first tbody or tr found
                    // shows that this header or footer comes after table rows.
                    Element e = ((HTMLElementImpl) el).getPreviousElementSibling();
                    while (e instanceof HTMLElementImpl) {
                        if (e.getNodeName().equalsIgnoreCase("tbody")
                                || e.getNodeName().equalsIgnoreCase("tr")) {
                            // fix: disable tfoot and thead repetition on this table
                            context.log.warningNonRepeating("Segmentation: Found and disabled repetition of "
                                    + el.getNodeName() + " following "
                                    + e.getNodeName() + " in table.");
                            // Appended after any existing inline style, so display:table-row-group
                            // overrides an earlier display value there.
                            el.setAttribute("style", el.getAttribute("style") + ";display:table-row-group");
                            break;
                        }
                        e = ((HTMLElementImpl) e).getPreviousElementSibling();
                    }
                }

                // Not enough elements since the last hand-over, so parsing continues. While the
                // core is measuring, the smaller transition limit applies.
                if (elementCount <= currentNodeLimit()) {
                    return;
                }
                // Before the first round, a body whose text is only whitespace keeps parsing even
                // past the limit.
                if (bodyEmpty && body.getTextContent().trim().length() == 0) {
                    return;
                }
                // Blocks this thread until the core thread hands control back; the count then
                // restarts for the next round.
                startSegmentation();
                elementCount = 0;
                bodyEmpty = false;
            } catch (Exception ex) {
                wrapException(ex);
            }
        }
    }

    //<editor-fold defaultstate="collapsed" desc="RenderListener implementation">
    @Override
    public void visitLayout(ViewRoot viewRoot, ConversionSettings settings, ConversionBase base) {
        // Installs the target collector, so generated content asks it for cross-reference values
        // during layout.
        viewRoot.setProperty(GeneratedContent.TargetResolver.PROPERTY_KEY, targetCollector);
    }
    
    /**
     * Called on the core thread before each layout to prepare that layout as one segment, filling
     * info with its page counts, whether it is the last segment and whether it is delayed. It
     * either replays a stored delayed segment, or builds the next segment from the parsed body,
     * possibly over several passes. Failures are set as the view root's terminating exception.
     */
    @Override
    public void beforeLayout(RenderListener.LayoutInfo info) {
        //check if string() doc call outside margin boxes
        synchronized (lock) {
            // Warns, once per message, about string() used in non-margin generated content whose
            // pseudo-element has pseudo-class names.
            for (BlockBox box : info.viewRoot.getNamedStringManager().getUsers()) {
                if (!box.isPagedGeneratedContent() && box.getNode() != null) {
                    
                    if (box.getPseudoElement() != null && !CollectionUtils.isEmpty(box.getPseudoElement().getPseudoClassNames())) {
                        info.viewRoot.getLog().warningNonRepeating("Segmentation: "
                                + "Using the string() function outside of page margin boxes may cause unpredictable results: "
                                + box.getNode().getNodeName() + "::" + box.getPseudoElement().getPseudoClassNames()[0]
                                + " : " + box.getComputedStyle().getContent());
                    }
                    
                }
            }
            
            // store all possible call targets from document to targetCollector (if not done yet)
            if (initialTargetsPending) {
                // Reads the cross-reference functions in the content properties of all the
                // document's rules.
                targetCollector.collectTargets(info.viewRoot.getCSSStyledDocument().getCssRules());
                initialTargetsPending = false;
            }
            
            // if in delayed phase, the next segment can just be injected without measuring or parsing
            if (inDelayedPhase) {
                try {
                    // On the first delayed layout, builds the final page order. Pages 1..pageLimit
                    // come first, then each delayed segment's pages are numbered after them and
                    // inserted at an index derived from its fromPage. For example, with pageLimit
                    // 40 and one delayed segment with fromPage 12 and three counts, numbers 41, 42
                    // and 43 go in at indices 14, 15 and 16.
                    if (pageNumbers == null) {
                        pageNumbers = new LinkedList<>();
                        for (int i = 1; i <= context.getPageLimit(); i++) {
                            pageNumbers.add(i);
                        }
                        int pageNumber = context.getPageLimit() + 1;
                        for (DelayedSegment delayedSegment : delayedSegments) {
                            int index = delayedSegment.fromPage < 1 ? 0 : delayedSegment.fromPage + 1 + 1;
                            for (int i = 0; i < delayedSegment.pageCounts.length; i++) {
                                pageNumbers.add(index++, pageNumber++);
                            }
                        }
                    }
                    // Delayed segments are replayed in the order they were stored.
                    DelayedSegment delayedSegment = delayedSegments.removeFirst();
                    ViewRoot viewRoot = info.viewRoot;
                    
                    context.log.fine("preparing delayed segment (number" + NumberFormatter.formatPadded(delayedSegment.number, 10, -1, true, false)
                            + ", from page" + NumberFormatter.formatPadded(delayedSegment.fromPage + 1, 10, -1, true, false) + ")");
                    // Clear the view tree
                    viewRoot.setAutoUpdate(false);
                    // Auto-update stays off while the body is swapped, so the tree is only laid
                    // out again once the new body is attached.
                    viewRoot.rebuildViewTree();
                    propagateTerminatingException(viewRoot);
                    // Insert the content
                    HTMLDocumentImpl doc = (HTMLDocumentImpl) viewRoot.getDocument();
                    // The current body is dropped and replaced by an imported copy of the stored
                    // clone.
                    doc.getDocumentElement().removeChild(doc.getBody());
                    // Fix the page numbers
                    viewRoot.getCSSStyledDocument().setPageOffset(delayedSegment.fromPage);
                    viewRoot.getCSSStyledDocument().setMoreSegmentsFollow(!delayedSegments.isEmpty());
                    
                    // Fix the style sheets
                    viewRoot.getCSSStyledDocument().removeStyleSheet(pageStyleSheet);
                    // The stored style texts are parsed again; an empty or null text yields no
                    // sheet.
                    pageStyleSheet = createStyleSheet(delayedSegment.pageStyles, viewRoot);
                    viewRoot.getCSSStyledDocument().removeStyleSheet(counterStyleSheet);
                    counterStyleSheet = createStyleSheet(delayedSegment.counterStyles, viewRoot);
                    
                    doc.getDocumentElement().appendChild(doc.importNode(delayedSegment.bodyClone, true));
                    viewRoot.setAutoUpdate(true);
                    propagateTerminatingException(viewRoot);
                    
                    // Return the expected page counts and other data
                    info.pageCounts = delayedSegment.pageCounts;
                    info.lastSegment = delayedSegments.isEmpty();
                    // Only the last delayed layout hands back pageNumbers.
                    if (info.lastSegment) {
                        // Return the decided foliation
                        info.pageNumbers = pageNumbers;
                    }
                } catch (Exception ex) {
                    // The failure stops this conversion through the view root and is also recorded
                    // for the parsing thread.
                    info.viewRoot.setTerminatingException(wrapException(ex));
                }
                return;
            }
            
            context.log.fine("preparing segment (number" + NumberFormatter.formatPadded(segmentCount + 1, 10, -1, true, false) + ", from page" + NumberFormatter.formatPadded(fromPage, 10, -1, true, false) + ")");
            
            // prepare segment
            // this is what happens:
            // - clear the view tree
            // - clear the previous segment and insert the segment content
            // - fix the page numbers
            // - replace the style sheets
            // - insert the structure tree carry tags, if any
            // - finally, find the transition page and collect the styles for the next segment
            
            try {
                ViewRoot viewRoot = info.viewRoot;
                // Running elements are collected first, so that clearPreviousSegment can spare
                // them.
                collectRunningElements(viewRoot);
                
                // for the first segment the current layout is used as is at first
                boolean enlarge = segmentCount == 0;

                // Each segment starts with a measuring pass; the pass after it lays out again with
                // the page style for the segment's first page.
                measuring = true;

                // Page count of this segment, set where the loop breaks; it includes two pages
                // that the next segment starts over.
                int newPageCount = 0;


                // Each pass rebuilds the layout from body. The loop repeats to enlarge a segment
                // that is too short, to lay out again once the page style exists, or when no
                // seamless transition page is found. It ends when parsing is complete or a
                // transition has been found.
                while (true) {

                    // The first pass of the first segment uses the layout the conversion already
                    // made; every other pass rebuilds it from body.
                    if (!enlarge) {
                        viewRoot.setAutoUpdate(false);
                        viewRoot.rebuildViewTree();
                        propagateTerminatingException(viewRoot);

                        // Removes content before the last transition point. It does nothing once
                        // terminatingElement has been consumed, so repeated passes within one
                        // segment don't clear again.
                        clearPreviousSegment();

                        // wait until more of the document has been parsed
                        if (!parsed) {
                            // Hands control to the parsing thread and waits until it has parsed
                            // another round of elements.
                            syncWithCore(true, true);
                        }

                        HTMLDocumentImpl doc = (HTMLDocumentImpl) viewRoot.getDocument();
                        doc.getDocumentElement().removeChild(doc.getBody());
                        // Page offset and style sheets change only on the measuring pass; the
                        // following pass keeps the page style that was just built.
                        if (measuring) {
                            // Fix the page numbers
                            viewRoot.getCSSStyledDocument().setPageOffset(
                                    fromPage - 1);
                            viewRoot.getCSSStyledDocument().setMoreSegmentsFollow(
                                    !parsed || !delayedSegments.isEmpty());

                            // Replace style sheets
                            if (pageStyleSheet != null) {
                                viewRoot.getCSSStyledDocument().removeStyleSheet(pageStyleSheet);
                                pageStyleSheet = null;
                            }
                            if (counterStyleSheet != null) {
                                viewRoot.getCSSStyledDocument().removeStyleSheet(counterStyleSheet);
                            }
                            // Rebuilds the counter rules from the state recorded at the previous
                            // transition box.
                            counterStyleSheet = createStyleSheet(toCssRules(this.counterStyles), viewRoot);
                        }
                        // A fresh copy of the live parsed body is imported, so the layout sees
                        // everything parsed so far except what has been cleared.
                        doc.getDocumentElement().appendChild(doc.importNode(body, true));
                        viewRoot.setAutoUpdate(true);
                        propagateTerminatingException(viewRoot);

                        collectRunningElements(viewRoot);
                    } else {
                        // Only the limits are rescaled here, to the pages already laid out by the
                        // first layout.
                        updateLimits(viewRoot.getPageCount());
                    }

                    // Too few pages while parsing continues (fewer than 4 when measuring, 10
                    // otherwise), so the segment is laid out again after more parsing; meanwhile
                    // info.pageCounts holds a single 1.
                    if (!parsed && !enlarge && viewRoot.getPageCount() < minSegmentPages()) {
                        context.log.fine("enlarging segment: page count too low ("
                                + viewRoot.getPageCount() + " < " + minSegmentPages() + ")");
                        info.pageCounts = new int[]{1};

                        continue;
                    }
                    enlarge = false;
                    
                    if (measuring) {

                        // page style for the segment
                        String[] marginTopStyle = null;
                        // From the second segment on, the first page's margin-top is shifted by
                        // marginTop + marginTopOffset - contentBoxY of its first seamless box. For
                        // example, 50 + 300 - 80 gives 270px.
                        if (segmentCount > 0) {
                            BlockBox pageBox = findSeamlessPage(viewRoot.getPage(0).getRootBox());
                            float delta = viewRoot.getPage(0).getMarginTop() + marginTopOffset - pageBox.getContentBoxY();

                            marginTopStyle = new String[]{"margin-top", NumberFormatter.formatDecimals(delta, 10) + "px"};
                        }

                        // create css ruleset
                        viewRoot.setAutoUpdate(false);
                        // The page rule targets this segment's first page through pageSelector();
                        // with the sheet in place, the loop lays out again in non-measuring mode.
                        pageStyleSheet = createStyleSheet(buildRule(pageSelector(), marginTopStyle), viewRoot);
                        measuring = false;
                        continue;
                    } else {
                        // do tag remapping
                        if (carriedTags != null) {
                            // Tags carried over from the previous segment are attached by
                            // remapTags to the first seamless box of this segment's first page.
                            StructTreeBuilder tagCreator = (StructTreeBuilder) viewRoot.getTagCreator();
                            BlockBox seamlessPage = findSeamlessPage(viewRoot.getPage(0).getRootBox());
                            tagCreator.remapTags(seamlessPage, carriedTags);
                            carriedTags = null;
                        }
                    }

                    // The final segment keeps all its pages.
                    if (parsed) {
                        newPageCount = viewRoot.getPageCount();
                        break;
                    } else {

                        // The search checks pages from the fifth-last one back to the third; the
                        // second page ends the search without being checked.
                        PageBox secondPage = viewRoot.getPage(1);
                        PageBox fifthLastPage = viewRoot.getPage(viewRoot.getPageCount() - 5);

                        // search backwards for a page with a seamless transition
                        BlockBox pageBox = null;
                        while (pageBox == null && fifthLastPage != secondPage) {
                            pageBox = findSeamlessPage(fifthLastPage.getRootBox());
                            fifthLastPage = (PageBox) fifthLastPage.getPreviousSibling();
                        }

                        if (pageBox != null) {

                            Node node;
                            // In a fast-table formatting context the table formatter's break node
                            // marks the split; otherwise the box's own node does.
                            if (pageBox.isFastTableFormattingContext()) {
                                node = ((FastTableFormatter) pageBox.getFormatter()).getBreakNode();
                                this.layoutMode = LayoutMode.FAST_TABLE;
                            } else {
                                node = pageBox.getNode();
                                this.layoutMode = LayoutMode.NORMAL;
                            }

                            // The node path maps the laid-out copy's node to the same position in
                            // the live parsed document.
                            NodePath path = new NodePath(node.getOwnerDocument(), node);

                            terminatingElement = (Element) path.resolveNode(body.getOwnerDocument());

                            // Kept to compute the next segment's margin-top.
                            marginTopOffset = pageBox.getContentBoxY();
                            if (viewRoot.getTagCreator() instanceof StructTreeBuilder) {
                                /* collect twins */
                                carriedTags = ((StructTreeBuilder) viewRoot.getTagCreator()).collectTwinChain(pageBox);
                            }

                            // store counter values

                            counterStyles = collectCounterStyles(pageBox);

                            // fifthLastPage already points to the page before the match, so a
                            // match at index 10 leaves index 9 here and gives newPageCount 12.
                            newPageCount = fifthLastPage.getIndex() + 3;
                            break;
                        } else {
                            // No transition yet; the loop runs again, which waits for more parsing
                            // first.
                            context.log.fine("enlarging segment: could not find seamless transition page");
                        }
                    }
                }
                
                // store results

                info.pageCounts = CollectionUtils.arithmetic(newPageCount - (segmentCount == 0 ? 0 : 2), segmentCount == 0 ? 1 : 3, 1);
                // The segment is last only when parsing has finished and no delayed segment is
                // still waiting.
                info.lastSegment = parsed && delayedSegments.isEmpty();

                // increment segment count
                segmentCount++;
                
                // resolve targets
                targetCollector.resolveTargets(viewRoot);
                // A segment is delayed only while parsing continues and its layout asked for
                // targets that weren't known before; consumeDirty also resets that state for the
                // next segment.
                info.delayed = targetCollector.consumeDirty() && !parsed;
                if (info.delayed) {
                    // store page, style and DOM to delayedSegments
                    
                    delayedSegments.add(new DelayedSegment(segmentCount, fromPage - 1, info.pageCounts, pageStyleSheet, counterStyleSheet, ((HTMLDocumentImpl) viewRoot.getNode()).getBody()));
                    context.log.fine("Delaying segment due to cross-references.");
                }
                // Once a segment has been prepared after parsing ended, later layouts replay
                // delayed segments.
                inDelayedPhase = parsed;
                
                // Advances by newPageCount - 2, so 12 moves the start 10 pages on.
                fromPage += newPageCount - 2;
                
            } catch (Exception ex) {
                info.viewRoot.setTerminatingException(wrapException(ex));
            }

            // Rescales the element limits by how many elements it took to produce fromPage pages.
            updateLimits(fromPage);
        }
    }
    //</editor-fold>
    
    private void collectRunningElements(ViewRoot viewRoot) {
        // collect preserved running elements
        
        runningElements = viewRoot.getRunningElementManager().getRunningElements();
        
        // The set from the layout refers to the layout's own document copy, so each element is
        // mapped by node path onto the parsed document for clearPreviousSegment to match.
        if (runningElements != null) { // map them to the elements of the parsed document
            Set<Element> realRunningElements = new HashSet<>();
            for (Element el : runningElements) {
                NodePath path = new NodePath(el.getOwnerDocument(), el);
                realRunningElements.add((Element) path.resolveNode(body.getOwnerDocument()));
            }
            runningElements = realRunningElements;
        }
    }

    /**
     * Each limit is a page count times the elements per page so far. For example, 2000 elements
     * over 20 pages with targetPageCount 100 give nodeLimit 10000 and transitionNodeLimit 500.
     */
    private void updateLimits(int pageCount) {
        nodeLimit = (int) (nodeLimitFor(false) * 1. / pageCount * nodeCount);
        transitionNodeLimit = (int) (nodeLimitFor(true) * 1. / pageCount * nodeCount);
    }

    /**
     * Page counts per round: five pages for the transition limit, targetPageCount otherwise.
     */
    private int nodeLimitFor(boolean transition) {
        if (transition) {
            return 5;
        } else {
            return targetPageCount;
        }
    }

    /**
     * The measuring pass of each segment uses the five-page limit.
     */
    private int currentNodeLimit() {
        return measuring ? transitionNodeLimit : nodeLimit;
    }

    /**
     * Minimum pages a non-final segment needs: 4 while measuring, 10 otherwise.
     */
    private int minSegmentPages() {
        return measuring ? 4 : 10;
    }

    /**
     * Parses css against the layout's styled document and adds it there; null or empty text adds
     * nothing and gives null.
     */
    private CSSStyleSheetImpl createStyleSheet(String css, ViewRoot vr) throws IOException {
        if (StringUtils.isEmpty(css)) {
            return null;
        }
        
        CSSStyleSheetImpl s = vr.getCSSStyledDocument().parseStyleSheet(new com.dallator.w3c.css.sac.InputSource(new StringReader(css)));
        
        vr.getCSSStyledDocument().addStyleSheet(s);
        return s;
    }
    
    /**
     * Depth-first search for the first box where a segment can start. It descends into the
     * normal-flow children of splittable boxes first and returns the box itself only when no child
     * qualifies, so a block whose first child paragraph qualifies yields the paragraph.
     */
    private static final BlockBox findSeamlessPage(BlockBox search) {
        if (search == null) {
            return null;
        }
        if (isSplittableFormatter(search)) {
            for (BlockBox child = search.getFirstNormalFlowChild(); child != null; child = child.getNextNormalFlowSibling()) {
                BlockBox found = findSeamlessPage(child);
                if (found != null) {
                    return found;
                }
            }
        }
        return isSeamlessBreakable(search) ? search : null;
    }
    
    /**
     * A box qualifies only if it starts on this page (no earlier twin, except fast table
     * wrappers), belongs to an element, isn't DOM-generated content, isn't a repeated row group,
     * has no float intruding near it, and has no footnote call before it on its page.
     */
    private static boolean isSeamlessBreakable(BlockBox search) {
        
        // disallow twins unless the box is a fast table wrapper
        if (search.hasPreviousAnyTwin() && !search.isFastTableWrapper())
        {
            return false;
        }
        
        if (search.isAnonymous() || !(search.getNode() instanceof Element)) {
            return false;
        }
        
        if (search.isDOMGeneratedContent()) {
            return false;
        }
        
        if ((search.isTableRowGroup()) && ((RowGroupBox) search).isRepeated()) {
            return false;
        }
        
        if (search.getViewRoot().hasFloats()) {
            FloatFormatterSimple floatFormatter = search.getBlockFormattingContextRoot().getFloatFormatterSimple();
            if (floatFormatter != null) {
                FloatFormatterSimple.FloatIntrusion info = floatFormatter.getIntrusion(search.getContainingBlockBox(),
                        search, search.getMarginBoxY() - 4f, search.getMarginBoxHeight() + 8f);
                if (info.getLeft() > 0 || info.getRight() > 0) {
                    return false;
                }
            }
        }
        
        // Walks backward in box order up to the page box, so a footnote call anywhere earlier on
        // the same page rules the box out.
        for (BlockBox previous = search; previous != null && !previous.isPageBox(); previous = previous.iteratePreviousBoxView()) {
            if (previous.isDOMGeneratedFootnoteCallPseudoElement()) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Boxes whose children are searched: blocks, tables, splittable row groups and column flex
     * containers that don't wrap.
     */
    private static boolean isSplittableFormatter(BlockBox box) {
        switch (box.getFormatterType()) {
            case BLOCK:
            case TABLE:
                return true;
            case TABLE_ROW_GROUP:
                return ((RowGroupBox) box).isSplittable();
            case FLEX:
                FlexFlags f = box.getFlexData();
                return f.isColumn() && !f.isWrap();
            default:
                return false;
        }
    }
    
    private static final InputSource normalizeSource(InputSource source, ConversionSettings settings, DocumentContext documentContext,
            Log log) throws IOException {
        // Validates the system id URL and decodes the input with the loader's default encoding.
        source.setSystemId(ConversionBase.checkUrl(source.getSystemId(), log, "Input document URL"));
        DocumentDecoder2.readInputSource(source, documentContext.getDefaultEncoding(), log.getLogger());
        
        return source;
    }
    
    /**
     * Changes the user's settings for the inner conversion. Scripts were already run, so
     * JavaScript is off and the file name is cleared. The custom CSS handles the attribute
     * clearNode sets: 'remove' hides an element, while 'remove-keep-content' keeps its box but
     * moves it 1000vmax to the bottom right.
     */
    private static final void prepareSettings(ConversionSettings settings) {

        settings.setJsSettings((JsSettings) null);

        settings.setFileName(null);

        // we apply this to hide all elements which have been cut on a page
        {
         settings.setCustomCss(new com.dallator.w3c.css.sac.InputSource(new StringReader(
            " [data-ro-segmentation-clear='remove'] {\n" +
            "    display: none !important;\n" +
            "    -ro-priority: 9999;\n" +
            "}\n" +
            " [data-ro-segmentation-clear='remove-keep-content'] {\n" +
            "    position: absolute !important;\n" +
            "    top: 1000vmax !important;\n" +
            "    left: 1000vmax !important;\n" +
            "    -ro-priority: 9999;\n" +
            "}\n"
         )));
        }
    }
    
    /**
     * Creates CSS rules from the given map of elements to declarations. The
     * null key stands for the page of the next segment.
     *
     * @param outerMap maps elements to alternating property names and values
     * @return the constructed rules
     */
    private String toCssRules(Map<Element, String[]> outerMap) {

        StringBuilder sb = new StringBuilder();

        for (Map.Entry<Element, String[]> entry : outerMap.entrySet()) {
            String modeSelector = "";
            String selector;

            if (entry.getKey() == null) {
                selector = this.pageSelector().toString();
            } else {
                Element currentEl = entry.getKey();
                Element elIt = currentEl;

                int index;
                Element child;

                // Builds a child-combinator path down from :root, one nth-child step per ancestor.
                // For a p that is the second child of a div, which is the third child of a body
                // that is the second child of html, this gives ':root > body:nth-child(2) >
                // div:nth-child(3) > p:nth-child(2)'.
                while (elIt != null && !NodeUtils.isRootElement(elIt)) {
                    // position of the element among its element siblings
                    index = 1;
                    // Only element siblings are counted, so text and comments don't shift the
                    // index, matching :nth-child.
                    child = (Element) DomUtil.previousOfType(elIt.getPreviousSibling(), Node.ELEMENT_NODE);
                    while (child != null) {
                        index++;
                        child = (Element) DomUtil.previousOfType(child.getPreviousSibling(), Node.ELEMENT_NODE);
                    }
                    modeSelector = " > " + elIt.getNodeName() + ":nth-child(" + index + ")" + modeSelector;

                    elIt = (Element) elIt.getParentNode();

                }

                selector = ":root" + modeSelector;
            }
            sb.append(buildRule(selector, entry.getValue()));
        }
        return sb.toString();
    }
    
    /**
     * Walks the ancestor chain from the top down to the transition box. For the page box and each
     * element box it emits counter-reset for counters whose scope the box's parent opens, and
     * counter-increment for the change since the previous level. This lets the next segment reach
     * the same counter values. The page entry also collects string-set values.
     */
    private Map<Element, String[]> collectCounterStyles(BlockBox pageBox) {
        LinkedList<BlockBox> boxes = new LinkedList<>();
        {
            BlockBox box = pageBox;
            while (box != null && !box.isViewRoot()) {
                // Prepending makes the list run from the outermost box down to pageBox.
                boxes.add(0, box);
                box = box.getParent();
            }
        }

        CounterManager cm = pageBox.getViewRoot().getCounterManager();
        Set<String> counterNames = cm.getScopeNames(pageBox);

        HashMap<String, Integer> initialCounters = new HashMap<>(); // automatically fill on start of box list
        for (String name : counterNames) {
            initialCounters.put(name, 0);
        }

        Map<Element, String[]> outerMap = new LinkedHashMap<>(); // (css sets) this map contains elements and their outer css rules

        for (BlockBox box : boxes) {
            // Boxes without an element node are skipped, except the page box, which maps to the
            // null key.
            if (!box.isPageBox() && !(box.getNode() instanceof Element)) {
                continue;
            }

            String counterResets = "";
            String counterIncrements = "";

            for (String counterName : counterNames) {
                AbstractScope counterScope = cm.getScope(box, counterName);
                // A counter is reset here when its scope box is the parent's first twin; the
                // running base then drops back to 0.
                boolean reset = counterScope != null && counterScope.getScopeBox() == box.getParent().getFirstTwin();

                if (reset) {
                    counterResets += counterName + " ";
                    initialCounters.put(counterName, 0);
                }

                int initial = initialCounters.get(counterName);
                int current = cm.getValueRaw(box, counterName);

                // Only differences from the running base are emitted; with base 2 and current 5
                // this gives 'name 3', and the base becomes 5.
                if (!SystemUtils.areEqual(Integer.valueOf(current), Integer.valueOf(initial))) {
                    counterIncrements += counterName + " " + (current - initial) + " ";
                    initialCounters.put(counterName, current);
                }
            }

            // Keys are the matching elements in the parsed document, so toCssRules builds
            // selectors there; -ro-counter-set is always set to none.
            outerMap.put(null == box.getNode() ? null : (Element) new NodePath(box.getNode().getOwnerDocument(), box.getNode()).resolveNode(body.getOwnerDocument()),
                    new String[]{
                        "counter-reset", counterResets.length() > 0 ? counterResets.trim() : "none",
                        "counter-increment", counterIncrements.length() > 0 ? counterIncrements.trim() : "none",
                        "-ro-counter-set", "none"
                    });

            // The page's named strings, with their 'start' values quoted, become a string-set
            // declaration appended to the page entry's declarations.
            if (box.isPageBox()) {
                // string-set values of the page are added to the page rule
                NamedStringManager nsm = box.getViewRoot().getNamedStringManager();
                Set<String> scopes = nsm.getScopeNames(box);
                String stringName = "";

                for (String scope : scopes) {
                    final String string = nsm.getValue(box, scope, "start");
                    stringName += scope + " " + CssEscaper.appendQuotedString(string, new StringBuffer()) + " ";
                }

                if (stringName.length() > 0) {
                    String[] set = new String[]{"string-set", stringName};
                    String[] current = outerMap.get(null);
                    String[] dest;
                    if (CollectionUtils.isEmpty(current)) {
                        dest = set;
                    } else {
                        dest = Arrays.copyOf(current, current.length + set.length);
                        System.arraycopy(set, 0, dest, dest.length - set.length, set.length);
                    }
                    outerMap.put(null, dest);
                }
            }
        }

        return outerMap;
    }
    
    /**
     * Creates a CSS rule from a selector and a set of declarations.
     *
     * @param currentSelector is the selector of the rule.
     * @param properties is a set of properties where even elements (counting
     * from 0) are CSS properties and odd elements their values.
     *
     * For example buildRule("el", "color", "red") will return
     * <code>el { color: red !important; -ro-priority: 9999; }</code>
     *
     * @return the constructed rule.
     */
    private String buildRule(String currentSelector, String... properties) {
        StringBuilder sb = new StringBuilder();
        sb.append(currentSelector);
        sb.append(" {\n");
        // A null array, as passed for the first segment's page style, yields only the priority
        // line.
        if (!CollectionUtils.isEmpty(properties)) {
            // A trailing name without a value is dropped; a length of 5 gives endIndex 4.
            int endIndex = properties.length - properties.length % 2;
            for (int i = 0; i < endIndex; i += 2) {
                // Pairs with an empty name or value are skipped instead of producing an empty
                // declaration.
                if(StringUtils.isEmpty(properties[i]) || StringUtils.isEmpty(properties[i + 1])) continue;
                sb.append("    ");
                sb.append(properties[i]); // name
                sb.append(": ");
                sb.append(properties[i + 1]); // value
                sb.append(" !important");

                sb.append(";\n");
            }
        }
        sb.append("    -ro-priority: 9999");
        sb.append(";\n}\n");
        return sb.toString();
    }
    
    private String pageSelector() {
        return "@page:-ro-nth(" + NumberFormatter.formatInteger(fromPage) + ")";
    }
    
    /**
     * Removes the content of the previous segment. Starting at
     * terminatingElement and moving up to the body, on every level the
     * nearest preceding siblings (1024, or one for fast tables) are cleared
     * and hidden, all further preceding siblings are removed. Table structure
     * elements are kept.
     *
     * @throws PDFreactorException
     */
    private void clearPreviousSegment() throws PDFreactorException {
        // nothing to clear before a terminating element has been found
        if (this.terminatingElement == null) {
            return;
        }
        
        // Copied because clearNode removes each preserved element it meets from the set.
        Set<Element> preserved = this.runningElements;
        
        if (preserved != null) {
            preserved = new HashSet<>(preserved); //copy
        }
        
        
        Element element = this.terminatingElement;
        // Consumed here, so later passes of the same segment don't clear again until a new
        // transition is found.
        this.terminatingElement = null;
        
        LayoutMode layoutMode = this.layoutMode;
        this.layoutMode = null;
        // Up to 1024 preceding element siblings per level stay as hidden placeholders, or 1 for
        // fast tables.
        int total = layoutMode != LayoutMode.FAST_TABLE ? 1024 : 1;

        Node parent;
        // Climbs from the transition element up to body; each level handles the preceding siblings
        // of the current element.
        for (; element != this.body; element = (Element) parent) {
            Node node = element.getPreviousSibling(); // the element itself is kept
            int count = 0;

            boolean tableChild = "table".equals(element.getParentNode().getNodeName());

            // clear and hide the nearest preceding siblings
            while (node != null && count < total) {
                // Table structure children are left untouched in both sibling passes.
                boolean reuseTag = isTableStructure(tableChild, node);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    if (!reuseTag) {
                        clearNode(node, true, preserved);
                    }
                    count++;
                    node = node.getPreviousSibling();
                } else {
                    // Non-element siblings in the near range are removed and don't count toward
                    // the total.
                    if (!reuseTag) {
                        Node next = node;
                        node = node.getPreviousSibling();
                        next.getParentNode().removeChild(next);
                    }
                }
            }

            // remove all further preceding siblings
            int parity = 0;

            // Everything further back is removed outright, with removed elements counted in
            // parity.
            while (node != null) {
                if (!isTableStructure(tableChild, node)) {
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        parity++;
                    }

                    Node next = node;
                    node = node.getPreviousSibling();
                    next.getParentNode().removeChild(next);
                } else {
                    node = node.getPreviousSibling();
                }
            }
            // After an odd number of removed elements, children at the start of the parent
            // (skipping table structure) are cleared one by one until one ends up empty and
            // removed.
            if (parity % 2 == 1) {
                // clear children from the start until one has been emptied completely
                for (Node child = element.getParentNode().getFirstChild(); isTableStructure(tableChild, child)
                        || !clearNode(child, false, preserved); child = child.getNextSibling()) {
                }
            }

            parent = element.getParentNode();
            // A non-element parent means the climb passed the document element without meeting
            // body.
            if (!(parent instanceof Element)) {
                throw new InternalException("While clearing the previous segment, the terminating element was not found. "
                        + "The resulting DOM is invalid. Segmentation aborted.");
            }
            
        }
        return;
    }
    
    /**
     * @return is true if this node is completely empty now... (used to clean
     * out dependent and empty child nodes)
     */
    private static final boolean clearNode(Node node, boolean hide, Set<Element> preservedNodes) {
        
        // A preserved element is left as it is, together with its content, and counts as
        // non-empty.
        if (preservedNodes != null && node.getNodeType() == Node.ELEMENT_NODE && preservedNodes.contains(node)) {
            preservedNodes.remove(node);
            return false;
        }
        
        Node next;
        // Children are cleared first; next is read before recursing because the child may be
        // removed.
        for (Node tmpNode = node.getFirstChild(); tmpNode != null; tmpNode = next) {
            next = tmpNode.getNextSibling();
            clearNode(tmpNode, false, preservedNodes);
        }
        
        boolean empty = node.getFirstChild() == null;
        // if node doesn't have children after clean
        if (empty) {
            // An emptied element is marked hidden when hide is set (the near siblings on the path)
            // and removed otherwise; text and other non-element nodes are always removed once
            // empty.
            if (hide && node.getNodeType() == Node.ELEMENT_NODE) {
                ((Element) node).setAttribute("data-ro-segmentation-clear", "remove");
            } else {
                node.getParentNode().removeChild(node);
            }
        } else {
            // An element that still has content, such as a preserved descendant, stays in layout
            // but is moved out of view.
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                ((Element) node).setAttribute("data-ro-segmentation-clear", "remove-keep-content");
            }
        }
        
        return empty;
    }
    
    /**
     * Only direct children of a table count; thead, tfoot, col and colgroup are kept so the table
     * keeps its header, footer and columns.
     */
    private boolean isTableStructure(boolean tableChild, Node node) {
        if (!tableChild) {
            return false;
        }
        switch (node.getNodeName()) {
            case "thead":
            case "tfoot":
            case "col":
            case "colgroup":
                return true;
            default:
                return false;
        }
    }
    
    // Sync/Locking Methods
    
    /**
     * Hands control between the parsing thread and the core (conversion)
     * thread. The calling side releases its peer; if waitForPeer is set, it
     * then blocks until the peer releases it in turn. When called from the
     * core thread, a pending segmentation exception is rethrown as a
     * RuntimeException.
     *
     * @param waitForPeer whether to wait until the peer releases this side
     * @param fromCore whether the caller is the core thread
     */
    private void syncWithCore(boolean waitForPeer, boolean fromCore) {
        synchronized (lock) {
            try {
                if (fromCore) {
                    awaitingSegmenter = false;
                } else {
                    awaitingCore = false;
                }
                // Wakes every waiter; the peer leaves its wait loop once its own flag has been
                // cleared here.
                lock.notifyAll();
                if (waitForPeer) {
                    if (fromCore) {
                        awaitingCore = true;
                    } else {
                        awaitingSegmenter = true;
                    }
                    // Only the peer clearing this side's flag ends the wait, which also covers
                    // spurious wakeups; lock.wait() releases the lock so the peer can run.
                    while (fromCore ? awaitingCore : awaitingSegmenter) {
                        lock.wait();
                    }
                }
            } catch (Exception ex) {
                wrapException(ex);
            }
            // On the core thread a recorded failure is thrown, so the conversion stops.
            if (fromCore && segmentationException != null) {
                throw new RuntimeException(segmentationException);
            }
        }
    }
    
    /**
     * The first call starts the core thread. While parsing is still going on, this object is first
     * registered as render listener; a document fully parsed before any hand-over is therefore
     * converted in one piece. Every call then hands control to the core thread and waits until it
     * gives control back.
     */
    private void startSegmentation() {
        synchronized (lock) {
            // start the conversion thread on the initial run
            if (bodyEmpty) {
                if (!parsed) {
                    context.addRenderListener(this);
                }
                new Thread(new SegmenterTask(), "PdfSegmenterCore").start();
            }
            
            syncWithCore(true, false);
        }
    }
    
    // Exception Handling
    private PDFreactorException wrapException(Throwable ex) {
        // only if not wrapped
        PDFreactorException pex = (ex instanceof PDFreactorException) ? (PDFreactorException) ex
                : new InternalException(ex);
        // Keeps only the first failure; the wrapped value is still returned so callers can set it
        // on a view root.
        if (segmentationException == null && ex != null) {
            segmentationException = pex;
        }
        return pex;
    }
    
    /**
     * Copies a failure that the layout set on the view root into the segmentation state.
     */
    private void propagateTerminatingException(ViewRoot viewRoot) {
        DallaTorException terminatingException = viewRoot.getTerminatingException();
        if (terminatingException != null) {
            wrapException(terminatingException);
        }
    }
    
    private void throwIfFailed() throws PDFreactorException {
        if (segmentationException != null) {
            throw segmentationException;
        }
    }
    
    /**
     * Reads the input on a producer thread into chunks of up to 1 << 20 (1,048,576) chars held in
     * a bounded queue, so reading overlaps with parsing. Reads are served from the current chunk
     * and block in poll when the next one is needed. An end chunk marks the end of input, and an
     * error chunk carries a read failure.
     */
    private static final class PrefetchReader extends Reader {
        
        private static final int QUEUE_CAPACITY = 108;
        private static final int CHUNK_SIZE = 1 << 20;
        
        private final LinkedBlockingDeque<Chunk> chunks = new LinkedBlockingDeque<>(QUEUE_CAPACITY);
        private final Thread producer;
        private Chunk current = null;
        /**
         * Starts at CHUNK_SIZE, so the first read fetches a chunk.
         */
        private int offset = CHUNK_SIZE;
        
        public PrefetchReader(Reader source) {
            // The constructor holds synchPoint while starting the producer, so the producer's body
            // only runs after producer is assigned and the block is left.
            final Object synchPoint = new Object();
            synchronized (synchPoint) {
                producer = new Thread(() -> {
                    synchronized (synchPoint) {
                        try {
                            try (Reader s = source) {
                                char[] buf = new char[CHUNK_SIZE];
                                int at = 0;
                                // A chunk is emitted once at least 1047552 chars (CHUNK_SIZE minus
                                // its square root, 1024) are buffered; Chunk copies the buffer
                                // into a String, so buf is reused afterwards.
                                int safeMargin = CHUNK_SIZE - (int) Math.sqrt(CHUNK_SIZE);
                                while (true) {
                                    // emit a chunk once the buffer is nearly full
                                    if (at >= safeMargin) {
                                        if (buf != null && at > 0) {
                                            // put blocks while the queue is full, which holds
                                            // reading back until the parser catches up.
                                            chunks.put(new Chunk(buf, at, false, null));
                                        }
                                        at = 0;
                                    }
                                    int n = s.read(buf, at, CHUNK_SIZE - at);
                                    if (n < 0) {
                                        s.close();
                                        // The final chunk carries the remaining buffered text,
                                        // which may be empty.
                                        chunks.put(new Chunk(buf, at, true, null));
                                        return;
                                    }
                                    at += n;
                                }
                            }
                        } catch (Exception ex) {
                            try {
                                // Queued text is discarded and an error chunk queued; an
                                // interruption from stop() while blocked in put also ends up here.
                                chunks.clear();
                                chunks.put(new Chunk(null, 0, true, ex));
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                });
                producer.start();
            }
        }
        
        public void stop() {
            producer.interrupt();
        }
        
        @Override
        public int read(char[] cbuf, int off, int len) throws IOException {
            // A stored error is thrown again on every later call.
            if (current != null && current.error != null) {
                throw current.error instanceof IOException ? (IOException) current.error : new IOException(current.error);
            }
            
            // Returns -1 once the final chunk has been used up.
            if (current != null && current.end && offset >= current.text.length()) {
                return -1;
            }
            try {
                // Fetches the next chunk when the current one is used up; offset >= CHUNK_SIZE
                // covers the first call, where current is still null.
                if (offset >= CHUNK_SIZE || offset >= current.text.length()) {
                    // this will block till we can grab a chunk
                    current = chunks.poll(1, TimeUnit.DAYS);
                    offset = 0;
                }
                if (current.error != null) {
                    throw current.error instanceof IOException ? (IOException) current.error : new IOException(current.error);
                }
                // An empty final chunk ends the input at once.
                if (current.end && current.text.length() == 0) {
                    return -1;
                }
                int take = Math.min(len, current.text.length() - offset);
                current.text.getChars(offset, offset + take, cbuf, off);
                offset += take;
                return take;
            } catch (Exception ex) {
                // Any failure, including an interrupted wait, is wrapped as an IOException.
                throw new IOException(ex);
            }
        }
        
        /**
         * Closing does nothing; the producer closes the source itself once it reaches the end.
         */
        @Override
        public void close() throws IOException {
        }
        
        /**
         * Unit of the queue: text copied from the buffer, an end flag and an optional error; a
         * null buffer gives empty text.
         */
        private static final class Chunk {
            
            public final String text;
            public final boolean end;
            public final Exception error;
            
            public Chunk(char[] cbuf, int length, boolean end, Exception error) {
                this.text = cbuf == null ? "" : new String(cbuf, 0, length);
                this.end = end;
                this.error = error;
            }
        }
    }

    /**
     * A (partially) remembered conversion state of a segment, which will be
     * injected into the rendering process later in the process as necessary.
     */
    private static final class DelayedSegment {
        
        public final int number;
        public final int fromPage;
        public final int[] pageCounts;
        public final String pageStyles;
        public final String counterStyles;
        public final Node bodyClone;
        
        public DelayedSegment(int number, int fromPage, int[] pageCounts, CSSStyleSheetImpl pageStyles, CSSStyleSheetImpl counterStyles, Node bodyClone) {
            this.number = number;
            this.fromPage = fromPage;
            // The page counts are cloned and the body deep-cloned, so later changes to the live
            // body don't reach the stored segment; style sheets are kept in string form and parsed
            // again when replayed.
            this.pageCounts = pageCounts.clone();
            this.pageStyles = StringUtils.toStringOrNull(pageStyles);
            this.counterStyles = StringUtils.toStringOrNull(counterStyles);
            this.bodyClone = bodyClone.cloneNode(true);
        }
    }

    /**
     * Collects the targets of cross-references (target-counter(),
     * target-counters() and target-text()) used in the document, resolves
     * them against the current layout and keeps track of whether new
     * unresolved targets were added, in which case the segment is delayed.
     */
    private final class TargetCollector implements GeneratedContent.TargetResolver {
        
        private final HashMap<String, HashSet<String>> unresolvedTargets = new HashMap<>(); // target -> function texts still to be resolved
        private final HashMap<String, HashSet<String>> dirtyTargets = new HashMap<>(); // targets added since the last consumeDirty()
        
        private final HashMap<String, HashMap<String, String>> resolvedValues = new HashMap<>(); // target -> (function text -> resolved value)
        
        // prefix/suffix pairs for target functions whose url is not a string
        private final HashSet<String[]> counterTargetTemplates = new HashSet<>();
        private final HashSet<String[]> textTargetTemplates = new HashSet<>();

        /**
         * Adds key to the target's set in one of the two maps, creating the set on first use;
         * duplicate keys are absorbed by the set.
         */
        private void addTarget(String target, String key, boolean dirty) {
            HashMap<String, HashSet<String>> map = dirty ? dirtyTargets : unresolvedTargets;
            HashSet<String> set = map.get(target);
            if (set != null) {
                set.add(key);
            } else {
                HashSet<String> currentKeys = new HashSet<>();
                currentKeys.add(key);
                map.put(target, currentKeys);
            }
        }
        
        /**
         * Drops the target's entry once its last key is removed, so an empty map means nothing is
         * pending.
         */
        private void removeTarget(String target, String key, boolean dirty) {
            
            HashMap<String, HashSet<String>> map = dirty ? dirtyTargets : unresolvedTargets;
            HashSet<String> currentKeys = map.get(target);
            
            if (currentKeys != null) {
                currentKeys.remove(key);
                if (currentKeys.isEmpty()) {
                    map.remove(target);
                }
            }
        }
        
        public boolean consumeDirty() {
            // reports and resets whether targets were added since the last call
            boolean dirty = !dirtyTargets.isEmpty();
            dirtyTargets.clear();
            return dirty;
        }

        // Returns the resolved value of a target function, if known; otherwise registers the target as unresolved.
        // With candidate set, the target is removed from the unresolved ones instead.
        @Override
        public String resolveTarget(String target, CSSValueImpl key, boolean candidate) {
            // Keys are the function's CSS text, so the same function used in several places
            // resolves once.
            String keyText = key.getCssText();
            
            if (candidate) {
                removeTarget(target, keyText, false);
                removeTarget(target, keyText, true);
            } else {
                HashMap<String, String> resolved = resolvedValues.get(target);
                // Values resolved in an earlier segment are served from the cache.
                if (resolved != null && resolved.containsKey(keyText)) {
                    return resolved.get(keyText);
                }
                // An unknown target goes into both maps; the dirty copy makes consumeDirty report
                // this layout.
                addTarget(target, keyText, false);
                addTarget(target, keyText, true);
            }
            
            return null; // not resolved yet
        }
        
        /**
         * Reads the content property of each rule's first child declaration; a rule without that
         * shape fails in the cast or lookup and is logged and skipped.
         */
        public void collectTargets(CSSRuleList rules) {
            
            for (int i = 0; i < rules.getLength(); i++) {
                try {
                    
                    AbstractCSSNode currentRule = (AbstractCSSNode) rules.item(i);
                    CSSStyleDeclarationImpl currentStyle = (CSSStyleDeclarationImpl) currentRule.getFirstChild();
                    CSSValueImpl content = (CSSValueImpl) currentStyle.getPropertyCSSValueSimple("content");
                    collectTargetValue(content);
                } catch (Exception ex) {
                    context.log.throwable(ex, "Segmentation failed to get potential targets.");
                }
            }
        }
        
        /**
         * Recurses into value lists. For each target function, a string URL registers the part
         * after its last '#' as a pending target: '"doc.html#intro"' registers 'intro', and
         * 'chap1' registers the whole string. A URL given another way is stored as a prefix/suffix
         * template, which resolveTargets fills in with each anchor id.
         */
        private void collectTargetValue(CSSValueImpl valueList) {
            if (valueList == null) {
                return;
            }
            if (valueList.isValueList()) {
                for (int i = 0; i < valueList.getLength(); i++) {
                    try {
                        collectTargetValue((CSSValueImpl) valueList.item(i));
                    } catch (Exception ex) {
                        context.log.throwable(ex, "Segmentation failed to add potential target.");
                    }
                }
            } else if (valueList.isFunction()) {
                switch (valueList.getFunctionName()) {
                    case "target-counters":
                    case "target-counter":
                    case "target-text":
                        String target = valueList.getParameter(0).getStringValue();
                        if (target != null) {
                            resolveTarget(target.substring(target.lastIndexOf("#") + 1), valueList, false);
                        } else {
                            // The suffix closes the url string and call, then re-appends the
                            // remaining parameters; target-counter with a page parameter gives
                            // prefix 'target-counter(url("#' and suffix '"), page)'.
                            StringBuilder builder = new StringBuilder();
                            builder.append("\")");
                            for (int i = 1; i < valueList.getFunctionParams().getLength(); i++) {
                                builder.append(", ");
                                builder.append(valueList.getFunctionParams().item(i));
                            }
                            builder.append(")");
                            ("target-text".equals(valueList.getFunctionName()) ? textTargetTemplates : counterTargetTemplates).add(new String[]{valueList.getFunctionName() + "(url(\"#", builder.toString()});
                        }
                        break;
                }
            }
        }

        /**
         * Registers the templated target functions for the anchors of the
         * layout and resolves the unresolved targets found in it.
         *
         * @param viewRoot
         */
        public void resolveTargets(ViewRoot viewRoot) {
            
            if (!counterTargetTemplates.isEmpty() || !textTargetTemplates.isEmpty())
            {
                // Each anchor id gets the template functions that its boxes accept through
                // -ro-target-candidate: counter, text or all.
                AnchorBoxGroup ids = ((AnchorBoxGroup) viewRoot.getBoxGroup(AnchorBoxGroup.GROUP_KEY));
                
                for (String id : ids.getKeys()) {
                    // check which value it should get using the -ro-target-candidate property
                    boolean counter = false, text = false;
                    for (BlockBox box : ids.getBoxes(id)) {
                        switch (box.getComputedStyle().getPropertyValueSimple(CssProperty.RO_TARGET_CANDIDATE)) {
                            case "counter":
                                counter = true;
                                break;
                            case "text":
                                text = true;
                                break;
                            case "all":
                                counter = text = true;
                                break;
                        }
                    }
                    // register with proper template functions
                    if (counter) {
                        for (String[] styles : counterTargetTemplates) {
                            // Quotes in the id are escaped so it can sit inside the url string.
                            addTarget(id, styles[0] + id.replace("\"", "\\\"") + styles[1], false);
                        }
                    }
                    if (text) {
                        for (String[] styles : textTargetTemplates) {
                            addTarget(id, styles[0] + id.replace("\"", "\\\"") + styles[1], false);
                        }
                    }
                }
            }

            // resolve all targets which are found in the current layout
            
            Set<String> cachedResolvables = new HashSet<>(unresolvedTargets.keySet());
            
            // Iterates over a copy of the keys, since resolved entries are removed from the map
            // during the loop.
            for (String id : cachedResolvables) {
                
                // Targets not found in this layout stay pending for later segments.
                BlockBox resolvedBox = ContentUtils.findBox(viewRoot, id);
                
                if (resolvedBox != null) {
                    HashSet<String> keys = new HashSet<>(unresolvedTargets.get(id));
                    
                    for (String key : keys) {
                        try {
                            // The key is parsed again to recover the function and its parameters.
                            CSSValueImpl value = (CSSValueImpl) viewRoot.getCSSStyledDocument().getCssParser()
                                    .parsePropertyValue(new com.dallator.w3c.css.sac.InputSource(new StringReader(key)));

                            
                            if (value == null) {
                                continue;
                            }
                            final String functionName = value.getFunctionName();
                            if (functionName == null) {
                                continue;
                            }
                            
                            String result = null;
                            
                            switch (functionName) {
                                case "target-counter":
                                case "target-counters":
                                    boolean list = functionName.equals("target-counters");
                                    
                                    boolean allDone = true;
                                    String style = "decimal";
                                    // The counter style is the last parameter (index 2, or 3 for
                                    // target-counters) and defaults to decimal.
                                    LexicalUnit styleItem = value.getParameter(list ? 3 : 2);
                                    if (styleItem instanceof LexicalUnitImpl) {
                                        style = ((LexicalUnitImpl) styleItem).getStringValue();
                                    }
                                    
                                    LexicalUnitImpl counterNameOrStringItem = (LexicalUnitImpl) value.getParameter(1);
                                    // 35: identifier
                                    if (counterNameOrStringItem == null || counterNameOrStringItem.getLexicalUnitType() != 35) {
                                        allDone = false;
                                    }
                                    final LexicalUnitImpl stringItem;
                                    if (list) {
                                        stringItem = (LexicalUnitImpl) value.getParameter(2);

                                        // 36: string
                                        if (stringItem == null || stringItem.getLexicalUnitType() != 36) {
                                            allDone = false;
                                        }
                                    } else {
                                        stringItem = null;
                                    }
                                    
                                    // A value is only computed when the counter name is an
                                    // identifier, plus a string separator for target-counters;
                                    // target-counter(url(#a), page), for example, yields the page
                                    // counter at the anchor in decimal.
                                    if (allDone) {
                                        StringBuilder builder = new StringBuilder();
                                        if (!list) {
                                            int counterValue = viewRoot.getCounterManager().getValueRaw(resolvedBox, counterNameOrStringItem.getStringValue());
                                            viewRoot.getCounterManager().styleCounter(builder, counterValue, style, false);
                                        } else {
                                            viewRoot.getCounterManager().getValuesStyled(builder, resolvedBox, counterNameOrStringItem.getStringValue(), stringItem.getStringValue(), style);
                                        }
                                        result = builder.toString();
                                    }
                                    break;
                                case "target-text":
                                    if (resolvedBox.getNodeOrAnonymousNode() != null) {
                                        String element = value.getParameterString(1);
                                        if (element != null) {
                                            
                                            if (element.equals("first-letter")) {
                                                String textContent = resolvedBox.getTextContent();
                                                if (!StringUtils.isEmpty(textContent)) {
                                                    StringUtils.valueOf(textContent.charAt(0));
                                                }
                                            } else {
                                                if (element.equals("before")) {
                                                    resolvedBox.getTextContentDOMGeneratedBeforeElement();
                                                } else if (element.equals("after")) {
                                                    resolvedBox.getTextContentDOMGeneratedAfterElement();
                                                }
                                            }
                                            
                                        }
                                        
                                        // The resolved value is the whole text content of the
                                        // target box.
                                        result = resolvedBox.getTextContent();
                                    }
                                    
                                    break;
                                default:
                                    break;
                            }
                            
                            // A result is cached per target and key, and the key leaves the
                            // pending set; an unresolved key stays pending for the next segment.
                            if (result != null) {
                                HashMap<String, String> resolved = resolvedValues.get(id);
                                if (resolved != null) {
                                    resolved.put(key, result);
                                } else {
                                    resolved = new HashMap<>();
                                    resolved.put(key, result);
                                    resolvedValues.put(id, resolved);
                                }
                                removeTarget(id, key, false);
                            }
                        } catch (Exception ex) {
                            // A failure stops this layout through the view root and is recorded
                            // for the parsing thread.
                            viewRoot.setTerminatingException(wrapException(ex));
                        }
                    }
                }
            }
        }
    }
}
