package com.dallator.xml.replacedElements;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.util.StringUtils;
import com.dallator.xml.core.util.ColorConverter;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.CssLength;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import org.w3c.dom.css.CSSValue;

/**
 * ReplacedElement for Audio/Video files.
 */
public abstract class MediaReplacedElement extends AbstractReplacedElement {

    /** Property stating the content source file. */
    public static final String SOURCE_PROPERTY = "-ro-source";

    /** Property controlling visibility of optional control elements. */
    public static final String RO_CONTROLS_PROPERTY = "-ro-controls";

    /** External file URL. */
    protected String sourceFile = null;

    protected CssLength explicitWidthProperty;
    protected CssLength explicitHeightProperty;

    /** If this switch is true, control elements for the media file are drawn. */
    protected boolean hasControls = false;

    /**
     * Update the element style.
     */
    @Override
    public void updateStyle() {
        CSSValueImpl sourceValue = getSourceValue();
        if (sourceValue != null) {
            sourceFile = sourceValue.getStringValue();
        }
        // Controls are shown when -ro-controls has any string value.
        hasControls = isNonEmptyValue(getControlsValue());
    }

    /**
     * @return filename or joined url-list
     */
    protected CSSValueImpl getSourceValue() {
        CSSValueImpl value = getCssValue(SOURCE_PROPERTY);

        //handle special case with a url list for dynamic media switch
        if (value != null && value.isValueList()) {
            return joinUrlList(value);
        } else {
            return value;
        }

    }

    protected CSSValueImpl getControlsValue() {
        return getCssValue(RO_CONTROLS_PROPERTY);
    }

    protected boolean isNonEmptyValue(CSSValueImpl value) {
        return value != null && value.getStringValue() != null;

    }

    @Override
    public int getIntrinsicWidth() {
        int explicitWidth = -1;

        // With no source file, the size given by the implementation wins when it is 0 or more.
        if (StringUtils.isEmpty(sourceFile)) {
            explicitWidth = getSourceSize();
            if (explicitWidth >= 0)
                return explicitWidth;
        }

        // After that, the order is: explicit CSS size, then the media's own size, then the
        // laid-out box size, then the fallback. Negative values mean unknown.
        explicitWidth = getExplicitWidth();
        if (explicitWidth >= 0) {
            return explicitWidth;
        }

        explicitWidth = getMediaWidth();
        if (explicitWidth >= 0) {
            return explicitWidth;
        }

        BoxView boxView = getBoxView();
        // A box width of 0 or less is skipped as not yet laid out.
        if (boxView.getBoxData().getWidth() > 0) {
            return Math.round(boxView.getViewRoot().getCssPixel(boxView.getBoxData().getWidth()));
        }

        return getFallbackWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        int explicitHeight = -1;

        if (StringUtils.isEmpty(sourceFile)) {
            explicitHeight = getSourceSize();
            if (explicitHeight >= 0) {
                return explicitHeight;
            }
        }

        explicitHeight = getExplicitHeight();
        if (explicitHeight >= 0) {
            return explicitHeight;
        }

        explicitHeight = getMediaHeight();
        if (explicitHeight >= 0) {
            return explicitHeight;
        }

        BoxView boxView = getBoxView();
        if (boxView.getBoxData().getHeight() > 0) {
            return Math.round(boxView.getViewRoot().getCssPixel(boxView.getBoxData().getHeight()));
        }

        return getFallbackHeight();
    }

    protected abstract int getDefaultWidth();

    protected abstract int getSourceSize();

    protected int getExplicitWidth() {
        if (explicitWidthProperty != null) {
            // Returns -1 when no explicit length is set, so the next size source is tried.
            return explicitWidthProperty.getPixels();
        } else {
            return -1;
        }
    }

    protected int getExplicitHeight() {
        if (explicitHeightProperty != null) {
            return explicitHeightProperty.getPixels();
        } else {
            return -1;
        }
    }

    /**
     * Ask implementation for the resolved media width or -1 if unknown.
     *
     * @return Media width in pixel
     */
    protected abstract int getMediaWidth();

    /**
     * Ask implementation for the resolved media height or -1 if unknown.
     *
     * @return Media height in pixel
     */
    protected abstract int getMediaHeight();

    protected int getFallbackWidth() {
        return super.getIntrinsicWidth();
    }

    protected int getFallbackHeight() {
        return super.getIntrinsicHeight();
    }

    /**
     * Merge a list of url references into a single url value.
     *
     * @param urlListSource list of references
     * @return joined url list
     */
    private CSSValueImpl joinUrlList(CSSValueImpl urlListSource) {
        // An empty list is returned unchanged.
        int length = urlListSource.getLength();
        if (length > 0) {
            StringBuilder urlBuilder = new StringBuilder();
            for (int index = 0; index < length; index++) {
                CSSValue itemValue = urlListSource.item(index);
                if (itemValue instanceof CSSValueImpl) {
                    CSSValueImpl itemSource = (CSSValueImpl) itemValue;
                    // Only loadable entries are kept. They are concatenated with no separator, so
                    // "a.mp4" and "b.ogg" give url(a.mp4b.ogg).
                    if (itemSource.isLoadableDestination()) {
                        urlBuilder.append(itemSource.getStringValue());
                    }
                }
            }
            return new CSSValueImpl("url(" + urlBuilder.toString() + ")");
        } else {
            return urlListSource;
        }
    }

    @Override
    public boolean supportsPreview() {
        return true;
    }

    /**
     * @return url of the external media file
     */
    public String getSourceFile() {
        return sourceFile;
    }

    abstract class MediaPainter {

        protected MediaReplacedElement element;

        /**
         * Create new painter and link to media element for continuous access to layout and style
         * data.
         *
         * @param element media replaced element
         */
        public MediaPainter(MediaReplacedElement element) {
            this.element = element;
        }

        /**
         * Paint a container for the media element.
         *
         * @param g2 target graphics context
         */
        public final void paintPlaceholder(Graphics2D g2) {
            //the actual fill
            ColorConverter colorConverter = element.getBoxView().getViewRoot().getColorConverter();
            // Sizes are read from the element on every paint, so the painter always follows the
            // current layout.
            int boxWidth = element.getIntrinsicWidth();
            int boxHeight = element.getIntrinsicHeight();
            g2.setColor(colorConverter.getColor("black"));
            g2.fill(new Rectangle2D.Float(0f, 0f, boxWidth, boxHeight));
        }

        public final void paintMediaOVerlay(Graphics2D g2) {
            int boxWidth = element.getIntrinsicWidth();
            int boxHeight = element.getIntrinsicHeight();

            //paint media decoded or placeholder
            paintMedia(g2, boxWidth, boxHeight, element.getSourceFile());

            if (element.hasControls) {
                //paint minimal control elements
                paintControls(g2, boxWidth, boxHeight);
            }
        }

        /**
         * Paint the media content.
         *
         * @param g2         graphics context to paint to
         * @param boxWidth   width of the element
         * @param boxHeight  height of the element
         * @param sourceFile source filename for title display
         */
        protected abstract void paintMedia(Graphics2D g2, int boxWidth, int boxHeight, final String sourceFile);

        /**
         * Paint simple control elements for the media file.
         *
         * @param g2        graphics context to paint to
         * @param boxWidth  width of the element
         * @param boxHeight height of the element
         */
        protected abstract void paintControls(Graphics2D g2, int boxWidth, int boxHeight);

    }
}
