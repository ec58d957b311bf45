package com.dallator.util.swing;

import com.dallator.util.GeneralUtils;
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
 * A collection of static, scrolling-related utility methods.
 */
public class ScrollHelper {

    // CONSTANTS

    /**
     * Indicates a scroll offset is expressed in pixels.
     */
    public static final int SCROLL_PIXEL = 0;

    /**
     * Indicates a scroll offset is expressed in units.
     */
    public static final int SCROLL_UNIT = 1;

    /**
     * Indicates a scroll offset is expressed in blocks.
     */
    public static final int SCROLL_BLOCK = 2;

    /**
     * Pixel distance used by every unit and block getter when the component is not Scrollable.
     */
    private static final int DEFAULT_INCREMENT = 16;

    // STATIC VARIABLES

    private static ThreadLocal GRAY_FILTER = new ThreadLocal() {

        @Override
        protected Object initialValue() {
            return new GrayFilter(true, 50);
        }

    };

    /**
     * Gets a GrayFilter instance that is local to the current thread.
     *
     * @return a GrayFilter instance that is local to the current thread.
     */
    public static GrayFilter getGrayFilter() {
        return (GrayFilter)GRAY_FILTER.get();
    }

    // STATIC API

    /**
     * Returns the ancestor viewport of the given component, or null if no ancestor viewport exists.
     *
     * @param component the component whose ancestor viewport to look for.
     * @return the ancestor viewport of the given component, or null if no ancestor viewport exists.
     */
    public static JViewport findViewport(JComponent component) {
        if ( component != null ) {
            // The search starts at the parent, so a JViewport passed in is not returned for
            // itself.
            Container cursor = component.getParent();
            while ( cursor != null ) {
                if ( cursor instanceof JViewport ) {
                    return (JViewport)cursor;
                }
                cursor = cursor.getParent();
            }
        }
        return null;
    }

    /**
     * Returns true if the given component has an ancestor viewport.
     *
     * @param component the component whose ancestor viewport to look for.
     * @return true if the given component has an ancestor viewport.
     */
    public static boolean hasViewport(JComponent component) {
        return findViewport(component) != null;
    }

    /**
     * Returns the parent JScrollPane of the given component's viewport, or null if no ancestor JScrollPane exists.
     *
     * @param component the component whose ancestor JScrollPane to look for.
     * @return the parent JScrollPane of the given component's viewport, or null if no ancestor JScrollPane exists.
     */
    public static JScrollPane findScrollPane(JComponent component) {
        // Only a viewport whose direct parent is a JScrollPane counts; a JScrollPane further up is
        // not searched.
        JViewport viewport = findViewport(component);
        if ( viewport != null ) {
            Container cursor = viewport.getParent();
            if ( cursor instanceof JScrollPane ) {
                return (JScrollPane)cursor;
            }
        }
        return null;
    }

    /**
     * Returns true if the given component's viewport has a parent JScrollPane.
     *
     * @param component the component whose ancestor JScrollPane to look for.
     * @return true if the given component's viewport has a parent JScrollPane.
     */
    public static boolean hasScrollPane(JComponent component) {
        return findScrollPane(component) != null;
    }

    /**
     * Returns the first ancestor whose isValidateRoot property returns true, or the given component itself if no such ancestor exists.
     *
     * @param component the component whose nearest validate root to look for.
     * @return the first ancestor whose isValidateRoot property returns true, or the given component itself if no such ancestor exists.
     */
    public static JComponent findValidateRoot(JComponent component) {
        if ( component != null ) {
            // The search starts at the parent; the component itself is returned only as the
            // fallback, even if it is a validate root.
            Container cursor = component.getParent();
            while ( cursor != null ) {
                if ( cursor instanceof JComponent ) {
                    JComponent jcomponent = (JComponent)cursor;
                    if ( jcomponent.isValidateRoot() ) {
                        return jcomponent;
                    }
                }
                cursor = cursor.getParent();
            }
        }
        return component;
    }

    /**
     * Returns true if the given component can be scrolled vertically.
     *
     * @param component the component to check.
     * @return true if the given component can be scrolled vertically.
     */
    public static boolean canScrollVertically(JComponent component) {
        JScrollPane scrollPane = findScrollPane(component);
        if ( scrollPane != null ) {
            JScrollBar vertical = scrollPane.getVerticalScrollBar();
            if ( vertical != null ) {
                // Scrollable when the visible extent is smaller than the full range; a null scroll
                // bar or missing scroll pane gives false.
                return vertical.getVisibleAmount() < ( vertical.getMaximum() - vertical.getMinimum() );
            }
        }
        return false;
    }

    /**
     * Returns true if the given component can be scrolled horizontally.
     *
     * @param component the component to check.
     * @return true if the given component can be scrolled horizontally.
     */
    public static boolean canScrollHorizontally(JComponent component) {
        JScrollPane scrollPane = findScrollPane(component);
        if ( scrollPane != null ) {
            JScrollBar horizontal = scrollPane.getHorizontalScrollBar();
            if ( horizontal != null ) {
                return horizontal.getVisibleAmount() < ( horizontal.getMaximum() - horizontal.getMinimum() );
            }
        }
        return false;
    }

    /**
     * Returns true if the given component can be scrolled up.
     *
     * @param component the component to check.
     * @return true if the given component can be scrolled up.
     */
    public static boolean canScrollUp(JComponent component) {
        JScrollPane scrollPane = findScrollPane(component);
        if ( scrollPane != null ) {
            JScrollBar vertical = scrollPane.getVerticalScrollBar();
            if ( vertical != null ) {
                return vertical.getValue() > vertical.getMinimum();
            }
        }
        return false;
    }

    /**
     * Returns true if the given component can be scrolled down.
     *
     * @param component the component to check.
     * @return true if the given component can be scrolled down.
     */
    public static boolean canScrollDown(JComponent component) {
        JScrollPane scrollPane = findScrollPane(component);
        if ( scrollPane != null ) {
            JScrollBar vertical = scrollPane.getVerticalScrollBar();
            if ( vertical != null ) {
                // The largest value a scroll bar can take is maximum minus visible amount, so
                // equal values mean the view is already at the end.
                return vertical.getValue() < ( vertical.getMaximum() - vertical.getVisibleAmount() );
            }
        }
        return false;
    }

    /**
     * Returns true if the given component can be scrolled left.
     *
     * @param component the component to check.
     * @return true if the given component can be scrolled left.
     */
    public static boolean canScrollLeft(JComponent component) {
        JScrollPane scrollPane = findScrollPane(component);
        if ( scrollPane != null ) {
            JScrollBar horizontal = scrollPane.getHorizontalScrollBar();
            if ( horizontal != null ) {
                return horizontal.getValue() > horizontal.getMinimum();
            }
        }
        return false;
    }

    /**
     * Returns true if the given component can be scrolled right.
     *
     * @param component the component to check.
     * @return true if the given component can be scrolled right.
     */
    public static boolean canScrollRight(JComponent component) {
        JScrollPane scrollPane = findScrollPane(component);
        if ( scrollPane != null ) {
            JScrollBar horizontal = scrollPane.getHorizontalScrollBar();
            if ( horizontal != null ) {
                return horizontal.getValue() < ( horizontal.getMaximum() - horizontal.getVisibleAmount() );
            }
        }
        return false;
    }

    /**
     * Scrolls the given component's viewport by the given number of pixels in X and Y.
     *
     * @param component the component whose viewport is to be scrolled.
     * @param deltaX    the horizontal scroll offset.
     * @param deltaY    the vertical scroll offset.
     */
    public static void scrollViewBy(JComponent component, int deltaX, int deltaY) {
        if ( ( component != null ) && ( ( deltaX != 0 ) || ( deltaY != 0 ) ) ) {
            JViewport viewport = findViewport(component);
            if ( viewport != null ) {
                Component child = viewport.getView();
                // Views that are not JComponents cannot be scrolled this way and are left as they
                // are.
                if ( child instanceof JComponent ) {
                    JComponent view = (JComponent)child;
                    // The visible rectangle is moved by the delta and scrollRectToVisible is asked
                    // to show it, so the viewport clamps at the content edges instead of going
                    // past them.
                    Rectangle rectangle = view.getVisibleRect();
                    rectangle.translate(deltaX, deltaY);
                    view.scrollRectToVisible(rectangle);
                }
            }
        }
    }

    /**
     * Scrolls the ancestor viewport of the given component, based on the given offsets and scroll types (defined by this class).
     *
     * @param component the component whose viewport is to be scrolled.
     * @param deltaX    the horizontal scroll offset.
     * @param deltaY    the vertical scroll offset.
     * @param typeX     the type of the x-axis offset; a value of SCROLL_PIXEL, SCROLL_UNIT, or SCROLL_BLOCK.
     * @param typeY     the type of the y-axis offset; a value of SCROLL_PIXEL, SCROLL_UNIT, or SCROLL_BLOCK.
     */
    public static void scrollByIncrements(JComponent component, int deltaX, int deltaY, int typeX, int typeY) {
        if ( ( component != null ) && ( ( deltaX != 0 ) || ( deltaY != 0 ) ) ) {
            // SCROLL_PIXEL and unknown types keep the raw delta as pixels.
            int xOffset = deltaX;
            if ( deltaX > 0 ) {
                switch ( typeX ) {
                    case SCROLL_UNIT:
                        xOffset = deltaX * getUnitIncrementRight(component);
                        break;
                    case SCROLL_BLOCK:
                        xOffset = deltaX * getBlockIncrementRight(component);
                        break;
                }
            } else if ( deltaX < 0 ) {
                switch ( typeX ) {
                    case SCROLL_UNIT:
                        // The left increment is already negative, so it is negated to keep
                        // deltaX's sign. Example: deltaX -2 with a left increment of -16 gives
                        // -32.
                        xOffset = deltaX * -getUnitIncrementLeft(component);
                        break;
                    case SCROLL_BLOCK:
                        xOffset = deltaX * -getBlockIncrementLeft(component);
                        break;
                }
            }

            int yOffset = deltaY;
            if ( deltaY > 0 ) {
                switch ( typeY ) {
                    case SCROLL_UNIT:
                        yOffset = deltaY * getUnitIncrementDown(component);
                        break;
                    case SCROLL_BLOCK:
                        yOffset = deltaY * getBlockIncrementDown(component);
                        break;
                }
            } else if ( deltaY < 0 ) {
                switch ( typeY ) {
                    case SCROLL_UNIT:
                        // The up increment is negative, so negating it keeps a negative deltaY
                        // pointing upward.
                        yOffset = deltaY * -getUnitIncrementUp(component);
                        break;
                    case SCROLL_BLOCK:
                        yOffset = deltaY * -getBlockIncrementUp(component);
                        break;
                }
            }

            scrollViewBy(component, xOffset, yOffset);
        }
    }

    /**
     * Returns the scrollable unit increment up, or -DEFAULT_INCREMENT if the given JComponent does not implement the Scrollable interface.
     *
     * @param component the component to query.
     * @return the scrollable unit increment up, or -DEFAULT_INCREMENT if the given JComponent does not implement the Scrollable interface.
     */
    public static int getUnitIncrementUp(JComponent component) {
        if ( component instanceof Scrollable ) {
            // Scrollable returns a positive distance, so it is negated here; up and left
            // increments are always returned as negative values.
            return -( (Scrollable)component ).getScrollableUnitIncrement(component.getVisibleRect(), SwingConstants.VERTICAL, -1);
        } else {
            return -DEFAULT_INCREMENT;
        }
    }

    /**
     * Returns the scrollable unit increment down, or DEFAULT_INCREMENT if the given JComponent does not implement the Scrollable interface.
     *
     * @param component the component to query.
     * @return the scrollable unit increment down, or DEFAULT_INCREMENT if the given JComponent does not implement the Scrollable interface.
     */
    public static int getUnitIncrementDown(JComponent component) {
        if ( component instanceof Scrollable ) {
            return ( (Scrollable)component ).getScrollableUnitIncrement(component.getVisibleRect(), SwingConstants.VERTICAL, 1);
        } else {
            return DEFAULT_INCREMENT;
        }
    }

    /**
     * Returns the scrollable unit increment left, or -DEFAULT_INCREMENT if the given JComponent does not implement the Scrollable interface.
     *
     * @param component the component to query.
     * @return the scrollable unit increment left, or -DEFAULT_INCREMENT if the given JComponent does not implement the Scrollable interface.
     */
    public static int getUnitIncrementLeft(JComponent component) {
        if ( component instanceof Scrollable ) {
            return -( (Scrollable)component ).getScrollableUnitIncrement(component.getVisibleRect(), SwingConstants.HORIZONTAL, -1);
        } else {
            return -DEFAULT_INCREMENT;
        }
    }

    /**
     * Returns the scrollable unit increment right, or DEFAULT_INCREMENT if the given JComponent does not implement the Scrollable interface.
     *
     * @param component the component to query.
     * @return the scrollable unit increment right, or DEFAULT_INCREMENT if the given JComponent does not implement the Scrollable interface.
     */
    public static int getUnitIncrementRight(JComponent component) {
        if ( component instanceof Scrollable ) {
            return ( (Scrollable)component ).getScrollableUnitIncrement(component.getVisibleRect(), SwingConstants.HORIZONTAL, 1);
        } else {
            return DEFAULT_INCREMENT;
        }
    }

    /**
     * Returns the scrollable block increment up, or -DEFAULT_INCREMENT if the given JComponent does not implement the Scrollable interface.
     *
     * @param component the component to query.
     * @return the scrollable block increment up, or -DEFAULT_INCREMENT if the given JComponent does not implement the Scrollable interface.
     */
    public static int getBlockIncrementUp(JComponent component) {
        if ( component instanceof Scrollable ) {
            return -( (Scrollable)component ).getScrollableBlockIncrement(component.getVisibleRect(), SwingConstants.VERTICAL, -1);
        } else {
            return -DEFAULT_INCREMENT;
        }
    }

    /**
     * Returns the scrollable block increment down, or DEFAULT_INCREMENT if the given JComponent does not implement the Scrollable interface.
     *
     * @param component the component to query.
     * @return the scrollable block increment down, or DEFAULT_INCREMENT if the given JComponent does not implement the Scrollable interface.
     */
    public static int getBlockIncrementDown(JComponent component) {
        if ( component instanceof Scrollable ) {
            return ( (Scrollable)component ).getScrollableBlockIncrement(component.getVisibleRect(), SwingConstants.VERTICAL, 1);
        } else {
            return DEFAULT_INCREMENT;
        }
    }

    /**
     * Returns the scrollable block increment left, or -DEFAULT_INCREMENT if the given JComponent does not implement the Scrollable interface.
     *
     * @param component the component to query.
     * @return the scrollable block increment left, or -DEFAULT_INCREMENT if the given JComponent does not implement the Scrollable interface.
     */
    public static int getBlockIncrementLeft(JComponent component) {
        if ( component instanceof Scrollable ) {
            return -( (Scrollable)component ).getScrollableBlockIncrement(component.getVisibleRect(), SwingConstants.HORIZONTAL, -1);
        } else {
            return -DEFAULT_INCREMENT;
        }
    }

    /**
     * Returns the scrollable block increment right, or DEFAULT_INCREMENT if the given JComponent does not implement the Scrollable interface.
     *
     * @param component the component to query.
     * @return the scrollable block increment right, or DEFAULT_INCREMENT if the given JComponent does not implement the Scrollable interface.
     */
    public static int getBlockIncrementRight(JComponent component) {
        if ( component instanceof Scrollable ) {
            return ( (Scrollable)component ).getScrollableBlockIncrement(component.getVisibleRect(), SwingConstants.HORIZONTAL, 1);
        } else {
            return DEFAULT_INCREMENT;
        }
    }

    /**
     * Creates a KeyStroke with the given properties, using the platform's menu shortcut modifier, as well as SHIFT and ALT modifiers.
     *
     * @param keyCode   the key code for the KeyStroke.
     * @param primary   true if the platform's menu shortcut modifier should be used, otherwise false.
     * @param shiftDown true if the Shift modifier should be used, otherwise false.
     * @param altDown   true if the Option/Alt modifier should be used, otherwise false.
     * @return the created KeyStroke.
     */
    public static KeyStroke createKeyStroke(int keyCode, boolean primary, boolean shiftDown, boolean altDown) {
        int modifiers = 0;

        if ( primary ) {
            // The platform menu shortcut modifier comes from AwtUtils, for example Command on Mac
            // and Control elsewhere.
            modifiers |= AwtUtils.getMenuShortcutKeyMask2();
        }
        if ( shiftDown ) {
            modifiers |= InputEvent.SHIFT_MASK;
        }
        if ( altDown ) {
            modifiers |= InputEvent.ALT_MASK;
        }

        return KeyStroke.getKeyStroke(keyCode, modifiers);
    }

    /**
     * Creates a left or right arrow KeyStroke appropriate for the platform (the menu shortcut modifier in general vs. ALT on Mac), with an optional SHIFT modifier.
     *
     * @param forward    true for right, otherwise a left arrow key KeyStroke is created.
     * @param altDown    true if the Shift modifier should be used, otherwise false.
     * @return the created KeyStroke.
     */
    public static KeyStroke horizontalArrowKey(boolean forward, boolean altDown) {
        // The Mac branch is used only when not headless; a headless run always takes the general
        // key bindings.
        if ( ( GeneralUtils.isHeadless() == false ) && ( GeneralUtils.isMac() == true ) ) {
            if ( forward ) {
                return createKeyStroke(KeyEvent.VK_RIGHT, false, altDown, true);
            } else {
                return createKeyStroke(KeyEvent.VK_LEFT, false, altDown, true);
            }
        }

        if ( forward ) {
            return createKeyStroke(KeyEvent.VK_RIGHT, true, altDown, false);
        } else {
            return createKeyStroke(KeyEvent.VK_LEFT, true, altDown, false);
        }
    }

    /**
     * Creates a backspace or delete KeyStroke appropriate for the platform (the menu shortcut modifier in general vs. ALT on Mac).
     *
     * @param backspace true for BACKSPACE, otherwise a DELETE key KeyStroke is created.
     * @return the created KeyStroke.
     */
    public static KeyStroke deleteKey(boolean backspace) {
        if ( ( GeneralUtils.isHeadless() == false ) && ( GeneralUtils.isMac() == true ) ) {
            if ( backspace ) {
                return createKeyStroke(KeyEvent.VK_BACK_SPACE, false, false, true);
            } else {
                return createKeyStroke(KeyEvent.VK_DELETE, false, false, true);
            }
        }

        if ( backspace ) {
            return createKeyStroke(KeyEvent.VK_BACK_SPACE, true, false, false);
        } else {
            return createKeyStroke(KeyEvent.VK_DELETE, true, false, false);
        }
    }

    /**
     * Creates a home or end KeyStroke appropriate for the platform (e.g. HOME/END on Windows vs. CMD+LEFT ARROW/CMD+RIGHT ARROW on Mac).
     *
     * @param home      true for HOME, otherwise END.
     * @param shiftDown true if the Shift modifier should be used, otherwise false.
     * @return the created KeyStroke.
     */
    public static KeyStroke homeEndKey(boolean home, boolean shiftDown) {
        if ( ( GeneralUtils.isHeadless() == false ) && ( GeneralUtils.isMac() == true ) ) {
            if ( home ) {
                return createKeyStroke(KeyEvent.VK_LEFT, true, shiftDown, false);
            } else {
                return createKeyStroke(KeyEvent.VK_RIGHT, true, shiftDown, false);
            }
        }

        if ( home ) {
            return createKeyStroke(KeyEvent.VK_HOME, false, shiftDown, false);
        } else {
            return createKeyStroke(KeyEvent.VK_END, false, shiftDown, false);
        }
    }

    /**
     * Creates an up or down arrow KeyStroke appropriate for the platform (the menu shortcut modifier in general vs. ALT on Mac), with an optional SHIFT modifier.
     *
     * @param down      true for down, otherwise up.
     * @param shiftDown true if the Shift modifier should be used, otherwise false.
     * @return the created KeyStroke.
     */
    public static KeyStroke verticalArrowKey(boolean down, boolean shiftDown) {
        if ( ( GeneralUtils.isHeadless() == false ) && ( GeneralUtils.isMac() == true ) ) {
            if ( down ) {
                return createKeyStroke(KeyEvent.VK_DOWN, false, shiftDown, true);
            } else {
                return createKeyStroke(KeyEvent.VK_UP, false, shiftDown, true);
            }
        }

        if ( down ) {
            return createKeyStroke(KeyEvent.VK_DOWN, true, shiftDown, false);
        } else {
            return createKeyStroke(KeyEvent.VK_UP, true, shiftDown, false);
        }
    }

    /**
     * Creates a document-home or document-end KeyStroke appropriate for the platform (e.g. CTRL+HOME/CTRL+END on Windows vs. CMD+UP ARROW/CMD+DOWN ARROW on Mac).
     *
     * @param home      true for HOME, otherwise END.
     * @param shiftDown true if the Shift modifier should be used, otherwise false.
     * @return the created KeyStroke.
     */
    public static KeyStroke documentHomeEndKey(boolean home, boolean shiftDown) {
        if ( ( GeneralUtils.isHeadless() == false ) && ( GeneralUtils.isMac() == true ) ) {
            if ( home ) {
                return createKeyStroke(KeyEvent.VK_UP, true, shiftDown, false);
            } else {
                return createKeyStroke(KeyEvent.VK_DOWN, true, shiftDown, false);
            }
        }

        if ( home ) {
            return createKeyStroke(KeyEvent.VK_HOME, true, shiftDown, false);
        } else {
            return createKeyStroke(KeyEvent.VK_END, true, shiftDown, false);
        }
    }

    /**
     * Creates an up or down arrow KeyStroke with CTRL on Mac and CTRL+ALT on other platforms.
     *
     * @param up true for up, otherwise down.
     * @return the created KeyStroke.
     */
    public static KeyStroke verticalArrowAltKey(boolean up) {
        if ( ( GeneralUtils.isHeadless() == false ) && ( GeneralUtils.isMac() == true ) ) {
            if ( up ) {
                return KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.CTRL_MASK);
            } else {
                return KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.CTRL_MASK);
            }
        } else {
            if ( up ) {
                return KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.CTRL_MASK | InputEvent.ALT_MASK);
            } else {
                return KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.CTRL_MASK | InputEvent.ALT_MASK);
            }
        }
    }

    /**
     * Creates a cut KeyStroke using the platform's menu shortcut modifier.
     *
     * @return the created cut KeyStroke.
     */
    public static KeyStroke cutKeyStroke() {
        return createKeyStroke(KeyEvent.VK_X, true, false, false);
    }

    /**
     * Creates a copy KeyStroke using the platform's menu shortcut modifier.
     *
     * @return the created copy KeyStroke.
     */
    public static KeyStroke copyKeyStroke() {
        return createKeyStroke(KeyEvent.VK_C, true, false, false);
    }

    /**
     * Creates a paste KeyStroke using the platform's menu shortcut modifier.
     *
     * @return the created paste KeyStroke.
     */
    public static KeyStroke pasteKeyStroke() {
        return createKeyStroke(KeyEvent.VK_V, true, false, false);
    }

    /**
     * Creates an alternate paste KeyStroke appropriate for the platform (the menu shortcut modifier plus SHIFT on Mac, plus ALT elsewhere).
     *
     * @return the created paste KeyStroke.
     */
    public static KeyStroke pasteAlternateKeyStroke() {
        if ( ( GeneralUtils.isHeadless() == false ) && ( GeneralUtils.isMac() == true ) ) {
            return createKeyStroke(KeyEvent.VK_V, true, true, false);
        } else {
            return createKeyStroke(KeyEvent.VK_V, true, false, true);
        }
    }

    /**
     * Creates an alternate copy KeyStroke appropriate for the platform (the menu shortcut modifier plus ALT on Mac, plus SHIFT elsewhere).
     *
     * @return the created copy KeyStroke.
     */
    public static KeyStroke copyAlternateKeyStroke() {
        if ( ( GeneralUtils.isHeadless() == false ) && ( GeneralUtils.isMac() == true ) ) {
            return createKeyStroke(KeyEvent.VK_C, true, false, true);
        } else {
            return createKeyStroke(KeyEvent.VK_C, true, true, false);
        }
    }

    /**
     * Creates a secondary paste KeyStroke appropriate for the platform (the menu shortcut modifier plus ALT on Mac, plus SHIFT elsewhere).
     *
     * @return the created paste KeyStroke.
     */
    public static KeyStroke pasteSecondaryKeyStroke() {
        if ( ( GeneralUtils.isHeadless() == false ) && ( GeneralUtils.isMac() == true ) ) {
            return createKeyStroke(KeyEvent.VK_V, true, false, true);
        } else {
            return createKeyStroke(KeyEvent.VK_V, true, true, false);
        }
    }

    /**
     * Returns the color with the given name from the JTextField section of the UIManager.
     *
     * @param name the name of the color to return.
     * @return the color with the given name from the JTextField section of the UIManager.
     */
    public static Color textFieldColor(String name) {
        return UIManager.getDefaults().getColor("TextField." + name);
    }

    /**
     * Returns the color with the given name from the JTextArea section of the UIManager.
     *
     * @param name the name of the color to return.
     * @return the color with the given name from the JTextArea section of the UIManager.
     */
    public static Color textAreaColor(String name) {
        return UIManager.getDefaults().getColor("TextArea." + name);
    }

    /**
     * Returns the color with the given name from the JTextPane section of the UIManager.
     *
     * @param name the name of the color to return.
     * @return the color with the given name from the JTextPane section of the UIManager.
     */
    public static Color textPaneColor(String name) {
        return UIManager.getDefaults().getColor("TextPane." + name);
    }

    /**
     * Returns the color with the given name from the JEditorPane section of the UIManager.
     *
     * @param name the name of the color to return.
     * @return the color with the given name from the JEditorPane section of the UIManager.
     */
    public static Color editorPaneColor(String name) {
        return UIManager.getDefaults().getColor("EditorPane." + name);
    }

    /**
     * Sets the icon of given JLabel to the given image in a scaled version, using the current height of the component. If the component is a tree or list cell renderer, the icon is a square.
     *
     * @param label the label whose icon to set.
     * @param image the image to scale as the icon of the label.
     */
    public static void setScaledIcon(JLabel label, Image image) {
        // Computed before the null check; instanceof on null is false, so a null label is handled.
        boolean cellRenderer = ( label instanceof DefaultTreeCellRenderer ) || ( label instanceof DefaultListCellRenderer );
        if ( label != null ) {
            // Regular labels lose their old icon even when the new image turns out to be unusable;
            // cell renderers keep theirs.
            if ( cellRenderer == false ) {
                label.setIcon(null);
            }
            // An image whose size is not yet known reports -1 or 0 and is skipped.
            if ( ( image != null ) && ( image.getWidth(null) > 0 ) && ( image.getHeight(null) > 0 ) ) {
                ImageIcon icon = null;
                int height = label.getHeight();
                // Falls back to the preferred size and then to 1 for a label not laid out yet, so
                // scaling never gets a zero size.
                if ( height < 1 ) {
                    height = (int)label.getPreferredSize().getHeight();
                }
                if ( height < 1 ) {
                    height = 1;
                }
                if ( cellRenderer ) {
                    icon = new ImageIcon(image.getScaledInstance(height, height, Image.SCALE_DEFAULT));
                } else {
                    int width = label.getWidth();

                    if ( width < 1 ) {
                        width = (int)label.getPreferredSize().getWidth();
                    }
                    if ( width < 1 ) {
                        width = 1;
                    }

                    // The image is fitted by its limiting side. Example: a 200x100 image in a
                    // 50x50 label has aspect 2 > 1, so it is scaled to width 50 and height 25.
                    if ( image.getWidth(null) / (float)image.getHeight(null) > width / (float)height ) {
                        // -1 lets getScaledInstance keep the aspect ratio for the other side.
                        icon = new ImageIcon(image.getScaledInstance(width, -1, Image.SCALE_DEFAULT));
                    } else {
                        icon = new ImageIcon(image.getScaledInstance(-1, height, Image.SCALE_DEFAULT));
                    }
                }
                // A scaled image whose size is not yet known is not set as the icon.
                if ( ( icon.getIconWidth() > 0 ) && ( icon.getIconHeight() > 0 ) ) {
                    label.setIcon(icon);
                }
            }
        }
    }

}
