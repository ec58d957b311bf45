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

public class ScrollingMenu extends JMenu {

	// === Fields ==========================================================================================

	private int scrollDelay     = 75; // the time in milliseconds between two steps when scrolling normally
	private int fastScrollDelay = 20; // the time in milliseconds between two steps when scrolling fast
	private Timer upTimer;
	private Timer downTimer;
	private int visibleCount  = -1; // the number of visible elements (without up- and down-buttons)
	private int scrollOffset  = 0;  // the number of the first element actually shown
	private MenuElement savedElement   = null; // the element that is selected when the menu pops up
	private MenuElement selectedElement = null;
	private int defaultIndex    = 0; // the index of the element that will be shown centered, if possible

	private JButton     downButton;
	private JMenuItem   downItem;
	private JButton     upButton;
	private JMenuItem   upItem;

	// === Constructors ====================================================================================

	/** Creates an instance of ScrollingMenu */
	public ScrollingMenu(String text) {
		super(text);

		// add a MouseWheelListener to the menu
		MouseWheelHandler mwl = new MouseWheelHandler();
		getPopupMenu().addMouseWheelListener(mwl);

		// two timers for scrolling the menu up and down
		upTimer = new Timer(scrollDelay, new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				scrollUp();
			}
		}
		);
		downTimer = new Timer(scrollDelay, new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				scrollDown();
			}
		}
		);

		// create the up and down buttons and add listeners to them
		setupScrollButtons();

		// add a HierarchyListener; this is needed to
		//  (a) install the keyboard navigation matching whether the menu scrolls or not
		//  (b) scroll the menu so the default item is shown centered (if possible)
		addHierarchyListener(new HierarchyListener() {

			public void hierarchyChanged(HierarchyEvent he) {
				// Runs once, when the menu first gets a parent, because the listener removes
				// itself below; upItem is only visible at that point if enough items were already
				// added.
				if (he.getChangeFlags() == HierarchyEvent.PARENT_CHANGED) {

					if (upItem.isVisible()) {
						addMenuKeyListener(new MenuKeyListener() {
							public void menuKeyPressed(MenuKeyEvent mke) {
								// if the item in action is in a submenu, not in the main menu (this one), return immediately
								if (!((JComponent)MenuSelectionManager.defaultManager().getSelectedPath()[MenuSelectionManager.defaultManager().getSelectedPath().length-1]).getParent().equals(getPopupMenu())) {
									return;
								}
								if (mke.getKeyCode() == KeyEvent.VK_UP) {
									MenuElement[] mea = MenuSelectionManager.defaultManager().getSelectedPath();
									// Reaching the first visible row (menu index scrollOffset+1)
									// with the arrow scrolls by one, then selects the row below
									// the new top so the key's default move lands on the new top
									// row.
									if (mea[mea.length-1]==getItem(scrollOffset+1)) {
										scrollUp();
										selectElement(getItem(scrollOffset+2));

									}
								} else if (mke.getKeyCode() == KeyEvent.VK_DOWN) {
									MenuElement[] mea = MenuSelectionManager.defaultManager().getSelectedPath();
									// The last visible row is menu index
									// scrollOffset+visibleCount; the selection is set one row
									// above the new bottom for the same reason as with the up key.
									if (mea[mea.length-1]==getItem(scrollOffset+visibleCount)) {
										scrollDown();
										selectElement(getItem(scrollOffset+visibleCount-1));
									}
								} else if (mke.getKeyCode() == KeyEvent.VK_HOME) {
									scrollTo(0);
									selectElement(getItem(1));
								} else if (mke.getKeyCode() == KeyEvent.VK_END) {
									// Passing getItemCount() relies on scrollTo clamping the
									// offset to the last full page.
									scrollTo(getItemCount());
									selectElement(getItem(getItemCount()-2));
								} else if (mke.getKeyCode() == KeyEvent.VK_PAGE_UP) {
									scrollTo(scrollOffset-visibleCount+1);
									selectElement(getItem(scrollOffset+1));
								} else if (mke.getKeyCode() == KeyEvent.VK_PAGE_DOWN) {
									scrollTo(scrollOffset+visibleCount-1);
									selectElement(getItem(scrollOffset+visibleCount));
								} else {
									// try to find the first menuitem with a name that starts with the typed character
									if (!Character.isLetterOrDigit(mke.getKeyChar())) {
										return;
									}

									// get the index of the currently selected item
									int index   = 0;
									for (int i=0; i<getItemCount(); ++i) {
										if (getItem(i).equals(selectedElement)) {
											index   = i;
											break;
										}
									}
									String prefix  = mke.getKeyChar()+"";
									prefix  = prefix.toLowerCase();

									// search all items starting with the index after the selectedItem
									for (int i = index+1; i<getItemCount()-1; ++i) {
										if (getItem(i).getText().toLowerCase().startsWith(prefix)) {

											// A match one row below the page scrolls a single
											// step; any other match off the page is scrolled to
											// two rows above it, clamped by scrollTo.
											if (i==scrollOffset+visibleCount) {
												scrollDown();
											} else if (i<=scrollOffset||i>scrollOffset+visibleCount) {
												scrollTo(i-2);
											}
											selectElement(getItem(i));
											return;
										}
									}
									// if nothing has been found yet, search from the start up to the selected item
									for (int i=0; i<index; ++i) {
										if (getItem(i).getText().toLowerCase().startsWith(prefix)) {
											if (i==scrollOffset+visibleCount) {
												scrollDown();
											} else if (i<=scrollOffset||i>=scrollOffset+visibleCount) {
												scrollTo(i-2);
											}
											selectElement(getItem(i));
											return;
										}
									}
								}
							}
							public void menuKeyReleased(MenuKeyEvent mke) {}
							public void menuKeyTyped(MenuKeyEvent mke) {}
						}
						);

						// Centers the default item, e.g. defaultIndex 40 with visibleCount 10
						// starts the page at offset 35.
						scrollTo(defaultIndex-visibleCount/2);

					} else {
						addMenuKeyListener(new MenuKeyListener() {
							public void menuKeyPressed(MenuKeyEvent mke) {
								// if the item in action is in a submenu, not in the main menu (this one), return immediately
								if (!((JComponent)MenuSelectionManager.defaultManager().getSelectedPath()[MenuSelectionManager.defaultManager().getSelectedPath().length-1]).getParent().equals(getPopupMenu())) {
									return;
								}

								if (mke.getKeyCode() == KeyEvent.VK_HOME||mke.getKeyCode()==KeyEvent.VK_PAGE_UP) {
									selectElement(getItem(1));
								} else if (mke.getKeyCode() == KeyEvent.VK_END||mke.getKeyCode()==KeyEvent.VK_PAGE_DOWN) {
									selectElement(getItem(getItemCount()-2));
								} else {
									// try to find the first menuitem with a name that starts with the typed character
									if (!Character.isLetterOrDigit(mke.getKeyChar())) {
										return;
									}

									// get the index of the currently selected item
									int index   = 0;
									for (int i=0; i<getItemCount(); ++i) {
										if (getItem(i).equals(selectedElement)) {
											index   = i;
											break;
										}
									}
									String prefix  = mke.getKeyChar()+"";
									prefix  = prefix.toLowerCase();

									// search all items starting with the index after the selectedItem
									for (int i = index+1; i<getItemCount()-1; ++i) {
										if (getItem(i).getText().toLowerCase().startsWith(prefix)) {
											selectElement(getItem(i));
											return;
										}
									}
									// if nothing has been found yet, search from the start up to the selected item
									for (int i=0; i<index; ++i) {
										if (getItem(i).getText().toLowerCase().startsWith(prefix)) {
											selectElement(getItem(i));
											return;
										}
									}
								}
							}
							public void menuKeyReleased(MenuKeyEvent mke) {}
							public void menuKeyTyped(MenuKeyEvent mke) {}
						}
						);
					}
					removeHierarchyListener(this);
				}
			}
		}
		);

		// listen for new menu popups to remember the selected Element in the menu
		// (usually the last element at the time it popped down)
		getPopupMenu().addPopupMenuListener(new PopupMenuListener() {
			public void popupMenuCanceled(PopupMenuEvent pme) {}
			public void popupMenuWillBecomeInvisible(PopupMenuEvent pme) {
				savedElement    = selectedElement;
			}
			public void popupMenuWillBecomeVisible(PopupMenuEvent pme) {
				// Deferred so the selection is applied after the popup has set up its own initial
				// selection path.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						selectElement(savedElement);
					}
				}
				);
			}
		}
		);

		// track the selected element; selecting a scroll item selects the adjacent menu item instead

		MenuSelectionManager.defaultManager().addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent ce) {
				MenuElement[] mea   = MenuSelectionManager.defaultManager().getSelectedPath();
				// A path ending in a popup means only a menu is open with no item selected; paths
				// from other menus are ignored.
				if (mea.length<1||mea[mea.length-1] instanceof JPopupMenu) {
					return;
				} else if (!mea[mea.length-1].getComponent().getParent().equals(getPopupMenu())) {
					return;
				}

				// Selecting a scroll item is redirected to the nearest visible content item, so
				// selectedElement never holds upItem or downItem.
				if (mea[mea.length-1].equals(upItem)) {
					mea[mea.length-1]   = getItem(scrollOffset+1);
					MenuSelectionManager.defaultManager().setSelectedPath(mea);
				} else if (mea[mea.length-1].equals(downItem)) {
					mea[mea.length-1]   = getItem(scrollOffset+visibleCount);
					MenuSelectionManager.defaultManager().setSelectedPath(mea);
				}
				selectedElement = mea[mea.length-1];
			}
		}
		);
	}

	// === Methods =========================================================================================

	/** adds the item at the end of the popup menu before the down arrow and returns the item */
	public JMenuItem add(JMenuItem mi) {
		// Index getItemCount()-1 is the slot just before the trailing down item, so new items
		// always land between the up item (index 0) and the down item.
		int index   = getItemCount()-1;
		add(mi, index);
		if (visibleCount<1) {
			// The first added item fixes the page size for the whole menu from its own height,
			// e.g. a 1080-pixel screen and 20-pixel items give 27 visible rows.
			visibleCount    = (int) (Toolkit.getDefaultToolkit().getScreenSize().getHeight()/2/mi.getPreferredSize().getHeight()); // show max. 1/2 of screen

			Dimension d = mi.getPreferredSize();

			upItem.setPreferredSize(d);
			downItem.setPreferredSize(d);

			int arrowSize   = 12;
			try {
				// Arrow size follows the font's line height; the fallback uses two thirds of the
				// item height.
				arrowSize   = (int)mi.getFont().getLineMetrics("", new FontRenderContext(null, true, true)).getHeight();
			} catch (Exception e) {
				arrowSize   = (int)d.getHeight()*2/3;
			}

			upButton.setIcon(new ImageIcon(createArrowIcon(arrowSize, arrowSize, true)));
			downButton.setIcon(new ImageIcon(createArrowIcon(arrowSize, arrowSize, false)));;
		}
		// A selected checkbox item becomes the default and popup selection; otherwise only the
		// very first item added does, while savedElement is still null.
		if (mi instanceof JCheckBoxMenuItem&&((JCheckBoxMenuItem)mi).isSelected()||savedElement==null) {
			defaultIndex    = index;
			savedElement    = mi;
		}

		// Scroll items appear once the content count passes visibleCount: index visibleCount+1
		// means this is content item number visibleCount+1.
		if (index==visibleCount+1) {
			upButton.setVisible(true);
			upItem.setVisible(true);
			downButton.setVisible(true);
			downItem.setVisible(true);
		}

		return mi;
	}

	/** adds the component at the end of the popup menu before the down arrow and returns it */
	public Component add(Component c) {
		return add(c, getItemCount()-1);
	}

	public void addSeparator() {
		add(new JPopupMenu.Separator());
	}

	/** scrolls so that the element at the given offset is the first visible one */
	private void scrollTo(int newOffset) {
		if (newOffset<0) {
			newOffset   = 0;
		}
		// Content items are getItemCount()-2 (everything except the two scroll items); clamping
		// here keeps the last page full, e.g. 30 content items with visibleCount 10 gives a
		// maximum offset of 20. With fewer content items than visibleCount this goes negative.
		if (newOffset+visibleCount>getItemCount()-2) {
			newOffset   = getItemCount()-2-visibleCount;
		}
		scrollOffset    = newOffset;
		for (int i=0; i<getItemCount()-2; ++i) { // 2 = up- and downbutton
			// Content item i sits at menu index i+1 because the up item occupies index 0.
			getItem(i+1).setVisible(i>=scrollOffset&&i<scrollOffset+visibleCount);
		}
		upButton.setEnabled(scrollOffset>0);
		downButton.setEnabled(scrollOffset+visibleCount<getItemCount()-2);
	}

	/** Selects the given element in the menu */
	private void selectElement(MenuElement me) {
		MenuSelectionManager msm    = MenuSelectionManager.defaultManager();
		MenuElement[] mea   = msm.getSelectedPath();
		int index   = mea.length-1;
		JPopupMenu menu = getPopupMenu();

		// Finds this menu's popup in the selected path; everything after it is dropped and
		// replaced with me, or nothing when me is null.
		while (index>-1&&mea[index]!=menu) {
			--index;
		}
		// With me null and the popup already last in the path, the path would be unchanged, so the
		// manager is not touched.
		if (me==null&&index+1==mea.length) {
			return;
		}
		MenuElement[] newMea    = new MenuElement[index+(me==null?1:2)];
		System.arraycopy(mea, 0, newMea, 0, index+1);
		if (me!=null) {
			newMea[newMea.length-1] = me;
		}
		msm.setSelectedPath(newMea);
	}

	/** scrolls the menu up by one element; scrolling up can't scroll farther than the first element */
	private void scrollUp() {
		// The selection is cleared first so a hidden item is never left selected.
		selectElement(null);
		if (scrollOffset==0) {
			upButton.setEnabled(false);
			upItem.setEnabled(false);
			return;
		}
		--scrollOffset;
		// The bottom row of the previous page is hidden and the new top row shown, so exactly
		// visibleCount items stay visible.
		getItem(1+scrollOffset+visibleCount).setVisible(false);
		getItem(1+scrollOffset).setVisible(true);
		if (!downButton.isEnabled()) {
			downButton.setEnabled(true);
			downItem.setEnabled(true);
		}
		if (scrollOffset==0) {
			upButton.setEnabled(false);
			upItem.setEnabled(false);
		}
	}

	/** scrolls the menu down by one element; scrolling down can't scroll farther than the last element */
	private void scrollDown() {
		selectElement(null);
		if (scrollOffset+visibleCount==getItemCount()-2) {
			downButton.setEnabled(false);
			downItem.setEnabled(false);
			return;
		} else if (scrollOffset+visibleCount>getItemCount()-2) { // shouldn't happen
			return;
		}
		try {
			getItem(1+scrollOffset).setVisible(false);
			getItem(1+scrollOffset+visibleCount).setVisible(true);
			if (!upButton.isEnabled()) {
				upButton.setEnabled(true);
				upItem.setEnabled(true);
			}
			++scrollOffset;
			if (scrollOffset+visibleCount==getItemCount()-2) {
				downButton.setEnabled(false);
				downItem.setEnabled(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Generates scroll buttons to be displayed in the menu */
	private void setupScrollButtons() {

		// up button

		createUpItem();
		class UpButtonListener extends MouseAdapter {
			public void mouseExited(MouseEvent me) {
				upTimer.stop();
			}

			public void mouseEntered(MouseEvent me) {
				upTimer.start();
			}

			public void mousePressed(MouseEvent me) {
				if (me.getButton()==MouseEvent.BUTTON1) {
					// The left button only speeds up the timer already started when the pointer
					// entered the button; release restores the normal delay.
					upTimer.setDelay(fastScrollDelay);
				} else if (me.getButton()==MouseEvent.BUTTON3) {
					// The right button jumps back by visibleCount-8 rows, e.g. 19 rows with
					// visibleCount 27.
					scrollTo(scrollOffset-visibleCount+8);
				} else if (me.getButton()==MouseEvent.BUTTON2) {
					scrollTo(0);
				}
			}

			public void mouseReleased(MouseEvent me) {
				if (me.getButton()==MouseEvent.BUTTON1) {
					upTimer.setDelay(scrollDelay);
				}
			}
		}
		UpButtonListener upListener = new UpButtonListener();
		upButton.addMouseListener(upListener);
		// The up item goes in first and the down item last; add(JMenuItem) and scrollTo rely on
		// those two fixed positions.
		super.add(upItem);

		// down button

		createDownItem();
		class DownButtonListener extends MouseAdapter {
			public void mouseExited(MouseEvent me) {
				downTimer.stop();
			}

			public void mouseEntered(MouseEvent me) {
				downTimer.start();
			}

			public void mousePressed(MouseEvent me) {
				if (me.getButton()==MouseEvent.BUTTON1) {
					downTimer.setDelay(fastScrollDelay);
				} else if (me.getButton()==MouseEvent.BUTTON3) {
					// The right button jumps forward by visibleCount-7 rows; scrollTo clamps both
					// ends.
					scrollTo(scrollOffset+visibleCount-7);
				} else if (me.getButton()==MouseEvent.BUTTON2) {
					scrollTo(getItemCount());
				}
			}

			public void mouseReleased(MouseEvent me) {
				if (me.getButton()==MouseEvent.BUTTON1) {
					downTimer.setDelay(scrollDelay);
				}
			}
		}
		DownButtonListener downListener = new DownButtonListener();
		downButton.addMouseListener(downListener);
		super.add(downItem);
	}

	/** Creates a menuitem for scrolling the menu up */
	private void createUpItem() {
		// create the up button

		upButton    = new JButton();

		upButton.setBorderPainted(false);
		upButton.setContentAreaFilled(false);
		upButton.setRolloverEnabled(false);

		// create the menuitem encapsulating the up button
		upItem  = new JMenuItem();
		upItem.setLayout(new BorderLayout());
		upItem.add(upButton, BorderLayout.CENTER);
		upItem.setVisible(false);
	}

	/** Creates a menuitem for scrolling the menu down */
	private void createDownItem() {
		// create the down button

		downButton  = new JButton();

		downButton.setBorderPainted(false);
		downButton.setContentAreaFilled(false);
		downButton.setRolloverEnabled(false);

		// create the menuitem encapsulating the down button
		downItem    = new JMenuItem();
		downItem.setLayout(new BorderLayout());
		downItem.add(downButton, BorderLayout.CENTER);
		downItem.setVisible(false);
	}

	private BufferedImage createArrowIcon(int width, int height, boolean up) {
		if (width<7) {
			width = 7;
		}
		if (height<7) {
			height=7;
		}
		// An odd size gives the triangle's tip, at width/2, an exact middle column.
		if (width%2 == 0) {
			++width;
		}
		if (height%2 == 0) {
			++height;
		}
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = (Graphics2D)image.getGraphics();
		// 1. the transparent background
		g.setColor(new Color(1.0f, 1.0f, 1.0f, 0.0f));
		g.fill(new Rectangle(0, 0, width, height));

		// 2. the arrow
		Color col   = SystemColor.menuText;
		if (col==null) {
			col = Color.black;
		}
		g.setColor(col);
		g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

		Polygon arrow = new Polygon();
		// The triangle keeps a two-pixel margin: the base sits on the bottom edge for an up arrow
		// and on the top edge for a down arrow.
		arrow.addPoint(2, up?height-3:2);
		arrow.addPoint(width-3, up?height-3:2);
		arrow.addPoint(width/2, up?2:height-3);
		g.fill(arrow);

		g.dispose();

		return image;
	}

	// === Inner Classes ===================================================================================

	/** The mouse wheel handler. */
	private class MouseWheelHandler implements MouseWheelListener {

		// === Constructors ================================================================================

		/** Creates an instance of MouseWheelHandler. */
		public MouseWheelHandler() {}

		// === Methods =====================================================================================

		/** Receives and handles <code>MouseWheelEvent</code>s. */
		public void mouseWheelMoved(MouseWheelEvent mwe) {
			if (mwe.getWheelRotation()<0) {
				scrollUp();
			} else if (mwe.getWheelRotation()>0) {
				scrollDown();
			}
			// The event is consumed so the wheel scrolls this menu only and nothing beneath it.
			mwe.consume();
		}

	}

}
