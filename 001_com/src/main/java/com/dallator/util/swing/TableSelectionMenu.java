/*
 * A popup that lets the user pick a table size by hovering over or arrowing through a grid of
 * cells, then confirm it with a click, Enter or Space. Mouse motion and arrow keys both go through
 * setColumns and setRows, which clamp the value, repaint and refresh the size label. The grid
 * marks the top-left columns×rows block as selected. Confirming hides the popup and then fires an
 * action event, while Cancel only hides it. Showing the popup again resets the pick to 1 x 1.
 */
package com.dallator.util.swing;

import com.dallator.util.awt.ActionListenerSupport;
import com.dallator.util.awt.Painter;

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
 * A popup menu for picking the number of columns and rows of a table.
 */
public abstract class TableSelectionMenu
        extends JPopupMenu
{
    /**
     * Holds the Action and the listeners that are notified when a size is confirmed.
     */
    final ActionListenerSupport actionSupport = new ActionListenerSupport();

    GridPanel gridPanel;

    JPanel buttonPanel;
    
    private JLabel sizeLabel;
    
    /**
     * The current pick is 1-based. The setters keep columns in 1..maxColumns and rows in
     * 1..maxRows.
     */
    int columns = 1;
    
    int rows = 1;
    
    /**
     * Together with maxRows, this fixes the grid at 8 by 6 cells. Painting, sizing and mouse
     * mapping all divide by these values.
     */
    int maxColumns = 8;
    
    int maxRows = 6;

    public TableSelectionMenu()
    {
        super();
        setFocusCycleRoot(true);

        JPanel contentPanel = new JPanel();
        contentPanel.setLayout(new BorderLayout());
        contentPanel.setBorder(new EmptyBorder(1, 1, 1, 1));
        add(contentPanel);
        
        buttonPanel = new JPanel();
        buttonPanel.setLayout(new BorderLayout());
        buttonPanel.setBorder(new EmptyBorder(1, 0, 0, 0));
        contentPanel.add(buttonPanel, BorderLayout.SOUTH);
        
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new CloseListener());
        buttonPanel.add(cancelButton, BorderLayout.WEST);
        
        sizeLabel = new JLabel();
        sizeLabel.setBorder(new EmptyBorder(0, 5, 0, 0));
        buttonPanel.add(sizeLabel, BorderLayout.CENTER);
        // The setters refresh the label only on a change, so the initial 1 x 1 text has to be set
        // here.
        updateLabel();
        
        gridPanel = new GridPanel();
        gridPanel.addMouseListener(new DialogMouseListener());
        gridPanel.addMouseMotionListener(new DialogMouseMotionListener());
        contentPanel.add(gridPanel, BorderLayout.CENTER);
    }

    public void setAction(Action a)
    {
        actionSupport.setAction(a);
    }

    public Action getAction()
    {
        return actionSupport.getAction();
    }

    public void addActionListener(ActionListener listener)
    {
        actionSupport.addActionListener(listener);
    }

    public void removeActionListener(ActionListener listener)
    {
        actionSupport.removeActionListener(listener);
    }

    public void setColumns(int columns)
    {
        // Clamps the value before comparing it: setColumns(0) gives 1 and setColumns(12) gives 8.
        // A value equal to the current one causes no repaint.
        columns = Math.min(Math.max(columns, 1), maxColumns);
        if (columns != this.columns)
        {
            this.columns = columns;
            repaint();
            updateLabel();
        }
    }
    
    public int getColumns()
    {
        return columns;
    }
    
    public void setRows(int rows)
    {
        // The same clamp as setColumns, bounded by maxRows.
        rows = Math.min(Math.max(rows, 1), maxRows);
        if (rows != this.rows)
        {
            this.rows = rows;
            repaint();
            updateLabel();
        }
    }
    
    public int getRows()
    {
        return rows;
    }
    
    public void setVisible(boolean b)
    {
        super.setVisible(b);
        if (b)
        {
            // The reset happens only when the popup is shown. Hiding leaves the pick intact, so
            // listeners fired after setVisible(false) still read the chosen size.
            setColumns(1);
            setRows(1);
        }
    }
    
    private void updateLabel()
    {
        sizeLabel.setText("" + columns + " x " + rows + " Table");
    }
    
    final class GridPanel
            extends JComponent
    {
        public Color grid = Painter.getPainter().getGrayColor(UIManager.getColor("Label.foreground"), 50);
        
        public Color background = UIManager.getColor("TextPane.background");

        public Color foreground = UIManager.getColor("TextPane.selectionBackground");
        
        public GridPanel()
        {
            super();
            setFocusable(true);
            addKeyListener(new KeyboardListener());
        }

        public Dimension getPreferredSize()
        {
            // Cells are square, and the grid is about as wide as the button row. For example, a
            // 150-pixel button row gives ceil(150/8) = 19, so the preferred size is 152 x 114.
            // Cells are never narrower than 18 pixels.
            final int cellWidth = Math.max(18, (int)Math.ceil((float)buttonPanel.getPreferredSize().width / maxColumns));
            
            return new Dimension(cellWidth * maxColumns, cellWidth * maxRows);
        }
        
        public void paintComponent(Graphics g)
        {
            super.paintComponent(g);
            
            // Integer division, so any leftover pixels at the right or bottom edge are not
            // painted.
            final int width = getWidth() / maxColumns;
            final int height = getHeight() / maxRows;
            for (int y = 0; y < maxRows; y++)
            for (int x = 0; x < maxColumns; x++)
            {
                paintCell(g, x * width, y * height, width, height, (x < columns) && (y < rows));
            }
        }
        
        private void paintCell(Graphics g, int x, int y, int width, int height, boolean selected)
        {
            g.setColor(grid);
            // The outline is inset one pixel and the fill two pixels. This leaves the outer pixel
            // ring of each cell blank, which gives a two-pixel gap between neighbouring cells.
            g.drawRect(x + 1, y + 1, width - 3, height - 3);
            
            if (selected)
                 g.setColor(foreground);
              else
                 g.setColor(background);

            g.fillRect(x + 2, y + 2, width - 4, height - 4);
        }
        
        final class KeyboardListener
                extends KeyAdapter
        {
            public void keyPressed(KeyEvent keyEvent)
            {
                final int code = keyEvent.getKeyCode();
                // Each arrow key moves the pick by one cell. Presses past an edge are absorbed by
                // the clamping in the setters.
                if (code == KeyEvent.VK_LEFT)
                {
                    setColumns(getColumns() - 1);
                    
                } else
                if (code == KeyEvent.VK_RIGHT)
                {
                    setColumns(getColumns() + 1);
                    
                } else
                if (code == KeyEvent.VK_UP)
                {
                    setRows(getRows() - 1);
                    
                } else
                if (code == KeyEvent.VK_DOWN)
                {
                    setRows(getRows() + 1);
                    
                } else
                if ((code == KeyEvent.VK_ENTER) ||
                    (code == KeyEvent.VK_SPACE))
                {
                    // Hides the popup before firing, without resetting the pick, so listeners see
                    // the final size.
                    TableSelectionMenu.this.setVisible(false);
                    actionSupport.fireActionEvent(TableSelectionMenu.this);
                }
            }
        }
    }

    final class DialogMouseListener
            extends MouseAdapter
    {
        public void mouseClicked(MouseEvent mouseEvent)
        {
            // A click with any button confirms whatever the pointer last selected.
            setVisible(false);
            actionSupport.fireActionEvent(TableSelectionMenu.this);
        }
    }

    final class DialogMouseMotionListener
            extends MouseMotionAdapter
    {
        public void mouseMoved(MouseEvent mouseEvent)
        {
            if (isVisible())
            {
                // Maps the pointer to a 1-based cell index. For example, a grid 152 pixels wide
                // has 19-pixel cells, so x = 40 gives 40 / 19 + 1 = 3 columns.
                setColumns(mouseEvent.getX() / (gridPanel.getWidth() / maxColumns) + 1);
                setRows(mouseEvent.getY() / (gridPanel.getHeight() / maxRows) + 1);
            }
        }
    }

    final class CloseListener
            implements ActionListener
    {
        public void actionPerformed(ActionEvent actionEvent)
        {
            // Cancel hides the popup without firing, so no size is delivered.
            setVisible(false);
        }
    }
}
