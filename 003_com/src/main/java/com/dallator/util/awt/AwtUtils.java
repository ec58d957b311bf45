package com.dallator.util.awt;

import com.ibm.icu.text.Bidi;
import com.dallator.util.CollectionUtils;
import com.dallator.util.StringUtils;
import com.dallator.util.SystemUtils;
import com.dallator.util.FloatUtils;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.Window;
import java.awt.color.ColorSpace;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.FlavorMap;
import java.awt.datatransfer.SystemFlavorMap;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterJob;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuDragMouseEvent;

/**
 * A general helper class for awt/swing operations.
 */
public class AwtUtils {

    public static final Object textAntialiasHint = getTextAntialiasHint();
    private static final Map<TextAttribute, Object> defaultTextAttributes;
    private static final int lcdContrastHint = getLcdContrastHint();
    /**
     * Control-point factor for approximating a quarter ellipse with one cubic Bezier curve: 4 *
     * (sqrt(2) - 1) / 3, about 0.5523.
     */
    private static final float bezierKappa =(float) (4d * ((Math.sqrt(2d) - 1d) / 3d));
    private static EscapeKeyListener escapeKeyListener; // Esc listener instance when registered.
    /**
     * Non-null only while a DeferredCursorSetter is queued on the event queue; cleared by that
     * setter's run method so the next request queues a new one.
     */
    static DeferredCursorSetter pendingCursorSetter;
    private static final ColorModel opaqueColorModel;
    private static final ColorModel translucentColorModel;

    static {
        // Capacity 8 with load factor 1 holds the four attributes without rehashing; the map is
        // wrapped unmodifiable so shared callers cannot change it.
        HashMap<TextAttribute, Object> attrs = new HashMap<TextAttribute, Object>(8, 1f);
        attrs.put(TextAttribute.KERNING, TextAttribute.KERNING_ON);
        attrs.put(TextAttribute.LIGATURES, TextAttribute.LIGATURES_ON);
        attrs.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_REGULAR);
        attrs.put(TextAttribute.POSTURE, TextAttribute.POSTURE_REGULAR);
        defaultTextAttributes = Collections.unmodifiableMap(attrs);
    }

    static {
        ColorModel opaque = null, translucent = null;
        // Color models come from the default screen so compatible images match the display format;
        // in headless mode or on failure, the plain RGB and ARGB models below are used.
        if (!GraphicsEnvironment.isHeadless()) { // Try to match the default screen device.
            try {
                GraphicsConfiguration config = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
                        .getDefaultConfiguration();
                opaque = config.getColorModel(Transparency.OPAQUE);
                translucent = config.getColorModel(Transparency.TRANSLUCENT);
            } catch (Exception e) { // security or headless exception, for ex.
                // fall back to color models below.
            }
        }
        if (opaque == null) { // Fall back: RGB with no alpha.
            opaque = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getColorModel();
        }
        if (translucent == null) { // Fall back: ARGB with alpha.
            translucent = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).getColorModel();
        }
        opaqueColorModel = opaque;
        translucentColorModel = translucent;
    }

    /**
     * If <code>true</code> then closing dialogs when hitting escape key will be enabled.
     */
    public static void enableEscapeToCloseDialogs(boolean state) {
        if (state) {
            // Registers at most one listener, so repeated enabling does not close a dialog twice
            // per key press.
            if (escapeKeyListener == null) {
                escapeKeyListener = new EscapeKeyListener();
                Toolkit.getDefaultToolkit().addAWTEventListener(escapeKeyListener, AWTEvent.KEY_EVENT_MASK);
            }
        } else {
            if (escapeKeyListener != null) {
                Toolkit.getDefaultToolkit().removeAWTEventListener(escapeKeyListener);
                escapeKeyListener = null;
            }
        }
    }

    /**
     * Registers flavor mappings that allow reading of URLs from the native clipboard. It has no effect if the default
     * flavor map is not a system flavor map instance.
     */
    public static void registerUrlFlavors() {
        try {
            FlavorMap defaultFlavorMap = SystemFlavorMap.getDefaultFlavorMap();
            // Other FlavorMap implementations have no setFlavorsForNative, so nothing is
            // registered for them.
            if (defaultFlavorMap instanceof SystemFlavorMap) {
                SystemFlavorMap flavorMap = (SystemFlavorMap) defaultFlavorMap;
                if (SystemUtils.isWindows()) {
                    flavorMap.setFlavorsForNative("msSourceUrl",
                            new DataFlavor[] { new DataFlavor("text/x-msSourceUrl; charset=utf-16le") });
                }
                flavorMap.setFlavorsForNative("text/x-moz-url-priv",
                        new DataFlavor[] { new DataFlavor("text/x-moz-url-priv; charset=utf-16le") });
            }
        } catch (ClassNotFoundException cnfe) {
            // The MIME strings above are constants with String as representation class, so this
            // wraps a checked exception that is not expected to occur.
            throw new RuntimeException(cnfe);
        }
    }

    /**
     * Returns the default window bounds, which is 80% of the width and 65% of the height of the usable screen space.
     * The space is centered on the usable screen space.
     */
    public static Rectangle getDefaultWindowBounds() {
        return getScreenBounds(0.80f, 0.65f);
    }

    /**
     * Returns a rectangle with the given ratio of the width and height of the usable screen space. The space is
     * centered on the usable screen space.
     */
    public static Rectangle getScreenBounds(double ratio) {
        return getScreenBounds(ratio, ratio);
    }

    /**
     * Returns a rectangle of the given ratio of the width and ratio of the height of the usable screen space. The
     * space is centered on the usable screen space.
     */
    public static Rectangle getScreenBounds(double widthRatio, double heightRatio) {
        Rectangle bounds = null;
        Insets insets = null;
        Toolkit tk = Toolkit.getDefaultToolkit();

        // find the main graphics device.
        GraphicsDevice[] devices = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();

        for (GraphicsDevice device : devices) {
            GraphicsConfiguration config = device.getDefaultConfiguration();
            Rectangle mainDevBounds = config.getBounds();

            // assume the main screen device is at position (0,0) and setup's the screen bounds.
            if ((mainDevBounds.x == 0) && (mainDevBounds.y == 0) && (mainDevBounds.width > 0)
                    && (mainDevBounds.height > 0)) {
                insets = tk.getScreenInsets(config);
                bounds = mainDevBounds;
                break;
            }
        }
        // Falls back to the whole primary screen size at the origin.
        if (bounds == null) { // weird, we didn't find the main monitor.
            bounds = new Rectangle(tk.getScreenSize());
        }
        // With no device matched, the insets of the first device are subtracted from the full
        // screen size.
        if (insets == null) { // no main device found, use insets of the first device.
            if (devices.length > 0) {
                insets = tk.getScreenInsets(devices[0].getDefaultConfiguration());
            }
        }
        if (insets != null) {
            bounds.x += insets.left;
            bounds.y += insets.top;
            bounds.width -= insets.left + insets.right;
            bounds.height -= insets.top + insets.bottom;
        }

        // center bounds.
        bounds.x += (bounds.width * (1 - widthRatio)) / 2d;
        bounds.y += (bounds.height * (1 - heightRatio)) / 2d;

        bounds.width *= widthRatio;
        bounds.height *= heightRatio;

        return bounds;
    }

    /**
     * Packs the window and centers it on the owner window or on the screen when it has no owner.
     */
    public static void packAndCenter(Window window) {
        if (window != null) {
            window.pack();
            // Uses the preferred size because pack has just set the window to that size.
            Dimension size = window.getPreferredSize();
            centerWindowOnOwner(window, size.width, size.height);
        }
    }

    /**
     * Centers the window on the owner window or on the screen when it has no owner
     */
    public static void centerWindowOnOwner(Window window, int width, int height) {
        if (window != null) {
            Rectangle ownerBounds = getOwnerBounds(window.getOwner());
            // Integer halves of the owner and of the window. Centering a window 300 wide on an
            // owner at x 0, 1000 wide gives x = 500 - 150 = 350.
            int x = ownerBounds.x + ownerBounds.width / 2 - width / 2;
            int y = ownerBounds.y + ownerBounds.height / 2 - height / 2;
            window.setBounds(x, y, width, height);
        }
    }

    /**
     * Centers the window on an explicit window to center on instead of the owner.
     */
    public static void centerWindowRelativeTo(Window window, int width, int height, Window centerRelativeTo) {
        if (window != null) {
            Rectangle centerBounds = getOwnerBounds(centerRelativeTo);
            int x = centerBounds.x + centerBounds.width / 2 - width / 2;
            int y = centerBounds.y + centerBounds.height / 2 - height / 2;
            window.setBounds(x, y, width, height);
        }
    }

    /**
     * Without an owner, centers on the full primary screen size at (0,0), ignoring screen insets.
     */
    private static Rectangle getOwnerBounds(Window owner) {
        if (owner != null) {
            return owner.getBounds();
        } else {
            Dimension ssize = Toolkit.getDefaultToolkit().getScreenSize();
            return new Rectangle(0, 0, ssize.width, ssize.height);
        }
    }

    /**
     * Blends two colors by factor. 0.0 means only color1, 1.0 only color2.
     * Blending done in the color space of the first color, but the second color will be converted into the color
     * space of the first.
     * Alpha values are blended independently of the color components.
     * If factor is not in range, it is limited to 0..1.
     */
    public static Color blendColors(Color color1, Color color2, float factor) {
        Color result = null;
        if ((color1 != null) && (color2 != null)) {
            ColorSpace space1 = color1.getColorSpace();
            ColorSpace space2 = color2.getColorSpace();
            float[] comps1 = color1.getColorComponents(null);
            float[] comps2 = color2.getColorComponents(null);
            // Moves color2's components into color1's space via CIE XYZ so that both arrays have
            // the same length and meaning before interpolating.
            if (!space1.equals(space2)) {
                comps2 = space1.fromCIEXYZ(space2.toCIEXYZ(comps2));
            }
            // Clamps to 0..1 so the blend never extrapolates beyond either color.
            factor = Math.min(Math.max(factor, 0f), 1f);
            for (int i = 0; i < comps1.length; i++) {
                comps1[i] += (comps2[i] - comps1[i]) * factor;
            }
            int a = color1.getAlpha();
            // Alpha is interpolated on the 0..255 scale and then mapped to 0..1. For example,
            // alphas 255 and 0 with factor 0.5 give 127.5 / 255 = 0.5.
            result =
                    new Color(space1, comps1, (a + (float) (color2.getAlpha() - a) * factor) / 255f);
        }
        return result;
    }

    /**
     * Returns the desktop hint for text anti-aliasing, or a default.
     */
    private static Object getTextAntialiasHint() {
        // Both hints are read once when the class loads, so later desktop changes are not picked
        // up.
        Object hints = Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
        if (hints instanceof Map) {
            Object hint =
                    ((Map<?, ?>) hints).get(RenderingHints.KEY_TEXT_ANTIALIASING);
            if (hint != null) {
                return hint;
            }
        }
        // When the desktop gives no hint, LCD horizontal-RGB text antialiasing is used.
        return RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB;
    }

    /**
     * Returns the desktop hint for LCD text contrast, or -1 if not defined.
     */
    private static int getLcdContrastHint() {
        Object hints = Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
        if (hints instanceof Map) {
            Object lcdHint =
                    ((Map<?, ?>) hints).get(RenderingHints.KEY_TEXT_LCD_CONTRAST);
            if (lcdHint instanceof Number) {
                int lcd = ((Number) lcdHint).intValue();
                // Accepts only 100..250, the valid range of the LCD contrast hint; anything else
                // counts as undefined.
                if ((lcd >= 100) && (lcd <= 250)) {
                    return lcd;
                }
            }
        }
        return -1;
    }

    /**
     * Applies the LCD contrast rendering hint to the graphics device if a rendering hint is known.
     */
    public static void applyLcdContrast(Graphics2D graphics) {
        if ((lcdContrastHint > -1) && (graphics != null)) {
            graphics.setRenderingHint(RenderingHints.KEY_TEXT_LCD_CONTRAST, lcdContrastHint);
        }
    }

    public static void applyDefaultQualityHints(Graphics2D g) {
        applyQualityHints(g, false);
    }

    /**
     * Speed mode only switches shape and text antialiasing off; the other quality hints stay set
     * in both modes.
     */
    public static void applyQualityHints(Graphics2D g, boolean optimizeForSpeed) {
        g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        if (optimizeForSpeed) {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        } else {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        }
    }

    /**
     * Appends a cubic from the path's current point, assumed to be (x1, y1), to (x2, y2). When
     * startsWithElbow is true the curve leaves vertically and arrives horizontally; otherwise it
     * leaves horizontally and arrives vertically.
     */
    public static void appendQuarterEllipseCurve(float x1, float y1, float x2, float y2, boolean startsWithElbow,
            Path2D path) {
        if (startsWithElbow) {
            path.curveTo(x1, y1 + (y2 - y1) * bezierKappa,
                    x2 - (x2 - x1) * bezierKappa, y2, x2, y2);
        } else {
            path.curveTo(x1 + (x2 - x1) * bezierKappa, y1,
                    x2, y2 - (y2 - y1) * bezierKappa, x2, y2);
        }
    }

    public static int getMenuShortcutModifier() {
        if (!SystemUtils.isHeadless()) {
            return Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
        } else {
            // Without a display the toolkit mask is not queried, so Ctrl is assumed.
            return InputEvent.CTRL_MASK; // Fallback value.
        }
    }

    public static boolean hasMenuShortcutModifier(InputEvent ie) {
        return ie != null && (ie.getModifiers() & getMenuShortcutModifier()) != 0;
    }

    /**
     * Reads modifiers from the event being dispatched; returns 0 off the event thread or for
     * events that carry no modifiers.
     */
    public static int getCurrentModifiers() {
        int modifiers = 0;
        AWTEvent evt = EventQueue.getCurrentEvent();
        if (evt instanceof InputEvent) {
            modifiers = ((InputEvent) evt).getModifiers();
        } else if (evt instanceof ActionEvent) {
            modifiers = ((ActionEvent) evt).getModifiers();
        }
        return modifiers;
    }

    public static ActionEvent createActionEvent(Object source, String command) {
        // Stamps the event with the most recent event time and current modifiers, so listeners see
        // it as if produced by the current user input.
        return new ActionEvent(source, ActionEvent.ACTION_PERFORMED, command, EventQueue.getMostRecentEventTime(),
                getCurrentModifiers());
    }

    /**
     * Copies e with its point moved into target's coordinates and target as source. Wheel and
     * menu-drag events keep their subtype fields. Plain mouse events are rebuilt with NOBUTTON, so
     * the button is not kept. Returns null if any argument is null.
     */
    public static MouseEvent convertMouseEvent(Component origin, MouseEvent e, Component target) {
        if (origin != null && e != null && target != null) { // convert event point to target.
            Point point = SwingUtilities.convertPoint(origin, new Point(e.getX(), e.getY()), target);
            MouseEvent resEv;
            if (e instanceof MouseWheelEvent) {
                resEv =
                        new MouseWheelEvent(target, e.getID(), e.getWhen(), e.getModifiers(), point.x, point.y,
                                e.getClickCount(), e.isPopupTrigger(),
                                ((MouseWheelEvent) e).getScrollType(),
                                ((MouseWheelEvent) e).getScrollAmount(),
                                ((MouseWheelEvent) e).getWheelRotation());
            } else if (e instanceof MenuDragMouseEvent) {
                resEv =
                        new MenuDragMouseEvent(target, e.getID(), e.getWhen(), e.getModifiers(), point.x, point.y,
                                e.getClickCount(), e.isPopupTrigger(), ((MenuDragMouseEvent) e).getPath(),
                                ((MenuDragMouseEvent) e).getMenuSelectionManager());
            } else {
                resEv =
                        new MouseEvent(target, e.getID(), e.getWhen(), e.getModifiers(), point.x, point.y,
                                e.getClickCount(), e.isPopupTrigger(), MouseEvent.NOBUTTON);
            }
            return resEv;
        }
        return null;
    }

    /**
     * Forwards an unconsumed mouse event to the parent in parent coordinates. Exceptions are
     * printed, not thrown, so a failure does not escape into the caller's event handling.
     */
    public static void redispatchMouseEvent(Component origin, MouseEvent e) {
        try {
            if (origin != null && e != null && !e.isConsumed()) {
                Container parent = origin.getParent();
                if (parent != null) {
                    parent.dispatchEvent(convertMouseEvent(origin, e, parent));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Converts the point on the component to a relative point scaled by the components dimension. If the component
     * is <code>null</code> then <code>null</code> is returned.
     */
    public static final Point2D.Double toRelativePoint(Component component, int x, int y) {
        Point2D.Double rp = null;
        if (component != null) {
            rp = new Point2D.Double();
            // A zero-sized component gives Infinity or NaN coordinates.
            rp.x = (double) x / (double) component.getWidth();
            rp.y = (double) y / (double) component.getHeight();
        }
        return rp;
    }

    /**
     * Converts the point on the component to a relative point scaled by the components dimension. If the point is
     * <code>null</code> then <code>null</code> is returned.
     */
    public static final Point2D.Double toRelativePoint(Component component, Point point) {
        Point2D.Double rp = null;
        if (point != null) {
            rp = toRelativePoint(component, point.x, point.y);
        }
        return rp;
    }

    /**
     * Converts the relative point to a point on the component by multiplying the relative coordinates with the
     * dimension of the component.
     */
    public static final Point fromRelativePoint(Component component, Point2D.Double rp) {
        Point p = null;
        if (rp != null) {
            // Rounds to the nearest pixel. component must be non-null whenever rp is non-null.
            p = new Point((int) Math.round(component.getWidth() * rp.x), (int) Math.round(component.getHeight() * rp.y));
        }
        return p;
    }

    /**
     * Returns a relative point within the given rectangle. A fraction of 0 means the left edge, 1.0 the right edge.
     */
    public static final Point2D.Double relativePointInRectangle(Component component, Rectangle rect, double fractionX,
            double fractionY) {
        Point2D.Double rp = null;
        if (rect != null) {
            rp =
                    toRelativePoint(component, rect.x + (int) Math.round((rect.width - 1) * fractionX),
                            rect.y + (int) Math.round((rect.height - 1) * fractionY));
        }
        return rp;
    }

    /**
     * Intersects the start rectangle with the one given by x, y, width and height. Stores result in start rectangle.
     * If the start rectangle is <code>null</code> then nothing is done.
     */
    public static final void intersectRectangle(Rectangle start, int x2, int y2, int w2, int h2) {
        if (start != null) {
            int x, y;
            x = Math.max(start.x, x2);
            y = Math.max(start.y, y2);
            // Disjoint rectangles produce a zero or negative width or height.
            start.setBounds(x, y, Math.min(start.x + start.width, x2 + w2) - x,
                    Math.min(start.y + start.height, y2 + h2) - y);
        }
    }

    /**
     * Intersects two (possibly nonrectangular and nonaligned) shapes. When both are axis-aligned rectangles, a rectangle
     * is returned.
     */
    public static Shape intersectShapes(Shape shape1, Shape shape2) {
        Shape ret = null;
        if ((shape1 != null) && (shape2 != null)) {
            if ((shape1 instanceof Rectangle2D) &&
                    (shape2 instanceof Rectangle2D)) {
                ret = ((Rectangle2D) shape1).createIntersection((Rectangle2D) shape2);
            } else {
                Area area1, area2;
                if (shape1 instanceof Area) {
                    // Intersects into a fresh Area built from the other shape, so an Area argument
                    // is only read and never modified.
                    area1 = new Area(shape2);
                    area2 = (Area) shape1;
                } else if (shape2 instanceof Area) {
                    area1 = new Area(shape1);
                    area2 = (Area) shape2;
                } else {
                    area1 = new Area(shape1);
                    area2 = new Area(shape2);
                }
                area1.intersect(area2);
                // A rectangular result is returned as its Rectangle2D bounds, matching the
                // rectangle-only branch.
                ret = area1.isRectangular() ? area1.getBounds2D() : area1;
            }
        }
        return ret;
    }

    /**
     * Checks if a rectangle defined by x,y,w,h intersects the given one.
     */
    public static final boolean rectangleIntersects(Rectangle2D rectangle, float x2, float y2, float w2, float h2) {
        return (rectangle != null) && rectangle.intersects(x2, y2, w2, h2);
    }

    /**
     * Checks if two rectangles intersect.
     */
    public static final boolean rectangleIntersects(Rectangle2D rectangle1, Rectangle2D rectangle2) {
        return (rectangle1 != null) && (rectangle2 != null) && rectangle1.intersects(rectangle2);
    }

    /**
     * Extends the bounds of a rectangle to completely include the another rectangle, with respect to the rectangles.
     * Unlike Rectangle2D#add, this excludes empty or inverse rectangles (any zero or negative width or height).
     */
    public static void addNonEmptyRectangle(Rectangle2D target, Rectangle2D rectangle) {
        // Uses !(w <= 0) so that NaN sizes count as empty too.
        if ((rectangle != null) && !(rectangle.getWidth() <= 0) && !(rectangle.getHeight() <= 0)) {
            // An empty target is replaced, not unioned, so its stale origin does not stretch the
            // result.
            if ((target.getWidth() <= 0) || (target.getHeight() <= 0)) {
                target.setRect(rectangle);
            } else {
                target.add(rectangle);
            }
        }
    }

    /**
     * Extends the bounds of a rectangle to completely include the given rectangle, with respect to the rectangle.
     */
    public static final void includeRectangle(Rectangle2D target, float x2, float y2, float w2, float h2) {
        // Unlike addNonEmptyRectangle, this includes empty input and an empty target as given.
        if (target != null) {
            double x, y;
            x = Math.min(target.getMinX(), x2);
            y = Math.min(target.getMinY(), y2);
            target.setRect(x, y, Math.max(target.getMaxX(), x2 + w2) - x,
                    Math.max(target.getMaxY(), y2 + h2) - y);
        }
    }

    /**
     * Inflates the bounds of the given rectangle uniformly.
     */
    public static Rectangle2D inflateRectangle(Rectangle2D rectangle, float delta) {
        return inflateRectangle(rectangle, delta, delta, delta, delta);
    }

    /**
     * Inflates the bounds of the given rectangle by the given top, right, bottom and left amounts.
     */
    public static Rectangle2D inflateRectangle(Rectangle2D rectangle, float dTop, float dRight, float dBottom,
            float dLeft) {
        // Returns the rectangle unchanged for an empty rectangle or all-zero deltas, so an empty
        // rectangle never grows into a non-empty one. The rectangle is modified in place; a null
        // rectangle throws only when some delta is non-zero.
        if ((dTop != 0) || (dRight != 0) || (dBottom != 0) || (dLeft != 0)) {
            if ((rectangle.getWidth() > 0) && (rectangle.getHeight() > 0)) {
                rectangle.setRect(rectangle.getX() - dLeft, rectangle.getY() - dTop,
                        rectangle.getWidth() + dLeft + dRight,
                        rectangle.getHeight() + dTop + dBottom);
            }
        }
        return rectangle;
    }

    /**
     * Returns <code>true</code> if the given rectangle contains the point. The results is <code>false</code> when the
     * rectangle is <code>null</code>.
     */
    public static final boolean rectangleContainsPoint(Rectangle2D rectangle, float x, float y) {
        return (rectangle != null) && rectangle.contains(x, y);
    }

    /**
     * Computes the bounds of a rectangle resized by dragging.
     *
     * @param bounds start bounds.
     * @param target receives the resulting bounds.
     * @param dirX direction of the movement. 0 for no movement or -1 for left 1 for right.
     * @param dirY direction of the movement. 0 for no movement or -1 for up 1 for down.
     * @param dragX relative movement in the x direction.
     * @param dragY relative movement in the y direction.
     * @param keepAspect if <tt>true</tt> retains the aspect ratio.
     * @param centered if <tt>true</tt> resizes symmetrically around the center.
     * @param maxXMove minimum width of the resulting bounds.
     * @param maxYMove minimum height of the resulting bounds.
     * @return <tt>target</tt> is returned.
     */
    public static Rectangle computeResizedBounds(Rectangle bounds, Rectangle target, int dirX, int dirY, int dragX,
            int dragY,
            boolean keepAspect, boolean centered, int maxXMove, int maxYMove) {
        // Only computed when there is a drag direction; otherwise target is returned as given.
        if ((bounds != null) && (target != null) && ((dirX != 0) || (dirY != 0))) {
            target.setBounds(bounds);
            // Width-to-height ratio of the starting bounds. For example, 200x100 gives 2.0. A zero
            // height makes it Infinity.
            float aspect = (float) bounds.width / bounds.height;
            int dX, dY, minX, minY;
            // Signing by direction makes positive dX and dY mean growth and negative mean
            // shrinking.
            dX = dirX * dragX;
            dY = dirY * dragY;
            // The most negative growth that still keeps the maxXMove and maxYMove minimum size.
            // For example, width 200 and minimum 20 give minX = -180.
            minX = maxXMove - bounds.width;
            minY = maxYMove - bounds.height;
            // Shrinking below these limits means dragging past the opposite side. In centered mode
            // that flips the rectangle instead of clamping it.
            int negMaxXMove = (-maxXMove - bounds.width) / 2;
            int negMaxYMove = (-maxYMove - bounds.height) / 2;
            if (centered) {
                // In centered mode each side moves by dX, so the limit is halved.
                minX /= 2;
                minY /= 2;
            }
            if (keepAspect) {
                if (dirY == 0) {
                    // When only width is dragged, the height follows the aspect, so the minimum
                    // height also limits the width: minimum width = maxYMove * aspect.
                    int corrMinX = Math.round(maxYMove * aspect) - bounds.width;
                    if (centered) {
                        corrMinX /= 2;
                    }
                    if (corrMinX > minX) {
                        minX = corrMinX;
                    }
                    corrMinX = (-Math.round(maxYMove * aspect) - bounds.width) / 2;
                    if (corrMinX < negMaxXMove) {
                        negMaxXMove = corrMinX;
                    }
                } else if (dirX == 0) {
                    int corrMinY = Math.round(maxXMove / aspect) - bounds.height;
                    if (centered) {
                        corrMinY /= 2;
                    }
                    if (corrMinY > minY) {
                        minY = corrMinY;
                    }
                    corrMinY = (-Math.round(maxXMove / aspect) - bounds.height) / 2;
                    if (corrMinY < negMaxYMove) {
                        negMaxYMove = corrMinY;
                    }
                }
            }
            if (centered) {
                if (dX < negMaxXMove) {
                    // Past the flip point the delta is mirrored around -bounds.width.
                    dX = -bounds.width - dX;
                } else if (dX < minX) {
                    dX = minX;
                }
                if (dY < negMaxYMove) {
                    dY = -bounds.height - dY;
                } else if (dY < minY) {
                    dY = minY;
                }
            } else {
                if (dX < minX) {
                    dX = minX;
                }
                if (dY < minY) {
                    dY = minY;
                }
            }
            // Derives the other axis from the dragged one to keep the aspect. For example, aspect
            // 2 and dX 40 give dY 20.
            if (keepAspect) {
                if (dirY == 0) {
                    dY = Math.round(dX / aspect);
                } else if (dirX == 0) {
                    dX = Math.round(dY * aspect);
                } else { // scale proportionally by the bigger moving side.
                    // In a corner drag, the side whose new length dominates under the aspect
                    // decides, and the other follows.
                    if (target.width + dX > (target.height + dY) * aspect) {
                        dY = Math.round(dX / aspect);
                    } else {
                        dX = Math.round(dY * aspect);
                    }
                }
            }
            // Centered mode grows both opposite sides by the delta, so the size changes by twice
            // the delta.
            if (centered) {
                target.x -= dX;
                target.width += dX * 2;
                target.y -= dY;
                target.height += dY * 2;
            } else {
                // Left or top drags move the origin so that the opposite edge stays fixed.
                if (dirX < 0) {
                    target.x -= dX;
                }
                target.width += dX;
                if (dirY < 0) {
                    target.y -= dY;
                }
                target.height += dY;
            }
        }

        return target;
    }

    /**
     * Returns <code>true</code> if the shape is a rectilinear polygon, i.e. a polygon the sides of which all are either
     * vertical or horizontal.
     * Arcs are not supported.
     *
     * @param transform if not <code>null</code>, is applied to the shape before the check
     */
    public static boolean isRectilinear(Shape shape, AffineTransform transform) {
        if (shape == null) {
            return false;
        } else if (shape instanceof Rectangle2D) {
            return true;
        }
        PathIterator segs = shape.getPathIterator(transform);
        if (segs.isDone()) {
            return false;
        }
        int seg;
        // 16 floats is more than the 6 coordinates any single segment needs.
        float[] data = new float[16];
        int segCount = 1;
        double x0 = 0;
        double y0 = 0;
        double x1 = 0;
        double y1 = 0;
        seg = segs.currentSegment(data);
        segs.next();
        // Consecutive movetos are skipped and the last one becomes the start point (x0, y0).
        while ((seg == PathIterator.SEG_MOVETO) &&
                !segs.isDone()) { // skip any moveto's: should be only one.
            x1 = x0 = data[0];
            y1 = y0 = data[1];
            seg = segs.currentSegment(data);
            segs.next();
        }
        boolean isMoveSoughtFirst = false;
        if ((seg == PathIterator.SEG_LINETO) && !segs.isDone()) {
            // Records whether the first line is vertical (x unchanged). It is rejected if x and y
            // both change or neither changes.
            isMoveSoughtFirst =
                    nearlyEqual(x1, data[0]);
            if (isMoveSoughtFirst == nearlyEqual(y1, data[1])) { // not axis-parallel.
                return false;
            }
            x1 = data[0];
            y1 = data[1];
        }
        while (!segs.isDone()) {
            // Lines must alternate between horizontal and vertical.
            isMoveSoughtFirst = !isMoveSoughtFirst; // move and line should alternately have a vertical part.
            seg = segs.currentSegment(data);
            segs.next();
            if (seg == PathIterator.SEG_CLOSE) {
                break; // ok that's all.
            } else if (seg != PathIterator.SEG_LINETO) { // not rectilinear.
                return false;
            } else if ((nearlyEqual(x1, data[0]) == nearlyEqual(y1, data[1])) || // not rectilinear.
                    (nearlyEqual(x1, data[0]) != isMoveSoughtFirst)) { // no movement, or line but not changing the vertical part.
                return false;
            } else { // a line that moved along the sought direction.
                ++segCount;
                x1 = data[0];
                y1 = data[1];
            }
        }
        // Accepts only four-sided shapes: either four points that return to the start, or three
        // explicit lines closed by SEG_CLOSE where the implied last side is axis-parallel.
        return segs.isDone() && (
                ((segCount == 4) && nearlyEqual(x1, x0) && nearlyEqual(y1, y0)) || // closed shape, one moveto and three linetos.
                        ((segCount == 3) && (seg == PathIterator.SEG_CLOSE) && // or open, last line omitted, then "close".
                                (isMoveSoughtFirst ? nearlyEqual(x1, x0) : nearlyEqual(y1, y0))));
    }

    public static boolean isEmptyShape(Shape shape) {
        if (shape == null) {
            return true;
        }
        Rectangle2D bounds = shape.getBounds2D();
        return bounds.getWidth() <= 0 || bounds.getHeight() <= 0;
    }

    private static final boolean nearlyEqual(double v1, double v2) {
        // The tolerance is absolute, 0.01 user units, independent of the shape's scale.
        return Math.abs(v1 - v2) < 0.01;
    }

    /**
     * These helpers run the focus call later on the event dispatch thread, after pending events,
     * instead of immediately.
     */
    public static void requestFocusLater(final Component component) {
        if (component != null) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    component.requestFocus();
                }
            };
            SwingUtilities.invokeLater(runnable);
        }
    }

    public static void requestFocusInWindowLater(final Component component) {
        if (component != null) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    component.requestFocusInWindow();
                }
            };
            SwingUtilities.invokeLater(runnable);
        }
    }

    public static void transferFocusLater(final Component component) {
        if (component != null) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    component.transferFocus();
                }
            };
            SwingUtilities.invokeLater(runnable);
        }
    }

    public static void transferFocusBackwardLater(final Component component) {
        if (component != null) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    component.transferFocusBackward();
                }
            };
            SwingUtilities.invokeLater(runnable);
        }
    }

    public static void transferFocusDownCycleLater(final Container container) {
        if (container != null) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    container.transferFocusDownCycle();
                }
            };
            SwingUtilities.invokeLater(runnable);
        }
    }

    public static void transferFocusUpCycleLater(final Container container) {
        if (container != null) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    container.transferFocusUpCycle();
                }
            };
            SwingUtilities.invokeLater(runnable);
        }

    }

    /**
     * Sets the cursor for the specified component. If the cursor is already set then nothing is done. Otherwise the
     * cursor is set later on the event dispatch thread.
     */
    public static void setCursorDeferred(Component component, Cursor cursor) {
        // Returns when the cursor is already shown, so redundant requests queue nothing.
        if ((component == null) || (cursor == null) || SystemUtils.areEqual(cursor, component.getCursor())) {
            return; // Missing arguments or already set.
        }
        // Batches all cursor changes made before the queued runnable runs into one event-queue
        // task. The last cursor per component wins.
        if (pendingCursorSetter == null) { // start deferred operation
            pendingCursorSetter = new DeferredCursorSetter(component, cursor);
            SwingUtilities.invokeLater(pendingCursorSetter); // defer but don't add again...
        } else { // add to existing operation.
            pendingCursorSetter.addPendingCursor(component, cursor);
        }
    }

    /**
     * Returns a validated PageFormat for use by a printerJob: The imageable area of the default page is extended to
     * the whole page.
     */
    public static PageFormat getValidatedPageFormat(PrinterJob printerJob) {
        PageFormat pf = printerJob.defaultPage();
        PageFormat validPageFormat = (PageFormat) pf.clone();
        // Changes a copy of the paper, so the default page is not modified. Zero margins are then
        // clamped by validatePage to what the printer allows.
        Paper paper = pf.getPaper(); // New paper with max size.
        paper.setImageableArea(0, 0, pf.getWidth(), pf.getHeight());
        validPageFormat.setPaper(paper);
        return printerJob.validatePage(validPageFormat);
    }

    /**
     * Checks and returns <code>true</code> if the given font rendering context's transform contains a not a number
     * transform. This may be a problem when extracting font outlines using the {@link Font#createGlyphVector(FontRenderContext,
     * String)}
     * method.
     */
    public static boolean hasNaNTransform(FontRenderContext frc) {
        if (frc.getTransform() == null) {
            return false;
        }
        double[] matrix = new double[6];
        frc.getTransform().getMatrix(matrix);
        for (int i = 0; i < matrix.length; i++) {
            if (Double.isNaN(matrix[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Concatenates the two transforms. If both exist then the resulting transform is created and returned. If one is
     * <code>null</code> then the other is returned. If the resulting transform is an identity transform then
     * <code>null</code> is returned.
     */
    public static AffineTransform concatenateTransforms(AffineTransform first,
            AffineTransform second) {
        AffineTransform resultingTransform = null;

        // A null input counts as identity. The result is never an identity transform, so callers
        // can test for null instead.
        if (first == null) { // Use second.
            resultingTransform = second;
        } else if (second == null) { // Use first.
            resultingTransform = first;
        } else { // Merge both.
            // Copies first so that neither argument is modified. The second transform is applied
            // to coordinates before the first.
            resultingTransform = new AffineTransform(first);
            resultingTransform.concatenate(second);
        }

        return (resultingTransform == null) || resultingTransform.isIdentity() ? null : resultingTransform;
    }

    static final class DeferredCursorSetter implements Runnable {

        private HashMap<Component, Cursor> pendingCursors;

        public DeferredCursorSetter(Component component, Cursor cursor) {
            addPendingCursor(component, cursor);
        }

        public void addPendingCursor(Component component, Cursor cursor) {
            if (pendingCursors == null) {
                pendingCursors = new HashMap<Component, Cursor>();
            }
            pendingCursors.put(component, cursor);
        }

        @Override
        public void run() {
            // Cleared before applying so that requests made during or after this run queue a fresh
            // setter rather than adding to a map already being read.
            pendingCursorSetter = null;
            for (Map.Entry<Component, Cursor> entry : pendingCursors.entrySet()) {
                Component component = entry.getKey();
                Cursor toCursor = entry.getValue();
                // Checked again because the cursor may have changed since the request was queued.
                if (!SystemUtils.areEqual(component.getCursor(), toCursor)) {
                    component.setCursor(toCursor);
                }
            }
        }
    }

    static final class EscapeKeyListener implements AWTEventListener {

        /**
         * Finds the enclosing dialog of the key receiver to dispose it when pressing escape key.
         */
        @Override
        public void eventDispatched(AWTEvent event) {
            // Responds to every key event with the Escape code, whether pressed, released or
            // typed. Because the dialog is disposed on the first such event, later ones find it
            // gone or unfocused.
            if (event instanceof KeyEvent && (((KeyEvent) event).getKeyCode() == KeyEvent.VK_ESCAPE)) {
                Object source = event.getSource();
                if (source instanceof JComponent) {
                    JDialog dialog = findEnclosingDialog((Container) source);
                    // Only a focused, visible dialog is closed, so pressing Escape in a background
                    // dialog does nothing.
                    if (dialog != null && dialog.isFocused() && dialog.isVisible()) {
                        dialog.dispose();
                    }
                }
            }
        }

        private JDialog findEnclosingDialog(Container component) {
            while (component != null) {
                if (component instanceof JDialog) {
                    return (JDialog) component;
                }
                component = component.getParent();
            }
            return null;
        }

    }

    /**
     * Returns the bounds of the given text as given by {@link Font#getStringBounds(String, FontRenderContext)}. An
     * empty text is measured as a space, so that the height is valid, and gets a zero width.
     *
     * @return the string bounds of the given text in the given <code>FontRenderContext</code>.
     */
    public static Rectangle2D getSafeStringBounds(Font font, String text, FontRenderContext frc) {
        boolean isEmpty = StringUtils.isEmpty(text);
        if (isEmpty) {
            // Measured as a space so ascent and descent, and therefore the height, are real for
            // empty text.
            text = " ";
        }
        Rectangle2D bounds;
        bounds = font.getStringBounds(text, frc);
        if (isEmpty) {
            // Keep the height of the space but use a zero width for the empty string.
            bounds = new Rectangle2D.Float((float) bounds.getX(), (float) bounds.getY(),
                    0, (float) bounds.getHeight());
        }
        return bounds;
    }

    public static Rectangle2D getSubstringBounds(Font font, String wholeString, int start, int end, FontRenderContext frc) {
        Rectangle2D bounds;
        // An empty range gets the same zero-width bounds as an empty string.
        if (start == end) {
            bounds = getSafeStringBounds(font, "", frc);
        } else {
            bounds = font.getStringBounds(wholeString, start, end, frc);
        }
        return bounds;
    }

    /**
     * A logically correct way to compute string width
     */
    public static double getStringWidth(Font font, String text, FontRenderContext frc) {
        // Uses logical bounds of the laid-out glyphs, with kerning and ligatures applied, and the
        // base direction taken from the text.
        return StringUtils.isEmpty(text) ? 0 :
                layoutGlyphs(font, text, frc, Bidi.getBaseDirection(text) == Bidi.RTL).getLogicalBounds().getWidth();
    }

    /**
     * Layouts glyphs for a string, complex or simple, with consideration to String's direction.
     *
     * @param isRtl whether the string is right-to-left, as returned by {@link Bidi#getBaseDirection(String)}
     */
    public static GlyphVector layoutGlyphs(Font font, String text, FontRenderContext frc,
            boolean isRtl) {
        // The NO_START and NO_LIMIT context flags lay out the text as a whole, with no shaping
        // context outside it.
        return font.deriveFont(defaultTextAttributes).layoutGlyphVector(frc, text.toCharArray(), 0, text.length(),
                Font.LAYOUT_NO_START_CONTEXT | Font.LAYOUT_NO_LIMIT_CONTEXT |
                        (isRtl ? Font.LAYOUT_RIGHT_TO_LEFT : Font.LAYOUT_LEFT_TO_RIGHT));
    }

    /**
     * Computes the current scale of the graphics. If it is far from one, the graphics is normalized to a scale of one
     * and the font size is multiplied by the scale instead.
     *
     * @return the computed scale
     */
    public static float computeAndApplyScale(Graphics2D g) {
        AffineTransform t = g.getTransform();
        // Averages the lengths of the transformed x and y unit vectors, so rotation does not
        // change the value. For example, a uniform scale of 2 rotated by any angle gives 2.
        float scale = (float) ((Math.sqrt(t.getScaleX() * t.getScaleX() + t.getShearX() * t.getShearX()) +
                Math.sqrt(t.getScaleY() * t.getScaleY() + t.getShearY() * t.getShearY())) / 2);
        if (FloatUtils.isFarFromOne(scale)) {
            // Removes the scale from the transform and enlarges the font by it instead, so glyphs
            // are laid out at device size. The visible text size stays the same.
            g.scale(1 / scale, 1 / scale);
            g.setFont(g.getFont().deriveFont(g.getFont().getSize2D() * scale));
        }
        return scale;
    }

    public static BufferedImage copyToCompatibleImage(RenderedImage sourceImage) {
        // Unknown images are treated as possibly translucent. Only a declared OPAQUE image uses
        // the opaque model.
        boolean mayHaveTransparency =
                !((sourceImage instanceof Transparency) && (((Transparency) sourceImage).getTransparency() ==
                        Transparency.OPAQUE));
        ColorModel preferredCm = selectColorModel(mayHaveTransparency);
        // Returns the source itself, not a copy, when it already uses the preferred model, so
        // writes to the result affect the source.
        if (sourceImage instanceof BufferedImage && preferredCm.equals(sourceImage.getColorModel())) {
            return (BufferedImage) sourceImage;
        }
        Hashtable<String, Object> props = new Hashtable<String, Object>();
        // Only a BufferedImage's properties are copied: a Batik filter chain (the preview's paint
        // groups) lists its sources' names and throws when a source image has none (null).
        String[] propNames = (sourceImage instanceof BufferedImage) ? sourceImage.getPropertyNames() : null;
        if (!CollectionUtils.isEmpty(propNames)) {
            for (String propName : propNames) {
                Object value = sourceImage.getProperty(propName);
                props.put(propName, value);
            }
        }
        BufferedImage newImage = new BufferedImage(preferredCm,
                preferredCm.createCompatibleWritableRaster(sourceImage.getMinX() + sourceImage.getWidth(),
                        sourceImage.getMinY() +
                                sourceImage.getHeight()),
                preferredCm.isAlphaPremultiplied(), props);
        Graphics2D g = (Graphics2D) newImage.getGraphics();
        applyDefaultQualityHints(g);
        // Nearest neighbor with the identity transform copies pixels without resampling.
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        g.drawRenderedImage(sourceImage, new AffineTransform());
        g.dispose();
        return newImage;
    }

    /**
     * Figures out a preferred color model for image packaging
     */
    static ColorModel selectColorModel(boolean mayHaveTransparency) {
        return mayHaveTransparency ? translucentColorModel : opaqueColorModel;
    }

    /**
     * Creates a byte type image with the given color space and optional alpha.
     *
     * @param colorSpace is not null.
     * @param data       interleaved sample data, or null to create a new data buffer.
     */
    public static BufferedImage createImage(int width, int height, ColorSpace colorSpace, boolean hasAlpha, byte[] data) {
        // Each pixel takes one byte per color component, plus one for alpha. Rows are packed with
        // no padding, so data must hold at least width * height * numBands bytes.
        int numBands = colorSpace.getNumComponents() + (hasAlpha ? 1 : 0);
        ColorModel cm =
                new ComponentColorModel(colorSpace, hasAlpha, false,
                        hasAlpha ? Transparency.TRANSLUCENT : Transparency.OPAQUE,
                        DataBuffer.TYPE_BYTE);
        ComponentSampleModel sm =
                new ComponentSampleModel(DataBuffer.TYPE_BYTE, width, height, numBands, width * numBands,
                        CollectionUtils.arithmeticSequence(numBands, 0, 1)); // 0,1,2
        // [, 3]
        WritableRaster raster =
                Raster.createWritableRaster(sm, (data != null) ? new DataBufferByte(data, data.length) :
                        sm.createDataBuffer(), null);
        BufferedImage image = new BufferedImage(cm, raster, false, null);
        return image;
    }

    public static Raster getRaster2(RenderedImage image) {
        Raster ras;
        if (image instanceof BufferedImage) { // cheap shot
            ras = ((BufferedImage) image).getRaster();
        } else {
            // getData returns a copy, while a BufferedImage's raster is its live backing store, so
            // writes only reach the image in the BufferedImage case.
            ras = image.getData();
        }
        return ras;
    }

    public static void drawScaledImage(BufferedImage image, BufferedImage areaImage) {
        Graphics2D g = (Graphics2D) areaImage.getGraphics();
        applyQualityHints(g, true);
        // For equal sizes, nearest-neighbor gives an exact copy. Otherwise the image is stretched
        // to fill areaImage, with interpolation left as set above.
        if(image.getWidth() == areaImage.getWidth() && image.getHeight() == areaImage.getHeight()) {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        } else {
            g.scale(1.0 * areaImage.getWidth() / image.getWidth(), 1.0 * areaImage.getHeight() / image.getHeight());
        }
        g.drawImage(image, 0, 0, null);
        g.dispose();
    }

}
