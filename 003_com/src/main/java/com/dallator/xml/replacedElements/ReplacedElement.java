package com.dallator.xml.replacedElements;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * Contract for a box whose content draws itself; width, height, ascent and descent give its extent
 * for line layout.
 */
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

    void setSize(float availableContentWidth, float availableContentHeight);

    void paint(Graphics2D awtGraphics);

    boolean hasContent();

    void paint(Graphics2D awtGraphics, float x, float y, float w, float h, float maxBaseLine);
}
