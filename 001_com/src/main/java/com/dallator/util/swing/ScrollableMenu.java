/*
 * Adds scrolling to a menu whose items would not fit on screen. Two arrow items bracket the real
 * items: component 0 is the up item, the last component is the down item, and every item added
 * goes between them. The first item added sets how many items are shown at once. When the menu
 * first gets a parent, it picks a keyboard handler that either scrolls or only selects. Shared
 * state is a window offset, which scroll methods change by hiding and showing components, and the
 * selected element, tracked through the shared MenuSelectionManager so it can be restored when the
 * popup reopens.
 */
package com.dallator.util.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.font.FontRenderContext;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MenuKeyEvent;
import javax.swing.event.MenuKeyListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * JMenu extended to allow scrolling if the number of elements exceed to
 * visible area.
 */
public class ScrollableMenu extends JMenu
{

  /**
   * Repeat interval in milliseconds of the hover timers; restored when the left button is
   * released.
   */
  private int scrollDelay;
  /**
   * Faster interval used while the left button is held on an arrow.
   */
  private int fastScrollDelay;
  private Timer upTimer;
  private Timer downTimer;
  /**
   * Number of real items shown at once; -1 until the first item is added.
   */
  private int visibleCount;
  /**
   * Index among real items (component index minus one) of the first visible item, so component 1 +
   * scrollOffset is the top visible one and component scrollOffset + visibleCount the bottom one.
   */
  private int scrollOffset;
  /**
   * Element to reselect when the popup opens: the first item or a checked checkbox item at first,
   * then whatever was selected when the popup last closed.
   */
  private MenuElement savedElement;
  /**
   * Last item of this popup selected in the menu selection manager, kept up to date by the change
   * listener below.
   */
  private MenuElement selectedElement;
  /**
   * Component index of the initially selected item, used to centre the first scroll position on
   * it.
   */
  private int selectedIndex;

  private JButton upButton;
  private JButton downButton;
  /**
   * Menu items hosting the arrow buttons; they stay hidden until the items outnumber visibleCount.
   */
  private JMenuItem upItem;
  private JMenuItem downItem;

  public ScrollableMenu(String title)
  {
    super(title);

    scrollDelay = 75;
    fastScrollDelay = 20;

    visibleCount = -1;
    scrollOffset = 0;
    savedElement = null;
    selectedElement = null;
    selectedIndex = 0;

    // Each wheel notch scrolls the window by one item.
    ScrollWheelListener swl = new ScrollWheelListener();
    getPopupMenu().addMouseWheelListener(swl);

    // Swing timers repeat, so once started by hovering they keep scrolling every delay until the
    // pointer leaves.
    upTimer = new Timer(scrollDelay, new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        scrollUp();
      }
    });

    downTimer = new Timer(scrollDelay, new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        scrollDown();
      }
    });

    // Must run before any add call, because add inserts before the down item and so needs both
    // arrow items present.
    setupScrollButtons();

    // Runs once, on the first event whose flags are exactly PARENT_CHANGED, then removes itself;
    // items added after that do not change which key handler was chosen.
    addHierarchyListener(new HierarchyListener()
    {
      public void hierarchyChanged(HierarchyEvent e)
      {
        if (e.getChangeFlags() == HierarchyEvent.PARENT_CHANGED)
        {
          // The arrows are visible only if more than visibleCount items were added by now, so this
          // picks the scrolling key handler.
          if (upItem.isVisible())
          {
            addMenuKeyListener(new MenuKeyListener()
            {
              public void menuKeyTyped(MenuKeyEvent e) {}
              public void menuKeyReleased(MenuKeyEvent e) {}
              public void menuKeyPressed(MenuKeyEvent e)
              {
                // Ignores keys unless the selected element sits in this menu's own popup, so
                // submenus and other menus are left alone.
                if (!((JComponent)MenuSelectionManager.defaultManager().getSelectedPath()[MenuSelectionManager.defaultManager().getSelectedPath().length - 1]).getParent().equals(getPopupMenu()))
                  return;

                if (e.getKeyCode() == KeyEvent.VK_UP)
                {
                  MenuElement[] elements = MenuSelectionManager.defaultManager().getSelectedPath();

                  // Selection on the top visible item: scroll up one, then reselect that same
                  // item, now second from the top because the offset dropped by one.
                  if (elements[elements.length - 1] == getItem(scrollOffset + 1))
                  {
                    scrollUp();
                    selectElement(getItem(scrollOffset + 2));
                  }
                }
                else if (e.getKeyCode() == KeyEvent.VK_DOWN)
                {
                  MenuElement[] elements = MenuSelectionManager.defaultManager().getSelectedPath();

                  // Same idea at the bottom: after scrollDown the old last visible item is at
                  // scrollOffset + visibleCount - 1.
                  if (elements[elements.length - 1] == getItem(scrollOffset + visibleCount))
                  {
                    scrollDown();
                    selectElement(getItem(scrollOffset + visibleCount - 1));
                  }
                }
                else if (e.getKeyCode() == KeyEvent.VK_HOME)
                {
                  scrollTo(0);
                  selectElement(getItem(1));
                }
                else if (e.getKeyCode() == KeyEvent.VK_END)
                {
                  // scrollTo clamps the oversized offset to the last full window; getItemCount() -
                  // 2 is the component index of the last real item.
                  scrollTo(getItemCount());
                  selectElement(getItem(getItemCount() - 2));
                }
                else if (e.getKeyCode() == KeyEvent.VK_PAGE_UP)
                {
                  // Pages move by visibleCount - 1, so one item of the previous window stays in
                  // view.
                  scrollTo(scrollOffset - visibleCount + 1);
                  selectElement(getItem(scrollOffset + 1));
                }
                else if (e.getKeyCode() == KeyEvent.VK_PAGE_DOWN)
                {
                  scrollTo(scrollOffset + visibleCount - 1);
                  selectElement(getItem(scrollOffset + visibleCount));
                }
                else if (Character.isLetterOrDigit(e.getKeyChar()))
                {
                  // Finds the component index of the current selection; stays 0 if it is not
                  // found, so the search starts at the first real item.
                  int selectedElementIndex = 0;

                  for (int x = 0; x < getItemCount(); x++)
                    if (getMenuComponent(x).equals(selectedElement))
                    {
                      selectedElementIndex = x;
                      break;
                    }

                  String chars = e.getKeyChar() + "";
                  chars = chars.toLowerCase();

                  // Searches forward from the item after the selection up to the last real item;
                  // getItem returns null for separators and other non-item components, which are
                  // skipped.
                  for (int x = selectedElementIndex + 1; x < getItemCount() - 1; x++)
                  {
                    if (getItem(x) != null && getItem(x).getText().toLowerCase().startsWith(chars))
                    {
                      // A match on the bottom visible item scrolls by one; a match outside the
                      // window gets scrollTo(x - 2), which puts component x second from the top.
                      if (x == scrollOffset + visibleCount)
                        scrollDown();
                      else if (x <= scrollOffset || x > scrollOffset + visibleCount)
                        scrollTo(x - 2);

                      selectElement(getItem(x));

                      return;
                    }
                  }

                  // Wraps around to search from the start up to the selection, so repeated presses
                  // of one letter cycle through matching items.
                  for (int x = 0; x < selectedElementIndex; x++)
                  {
                    if (getItem(x) != null && getItem(x).getText().toLowerCase().startsWith(chars))
                    {
                      if (x == scrollOffset + visibleCount)
                        scrollDown();
                      else if (x <= scrollOffset || x >= scrollOffset + visibleCount)
                        scrollTo(x - 2);

                      selectElement(getItem(x));

                      return;
                    }
                  }
                }
              }
            });

            // Hides everything outside the first window, centred on the initially selected item;
            // e.g. selectedIndex 40 with visibleCount 27 gives scrollTo(27).
            scrollTo(selectedIndex - (visibleCount / 2));
          }
          else
          {
            addMenuKeyListener(new MenuKeyListener()
            {
              public void menuKeyTyped(MenuKeyEvent e) {}
              public void menuKeyReleased(MenuKeyEvent e) {}
              public void menuKeyPressed(MenuKeyEvent e)
              {
                if (!((JComponent)MenuSelectionManager.defaultManager().getSelectedPath()[MenuSelectionManager.defaultManager().getSelectedPath().length - 1]).getParent().equals(getPopupMenu()))
                  return;

                // Non-scrolling handler: all items are visible, so Home/End and the page keys only
                // move the selection to the first or last real item.
                if (e.getKeyCode() == KeyEvent.VK_HOME || e.getKeyCode() == KeyEvent.VK_PAGE_UP)
                {
                  selectElement(getItem(1));
                }
                else if (e.getKeyCode() == KeyEvent.VK_END || e.getKeyCode() == KeyEvent.VK_PAGE_DOWN)
                {
                  selectElement(getItem(getItemCount() - 2));
                }
                else if (Character.isLetterOrDigit(e.getKeyChar()))
                {
                  int selectedElementIndex = 0;

                  for (int x = 0; x < getItemCount(); x++)
                    if (getMenuComponent(x).equals(selectedElement))
                    {
                      selectedElementIndex = x;
                      break;
                    }

                  String chars = e.getKeyChar() + "";
                  chars = chars.toLowerCase();

                  for (int x = selectedElementIndex + 1; x < getItemCount() - 1; x++)
                  {
                    if (getItem(x) != null && getItem(x).getText().toLowerCase().startsWith(chars))
                    {
                      selectElement(getItem(x));

                      return;
                    }
                  }

                  for (int x = 0; x < selectedElementIndex; x++)
                  {
                    if (getItem(x) != null && getItem(x).getText().toLowerCase().startsWith(chars))
                    {
                      selectElement(getItem(x));

                      return;
                    }
                  }
                }
              }
            });
          }

          // Here this refers to the anonymous HierarchyListener, not the menu.
          removeHierarchyListener(this);
        }
      }
    });

    getPopupMenu().addPopupMenuListener(new PopupMenuListener()
    {
      public void popupMenuWillBecomeVisible(PopupMenuEvent e)
      {
        // Deferred with invokeLater so the selection is set only after events already queued,
        // including the ones that show the popup, have run.
        SwingUtilities.invokeLater(new Runnable() { public void run() { selectElement(savedElement); } });
      }

      public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
      {
        // Remembers the selection so the next opening restores it.
        savedElement = selectedElement;
      }

      public void popupMenuCanceled(PopupMenuEvent e)
      {
      }
    });

    // Registered on the application-wide default manager, so it fires for every menu selection
    // change; the parent check below keeps it to this popup.
    MenuSelectionManager.defaultManager().addChangeListener(new ChangeListener()
    {
      public void stateChanged(ChangeEvent e)
      {
        MenuElement[] elements = MenuSelectionManager.defaultManager().getSelectedPath();

        if (elements.length >= 1 && (!(elements[elements.length - 1] instanceof JPopupMenu) && elements[elements.length - 1].getComponent().getParent().equals(getPopupMenu())))
        {
          if (elements[elements.length - 1].equals(upItem))
          {
            // Selecting an arrow item by keyboard or mouse moves the selection onto the nearest
            // visible real item instead.
            elements[elements.length - 1] = getItem(scrollOffset + 1);
            MenuSelectionManager.defaultManager().setSelectedPath(elements);
          }
          else if (elements[elements.length - 1].equals(downItem))
          {
            elements[elements.length - 1] = getItem(scrollOffset + visibleCount);
            MenuSelectionManager.defaultManager().setSelectedPath(elements);
          }

          // Records the item after any redirect, so selectedElement is never an arrow item.
          selectedElement = elements[elements.length - 1];
        }
      }
    });
  }


  /**
   * Inserts before the down item; itemCount is the component index the new item gets, e.g. 1 for
   * the first item.
   */
  public JMenuItem add(JMenuItem menuItem)
  {
    int itemCount = getItemCount() - 1;

    add(menuItem, itemCount);

    if (visibleCount < 1)
    {
      // Choose a visibleCount such that the visible items fill about half
      // of the screen height...
      visibleCount = (int)(Toolkit.getDefaultToolkit().getScreenSize().getHeight() / 2d / menuItem.getPreferredSize().getHeight());
      // Arrow items take the first item's size so they match the rows they scroll.
      Dimension itemSize = menuItem.getPreferredSize();
      upItem.setPreferredSize(itemSize);
      downItem.setPreferredSize(itemSize);

      int iconSize = 12;

      try {
        // Icon size follows the font's line height; if that throws, it uses two thirds of the item
        // height.
        iconSize = (int)menuItem.getFont().getLineMetrics("", new FontRenderContext(null, true, true)).getHeight();
      } catch (Throwable t) {
        iconSize = ((int)itemSize.getHeight()) * 2 / 3;
      }

      upButton.setIcon(new ImageIcon(createArrowIcon(iconSize, iconSize, true)));
      downButton.setIcon(new ImageIcon(createArrowIcon(iconSize, iconSize, false)));
    }

    // A checked checkbox item always becomes the initial selection; otherwise only the first item
    // added does.
    if (menuItem instanceof JCheckBoxMenuItem && ((JCheckBoxMenuItem)menuItem).isSelected())
    {
      selectedIndex = itemCount;
      savedElement = menuItem;
    }
    else if (savedElement == null)
    {
      selectedIndex = itemCount;
      savedElement = menuItem;
    }

    // True when the item just added is number visibleCount + 1, the first that does not fit; e.g.
    // visibleCount 27 shows the arrows on the 28th item.
    if (itemCount == visibleCount + 1)
    {
      upButton.setVisible(true);
      upItem.setVisible(true);
      downButton.setVisible(true);
      downItem.setVisible(true);
    }

    return menuItem;
  }

  public Component add(Component component)
  {
    // Non-item components such as separators also go before the down item; they count in the
    // window but cannot be selected.
    return add(component, getItemCount() - 1);
  }


  public void addSeparator()
  {
    add(new JPopupMenu.Separator());
  }


  /**
   * Sets the window so it starts at offset, then shows exactly the real items inside it and
   * enables each arrow only if there is more to reveal in its direction.
   */
  private void scrollTo(int offset)
  {
    if (offset < 0)
      offset = 0;

    // Upper clamp: with 40 real items (getItemCount() 42) and visibleCount 27, any offset above 13
    // becomes 13.
    if (offset + visibleCount > getItemCount() - 2)
      offset = getItemCount() - 2 - visibleCount;

    scrollOffset = offset;

    // Real item i is component i + 1, since component 0 is the up item.
    for (int i = 0; i < getItemCount() - 2; i++)
      getMenuComponent(i + 1).setVisible(i >= scrollOffset && i < (scrollOffset + visibleCount));

    upButton.setEnabled(scrollOffset > 0);
    downButton.setEnabled(scrollOffset + visibleCount < getItemCount() - 2);
  }

  /**
   * Rebuilds the selected path up to this menu's popup and appends selection; with null it leaves
   * the popup as the last element, clearing the item highlight.
   */
  private void selectElement(MenuElement selection)
  {
    MenuSelectionManager manager = MenuSelectionManager.defaultManager();
    MenuElement[] path = manager.getSelectedPath();

    int popupLevel = path.length - 1;
    JPopupMenu popup = getPopupMenu();

    // Scans back from the end for this popup; if absent, popupLevel ends at -1 and the new path
    // holds only the selection or nothing.
    while (popupLevel > -1 && (!(path[popupLevel] == popup)))
      popupLevel--;

    MenuElement[] newPath;

    // If the popup already ends the path and no new selection was passed,
    // there is nothing to change...
    if (selection == null && popupLevel + 1 == path.length)
      return;

    // Create the new path.
    newPath = new MenuElement[popupLevel + (selection != null ? 2 : 1)];

    System.arraycopy(path, 0, newPath, 0, popupLevel + 1);

    if (selection != null)
      newPath[newPath.length - 1] = selection;

    manager.setSelectedPath(newPath);
  }

  /**
   * Moves the window up by one item, hiding the old bottom item and showing the new top one, and
   * keeps both arrows' enabled state in step.
   */
  private void scrollUp()
  {
    // Clears the highlighted item first, since it may be the one about to be hidden.
    selectElement(null);

    if (scrollOffset == 0)
    {
      upButton.setEnabled(false);
      upItem.setEnabled(false);

      return;
    }

    scrollOffset--;

    // After the decrement, 1 + scrollOffset + visibleCount is the component just below the new
    // window, i.e. the old bottom item.
    getMenuComponent(1 + scrollOffset + visibleCount).setVisible(false);
    getMenuComponent(1 + scrollOffset).setVisible(true);

    if (!downButton.isEnabled())
    {
      downButton.setEnabled(true);
      downItem.setEnabled(true);
    }

    if (scrollOffset == 0)
    {
      upButton.setEnabled(false);
      upItem.setEnabled(false);
    }
  }

  /**
   * Mirror of scrollUp: hides the top visible item and shows the one below the window.
   */
  private void scrollDown()
  {
    selectElement(null);

    // Window already ends at the last real item, so there is nothing more to reveal.
    if (scrollOffset + visibleCount == getItemCount() - 2)
    {
      downButton.setEnabled(false);
      downItem.setEnabled(false);

      return;
    }
    else if (scrollOffset + visibleCount > getItemCount() - 2)
    {
      // Happens when there are fewer items than visibleCount; nothing is scrolled.
      return;
    }

    try
    {
      // Exceptions from the component lookups are printed and do not propagate into the timer or
      // key handlers.
      getMenuComponent(1 + scrollOffset).setVisible(false);
      getMenuComponent(1 + scrollOffset + visibleCount).setVisible(true);

      if (!upButton.isEnabled())
      {
        upButton.setEnabled(true);
        upItem.setEnabled(true);
      }

      scrollOffset++;

      if (scrollOffset + visibleCount == getItemCount() - 2)
      {
        downButton.setEnabled(false);
        downItem.setEnabled(false);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }


  /**
   * Builds both arrow items and wires their buttons: hovering scrolls continuously, the left
   * button speeds scrolling while held, the right button pages and the middle button jumps to the
   * end.
   */
  private void setupScrollButtons()
  {
    //up button
    createUpItem();

    class UpScrollListener extends MouseAdapter
    {
      public void mouseEntered(MouseEvent e)
      {
        upTimer.start();
      }

      public void mouseExited(MouseEvent e)
      {
        upTimer.stop();
      }

      /**
       * Right click moves up by visibleCount - 8 items; middle click goes to the top.
       */
      public void mousePressed(MouseEvent e)
      {
        if (e.getButton() == MouseEvent.BUTTON1)
          upTimer.setDelay(fastScrollDelay);
        else if (e.getButton() == MouseEvent.BUTTON3)
          scrollTo(scrollOffset - visibleCount + 8);
        else if (e.getButton() == MouseEvent.BUTTON2)
          scrollTo(0);
      }

      public void mouseReleased(MouseEvent e)
      {
        if (e.getButton() == MouseEvent.BUTTON1)
          upTimer.setDelay(scrollDelay);
      }
    }

    UpScrollListener up = new UpScrollListener();

    upButton.addMouseListener(up);

    // Uses JMenu.add directly; the overriding add would insert at getItemCount() - 1, which is -1
    // while the menu is still empty.
    super.add(upItem);

    //down button
    createDownItem();

    class DownScrollListener extends MouseAdapter
    {
      public void mouseEntered(MouseEvent e)
      {
        downTimer.start();
      }

      public void mouseExited(MouseEvent e)
      {
        downTimer.stop();
      }

      /**
       * Right click moves down by visibleCount - 7 items; middle click goes to the last window, as
       * scrollTo clamps.
       */
      public void mousePressed(MouseEvent e)
      {
        if (e.getButton() == MouseEvent.BUTTON1)
          downTimer.setDelay(fastScrollDelay);
        else if (e.getButton() == MouseEvent.BUTTON3)
          scrollTo(scrollOffset + visibleCount - 7);
        else if (e.getButton() == MouseEvent.BUTTON2)
          scrollTo(getItemCount());
      }

      public void mouseReleased(MouseEvent e)
      {
        if (e.getButton() == MouseEvent.BUTTON1)
          downTimer.setDelay(scrollDelay);
      }
    }

    DownScrollListener down = new DownScrollListener();

    downButton.addMouseListener(down);

    super.add(downItem);
  }

  /**
   * The button fills the menu item and draws only its arrow icon, with no border, background or
   * rollover.
   */
  private void createUpItem()
  {
    upButton = new JButton();

    // Don't paint the border.
    upButton.setBorderPainted(false);

    // Ensure it doesn't paint its background.
    upButton.setContentAreaFilled(false);
    upButton.setRolloverEnabled(false);

    // Setup menu item...
    upItem = new JMenuItem();
    upItem.setLayout(new BorderLayout());
    upItem.add(upButton, BorderLayout.CENTER);
    // Hidden until add sees more items than fit.
    upItem.setVisible(false);
  }

  private void createDownItem()
  {
    downButton = new JButton();

    // Don't paint the border.
    downButton.setBorderPainted(false);

    // Ensure it doesn't paint its background.
    downButton.setContentAreaFilled(false);
    downButton.setRolloverEnabled(false);

    // Setup menu item...
    downItem = new JMenuItem();
    downItem.setLayout(new BorderLayout());
    downItem.add(downButton, BorderLayout.CENTER);
    downItem.setVisible(false);
  }

  /**
   * Draws a filled triangle inset 2 pixels from the edges, pointing up or down, in the menu text
   * colour on a transparent image.
   */
  private BufferedImage createArrowIcon(int width, int height, boolean up)
  {
    if (width < 7)
      width = 7;

    if (height < 7)
      height = 7;

    // Odd sizes keep the apex on a whole pixel: width 12 becomes 13, so the base runs from x 2 to
    // 10 and the apex sits at x 6.
    if ((width % 2) == 0)
      width++;

    if ((height % 2) == 0)
      height++;

    BufferedImage icon = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = (Graphics2D)icon.getGraphics();

    // Fully transparent fill, so only the triangle shows.
    g.setColor(new Color(1f, 1f, 1f, 0f));
    g.fill(new Rectangle(0, 0, width, height));

    Color c = SystemColor.menuText;
    if (c == null)
      c = Color.black;

    g.setColor(c);

    g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
    g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
    g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

    Polygon arrowIcon = new Polygon();
    // For up arrows the base is at the bottom and the apex at the top; down arrows swap them.
    arrowIcon.addPoint(2, up ? height - 3 : 2);
    arrowIcon.addPoint(width - 3, up ? height - 3 : 2);
    arrowIcon.addPoint(width / 2, up ? 2 : height - 3);

    g.fill(arrowIcon);

    g.dispose();

    return icon;
  }





  private class ScrollWheelListener implements MouseWheelListener
  {
    public ScrollWheelListener() {}

    /**
     * Each wheel event scrolls by one item whatever its rotation amount; a rotation of zero
     * scrolls nothing.
     */
    public void mouseWheelMoved(MouseWheelEvent e)
    {
      if (e.getWheelRotation() < 0)
      {
        scrollUp();
      }
      else if (e.getWheelRotation() > 0)
      {
        scrollDown();
      }

      // Marks the wheel event consumed once this popup has handled it.
      e.consume();
    }
  }
}
