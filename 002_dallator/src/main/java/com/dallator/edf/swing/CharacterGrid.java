package com.dallator.edf.swing;

import com.dallator.util.Log;
import com.dallator.util.ObjectUtils;
import com.dallator.util.awt.ActionDispatcher;
import com.dallator.util.awt.ArrowPainter;
import com.dallator.util.awt.AutoscrollSupport;
import com.dallator.util.awt.AwtUtils;
import com.dallator.util.awt.TextLayer;
import com.dallator.util.swing.ClipboardListener;
import com.dallator.util.swing.ComponentBase;
import com.dallator.util.swing.PageScrollEvent;
import com.dallator.util.swing.PageScroller;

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
 * Displays a grid of selectable characters. While the component has keyboard
 * focus, a focus indicator is painted around the selected cell.
 * <p>
 * An action can be attached using {@code setAction(Action)}. If the component
 * has focus, hitting enter or double-clicking the displayed characters will
 * trigger the action.
 */
public class CharacterGrid extends ComponentBase implements Scrollable, Autoscroll {

    /** Represents the 'visibleColumnCount' property. */
    public static final String PROPERTY_VISIBLE_COLUMN_COUNT = "visibleColumnCount";
    /** Represents the default value of the 'visibleColumnCount' property. */
    public static final int DEFAULT_VISIBLE_COLUMN_COUNT = 16;

    /** Represents the 'visibleRowCount' property. */
    public static final String PROPERTY_VISIBLE_ROW_COUNT = "visibleRowCount";
    /** Represents the default value of the 'visibleRowCount' property. */
    public static final int DEFAULT_VISIBLE_ROW_COUNT = 6;

    /** Represents the 'cellSize' property. */
    public static final String PROPERTY_CELL_SIZE = "cellSize";
    /** Represents the default value of the 'cellSize' property. */
    public static final int DEFAULT_CELL_SIZE = 32;

    /** Represents the 'cellSizeMode' property. */
    public static final String PROPERTY_CELL_SIZE_MODE = "cellSizeMode";
    /**
     * Represents the {@code CELL_SIZE_MODE_FIXED} value of the 'cellSizeMode'
     * property. In this mode, the size of the cells is controlled by the
     * 'cellSize' property.
     */
    public static final int CELL_SIZE_MODE_FIXED = 0;
    /**
     * Represents the {@code CELL_SIZE_MODE_FIT_WIDTH} value of the 'cellSizeMode'
     * property. In this mode, the size of the cells is derived from the
     * viewport width divided by the 'cellSizeRefColumns' property.
     */
    public static final int CELL_SIZE_MODE_FIT_WIDTH = 1;
    /** Represents the default value of the 'cellSizeMode' property. */
    public static final int CELL_SIZE_MODE_DEFAULT = CELL_SIZE_MODE_FIXED;

    /** Represents the 'cellSizeRefColumns' property. */
    public static final String PROPERTY_CELL_SIZE_REF_COLUMNS = "cellSizeRefColumns";
    /** Represents the default value of the 'cellSizeRefColumns' property. */
    public static final int DEFAULT_CELL_SIZE_REF_COLUMNS = 16;

    /** Represents the 'gridSize' property. */
    public static final String PROPERTY_GRID_SIZE = "gridSize";
    /** Represents the default value of the 'gridSize' property. */
    public static final int DEFAULT_GRID_SIZE = 1;

    /** Represents the 'font' property. */
    public static final String PROPERTY_FONT = "font";

    /** Represents the 'characters' property. */
    public static final String PROPERTY_CHARACTERS = "characters";

    /** Represents the 'selectedIndex' property. */
    public static final String PROPERTY_SELECTED_INDEX = "selectedIndex";

    private int visibleColumnCount = DEFAULT_VISIBLE_COLUMN_COUNT;

    private int visibleRowCount = DEFAULT_VISIBLE_ROW_COUNT;

    private int cellSize = DEFAULT_CELL_SIZE;

    private int cellSizeMode = CELL_SIZE_MODE_DEFAULT;

    private int cellSizeRefColumns = DEFAULT_CELL_SIZE_REF_COLUMNS;

    private int gridSize = DEFAULT_GRID_SIZE;

    private Font font;
    Font cellFont;

    private char[] characters;

    int selectedIndex = -1;
    int anchorIndex = -1;

    private int viewportWidth;

    private int columnCount;

    private int rowCount;

    private boolean cacheValid;

    final TextLayer cellPainter = new CellPainter();

    private final Log log = new Log();

    ActionDispatcher actionHandler;

    private final AutoscrollSupport autoscrollSupport = new AutoscrollSupport(this);

    final PageScroller pageScroller = new PageScroller(this);

    boolean adjusting;

    ComponentResizeListener resizeListener = new ComponentResizeListener();

    JViewport viewport;

    ViewportChangeListener viewportListener;

    Color selectionForeground;
    private Color selectionBackground;
    private Color gridColor;

    private Border focusBorder;

    /**
     * Allocates a new instance of {@code CharacterGrid}. The component
     * creates the event listeners for keyboard, mouse and page scroll
     * navigation.
     */
    public CharacterGrid() {
        // The colors are applied before the listeners exist. updateUI applies them again whenever
        // the look and feel changes.
        applyUiColors();

        setOpaque(true);
        setDoubleBuffered(true);

        setFocusable(true);
        setRedispatchMouseWheelEvents(true);
        addKeyListener(new KeyHandler());
        addMouseListener(new MouseClickHandler());
        addMouseMotionListener(new MouseDragHandler());
        addMouseWheelListener(new MouseWheelHandler());

        addFocusListener(new FocusRepaintListener());

        addComponentListener(resizeListener);
        addPropertyChangeListener("viewport", new ViewportChangeRegistrar());

        // A drag within 10 pixels of any edge triggers autoscrolling.
        autoscrollSupport.setAutoscrollInsets(new Insets(10, 10, 10, 10));
        autoscrollSupport.addPropertyChangeListener(new AutoscrollPropertyListener());

        // Paging jumps directly instead of animating.
        pageScroller.setAnimated(false);
        pageScroller.addPageScrollerListener(new PageScrollHandler());

        ToolTipManager.sharedInstance().registerComponent(this);
    }

    public final Log getLog() {
        return log;
    }

    /** Sets the action for the component. */
    public void setAction(Action action) {
        // A dispatcher is only created when there is a real action to hold. Clearing the action
        // when there is no dispatcher is a no-op.
        if (action != null || actionHandler != null) {
            if (actionHandler == null) {
                actionHandler = new ActionDispatcher();
            }
            actionHandler.setAction(action);
        }
    }

    /** Returns the action for the component, or {@code null} if there is none. */
    public Action getAction() {
        if (actionHandler != null) {
            return actionHandler.getAction();
        }
        return null;
    }

    /** Adds an {@code ActionListener} to the component. */
    public void addActionListener(ActionListener listener) {
        if (listener != null) {
            if (actionHandler == null) {
                actionHandler = new ActionDispatcher();
            }
            actionHandler.addListener(listener);
        }
    }

    /** Removes an {@code ActionListener} from the component. */
    public void removeActionListener(ActionListener listener) {
        if (actionHandler != null) {
            actionHandler.removeListener(listener);
        }
    }

    /**
     * Sets the 'visibleColumnCount' property value. The preferred scrollable
     * viewport size of the character grid is a function of the visible row
     * and column counts, regardless of the actual number of characters
     * present.
     *
     * @param visibleColumnCount the number of columns the grid will display,
     *      in {@code [1, INT_MAX]}
     */
    public void setVisibleColumnCount(int visibleColumnCount) {
        visibleColumnCount = Math.max(1, visibleColumnCount);
        if (visibleColumnCount != this.visibleColumnCount) {
            int oldValue = this.visibleColumnCount;
            this.visibleColumnCount = visibleColumnCount;
            invalidate();
            revalidate();
            repaint();
            firePropertyChange(PROPERTY_VISIBLE_COLUMN_COUNT, oldValue, visibleColumnCount);
        }
    }

    /** Returns the 'visibleColumnCount' property value. */
    public int getVisibleColumnCount() {
        return visibleColumnCount;
    }

    /**
     * Sets the 'visibleRowCount' property value. The preferred scrollable
     * viewport size of the character grid is a function of the visible row
     * and column counts, regardless of the actual number of characters
     * present.
     *
     * @param visibleRowCount the number of rows the grid will display,
     *      in {@code [1, INT_MAX]}
     */
    public void setVisibleRowCount(int visibleRowCount) {
        visibleRowCount = Math.max(1, visibleRowCount);
        if (visibleRowCount != this.visibleRowCount) {
            int oldValue = this.visibleRowCount;
            this.visibleRowCount = visibleRowCount;
            invalidate();
            revalidate();
            repaint();
            firePropertyChange(PROPERTY_VISIBLE_ROW_COUNT, oldValue, visibleRowCount);
        }
    }

    /** Returns the 'visibleRowCount' property value. */
    public int getVisibleRowCount() {
        return visibleRowCount;
    }

    /**
     * Sets the 'cellSize' property value. This property controls the size of
     * the individual cells in the grid; it also determines the font size used.
     *
     * @param cellSize the size of the cell in pixels, in the range
     *      {@code [20, 80]}
     */
    public void setCellSize(int cellSize) {
        cellSize = Math.min(Math.max(20, cellSize), 80);
        if (cellSize != this.cellSize) {
            int oldValue = this.cellSize;
            this.cellSize = cellSize;
            this.cellFont = deriveCellFont();
            // The guard keeps viewport-driven resizes from feeding back into the reference column
            // count. Without it, the cell size derived from 'cellSizeRefColumns' would in turn
            // rewrite that count.
            if (!adjusting && viewportWidth > 0) {
                // Only adjusted outside of viewport-driven changes, which
                // avoids update loops.
                setCellSizeRefColumns((viewportWidth + gridSize) / (this.cellSize + gridSize));
            }
            invalidateCache();
            updateTableSize();
            invalidate();
            revalidate();
            repaint();
            firePropertyChange(PROPERTY_CELL_SIZE, oldValue, cellSize);
        }
    }

    /** Returns the 'cellSize' property value. */
    public int getCellSize() {
        return cellSize;
    }

    /**
     * Sets the 'cellSizeMode' property value. This property controls how the
     * size of the individual cells in the grid is generated.
     *
     * @param cellSizeMode either {@code CELL_SIZE_MODE_FIXED} or
     *      {@code CELL_SIZE_MODE_FIT_WIDTH}
     */
    public void setCellSizeMode(int cellSizeMode) {
        if (cellSizeMode != this.cellSizeMode) {
            int oldValue = this.cellSizeMode;
            this.cellSizeMode = cellSizeMode;
            firePropertyChange(PROPERTY_CELL_SIZE_MODE, oldValue, cellSizeMode);
        }
    }

    /** Returns the 'cellSizeMode' property value. */
    public int getCellSizeMode() {
        return cellSizeMode;
    }

    /**
     * Sets the 'cellSizeRefColumns' property value. This property controls
     * the number of character columns used for cell size calculations in
     * {@code CELL_SIZE_MODE_FIT_WIDTH}; it is ignored in
     * {@code CELL_SIZE_MODE_FIXED}.
     *
     * @param cellSizeRefColumns the number of character columns used for
     *      cell size calculations, at least 8
     */
    public void setCellSizeRefColumns(int cellSizeRefColumns) {
        cellSizeRefColumns = Math.max(8, cellSizeRefColumns);
        if (cellSizeRefColumns != this.cellSizeRefColumns) {
            int oldValue = this.cellSizeRefColumns;
            this.cellSizeRefColumns = cellSizeRefColumns;
            firePropertyChange(PROPERTY_CELL_SIZE_REF_COLUMNS, oldValue, cellSizeRefColumns);
        }
    }

    /** Returns the 'cellSizeRefColumns' property value. */
    public int getCellSizeRefColumns() {
        return cellSizeRefColumns;
    }

    /**
     * Sets the 'gridSize' property value. The grid size is the width of a
     * single line of the drawn grid in pixels.
     *
     * @param gridSize the size of a grid line in pixels, in the range
     *      {@code [1, 255]}
     */
    public void setGridSize(int gridSize) {
        gridSize = Math.min(Math.max(1, gridSize), 255);
        if (gridSize != this.gridSize) {
            int oldValue = this.gridSize;
            this.gridSize = gridSize;
            invalidateCache();
            updateTableSize();
            invalidate();
            revalidate();
            repaint();
            firePropertyChange(PROPERTY_GRID_SIZE, oldValue, gridSize);
        }
    }

    /** Returns the 'gridSize' property value. */
    public int getGridSize() {
        return gridSize;
    }

    /**
     * Sets the font used for rendering characters. The cells are painted with
     * a font derived from it, sized to two thirds of the cell size. Changing
     * the font clears the selection.
     */
    @Override
    public void setFont(Font font) {
        if (!ObjectUtils.isEqual(font, this.font)) {
            Font oldFont = this.font;
            this.font = font;
            this.cellFont = deriveCellFont();
            invalidateCache();
            clearSelection();
            invalidate();
            revalidate();
            repaint();
            firePropertyChange(PROPERTY_FONT, oldFont, font);
        }
    }

    /**
     * Returns the font used for rendering characters, which is actually the
     * font as specified by the user, as opposed to an internally managed
     * version.
     */
    @Override
    public Font getFont() {
        return font;
    }

    private Font deriveCellFont() {
        // The multiplication and division are integer arithmetic before the cast, so the size is
        // truncated. For example, a cell size of 32 gives 21, not 21.33.
        return (font != null) ? font.deriveFont((float) (cellSize * 2 / 3)) : null;
    }

    private boolean isDisplayable(char c) {
        // The character '\0' is treated as an empty cell, because it is also what charAt returns
        // for invalid indices.
        return cellFont != null && c != '\0' && cellFont.canDisplay(c);
    }

    /**
     * Sets the characters to render and select from.
     *
     * @see #getCharacters()
     */
    public void setCharacters(char[] characters) {
        if (characters != this.characters) {
            char[] oldValue = this.characters;
            this.characters = characters;
            invalidateCache();
            updateTableSize();
            clearSelection();

            invalidate();
            revalidate();
            repaint();
            firePropertyChange(PROPERTY_CHARACTERS, oldValue, characters);
        }
    }

    /**
     * Returns the characters being rendered and selected from; note that an
     * empty array or {@code null} are handled such that the grid will simply
     * appear blank.
     *
     * @see #setCharacters(char[])
     */
    public char[] getCharacters() {
        return characters;
    }

    /** Returns the character at the specified index, or 0 if invalid. */
    public char charAt(int index) {
        return isValidIndex(index) ? characters[index] : 0;
    }

    /** Returns the index at which the character exists, or -1 if not found. */
    public int indexOfChar(char c) {
        if (characters != null) {
            int count = characters.length;
            for (int i = 0; i < count; ++i) {
                if (characters[i] == c) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Returns {@code true} if the specified index is a valid index in the
     * array of characters; note that this means even if it is within the
     * range of characters, it may have no corresponding font glyph.
     */
    public boolean isValidIndex(int index) {
        return characters != null && index >= 0 && index < characters.length;
    }

    /**
     * Sets the selected character. The character may be specified in terms of
     * its index in the characters array so that duplicate characters can be
     * distinguished.
     * <p>
     * If the character is visible, the grid will automatically scroll to the
     * character's location after selection if the argument is set to
     * {@code true}. It will also update the keyboard selection anchor.
     *
     * @see #setCharacters(char[])
     */
    public void setSelectedIndex(int index, boolean scroll) {
        selectIndex(index, true, scroll);
    }

    // setSelectedIndex(index, scroll) == selectIndex(index, true, scroll)
    void selectIndex(int index, boolean setAnchor, boolean scroll) {
        // Repeating the current index, or choosing an undisplayable cell, is silently ignored. In
        // that case no event fires and no scroll happens.
        if (index != selectedIndex && isSelectable(index)) {
            int oldValue = selectedIndex;
            selectedIndex = index;
            if (setAnchor) {
                anchorIndex = index;
            }
            // No cache reset needed; a repaint updates the selection display.
            repaint();
            firePropertyChange(PROPERTY_SELECTED_INDEX, oldValue, index);
            if (scroll) {
                scrollToSelected();
            }
        }
    }

    /**
     * Selects the specified character. If the character is visible, the grid
     * will automatically scroll to the character's location after selection
     * if the argument is set to {@code true}. It will also update the
     * keyboard selection anchor.
     *
     * @see #setCharacters(char[])
     */
    public void selectChar(char c, boolean scroll) {
        int index = indexOfChar(c);
        if (index != -1) {
            setSelectedIndex(index, scroll);
        }
    }

    private boolean isSelectable(int index) {
        // Index -1 is always selectable so that clearSelection works. With no characters, -1 is
        // the only selectable index.
        return characters != null
            ? index == -1 || isDisplayable(charAt(index))
            : index == -1;
    }

    /**
     * Returns the index of the selected character, or -1 if nothing is
     * selected.
     *
     * @see #setCharacters(char[])
     */
    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Clears any existing selection, also resetting the keyboard selection
     * anchor.
     */
    public void clearSelection() {
        setSelectedIndex(-1, false);
    }

    /**
     * Returns the selected character, or 0 if nothing is selected.
     */
    public char getSelectedChar() {
        return charAt(getSelectedIndex());
    }

    /**
     * Returns the selected character as a string, or the empty string if
     * nothing is selected.
     */
    public String getSelectedString() {
        char c = getSelectedChar();
        // Since 0 marks "no selection", a selected '\0' character also yields the empty string.
        return c != '\0' ? "" + c : "";
    }

    final Point getSelectedCenter() {
        Rectangle bounds = getCellBounds(getSelectedIndex());
        return bounds != null
            ? new Point(bounds.x + bounds.width / 2, bounds.y + bounds.height / 2)
            : null;
    }

    /**
     * Scrolls to the selected location in the character grid if this
     * component is contained in a {@code JViewport} instance and there is
     * a selection; otherwise, simply does nothing.
     * <p>
     * No invocations to {@code repaint()} or {@code revalidate()} are done
     * because this method has no effect on the size of any elements in the
     * grid.
     */
    public void scrollToSelected() {
        Rectangle bounds = getCellBounds(getSelectedIndex());
        if (bounds != null) {
            scrollRectToVisible(bounds);
        }
    }

    /**
     * Returns the index of the character at the specified visual grid
     * location. The lookup is only performed based on the position and
     * character count; no glyph is looked up in the current font to see if
     * the returned index is valid for use with the current font.
     *
     * @see #getCharacters()
     */
    public int cellIndex(int row, int column) {
        if (row >= 0 && row < rowCount
                && column >= 0 && column < columnCount) {
            int index = row * columnCount + column;
            if (isValidIndex(index)) {
                return index;
            }
        }
        return -1;
    }

    /** Returns the index of the character at the specified point. */
    public int indexAtPoint(int px, int py) {
        int gridStride = (cellSize + gridSize);
        // Half a grid line is added before dividing by the stride of cell plus line. With gridSize
        // 4 and cell 32, the stride is 36, so x = 34 maps to column 1 rather than column 0. With
        // gridSize 1 the offset is 0.
        return cellIndex((py + gridSize / 2) / gridStride, (px + gridSize / 2) / gridStride);
    }

    /** Returns the grid row that the specified index partially represents. */
    public int rowOf(int index) {
        return isValidIndex(index) ? index / columnCount : -1;
    }

    /** Returns the grid column that the specified index partially represents. */
    public int columnOf(int index) {
        return isValidIndex(index) ? index % columnCount : -1;
    }

    final Rectangle getCellBounds(int index) {
        return getCellRect(rowOf(index), columnOf(index));
    }

    final Rectangle getCellRect(int row, int column) {
        if (row >= 0 && row < rowCount
                && column >= 0 && column < columnCount) {
            return new Rectangle(column * (cellSize + gridSize), row * (cellSize + gridSize), cellSize, cellSize);
        }
        return null;
    }

    /**
     * Returns the first index at which the current font includes the
     * corresponding glyph, or -1 if no glyph is available for any character.
     */
    public int firstRenderableIndex() {
        if (characters != null && cellFont != null) {
            int count = characters.length;
            for (int index = 0; index < count; ++index) {
                if (isDisplayable(characters[index])) {
                    return index;
                }
            }
        }
        return -1;
    }

    /**
     * Returns the last index at which the current font includes the
     * corresponding glyph, or -1 if no glyph is available for any character.
     */
    public int lastRenderableIndex() {
        if (characters != null && cellFont != null) {
            int count = characters.length;
            for (int index = count - 1; index >= 0; --index) {
                if (isDisplayable(characters[index])) {
                    return index;
                }
            }
        }
        return -1;
    }

    /*
     * Finds the nearest renderable cell to the left or right of the index
     * within the same row; if there is none, -1 is returned.
     */
    int findNextInRow(int index, boolean back) {
        if (isValidIndex(index)) {
            int row = rowOf(index);
            int col = columnOf(index);
            if (back) {
                for (int test = col - 1; test >= 0; --test) {
                    int test_index = cellIndex(row, test);
                    if (isDisplayable(charAt(test_index))) {
                        return test_index;
                    }
                }
            } else {
                for (int test = col + 1; test < columnCount; ++test) {
                    int test_index = cellIndex(row, test);
                    if (isDisplayable(charAt(test_index))) {
                        return test_index;
                    }
                }
            }
        }
        return -1;
    }

    /*
     * Seeks the next renderable index in the rows behind or in front of the
     * index, retaining the same column as much as possible; the column
     * derives from the anchorIndex. With cycle set, the search starts at the
     * far end of the grid and runs towards the row of the index.
     *
     * The returned index is guaranteed to be visible using the internal font
     * if it is not -1.
     */
    int findNextInColumn(int index, boolean back, boolean cycle) {
        if (isValidIndex(index)) {
            int row = rowOf(index);
            // The column comes from the anchor, not from the current cell. Up and down moves leave
            // the anchor unchanged, so passing through a shorter or sparser row does not lose the
            // original column.
            int col = columnOf(anchorIndex);

            if (back) {
                // Without cycle, the search walks from the row above up to row 0. With cycle, it
                // walks from row 0 down to the row just above the current one.
                int limit = cycle ? 0 : row - 1;
                for (int test = limit, end = cycle ? row : -1, incr = cycle ? 1 : -1; test != end; test += incr) {
                    int test_index = nearestRenderableIndex(test, col);
                    if (test_index != -1) {
                        return test_index;
                    }
                }
            } else {
                // Without cycle, the search walks from the row below to the last row. With cycle,
                // it walks from the last row back up to the row just below the current one.
                int limit = cycle ? rowCount - 1 : row + 1;
                for (int test = limit, end = cycle ? row : rowCount, incr = cycle ? -1 : 1; test != end; test += incr) {
                    int test_index = nearestRenderableIndex(test, col);
                    if (test_index != -1) {
                        return test_index;
                    }
                }
            }
        }
        return -1;
    }

    /*
     * Maps a grid index to the character index; both are the same here.
     */
    int identityIndex(int index) {
        return index;
    }

    /*
     * If the exact position is not renderable in terms of this cell grid, the
     * method returns the closest renderable cell (in terms of character column
     * displacement) in the same row, or -1 if the row does not contain any
     * renderable characters at all.
     */
    int nearestRenderableIndex(int row, int col) {
        int exact_index = cellIndex(row, col);
        // charAt returns 0 for an index of -1, and isDisplayable rejects 0. So a column past the
        // end of a short last row falls through to the side searches.
        if (isDisplayable(charAt(exact_index))) {
            return exact_index;
        }

        int back_index = -1;
        for (int back = col - 1; back >= 0; --back) {
            int back_test = cellIndex(row, back);
            if (isDisplayable(charAt(back_test))) {
                back_index = back_test;
                break;
            }
        }

        int fwd_index = -1;
        for (int fwd = col + 1; fwd < columnCount; ++fwd) {
            int fwd_test = cellIndex(row, fwd);
            if (isDisplayable(charAt(fwd_test))) {
                fwd_index = fwd_test;
                break;
            }
        }

        if (back_index == -1 && fwd_index == -1) {
            return -1;
        } else if (back_index == -1) {
            return fwd_index;
        } else if (fwd_index == -1) {
            return back_index;
        } else {
            // When both neighbours are equally far, the cell to the left wins.
            return exact_index - back_index <= fwd_index - exact_index
                ? back_index
                : fwd_index;
        }
    }

    // Autoscrolls
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void setAutoscrolls(boolean autoscrolls) {
        autoscrollSupport.setAutoscrolls(autoscrolls);
    }

    @Override
    public boolean getAutoscrolls() {
        return autoscrollSupport.getAutoscrolls();
    }

    // JComponent method overrides
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void updateUI() {
        super.updateUI();
        applyUiColors();
    }

    private void applyUiColors() {
        setBackground(UIManager.getColor("List.background"));
        setForeground(UIManager.getColor("List.foreground"));
        selectionForeground = UIManager.getColor("List.selectionForeground");
        selectionBackground = UIManager.getColor("List.selectionBackground");
        gridColor = ArrowPainter.getInstance().deriveColor(
            getForeground(), 85);
        focusBorder = UIManager.getBorder("List.focusCellHighlightBorder");
    }

    /**
     * Returns the preferred size computed from the number of grid columns and
     * rows and the cell and grid sizes, at least as large as the enclosing
     * viewport, if any.
     */
    @Override
    public Dimension getPreferredSize() {
        if (isPreferredSizeSet()) {
            return super.getPreferredSize();
        }
        Dimension size = new Dimension();
        // At least one cell is reported so that an empty grid still has a nonzero size. For
        // example, one 32-pixel cell gives 32 by 32.
        int cols = Math.max(1, columnCount);
        int rows = Math.max(1, rowCount);
        size.width = cellSize * cols + (cols - 1) * gridSize;
        size.height = cellSize * rows + (rows - 1) * gridSize;

        JViewport viewport = getViewport();
        if (viewport != null) {
            // The grid is stretched to fill the viewport, so the background and grid lines cover
            // the whole visible area.
            size.width = Math.max(viewport.getWidth(), size.width);
            size.height = Math.max(viewport.getHeight(), size.height);
        }

        return size;
    }

    @Override
    public void paintComponent(Graphics g) {
        buildPaintCache();

        Graphics2D g2 = (Graphics2D) g;

        Color old_color = g.getColor();
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());

        if (cacheValid) {
            Rectangle clip = g.getClipBounds();
            if (clip == null) {
                clip = getVisibleRect();
            }

            Font oldFont = g.getFont();
            g.setFont(cellFont);

            Object oldAntialiasing = g2.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, AwtUtils.textAntialiasHint);

            // The selection background is filled before the grid lines and glyphs, so that both
            // are drawn on top of it.
            Rectangle selection_bounds = getCellBounds(getSelectedIndex());
            if (selection_bounds != null) {
                g.setColor(selectionBackground);
                g.fillRect(selection_bounds.x, selection_bounds.y,
                    selection_bounds.width, selection_bounds.height);
            }

            g.setColor(gridColor);
            int width = getWidth();
            int height = getHeight();
            // Vertical grid lines sit right after each cell, at x = cellSize + k * (cellSize +
            // gridSize). Lines are drawn across the whole component, including the area past the
            // last column.
            for (int column = cellSize; column < width; column += cellSize + gridSize) {
                if (clip.intersects(column, 0, column + gridSize - 1, height - 1)) {
                    g.fillRect(column, 0, gridSize, height);
                }
            }
            for (int row = cellSize; row < height; row += cellSize + gridSize) {
                if (clip.intersects(0, row, width - 1, row + gridSize - 1)) {
                    g.fillRect(0, row, width, gridSize);
                }
            }

            g2.setColor(getForeground());
            cellPainter.paint(g2);

            // The focus indicator is drawn last so that it overlays the glyph. It only appears
            // while the component has focus, which is why FocusRepaintListener repaints on focus
            // changes.
            if (selection_bounds != null && focusBorder != null && hasFocus()) {
                focusBorder.paintBorder(this, g2,
                    selection_bounds.x, selection_bounds.y,
                    selection_bounds.width, selection_bounds.height);
            }

            // The font and antialiasing hint are restored because the Graphics object is shared
            // with later painting.
            g2.setFont(oldFont);

            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, oldAntialiasing);
        }

        g.setColor(old_color);
    }

    // Internal methods
    ///////////////////////////////////////////////////////////////////////////

    void setViewportWidth(int width) {
        if (width != this.viewportWidth) {
            // The width is stored before setCellSize runs, because both setCellSize and
            // updateTableSize read 'viewportWidth'.
            this.viewportWidth = width;
            if (cellSizeMode == CELL_SIZE_MODE_FIT_WIDTH) {
                // The cell size is derived so that 'cellSizeRefColumns' cells plus their grid
                // lines fill the width. For example, (400 + 1) / 16 - 1 gives 24. setCellSize then
                // clamps the result to [20, 80].
                setCellSize((viewportWidth + gridSize) / cellSizeRefColumns - gridSize);
            }
            updateTableSize();
            // Scrolling follows the table update because the selected cell's bounds depend on the
            // new column count.
            scrollToSelected();
        }
    }

    private void updateTableSize() {
        // This counts how many cells and the lines between them fit the width, with a minimum of
        // one column. For example, (400 + 1) / (32 + 1) gives 12 columns, which occupy 12 * 32 +
        // 11 * 1 = 395 pixels.
        int column_count = Math.max(1, (viewportWidth + gridSize) / (cellSize + gridSize));
        // The last row may be partial. For example, 100 characters in 12 columns gives ceil(8.33)
        // = 9 rows. An empty array or null gives 0 rows.
        int row_count = (characters != null)
            ? (int) Math.ceil((float) characters.length / column_count)
            : 0;
        if (column_count != columnCount || row_count != rowCount) {
            Dimension oldValue = new Dimension(columnCount, rowCount);
            Dimension newValue = new Dimension(column_count, row_count);
            this.rowCount = row_count;
            this.columnCount = column_count;
            invalidateCache();
            firePropertyChange("tableSize", oldValue, newValue);
        }
    }

    /** Returns the number of columns in the cell grid. */
    public int getColumnCount() {
        return columnCount;
    }

    /** Returns the number of rows in the cell grid. */
    public int getRowCount() {
        return rowCount;
    }

    /**
     * Returns the size of the character cell grid where the width represents
     * the total number of columns and the height represents the total number
     * of rows in the grid.
     */
    public Dimension getTableSize() {
        return new Dimension(columnCount, rowCount);
    }

    private void invalidateCache() {
        // Only the first invalidation after a build resets the painter and schedules layout and
        // repaint. Later calls do nothing until the next paint rebuilds the cache.
        if (cacheValid) {
            cacheValid = false;
            cellPainter.reset();
            invalidate();
            revalidate();
            repaint();
        }
    }

    private void buildPaintCache() {
        // Both a cell font and characters are required to build the cache. Without them
        // 'cacheValid' stays false, and paintComponent draws only the background.
        if (!cacheValid && cellFont != null && characters != null) {
            cellPainter.reset();
            cellPainter.setFont2(cellFont);
            int count = characters.length;
            for (int index = 0; index < count; ++index) {
                Rectangle cell_bounds = getCellBounds(index);
                char c = charAt(index);
                // Undisplayable characters still get an entry, with null text. This keeps the
                // painter's entry indices equal to character indices, which colorAt compares
                // against 'selectedIndex'.
                String text = cellFont.canDisplay(c) ? "" + c : null;
                cellPainter.addText(cell_bounds.x, cell_bounds.y, cell_bounds.width, cell_bounds.height,
                    text, 1, 1);
            }
            // The cache stays valid until invalidateCache runs. That happens on changes to font,
            // characters, cell size, grid size or table size.
            cacheValid = true;
        }
    }

    final void relayPropertyChange(PropertyChangeEvent evt) {
        firePropertyChange(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
    }

    // Scrollable implementation
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public boolean getScrollableTracksViewportWidth() {
        JViewport viewport = getViewport();
        // The grid follows the viewport width once at least one cell fits. The column count is
        // then driven by the width, not by horizontal scrolling.
        return viewport != null
            ? viewport.getWidth() >= cellSize
            : false;
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
        // Height never tracks the viewport; extra rows are reached by vertical scrolling.
        return false;
    }

    @Override
    public Dimension getPreferredScrollableViewportSize() {
        // This depends only on the visible counts, not on the number of characters. For example,
        // 16 columns of 32 pixels with 1-pixel lines gives 16 * 32 + 15 = 527 pixels.
        return new Dimension(cellSize * visibleColumnCount + (visibleColumnCount - 1) * gridSize,
                             cellSize * visibleRowCount + (visibleRowCount - 1) * gridSize);
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        switch (orientation) {
            case SwingConstants.HORIZONTAL:
                // The value is always a whole number of strides, so a block scroll stays aligned
                // to cell boundaries.
                return ((int) Math.ceil(visibleRect.width / (cellSize + gridSize))) * (cellSize + gridSize);

            case SwingConstants.VERTICAL:
                return ((int) Math.ceil(visibleRect.height / (cellSize + gridSize))) * (cellSize + gridSize);

            default:
                return cellSize + gridSize;
        }
    }

    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        // One unit is exactly one cell plus one grid line.
        return cellSize + gridSize;
    }

    // Autoscroll implementation
    ///////////////////////////////////////////////////////////////////////////

    public void setAutoscrollInsets(Insets insets) {
        autoscrollSupport.setAutoscrollInsets(insets);
    }

    @Override
    public Insets getAutoscrollInsets() {
        return autoscrollSupport.getAutoscrollInsets();
    }

    @Override
    public void autoscroll(Point cursorLocn) {
        autoscrollSupport.autoscroll(cursorLocn);
    }

    // Cell painter
    ///////////////////////////////////////////////////////////////////////////

    final class CellPainter extends TextLayer {

        @Override
        protected Color colorAt(int index, Color defaultColor) {
            // The selected cell's glyph is drawn in the selection foreground. No cache rebuild is
            // needed, because the comparison is made at paint time.
            if (index == selectedIndex) {
                return selectionForeground;
            }
            return defaultColor;
        }
    }

    // Event listener classes
    ///////////////////////////////////////////////////////////////////////////

    final class ViewportChangeRegistrar implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            try {
                // Exactly one width source is active at a time: the viewport's change listener
                // when there is a viewport, otherwise this component's own resize listener. The
                // previous source is detached before the new one is attached.
                if (viewport != null) {
                    viewport.removeChangeListener(viewportListener);
                    viewportListener = null;
                } else {
                    removeComponentListener(resizeListener);
                    resizeListener = null;
                }

                viewport = getViewport();

                if (viewport != null) {
                    viewportListener = new ViewportChangeListener();
                    viewport.addChangeListener(viewportListener);
                } else {
                    resizeListener = new ComponentResizeListener();
                    addComponentListener(resizeListener);
                }
            } catch (Throwable throwable) {
                getLog().throwable(throwable);
            }
        }
    }

    final class ComponentResizeListener extends ComponentAdapter {

        @Override
        public void componentResized(ComponentEvent e) {
            try {
                // 'adjusting' marks the width change as viewport-driven so that setCellSize leaves
                // 'cellSizeRefColumns' alone. The finally block clears the flag even if an
                // exception is thrown.
                adjusting = true;
                try {
                    setViewportWidth(getWidth());
                } catch (Throwable throwable) {
                    getLog().throwable(throwable);
                }
            } finally {
                adjusting = false;
            }
        }
    }

    final class ViewportChangeListener implements ChangeListener {

        @Override
        public void stateChanged(ChangeEvent e) {
            try {
                // This works the same way as the resize listener, but takes the width of the
                // enclosing viewport rather than the component's own width.
                adjusting = true;
                try {
                    setViewportWidth(viewport.getWidth());
                } catch (Throwable throwable) {
                    getLog().throwable(throwable);
                }
            } finally {
                adjusting = false;
            }
        }
    }

    final class FocusRepaintListener implements FocusListener {

        @Override
        public void focusGained(FocusEvent e) {
            repaint();
        }

        @Override
        public void focusLost(FocusEvent e) {
            repaint();
        }
    }

    final class MouseClickHandler extends MouseAdapter {

        @Override
        public void mousePressed(MouseEvent e) {
            try {
                if (e.isConsumed()) {
                    return;
                }

                if (e.getButton() != MouseEvent.BUTTON1) {
                    return;
                }

                // Focus is requested first so that the focus indicator and keyboard navigation
                // apply to the newly selected cell.
                requestFocusInWindow();

                int index = indexAtPoint(e.getX(), e.getY());
                if (index != -1) {
                    setSelectedIndex(index, true);
                    // For a double click, the selection is made on the press and the action then
                    // fires for that cell. The event is consumed so that other listeners do not
                    // handle it again.
                    if (e.getClickCount() >= 2) {
                        e.consume();
                        if (actionHandler != null) {
                            actionHandler.dispatchEvent(this);
                        }
                    }
                }
            } catch (Throwable throwable) {
                getLog().throwable(throwable);
            }
        }
    }

    final class MouseDragHandler extends MouseMotionAdapter {

        @Override
        public void mouseDragged(MouseEvent e) {
            try {
                if (e.isConsumed()) {
                    return;
                }

                // Dragging only updates the selection while button 1 is held. The anchor is kept,
                // so the column used for up and down moves stays where the press set it.
                if (0 == (e.getModifiersEx() & InputEvent.BUTTON1_DOWN_MASK)) {
                    return;
                }

                int index = indexAtPoint(e.getX(), e.getY());
                if (index != -1) {
                    setSelectedIndex(index, false);
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }

    final class MouseWheelHandler implements MouseWheelListener {

        @Override
        public void mouseWheelMoved(MouseWheelEvent e) {
            try {
                scrollByMouseWheelEvent(e, true);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }

    final class KeyHandler extends KeyAdapter {

        @Override
        public void keyPressed(KeyEvent e) {
            try {
                if (e.isConsumed()) {
                    return;
                }

                switch (e.getKeyCode()) {
                    case KeyEvent.VK_ENTER:
                        e.consume();
                        if (actionHandler != null) {
                            actionHandler.dispatchEvent(this);
                        }
                        break;

                    case KeyEvent.VK_LEFT:
                    {
                        e.consume();
                        int next_index = findNextInRow(getSelectedIndex(), true);
                        if (next_index != -1) {
                            setSelectedIndex(next_index, true);
                        }
                    }
                    break;

                    case KeyEvent.VK_RIGHT:
                    {
                        e.consume();
                        int next_index = findNextInRow(getSelectedIndex(), false);
                        if (next_index != -1) {
                            setSelectedIndex(next_index, true);
                        }
                    }
                    break;

                    case KeyEvent.VK_UP:
                    {
                        e.consume();
                        int next_index = findNextInColumn(getSelectedIndex(), true, false);
                        if (next_index != -1) {
                            // Vertical moves keep the anchor so that the original column is
                            // retained across rows. Horizontal moves above reset it.
                            selectIndex(next_index, false, true);
                        }
                    }
                    break;

                    case KeyEvent.VK_DOWN:
                    {
                        e.consume();
                        int next_index = findNextInColumn(getSelectedIndex(), false, false);
                        if (next_index != -1) {
                            selectIndex(next_index, false, true);
                        }
                    }
                    break;

                    case KeyEvent.VK_PAGE_UP:
                    {
                        e.consume();
                        // Paging is delegated to the page scroller. The selection is moved by the
                        // PageScrollHandler callbacks.
                        pageScroller.scroll(true);
                    }
                    break;

                    case KeyEvent.VK_PAGE_DOWN:
                    {
                        e.consume();
                        pageScroller.scroll(false);
                    }
                    break;
                }
            } catch (Throwable throwable) {
                getLog().throwable(throwable);
            }
        }
    }

    final class AutoscrollPropertyListener implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            relayPropertyChange(evt);
        }
    }

    final class PageScrollHandler implements ClipboardListener {

        private boolean active;

        private float anchorX;
        private int offsetY;

        private float fractionFor(boolean forward, boolean backward) {
            // These are the positions within the view, as a fraction of its width or height, where
            // a selection that is out of view gets placed. A selection off the leading edge goes
            // to 1/6, one off the trailing edge goes to about 5/6, and otherwise it goes to the
            // middle.
            return forward ? 1F / 6 : backward ? 0.8333334F : .5F;
        }

        @Override
        public void notify(PageScrollEvent evt) {
            if (!active) {
                Rectangle rect = getViewport().getViewRect();
                Point point = getSelectedCenter();

                // A nonzero outcode means the selected cell's center is outside the visible
                // rectangle. Only then is the selection pulled into view.
                int outcode = point != null ? rect.outcode(point.x, point.y) : 0;
                if (outcode != 0) {
                    float xfract = fractionFor((outcode & Rectangle.OUT_LEFT) != 0, (outcode & Rectangle.OUT_RIGHT) != 0);
                    float yfract = fractionFor((outcode & Rectangle.OUT_TOP) != 0, (outcode & Rectangle.OUT_BOTTOM) != 0);

                    // For example, a view starting at y = 330 with height 198, after a selection
                    // off the top, gives y = 330 + 33 = 363.
                    int x = (int) Math.floor(rect.getX() + rect.getWidth() * xfract);
                    int y = (int) Math.floor(rect.getY() + rect.getHeight() * yfract);

                    int new_index = indexAtPoint(x, y);
                    if (new_index != -1) {
                        setSelectedIndex(new_index, false);
                    }
                }
            }
        }

        @Override
        public void clear() {
            if (active) {
                active = false;

                anchorX = 0;
                offsetY = 0;
            }
        }

        @Override
        public void remove(PageScrollEvent evt) {
            if (!active) {
                JViewport viewport = getViewport();
                Rectangle rect = viewport.getViewRect();
                Point scroll_location = viewport.getViewPosition();
                Point point = getSelectedCenter();

                // The anchor is only recorded when the selection is visible. The later reset uses
                // it to keep the selection at the same offset from the top of the view.
                if (point != null && rect.contains(point)) {
                    anchorX = getPoint(point).x;
                    // The offset is measured from the top of the view, so after the view scrolls
                    // the same screen position maps to a new row.
                    offsetY = point.y - scroll_location.y;

                    active = true;
                }
            }
        }

        @Override
        public void reset() {
            if (active) {
                JViewport viewport = getViewport();
                if (viewport != null) {
                    Point scroll_location = viewport.getViewPosition();
                    // Only the x coordinate of the stored anchor is used; y comes from the stored
                    // offset.
                    Point point = getPoint(new Point2D.Double(anchorX, 0));

                    // The selection is re-picked at the stored horizontal position and the stored
                    // vertical offset within the scrolled view.
                    int new_index = identityIndex(indexAtPoint(point.x, scroll_location.y + offsetY));
                    if (new_index != -1) {
                        setSelectedIndex(new_index, false);
                    }
                }
            }
        }

        @Override
        public void add(PageScrollEvent evt) {
            // The cycle search starts at the far end of the grid, so paging selects the farthest
            // renderable row in the paging direction. The anchor is kept so that the column is
            // preserved.
            int next_index = findNextInColumn(getSelectedIndex(), evt.isBackward(), true);
            if (next_index != -1) {
                selectIndex(next_index, false, false);
            }
        }
    }
}
