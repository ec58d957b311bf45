/*
 * Lays out the bubbles of a page or continuous flow, and supplies the stroke and dash image used
 * to paint their lines. Both public draw entry points reach drawBubbles, which collects the bubble
 * boxes, resets their BubbleLine state, sorts them vertically and chains each one to the bubble
 * before it as its owner. On pages, if the last bubble runs past the bottom of the target area,
 * the chain is pulled back up, first by using up slack and then by shrinking bubbles. Each
 * bubble's corrections are kept in its BubbleLine as offset, slack and layoutOffset.
 */
package com.dallator.xml.core.view.bubble;

import com.dallator.util.ReferenceCache;
import com.dallator.util.awt.GraphicsUtil;
import com.dallator.xml.core.util.FloatRect;
import com.dallator.xml.core.view.layout.BoxContextHolder;
import com.dallator.xml.core.view.layout.BoxFlags;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.page.Container2;
import com.dallator.xml.core.view.page.ContinuousContainer;
import com.dallator.xml.core.view.page.PageBox;
import com.dallator.xml.core.view.page.PageMarginBox;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lays out and renders the bubbles of a page or flow.
 */
public final class BubbleRenderer extends BoxContextHolder {

    /**
     * Holds no state, so one instance is shared by every sort.
     */
    private static final PositionComparator ORDER = new PositionComparator();

    /**
     * Width of the cached stroke, checked by strokeFor to decide whether that stroke can be
     * reused.
     */
    private float strokeWidth;

    private BasicStroke stroke;

    /**
     * Dash images keyed by color and scale, in a bounded cache created with a size of 128.
     */
    private final ReferenceCache<CacheKey, BufferedImage> imageCache = //
    ReferenceCache.<CacheKey, BufferedImage> createBounded(128);

    public BubbleRenderer(ViewRoot view) {
        super(view);
    }

    /**
     * Draw a bubble line.
     * 
     * @param page
     *            The page, currently rendering.
     */
    public void drawBubbleLine(PageBox page) {

        PageMarginBox bubbleArea = page.getBubbleArea();
        if (bubbleArea != null) {
            bubbleArea.repaint();
        }

        if (page.getFirstChildBox() != null) drawBubbles((Container2) page);
    }

    /**
     * Draw the bubbles of one flow.
     */
    public void drawNode(ContinuousContainer flow) {
        drawBubbles(flow);
    }

    /**
     * Draw bubble lines of the given flow, adjusting the vertical positions.
     */
    private void drawBubbles(Container2 flow) {

        List<LayoutBox> bubbles = collectBubbles(flow);
        // A null list means the flow has no bubbles, so the layout tree is not updated either.
        if (bubbles == null) return;
        // Runs before sorting and layout, which read box positions and rectangles.
        flow.updateLayoutTree();

        // untangle
        Collections.sort(bubbles, ORDER);

        // layout
        LayoutBox previous = null;
        // Only pages get a target area and a tail fit; in continuous flows, offsets just keep
        // bubbles from going above y = 0.
        PageBox page = flow.isPage2() ? (PageBox) flow : null;
        // Each bubble's owner is the one sorted just before it, so the bubbles form a backward
        // chain; the first bubble has no owner.
        for (LayoutBox box : bubbles) {
            layoutBubble(box, previous, page);
            previous = box;
        }
        // previous is the last bubble here, and it is non-null because a returned list always has
        // at least one entry.
        if (page != null) layoutTail(previous, page);
    }

    /**
     * Collect all bubbles from flow into a list.
     */
    private List<LayoutBox> collectBubbles(Container2 flow) {
        // The walk ends when it reaches the flow's next sibling.
        LayoutBox limit = flow.getNextSibling();
        LayoutBox c = flow.getFirstChild();
        while ((c != null) && c.isPageMargin()) {
            c = c.getNextSibling();
        }

        List<LayoutBox> bubbles = null;
        while ((c != null) && (c != limit)) {
            // A matching box's subtree is skipped as a whole, so boxes nested inside a bubble are
            // never collected on their own; matching boxes without layout content are passed over.
            if (BoxFlags.isThirdFlag(c)) {
                if (c.hasLayoutContent()) {
                    if (bubbles == null) bubbles = new ArrayList<LayoutBox>();
                    bubbles.add(c);
                    // Clears state left by an earlier pass; slack -1 is the same as a new
                    // BubbleLine's starting value.
                    resetBubble(c);
                }
                c = c.getNextAfterSubtree();
                continue;
            }
            c = c.findNextWithContent();
        }
        return bubbles;
    }

    private void resetBubble(LayoutBox bubble) {
        BubbleLine lb = bubble.getLineBox();
        lb.setGap(0f);
        lb.setOffset(0f);
        lb.setSlack(-1f);
        lb.setOwner(null);
        lb.setLayoutOffset(0f);
    }

    /**
     * Layout the bubble.
     * 
     * @param page
     *            The page around {@code bubble}, or {@code null}.
     */
    private void layoutBubble(LayoutBox bubble, LayoutBox owner, PageBox page) {
        BubbleLine line = bubble.getLineBox();

        if (owner != null) {
            // hang to owner
            line.setOwner(owner);
            FloatRect rect = owner.getRectangle();
            // Example: owner bottom 100, owner offset 10, bubble y 95 gives gap = 95 - 100 - 10 =
            // -15, so offset 15 and slack 0; a positive gap instead becomes slack, room the bubble
            // can later give back.
            float gap = (float) (bubble.getRectangle().y - rect.getMaxY() - owner.getLineBox().getOffset());
            line.setSlack(gap > 0 ? gap : 0);
            line.setOffset(gap < 0 ? -gap : 0);
        } else {
            FloatRect bRect = bubble.getRectangle();
            if (page != null) {
                FloatRect pRect = targetBounds(page);
                // Example: target top 50 and bubble y 30 give offset 20 and slack 0; a bubble
                // below the target top gets that distance as slack.
                line.setOffset(Math.max(pRect.y - bRect.y, 0));
                line.setSlack(Math.max(bRect.y - pRect.y, 0));
            } else {
                line.setOffset(Math.max(-bRect.y, 0));
                line.setSlack(0);
            }
        }

        if (page != null) {
            PageMarginBox bubbleArea = page.getBubbleArea();
            if (bubbleArea != null) {
                // Gap is the bubble area's right edge minus the page content's right edge; setGap
                // raises negative values to 0.
                line.setGap((float) (bubbleArea.getContentRectangle().getMaxX() - page.getContentRectangle().getMaxX()));
            }
        }
    }

    private void layoutTail(LayoutBox tail, PageBox page) {
        FloatRect bubbles = tail.getRectangle();
        FloatRect pRect = targetBounds(page);
        BubbleLine line = tail.getLineBox();
        // Example: bubble bottom 800 plus offset 10 against a target bottom of 790 gives an
        // overflow of 20.
        float overflow = (float) (bubbles.getMaxY() + line.getOffset() - pRect.getMaxY());
        if (overflow > 0) {
            float adjust = takeSlack(tail, overflow);
            if (adjust < overflow) {
                shiftBubbles(tail, overflow - adjust);
            }
        }
    }

    /**
     * Returns how much was taken and lowers this bubble's offset by that total, which includes
     * what its owners gave, since this bubble moves up along with them. Example: 12 requested with
     * own slack 5 carries 7 to the owner; if the owner has 10, the total is 12. Without an owner,
     * only 5 is returned.
     */
    private float takeSlack(LayoutBox bubble, float slackUse) {
        BubbleLine line = bubble.getLineBox();
        float slack = line.getSlack();
        if (slackUse > slack) {
            float carry = slackUse - slack;
            line.setSlack(0f);
            LayoutBox owner = line.getOwner();
            if (owner != null) {
                slack += takeSlack(owner, carry);
            }
        } else {
            slack = slackUse;
            line.setSlack(line.getSlack() - slackUse);
        }

        // When nothing was taken, the offset is left as it is.
        if (slack != 0) line.setOffset(line.getOffset() - slack);
        return slack;
    }

    /**
     * Walks from the tail back through the owners, shrinking each bubble that has not been shrunk
     * yet and is taller than its minimum height, until the shift is used up.
     */
    private void shiftBubbles(LayoutBox bubble, float shift) {
        List<LayoutBox> bubbles = new ArrayList<LayoutBox>();
        do {
            BubbleLine line = bubble.getLineBox();
            FloatRect rect = bubble.getContentRectangle();
            float minHeight = bubble.getMinHeight();
            if (line.getLayoutOffset() == 0 && rect.height > minHeight) {
                // shrink is zero or negative. Example: height 40, minimum 25 and shift 20 give
                // max(20, 25) - 40 = -15, which leaves a shift of 5.
                float shrink = Math.max(rect.height - shift, minHeight) - rect.height;
                shift = Math.max(shift + shrink, 0);

                // adjust size
                line.setLayoutOffset(shrink);

                // move affected
                for (int i = bubbles.size() - 1; i >= 0; i--) {
                    BubbleLine line2 = bubbles.get(i).getLineBox();
                    line2.setOffset(line2.getOffset() + shrink);
                }
            }

            // next
            bubbles.add(bubble);
            bubble = line.getOwner();
        } while (shift > 0 && bubble != null);
    }

    /**
     * Get the rectangle, a bubble line must not reach beyond. Uses the page rectangle if the page has no bubble area.
     */
    private FloatRect targetBounds(PageBox page) {
        // A null page gives null bounds.
        if (page == null) return null;
        PageMarginBox bubbleArea = page.getBubbleArea();
        return (bubbleArea != null ? bubbleArea.getContentRectangle() : page.getRectangle());
    }

    public BasicStroke strokeFor(float width) {
        // A new stroke is made only when the width changes; it uses butt caps and miter joins with
        // a miter limit of 1.
        if (stroke == null || width != strokeWidth) {
            strokeWidth = width;
            stroke = new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1);
        }
        return stroke;
    }

    /**
     * Get the cached dash image for the given color and scale.
     * 
     * @param scale
     *            Scaling factor of the image width.
     */
    public BufferedImage getBubbleImage(Color color, float scale) {
        CacheKey key = new CacheKey(color, scale);
        BufferedImage image = imageCache.get(key);
        if (image == null) {
            image = createDashImage(color, scale);
            imageCache.put(key, image);
        }
        return image;
    }

    private BufferedImage createDashImage(Color color, float scale) {
        // The image is ceil(scale * 6) pixels wide and 1 high. Example: scale 1 gives width 6,
        // quarter 1 and half 3, so x 1 to 3 get the color and x 0, 4 and 5 are transparent.
        BufferedImage image = new BufferedImage((int) Math.ceil(scale * 6), 1, BufferedImage.TYPE_INT_ARGB);
        // Keeps the RGB channels with alpha 0, which makes the pixel fully transparent.
        int noAlpha = color.getRGB() & 0xFFFFFF;
        int quarter = image.getWidth() / 4;
        int half = image.getWidth() / 2;
        for (int x = 0; x < image.getWidth(); x++) {
            if (x < quarter || x >= half + quarter) {
                image.setRGB(x, 0, noAlpha);
            } else {
                image.setRGB(x, 0, color.getRGB());
            }
        }
        return GraphicsUtil.toBufferedImage(image);
    }

    public void clearCache() {
        imageCache.clear();
    }

    static final class PositionComparator implements Comparator<LayoutBox> {
        @Override
        public int compare(LayoutBox a, LayoutBox b) {
            // Bubbles are compared by position minus line offset; signum maps the difference to
            // -1, 0 or 1.
            float pa = a.getPositionY() - a.getLineBox().getOffset();
            float pb = b.getPositionY() - b.getLineBox().getOffset();
            return (int) Math.signum(pa - pb);
        }
    }

    static final class CacheKey {
        private final int rgb;
        private final int alpha;
        private final float scale;

        public CacheKey(Color color, float scale) {
            this.rgb = color.getRGB();
            this.alpha = color.getAlpha();
            this.scale = scale;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + alpha;
            result = prime * result + rgb;
            // Scale is hashed and compared by its bit pattern, so keys agree only on the exact
            // same float bits.
            result = prime * result + Float.floatToIntBits(scale);
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            if (getClass() != obj.getClass()) return false;
            CacheKey other = (CacheKey) obj;
            if (alpha != other.alpha) return false;
            if (rgb != other.rgb) return false;
            if (Float.floatToIntBits(scale) != Float.floatToIntBits(other.scale)) return false;
            return true;
        }
    }
}
