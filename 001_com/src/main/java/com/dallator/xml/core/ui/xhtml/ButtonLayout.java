/*
 * Sizes and paints a button drawn without Swing. From the text's font bounds, the padding, the
 * border width and optional preferred sizes, it computes the outer box size and a centered text
 * baseline. It then paints background, border and text into that box, starting at the origin.
 * Setters only store inputs, so layout() must run after them and before paint() or the size
 * getters, which read the fields it fills. The font and font render context must be set before
 * layout, since it calls font methods on them directly.
 */
package com.dallator.xml.core.ui.xhtml;

import com.dallator.util.awt.StringPainter;
import com.dallator.xml.core.view.css.Edge;
import com.dallator.xml.core.view.css.border.Border;
import com.dallator.xml.core.view.css.border.BorderDescriptor;
import com.dallator.xml.core.view.css.border.BorderFactory;
import com.dallator.xml.core.view.css.border.Colors;
import com.dallator.xml.core.view.css.border.Styles;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;

public class ButtonLayout {

    private String text;
    private Color color;
    private Font font;
    private FontRenderContext fontRenderContext;
    private Color backgroundColor;
    private Color borderColor;
    /**
     * Per-side colors handed to the border descriptor; setBorderColor keeps them in step with
     * borderColor.
     */
    private Colors borderColors = new Colors();
    /**
     * Starts at 0, so paint draws no border until setBorderWidth supplies a positive width.
     */
    private int borderWidth;
    private Edge borderEdge = new Edge((short) 0);
    /**
     * Border style code 174, the same code BoxViewBorderAnimator swaps to 173 while a button is
     * pressed.
     */
    private Styles borderStyles = new Styles((short) 174);
    private int paddingTop = 1;
    private int paddingRight = 1;
    private int paddingBottom = 1;
    private int paddingLeft = 1;
    /**
     * -1 means unset; layout then sizes the content from the text bounds instead.
     */
    private int preferredWidth = -1;
    private int preferredHeight = -1;

    // Output
    private int boxContentWidth;
    private int boxContentHeight;
    private int boxBorderWidth;
    private int boxBorderHeight;
    private float textX;
    private float textY;

    final StringPainter stringPainter;
    final BorderFactory borderFactory;

    /**
     * The default text, background and border colors come from the formatter's black, silver and
     * white.
     */
    public ButtonLayout(FormElementFormatter formatter) {
        this.stringPainter = formatter.getView().getViewRoot().getStringPainter();
        this.borderFactory = formatter.getBorderFactory();

        setColor(formatter.getBlack());
        setBackgroundColor(formatter.getSilver());
        setBorderColor(formatter.getWhite());

    }

    public void setText(String text) {
        this.text = text;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public void setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setBorderColor(Color borderColor) {
        this.borderColor = borderColor;
        borderColors.setColors(this.borderColor);
    }

    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
        borderEdge.setPixel(this.borderWidth);
    }

    public void setFont(Font font) {
        this.font = font;
    }

    public void setFontRenderContext(FontRenderContext fontRenderContext) {
        this.fontRenderContext = fontRenderContext;
    }

    public void setPaddingTop(int paddingTop) {
        this.paddingTop = paddingTop;
    }

    public void setPaddingRight(int paddingRight) {
        this.paddingRight = paddingRight;
    }

    public void setPaddingBottom(int paddingBottom) {
        this.paddingBottom = paddingBottom;
    }

    public void setPaddingLeft(int paddingLeft) {
        this.paddingLeft = paddingLeft;
    }

    public void setPreferredWidth(int preferredWidth) {
        this.preferredWidth = preferredWidth;
    }

    public int getPreferredWidth() {
        return preferredWidth;
    }

    public void setPreferredHeight(int preferredHeight) {
        this.preferredHeight = preferredHeight;
    }

    public int getPreferredHeight() {
        return preferredHeight;
    }

    public int getBoxContentWidth() {
        return boxContentWidth;
    }

    public int getBoxContentHeight() {
        return boxContentHeight;
    }

    public int getBoxBorderWidth() {
        return boxBorderWidth;
    }

    public int getBoxBorderHeight() {
        return boxBorderHeight;
    }

    /**
     * Example with text bounds 40.3 by 14.2, border 2 and padding 1, 3, 2, 3 (top, right, bottom,
     * left). Content width is ceil(40.3) = 41 and outer width 41 + 4 + 3 + 3 = 51; content height
     * is 15 and outer height 15 + 4 + 1 + 2 = 22. A preferred size replaces only the content part;
     * border and padding are still added.
     */
    public void layout() {
        Rectangle2D textBounds = font.getStringBounds(text, fontRenderContext);
        LineMetrics textMetrics = font.getLineMetrics(text, fontRenderContext);
        if (preferredWidth != -1) {
            boxContentWidth = preferredWidth;
        } else {
            boxContentWidth = (int) Math.ceil(textBounds.getWidth());
        }
        boxBorderWidth = boxContentWidth + borderWidth * 2 + paddingLeft + paddingRight;
        if (preferredHeight != -1) {
            boxContentHeight = preferredHeight;
        } else {
            boxContentHeight = (int) Math.ceil(textBounds.getHeight());
        }
        boxBorderHeight = boxContentHeight + borderWidth * 2 + paddingTop + paddingBottom;
        // Centers the text in the width left after padding; the border counts on both sides, so it
        // cancels out. With width 51, padding 3 and 3 and text 40.3, x = 3 + (45 - 40.3) / 2 =
        // 5.35. Adding the ascent makes y a baseline rather than a top.
        textX = paddingLeft + ((boxBorderWidth - paddingLeft - paddingRight) - (float) textBounds.getWidth()) / 2;
        textY = paddingTop + (boxBorderHeight - paddingTop - paddingBottom - (float) textMetrics.getHeight()) / 2 + textMetrics.getAscent();
    }

    public void paint(Graphics2D g) {
        // Works on a copy of the graphics so color and font changes do not leak to the caller; the
        // copy is disposed at the end.
        g = (Graphics2D) g.create();
        // Paint box background
        if (backgroundColor != null) {
            g.setColor(backgroundColor);
            g.fillRect(0, 0, boxBorderWidth, boxBorderHeight);
        }
        // Paint border
        if (borderColor != null && borderWidth > 0) {
            // The border spans the whole outer box; if the factory returns null for these
            // settings, the box is left borderless.
            Border border = borderFactory.create(new BorderDescriptor(new Rectangle(0, 0, boxBorderWidth, boxBorderHeight), borderEdge, borderStyles, borderColors, null, null, false));
            if (border != null) {
                border.paint(g);
            }
        }
        // Paint text
        if (font != null && color != null && text != null) {
            g.setColor(color);
            g.setFont(font);
            stringPainter.drawString(g, text, textX, textY);
        }
        g.dispose();
    }

}
