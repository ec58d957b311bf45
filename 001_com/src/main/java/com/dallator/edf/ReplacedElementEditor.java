/*
 * Draws eight resize handles around a replaced element's content box, lets the user drag one to
 * preview a new size, and on release writes the new width and height to the element's node as px
 * values. The preview is a dashed outline plus a size tooltip. init must run before release,
 * because release removes the key listener that init adds; update rebuilds the handles after each
 * layout. The handles, the key listener and paintOverlay share state through previewBounds,
 * activeBox, tipPopup and the two modifier flags. Key events refresh those flags and re-run the
 * active handle's resize calculation.
 */
package com.dallator.edf;

import com.dallator.edf.editop.ElementFormatting;
import com.dallator.edf.editop.ElementResizeManager;
import com.dallator.util.awt.AWTToolkit;
import com.dallator.xml.core.view.css.BlockBox;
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
import java.awt.geom.RectangularShape;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;

import javax.swing.JToolTip;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ReplacedElementEditor extends BoxViewEditor {

    /**
     * Top colour of the handle fill; the gradient runs to gradientEndColor at half the handle
     * height and then repeats, because the GradientPaint is cyclic.
     */
    static final Color gradientStartColor = Color.white;

    static final Color gradientEndColor = new Color(208, 208, 208);

    /**
     * Handle size in CSS pixels; createCursorBoxes converts it with getCorePixel, so the handles
     * follow the view root's scale.
     */
    private static final int handleSize = 10;

    /**
     * A drag offset whose magnitude on an axis is below this counts as zero on that axis. For
     * example, a move of 3 gives 0 and a move of 4 is kept.
     */
    private static final int snapDistance = 4;

    /**
     * Preview rectangle in core coordinates, set by updateResize while a drag is under way and
     * cleared on release or cancel; paintOverlay draws nothing while it is null.
     */
    Rectangle previewBounds;

    private KeyboardListener keyListener;

    /**
     * Modifier state kept up to date by KeyboardListener and read by updateResize on every
     * recalculation.
     */
    boolean primaryKeyDown;

    boolean shiftDown;

    /**
     * The handle currently being dragged, or null; the key listener uses it to cancel the drag or
     * refresh the preview.
     */
    ResizeCursorBox activeBox;

    /**
     * At most one size tooltip is shown; each update hides it and creates a new one.
     */
    Popup tipPopup;

    /**
     * The three strokes are cached and rebuilt only when the one-core-pixel width changes, for
     * example after a zoom.
     */
    BasicStroke dashedStroke;

    BasicStroke offsetDashedStroke;

    BasicStroke solidStroke;

    public ReplacedElementEditor(InputHandler inputHandler, BlockBox objectView) {
        super(objectView, inputHandler);
        setPaintContentRectangle(true);
    }

    /**
     * The listener goes on the input handler's component, and release removes this same instance,
     * so the two calls must be paired.
     */
    public void init() {
        super.init();
        keyListener = new KeyboardListener();
        getInputHandler().getComponent().addKeyListener(keyListener);
    }

    /**
     * The handles are rebuilt after the inherited update so their positions follow the current
     * content box.
     */
    public void update() {
        super.update();
        createCursorBoxes();
    }

    /**
     * Hiding the popup here keeps a tooltip from staying on screen when the editor is released in
     * the middle of a drag.
     */
    public void release() {
        getInputHandler().getComponent().removeKeyListener(keyListener);
        keyListener = null;
        if (tipPopup != null) {
            tipPopup.hide();
            tipPopup = null;
        }
        super.release();
    }

    /**
     * Inherited painting runs only when the component is enabled and editable, but the overlay is
     * painted in every case.
     */
    public void paint(Graphics2D g) {
        if (getComponent().isEnabled() && getComponent().isEditable()) {
            super.paint(g);
        }
        paintOverlay(g);
    }

    private void paintOverlay(Graphics2D g) {
        if (previewBounds != null) {
            BlockBox bv = getBoxView();
            if (bv != null) {
                ReplacedElement re = bv.getReplacedElement();
                if (re != null) {
                    if (re.supportsPreview()) {
                        re.paintPreview(g, previewBounds.x, previewBounds.y, previewBounds.width, previewBounds.height,
                                0.7f);
                    }
                }
            }

            if (activeBox != null) {
                // The 0.5 offset centres one-pixel lines on pixel cells, and the far edges sit at
                // x + width - 1 and y + height - 1.
                float sx = previewBounds.x + 0.5f;
                float sy = previewBounds.y + 0.5f;
                float ex = sx + previewBounds.width - 1;
                float ey = sy + previewBounds.height - 1;
                // After these swaps (sx, sy) is the corner opposite the dragged handle and (ex,
                // ey) is on the moving side. For example, a left handle (horizontal -1) puts sx on
                // the right edge.
                if (activeBox.horizontal == -1) {
                    float s = sx;
                    sx = ex;
                    ex = s;
                }
                if (activeBox.vertical == -1) {
                    float s = sy;
                    sy = ey;
                    ey = s;
                }
                // For a middle handle (0 on an axis), these copies are reversed on that axis, so
                // the edges on the moving side are drawn from the other end and their dash pattern
                // starts there.
                float hsx = sx;
                float hsy = sy;
                float hex = ex;
                float hey = ey;
                if (activeBox.horizontal == 0) {
                    float s = hsx;
                    hsx = hex;
                    hex = s;
                }
                if (activeBox.vertical == 0) {
                    float s = hsy;
                    hsy = hey;
                    hey = s;
                }
                drawDoubleStroke(g, new Line2D.Float(sx, sy, ex, sy));
                drawDoubleStroke(g, new Line2D.Float(hsx, ey, hex, ey));
                drawDoubleStroke(g, new Line2D.Float(sx, sy, sx, ey));
                drawDoubleStroke(g, new Line2D.Float(ex, hsy, ex, hey));
            }
        }
    }

    /**
     * The black dashes go first; the white dashes, whose phase is one dash length, then fill the
     * gaps. With px = 1, black covers 0–4 and white covers 4–8, so the outline shows on both light
     * and dark content.
     */
    private void drawDoubleStroke(Graphics2D g, Shape s) {
        g.setStroke(getDashedStroke());
        g.setColor(Color.BLACK);
        g.draw(s);
        g.setStroke(getOffsetDashedStroke());
        g.setColor(Color.WHITE);
        g.draw(s);
    }

    /**
     * Existing handles are always removed first, and new ones are added only when the component is
     * enabled and editable. Right and bottom handles subtract px so they are centred on the last
     * pixel inside the box. Example with size 10, h 5, px 1, and a box at x=100 with width 50: the
     * left handle is at 95, the middle at 120 and the right at 144.
     */
    private void createCursorBoxes() {
        removeAllCursorBoxes();
        if (getComponent().isEnabled() && getComponent().isEditable()) {
            Rectangle r = getBoxView().getContentBox().toRectangle();
            int size = Math.round(getViewRoot2().getCorePixel((float) handleSize));
            int h = size / 2;

            int px = getViewRoot2().getOneCorePixel();

            ResizeCursorBox topLeft = new ResizeCursorBox(getInputHandler(), r.x - h, r.y - h, size, size, getBoxView(),
                    Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR), -1, -1);
            topLeft.setVisible(true);

            ResizeCursorBox topMiddle = new ResizeCursorBox(getInputHandler(), r.x + (r.width - size) / 2, r.y - h, size, size,
                    getBoxView(), Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR), 0, -1);
            topMiddle.setVisible(true);

            ResizeCursorBox topRight = new ResizeCursorBox(getInputHandler(), r.x + r.width - px - h, r.y - h, size, size,
                    getBoxView(), Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR), 1, -1);
            topRight.setVisible(true);

            ResizeCursorBox left = new ResizeCursorBox(getInputHandler(), r.x - h, r.y + (r.height - size) / 2, size, size,
                    getBoxView(), Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR), -1, 0);
            left.setVisible(true);

            ResizeCursorBox right = new ResizeCursorBox(getInputHandler(), r.x + r.width - px - h,
                    r.y + (r.height - size + 0) / 2, size, size, getBoxView(), Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR), 1, 0);
            right.setVisible(true);

            ResizeCursorBox bottomLeft = new ResizeCursorBox(getInputHandler(), r.x - h, r.y + r.height - px - h, size, size,
                    getBoxView(), Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR), -1, 1);
            bottomLeft.setVisible(true);

            ResizeCursorBox bottomMiddle = new ResizeCursorBox(getInputHandler(), r.x + (r.width - size) / 2, r.y + r.height
                    - px - h, size, size, getBoxView(), Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR), 0, 1);
            bottomMiddle.setVisible(true);

            ResizeCursorBox bottomRight = new ResizeCursorBox(getInputHandler(), r.x + r.width - px - h, r.y
                    + r.height - px - h, size, size, getBoxView(), Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR), 1, 1);
            bottomRight.setVisible(true);

            addCursorBox(topMiddle);
            addCursorBox(bottomMiddle);
            addCursorBox(left);
            addCursorBox(right);
            addCursorBox(topLeft);
            addCursorBox(topRight);
            addCursorBox(bottomLeft);
            addCursorBox(bottomRight);
        }
    }

    ViewRoot getViewRoot2() {
        return getInputHandler().getComponent().getViewRoot();
    }

    /**
     * Dashes and gaps are each 4 core pixels long with phase 0, and the line width is one core
     * pixel.
     */
    BasicStroke getDashedStroke() {
        int px = getViewRoot2().getOneCorePixel();
        if (dashedStroke == null || dashedStroke.getLineWidth() != px) {
            dashedStroke = new BasicStroke(px, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, px, new float[] { px * 4 }, 0.0f);
        }
        return dashedStroke;
    }

    /**
     * This matches the dashed stroke except for a phase of 4 core pixels, which shifts the dashes
     * by exactly one dash so they land in the other stroke's gaps.
     */
    BasicStroke getOffsetDashedStroke() {
        int px = getViewRoot2().getOneCorePixel();
        if (offsetDashedStroke == null || offsetDashedStroke.getLineWidth() != px) {
            offsetDashedStroke = new BasicStroke(px, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, px,
                    new float[] { px * 4 }, px * 4);
        }
        return offsetDashedStroke;
    }

    BasicStroke getSolidStroke() {
        int px = getViewRoot2().getOneCorePixel();
        if (solidStroke == null || solidStroke.getLineWidth() != px) {
            solidStroke = new BasicStroke(px);
        }
        return solidStroke;
    }

    /**
     * The new size is the original size plus the delta, sent as "Npx" strings, and nothing happens
     * when both deltas are zero. Both width and height are always sent: with 200x100 and dx 40, dy
     * 0, the values are "240px" and "100px". The resize manager adds both changes to one list,
     * which a single formatting change named "Resize" applies to the node after a cast to Element.
     */
    void resizeElement(int origWidth, int origHeight, int dx, int dy) {
        int width = origWidth + dx;
        int height = origHeight + dy;
        if (dx != 0 || dy != 0) {
            BlockBox bv = getBoxView();
            if (bv != null) {
                Node node = bv.getNode();
                if (node != null) {
                    XMLEditorKit editorKit = getComponent().getEditorKit();
                    ElementResizeManager manager = editorKit.getElementResizeManager();
                    ArrayList attributeChanges = new ArrayList();
                    manager.computeWidthChange(node, width + "px", attributeChanges);
                    manager.computeHeightChange(node, height + "px", attributeChanges);
                    ElementFormatting formatChange = new ElementFormatting(editorKit);
                    formatChange.setElement((Element) node);
                    formatChange.setFormatList(attributeChanges);
                    formatChange.setPresentationName("Resize");
                    formatChange.setRecorderByChangeToolkit();
                    formatChange.perform();
                }
            }
        }
    }

    /**
     * horizontal and vertical are each -1, 0 or 1 and pick the side or corner the handle moves. A
     * handle is a corner handle when both are nonzero.
     */
    final class ResizeCursorBox extends CursorBox {

        public int horizontal;

        public int vertical;

        private boolean corner;

        private boolean dragging;

        /**
         * Content box in CSS pixels, captured at press time; dx and dy are measured from it.
         */
        private Rectangle startBounds;

        /**
         * Pointer positions with zoom removed, so they share the scale of startBounds.
         */
        private int startX;

        private int startY;

        private int currentX;

        private int currentY;

        /**
         * The size change from the latest updateResize; mouseReleased commits exactly these
         * values.
         */
        private int dx;

        private int dy;

        /**
         * Latest event, kept so the tooltip can be placed near the pointer in component
         * coordinates.
         */
        private MouseEvent mouseEvent;

        public ResizeCursorBox(InputHandler inputHandler, int x, int y, int width, int height, BlockBox view, Cursor cursor,
                int horizontal, int vertical) {
            super(inputHandler, x, y, width, height, cursor);
            setColor(Color.BLACK);
            this.horizontal = horizontal;
            this.vertical = vertical;
            corner = (horizontal != 0) && (vertical != 0);
        }

        /**
         * The guard ignores further presses during a drag. Calling updateResize at once shows the
         * preview and the tooltip before the mouse moves.
         */
        public void mousePressed(MouseEvent event) {
            if (!dragging) {
                dragging = true;
                activeBox = this;
                Rectangle r = getBoxView().getContentBox().toRectangle();
                startBounds = getViewRoot2().getCssRectangle(r);
                startX = Math.round(getComponent().removeZoom(event.getX()));
                startY = Math.round(getComponent().removeZoom(event.getY()));
                currentX = startX;
                currentY = startY;
                mouseEvent = event;
                updateResize();
            }
        }

        public void mouseDragged(MouseEvent event) {
            if (dragging) {
                currentX = Math.round(getComponent().removeZoom(event.getX()));
                currentY = Math.round(getComponent().removeZoom(event.getY()));
                mouseEvent = event;
                updateResize();
            }
        }

        /**
         * Throwable is caught so the preview, active handle and tooltip are cleared even when
         * committing the resize fails.
         */
        public void mouseReleased(MouseEvent event) {
            if (dragging) {
                dragging = false;
                try {
                    resizeElement(startBounds.width, startBounds.height, dx, dy);
                } catch (Throwable T) {
                    T.printStackTrace();
                }
                previewBounds = null;
                activeBox = null;
                if (tipPopup != null) {
                    tipPopup.hide();
                    tipPopup = null;
                }
                getComponent().repaint();
            }
        }

        /**
         * Ends the drag without calling resizeElement, so the element keeps its size; the Escape
         * key reaches this through KeyboardListener.
         */
        public void disable() {
            if (dragging) {
                dragging = false;
                if (previewBounds != null) {
                    previewBounds = null;
                    activeBox = null;
                }
                if (tipPopup != null) {
                    tipPopup.hide();
                    tipPopup = null;
                }
                getComponent().repaint();
            }
        }

        /**
         * Recomputes the preview from the start and current pointer positions. It runs after each
         * mouse event and after each key event while a drag is active.
         */
        void updateResize() {
            ViewRoot viewRoot = getViewRoot2();
            // small mouse movements are ignored
            int moveX = currentX - startX;
            if (moveX > -snapDistance && moveX < snapDistance) {
                moveX = 0;
            }

            int moveY = currentY - startY;
            if (moveY > -snapDistance && moveY < snapDistance) {
                moveY = 0;
            }

            // The rectangle is computed in CSS pixels from startBounds. The corner flag XOR the
            // primary key is passed on, so holding that key flips the flag for both corner and
            // side handles. dx and dy are taken before the rectangle is converted to core
            // coordinates for the preview.
            Rectangle bounds = AWTToolkit.getEditorRectangle(startBounds, new Rectangle(), horizontal, vertical, moveX, moveY,
                    corner ^ primaryKeyDown, shiftDown, 1, 1);
            dx = bounds.width - startBounds.width;
            dy = bounds.height - startBounds.height;
            previewBounds = viewRoot.getCoreRectangle(bounds);
            getComponent().repaint();
            showSizeTooltip();
        }

        /**
         * A Swing Popup cannot be moved, so a new one is created each time. The text reads width x
         * height (dx, dy), for example "240 x 100 (40, 0)", and the popup sits 16 pixels right of
         * and below the pointer in screen coordinates.
         */
        private void showSizeTooltip() {
            if (tipPopup != null) {
                tipPopup.hide();
                tipPopup = null;
            }

            JToolTip tip = new JToolTip();
            tip.setTipText(((startBounds.width + dx) + " x " + (startBounds.height + dy) + " (" + dx + ", " + dy + ")"));

            Point p = new Point(mouseEvent.getX(), mouseEvent.getY());
            SwingUtilities.convertPointToScreen(p, getInputHandler().getComponent());

            tipPopup = PopupFactory.getSharedInstance().getPopup(getInputHandler().getComponent(), tip, p.x + 16, p.y + 16);
            tipPopup.show();
        }

        /**
         * The stroke-control hint is saved and restored so that the pure stroke mode does not leak
         * into later painting. Corner handles are ellipses; side handles are rounded rectangles
         * inset by one core pixel. The fill shape differs from the outline shape by fractions of a
         * pixel.
         */
        public void paint(Graphics misg) {
            if (isVisible()) {
                Graphics2D g = (Graphics2D) misg;
                Object mode = g.getRenderingHint(RenderingHints.KEY_STROKE_CONTROL);
                g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
                RectangularShape shape = null;
                RectangularShape shape2 = null;
                int px = getViewRoot2().getOneCorePixel();
                if (corner) {
                    shape = new Ellipse2D.Float(getX1() + 0.5f - 0.1f, getY1() + 0.5f - 0.1f, getWidth() + 0.2f,
                            getHeight() + 0.2f);
                    shape2 = new Ellipse2D.Float(getX1() + 0.5f, getY1() + 0.5f, getWidth(), getHeight());
                } else {
                    shape = new RoundRectangle2D.Float(getX1() + px + 0.5f, getY1() + px + 0.6f, getWidth() - px * 2
                            - 0.2f, getHeight() - px * 2 - 0.2f, px * 4, px * 4);
                    shape2 = new RoundRectangle2D.Float(getX1() + px + 0.5f, getY1() + px + 0.5f, getWidth() - px * 2,
                            getHeight() - px * 2, px * 4, px * 4);
                }
                g.setPaint(new GradientPaint(getX1(), getY1(), gradientStartColor, getX1(), getY1() + getHeight() / 2,
                        gradientEndColor, true));
                g.fill(shape);
                g.setStroke(getSolidStroke());
                g.setColor(Color.black);
                g.draw(shape2);
                g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, mode);
            }
        }
    }

    /**
     * Escape cancels the active drag. Any other key press refreshes the modifier flags and
     * recomputes the preview, so pressing or releasing a modifier changes the preview without any
     * mouse movement.
     */
    final class KeyboardListener extends KeyAdapter {

        public void keyPressed(KeyEvent event) {
            if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
                if (activeBox != null) {
                    activeBox.disable();
                }
            } else {
                primaryKeyDown = AWTToolkit.isPrimaryKeyDown(event);
                shiftDown = event.isShiftDown();
                if (activeBox != null) {
                    activeBox.updateResize();
                }
            }
        }

        /**
         * Releasing a key, Escape included, updates the modifier flags the same way.
         */
        public void keyReleased(KeyEvent event) {
            primaryKeyDown = AWTToolkit.isPrimaryKeyDown(event);
            shiftDown = event.isShiftDown();
            if (activeBox != null) {
                activeBox.updateResize();
            }
        }
    }
}
