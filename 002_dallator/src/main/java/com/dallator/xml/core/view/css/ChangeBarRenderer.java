/*
 * Draws change bars beside the lines of a box that lays out inline content. updateChangeBars asks
 * the strategy for a change type on each line's first item and that item's ancestors. It stores
 * one flag per line in the box's change bar data and resets that data, or clears the data when no
 * line is flagged. paintChangeBars then rebuilds the list of left-side border renderers, one for
 * each flagged line. It rebuilds only while the data is not dirty and marks it dirty afterward, so
 * flags must be set and reset before bars are painted again.
 */
package com.dallator.xml.core.view.css;

import com.dallator.xml.core.view.css.border.BorderBoxSpec;
import com.dallator.xml.core.view.css.border.BorderColors;
import com.dallator.xml.core.view.css.border.BorderRenderer;
import com.dallator.xml.core.view.css.border.BorderStyles;
import com.dallator.xml.core.view.css.range.RangeStyler;
import com.dallator.xml.core.view.css.tablelayout.BoxList;

import java.awt.Color;
import java.awt.Rectangle;
import java.util.ArrayList;

/**
 * <dl><dt>Purpose: Change Bar Renderer.
 * </dt><dd>
 *   The change bar renderer can be used to render change bars for the lines
 *   of a box.
 * </dd></dl>
 */
public class ChangeBarRenderer {

  private Color  changeBarColor   = Color.BLACK;
  private int    changeBarPadding = 5;
  private float  changeBarWidth   = 1.0f;
  private short  changeBarStyle   = 175;
  /**
   * While this is null, updateChangeBars does nothing; hasChangeInLine dereferences it and is
   * reached only through that null check.
   */
  private RangeStyler strategy = null;


  // Constructors

  /**
   * Creates a new change bar renderer.
   */
  public ChangeBarRenderer() {
    super();
  }

  // General public methods

  public void paintChangeBars(BoxView box) {

    BoxList data = box.getChangeBarData();
    // Skips boxes without an inline formatting context, and skips data already built since the
    // last reset.
    if (!box.isInlineFormattingContext() || data.isDirty())
      return;
    // Drops renderers from an earlier pass so bars are not duplicated.
    data.getBoxes().clear();

    boolean[] changeFlags = data.getFlags();
    int        lineIndex   = 0;
    // Lines are walked from getFirstLine along getPreviousLine, the same order computeChangeFlags
    // uses, so lineIndex lines up with the flag index.
    LineBox lineBox = box.getInlineData().getFirstLine();
    if (changeFlags == null) {
    } else {
      while (lineBox!=null) {
        BoxView parent = box.getBlockFormattingContext();
        // Lines beyond the stored flags get no bar, and neither do flagged lines of a box with no
        // block formatting context.
        if (lineIndex < changeFlags.length
            && changeFlags[lineIndex] 
            && parent != null) {
            // Climbs out of nested table cells so the bar sits against the outermost enclosing
            // context; it stops at a cell that has no outer context.
            while (parent.isTableCell()) {
                BoxView nextBoxView = parent.getBlockFormattingContext();
                if (nextBoxView != null) {
                    parent = nextBoxView;
                } else {
                    break;
                }
            }
          // Moving x left by the padding and widening by the same amount keeps the right edge
          // fixed: x=100, width=200, padding 5 gives x=95, w=205, right edge 300.
          int x = parent.getBorderBounds().x - changeBarPadding;
          int w = parent.getBorderBounds().width + changeBarPadding;

          int y;
          // The first line in the walk starts at the box's top border instead of its own y.
          if (lineIndex == 0)
            y = box.getBorderRectangle().y;
          else
            y = lineBox.getYPos();

          int h;
          // The last line in the walk reaches to the box's bottom border; any other line reaches
          // to the next line in the walk, so y=40 with the next line at 58 gives h=18.
          if (lineBox.getPreviousLine() == null)
            h = box.getBorderRectangle().y + box.getBorderRectangle().height - y;
          else
            h = lineBox.getPreviousLine().getYPos() - y;

          Rectangle rect = new Rectangle(x, y, w, h);

          // Generate a simple one-sided border.
          Edge border = new Edge((short) 0);
          // Only the left side gets a width, converted through getCorePixel and rounded.
          border.left.setPixelWidth(Math.round(box.getViewRoot().getCorePixel(changeBarWidth)));

          BorderColors  colors  = new BorderColors(changeBarColor);
          BorderStyles  styles  = new BorderStyles(changeBarStyle);

          BorderRenderer renderer = box.getViewRoot().getBorderFactory().create(new BorderBoxSpec(
              rect, border, null, styles, colors, null, null, false));
          // The factory may return null, and then this line gets no bar.
          if (renderer != null)
            data.getBoxes().add(renderer);
        }
        lineBox   = lineBox.getPreviousLine();
        lineIndex++;
      }
    }
    // Set even when there were no flags, so no rebuild happens until the data is reset.
    data.setDirty(true);
  }

  public void updateChangeBars(BoxView box) {
    if(strategy != null) {
      boolean [] changeFlags = computeChangeFlags(box);
      if(changeFlags != null) {
        BoxList data = box.getChangeBarData();
        data.setFlags(changeFlags);
        data.reset();
      } else {
        // No line has a change, so the stored bar data is dropped.
        box.clearChangeBarData();
      }
    }
  }

  /**
   * Returns null when no line is flagged, so the caller clears the data instead of storing an
   * all-false array.
   */
  private boolean[] computeChangeFlags(Box box) {

    boolean flagFound = false;

    ArrayList flags   = new ArrayList();

    LineBox line = box.getInlineData().getFirstLine();
    while(line != null) {
      if(hasChangeInLine(line)) {
        flags.add(Boolean.TRUE);
        flagFound = true;
      } else {
        flags.add(Boolean.FALSE);
      }
      line = line.getPreviousLine();
    }

    if(flagFound) {
      boolean[] flagArray = new boolean[flags.size()];
      for(int i = 0; i < flags.size(); i++)
        flagArray[i] = ((Boolean)flags.get(i)).booleanValue();
      return(flagArray);
    } else {
      return(null);
    }
  }

  /**
   * Checks only the line's first item and its chain of parent boxes up to the root; any nonzero
   * change type counts as a change.
   */
  private boolean hasChangeInLine(LineBox line) {
    BoxModel box = line.getFirstItem();
    while(box != null) {
      int type = strategy.getChangeType(box.getComputedStyle3());
      if(type != 0) {
        return(true);
      }
      box = box.getParentBox();
    }
    return(false);
  }


  // Property getter/setter methods

  public RangeStyler getStrategy() {
    return(strategy);
  }

  public void setStrategy(RangeStyler strategy) {
    this.strategy = strategy;
  }

  public Color getColor() {
    return(changeBarColor);
  }

  public void setColor(Color color) {
    changeBarColor = color;
  }

  public int getPadding() {
    return(changeBarPadding);
  }

  public void setPadding(int padding) {
    changeBarPadding = padding;
  }

  public float getWidth() {
    return(changeBarWidth);
  }

  public void setWidth(float width) {
    changeBarWidth = width;
  }

  public short getStyle() {
    return(changeBarStyle);
  }

  public void setStyle(short style) {
    changeBarStyle = style;
  }
}
