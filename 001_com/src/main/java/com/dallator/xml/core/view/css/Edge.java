package com.dallator.xml.core.view.css;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;

import java.awt.Rectangle;

/**
 * This class represents some border surrounding a layout area. It consists of symmetrical length property surroundings which also
 * are used to determine effectively occupied area.
 */
public class Edge {

// ------------------------------ FIELDS ------------------------------

  /**
   * The length property for the top border.
   */
  public final LengthProperty top = new LengthProperty();

  /**
   * The length property for the right border.
   */
  public final LengthProperty right = new LengthProperty();

  /**
   * The length property for the bottom border.
   */
  public final LengthProperty bottom = new LengthProperty();

  /**
   * The length property for the left border.
   */
  public final LengthProperty left = new LengthProperty();

  /**
   * The type of this edge.
   */
  public short type = -1;

  /**
   * Identifier for top border.
   */
  public static final short DIRECTION_TOP = 0;

  /**
   * Identifier for right border.
   */
  public static final short DIRECTION_RIGHT = 1;

  /**
   * Identifier for bottom border.
   */
  public static final short DIRECTION_BOTTOM = 2;

  /**
   * Identifier for left border.
   */
  public static final short DIRECTION_LEFT = 3;

  /**
   * An unknown border, here used as identifier for none border.
   */
  public static final short UNKNOWN_EDGE = -1;

  /**
   * Identifier for border width edge.
   */
  public static final short BORDER_WIDTH_EDGE = 0;

  /**
   * Identifier for margin edge.
   */
  public static final short MARGIN_EDGE = 4;

  /**
   * Identifier for padding edge.
   */
  public static final short PADDING_EDGE = 5;

  /**
   * Identifier for position.
   */
  public static final short POSITION = 3;

  /**
   * Array with direction specific property names for this border.
   */
  private static final String[][] directionPropertyNames = toNames(ComputedCSSStyleDeclarationStatics.DIRECTION_PROPERTYNAMES_ALL);

  /**
   * The CSS names of the given properties, row by row.
   */
  private static String[][] toNames(final CssProperty[][] properties) {
    final String[][] names = new String[properties.length][];
    for (int i = 0; i < properties.length; i++) {
      names[i] = new String[properties[i].length];
      for (int j = 0; j < properties[i].length; j++) {
        names[i][j] = properties[i][j].toString();
      }
    }
    return names;
  }

// --------------------------- CONSTRUCTORS ---------------------------

  /**
   * Creates a new <code>Edge</code> instance.
   *
   * @param type the type of the edge.
   */
  public Edge(final short type) {
    this.type = type;
  }

// -------------------------- OTHER METHODS --------------------------

  public Rectangle getSurroundingRectangle(final Rectangle contentArea) {
    // Grows the area outward by each side's width. Example: content (10,10,100,50) with all sides
    // 5 gives (5,5,110,60).
    return new Rectangle(contentArea.x - left.pixel,
                         contentArea.y - top.pixel,
                         left.pixel + contentArea.width + right.pixel,
                         top.pixel + contentArea.height + bottom.pixel);
  }

  /**
   * Computes the content area for this edge from that of an including cell area.
   *
   * @param cellArea the cell area.
   *
   * @return the content area, i.e. the <code>cellArea</code> minus this <code>Edge</code>'s border.
   */
  public Rectangle getContentRectangle(final Rectangle cellArea) {
    final Rectangle result = new Rectangle();
    getContentRectangle(cellArea, result);
    return result;
  }

  /**
   * Computes the content area for this edge from the given cell area and modifies the dimension of the given content area.
   * The purpose of this method is to reuse the <code>Rectangle</code> instance as often as possible.
   *
   * @param cellArea     the cell area.
   * @param contentArea the content area to be modified.
   */
  public void getContentRectangle(final Rectangle cellArea, final Rectangle contentArea) {
    if (cellArea != null && contentArea != null) {
      // Shrinks the cell inward by each side's width. The width or height can go negative when the
      // edges are wider than the cell.
      contentArea.setBounds(cellArea.x + left.pixel,
                            cellArea.y + top.pixel,
                            cellArea.width - right.pixel - left.pixel,
                            cellArea.height - bottom.pixel - top.pixel);
    }
  }

  void loadFromStyle(final CSSStyleDeclarationImpl style, final int px_pc_em_ex_length, final float parentDimension) {
    // The type must be a valid row index into the direction property names, so the default type -1
    // would fail here.
    final String[] edgeNames = directionPropertyNames[type];
    loadProperty(top, style, edgeNames, DIRECTION_TOP, px_pc_em_ex_length, parentDimension);
    loadProperty(right, style, edgeNames, DIRECTION_RIGHT, px_pc_em_ex_length, parentDimension);
    loadProperty(bottom, style, edgeNames, DIRECTION_BOTTOM, px_pc_em_ex_length, parentDimension);
    loadProperty(left, style, edgeNames, DIRECTION_LEFT, px_pc_em_ex_length, parentDimension);
  }

  /**
   * Loads direction specific length property using the given CSS property names.
   *
   * @param target      the LengthProperty
   * @param style   the CSS style.
   * @param edgeNames the CSS names for the property of each direction.
   * @param direction a flag giving the direction for this property.
   */
  void loadProperty(final LengthProperty target,
                    final CSSStyleDeclarationImpl style,
                    final String[] edgeNames,
                    final short direction,
                    final int px_pc_em_ex_length, final float parentDimension) {
    target.setFromDeclaration(style, edgeNames[direction], px_pc_em_ex_length, parentDimension);
  }

  void computeAbsoluteUniform(final int parentDimension) {
    // Both axes resolve against the same dimension, as CSS does for margin and padding
    // percentages, which use the width on all four sides.
    computeAbsoluteLengths(parentDimension, parentDimension);
  }

  void computeAbsoluteLengths(final int pixelForPaddingLeftRight, final int pixelForPaddingTopBottom) {
    top.computeAbsolute(pixelForPaddingTopBottom);
    bottom.computeAbsolute(pixelForPaddingTopBottom);
    right.computeAbsolute(pixelForPaddingLeftRight);
    left.computeAbsolute(pixelForPaddingLeftRight);
  }

  public void setPixel(final float pixel) {
    top.setPixel(pixel);
    right.setPixel(pixel);
    bottom.setPixel(pixel);
    left.setPixel(pixel);
  }

  public void setZero() {
    setPixel(0f);
  }

  public void reset() {
    top.reset();
    right.reset();
    bottom.reset();
    left.reset();
  }

  public boolean isEmpty() {
    return top.getPixel() == 0 && right.getPixel() == 0 && bottom.getPixel() == 0 && left.getPixel() == 0;
  }

  /**
   * True when at least one side is zero, unlike isEmpty, which needs all four sides to be zero.
   */
  public boolean containsEmptyWidth() {
    return top.getPixel() == 0 || right.getPixel() == 0 || bottom.getPixel() == 0 || left.getPixel() == 0;
  }

  public void ensurePixel(final float pixel) {
    // Only sides that are exactly zero are replaced; sides that already have a width keep it.
    if (top.getPixel() == 0) top.setPixel(pixel);
    if (right.getPixel() == 0) right.setPixel(pixel);
    if (bottom.getPixel() == 0) bottom.setPixel(pixel);
    if (left.getPixel() == 0) left.setPixel(pixel);
  }

  public String toString() {
    return "Edge(" + top + "/" + right + "/" + bottom + "/" + left + ")";
  }

  public Object clone() {
    final Edge clone = new Edge(type);
    clone.top.set(top);
    clone.right.set(right);
    clone.bottom.set(bottom);
    clone.left.set(left);
    return clone;
  }
}
