/*
 * Renders a nested XHTML document inside a replaced box. The box's content or -ro-source value
 * becomes an XMLSource, holding either inline markup or a URL resolved against the node's base URI
 * and the referencing style sheet. That source is parsed and given its own StyleResolver, built
 * from the parent's sheets and optional passdown styles, and is then laid out and painted in a
 * separate inner ViewRoot. layout drives the order: it reuses a shared view root or styled
 * document when one exists, otherwise it runs initStyledDoc, then initViewRoot, syncs resolution
 * and transform from the parent, and initializes the inner root, while later passes only re-run
 * layoutRoot. Any failure switches to a 16 by 16 fallback painted by the superclass. An
 * InnerXhtmlSharedResources object on each parent ViewRoot caches view roots and styled documents
 * by content text and size, and tracks which elements use them, so releaseInternal frees them only
 * once no registered element still uses them.
 */
package com.dallator.xml.replacedElements;

import com.dallator.css.CssProperty;
import com.dallator.css.data.CssData;
import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.dom.CSSStyleSheetListImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.security.SecureObjectFactory;
import com.dallator.security.SecurityContext;
import com.dallator.util.ListenerList;
import com.dallator.util.LogLevel;
import com.dallator.util.ResourceType;
import com.dallator.util.StringUtils;
import com.dallator.util.css.CssValueUtil;
import com.dallator.util.text.XMLSource;
import com.dallator.util.text.charset.DocumentDecoder2;
import com.dallator.w3c.dom.css.CSSStyleDeclaration;
import com.dallator.w3c.dom.css.CSSValue;
import com.dallator.w3c.dom.stylesheets.StyleSheet;
import com.dallator.xml.core.model.style.StyleResolver;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.ui.xhtml.FormController;
import com.dallator.xml.core.util.BoxRect;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.paint.PaintGroupPainter;
import com.dallator.xml.html.DocumentLoader2;
import com.dallator.xml.html.HtmlDocumentUtil;
import com.dallator.xml.html.ParseResult;

import java.awt.Graphics2D;
import java.io.IOException;
import java.net.URLStreamHandler;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import javax.xml.transform.TransformerException;

import org.xml.sax.SAXException;

/**
 * A superclass for wrapping an XML document with an inner ViewRoot
 * and a given CSSStyledDocument. The inner document's style can be influenced
 * by the parent document, or "passdown" styles.
 */
public class InnerXHTMLReplacedElement extends AbstractReplacedElement {

  /**
   * May be shared with other elements through InnerXhtmlSharedResources; releaseInternal resets it
   * only when this element was its last registered user.
   */
  protected StyleResolver styledDoc;
  /**
   * Either created by initViewRoot or adopted from the share cache in layout; freed in
   * releaseInternal under the same last-user rule as styledDoc.
   */
  protected ViewRoot innerViewRoot;
  private boolean viewRootNeedsSync;
  /**
   * Once set, layout returns at once and paintContent defers to the superclass; no shown code
   * clears it.
   */
  protected boolean fallbackActive;
  /**
   * Intrinsic size in CSS pixels, set at the end of a successful layout, or 16 by 16 by
   * applyFallback.
   */
  float intrinsicWidth;
  float intrinsicHeight;
  /**
   * When true, initStyledDoc adds a zero margin/padding sheet for body and html; when false, the
   * bookmark heading sheet may be added instead.
   */
  protected boolean useDefaultStyles = true;


  /**
   * Returns true if there are NO PASSDOWN STYLES
   */
  protected boolean hasNoPassdownStyles() {
    CSSValueImpl viewValue;
    BlockBox currentBox = getBoxView();

    // advance to the first non-generated parent box
    do {
      // The value is read before stepping to the parent, so the loop condition tests the kind of
      // the parent box, and the loop keeps climbing only through paged generated, anonymous or
      // page boxes while no decisive value has been found.
      viewValue = currentBox.getComputedStyle().getPropertyCSSValueSimple(CssProperty.RO_PASSDOWN_STYLES);
      currentBox = currentBox.getParent();
    } while ((viewValue == null || viewValue.isNumericalStringValue((short) 2))
        && (currentBox.isPagedGeneratedContent() || currentBox.isAnonymous() || currentBox.isPageBox()));

    // True when no value was found, when the value matches code 2, or when it has a string value
    // that does not match code 1.
    return ((viewValue == null)
        || viewValue.isNumericalStringValue((short) 2)
        || ((viewValue.getStringValue() != null) && (!viewValue.isNumericalStringValue((short) 1))));
  }

  /**
   * Returns null when CssValueUtil.isNotNumber rejects the value or when a URL cannot be resolved
   * or loaded; inline markup never fails here.
   */
  protected XMLSource createXMLSource(CSSValueImpl url, boolean override) {
    if (!CssValueUtil.isNotNumber(url))
      return null;

    CSSValueImpl prim = url;
    String xhtml = null;
    String urlString = null;
    short type = url.getPrimitiveType();
    // For a function value its parameters are used instead, while prim keeps the original value so
    // its style sheet can supply the base URL below.
    if (url.isFunction()) {
      url = url.getFunctionParams();
      type = url.getPrimitiveType();
    }

    // inline markup or a URL, depending on the value type; quotes around the
    // first parameter of a value list are stripped
    switch (type) {
      // Types 19 and 21 are taken as inline markup and type 20 as a URL string.
      case 19:
      case 21:
        xhtml = url.getStringValue();
        break;

      case 20:
        urlString = url.getStringValue();
        break;

      // One leading and one trailing quote are removed, each only while the text is longer than
      // one character: "'<p/>'" becomes "<p/>", but a two-character quoted empty string such as
      // "''" shrinks to "'" and keeps its second quote.
      case 32767: {
        xhtml = url.getParameterString(0);
        if (xhtml != null) {
          if (xhtml.length() > 1) {
            switch (xhtml.charAt(0)) {
              case '\'':
              case '\"':
                xhtml = xhtml.substring(1);
            }
          }
          if (xhtml.length() > 1) {
            switch (xhtml.charAt(xhtml.length() - 1)) {
              case '\'':
              case '\"':
                xhtml = xhtml.substring(0, xhtml.length() - 1);
            }
          }
        }
        break;
      }
      // Any other type passes its whole CSS text through as markup.
      default:
        xhtml = url.getCssText();
    }

    // With override, text read as markup is loaded as a URL instead; InnerXHTMLURLReplacedElement
    // always passes true.
    if (override && (urlString == null))
      urlString = xhtml;

    if (urlString != null) {

      URLStreamHandler stream = getBoxView().getViewRoot().getURLStreamHandler();

      String baseURL = null; // return URL is either (1) relative to
                             // contect element being styled or
      String docURI = getBoxView().getNodeOrAnonymousNode().getBaseURI();
      if (!StringUtils.isEmpty(docURI)) {
        try {
          // Makes the node's base URI absolute; a failure leaves baseURL null.
          baseURL = SecurityContext.untrusted().withResourceType(getResourceType()).newURL(baseURL, docURI, stream).toExternalForm();
        } catch (Exception e) {
          // not valid
        }
      }

      StyleSheet contextStyle = null; // or (2) relative to style
                                      // set where referenced either
      contextStyle = prim.getStyleSheet();
      // When the referencing style sheet has a usable href, it is resolved against the node base
      // and replaces it.
      if (contextStyle != null) {
        String href = contextStyle.getHref();
        if (!StringUtils.isEmpty(href)) {
          try {
            baseURL = SecurityContext.untrusted().newURL(baseURL, href, stream).toExternalForm();
          } catch (Exception e) {
            // not valid
          }
        }
      }

      try {
        XMLSource source = new XMLSource();
        // The document is loaded eagerly, so an unreachable URL is logged here and null is
        // returned rather than failing later in the parser.
        source.setSystemId(SecurityContext.untrusted().newURL(baseURL, urlString, stream).toExternalForm());
        DocumentDecoder2.loadDocument(source, ResourceType.RUNNING_DOCUMENT, stream, true);
        return source;
      } catch (Exception e) {
        getViewRoot().getLog().resourceWarning(ResourceType.RUNNING_DOCUMENT, "'XHTML()' document %%url%% could not be loaded", urlString,
            e);
      }
      return null;

    } else {
      // Inline markup carries no base URI; initStyledDoc later borrows the parent document's.
      XMLSource source = new XMLSource();
      source.setDocument(xhtml);
      return source;
    }
  }

  /**
   * Used both for URL creation and for the wording of the nesting-depth warning, which checks for
   * ResourceType.IFRAME.
   */
  protected ResourceType getResourceType() {
    return ResourceType.RUNNING_DOCUMENT;
  }

  /**
   * Setup is done lazily by layout, not here.
   */
  @Override
  public void init() {
  }

  /**
   * Prepares a styled document for creation.
   */
  public void initStyledDoc(CSSValueImpl content) {
    try {
      ParseResult result = loadXhtmlDocument(content);
      // On failure styledDoc is left unassigned, so when called from layout a null styledDoc there
      // leads to an error share being recorded.
      if (result == null || result.getDocument() == null) {
        applyFallback();
        return;
      }

      ViewRoot parentVR = getBoxView().getViewRoot();

      String baseURI = result.getDocument().getBaseURI();
      // Without a base URI of its own, relative references in the inner document resolve against
      // the parent document.
      if (StringUtils.isEmpty(baseURI)) {
        String parentBaseURI = parentVR.getNode().getBaseURI();
        if (!StringUtils.isEmpty(parentBaseURI)) {
          result.getDocument().setOverrideBaseURI(parentBaseURI);
        }
      }

      // gather and create styled-doc
      styledDoc = new StyleResolver();
      // Inner messages are routed to the parent's logger with an "Inner XHTML: " prefix.
      styledDoc.getErrorLog().setLoggerPrefixed(parentVR.getLog().getLogger(), "Inner XHTML: ", LogLevel.from(Level.FINEST), LogLevel.from(Level.WARNING));
      StyleResolver parentDoc = parentVR.getCSSStyledDocument();

      // set passdown stylesheet if required
      if (hasPassdownStyleSheet()) {
        CSSStyleSheetImpl passdownStyles = new CSSStyleSheetImpl();
        passdownStyles.setCssText(buildInheritedStyleText(result));
        styledDoc.addUserSheet(passdownStyles);
      }

      // Application properties are copied, while the media list and language are taken from the
      // parent.
      styledDoc.setApplicationProperties(parentDoc.copyApplicationProperties());
      styledDoc.setMediaList(parentDoc.getMediaList());
      styledDoc.setLanguage(parentDoc.getLanguage());

      // The transitional sheet comes from the shared resources and can be null if it failed to
      // load.
      HtmlDocumentUtil.configureDocument(styledDoc, result, InnerXhtmlSharedResources.forViewRoot(parentVR).getXhtmlTransitionalStyleSheet());

      // add/replace "no passdown" styles
      if (hasNoPassdownStyles()) {
        // Parent agent sheets are appended after the inner agent sheets; parent user, important
        // and document sheets are inserted at index 0, ahead of the inner ones.
        CSSStyleSheetListImpl sheets = styledDoc.getAgentSheetList();
        sheets.insert(parentDoc.getAgentSheetList(), sheets.getLength());
        styledDoc.getUserSheetList().insert(parentDoc.getUserSheetList(), 0);
        styledDoc.getImportantSheetList().insert(parentDoc.getImportantSheetList(), 0);
        // DocumentSheets must always be first!
        styledDoc.getDocumentSheets().insert(parentDoc.getDocumentSheets(), 0);
      }

      // add general body styles, if needed
      CSSStyleSheetImpl bodyStyleSheet = new CSSStyleSheetImpl();
      // The bookmark heading sheet is only used when default styles are off and bookmarks are
      // enabled.
      if (useDefaultStyles) {
        bodyStyleSheet.setMedia("screen, print");
        bodyStyleSheet.setCssText("body, html { padding: 0px 0px 0px 0px; margin: 0px 0px 0px 0px }");
        styledDoc.addUserSheet(bodyStyleSheet);
      } else if (isBookmarksEnabled()) {
        bodyStyleSheet.setMedia("screen, print");
        bodyStyleSheet.setCssText("h1 { bookmark-level: 1; -ro-priority: -1 }\n"
            + "h2 { bookmark-level: 2; -ro-priority: -1 }\n" + "h3 { bookmark-level: 3; -ro-priority: -1 }\n"
            + "h4 { bookmark-level: 4; -ro-priority: -1 }\n" + "h5 { bookmark-level: 5; -ro-priority: -1 }\n"
            + "h6 { bookmark-level: 6; -ro-priority: -1 }");
        styledDoc.addUserSheet(bodyStyleSheet);
      }

    } catch (Exception e) {
      // Any exception, including a null parent style resolver, ends in the fallback.
      applyFallback();
      getViewRoot().getLog().throwable(e, "Unable to init InnerXHTML replaced element");
    }
  }

  // =========================================================================

  /**
   * Prepares an inner view root for creation.
   */
  public void initViewRoot() {
    // Assigns a fresh innerViewRoot, replacing any view root adopted from the share cache.
    try {
      // create the inner view root, sharing the parent's properties
      innerViewRoot = new ViewRoot(this) {
        @Override
        public boolean isPagedMedia() {
          return false;
        }
      };

      ViewRoot parentViewRoot = getBoxView().getViewRoot();
      innerViewRoot.shareViewRootProperties(parentViewRoot, true);

      // Parent paint hooks with mode ALL are always copied, BOOKMARKS_ENABLED hooks only when
      // isBookmarksEnabled, and other modes are skipped.
      ListenerList painters = parentViewRoot.getTreePainter().getPaintHooks();
      if (!((painters == null) || painters.isEmpty())) {
        int n = painters.size();
        for (int i = 0; i < n; i++) {
          PaintGroupPainter painter = (PaintGroupPainter) painters.get(i);
          switch (painter.getBookmarkMode()) {
            case ALL:
              // cloned bookmarks
              innerViewRoot.getTreePainter().addPaintHook(painter);
              break;
            case BOOKMARKS_ENABLED:
              if (isBookmarksEnabled()) {
                // cloned bookmarks
                innerViewRoot.getTreePainter().addPaintHook(painter);
              }
              break;
            default:
          }
        }
      }

      // Each inner root gets its own FormController, and images load synchronously within it.
      innerViewRoot.setProperty("com.dallator.xml.xhtml.xhtmlModule", new FormController(false));
      innerViewRoot.setSynchronousImageLoading(true);
    } catch (Exception e) {
      applyFallback();
      getViewRoot().getLog().throwable(e, "Unable to init InnerXHTML replaced element");
    }
  }

  /**
   * Gives a 16 by 16 placeholder size; hasIntrinsicWidth and hasIntrinsicHeight still report false
   * unless the inner root is initialized.
   */
  protected void applyFallback() {
    intrinsicWidth = 16;
    intrinsicHeight = 16;
    fallbackActive = true;
  }

  /**
   * Loads a document either locally stored in the <code>content</code> property
   * or from an url specified in <code>content</code>.
   */
  protected ParseResult loadXhtmlDocument(CSSValueImpl content) throws IOException, SAXException, TransformerException {

    // Any exception while building the source or parsing is logged as a resource warning and
    // turned into a null result.
    ViewRoot parentViewRoot = getBoxView().getViewRoot();

    try {

      XMLSource source = createXMLSource(content, false);

      if (source == null)
        return null;

      DocumentLoader2 loader = new DocumentLoader2();
      loader.getLog().setLoggerPrefixed(parentViewRoot.getLog().getLogger(), "Inner XHTML: ", LogLevel.from(Level.FINEST), LogLevel.from(Level.WARNING));
      loader.setUrlStreamHandler(parentViewRoot.getURLStreamHandler());
      loader.setPrimaryMode(3);
      return loader.loadDocument(source);
    } catch (Exception e) {
      getViewRoot().getLog().resourceWarning(ResourceType.RUNNING_DOCUMENT, "'XHTML()' document %%url%% could not be loaded",
          content + "", e);
    }
    return null;
  }

  /**
   * Gets the content value for this element: the box's content, else the
   * view's -ro-source, else the view's content.
   */
  private CSSValueImpl getContentValue() {
    // When the box has no content, -ro-source is tried; if the value so far fails
    // CssValueUtil.isNotNumber, the CONTENT property is used, and createXMLSource applies the same
    // check.
    CSSValueImpl content = getBoxView().getCSSContent();
    if (content == null) {
      ReplacedElementBox view = getReplacedElementView();
      content = (CSSValueImpl) view.getComputedStyle().getPropertyCSSValue(CssProperty.RO_SOURCE);
    }
    if (!CssValueUtil.isNotNumber(content)) {
      ReplacedElementBox view = getReplacedElementView();
      content = (CSSValueImpl) view.getComputedStyle().getPropertyCSSValue(CssProperty.CONTENT);
    }
    return content;
  }

  // ==== LAYOUT ==========================================================

  @Override
  public void layout(float cbWidth, float cbHeight) {
    // A failed element never retries layout until something resets fallbackActive.
    if (fallbackActive)
      return;

    try {

      ViewRoot parentViewRoot = getBoxView().getViewRoot();

      // The width is converted to CSS pixels and back to core pixels, then falls back to the
      // containing block width and finally to 300 CSS pixels in core units.
      cbWidth = parentViewRoot.getCorePixel(parentViewRoot.getCssPixel(cbWidth));
      if (cbWidth < 1) {
        cbWidth = (float) getBoxView().getContainingBlock().getWidth();
      }
      if (cbWidth < 1) {
        cbWidth = parentViewRoot.getCorePixel(300);
      }

      cbHeight = (float) getBoxView().getContainingBlock().getHeight();
      if (cbHeight < 1) {
        // Without a usable containing block height, the height is half the width, so a width of
        // 600 gives 300.
        cbHeight = cbWidth / 2;
      }

      // ==

      CSSValueImpl newContent = getContentValue();

      InnerXhtmlSharedResources sharedResources = InnerXhtmlSharedResources.forViewRoot(parentViewRoot);
      // An earlier failure for the same trimmed content text and size was stored as an error
      // share, so this element falls back without loading again.
      if (sharedResources.isSharedError(newContent, cbWidth, cbHeight)) {
        applyFallback();
        return;
      }

      ViewRoot sharedInnerViewRoot;
      // A shared view root is only adopted when this element has none; its styled document is then
      // taken from it below.
      if (innerViewRoot == null) {
        sharedInnerViewRoot = sharedResources.getSharedViewRoot(newContent, cbWidth, cbHeight);
        if (sharedInnerViewRoot != null) {
          innerViewRoot = sharedInnerViewRoot;
        }
      }

      if ((innerViewRoot != null) && (styledDoc == null)) {
        styledDoc = innerViewRoot.getCSSStyledDocument();
      }

      float viewportWidth = parentViewRoot.getCssPixel(cbWidth);
      float viewportHeight = parentViewRoot.getCssPixel(cbHeight);

      // setup
      if (!isInnerReady()) {

        // Get a shared stylesheet
        StyleResolver sharedStyledDoc = sharedResources.getSharedStyledDoc(newContent, cbWidth, cbHeight);

        // Create a new stylesheet if not shared yet
        styledDoc = sharedStyledDoc;
        // initStyledDoc runs only when no styled document is shared for this key.
        if (styledDoc == null) {
          initStyledDoc(newContent);
        }

        // The error share lets other elements with the same content and size skip the load.
        if (styledDoc == null) {
          applyFallback();
          sharedResources.setShared(newContent, cbWidth, cbHeight, null, null, true, this);
          return;
        }

        // prepare the inner view root
        initViewRoot();
        // The layout size stays in core pixels while the viewport uses CSS pixels.
        innerViewRoot.setLayoutSize(cbWidth, cbHeight);
        innerViewRoot.setViewport(new BoxRect(viewportWidth, viewportHeight));

        syncInnerViewRoot();
        innerViewRoot.release();

        // set styled document
        innerViewRoot.setCSSStyledDocument(styledDoc);

        // Returning here skips init, so isInnerReady stays false and no intrinsic size is
        // reported; isNestingTooDeep has already applied the fallback.
        if (isNestingTooDeep(parentViewRoot)) {
          parentViewRoot.getLog().resourceWarning(
              getResourceType(),
              (getResourceType() == ResourceType.IFRAME ? "iFrame document" : "'XHTML()' document") + " %%url%% could not be loaded"
                  + ": excessive nesting depth", ((PSVIDocumentImplExt) styledDoc.getDocument()).getDocumentURI(), null);
          return;
        }

        innerViewRoot.init();
      } else {
        // Re-layout of an already initialized root, either this element's own or a shared one.
        if (viewRootNeedsSync) {
          syncInnerViewRoot();
        }
        innerViewRoot.getCSSLayouter().layoutRoot();
      }

      // The intrinsic width is the viewport width in CSS pixels, not the width the inner content
      // needs.
      intrinsicWidth = viewportWidth;

      // Use the box's content height, or the inner root's margin box height
      // if there is none.
      intrinsicHeight = parentViewRoot.getCssPixel(getBoxView().getContentBoxHeight());

      // A content box height below one pixel, such as 0 for an auto-sized box, falls back to the
      // inner root's margin box height.
      if (intrinsicHeight < 1) {
        intrinsicHeight = parentViewRoot.getCssPixel(innerViewRoot.getMarginBoxHeight());
      }

      // Only boxes in page margin boxes are shared; a view root whose counters or named strings
      // have users is stored as null, so only its styled document is shared.
      if (getBoxView().getParent().isPageMarginBox()) {
        // Share the inner view root of page margin boxes, unless counters or
        // named strings use it.
        InnerXhtmlSharedResources.forViewRoot(parentViewRoot).setShared(newContent, cbWidth, cbHeight,
            (innerViewRoot.getCounterManager().hasUsers() || innerViewRoot.getNamedStringManager().hasUsers() ? null : innerViewRoot),
            styledDoc, false, this);
      }
    } catch (Exception e) {
      applyFallback();
      getViewRoot().getLog().throwable(e, "Unable to layout InnerXHTML replaced element");
    }
  }

  /**
   * An aborted parent counts as too deep. Otherwise the wrapper chain is walked: depth 0 through
   * 32 pass and the test fails on the 34th hop, when depth is already 33, so up to 33 wrapper hops
   * are allowed.
   */
  private boolean isNestingTooDeep(ViewRoot rootVR) {
    if (rootVR.isAborted()) {
      applyFallback();
      return true;
    }
    int depth = 0;
    while (rootVR != null && rootVR.getViewRootWrapper() != null) {
      if (depth++ > 32) {
        applyFallback();
        return true;
      }
      rootVR = rootVR.getViewRootWrapper().getViewRoot();
    }
    return false;
  }

  // ==== NEW PAINTING ====================================================

  @Override
  public void paintContent(Graphics2D g2) {
    if (fallbackActive) {
      super.paintContent(g2);
      return;
    }
    Graphics2D g = g2;
    // A factor of 2 scales drawing by 0.5 on a copy of the graphics, so the caller's transform is
    // left as it was.
    float pfactor = innerViewRoot.getPixelConversionFactor();

    if (pfactor != 1) {
      g = (Graphics2D) g2.create();
      g.scale(1 / pfactor, 1 / pfactor);
    }

    innerViewRoot.getTreePainter().paintContinuousBox(g);

    // Only the copy made above is disposed; the caller's graphics stays open.
    if (g != g2) {
      g.dispose();
    }
  }

  @Override
  public boolean hasIntrinsicWidth() {
    // Reports an intrinsic size only once the inner root is initialized, so a fallback or a
    // too-deep nesting gives none.
    return isInnerReady();
  }

  @Override
  public float getIntrinsicWidth() {
    return intrinsicWidth;
  }

  @Override
  public boolean hasIntrinsicHeight() {
    return isInnerReady();
  }

  @Override
  public float getIntrinsicHeight() {
    return intrinsicHeight;
  }

  @Override
  public void updateStyle() {
    // Dropping the inner root and styled document first makes the next layout look up the shares
    // again or rebuild.
    releaseInternal();
    super.updateStyle();
  }

  @Override
  public void release() {
    releaseInternal();
    super.release();
  }

  /**
   * Each resource is detached from this element; it is released and nulled only when the shared
   * resources report no remaining user or never tracked it.
   */
  public void releaseInternal() {
    ViewRoot pViewRoot = getBoxView().getViewRoot();
    if (innerViewRoot != null) {
      boolean release = InnerXhtmlSharedResources.forViewRoot(pViewRoot).removeViewRootUser(innerViewRoot, this);
      if (release) {
        innerViewRoot.release();
        innerViewRoot = null;
      }
    }
    if (styledDoc != null) {
      boolean release = InnerXhtmlSharedResources.forViewRoot(pViewRoot).removeStyledDocUser(styledDoc, this);
      if (release) {
        // Document sheets are cleared before reset, so parent sheets inserted by initStyledDoc no
        // longer hang off the released resolver.
        CSSStyleSheetListImpl listImpl = styledDoc.getDocumentSheets();
        if (listImpl != null) {
          listImpl.clear();
        }
        styledDoc.reset();
        styledDoc = null;
      }
    }

  }

  /**
   * Shared by layout and the intrinsic size checks as the sign that setup has finished.
   */
  private boolean isInnerReady() {
    return (innerViewRoot != null) && innerViewRoot.isInitialized();
  }

  // =========================================================================

  protected String buildInheritedStyleText(ParseResult result) {
    // Produces one rule on the inner root element with every inherited property the box has
    // computed, for example "html {color:red; }" when only color is set.
    ReplacedElementBox parentBox = getReplacedElementView();
    String elementName = result.getDocument().getDocumentElement().getNodeName();
    StringBuffer buffy = new StringBuffer();
    buffy.append(elementName).append(" {");
    for (CssProperty property : CssData.getPropertyNamesInherited()) {
      CSSValue value = parentBox.getComputedStyle().getPropertyCSSValue(property);
      if (value != null) {
        buffy.append(property.toString()).append(":").append(value.toString()).append("; ");
      }
    }
    buffy.append("}");
    return buffy.toString();
  }

  /**
   * Reads only this box's own computed style, unlike hasNoPassdownStyles, which can climb to
   * parent boxes.
   */
  protected boolean hasPassdownStyleSheet() {
    CSSValueImpl viewValue = getComputedStyle2().getPropertyCSSValueSimple(CssProperty.RO_PASSDOWN_STYLES);
    return ((viewValue != null) && viewValue.isNumericalStringValue((short) 572));
  }

  public boolean isBookmarksEnabled() {
    CSSValueImpl viewValue = getComputedStyle2().getPropertyCSSValueSimple(CssProperty.RO_BOOKMARKS_ENABLED);
    return ((viewValue != null) && viewValue.isNumericalStringValue((short) 7));
  }

  /**
   * Returns an empty string when there is no computed style or no value for the name.
   */
  protected String getPropertyText(String name) {

    CSSStyleDeclaration decl = getComputedStyle2();
    if (decl == null)
      return "";

    CSSValue value = decl.getPropertyCSSValue(name);
    if (value != null) {
      return value.getCssText();
    }
    return "";
  }

  // =========================================================================

  @Override
  public ViewRoot getViewRoot() {
    return getBoxView().getViewRoot();
  }

  /**
   * Returns this replaced element's internal view root.
   * 
   * @return The inner view root.
   */
  public ViewRoot getInnerViewRoot() {
    return innerViewRoot;
  }

  // ================================================================================================
  // InnerXhtmlSharedResources
  // ================================================================================================

  private final static class InnerXhtmlSharedResources {

    /**
     * The class name is the ViewRoot property key, giving one instance per parent view root.
     */
    private final static String propertyKey = InnerXhtmlSharedResources.class.getName();

    /**
     * A missing value, or a property holding another type, is replaced by a new instance stored on
     * the view root.
     */
    private static InnerXhtmlSharedResources forViewRoot(ViewRoot viewRoot) {
      Object value = viewRoot.getProperty(propertyKey);
      if (!(value instanceof InnerXhtmlSharedResources)) {
        value = new InnerXhtmlSharedResources();
        viewRoot.setProperty(propertyKey, value);
      }
      return (InnerXhtmlSharedResources) value;
    }

    private final CSSStyleSheetImpl transitionalStyleSheet;
    private final Map<ShareKey, ShareValue> shares;
    private final Map<ViewRoot, Set<InnerXHTMLReplacedElement>> viewRootUsers;
    private final Map<StyleResolver, Set<InnerXHTMLReplacedElement>> styledDocUsers;

    private InnerXhtmlSharedResources() {
      CSSStyleSheetImpl transitionalStyleSheet = null;
      try {
        // The default sheet is loaded once per instance; a load failure leaves it null for every
        // inner document of this parent.
        transitionalStyleSheet = HtmlDocumentUtil.loadDefaultStyleSheet();
      } catch (Exception ignore) {
        // the style sheet stays null
      }
      this.transitionalStyleSheet = transitionalStyleSheet;
      this.shares = new HashMap<ShareKey, ShareValue>(8);
      this.viewRootUsers = new HashMap<ViewRoot, Set<InnerXHTMLReplacedElement>>(8);
      this.styledDocUsers = new HashMap<StyleResolver, Set<InnerXHTMLReplacedElement>>(8);
    }

    public CSSStyleSheetImpl getXhtmlTransitionalStyleSheet() {
      return transitionalStyleSheet;
    }

    /**
     * A new key is built per lookup; entries match on trimmed content text and on the exact bit
     * patterns of width and height.
     */
    private ShareValue findShare(Object SEC, float width, float height) {
      return shares.get(new ShareKey(SEC, width, height));
    }

    public ViewRoot getSharedViewRoot(Object SEC, float width, float height) {
      ShareValue shareValue = findShare(SEC, width, height);
      if (shareValue == null) {
        return null;
      }
      return shareValue.getViewRoot();
    }

    public StyleResolver getSharedStyledDoc(Object SEC, float width, float height) {
      ShareValue shareValue = findShare(SEC, width, height);
      if (shareValue == null) {
        return null;
      }
      return shareValue.getStyledDoc();
    }

    public boolean isSharedError(Object SEC, float width, float height) {
      ShareValue shareValue = findShare(SEC, width, height);
      if (shareValue == null) {
        return false;
      }
      return shareValue.isError();
    }

    /**
     * Null view roots or styled documents register no user, and an existing entry for the same key
     * is overwritten.
     */
    public void setShared(Object SEC, float width, float height, ViewRoot viewRoot, StyleResolver styledDoc, boolean isError,
        InnerXHTMLReplacedElement replacedElement) {
      if (viewRoot != null) {
        Set<InnerXHTMLReplacedElement> set = viewRootUsers.get(viewRoot);
        boolean newEntry = set == null;
        if (newEntry) {
          set = new HashSet<InnerXHTMLReplacedElement>();
        }
        set.add(replacedElement);
        if (newEntry) {
          viewRootUsers.put(viewRoot, set);
        }
      }
      if (styledDoc != null) {
        Set<InnerXHTMLReplacedElement> set = styledDocUsers.get(styledDoc);
        boolean newEntry = set == null;
        if (newEntry) {
          set = new HashSet<InnerXHTMLReplacedElement>();
        }
        set.add(replacedElement);
        if (newEntry) {
          styledDocUsers.put(styledDoc, set);
        }
      }
      shares.put(new ShareKey(SEC, width, height), new ShareValue(viewRoot, styledDoc, isError));
    }

    /**
     * True tells the caller to release: either the view root was never tracked or this was its
     * last user, in which case every share entry pointing to it is dropped too.
     */
    public boolean removeViewRootUser(ViewRoot viewRoot, InnerXHTMLReplacedElement replacedElement) {
      Set<InnerXHTMLReplacedElement> set = viewRootUsers.get(viewRoot);
      if (set == null) {
        return true;
      } else {
        set.remove(replacedElement);
        if (set.isEmpty()) {
          viewRootUsers.remove(viewRoot);
          HashSet<ShareKey> rem = new HashSet<ShareKey>();
          for (Map.Entry<ShareKey, ShareValue> en : shares.entrySet()) {
            if (en.getValue().getViewRoot() == viewRoot) {
              rem.add(en.getKey());
            }
          }
          for (ShareKey sk : rem) {
            shares.remove(sk);
          }
          return true;
        } else {
          return false;
        }
      }
    }

    /**
     * Same rule as removeViewRootUser, applied to styled documents.
     */
    public boolean removeStyledDocUser(StyleResolver styledDoc, InnerXHTMLReplacedElement replacedElement) {
      Set<InnerXHTMLReplacedElement> set = styledDocUsers.get(styledDoc);
      if (set == null) {
        return true;
      } else {
        set.remove(replacedElement);
        if (set.isEmpty()) {
          styledDocUsers.remove(styledDoc);
          HashSet<ShareKey> rem = new HashSet<ShareKey>();
          for (Map.Entry<ShareKey, ShareValue> en : shares.entrySet()) {
            if (en.getValue().getStyledDoc() == styledDoc) {
              rem.add(en.getKey());
            }
          }
          for (ShareKey sk : rem) {
            shares.remove(sk);
          }
          return true;
        } else {
          return false;
        }
      }
    }

    // =====================================================================
    // =====================================================================
    // =====================================================================

    private static final class ShareKey {
      private final String s;
      private final float width;
      private final float height;

      public ShareKey(Object o, float width, float height) {
        // String concatenation turns null into "null", so s is never null here.
        this.s = (o + "").trim();
        this.width = width;
        this.height = height;
      }

      @Override
      public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Floats are hashed by bit pattern, matching equals, so 0.0 and -0.0 are different keys
        // while NaN matches NaN.
        result = prime * result + Float.floatToIntBits(height);
        result = prime * result + ((s == null) ? 0 : s.hashCode());
        result = prime * result + Float.floatToIntBits(width);
        return result;
      }

      @Override
      public boolean equals(Object obj) {
        if (this == obj)
          return true;
        if (obj == null)
          return false;
        if (getClass() != obj.getClass())
          return false;
        ShareKey other = (ShareKey) obj;
        if (Float.floatToIntBits(height) != Float.floatToIntBits(other.height))
          return false;
        if (s == null) {
          if (other.s != null)
            return false;
        } else if (!s.equals(other.s))
          return false;
        if (Float.floatToIntBits(width) != Float.floatToIntBits(other.width))
          return false;
        return true;
      }
    }

    // =========================================================================

    private static final class ShareValue {
      /**
       * Stores a view root, a styled document and an error flag; an error entry is stored with
       * both left null.
       */
      private final ViewRoot viewRoot;
      private final StyleResolver styledDoc;
      private final boolean error;

      public ShareValue(ViewRoot viewRoot, StyleResolver styledDoc, boolean error) {
        this.viewRoot = viewRoot;
        this.styledDoc = styledDoc;
        this.error = error;
      }

      public ViewRoot getViewRoot() {
        return viewRoot;
      }

      public StyleResolver getStyledDoc() {
        return styledDoc;
      }

      public boolean isError() {
        return error;
      }
    }
  }

  /**
   * Copies the CSS pixel resolution, font render context and transform from
   * our parent's viewRoot to the inner ViewRoot.
   */
  private void syncInnerViewRoot() {
    // Needs innerViewRoot to be set; layout calls it after initViewRoot, and in the re-layout
    // branch when viewRootNeedsSync is true.
    ViewRoot parentViewRoot = getBoxView().getViewRoot();
    innerViewRoot.setCssPixelResolution(parentViewRoot.getCssPixelResolution());
    innerViewRoot.setFontRenderContext(parentViewRoot.getFontRenderContext());
    innerViewRoot.setTransform(parentViewRoot.getTransform());
  }

  /**
   * Sets our box's layout state.
   */
  public void setWrapperLayoutState() {
    BlockBox wrapperBox = getBoxView();
    // Needs an existing innerViewRoot; it passes the inner root's layout state on to the wrapping
    // box.
    wrapperBox.invalidate(innerViewRoot.getLayoutState());
  }

}
