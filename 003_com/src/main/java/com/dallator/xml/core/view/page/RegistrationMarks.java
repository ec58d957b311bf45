/*
 * Paints four registration marks, one centered outside each edge of a page box's trim area, and
 * decides whether they are shown. The mark shape is built once at the origin and cached; drawMark
 * moves it to each position, fills it and moves it back. isVisible requires a positive size and
 * gap, a page area wider or taller than the trim area, and a built shape. paint checks isVisible
 * first, so drawMark never sees a null shape. Each mark's distance from the trim edge comes from
 * getMarkOffset, which clamps it to the room the trim gap leaves.
 */
package com.dallator.xml.core.view.page;

import com.dallator.util.FloatTolerance;
import com.dallator.xml.core.util.FloatRect;
import com.dallator.xml.core.view.layout.LengthValue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.util.Objects;

@SuppressWarnings("checkstyle:MissingJavadocType")
final class RegistrationMarks {
    private final PageBox owner;
    private final float markSize;
    private final float markGap;
    private final Color markColor;
    private final Color dotColor;
    private final LengthValue style;
    /**
     * Set once the build has run, so a null result is remembered too and the shape is not rebuilt
     * on each visibility check.
     */
    private boolean areaComputed;
    private Area cachedArea;

    @SuppressWarnings("checkstyle:MissingJavadocMethod")
    public RegistrationMarks (final PageBox pageBox,
                              final float markSize,
                              final float markGap,
                              final Color markColor,
                              final Color dotColor,
                              final LengthValue style) {
        owner = Objects.requireNonNull(pageBox);
        this.markSize = markSize;
        this.markGap = markGap;
        this.markColor = Objects.requireNonNull(markColor);
        this.dotColor = Objects.requireNonNull(dotColor);
        this.style = style;
    }

    @SuppressWarnings("checkstyle:MissingJavadocMethod")
    public boolean isVisible () {
        if (!FloatTolerance.isGreaterThan(markSize, 0f))
            return false;

        if (!FloatTolerance.isGreaterThan(markGap, 0f))
            return false;

        final FloatRect armedRect = owner.getPageArea2();
        final FloatRect trimRect = owner.getTrimArea();
        // Hidden only when the page area exceeds the trim area in neither dimension; extra room in
        // width or height alone is enough.
        if (!FloatTolerance.isGreaterThan(armedRect.width, trimRect.width)
                && !FloatTolerance.isGreaterThan(armedRect.height, trimRect.height))
            return false;

        ensureMarkArea();
        return cachedArea != null;
    }

    @SuppressWarnings("checkstyle:MissingJavadocMethod")
    public void paint (final Graphics2D canvas) {
        if (!isVisible())
            return;

        final Color prevColor = canvas.getColor();
        final FloatRect rect = owner.getTrimArea();
        // Centers each mark along its edge. Example: trim x 100, width 400 and mark size 20 give
        // 100 + 200 - 10 = 290.
        final float markOffsetX = rect.x + rect.width / 2 - markSize / 2;
        final float markOffsetY = rect.y + rect.height / 2 - markSize / 2;
        // Top and left marks are placed the offset plus markSize before the trim edge, so their
        // near side sits at the offset; bottom and right marks start the offset past the edge.
        drawMark(canvas, markOffsetX, rect.y - getMarkOffset(false, true) - markSize);
        drawMark(canvas, markOffsetX, rect.getBottom() + getMarkOffset(false, false));
        drawMark(canvas, rect.x - getMarkOffset(true, true) - markSize, markOffsetY);
        drawMark(canvas, rect.getRight() + getMarkOffset(true, false), markOffsetY);
        canvas.setColor(prevColor);
    }

    private void drawMark (final Graphics2D canvas,
                           final float offsetX,
                           final float offsetY) {

        // The shared area is moved in place to the mark position and moved back afterwards, so it
        // stays at the origin for the next mark; without the reverse translation every later mark
        // would be shifted.
        final AffineTransform cachedTf = new AffineTransform();
        cachedTf.setToTranslation(offsetX, offsetY);
        cachedArea.transform(cachedTf);
        canvas.setColor(dotColor);
        // A full disc in dotColor is filled under the mark first, then the mark area in markColor
        // on top of it.
        canvas.fill(new Ellipse2D.Float(offsetX, offsetY, markSize, markSize));
        canvas.setColor(markColor);
        canvas.fill(cachedArea);
        cachedTf.setToTranslation(-offsetX, -offsetY);
        cachedArea.transform(cachedTf);
    }

    private float getMarkOffset (final boolean isXAxis, final boolean start) {
        final float initMarkOffset = owner.getBleedGapX(isXAxis, start);
        float baseOffset;
        // Only pixel or percent-like lengths are resolved, with the bleed gap as base; a null or
        // other style uses the bleed gap itself.
        if (style == null || !(style.isPixel() || style.isPercentLike())) {
            baseOffset = initMarkOffset;
        }
        else {
            baseOffset = style.resolve(initMarkOffset);
        }

        // The offset is limited to the trim gap minus the mark size and is never below zero.
        // Example: bleed gap 30, trim gap 40 and mark size 20 give min(30, 20) = 20; with a trim
        // gap of 15 the limit is 0.
        final float maxOffset = owner.getTrimGapX(isXAxis, start) - markSize;
        return Math.max(Math.min(baseOffset, Math.max(0f, maxOffset)), 0f);
    }

    // Builds the mark shape once and caches it
    private void ensureMarkArea () {
        if (!areaComputed) {
            cachedArea = buildMarkArea(0f, 0f);
            areaComputed = true;
        }
    }

    private Area buildMarkArea (final float x,
                                final float y) {
        // These checks repeat isVisible's; a null result, cached by ensureMarkArea, means nothing
        // is drawn.
        if (!FloatTolerance.isGreaterThan(markSize, 0f))
            return null;

        if (!FloatTolerance.isGreaterThan(markGap, 0f))
            return null;

        final float scale = markSize / 2;

        /** crosshair scale factor */
        final float spc = markSize / 4;

        /** border offset factor */
        final float off = spc / 3;
        final float sgs = off * 2;
        // Example: markSize 24 and markGap 2 give scale 12, spc 6, off 2, sgs 4 and sgp 1. The
        // ring runs from 2 to 22 and its hole from 4 to 20, so the ring is markGap thick.
        final float sgp = markGap / 2;
        final float poX = x + scale;
        final float poY = y + scale;
        final Area area = new Area();

        // Main ring
        final Shape shp1 = new Ellipse2D.Float(x + off, y + off, markSize - sgs, markSize - sgs);
        area.add(new Area(shp1));
        final Shape shp2 = new Ellipse2D.Float(x + off + markGap, y + off + markGap, markSize - sgs - markGap * 2,
                                               markSize - sgs - markGap * 2);
        area.subtract(new Area(shp2));

        // Middle dot
        final Shape shp3 = new Ellipse2D.Float(poX - spc, poY - spc, scale, scale);
        // The dot has diameter scale and is centered on (poX, poY); the two subtracted bars then
        // cut a cross of width markGap through it.
        area.add(new Area(shp3));

        // Vertical cross
        final Shape shp4 = new Rectangle2D.Float(poX - sgp, poY - spc, markGap, scale);
        area.subtract(new Area(shp4));

        // Horizontal cross
        final Shape shp5 = new Rectangle2D.Float(poX - spc, poY - sgp, scale, markGap);
        area.subtract(new Area(shp5));

        // Vertical out
        final Shape shp6 = new Rectangle2D.Float(poX - sgp, y, markGap, spc);
        // Tick bars spc long and markGap wide run from the mark's outer edge inward to the dot's
        // edge: the top one from y, the bottom one from poY + spc, with matching horizontal ones.
        area.add(new Area(shp6));
        final Shape shp7 = new Rectangle2D.Float(poX - sgp, poY + spc, markGap, spc);
        area.add(new Area(shp7));

        // Horizontal out
        final Shape shp8 = new Rectangle2D.Float(x, poY - sgp, spc, markGap);
        area.add(new Area(shp8));
        final Shape shp9 = new Rectangle2D.Float(poX + spc, poY - sgp, spc, markGap);
        area.add(new Area(shp9));

        return area;
    }

}
