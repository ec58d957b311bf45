/*
 * Turns one laid-out line of a text block into an ordered array of paintable items: background
 * rectangles from the run painter, the text of each run whose colour settings deem visible,
 * centred substitute strings, and the underline, strikethrough and overline decorations. layout
 * stores the block, line, font context and scale in fields for the length of one call. The painter
 * and the decoration styles read those fields back through their builder reference, so they work
 * only during layout. Items with a shadow are collected in decorations, and when the first one has
 * a shadow they are wrapped in a group spanning their union. Each DecorationItem passed to addItem
 * widens the running bounds, which end up on the text block.
 */
package com.dallator.xml.core.view.css.decoration;

import com.dallator.xml.core.view.decoration.DecorationType;
import com.dallator.util.awt.Paintable;

import java.awt.Color;
import java.awt.Font;
import java.awt.TexturePaint;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

/**
 * Produces the paintable items for a line of text, including underlines,
 * strikethroughs and overlines.
 */
final class DecorationBuilder {
    private final DecorationSettings settings;
    TextBlock block;
    LineBox line;
    /**
     * Reused two-element buffer that receives the x and y offset of one glyph from
     * GlyphVector.getGlyphPositions, so the per-character loop allocates no array.
     */
    private final float[] glyphPosition = new float[2];
    /**
     * Horizontal and vertical scale of the settings transform, or 1 when there is none; used to
     * size texture tiles and to snap values to device pixels.
     */
    double scaleX;
    double scaleY;
    FontRenderContext fontContext;
    private boolean useGlyphVectors;
    /**
     * Output of the current layout call in paint order; it is copied out and then cleared in the
     * finally block.
     */
    private final ArrayList<Paintable> items = new ArrayList<>();
    /**
     * Union of the left, top, right and bottom of every DecorationItem added through addItem; null
     * until the first one arrives.
     */
    private Rectangle2D.Float bounds;
    /**
     * Items that carry a shadow, painted as one merged group by mergeDecorations and then also
     * added one by one.
     */
    final ArrayList<DecorationItem> decorations = new ArrayList<>();
    private DecorationPainter painter = new DecorationPainter.SolidDecorationPainter(this);
    private DecorationStyle underlineStyle = new DecorationStyle(this);
    private DecorationStyle secondaryUnderlineStyle = new DecorationStyle(this);
    private DecorationStyle strikethroughStyle = new DecorationStyle(this);
    private DecorationStyle overlineStyle = new DecorationStyle(this);
    private PatternCache texturePatterns;
    private ShadowBuilder shadowBuilder;
    
    /**
     * The secondary underline starts disabled with a wiggly line style; layout re-enables it from
     * settings.isWiggly on each call.
     */
    public DecorationBuilder(DecorationSettings settings) {
        this.settings = settings;
        underlineStyle.setType(DecorationType.UNDERLINE);
        underlineStyle.setEnabled(true);
        secondaryUnderlineStyle.setType(DecorationType.SECONDARY_UNDERLINE);
        secondaryUnderlineStyle.setStyle(LineStyle.WIGGLY);
        secondaryUnderlineStyle.setEnabled(false);
        strikethroughStyle.setType(DecorationType.STRIKETHROUGH);
        strikethroughStyle.setEnabled(true);
        overlineStyle.setType(DecorationType.OVERLINE);
        overlineStyle.setEnabled(true);
    }
    
    /**
     * The order of steps is the paint order: the painter's rectangles come first so they sit
     * behind the text, then plain runs, substituted runs, the three decoration styles, the merged
     * shadow group followed by its members, and last the secondary underline. Returns null rather
     * than an empty array when nothing was produced.
     */
    public Paintable[] layout(TextBlock textBlock) {
        try {
            block = textBlock;
            line = textBlock.getLine();
            fontContext = textBlock.fontContext;
            AffineTransform txAffine = settings.getTransform();
            if (txAffine != null) {
                scaleX = txAffine.getScaleX();
                scaleY = txAffine.getScaleY();
            } else {
                scaleX = 1;
                scaleY = 1;
            }
            float originX = textBlock.originX, originY = textBlock.originY;
            // Glyph vectors are used only when both the settings and the text block allow them.
            useGlyphVectors = settings.useGlyphVectors() ? textBlock.glyphVectors : false;
            painter.paintRuns(originX, originY);
            placeUnderlines(originX, originY);
            placeSubstitutedRuns(originX, originY);
            underlineStyle.placeDecorations(originX, originY);
            strikethroughStyle.placeDecorations(originX, originY);
            overlineStyle.placeDecorations(originX, originY);
            mergeDecorations();
            addAllItems(decorations);
            // Read afresh on each call, so a change in settings takes effect on the next layout.
            secondaryUnderlineStyle.enabled = settings.isWiggly();
            secondaryUnderlineStyle.placeDecorations(originX, originY);
            textBlock.bounds = bounds;
            // The array is copied out before the finally block clears items, so the caller keeps
            // its items.
            return items.isEmpty() ? null : items.toArray(new Paintable[items.size()]);
        } finally {
            // Clearing the per-call fields and lists drops every reference to the block between
            // calls and gives the next call an empty start.
            fontContext = null;
            block = null;
            line = null;
            items.clear();
            bounds = null;
            decorations.clear();
        }
    }
    
    /**
     * Walks the runs left to right, advancing x by each run's width, and emits text items for
     * visible runs without substitute text; substituted runs still advance x so that later runs
     * keep their place.
     */
    private void placeUnderlines(float originX, float originY) {
        float x = originX;
        int numRuns = line.runs.size();
        for (int i = 0; i < numRuns; i++) {
            TextRun r = line.runs.get(i);
            Color color = r.textColor;
            if (r.substituteText == null && settings.isVisible(color)) {
                addCharacterRuns(x, originY, r, color);
            }
            x += r.width;
        }
    }
    
    private void addCharacterRuns(float originX, float originY, TextRun run, Color color) {
        Font font = run.font;
        String text = run.text;
        // With glyph vectors, each character becomes its own item at its glyph position relative
        // to the run origin, and all of them go to decorations; otherwise the whole run is one
        // item, held for the shadow group only if it has a shadow.
        if (useGlyphVectors) {
            GlyphVector v = font.createGlyphVector(fontContext, text);
            int len = text.length();
            for (int i = 0; i < len; i++) {
                v.getGlyphPositions(i, 1, glyphPosition);
                decorations.add(new TextDecorationItem(originX + glyphPosition[0], originY + glyphPosition[1], text.substring(i, i + 1), font, color, run.leftInset, run.topInset, run.width, run.height, run.shadow));
            }
        } else {
            TextDecorationItem item = new TextDecorationItem(originX, originY, text, font, color, run.leftInset, run.topInset, run.width, run.height, run.shadow);
            if (run.shadow != null) {
                decorations.add(item);
            } else {
                addItem(item);
            }
        }
    }

    private void placeSubstitutedRuns(float originX, float originY) {
        float x = originX;
        int numRuns = line.runs.size();
        for (int i = 0; i < numRuns; i++) {
            TextRun r = line.runs.get(i);
            Color color = r.textColor;
            if (r.substituteText != null && settings.isVisible(color)) {
                addSubstitutedRun(x, originY, r, color);
            }
            x += r.width;
        }
    }

    /**
     * For each glyph of the run's text, the substitute string is centred on the glyph's midpoint:
     * with glyph positions 0 and 10 and a substitute 4 wide, the item starts at originX + 5 - 2 =
     * originX + 3. The item's insets and size come from the substitute's string bounds rather than
     * from the run.
     */
    private void addSubstitutedRun(float originX, float originY, TextRun run, Color color) {
        Font font = run.font;
        String text = run.text;
        GlyphVector v = font.createGlyphVector(fontContext, text);
        int len = v.getNumGlyphs();
        String substitute = run.substituteText;
        for (int i = 0; i < len; i++) {
            Point2D p1 = v.getGlyphPosition(i);
            // getGlyphPosition accepts the glyph count as an index and returns the position after
            // the last glyph, so i + 1 is valid on the last pass.
            Point2D p2 = v.getGlyphPosition(i + 1);
            double pMidX = (p1.getX() + p2.getX()) / 2;
            Rectangle2D bounds = font.getStringBounds(substitute, fontContext);
            decorations.add(new TextDecorationItem((float) (originX + pMidX - bounds.getWidth() / 2), originY,
                    substitute, font, color, (float) bounds.getX(), (float) bounds.getY(), (float) bounds.getWidth(),
                        (float) bounds.getHeight(), run.shadow));
        }
    }

    /**
     * Only the first decoration's shadow is checked. When it has one, the smallest rectangle
     * containing every decoration is computed, and a DecorationGroup over that area is added if it
     * has positive width and height. The decorations list itself is handed to the group.
     */
    private void mergeDecorations() {
        int numItems = decorations.size();
        if (numItems > 0 && decorations.get(0).getShadow() != null) {
            float xStart = Float.POSITIVE_INFINITY, yStart = Float.POSITIVE_INFINITY;
            float xEnd = Float.NEGATIVE_INFINITY, yEnd = Float.NEGATIVE_INFINITY;
            for (int i = 0; i < numItems; i++) {
                DecorationItem item = decorations.get(i);
                float left = item.getLeft();
                if (left < xStart) xStart = left;
                float top = item.getTop();
                if (top < yStart) yStart = top;
                float right = item.getRight();
                if (right > xEnd) xEnd = right;
                float bottom = item.getBottom();
                if (bottom > yEnd) yEnd = bottom;
            }
            if (xStart != Float.POSITIVE_INFINITY && yStart != Float.POSITIVE_INFINITY && xEnd != Float.NEGATIVE_INFINITY && yEnd != Float.NEGATIVE_INFINITY && xEnd > xStart && yEnd > yStart) {
                addItem(new DecorationGroup(xStart, yStart, xEnd - xStart, yEnd - yStart, decorations, fontContext, getShadowBuilder()));
            }
        }
    }

    /**
     * Tiles the cached texture for the colour from the given anchor, with the tile size divided by
     * the scale so each texture pixel covers one device pixel; a texture 4 pixels wide at scaleX 2
     * repeats every 2 user units.
     */
    final TexturePaint createTexturePaint(double xAnchor, double yAnchor, Color color) {
        BufferedImage texture = getTexturePatterns().textureFor(color);
        return new TexturePaint(texture, new Rectangle2D.Double(xAnchor, yAnchor,
                texture.getWidth() / scaleX, texture.getHeight() / scaleY));
    }

    private PatternCache getTexturePatterns() {
        if (texturePatterns == null) {
            texturePatterns = new PatternCache();
        }
        return texturePatterns;
    }

    void addAllItems(ArrayList<? extends Paintable> items) {
        int num = items.size();
        for (int i = 0; i < num; i++) {
            addItem(items.get(i));
        }
    }
    
    /**
     * Only DecorationItems widen bounds; other Paintables are added in order without affecting it.
     * The first item sets bounds to its own rectangle, and later ones extend it by both corners.
     */
    void addItem(Paintable item) {
        if (item instanceof DecorationItem) {
            DecorationItem i = (DecorationItem) item;
            float left = i.getLeft(), top = i.getTop(), right = i.getRight(), bottom = i.getBottom();
            if (bounds == null) {
                bounds = new Rectangle2D.Float(left, top, right - left, bottom - top);
            } else {
                bounds.add(left, top);
                bounds.add(right, bottom);
            }
        }
        items.add(item);
    }

    /**
     * With size true, the value is scaled to device pixels, rounded, and kept at least one pixel
     * in magnitude with its sign: at scaleY 2, 0.2 becomes 0.5 and -0.2 becomes -0.5. With size
     * false it is a position floored to the pixel grid: 3.7 at scaleY 2 gives floor(7.4) / 2 =
     * 3.5. Both cases scale by scaleY.
     */
    double snapToPixels(double value, boolean size) {
        return size
            ? (value >= 0
                ? Math.round(Math.max(value * scaleY, 1)) / scaleY
                : Math.round(Math.min(value * scaleY, -1)) / scaleY)
            : Math.floor(value * scaleY) / scaleY;
    }

    private ShadowBuilder getShadowBuilder() {
        if (shadowBuilder == null) {
            shadowBuilder = new ShadowBuilder();
        }
        return shadowBuilder;
    }
}
