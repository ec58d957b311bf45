package com.dallator.util.swing;

import com.dallator.util.awt.ActionDispatcher;
import com.dallator.util.awt.ArrowPainter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * Popup menu that lets the user pick a table size by hovering over, clicking or using the arrow
 * keys on a grid of up to maxColumns x maxRows cells. The current selection is always at least 1 x
 * 1.
 */
public abstract class TableSizeMenu extends JPopupMenu {
    final ActionDispatcher actionHandler = new ActionDispatcher();
    GridCanvas grid;
    JPanel footer;

    private JLabel sizeLabel;

    int columns = 1;
    int rows = 1;
    int maxColumns = 8;
    int maxRows = 6;

    public TableSizeMenu() {
        super();

        // Keeps keyboard focus traversal inside the popup so the grid can receive arrow, Enter and
        // Space keys.
        setFocusCycleRoot(true);

        JPanel border = new JPanel();
        border.setLayout(new BorderLayout());
        border.setBorder(new EmptyBorder(1, 1, 1, 1));
        add(border);

        footer = new JPanel();
        footer.setLayout(new BorderLayout());
        footer.setBorder(new EmptyBorder(1, 0, 0, 0));
        border.add(footer, BorderLayout.SOUTH);

        // cancel button
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(new CancelListener());
        footer.add(cancel, BorderLayout.WEST);

        // size label
        sizeLabel = new JLabel();
        sizeLabel.setBorder(new EmptyBorder(0, 5, 0, 0));
        footer.add(sizeLabel, BorderLayout.CENTER);
        // Must run after sizeLabel is assigned, because updateSizeLabel dereferences it.
        updateSizeLabel();

        grid = new GridCanvas();
        grid.addMouseListener(new GridClickListener());
        grid.addMouseMotionListener(new GridHoverListener());
        border.add(grid, BorderLayout.CENTER);
    }

    /**
     * Assign an action to dispatch to listeners whenever the user selects a table size (optional). A selection happens when:
     * <ul>
     * <li> the user clicks the grid
     * <li> the user presses Space or Enter while the grid is focused
     * </ul>
     * */
    public void setAction(Action action) {
        actionHandler.setAction(action);
    }

    /**
     * Return the assigned Action to dispatch to listeners whenever the user selects a table size (optional). A selection happens when:
     * <ul>
     * <li> the user clicks the grid
     * <li> the user presses Space or Enter while the grid is focused
     * </ul>
     * */
    public Action getAction() {
        return actionHandler.getAction();
    }

    /**
     * Register the provided listener to be notified whenever the user selects a table size. A selection happens when:
     * <ul>
     * <li> the user clicks the grid
     * <li> the user presses Space or Enter while the grid is focused
     * </ul>
     * */

    public void addActionListener(ActionListener l) {
        actionHandler.addListener(l);
    }

    /**
     * Remove the provided listener from the list of listeners being notified when the user selects a table size.
     * */
    public void removeActionListener(ActionListener l) {
        actionHandler.removeListener(l);
    }

    /**
     * Clamps the value to 1..maxColumns, so 0 or negatives become 1 and 20 becomes 8 with the
     * defaults. It repaints and relabels only when the clamped value actually changes.
     */
    public void setColumns(int columns) {
        int newColumns = Math.min(Math.max(columns, 1), maxColumns);
        if (newColumns != this.columns) {
            this.columns = newColumns;
            repaint();
            updateSizeLabel();
        }
    }

    public int getColumns() {
        return columns;
    }

    /**
     * Clamps the value to 1..maxRows, so 0 or negatives become 1 and 9 becomes 6 with the
     * defaults. It repaints and relabels only when the clamped value actually changes.
     */
    public void setRows(int rows) {
        int newRows = Math.min(Math.max(rows, 1), maxRows);
        if (newRows != this.rows) {
            this.rows = newRows;
            repaint();
            updateSizeLabel();
        }
    }

    public int getRows() {
        return rows;
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);

        // reset the selection to a single cell
        if (visible) {
            // Runs after super.setVisible, so every time the popup opens it starts from 1 x 1,
            // whatever was chosen the previous time.
            setColumns(1);
            setRows(1);
        }
    }

    private void updateSizeLabel() {
        sizeLabel.setText("" + columns + " x " + rows + " Table");
    }

    final class CancelListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            setVisible(false);
        }
    }

    final class GridClickListener extends MouseAdapter {
        public void mouseClicked(MouseEvent mouseEvent) {
            // The popup is hidden before dispatch. Since hiding never resets the selection,
            // listeners still read the chosen columns and rows.
            setVisible(false);
            actionHandler.dispatchEvent(this);
        }
    }

    final class GridHoverListener extends MouseMotionAdapter {
        public void mouseMoved(MouseEvent mouseEvent) {
            // Motion events can still arrive after a click has hidden the popup; this check keeps
            // them from changing the chosen size.
            if (isVisible()) {
                // Maps the pointer to a 1-based cell index. For a 144 px wide grid with 8 columns,
                // x = 40 gives 40 / 18 + 1 = 3. The divisor becomes zero, and the division throws,
                // when the grid is narrower than maxColumns pixels.
                setColumns(mouseEvent.getX() / (grid.getWidth() / maxColumns) + 1);
                setRows(mouseEvent.getY() / (grid.getHeight() / maxRows) + 1);
            }
        }
    }

    final class GridCanvas extends JComponent {
        public Color gridColor = ArrowPainter.getInstance().withAlpha(UIManager.getColor("Label.foreground"), 50);
        public Color background = UIManager.getColor("TextPane.background");
        public Color foreground = UIManager.getColor("TextPane.selectionBackground");

        public GridCanvas() {
            setFocusable(true);
            addKeyListener(new GridKeyListener());
        }

        public Dimension getPreferredSize() {
            // Makes the cells square, at least 18 px, and wide enough that the grid matches the
            // footer width. For example, a 170 px footer gives ceil(170 / 8) = 22, so the
            // preferred size is 176 x 132.
            int width = Math.max(18, (int) Math.ceil(footer.getPreferredSize().width / (float) maxColumns));
            return new Dimension(maxColumns * width, maxRows * width);
        }

        public void paintComponent(Graphics g) {
            super.paintComponent(g);
            int columnWidth = getWidth() / maxColumns;
            int rowHeight = getHeight() / maxRows;
            for (int iRow = 0; iRow < maxRows; iRow++) {
                for (int iColumn = 0; iColumn < maxColumns; iColumn++) {
                    // A cell is drawn as selected when it lies inside the top-left columns x rows
                    // block.
                    paintCell(g, iColumn * columnWidth, iRow * rowHeight, columnWidth, rowHeight, iColumn < columns && iRow < rows);
                }
            }
        }

        private void paintCell(Graphics g, int x, int y, int width, int height, boolean selected) {
            g.setColor(gridColor);
            // Leaves a 1 px margin on each side, so neighbouring cells have a 2 px gap between
            // their outlines. The fill sits 1 px inside the outline.
            g.drawRect(x + 1, y + 1, width - 3, height - 3);
            if (selected) {
                g.setColor(foreground);
            } else {
                g.setColor(background);
            }
            g.fillRect(x + 2, y + 2, width - 4, height - 4);
        }

        final class GridKeyListener extends KeyAdapter {
            public void keyPressed(KeyEvent keyEvent) {
                int keyCode = keyEvent.getKeyCode();
                if (keyCode == KeyEvent.VK_LEFT) {
                    setColumns(getColumns() - 1);
                } else if (keyCode == KeyEvent.VK_RIGHT) {
                    setColumns(getColumns() + 1);
                } else if (keyCode == KeyEvent.VK_UP) {
                    setRows(getRows() - 1);
                } else if (keyCode == KeyEvent.VK_DOWN) {
                    setRows(getRows() + 1);
                } else if (keyCode == KeyEvent.VK_ENTER || keyCode == KeyEvent.VK_SPACE) {
                    // Qualified with TableSizeMenu.this because GridCanvas inherits its own
                    // setVisible from JComponent.
                    TableSizeMenu.this.setVisible(false);
                    actionHandler.dispatchEvent(this);
                }
            }
        }
    }
}
