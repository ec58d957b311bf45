/*
 * Collects static helpers for Swing and AWT code: placing windows on screen, sharing rendering
 * hint sets, retargeting mouse events, deferring focus calls to the event thread, rectangle and
 * path geometry, text measurement and glyph layout, and building and scaling images. The static
 * initializer fills the final fields first, and the methods only read them: the two hint sets, the
 * font attribute maps, the LCD contrast, the Bezier factor and the opaque and alpha color models.
 * Two static fields change at run time. The escape listener is switched by setEscapeClosesDialogs.
 * The pending cursor updater is created by setCursorSafely and cleared by its own run on the event
 * thread. Width measurement runs getStringWidth, then layoutStyledGlyphs, then layoutGlyphVector,
 * with ICU Bidi choosing the direction.
 */
package com.dallator.util.awt;

import com.ibm.icu.text.Bidi;
import com.dallator.util.FloatTolerance;
import com.dallator.util.CollectionUtils;
import com.dallator.util.TextUtils;
import com.dallator.util.ClassNames;

import java.awt.AWTEvent;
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
import java.awt.geom.RectangularShape;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterJob;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuDragMouseEvent;

public class GraphicsUtil {
    /**
     * scaleImage maps these values to interpolation hints: AUTO, LANCZOS and BICUBIC all become
     * bicubic, BILINEAR becomes bilinear, and NEAREST_NEIGHTBOR becomes nearest neighbor.
     */
    public static enum Interpolation {
        AUTO, LANCZOS, BICUBIC, BILINEAR, NEAREST_NEIGHTBOR
    }

    /**
     * Quality settings with antialiasing on for both shapes and text; applyRenderHints chooses
     * this set when plain is false, which includes every call through applyDefaultRenderHints.
     */
    public static final RenderingHints qualityHints;

    /**
     * Holds the same quality, dithering, fractional-metrics and bicubic settings as qualityHints,
     * but with shape and text antialiasing switched off; applyRenderHints chooses it when plain is
     * true.
     */
    public static final RenderingHints smoothHints;

    /**
     * Text antialiasing value taken from the desktop font hints at class load, or LCD horizontal
     * RGB when the desktop reports none.
     */
    public static final Object desktopTextHints;

    /**
     * Kerning and ligatures plus regular weight and regular posture. A font derived from this map
     * loses any bold or italic style, so bold text laid out through layoutStyledGlyphs or
     * layoutDefaultGlyphs comes out at regular weight.
     */
    private static final Map<TextAttribute, Object> baseFontAttributes;

    /**
     * Only kerning and ligatures, so a font derived from it keeps its own weight and posture;
     * layoutGlyphsWithLigatures uses it when useLigatures is true.
     */
    public static final Map<TextAttribute, Object> ligatureFontAttributes;

    /**
     * True only when the major version is 11 and the whole java.version string matches 11.0.N,
     * where N is 6 to 9 or two or more digits not starting with zero. For example 11.0.6 and
     * 11.0.14 match, 11.0.5 does not, and any text after the patch number fails because matches
     * needs the entire string.
     */
    public static final boolean hasJava11Bug;

    /**
     * Whether the runtime slants an italic logical font by itself (the outline of its italic "I"
     * is wider than the upright one); where it doesn't, text painters shear upright glyphs. Only
     * Java 9 to 11 runtimes differ here, so only they measure it; the others slant by themselves.
     */
    public static final boolean NATIVE_OBLIQUE = !ClassNames.isVersionAtLeast(9) || ClassNames.isVersionAtLeast(12)
            || drawsNativeOblique();

    private static boolean drawsNativeOblique() {
        final FontRenderContext frc = new FontRenderContext(null, true, true);
        final Font upright = new Font(Font.DIALOG, Font.PLAIN, 100);
        final double width = upright.createGlyphVector(frc, "I").getOutline().getBounds2D().getWidth();
        return upright.deriveFont(Font.ITALIC).createGlyphVector(frc, "I").getOutline().getBounds2D().getWidth() > width * 1.1;
    }

    /**
     * Kerning only, with no ligatures and no style override; layoutGlyphsWithLigatures uses it
     * when useLigatures is false.
     */
    private final static Map<TextAttribute, Object> kerningFontAttributes;

    /**
     * Desktop LCD text contrast between 100 and 250, or -1 when the desktop gives no number in
     * that range; applyLcdContrast does nothing at -1.
     */
    private static final int lcdContrast;

    /**
     * Equals 4(√2−1)/3, about 0.5523. appendBezierSegment multiplies the span of a segment by it
     * to place the two control points, so a square span gives a close quarter circle.
     */
    private static final float bezierFactor;

    /**
     * Non-null exactly while the listener is registered with the toolkit, which keeps
     * setEscapeClosesDialogs from registering it twice or removing it twice.
     */
    private static EscapeDialogCloser escapeListener = null;

    /**
     * Holds the updater that has been queued on the event thread but has not run yet. While it is
     * non-null, setCursorSafely adds requests to its map instead of queuing another runnable.
     */
    static CursorUpdater cursorUpdater;

    /**
     * Color model used for opaque images: the default screen's opaque model, or the model of a
     * TYPE_INT_RGB image when headless or when the lookup fails.
     */
    private static final ColorModel opaqueColorModel;

    /**
     * Color model used for translucent images: the default screen's translucent model, or the
     * model of a TYPE_INT_ARGB image when headless or when the lookup fails.
     */
    private static final ColorModel alphaColorModel;

    /**
     * Registered for all key events in the application. It disposes the dialog that encloses the
     * event source when the key code is Escape, but only if that dialog is both focused and
     * visible. The visibility test also makes the key release that follows a press do nothing,
     * because the dialog is already disposed.
     */
    final static class EscapeDialogCloser implements AWTEventListener {
        @Override
        public void eventDispatched(final AWTEvent event) {
            if (event instanceof KeyEvent && ((KeyEvent) event).getKeyCode() == KeyEvent.VK_ESCAPE) {
                final JDialog d = findEnclosingDialog(event.getSource());
                if (d != null && d.isFocused() && d.isVisible()) {
                    d.dispose();
                }
            }
        }

        /**
         * Returns the source itself when it is a dialog; otherwise it walks up getParent from the
         * source until it meets a JDialog. A source that is not a Container, or a chain with no
         * dialog in it, gives null.
         */
        private JDialog findEnclosingDialog(final Object c) {
            if (c instanceof JDialog) {
                return (JDialog) c;
            }
            for (Container d = c instanceof Container ? (Container) c : null; d != null; d = d.getParent()) {
                if (d instanceof JDialog) {
                    return (JDialog) d;
                }
            }
            return null;
        }
    }

    /**
     * Calling this twice with the same value changes nothing the second time, because
     * escapeListener records whether the listener is installed.
     */
    public static void setEscapeClosesDialogs(final boolean enable) {
        if (enable) {
            if (escapeListener == null) {
                escapeListener = new EscapeDialogCloser();
                Toolkit.getDefaultToolkit().addAWTEventListener(escapeListener, AWTEvent.KEY_EVENT_MASK);
            }
        } else {
            if (escapeListener != null) {
                Toolkit.getDefaultToolkit().removeAWTEventListener(escapeListener);
                escapeListener = null;
            }
        }
    }

    /**
     * Maps two native clipboard format names to DataFlavors whose charset is UTF-16LE, so data in
     * those formats is read as little-endian UTF-16 text. The first mapping is made only on
     * Windows. Nothing happens if the default flavor map is not a SystemFlavorMap, and a
     * ClassNotFoundException from a DataFlavor constructor is rethrown unchecked.
     */
    public static void registerNativeFlavors() {
        try {
            final FlavorMap fm = SystemFlavorMap.getDefaultFlavorMap();
            if (fm instanceof SystemFlavorMap) {
                final SystemFlavorMap sfm = (SystemFlavorMap) fm;
                if (ClassNames.isWindows()) {
                    sfm.setFlavorsForNative("msSourceUrl",
                            new DataFlavor[] { new DataFlavor("text/x-msSourceUrl; charset=utf-16le") });
                }
                sfm.setFlavorsForNative("text/x-moz-url-priv",
                        new DataFlavor[] { new DataFlavor("text/x-moz-url-priv; charset=utf-16le") });
            }
        } catch (final ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Square window bounds with the default 20 percent margin.
     */
    public static Rectangle getSquareScreenBounds() {
        return getAspectScreenBounds(1.0f);
    }

    /**
     * Uses a 20 percent margin, so the result fills at most 80 percent of the usable screen in
     * each direction.
     */
    public static Rectangle getAspectScreenBounds(final float aspect) {
        return getAspectScreenBounds(aspect, 20f);
    }

    /**
     * Finds the largest rectangle with the given width-to-height ratio that fits inside the
     * default screen's usable area, less the margin, and centers it in that area. Example: a
     * 1920x1080 screen with a 40 pixel taskbar at the bottom gives a 1920x1040 area. With a 20
     * percent margin that is 1536x832. Aspect 1 trims the width to 832, and centering gives (544,
     * 104, 832, 832).
     */
    public static Rectangle getAspectScreenBounds(final float aspect, final float marginPercent) {
        final GraphicsConfiguration conf = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
                .getDefaultConfiguration();
        final Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(conf);
        final Rectangle bounds = conf.getBounds();

        final int viewWidth = bounds.width - (insets.left + insets.right);
        final int viewHeight = bounds.height - (insets.top + insets.bottom);
        int width = (int) (viewWidth * (1 - marginPercent / 100f));
        int height = (int) (viewHeight * (1 - marginPercent / 100f));

        // Compares the available ratio with the wanted one. If the space is too wide the width
        // shrinks to match the height; otherwise the height shrinks to match the width. A zero
        // height makes the float ratio infinite, so the width becomes 0.
        if ((float) width / height > aspect) {
            width = Math.round(height * aspect);
        } else {
            height = Math.round(width / aspect);
        }
        // Centers within the screen bounds minus the insets, so a taskbar on the left or top moves
        // the origin by its size.
        final int x = bounds.x + insets.left + (bounds.width - insets.left - insets.right - width) / 2;
        final int y = bounds.y + insets.top + (bounds.height - insets.top - insets.bottom - height) / 2;

        return new Rectangle(x, y, width, height);
    }

    /**
     * Packs first, so the preferred size reflects a completed layout; then it centers at that size
     * over the owner, or over the screen when there is no owner.
     */
    public static void packAndCenter(final Window dialog) {
        if (dialog != null) {
            dialog.pack();
            final Dimension preferredSize = dialog.getPreferredSize();
            centerOnOwner(dialog, preferredSize.width, preferredSize.height);
        }
    }

    /**
     * Puts the window's center on the owner's center. Example: an owner at (100,100,800,600) and a
     * 400x300 window give (300,250,400,300). Integer halving can shift odd sizes by one pixel.
     */
    public static void centerOnOwner(final Window window, final int width, final int height) {
        if (window != null) {
            final Rectangle bounds = getBoundsOrScreen(window.getOwner());
            window.setBounds(bounds.x + bounds.width / 2 - width / 2, bounds.y + bounds.height / 2 - height / 2, width,
                    height);
        }
    }

    /**
     * Uses the same centering arithmetic as centerOnOwner, but over an explicitly given window
     * instead of the owner.
     */
    public static void centerOn(final Window window, final int width, final int height, final Window owner) {
        if (window != null) {
            final Rectangle bounds = getBoundsOrScreen(owner);
            window.setBounds(bounds.x + bounds.width / 2 - width / 2, bounds.y + bounds.height / 2 - height / 2, width,
                    height);
        }
    }

    /**
     * With no window it returns the toolkit screen size placed at 0,0, which ignores insets and
     * other screens.
     */
    private static Rectangle getBoundsOrScreen(final Window window) {
        if (window != null) {
            return window.getBounds();
        } else {
            final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            return new Rectangle(0, 0, screenSize.width, screenSize.height);
        }
    }

    /**
     * Reads the desktop font hint map once, at class initialization. A missing property, a value
     * that is not a map, or a map without the text antialiasing key all lead to the LCD HRGB
     * fallback.
     */
    private static Object loadDesktopTextHints() {
        final Object desktopProperty = Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
        if (desktopProperty instanceof Map) {
            final Object hint = ((Map) desktopProperty).get(RenderingHints.KEY_TEXT_ANTIALIASING);
            if (hint != null) {
                return hint;
            }
        }
        return RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB;
    }

    /**
     * Accepts only numbers from 100 to 250; any other value, or a missing one, gives -1. Example:
     * 140 is used as is, while 300 gives -1.
     */
    private static int loadLcdContrast() {
        final Object desktopProperty = Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
        if (desktopProperty instanceof Map) {
            final Object hint = ((Map) desktopProperty).get(RenderingHints.KEY_TEXT_LCD_CONTRAST);
            if (hint instanceof Number) {
                final int contrast = ((Number) hint).intValue();
                if (contrast >= 100 && contrast <= 250) {
                    return contrast;
                }
            }
        }
        return -1;
    }

    /**
     * Sets only the LCD contrast key and leaves all other hints on g as they are; a null g is
     * ignored.
     */
    public static void applyLcdContrast(final Graphics2D g) {
        if (lcdContrast > -1 && g != null) {
            g.setRenderingHint(RenderingHints.KEY_TEXT_LCD_CONTRAST, lcdContrast);
        }
    }

    public static void applyDefaultRenderHints(final Graphics2D g) {
        applyRenderHints(g, false);
    }

    /**
     * setRenderingHints replaces every hint already on g, so callers that need more hints must set
     * them after this call, as toBufferedImage and scaleImage do.
     */
    public static void applyRenderHints(final Graphics2D g, final boolean plain) {
        g.setRenderingHints(plain ? smoothHints : qualityHints);
    }

    /**
     * Appends a cubic curve from (x1,y1), which must already be the current point of the path, to
     * (x2,y2). Horizontal mode leaves the start horizontally and arrives vertically; vertical mode
     * does the reverse. Example horizontal from (0,0) to (100,50): the control points are
     * (55.23,0) and (100,22.39).
     */
    public static void appendBezierSegment(final float x1, final float y1, final float x2, final float y2,
            final boolean vertical, final Path2D path) {
        if (vertical) {
            path.curveTo(x1, y1 + (y2 - y1) * bezierFactor, x2 - (x2 - x1) * bezierFactor, y2, x2, y2);
        } else {
            path.curveTo(x1 + (x2 - x1) * bezierFactor, y1, x2, y2 - (y2 - y1) * bezierFactor, x2, y2);
        }
    }

    /**
     * A headless toolkit cannot report the platform menu shortcut mask, so the Ctrl mask is used
     * instead.
     */
    public static int getShortcutKeyMask() {
        if (!ClassNames.isHeadless()) {
            return Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
        } else {
            return InputEvent.CTRL_MASK;
        }
    }

    /**
     * Tests the legacy getModifiers bits against the legacy mask from getShortcutKeyMask, so the
     * two use the same bit layout; a null event gives false.
     */
    public static boolean hasShortcutModifier(final InputEvent event) {
        return event != null && (event.getModifiers() & getShortcutKeyMask()) != 0;
    }

    /**
     * Takes the modifiers of the event currently being dispatched. Outside event dispatch, or for
     * an event that is neither input nor action, it returns 0.
     */
    public static int getCurrentModifiers() {
        final AWTEvent event = EventQueue.getCurrentEvent();
        if (event instanceof InputEvent) {
            return ((InputEvent) event).getModifiers();
        } else if (event instanceof ActionEvent) {
            return ((ActionEvent) event).getModifiers();
        }
        return 0;
    }

    /**
     * Builds an ACTION_PERFORMED event that carries the time of the most recent event and the
     * modifiers of the event being dispatched, so listeners see the keys held when it was
     * triggered.
     */
    public static ActionEvent createActionEvent(final Object source, final String command) {
        return new ActionEvent(source, ActionEvent.ACTION_PERFORMED, command, EventQueue.getMostRecentEventTime(),
                getCurrentModifiers());
    }

    /**
     * Copies the event with its point converted from source coordinates to target coordinates,
     * keeping the id, time, modifiers, click count and popup flag. Wheel events keep their scroll
     * data and menu drag events keep their path and manager. Other mouse events are rebuilt with
     * NOBUTTON, so the button field is not carried over. A null argument gives null.
     */
    public static MouseEvent retargetMouseEvent(final Component source, final MouseEvent event, final Component target) {
        if (source != null && event != null && target != null) {
            final Point eventPos = new Point(event.getX(), event.getY());
            final Point targetPos = SwingUtilities.convertPoint(source, eventPos, target);
            if (event instanceof MouseWheelEvent) {
                return new MouseWheelEvent(target, event.getID(), event.getWhen(), event.getModifiers(), targetPos.x,
                        targetPos.y, event.getClickCount(), event.isPopupTrigger(),
                        ((MouseWheelEvent) event).getScrollType(), ((MouseWheelEvent) event).getScrollAmount(),
                        ((MouseWheelEvent) event).getWheelRotation());
            } else if (event instanceof MenuDragMouseEvent) {
                return new MenuDragMouseEvent(target, event.getID(), event.getWhen(), event.getModifiers(), targetPos.x,
                        targetPos.y, event.getClickCount(), event.isPopupTrigger(), ((MenuDragMouseEvent) event)
                                .getPath(), ((MenuDragMouseEvent) event).getMenuSelectionManager());
            } else {
                return new MouseEvent(target, event.getID(), event.getWhen(), event.getModifiers(), targetPos.x,
                        targetPos.y, event.getClickCount(), event.isPopupTrigger(), MouseEvent.NOBUTTON);
            }
        }
        return null;
    }

    /**
     * Sends a copy of an unconsumed event one level up, to the direct parent, in the parent's
     * coordinates. Any exception from dispatch is printed and not thrown further.
     */
    public static void forwardMouseEvent(final Component source, final MouseEvent event) {
        try {
            if (source != null && event != null && !event.isConsumed()) {
                final Container parent = source.getParent();
                if (parent != null) {
                    parent.dispatchEvent(GraphicsUtil.retargetMouseEvent(source, event, parent));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expresses a pixel position as fractions of the component size; (50,25) in a 200x100
     * component gives (0.25,0.25). A component with zero width or height gives infinite or NaN
     * fractions, because the division is in double.
     */
    public static final Point2D.Double toRelativePoint(final Component c, final int x, final int y) {
        if (c != null) {
            final Point2D.Double result = new Point2D.Double();
            result.x = (double) x / c.getWidth();
            result.y = (double) y / c.getHeight();
            return result;
        }
        return null;
    }

    public static final Point2D.Double toRelativePoint(final Component c, final Point p) {
        if (p != null) {
            return toRelativePoint(c, p.x, p.y);
        }
        return null;
    }

    /**
     * Reverses toRelativePoint with rounding: (0.25,0.25) in 200x100 gives (50,25). c is
     * dereferenced, so it must not be null when p is not null.
     */
    public static final Point toAbsolutePoint(final Component c, final Point2D.Double p) {
        if (p != null) {
            return new Point((int) Math.round(c.getWidth() * p.x), (int) Math.round(c.getHeight() * p.y));
        }
        return null;
    }

    /**
     * Scales by width−1 and height−1, so a fraction of 1.0 lands on the last pixel inside r.
     * Example: r=(10,10,101,51) with fractions (0.5,0.5) gives the pixel (60,35), which is then
     * turned into fractions of the component's size.
     */
    public static final Point2D.Double toRelativePointInRect(final Component c, final Rectangle r, final double x,
            final double y) {
        if (r != null) {
            return toRelativePoint(c, r.x + (int) Math.round((r.width - 1) * x), r.y + (int) Math.round((r.height - 1)
                    * y));
        }
        return null;
    }

    /**
     * Intersects r with the given box in place. Boxes that do not overlap leave a negative width
     * or height: r=(0,0,100,100) clipped by (50,150,100,20) becomes (50,150,50,-50).
     */
    public static final void clipRectangle(final Rectangle r, final int x, final int y, final int width,
            final int height) {
        if (r != null) {
            final int x2 = Math.max(r.x, x);
            final int y2 = Math.max(r.y, y);
            r.setBounds(x2, y2, Math.min(r.x + r.width, x + width) - x2, Math.min(r.y + r.height, y + height) - y2);
        }
    }

    /**
     * Two rectangles are intersected directly. Otherwise both shapes go through Area objects, and
     * the one that gets intersected is always newly built, so an Area passed in by the caller is
     * not changed. A result that is rectangular comes back as its Rectangle2D bounds. A null
     * argument gives null.
     */
    public static Shape intersectShapes(final Shape shape1, final Shape shape2) {
        if (shape1 != null && shape2 != null) {
            if (shape1 instanceof Rectangle2D && shape2 instanceof Rectangle2D) {
                return ((Rectangle2D) shape1).createIntersection((Rectangle2D) shape2);
            } else {
                final Area a1;
                final Area a2;
                if (shape1 instanceof Area) {
                    a2 = new Area(shape2);
                    a1 = (Area) shape1;
                } else if (shape2 instanceof Area) {
                    a2 = new Area(shape1);
                    a1 = (Area) shape2;
                } else {
                    a2 = new Area(shape1);
                    a1 = new Area(shape2);
                }
                a2.intersect(a1);
                if (a2.isRectangular()) {
                    return a2.getBounds2D();
                }
                return a2;
            }
        }
        return null;
    }

    public static final boolean intersectsRect(final Rectangle2D r, final float x, final float y, final float width,
            final float height) {
        return r != null && r.intersects(x, y, width, height);
    }

    public static final boolean intersectsRect(final Rectangle2D r1, final Rectangle2D r2) {
        return r1 != null && r2 != null && r1.intersects(r2);
    }

    /**
     * Grows r in place to cover the box, even when r is empty: r=(0,0,0,0) joined with (10,10,5,5)
     * becomes (0,0,15,15). addNonEmpty is the variant that does not pull in an empty origin.
     */
    public static final void unionRect(final Rectangle2D r, final float x, final float y, final float width,
            final float height) {
        if (r != null) {
            final double x2 = Math.min(r.getMinX(), x);
            final double y2 = Math.min(r.getMinY(), y);
            r.setRect(x2, y2, Math.max(r.getMaxX(), x + width) - x2, Math.max(r.getMaxY(), y + height) - y2);
        }
    }

    /**
     * Ignores an added rectangle that is null or has no area. An empty dst is replaced rather than
     * joined, so its old position is not pulled into the result. dst itself must not be null.
     */
    public static void addNonEmpty(final Rectangle2D dst, final Rectangle2D add) {
        if (add == null || add.getWidth() <= 0d || add.getHeight() <= 0d) {
            return;
        }
        if (dst.getWidth() <= 0d || dst.getHeight() <= 0d) {
            dst.setRect(add);
        } else {
            dst.add(add);
        }
    }

    public static Rectangle2D inflateRect(final Rectangle2D rect, final float amount) {
        return inflateRect(rect, amount, amount, amount, amount);
    }

    /**
     * Changes the rectangle in place and returns the same object; negative amounts shrink it.
     * Example: (10,10,100,50) inflated by 5 on all sides becomes (5,5,110,60). An empty rectangle,
     * or all amounts at zero, is left as it is.
     */
    public static Rectangle2D inflateRect(final Rectangle2D rect, final float top, final float right,
            final float bottom, final float left) {
        if ((top != 0 || right != 0 || bottom != 0 || left != 0) && rect.getWidth() > 0 && rect.getHeight() > 0) {
            rect.setRect(rect.getX() - left, rect.getY() - top, rect.getWidth() + left + right, rect.getHeight() + top
                    + bottom);
        }
        return rect;
    }

    public static final boolean containsPoint(final Rectangle2D r, final float x, final float y) {
        return r != null && r.contains(x, y);
    }

    /**
     * Fills bounds from orig grown by a drag of inX and inY, each multiplied by its factor. Growth
     * is limited by maxWidth and maxHeight and can keep orig's aspect ratio. Both inputs at zero,
     * or a null rectangle, return bounds untouched. Example: orig (0,0,100,50), inX=10, inY=0,
     * factors 1, keepAspectRatio on, fromCenter off, limits 400x200. Then x=10, y=round(10/2)=5,
     * and the result is (0,0,110,55).
     */
    public static Rectangle computeScaledBounds(final Rectangle orig, final Rectangle bounds, final int inX,
            final int inY, final int xFactor, final int yFactor, final boolean keepAspectRatio, final boolean fromCenter,
            final int maxWidth, final int maxHeight) {
        if (orig != null && bounds != null && (inX != 0 || inY != 0)) {
            bounds.setBounds(orig);
            // A zero orig height makes this ratio infinite, and the aspect-keeping arithmetic
            // below inherits that.
            final float origAspect = (float) orig.width / orig.height;
            int x = xFactor * inX;
            int y = yFactor * inY;
            // maxX and maxY are the largest allowed growth; minX and minY are the shrink
            // thresholds used in centered mode. With limits 400x200 and orig 100x50 they are 300,
            // 150, −250 and −125.
            int maxX = maxWidth - orig.width;
            int maxY = maxHeight - orig.height;
            int minX = (-maxWidth - orig.width) / 2;
            int minY = (-maxHeight - orig.height) / 2;

            // Centered growth is added on both sides, so only half of the remaining room is
            // available per side.
            if (fromCenter) {
                maxX /= 2;
                maxY /= 2;
            }

            // If keepAspectRatio is on, also enforce that the aspect ratio is the same as in the original rect,
            // when scaling in one dimension only.
            if (keepAspectRatio) {
                // When only one axis is dragged, the limit on that axis is widened until the other
                // axis, once scaled to keep the ratio, can reach its own maximum. For a 2:1 orig
                // with maxHeight 200, the width may grow to 400.
                if (inY == 0) {
                    int recommendeMaxX = Math.round(maxHeight * origAspect) - orig.width;
                    if (fromCenter) {
                        recommendeMaxX /= 2;
                    }
                    if (recommendeMaxX > maxX) {
                        maxX = recommendeMaxX;
                    }
                    recommendeMaxX = (-Math.round(maxHeight * origAspect) - orig.width) / 2;
                    if (recommendeMaxX < minX) {
                        minX = recommendeMaxX;
                    }
                } else if (inX == 0) {
                    int recommendeMaxY = Math.round(maxWidth / origAspect) - orig.height;
                    if (fromCenter) {
                        recommendeMaxY /= 2;
                    }
                    if (recommendeMaxY > maxY) {
                        maxY = recommendeMaxY;
                    }
                    recommendeMaxY = (-Math.round(maxWidth / origAspect) - orig.height) / 2;
                    if (recommendeMaxY < minY) {
                        minY = recommendeMaxY;
                    }
                }
            }

            // In centered mode, a drag beyond the shrink threshold is reflected around
            // −orig.width/2 or −orig.height/2. With width 100, x=−300 becomes 200. Growth above
            // the maximum is clamped. The non-centered branch clamps growth only.
            if (fromCenter) {
                if (x < minX) {
                    x = -orig.width - x;
                } else if (x > maxX) {
                    x = maxX;
                }
                if (y < minY) {
                    y = -orig.height - y;
                } else if (y > maxY) {
                    y = maxY;
                }
            } else {
                if (x > maxX) {
                    x = maxX;
                }
                if (y > maxY) {
                    y = maxY;
                }
            }
            // If keepAspectRatio is on, also enforce that the aspect ratio is the same as in the original rect.
            if (keepAspectRatio) {
                // Derives the other axis from the dragged one. When both are dragged, the current
                // width and height plus growth are compared with the original ratio to decide
                // which one follows.
                if (inY == 0) {
                    // By definition, x will be the dimension to be extended.
                    y = Math.round(x / origAspect);
                } else if (inX == 0) {
                    // By definition, y will be the dimension to be extended.
                    x = Math.round(y * origAspect);
                } else if (bounds.width + x > (bounds.height + y) * origAspect) {
                    // y will be extended.
                    y = Math.round(x / origAspect);
                } else {
                    x = Math.round(y * origAspect);
                }
            }
            // Centered growth moves the origin back by x and y and adds twice the amount to each
            // size, so the center stays where it was.
            if (fromCenter) {
                bounds.x -= x;
                bounds.width += 2 * x;
                bounds.y -= y;
                bounds.height += 2 * y;
            } else {
                // A negative drag on an axis moves the origin back by the growth, so that edge
                // moves and the opposite edge stays fixed.
                if (inX < 0) {
                    bounds.x -= x;
                }
                bounds.width += x;
                if (inY < 0) {
                    bounds.y -= y;
                }
                bounds.height += y;
            }
        }
        return bounds;
    }

    /**
     * Returns true when the path, after transform t, is an axis-aligned rectangle. It needs
     * leading move points, then lines that alternate between keeping x and keeping y, and then
     * either a fourth line back to the start or three lines and a close. A Rectangle2D returns
     * true at once, without consulting t. Example: (0,0) to (10,0) to (10,5) to (0,5), then close,
     * passes with three lines.
     */
    public static boolean isRectilinear(final Shape shape, final AffineTransform t) {
        if (shape == null) {
            return false;
        } else if (shape instanceof Rectangle2D) {
            return true;
        }
        final PathIterator p = shape.getPathIterator(t);
        if (p.isDone()) {
            return false;
        }
        boolean lastHorizontal = false;
        int points = 1;
        double x = 0;
        double y = 0;
        double startX;
        double startY;
        final float[] coords = new float[16];
        int segment = p.currentSegment(coords);
        p.next();
        // Skips any run of leading move segments; the last move point becomes the start that the
        // path must return to.
        while (segment == PathIterator.SEG_MOVETO && !p.isDone()) {
            x = coords[0];
            y = coords[1];
            segment = p.currentSegment(coords);
            p.next();
        }
        startX = x;
        startY = y;
        // The first line fixes the pattern: lastHorizontal records whether it keeps x. A diagonal
        // or zero-length first line fails at once.
        if (segment == PathIterator.SEG_LINETO && !p.isDone()) {
            lastHorizontal = nearlyEqual(x, coords[0]);
            if (lastHorizontal == nearlyEqual(y, coords[1])) {
                return false;
            }
            x = coords[0];
            y = coords[1];
        }
        // Each further segment flips the expected orientation and must be a line that changes
        // exactly one coordinate, in that orientation; a close ends the walk.
        while (!p.isDone()) {
            lastHorizontal = !lastHorizontal;
            segment = p.currentSegment(coords);
            p.next();
            if (segment == PathIterator.SEG_CLOSE) {
                break;
            } else if (segment != PathIterator.SEG_LINETO || nearlyEqual(x, coords[0]) == nearlyEqual(y, coords[1])
                    || nearlyEqual(x, coords[0]) != lastHorizontal) {
                return false;
            } else {
                points++;
                x = coords[0];
                y = coords[1];
            }
        }
        // The shape is accepted in two ways. Four lines must end near the start. Three lines
        // followed by a close must have the implied closing edge run along the expected axis.
        return p.isDone()
                && (points == 4 && nearlyEqual(x, startX) && nearlyEqual(y, startY) || points == 3
                        && segment == PathIterator.SEG_CLOSE
                        && (lastHorizontal ? nearlyEqual(x, startX) : nearlyEqual(y, startY)));
    }

    public static boolean isVisibleOnScreen(final double x, final double y, final double width, final double height) {
        return isVisibleOnScreen(new Rectangle((int) Math.round(x), (int) Math.round(y), (int) Math.round(width),
                (int) Math.round(height)));
    }

    /**
     * A screen only counts when it shows at least a 100x100 pixel area of the bounds. A window
     * with only 80 pixels on a monitor counts as off screen, and bounds that miss a screen give a
     * negative intersection, which fails too.
     */
    public static boolean isVisibleOnScreen(final Rectangle bounds) {
        if (bounds == null) {
            return false;
        }
        final GraphicsDevice[] devices = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
        for (final GraphicsDevice device : devices) {
            final GraphicsConfiguration[] configs = device.getConfigurations();
            for (final GraphicsConfiguration config : configs) {
                final Rectangle2D area = config.getBounds().intersection(bounds);
                if (area.getWidth() >= 100 && area.getHeight() >= 100) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Null counts as empty. Rectangular shapes are tested directly, and other shapes by their
     * bounding box.
     */
    public static boolean isEmptyShape(final Shape shape) {
        return shape == null
                || (shape instanceof RectangularShape ? (RectangularShape) shape : shape.getBounds2D()).isEmpty();
    }

    /**
     * Uses an absolute tolerance of 0.01 in the transformed coordinates of isRectilinear.
     */
    private static final boolean nearlyEqual(final double d1, final double d2) {
        return Math.abs(d1 - d2) < 0.01;
    }

    /**
     * Normally, {@link Component#requestFocus()} should be called like this:
     * 
     * <pre>
     * SwingUtilities.invokeLater(new Runnable() {
     *     public void run() {
     *         JComponent.this.requestFocus();
     *     }
     * };
     * </pre>
     */
    public static void requestFocus(final Component c) {
        if (c != null) {
            // The call runs later on the event thread, so focus has not changed yet when this
            // method returns, and a null component is ignored. The focus helpers below follow the
            // same pattern.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    c.requestFocus();
                }
            });
        }
    }

    /**
     * Normally, {@link Component#requestFocusInWindow()} should be called like this:
     * 
     * <pre>
     * SwingUtilities.invokeLater(new Runnable() {
     *     public void run() {
     *         JComponent.this.requestFocusInWindow();
     *     }
     * };
     * </pre>
     */
    public static void requestFocusInWindow(final Component c) {
        if (c != null) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    c.requestFocusInWindow();
                }
            });
        }
    }

    /**
     * Normally, {@link Component#transferFocus()} should be called like this:
     * 
     * <pre>
     * SwingUtilities.invokeLater(new Runnable() {
     *     public void run() {
     *         JComponent.this.transferFocus();
     *     }
     * };
     * </pre>
     */
    public static void transferFocus(final Component c) {
        if (c != null) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    c.transferFocus();
                }
            });
        }
    }

    /**
     * Normally, {@link Component#transferFocusBackward()} should be called like this:
     * 
     * <pre>
     * SwingUtilities.invokeLater(new Runnable() {
     *     public void run() {
     *         JComponent.this.transferFocusBackward();
     *     }
     * };
     * </pre>
     */
    public static void transferFocusBackward(final Component c) {
        if (c != null) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    c.transferFocusBackward();
                }
            });
        }
    }

    /**
     * Normally, {@link Container#transferFocusDownCycle()} should be called like this:
     * 
     * <pre>
     * SwingUtilities.invokeLater(new Runnable() {
     *     public void run() {
     *         Container.this.transferFocusDownCycle();
     *     }
     * };
     * </pre>
     */
    public static void transferFocusDownCycle(final Container c) {
        if (c != null) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    c.transferFocusDownCycle();
                }
            });
        }
    }

    /**
     * Normally, {@link Container#transferFocusUpCycle()} should be called like this:
     * 
     * <pre>
     * SwingUtilities.invokeLater(new Runnable() {
     *     public void run() {
     *         Container.this.transferFocusUpCycle();
     *     }
     * };
     * </pre>
     */
    public static void transferFocusUpCycle(final Container c) {
        if (c != null) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    c.transferFocusUpCycle();
                }
            });
        }
    }

    /**
     * Skips a cursor that is already set. The first request creates an updater and queues it on
     * the event thread. Requests made before it runs join the same map, so for each component only
     * the last cursor wins, and all of them are applied in one pass.
     */
    public static void setCursorSafely(final Component component, final Cursor cursor) {
        if (component != null && cursor != null && !ClassNames.areEqual(cursor, component.getCursor())) {
            if (cursorUpdater == null) {
                cursorUpdater = new CursorUpdater(component, cursor);
                SwingUtilities.invokeLater(cursorUpdater);
            } else {
                cursorUpdater.queueCursor(component, cursor);
            }
        }
    }

    /**
     * Sets the imageable area of a copy of the default paper to the whole sheet, then lets
     * validatePage adjust it to what the printer can actually reach. The returned format may
     * therefore still have margins.
     */
    public static PageFormat createFullPageFormat(final PrinterJob job) {
        final PageFormat defaultFormat = job.defaultPage();
        final PageFormat format = (PageFormat) defaultFormat.clone();
        final Paper paper = defaultFormat.getPaper();
        paper.setImageableArea(0, 0, defaultFormat.getWidth(), defaultFormat.getHeight());
        format.setPaper(paper);
        return job.validatePage(format);
    }

    /**
     * Looks for NaN in the six matrix entries of the context's transform; a null transform counts
     * as free of NaN, but frc itself must not be null.
     */
    public static boolean hasNaNTransform(final FontRenderContext frc) {
        if (frc.getTransform() == null) {
            return false;
        } else {
            final double[] values = new double[6];
            frc.getTransform().getMatrix(values);
            for (int i = 0; i < values.length; i++) {
                if (Double.isNaN(values[i])) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Treats null as identity. When one argument is null the other is returned itself, without a
     * copy. Otherwise transform2 is applied to coordinates before transform1. An identity result
     * is returned as null.
     */
    public static AffineTransform concatTransforms(final AffineTransform transform1, final AffineTransform transform2) {
        AffineTransform newTransform = null;
        if (transform1 == null) {
            newTransform = transform2;
        } else if (transform2 == null) {
            newTransform = transform1;
        } else {
            newTransform = new AffineTransform(transform1);
            newTransform.concatenate(transform2);
        }
        return newTransform == null || newTransform.isIdentity() ? null : newTransform;
    }

    /**
     * Null or empty text is measured as a single space, which keeps the line height and ascent,
     * and then the width is forced to zero.
     */
    public static Rectangle2D getStringBoundsSafe(final Font font, final String text, final FontRenderContext frc) {
        final boolean isEmpty = TextUtils.isEmpty((CharSequence) text);
        final String str = isEmpty ? " " : text;
        Rectangle2D bounds = font.getStringBounds(str, frc);
        if (isEmpty) {
            // for empty lines we need to keep the height but have a width of zero
            bounds = new Rectangle2D.Float((float) bounds.getX(), (float) bounds.getY(), 0, (float) bounds.getHeight());
        }
        return bounds;
    }

    /**
     * An empty range gives the zero-width bounds with line height from getStringBoundsSafe instead
     * of asking the font to measure nothing.
     */
    public static Rectangle2D getSubstringBounds(final Font font, final String text, final int from, final int to,
            final FontRenderContext frc) {
        if (from == to) {
            return getStringBoundsSafe(font, "", frc);
        }
        return font.getStringBounds(text, from, to, frc);
    }

    // Function to factorize the font layout
    public static GlyphVector layoutGlyphVector(final Font font, final String text, final FontRenderContext frc,
            final boolean rightToLeft) {
        // The two NO_CONTEXT flags make the string shape on its own, with no neighboring text
        // beyond either end, and the direction flag sets the base run direction.
        return font.layoutGlyphVector(frc, text.toCharArray(), 0, text.length(), (rightToLeft ? Font.LAYOUT_RIGHT_TO_LEFT
                : Font.LAYOUT_LEFT_TO_RIGHT)
                | Font.LAYOUT_NO_START_CONTEXT | Font.LAYOUT_NO_LIMIT_CONTEXT);
    }

    /**
     * Uses ICU's base direction, which comes from the first strong character. Text that has only
     * neutral characters is not right to left, so it is laid out left to right.
     */
    private static boolean isRightToLeft(final String text) {
        return Bidi.getBaseDirection(text) == Bidi.DIRECTION_RIGHT_TO_LEFT;
    }

    /**
     * Null or empty text is width 0. Otherwise the width is the logical advance of the laid-out
     * glyphs, including trailing spaces, not the ink bounds.
     */
    public static double getStringWidth(final Font font, final String text, final FontRenderContext frc) {
        if (TextUtils.isEmpty((CharSequence) text)) {
            return 0;
        }
        return layoutStyledGlyphs(font, text, frc, isRightToLeft(text)).getLogicalBounds().getWidth();
    }

    /**
     * Lays out with the base attributes, so the caller picks the direction while kerning and
     * ligatures apply and the weight and posture are forced to regular.
     */
    public static GlyphVector layoutStyledGlyphs(final Font font, final String text, final FontRenderContext frc,
            final boolean rightToLeft) {
        return layoutGlyphVector(font.deriveFont(baseFontAttributes), text, frc, rightToLeft);
    }

    public static GlyphVector layoutDefaultGlyphs(final Font font, final String text, final FontRenderContext frc) {
        return layoutGlyphVector(font.deriveFont(baseFontAttributes), text, frc, isRightToLeft(text));
    }

    /**
     * Keeps the font's own style and detects direction from the text, choosing either kerning with
     * ligatures or kerning alone.
     */
    public static GlyphVector layoutGlyphsWithLigatures(final Font font, final String text, final FontRenderContext frc,
            final boolean useLigatures) {
        return layoutGlyphVector(font.deriveFont(useLigatures ? ligatureFontAttributes : kerningFontAttributes), text,
                frc, isRightToLeft(text));
    }

    /**
     * Estimates the uniform scale of g as the mean of the lengths of its two transform rows, which
     * ignores rotation. A 90 degree rotation at scale 2 gives 2. When the scale is not one, it
     * undoes the scale on g and multiplies the font size by it, so a 12 point font becomes 24.
     * Callers must then multiply their own coordinates by the returned value.
     */
    public static float normalizeGraphicsScale(final Graphics2D g) {
        final AffineTransform at = g.getTransform();
        final float scale = (float) ((Math.sqrt(at.getScaleX() * at.getScaleX() + at.getShearX() * at.getShearX()) + Math
                .sqrt(at.getScaleY() * at.getScaleY() + at.getShearY() * at.getShearY())) / 2);
        if (FloatTolerance.isNotOne(scale)) {
            g.scale(1 / scale, 1 / scale);
            g.setFont(g.getFont().deriveFont(g.getFont().getSize2D() * scale));
        }
        return scale;
    }

    /**
     * Sources that are opaque get the opaque model and all others the alpha model. A BufferedImage
     * already in that model is returned itself, without a copy. Otherwise a new image is made with
     * the source's properties, sized minX+width by minY+height so pixels keep their coordinates,
     * and the source is drawn with nearest neighbor at identity, which copies pixels exactly.
     */
    public static BufferedImage toBufferedImage(final RenderedImage source) {
        final ColorModel colorModel = getColorModel2(!(source instanceof Transparency)
                || ((Transparency) source).getTransparency() != Transparency.OPAQUE);
        if (source instanceof BufferedImage && colorModel.equals(source.getColorModel())) {
            return (BufferedImage) source;
        }
        final Hashtable<String, Object> properties = new Hashtable<String, Object>();
        final String[] names = source.getPropertyNames();
        if (!CollectionUtils.isNullOrEmpty(names)) {
            for (final String name : names) {
                properties.put(name, source.getProperty(name));
            }
        }
        final BufferedImage bufferedImage = createImage(source.getMinX() + source.getWidth(), source.getMinY()
                + source.getHeight(), colorModel, properties);
        final Graphics2D g = (Graphics2D) bufferedImage.getGraphics();
        applyDefaultRenderHints(g);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        g.drawRenderedImage(source, new AffineTransform());
        g.dispose();
        return bufferedImage;
    }

    /**
     * Builds a blank image in the screen-derived opaque or alpha color model chosen at class load.
     */
    public static BufferedImage createCompatibleImage(final int width, final int height, final boolean transparent) {
        return createImage(width, height, getColorModel2(transparent));
    }

    public static BufferedImage createImage(final int width, final int height, final ColorModel colorModel) {
        return createImage(width, height, colorModel, null);
    }

    /**
     * The raster comes from the color model, and the premultiplied flag is taken from it so the
     * two agree; properties may be null.
     */
    public static BufferedImage createImage(final int width, final int height, final ColorModel colorModel,
            final Hashtable<String, Object> properties) {
        return new BufferedImage(colorModel, colorModel.createCompatibleWritableRaster(width, height),
                colorModel.isAlphaPremultiplied(), properties);
    }

    static ColorModel getColorModel2(final boolean useTransparency) {
        return useTransparency ? alphaColorModel : opaqueColorModel;
    }

    /**
     * Builds an image over interleaved bytes: each pixel takes one byte per color component, plus
     * one for alpha when requested, and each row is width times that count. Example: RGB with
     * alpha at width 10 uses 4 bands and 40 bytes per row. Alpha is not premultiplied, and null
     * data gives a fresh zeroed buffer.
     */
    public static BufferedImage createImageFromBytes(final int width, final int height, final ColorSpace colorSpace,
            final boolean alphaChannel, final byte[] imageData) {
        final int bands = colorSpace.getNumComponents() + (alphaChannel ? 1 : 0);
        final ColorModel colorModel = new ComponentColorModel(colorSpace, alphaChannel, false,
                alphaChannel ? Transparency.TRANSLUCENT : Transparency.OPAQUE, DataBuffer.TYPE_BYTE);

        final int[] bandOffsets = CollectionUtils.arithmeticSequence(bands, 0, 1);
        final SampleModel sampleModel = new ComponentSampleModel(DataBuffer.TYPE_BYTE, width, height, bands, width
                * bands, bandOffsets);

        final WritableRaster raster = Raster.createWritableRaster(sampleModel, imageData != null ? new DataBufferByte(
                imageData, imageData.length) : sampleModel.createDataBuffer(), null);
        return new BufferedImage(colorModel, raster, false, null);
    }

    /**
     * A BufferedImage gives its own live raster, so writes to it change the image. Any other image
     * gives the single-tile copy from getData, which does not follow later changes.
     */
    public static Raster getRaster2(final RenderedImage image) {
        if (image instanceof BufferedImage) {
            return ((BufferedImage) image).getRaster();
        }
        return image.getData();
    }

    public static BufferedImage scaleImage(final BufferedImage source, final BufferedImage dest) {
        return scaleImage(source, dest, null);
    }

    /**
     * Stretches the whole source over the whole dest and returns dest. Example: 200x100 into
     * 100x100 scales by (0.5, 1.0). Equal sizes use nearest neighbor for an exact copy. A null
     * interpolation means AUTO. The source is painted over the existing dest content rather than
     * into a cleared image.
     */
    public static BufferedImage scaleImage(final BufferedImage source, final BufferedImage dest,
            Interpolation interpolation) {
        final Graphics2D gDest = (Graphics2D) dest.getGraphics();
        applyRenderHints(gDest, false);
        if (source.getWidth() == dest.getWidth() && source.getHeight() == dest.getHeight()) {
            gDest.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        } else {
            gDest.scale(1d * dest.getWidth() / source.getWidth(), 1d * dest.getHeight() / source.getHeight());
            if (interpolation == null) {
                interpolation = Interpolation.AUTO;
            }
            switch (interpolation) {
            case LANCZOS:
            case BICUBIC:
            case AUTO:
                gDest.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                break;
            case BILINEAR:
                gDest.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                break;
            case NEAREST_NEIGHTBOR:
                gDest.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                        RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
                break;
            }
        }

        gDest.drawImage(source, 0, 0, null);
        gDest.dispose();
        return dest;
    }

    /**
     * Collects cursor changes requested before it runs and applies them on the event thread.
     */
    final static class CursorUpdater implements Runnable {
        @SuppressWarnings("hiding")
        private HashMap<Component, Cursor> pendingCursors = null;

        public CursorUpdater(final Component component, final Cursor cursor) {
            queueCursor(component, cursor);
        }

        /**
         * Later requests for the same component replace earlier ones in the map.
         */
        public void queueCursor(final Component c, final Cursor cursor) {
            if (pendingCursors == null) {
                pendingCursors = new HashMap<Component, Cursor>();
            }
            pendingCursors.put(c, cursor);
        }

        @Override
        public void run() {
            // Cleared first, so a setCursorSafely call made during or after this run queues a new
            // updater instead of adding to a map that is being iterated.
            cursorUpdater = null;
            for (final Map.Entry<Component, Cursor> entry : pendingCursors.entrySet()) {
                final Component c = entry.getKey();
                final Cursor cursor = entry.getValue();
                // Compares again at run time, because a component's cursor may have changed after
                // the request was queued.
                if (!ClassNames.areEqual(c.getCursor(), cursor)) {
                    c.setCursor(cursor);
                }
            }
        }
    };

    static {
        // Static fields initialize in source order, so NATIVE_OBLIQUE has already been measured
        // before this block runs; the block then builds every remaining final field.
        final RenderingHints q = new RenderingHints(null);
        q.put(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
        q.put(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
        q.put(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
        q.put(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        q.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        q.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        q.put(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        q.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        q.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        qualityHints = q;

        final RenderingHints d = new RenderingHints(null);
        d.put(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
        d.put(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
        d.put(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
        d.put(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        d.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        d.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        d.put(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        d.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        d.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        smoothHints = d;

        desktopTextHints = loadDesktopTextHints();

        // A capacity of 4 with load factor 1 holds the four attributes without resizing.
        Map<TextAttribute, Object> fontMap = new HashMap<TextAttribute, Object>(4, 1);
        fontMap.put(TextAttribute.KERNING, TextAttribute.KERNING_ON);
        fontMap.put(TextAttribute.LIGATURES, TextAttribute.LIGATURES_ON);
        fontMap.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_REGULAR);
        fontMap.put(TextAttribute.POSTURE, TextAttribute.POSTURE_REGULAR);
        baseFontAttributes = Collections.unmodifiableMap(fontMap);

        fontMap = new HashMap<TextAttribute, Object>(2, 1);
        fontMap.put(TextAttribute.KERNING, TextAttribute.KERNING_ON);
        fontMap.put(TextAttribute.LIGATURES, TextAttribute.LIGATURES_ON);
        ligatureFontAttributes = Collections.unmodifiableMap(fontMap);

        // Java 11.0.6 and later
        hasJava11Bug = ClassNames.getJavaMajorVersion() == 11
                && System.getProperty("java.version").matches("11\\.0\\.([6-9]|[1-9]\\d+)");
        kerningFontAttributes = Collections
                .unmodifiableMap(Collections.singletonMap(TextAttribute.KERNING, TextAttribute.KERNING_ON));

        lcdContrast = loadLcdContrast();

        // Control point distance for approximating a quarter circle with a cubic Bezier curve
        bezierFactor = (float) (4.0 * ((Math.sqrt(2.0) - 1.0) / 3.0));

        // Asks the default screen for its native models only when a display exists; headless runs
        // and failures fall back to standard integer RGB and ARGB models.
        ColorModel m1 = null;
        ColorModel m2 = null;
        if (!GraphicsEnvironment.isHeadless()) {
            try {
                final GraphicsConfiguration graphicsConfig = GraphicsEnvironment.getLocalGraphicsEnvironment()
                        .getDefaultScreenDevice().getDefaultConfiguration();
                m1 = graphicsConfig.getColorModel(Transparency.OPAQUE);
                m2 = graphicsConfig.getColorModel(Transparency.TRANSLUCENT);
            } catch (final Exception e) {

            }
        }
        if (m1 == null) {
            m1 = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getColorModel();
        }
        if (m2 == null) {
            m2 = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).getColorModel();
        }

        opaqueColorModel = m1;
        alphaColorModel = m2;
    }
}
