package com.dallator.xml.replacedElements;

import com.dallator.apache.xerces.dom.NodeImpl;
import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;
import com.dallator.util.ObserverList;
import com.dallator.util.StringUtils;
import com.dallator.util.text.XMLSource;
import com.dallator.util.text.XMLSourceLoader;
import com.dallator.util.urlhandler.UrlUtil;
import com.dallator.xml.core.model.style.AbstractStyleResolver;
import com.dallator.xml.core.model.style.ComputedStyleView;
import com.dallator.xml.core.ui.xhtml.FormSubmitter;
import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.paint.BoxPainter2;
import com.dallator.xml.load.DocumentLoader2;
import com.dallator.xml.load.ProcessingResult;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLStreamHandler;
import java.util.Iterator;

import javax.xml.transform.TransformerException;

import org.w3c.dom.css.CSSPrimitiveValue;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.CSSValue;
import org.w3c.dom.stylesheets.StyleSheet;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Replaced element to include an xhtml document fragment inside the current dom.
 */
public class InnerXHTMLReplacedElement extends AbstractReplacedElement {

    /**
     *  CSS property to set the source of an xhtml segment
     */
    protected static final String SOURCE_PROPERTY = "-ro-source";

    protected ViewRoot viewRoot = null;
    protected ViewRoot innerViewRoot = null;

    int intrinsicWidth = -1;
    int intrinsicHeight = -1;

    protected ComputedStyleView styleDocument = null;

    protected boolean initialized = false;
    private boolean failed = false;
    private boolean stylesChanged = false;

    /** If set to false, no default styles are applied */
    protected boolean useDefaultStyles = true;

    /**
     * Test if styles of the outer document are passed down to the inner document.
     * @return true if styles are passed down
     */
    protected boolean hasPassdownStyles() {
        // Walks from this box up through paged generated content, anonymous boxes and page boxes
        // until one of them sets -ro-passdown-styles, so wrapper boxes do not hide the setting of
        // the real element.
        Box boxView = getBoxView();
        CSSValueImpl passdownProperty;
        do {
            passdownProperty = (CSSValueImpl) boxView.getComputedStyle().getPropertyCSSValueSimple("-ro-passdown-styles");
            boxView = boxView.getParent();
        } while (passdownProperty == null && (boxView.isPagedGeneratedContent() || boxView.isAnonymous() || boxView.isPageBox()));
        // No setting anywhere in the chain means styles are passed down; a set value disables
        // passdown only when it matches numeric code 1.
        return passdownProperty == null || (passdownProperty.getStringValue() != null && !passdownProperty.isNumericalStringValue((short) 1));

    }

    /**
     * Transform a content or source value description into an input source.
     * @param sourceValue source description
     * @param isReference if 'content' is treated as an external reference
     * @return created input source
     */
    protected InputSource resolveSource(CSSValueImpl sourceValue, boolean isReference) {
        String source = null;
        String sourcePrefix = null;

        CSSValueImpl transformedValue = sourceValue;
        short primType = sourceValue.getPrimitiveType();
        // A function value (primitive type 32767) may wrap another value, as in src(url(x)); the
        // inner value then decides how the source is read.
        if (primType == 32767 && sourceValue.getFunctionValue() != null) {
            transformedValue = sourceValue.getFunctionValue();
            primType = transformedValue.getPrimitiveType();
        }

        //check if it is a url
        switch (primType) {
            case 32767:
                //split src(url(bla)) style
                source = transformedValue.getParameterString(0);
                if (source != null) {
                    if (source.length() > 1) {
                        switch (source.charAt(0)) {
                            case '\'':
                            case '\"':
                                source = source.substring(1);
                        }
                    }
                    if (source.length() > 1) {
                        switch (source.charAt(source.length() - 1)) {
                            case '\'':
                            case '\"':
                                source = source.substring(0, source.length() - 1);
                        }
                    }
                }
                break;
                //simple url(src) style
            case CSSPrimitiveValue.CSS_URI:
                sourcePrefix = transformedValue.getStringValue();
                break;
                //treatment for xml source type
            case CSSPrimitiveValue.CSS_STRING:
            case CSSPrimitiveValue.CSS_IDENT:
                //plain string
                source = transformedValue.getStringValue();
                break;
            default:
                // Any other value type falls back to its CSS text, which is then used as inline
                // content.
                source = transformedValue.getCssText();
        }

        // When the value is a reference, a plain string or ident is also treated as a URL, not as
        // inline markup.
        if (isReference && sourcePrefix == null) {
            //plain url
            sourcePrefix = source;
        }


        //if we have a local URL check if its relative to the original stylesheet or the xhtml
        //document and prefer the document relative one if it can be opened

        if (sourcePrefix != null) {
            try {

                // The first attempt is to parse the reference as an absolute URL. Only if that
                // fails is it resolved against the stylesheet and the document base URIs.
                URLStreamHandler urlHandler = getViewRoot().getURLStreamHandler();

                try {
                    return new InputSource(UrlUtil.parseUrl(sourcePrefix, urlHandler).toString());
                } catch (Exception ignore) {
                }

                // try second url reference
                String sourceBase = null;
                StyleSheet sourceSheet = sourceValue.getStyleSheet();

                if (sourceSheet != null) {
                    sourceBase = sourceSheet.getHref();
                }

                // The document base comes from the node's base URI. The stylesheet href may be
                // null, and in that case the stylesheet branch fails quietly.
                String documentBase = ((NodeImpl) getBoxView().getNodeOrAnonymousNode()).getBaseURI();

                String cssFileUrl = null;
                try {
                    URL cssUrl = UrlUtil.parseUrl(sourceBase, urlHandler);
                    URL resolvedCssUrl = UrlUtil.resolve(cssUrl, sourcePrefix, urlHandler);
                    cssFileUrl = resolvedCssUrl.toString();
                } catch (Exception ignore) {
                }

                String inlineFileUrl = null;
                try {
                    URL docUrl = UrlUtil.parseUrl(documentBase, urlHandler);
                    URL resolvedDocUrl = UrlUtil.resolve(docUrl, sourcePrefix, urlHandler);
                    inlineFileUrl = resolvedDocUrl.toString();
                } catch (Exception ignore) {
                }

                //check if local url stays the same
                if (cssFileUrl == null && inlineFileUrl == null) {
                    // Neither base could resolve the reference. The caller then gets null instead
                    // of inline content.
                    return null;
                } else if (cssFileUrl != null && inlineFileUrl == null) {
                    return new InputSource(cssFileUrl);
                } else if (cssFileUrl == null && inlineFileUrl != null) {
                    return new InputSource(inlineFileUrl);
                } else {
                    if (cssFileUrl.equals(inlineFileUrl)) {
                        return new InputSource(cssFileUrl);
                    } else {
                        //check if local url maps to a file
                        try {
                            InputStream stream = UrlUtil.parseUrl(inlineFileUrl, urlHandler).openStream();
                            InputSource source1 = new InputSource(stream);
                            source1.setSystemId(inlineFileUrl);
                            return source1;
                        } catch (IOException ignore) {
                        }
                        return new InputSource(cssFileUrl);
                    }
                }
            } catch (Exception e) {
                // An unexpected failure here falls through, and the raw source text is parsed as
                // inline XML.
                getViewRoot().logException(e);
            }
        }

        // Inline content: the source text itself is the document. If the source is still null
        // here, the StringReader throws.
        return new InputSource(new StringReader(source));
    }

    /**
     * Initialize the element.
     *
     */
    @Override
    public void init() {
        try {
            viewRoot = getBoxView().getViewRoot();
            // The inner document inherits the outer base URI when it has none of its own, so
            // relative links inside it still resolve.
            ProcessingResult inlineDocument = parseInnerDocument();
            if (StringUtils.isEmpty(inlineDocument.getDocument().getBaseURI()) && !StringUtils.isEmpty(viewRoot.getNode().getBaseURI())) {
                inlineDocument.getDocument().setOverrideBaseURI(viewRoot.getNode().getBaseURI());
            }
            styleDocument = new ComputedStyleView();
            ComputedStyleView computedStyleDocument = viewRoot.getCSSStyledDocument();


            //pass inherited styles down to the root element
            if (hasPassdownStyleFlag()) {
                CSSStyleSheetImpl stylesheet = new CSSStyleSheetImpl();
                stylesheet.setCssText(buildInheritedCss(inlineDocument));
                styleDocument.addUserSheet(stylesheet);
            }

            styleDocument.copyFrom(computedStyleDocument, inlineDocument, hasPassdownStyles());

            CSSStyleSheetImpl sheet = new CSSStyleSheetImpl();
            // Default styles zero the body and html margins and padding so the fragment fills its
            // box. Bookmark rules are added only when default styles are off.
            if (useDefaultStyles) {
                //turn margin and padding to zero
                sheet.setMedia("screen, print");
                sheet.setCssText("body, html { padding: 0px 0px 0px 0px; margin: 0px 0px 0px 0px }");
                styleDocument.addUserSheet(sheet);
            } else if (isBookmarksEnabled()) {
                //turn on bookmarks for outer pdf generation pass
                sheet.setMedia("screen, print");
                sheet.setCssText("h1 { -ro-pdf-bookmark-level: 1; -ro-priority: -1 }\n" +
                        "h2 { -ro-pdf-bookmark-level: 2; -ro-priority: -1 }\n" +
                        "h3 { -ro-pdf-bookmark-level: 3; -ro-priority: -1 }\n" +
                        "h4 { -ro-pdf-bookmark-level: 4; -ro-priority: -1 }\n" +
                        "h5 { -ro-pdf-bookmark-level: 5; -ro-priority: -1 }\n" +
                        "h6 { -ro-pdf-bookmark-level: 6; -ro-priority: -1 }");
                styleDocument.addUserSheet(sheet);
            }


            //reset inner view root for new style map
            if (innerViewRoot != null)
                innerViewRoot.release();

            // The inner document is always laid out as a single continuous, unpaged flow.
            innerViewRoot = new ViewRoot(this) {
                @Override
                public boolean isPagedMedia() {
                    return false;
                }
            };
            innerViewRoot.shareViewRootProperties(viewRoot, true);

            //if we are bookmark-capable collect all bookmark factories
            ObserverList painterList = viewRoot.getTreePainter().getPainters();
            if (painterList != null && !painterList.isEmpty()) {
                int listLength = painterList.size();
                for (int index = 0; index < listLength; index++) {
                    BoxPainter2 bookmarkWorker = (BoxPainter2) painterList.get(index);
                    switch (bookmarkWorker.getBookmarkMode()) {
                        case ALL:
                            innerViewRoot.getTreePainter().addPainter(bookmarkWorker);
                            break;
                        case BOOKMARKS_ENABLED:
                        //if we allow bookmark generation on an inner document add the painter
                            if (isBookmarksEnabled()) {
                                innerViewRoot.getTreePainter().addPainter(bookmarkWorker);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }

            //register the xhtml module
            innerViewRoot.setProperty("com.dallator.xml.xhtml.xhtmlModule", new FormSubmitter(false));

            // Images load synchronously, so they are present in the single layout pass that sizes
            // this element.
            innerViewRoot.setSynchronousImageLoading(true);
        } catch (Exception parseException) {
            // Any failure leaves a 16x16 placeholder. Layout and paint then skip the inner view,
            // and paint draws the superclass content.
            intrinsicWidth = 16;
            intrinsicHeight = 16;
            failed = true;
        }

    }

    /**
     * Parse the inner document and deliver its ProcessingResult.
     *
     * @return fragment's ProcessingResult
     * @throws java.io.IOException           input problem
     * @throws org.xml.sax.SAXException      parse error
     * @throws javax.xml.transform.TransformerException
     *                                       transformation problem
     */
    protected ProcessingResult parseInnerDocument() throws IOException, SAXException, TransformerException {

        CSSValueImpl mainValue = getBoxView().getCSSContent();
        // The source is looked up in order: generated content, then -ro-source, then content.
        if (mainValue == null) {
            mainValue = (CSSValueImpl) getReplacedElementView().getComputedStyle().getPropertyCSSValue(SOURCE_PROPERTY);
        }
        if (mainValue == null) {
            mainValue = (CSSValueImpl) getReplacedElementView().getComputedStyle().getPropertyCSSValue("content");
        }

        //new xml source loader
        XMLSourceLoader sourceLoader = new XMLSourceLoader();
        sourceLoader.setUrlStreamHandler(viewRoot.getURLStreamHandler());
        sourceLoader.setDetectCharset(true);
        XMLSource sourceFromContent = sourceLoader.loadXml(resolveSource(mainValue, false));


        //new document loader
        DocumentLoader2 loader = new DocumentLoader2();
        loader.setUrlStreamHandler(viewRoot.getURLStreamHandler());
        // Parse mode 3 is passed through unchanged to DocumentLoader2.
        loader.setParseMode(3);

        return loader.process(sourceFromContent);
    }


    /**
     * (Re-)Layout the element to the given size.
     *
     * @param availableWidth  the available width
     * @param availableHeight the available height
     */
    @Override
    public void layout(int availableWidth, int availableHeight) {

        if (!failed) {
            try {
                //convert sizes to pixel
                int outerWidth = Math.round(viewRoot.getCssPixel(availableWidth));
                int outerHeight = Math.round(viewRoot.getCssPixel(availableHeight));

                // The first call performs full initialization. Later calls only re-sync styles
                // when they have changed, and then lay out again at the new width.
                if (!initialized) {
                    initialized = true;
                    //leave a nearly unlimited height for vertical extension

                    innerViewRoot.setLayoutSize(new Dimension(availableWidth, Integer.MAX_VALUE - 10000));
                    innerViewRoot.setViewport(new Rectangle(outerWidth, outerHeight));

                    // Styles and resolution must be synced before init, because init resolves the
                    // styles.
                    syncInnerViewRoot();

                    //initialize now the style can be resolved
                    innerViewRoot.init(styleDocument);
                } else {
                    //update css view state
                    if (stylesChanged) {
                        syncInnerViewRoot();
                    }

                    innerViewRoot.getCSSLayouter().layout(innerViewRoot, availableWidth);
                }


                //size computation for style and box output
                int explicitWidth = outerWidth;
                // The outer box height takes precedence; when it is below 1 CSS pixel, the inner
                // margin-box height is used.
                int explicitHeight = Math.round(innerViewRoot.getCssPixel(getBoxView().getBoxData().getHeight()));
                //if no explicit height is present use the content height
                if (explicitHeight < 1) {
                    //get content height including margins
                    explicitHeight = Math.round(innerViewRoot.getCssPixel(innerViewRoot.getMarginBoxHeight()));
                }
                intrinsicWidth = explicitWidth;
                intrinsicHeight = explicitHeight;
            } catch (Exception layoutException) {
                intrinsicWidth = 16;
                intrinsicHeight = 16;
                failed = true;
            }
        }
    }


    /**
     * Paint element content over given graphics at (0,0) top left corner.
     *
     * @param graphics rendering target
     */
    @Override
    public void paintContent(Graphics2D graphics) {

        if (!failed) {
            Graphics2D g2 = graphics;


            float pixelConversionFactor = innerViewRoot.getPixelConversionFactor();
            // The inner tree paints in device units; scaling by 1/factor maps it back. With a
            // factor of 2, a 200-unit line draws as 100.
            if (pixelConversionFactor != 1) {
                // A scaled copy is painted so the caller's transform is left unchanged. The copy
                // is disposed afterwards.
                g2 = (Graphics2D) graphics.create();
                g2.scale(1 / pixelConversionFactor, 1 / pixelConversionFactor);
            }
            innerViewRoot.getTreePainter().paint(g2);
            if (g2 != graphics)
                g2.dispose();
        } else {
            super.paintContent(graphics);
        }
    }


    @Override
    public boolean hasIntrinsicWidth() {
        // Intrinsic sizes are reported only after the first successful layout call; on failure
        // before that, none are reported.
        return initialized;
    }


    @Override
    public int getIntrinsicWidth() {
        return intrinsicWidth;
    }


    @Override
    public boolean hasIntrinsicHeight() {
        return initialized;
    }


    @Override
    public int getIntrinsicHeight() {
        return intrinsicHeight;
    }


    @Override
    public void release() {
        if (innerViewRoot != null)
            innerViewRoot.release();

        super.release();
    }

    protected String buildInheritedCss(ProcessingResult inlineDocument) {
        ReplacedElementBox boxView = getReplacedElementView();
        // Builds a single rule on the inner root element, for example "html {color:…; font-size:…;
        // }", from every inherited property computed on this element.
        String tagName = inlineDocument.getDocument().getDocumentElement().getNodeName();
        StringBuffer cssBuffer = new StringBuffer();
        cssBuffer.append(tagName);
        cssBuffer.append(" {");
        Iterator it = ComputedCSSStyleDeclarationStatics.INHERITEDPROPERTIES.iterator();
        while (it.hasNext()) {
            String propName = (String) it.next();
            CSSValue value = boxView.getComputedStyle().getPropertyCSSValue(propName);
            if (value != null) {
                cssBuffer.append(propName);
                cssBuffer.append(":");
                cssBuffer.append(value.toString());
                cssBuffer.append("; ");
            }
        }
        cssBuffer.append("}");
        return cssBuffer.toString();
    }

    /**
     * Test if the inner document has passdown style setting.
     *
     * @return true if enabled
     */
    protected boolean hasPassdownStyleFlag() {
        CSSValueImpl passDownStylesValue = (CSSValueImpl) getComputedStyle4().getPropertyCSSValueSimple("-ro-passdown-styles");
        // Passdown is turned on only by a value matching numeric code 448.
        return passDownStylesValue != null && passDownStylesValue.isNumericalStringValue((short) 448);
    }

    /**
     * Test if bookmarks are enabled for the inner document.
     *
     * @return true if bookmark state was enabled
     */
    public boolean isBookmarksEnabled() {
        CSSValueImpl pdfBookmarksEnabledValue = (CSSValueImpl) getComputedStyle4().getPropertyCSSValueSimple("-ro-bookmarks-enabled");
        // Bookmarks are enabled only when the value matches numeric code 5.
        return pdfBookmarksEnabledValue != null && pdfBookmarksEnabledValue.isNumericalStringValue((short) 5);
    }

    /**
     * Returns an empty string, never null, when there is no style or the property is not set.
     */
    protected String getPropertyText(final String propertyName) {
        CSSStyleDeclaration style = getComputedStyle4();
        if (style == null) {
            return "";
        }
        final CSSValue value = style.getPropertyCSSValue(propertyName);
        if (value != null) {
            return value.getCssText();
        }
        return "";
    }


    @Override
    public ViewRoot getViewRoot() {
        return viewRoot;
    }

    /**
     * Return inner view root.
     *
     * @return inner css view root
     */
    public ViewRoot getInnerViewRoot() {
        return innerViewRoot;
    }

    private void syncInnerViewRoot() {
        // The outer style map is reapplied first, so the new resolution and transform settings are
        // used together with the current styles.
        applyDocumentStyles();

        innerViewRoot.setCssPixelResolution(viewRoot.getCssPixelResolution());
        innerViewRoot.setOutputDeviceResolution(viewRoot.getOutputDeviceResolution());
        innerViewRoot.setFontRenderContext(viewRoot.getFontRenderContext());
        innerViewRoot.setTransform(viewRoot.getTransform());
    }

    private void applyDocumentStyles() {
        if (styleDocument != null) {
            ComputedStyleView mainDocument = viewRoot.getCSSStyledDocument();
            if (mainDocument != null) {
                ((AbstractStyleResolver) styleDocument).applyStyleMap(mainDocument.getStyleMap());
            }
        }
    }

    /**
     * Invalidate the wrapping box with the layout state of the inner view root.
     */
    public void setWrapperLayoutState() {
        // Propagates the inner layout state to the outer box so the outer layout is invalidated.
        getBoxView().invalidate(innerViewRoot.getLayoutState());
    }

}
