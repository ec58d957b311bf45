/*
 * Shows eight resize handles around a box's content area and lets the user drag one to resize the
 * element. onInstall registers a key listener and builds the handles. A press on a handle records
 * the start bounds in CSS units. Every drag or modifier key change then runs updateDrag, which
 * recomputes previewBounds and the size tooltip. Release calls applyResize, which writes the new
 * pixel width and height as one formatting operation named "Resize". The handles, the key listener
 * and paint share activeHandle, previewBounds and sizePopup, and Escape abandons a drag without
 * applying it.
 */
package com.dallator.editor;

import com.dallator.edf.editop.ElementFormattingOperation2;
import com.dallator.edf.editop.ImageSizeFormats;
import com.dallator.util.awt.AwtUtils;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.replacedElements.ReplacedElement;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;

import javax.swing.JToolTip;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ResizeOverlay extends BoxHighlighter {

    /**
     * Top and middle colours of each handle's cyclic gradient fill.
     */
    static final Color LIGHT_COLOR = Color.WHITE;
    static final Color GRAY_COLOR = new Color(208, 208, 208);
    /**
     * Handle edge length, passed through getCorePixel before use.
     */
    private static final int HANDLE_SIZE = 10;
    /**
     * Movements strictly under 4 on an axis are ignored. For example, dx 3 or -3 becomes 0, while
     * dx 4 is kept.
     */
    private static final int SNAP_THRESHOLD = 4;

    /**
     * Preview rectangle in core units. It is non-null only while a drag is in progress.
     */
    Rectangle previewBounds;
    private ResizeKeyListener keyListener;
    /**
     * Reflects whether the platform shortcut key was down at the last key event. Mouse events
     * never update it.
     */
    boolean ratioLocked;
    boolean shiftDown;
    /**
     * The handle currently being dragged, or null. The key listener uses it to refresh or cancel
     * the drag.
     */
    ResizeHandle activeHandle;
    Popup sizePopup;
    BasicStroke dashedStroke;
    BasicStroke dashStroke;
    BasicStroke solidStroke;

    public ResizeOverlay(InputHandler inputHandler, BoxView box) {
        super(box, inputHandler);
        setShowContent(true);
    }

    @Override
    public void onInstall() {
        super.onInstall();
        keyListener = new ResizeKeyListener();
        // This listener must be removed again in dispose, which uses the same keyListener field.
        getInputHandler().getComponent().addKeyListener(keyListener);
        createHandles();
    }

    @Override
    public void onUninstall() {
        super.onUninstall();
        // Rebuilding here clears the old handles, and adds new ones only if the editor is still
        // enabled and editable.
        createHandles();
    }

    @Override
    public void dispose() {
        getInputHandler().getComponent().removeKeyListener(keyListener);
        keyListener = null;
        if (sizePopup != null) {
            sizePopup.hide();
            sizePopup = null;
        }
        super.dispose();
    }

    // Rendering

    @Override
    public void paint(Graphics2D g) {
        // Handles from the superclass are drawn only when the editor can be edited. The preview
        // still paints, but previewBounds is only set during a drag.
        if (getEditorComponent().isEnabled() && getEditorComponent().isEditable()) {
            super.paint(g);
        }
        paintOverlay(g);
    }

    private void paintOverlay(Graphics2D g) {
        if (previewBounds != null) {
            BoxView box = getBox();
            if (box != null && box.isReplacedElement()) {
                ReplacedElement replacedElement = box.getReplacedElement();
                if (replacedElement != null && replacedElement.supportsPreview()) {
                    // The replaced element draws itself at the preview size with 0.7 opacity, when
                    // it supports previews.
                    replacedElement.paintPreview(g, previewBounds.x, previewBounds.y, previewBounds.width, previewBounds.height, .7f);
                }
            }
            if (activeHandle != null) {
                // The half-pixel offsets centre the one-pixel lines on pixel rows and columns.
                float l = previewBounds.x + .5f;
                float t = previewBounds.y + .5f;
                float r = l + previewBounds.width - 1f;
                float b = t + previewBounds.height - 1f;
                // Swapping endpoints reverses the direction a line is drawn, which decides where
                // its dash pattern starts. For a corner handle, all four lines start from the
                // corner opposite the handle. For example, the NE handle (1, -1) makes every line
                // start at the bottom-left.
                if (activeHandle.dirX == -1) {
                    float tmp = l;
                    l = r;
                    r = tmp;
                }
                if (activeHandle.dirY == -1) {
                    float tmp = t;
                    t = b;
                    b = tmp;
                }
                float xt = l;
                float yt = t;
                float xb = r;
                float yb = b;
                // For an edge handle, where one direction is 0, the ends of the line on that axis
                // are swapped back, reversing that line.
                if (activeHandle.dirX == 0) {
                    float tmp = xt;
                    xt = xb;
                    xb = tmp;
                }
                if (activeHandle.dirY == 0) {
                    float tmp = yt;
                    yt = yb;
                    yb = tmp;
                }
                strokeShape(g, new Line2D.Float(l, t, r, t));
                strokeShape(g, new Line2D.Float(xt, b, xb, b));
                strokeShape(g, new Line2D.Float(l, t, l, b));
                strokeShape(g, new Line2D.Float(r, yt, r, yb));
            }
        }
    }

    /**
     * Draws black dashes, then white dashes shifted by one dash length into the gaps, giving an
     * alternating black-and-white line.
     */
    private void strokeShape(Graphics2D g, Shape shape) {
        g.setStroke(getDashedStroke());
        g.setColor(Color.BLACK);
        g.draw(shape);
        g.setStroke(getDashStroke());
        g.setColor(Color.WHITE);
        g.draw(shape);
    }

    // Implementation

    private void createHandles() {
        // Clearing first means repeated calls from install and uninstall never stack duplicate
        // handles. When the editor is not editable, no handles remain.
        clearOverlays();
        if (getEditorComponent().isEnabled() && getEditorComponent().isEditable()) {
            Rectangle bounds = getBox().getContentBounds();
            int size = Math.round(viewRoot().getCorePixel(HANDLE_SIZE));
            int half = (size / 2);
            int onePx = viewRoot().getOneCorePixel();
            // Subtracting half centres each handle on the edge. Right and bottom handles also
            // subtract one pixel to sit on the last pixel column or row. Example: x 100, width
            // 200, size 10, onePx 1 puts left handles at 95, middle ones at 195 and right ones at
            // 294.
            ResizeHandle handle1 = new ResizeHandle(getInputHandler(), bounds.x - half, bounds.y - half, size, size, getBox(), Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR), -1, -1);
            handle1.setActive(true);
            ResizeHandle handle2 = new ResizeHandle(getInputHandler(), bounds.x + (bounds.width - size) / 2, bounds.y - half, size, size, getBox(), Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR), 0, -1);
            handle2.setActive(true);
            ResizeHandle handle3 = new ResizeHandle(getInputHandler(), bounds.x + bounds.width - onePx - half, bounds.y - half, size, size, getBox(), Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR), 1, -1);
            handle3.setActive(true);
            ResizeHandle handle4 = new ResizeHandle(getInputHandler(), bounds.x - half, bounds.y + (bounds.height - size) / 2, size, size, getBox(), Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR), -1, 0);
            handle4.setActive(true);
            ResizeHandle handle5 = new ResizeHandle(getInputHandler(), bounds.x + bounds.width - onePx - half, bounds.y + (bounds.height - size) / 2, size, size, getBox(), Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR), 1, 0);
            handle5.setActive(true);
            ResizeHandle handle6 = new ResizeHandle(getInputHandler(), bounds.x - half, bounds.y + bounds.height - onePx - half, size, size, getBox(), Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR), -1, 1);
            handle6.setActive(true);
            ResizeHandle handle7 = new ResizeHandle(getInputHandler(), bounds.x + (bounds.width - size) / 2, bounds.y + bounds.height - onePx - half, size, size, getBox(), Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR), 0, 1);
            handle7.setActive(true);
            ResizeHandle handle8 = new ResizeHandle(getInputHandler(), bounds.x + bounds.width - onePx - half, bounds.y + bounds.height - onePx - half, size, size, getBox(), Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR), 1, 1);
            handle8.setActive(true);
            addOverlay(handle2);
            addOverlay(handle7);
            addOverlay(handle4);
            addOverlay(handle5);
            addOverlay(handle1);
            addOverlay(handle3);
            addOverlay(handle6);
            addOverlay(handle8);
        }
    }

    ViewRoot viewRoot() {
        return getInputHandler().getComponent().getViewRoot();
    }

    /**
     * Each stroke is cached and rebuilt only when the view root's one-pixel width differs from the
     * cached line width. The dash array is one value, so dashes and gaps are both 4 pixels.
     */
    BasicStroke getDashedStroke() {
        int onePx = viewRoot().getOneCorePixel();
        if (dashedStroke == null || dashedStroke.getLineWidth() != onePx) {
            dashedStroke = new BasicStroke(onePx, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, onePx, new float[]{onePx * 4}, 0f);
        }
        return dashedStroke;
    }

    BasicStroke getDashStroke() {
        int onePx = viewRoot().getOneCorePixel();
        if (dashStroke == null || dashStroke.getLineWidth() != onePx) {
            dashStroke = new BasicStroke(onePx, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, onePx, new float[]{onePx * 4}, onePx * 4);
        }
        return dashStroke;
    }

    BasicStroke getSolidStroke() {
        int onePx = viewRoot().getOneCorePixel();
        if (solidStroke == null || solidStroke.getLineWidth() != onePx) {
            solidStroke = new BasicStroke(onePx);
        }
        return solidStroke;
    }

    // Actions

    void applyResize(int initialWidth, int initialHeight, int deltaWidth, int deltaHeight) {
        // A drag that ended with no net change does nothing.
        if (deltaWidth != 0 || deltaHeight != 0) {
            BoxView box = getBox();
            if (box != null) {
                Node node = box.getNode();
                if (node != null) {
                    XMLEditorKit editorKit = getEditorComponent().getEditorKit();
                    ImageSizeFormats resizeManager = editorKit.getElementResizeManager();
                    ArrayList formats = new ArrayList();
                    // Both width and height formats are always added, even if only one changed.
                    // Example: start width 200 with delta -30 gives "170px".
                    resizeManager.addWidthFormats(node, "" + (initialWidth + deltaWidth) + "px", formats);
                    resizeManager.addHeightFormats(node, "" + (initialHeight + deltaHeight) + "px", formats);
                    ElementFormattingOperation2 operation = new ElementFormattingOperation2(editorKit);
                    // The box's node is cast to Element, so a box whose node is not an element
                    // fails here.
                    operation.setElement((Element) node);
                    operation.setFormats(formats);
                    operation.setPresentationName("Resize");
                    operation.attachRecorder();
                    operation.execute();
                }
            }
        }
    }

    // Nested Types

    final class ResizeHandle extends InteractiveRegion {

        /**
         * -1, 0 or 1 per axis: left or top edge, unchanged, right or bottom edge, as set in
         * createHandles.
         */
        public int dirX;
        public int dirY;

        private boolean corner;
        private boolean dragging;
        private Rectangle startBounds;
        private int startX;
        private int startY;
        private int currentX;
        private int currentY;
        private int deltaWidth;
        private int deltaHeight;
        private MouseEvent lastEvent;

        public ResizeHandle(InputHandler inputHandler, int x, int y, int width, int height, BoxView box,
                Cursor cursor, int dirX, int dirY) {
            super(inputHandler, x, y, width, height, cursor);
            setColor(Color.BLACK);
            this.dirX = dirX;
            this.dirY = dirY;
            // Corner handles move on both axes; edge handles move on one.
            corner = (dirX != 0 && dirY != 0);
        }

        @Override
        public void handleMousePressed(MouseEvent e) {
            // A second press during a drag is ignored, so the start bounds stay fixed.
            if (!dragging) {
                dragging = true;
                activeHandle = this;
                Rectangle bounds = getBox().getContentBounds();
                startBounds = viewRoot().getCssRectangle(bounds);
                // Zoom is removed so mouse offsets compare with the unzoomed start point.
                startX = Math.round(getEditor().removeZoom(e.getX()));
                startY = Math.round(getEditor().removeZoom(e.getY()));
                currentX = startX;
                currentY = startY;
                lastEvent = e;
                // Runs immediately so the preview and tooltip appear on press, with zero deltas.
                updateDrag();
            }
        }

        @Override
        public void handleMouseDragged(MouseEvent e) {
            if (dragging) {
                currentX = Math.round(getEditor().removeZoom(e.getX()));
                currentY = Math.round(getEditor().removeZoom(e.getY()));
                lastEvent = e;
                updateDrag();
            }
        }

        @Override
        public void handleMouseReleased(MouseEvent e) {
            if (dragging) {
                dragging = false;
                // Any failure is caught and printed, so the preview, active handle and popup are
                // still reset below.
                try {
                    applyResize(startBounds.width, startBounds.height, deltaWidth, deltaHeight);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                previewBounds = null;
                activeHandle = null;
                if (sizePopup != null) {
                    sizePopup.hide();
                    sizePopup = null;
                }
                getEditor().repaint();
            }
        }

        /**
         * Ends the drag without calling applyResize, so the element keeps its size.
         */
        public void cancelDrag() {
            if (dragging) {
                dragging = false;
                if (previewBounds != null) {
                    previewBounds = null;
                    activeHandle = null;
                }
                if (sizePopup != null) {
                    sizePopup.hide();
                    sizePopup = null;
                }
                getEditor().repaint();
            }
        }

        void updateDrag() {
            ViewRoot pseudoCanvas = viewRoot();
            // Small movements below the threshold count as no movement.
            int dx = currentX - startX;
            if (dx > -SNAP_THRESHOLD && dx < +SNAP_THRESHOLD) {
                dx = 0;
            }
            int dy = currentY - startY;
            if (dy > -SNAP_THRESHOLD && dy < +SNAP_THRESHOLD) {
                dy = 0;
            }
            // The boolean passed is true for a corner handle without the shortcut key, or for an
            // edge handle with it. Snapped deltas of 0 leave that axis at its start size.
            Rectangle bounds = AwtUtils.computeResizedBounds(startBounds, new Rectangle(), dirX, dirY, dx, dy, corner ^ ratioLocked, shiftDown, 1, 1);
            deltaWidth = (bounds.width - startBounds.width);
            deltaHeight = (bounds.height - startBounds.height);
            // Deltas stay in CSS units for applyResize and the tooltip; only the preview is
            // converted to core units.
            previewBounds = pseudoCanvas.getCoreRectangle(bounds);
            getEditor().repaint();
            showSizeTooltip();
        }

        /**
         * The old popup is hidden and a new one created on each update, because a Swing Popup
         * cannot be moved once shown.
         */
        private void showSizeTooltip() {
            if (sizePopup != null) {
                sizePopup.hide();
                sizePopup = null;
            }
            JToolTip toolTip = new JToolTip();
            // Example: start 200 x 100 with deltas 30 and -10 shows "230 x 90 (30, -10)".
            toolTip.setTipText("" + (startBounds.width + deltaWidth) + " x " + (startBounds.height + deltaHeight) + " (" + deltaWidth + ", " + deltaHeight + ")");
            Point point = new Point(lastEvent.getX(), lastEvent.getY());
            SwingUtilities.convertPointToScreen(point, getHandler().getComponent());
            // Placed 16 screen pixels right of and below the last mouse position.
            sizePopup = PopupFactory.getSharedInstance().getPopup(getHandler().getComponent(), toolTip, point.x + 16, point.y + 16);
            sizePopup.show();
        }

        @Override
        public void paint(Graphics graphics) {
            if (isActive()) {
                Graphics2D g = (Graphics2D) graphics;
                // The stroke-control hint is saved and restored so other overlays keep the
                // caller's setting.
                Object renderingHint = g.getRenderingHint(RenderingHints.KEY_STROKE_CONTROL);
                g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
                Shape shape1 = null;
                Shape shape2 = null;
                int onePx = viewRoot().getOneCorePixel();
                if (corner) {
                    // Corners are circles and edges are rounded rectangles inset by one pixel.
                    // shape1 is slightly larger than shape2, so the fill reaches under the
                    // outline.
                    shape1 = new Ellipse2D.Float(getLeft() + 0.5f - 0.1f, getTop() + 0.5f - 0.1f, getWidth() + 0.2f, getHeight() + 0.2f);
                    shape2 = new Ellipse2D.Float(getLeft() + 0.5f, getTop() + 0.5f, getWidth(), getHeight());
                } else {
                    shape1 = new RoundRectangle2D.Float(getLeft() + onePx + 0.5f, getTop() + onePx + 0.6f, getWidth() - onePx * 2 - 0.2f, getHeight() - onePx * 2 - 0.2f, onePx * 4, onePx * 4);
                    shape2 = new RoundRectangle2D.Float(getLeft() + onePx + 0.5f, getTop() + onePx + 0.5f, getWidth() - onePx * 2, getHeight() - onePx * 2, onePx * 4, onePx * 4);
                }
                // Cyclic gradient from white at the top to grey at mid-height, which repeats back
                // towards white in the lower half.
                g.setPaint(new GradientPaint(getLeft(), getTop(), LIGHT_COLOR, getLeft(), (getTop() + getHeight() / 2), GRAY_COLOR, true));
                g.fill(shape1);
                g.setStroke(getSolidStroke());
                g.setColor(Color.BLACK);
                g.draw(shape2);
                g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, renderingHint);
            }
        }
    }

    final class ResizeKeyListener extends KeyAdapter {
        @Override
        public void keyPressed(KeyEvent e) {
            // Escape cancels only an active drag. Any other key press refreshes the modifier
            // state.
            if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                if (activeHandle != null) {
                    activeHandle.cancelDrag();
                }
            } else {
                ratioLocked = AwtUtils.isShortcutDown(e);
                shiftDown = e.isShiftDown();
                if (activeHandle != null) {
                    activeHandle.updateDrag();
                }
            }
        }

        @Override
        public void keyReleased(KeyEvent e) {
            // Releasing a modifier mid-drag recomputes the preview at once, so ratio or shift
            // behaviour changes without moving the mouse.
            ratioLocked = AwtUtils.isShortcutDown(e);
            shiftDown = e.isShiftDown();
            if (activeHandle != null) {
                activeHandle.updateDrag();
            }
        }
    }
}
