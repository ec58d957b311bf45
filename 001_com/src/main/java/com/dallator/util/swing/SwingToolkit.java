package com.dallator.util.swing;

import com.dallator.util.SystemToolkit;
import com.dallator.util.awt.AWTToolkit;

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
 * Static helpers for Swing scroll panes, key strokes, UI default colors and label icons; every
 * member is static and the class holds no per-instance state.
 */
public class SwingToolkit {

  /**
   * Scroll types tell the five-argument scroll method how to read an increment: PIXEL uses it as
   * given, UNIT and BLOCK multiply it by the component's own increment in that direction.
   */
  public static final int SCROLL_TYPE_PIXEL = 0;
  public static final int SCROLL_TYPE_UNIT = 1;
  public static final int SCROLL_TYPE_BLOCK = 2;

  /**
   * Pixel increment used in place of a Scrollable's unit or block increment when the component
   * does not implement Scrollable.
   */
  private final static int DEFAULT_SCROLL_INCREMENT = 16;

  /**
   * Each thread gets its own GrayFilter on first use, so callers on different threads never share
   * one instance.
   */
  private static ThreadLocal grayFilter = new ThreadLocal() {
    protected Object initialValue() {
      // The true argument asks for brightened gray output, and 50 is the gray percentage passed to
      // GrayFilter.
      return new GrayFilter(true, 50);
    }
  };

  /**
   * Returns the thread local default gray filter instance.
   * @return the gray filter
   */
  public static GrayFilter getGrayFilter() {
    // The cast always succeeds because initialValue only ever stores GrayFilter instances.
    return (GrayFilter)grayFilter.get();
  }

  /**
   * Returns the viewport of the specified component if existing.
   * @param component the component for which to find the viewport
   * @return the viewport for the component
   */
  public static JViewport getViewport(final JComponent component) {
    // A null component yields null rather than an exception, so callers can pass the result of a
    // lookup straight in.
    if (component != null) {
      Container parent = component.getParent();
      // This walks every ancestor rather than only the direct parent, so a component nested in
      // panels inside a viewport still finds it; the nearest viewport wins.
      while (parent != null) {
        if (parent instanceof JViewport) {
          return (JViewport)parent;
        }
        parent = parent.getParent();
      }
    }
    return null;
  }

  /**
   * Returns <CODE>true</CODE> if the specified component is placed inside a viewport.
   * @param component the component to inspect
   * @return <CODE>true</CODE> if the component is in a viewport
   */
  public static boolean isInsideViewport(final JComponent component) {
    return getViewport(component) != null;
  }

  /**
   * Returns the scroll pane of the specified component if existing.
   * @param component the component for which to find the scroll pane
   * @return the scroll pane for the component
   */
  public static JScrollPane getScrollPane(final JComponent component) {
    // Only a viewport whose direct parent is a JScrollPane counts, so a viewport used without a
    // scroll pane gives null here.
    JViewport viewport = getViewport(component);
    if (viewport != null) {
      final Container parent = viewport.getParent();
      if (parent instanceof JScrollPane) {
        return (JScrollPane)parent;
      }
    }
    return null;
  }

  /**
   * Returns <CODE>true</CODE> if the specified component is placed inside a scroll pane.
   * @param component the component to inspect
   * @return <CODE>true</CODE> if the component is in a scroll pane
   */
  public static boolean isInsideScrollPane(final JComponent component) {
    return getScrollPane(component) != null;
  }

  /**
   * Returns the first component up the component tree starting from the specified component which
   * is a validation root.
   * @param component the start of the search
   * @return the validation root for the component
   */
  public static JComponent getValidateRoot(final JComponent component) {
    if (component != null) {
      Container parent = component.getParent();
      while (parent != null) {
        // Ancestors that are plain AWT containers are skipped even if they would be roots, since
        // isValidateRoot is only asked of JComponents.
        if ((parent instanceof JComponent) && ((JComponent)parent).isValidateRoot()) {
          return (JComponent)parent;
        }
        parent = parent.getParent();
      }
    }
    // When no ancestor is a validation root, the component itself is returned, and null is
    // returned for null input; callers never get null for a non-null component.
    return component;
  }

  /**
   * Returns <CODE>true</CODE> if the scroll pane of the specified component can be scrolled
   * vertically, i.e. if there is a vertical scroll bar which is not able to cover the whole
   * scrolling range.
   * @param component the component to inspect
   * @return <CODE>true</CODE> if the scroll pane is able to scroll
   */
  public static boolean canBeScrolledVertically(final JComponent component) {
    JScrollPane scrollPane = getScrollPane(component);
    if (scrollPane != null) {
      JScrollBar scrollBar = scrollPane.getVerticalScrollBar();
      // The bar is scrollable when its visible extent is smaller than the whole range; for
      // example, visible 100 with range 0..300 gives true, and visible 300 gives false.
      return scrollBar != null && scrollBar.getVisibleAmount() < scrollBar.getMaximum() - scrollBar.getMinimum();
    }
    return false;
  }

  /**
   * Returns <CODE>true</CODE> if the scroll pane of the specified component can be scrolled
   * horizontally, i.e. if there is a horizontal scroll bar which is not able to cover the whole
   * scrolling range.
   * @param component the component to inspect
   * @return <CODE>true</CODE> if the scroll pane is able to scroll
   */
  public static boolean canBeScrolledHorizontally(final JComponent component) {
    JScrollPane scrollPane = getScrollPane(component);
    if (scrollPane != null) {
      JScrollBar scrollBar = scrollPane.getHorizontalScrollBar();
      return scrollBar != null && scrollBar.getVisibleAmount() < scrollBar.getMaximum() - scrollBar.getMinimum();
    }
    return false;
  }

  /**
   * Returns <CODE>true</CODE> if the scroll pane of the specified component can be scrolled up,
   * i.e. if there is a vertical scroll bar which is currently not at its beginning.
   * @param component the component to inspect
   * @return <CODE>true</CODE> if the scroll pane is able to scroll
   */
  public static boolean canBeScrolledUp(final JComponent component) {
    JScrollPane scrollPane = getScrollPane(component);
    if (scrollPane != null) {
      JScrollBar scrollBar = scrollPane.getVerticalScrollBar();
      // True as soon as the value leaves the minimum, even by one pixel.
      return scrollBar != null && scrollBar.getValue() > scrollBar.getMinimum();
    }
    return false;
  }

  /**
   * Returns <CODE>true</CODE> if the scroll pane of the specified component can be scrolled down,
   * i.e. if there is a vertical scroll bar which is currently not at its ending.
   * @param component the component to inspect
   * @return <CODE>true</CODE> if the scroll pane is able to scroll
   */
  public static boolean canBeScrolledDown(final JComponent component) {
    JScrollPane scrollPane = getScrollPane(component);
    if (scrollPane != null) {
      JScrollBar scrollBar = scrollPane.getVerticalScrollBar();
      // The last reachable value is maximum minus visible amount; for example, max 300 and visible
      // 100 means value 200 is the end, so only values below 200 give true.
      return scrollBar != null && scrollBar.getValue() < scrollBar.getMaximum() - scrollBar.getVisibleAmount();
    }
    return false;
  }

  /**
   * Returns <CODE>true</CODE> if the scroll pane of the specified component can be scrolled
   * left, i.e. if there is a horizontal scroll bar which is currently not at its beginning.
   * @param component the component to inspect
   * @return <CODE>true</CODE> if the scroll pane is able to scroll
   */
  public static boolean canBeScrolledLeft(final JComponent component) {
    JScrollPane scrollPane = getScrollPane(component);
    if (scrollPane != null) {
      JScrollBar scrollBar = scrollPane.getHorizontalScrollBar();
      return scrollBar != null && scrollBar.getValue() > scrollBar.getMinimum();
    }
    return false;
  }

  /**
   * Returns <CODE>true</CODE> if the scroll pane of the specified component can be scrolled
   * right, i.e. if there is a horizontal scroll bar which is currently not at its ending.
   * @param component the component to inspect
   * @return <CODE>true</CODE> if the scroll pane is able to scroll
   */
  public static boolean canBeScrolledRight(final JComponent component) {
    JScrollPane scrollPane = getScrollPane(component);
    if (scrollPane != null) {
      JScrollBar scrollBar = scrollPane.getHorizontalScrollBar();
      // Same end test as canBeScrolledDown, applied to the horizontal bar.
      return scrollBar != null && scrollBar.getValue() < scrollBar.getMaximum() - scrollBar.getVisibleAmount();
    }
    return false;
  }

  /**
   * Scrolls the viewport of the specified component the specified increment in x and y direction.
   * Does nothing if no viewport is existing or the viewport does have no component inside.
   * @param component the component to scroll
   * @param x the horizontal increment
   * @param y the vertical increment
   */
  public static void scroll(final JComponent component, final int x, final int y) {
    // A zero offset on both axes returns early, so no visible rectangle is computed and
    // scrollRectToVisible is not called.
    if (component != null && (x != 0 || y != 0)) {
      JViewport viewport = getViewport(component);
      if (viewport != null) {
        // The scroll is applied to the viewport's view and not to the component passed in, which
        // may be a nested child of that view.
        Component target = viewport.getView();
        // A view that is not a JComponent has no getVisibleRect or scrollRectToVisible here, so
        // the call is silently ignored.
        if (target instanceof JComponent) {
          JComponent view = (JComponent)target;
          // Shifting the currently visible rectangle and asking for it to be shown moves the view
          // by the offset; the result is limited by the view's own bounds.
          Rectangle visibleRect = view.getVisibleRect();
          visibleRect.translate(x, y);
          view.scrollRectToVisible(visibleRect);
        }
      }
    }
  }

  /**
   * Scrolls the viewport of the specified component the specified increment in x and y direction.
   * Interprets the increments as pixels, unit or block increments depending on their type.<BR>
   * Does nothing if no viewport is existing or the viewport does have no component inside.
   * @param component the component to scroll
   * @param x the horizontal increment
   * @param y the vertical increment
   * @param xType the type definition for the horizontal increment
   * @param yType the type definition for the vertical increment
   */
  public static void scroll(final JComponent component, final int x, final int y, final int xType, final int yType) {
    // Any type other than UNIT or BLOCK, including SCROLL_TYPE_PIXEL, falls through both switches
    // and leaves the increment as raw pixels.
    if (component != null && (x != 0 || y != 0)) {
      int horizontalIncrement = x;
      // The sign of the count picks which directional increment is queried, because a Scrollable
      // may report different sizes for each direction.
      if (x > 0) {
        switch (xType) {
          case SCROLL_TYPE_UNIT:
            horizontalIncrement *= getUnitIncrementRight(component);
            break;
          case SCROLL_TYPE_BLOCK:
            horizontalIncrement *= getBlockIncrementRight(component);
            break;
        }
      } else if (x < 0) {
        switch (xType) {
          case SCROLL_TYPE_UNIT:
            // getUnitIncrementLeft returns a negative value, so negating it gives a positive size
            // that keeps x's sign; for example, x = -2 with the default 16 gives -2 * 16 = -32
            // pixels.
            horizontalIncrement *= -getUnitIncrementLeft(component);
            break;
          case SCROLL_TYPE_BLOCK:
            horizontalIncrement *= -getBlockIncrementLeft(component);
            break;
        }
      }
      int verticalIncrement = y;
      if (y > 0) {
        switch (yType) {
          case SCROLL_TYPE_UNIT:
            verticalIncrement *= getUnitIncrementDown(component);
            break;
          case SCROLL_TYPE_BLOCK:
            verticalIncrement *= getBlockIncrementDown(component);
            break;
        }
      } else if (y < 0) {
        switch (yType) {
          case SCROLL_TYPE_UNIT:
            // Same sign handling as for left: the up getters return negatives, and the negation
            // keeps y negative.
            verticalIncrement *= -getUnitIncrementUp(component);
            break;
          case SCROLL_TYPE_BLOCK:
            verticalIncrement *= -getBlockIncrementUp(component);
            break;
        }
      }
      // This delegates to the pixel overload, which does the viewport lookup and the zero check
      // again on the converted values.
      scroll(component, horizontalIncrement, verticalIncrement);
    }
  }

  /**
   * Returns the unit increment for scrolling up of the specified component.
   * @param component the component to scroll up
   * @return the unit increment to scroll the component
   */
  public static int getUnitIncrementUp(final JComponent component) {
    // The Up and Left getters return negative values (the default is -16), and the Down and Right
    // getters return positive ones; scroll(..., xType, yType) depends on these signs.
    return (component instanceof Scrollable) ? -((Scrollable)component).getScrollableUnitIncrement(component.getVisibleRect(), SwingConstants.VERTICAL, -1) : -DEFAULT_SCROLL_INCREMENT;
  }

  /**
   * Returns the unit increment for scrolling down of the specified component.
   * @param component the component to scroll down
   * @return the unit increment to scroll the component
   */
  public static int getUnitIncrementDown(final JComponent component) {
    return (component instanceof Scrollable) ? ((Scrollable)component).getScrollableUnitIncrement(component.getVisibleRect(), SwingConstants.VERTICAL, 1) : DEFAULT_SCROLL_INCREMENT;
  }

  /**
   * Returns the unit increment for scrolling left of the specified component.
   * @param component the component to scroll left
   * @return the unit increment to scroll the component
   */
  public static int getUnitIncrementLeft(final JComponent component) {
    return (component instanceof Scrollable) ? -((Scrollable)component).getScrollableUnitIncrement(component.getVisibleRect(), SwingConstants.HORIZONTAL, -1) : -DEFAULT_SCROLL_INCREMENT;
  }

  /**
   * Returns the unit increment for scrolling right of the specified component.
   * @param component the component to scroll right
   * @return the unit increment to scroll the component
   */
  public static int getUnitIncrementRight(final JComponent component) {
    return (component instanceof Scrollable) ? ((Scrollable)component).getScrollableUnitIncrement(component.getVisibleRect(), SwingConstants.HORIZONTAL, 1) : DEFAULT_SCROLL_INCREMENT;
  }

  /**
   * Returns the block increment for scrolling up of the specified component.
   * @param component the component to scroll up
   * @return the block increment to scroll the component
   */
  public static int getBlockIncrementUp(final JComponent component) {
    // The block getters follow the same sign rules as the unit getters and fall back to the same
    // 16-pixel default, so without Scrollable a block step equals a unit step.
    return (component instanceof Scrollable) ? -((Scrollable)component).getScrollableBlockIncrement(component.getVisibleRect(), SwingConstants.VERTICAL, -1) : -DEFAULT_SCROLL_INCREMENT;
  }

  /**
   * Returns the block increment for scrolling down of the specified component.
   * @param component the component to scroll down
   * @return the block increment to scroll the component
   */
  public static int getBlockIncrementDown(final JComponent component) {
    return (component instanceof Scrollable) ? ((Scrollable)component).getScrollableBlockIncrement(component.getVisibleRect(), SwingConstants.VERTICAL, 1) : DEFAULT_SCROLL_INCREMENT;
  }

  /**
   * Returns the block increment for scrolling left of the specified component.
   * @param component the component to scroll left
   * @return the block increment to scroll the component
   */
  public static int getBlockIncrementLeft(final JComponent component) {
    return (component instanceof Scrollable) ? -((Scrollable)component).getScrollableBlockIncrement(component.getVisibleRect(), SwingConstants.HORIZONTAL, -1) : -DEFAULT_SCROLL_INCREMENT;
  }

  /**
   * Returns the block increment for scrolling right of the specified component.
   * @param component the component to scroll right
   * @return the block increment to scroll the component
   */
  public static int getBlockIncrementRight(final JComponent component) {
    return (component instanceof Scrollable) ? ((Scrollable)component).getScrollableBlockIncrement(component.getVisibleRect(), SwingConstants.HORIZONTAL, 1) : DEFAULT_SCROLL_INCREMENT;
  }

  /**
   * Returns the key stroke for the specified key code and modifier informations.
   * @param keyCode the code of the pressed key
   * @param control <CODE>true</CODE> if the control modifier should be applied
   * @param shift <CODE>true</CODE> if the shift modifier should be applied
   * @param alt <CODE>true</CODE> if the alt modifier should be applied
   * @return the key stroke for the specified parameters
   */
  public static KeyStroke getKeyStroke(final int keyCode, final boolean control, final boolean shift, final boolean alt) {
    int modifiers = 0;
    if (control) {
      // The primary shortcut mask comes from AWTToolkit rather than CTRL_MASK, so the "control"
      // flag maps to the platform's primary modifier.
      modifiers |= AWTToolkit.getPrimaryKeyMask();
    }
    if (shift) {
      modifiers |= InputEvent.SHIFT_MASK;
    }
    if (alt) {
      modifiers |= InputEvent.ALT_MASK;
    }
    // The masks used here are the older InputEvent modifier constants, and KeyStroke.getKeyStroke
    // accepts them for the key-pressed stroke it returns.
    return KeyStroke.getKeyStroke(keyCode, modifiers);
  }

  /**
   * Returns the key stroke for a word oriented cursor movement. If <CODE>shift</CODE> is set to
   * <CODE>true</CODE> the selection is enlarged while the cursor move.
   * @param forward <CODE>true</CODE> if the cursor should move forward
   * @param shift <CODE>true</CODE> if the cursor should enlarge the selection
   * @return the key stroke to move the cursor
   */
  public static KeyStroke getWordKeyStroke(final boolean forward, final boolean shift) {
    // The headless check comes first so that key strokes can still be built without a display; in
    // that case the non-Mac bindings are used.
    if (!SystemToolkit.isHeadless() && SystemToolkit.isMac()) {
      // On Mac, word movement uses Alt with the arrow keys; elsewhere it uses the primary
      // modifier.
      return forward ? getKeyStroke(KeyEvent.VK_RIGHT, false, shift, true) : getKeyStroke(KeyEvent.VK_LEFT, false, shift, true);
    }
    return forward ? getKeyStroke(KeyEvent.VK_RIGHT, true, shift, false) : getKeyStroke(KeyEvent.VK_LEFT, true, shift, false);
  }

  /**
   * Returns the key stroke for a word oriented cursor deletion.
   * @param left <CODE>true</CODE> if the cursor should move to the left
   * @return the key stroke to move the cursor to delete
   */
  public static KeyStroke getWordDeletionKeyStroke(final boolean left) {
    if (!SystemToolkit.isHeadless() && SystemToolkit.isMac()) {
      return left ? getKeyStroke(KeyEvent.VK_BACK_SPACE, false, false, true) : getKeyStroke(KeyEvent.VK_DELETE, false, false, true);
    }
    return left ? getKeyStroke(KeyEvent.VK_BACK_SPACE, true, false, false) : getKeyStroke(KeyEvent.VK_DELETE, true, false, false);
  }

  /**
   * Returns the key stroke for a line oriented cursor movement. If <CODE>shift</CODE> is set to
   * <CODE>true</CODE> the selection is enlarged while the cursor move.
   * @param begin <CODE>true</CODE> if the cursor should move to the beginning
   * @param shift <CODE>true</CODE> if the cursor should enlarge the selection
   * @return the key stroke to move the cursor
   */
  public static KeyStroke getLineKeyStroke(final boolean begin, final boolean shift) {
    if (!SystemToolkit.isHeadless() && SystemToolkit.isMac()) {
      // On Mac, line start and end use the primary modifier with Left and Right; elsewhere they
      // use Home and End without a modifier.
      return begin ? getKeyStroke(KeyEvent.VK_LEFT, true, shift, false) : getKeyStroke(KeyEvent.VK_RIGHT, true, shift, false);
    }
    return begin ? getKeyStroke(KeyEvent.VK_HOME, false, shift, false) : getKeyStroke(KeyEvent.VK_END, false, shift, false);
  }

  /**
   * Returns the key stroke for a block oriented cursor movement. If <CODE>shift</CODE> is set to
   * <CODE>true</CODE> the selection is enlarged while the cursor move.
   * @param forward <CODE>true</CODE> if the cursor should move downwards
   * @param shift <CODE>true</CODE> if the cursor should enlarge the selection
   * @return the key stroke to move the cursor
   */
  public static KeyStroke getBlockKeyStroke(final boolean forward, final boolean shift) {
    if (!SystemToolkit.isHeadless() && SystemToolkit.isMac()) {
      return forward ? getKeyStroke(KeyEvent.VK_DOWN, false, shift, true) : getKeyStroke(KeyEvent.VK_UP, false, shift, true);
    }
    return forward ? getKeyStroke(KeyEvent.VK_DOWN, true, shift, false) : getKeyStroke(KeyEvent.VK_UP, true, shift, false);
  }

  /**
   * Returns the key stroke for a document oriented cursor movement. If <CODE>shift</CODE> is set
   * to <CODE>true</CODE> the selection is enlarged while the cursor move.
   * @param begin <CODE>true</CODE> if the cursor should move to the beginning
   * @param shift <CODE>true</CODE> if the cursor should enlarge the selection
   * @return the key stroke to move the cursor
   */
  public static KeyStroke getDocumentKeyStroke(final boolean begin, final boolean shift) {
    if (!SystemToolkit.isHeadless() && SystemToolkit.isMac()) {
      // On Mac, document start and end use the primary modifier with Up and Down; elsewhere they
      // use the primary modifier with Home and End.
      return begin ? getKeyStroke(KeyEvent.VK_UP, true, shift, false) : getKeyStroke(KeyEvent.VK_DOWN, true, shift, false);
    }
    return begin ? getKeyStroke(KeyEvent.VK_HOME, true, shift, false) : getKeyStroke(KeyEvent.VK_END, true, shift, false);
  }

  /**
   * Returns the key stroke for a scrolling oriented cursor movement.
   * @param begin <CODE>true</CODE> if the cursor should move to the beginning
   * @return the key stroke to scroll the component
   */
  public static KeyStroke getScrollKeyStroke(final boolean begin) {
    if (!SystemToolkit.isHeadless() && SystemToolkit.isMac()) {
      // This method uses CTRL_MASK directly instead of the primary key mask, so it binds Control
      // even on Mac, and Control plus Alt on other platforms.
      return begin ? KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.CTRL_MASK) : KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.CTRL_MASK);
    }
    return begin ? KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.CTRL_MASK | InputEvent.ALT_MASK) : KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.CTRL_MASK | InputEvent.ALT_MASK);
  }

  /**
   * Returns the default color of the specified type for the text field component.
   * See class {@link javax.swing.JTextField}.
   * @param type the "type" of color
   * @return the default color
   */
  public static Color getDefaultTextFieldColor(final String type) {
    // The lookup key is built as "TextField." plus type, for example "foreground" gives
    // "TextField.foreground"; the result is null when the look and feel defines no such color.
    return UIManager.getDefaults().getColor("TextField." + type);
  }

  /**
   * Returns the default color of the specified type for the text area component.
   * See class {@link javax.swing.JTextArea}.
   * @param type the "type" of color
   * @return the default color
   */
  public static Color getDefaultTextAreaColor(final String type) {
    return UIManager.getDefaults().getColor("TextArea." + type);
  }

  /**
   * Returns the default color of the specified type for the text pane component.
   * See class {@link javax.swing.JTextPane}.
   * @param type the "type" of color
   * @return the default color
   */
  public static Color getDefaultTextPaneColor(final String type) {
    return UIManager.getDefaults().getColor("TextPane." + type);
  }

  /**
   * Returns the default color of the specified type for the editor pane component.
   * See class {@link javax.swing.JEditorPane}.
   * @param type the "type" of color
   * @return the default color
   */
  public static Color getDefaultEditorPaneColor(final String type) {
    return UIManager.getDefaults().getColor("EditorPane." + type);
  }

  /**
   * Applies the specified image to the correct icon typed in the specified label. If rendering is
   * done for a {@link javax.swing.JTree} or {@link javax.swing.JList} renderer the icon is scaled
   * to a square dimension. Otherwise the image is scaled to fit into the area of the label while
   * keeping its aspect ratio.
   * @param label the label to receive the icon
   * @param image the image of the icon
   */
  public static void applyIcon(final JLabel label, final Image image) {
    // Tree and list renderers get a square icon sized to the row height, and they keep their
    // previous icon when the image is unusable.
    final boolean squareIcon = label instanceof DefaultTreeCellRenderer || label instanceof DefaultListCellRenderer;
    if (label != null) {
      if (!squareIcon) {
        // Other labels lose their current icon first, so an image that cannot be scaled leaves the
        // label with no icon.
        label.setIcon(null);
      }
      // A width or height of 0 or less also covers images still loading, which report -1; in those
      // cases no icon is set.
      if (image != null && image.getWidth(null) > 0 && image.getHeight(null) > 0) {
        ImageIcon icon = null;
        int height = label.getHeight();
        // When the label has not been laid out yet, the preferred size is used, and 1 is used as
        // the last fallback so scaling never gets a zero or negative size.
        if (height < 1) {
          height = (int)label.getPreferredSize().getHeight();
        }
        if (height < 1) {
          height = 1;
        }
        if (squareIcon) {
          icon = new ImageIcon(image.getScaledInstance(height, height, Image.SCALE_DEFAULT));
        } else {
          int width = label.getWidth();
          if (width < 1) {
            width = (int)label.getPreferredSize().getWidth();
          }
          if (width < 1) {
            width = 1;
          }
          // When the image is relatively wider than the label, it is scaled to the label width,
          // otherwise to the label height; -1 keeps the aspect ratio. For example, a 200x100 image
          // in a 50x50 label becomes 50x25.
          if ((float)image.getWidth(null) / image.getHeight(null) > (float)width / height) {
            icon = new ImageIcon(image.getScaledInstance(width, -1, Image.SCALE_DEFAULT));
          } else {
            icon = new ImageIcon(image.getScaledInstance(-1, height, Image.SCALE_DEFAULT));
          }
        }
        // The icon is only applied if the scaled image reports a positive size.
        if (icon.getIconWidth() > 0 && icon.getIconHeight() > 0) {
          label.setIcon(icon);
        }
      }
    }
  }

}
