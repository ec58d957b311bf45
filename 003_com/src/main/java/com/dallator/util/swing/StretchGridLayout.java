package com.dallator.util.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.util.Arrays;
import java.util.WeakHashMap;

/**
 * Grid layout manager that supports center-vertical alignment and dynamically stretchable
 * columns. Unlike {@link java.awt.GridLayout}, components are sized at their preferred
 * size, but the "xmax", "ymax" or "max" constraints expand a component to the full
 * column width and/or row height. Components flow into rows in order.
 */
public class StretchGridLayout implements LayoutManager {
  //
  //
  // Constants
  //
  //


  /**
   * Default number of columns.
   */
  public static final int DEFAULT_COLUMNS = 2;

  /**
   * Default horizontal spacing between columns is 4 pixels.
   */
  public static final int DEFAULT_HGAP = 4;

  /**
   * Default vertical spacing between rows is 4 pixels.
   */
  public static final int DEFAULT_VGAP = 4;

  /**
   * "xmax" constraint denotes a column that should stretch to fit when the parent
   * container is wider than the preferred width.
   */
  public static final String XMAX_CONSTRAINT = "xmax";

  /**
   * "ymax" constraint stretches the height when the preferred row height is smaller
   * than the row height.
   */
  public static final String YMAX_CONSTRAINT = "ymax";

  /**
   * "max" constraint includes both "xmax" and "ymax" for a single component.
   */
  public static final String MAX_CONSTRAINT = "max";


  //
  //
  // Private Fields
  //
  //


  /**
   * Columns specified in the constructor.
   */
  private final int columns;

  /**
   * Column and row spacing
   */
  private final int hgap;
  /**
   * Gaps are placed only between columns and rows, never around the outside.
   */
  private final int vgap;

  /**
   * True if rows should stretch to fill the height of the container.
   */
  private final boolean stretchRows;

  /**
   * Map tracking each component's (positional) constraint.
   */
  private final WeakHashMap constraints = new WeakHashMap( );

  /**
   * Flags to see if each column has been marked as "xmax."
   */
  private boolean[] stretchColumns;

  /**
   * Array for each column's preferred width.
   */
  private int[] preferredColumnWidths;

  /**
   * Array for each row's preferred height.
   */
  private int[] rowHeights;

  /**
   * Array for each column's (re)adjusted width. Values may be larger than the
   * column's preferred max width.
   */
  private int[] columnWidths;


  //
  //
  // Constructors
  //
  //

  /**
   * Constructs a new StretchGridLayout with all default values.
   */
  public StretchGridLayout( ) {
    this( DEFAULT_COLUMNS, DEFAULT_HGAP, DEFAULT_VGAP );
  }

  /**
   * Constructs a new StretchGridLayout using default columns.
   *
   * @param hgap spacing between columns
   * @param vgap spacing between rows
   */
  public StretchGridLayout( int hgap, int vgap ) {
    this( DEFAULT_COLUMNS, hgap, vgap );
  }

  /**
   * Constructs a new StretchGridLayout specifying all constructor values.
   *
   * @param columns number of columns. StretchGridLayout is designed to flow rows in
   *                order and does not support variable column counts.
   * @param hgap    horizontal spacing between columns
   * @param vgap    vertical spacing between rows
   */
  public StretchGridLayout( int columns, int hgap, int vgap ) {
    this( columns, hgap, vgap, false );
  }


  /**
   * Constructs a new StretchGridLayout specifying all constructor values. Similar to the
   * 3-parameter version, but with a parameter allowing rows to stretch to the height of
   * the container.
   *
   * @param columns     number of columns. StretchGridLayout is designed to flow rows in
   *                    order and does not support variable column counts.
   * @param hgap        horizontal spacing between columns
   * @param vgap        vertical spacing between rows
   * @param stretchRows true when rows should be allowed to stretch to be able
   *                    to fill the height of the grid
   */
  public StretchGridLayout( int columns, int hgap, int vgap, boolean stretchRows ) {
    this.columns = columns;
    this.hgap = hgap;
    this.vgap = vgap;
    this.stretchRows = stretchRows;
    // Sized once at construction. columns must be at least 1, because every i % columns and i /
    // columns below would fail on zero.
    stretchColumns = new boolean[ columns ];
  }

  //
  //
  // LayoutManager Implementation
  //
  //


  /**
   * @see java.awt.LayoutManager#addLayoutComponent(java.lang.String,
   *      java.awt.Component)
   */
  public void addLayoutComponent( String name, Component comp ) {
    constraints.put( comp, name );
  }


  /**
   * @see java.awt.LayoutManager#removeLayoutComponent(java.awt.Component)
   */
  public void removeLayoutComponent( Component comp ) {
    constraints.remove( comp );
  }


  /**
   * @see java.awt.LayoutManager#preferredLayoutSize(java.awt.Container)
   */
  public Dimension preferredLayoutSize( Container parent ) {

    // Compute column widths. Column width is based on the maximum preferred width of
    // all column components without regard to size constraints.

    markStretchColumns( parent );
    computePreferredWidths( parent );
    computeRowHeights( parent, false );

    Insets insets = parent.getInsets( );
    int rows = rowCountFor( parent.getComponentCount( ) );
    // With n columns there are n - 1 gaps. For example, widths 50 and 80 with hgap 4 give 134 plus
    // the insets.
    int width = sum( preferredColumnWidths ) + ( ( columns - 1 ) * hgap ) + insets.left + insets.right;
    // No components means zero rows, so rows - 1 is -1 and a negative vgap is added here.
    int height = sum( rowHeights ) + ( ( rows - 1 ) * vgap ) + insets.top + insets.bottom;
    return new Dimension( width, height );
  }


  /**
   * @see java.awt.LayoutManager#minimumLayoutSize(java.awt.Container)
   */
  public Dimension minimumLayoutSize( Container parent ) {
    // The minimum size is the same as the preferred size, so this layout never asks its parent for
    // less room.
    return preferredLayoutSize( parent );
  }


  /**
   * @see java.awt.LayoutManager#layoutContainer(java.awt.Container)
   */
  public void layoutContainer( Container parent ) {
    Insets insets = parent.getInsets( );

    markStretchColumns( parent );
    computePreferredWidths( parent );
    computeRowHeights( parent, stretchRows );
    distributeWidths( parent, preferredColumnWidths, insets );

    int componentCount = parent.getComponentCount( );

    // The Y position starts one gap above the top inset so that the "new row"
    // advance on the first iteration lands on the top inset.

    int left = insets.left;
    // On the first component, y += 0 + vgap moves y back to insets.top.
    int y = insets.top - vgap;
    int x = 0;
    int rowHeight = 0;

    for( int i = 0; i < componentCount; i++ ) {
      Component component = parent.getComponent( i );
      Dimension dim = component.getPreferredSize( );

      // If this is a new row, reset the X offset and nudge the Y position down
      // by the height of the last row, plus the vertical spacing.

      int row = i / columns;
      int column = i % columns;
      // Rows are filled in component order; index i goes in row i / columns, column i % columns.
      if( column == 0 ) {
        y += rowHeight + vgap;
        rowHeight = rowHeights[ row ];
        x = 0;
      }

      Dimension renderSize = new Dimension( );
      if( stretchesHorizontally( column, component ) ) {
        // Stretching uses the component's own constraint. stretchColumns only decides how wide the
        // column becomes.
        renderSize.width = columnWidths[ column ];
      } else {
        renderSize.width = dim.width;
      }
      if( stretchesVertically( column, component ) ) {
        renderSize.height = rowHeights[ row ];
      } else {
        renderSize.height = dim.height;
      }
      component.setSize( renderSize );
      // A component is centred vertically in its row. For example, rowHeight 30 and height 20 put
      // it 5 pixels below the row top.
      component.setLocation( left + x, y + ( ( rowHeight - renderSize.height ) / 2 ) );
      // The next column always starts at the column's full width, whether or not this component
      // stretched.
      x += columnWidths[ column ] + hgap;
    }
  }


  /**
   * Computes and returns the sum of elements in the array.
   *
   * @param array any integer array
   * @return sum of the elements or zero if the array is null.
   */
  private int sum( int[] array ) {
    if( array != null ) {
      int result = 0;
      for( int i = 0; i < array.length; i++ ) {
        result += array[ i ];
      }
      return result;
    }
    return 0;
  }

  //
  //
  // Internal Methods
  //
  //


  /**
   * Clears the "stretch" flag for all columns and then checks the constraints of all
   * components. Columns holding a component with an "xmax" or "max" constraint will set
   * a corresponding array column to <CODE>true</CODE>.
   *
   * @param parent parent container
   */
  private void markStretchColumns( Container parent ) {
    for( int i = 0; i < columns; i++ ) {
      stretchColumns[ i ] = false;
    }
    int componentCount = parent.getComponentCount( );
    for( int i = 0; i < componentCount; i++ ) {
      // Constraints are matched here ignoring case, but stretchesHorizontally and
      // stretchesVertically use exact matches. So "XMAX" widens the column while the component
      // itself keeps its preferred width.
      String constraint = (String) constraints.get( parent.getComponent( i ) );
      if( constraint != null ) {
        if( constraint.equalsIgnoreCase( XMAX_CONSTRAINT ) || constraint.equalsIgnoreCase( MAX_CONSTRAINT ) ) {
          stretchColumns[ i % columns ] = true;
        }
      }
    }
  }


  /**
   * For each column, computes the maximum preferred width of any of the components in the
   * column.
   *
   * @param parent parent container
   */
  private void computePreferredWidths( Container parent ) {

    // Allocate or resize the preferred widths
    if( preferredColumnWidths == null || preferredColumnWidths.length != columns ) {
      preferredColumnWidths = new int[ columns ];
    }
    // A reused array is cleared, so a column shrinks after its widest component shrinks.
    Arrays.fill( preferredColumnWidths, 0 );

    // Figure out the preferred widths from each of the components in each of the grid
    // columns.

    int componentCount = parent.getComponentCount( );
    for( int i = 0; i < componentCount; i++ ) {
      int column = i % columns;
      preferredColumnWidths[ column ] = Math.max( preferredColumnWidths[ column ],
          parent.getComponent( i ).getPreferredSize( ).width );
    }
  }


  /**
   * Computes the tallest row for each row.
   *
   * @param parent  parent container, needed if the stretch flag is <CODE>true</CODE> and
   *                the permitted height needs to be determined.
   * @param stretch true when the rows should stretch to fill the container height
   */
  private void computeRowHeights( Container parent, boolean stretch ) {
    int componentCount = parent.getComponentCount( );
    int rows = rowCountFor( componentCount );
    if( rowHeights == null || rowHeights.length != rows ) {
      rowHeights = new int[ rows ];
    }
    Arrays.fill( rowHeights, 0 );
    for( int i = 0; i < componentCount; i++ ) {
      int row = i / columns;
      rowHeights[ row ] = Math.max( rowHeights[ row ], parent.getComponent( i ).getPreferredSize( ).height );
    }

    // The (optional) extra step is used when rows are able to stretch when the preferred
    // size is smaller than the actual container. First compute the preferred layout size
    // without the margins.

    if( stretch ) {
      int preferredHeight = ( rows - 1 ) * vgap;
      for( int i = 0; i < rowHeights.length; i++ ) {
        preferredHeight += rowHeights[ i ];
      }
      Insets insets = parent.getInsets( );
      int layoutHeight = parent.getHeight( ) - insets.top - insets.bottom;
      // Extra height is shared in proportion to each row's preferred height. For example, rows 20
      // and 40 with vgap 0 in a 90 pixel parent get 10 and 20 more. The share is based on the
      // parent's height inside its insets.
      if( preferredHeight < layoutHeight && preferredHeight > 0 ) {
        float[] percents = new float[ rows ];
        for( int i = 0; i < percents.length; i++ ) {
          // The percentages do not count the gaps, so they add up to slightly less than 1 when
          // there are gaps.
          percents[ i ] = (float) rowHeights[ i ] / (float) preferredHeight;
        }
        int heightToDistribute = layoutHeight - preferredHeight;
        for( int i = 0; i < percents.length; i++ ) {
          rowHeights[ i ] += Math.round( heightToDistribute * percents[ i ] );
        }
      }
    }
  }


  /**
   * Distributes any extra available parent container width taking the "xmax" or "max"
   * columns into account. Takes the maximum column width for non-stretchable columns and
   * distributes the extra width (total width - insets - column widths) across the columns
   * having the "xmax" or "max" property. Modifies the contents of {@link #columnWidths}.
   *
   * @param parent    the parent container
   * @param maxWidths maximum preferred width for each column
   * @param insets    offset insets from border
   */
  private void distributeWidths( Container parent, int[] maxWidths, Insets insets ) {

    // Prepare the column width array so it has as many elements as columns and so it
    // contains the preferred maximum width of non-stretchable columns.

    if( columnWidths == null || columnWidths.length != columns ) {
      columnWidths = new int[ columns ];
    }

    // Find the remainder size, in pixels, which is never negative. Then count the
    // number of columns that cannot stretch and total up the maximum width for
    // both kinds of columns.

    int deadArea = 0;
    int stretchArea = 0;
    int fixedCount = 0;
    for( int i = 0; i < columns; i++ ) {
      if( !stretchColumns[ i ] ) {
        fixedCount += 1;
        columnWidths[ i ] = maxWidths[ i ];
        deadArea += columnWidths[ i ];
      } else {
        stretchArea += maxWidths[ i ];
      }
    }
    // Clamped at zero, so a parent narrower than needed leaves every column at its preferred width
    // rather than shrinking it.
    int remainder = Math.max( parent.getWidth( ) - insets.left - insets.right
        - ( ( columns - 1 ) * hgap ) - deadArea - stretchArea, 0 );

    // For each stretchable column, split the remainder by the number of stretchable
    // columns still to process, give that share to the column and subtract it from
    // the remainder.

    int idx = columns - fixedCount;
    for( int i = 0; i < columns; i++ ) {
      if( stretchColumns[ i ] ) {
        // Rounding the remaining share over the columns still left makes sure the last stretch
        // column takes whatever is left. For example, 10 over 3 columns gives 3, 4 and 3. idx is
        // never zero here, because this branch only runs while stretch columns remain.
        int extra = Math.round( (float) remainder / idx );
        remainder -= extra;
        idx -= 1;
        columnWidths[ i ] = maxWidths[ i ] + extra;
      }
    }
  }


  /**
   * Returns <CODE>true</CODE> if the component's constraint specifies a stretchy
   * horizontal expansion.
   *
   * @param column    the grid column number of the component
   * @param component if not <CODE>null</CODE>, a component in the column whose
   *                  constraint determines the stretchiness
   * @return <CODE>true</CODE> when the component has an "xmax" or "max" constraint
   */
  private boolean stretchesHorizontally( int column, Component component ) {
    if( component != null ) {
      String constraint = (String) constraints.get( component );
      return constraint != null && ( constraint.equals( XMAX_CONSTRAINT ) || constraint.equals( MAX_CONSTRAINT ) );
    }
    return false;
  }

  /**
   * Returns <CODE>true</CODE> if this component specifies a stretchy vertical expansion.
   *
   * @param column    the grid column number of the component
   * @param component if not <CODE>null</CODE>, a component in the column whose
   *                  constraint determines the stretchiness
   * @return <CODE>true</CODE> when the component has a "ymax" or "max" constraint
   */
  private boolean stretchesVertically( int column, Component component ) {
    if( component != null ) {
      String constraint = (String) constraints.get( component );
      return constraint != null && ( constraint.equals( YMAX_CONSTRAINT ) || constraint.equals( MAX_CONSTRAINT ) );
    }
    return false;
  }


  /**
   * Returns the number of rows given the component count. Integral divide with a ceiling.
   *
   * @param componentCount number of components in the parent container
   * @return number of rows (at least zero)
   */
  private int rowCountFor( int componentCount ) {
    // Ceiling division: 5 components in 2 columns gives 3 rows, and 0 components gives 0 rows.
    return ( componentCount + columns - 1 ) / columns;
  }
} // end of class StretchGridLayout
