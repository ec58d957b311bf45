/*
 * Computes the shapes of a radio button from its size and fills them into a Graphics2D.
 * computeShape picks the explicit size or the default size. From that size it builds a disc inset
 * by the border width, a ring formed by the full ellipse minus that disc, and a centred dot inset
 * by innerRatio. paintRadio fills the disc, then the ring, then the dot when checked, and it skips
 * any shape that computeShape has not yet built.
 */
package com.dallator.xml.core.ui.xhtml;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;

/**
 * This class holds all information and code to perform shape and size computation
 * of radio buttons and to paint them.
 */
public class RadioPainter {

    public static final int BORDER_WIDTH = 1;
    public static final int DEFAULT_WIDTH = 15;
    public static final int DEFAULT_HEIGHT = 15;


    /**
     * markColor starts as the formatter's black. outerColor and innerColor start null, so the disc
     * and the ring are not painted until they are set.
     */
    private Color markColor;
    private Color outerColor;
    private Color innerColor;

    private float borderWidth = BORDER_WIDTH;
    /**
     * The fraction of the width and height used as the inset of the dot, never less than
     * borderWidth + 1.
     */
    private float innerRatio = 0.25f;

    /**
     * -1 means no explicit size; any other value, including 0, overrides the default.
     */
    private float explicitWidth = -1f;
    private float explicitHeight = -1f;

    private float defaultWidth = DEFAULT_WIDTH;
    private float defaultHeight = DEFAULT_HEIGHT;

    private boolean checked;

    private float width, height;
    
    /**
     * The disc inside the border, filled with outerColor. The ring around it is filled with
     * innerColor.
     */
    private Shape outerShape;
    private Area ringArea;
    private Shape dotShape;

    public RadioPainter(FormElementFormatter element) {
        this.markColor = element.getBlack();
    }

    public void setOuterColor(Color outerColor) {
        this.outerColor = outerColor;
    }

    public void setInnerColor(Color innerColor) {
        this.innerColor = innerColor;
    }

    public void setMarkColor(Color markColor) {
        this.markColor = markColor;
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

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    /**
     * With the defaults the box is 15 by 15, and the disc is an ellipse at (1,1) measuring 13 by
     * 13.
     */
    public void computeShape() {
        this.width = (this.explicitWidth != -1f) ? this.explicitWidth : this.defaultWidth;
        this.height = (this.explicitHeight != -1f) ? this.explicitHeight : this.defaultHeight;

        //compute the shapes relative to 0/0
        this.outerShape = new Ellipse2D.Float(
            this.borderWidth,
            this.borderWidth,
            this.width - this.borderWidth*2f,
            this.height - this.borderWidth*2);

        // The full ellipse minus the disc leaves a ring as wide as borderWidth.
        this.ringArea = new Area(new Ellipse2D.Float(0f,0f,this.width,this.height));
        this.ringArea.subtract(new Area(this.outerShape));

        // With the defaults the inset is max(2, 3.75) = 3.75, so the dot is 7.5 by 7.5 and starts
        // at (3.75, 3.75).
        float dotMinX = Math.max(this.borderWidth+1f, this.width * this.innerRatio);
        float dotMinY = Math.max(this.borderWidth+1f, this.height * this.innerRatio);

        this.dotShape = new Ellipse2D.Float(
            dotMinX,
            dotMinY,
            this.width - dotMinX*2f,
            this.height - dotMinY*2f);
    }

    public void paintRadio(Graphics2D g2d) {
        // The fill order puts the dot on top of both the disc and the ring.
        if (this.outerColor != null && this.outerShape != null) {
            g2d.setColor(this.outerColor);
            g2d.fill(this.outerShape);
        }
        if (this.innerColor != null && this.ringArea != null) {
            g2d.setColor(this.innerColor);
            g2d.fill(this.ringArea);
        }
        if (this.checked && this.markColor != null && this.dotShape != null) {
            g2d.setColor(this.markColor);
            g2d.fill(this.dotShape);
        }
    }

}
