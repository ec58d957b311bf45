/*
 * Works out, for every styled box under a view root, a short code for how the box's range relates
 * to the ranges of a range model. It stores that code in the box's relations array at the current
 * style index. Boxes whose code is or was nonzero get their text layout invalidated or their
 * inline content laid out again. The stored codes then drive string styling, span collection for a
 * position, background fills and border painting. setRangeModel and updateStyle both trigger the
 * tree walk. Methods such as getRangeStyle and getPaintColor return null here, so applyToString
 * and fillBackground do nothing until those methods are overridden.
 */
package com.dallator.xml.core.view.css.range;

import com.dallator.util.awt.ArrowPainter;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.DomDisplayUtils;
import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.BoxModel;
import com.dallator.xml.core.view.css.BoxPosition;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.textstyle.StyleApplier;
import com.dallator.xml.core.view.css.tablelayout.OffsetMapper;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.text.AttributedString;

import org.w3c.dom.ranges.Range;

/**
 * Computes how the boxes of a view relate to the ranges of a range model,
 * stores that relation per style index on each box, and applies range
 * styling to text, spans and painting.
 */
public class RangeStyler {
    /** Default relation types that get painted */
    private static final short[] PAINT_TYPES = {1, 2};

    private ViewRoot root;
    /**
     * Slot in each box's relations array used by this styler; it stays -1 until updateStyle
     * assigns it.
     */
    private int styleIndex = -1;
    private RangeListModel rangeModel;
    /**
     * Index over the model's ranges that computeRelation uses through findSpan to pick the
     * candidate ranges for a box.
     */
    RangeIndex rangeSet;


    /** Buffer for the index span found in the range index */
    private final int[] offsets = new int[2];

    /** Walks through the model ranges overlapping a given range */
    private final RangeCursor rangeWalker = new RangeCursor(this);

    /**
     * Sets the view root and style index, reapplying styles when either changes
     */
    final void updateStyle(ViewRoot box, int styleIndex) {
        // The root is compared by reference, so calling again with the same root and index skips
        // the whole tree walk.
        if (this.root != box || this.styleIndex != styleIndex) {
            this.root = box;
            this.styleIndex = styleIndex;
            applyStyles();
        }
    }

    public final ViewRoot getRoot() {
        return root;
    }

    final int getStyleIndex() {
        return styleIndex;
    }

    /**
     * Defines range model that describes style with an implicit start and end position in a source model
     */
    public final void setRangeModel(RangeListModel rangeModel) {
        this.rangeModel = rangeModel;
        // A fresh index is built for each model, and lookups through it are enabled only while
        // styles are applied; the finally block turns them off again even if the walk throws.
        rangeSet = new RangeIndex(this.rangeModel);
        rangeSet.setUseIndex(true);
        try {
            applyStyles();
        } finally {
            rangeSet.setUseIndex(false);
        }
    }

    /** Retrieve current range model */
    public final RangeListModel getRangeModel() {
        return rangeModel;
    }

    private void applyStyles() {
        // Without a root nothing is walked; the model is still kept and gets applied on the next
        // updateStyle that sets a root.
        if (root != null && root.getLayoutState() != 1) {
            applyStylesTo(root);
        }
    }

    private void applyStylesTo(BoxView box) {
        if (isStyledType(box)) {
            applyStyle(box);
        }
        // Boxes of types 8 and 9 are still styled themselves, because isStyledType accepts them,
        // but their subtrees are skipped. Unstyled boxes still have their children visited.
        if (box.hasChildren() && !isContainerType(box)) {
            for (BoxView child = (BoxView) box.getFirstChild();
                 child != null;
                 child = (BoxView) child.getNextSibling()) {
                applyStylesTo(child);
            }
        }
    }

    final void applyStyle(BoxView box) {
        // The old code is read before the new one is stored, so finishStyle also runs when a box
        // loses its relation. Boxes at 0 both before and after skip the invalidation.
        short lastRelation = getRelation(box);
        short relation = computeRelation(box);
        storeRelation(box, relation);
        if (relation != 0 || lastRelation != 0) {
            finishStyle(box);
        }
    }

    private short computeRelation(BoxView box) {
        short result = 0;
        if (rangeModel == null) {
            return 0;
        }
        if (rangeModel.getSize() == 0) {
            return 0;
        }

        // Check if the enclosing style sets the default
        BoxView parent = (BoxView) box.getParent();
        // Parents are visited before their children in applyStylesTo, so a parent's stored code is
        // already current here. A parent that needs no style decides the child: 0 gives 0, and 1
        // gives 1 unless the parent is a bubble, which gives 0. Any other parent code falls
        // through to the child's own range check.
        if (parent != null
                && isStyledType(parent)
                && !parent.needsStyle()) {
            short parentRelation = getRelation(parent);
            switch (parentRelation) {
                case 0 :
                    return parentRelation;
                case 1 :
                    if (parent.isBubble()) {
                        return 0;
                    }
                    return parentRelation;
            }
        }
        CaretRange range = box.getBoxViewRange();
        if (range == null) {
            return 0;
        }
        // findSpan fills the shared offsets buffer with an inclusive pair of model indices, as the
        // loop's <= shows. A null result leaves the box at 0.
        int[] indices = rangeSet.findSpan(range, offsets);
        if (indices != null) {
            for (int i = indices[0], end = indices[1]; i <= end; i++) {
                short rangeRelation = DomDisplayUtils.relationOf(rangeModel.getRange(i), range);
                // Exit early where the combined relation is already decided
                switch (rangeRelation) {
                    // A 1 from any single range settles the box at once, and the remaining ranges
                    // are not checked.
                    case 1 :
                        return 1;
                    case 2 :
                        // A 2 replaces 0 or 3, but meeting an earlier 4 or 5 gives 1. For example,
                        // the codes 3, 5, 2 move the result to 3, then 5, then return 1.
                        if (result == 0
                                || result == 3) {
                            result = rangeRelation;
                        } else if (result == 4
                                || result == 5) {
                            return 1;
                        }
                        break;
                    case 3 :
                        // A 3 only fills an empty result, so it never overrides 2, 4 or 5.
                        if (result == 0) {
                            result = rangeRelation;
                        }
                        break;
                    case 4 :
                    case 5 :
                        // A 4 or 5 replaces 0 or 3. Meeting the other one of the pair collapses
                        // the result to 4, so 5 then 4 and 4 then 5 both give 4, while following a
                        // 2 returns 1. Codes outside 1 to 5 leave the result unchanged.
                        if (result == 0
                                || result == 3) {
                            result = rangeRelation;
                        } else if (result != rangeRelation) {
                            if (result == 2) {
                                return 1;
                            } else {
                                result = 4;
                            }
                        }
                        break;
                }
            }
        }
        return result;
    }



    /** Box types whose children are not visited */
    private boolean isContainerType(BoxView box) {
        switch (box.getBoxViewType()) {
            case 8 :
            case 9 :
                return true;
        }
        return false;
    }

    /** Not all box types take range styling */
    private boolean isStyledType(BoxView box) {
        // Excluded types get no stored code, yet applyStylesTo still descends into their children.
        // computeRelation also uses this test to decide whether a parent's code can stand for its
        // child.
        switch (box.getBoxViewType()) {
            case 0 :
            case 7 :
            case 10 :
            case 11 :
            case 12 :
            case 13 :
                return false;
        }
        return true;
    }


    final void finishStyle(BoxView box) {
        // The cached text layout is dropped only for inline boxes holding text or generated text.
        // Inline formatting contexts are laid out again in addition.
        if (box.isInlineBoxView() && (box.isContentText() || box.isContentGeneratedText())) {
            box.getTextData().getTextLayout().invalidate();
        }
        if (box.isInlineFormattingContext()) {
            box.getInlineData().relayout();
        }
    }

    /**
     * Stores the relation of the box at the style index and repaints the box when it changes
     */
    private void storeRelation(BoxView box, short relation) {
        if (box != null) {
            short lastRelation   = 0;

            short[] relations = box.getStyleRangeRelations();
            // A 0 never grows the array. A missing or shorter array already reads as 0 through
            // getRelation, so nothing needs storing.
            if (relation == 0) {
                if (relations != null && relations.length > styleIndex) {
                    lastRelation = relations[styleIndex];
                    relations[styleIndex] = relation;
                }
            } else {
                if (relations != null) {
                    int oldLen = relations.length;
                    // For example, a length-2 array with styleIndex 4 becomes length 5 with the
                    // first two values copied and slots 2 to 4 zero. lastRelation stays 0,
                    // matching what the missing slot read as.
                    if (oldLen <= styleIndex) {
                        short[] newPlaces = new short[styleIndex + 1];
                        for (int i = 0; i < oldLen; i++) {
                            newPlaces[i] = relations[i];
                        }
                        relations = newPlaces;
                        box.setStyleRangeRelations(relations);
                    } else {
                        lastRelation = relations[styleIndex];
                    }
                } else {
                    relations = new short[styleIndex + 1];
                    box.setStyleRangeRelations(relations);
                }

                relations[styleIndex] = relation;
            }
            // The repaint happens only on an actual change, so reapplying the same code costs no
            // paint.
            if (relation != lastRelation) {
                box.repaint();
            }
        }
    }

    /**
     * Returns the stored relation of the box at the style index, or 0
     */
    public final short getRelation(BoxView box) {
        if (box != null) {
            short[] relations = box.getStyleRangeRelations();
            // Indices past the end of the array read as 0, the same as a stored 0.
            if (relations != null && styleIndex < relations.length) {
                return relations[styleIndex];
            }
        }
        return 0;
    }

    /**
     * Whether the box has a nonzero relation that is one of the given types
     * @param box box whose stored relation is checked
     * @param extraTypes allowed relationship types, null to allow any
     */
    private boolean matchesRelation(BoxView box, short[] extraTypes) {
        short relation = getRelation(box);
        // A 0 never matches, even when no type filter is given.
        if (relation != 0) {
            if (extraTypes == null) {
                return true;
            }
            for (int i = 0; i < extraTypes.length; i++) {
                short otherRelation = extraTypes[i];
                if (relation == otherRelation) {
                    return true;
                }
            }
        }
        return false;
    }

    public  Color getBackgroundColor2(Box box) {
        return null;
    }

    public Color getForegroundColor(Box box) {
        return null;
    }

    /**
     * Returns the foreground color if it is visible and the box matches the types
     */
    final  Color colorIfMatching(BoxView box, short[] types) {
        Color color = getForegroundColor(box);
        if (ArrowPainter.isVisible(color)
                && matchesRelation(box, types)) {
            return color;
        }
        return null;
    }

    public float getOpacity(BoxView item) {
        return 0.F;
    }

    public short getFillRule(BoxView item) {
        return 1;
    }


    public Color getTextColor(BoxView item) {
        return null;
    }

    /**
     * Only fillBackground asks for these per box; drawBorder always uses PAINT_TYPES, so
     * overriding this changes only the fill.
     */
    protected short[] getPaintTypes(BoxView box) {
        return  PAINT_TYPES;
    }

    protected Color getPaintColor(BoxView box) {
        return null;
    }

    /**
     * Only collectRanges consults this switch.
     */
    protected boolean isEnabled(BoxView box) {
        return true;
    }

    /**
     * Applies the range style of a related box to the string
     */
    final void applyToString(AttributedString string, BoxView box, Range sequence) {
        // Boxes with code 0 are skipped without asking for an applier.
        if (getRelation(box) != 0) {
            StyleApplier applier = getRangeStyle(box, sequence);
            if (applier != null) {
                applier.apply(string);
            }
        }
    }

    /**
     * Returns the style applier for the box and range
     * @param sequence Range sub-sequence
     * @return Null to ignore operation
     */
    public StyleApplier getRangeStyle(Box box, Range sequence) {
        return null;
    }

    /**
     * Fills the border bounds of a matching box with a translucent paint color
     */
    public final void fillBackground(Graphics2D g, BoxView box) {
        if (matchesRelation(box, getPaintTypes(box))) {
            Color paintColor = getPaintColor(box);
            if (paintColor != null) {
                // getRGB carries the alpha in its top byte, and the addition drops the carry.
                // Opaque red 0xFFFF0000 becomes 0x7EFF0000, with alpha 126 of 255, while a fully
                // transparent color gets 0x7F.
                g.setColor(new Color(paintColor.getRGB() + 0x7F000000, true));
                Rectangle bounds = box.getBorderBounds();
                g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
            }
        }
    }

    public final void drawBorder(Graphics2D g, BoxView box) {
        if (matchesRelation(box, PAINT_TYPES)) {
            Color color = getPaintColor(box);
            if (ArrowPainter.isVisible(color)) {
                Rectangle border = box.getBorderBounds();

                // Extend vertically to cover the margin bounds
                Rectangle margin = box.getMarginBounds();

                // Only the vertical extent is widened; x and width stay those of the border. For
                // example, a border spanning 10 to 30 and a margin spanning 5 to 35 give a fill
                // from y 5 with height 30.
                if (margin.y < border.y
                        || margin.y + margin.height > border.y + border.height) {
                    int minY = Math.min(margin.y, border.y);
                    int maxY = Math.max(margin.y + margin.height, border.y + border.height);
                    border = new Rectangle(border.x, minY, border.width, maxY - minY);
                }

                g.setColor(new Color(color.getRGB() + 0x7F000000, true));
                g.fill(border);
            }
        }
    }


    /**
     * With a range, whether any model range overlapping it intersects it;
     * without one, whether the stored relation of the box is 1
     */
    public boolean containsRange(BoxView box, Range effective) {
        if (effective != null) {
            // When a range is given, the stored code is ignored: each model range the walker
            // reports as overlapping is tested for intersection in turn. advance moves on only
            // after a miss.
            if (rangeWalker.seek(effective)) {
                while (rangeWalker.nextOverlap()) {
                    Range matched = rangeWalker.current();
                    if (DomDisplayUtils.intersects(matched, effective)) {
                        return true;
                    }
                    rangeWalker.advance();
                }
            }
            return false;
        } else if (getRelation(box) == 1) {
            return true;
        }
        return false;
    }

    /**
     * Adds the range styles of the box to the position
     * @param position Use position.addSpan
     * @param box Look for applier on this box
     */
    final void collectRanges(BoxPosition position, BoxView box) {
        if (!isEnabled(box)) {
            return;
        }
        switch (getRelation(box)) {
            case 0 :
                return;
            // Codes 1 and 2 add one span for the whole box, with no sub-range passed. Any other
            // nonzero code goes to the default branch, which adds clipped spans only for boxes
            // with editable content and a non-null applier.
            case 1 :
            case 2 :
                position.addSpan(getRangeStyle(box, null));
                break;


            default :
                // Look for nested ranges if the box has editable content
                if (box.hasEditableContent() && rangeWalker.seek(box.getBoxViewRange())) {
                    StyleApplier active = getRangeStyle(box, null);
                    if (active != null) {
                        CaretRange effective = box.getBoxViewRange();
                        while (rangeWalker.nextOverlap()) {
                            Range current = rangeWalker.current();
                            // Collapsed ranges cover no characters, so they are passed over but
                            // still advanced past.
                            if (!current.getCollapsed()) {
                                applyOverlap(position, current, active, box, effective);

                            }
                            rangeWalker.advance();
                        }
                    }

                }
        }
    }

    private void applyOverlap(BoxPosition position, Range range, StyleApplier applier,
                                     BoxView box, Range boxRange) {
        short startOrder = BoundaryPoint.before(range.getStartContainer(), range.getStartOffset(),
                                                boxRange.getStartContainer(), boxRange.getStartOffset());
        // The value -32768 from either comparison makes this range add no span at all.
        if (startOrder == -32768) {
            return;
        }


        short endOrder = BoundaryPoint.before(range.getEndContainer(), range.getEndOffset(),
                                              boxRange.getEndContainer(), boxRange.getEndOffset());
        if (endOrder == -32768) {
            return;
        }
        // A positive start order with a negative end order takes the middle branch. Any
        // non-positive start order takes the prefix branch whatever the end order is, so the
        // suffix branch is reached only with a positive start order and a non-negative end order.
        if (startOrder > 0 && endOrder < 0) {
            applyMiddle(box, position, range, applier);
        } else if (startOrder <= 0) {
            applyPrefix(box, position, range, applier);
        } else if (endOrder >= 0) {
            applySuffix(box, position, range, applier);
        }
    }

    /**
     * Find the overlap and apply it onto the position
     */
    private void applyPrefix(BoxView box, BoxPosition position, Range range,
                             StyleApplier applier) {
        BoxModel model = position.getBox();
        OffsetMapper mapper = box.getTextData().getOffsetMapper();
        int modelDepth = model.getDepth();
        // Source offsets are mapped into the box's text before subtracting the depth. With depth
        // 10 and a mapped end of 14, the span covers 0 to 4; a mapped end of 10 or less adds
        // nothing.
        int endOffset = mapper.sourceToTarget(range.getEndOffset());
        if (endOffset > modelDepth) {
            position.addSpan(applier, 0, endOffset - modelDepth);
        }
    }

    private void applySuffix(BoxView box, BoxPosition position, Range range,
                             StyleApplier applier) {
        BoxModel model = position.getBox();
        OffsetMapper mapper = box.getTextData().getOffsetMapper();
        int modelDepth = model.getDepth();
        // With depth 10 and a text length of 8, modelEnd is 18, so a mapped start of 13 gives the
        // span 3 to 8, and a start of 18 adds nothing.
        int modelEnd = modelDepth + model.getText().length();
        int startOffset = mapper.sourceToTarget(range.getStartOffset());
        if (startOffset < modelEnd) {
            position.addSpan(applier, startOffset - modelDepth, modelEnd - modelDepth);
        }
    }

    private void applyMiddle(BoxView box, BoxPosition position, Range range,
                             StyleApplier applier) {
        BoxModel model = position.getBox();
        OffsetMapper mapper = box.getTextData().getOffsetMapper();
        int modelDepth = model.getDepth();
        int modelEnd = modelDepth + model.getText().length();
        int startOffset = mapper.sourceToTarget(range.getStartOffset());
        if (startOffset <= modelEnd) {
            int endOffset = mapper.sourceToTarget(range.getEndOffset());
            // With depth 10, a mapped start of 12 and a mapped end of 15 give the span 2 to 5. An
            // empty or reversed pair adds nothing.
            if (endOffset >= modelDepth && startOffset < endOffset) {
                position.addSpan(applier, startOffset - modelDepth, endOffset - modelDepth);
            }
        }
    }
}
