package com.dallator.util.swing;

import com.dallator.util.awt.ActionDispatcher;
import com.dallator.util.awt.PaintHelper;
import com.dallator.util.awt.PixelAligner;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * Grid or Insert Table Menu that responds to mouse movement and key navigation to select
 * rows and columns of a table. Notifies listeners when a selection is confirmed.
 */
public abstract class TableSizeMenu extends JPopupMenu {
  //
  //
  // Private Fields
  //
  //

  /**
   * Action dispatcher used to notify interested parties.
   */
  final ActionDispatcher notifier = new ActionDispatcher( );

  /**
   * The representation of the grid that allows the user to select the rows and columns.
   */
  GridCanvas gridCanvas;

  /**
   * The panel at the bottom that offers the "[cancel] | num cols x num rows" label.
   */
  JPanel footer;

  /**
   * The value of the "N x M" table value label.
   */
  private JLabel sizeLabel;

  /**
   * The number of columns selected by clicking, moving around, or keyboard.
   */
  int selectedColumns = 1;

  /**
   * The number of rows selected by clicking, moving around, or keyboard.
   */
  int selectedRows = 1;

  /**
   * The maximum number of columns to offer in the grid
   */
  int maxColumns = 8;

  /**
   * The maximum number of rows to offer in the grid
   */
  int maxRows = 6;

  //
  //
  // Constructor
  //
  //

  /**
   * Default Constructor
   */
  public TableSizeMenu( ) {
    super( );
    // Keeps keyboard focus traversal inside the popup, so the arrow keys stay with the grid
    // canvas.
    setFocusCycleRoot( true );

    // Hold everything in a border-padded root panel

    JPanel rootPanel = new JPanel( );
    rootPanel.setLayout( new BorderLayout( ) );
    rootPanel.setBorder( new EmptyBorder( 1, 1, 1, 1 ) );
    add( rootPanel );

    // The footer panel is put in the south and holds the "Cancel" button and the
    // size label.

    footer = new JPanel( );
    footer.setLayout( new BorderLayout( ) );
    footer.setBorder( new EmptyBorder( 1, 0, 0, 0 ) );
    rootPanel.add( footer, BorderLayout.SOUTH );

    JButton button = new JButton( "Cancel" );
    button.addActionListener( new CancelListener( ) );
    footer.add( button, BorderLayout.WEST );

    sizeLabel = new JLabel( );
    sizeLabel.setBorder( new EmptyBorder( 0, 5, 0, 0 ) );
    footer.add( sizeLabel, BorderLayout.CENTER );
    // The label must exist before this call; it shows "1 x 1 Table" from the start.
    updateLabel( );

    // The "Grid Canvas" is where the magic happens. The grid is placed in the center of
    // the overall container, and all keyboard and mouse actions act on that.

    gridCanvas = new GridCanvas( );
    // The canvas has to be focusable to receive the key events KeyNavListener handles.
    gridCanvas.setFocusable( true );
    gridCanvas.addKeyListener( new KeyNavListener( ) );
    gridCanvas.addMouseListener( new CellClickListener( ) );
    gridCanvas.addMouseMotionListener( new CellHoverListener( ) );
    rootPanel.add( gridCanvas, BorderLayout.CENTER );
  }


  //
  //
  // Accessing methods
  //
  //


  /**
   * @param action property value.
   */
  public void addAction( Action action ) {
    // The dispatcher is given this action with setAction, so calling addAction again replaces the
    // earlier action rather than adding to it.
    notifier.setAction( action );
  }


  /**
   * @return Action property value.
   */
  public Action getAction( ) {
    return notifier.getAction( );
  }


  /**
   * @param listener property value.
   */
  public void addSelectionListener( ActionListener listener ) {
    notifier.addActionListener( listener );
  }


  /**
   * @param listener property value.
   */
  public void removeSelectionListener( ActionListener listener ) {
    notifier.removeActionListener( listener );
  }


  /**
   * Changes the number of columns, limited to the range 1 <= value <= maxColumns.
   *
   * @param columns New value of the property.
   */
  public void setColumns( int columns ) {
    // The value is clamped to 1..maxColumns, for example 0 becomes 1 and 12 becomes 8. Repaint and
    // the label update only happen when the value actually changes.
    columns = Math.min( Math.max( columns, 1 ), maxColumns );
    if( columns != selectedColumns ) {
      selectedColumns = columns;
      repaint( );
      updateLabel( );
    }
  }


  /**
   * @return selected column count.
   */
  public int getColumns( ) {
    return selectedColumns;
  }


  /**
   * Changes the number of rows, limited to the range 1 <= value <= maxRows.
   */
  public void setRows( int rows ) {
    // The value is clamped to 1..maxRows, for example -3 becomes 1 and 9 becomes 6.
    rows = Math.min( Math.max( rows, 1 ), maxRows );
    if( rows != selectedRows ) {
      selectedRows = rows;
      repaint( );
      updateLabel( );
    }
  }


  /**
   * @return selected row count.
   */
  public int getRows( ) {
    return selectedRows;
  }

  //
  //
  // Overridden Accessing Methods
  //
  //


  /**
   * @see java.awt.Component#setVisible(boolean)
   */
  public void setVisible( boolean visible ) {
    super.setVisible( visible );
    if( visible ) {
      // Every time the menu opens, the selection resets to 1 x 1.
      setColumns( 1 );
      setRows( 1 );
    }
  }


  //
  //
  // private Methods
  //
  //


  /**
   * Called to update the size label with the columns x rows count.
   */
  private void updateLabel( ) {
    sizeLabel.setText( "" + selectedColumns + " x " + selectedRows + " Table" );
  }


  //
  //
  // Inner Classes
  //
  //

  /**
   * Cancels the grid entry form.
   */
  final class CancelListener implements ActionListener {
    /**
     * @see ActionListener#actionPerformed(ActionEvent)
     */
    public void actionPerformed( ActionEvent e ) {
      setVisible( false );
    }
  }


  /**
   * Final listener that is notified of grid cell clicks.
   */
  final class CellClickListener extends MouseAdapter {
    public void mouseClicked( MouseEvent e ) {
      setVisible( false );
      // The menu hides before listeners are notified. The source passed on is this listener, not
      // the menu, so listeners should read the size through getColumns and getRows.
      notifier.fireSource( this );
    }
  }


  /**
   * Final listener that is notified of mouse movements over the grid.
   */
  final class CellHoverListener extends MouseMotionAdapter {
    public void mouseMoved( MouseEvent e ) {
      // Mouse moves are ignored while the menu is hidden, so the selection is not changed after it
      // closes.
      if( isVisible( ) ) {
        // Integer division: on a 160 pixel wide canvas, 160 / 8 gives 20, and x = 45 selects 45 /
        // 20 + 1 = 3 columns. The setters clamp any value past the last cell. A canvas narrower
        // than maxColumns pixels would make cellWidth zero and the division throw.
        int cellWidth = gridCanvas.getWidth( ) / maxColumns;
        setColumns( ( e.getX( ) / cellWidth ) + 1 );
        int cellHeight = gridCanvas.getHeight( ) / maxRows;
        setRows( ( e.getY( ) / cellHeight ) + 1 );
      }
    }
  }


  /**
   * Keyboard navigation listener.
   */
  final class KeyNavListener extends KeyAdapter {
    public void keyPressed( KeyEvent kne ) {
      int code = kne.getKeyCode( );
      if( code == KeyEvent.VK_LEFT ) {
        // The arrow keys grow or shrink the selection by one, and the setters hold it within
        // bounds.
        setColumns( getColumns( ) - 1 );
      } else if( code == KeyEvent.VK_RIGHT ) {
        setColumns( getColumns( ) + 1 );
      } else if( code == KeyEvent.VK_UP ) {
        setRows( getRows( ) - 1 );
      } else if( code == KeyEvent.VK_DOWN ) {
        setRows( getRows( ) + 1 );
      } else if( code == KeyEvent.VK_ENTER || code == KeyEvent.VK_SPACE ) {
        setVisible( false );
        // Enter and Space confirm in the same way as a click: hide first, then notify.
        notifier.fireSource( this );
      }
    }
  }


  /**
   * Canvas used to represent the grid in the menu.
   */
  final class GridCanvas extends JComponent {
    /**
     * Instance attributes used when painting
     */
    private Color gridLineColor = PaintHelper.getInstance( )
        .grayscale( UIManager.getColor( "Label.foreground" ), 50 );
    private Color cellColor = UIManager.getColor( "TextPane.background" );
    private Color selectedColor = UIManager.getColor( "TextPane.selectionBackground" );

    private final PixelAligner aligner = new PixelAligner( );
    private final Rectangle2D.Float outerRect = new Rectangle2D.Float( );
    private final Rectangle2D.Float innerRect = new Rectangle2D.Float( );

    /**
     * @see JComponent#getPreferredSize()
     */
    public Dimension getPreferredSize( ) {
      // Cells are at least 18 pixels square, and grow so that the grid is at least as wide as the
      // footer. For example, a 150 pixel footer gives ceil(150 / 8) = 19, so the grid is 152 by
      // 114.
      int size = Math.max( 18, (int) Math.ceil( (float) footer.getPreferredSize( ).width / maxColumns ) );
      return new Dimension( size * maxColumns, size * maxRows );
    }


    /**
     * @see JComponent#paintComponent(Graphics)
     */
    public void paintComponent( Graphics g ) {
      super.paintComponent( g );

      Graphics2D g2 = (Graphics2D) g;
      // Integer cell sizes can leave a few unused pixels at the right and bottom edges.
      int cellWidth = getWidth( ) / maxColumns;
      int cellHeight = getHeight( ) / maxRows;
      AffineTransform tx = g2.getTransform( );
      for( int y = 0; y < maxRows; ++y ) {
        for( int x = 0; x < maxColumns; ++x ) {
          // A cell is selected when it lies inside the top-left selectedColumns by selectedRows
          // block.
          paintCell( g2, x * cellWidth, y * cellHeight, cellWidth, cellHeight, x < selectedColumns && y < selectedRows, tx );
        } // for ... each column
      } // for ... each row
    }


    /**
     * Paint a single table cell. The bounding coordinates are adjusted by 1 pixel
     * in each direction so the grid lines can be drawn between cells.
     *
     * @param g        target graphics
     * @param left     cell offset left
     * @param top      cell offset top
     * @param width    cell width
     * @param height   cell height
     * @param selected true if the cell should be "selected"
     * @param tx       transform to use
     */
    private void paintCell( Graphics2D g, int left, int top, int width, int height, boolean selected, AffineTransform tx ) {
      // Shrinking by 3 leaves a gap between neighbouring cells, so the background shows through as
      // the grid lines.
      outerRect.setRect( left + 1, top + 1, width - 3, height - 3 );
      // The rectangle is snapped to device pixels before the border is measured, so the one-pixel
      // frame stays crisp under scaling transforms.
      aligner.toDeviceRectangle( outerRect, tx );
      // Compute the one-pixel borders on each side in device units
      float borderX = aligner.toDeviceCoordinate( 1.0F, PixelAligner.SNAP, false, true, tx );
      float borderY = aligner.toDeviceCoordinate( 1.0F, PixelAligner.SNAP, true, true, tx );
      // And adjust the inner rectangle for the border
      innerRect.x = outerRect.x + borderX;
      innerRect.y = outerRect.y + borderY;
      innerRect.width = outerRect.width - ( borderX * 2.0F );
      innerRect.height = outerRect.height - ( borderY * 2.0F );
      // Both rectangles are converted back to user space because the Graphics still applies tx
      // when filling.
      aligner.toUserRectangle( outerRect, tx );
      aligner.toUserRectangle( innerRect, tx );
      g.setColor( gridLineColor );
      g.fill( outerRect );
      g.setColor( selected ? selectedColor : cellColor );
      g.fill( innerRect );
    }
  }
}
