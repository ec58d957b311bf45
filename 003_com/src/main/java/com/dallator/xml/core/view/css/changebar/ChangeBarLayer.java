/*
 * Collects change bars for a page or continuous container and turns them into rectangles that can
 * be painted. collect walks the box tree below the container, and each child with ChangeBarData is
 * registered through addChangeBar on the layer of its page, or of its column when the data is
 * column based. createKey turns the data into a ChangeBarKey with resolved align and offset, and
 * addSpanRange adds the child's vertical extent, relative to the container, to the ChangeBarSpan
 * for that key. getShapes collects on demand when nothing has been registered and caches one
 * ChangeBarShape per span; adding a range or calling reset drops the cache.
 */
package com.dallator.xml.core.view.css.changebar;

import com.dallator.util.FloatUtils;
import com.dallator.xml.core.util.BoxRect;
import com.dallator.xml.core.view.css.BaseFragment;
import com.dallator.xml.core.view.css.BoxLayoutInfo;
import com.dallator.xml.core.view.css.InlineBox;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.LineBox;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.PageContainerBox;
import com.dallator.xml.core.view.css.SubtreeTraitsManager;
import com.dallator.xml.core.view.css.boxes.ColumnBox;
import com.dallator.xml.core.view.css.boxes.MultiColumnFormatter;
import com.dallator.xml.core.view.css.highlight.RangeStyle;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ChangeBarLayer {
    
    /**
     * Container whose margins and top edge anchor every bar position.
     */
    private final PageContainerBox box;
    
    /**
     * Spans keyed by style: null until something registers, then an immutable singleton or empty
     * map, and copied into a LinkedHashMap when a second distinct key arrives, so shapes follow
     * the order in which keys were first added.
     */
    private Map<ChangeBarSpan.ChangeBarKey, ChangeBarSpan> regions = null;
    
    private ChangeBarShape[] shapes = null;
    
    public ChangeBarLayer(PageContainerBox box) {
        this.box = box;
    }
    
    /**
     * Returns the cached array when there is one; otherwise it builds one shape per span, with one
     * rectangle per stored interval.
     */
    public ChangeBarShape[] getShapes() {
        if (shapes == null) {
            if (regions == null) {
                collect();
                if (regions == null) { // no change bars at all
                    shapes = new ChangeBarShape[0];
                    return shapes;
                }
            }
            
            int i = 0;
            shapes = new ChangeBarShape[regions.size()];
            // We add the top margin in order to get a border-box y position.
            float x, y = box.getMarginTop();
            
            
            for (ChangeBarSpan region : regions.values()) {
                
                ChangeBarShape shape = new ChangeBarShape();
                Iterator<ChangeBarSpan.Interval> ranges = region.getRanges();
                List<Shape> paintRegion = new LinkedList<Shape>();
        
                x = 0;
                
                float barWidth = region.getWidth();
                // For a continuous box the margins come from its first child's first child, as in
                // createKey.
                BlockBox marginBorderBox = box;
                if (marginBorderBox.isContinuousBox()) {
                    marginBorderBox = marginBorderBox.getFirstChild().getFirstChild();
                }
                
                // Align 164 places the bar after the right margin edge,
                // any other align places it before the left margin edge.
                if (region.getAlign() == 164) {
                    // Example: margin box width 600, right margin 50, offset 10 gives x = 560;
                    // otherwise left margin 50, bar width 3, offset 10 gives x = 37.
                    x += marginBorderBox.getMarginBoxWidth() - marginBorderBox.getMarginRight() + region.getOffset();
                } else {
                    // compute it left
                    x += marginBorderBox.getMarginLeft() - barWidth - region.getOffset() ;
                }
                
                while (ranges.hasNext()) {
                    ChangeBarSpan.Interval interval = ranges.next();
                    // Interval values are relative to the container's border box, so y adds its
                    // top margin to them.
                    paintRegion.add(new Rectangle2D.Float(x, y + interval.start, barWidth, interval.end - interval.start));
                }
                shape.setShapes(paintRegion.toArray(new Shape[paintRegion.size()]));
                shape.setColor(region.getColor());
                shapes[i++] = shape;
            }
        }
        return shapes; 
    }
    
    /**
     * Builds the key against the page or column, then records the range on the column's layer for
     * column-based data inside a column, and on the page's layer otherwise.
     */
    private void addChangeBar(BlockBox triggerBox, ChangeBarData data, PageContainerBox page, ColumnBox column) {
        
        ChangeBarSpan.ChangeBarKey key = createKey(data, page, column);
        if (data.columnBased && column != null) {
            column.getFloatInfo().addSpanRange(triggerBox, key);
        } else {
            page.getFloatInfo().addSpanRange(triggerBox, key);
        }
    }
    
    private void addSpanRange(BlockBox triggerBox, ChangeBarSpan.ChangeBarKey key) {
        // Any new range invalidates the cached shapes.
        shapes = null;
        
        ChangeBarSpan region;
        if (regions == null) {
            region = new ChangeBarSpan(key);
            regions = Collections.singletonMap(key, region);   
        } else {
            region = regions.get(key);
            if (region == null) {
                if (regions.size() == 1) { // the singleton map is immutable
                    regions = new LinkedHashMap<ChangeBarSpan.ChangeBarKey, ChangeBarSpan>(regions);
                }
                region = new ChangeBarSpan(key);
                regions.put(key, region);
            }
        }
        
        float minY, maxY; 
        
        // Ranges are stored relative to this y, the container's margin box y plus its top margin.
        float y = box.getMarginBoxY() + box.getMarginTop();
        
        // A line-split inline box covers the smallest top to the largest bottom of the fragments
        // reached through getParentBox; with y = 20, fragments spanning 100..120 and 130..150 give
        // 80..130.
        if (triggerBox.isInline() && ((InlineBox)triggerBox).isLineSplitted()) {
            minY = Float.MAX_VALUE;
            maxY = 0;
            for (BaseFragment fragment = ((InlineBox)(triggerBox)).getFirstFragment(); fragment != null;
                fragment = fragment.getParentBox()) {
                BoxRect fragmentBounds = fragment.getBorderBox();
                minY = Math.min(minY, fragmentBounds.y - y);
                maxY = (float) Math.max(maxY, fragmentBounds.getMaxY() - y);
            }
        } else {
            // Otherwise the range is the trigger's border box top, taken relative to y, plus its
            // border box height.
            minY = triggerBox.getMarginBoxY() + triggerBox.getMarginTop() - y;
            maxY = minY + triggerBox.getBorderBox().height;
        }
        // Empty or almost empty ranges are not stored.
        if (FloatUtils.isSignificantlyLess(minY, maxY)) {
            region.addRange(minY, maxY);
        }
    }
    
    /**
     * The anchor is the column gap for column-based data inside a column; otherwise it is the page
     * margin (or the continuous box grandchild's margin) on the side picked by align 164. Offset
     * is resolved against that anchor, and width is taken as its number.
     */
    private ChangeBarSpan.ChangeBarKey createKey(ChangeBarData data, PageContainerBox page, ColumnBox column) {
        
        short align = resolveAlign(data, page, column);
        float anchorX;
        if (data.columnBased && column != null) {
            MultiColumnFormatter formatter = (MultiColumnFormatter)column.getParent().getFormatter();
            anchorX = formatter.getColumnGap();
            
        } else {
            boolean alignIntern = align == 164;
            if (page.isContinuousBox()) {
                BlockBox marginBorderBox = page.getFirstChild().getFirstChild();
                anchorX = alignIntern ? marginBorderBox.getMarginRight() : marginBorderBox.getMarginLeft();
                
            } else {
                anchorX = alignIntern ? page.getMarginRight() : page.getMarginLeft(); 
            }
        }
        float width = data.width.number;
        float offset = data.offset.resolve(anchorX);
            
        return new ChangeBarSpan.ChangeBarKey(data, width, offset, align);
    }
    
    
    /**
     * 326 and 327 map by page side on a page box and to 378 or 379 elsewhere; 379 and every other
     * value map by the writing direction of the column or page; 164 and 166 pass unchanged. For
     * example, 326 on a right page gives 166 and on a left page gives 164.
     */
    private short resolveAlign(ChangeBarData data, PageContainerBox page, ColumnBox column) {
        PageBox p = page.isPageBox() ? (PageBox) page : null;
        short align = data.align;
        PageContainerBox p2 = (data.columnBased && column != null) ? column : page;
        switch (align) {
            case 326:
                if (p != null) {
                    if (p.isRightPage()) {
                        align = 166;   
                    } else {
                        align = 164;
                    }
                } else {
                    align = 378;
                }
                break;
            case 327:
                if (p != null) {
                    if (p.isRightPage()) {
                        align = 164;
                    } else {
                        align = 166;
                    }
                    
                } else {
                    align = 379;
                }
                break;
            case 379:
                if (p2.isLeftToRightDirection()) {
                    align = 164;
                } else {
                    align = 166;
                }
                break; 
            case 164:
            case 166:
                break;
            default:
                if (p2.isLeftToRightDirection()) {
                    align = 166;
                } else {
                    align = 164;
                }
                break;
            }
            // choose the side by comparing the free space before and after the column
            if (data.distribute && !data.columnBased && column != null) {
                // Example with p2 at x 0, no left margin, width 600, and a column from 100 to 300:
                // inner space is 100, outer is 600 - 300 - 100 = 200 > 0, so align becomes 166; a
                // value within tolerance of 0 keeps the earlier align.
                float colStartX = column.getMarginBoxX() + column.getMarginLeft();
                float colEndX = colStartX + column.getBorderBoxWidth();
                float innerFreeSpaceX = colStartX - p2.getMarginBoxX() - p2.getMarginLeft();
                float outerFreeSpaceX = (p2.getMarginBoxX() + p2.getMarginLeft() + p2.getBorderBoxWidth())  - colEndX - innerFreeSpaceX;
                if (FloatUtils.isSignificantlyGreater(outerFreeSpaceX, 0)) {
                    align = 166;
                } else if (FloatUtils.isSignificantlyLess(outerFreeSpaceX, 0)) {
                    align = 164;
                }
            }
            
        return align;
    }
    
    /**
     * Clears spans and shapes, so the next getShapes collects again.
     */
    public void reset() {
        regions = null;
        shapes = null;
    }
    
    
    /**
     * Starts at this box if it is a page or continuous box, else at its page box in paged media,
     * else at its continuous box; no page or column is known yet.
     */
    public void collect() {
        PageContainerBox b;
        if (box.isPageBox() || box.isContinuousBox()) {
            b = box;
        } else if (box.getViewRoot().isPagedMedia()) {
            b = box.getPageBox();
        } else {
            b = box.getContinuousBox();
        }
        collectChangeBars(b, null, null);
    }
    
    
    /**
     * Skips subtrees without the change-bar trait. Entering a page or column resets its layer
     * before any child registers, so collecting again does not duplicate ranges; each child is
     * registered before its own descendants.
     */
    private void collectChangeBars(BlockBox box, PageContainerBox page, ColumnBox column) {
        
        if (!SubtreeTraitsManager.hasChangeBarTrait(box)) {
            return;
        }
        if (box.isPageBox() || box.isContinuousBox()) {
            page = (PageContainerBox)box;
            if (page.hasFloatInfo()) {
                page.getFloatInfo().reset();
            }
        } else if (box.isColumnBox()) {
            column = (ColumnBox) box;
            if (column.hasFloatInfo()) {
                column.getFloatInfo().reset();
            }
        }
        
        BlockBox child = box.getFirstChild();
        
        while (child != null) {
            
            ChangeBarData data = child.getChangeBarData();
            if (data != null) {
                if (data.columnBased && column != null) {
                    column.getFloatInfo().addChangeBar(child, data, page, column);
                } else {
                    page.getFloatInfo().addChangeBar(child, data, page, column);
                }
            }
            collectChangeBars(child, page, column);
            child = child.getNextSibling();
        }
        // An undividable container whose layer received nothing gets an empty map, so its
        // getShapes returns an empty array without collecting again.
        if (box.isUndividableContainerBox() && ((PageContainerBox)box).hasFloatInfo()) {
            ChangeBarLayer f = ((PageContainerBox)box).getFloatInfo();
            if (f != null && f.regions == null) {
                f.regions = Collections.emptyMap();
            }
        }
    }
    
    /**
     * Adds one range per line of an inline formatting context that matchesBar, from the line's y
     * to y plus its height; it does nothing for a null marker or any other box.
     */
    private void addInlineSpans(BlockBox inlineBox, RangeStyle marker, ChangeBarSpan changeBar) {
        if (marker == null || !inlineBox.isInlineFormattingContext()) {
            return;
        }
        
        LineBox line = inlineBox.getInlineFormattingData().getFirstLine();
        while (line != null) {
            
            if (matchesBar(line, marker)) {
                float y = line.getYPos();
                changeBar.addRange(y, y + line.getHeight());
            }
            line = line.getNextLine();
        }
    }
    
    
    /**
     * Walks from the line's first child up through its parent infos and returns true at the first
     * nonzero relation to the marker.
     */
    private boolean matchesBar(LineBox line, RangeStyle marker) {
        
        BoxLayoutInfo info = line.getFirstChild();
        
        while (info != null) {
            
            if (marker.getRelation(info.getInlineInfo()) != 0) {
                return true;
            }
            info = info.getParentInfo();
        }
        return false;
    }
    
   
}
