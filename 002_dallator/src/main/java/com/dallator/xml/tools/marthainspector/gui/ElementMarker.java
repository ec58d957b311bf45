package com.dallator.xml.tools.marthainspector.gui;

import com.dallator.util.beans.BeanObject;
import com.dallator.util.GeneralUtils;
import com.dallator.xml.core.view.css.BaseFragment;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.InlineBox;
import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.ListIterator;

import javax.swing.Timer;

/**
 * Helper class to mark elements
 */
public class ElementMarker extends BeanObject {

    /** Component whose box is marked. */
    private Component component;

    /** Marked box. */
    private BlockBox box;

    /** General enabled flag. */
    private boolean enabled;

    /** Flag that tells whether content is enabled. */
    private boolean contentEnabled = true;

    /** Color to mark content. */
    private Color contentColor = Color.RED;

    /** Flag that tells whether padding is enabled. */
    private boolean paddingEnabled = true;

    /** Color to mark padding. */
    private Color paddingColor = Color.YELLOW;

    /** Flag that tells whether border is enabled. */
    private boolean borderEnabled = true;

    /** Color to mark border. */
    private Color borderColor = Color.BLACK;

    /** Flag that tells whether margin is enabled. */
    private boolean marginEnabled = true;

    /** Color to mark margin. */
    private Color marginColor = Color.GREEN;

    /** Flag that tells whether blink is enabled. */
    private boolean blinkEnabled = true;

    /** Content rectangles. */
    private ArrayList contentRects = new ArrayList();

    /** Padding rectangles. */
    private ArrayList paddingRects = new ArrayList();

    /** Border rectangles. */
    private ArrayList borderRects = new ArrayList();

    /** Margin rectangles. */
    private ArrayList marginRects = new ArrayList();

    /** Rectangle surrounding everything. */
    private Rectangle surroundingRectangle = new Rectangle();

    /** Timer that controls blinking. */
    private Timer blinkTimer = new Timer(220, new BlinkListener());

    /** Number of executed blinks. */
    private int blinkCount = 0;

    /** Threshold for blinks; 4 because blinking is enabled by default. */
    private int blinkLimit = 4;

    /** Current visibility when blinking. */
    private boolean blinkVisible = true;

    // //////////////////////////////////////////////////////////////////////////

    /**
     * Sets the general enabled flag.
     * 
     * @param enabled
     *            the general enabled flag
     */
    public void setEnabled(boolean enabled) {
        // Repaints only on a real change and before the event, so listeners see the new flag
        // already drawn; the old value passed is the negation of the new one.
        if (enabled != this.enabled) {
            this.enabled = enabled;
            update();
            repaintComponent();
            firePropertyChange("enabled", !this.enabled, this.enabled);
        }
    }

    /**
     * Returns the general enabled flag.
     * 
     * @return Returns the general enabled flag.
     */
    public boolean getEnabled() {
        return enabled;
    }

    /**
     * Sets the content enabled flag.
     * 
     * @param contentEnabled
     *            The content enabled flag to set
     */
    public void setContentEnabled(boolean contentEnabled) {
        if (contentEnabled != this.contentEnabled) {
            this.contentEnabled = contentEnabled;
            repaintComponent();
            firePropertyChange("contentEnabled", !this.contentEnabled, this.contentEnabled);
        }
    }

    /**
     * Returns the content enabled flag.
     * 
     * @return Returns the content enabled flag.
     */
    public boolean getContentEnabled() {
        return contentEnabled;
    }

    /**
     * Sets the content color.
     * 
     * @param color
     *            The content color to set
     */
    public void setContentColor(Color color) {
        // Compares with GeneralUtils.isEqual rather than equals, so a null color can be set or
        // cleared without an exception.
        if (!GeneralUtils.isEqual(color, contentColor)) {
            Color oldContentColor = contentColor;
            contentColor = color;
            repaintComponent();
            firePropertyChange("contentColor", oldContentColor, contentColor);
        }
    }

    /**
     * Returns the content color.
     * 
     * @return Returns the content color.
     */
    public Color getContentColor() {
        return contentColor;
    }

    /**
     * Sets the padding enabled flag.
     * 
     * @param paddingEnabled
     *            The padding enabled flag to set
     */
    public void setPaddingEnabled(boolean paddingEnabled) {
        if (paddingEnabled != this.paddingEnabled) {
            this.paddingEnabled = paddingEnabled;
            repaintComponent();
            firePropertyChange("paddingEnabled", !this.paddingEnabled, this.paddingEnabled);
        }
    }

    /**
     * Returns the padding enabled flag.
     * 
     * @return Returns the padding enabled flag.
     */
    public boolean getPaddingEnabled() {
        return paddingEnabled;
    }

    /**
     * Sets the padding color.
     * 
     * @param color
     *            The padding color to set
     */
    public void setPaddingColor(Color color) {
        if (!GeneralUtils.isEqual(color, paddingColor)) {
            Color oldPaddingColor = paddingColor;
            paddingColor = color;
            repaintComponent();
            firePropertyChange("paddingColor", oldPaddingColor, paddingColor);
        }
    }

    /**
     * Returns the padding color.
     * 
     * @return Returns the padding color.
     */
    public Color getPaddingColor() {
        return paddingColor;
    }

    /**
     * Sets the border enabled flag.
     * 
     * @param borderEnabled
     *            The border enabled flag to set
     */
    public void setBorderEnabled(boolean borderEnabled) {
        if (borderEnabled != this.borderEnabled) {
            this.borderEnabled = borderEnabled;
            repaintComponent();
            firePropertyChange("borderEnabled", !this.borderEnabled, this.borderEnabled);
        }
    }

    /**
     * Returns the border enabled flag.
     * 
     * @return Returns the border enabled flag.
     */
    public boolean getBorderEnabled() {
        return borderEnabled;
    }

    /**
     * Sets the border color.
     * 
     * @param color
     *            The border color to set
     */
    public void setBorderColor(Color color) {
        if (!GeneralUtils.isEqual(color, borderColor)) {
            Color oldBorderColor = borderColor;
            borderColor = color;
            repaintComponent();
            firePropertyChange("borderColor", oldBorderColor, this.borderColor);
        }
    }

    /**
     * Returns the border color.
     * 
     * @return Returns the border color.
     */
    public Color getBorderColor() {
        return borderColor;
    }

    /**
     * Sets the margin enabled flag.
     * 
     * @param marginEnabled
     *            The margin enabled flag to set
     */
    public void setMarginEnabled(boolean marginEnabled) {
        if (marginEnabled != this.marginEnabled) {
            this.marginEnabled = marginEnabled;
            repaintComponent();
            firePropertyChange("marginEnabled", !this.marginEnabled, this.marginEnabled);
        }
    }

    /**
     * Returns the margin enabled flag.
     * 
     * @return Returns the margin enabled flag.
     */
    public boolean getMarginEnabled() {
        return marginEnabled;
    }

    /**
     * Sets the margin color.
     * 
     * @param color
     *            The margin color to set
     */
    public void setMarginColor(Color color) {
        if (!GeneralUtils.isEqual(color, marginColor)) {
            Color oldMarginColor = marginColor;
            marginColor = color;
            repaintComponent();
            firePropertyChange("marginColor", oldMarginColor, marginColor);
        }
    }

    /**
     * Returns the margin color.
     * 
     * @return Returns the margin color.
     */
    public Color getMarginColor() {
        return marginColor;
    }

    /**
     * Sets the blink enabled flag.
     * 
     * @param blinkEnabled
     *            The blink enabled flag to set
     */
    public void setBlinkEnabled(boolean blinkEnabled) {
        if (blinkEnabled != this.blinkEnabled) {
            this.blinkEnabled = blinkEnabled;

            // Resets the count and sets the limit for the next marking; with blinking on the
            // marker shows four times before it stays, with it off it shows once.
            blinkCount = 0;
            if (this.blinkEnabled) {
                blinkLimit = 4;
            } else {
                blinkLimit = 1;
            }

            firePropertyChange("blinkEnabled", !this.blinkEnabled, this.blinkEnabled);
        }
    }

    /**
     * Returns the blink enabled flag.
     * 
     * @return Returns the blink enabled flag.
     */
    public boolean getBlinkEnabled() {
        return blinkEnabled;
    }

    /**
     * Sets the box view.
     * 
     * @param box
     *            The box view to set
     */
    public void setBoxView(BlockBox box) {
        // Without a component or a box nothing is marked, keeping the previous marking.
        if (component != null) {
            if (box != null) {
                this.box = box;

                // Restarting the timer with a zero count starts a fresh blink cycle for every
                // newly marked box.
                blinkCount = 0;
                blinkTimer.restart();

                // Rectangles must be rebuilt before the repaint, or the old box would be drawn at
                // the new position.
                update();
                component.repaint();
            }
        }
    }

    /**
     * Clears the element marking.
     */
    public void clear() {
        // Sets blinkVisible back to true so that the next marking starts visible even if clearing
        // happened during an off phase.
        box = null;
        blinkTimer.stop();
        blinkVisible = true;
        contentRects.clear();
        paddingRects.clear();
        borderRects.clear();
        marginRects.clear();
        blinkCount = 0;

        if (component != null) {
            component.repaint();
        }
    }

    /**
     * Updates the element markers.
     */
    public void update() {
        // When disabled the lists and the surrounding rectangle keep their last state and are not
        // refreshed.
        if (enabled) {
            contentRects.clear();
            paddingRects.clear();
            borderRects.clear();
            marginRects.clear();

            if (box != null) {
                // A fragmented inline box is split across lines, so one rectangle per fragment is
                // collected, following the wrapped fragment chain until it ends in null.
                if (box instanceof InlineBox && ((InlineBox) box).isLineSplitted()) {
                    BaseFragment fragment = ((InlineBox) box).getFirstFragment();
                    while (fragment != null) {
                        contentRects.add(normalizeRectangle(fragment.getContentBox().toRectangle()));
                        paddingRects.add(normalizeRectangle(fragment.getPaddingBox().toRectangle()));
                        borderRects.add(normalizeRectangle(fragment.getBorderBox().toRectangle()));
                        marginRects.add(normalizeRectangle(fragment.getMarginBox().toRectangle()));

                        fragment = fragment.getParentBox();
                    }
                } else {
                    contentRects.add(normalizeRectangle(box.getContentBox().toRectangle()));
                    paddingRects.add(normalizeRectangle(box.getPaddingBox().toRectangle()));
                    borderRects.add(normalizeRectangle(box.getBorderBox().toRectangle()));
                    marginRects.add(normalizeRectangle(box.getMarginBox().toRectangle()));
                }
            }

            ListIterator iterator = contentRects.listIterator();
            // Stays empty at 0,0,0,0 when there are no content rectangles or the first one is
            // null; the other lists are then skipped as well.
            surroundingRectangle.setBounds(0, 0, 0, 0);
            if (iterator.hasNext()) {
                Rectangle rect = (Rectangle) iterator.next();
                if (rect != null) {
                    // Starts from the first content rectangle rather than from the origin, so the
                    // union does not stretch to 0,0.
                    surroundingRectangle.setBounds(rect);

                    while (iterator.hasNext()) {
                        rect = (Rectangle) iterator.next();
                        if (rect != null) {
                            surroundingRectangle.add(rect);
                        }
                    }

                    iterator = paddingRects.listIterator();
                    while (iterator.hasNext()) {
                        rect = (Rectangle) iterator.next();
                        if (rect != null) {
                            surroundingRectangle.add(rect);
                        }
                    }

                    iterator = borderRects.listIterator();
                    while (iterator.hasNext()) {
                        rect = (Rectangle) iterator.next();
                        if (rect != null) {
                            surroundingRectangle.add(rect);
                        }
                    }

                    iterator = marginRects.listIterator();
                    while (iterator.hasNext()) {
                        rect = (Rectangle) iterator.next();
                        if (rect != null) {
                            surroundingRectangle.add(rect);
                        }
                    }
                }
            }
        }
    }

    /**
     * Flips negative sizes to positive ones and enlarges sizes below 2 to 2.
     * 
     * @param rect
     *            the rectangle to normalize, changed in place
     * @return the given rectangle
     */
    private Rectangle normalizeRectangle(Rectangle rect) {
        // Changes the rectangle in place. A width of -5 at x 10 becomes x 4 with width 5; widths
        // of 0 or 1 become 2 so that the marker stays visible.
        if (rect != null) {
            if (rect.width < 0) {
                rect.x += rect.width - 1;
                rect.width = -rect.width;
            } else if (rect.width < 2) {
                rect.width = 2;
            }

            if (rect.height < 0) {
                rect.y += rect.height - 1;
                rect.height = -rect.height;
            } else if (rect.height < 2) {
                rect.height = 2;
            }
        }

        return rect;
    }

    /**
     * Draws the element marking.
     */
    public void draw(Graphics2D graphics) {
        // Drawing order is content, padding, border, margin, so outer outlines paint over inner
        // ones where they overlap.
        if (enabled && blinkVisible) {
            if (contentEnabled) {
                drawRects(graphics, contentColor, contentRects);
            }

            if (paddingEnabled) {
                drawRects(graphics, paddingColor, paddingRects);
            }

            if (borderEnabled) {
                drawRects(graphics, borderColor, borderRects);
            }

            if (marginEnabled) {
                drawRects(graphics, marginColor, marginRects);
            }
        }
    }

    /**
     * Draws a double outline for each rectangle that lies within the clip bounds.
     * 
     * @param graphics
     *            the graphics to draw on
     * @param color
     *            the outline color
     * @param rects
     *            the rectangles to outline
     */
    private void drawRects(Graphics graphics, Color color, ArrayList rects) {
        if (graphics != null && rects != null) {
            ListIterator iterator = rects.listIterator();
            Rectangle rect;

            graphics.setColor(color);
            while (iterator.hasNext()) {
                rect = (Rectangle) iterator.next();
                // Rectangles outside the clip are skipped; this depends on the graphics having a
                // clip, since a null clip bound would fail here.
                if (rect != null && rect.intersects(graphics.getClipBounds())) {
                    ViewRoot viewRoot = box.getViewRoot();
                    if (viewRoot != null) {
                        // One core pixel is rounded up to whole device pixels. For example, 1.5
                        // gives an inset of 2, so the second outline sits inside the first and no
                        // gap opens between them.
                        int cpInset = (int) Math.ceil(viewRoot.getCorePixel(1.0F));
                        drawBorder(graphics, rect.x, rect.y, rect.width, rect.height);
                        drawBorder(graphics, rect.x + cpInset, rect.y + cpInset, rect.width - 2 * cpInset, rect.height - 2
                                * cpInset);
                    }
                }
            }
        }
    }

    /**
     * Fills an outline one core pixel wide along the edges of the given area.
     */
    private void drawBorder(Graphics graphics, int x, int y, int width, int height) {
        if (graphics != null) {
            // Uses the box's view root without a null check, so it must only be called while a box
            // with a view root is marked.
            int cpInset = (int) Math.ceil(box.getViewRoot().getCorePixel(1.0F));

            // Four filled strips, top, bottom, left and right, each cpInset thick; the corners are
            // covered twice.
            graphics.fillRect(x, y, width, cpInset);
            graphics.fillRect(x, y + height - cpInset, width, cpInset);
            graphics.fillRect(x, y, cpInset, height);
            graphics.fillRect(x + width - cpInset, y, cpInset, height);
        }
    }

    /**
     * Returns the marked box.
     * 
     * @return the marked box.
     */
    public BlockBox getBox() {
        return box;
    }

    /**
     * Sets the component to mark box of.
     * 
     * @param component
     *            The component to mark box of
     */
    public void setComponent(Component component) {
        this.component = component;
    }

    /**
     * Sets the blink speed.
     * 
     * @param delay
     *            The blink speed to set
     */
    public void setBlinkSpeed(int delay) {
        // Takes the delay in milliseconds for the Swing timer; the default is 220.
        blinkTimer.setDelay(delay);
    }

    /**
     * Returns the rectangle surrounding everything.
     * 
     * @return the rectangle surrounding everything.
     */
    public Rectangle getSurroundingRectangle() {
        return surroundingRectangle;
    }

    /**
     * Repaints component if such one is defined
     */
    private void repaintComponent() {
        if (component != null) {
            component.repaint();
        }
    }

    // //////////////////////////////////////////////////////////////////////////
    // Inner class that controls blinking.
    final class BlinkListener implements ActionListener {
        /**
         * Called by blink timer.
         */
        @Override
        public void actionPerformed(ActionEvent event) {
            // Counts only at the end of a visible phase, so blinkLimit is the number of times the
            // marker has been shown.
            if (blinkVisible) {
                blinkCount++;
            }

            // Stops while still visible, because the flag is flipped only in the else branch, so
            // the marking stays on screen after blinking ends.
            if (blinkCount >= blinkLimit) {
                blinkTimer.stop();
            } else {
                blinkVisible = !blinkVisible;
            }

            // Assumes a component is set; the timer is started only from setBoxView, which
            // requires one.
            component.repaint();
        }
    }
}
