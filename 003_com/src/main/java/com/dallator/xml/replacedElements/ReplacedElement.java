/*
 * Declares what a replaced element provides: layout and resize, width, height, ascent, descent and
 * baseline, style updates, release and painting. The default methods forward other names to these
 * core members, so an implementation needs only the core set.
 */
package com.dallator.xml.replacedElements;

import java.awt.Color;
import java.awt.Graphics2D;

public interface ReplacedElement
{
    int FIRST_MODE = 0;
    int SECOND_MODE = 1;
    int THIRD_MODE = 2;

    void layout();

    void reset();

    void setContext(ReplacedElementContext replacedElementContext);

    int getBaseline();

    float getDescent();

    Color getBackgroundColor();

    boolean isVisible();

    float getAscent();

    boolean isReplaced();

    boolean isInline();

    float getWidth();

    float getHeight();

    void updateStyle();

    void release();

    void resize(float availableContentWidth, float availableContentHeight);

    void paint(Graphics2D awtGraphics);

    boolean hasContent();

    void paint(Graphics2D awtGraphics, float x, float y, float w, float h, float maxBaseLine);

    // The same members under the names that the box code of the view.css design, the flow layout
    // and the editor call.

    default void init() {
        // Initialisation is the same as a plain layout call.
        layout();
    }

    default void setReplacedElementView(ReplacedElementBox replacedElementView) {
        // elements of the view.layout design take their box through setContext
    }

    /**
     * No absolute positioning step by default.
     */
    default void computeAbsolute() {
    }

    default void layout(float availableContentWidth, float availableContentHeight) {
        // Both available sizes are passed through unchanged to resize.
        resize(availableContentWidth, availableContentHeight);
    }

    /**
     * The intrinsic-size flags reuse core flags rather than measured sizes: width follows
     * isReplaced, height follows isInline and ratio follows isVisible.
     */
    default boolean hasIntrinsicWidth() {
        return isReplaced();
    }

    default boolean hasIntrinsicHeight() {
        return isInline();
    }

    default boolean hasIntrinsicRatio() {
        return isVisible();
    }

    /**
     * The intrinsic sizes are the element's current width and height.
     */
    default float getIntrinsicWidth() {
        return getWidth();
    }

    default float getIntrinsicHeight() {
        return getHeight();
    }

    default int getOrigin() {
        // The origin is the baseline value.
        return getBaseline();
    }

    default Color getDefaultBackgroundColor() {
        return getBackgroundColor();
    }

    default void paintContent(Graphics2D g) {
        paint(g);
    }

    default boolean supportsPreview() {
        // Preview support follows hasContent, while paintPreview draws nothing unless an
        // implementation overrides it.
        return hasContent();
    }

    default void paintPreview(Graphics2D g, float imageWidth, float imageHeight, float scaleFactorWidth, float scaleFactorHeight, float position) {
    }
}
