package com.dallator.xml.core.view.table;

import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.xml.core.view.inline.BlockBox;
import com.dallator.xml.core.view.layout.BoxType2;
import com.dallator.xml.core.view.layout.ViewRoot;

import java.util.Objects;

import org.w3c.dom.Element;

/**
 * A box for a fast table.
 */
public final class FastTableBox extends BlockBox
{

  /**
   * The table this box represents.
   */
  private final Element table;

  /**
   * The renderer paints rows from firstRow up to, but not including, lastRow.
   */
  private Element firstRow = null;

  /**
   * null lets the renderer walk to the last row element.
   */
  private Element lastRow = null;

  private int columnCount = 0;

  /**
   * Chooses the side used by the first body row; the sides then alternate per row.
   */
  private boolean alternating = false;


  /**
   * @param view the view to which the box belongs
   * @param table    the table element the box represents
   * @param pseudoElements pseudo classes of the table
   */
  public FastTableBox(ViewRoot view, Element table, PseudoClassCombination pseudoElements)
  {
    // A null table fails here with a NullPointerException.
    super(view, null, pseudoElements);
    this.table = Objects.requireNonNull(table);
  }

  @Override
  public final BoxType2 getBoxType()
  {
    return BoxType2.FAST_TABLE;
  }


  public final Element getTable()
  {
    return table;
  }


  public Element getFirstRow()
  {
    return firstRow;
  }


  void setFirstRow(Element firstRow)
  {
    this.firstRow = firstRow;
  }


  public Element getLastRow()
  {
    return lastRow;
  }


  void setLastRow(Element lastRow)
  {
    this.lastRow = lastRow;
  }


  /**
   * The renderer passes this value as the row count of the right edge group.
   */
  public int getColumnCount2()
  {
    return columnCount;
  }


  void setColumnCount(int columnCount)
  {
    this.columnCount = columnCount;
  }


  public boolean isAlternating()
  {
    return alternating;
  }


  public void setAlternating(boolean alternating)
  {
    this.alternating = alternating;
  }

}
