/*
 * Paints layout markers for a block: the default marker after the last line box, and a start or
 * end marker on each empty inline element that has break options, chosen by the box's direction.
 * prepareLayout computes the default marker's text, font, colour, position and clip once, on the
 * first paint. ensureMarkers gathers the empty-box list once, so later layout changes need a new
 * instance, which LineContext provides after clearCache. markerAt hit-tests with the same list and
 * glyph widths that paint uses. Fonts come from the box when it has every glyph of the marker;
 * otherwise a matching font is derived from the serif fallback.
 */
package com.dallator.xml.core.view.inline;

import com.dallator.util.TextUtils;
import com.dallator.util.dom.DomPosition;
import com.dallator.util.dom.DomRange;
import com.dallator.util.font.RenderableFont;
import com.dallator.xml.core.util.CssFontUtil;
import com.dallator.xml.core.util.FloatRect;
import com.dallator.xml.core.util.FontFace2;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.decoration.DecorationLayout;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.font.TextAttribute;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Objects;
import java.util.function.Predicate;

import org.w3c.dom.Element;

/**
 * Helper for painting line layout markers.
 */
public final class LineMarkers {
    /**
     * Default marker.
     */
    private static final String defaultMarker = TextUtils.PILCROW_STRING;
    /**
     * Marker used for left-to-right boxes.
     */
    private static final String startMarker = TextUtils.codePointToString(0x21B2);
    /**
     * Marker used for right-to-left boxes.
     */
    private static final String endMarker = TextUtils.codePointToString(0x21B3);
    /**
     * Holds no state, so one instance serves all uses.
     */
    private static final EmptyBoxFilter emptyBoxFilter = new EmptyBoxFilter();
    private final LayoutBox block;
    /**
     * Serif at size 20, used when a box has no font metrics and as the base for fonts derived when
     * a glyph is missing.
     */
    private final RenderableFont font;
    /**
     * Set before any check, so preparation runs at most once per instance even when no marker
     * results.
     */
    private boolean                         prepared;
    private float                           markerX;
    /**
     * markerHeight ends up as the baseline y (line top plus baseline), markerAscent as the line
     * top and markerBaseline as the line bottom; paintMarkerText uses them in that way.
     */
    private float                           markerHeight;
    private float                           markerAscent;
    private float                           markerBaseline;
    private boolean                         markerOnRight;
    /**
     * Limit on the side of the marker facing the text; paintMarkerText applies it to the right
     * side for RTL and the left side for LTR.
     */
    private float                           markerEnd;
    private AttributedString                markerText;
    private FloatRect                           clipBounds;
    /**
     * Set once gathering has run; markers stays null when no empty box was found.
     */
    private boolean collected;
    private ArrayList<LayoutBox> markers;

    public LineMarkers(LayoutBox block) {
        this.block = Objects.requireNonNull(block);
        this.font = block.getLayoutContext().getContextFontContext().findFont("Serif", 20.0f);
    }

    private void prepareLayout() {
        if (!prepared) {
            prepared = true;
            // Only the last box of a twin chain paints the end-of-block marker.
            if (!block.hasNextTwin()) {
                ViewRoot canvas = block.getLayoutContext();
                // The last box on the block's last line is unwrapped to a text layout; its owner
                // and border rectangle place the marker.
                LineBox line = block.getInlineFormattingData().getLastBox();
                InlineTextBox inline = null;
                FloatRect bounds = null;
                if (line != null) {
                    var inlineBox = line.getLastBox();
                    var layout = TextHelper.unwrap(inlineBox);
                    if (layout != null) {
                        inline = layout.getOwner();
                        bounds = layout.getBorderRectCopy();
                    }
                }
                if (inline != null && bounds != null && line != null) {
                    RenderableFont font = getMarkerFont(inline, defaultMarker);
                    markerText = new AttributedString(defaultMarker);
                    markerText.addAttribute(TextAttribute.FONT, font);
                    markerText.addAttribute(TextAttribute.FOREGROUND, getMarkerColor(inline));
                    // Highlights covering the block's element, or the range after its content, are
                    // applied to the marker text.
                    canvas.getCompositeHighlighter().applyToText(markerText, block, getMarkerArea());
                    boolean rtl = isRtl(block);
                    var padding = markerPadding(inline, bounds);
                    // For RTL the marker ends 1 unit left of the last box; for LTR it starts 1
                    // unit right of the box. For example, LTR bounds x 10 and width 50 with no
                    // padding give markerX 61 and markerEnd 60.
                    if (rtl) {
                        markerX = bounds.x - 1f - measureText(defaultMarker, font) + padding;
                        markerOnRight = true;
                        markerEnd = bounds.x + padding;
                    } else {
                        markerX = bounds.x + bounds.width + 1f - padding;
                        markerOnRight = false;
                        markerEnd = bounds.x + bounds.width - padding;
                    }
                    // When the last inline is itself an empty marker box, the default marker is
                    // moved away from it by the width of that box's own start or end marker.
                    if (emptyBoxFilter.test(inline)) {
                        String epsilon = rtl ? endMarker : startMarker;
                        RenderableFont epsilonFont = getMarkerFont(inline, epsilon);
                        if (rtl) {
                            markerX -= measureText(epsilon, epsilonFont);
                        } else {
                            markerX += measureText(epsilon, epsilonFont);
                        }
                    }
                    markerHeight = line.getTopEdge() + line.getBaseline();
                    markerAscent = line.getTopEdge();
                    markerBaseline = line.getBottomEdge();
                    // Clipping applies only inside a table cell or caption; elsewhere clipBounds
                    // stays null and paint draws unclipped.
                    var clipBox = findMarkerOwner(block);
                    clipBounds = clipBox != null ? clipBox.getPaddingRectangle() : null;
                }
            }
        }
    }

    private void ensureMarkers() {
        if (!collected) {
            collected = true;
            markers = gatherMarkers(block, null);
        }
    }

    /**
     * Depth-first search. A matching box is collected and its children are not searched. The list
     * is created lazily, so null means there are no markers.
     */
    private ArrayList<LayoutBox> gatherMarkers(LayoutBox parent, ArrayList<LayoutBox> result) {
        var node = parent.getFirstChild();
        while (node != null) {
            if (emptyBoxFilter.test(node)) {
                if (result == null) {
                    result = new ArrayList<>();
                }
                result.add(node);
            } else {
                result = gatherMarkers(node, result);
            }
            node = node.getNextSibling();
        }
        return result;
    }

    public LayoutBox markerAt(float x, float y) {
        ensureMarkers();
        if (markers != null) {
            for (int i = 0; i < markers.size(); i++) {
                InlineTextBox marker = (InlineTextBox) markers.get(i);
                // y must fall within the box's outer height; then x must fall within the glyph
                // width, which extends right of the box's x for LTR and left of it for RTL. The
                // first match in tree order wins.
                if (y < marker.getPositionY()
                        || y > marker.getPositionY() + marker.getOuterHeight()) {
                    continue;
                }
                boolean rtl = isRtl(marker);
                String content = rtl ? endMarker : startMarker;
                float width = measureText(content, getMarkerFont(marker, content));
                float start;
                float end;
                if (rtl) {
                    end = marker.getPositionX();
                    start = end - width;
                } else {
                    start = marker.getPositionX();
                    end = start + width;
                }
                if (x >= start && x <= end) {
                    return marker;
                }
            }
        }
        return null;
    }

    public void paint(Graphics2D ctx) {
        prepareLayout();
        if (markerText != null) {
            Graphics2D needsPop = null;
            try {
                if (clipBounds != null) {
                    // The clip goes on a copy of the context, so the caller's clip is unchanged;
                    // the finally block disposes the copy. Each value is rounded up, so x 10.2
                    // becomes 11.
                    var clipped = (Graphics2D) ctx.create();
                    clipped.clipRect(
                            (int) Math.ceil(clipBounds.x),
                            (int) Math.ceil(clipBounds.y),
                            (int) Math.ceil(clipBounds.width),
                            (int) Math.ceil(clipBounds.height)
                    );
                    needsPop = clipped;
                }
                paintMarkerText(needsPop != null ? needsPop : ctx);
            } finally {
                if (needsPop != null) {
                    needsPop.dispose();
                }
            }
        }

        // Empty-box markers are drawn on the unclipped context.
        ensureMarkers();
        if (markers != null) {
            int count = markers.size();
            var context = block.getLayoutContext();
            var layout = context.getDecoratedTextLayout();
            for (int i = 0; i < count; ++i) {
                var marker = (InlineTextBox) markers.get(i);
                boolean rtl = isRtl(marker);
                String content = rtl ? endMarker : startMarker;
                RenderableFont font = getMarkerFont(marker, content);
                AttributedString characterIterator = new AttributedString(content);
                characterIterator.addAttribute(TextAttribute.FONT, font);
                characterIterator.addAttribute(TextAttribute.FOREGROUND, getMarkerColor(marker));
                context.getCompositeHighlighter().applyToText(characterIterator, marker, null);
                float offset = marker.getPositionX();
                if (rtl) {
                    // For RTL the glyph is drawn ending at the box's x, matching the span that
                    // markerAt tests.
                    offset -= measureText(content, font);
                }

                var decoration = layout.createLayoutState();
                decoration.setText(characterIterator);
                decoration.setX(offset);
                // y adds the box's layout offset to its position; the line top and bottom come
                // from its line break state when it has one.
                decoration.setY(marker.getPositionY() + marker.getLayoutOffset());
                decoration.setRenderContext(context.getFontRenderContext(), context.getViewTransform());
                var lineBreak = marker.getLineBreakState();
                if (lineBreak != null) {
                    decoration.setLineTop(lineBreak.getTopEdge());
                    decoration.setLineBottom(lineBreak.getBottomEdge());
                }

                decoration.paint(ctx);
            }
        }
    }

    private void paintMarkerText(Graphics2D ctx) {
        ViewRoot context = block.getLayoutContext();
        DecorationLayout decoration = context.getDecoratedTextLayout().createLayoutState();
        decoration.setText(markerText);
        decoration.setRenderContext(context.getFontRenderContext(), context.getViewTransform());
        decoration.setX(markerX);
        decoration.setY(markerHeight);
        decoration.setLineTop(markerAscent);
        decoration.setLineBottom(markerBaseline);
        // The side facing the text is limited at markerEnd, and its border, padding, margin,
        // decoration and background are omitted.
        if (markerOnRight) {
            decoration.setRightLimit(markerEnd);
            decoration.setRightBorderOmitted(true);
            decoration.setRightPaddingOmitted(true);
            decoration.setRightMarginOmitted(true);
            decoration.setRightDecorationOmitted(true);
            decoration.setRightBackgroundOmitted(true);
        } else {
            decoration.setLeftLimit(markerEnd);
            decoration.setLeftBorderOmitted(true);
            decoration.setLeftPaddingOmitted(true);
            decoration.setLeftMarginOmitted(true);
            decoration.setLeftDecorationOmitted(true);
            decoration.setLeftBackgroundOmitted(true);
        }
        decoration.paint(ctx);
    }

    /**
     * Horizontal offset applied to the marker position.
     */
    private float markerPadding(InlineTextBox inline, FloatRect bounds) {
        // A background-coloured box in layout order pushes the marker past the whole box with
        // padding bounds.width + 1. For example, in LTR a width of 50 gives 51 and puts markerX at
        // bounds.x.
        if (inline != null && inline.hasBackgroundColor() && inline.isInLayoutOrder()) {
            return bounds.width + 1f;
        } else {
            return 0f;
        }
    }

    private DomRange getMarkerArea() {
        // Prefers the whole element. Otherwise it builds a range from the block's end position to
        // the reference position when that lies after it, or else to the position just after the
        // end. Returns null if neither applies.
        Element owner = block.getElement();
        if (owner != null) {
            var owned = new DomRange();
            owned.selectNode(owner);
            return owned;
        }

        DomPosition contentEnd = block.getEndPosition();
        if (contentEnd != null) {
            DomPosition referenceStart = getReferenceBounds();
            // compareTo > 0 means the reference position lies after the content end, so the range
            // is not reversed.
            if (referenceStart != null && referenceStart.compareTo(contentEnd) > 0) {
                return new DomRange(contentEnd, referenceStart);
            } else {
                DomPosition virtualBefore = contentEnd.nextPosition();
                if (virtualBefore != null) {
                    return new DomRange(contentEnd, virtualBefore);
                }
            }
        }

        return null;
    }

    private DomPosition getReferenceBounds() {
        // Uses the next sibling's start, then the parent's position from getPosition(false), then
        // null.
        LayoutBox nextSibling = block.getNextSibling();
        if (nextSibling != null) {
            return nextSibling.getStartPosition();
        } else {
            LayoutBox parentBlock = block.getParent();
            if (parentBlock != null) {
                return parentBlock.getPosition(false);
            } else {
                return null;
            }
        }
    }

    /**
     * Chooses the marker color for a box.
     */
    private Color getMarkerColor(LayoutBox box) {
        // Uses the box's background colour when present, else the context colour, else black.
        if (box.hasBackgroundColor()) {
            return box.getBackgroundColor();
        }
        Color color = box.getLayoutContext().getContextColor();
        return color != null ? color : Color.BLACK;
    }

    private RenderableFont getMarkerFont(LayoutBox block, String marker) {
        var cfont = block != null ? block.getFontMetrics() : null;
        if (cfont == null) {
            return font;
        }

        // Returns -1 when every glyph is present. Otherwise the serif fallback is restyled with
        // the box's bold, italic and size and with normal stretch.
        int missingGlyphIndex = cfont.findFirstMissingGlyph(marker);
        if (missingGlyphIndex != -1) {
            cfont = font.deriveStyle(
                    CssFontUtil.getWeightForBold(cfont.isBold()),
                    cfont.isBold(),
                    cfont.isItalic(),
                    FontFace2.FontStretch.NORMAL,
                    cfont.getSize()
            );
        }
        return cfont;
    }

    private float measureText(String s, RenderableFont font) {
        return font.measureWidth(s, block.getLayoutContext().getFontRenderContext());
    }

    private boolean isRtl(LayoutBox inline) {
        // A null box counts as LTR.
        return inline != null && !inline.isDirectionLtr();
    }

    private LayoutBox findMarkerOwner(LayoutBox block) {
        // Climbs from the block itself to the nearest table cell or caption; null when there is
        // none.
        while (block != null && !block.isTableCell() && !block.isTableCaption()) {
            block = block.getParent();
        }
        return block;
    }

    static final class EmptyBoxFilter implements Predicate <LayoutBox> {
        @Override
        public boolean test(LayoutBox layoutBox) {
            var element = layoutBox.getElement();
            // Matches an element with no child nodes whose layout box is inline and has break
            // options; the cast relies on isInline.
            return element != null && !element.hasChildNodes() && layoutBox.isInline()
                    && ((InlineTextBox)layoutBox).hasBreakOptions();
        }
    }

}
