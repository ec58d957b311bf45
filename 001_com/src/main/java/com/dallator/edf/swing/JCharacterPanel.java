package com.dallator.edf.swing;

import com.dallator.util.Log;
import com.dallator.util.SystemToolkit;
import com.dallator.util.awt.AWTToolkit;
import com.dallator.util.awt.ActionListenerSupport;
import com.dallator.util.awt.AutoscrollSupport;
import com.dallator.util.awt.Painter;
import com.dallator.util.awt.StringListLayout;
import com.dallator.util.swing.JComponentExt;
import com.dallator.util.swing.PageScroller;
import com.dallator.util.swing.PageScrollerListener;
import com.dallator.util.swing.PageScrollerStartEvent;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.dnd.Autoscroll;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Low-level Character encoding form display component. It knows about
 * arranging, and painting characters in a form, but not about the encoding
 * formula of this form itself.
 */
public class JCharacterPanel extends JComponentExt implements Scrollable, Autoscroll {

	public static final String VISIBLE_COLUMN_COUNT_PROPERTY_NAME = "visibleColumnCount";

	public static final int VISIBLE_COLUMN_COUNT_DEFAULT_VALUE = 16;

	public static final String VISIBLE_ROW_COUNT_PROPERTY_NAME = "visibleRowCount";

	public static final int VISIBLE_ROW_COUNT_DEFAULT_VALUE = 6;

	public static final String CELL_SIZE_PROPERTY_NAME = "cellSize";

	public static final int CELL_SIZE_DEFAULT_VALUE = 32;

	public static final String CELL_SIZE_MODE_PROPERTY_NAME = "cellSizeMode";

	public static final int CELL_SIZE_MODE_USER_DEFINED = 0;

	public static final int CELL_SIZE_MODE_FIX_COLUMNS = 1;

	public static final int CELL_SIZE_MODE_DEFAULT_VALUE = CELL_SIZE_MODE_USER_DEFINED;

	public static final String CELL_SIZE_REF_COLUMNS_PROPERTY_NAME = "cellSizeRefColumns";

	public static final int CELL_SIZE_REF_COLUMNS_DEFAULT_VALUE = 16;

	public static final String GRID_SIZE_PROPERTY_NAME = "gridSize";

	public static final int GRID_SIZE_DEFAULT_VALUE = 1;

	public static final String FONT_PROPERTY_NAME = "font";

	public static final String CHARACTERS_PROPERTY_NAME = "characters";

	public static final String SELECTED_INDEX_PROPERTY_NAME = "selectedIndex";

	private int visibleColumnCount = VISIBLE_COLUMN_COUNT_DEFAULT_VALUE;

	private int visibleRowCount = VISIBLE_ROW_COUNT_DEFAULT_VALUE;

	private int cellSize = CELL_SIZE_DEFAULT_VALUE;

	private int cellSizeMode = CELL_SIZE_MODE_DEFAULT_VALUE;

	private int cellSizeRefColumns = CELL_SIZE_REF_COLUMNS_DEFAULT_VALUE;

	private int gridSize = GRID_SIZE_DEFAULT_VALUE;

	private Font font;

	Font cellFont;

	private char[] characters;

	int selectedIndex = -1;

	int anchorIndex = -1;

	private int viewportWidth;

	private int columns;

	private int rows;

	private boolean layoutValid;

	final StringListLayout textLayout = new StringListLayoutExt();

	private final Log log = new Log();

	ActionListenerSupport actionListenerSupport;

	private final AutoscrollSupport autoscrollSupport = new AutoscrollSupport(this);

	final PageScroller pageScroller = new PageScroller(this);

	boolean adjustingSize;

	PanelSizeListener panelSizeListener = new PanelSizeListener();

	JViewport viewport;

	ViewportChangedListener viewportChangedListener;

	Color selectionForeground;

	private Color selectionBackground;

	private Color gridColor;

	private Border focusBorder;
	
	/**
	 * The key, mouse, wheel and focus listeners drive selection and repaint. The page scroller is
	 * not animated and reports back through PanelPageScrollerListener. Autoscroll property changes
	 * are re-fired as this panel's own properties.
	 */
	public JCharacterPanel() {
		updateColors();
		setOpaque(true);
		setDoubleBuffered(true);
		setFocusable(true);
		setRedispatchMouseWheelEvents(true);
		addKeyListener(new PanelKeyListener());
		addMouseListener(new PanelMouseListener());
		addMouseMotionListener(new PanelMouseMotionListener());
		addMouseWheelListener(new PanelMouseWheelListener());
		addFocusListener(new PanelFocusListener());
		addComponentListener(panelSizeListener);
		addPropertyChangeListener("viewport", new ViewportPropertyListener());
		autoscrollSupport.setAutoscrollInsets(new Insets(10, 10, 10, 10));
		autoscrollSupport.addPropertyChangeListener(new PropertyDelegator());
		pageScroller.setAnimated(false);
		pageScroller.addPageScrollerListener(new PanelPageScrollerListener());
		ToolTipManager.sharedInstance().registerComponent(this);
	}

	public final Log getLog() {
		return log;
	}

	/**
	 * The support object is created lazily, so a null action with no support created yet changes
	 * nothing.
	 */
	public void setAction(Action action) {
		if (action != null || actionListenerSupport != null) {
			if (actionListenerSupport == null) {
				actionListenerSupport = new ActionListenerSupport();
			}
			actionListenerSupport.setAction(action);
		}
	}

	public Action getAction() {
		if (actionListenerSupport != null) {
			return actionListenerSupport.getAction();
		}
		return null;
	}

	public void addActionListener(ActionListener listener) {
		if (listener != null) {
			if (actionListenerSupport == null) {
				actionListenerSupport = new ActionListenerSupport();
			}
			actionListenerSupport.addActionListener(listener);
		}
	}

	public void removeActionListener(ActionListener listener) {
		if (actionListenerSupport != null) {
			actionListenerSupport.removeActionListener(listener);
		}
	}

	public void setVisibleColumnCount(int columnCount) {
		// Values below 1 are raised to 1; this count only shapes
		// getPreferredScrollableViewportSize.
		columnCount = Math.max(1, columnCount);
		if (columnCount != visibleColumnCount) {
			int oldValue = visibleColumnCount;
			visibleColumnCount = columnCount;
			invalidate();
			revalidate();
			repaint();
			firePropertyChange(VISIBLE_COLUMN_COUNT_PROPERTY_NAME, oldValue, columnCount);
		}
	}

	public int getVisibleColumnCount() {
		return visibleColumnCount;
	}

	public void setVisibleRowCount(int rowCount) {
		rowCount = Math.max(1, rowCount);
		if (rowCount != visibleRowCount) {
			int oldValue = visibleRowCount;
			visibleRowCount = rowCount;
			invalidate();
			revalidate();
			repaint();
			firePropertyChange(VISIBLE_ROW_COUNT_PROPERTY_NAME, oldValue, rowCount);
		}
	}

	public int getVisibleRowCount() {
		return visibleRowCount;
	}

	public void setCellSize(int size) {
		// Clamped to 20..80. When the user sets the size, not a size listener, the reference
		// column count is recomputed from the current width: width 527, grid 1, size 32 gives
		// (527+1)/33 = 16.
		size = Math.min(Math.max(20, size), 80);
		if (size != cellSize) {
			int oldValue = cellSize;
			cellSize = size;
			cellFont = deriveCellFont();
			if (!adjustingSize && viewportWidth > 0) {
				setCellSizeRefColumns((viewportWidth + gridSize) / (cellSize + gridSize));
			}
			resetLayout();
			updateTableSize();
			invalidate();
			revalidate();
			repaint();
			firePropertyChange(CELL_SIZE_PROPERTY_NAME, oldValue, size);
		}
	}

	public int getCellSize() {
		return cellSize;
	}

	public void setCellSizeMode(int mode) {
		if (mode != cellSizeMode) {
			int oldValue = cellSizeMode;
			cellSizeMode = mode;
			firePropertyChange(CELL_SIZE_MODE_PROPERTY_NAME, oldValue, mode);
		}
	}

	public int getCellSizeMode() {
		return cellSizeMode;
	}

	public void setCellSizeRefColumns(int columns) {
		// At least 8; in fixed-columns mode setViewportWidth divides the width by this value to
		// get the cell size.
		columns = Math.max(8, columns);
		if (columns != cellSizeRefColumns) {
			int oldValue = cellSizeRefColumns;
			cellSizeRefColumns = columns;
			firePropertyChange(CELL_SIZE_REF_COLUMNS_PROPERTY_NAME, oldValue, columns);
		}
	}

	public int getCellSizeRefColumns() {
		return cellSizeRefColumns;
	}

	public void setGridSize(int size) {
		// Clamped to 1..255 pixels of line between cells.
		size = Math.min(Math.max(1, size), 255);
		if (size != gridSize) {
			int oldValue = gridSize;
			gridSize = size;
			resetLayout();
			updateTableSize();
			invalidate();
			revalidate();
			repaint();
			firePropertyChange(GRID_SIZE_PROPERTY_NAME, oldValue, size);
		}
	}

	public int getGridSize() {
		return gridSize;
	}

	public void setFont(Font font) {
		if (!SystemToolkit.objectEquals(font, this.font)) {
			Font oldValue = this.font;
			this.font = font;
			cellFont = deriveCellFont();
			resetLayout();
			// The old selection may not be displayable in the new font, so it is cleared rather
			// than kept.
			clearSelectedIndex();
			invalidate();
			revalidate();
			repaint();
			firePropertyChange(FONT_PROPERTY_NAME, oldValue, font);
		}
	}

	public Font getFont() {
		return font;
	}

	private Font deriveCellFont() {
		if (font != null) {
			return font.deriveFont((float)(cellSize * 2 / 3));
		}
		return null;
	}

	private boolean canDisplayChar(char ch) {
		// The char 0 is excluded because getCharacter returns 0 for indices out of range, so an
		// invalid index never counts as displayable.
		return cellFont != null && ch != 0 && cellFont.canDisplay(ch);
	}

	/**
	 * Only a different array reference triggers an update; changing the contents of the same array
	 * in place is not noticed here.
	 */
	public void setCharacters(char[] characters) {
		if (characters != this.characters) {
			char[] oldValue = this.characters;
			this.characters = characters;
			resetLayout();
			updateTableSize();
			clearSelectedIndex();
			invalidate();
			revalidate();
			repaint();
			firePropertyChange(CHARACTERS_PROPERTY_NAME, oldValue, characters);
		}
	}

	public char[] getCharacters() {
		return characters;
	}

	public char getCharacter(int index) {
		if (isValidCharIndex(index)) {
			return characters[index];
		}
		return 0;
	}

	public int getCharacterIndex(char c) {
		if (characters != null) {
			final int length = characters.length;
			for (int i = 0; i < length; i++) {
				if (characters[i] == c) {
					return i;
				}
			}
		}
		return -1;
	}

	public boolean isValidCharIndex(int index) {
		return characters != null && index >= 0 && index < characters.length;
	}

	public void setSelectedIndex(int index, boolean scroll) {
		applySelectedIndex(index, true, scroll);
	}

	/**
	 * Unchanged or unselectable indices are ignored without any event. The property event fires
	 * before the scroll, so listeners see the new index while the old cell may still be in view.
	 */
	void applySelectedIndex(int index, boolean adjustAnchor, boolean scroll) {
		if (index != selectedIndex) {
			if (isSelectableIndex(index)) {
				int oldValue = selectedIndex;
				selectedIndex = index;
				if (adjustAnchor) {
					anchorIndex = index;
				}
				repaint();
				firePropertyChange(SELECTED_INDEX_PROPERTY_NAME, oldValue, index);
				if (scroll) {
					scrollToViewport();
				}
			}
		}
	}

	public void setSelectedChar(char c, boolean scroll) {
		final int index = getCharacterIndex(c);
		if (index != -1) {
			setSelectedIndex(index, scroll);
		}
	}

	/**
	 * -1 is always accepted so the selection can be cleared; with no characters it is the only
	 * accepted value.
	 */
	private boolean isSelectableIndex(int index) {
		if (characters != null) {
			return index == -1 || canDisplayChar(getCharacter(index));
		}
		return index == -1;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public void clearSelectedIndex() {
		setSelectedIndex(-1, false);
	}

	public char getSelectedChar() {
		return getCharacter(getSelectedIndex());
	}

	/**
	 * Returns the empty string when nothing is selected, because getCharacter then yields 0.
	 */
	public String getSelectedString() {
		final char c = getSelectedChar();
		if (c != 0) {
			return "" + c;
		}
		return "";
	}

	final Point getSelectedCenter() {
		Rectangle cellBounds = getCellBounds(getSelectedIndex());
		if (cellBounds != null) {
			return new Point(
				cellBounds.x + cellBounds.width / 2,
				cellBounds.y + cellBounds.height / 2
			);
		}
		return null;
	}

	public void scrollToViewport() {
		Rectangle cellBounds = getCellBounds(getSelectedIndex());
		if (cellBounds != null) {
			scrollRectToVisible(cellBounds);
		}
	}

	/**
	 * A cell in the last, partly filled row past the end of the array also gives -1.
	 */
	public int getCharIndex(int row, int column) {
		if (row >= 0 && row < rows && column >= 0 && column < columns) {
			final int index = row * columns + column;
			if (isValidCharIndex(index)) {
				return index;
			}
		}
		return -1;
	}

	/**
	 * Half of the grid width is added so a point on a grid line maps to the cell nearest to it:
	 * with size 32 and grid 4, x 33 gives column 0 and x 34 gives column 1.
	 */
	public int getCharIndexAt(int x, int y) {
		return getCharIndex(
				(y + gridSize / 2) / (cellSize + gridSize),
				(x + gridSize / 2) / (cellSize + gridSize));
	}

	public int getRowForIndex(int index) {
		if (isValidCharIndex(index)) {
			return index / columns;
		}
		return -1;
	}

	public int getColumnForIndex(int index) {
		if (isValidCharIndex(index)) {
			return index % columns;
		}
		return -1;
	}

	/**
	 * Yields null for -1 or any invalid index, since both row and column are then -1.
	 */
	final Rectangle getCellBounds(int index) {
		return getCellBoundsAt(getRowForIndex(index), getColumnForIndex(index));
	}

	final Rectangle getCellBoundsAt(int row, int column) {
		if (row >= 0 && row < rows && column >= 0 && column < columns) {
			return new Rectangle(
					column * (cellSize + gridSize),
					row * (cellSize + gridSize),
					cellSize,
					cellSize);
		}
		return null;
	}

	public int getFirstSelectableIndex() {
		if (characters != null && cellFont != null) {
			final int length = characters.length;
			for (int i = 0; i < length; i++) {
				if (canDisplayChar(characters[i])) {
					return i;
				}
			}
		}
		return -1;
	}

	public int getLastSelectableIndex() {
		if (characters != null && cellFont != null) {
			for (int i = characters.length - 1; i >= 0; i--) {
				if (canDisplayChar(characters[i])) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Looks only within the index's own row, without wrapping to the next row; -1 comes back when
	 * the row edge is reached or the index is invalid.
	 */
	int findAdjacentSelectable(int index, boolean previous) {
		if (isValidCharIndex(index)) {
			final int row = getRowForIndex(index);
			final int column = getColumnForIndex(index);
			if (previous) {
				for (int i = column - 1; i >= 0; i--) {
					int idx = getCharIndex(row, i);
					if (canDisplayChar(getCharacter(idx))) {
						return idx;
					}
				}
			} else {
				for (int i = column + 1; i < columns; i++) {
					int idx = getCharIndex(row, i);
					if (canDisplayChar(getCharacter(idx))) {
						return idx;
					}
				}
			}
		}
		return -1;
	}

	// Searches the rows above or below for a selectable character near the anchor column;
	// with loopEnd the search wraps around from the opposite end of the table.
	int findNextRowSelectable(int index, boolean previous, boolean loopEnd) {
		if (isValidCharIndex(index)) {
			final int row = getRowForIndex(index);
			// If the anchor is -1, the column is -1, so findNearestSelectable skips the centre and
			// returns the first selectable cell of each row scanned.
			final int column = getColumnForIndex(this.anchorIndex);
			if (previous) {
				// With loopEnd the scan order is reversed: for previous from row 5, rows 4,3,2,1,0
				// become 0,1,2,3,4, so the search starts at the far end of the table.
				int start = loopEnd ? 0     : row - 1;
				int end   = loopEnd ? row   : -1;
				int dir   = loopEnd ? 1     : -1;
				for (int i = start; i != end; i += dir) {
					int idx = findNearestSelectable(i, column);
					if (idx != -1) {
						return idx;
					}
				}
			} else {
				int start = loopEnd ? rows - 1 : row + 1;
				int end   = loopEnd ? row      : rows;
				int dir   = loopEnd ? -1       : 1;
				for (int i = start; i != end; i += dir) {
					int idx = findNearestSelectable(i, column);
					if (idx != -1) {
						return idx;
					}
				}
			}
		}
		return -1;
	}

	/**
	 * Returns its argument unchanged; scrollingEnd passes each computed index through here before
	 * selecting it.
	 */
	int normalizeIndex(int index) {
		return index;
	}

	/**
	 * Returns the cell at column, or else the nearest displayable cell in the same row, or -1.
	 * Ties go left: from column 5, with candidates at columns 3 and 7, column 3 wins. Index
	 * differences equal column differences because all candidates share the row.
	 */
	int findNearestSelectable(int row, int column) {
		final int centeredIndex = getCharIndex(row, column);
		if (canDisplayChar(getCharacter(centeredIndex))) {
			return centeredIndex;
		}
		int prevIndex = -1;
		for (int i = column - 1; i >= 0; i--) {
			int idx = getCharIndex(row, i);
			if (canDisplayChar(getCharacter(idx))) {
				prevIndex = idx;
				break;
			}
		}
		int nextIndex = -1;
		for (int i = column + 1; i < columns; i++) {
			int idx = getCharIndex(row, i);
			if (canDisplayChar(getCharacter(idx))) {
				nextIndex = idx;
				break;
			}
		}
		if (prevIndex != -1 || nextIndex != -1) {
			if (prevIndex == -1) {
				return nextIndex;
			}
			if (nextIndex == -1) {
				return prevIndex;
			}
			if (centeredIndex - prevIndex <= nextIndex - centeredIndex) {
				return prevIndex;
			}
			return nextIndex; 
		}
		return -1;
	}

	public void setAutoscrolls(boolean enabled) {
		autoscrollSupport.setAutoscrolls(enabled);
	}

	public boolean getAutoscrolls() {
		return autoscrollSupport.getAutoscrolls();
	}

	public void updateUI() {
		super.updateUI();
		updateColors();
	}

	/**
	 * Colours come from the current look and feel's List keys, so updateUI refreshes them on a
	 * theme change. The grid colour is a gray derived from the foreground.
	 */
	private void updateColors() {
		setBackground(UIManager.getColor("List.background"));
		setForeground(UIManager.getColor("List.foreground"));
	    selectionForeground = UIManager.getColor("List.selectionForeground");
	    selectionBackground = UIManager.getColor("List.selectionBackground");
		gridColor = Painter.getPainter().getGrayColor(getForeground(), 85);
		focusBorder = UIManager.getBorder("List.focusCellHighlightBorder");
	}

	/**
	 * The natural size is the cells plus the grid lines between them: 16 columns of 32 with grid 1
	 * gives 512 + 15 = 527. It grows to the viewport's size so the background fills all of the
	 * visible area.
	 */
	public Dimension getPreferredSize() {
		if (isPreferredSizeSet()) {
			return super.getPreferredSize();
		}
		Dimension size = new Dimension();
		int columns = Math.max(1, this.columns);
		int rows = Math.max(1, this.rows);
		size.width = cellSize * columns + (columns - 1) * gridSize;
		size.height = cellSize * rows + (rows - 1) * gridSize;
		JViewport vp = getViewport();
		if (vp != null) {
			size.width = Math.max(vp.getWidth(), size.width);
			size.height = Math.max(vp.getHeight(), size.height);
		}
		return size;
	}

	public void paintComponent(Graphics g) {
		// The layout must be rebuilt before painting because resetLayout only marks it stale; if
		// font or characters are missing, only the background gets painted.
		buildLayout();
		Graphics2D g2 = (Graphics2D)g;
		Color origFgColor = g.getColor();
		g.setColor(getBackground());
		g.fillRect(0, 0, getWidth(), getHeight());
		if (layoutValid) {
			Rectangle clipBounds = g.getClipBounds();
			if (clipBounds == null) {
				// A null clip means the whole component is drawn, so the visible rectangle serves
				// as the test area.
				clipBounds = getVisibleRect();
			}
			Font origFont = g.getFont();
			g.setFont(cellFont);
			Object origTextAntialiasing = g2.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, AWTToolkit.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
			// Paint cell background for selected character (if any)
			Rectangle selectedCellBounds = getCellBounds(getSelectedIndex());
			if (selectedCellBounds != null) {
				g.setColor(selectionBackground);
				g.fillRect(
					selectedCellBounds.x,
					selectedCellBounds.y,
					selectedCellBounds.width,
					selectedCellBounds.height);
			}
			// Paint grid
			g.setColor(gridColor);
			final int frameWidth = getWidth();
			final int frameHeight = getHeight();
	    	// A vertical line lies after each cell, starting at x = cellSize and spaced cellSize +
	    	// gridSize apart; lines outside the clip are skipped.
	    	for (int c = cellSize; c < frameWidth; c += cellSize + gridSize) {
	    		if (clipBounds.intersects(c, 0, c + gridSize - 1, frameHeight - 1)) {
	    			g.fillRect(c, 0, gridSize, frameHeight);
	    		}
			}
	    	for (int r = cellSize; r < frameHeight; r += cellSize + gridSize) {
	    		if (clipBounds.intersects(0, r, frameWidth - 1, r + gridSize - 1)) {
	    			g.fillRect(0, r, frameWidth, gridSize);
	    		}
			}
			// Paint character text
			g2.setColor(getForeground());
			// StringListLayoutExt swaps in the selection foreground for the selected cell's text,
			// painted over the selection background filled above.
			textLayout.paint(g2);
			// Paint focus border
			if (selectedCellBounds != null && focusBorder != null) {
				if (hasFocus()) {
					focusBorder.paintBorder(this, g2,
						selectedCellBounds.x,
						selectedCellBounds.y,
						selectedCellBounds.width,
						selectedCellBounds.height);
				}
			}
			// Font, rendering hint and colour are put back so that later painting on the same
			// Graphics is unaffected.
			g.setFont(origFont);
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, origTextAntialiasing);
		}
		g.setColor(origFgColor);
	}

	void setViewportWidth(int viewportWidth) {
		if (viewportWidth != this.viewportWidth) {
			this.viewportWidth = viewportWidth;
			if (cellSizeMode == CELL_SIZE_MODE_FIX_COLUMNS) {
				// Fixed-columns mode fits cellSizeRefColumns cells into the width: width 527, grid
				// 1, 16 columns gives 528/16 - 1 = 32, which setCellSize then clamps to 20..80.
				setCellSize((this.viewportWidth + gridSize) / cellSizeRefColumns - gridSize);
			}
			updateTableSize();
			scrollToViewport();
		}
	}

	private void updateTableSize() {
		// Width 527, size 32, grid 1 gives 16 columns, and 100 characters then take ceil(100/16) =
		// 7 rows. With width 0 the table becomes one column with a row for each character.
		int columns = Math.max(1, (viewportWidth + gridSize) / (cellSize + gridSize));
		int rows = characters != null ? (int)Math.ceil((float)characters.length / columns) : 0;
		if (columns != this.columns || rows != this.rows) {
			Dimension oldValue = new Dimension(this.columns, this.rows);
			Dimension newValue = new Dimension(columns, rows);
			this.rows = rows;
			this.columns = columns;
			resetLayout();
			firePropertyChange("tableSize", oldValue, newValue);
		}
	}

	public int getColumns() {
		return columns;
	}

	public int getRows() {
		return rows;
	}

	public Dimension getTableSize() {
		return new Dimension(columns, rows);
	}

	/**
	 * Does nothing if the layout is already stale, so repeated resets within one setter cost
	 * nothing.
	 */
	private void resetLayout() {
		if (layoutValid) {
			layoutValid = false;
			textLayout.clearAll();
			invalidate();
			revalidate();
			repaint();
		}
	}

	private void buildLayout() {
		if (!layoutValid) {
			if (cellFont != null && characters != null) {
				textLayout.clearAll();
				textLayout.setFont(cellFont);
				final int length = characters.length;
				for (int i = 0; i < length; i++) {
					// Never null here, because rows is the ceiling of length/columns and so every
					// index falls inside the table.
					Rectangle cellBounds = getCellBounds(i);
					char c = getCharacter(i);
					textLayout.append(
						cellBounds.x, cellBounds.y, cellBounds.width, cellBounds.height,
						cellFont.canDisplay(c) ? "" + c : null,
						1,
						1);
				}
				layoutValid = true;
			}
		}
	}

	final void forwardPropertyChange(PropertyChangeEvent e) {
		firePropertyChange(e.getPropertyName(), e.getOldValue(), e.getNewValue());
	}

	public boolean getScrollableTracksViewportWidth() {
		JViewport viewport = getViewport();
		if (viewport != null) {
			// The width follows the viewport, with the columns reflowing, as long as at least one
			// cell fits; in a narrower viewport the panel keeps its own width and scrolls
			// sideways.
			return viewport.getWidth() >= cellSize;
		}
		return false;
	}

	public boolean getScrollableTracksViewportHeight() {
		return false;
	}

	public Dimension getPreferredScrollableViewportSize() {
		return new Dimension(
			cellSize * visibleColumnCount + (visibleColumnCount - 1) * gridSize,
			cellSize * visibleRowCount + (visibleRowCount - 1) * gridSize);
	}

	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
		switch (orientation) {
			case SwingConstants.HORIZONTAL:
				// The integer division keeps whole cells only: a view 340 wide, with size 32 and
				// grid 1, gives 340/33 = 10, and so 330 pixels.
				return (int)Math.ceil(visibleRect.width / (cellSize + gridSize)) * (cellSize + gridSize);
			case SwingConstants.VERTICAL:
				return (int)Math.ceil(visibleRect.height / (cellSize + gridSize)) * (cellSize + gridSize);
		}
		return cellSize + gridSize;
	}

	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
		return cellSize + gridSize;
	}

	public void setAutoscrollInsets(Insets insets) {
		autoscrollSupport.setAutoscrollInsets(insets);
	}

	public Insets getAutoscrollInsets() {
		return autoscrollSupport.getAutoscrollInsets();
	}

	public void autoscroll(Point cursorLocn) {
		autoscrollSupport.autoscroll(cursorLocn);
	}

	final class ViewportPropertyListener implements PropertyChangeListener {

		/**
		 * Exactly one of the two size sources is attached at a time: the viewport's change events
		 * when a viewport exists, otherwise the panel's own resize events.
		 */
		public void propertyChange(PropertyChangeEvent e) {
			try {
				if (viewport != null) {
					viewport.removeChangeListener(viewportChangedListener);
					viewportChangedListener = null;
				} else {
					removeComponentListener(panelSizeListener);
					panelSizeListener = null;
				}
				viewport = getViewport();
				if (viewport != null) {
					viewportChangedListener = new ViewportChangedListener();
					viewport.addChangeListener(viewportChangedListener);
				} else {
					panelSizeListener = new PanelSizeListener();
					addComponentListener(panelSizeListener);
				}
			} catch (Throwable t) {
				getLog().throwable(t);
			}
		}

	}

	final class PanelSizeListener extends ComponentAdapter {

	    /**
	     * Used without a viewport; the panel's own width then stands in as the viewport width.
	     */
	    public void componentResized(ComponentEvent e) {
	    	try {
		    	adjustingSize = true;
		    	try {
					setViewportWidth(getWidth());
				} catch (Throwable t) {
					getLog().throwable(t);
				}
			} finally {
				adjustingSize = false;
			}
	    }

	}

	final class ViewportChangedListener implements ChangeListener {

		/**
		 * Fires on every change of the viewport, scrolling included, but setViewportWidth returns
		 * early unless the width really changed.
		 */
		public void stateChanged(ChangeEvent e) {
			try {
				adjustingSize = true;
				try {
					setViewportWidth(viewport.getWidth());
				} catch (Throwable t) {
					getLog().throwable(t);
				}
			} finally {
				adjustingSize = false;
			}
		}

	}

	final class PanelKeyListener extends KeyAdapter {

		/**
		 * Only consumed events are skipped; keys that are not handled below are left unconsumed
		 * for other listeners.
		 */
		public void keyPressed(KeyEvent e) {
			try {
				if (!e.isConsumed()) {
					switch (e.getKeyCode()) {
						case KeyEvent.VK_ENTER: {
							// fire action event
							e.consume();
							if (actionListenerSupport != null) {
								actionListenerSupport.fireActionEvent(JCharacterPanel.this);
							}
							break;
						}
						case KeyEvent.VK_LEFT: {
							e.consume();
							// Horizontal moves use setSelectedIndex, which also moves the anchor
							// to the new cell.
							int idx = findAdjacentSelectable(getSelectedIndex(), true);
							if (idx != -1) {
								setSelectedIndex(idx, true);
							}
							break;
						}
						case KeyEvent.VK_RIGHT: {
							e.consume();
							int idx = findAdjacentSelectable(getSelectedIndex(), false);
							if (idx != -1) {
								setSelectedIndex(idx, true);
							}
							break;
						}
						case KeyEvent.VK_UP: {
							e.consume();
							// Vertical moves keep the anchor, so the selection returns to the
							// starting column after passing rows where that column is blank.
							int idx = findNextRowSelectable(getSelectedIndex(), true, false);
							if (idx != -1) {
								applySelectedIndex(idx, false, true);
							}
							break;
						}
						case KeyEvent.VK_DOWN: {
							e.consume();
							int idx = findNextRowSelectable(getSelectedIndex(), false, false);
							if (idx != -1) {
								applySelectedIndex(idx, false, true);
							}
							break;
						}
						case KeyEvent.VK_PAGE_UP: {
							e.consume();
							// Paging is left to pageScroller, which calls back into
							// PanelPageScrollerListener to move the selection along with the view.
							pageScroller.scroll(true);
							break;
						}
						case KeyEvent.VK_PAGE_DOWN: {
							e.consume();
							pageScroller.scroll(false);
							break;
						}
					}
				}
			} catch (Throwable t) {
				getLog().throwable(t);
			}
		}

	}

	final class PanelMouseListener extends MouseAdapter {

		/**
		 * Only a left press selects; the cell is selected and scrolled into view first, so a
		 * double click fires the action for the cell clicked on.
		 */
		public void mousePressed(MouseEvent e) {
			try {
				if (!e.isConsumed() && e.getButton() == MouseEvent.BUTTON1) {
					requestFocusInWindow();
					int index = getCharIndexAt(e.getX(), e.getY());
					if (index != -1) {
						setSelectedIndex(index, true);
						if (e.getClickCount() >= 2) {
							// fire action event
							e.consume();
							if (actionListenerSupport != null) {
								actionListenerSupport.fireActionEvent(JCharacterPanel.this);
							}
						}
					}
				}
			} catch (Throwable t) {
				getLog().throwable(t);
			}
		}

	}

	final class PanelMouseMotionListener extends MouseMotionAdapter {

		public void mouseDragged(MouseEvent e) {
			try {
				// Dragging with the left button moves the selection without scrolling; the cell
				// under the pointer is already in view.
				if (!e.isConsumed() && (e.getModifiersEx() & InputEvent.BUTTON1_DOWN_MASK) != 0) {
					int index = getCharIndexAt(e.getX(), e.getY());
					if (index != -1) {
						setSelectedIndex(index, false);
					}
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	final class PanelMouseWheelListener implements MouseWheelListener {

		public void mouseWheelMoved(MouseWheelEvent e) {
			try {
				scrollByMouseWheelEvent(e, true);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

	}

	final class PanelFocusListener implements FocusListener {

	    /**
	     * Repainting on focus change shows or hides the focus border drawn around the selected
	     * cell.
	     */
	    public void focusGained(FocusEvent e) {
            repaint();
	    }

	    public void focusLost(FocusEvent e) {
            repaint();
	    }

	}

	final class PropertyDelegator implements PropertyChangeListener {

		public void propertyChange(PropertyChangeEvent e) {
			forwardPropertyChange(e);
		}

	}

	final class StringListLayoutExt extends StringListLayout {

		/**
		 * The selection is read at paint time, so a selection change needs only a repaint, not a
		 * rebuild of the text layout.
		 */
		protected Color getActualForeground(int index, Color color) {
			if (index == selectedIndex) {
				return selectionForeground;
			}
			return color;
		}

	}

	final class PanelPageScrollerListener implements PageScrollerListener {

		/**
		 * True from scrollingStart, when the selection was in view, until sessionEnd; while it is
		 * set, neither start method captures new values.
		 */
		private boolean scrolling;

		private float scrollStartX;

		/**
		 * Vertical distance of the selection's centre from the top of the view, so that after a
		 * page scroll the cell at the same place on screen is chosen.
		 */
		private int scrollOffsetY;

		/**
		 * When the selection lies outside the view as a page scroll begins, the cell at one sixth,
		 * the middle or five sixths of the view along each axis is selected, on the side the
		 * selection lies outside. Nothing happens without a selection and a viewport.
		 */
		public void sessionStart(PageScrollerStartEvent e) {
			if (!scrolling && getViewport() != null && getSelectedCenter() != null) {
				Rectangle range = getViewport().getViewRect();
				Point point = getSelectedCenter();
				int rc = range.outcode(point.x, point.y);
				if (rc != 0) {
					float vfx = fractionFor((rc & Rectangle.OUT_LEFT) != 0, (rc & Rectangle.OUT_RIGHT) != 0);
					float vfy = fractionFor((rc & Rectangle.OUT_TOP) != 0, (rc & Rectangle.OUT_BOTTOM) != 0);
					// Selection above the view and inside it horizontally, with a view at 0,330 of
					// size 527x198, gives x = floor(527/2) = 263 and y = 330 + 33 = 363, which is
					// row 11, column 7.
					int x = (int)Math.floor(range.getX() + range.getWidth() * vfx);
					int y = (int)Math.floor(range.getY() + range.getHeight() * vfy);
					int index = getCharIndexAt(x, y);
					if (index != -1) {
						setSelectedIndex(index, false);
					}
				}
			}
		}

		public void sessionEnd() {
			if (scrolling) {
				scrolling = false;
				scrollStartX = 0f;
				scrollOffsetY = 0;
			}
		}

		public void scrollingStart(PageScrollerStartEvent e) {
			if (!scrolling && getViewport() != null && getSelectedCenter() != null) {
				JViewport viewport = getViewport();
				Rectangle range = viewport.getViewRect();
				Point offset = viewport.getViewPosition();
				Point point = getSelectedCenter();
				if (range.contains(point)) {
					// The horizontal position is kept as a float through getPoint and converted
					// back in scrollingEnd, where it meets the view's new vertical position.
					scrollStartX = (float) getPoint(point).x;
					scrollOffsetY = point.y - offset.y;
					scrolling = true;
				}
			}
		}

		public void scrollingEnd() {
			if (scrolling) {
				JViewport viewport = getViewport();
				if (viewport != null) {
					Point point = getPoint(new Point2D.Double(scrollStartX, 0.0));
					Point offset = viewport.getViewPosition();
					// Uses the new view position, so the selection lands on the same screen row
					// scrollOffsetY below the top of the view.
					int newIndex = getCharIndexAt(point.x, offset.y + scrollOffsetY);
					newIndex = normalizeIndex(newIndex);
					if (newIndex != -1) {
						setSelectedIndex(newIndex, false);
					}
				}
			}
		}

		/**
		 * When paging can go no further, the search wraps around as findNextRowSelectable does
		 * with loopEnd, keeping the anchor column and not scrolling.
		 */
		public void endReached(PageScrollerStartEvent e) {
			int index = findNextRowSelectable(getSelectedIndex(), e.isUp(), true);
			if (index != -1) {
				applySelectedIndex(index, false, false);
			}
		}

		private final float fractionFor(boolean left, boolean right) {
			if (left) {
				return 1f / 6f;
			}
			if (right) {
				return 0.8333334F;
			}
			return 1f / 2f;
		}

	}

}
