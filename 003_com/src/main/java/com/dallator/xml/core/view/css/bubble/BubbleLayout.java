package com.dallator.xml.core.view.css.bubble;

import com.dallator.xml.core.util.LruMap;
import com.dallator.util.awt.AwtUtils;
import com.dallator.xml.core.util.BoxRect;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.MarginBox;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.PageContainerBox;
import com.dallator.xml.core.view.css.SubtreeTraitsManager;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * BubbleLayout calculates layout information for bubbles and sets this data on the affected
 * LayoutBoxes. BubbleData has layout attributes and a reference to a predecessor in this instance.
 *
 */
public class BubbleLayout {

    /**
     * Orders bubbles top to bottom by margin-box y minus bubble size.
     */
    private static final PositionComparator POSITION_ORDER = new PositionComparator();
    /**
     * The last stroke width that was used to return a stroke instance
     */
    private float strokeWidth;
    /**
     * Stroke instance that is currently stored.
     */
    private BasicStroke stroke;

    private final LruMap<ImageKey, BufferedImage> imageCache = new LruMap<ImageKey, BufferedImage>(128);

    /**
     * Lays out location for bubbles 
     * 
     * @param container either the viewport or a page box
     */
    public void layout(final PageContainerBox container) {
        // Null, not an empty list, means no bubbles were found.
        final List<BlockBox> bubbles = collectBubbles(container);
        if (bubbles == null) {
            // no bubbles at all - nothing to do here
            return;
        }

        // Absolute positions must be current before margin boxes are read for sorting and
        // placement.
        container.computeAbsolutePositionInSubtree();

        Collections.sort(bubbles, POSITION_ORDER);

        BlockBox last = null;
        PageBox pageBox = container.isPageBox() ? (PageBox) container : null;
        for (final BlockBox b : bubbles) {
            // Each bubble is chained to the one placed just before it, which later lets shrinking
            // and spreading walk back up the chain.
            placeBubble(b, last, pageBox);
            last = b;
        }

        if (pageBox != null) {
            // Only pages have a bottom to overflow; the viewport is not adjusted.
            adjustForPage(last, pageBox);
        }
    }

    private List<BlockBox> collectBubbles(
            final PageContainerBox container) {
        // Traversal stops at the container's next sibling, so only this container's subtree is
        // visited.
        final BlockBox stopHere = container.getNextSibling();
        BlockBox current = container.getFirstChild();
        // skip margin boxes
        while (current != null && current.isPageMarginBox()) {
            current = current.getNextSibling();
        }
        List<BlockBox> bubbles = null;
        while (current != null && current != stopHere) {
            // Irrelevant subtrees are skipped whole.
            if (!SubtreeTraitsManager.hasBubbleTrait(current)) {
                current = current.iterateNextBoxViewSkipSubtree();
                continue;
            }
            if (current.isBubble()) {
                if (bubbles == null) {
                    bubbles = new ArrayList<BlockBox>();
                }
                bubbles.add(current);
                // Geometry is reset while collecting so earlier layouts do not affect the sort.
                reset(current);
            }
            current = current.iterateNextBoxView();
        }
        return bubbles;
    }

    /**
     * Resets the geometry of a bubble.
     * This especially means the gap, size, offset and bubbleBox must be reset.
     */
    private void reset(final BlockBox bubble) {
        final BubbleData data = bubble.getBubbleData();
        data.setGap(0f);
        data.setSize(0f);
        data.setOffset(-1f);
        data.setBubbleBox(null);
        data.setWeight(0f);
    }

    /**
     * Place bubble.
     * 
     * @param previous a previous box. May be null, in which case there is no previous bubble.
     * @param page a page to align bubble to (in index order). May be null.
     */
    private void placeBubble(final BlockBox bubble, final BlockBox previous, 
            final PageBox page) {
        final BubbleData data = bubble.getBubbleData();
        if (previous != null) {
            data.setBubbleBox(previous);
            // align with previous bubble, even overlap if need be
            final BoxRect previousRect = previous.getMarginBox();
            // Space between the previous bubble's bottom plus its size and this bubble's top. For
            // example, previous bottom 100, size 10, this top 130 gives offset 20 and size 0; with
            // top 105 the value is -5, so size 5 and offset 0.
            final float offset = (float) (bubble.getMarginBox().y - 
                    previousRect.getMaxY() - previous.getBubbleData().getSize());
            data.setOffset(offset > 0f ? offset : 0f);
            data.setSize(offset < 0f ? -offset : 0f);
        } else {
            // bubble goes upwards, if in top position align with page (in this case offset is
            // negative)
            final BoxRect bubbleRect = bubble.getMarginBox();
            if (page != null) {
                // adjust page (content) alignment
                final BoxRect pageBounds = getContentBounds(page);
                // A bubble above the page content area gets a size equal to the overhang; its
                // offset is how far it starts below that top.
                data.setSize(Math.max(pageBounds.y - bubbleRect.y, 0f));
                data.setOffset(Math.max(bubbleRect.y - pageBounds.y, 0f));
            } else {
                // bubble goes upwards from top of viewport
                data.setSize(Math.max(-bubbleRect.y, 0f));
                data.setOffset(0f);
            }
        }

        // set gap to align text bubble with page border
        if (page != null) {
            final MarginBox pageMargin = page.findPageMarginBox(
                    (short) 578);
            if (pageMargin != null) {
                // Gap is the horizontal distance from the page content's right edge to the content
                // edge of that margin box; setGap clamps negative values to 0.
                data.setGap((float) (pageMargin.getContentBox().getMaxX() - 
                        page.getContentBox().getMaxX()));
            }
        }
    }

    /**
     * If a page is specified then possibly the collection of bubbles overlaps with
     * page border, executing this method shrinks or expands the bubbles to let them fit
     * on page.
     */
    private void adjustForPage(final BlockBox last, final PageBox page) {
        // detect overlap
        final BoxRect lastRect = last.getMarginBox();
        final BoxRect pageRect = getContentBounds(page);
        final BubbleData data = last.getBubbleData();
        // Amount by which the last bubble's bottom plus its size passes the page content bottom.
        float excess = (float) (lastRect.getMaxY() + data.getSize() - pageRect.getMaxY());
        if (excess > 0f) {
            // last has overlap, shrink bubble hierarchy
            excess -= shrinkBubble(last, excess);
            if (excess > 0) {
                // still has overlap, try to resize bubble boxes
                spreadUp(last, excess);
            }
        }
    }

    private float shrinkBubble(final BlockBox box, float excess) {
        final BubbleData boxData = box.getBubbleData();
        final float offset = boxData.getOffset();
        float diff;
        // If the excess exceeds this offset, the offset is zeroed and the rest is passed to the
        // previous bubble. Sizes shrink by whatever amount was removed.
        if (excess > offset) {
            excess -= offset;
            diff = offset;
            boxData.setOffset(0f);
            final BlockBox previous = boxData.getBubbleBox();
            if (previous != null) {
                diff += shrinkBubble(previous, excess);
            }
        } else {
            boxData.setOffset(offset - excess);
            diff = excess;
        }
        if (diff != 0f) {
            boxData.setSize(boxData.getSize() - diff);
        }
        return diff;
    }

    /**
     * Shrinks content heights toward min-height, walking back up the chain, and grows the sizes of
     * the bubbles already visited by the same (negative) diff. A bubble with a nonzero weight is
     * never shrunk twice.
     */
    private void spreadUp(BlockBox bubble, float excess) {
        final ArrayList<BlockBox> chain = new ArrayList<BlockBox>();
        //size selection for text and bubble
        do {
            final BubbleData bubbleData = bubble.getBubbleData();
            final BoxRect contentBox = bubble.getContentBox();
            final float minHeight = bubble.getMinHeight();
            if (bubbleData.getWeight() == 0f && contentBox.height > minHeight) {
                // For example, height 50, min 30, excess 35: diff is -20 and the excess left is
                // 15.
                float diff = Math.max(contentBox.height - excess, minHeight) - contentBox.height;
                excess = Math.max(excess + diff, 0f);
                bubbleData.setWeight(diff);
                for (int i = chain.size() - 1; i >= 0; i--) {
                    final BubbleData data = chain.get(i).getBubbleData();
                    data.setSize(data.getSize() + diff);
                }
            }
            chain.add(bubble);
            bubble = bubbleData.getBubbleBox();
        } while (excess > 0f && bubble != null);
    }

    private BoxRect getContentBounds(final PageBox page) {
        // A null page gives null bounds.
        if (page == null) {
            return null;
        }
        final MarginBox pageMargin = page.findPageMarginBox(
                (short) 578);
        return pageMargin != null ? 
            pageMargin.getContentBox() : page.getMarginBox();
    }

    /**
     * Returns a stroke of the given width, reusing the last one while the width is unchanged.
     */
    public BasicStroke getStroke(float width) {
        // Only one stroke is cached; switching between widths builds a new one each time.
        if (stroke == null || width != strokeWidth) {
            strokeWidth = width;
            stroke = new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1f);
        }
        return stroke;
    }

    /**
     * Returns a cached image for a round bubble.
     * @param color the text bubble line color
     * @param decorationSize scale of the image; its width is six times this value
     * @return a bubble image for this layout
     */
    public BufferedImage getBubbleImage(final Color color, final float decorationSize) {
        // Colors equal in RGB and alpha with equal size share one image; up to 128 images are
        // kept.
        final ImageKey key = new ImageKey(color, decorationSize);
        BufferedImage image = imageCache.get(key);
        if (image == null) {
            image = createImage(color, decorationSize);
            imageCache.put(key, image);
        }
        return image;
    }

    private BufferedImage createImage(final Color color, final float decorationSize) {
        // A one-pixel-high strip six times the size wide. Its middle half is opaque color and the
        // rest is the same RGB with zero alpha; for size 2 the width is 12 and pixels 3 to 8 are
        // opaque.
        final BufferedImage bubbleImage = new BufferedImage(
                (int) Math.ceil(decorationSize * 6f), 1, 
                BufferedImage.TYPE_INT_ARGB);
        final int colorWithoutAlpha = color.getRGB() & 0x00FFFFFF;
        final int ovalWidth = bubbleImage.getWidth() / 2;
        final int xStart = bubbleImage.getWidth() / 4;
        for (int x = 0; x < bubbleImage.getWidth(); x++) {
            if (x >= xStart && x < ovalWidth + xStart) {
                bubbleImage.setRGB(x, 0, color.getRGB());
            } else {
                bubbleImage.setRGB(x, 0, colorWithoutAlpha);
            }
        }
        return AwtUtils.copyToCompatibleImage(bubbleImage);
    }

    /**
     * Clears image cache.
     */
    public void clearCache() {
        imageCache.clear();
    }

    /**
     * Position comparator for bubbles. The source margin box's y with bubble size is used for
     * sorting order.
     */
    static final class PositionComparator implements Comparator<BlockBox> {

        @Override
        public int compare(final BlockBox o1, final BlockBox o2) {
            // signum avoids an int overflow or truncation of the float difference to 0.
            return (int) Math.signum((o1.getMarginBoxY() - o1.getBubbleData().getSize())
                    - (o2.getMarginBoxY() - o2.getBubbleData().getSize()));
        }
    }

    static final class ImageKey {

        private final int rgb;
        private final int alpha;
        private final float size;

        public ImageKey(Color color, final float size) {
            this.rgb = color.getRGB();
            this.alpha = color.getAlpha();
            this.size = size;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + this.alpha;
            result = prime * result + this.rgb;
            // floatToIntBits keeps hashCode consistent with equals, including for NaN and -0.
            result = prime * result + Float.floatToIntBits(this.size);
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final ImageKey other = (ImageKey) obj;
            if (this.alpha != other.alpha) {
                return false;
            }
            if (this.rgb != other.rgb) {
                return false;
            }
            if (Float.floatToIntBits(this.size) != Float.floatToIntBits(other.size)) {
                return false;
            }
            return true;
        }
    }
}
