/*
 * Converts one large HTML input as a series of smaller layouts while the input is still being
 * parsed, each layout covering a run of consecutive pages. The caller's thread parses the source,
 * and handleStartTag counts start tags after body. Once enough have arrived, it starts a core
 * thread that converts a serialized copy of the partial document. The two threads take turns
 * through handshake on one shared lock. The parser adds content; then the core, in process2,
 * blanks what earlier segments rendered, imports the grown body and looks for a page where the
 * next segment can start without a seam. Counter and string-set state, a first-page margin and
 * cross-reference values carry over between segments, and segments whose references changed are
 * laid out again after parsing ends.
 */
package com.dallator.pdfreactor.conversion;

import com.dallator.css.CssFunction;
import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.AbstractCSSNode;
import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.CssValueExt;
import com.dallator.pdfreactor.Exceptions.InternalException;
import com.dallator.pdfreactor.Exceptions.PDFreactorException;
import com.dallator.pdfreactor.conversion2.ChunkedCharWriter;
import com.dallator.pdfreactor.conversion2.UrlHandlerSet;
import com.dallator.pdfreactor.javascript.PdfReactorJavaScriptProcessor;
import com.dallator.security.SecureObjectFactory;
import com.dallator.util.ClassNames;
import com.dallator.util.CollectionUtils;
import com.dallator.util.CssSerializer;
import com.dallator.util.Log;
import com.dallator.util.NumberFormatter;
import com.dallator.util.TextUtils;
import com.dallator.util.dom.NodeUtils;
import com.dallator.util.dom.NodePath;
import com.dallator.util.exceptions.DallaTorException;
import com.dallator.util.text.decode.TextDecoder;
import com.dallator.validator.htmlparser.common.XmlViolationPolicy;
import com.dallator.validator.htmlparser.dom.HtmlDocumentBuilder;
import com.dallator.validator.htmlparser.ropatch.ElementAppendListener;
import com.dallator.w3c.dom.css.CSSRuleList;
import com.dallator.xml.core.bom.script.JsSettings;
import com.dallator.xml.core.model.dom.html.HTMLDOMImplementationImpl;
import com.dallator.xml.core.model.dom.html.HTMLDocumentImpl;
import com.dallator.xml.core.model.dom.html.HTMLElementImpl;
import com.dallator.xml.core.util.NamedMutex;
import com.dallator.xml.core.view.counter.PageCounterManager;
import com.dallator.xml.core.view.flex.FlexContainerFlags;
import com.dallator.xml.core.view.floating.FloatFormatter;
import com.dallator.xml.core.view.floating.FloatMargins;
import com.dallator.xml.core.view.inline.ContentGenerator;
import com.dallator.xml.core.view.inline.TextHelper;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.layout.hover.HrefGroup;
import com.dallator.xml.core.view.page.PageBox;
import com.dallator.xml.core.view.pseudocontent.ReferenceUtil;
import com.dallator.xml.core.view.stringset.StringSetManager;
import com.dallator.xml.core.view.table.FastTableBox;
import com.dallator.xml.core.view.table2.RowGroupBox;
import com.dallator.xml.core.model.style.CSSStyledDocument;
import com.dallator.xml.htmlmodel.SourceLoader;
import com.dallator.xml.htmlmodel.XhtmlSerializer;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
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
 * Acts both as the parser's element listener and as the conversion's element handler; its mutable
 * state is mostly read and written inside synchronized blocks on lock.
 */
public class PdfSegmenter implements ElementAppendListener, ElementHandler {

  /**
   * First failure recorded by wrapException; later ones are dropped, and throwPending rethrows it
   * on the parser thread.
   */
  private PDFreactorException pendingException = null;

  private final ConversionSettings config;

  /**
   * True until the first segment boundary is triggered; startCore spawns the core thread only
   * while it holds.
   */
  private boolean atStart = true;

  /**
   * Number of segments prepared so far; zero means the one in progress is the first, whose layout
   * the conversion has already produced.
   */
  private int segmentCount = 0;

  /**
   * Set after the parser finished; from then on process2 stops yielding to the parser, and the
   * current segment takes all remaining pages.
   */
  private boolean documentComplete = false;

  private int currentPage = 1;

  /**
   * Count of start tags since body or since the last segment trigger; it is never decremented, so
   * it is not a nesting depth.
   */
  private int tagDepth = 0;

  /**
   * Body of the parser's own document; each segment imports a deep copy of it into the layout
   * document.
   */
  private Element bodyElement = null;

  /**
   * Element in the parser's document where the next segment starts; clearPreviousSegment blanks
   * what precedes it and then resets this to null.
   */
  private Element transitionElement = null;

  /**
   * Tells whether the transition is an ordinary box or the first row of a fast table; the latter
   * limits how many preceding siblings keep their element.
   */
  private SegmentMode transitionMode = null;

  /**
   * Content Y of the transition box in the previous layout; the next segment's first-page margin
   * is chosen so that the box lands at the same height.
   */
  private float transitionOffset = 0;

  private ImageOutput callback;

  private final PdfDocumentRenderer context;

  /**
   * Sheet with the margin rule for the current segment's first page; it is removed from the model
   * before a replacement is added.
   */
  private CSSStyleSheetImpl pageStyles = null;

  /**
   * Sheet carrying the counter and string-set state captured at the previous transition, built by
   * buildCounterCss.
   */
  private CSSStyleSheetImpl marginStyles = null;

  /**
   * Monitor for every synchronized block here and for the wait and notifyAll calls in handshake.
   */
  private final NamedMutex.PdfSegmenterMutex lock = new NamedMutex.PdfSegmenterMutex();

  private String systemId;

  /**
   * True while the current segment is laid out without its first-page rule; it selects the smaller
   * tag limit and the page threshold of 4.
   */
  private boolean firstPass = true;

  /**
   * Start tags seen since body; it is never reset afterwards, and divided by a page count it gives
   * the tags-per-page estimate in updateTagLimits.
   */
  private long tagCounter = 0;

  /**
   * Tag count that triggers a segment after the first pass; it stays at 100 until a layout gives a
   * page count.
   */
  private int tagLimit = 100;

  private int initialTagLimit = 100;

  /**
   * Raised by the core side in handshake while it waits; the parser side clears it to let the core
   * resume.
   */
  private boolean segmentReady = false;

  /**
   * Raised by the parser side in handshake while it waits; the core side clears it to let the
   * parser resume.
   */
  private boolean coreReady = false;

  /**
   * Structure-tagging nodes collected at the transition box; they are remapped onto the first box
   * of the next segment.
   */
  private List<LayoutBox> pendingBoxes = null;

  /**
   * Running elements reported by the layout, mapped to the parser's document; clearNode spares
   * them so later pages can still show them.
   */
  private Set<Element> segmentElements = null;

  /**
   * Counter declarations per element, with the null key standing for the page, captured at the
   * transition and turned into CSS for the next segment.
   */
  private Map<Element, String[]> counterStyles;

  /**
   * Number of pages a segment aims for, between 10 and 1000.
   */
  private final int targetPageCount;

  private final CrossReferenceTracker crossRefs = new CrossReferenceTracker();

  /**
   * Output page order, built on the first replay of a delayed segment; null until then.
   */
  private LinkedList<Integer> pageNumbers = null;

  /**
   * Snapshots of segments whose cross-references changed, laid out again once the document is
   * complete.
   */
  private LinkedList<DelayedSegment> delayedSegments = new LinkedList<>();

  /**
   * Set once the document is complete; after that, each process2 call replays the next delayed
   * segment instead of preparing a new one.
   */
  private boolean delayed = false;

  /**
   * Cross-reference targets are read from the style sheets only on the first process2 call.
   */
  private boolean needsCrossRefScan = true;

  /**
   * URL handlers created for this source; both the script preprocessing and the parser's DOM load
   * resources through them.
   */
  private UrlHandlerSet documentContext = null;

  public PdfSegmenter(PdfDocumentRenderer context, ConversionSettings config) {
    context.log.info("Segmentation enabled.");
    this.context = context;
    this.config = config;
    // Uses the thread-count setting as the target page count, clamped to 10..1000: 5 gives 10,
    // 2000 gives 1000, and zero or less keeps 1000.
    int target = 1000;
    int configured = config.getThreadCount();
    if (configured > 0) {
      target = Math.min(Math.max(configured, 10), 1000);
      context.log.info("Target Segment Page Count set to " + target);
    }
    targetPageCount = target;
  }

  /**
   * Runs on the caller's thread and holds lock for the whole parse, releasing it only while
   * handshake waits, so the two threads never run segment work at once.
   */
  public void segment(InputSource source, ImageOutput imageOutput) throws PDFreactorException {
    synchronized (lock) {
      try {
        this.callback = imageOutput;
        this.systemId = source.getSystemId();
        // Builds the URL handlers before the source is prepared, since prepareSource resolves the
        // character stream through them.
        documentContext = AbstractConverter.createConversionContext(config, source, context.log);
        AbstractConverter.setUpContentObserver(config, context.log, documentContext.getHandlers());
        source = prepareSource(source, config, documentContext, context.log);
        // With scripts, the whole document is parsed and scripted first, and the serialized result
        // is parsed a second time for segmentation.
        if (config.getJsSettings() != null) {
          Reader reader = preprocessScripts(source);
          // A preprocessing failure leaves reader null and records the error, which is thrown here
          // before any segmenting starts.
          throwPending();
          source = new InputSource(source.getSystemId());
          if (reader != null) {
            source.setCharacterStream(reader);
          }
          source = prepareSource(source, config, documentContext, context.log);
        } else {
          // Without scripts, the source is read ahead on a separate thread in large chunks, so the
          // parser does not wait on each read of the raw input.
          source.setCharacterStream(new ChunkedReader(source.getCharacterStream()));
        }
        // The builder reports each start tag to handleStartTag, which may pause parsing by handing
        // control to the core thread.
        HtmlDocumentBuilder builder = SourceLoader.createHtmlBuilderWithListener(HTMLDOMImplementationImpl
            .getHTMLDOMImplementation(documentContext.getDefaultHandler(), context.log.getLogger()), this, config.getJsSettings() != null);
        builder.setStreamabilityViolationPolicy(XmlViolationPolicy.FATAL);
        builder.parse(source);
        throwPending();
        // After parsing, startCore either starts the core for a document that never reached the
        // tag limit or wakes the waiting core for its last segment.
        documentComplete = true;
        startCore();
      } catch (Exception e) {
        // On failure the error is recorded and the core thread is released without waiting; the
        // recorded error is thrown below.
        wrapException(e);
        handshake(false, false);
        // Interrupts the read-ahead thread so it does not stay blocked on a full queue.
        if (source.getCharacterStream() instanceof ChunkedReader) {
          ((ChunkedReader)source.getCharacterStream()).stopReader();
        }
      }
      throwPending();
    }
  }

  /**
   * Parses the entire source into a DOM, runs the configured scripts on it with layout switched
   * off, and serializes the result as well-formed XHTML into an in-memory reader. On any failure
   * it logs, records the error and returns null.
   */
  private Reader preprocessScripts(InputSource source) {
    try {
      context.log.info("Start of JavaScript preprocessing " + config.getJsSettings().getModString());

      HtmlDocumentBuilder builder = SourceLoader.createHtmlBuilder(HTMLDOMImplementationImpl.getHTMLDOMImplementation(documentContext.getDefaultHandler(), context.log.getLogger()), true);
      builder.setStreamabilityViolationPolicy(XmlViolationPolicy.FATAL);
      HTMLDocumentImpl document = (HTMLDocumentImpl)builder.parse(source);
      document.setURLStreamHandler(documentContext.getDefaultHandler());
      document.setDocumentURI(source.getSystemId());
      JsSettings settings = config.getJsSettings();
      if (settings != null) {
        // Scripts run against a disabled view root and a no-layout setting, so no pages are
        // computed during this step.
        settings.setNoLayout(true);
        ViewRoot viewRoot = SecureObjectFactory.createViewRoot();
        viewRoot.setUrlStreamHandler(documentContext.getDefaultHandler());
        viewRoot.setOption(ViewRoot.Option.ENABLED, false);
        viewRoot.getLog().setLogger(context.log.getLogger());
        viewRoot.setModel(new CSSStyledDocument(document));
        new PdfReactorJavaScriptProcessor(viewRoot, documentContext.getDefaultHandler())
            .setJsSettings(settings)
            .setUserScriptsBefore(config.getScripts())
            .setUserScriptsAfter(config.getExtraScripts())
            .process();
      }

      XhtmlSerializer serializer = new XhtmlSerializer();
      serializer.setIndent(false);
      serializer.setWellFormed(true);
      // The serialized text is kept in chunks in memory and read back through newReader for the
      // second parse.
      ChunkedCharWriter chunkWriter = new ChunkedCharWriter();
      serializer.writeTo(document, chunkWriter);
      context.log.debug("Finished JavaScript preprocessing");
      return chunkWriter.newReader();
    } catch (Exception e) {
      context.log.throwable(e, "Error during JavaScript processing before segmentation");
      wrapException(e);
      return null;
    }
  }

  /**
   * Called by the parser for each start tag. Tags before body are only counted, and the body
   * element itself resets both counters. Once the count since the last trigger exceeds the current
   * limit, startCore passes control to the core thread and blocks until the core hands back.
   */
  @Override
  public void handleStartTag(Element element, Locator startLoc, Locator endLoc) {
    synchronized (lock) {
      try {
        ++tagDepth;
        ++tagCounter;

        // Counters still advance for non-HTML elements and after a failure, but nothing else
        // happens for them.
        if (!(element instanceof HTMLElementImpl) || pendingException != null) {
          return;
        }

        if (bodyElement == null) {
          if (element == ((HTMLDocumentImpl)element.getOwnerDocument()).getBody()) {
            tagDepth = 0;
            tagCounter = 0;
            bodyElement = element;
          }
          return;
        }

        // a thead or tfoot that follows a tbody or tr in its table is displayed
        // as a plain row group, so it does not repeat
        if ((element.getNodeName().equalsIgnoreCase("tfoot") || element.getNodeName().equalsIgnoreCase("thead")) && element.getParentNode() != null
            && element.getParentNode().getNodeName().equalsIgnoreCase("table")) {
          Element e = ((HTMLElementImpl)element).getPreviousElementSibling();
          while (e instanceof HTMLElementImpl) {
            if (e.getNodeName().equalsIgnoreCase("tbody") || e.getNodeName().equalsIgnoreCase("tr")) {
              context.log.warnNonRepeating("Segmentation: Found and disabled repetition of " + element.getNodeName() + " following " + e.getNodeName() + " in table.");
              // The original inline style is kept in front, so this later declaration wins over
              // any display value set there.
              element.setAttribute("style", element.getAttribute("style") + ";display:table-row-group");
              break;
            }
            e = ((HTMLElementImpl)e).getPreviousElementSibling();
          }
        }

        // Example: with initialTagLimit at 100, the trigger fires on the 101st start tag after
        // body or after the previous trigger.
        if (tagDepth <= currentTagLimit()) {
          return;
        }

        // Ignore empty text content at start of body when looking for segmentation position
        if (atStart && bodyElement.getTextContent().trim().length() == 0) {
          return;
        }

        startCore();
        // Only the per-trigger count restarts; tagCounter keeps growing for the tags-per-page
        // estimate.
        tagDepth = 0;
        atStart = false;
      } catch (Exception e) {
        wrapException(e);
      }
    }
  }

  /**
   * Before the first-page rule is in place the smaller limit applies, aiming at about 5 pages
   * instead of targetPageCount.
   */
  private int currentTagLimit() {
    return firstPass ? initialTagLimit : tagLimit;
  }

  /**
   * Registers the cross-reference tracker as the content resolver, so target lookups during layout
   * go through its stored values.
   */
  @Override
  public void processElement(ViewRoot doc, ConversionSettings config, AbstractConverter converter) {
    doc.setProperty(ContentGenerator.Resolver.className, crossRefs);
  }

  /**
   * Runs on the core thread for each layout. The delayed branch lays out a stored segment again.
   * Otherwise the current segment grows until it has enough pages and a seamless transition page,
   * and state is told which pages to output. Errors end the layout through setTerminatingException
   * and are not thrown.
   */
  @Override
  public void process2(ElementHandler.ElementState state) {
    synchronized (lock) {
      // string() values set on pseudo-elements outside margin boxes are warned about, since their
      // text may differ between segments.
      for (LayoutBox box : state.viewRoot.getStringSetManager().getTrackedNodes()) {
        if (!box.isInMarginBox() && box.getElement() != null && box.getPseudoSelector() != null && !CollectionUtils.isNullOrEmpty(box.getPseudoSelector().getPseudoClassNames())) {
          state.viewRoot.getLog().warnNonRepeating(
            "Segmentation: Using the string() function outside of page margin boxes may cause unpredictable results: "
            + box.getElement().getNodeName() + "::" + box.getPseudoSelector().getPseudoClassNames()[0] + " : " + box.getBoxInfo().getValue(CssProperty.CONTENT).getCssText());
        }
      }

      if (needsCrossRefScan) {
        crossRefs.collectTargets(state.viewRoot.getModel().getSheetRules());
        needsCrossRefScan = false;
      }
      if (delayed) {
        try {
          // The order is built once: real pages 1..N, then each delayed segment's new numbers N+1
          // onward inserted after its offset. Example: N=10 and one segment with pageOffset 3 and
          // two pages puts 11 and 12 at positions 5 and 6, giving 1 2 3 4 5 11 12 6 7 8 9 10.
          if (pageNumbers == null) {
            pageNumbers = new LinkedList<>();
            for (int i = 1; i <= context.getTotalPages(); ++i) {
              pageNumbers.add(i);
            }
            int pi = context.getTotalPages() + 1;
            Iterator<DelayedSegment> it = delayedSegments.iterator();
            while (it.hasNext()) {
              DelayedSegment next = it.next();
              int pos = next.pageOffset < 1 ? 0 : next.pageOffset + 1 + 1;
              for (int i = 0; i < next.pages.length; ++i) {
                pageNumbers.add(pos++, pi++);
              }
            }
          }
          DelayedSegment current = delayedSegments.removeFirst();

          ViewRoot vr = state.viewRoot;
          context.log.debug(
            "preparing delayed segment (number" + NumberFormatter.formatPaddedOptions(current.number, 10, -1, true, false) + ", from page"
            + NumberFormatter.formatPaddedOptions(current.pageOffset + 1, 10, -1, true, false) + ")");
          // Layout is disabled while the body and sheets are swapped and enabled again once they
          // are in place.
          vr.setOption(ViewRoot.Option.ENABLED, false);
          vr.fullRelayout();
          checkRenderError(vr);
          HTMLDocumentImpl document = (HTMLDocumentImpl)vr.getDocument();
          document.getDocumentElement().removeChild(document.getBody());
          vr.getModel().setPageOffset(current.pageOffset);
          // Layout stays suppressed for every replay but the last one.
          vr.getModel().setSuppressLayout(!delayedSegments.isEmpty());
          vr.getModel().removeUserAgentSheet(pageStyles);
          // The stored sheets were kept as text and are parsed again into this model.
          pageStyles = parseStyles(current.pageStyles, vr);
          vr.getModel().removeUserAgentSheet(marginStyles);
          marginStyles = parseStyles(current.marginStyles, vr);
          document.getDocumentElement().appendChild(document.importNode(current.body, true));
          vr.setOption(ViewRoot.Option.ENABLED, true);
          checkRenderError(vr);

          state.pages = current.pages;
          // The replay of the last delayed segment ends the output and carries the combined page
          // order.
          state.lastSegment = delayedSegments.isEmpty();
          if (state.lastSegment) {
            state.pageOrder = pageNumbers;
          }
        } catch (Exception e) {
          state.viewRoot.setTerminatingException(wrapException(e));
        }
        return;
      }

      context.log.debug("preparing segment (number" + NumberFormatter.formatPaddedOptions(segmentCount + 1, 10, -1, true, false) + ", from page"
          + NumberFormatter.formatPaddedOptions(currentPage, 10, -1, true, false) + ")");
      try {
        ViewRoot vr = state.viewRoot;
        collectSegmentElements(vr);
        // the first segment is already laid out
        boolean relayoutComplete = segmentCount == 0;
        int pageEnd;
        // Each new segment is first laid out without a page rule and then once more with the
        // computed first-page margin.
        firstPass = true;
        // Each round either lays out the grown body again or reuses the finished first layout.
        // Rounds repeat until the pages suffice and a transition is found, or until the document
        // is complete.
        while (true) {
          if (!relayoutComplete) {
            vr.setOption(ViewRoot.Option.ENABLED, false);
            vr.fullRelayout();
            checkRenderError(vr);
            // Blanks the already rendered content in the parser's DOM before yielding, so the next
            // import carries it only as hidden elements.
            clearPreviousSegment();
            if (!documentComplete) {
              // Lets the parser add more tags and waits until it pauses again.
              handshake(true, true);
            }
            HTMLDocumentImpl document = (HTMLDocumentImpl)vr.getDocument();
            // The layout document's body is replaced by a fresh deep copy of the parser's body.
            document.getDocumentElement().removeChild(document.getBody());
            if (firstPass) {
              // Page numbering continues from the previous segment: currentPage 21 gives offset
              // 20.
              vr.getModel().setPageOffset(currentPage - 1);
              // Layout is suppressed while more input may still come or replays are queued.
              vr.getModel().setSuppressLayout(!documentComplete || !delayedSegments.isEmpty());
              if (pageStyles != null) {
                vr.getModel().removeUserAgentSheet(pageStyles);
                pageStyles = null;
              }
              if (marginStyles != null) {
                vr.getModel().removeUserAgentSheet(marginStyles);
              }
              // Counter state from the previous transition becomes rules on the transition's
              // ancestors and on the first page, so counters resume at the values they had there.
              marginStyles = parseStyles(buildCounterCss(counterStyles), vr);
            }
            document.getDocumentElement().appendChild(document.importNode(bodyElement, true));
            vr.setOption(ViewRoot.Option.ENABLED, true);
            checkRenderError(vr);
            collectSegmentElements(vr);
          } else {
            // The first round of the first segment only measures the existing layout to set the
            // tag limits.
            updateTagLimits(vr.getPageCount());
          }
          // Example: on the first pass, a 3-page layout while input continues is below the
          // threshold of 4, so another round pulls in more content.
          if (!documentComplete && !relayoutComplete && vr.getPageCount() < pageCountThreshold()) {
            context.log.debug("enlarging segment: page count too low (" + vr.getPageCount() + " < " + pageCountThreshold() + ")");
            state.pages = new int[]{1};
            continue;
          }
          relayoutComplete = false;

          if (firstPass) {
            String[] pageRules = null;
            // Example: a top margin of 50, a previous transition at 700 and a first seamless box
            // here at 60 give a margin of 690px, which puts that box at 700 again.
            if (segmentCount > 0) {
              float start = findSeamlessBox(vr.getPageAt(0).getFirstChildBox()).getContentY();
              float margin = vr.getPageAt(0).getMarginTopValue() + transitionOffset - start;
              pageRules = new String[]{CssProperty.MARGIN_TOP.toString(), NumberFormatter.formatDecimals(margin, 10, false, false) + "px"};
            }
            vr.setOption(ViewRoot.Option.ENABLED, false);
            // Without pageRules, as in the first segment, the rule holds only the priority
            // declaration; the next round lays out with this sheet in place.
            pageStyles = parseStyles(buildRule(pageSelector(), pageRules), vr);
            firstPass = false;
            continue;
          }

          // Structure-tag nodes collected at the previous transition are attached to this
          // segment's first box.
          if (pendingBoxes != null) {
            ((StructureTagger)vr.getPaintHandler()).remapElements(findSeamlessBox(vr.getPageAt(0).getFirstChildBox()), pendingBoxes);
            pendingBoxes = null;
          }

          if (documentComplete) {
            pageEnd = vr.getPageCount();
            break;
          }
          // Candidate pages run from index pageCount-5 back to index 2, the latest first; earlier
          // pages and the last four are never chosen.
          PageBox firstPage = vr.getPageAt(1);
          PageBox nextBreak = vr.getPageAt(vr.getPageCount() - 5);
          LayoutBox transition = null;
          while (transition == null && nextBreak != firstPage) {
            if (canBreakAt(nextBreak)) {
              transition = findSeamlessBox(nextBreak.getFirstChildBox());
            }
            nextBreak = (PageBox)nextBreak.getPrevSibling();
          }
          // With no page where a segment can begin, the segment grows by another round.
          if (transition == null) {
            context.log.debug("enlarging segment: could not find seamless transition page");
            continue;
          }
          Node transitionNode;
          // For a fast table the transition is its first row in this layout, and clearing then
          // keeps only one element sibling per level.
          if (transition.isFastTable()) {
            transitionNode = ((FastTableBox)transition).getFirstRow();
            transitionMode = SegmentMode.FAST_TABLE;
          } else {
            transitionNode = transition.getElement();
            transitionMode = SegmentMode.NORMAL;
          }
          // The node path maps the layout node back into the parser's document, which is the one
          // that clearPreviousSegment edits.
          NodePath x = new NodePath(transitionNode.getOwnerDocument(), transitionNode);
          transitionElement = (Element)x.resolveNode(bodyElement.getOwnerDocument());
          transitionOffset = transition.getContentY();
          if (vr.getPaintHandler() instanceof StructureTagger) {
            pendingBoxes = ((StructureTagger)vr.getPaintHandler()).collectNodes(transition);
          }
          counterStyles = collectCounterState(transition);
          // nextBreak already moved one page back, so pageEnd is the transition page's index plus
          // 2: a transition at index 9 gives 11.
          pageEnd = nextBreak.getPageIndex() + 3;
          break;
        }

        // Example: pageEnd 11 passes (11, 1, 1) for the first segment and (9, 3, 1) for later
        // ones.
        state.pages = CollectionUtils.arithmeticSequence(pageEnd - (segmentCount == 0 ? 0 : 2), segmentCount == 0 ? 1 : 3, 1);
        state.lastSegment = documentComplete && delayedSegments.isEmpty();
        ++segmentCount;

        // New references that this layout left unresolved mark the segment for a later replay
        // while input remains.
        crossRefs.resolveTargets(vr);
        state.deferred = crossRefs.takeChanged() && !documentComplete;
        if (state.deferred) {
          delayedSegments.add(new DelayedSegment(segmentCount, currentPage - 1, state.pages, pageStyles, marginStyles, ((HTMLDocumentImpl)vr.getDocument()).getBody()));
          context.log.debug("Delaying segment due to cross-references.");
        }
        // Once the document is complete, the following process2 calls take the delayed branch.
        delayed = documentComplete;
        // Example: pageEnd 11 advances currentPage by 9.
        currentPage += pageEnd - 2;
      } catch (Exception e) {
        state.viewRoot.setTerminatingException(wrapException(e));
      }
      // Limits are estimated again from all tags seen and the pages reached so far.
      updateTagLimits(currentPage);
    }
  }

  /**
   * Maps the layout's running elements to their counterparts in the parser's document by node
   * path; the field stays null when the layout reports none.
   */
  private void collectSegmentElements(ViewRoot vr) {
    segmentElements = vr.getContextRunningElementResolver().runningElements();
    if (segmentElements != null) {
      Set<Element> set = new HashSet<>();
      for (Element e : segmentElements) {
        NodePath x = new NodePath(e.getOwnerDocument(), e);
        set.add((Element)x.resolveNode(bodyElement.getOwnerDocument()));
      }
      segmentElements = set;
    }
  }

  /**
   * Example: 3000 tags over 30 pages is 100 per page, so tagLimit becomes 100000 for a target of
   * 1000, and initialTagLimit becomes 500.
   */
  private void updateTagLimits(final int pageCount) {
    tagLimit = (int) (1. * limitFor(false) / pageCount * tagCounter);
    initialTagLimit = (int) (1. * limitFor(true) / pageCount * tagCounter);
  }

  private int limitFor(boolean initial) {
    return (initial ? 5 : targetPageCount);
  }

  /**
   * A segment needs at least 4 pages before its first-page rule is applied and 10 afterwards,
   * unless the input is complete.
   */
  private int pageCountThreshold() {
    return firstPass ? 4 : 10;
  }

  /**
   * Parses the CSS text and adds it as a user-agent sheet; empty or null text adds nothing and
   * returns null.
   */
  private CSSStyleSheetImpl parseStyles(String source, ViewRoot vr) throws IOException {
    if (TextUtils.isEmpty(source)) {
      return null;
    }
    CSSStyleSheetImpl result = vr.getModel().parseStyleSheetSource(new com.dallator.w3c.css.sac.InputSource(new StringReader(source)));
    vr.getModel().addUserAgentSheet(result);
    return result;
  }

  /**
   * Depth-first search for a box that can begin a segment. Within block-like boxes, the visible
   * children are tried in order before the box itself, so the deepest and earliest candidate wins.
   * Returns null if none qualifies.
   */
  private static final LayoutBox findSeamlessBox(LayoutBox box) {
    if (box == null) {
      return null;
    }
    if (isBlockLike(box)) {
      LayoutBox child = box.getFirstVisibleChild();
      while (child != null) {
        LayoutBox result = findSeamlessBox(child);
        if (result != null) {
          return result;
        }
        child = child.getNextVisibleSibling();
      }
    }
    return isSeamlessBreak(box) ? box : null;
  }

  private static boolean isSeamlessBreak(LayoutBox box) {
    // reject boxes that cannot start a new segment cleanly, including boxes
    // that may be affected by floats
    if (box.getNextBox2() != null && !box.isFastTableWrapper()
        || box.getElement() == null
        || box.hasAnyPseudoClass()
        || box.isAnyTableWrapper()
        || box.isTableRowGroup2() && ((RowGroupBox)box).isSpecialGroup()) {
      return false;
    }
    // With layout active, a box is rejected when its span, widened by 4 above and below, needs
    // clearance from a float at the left or the top.
    if (box.getLayoutContext().isEnabled()) {
      FloatFormatter fm = box.findFormattingRoot().getFloatFormatter();
      if (fm != null) {
        FloatMargins mg = fm.computeClearanceOf(box.getParentBox(), box.getPositionY() - 4, box.getOuterHeight() + 8);
        if (mg.getLeft() > 0 || mg.getTop() > 0) {
          return false;
        }
      }
    }
    // reject the box if a footnote call precedes it on its page
    LayoutBox next = box;
    // Walks backward in document order until the enclosing page is reached.
    while (next != null && !next.isPage2()) {
      if (next.isFootnoteCall()) {
        return false;
      }
      next = next.getPrecedingInOrder();
    }
    return true;
  }

  /**
   * A page can start a new segment unless it holds content that the layout placed there besides its
   * own flow (page floats, footnotes): a fresh layout from the page's first box could not restore it.
   */
  private static boolean canBreakAt(PageBox box) {
    return !box.hasPageFloatContent() && !box.hasFootnoteLayout();
  }

  /**
   * Boxes whose children stack vertically and so may hold a transition: blocks, tables, body row
   * groups, and column flex containers that do not wrap.
   */
  private static boolean isBlockLike(LayoutBox box) {
    switch (box.getDisplayType()) {
      case BLOCK:
      case TABLE:
        return true;
      case TABLE_ROW_GROUP:
        return ((RowGroupBox)box).isBodyGroup();
      case FLEX:
        FlexContainerFlags flex = box.getFlexData();
        return flex.isColumn() && !flex.isWrap();
    }
    return false;
  }

  /**
   * Validates the system id and lets the text decoder attach a character stream to the same source
   * object, which is returned.
   */
  private static final InputSource prepareSource(InputSource source, ConversionSettings config, UrlHandlerSet urls, Log log) throws IOException {
    source.setSystemId(AbstractConverter.validateUri(source.getSystemId(), log, "Input document URL"));

    // set up the character stream of the source
    TextDecoder.resolveCharacterStream(source, urls.getApiHandler(), log.getLogger());

    return source;
  }

  private String buildCounterCss(Map<Element, String[]> states) {
    StringBuilder result = new StringBuilder();
    for (Map.Entry<Element, String[]> entry : states.entrySet()) {
      String selector = "";
      if (entry.getKey() == null) {
        selector = pageSelector().toString();
      } else {
        Element e = entry.getKey();
        // The root element ends the chain, since :root stands for it.
        while (e != null && !NodeUtils.isRootElement(e)) {
          int index = 1;
          for (Element s = NodeUtils.previousElementSibling(e); s != null; s = NodeUtils.previousElementSibling(s)) {
            ++index;
          }
          selector = " > " + e.getNodeName() + ":nth-child(" + index + ")" + selector;
          e = (Element) e.getParentNode();
        }
        selector = ":root" + selector;
      }
      result.append(buildRule(selector, entry.getValue()));
    }
    return result.toString();
  }

  /**
   * Records counter-reset and counter-increment values for the transition box and each ancestor up
   * to the view root, outermost first, so that the counters can be rebuilt at that box. Only
   * counters named at the start box count. Boxes without an element are skipped unless they are
   * pages, which use the null key and also record their string-set values.
   */
  private Map<Element, String[]> collectCounterState(LayoutBox start) {
    LinkedList<LayoutBox> seq = new LinkedList<>();
    LayoutBox current = start;
    while (current != null && !current.isViewRoot()) {
      seq.add(0, current);
      current = current.getParent();
    }
    PageCounterManager counters = start.getLayoutContext().getContextPageCounterManager();
    Set<String> names = counters.getNames(start);
    HashMap<String, Integer> current_states = new HashMap<>();
    for (String name : names) {
      current_states.put(name, 0);
    }
    Map<Element, String[]> result = new LinkedHashMap<>();
    for (LayoutBox box : seq) {
      if (!box.isPage2() && box.getElement() == null) {
        continue;
      }
      String resets = "";
      String increments = "";
      for (String name : names) {
        com.dallator.xml.core.view.scope.Scope scope = counters.getScope(box, name);
        // A scope whose range is the parent's twin head is written as a reset, and the running
        // value for that name restarts at 0.
        boolean shouldReport = scope != null && scope.getRange() == box.getParent().getTwinHead();
        if (shouldReport) {
          resets += name + " ";
          current_states.put(name, 0);
        }
        int value = current_states.get(name);
        int newValue = counters.getCounterOrRoot(box, name);
        // Example: a running value of 2 and a box value of 5 add "chapter 3"; an unchanged value
        // adds nothing for that name.
        if (!ClassNames.sameValue(newValue, value)) {
          increments += name + " " + (newValue - value) + " ";
          current_states.put(name, newValue);
        }
      }
      // counter-set is forced to none so that only the written resets and increments define the
      // values.
      result.put(
        box.getElement() == null ? null : (Element)new NodePath(box.getElement().getOwnerDocument(), box.getElement()).resolveNode(bodyElement.getOwnerDocument()),
        new String[]{
          CssProperty.COUNTER_RESET.toString(), resets.length() > 0 ? resets.trim() : CssKeyword.NONE.toString(),
          CssProperty.COUNTER_INCREMENT.toString(), increments.length() > 0 ? increments.trim() : CssKeyword.NONE.toString(),
          CssProperty.RO_COUNTER_SET.toString(), CssKeyword.NONE.toString(),
          CssProperty.COUNTER_SET.toString(), CssKeyword.NONE.toString()
        }
      );
      if (box.isPage2()) {
        StringSetManager strings = box.getLayoutContext().getStringSetManager();
        String stringsets = "";
        for (String name : strings.getNames(box)) {
          stringsets += name + " " + CssSerializer.appendQuoted(strings.getStringOrDefault(box, name, CssKeyword.START), new StringBuilder()) + " ";
        }
        if (stringsets.length() > 0) {
          String[] parts = new String[]{CssProperty.STRING_SET.toString(), stringsets};
          // The page's string-set pair is appended to the page entry's counter pairs, or becomes
          // the entry if none exist.
          String[] existing = result.get(null);
          if (CollectionUtils.isNullOrEmpty(existing)) {
            existing = parts;
          } else {
            existing = Arrays.copyOf(existing, existing.length + parts.length);
            System.arraycopy(parts, 0, existing, existing.length - parts.length, parts.length);
          }
          result.put(null, existing);
        }
      }
    }
    return result;
  }

  private String buildRule(String selector, String... contents) {
    StringBuilder builder = new StringBuilder();
    builder.append(selector).append(" {\n");
    if (!CollectionUtils.isNullOrEmpty(contents)) {
      int fence = contents.length - contents.length % 2;
      for (int i = 0; i < fence; i += 2) {
        if (!TextUtils.isEmpty((contents[i])) && !TextUtils.isEmpty(contents[i + 1])) {
          builder.append("    ").append(contents[i]).append(": ").append(contents[i + 1]).append(" !important;\n");
        }
      }
    }
    builder.append("    -ro-priority: 9999;\n}\n");
    return builder.toString();
  }

  private String pageSelector() {
    return "@page:-ro-nth(" + NumberFormatter.formatPlain(currentPage) + ")";
  }

  /**
   * Walks from the transition element up to body in the parser's document, blanking what precedes
   * it at each level. The nearest element siblings go through clearNode and stay as marked
   * elements; further ones, text and comments are removed; thead, tfoot, col and colgroup under a
   * table stay. Running elements are spared. It acts once per transition, since it resets
   * transitionElement.
   */
  private void clearPreviousSegment() throws PDFreactorException {
    if (transitionElement == null) {
      return;
    }
    // A copy lets clearNode drop spared elements without changing segmentElements.
    Set<Element> copy = segmentElements;
    if (copy != null) {
      copy = new HashSet<>(copy);
    }
    Element element = transitionElement;
    transitionElement = null;
    SegmentMode mode = transitionMode;
    transitionMode = null;
    while (element != bodyElement) {
      Node sibling = element.getPreviousSibling();
      int foundElements = 0;
      // Up to 1024 element siblings are cleared and kept, but only one before a fast-table row.
      int remainingElements = mode != SegmentMode.FAST_TABLE ? 1024 : 1;
      boolean isTable = "table".equals(element.getParentNode().getNodeName());
      while (sibling != null && foundElements < remainingElements) {
        boolean kept = isKeptTableNode(isTable, sibling);
        if (sibling.getNodeType() == Node.ELEMENT_NODE) {
          if (!kept) {
            clearNode(sibling, true, copy);
          }
          ++foundElements;
          sibling = sibling.getPreviousSibling();
        } else {
          if (!kept) {
            // clear whitespace text and comments immediately
            Node n = sibling;
            sibling = sibling.getPreviousSibling();
            n.getParentNode().removeChild(n);
          }
        }
      }
      foundElements = 0;
      while (sibling != null) {
        if (!isKeptTableNode(isTable, sibling)) {
          // remove all further preceding nodes except table structure
          if (sibling.getNodeType() == Node.ELEMENT_NODE) {
            ++foundElements;
          }
          Node n = sibling;
          sibling = sibling.getPreviousSibling();
          n.getParentNode().removeChild(n);
        } else {
          sibling = sibling.getPreviousSibling();
        }
      }
      // When an odd number of element siblings was removed, clearNode also runs on the parent's
      // leading children, skipping kept table nodes, until one of them ends up empty.
      if (foundElements % 2 == 1) {
        Node node = element.getParentNode().getFirstChild();
        while (isKeptTableNode(isTable, node) || !clearNode(node, false, copy)) {
          node = node.getNextSibling();
        }
      }
      Node parent = element.getParentNode();
      if (parent instanceof Element) {
        element = (Element)parent;
      } else {
        // Reaching a parent that is not an element means the walk passed the document element
        // without meeting body.
        throw new InternalException("While clearing the previous segment, the terminating element was not found. The resulting DOM is invalid. Segmentation aborted.");
      }
    }
  }

  /**
   * Empties node depth-first. An element in keep is left whole and taken out of keep. An empty
   * node is removed, except an outer element, which stays marked 'remove'; an element that still
   * has content is marked 'remove-keep-content'. Returns whether the node ended up empty.
   */
  private static final boolean clearNode(Node node, boolean outer, Set<Element> keep) {
    if (keep != null && node.getNodeType() == Node.ELEMENT_NODE && keep.contains(node)) {
      keep.remove(node);
      return false;
    }
    Node child = node.getFirstChild();
    while (child != null) {
      Node next = child.getNextSibling();
      clearNode(child, false, keep);
      child = next;
    }
    boolean empty = node.getFirstChild() == null;
    if (empty) {
      if (outer && node.getNodeType() == Node.ELEMENT_NODE) {
        ((Element)node).setAttribute("data-ro-segmentation-clear", "remove");
      } else {
        node.getParentNode().removeChild(node);
      }
    } else if (node.getNodeType() == Node.ELEMENT_NODE) {
      ((Element)node).setAttribute("data-ro-segmentation-clear", "remove-keep-content");
    }
    return empty;
  }

  /**
   * Under a table, header, footer and column nodes are never cleared, so later segments still have
   * them.
   */
  private boolean isKeptTableNode(boolean isTable, Node node) {
    if (!isTable) {
      return false;
    }
    switch (node.getNodeName()) {
      case "thead":
      case "tfoot":
      case "col":
      case "colgroup":
        return true;
    }
    return false;
  }

  /**
   * Keeps only the first failure and returns the wrapped exception so callers can also pass it to
   * setTerminatingException.
   */
  private PDFreactorException wrapException(Throwable e) {
    PDFreactorException ex = e instanceof PDFreactorException ? (PDFreactorException)e : new InternalException(e);
    if (pendingException == null && e != null) {
      pendingException = ex;
    }
    return ex;
  }

  /**
   * Copies a layout failure into pendingException without interrupting the current step.
   */
  private void checkRenderError(ViewRoot vr) {
    DallaTorException rex = vr.getTerminatingException();
    if (rex != null) {
      wrapException(rex);
    }
  }

  private void throwPending() throws PDFreactorException {
    if (pendingException != null) {
      throw pendingException;
    }
  }

  /**
   * Passes control between the parser thread (core false) and the core thread (core true). The
   * caller clears the flag the other side waits on and notifies it. With wait, it then raises its
   * own flag and sleeps until the other side clears it; lock.wait releases the monitor meanwhile.
   * On the core side, a recorded error is thrown as a RuntimeException so the conversion stops.
   */
  private void handshake(boolean wait, boolean core) {
    synchronized (lock) {
      try {
        if (core) {
          coreReady = false;
        } else {
          segmentReady = false;
        }
        lock.notifyAll();
        if (wait) {
          if (core) {
            segmentReady = true;
          } else {
            coreReady = true;
          }
          while (core ? segmentReady : coreReady) {
            lock.wait();
          }
        }
      } catch (Exception e) {
        wrapException(e);
      }
      if (core && pendingException != null) {
        throw new RuntimeException(pendingException);
      }
    }
  }

  /**
   * Runs on the parser thread. The first call starts the core thread and, if input is still
   * coming, registers this object as render state; every call then blocks until the core hands
   * back.
   */
  private void startCore() {
    synchronized (lock) {
      if (atStart) {
        if (!documentComplete) {
          context.setRenderState(this);
        }
        new Thread(new SegmenterTask(), "PdfSegmenterCore").start();
      }
      handshake(true, false);
    }
  }

  /**
   * Prepares settings for the core conversion: JavaScript settings and the output path are
   * cleared, and a sheet hides elements marked 'remove' and moves 'remove-keep-content' elements
   * out of the flow, far beyond the page.
   */
  private static final void applyCleanupStyles(ConversionSettings config) {
    config.setJsSettings((JsSettings)null);
    config.setOutputPath((String)null);
    config.addInputSource(new com.dallator.w3c.css.sac.InputSource(new StringReader(" [data-ro-segmentation-clear='remove'] {\n"
      + "    display: none !important;\n"
      + "    -ro-priority: 9999;\n"
      + "}\n [data-ro-segmentation-clear='remove-keep-content'] {\n"
      + "    position: absolute !important;\n"
      + "    top: 1000vmax !important;\n"
      + "    left: 1000vmax !important;\n"
      + "    -ro-priority: 9999;\n}\n")));
  }

  private static enum SegmentMode {
    NORMAL,
    FAST_TABLE,
  }

  /**
   * Body of the core thread: converts the parser's document as serialized when the thread starts,
   * and hands control back to the parser without waiting when the conversion ends or fails.
   */
  private final class SegmenterTask implements Runnable {
    @Override
    public void run() {
      synchronized (lock) {
        try {
          InputSource source = new InputSource(systemId);
          // This runs once the parser thread releases lock in handshake, so the serialized DOM is
          // not being changed at that moment.
          source.setCharacterStream(new StringReader(NodeUtils.serializeNode(bodyElement.getOwnerDocument(), false, true)));
          applyCleanupStyles(config);
          context.convert(source, config, callback);
        } catch (Throwable t) {
          wrapException(t);
        } finally {
          try {
            handshake(false, true);
          } catch (Exception e) {
          }
        }
      }
    }
  }

  /**
   * Resolves target-counter, target-counters and target-text across segments. References are kept
   * per target name as CSS text; after each segment, resolveTargets evaluates targets present in
   * that layout and stores their values, which later layouts receive from resolve. changedTargets
   * records references added since the last takeChanged, which decides whether a segment is queued
   * again.
   */
  private final class CrossReferenceTracker implements ContentGenerator.Resolver {
    /**
     * Target name mapped to the CSS texts of references still without a value.
     */
    private final HashMap<String, HashSet<String>> pendingTargets = new HashMap<>();
    private final HashMap<String, HashSet<String>> changedTargets = new HashMap<>();
    /**
     * Target name, then reference CSS text, mapped to the computed value.
     */
    private final HashMap<String, HashMap<String, String>> resolvedValues = new HashMap<>();
    /**
     * Prefix and suffix pairs for target-counter functions whose target is not a plain string,
     * expanded for each link in resolveTargets.
     */
    private final HashSet<String[]> targetCandidates = new HashSet<>();
    private final HashSet<String[]> targetTextCandidates = new HashSet<>();

    /**
     * Adds the reference to the set for target, creating the set on first use.
     */
    private void addEntry(String target, String element, boolean changed) {
      HashMap<String, HashSet<String>> map = changed ? changedTargets : pendingTargets;
      HashSet<String> set = map.get(target);
      if (set != null) {
        set.add(element);
      } else {
        set = new HashSet<>();
        set.add(element);
        map.put(target, set);
      }
    }

    /**
     * Removes the reference and drops the target's set once it is empty.
     */
    private void removeEntry(String target, String element, boolean changed) {
      HashMap<String, HashSet<String>> map = changed ? changedTargets : pendingTargets;
      HashSet<String> set = map.get(target);
      if (set != null) {
        set.remove(element);
        if (set.isEmpty()) {
          map.remove(target);
        }
      }
    }

    /**
     * Reports whether any reference was added since the previous call and starts a new tally.
     */
    public boolean takeChanged() {
      boolean result = !changedTargets.isEmpty();
      changedTargets.clear();
      return result;
    }

    /**
     * Hands out values resolved in earlier segments and keeps track of which references are still
     * open.
     */
    @Override
    public String resolve(String bookmarkName, CssValueExt value, boolean mayAsync) {
      String element = value.getCssText();

      // With mayAsync, the reference is taken off both the pending and the changed sets.
      if (mayAsync) {
        removeEntry(bookmarkName, element, false);
        removeEntry(bookmarkName, element, true);
      } else {
        // Returns a value resolved in an earlier segment. Otherwise the reference is registered as
        // pending and changed, and null is returned.
        // Stored values are never null, so one lookup tells whether the element was resolved.
        HashMap<String, String> map = resolvedValues.get(bookmarkName);
        String resolved = map != null ? map.get(element) : null;
        if (resolved != null) {
          return resolved;
        }
        addEntry(bookmarkName, element, false);
        addEntry(bookmarkName, element, true);
      }
      return null;
    }

    /**
     * Scans the content declaration of each rule for target functions; a rule whose first child is
     * not a style declaration fails the cast, which is logged and skipped.
     */
    public void collectTargets(CSSRuleList list) {
      for (int i = 0; i < list.getLength(); ++i) {
        try {
          collectTargetValue(((CSSStyleDeclarationImpl)((AbstractCSSNode)list.item(i)).getFirstChild()).getPropertyCSSValueSimple(CssProperty.CONTENT));
        } catch (Exception e) {
          context.log.throwable(e, "[Segmentation] Failed to get potential targets.");
        }
      }
    }

    /**
     * Walks value lists recursively, so a target function anywhere in a content list is found.
     */
    private void collectTargetValue(CSSValueImpl value) {
      if (value == null) {
        return;
      }
      if (value.isValueList()) {
        for (int i = 0; i < value.getLength(); ++i) {
          try {
            collectTargetValue((CSSValueImpl)value.item(i));
          } catch (Exception e) {
            context.log.throwable(e, "[Segmentation] Failed to add potential target.");
          }
        }
        return;
      }
      if (value.getFunctionType() == null) {
        return;
      }
      switch (value.getFunctionType()) {
        case TARGET_COUNTERS:
        case TARGET_COUNTER:
        case TARGET_TEXT:
          String target = value.getParameterString(0);
          // A literal target is registered under its fragment: "chapters.html#intro" becomes
          // "intro", and without '#' the whole string is used.
          if (target != null) {
            int index = target.lastIndexOf("#");
            resolve(target.substring(index + 1), value, false);
            return;
          }
          // For a target that is not a plain string, a template is stored: the function name plus
          // the opening of a url() fragment as prefix, and the closing quote with the remaining
          // parameters as suffix.
          StringBuilder appendix = new StringBuilder();
          appendix.append("\")");
          for (int i = 1; i < value.getFunctionParams().getLength(); ++i) {
            appendix.append(", ");
            appendix.append(value.getFunctionParams().item(i));
          }
          appendix.append(")");
          (value.isFunction(CssFunction.TARGET_TEXT) ? targetTextCandidates : targetCandidates).add(new String[] { value.getFunctionType() + "(url(\"#", appendix.toString()});
          return;
      }
    }

    /**
     * Expands the stored templates for each link in the layout, according to its
     * -ro-target-candidate value (all, counter or text), into pending references. Then each
     * pending target found in this layout has its reference texts parsed and evaluated against the
     * target box. Computed values move to resolvedValues and leave the pending set; the rest stay
     * for later layouts.
     */
    public void resolveTargets(ViewRoot vr) {
      if (!targetCandidates.isEmpty() || !targetTextCandidates.isEmpty()) {
        HrefGroup hrefGroup = vr.getHrefGroup();
        for (String candidate : hrefGroup.allHrefs()) {
          boolean addSelf = false;
          boolean addText = false;
          switch (hrefGroup.firstBoxFor(candidate).getCssValue(CssProperty.RO_TARGET_CANDIDATE).getIdentValue(CssKeyword.NONE)) {
            case ALL:
              addSelf = true;
              addText = true;
              break;
            case COUNTER:
              addSelf = true;
              break;
            case TEXT:
              addText = true;
              break;
          }
          if (addSelf) {
            for (String[] value : targetCandidates) {
              // Quotes in the link are escaped so the built text stays a valid CSS string.
              addEntry(candidate, value[0] + candidate.replace("\"", "\\\"") + value[1], false);
            }
          }
          if (addText) {
            for (String[] value : targetTextCandidates) {
              addEntry(candidate, value[0] + candidate.replace("\"", "\\\"") + value[1], false);
            }
          }
        }
      }

      // Copies are iterated because removeEntry changes the maps inside the loop.
      Set<String> copy = new HashSet<>(pendingTargets.keySet());
      Iterator<String> targets = copy.iterator();
      while (targets.hasNext()) {
        String target = targets.next();
        LayoutBox box = ReferenceUtil.lookupNode(vr, target);
        if (box != null) {
          Set<String> elements = new HashSet<>(pendingTargets.get(target));
          Iterator<String> elementIterator = elements.iterator();
          while (elementIterator.hasNext()) {
            String element = elementIterator.next();
            try {
              final CSSValueImpl cssValue = (CSSValueImpl)vr.getModel().getParser().parsePropertyValue(new com.dallator.w3c.css.sac.InputSource(new StringReader(element)));
              if (cssValue == null) {
                continue;
              }
              CssFunction functionType = cssValue.getFunctionType();
              if (functionType == null) {
                continue;
              }
              String value = null;
              switch (functionType) {
                case TARGET_TEXT:
                  CSSValueImpl list = cssValue.getFunctionParams();
                  // Parameter lists include the commas: for target-text(url, before), the keyword
                  // sits at index 2 after the comma at index 1; otherwise null is passed.
                  value = TextHelper.getPseudoContent(box, list.getItemCount() > 2 && list.getItemAt(1).getOperator() == CssValueExt.OperatorType.COMMA ? list.getItemAt(2).getIdentValue() : null);
                  break;
                case TARGET_COUNTERS:
                case TARGET_COUNTER:
                  CSSValueImpl params = cssValue.getFunctionParams();
                  int count = params.getItemCount();
                  boolean multiple = functionType == CssFunction.TARGET_COUNTERS;
                  CSSValueImpl styleValue = null;
                  // Indices count commas too: target-counter(url, name, style) has the style at 4,
                  // and target-counters(url, name, string, style) has the string at 4 and the
                  // style at 6. A missing or non-text style falls back to decimal.
                  if (multiple) {
                    if (count > 6) {
                      styleValue = params.getItemAt(6);
                    }
                  } else if (count > 4) {
                    styleValue = params.getItemAt(4);
                  }
                  String style = styleValue != null && styleValue.isStringOrIdent() ? styleValue.getStringValue() : CssKeyword.DECIMAL.toString();
                  boolean err = false;
                  CSSValueImpl nameValue = count > 2 ? params.getItemAt(2) : null;
                  // A name that is not an identifier, or a separator that is not a string, leaves
                  // value null, so the reference stays pending.
                  if (nameValue == null || !nameValue.isIdent()) {
                    err = true;
                  }
                  CSSValueImpl stringValue = null;
                  if (multiple) {
                    stringValue = count > 4 ? params.getItemAt(4) : null;
                    if (stringValue == null || !stringValue.isString()) {
                      err = true;
                    }
                  }
                  if (!err) {
                    StringBuilder out = new StringBuilder();
                    if (!multiple) {
                      int nCounter = vr.getPageCounterManager().getCounterOrRoot(box, nameValue.getStringValue());
                      vr.getPageCounterManager().appendCounterStyle(out, nCounter, vr.getSettings().parseValue(style, null), box.isDirectionLtr());
                    } else {
                      vr.getPageCounterManager().appendCounterText(out, box, nameValue.getStringValue(), stringValue.getStringValue(), vr.getSettings().parseValue(style, null));
                    }
                    value = out.toString();
                  }
                  break;
              }
              if (value == null) {
                continue;
              }
              HashMap<String, String> map = resolvedValues.get(target);
              if (map != null) {
                map.put(element, value);
              } else {
                map = new HashMap<>();
                map.put(element, value);
                resolvedValues.put(target, map);
              }
              removeEntry(target, element, false);
            } catch (Exception e) {
              vr.setTerminatingException(wrapException(e));
            }
          }
        }
      }
    }
  }

  /**
   * Snapshot of one segment for a later layout: the page list is copied, the sheets are stored as
   * CSS text and the body is deep-cloned, so changes to the live layout do not reach it.
   */
  private static final class DelayedSegment {
    /**
     * Segment number, shown in the replay log message.
     */
    public final int number;
    /**
     * Page offset the segment had; it also positions the segment's pages in the final order.
     */
    public final int pageOffset;
    public final int[] pages;
    public final String pageStyles;
    public final String marginStyles;
    public final Node body;

    public DelayedSegment(int number, int pageOffset, int[] pages, CSSStyleSheetImpl pageStyles, CSSStyleSheetImpl marginStyles, Node body) {
      this.number = number;
      this.pageOffset = pageOffset;
      this.pages = pages.clone();
      this.pageStyles = TextUtils.toStringOrNull(pageStyles);
      this.marginStyles = TextUtils.toStringOrNull(marginStyles);
      this.body = body.cloneNode(true);
    }
  }

  /**
   * Reader that decouples the parser from the source. A background thread reads the source into
   * buffers of about a million chars and queues each as an immutable chunk, up to 108 ahead. Each
   * read call returns text from one chunk only. An error on the thread replaces the queued chunks
   * with one error chunk, which read rethrows as an IOException.
   */
  private static final class ChunkedReader extends Reader {
    private static final int QUEUE_CAPACITY = 108;
    private static final int CHUNK_SIZE = 1024 * 1024;
    private final LinkedBlockingDeque<Chunk> chunks = new LinkedBlockingDeque<>(QUEUE_CAPACITY);
    private final Thread readerThread;
    private Chunk currentChunk = null;
    /**
     * Starting at CHUNK_SIZE makes the first read call take a chunk from the queue.
     */
    private int chunkOffset = CHUNK_SIZE;

    public ChunkedReader(Reader reader) {
      // The thread synchronizes on o, which the constructor holds until after start, so the
      // thread's body begins only once construction of the reader is finished.
      final Object o = new Object();
      synchronized (o) {
        this.readerThread = new Thread(() -> {
          synchronized (o) {
            try (Reader r = reader) {
              char[] buffer = new char[CHUNK_SIZE];
              int offset = 0;
              // A chunk is queued once at least 1048576 - 1024 = 1047552 chars are buffered; the
              // buffer is reused, since Chunk copies the text.
              int init = CHUNK_SIZE - (int)Math.sqrt(CHUNK_SIZE);
              while (true) {
                if (offset >= init) {
                  if (buffer != null && offset > 0) {
                    chunks.put(new Chunk(buffer, offset, false, null));
                  }
                  offset = 0;
                }
                // Each read fills the buffer toward its end, and fewer chars than requested are
                // simply added to offset.
                int read = r.read(buffer, offset, CHUNK_SIZE - offset);
                if (read < 0) {
                  break;
                }
                offset += read;
              }
              r.close();
              // The final chunk carries the remaining chars, possibly none.
              chunks.put(new Chunk(buffer, offset, true, null));
            } catch (Exception e) {
              try {
                // Queued text is dropped so the error is the next chunk the reader sees.
                chunks.clear();
                chunks.put(new Chunk(null, 0, true, e));
              } catch (InterruptedException ex) {
              }
            }
          }
        });
        readerThread.start();
      }
    }

    /**
     * An interrupt makes a blocked put throw, and the thread's catch turns that into an error
     * chunk.
     */
    public void stopReader() {
      readerThread.interrupt();
    }

    /**
     * Returns up to len chars from the current chunk, taking the next chunk once the current one
     * is used up; returns -1 after the last chunk is consumed or when that chunk is empty.
     */
    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
      // rethrow an error reported by the reader thread
      if (currentChunk != null && currentChunk.error != null) {
        throw currentChunk.error instanceof IOException ? (IOException)currentChunk.error : new IOException(currentChunk.error);
      }
      try {
        if (currentChunk != null && currentChunk.last && chunkOffset >= currentChunk.text.length()) {
          return -1;
        }
        if (chunkOffset >= CHUNK_SIZE || chunkOffset >= currentChunk.text.length()) {
          // Blocks for up to a day while the reader thread fills the queue.
          currentChunk = chunks.poll(1, TimeUnit.DAYS);
          chunkOffset = 0;
        }
        if (currentChunk.error != null) {
          throw currentChunk.error instanceof IOException ? (IOException)currentChunk.error : new IOException(currentChunk.error);
        }
        if (currentChunk.last && currentChunk.text.length() == 0) {
          return -1;
        }
        int chunkLength = Math.min(len, currentChunk.text.length() - chunkOffset);
        currentChunk.text.getChars(chunkOffset, chunkOffset + chunkLength, cbuf, off);
        chunkOffset += chunkLength;
        return chunkLength;
      } catch (IOException e) {
        throw e;
      } catch (Exception e) {
        throw new IOException(e);
      }
    }

    @Override
    public void close() throws IOException {
      // the underlying reader is closed by the reader thread
    }

    private static final class Chunk {
      public final String text;
      public final boolean last;
      public final Exception error;

      /**
       * An error chunk carries empty text, so length checks on it do not fail.
       */
      public Chunk(char[] buffer, int length, boolean last, Exception error) {
        this.text = buffer != null ? new String(buffer, 0, length) : "";
        this.last = last;
        this.error = error;
      }
    }
  }
}
