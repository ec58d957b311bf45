/*
 * Holds the layout result for one DOM node: its class names, the page index, and five rectangles
 * for the content, padding, border, margin and outline boxes. Equality treats the node by identity
 * and the box rectangles by value.
 */
package com.dallator.xml.core.util;

import com.dallator.util.ClassNames;

import java.awt.Rectangle;
import java.util.Objects;

import org.w3c.dom.Node;

public class ElementLayoutInfo {
  /**
   * These are indices into the boxes array. Each getter reads one slot, so the array given to the
   * constructor needs at least five entries, or a getter throws ArrayIndexOutOfBoundsException.
   */
  public static final short CONTENT_BOX = 0x0;
  public static final short PADDING_BOX = 0x1;
  public static final short BORDER_BOX = 0x2;
  public static final short MARGIN_BOX = 0x3;
  public static final short OUTLINE_BOX = 0x4;

  /** the DOM element */
  private Node node;
  /** 0 .. content box, 1 .. padding box, 2 .. border box, 3 .. margin box, 4 .. outline box */
  private Rectangle[] boxes;
  /** all class names applied to the DOM element */
  private String[] classNames;
  /** the page index */
  private int pageIndex;

  /**
   * Both arrays are stored by reference without copying. Later changes the caller makes to them
   * show through the getters, and getClassNames hands back that same array.
   */
  public ElementLayoutInfo(Node node, String[] classNames, Rectangle[] boxes, int pageIndex) {
    super();
    this.node = node;
    this.classNames = classNames;
    this.boxes = boxes;
    this.pageIndex = pageIndex;
  }

  public Node getNode() {
    return node;
  }

  public String[] getClassNames() {
    return classNames;
  }

  public Rectangle getContentBox() {
    return boxes[CONTENT_BOX];
  }

  public Rectangle getMarginBox() {
    return boxes[MARGIN_BOX];
  }

  public Rectangle getBorderBox() {
    return boxes[BORDER_BOX];
  }

  public Rectangle getPaddingBox() {
    return boxes[PADDING_BOX];
  }

  public Rectangle getOutlineBox() {
    return boxes[OUTLINE_BOX];
  }

  public int getPageIndex() {
    return pageIndex;
  }

  @Override
  public boolean equals(Object obj) {
    // Object.equals is an identity check, so the same instance returns true at once.
    if (super.equals(obj)) {
      return true;
    }

    // The classes must match exactly, so an instance of a subclass never equals an instance of
    // this class.
    if (obj == null || obj.getClass() != this.getClass()) {
      return false;
    }

    ElementLayoutInfo other = (ElementLayoutInfo) obj;

    // The node is compared with ==, not by DOM content. Class names must match in order.
    return other.getPageIndex() == pageIndex && other.getNode() == node
        && classNamesEqual(other)
        && ClassNames.areEqual(getBorderBox(), other.getBorderBox())
        && ClassNames.areEqual(getContentBox(), other.getContentBox())
        && ClassNames.areEqual(getMarginBox(), other.getMarginBox())
        && ClassNames.areEqual(getPaddingBox(), other.getPaddingBox())
        && ClassNames.areEqual(getOutlineBox(), other.getOutlineBox());
  }

  @Override
  public int hashCode() {
    // Consistent with equals: the node by identity, the border box by value.
    return (31 * pageIndex + System.identityHashCode(node)) * 31 + Objects.hashCode(getBorderBox());
  }

  /**
   * Two null arrays are equal, and one null array is not. Order counts, so {"a","b"} does not
   * equal {"b","a"}.
   */
  private boolean classNamesEqual(ElementLayoutInfo other) {
    if (other.getClassNames() == null || classNames == null) {
      return other.getClassNames() == classNames;
    }
    if (other.getClassNames().length != classNames.length) {
      return false;
    }
    for (int i = 0; i < classNames.length; i++) {
      if (!Objects.equals(other.getClassNames()[i], classNames[i])) {
        return false;
      }
    }
    return true;
  }

}
