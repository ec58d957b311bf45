/*
 * Holds the shapes that paint one box's border: the painted shapes plus border, padding and
 * content boxes, corner radii and an optional corner clipper, which BackgroundPainter reads for
 * clipping. buildShapes makes these per cluster of line fragments for inline text that wraps
 * across lines. It groups fragments that sit next to each other on a line, widens a shared
 * PaintStyle over each group, trims the sides and radii that belong to the far ends, and asks the
 * context's BorderPainter for the shapes. Other boxes reuse the box's cached paint.
 */
package com.dallator.xml.core.view.background;

import com.dallator.util.TextUtils;
import com.dallator.util.awt.Paintable;
import com.dallator.xml.core.util.FloatRect;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.LengthValue;
import com.dallator.xml.core.view.inline.AbstractLayoutBox;
import com.dallator.xml.core.view.inline.InlineTextBox;
import com.dallator.xml.core.view.inline.LineBox;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

final public class PaintShapes implements Paintable {
    final static public PaintShapes[] EMPTY = new PaintShapes[0];

    private final Shape borderBox;
    private final Shape paddingBox;
    private final float[] radii;
    private final Shape contentBox;

    private final PaintedShape[] paintables;
    /**
     * True only when the set was not built as complex, at least one painted shape exists and every
     * painted shape is anti-aliased.
     */
    private final boolean simple;
    private final CornerClipper clipping;

    /**
     * Wraps a single shape, or none when shape is null, with no boxes, radii or clipper, as a
     * non-complex set.
     */
    public PaintShapes(PaintedShape shape) {
        this(shape != null ? Collections.singletonList(shape) : Collections.<PaintedShape>emptyList(),
                null,
                null,
                null,
                null,
                null,
                false);
    }

    public PaintShapes(List<PaintedShape> shapes, Shape borderBox, Shape paddingBox, float[] radii, Shape contentBox, CornerClipper clipping, boolean complex) {
        this.paintables = toPaintArray(shapes);
        this.simple = !complex && allSimple();
        this.borderBox = borderBox;
        this.paddingBox = paddingBox;
        this.radii = radii;
        this.contentBox = contentBox;
        this.clipping = clipping;
    }

    /**
     * False for an empty list as well as a null one, since toPaintArray stores null in both cases.
     */
    public boolean hasShapes() {
        return paintables != null;
    }

    private PaintedShape[] toPaintArray(List<PaintedShape> shapes) {
        if (shapes == null) {
            return null;
        }
        int size = shapes.size();
        if (size > 0) {
            return shapes.toArray(new PaintedShape[size]);
        } else {
            return null;
        }
    }

    public boolean isSimple() {
        return simple;
    }

    private boolean allSimple() {
        if (paintables != null) {
            for (int i = 0; i < paintables.length; i++) {
                PaintedShape paintedShape = paintables[i];
                if (!paintedShape.isAntiAlias()) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public void paint(Graphics g) {
        if (paintables != null) {
            Graphics2D g2 = (Graphics2D) g;
            for (int i = 0; i < paintables.length; i++) {
                PaintedShape paintedShape = paintables[i];
                paintedShape.paint(g2);
            }
        }
    }

    public Shape getBorderBox() {
        return borderBox;
    }

    public Shape getPaddingBox() {
        return paddingBox;
    }

    public Shape getContentBox() {
        return contentBox;
    }

    public PaintedShape[] getPaintables() {
        return paintables;
    }

    public float[] getRadii() {
        return radii;
    }

    public CornerClipper getClipping() {
        return clipping;
    }

    /**
     * Returns a map from the first fragment of each painted cluster to its shapes, in painting
     * order. complex stays true only when the box reports a border radius. An inline box must be
     * an InlineTextBox, or the cast fails.
     */
    static public LinkedHashMap<com.dallator.xml.core.view.inline.LayoutBox, PaintShapes> buildShapes(LayoutBox box, boolean complex) {
        if (complex) {
            BorderRadii radii = box.getBorderRadii();
            complex = radii != null && radii.hasRadius();
        }

        LinkedHashMap<com.dallator.xml.core.view.inline.LayoutBox, PaintShapes> store = new LinkedHashMap<com.dallator.xml.core.view.inline.LayoutBox, PaintShapes>();
        InlineTextBox text = box.isInline() ? (InlineTextBox) box : null;

        if (text != null && text.isLineSplitted()) {
            boolean decoration = !box.isSuppressedDecoration();
            AbstractLayoutBox start = text.getFirstFragment();
            BorderPainter builder = box.getLayoutContext().getContextBorderPainter();

            // boxStyle keeps the box's full settings. borderStyle is a deep copy whose bounds,
            // offsets and radii are reshaped per cluster and copied back from boxStyle at the
            // ends.
            PaintStyle boxStyle = box.buildBoxInfo();
            PaintStyle borderStyle = new PaintStyle(boxStyle);
            borderStyle.bounds = start.getBorderRectCopy();
            boolean ltr = box.isDirectionLtr();

            // Initialize borders
            boolean borderLeft = false;
            boolean borderRight = false;

            // The leaves are the boxes carrying the start and end edges: the first or last
            // renderable box of this text on the first and last fragment's lines, picked by
            // direction. A leaf stays null when decoration is suppressed or a twin continues the
            // text on that side, so no edge is restored there.
            com.dallator.xml.core.view.inline.LayoutBox leftLeaf = decoration && !box.hasPrevTwin() ? findCell(start.getLineBreakState(), text, !ltr) : null;
            com.dallator.xml.core.view.inline.LayoutBox rightLeaf = decoration && !box.hasNextTwin() ? findCell(text.getLastFragment().getLineBreakState(), text, ltr) : null;

            AbstractLayoutBox cell = start;
            // First fragment of the cluster that is painted next
            AbstractLayoutBox clusterStart = start;
            do {
                FloatRect fragBounds = cell.getBorderRectCopy();
                if (cell == leftLeaf) {
                    borderLeft = true;
                }
                if (cell == rightLeaf) {
                    borderRight = true;
                }

                // Widens the cluster bounds horizontally to cover the fragment: bounds at x=10
                // with width 20 and a fragment from 25 to 50 give x=10, width 40. The vertical
                // extent stays that of the cluster's first fragment.
                float oldX2 = borderStyle.bounds.getRight();
                borderStyle.bounds.x = Math.min(borderStyle.bounds.x, fragBounds.x);
                borderStyle.bounds.width = Math.max(fragBounds.getRight(), oldX2) - borderStyle.bounds.x;

                // If the next part is not adjacent, we have to paint this part.
                AbstractLayoutBox cell2 = cell.getNextFragment();
                // A cluster ends at the last fragment or where the next fragment is not a line
                // neighbour, and only then is a border built.
                if (cell2 == null || !areAdjacent(cell, cell2)) {
                    String s = cell.getText();
                    // When the cluster ends in an uncollapsed non-spacing mark, its edge moves to
                    // the border of the next box on the line, only if both share a direction.
                    // LTR cuts the width back to the source's left edge. RTL extends left only
                    // when the source lies further left. The last fragment also subtracts the text
                    // inset.
                    if (s != null && s.length() > 0 && TextUtils.isNonSpacingMark(s.charAt(s.length() - 1)) && !cell.isRemoveLastWs()) {
                        // Last char is a non-spacing mark (accent)
                        com.dallator.xml.core.view.inline.LayoutBox src = cell.getNextBox();
                        if (src != null) {
                            if (cell.isLtrDirection() && src.isLtrDirection()) {
                                borderStyle.bounds.width = src.getBorderRectCopy().x - borderStyle.bounds.x;
                                if (cell2 == null) {
                                    borderStyle.bounds.width -= text.getOuterWidthEnd();
                                }
                            } else if (!cell.isLtrDirection() && !src.isLtrDirection()) {
                                float dif = borderStyle.bounds.x - src.getBorderRectCopy().getRight();
                                if (cell2 == null) {
                                    dif -= text.getOuterWidthStart();
                                }
                                if (dif > 0) {
                                    borderStyle.bounds.x -= dif;
                                    borderStyle.bounds.width += dif;
                                }
                            }
                        }
                    }
                    // For a decorated box, complex mode zeroes the radii. An anonymous box or text
                    // with fragments also has its bottom and left offsets and insets zeroed. The
                    // checks below copy back from boxStyle what belongs to a cluster holding a
                    // leaf.
                    if (decoration) {
                        if (complex) {
                            borderStyle.metrics.setAll(LengthValue.zeroValue);
                        }

                        if (box.isAnonymous() || text == null || !text.hasNoFragments()) {
                            borderStyle.bottomOffset = 0;
                            borderStyle.bottomInset = 0;
                            borderStyle.leftOffset = 0;
                            borderStyle.leftInset = 0;
                        }
                    }

                    // Mark the visible border sides for this fragment
                    if ((borderLeft) && !ltr || (borderRight && ltr)) {
                        borderStyle.leftOffset = boxStyle.leftOffset;
                        borderStyle.leftInset = boxStyle.leftInset;
                        if (complex) {
                            borderStyle.metrics.bottomRightX = boxStyle.metrics.bottomRightX;
                            borderStyle.metrics.bottomRightY = boxStyle.metrics.bottomRightY;
                            borderStyle.metrics.topRightX = boxStyle.metrics.topRightX;
                            borderStyle.metrics.topRightY = boxStyle.metrics.topRightY;
                        }
                    }
                    if ((borderLeft && ltr) || (borderRight && !ltr)) {
                        borderStyle.bottomOffset = boxStyle.bottomOffset;
                        borderStyle.bottomInset = boxStyle.bottomInset;
                        if (complex) {
                            borderStyle.metrics.bottomLeftX = boxStyle.metrics.bottomLeftX;
                            borderStyle.metrics.bottomLeftY = boxStyle.metrics.bottomLeftY;
                            borderStyle.metrics.topLeftX = boxStyle.metrics.topLeftX;
                            borderStyle.metrics.topLeftY = boxStyle.metrics.topLeftY;
                        }
                    }
                    // A null result from the border painter leaves this cluster out of the map.
                    PaintShapes shapes2 = builder.buildBorder(borderStyle);
                    if (shapes2 != null) {
                        store.put(clusterStart, shapes2);
                    }
                    // The walk stops after the last fragment; otherwise the non-adjacent fragment
                    // opens the next cluster.
                    clusterStart = cell2;
                    cell = cell2;
                    if (cell == null) {
                        break;
                    }
                    // Reset the style for the next cluster
                    borderStyle.bounds = cell.getBorderRectCopy();

                    borderLeft = false;
                    borderRight = false;
                } else {
                    cell = cell2;
                }
            } while (true);

            return store;
        } else {
            // Unsplit text and non-inline boxes reuse the box's cached paint, but only in complex
            // mode. The key is text, which is null for a non-inline box; LinkedHashMap accepts a
            // null key. Otherwise the map comes back empty.
            PaintShapes envelope = null;
            if (complex && box.getCachedPaint() != null) {
                envelope = box.getCachedPaint();
            }
            if (envelope != null) {
                store.put(text, envelope);
            }
            return store;
        }
    }

    /**
     * Scans the line's boxes left to right for renderable boxes owned by owner. It returns the
     * first match, or the final match when last is set, or null when none matches.
     */
    private static com.dallator.xml.core.view.inline.LayoutBox findCell(LineBox line, InlineTextBox owner, boolean last) {
        com.dallator.xml.core.view.inline.LayoutBox match;
        com.dallator.xml.core.view.inline.LayoutBox cell;
        match = null;
        for (cell = line.getLeftBox(); cell != null; cell = cell.getNextBox()) {
            if (cell.getOwner() == owner && cell.isRenderable2()) {
                if (last) {
                    match = cell;
                } else {
                    return cell;
                }
            }
        }

        return match != null ? match : null;
    }

    /**
     * Either box being the other's next box counts as adjacent, so the order of the two arguments
     * does not matter.
     */
    private static boolean areAdjacent(com.dallator.xml.core.view.inline.LayoutBox box1, com.dallator.xml.core.view.inline.LayoutBox box2) {
        return box1 != null && box2 != null && (box1.getNextBox() == box2 || box2.getNextBox() == box1);
    }
}
