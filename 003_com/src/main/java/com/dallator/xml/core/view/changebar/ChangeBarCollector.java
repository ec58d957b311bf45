/*
 * Gathers change-bar rectangles for one page, continuous or column container and turns them into
 * paintable geometries. collect picks a root: the container itself when it is a page or continuous
 * box, otherwise the page area in paginated layout or the continuous container. collectTree walks
 * the box tree from that root. It hands each child's ChangeBarSpec to the collector of the
 * enclosing page/continuous box or column, which merges vertical spans per ChangeBarGroup.Key and
 * records exclusion spans by name. getGeometries builds one ChangeBarGeometry per group on demand.
 * It subtracts the exclusion spans held by the nearest page or continuous ancestor and places each
 * bar beside the aligned box.
 */
package com.dallator.xml.core.view.changebar;

import com.dallator.css.CssKeyword;
import com.dallator.css.dom.CssValueExt;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.util.FloatTolerance;
import com.dallator.xml.core.util.FloatRect;
import com.dallator.xml.core.view.layout.BoxFlags;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.caret.Highlighter;
import com.dallator.xml.core.view.b.column.ColumnBox;
import com.dallator.xml.core.view.b.column.MultiColumnFormatter;
import com.dallator.xml.core.view.inline.AbstractLayoutBox;
import com.dallator.xml.core.view.inline.InlineTextBox;
import com.dallator.xml.core.view.inline.LineBox;
import com.dallator.xml.core.view.page.Container2;
import com.dallator.xml.core.view.page.PageBox;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The ChangeBarCollector attached to each Container2 collects the ChangeBarGeometries
 * for that Container2 by visiting the subtree. The collected geometries are stored
 * in a hashmap while collecting, since different change bars might have the same
 * configuration and can be merged. After collection the hashmap is converted
 * to ChangeBarGeometry[].
 */
public class ChangeBarCollector {

    /**
     * The box this collector belongs to; bar spans are measured from its top margin edge and bar
     * positions from its margins.
     */
    private final Container2 container;
    /**
     * Stays null until a bar is registered here, or until collectTree marks a visited generated
     * container with an empty map.
     */
    private Map<ChangeBarGroup.Key, ChangeBarGroup> groups = null;
    /**
     * Spans keyed by exclusion name, measured from the owning container's top margin edge; null
     * until collectNamedSpans stores one here.
     */
    private Map<String, SpanSet> namedSpans = null; // only available for page2 and continuous
    /**
     * Cached result of getGeometries; addKey and clear set it back to null so the next call
     * rebuilds it.
     */
    private ChangeBarGeometry[] geometries = null;


    public ChangeBarCollector(Container2 container) {
        this.container = container;
    }

    /**
     * The area that the bars of getGeometries cover, in the coordinates of the container's own
     * bounds (ChangeBarGeometry.paint draws them at the container's position).
     */
    public FloatRect getDecorationBounds() {
        // Takes the union of the bounds of every non-empty shape, so groups with no remaining
        // spans add nothing.
        FloatRect result = new FloatRect();
        for (ChangeBarGeometry geometry : getGeometries()) {
            for (Shape shape : geometry.getShapes()) {
                com.dallator.util.awt.GraphicsUtil.addNonEmpty(result, shape.getBounds2D());
            }
        }
        // Shapes are relative to the container's origin, which is the translation
        // ChangeBarGeometry.paint applies, so the union is shifted into the coordinates of the
        // container's position.
        result.translate(container.getPositionX(), container.getPositionY());
        return result;
    }

    /**
     * Builds the array on first use, running collect when nothing has been gathered yet, and
     * reuses it until addKey or clear drops it. Each group becomes one geometry holding one
     * rectangle per span left after exclusions.
     */
    public ChangeBarGeometry[] getGeometries() {
        if (geometries == null) {
            if (groups == null) collect();
            // Still null after collect when the walk registered no bar with this collector.
            if (groups == null) {
                geometries = new ChangeBarGeometry[0];
            } else {
                int count = 0;
                geometries = new ChangeBarGeometry[groups.size()];

                // Find the nearest page or continuous ancestor to resolve exclusion.
                Container2 exclusionRoot = container;
                // Exclusion spans are stored only on page and continuous collectors, so other
                // containers read them from the nearest such ancestor.
                if (!container.isPage2() && !container.isContinuous()) {
                    exclusionRoot = (Container2) container.findAncestor(element -> element.isPage2() || element.isContinuous());
                }
                // The entry named by the ALL keyword applies to every group; other names apply
                // only to groups whose key has the same name.
                Map<String, SpanSet> namedSpans = exclusionRoot.getNestedLayout().getNamedSpans();
                SpanSet all = namedSpans != null 
                        ? namedSpans.get(CssKeyword.ALL.toString()) : null;
                float pagePosY = 0f;
                // Exclusion spans are measured from the exclusion root's top, while group spans
                // are measured from this container's top. Example: with the container 100 below
                // the root, an exclusion from 150 to 200 is subtracted as 50 to 100.
                if (exclusionRoot != container && namedSpans != null) {
                    // only take the spacing between this container and the exclusion root
                    pagePosY = container.getSpacingTo(exclusionRoot, true);
                }
                for (ChangeBarGroup group : groups.values()) {
                    ChangeBarGeometry geometry = new ChangeBarGeometry();

                    // The group's own set is copied before any subtraction, so it stays intact for
                    // later rebuilds of the geometries.
                    SpanSet spans = group.getSpans();
                    if (namedSpans != null) {
                        boolean dirty = false;
                        SpanSet allCopy = namedSpans.get(CssKeyword.ALL.toString());
                        if (all != null) {
                            spans = new SpanSet(spans);
                            dirty = true;
                            for (Span span : allCopy) {
                                // dirty is already true whenever the all-set exists, so
                                // removeEmpty always runs after this step.
                                dirty |= spans.subtract(span.start-pagePosY, span.end-pagePosY);
                            }
                        }
                        if (group.getName() != null) {
                            SpanSet nameSet = namedSpans.get(group.getName());
                            if (nameSet != null) {
                                // Copies only if the all-step has not already made a private copy.
                                if (all == null) spans = new SpanSet(spans);
                                float containerPosY = container.getSpacingTo(container.getPageArea(), true);
                                for (Span span : nameSet) {
                                    dirty |= spans.subtract(span.start-pagePosY, span.end-pagePosY);
                                }
                            }
                        }
                        // removeEmpty drops spans whose length is zero within float tolerance, so
                        // no zero-height rectangles are emitted.
                        if (dirty) {
                            spans.removeEmpty();
                        }
                    }
                    
                    Iterator<Span> it = spans.iterator();
                    List<Rectangle2D> shapes = new LinkedList<>();

                    float dx = 0;
                    float width = group.getWidth();

                    // A continuous container aligns bars to its first grandchild box, the same box
                    // createKey uses for the offset base.
                    LayoutBox alignedElement = container;
                    if (alignedElement.isContinuous()) {
                       alignedElement = alignedElement.getFirstChild().getFirstChild();
                    }
                    // Right bars start at the outer width minus the right margin, plus the offset.
                    // Example: width 600, right margin 50, offset 10 gives dx 560. Left bars end
                    // the offset before the left margin edge: margin 50, bar width 3, offset 10
                    // gives dx 37, covering 37 to 40.
                    if (group.getAlign() == CssKeyword.RIGHT) {
                        dx += alignedElement.getOuterWidth2() - alignedElement.getMarginRightValue() + group.getOffset();
                    } else {
                        dx += alignedElement.getMarginLeftValue() - width - group.getOffset();
                    }

                    // addVerticalSpan measured spans from below the container's top margin, so
                    // adding it back puts them relative to the container's position.
                    float dy = container.getMarginTopValue();
                    while (it.hasNext()) {
                        Span current = it.next();
                        shapes.add(new Rectangle2D.Float(dx, dy + current.start, width, current.end - current.start));
                    }

                    geometry.setShapes(shapes.toArray(new Shape[shapes.size()]));
                    geometry.setColor(group.getColor());
                    geometries[count++] = geometry;
                }
            }
        }
        return geometries;
    }

    /**
     * Builds the key in the owning container's context and stores the box's span on the column's
     * collector for column-based bars, otherwise on the container's collector.
     */
    private void registerChangeBar(LayoutBox child, ChangeBarSpec spec, Container2 container, ColumnBox column) {
        ChangeBarGroup.Key key = createKey(spec, container, column);
        if (spec.columnBased && column != null) {
            column.getNestedLayout().addKey(child, key);
        } else { // fallback in case spec.columnBased && column == null
            container.getNestedLayout().addKey(child, key);
        }
    }

    /**
     * Every new span invalidates the cached geometries. The first key goes into a singleton map.
     * That map is immutable, so it is copied into a LinkedHashMap before a second key is put.
     * Insertion order then fixes the order of getGeometries.
     */
    private void addKey(LayoutBox current, ChangeBarGroup.Key key) {
        geometries = null;

        ChangeBarGroup group;
        if (groups == null) {
            group = new ChangeBarGroup(key);
            groups = java.util.Collections.singletonMap(key, group);
        } else {
            group = groups.get(key);
            if (group == null) {
                if (groups.size() == 1) {
                    groups = new LinkedHashMap<>(groups);
                }
                group = new ChangeBarGroup(key);
                groups.put(key, group);
            }
        }

        // The span is added to the group's set, which merges it with neighbours closer than the
        // set's minimum gap.
        addVerticalSpan(current, group.getSpans());
    }

    private void addVerticalSpan(LayoutBox current, SpanSet group) {
        // Attention: for wrapping inline boxes y,h is the complete contents, we need according y,h
        float px = container.getPositionY() + container.getMarginTopValue();
        float y;
        float yh;
        // A split inline text box spans all its fragments: the smallest fragment top and the
        // largest bottom. Example: fragments at 120–135 and 140–155 with px 100 give 20 to 55.
        if (current.isInline() && ((InlineTextBox) current).isLineSplitted()) {
            // get y1,yh1 for all boxes to find min/max
            y = Float.MAX_VALUE;
            yh = 0;
            AbstractLayoutBox firstBox = ((InlineTextBox) current).getFirstFragment();
            while (firstBox != null) {
                FloatRect bounds = firstBox.getBorderRectCopy();
                y = Math.min(y, bounds.y - px);
                yh = (float) Math.max(yh, bounds.getMaxY() - px);
                firstBox = firstBox.getNextFragment();
            }
        } else {
            // A box that is not split uses its position plus top margin as its top, and the height
            // of its margin rectangle as its extent.
            y = (current.getPositionY() + current.getMarginTopValue()) - px;
            yh = (y + current.getMarginRectangle().height);
        }
        // Empty or inverted extents are dropped, including the case where a split box has no
        // fragments and y stays at Float.MAX_VALUE.
        if (FloatTolerance.isLessThan(y, yh)) {
            group.add(y, yh);
        }
    }

    public Map<String, SpanSet> getNamedSpans() {
        return namedSpans;
    }

    /**
     * Forwards to the given container's collector when that is not this one. Otherwise it adds the
     * box's span under each identifier listed in the exclusion value, skipping comma separators
     * and the none keyword. A non-identifier item stops the loop, and names already added are
     * kept.
     */
    private void collectNamedSpans(LayoutBox current, ChangeBarSpec spec, Container2 container) {
        if (spec.exclusion == null) return;
        if (this.container != container) {
            // forward collecting named spans to enclosing container
            container.getNestedLayout().collectNamedSpans(current, spec, container);
        } else {
            if (namedSpans == null) {
                namedSpans = new HashMap<>();
            }
            for (int i = 0; i < spec.exclusion.getItemCount(); i++) {
                ComputedValue item = spec.exclusion.getItemAt(i);
                if (item.getOperator() == CssValueExt.OperatorType.COMMA) {
                    continue;
                }
                // The all keyword is stored like any other name; getGeometries reads it back as
                // the set applying to every group.
                if (item.isIdent() && !item.isIdentValue(CssKeyword.NONE)) {
                    String name = item.getStringValue();
                    SpanSet targetNamedSpans = namedSpans.get(name);
                    if (targetNamedSpans == null) {
                        targetNamedSpans = new SpanSet();
                        namedSpans.put(name, targetNamedSpans);
                    }
                    addVerticalSpan(current, targetNamedSpans);
                } else {
                    // IllegalValue
                    return;
                }
            }
        }
    }

    /**
     * Width comes from the spec. The offset base is the column gap for column-based bars, and
     * otherwise the margin on the side chosen by the resolved align.
     */
    private ChangeBarGroup.Key createKey(ChangeBarSpec spec, Container2 container, ColumnBox column) {
        // Alignment is resolved first because it decides which side's margin serves as the offset
        // base.
        CssKeyword align = resolveAlign(spec, container, column);
        float width;
        float offset;

        width = spec.width.value;
        if (spec.columnBased && column != null) {
            // For column-based bars the base is the gap of the multi-column formatter that lays
            // out the column's parent.
            float columnGap = ((MultiColumnFormatter) column.getParent().getLayoutNode()).getColumnGap();
            offset = columnGap;
        } else {
            boolean isRight = align == CssKeyword.RIGHT;
            if (container.isContinuous()) {
                LayoutBox containerBox = container.getFirstChild().getFirstChild();
                offset = isRight ? containerBox.getMarginRightValue() : containerBox.getMarginLeftValue();
            } else {
                offset = isRight ? container.getMarginRightValue() : container.getMarginLeftValue();
            }
        }

        // The resolved offset, not the spec's length, goes into the key, so specs resolving to
        // equal numbers share a group.
        float offsetValue = spec.offset.resolve(offset);
        return new ChangeBarGroup.Key(spec, width, offsetValue, align);
    }

    /**
     * Resolves Align consisting of: [ END | INSIDE | OUTSIDE | LEFT | RIGHT ] ||
     * [ page | column ] ? || distribute-column?
     * <li>END changes to LEFT/RIGHT depending on the direction of the container
     * <li>INSIDE changes to LEFT/RIGHT on recto/verso pages, to START without pages
     * <li>OUTSIDE changes to RIGHT/LEFT on recto/verso pages, to END without pages
     * <li>other values change to LEFT/RIGHT depending on the direction of the container
     * <li>page/column are not involved here
     * <li>distribute-column is only resolved here for change bars that are not column based
     */
    private CssKeyword resolveAlign(ChangeBarSpec spec, Container2 container, ColumnBox column) {
        // Only a page container supplies recto/verso information; without one, INSIDE and OUTSIDE
        // fall back to START and END.
        PageBox page = container.isPage2() ? (PageBox) container : null;
        CssKeyword align = spec.usedAlign;
        // Direction is read from the column for column-based bars and from the container
        // otherwise.
        Container2 columnOrNot = spec.columnBased && column != null ? column : container;
        switch (align) {
        case INSIDE:
            if (page != null) {
                align = page.isLeftPage() ? CssKeyword.LEFT : CssKeyword.RIGHT;
                break;
            }
            // no pages --> start
            align = CssKeyword.START;
            break;
        case OUTSIDE:
            if (page != null) {
                align = page.isLeftPage() ? CssKeyword.RIGHT : CssKeyword.LEFT;
                break;
            }
            // no pages --> end
            align = CssKeyword.END;
            break;
        case END:
            align = columnOrNot.isDirectionLtr() ? CssKeyword.RIGHT : CssKeyword.LEFT;
            break;
        case LEFT:
        case RIGHT:
            break;
        default:
            // START and any remaining keyword follow direction: left-to-right gives LEFT,
            // otherwise RIGHT.
            align = columnOrNot.isDirectionLtr() ? CssKeyword.LEFT : CssKeyword.RIGHT;
            break;
        }
        // gapLeft is the space to the column's left inside the container, and gapRight is the
        // right-side space minus gapLeft. Example: container 0–600 with column 0–290 gives
        // gapRight 310, so LEFT. Column 310–600 gives −310, so RIGHT. Equal gaps keep the earlier
        // value.
        if (spec.distribute && !spec.columnBased && column != null) {
            // Distribute, due the gapLeft/gapRight differences
            float left = column.getPositionX() + column.getMarginLeftValue();
            float right = left + column.getMarginBoxWidth();

            float gapLeft = left - columnOrNot.getPositionX() - columnOrNot.getMarginLeftValue();
            float gapRight = columnOrNot.getPositionX() + columnOrNot.getMarginLeftValue() + columnOrNot.getMarginBoxWidth() - right - gapLeft;

            if (FloatTolerance.isGreaterThan(gapRight, 0f)) {
                align = CssKeyword.LEFT;
            } else if (FloatTolerance.isLessThan(gapRight, 0f)) {
                align = CssKeyword.RIGHT;
            }
        }
        return align;
    }

    /**
     * Resets every cache so the next getGeometries or walk starts from nothing.
     */
    public void clear() {
        groups = null;
        geometries = null;
        namedSpans = null;
    }

    public void collect() {
        Container2 root;
        if (container.isPage2() || container.isContinuous()) {
            root = container;
        } else {
            // Not page or continuous, so this must be a changebar in a paginated layout. 
            // For paginated, start with pagearea, to find a changebar for this page.
            if (container.getLayoutContext().isPaginated()) {
                root = container.getPageArea();
            } else {
                root = container.getContinuousContainer();
            }
        }
        // Container and column start null and are filled as the walk enters page/continuous or
        // column boxes.
        collectTree(root, null, null);
    }

    private void collectTree(LayoutBox current, Container2 container, ColumnBox column) {
        // Boxes that fail BoxFlags.isSecondFlag are skipped together with their whole subtree.
        if (!BoxFlags.isSecondFlag(current)) return;

        // Each page, continuous or column collector is cleared on entry so spans from an earlier
        // walk do not pile up.
        if (current.isPage2() || current.isContinuous()) {
            container = (Container2) current;
            // Clear to discard previous run
            if (container.hasNestedLayout()) {
                container.getNestedLayout().clear();
            }
        } else if (current.isColumn()) {
            column = (ColumnBox) current;
            // Clear to discard previous run
            if (column.hasNestedLayout()) {
                column.getNestedLayout().clear();
            }
        }
        LayoutBox child = current.getFirstChild();
        while (child != null) {
            ChangeBarSpec spec = child.getChangeBarData();
            if (spec != null) {
                if (spec.color != null) {
                    // Routes the bar to the collector that owns it; registerChangeBar then repeats
                    // the same column-or-container choice.
                    if (spec.columnBased && column != null) {
                        column.getNestedLayout().registerChangeBar(child, spec, container, column);
                    } else {
                        container.getNestedLayout().registerChangeBar(child, spec, container, column);
                    }
                }
                if (spec.exclusion != null) {
                    collectNamedSpans(child, spec, container);
                }
            }
            // Depth-first recursion after the child's own registration, carrying the current
            // container and column down.
            collectTree(child, container, column);
            child = child.getNextSibling();
        }
        // A generated container that got no bars receives an empty map, so its getGeometries
        // yields an empty array without another collect.
        if (current.isGenerated() && ((Container2) current).hasNestedLayout()) {
            ChangeBarCollector nested = ((Container2) current).getNestedLayout();
            if (nested != null) {
                if (nested.groups == null) {
                    nested.groups = Collections.emptyMap();
                }
            }
        }
    }

    /**
     * For each line box of an inline formatting context that holds a highlighted box, adds the
     * span from the line's top edge to its top edge plus its height.
     */
    private void collectHighlights(LayoutBox current, Highlighter highlighter, ChangeBarGroup group) {
        if (highlighter != null && current.isInline2()) {
            LineBox firstLine = current.getInlineFormattingData().getFirstBox();
            while (firstLine != null) {
                if (isHighlighted(firstLine, highlighter)) {
                    float dy = firstLine.getTopEdge();
                    float h = firstLine.getHeight();
                    float y2 = dy + h;
                    group.getSpans().add(dy, y2);
                }
                firstLine = firstLine.getNextLine();
            }
        }
    }

    /**
     * Walks the line's boxes in logical order and returns at the first box with a highlighted
     * owner; a line without boxes yields false.
     */
    private boolean isHighlighted(LineBox firstLine, Highlighter highlighter) {
        com.dallator.xml.core.view.inline.LayoutBox last = firstLine.getFirstBox();
        while (last != null) {
            // any non-zero state counts as highlighted
            if (highlighter.getState(last.getOwner()) != 0) {
                return true;
            }
            last = last.getNextLogicalBox();
        }
        return false;
    }


}
