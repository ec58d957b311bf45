package com.dallator.xml.replacedElements;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.xml.core.bom.WindowImpl;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.dom.html.HTMLDocumentImpl;
import com.dallator.xml.core.model.dom.html.HTMLIFrameElementImpl;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.load.ProcessingResult;

import java.io.IOException;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Iframe replaced element that uses the DOM content document when one is available, with seamless
 * mode controlling styles, bookmarks and height.
 */
public class IFrameReplacedElement extends InnerXHTMLURLReplacedElement {

    //-----------------------------------------------------------------------------------------
    // Constants:
    private final static String ATTR_RO_SEAMLESS = "-ro-seamless";
    private final static String VALUE_SEAMLESS = "seamless";
    private static final int DEFAULT_WIDTH = 300;
    private static final int DEFAULT_HEIGHT = 150;

    //-----------------------------------------------------------------------------------------
    // Members:

    private Boolean seamless = null;

    /**
     * These null-means-unresolved caches are computed once per instance, so later style changes
     * are not reflected.
     */
    private Boolean passdownStyles = null;
    private Boolean passdownSeamless = null;
    private Boolean bookmarksEnabled = null;


    //-----------------------------------------------------------------------------------------
    // Methods:

    @Override
    public void init() {
        // determine if seamless is set -ro-seamless
        useDefaultStyles = isSeamless();

        super.init();


        // make sure the dom window is linked to view root
        if (getBoxView().getNode() instanceof HTMLIFrameElementImpl) {
            ((WindowImpl)((HTMLIFrameElementImpl)getBoxView().getNode()).getContentWindow()).setViewRoot(this.innerViewRoot);
        }
    }

    /*
    * Returns passdown styles property. The value is resolved from the <i>-ro-passdown-styles</i>
    * property; if that is not set, the default is based on -ro-seamless.
    */
    @Override
    protected boolean hasPassdownStyles() {

        if (passdownStyles == null) {

            // look for -ro-passdown-styles first
            final CSSValueImpl value = (CSSValueImpl)getComputedStyle4().getPropertyCSSValueSimple("-ro-passdown-styles");

            if (value != null) {
              // Either of the two keyword codes enables style passdown. Only 448 also sets the
              // flag in hasPassdownStyleFlag.
              passdownStyles = value.isNumericalStringValue((short) 448)
                               || value.isNumericalStringValue((short) 451);
            } else {
              // otherwise default based on -ro-seamless
              passdownStyles = isSeamless();
            }
        }

        return passdownStyles;
    }

    /*
     * Returns if style pass down flag is set on the property: "-ro-passdown-styles".
     * If that is not set, the default is based on -ro-seamless.
     */
    @Override
    protected boolean hasPassdownStyleFlag() {

        if (passdownSeamless == null) {

            // look for -ro-passdown-styles first
            final CSSValueImpl value = (CSSValueImpl)getComputedStyle4().getPropertyCSSValueSimple("-ro-passdown-styles");

            if (value != null) {
              passdownSeamless = value.isNumericalStringValue((short) 448);
            } else {
              // otherwise default to seamless flag
              passdownSeamless = isSeamless();
            }
        }

        return passdownSeamless;
    }

    /*
     * Returns bookmarks enabled property. The value is resolved from the <i>-ro-bookmarks-enabled</i>
     * property; if that is not set, the default is based on -ro-seamless.
     */
    @Override
    public boolean isBookmarksEnabled() {

        if (bookmarksEnabled == null) {

            final CSSValueImpl value = (CSSValueImpl)getComputedStyle4().getPropertyCSSValueSimple("-ro-bookmarks-enabled");
            if (value != null) {
              // "explicit" setting
              bookmarksEnabled = value.isNumericalStringValue((short) 5);
            } else {
              // if not set explicitly then base the default on seamless
              bookmarksEnabled = isSeamless();
            }
        }

        return bookmarksEnabled.booleanValue();
    }


    /*
     * Returns true if -ro-seamless is set to "seamless"
     */
    private boolean isSeamless() {

        if (seamless == null) {
            final String value = getPropertyText(ATTR_RO_SEAMLESS);

            if (value == null || value.length() == 0) {
                seamless = Boolean.FALSE;
            }else {
                // Compared case-insensitively: "Seamless" counts, while any other non-empty value
                // is false.
                seamless = VALUE_SEAMLESS.equals(value.toLowerCase()) ? true : false;
            }
        }

        return seamless.booleanValue();
    }

    @Override
    protected ProcessingResult parseInnerDocument() throws IOException, SAXException, TransformerException {

        ProcessingResult result = new ProcessingResult();

        final Node contentNode = getBoxView().getNode();

        // Reuses the content document already built for the iframe instead of loading it again.
        // Type 1 marks an HTML document and 0 everything else.
        if (contentNode instanceof HTMLIFrameElementImpl) {

            // get the content document
            final Document contentDocument = ((HTMLIFrameElementImpl)contentNode).getContentDocument();

            // set result
            result.setDocument((PSVIDocumentImplExt)contentDocument);

            if (contentDocument instanceof HTMLDocumentImpl) {
                result.setDocumentType(1);
            }else {
                result.setDocumentType(0);
            }
        }else {
            result = super.parseInnerDocument();
        }

        return result;
    }

    /*
    * Layout inner iframe box view and set the content height from the intrinsic height.
    *
    * @param w the arbitrary layout width available
    * @param h the arbitrary layout height available
    */
    @Override
    public void layout(final int w, final int h) {

        // layout the contents
        super.layout(w, h);

        final BoxView box = getBoxView();

        int height = getIntrinsicHeight();

        // set content height
        final ViewRoot viewRoot = box.getViewRoot();

        // The CSS-pixel intrinsic height is converted to core units and rounded up so the content
        // is never cut short by a fraction.
        height = (int) Math.ceil(viewRoot.getCorePixel(height));

        box.getContent().height = height;
    }


    /*
     * Resolves the content (src), always passing true for the second argument.
     */
    @Override
    protected InputSource resolveSource(final CSSValueImpl value, boolean seamlessDefaultBase) {
        return super.resolveSource(value, true);
    }


    //-----------------------------------------------------------------------------------------
    // IReplacedElement implementation:

    @Override
    public boolean hasIntrinsicWidth() {
        return true;
    }

    /**
     * Returns the intrinsic width of the replaced object. CSS intrinsic
     * width, if specified, will be returned.
     *
     * @return the intrinsic width
     */
    @Override
    public int getIntrinsicWidth() {

        int width = -1;

        width = getCssIntrinsicWidth();
        if (width >= 0) {
            return width;
        }
        return getDefaultWidth();
    }

    /**
     * Returns the intrinsic height of the replaced object. CSS intrinsic
     * height, if specified, will be returned. If the height is not defined then
     * the default height is returned.
     *
     * Note: if the seamless attribute is set, the height of the viewRoot is returned
     * *always*
     *
     * @return the intrinsic height
     */
    @Override
    public int getIntrinsicHeight() {

        int height = -1;

        // check for seamless
        if (isSeamless()) {
            // In seamless mode the height follows the inner content's margin box, ignoring the CSS
            // height and the 150 default.
            return Math.round(innerViewRoot.getCssPixel(innerViewRoot.getMarginBoxHeight()));
        }


        height = getCssIntrinsicHeight();
        if (height >= 0) {
            return height;
        }
        return getDefaultHeight();
    }

    /**
     * Return width
     */
    protected int getCssIntrinsicWidth() {

        // the CSS width gives no size
        if (2 == getCssValue("width").getNumericalStringValue()) {
            return -1;
        }

        int w = getBoxView().getBoxData().getWidth();
        return Math.round(innerViewRoot.getCssPixel(w));
    }

    /**
     * Return default width (300) if not specified
     */
    protected int getDefaultWidth() {
        return DEFAULT_WIDTH;
    }

    /**
    * Return height
    */
    protected int getCssIntrinsicHeight() {

        // the CSS height gives no size
        if (2 == getCssValue("height").getNumericalStringValue()) {
            return -1;
        }

       final int h = getBoxView().getBoxData().getHeight();
        return Math.round(innerViewRoot.getCssPixel(h));
    }

    /**
     * Return default height (150) if not specified
     */
    protected int getDefaultHeight() {
        return DEFAULT_HEIGHT;
    }

}
