package com.dallator.xml.core.view.css;

import com.dallator.util.awt.AWTToolkit;
import com.dallator.xml.core.view.css.border.Border;
import com.dallator.xml.core.view.css.border.BorderDescriptor;
import com.dallator.xml.core.view.css.border.Styles;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;

/**
 * This class represents a contiguous
 * fragment of a view, which in practice will be of the
 * length of a line.
 *
 */
public abstract class InlineBoxViewFragment implements LineFragment {

    /**
     * firstInView and lastInView mark the fragments that carry the view's start and end edges.
     * Left and right insets and margins apply only there.
     */
    InlineBoxView inlineBoxView = null;
    boolean firstInView;
    boolean lastInView;
    private LineFragment nextLineFragment = null;
    private LineFragment nextVisualLineFragment = null;
    protected InlineBoxViewFragment nextInlineBoxViewFragment = null;

    protected Rectangle contentRectangle = new Rectangle();
    protected Rectangle borderRectangle = new Rectangle();

    /**
     * Construct a fragment of the given view.
     *
     * @param inlineBoxView the <code>InlineBoxView</code>
     */
    public InlineBoxViewFragment(InlineBoxView inlineBoxView) {
        this.inlineBoxView = inlineBoxView;
    }

    /**
     * Must run before hit testing, painting or repainting, because those read the stored
     * rectangles, which otherwise keep old values.
     */
    protected void computeFragmentAbsolutePosition() {
        Rectangle rb = inlineBoxView.getBoxRectangle();

        int x = rb.x + getXPos();
        int y = rb.y + getYPos();
        // When the view is positioned, relative offsets shift both rectangles.
        if (inlineBoxView.isPositioned()) {
            x += inlineBoxView.positionOffsets.left.pixel;
            y += inlineBoxView.positionOffsets.top.pixel;
        }
        contentRectangle.x = x;
        contentRectangle.y = y;
        contentRectangle.width = getWidth();
        contentRectangle.height = getFragmentHeight();
        // Left insets are removed only from the view's first fragment and right insets only from
        // its last. Middle fragments span their full width.
        if (isFirstViewFragment()) {
            contentRectangle.x += inlineBoxView.surroundLeft;
            contentRectangle.width -= inlineBoxView.surroundLeft;
        }
        if (isLastViewFragment()) {
            contentRectangle.width -= inlineBoxView.surroundRight;
        }
        borderRectangle.x = x;
        // The border rectangle starts the top inset less the top margin above the content. Its
        // height adds the vertical inset less both margins, so it covers content and insets but
        // not vertical margins.
        borderRectangle.y = y - inlineBoxView.surroundTop + inlineBoxView.marginEdge.top.pixel;
        borderRectangle.width = getWidth();
        borderRectangle.height = contentRectangle.height + inlineBoxView.surroundHeight
                - inlineBoxView.marginEdge.top.pixel - inlineBoxView.marginEdge.bottom.pixel;
        if (isFirstViewFragment()) {
            borderRectangle.x += inlineBoxView.marginEdge.left.pixel;
            borderRectangle.width -= inlineBoxView.marginEdge.left.pixel;
        }
        if (isLastViewFragment()) {
            borderRectangle.width -= inlineBoxView.marginEdge.right.pixel;
        }
    }

    /**
     * Hit tests use the border rectangle, so padding and border areas count as inside.
     */
    public final boolean contains(int x, int y) {
        return AWTToolkit.contains(borderRectangle, x, y);
    }

    final boolean intersectsBounds(int x, int y, int width, int height) {
        return AWTToolkit.intersects(borderRectangle, x, y, width, height);
    }

    final boolean intersectsRectangle(Rectangle rect) {
        return AWTToolkit.intersects(borderRectangle, rect);
    }

    /**
     * Compute the next line fragment of the view. If there is none,
     * the computed position of the view is invalidated.
     */
    public LineFragment computeNextLineFragment(int x, boolean forward,
                                                int wrapMode,
                                                byte itemsSinceLastReflow) {
        LineFragment nextFragment =
                inlineBoxView.fragmentFormatter.computeNextLineFragment(x, forward, wrapMode, itemsSinceLastReflow);
        if (nextFragment == null) {
            // When the formatter has no further fragment, the layout state must not be 2. The
            // computed position is then invalidated and the state reset to 0.
            assert (inlineBoxView.getLayoutState() != 2);
            inlineBoxView.invalidateComputedPosition();
            inlineBoxView.setLayoutState((short) 0);
        }
        return (nextFragment);
    }

    /**
     * Horizontal insets are added only on the sides where the view starts or ends.
     */
    final int addHorizontalBorders(int width) {
        if (firstInView)
            width += inlineBoxView.getSurroundingStart(true);
        if (lastInView)
            width += inlineBoxView.getSurroundingStart(false);
        return width;
    }

    /**
     * Is this the first piece of the <code>View</code> this
     * fragment is part of?.
     *
     * @return true if the fragment is the first one on the line
     */
    public final boolean isFirstViewFragment() {
        return firstInView;
    }

    /**
     * Is this the final piece of the <code>View</code> this
     * fragment is part of?.
     *
     * @return true if the fragment is the last one on the line
     */
    public final boolean isLastViewFragment() {
        return lastInView;
    }

    /**
     * Default for split fragments is false.
     *
     * @return false
     */
    public final boolean isInlineBoxView() {
        return (false);
    }

    /**
     * Get the next component fragment size in order to decide
     * whether it was split or not in the y dimension. WARNING
     * side effect; not idempotent.
     *
     * @return the size of the next image or -1
     */
    public final int nextFragmentMinSize() {
        int minSize = inlineBoxView.fragmentFormatter.nextFragmentMinSize();
        if (minSize >= 0) {
            return (minSize);
        }
        // With no fragment left in this view, the next normal-flow sibling is reset and asked
        // instead, which changes its state. The sibling must be an InlineBoxView.
        InlineBoxView sibling = (InlineBoxView) inlineBoxView.getNextNormalFlowSibling();
        if (sibling != null) {
            sibling.reset();
            return (sibling.nextFragmentMinSize());
        }
        return (-1);
    }

    /**
     * Set the next chronological fragment from this host.
     *
     * @param nextFragment the fragment to be added
     */
    public void setNextLineFragment(LineFragment nextFragment) {
        nextLineFragment = nextFragment;
    }

    /**
     * Get the next chronological fragment from this host.
     *
     * @return the next fragment
     */
    public final LineFragment getNextLineFragment() {
        return (nextLineFragment);
    }

    /**
     * Set the next nextVisualFragment from this host.
     *
     * @param nextVisualFragment the new next nextVisualFragment fragment
     */
    public void setNextVisualLineFragment(LineFragment nextVisualFragment) {
        nextVisualLineFragment = nextVisualFragment;
    }

    /**
     * Get the next nextVisualFragment fragment from this host.
     *
     * @return the next fragment
     */
    public final LineFragment getNextVisualLineFragment() {
        return (nextVisualLineFragment);
    }

    /**
     * Render the content of this fragment.
     *
     * @param g2d the graphics context to use
     */
    abstract void paintContent(Graphics2D g2d);

    /**
     * Render this fragment.
     *
     * @param g2d the graphics context to use
     */
    public void paint(Graphics2D g2d) {
        if (inlineBoxView.hasBorderOrBackground()) {
            Border b;
            Styles styles = new Styles(inlineBoxView.getBorderStyles());
            // Sides where the view continues in another fragment get style 1 in place of their
            // own. The view's left and right border styles therefore apply only at its ends.
            if (!isFirstViewFragment())
                styles.setLeftStyle((short) 1);
            if (!isLastViewFragment())
                styles.setRightStyle((short) 1);
            b = inlineBoxView.getViewRoot().getBorderFactory().create(
                    new BorderDescriptor(borderRectangle,
                            inlineBoxView.getBorderEdge(),
                            styles,
                            inlineBoxView.getBorderColors(),
                            inlineBoxView.getBorderRadii(), null, false));
            // Content is painted after border and background, so it lies on top.
            inlineBoxView.paintBorderAndBackground(g2d, borderRectangle, getBorderShape(b),
                    getPaddingRectangle(), b);
        }
        paintContent(g2d);
    }

    private Shape getBorderShape(Border border) {
        if (border != null) {
            // An opaque border yields its inner shape and other borders the outer one. Without a
            // border, the border rectangle is used.
            return border.isOpaque() ? border.getInnerShape() : border.getOuterShape();
        }
        return borderRectangle;
    }

    /**
     * Repaint this fragment, by marking its border rectangle for repaint.
     */
    public final void repaint() {
        inlineBoxView.viewRoot.getRepaintManager().markForRepaint(borderRectangle);
    }

    /**
     * Set the last fragment in the view.
     */
    public final void setLastInView() {
        // A last fragment has no successor within the view.
        nextInlineBoxViewFragment = null;
        lastInView = true;
    }

    /**
     * Get the <code>View</code> this
     * fragment is part of.
     *
     * @return the view
     */
    public final InlineBoxView getInlineBoxView() {
        return inlineBoxView;
    }

    /**
     * Get the formatter for the whole line
     *
     * @return the formatter
     */
    public final FragmentFormatter getFragmentFormatter() {
        return inlineBoxView.fragmentFormatter;
    }

    /**
     * Get the next fragment of the <code>View</code> this
     * fragment is part of.
     *
     * @return the fragment or <code>null</code>
     */
    public final InlineBoxViewFragment getNextInlineBoxViewFragment() {
        return nextInlineBoxViewFragment;
    }

    /**
     * Get the content rectangle for the fragment, in document
     * coordinates.
     *
     * @return the rectangle
     */
    public final Rectangle getContentRectangle() {
        // Returns a copy, so callers cannot change the stored rectangle.
        return (new Rectangle(contentRectangle));
    }

    /**
     * Returns the rectangle bounds of the padding
     *
     * @return the rectangle
     */
    public Rectangle getPaddingRectangle() {
        Edge box = inlineBoxView.getBorderEdge();
        // The border widths removed on all sides are added back where the view continues. On those
        // sides the padding rectangle reaches the border rectangle.
        Rectangle r = box.getContentRectangle(borderRectangle);
        if (!isFirstViewFragment()) {
            r.x -= box.left.pixel;
            r.width += box.left.pixel;
        }
        if (!isLastViewFragment()) {
            r.width += box.right.pixel;
        }
        return r;
    }

    /**
     * Get the border rectangle for the fragment, in document
     * coordinates.
     *
     * @return the rectangle
     */
    public final Rectangle getBorderRectangle() {
        return (new Rectangle(borderRectangle));
    }

    /**
     * Returns the rectangle bounds of the margin
     *
     * @return the rectangle
     */
    public Rectangle getMarginRectangle() {
        Rectangle r = null;
        Edge box = inlineBoxView.marginEdge;
        if (box != null) {
            // The margin rectangle is null when the view has no margin edge.
            r = box.getSurroundingRectangle(borderRectangle);
            // sides where the box is wrapped get no edge
            if (!isFirstViewFragment()) {
                r.x += box.left.pixel;
                r.width -= box.left.pixel;
            }
            if (!isLastViewFragment()) {
                r.width -= box.right.pixel;
            }
        }
        return r;
    }


    /**
     * Get the caret position for the fragment.
     *
     * @param leftEdge <code>true</code> if leftmost edge required
     * @return the window position
     */
    final Point getCaretPosition(boolean leftEdge) {
        int x = contentRectangle.x;
        // The right edge is the left edge plus the content width.
        if (!leftEdge)
            x += contentRectangle.width;

        // The caret point sits on the baseline.
        int y = contentRectangle.y + getBaseline();
        return new Point(x,y);
    }

    /**
     * Get the start caret position for the fragment, in document
     * coordinates.
     *
     * @return the window position
     */
    public final Point getStartCaretPosition() {
        // In left-to-right text the start is the left edge; in right-to-left text it is the right
        // edge.
        return getCaretPosition(isLeftToRightTextDirection());
    }

    /**
     * Get the leftmost caret position for the fragment, in document
     * coordinates.
     *
     * @return the window position
     */
    public final Point getLeftCaretPosition() {
        return getCaretPosition(true);
    }

    /**
     * Get the end caret position for the fragment, in document
     * coordinates.
     *
     * @return the window position
     */
    public final Point getEndCaretPosition() {
        return getCaretPosition(!isLeftToRightTextDirection());
    }

    /**
     * Get the rightmost caret position for the fragment, in document
     * coordinates.
     *
     * @return the window position
     */
    public final Point getRightCaretPosition() {
        return getCaretPosition(false);
    }
}
