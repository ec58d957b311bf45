package com.dallator.util.swing;

import com.dallator.util.SystemUtils;
import com.dallator.util.awt.AwtUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.DefaultListCellRenderer;
import javax.swing.GrayFilter;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * <code>ScrollUtils</code> provides utility methods for scrolling containers
 * (ancestor viewports and scroll panes, scrollability and scroll increments),
 * as well as platform-dependent key strokes, UI default colors and icon scaling.
 */
public class ScrollUtils {

    /** No scrolling mode (used i.e. in conjunction with scrollByIncrements). */
    public static final int MODE_NONE = 0;

    /**
     * Unit scrolling moves the view for the given component(s) (viewports) by a
     * <em>single</em> "unit" (characters, rows, and the like).
     */
    public static final int MODE_UNIT = 1;
    
    /**
     * Block scrolling moves the view for the given component(s) (viewports) by
     * a <em>page</em> of units (characters, rows, and the like).
     */
    public static final int MODE_BLOCK = 2;
    
    /**
     * The default increment in use if the component is not of class
     * <code>Scrollable</code>.
     */
    private static final int DEFAULT_INCREMENT = 16;
    
    /** The <code>GrayFilter</code> instance cache - there is one per thread. */
    private static ThreadLocal grayFilters = new ThreadLocal() {
        // GrayFilter keeps per-image state while filtering, so each thread gets its own instance,
        // made on first use.
        @Override
        protected Object initialValue() {
            // true brightens the image; 50 is the grey percentage given to GrayFilter.
            return new GrayFilter(true, 50);
        }
    };

    /**
     * Returns a GrayFilter instance that is shared within the calling thread.
     * 
     * @return a GrayFilter instance, never <code>null</code>.
     */
    public static GrayFilter getGrayFilter() {
        // The ThreadLocal is raw, so a cast is needed; initialValue makes sure the result is never
        // null.
        return (GrayFilter) grayFilters.get();
    }

    // +++ HIERARCHY ++++++++++++++++++++++++++++++++++++++++++++++++++++

    /**
     * Returns the ancestor viewport that the component is in (as a responsible
     * for actually displaying it). The return value is of course
     * <code>null</code>, if the component is not contained in a viewport.
     * 
     * @return the ancestral JViewport, or <code>null</code> if none exists (e.g.
     *         the component is not within a scroll pane).
     * @see #isInViewport(JComponent)
     */
    public static JViewport getAncestorViewport(JComponent component) {
        // Returns the nearest ancestor viewport, so for nested scroll panes the innermost one is
        // used.
        if (component != null) {
            // The search starts at the parent, so a JViewport passed in never finds itself.
            Container container = component.getParent();
            while (container != null) {
                if (container instanceof JViewport) {
                    return (JViewport) container;
                }
                container = container.getParent();
            }
        }
        return null;
    }

    /**
     * Determines if at least one ancestor component <code>component</code> of
     * this JComponent is a JViewport (and thus allows scrolling).
     * 
     * @param component
     *            the component.
     * @return <code>true</code> if this JComponent is a live(!) descendant of
     *         an Viewport.
     * @see #getAncestorViewport(JComponent)
     */
    public static boolean isInViewport(JComponent component) {
        return getAncestorViewport(component) != null;
    }

    /**
     * Returns the ancestor scroll pane that the component is in, being the parent
     * of the viewport as returned by method
     * {@link #getAncestorViewport(JComponent)}.
     * The return value is of course <code>null</code>, if the component is not
     * contained in a scroll pane.
     * 
     * @return the ancestral JScrollPane, or <code>null</code> if none exists
     *         (e.g. the component is not within a scroll pane).
     * @see #isInScrollPane(JComponent)
     */
    public static JScrollPane getAncestorScrollPane(JComponent component) {
        // Only the direct parent of the nearest viewport is checked; a viewport outside a scroll
        // pane gives null even if a scroll pane is further up.
        JViewport viewport = getAncestorViewport(component);
        if (viewport != null) {
            Container container = viewport.getParent();
            if (container instanceof JScrollPane) {
                return (JScrollPane) container;
            }
        }
        return null;
    }
    
    /**
     * Determines if at least one ancestor <code>component</code> of
     * this JComponent is a JScrollPane, i.e. might (depending on the view size)
     * allow scrolling.
     * 
     * @param component
     *            the component.
     * @return <code>true</code> if this JComponent is contained in a scroll pane.
     * @see #getAncestorScrollPane(JComponent)
     */
    public static boolean isInScrollPane(JComponent component) {
        return getAncestorScrollPane(component) != null;
    }

    /**
     * Returns the nearest ancestor that is a validation root (if any;
     * otherwise the passed in component itself).
     * 
     * @return an existing JComponent that serves as the root of its validation 
     * subtree.
     * @see JComponent#isValidateRoot()
     */
    public static JComponent getValidateRoot(JComponent component) {
        // Only strict ancestors are checked; the component itself is returned as the fallback even
        // if it is a validate root, and null gives null.
        if (component != null) {
            Container container = component.getParent();
            while (container != null) {
                if ((container instanceof JComponent)) {
                    JComponent candidate = ((JComponent)container);
                        // declared explicitly as being a root?
                    if(candidate.isValidateRoot()) {
                        return candidate;
                    }
                }
                container = container.getParent();
            }
        }
        return component;
    }

    // +++ SCROLLABILITY ++++++++++++++++++++++++++++++++++++++++++++++++

    /**
     * Reports whether the component (or any of its ancestors) is contained in a
     * vertically scrollable view. This may be convenient for an application to
     * decide whether to consume scroll events.
     * 
     * @return <code>true</code> if this component is contained in a vertically
     *         scrollable view.
     * @see #isHorizontallyScrollable(JComponent)
     */
    public static boolean isVerticallyScrollable(JComponent component) {
        JScrollPane scrollPane = getAncestorScrollPane(component);
        if (scrollPane != null) {
            JScrollBar scrollBar = scrollPane.getVerticalScrollBar();
            // The view is scrollable when the visible extent is smaller than the full range of the
            // model, for example extent 80 within range 0..200.
            return scrollBar != null
                    && scrollBar.getVisibleAmount() < scrollBar.getMaximum()
                            - scrollBar.getMinimum();
        }
        return false;
    }

    /**
     * Reports whether the component (or any of its ancestors) is contained in a
     * horizontally scrollable view. This may be convenient for an application
     * to decide whether to consume scroll events.
     * 
     * @return <code>true</code> if this component is contained in a
     *         horizontally scrollable view.
     * @see #isVerticallyScrollable(JComponent)
     */
    public static boolean isHorizontallyScrollable(JComponent component) {
        JScrollPane scrollPane = getAncestorScrollPane(component);
        if (scrollPane != null) {
            JScrollBar scrollBar = scrollPane.getHorizontalScrollBar();
            return scrollBar != null
                    && scrollBar.getVisibleAmount() < scrollBar.getMaximum()
                            - scrollBar.getMinimum();
        }
        return false;
    }

    /**
     * Reports whether the component (or any of its ancestors) is contained in a
     * vertically scrollable view, and that view can be scrolled by scrolling
     * upward.
     * 
     * @return <code>true</code> if this component is contained in a vertically
     *         scrollable view that can be scrolled upward.
     * @see #canScrollDown(JComponent)
     */
    public static boolean canScrollUp(JComponent component) {
        JScrollPane scrollPane = getAncestorScrollPane(component);
        if (scrollPane != null) {
            JScrollBar scrollBar = scrollPane.getVerticalScrollBar();
            // True when not at the minimum, so a view already at the top reports false.
            return scrollBar != null
                    && scrollBar.getValue() > scrollBar.getMinimum();
        }
        return false;
    }

    /**
     * Reports whether the component (or any of its ancestors) is contained in a
     * vertically scrollable view, and that view can be scrolled by scrolling
     * downward.
     * 
     * @return <code>true</code> if this component is contained in a vertically
     *         scrollable view that can be scrolled downward.
     * @see #canScrollUp(JComponent)
     */
    public static boolean canScrollDown(JComponent component) {
        JScrollPane scrollPane = getAncestorScrollPane(component);
        if (scrollPane != null) {
            JScrollBar scrollBar = scrollPane.getVerticalScrollBar();
            // True while value + extent < maximum, that is, while content remains below the
            // visible part.
            return scrollBar != null
                    && scrollBar.getValue() < scrollBar
                            .getMaximum()
                            - scrollBar.getVisibleAmount();
        }

        return false;
    }

    /**
     * Reports whether the component (or any of its ancestors) is contained in a
     * horizontally scrollable view, and that view can be scrolled by scrolling
     * to the left.
     * 
     * @return <code>true</code> if this component is contained in a
     *         horizontally scrollable view that can be scrolled leftward.
     * @see #canScrollRight(JComponent)
     */
    public static boolean canScrollLeft(JComponent component) {
        JScrollPane scrollPane = getAncestorScrollPane(component);
        if (scrollPane != null) {
            JScrollBar scrollBar = scrollPane.getHorizontalScrollBar();
            return scrollBar != null
                    && scrollBar.getValue() > scrollBar.getMinimum();
        }
        return false;
    }

    /**
     * Reports whether the component (or any of its ancestors) is contained in a
     * horizontally scrollable view, and that view can be scrolled by scrolling
     * to the right.
     * 
     * @return <code>true</code> if this component is contained in a
     *         horizontally scrollable view that can be scrolled rightward.
     * @see #canScrollLeft(JComponent)
     */
    public static boolean canScrollRight(JComponent component) {
        JScrollPane scrollPane = getAncestorScrollPane(component);
        if (scrollPane != null) {
            JScrollBar scrollBar = scrollPane.getHorizontalScrollBar();
            return scrollBar != null
                    && scrollBar.getValue() < scrollBar
                            .getMaximum()
                            - scrollBar.getVisibleAmount();
        }
        return false;
    }

    /**
     * Initiates scrolling for the specified amounts in x and y directions.
     * <p>
     * This directly translates the view in its viewport (if any) by the
     * specified amounts.
     * 
     * @param component
     *            the component whose ancestor viewport is scrolled.
     * @param dx
     *            the x amount to scroll.
     * @param dy
     *            the y amount to scroll.
     * @see #getAncestorViewport(JComponent)
     */
    public static void scrollViewBy(JComponent component, int dx, int dy) {
        // A zero delta, a null component or a missing viewport quietly does nothing.
        if (component != null && (dx != 0 || dy != 0)) {
            JViewport viewport = getAncestorViewport(component);
            if (viewport != null) {
                // Only a JComponent view supports scrollRectToVisible; other views are not
                // scrolled at all.
                Component view = viewport.getView();
                if (view instanceof JComponent) {
                    JComponent viewComponent = (JComponent) view;
                    Rectangle viewableRect = viewComponent.getVisibleRect();
                    // The moved visible rect goes through scrollRectToVisible, so the view's own
                    // bounds clamp the move and it never scrolls past the content edges.
                    viewableRect.translate(dx, dy);
                    viewComponent.scrollRectToVisible(viewableRect);
                }
            }
        }
    }
    
    /**
     * Scrolls the viewport of the component according to the specified increments (and
     * using increment modes). The increments should be specified as number of increments
     * multiple of the unit or block
     * increments for that component.
     * @param dx the number of horizontal increments to apply (right or left)
     * @param dy the number of vertical increments to apply (down or up)
     * @param modeX the horizontal scrolling mode (one of <code>MODE_NONE</code>,
     * <code>MODE_UNIT</code> or <code>MODE_BLOCK</code>)
     * @param modeY the vertical scrolling mode (one of <code>MODE_NONE</code>,
     * <code>MODE_UNIT</code> or <code>MODE_BLOCK</code>)
     */
    public static void scrollByIncrements(JComponent component, int dx, int dy, int modeX, int modeY) {
        if ( component != null && (dx != 0 || dy != 0)) {
            // first compute the real (solid) increment...
            int solidX = dx;
            // The increment getters for left and up already return negative values, so they are
            // negated here to keep a negative count moving left or up.
            if(dx > 0) {
                // With MODE_NONE or an unknown mode the count is used as raw pixels.
                switch(modeX) {
                case MODE_BLOCK:
                    solidX *= getBlockIncrementRight(component);
                    break;
                case MODE_UNIT:
                    solidX *= getUnitIncrementRight(component);
                    break;
                }
            }
            else if(dx < 0) {
                switch(modeX) {
                case MODE_BLOCK:
                    solidX *= -getBlockIncrementLeft(component);
                    break;
                case MODE_UNIT:
                    solidX *= -getUnitIncrementLeft(component);
                    break;
                }
            }
            
            int solidY = dy;
            if(dy > 0) {
                switch(modeY) {
                case MODE_BLOCK:
                    solidY *= getBlockIncrementDown(component);
                    break;
                case MODE_UNIT:
                    solidY *= getUnitIncrementDown(component);
                    break;
                }
            }
            else if(dy < 0) {
                switch(modeY) {
                case MODE_BLOCK:
                    solidY *= -getBlockIncrementUp(component);
                    break;
                case MODE_UNIT:
                    solidY *= -getUnitIncrementUp(component);
                    break;
                }
            }
            scrollViewBy(component, solidX, solidY);
        }
    }
    
    /**
     * Returns the unit scrolling increment up. This method checks if the component
     * implements <code>Scrollable</code>, and if so it returns the negated
     * <code>getScrollableUnitIncrement(getVisibleRect(), VERTICAL, -1)</code>, <code>-DEFAULT_INCREMENT</code>
     * ( = -16) otherwise.
     * @return the (negative) increment for upward unit scrolling
     */
    public static int getUnitIncrementUp(JComponent component) {
        if (component instanceof Scrollable) {
            // The sign is flipped so that up and left results are negative deltas, ready to pass
            // to scrollViewBy.
            return -((Scrollable) component).getScrollableUnitIncrement(
                    component.getVisibleRect(),
                    SwingConstants.VERTICAL,
                    -1);
            
        }
        return -DEFAULT_INCREMENT;
    }

    /**
     * Returns the unit scrolling increment down. This method checks if the component
     * implements <code>Scrollable</code>, and if so it returns
     * <code>getScrollableUnitIncrement(getVisibleRect(), VERTICAL, 1)</code>, <code>DEFAULT_INCREMENT</code>
     * ( = 16) otherwise.
     * @return the increment for downward unit scrolling
     */
    public static int getUnitIncrementDown(JComponent component) {
        if (component instanceof Scrollable) {
            return ((Scrollable) component).getScrollableUnitIncrement(
                    component.getVisibleRect(),
                    SwingConstants.VERTICAL,
                    1);
            
        }
        return DEFAULT_INCREMENT;
    }

    /**
     * Returns the unit scrolling increment left. This method checks if the component
     * implements <code>Scrollable</code>, and if so it returns the negated
     * <code>getScrollableUnitIncrement(getVisibleRect(), HORIZONTAL, -1)</code>, <code>-DEFAULT_INCREMENT</code>
     * ( = -16) otherwise.
     * @return the (negative) increment for leftward unit scrolling
     */
    public static int getUnitIncrementLeft(JComponent component) {
        if (component instanceof Scrollable) {
            return -((Scrollable) component).getScrollableUnitIncrement(
                    component.getVisibleRect(),
                    SwingConstants.HORIZONTAL,
                    -1);
            
        }
        return -DEFAULT_INCREMENT;
    }

    /**
     * Returns the unit scrolling increment right. This method checks if the component
     * implements <code>Scrollable</code>, and if so it returns
     * <code>getScrollableUnitIncrement(getVisibleRect(), HORIZONTAL, 1)</code>, <code>DEFAULT_INCREMENT</code>
     * ( = 16) otherwise.
     * @return the increment for rightward unit scrolling
     */
    public static int getUnitIncrementRight(JComponent component) {
        if (component instanceof Scrollable) {
            return ((Scrollable) component).getScrollableUnitIncrement(
                    component.getVisibleRect(),
                    SwingConstants.HORIZONTAL,
                    1);
            
        }
        return DEFAULT_INCREMENT;
    }

    /**
     * Negated like the unit variant; the Scrollable block increment is taken for the upward
     * direction, otherwise −16 is used.
     */
    public static int getBlockIncrementUp(JComponent component) {
        if (component instanceof Scrollable) {
            return -((Scrollable) component).getScrollableBlockIncrement(
                    component.getVisibleRect(),
                    SwingConstants.VERTICAL,
                    -1);
            
        }
        return -DEFAULT_INCREMENT;
    }

    /**
     * Positive block increment for downward scrolling; 16 when the component is not Scrollable.
     */
    public static int getBlockIncrementDown(JComponent component) {
        if (component instanceof Scrollable) {
            return ((Scrollable) component).getScrollableBlockIncrement(
                    component.getVisibleRect(),
                    SwingConstants.VERTICAL,
                    1);
            
        }
        return DEFAULT_INCREMENT;
    }

    /**
     * Returns the block scrolling increment left. This method checks if the component
     * implements <code>Scrollable</code>, and if so it returns the negated
     * <code>getScrollableBlockIncrement(getVisibleRect(), HORIZONTAL, -1)</code>, <code>-DEFAULT_INCREMENT</code>
     * ( = -16) otherwise.
     * @return the (negative) increment for leftward block scrolling
     */
    public static int getBlockIncrementLeft(JComponent component) {
        if (component instanceof Scrollable) {
            return -((Scrollable) component).getScrollableBlockIncrement(
                    component.getVisibleRect(),
                    SwingConstants.HORIZONTAL,
                    -1);
            
        }
        return -DEFAULT_INCREMENT;
    }

    /**
     * Returns the block scrolling increment right. This method checks if the component
     * implements <code>Scrollable</code>, and if so it returns
     * <code>getScrollableBlockIncrement(getVisibleRect(), HORIZONTAL, 1)</code>, <code>DEFAULT_INCREMENT</code>
     * ( = 16) otherwise.
     * @return the increment for rightward block scrolling
     */
    public static int getBlockIncrementRight(JComponent component) {
        if (component instanceof Scrollable) {
            return ((Scrollable) component).getScrollableBlockIncrement(
                    component.getVisibleRect(),
                    SwingConstants.HORIZONTAL,
                    1);
            
        }
        return DEFAULT_INCREMENT;
    }

    
    
    
    
    /**
     * Adds the platform menu shortcut modifier, Shift and Alt as asked; the modifiers are combined
     * with bitwise OR.
     */
    public static KeyStroke createKeyStroke(int keyCode, boolean useMenShortcutForAccelerator,
            boolean isShiftForAlt, boolean isAlt) {
        int modifiers = 0;
        if (useMenShortcutForAccelerator) {
            modifiers |= AwtUtils.getMenuShortcutModifier();
        }
        if (isShiftForAlt) {
            modifiers |= InputEvent.SHIFT_MASK;
        }
        if (isAlt) {
            modifiers |= InputEvent.ALT_MASK;
        }
        return KeyStroke.getKeyStroke(keyCode, modifiers);
    }

    public static KeyStroke getHorizontalArrowKeyStroke(boolean right, boolean withShift) {
        // The Mac mapping is applied only with a display, so headless runs always get the non-Mac
        // strokes.
        if (!SystemUtils.isHeadless() && SystemUtils.isMac()) {
            if (right) {
                return createKeyStroke(KeyEvent.VK_RIGHT, false, withShift, true);
            } else {
                return createKeyStroke(KeyEvent.VK_LEFT, false, withShift, true);
            }
        } else {
            if (right) {
                return createKeyStroke(KeyEvent.VK_RIGHT, true, withShift, false);
            } else {
                return createKeyStroke(KeyEvent.VK_LEFT, true, withShift, false);
            }
        }
    }
    
    public static KeyStroke getDeleteKeyStroke(boolean left) {
        if (!SystemUtils.isHeadless() && SystemUtils.isMac()) {
            if (left) {
                return createKeyStroke(KeyEvent.VK_BACK_SPACE, false, false, true);
            } else {
                return createKeyStroke(KeyEvent.VK_DELETE, false, false, true);
            }
        } else {
            if (left) {
                return createKeyStroke(KeyEvent.VK_BACK_SPACE, true, false, false);
            } else {
                return createKeyStroke(KeyEvent.VK_DELETE, true, false, false);
            }
        }
    }    
    
    public static KeyStroke getHomeEndKeyStroke(boolean home, boolean withShift) {
        if (!SystemUtils.isHeadless() && SystemUtils.isMac()) {
            if (home) {
                return createKeyStroke(KeyEvent.VK_LEFT, true, withShift, false);
            } else {
                return createKeyStroke(KeyEvent.VK_RIGHT, true, withShift, false);
            }
        } else {
            if (home) {
                return createKeyStroke(KeyEvent.VK_HOME, false, withShift, false);
            } else {
                return createKeyStroke(KeyEvent.VK_END, false, withShift, false);
            }
        }
    }
    
    public static KeyStroke getVerticalArrowKeyStroke(boolean down, boolean withShift) {
        if (!SystemUtils.isHeadless() && SystemUtils.isMac()) {
            if (down) {
                return createKeyStroke(KeyEvent.VK_DOWN, false, withShift, true);
            } else {
                return createKeyStroke(KeyEvent.VK_UP, false, withShift, true);
            }
        } else {
            if (down) {
                return createKeyStroke(KeyEvent.VK_DOWN, true, withShift, false);
            } else {
                return createKeyStroke(KeyEvent.VK_UP, true, withShift, false);
            }
        }
    }
    
    public static KeyStroke getDocumentHomeEndKeyStroke(boolean home, boolean withShift) {
        if (!SystemUtils.isHeadless() && SystemUtils.isMac()) {
            if (home) {
                return createKeyStroke(KeyEvent.VK_UP, true, withShift, false);
            } else {
                return createKeyStroke(KeyEvent.VK_DOWN, true, withShift, false);
            }
        } else {
            if (home) {
                return createKeyStroke(KeyEvent.VK_HOME, true, withShift, false);
            } else {
                return createKeyStroke(KeyEvent.VK_END, true, withShift, false);
            }
        }
    }
    
    public static KeyStroke getPageUpDownKeyStroke(boolean pageUp) {
        if (!SystemUtils.isHeadless() && SystemUtils.isMac()) {
            if (pageUp) {
                // On Mac, paging uses Ctrl plus the arrow key; elsewhere Ctrl+Alt plus the arrow
                // key.
                return KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.CTRL_MASK);
            } else {
                return KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.CTRL_MASK);
            }
        } else {
            if (pageUp) {
                return KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.CTRL_MASK | InputEvent.ALT_MASK);
            } else {
                return KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.CTRL_MASK | InputEvent.ALT_MASK);
            }
        }
    }
    
    public static KeyStroke getCutKeyStroke() {
        return createKeyStroke(KeyEvent.VK_X, true, false, false);
    }
    
    public static KeyStroke getCopyKeyStroke() {
        return createKeyStroke(KeyEvent.VK_C, true, false, false);
    }
    
    public static KeyStroke getPasteKeyStroke() {
        return createKeyStroke(KeyEvent.VK_V, true, false, false);
    }
    
    public static KeyStroke getAlternatePasteKeyStroke() {
        if (!SystemUtils.isHeadless() && SystemUtils.isMac()) {
            // Mac: menu shortcut plus Shift; elsewhere menu shortcut plus Alt.
            return createKeyStroke(KeyEvent.VK_V, true, true, false);
        } else {
            return createKeyStroke(KeyEvent.VK_V, true, false, true);
        }
    }

    public static KeyStroke getAlternateCopyKeyStroke() {
        if (!SystemUtils.isHeadless() && SystemUtils.isMac()) {
            // The modifiers are swapped compared with the alternate paste: Mac adds Alt, elsewhere
            // Shift is added.
            return createKeyStroke(KeyEvent.VK_C, true, false, true);
        } else {
            return createKeyStroke(KeyEvent.VK_C, true, true, false);
        }
    }

    public static KeyStroke getPasteVariantKeyStroke() {
        if (!SystemUtils.isHeadless() && SystemUtils.isMac()) {
            return createKeyStroke(KeyEvent.VK_V, true, false, true); // menu shortcut + alt
        } else {
            return createKeyStroke(KeyEvent.VK_V, true, true, false); // ctrl-shift
        }
    }
    
    public static Color getTextFieldColor(String color) {
        // Looks up a key such as "TextField.background" in the UI defaults; if the key is not
        // defined, getColor gives null.
        return UIManager.getDefaults().getColor("TextField." + color);
    }
    
    public static Color getTextAreaColor(String color) {
        return UIManager.getDefaults().getColor("TextArea." + color);
    }
    
    public static Color getTextPaneColor(String color) {
        return UIManager.getDefaults().getColor("TextPane." + color);
    }
    
    public static Color getEditorPaneColor(String color) {
        return UIManager.getDefaults().getColor("EditorPane." + color);
    }
    
    public static void setScaledIcon(JLabel label, Image image) {
        // Tree and list renderers get a square icon sized to the row height; other labels keep the
        // aspect ratio.
        boolean squareScaling = label instanceof DefaultTreeCellRenderer || label instanceof DefaultListCellRenderer;
        if (label != null) {
            // Clearing the old icon first lets the preferred size, used below when the label has
            // no size yet, be measured without it.
            if (!squareScaling) {
                // Clear first to get width
                label.setIcon(null);                
            }
            if (image != null && image.getWidth(null) > 0 && image.getHeight(null) > 0) {
                ImageIcon icon = null;
                int height = label.getHeight();
                // An unlaid-out label has height 0, so the preferred size is used, and at least 1
                // pixel.
                if (height < 1) {
                    height = (int)label.getPreferredSize().getHeight();
                }
                if (height < 1) {
                    height = 1;
                }
                if (squareScaling) {
                    icon = new ImageIcon(image.getScaledInstance(height, height, Image.SCALE_DEFAULT));
                } else {
                    int width = label.getWidth();
                    if (width < 1) {
                        width = (int)label.getPreferredSize().getWidth();
                    }
                    if (width < 1) {
                        width = 1;
                    }
                    // A wider image is fitted to the width, otherwise to the height, with −1
                    // keeping the aspect ratio; for example a 200×100 image in a 50×50 label
                    // becomes 50×25.
                    if ((float)image.getWidth(null) / (float)image.getHeight(null) > (float)width / (float)height) {
                        icon = new ImageIcon(image.getScaledInstance(width, -1, Image.SCALE_DEFAULT));
                    } else {
                        icon = new ImageIcon(image.getScaledInstance(-1, height, Image.SCALE_DEFAULT));
                    }
                }
                // Scaling may not be finished yet and report −1 sizes; in that case the icon is
                // not set.
                if (icon.getIconWidth() > 0 && icon.getIconHeight() > 0) {
                    label.setIcon(icon);
                }
            }
        }
    }
}
