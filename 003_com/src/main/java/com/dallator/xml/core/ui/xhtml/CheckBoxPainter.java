/*
 * Sizes a checkbox and paints it into a Graphics2D. The constructor takes the shape factory, the
 * paint helper and the initial colours from the form element's view. computeSize picks the
 * explicit size when it has been set and the default size otherwise. paintCheckBox then fills the
 * background inside the border, draws a two-tone bevelled border and, when checked, fills a check
 * mark scaled to an inner box. width and height start at 0, so computeSize must run before
 * painting.
 */
package com.dallator.xml.core.ui.xhtml;

import com.dallator.util.awt.PaintHelper;
import com.dallator.xml.core.util.BoxRect;
import com.dallator.xml.core.view.css.border.BorderColors;
import com.dallator.xml.core.view.css.border.BorderShapes;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;

/**
 * This class holds all information and code to perform shape and size computation
 * of checkboxes and to paint them.
 */
public class CheckBoxPainter {

    /**
     * Built-in defaults: a 15 by 15 box with a border 2 pixels wide.
     */
    public static final int BORDER_WIDTH = 2;
    public static final int DEFAULT_WIDTH = 15;
    public static final int DEFAULT_HEIGHT = 15;


    private Color checkColor;
    private Color backgroundColor;
    private Color borderColor;
    /**
     * Kept holding the border colour for every side by setBorderColor.
     */
    private BorderColors colorStyle = new BorderColors();

    private float borderWidth = BORDER_WIDTH;
    /**
     * The fraction of the width and height used as the inset of the check mark, never less than
     * borderWidth + 1.
     */
    private float innerRatio = 0.1f;

    /**
     * -1 means no explicit size; any other value, including 0, overrides the default in
     * computeSize.
     */
    private float explicitWidth = -1f;
    private float explicitHeight = -1f;

    private float defaultWidth = DEFAULT_WIDTH;
    private float defaultHeight = DEFAULT_HEIGHT;

    private boolean checked;

    private float width, height;

    /**
     * Reused across paints and reset before each use, so painting does not allocate a new path
     * every time.
     */
    private GeneralPath checkPath;

    private PaintHelper painter;
    private BorderShapes shapeFactory;


    public CheckBoxPainter(FormElementFormatter element) {
        // Requires the element's box view and its view root to be available when the painter is
        // built.
        this.shapeFactory = element.getBoxView().getViewRoot().getShapeFactory();
        this.painter = element.getBoxView().getViewRoot().getPainter();
        // Initial colours: a black mark, a silver background and a white border. Each can be
        // replaced through the setters.
        this.setCheckColor(element.getBlack());
        this.setBackgroundColor(element.getSilver());
        this.setBorderColor(element.getWhite());
    }

    public void setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setBorderColor(Color borderColor) {
        this.borderColor = borderColor;
        // colorStyle gets the same colour on all sides.
        this.colorStyle.setAll(this.borderColor);
    }

    public void setCheckColor(Color markColor) {
        this.checkColor = markColor;
    }

    public void setBorderWidth(float borderWidth) {
        this.borderWidth = borderWidth;
    }

    public void setInnerRatio(float innerRatio) {
        this.innerRatio = innerRatio;
    }

    public void setExplicitWidth(float explicitWidth) {
        this.explicitWidth = explicitWidth;
    }

    public float getExplicitWidth() {
        return explicitWidth;
    }

    public void setExplicitHeight(float explicitHeight) {
        this.explicitHeight = explicitHeight;
    }

    public float getExplicitHeight() {
        return explicitHeight;
    }

    public void setDefaultWidth(float defaultWidth) {
        this.defaultWidth = defaultWidth;
    }

    public void setDefaultHeight(float defaultHeight) {
        this.defaultHeight = defaultHeight;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isChecked() {
        return this.checked;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public void computeSize() {
        // With no explicit size this gives 15 by 15; with setExplicitWidth(20) it gives 20 by 15.
        this.width = (this.explicitWidth != -1f) ? this.explicitWidth : this.defaultWidth;
        this.height = (this.explicitHeight != -1f) ? this.explicitHeight : this.defaultHeight;
    }

    public void paintCheckBox(Graphics2D g2d) {
        // paint the background
        if (this.backgroundColor != null) {
            g2d.setColor(this.backgroundColor);
            // The fill sits inside the border: with a 15 by 15 box and a border of 2 it covers x 2
            // to 13 and y 2 to 13.
            g2d.fill(new BoxRect(
                this.borderWidth,
                this.borderWidth,
                this.width - this.borderWidth*2f,
                this.height - this.borderWidth*2
                ));
        }

        // paint the border
        if (this.borderColor != null && this.borderWidth > 0f) {
            // The darkened pair runs from 0 to borderWidth along the top and left edges. The
            // lightened pair below covers the bottom and right edges, which gives the box a sunken
            // look.
            g2d.setColor(this.painter.darken(this.borderColor));
            g2d.fill(shapeFactory.horizontalTrapezoid(
                    0f,
                    this.width,
                    this.borderWidth,
                    this.width - this.borderWidth,
                    0f,
                    this.borderWidth));
            g2d.fill(shapeFactory.verticalTrapezoid(
                    0f,
                    this.borderWidth,
                    0f,
                    this.borderWidth,
                    this.height,
                    this.height - this.borderWidth));
            g2d.setColor(this.painter.lighten(this.borderColor));
            g2d.fill(shapeFactory.horizontalTrapezoid(
                    this.borderWidth,
                    this.width - this.borderWidth,
                    0f,
                    this.width,
                    this.height - this.borderWidth,
                    this.height));
            g2d.fill(shapeFactory.verticalTrapezoid(
                    this.width - this.borderWidth,
                    this.width,
                    this.borderWidth,
                    0f,
                    this.height - this.borderWidth,
                    this.height));
        }

        if (this.checkColor != null && this.checked) {
            g2d.setColor(this.checkColor);
            // With the defaults, the inset is max(3, 1.5) = 3 in each direction, so the mark fills
            // a 9 by 9 box starting at (3,3).
            float dotMinX = Math.max(this.borderWidth+1f, this.width * this.innerRatio);
            float dotMinY = Math.max(this.borderWidth+1f, this.height * this.innerRatio);
            this.drawCheckMark(g2d,
                dotMinX,
                dotMinY,
                this.width - dotMinX*2f,
                this.height - dotMinY*2f);
        }
    }

    private void drawCheckMark(Graphics2D g2d, float minX, float minY, float width, float height) {
        // The mark box is split into 11 units per axis; a 9 pixel box gives units of about 0.82
        // pixels.
        float aWidth = width/11f;
        float aHeight = height/11f;

        if (this.checkPath == null) {
            this.checkPath = new GeneralPath();
        }
        // the check mark is laid out on an 11x11 grid
        this.checkPath.reset();
        // The six points trace the outline of the tick: the short left arm rises to the right,
        // then the long right arm descends back to the bottom vertex at (4,10).
        this.checkPath.moveTo(minX+2f*aWidth, minY+4f*aHeight);
        this.checkPath.lineTo(minX+4f*aWidth, minY+6f*aHeight);
        this.checkPath.lineTo(minX+9f*aWidth, minY+1f*aHeight);
        this.checkPath.lineTo(minX+11f*aWidth, minY+3f*aHeight);
        this.checkPath.lineTo(minX+4f*aWidth, minY+10f*aHeight);
        this.checkPath.lineTo(minX+0f*aWidth, minY+6f*aHeight);
        this.checkPath.closePath();
        g2d.fill(this.checkPath);
    }


}
