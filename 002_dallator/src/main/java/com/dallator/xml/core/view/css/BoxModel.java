package com.dallator.xml.core.view.css;

import com.dallator.xml.core.view.css.floating.Formattable;

import java.awt.Font;
import java.awt.Rectangle;

/**
 * This interface provides default access to box attributes.
 */
public interface BoxModel
{
  /**
   * Tells whether a break comes from the document or was forced.
   */
  public enum BreakSource {
    DOCUMENT,
    FORCED;
  }

  /**
   * Creates a new box from the given page, hidden flag, node depth and vertical alignment.
   */
  public BoxModel newBox(int page, boolean hidden, int nodeDepth,
    byte verticalAlign);

  /**
   * @return Returns the width.
   */
  public abstract int getWidth();

  /**
   * Returns the height of the box.
   */
  public abstract int getHeight2();

  /**
   * @return The top position of the box.
   */
  public abstract int getTop2();

  /**
   * Sets the scale.
   * @param scale The scale value.
   */
  public void setScale(float scale);

  /**
   * Returns the scale.
   * @return A float value.
   */
  public float getScale();

  /**
   * Sets the top position of the box.
   * @param top
   */
  public void setTop(int top);

  /**
   * Returns the left position of the box.
   * @return int
   */
  public int getLeft();

  /**
   * Sets the left position of the box.
   * @param left
   */
  public void setLeft(int left);

  /**
   * @return The border width.
   */
  public int getBorderWidth();

  /**
   * @return <code>true</code> in case the box is floated.
   */
  public boolean isFloated();

  /**
   * Returns whether the box is visible.
   */
  public boolean isVisible2();

  /**
   * @return <code>true</code> iff the box belongs to an inline element.
   */
  public boolean isInlineBoxView();

  /**
   * @param parent
   */
  public void setParentBox(BoxModel parent);

  /**
   * @return the parentBox
   */
  public BoxModel getParentBox();

  /**
   * @param child
   */
  public void addChild(BoxModel child);

  /**
   * @return BoxModel
   */
  public BoxModel getLastChild2();

  /**
   * @return FormatSet
   */
  public FormatSet getStyle();

  /**
   * @return The margins.
   */
  public LineBox getMargins();

  /**
   * Sets the margins.
   * @param margins
   */
  public void setMargins(LineBox margins);

  /**
   * Returns the baseline of the box.
   */
  public int getBaseline();

  public String getText();

  /**
   * Replaces the text at index n with the given content.
   */
  public void setTextAt(int n, String content);

  /**
   * @return The name.
   */
  public String getName();

  /**
   * Sets the name.
   * @param name
   */
  public void setName(String name);

  /**
   * Stores the initial state in the box.
   * @param nodeDepth The depth of the node in the document.
   * @param nodeName
   * @param source {@link BreakSource}
   * @param hidden
   * @param missed
   * @param floated
   * @param horizontalAlign
   */
  public void initialize(int nodeDepth, String nodeName, BreakSource source,
    boolean hidden, boolean missed, boolean floated, byte horizontalAlign);

  /**
   * Returns the depth of the node in the document, as passed to initialize.
   */
  public int getDepth();

  /**
   * Queries the position where the box is placed.
   * @return A position object.
   */
  public BoxPosition getPosition();

  /**
   * Returns the computed style of the box.
   */
  public FormatSet getComputedStyle3();

  public int getIndex();

  /**
   * @return A {@link Formattable}.
   */
  public Formattable getNode2();

  /**
   * @return The {@link BreakSource} of this box.
   */
  public BreakSource getBreakSource();

  /**
   * Returns whether the box is a page break.
   */
  public boolean isPageBreak();

  public boolean isBlockLevel2();

  public boolean isInline2();

  public boolean isAbsolute();

  public boolean isFloatedBox();

  /**
   * @param display  A display constant.
   */
  public void setDisplay(short display);

  /**
   * Returns whether the box is a replaced element.
   */
  public boolean isReplaced();

  public boolean isEmpty();

  public boolean isScrollable();

  public boolean hasBorder();

  public boolean hasPadding();

  /**
   * Sets the size of the box.
   * @param width
   * @param height
   */
  public void setSize(int width, int height);

  /**
   * The margin, border, padding and content rectangles are the edges of the box from outermost to
   * innermost.
   */
  public Rectangle getMarginRectangle();

  public Rectangle getBorderRectangle();

  public Rectangle getPaddingRectangle();

  public Rectangle getContentRectangle();

  /**
   * Sets the vertical alignment, using the same byte value newBox takes.
   */
  public void setVerticalAlign(byte verticalAlign);

  public byte getVerticalAlign();

  public boolean isHidden();

  /**
   * @return the font
   */
  public Font getFont4();

  /**
   * @param font the font to set
   */
  public void setFont(Font font);

}
