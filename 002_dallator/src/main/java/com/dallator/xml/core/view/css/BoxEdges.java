/*
 * Holds the four edge lengths of a CSS box and turns them into a pixel rectangle. A box with no
 * parent works in root mode, where left and top store its width and height. A box with a parent
 * treats all four as real edges, and its bounds grow the parent's size by both edges on each axis.
 * The usual order is apply to fill the lengths from a parsed CSS value, then computeBounds, then
 * setOrigin to place the rectangle with the offsets added.
 */
package com.dallator.xml.core.view.css;

import com.dallator.css.ROCSSPropertiesUtil;
import com.dallator.css.dom.CSSValueImpl;

import org.w3c.dom.css.CSSValue;

import java.awt.Rectangle;

/**
 * Edges for CSS boxes.
 */
class BoxEdges {
//
// Fields
//
  private final CssLength left = new CssLength();

  private final CssLength top = new CssLength();

  private final CssLength right = new CssLength();

  private final CssLength bottom = new CssLength();

  private final Rectangle bounds = new Rectangle();
  
  /**
   * Keyword code taken from the last string value that apply received. 0 means no keyword, and
   * each non-null apply call resets it first.
   */
  private short numericalValue = 0;
  
  /**
   * When this is null the box is in root mode, where left and top hold width and height.
   */
  private BoxEdges parent;
  
  private int offsetX = 0;
  
  private int offsetY = 0;
  
//
// Ctors/Inits
//
  public BoxEdges() {
    super();
  }
  
  public BoxEdges(short emptyType) {
    // do nothing
  }
  
  public BoxEdges(BoxEdges parent) {
    super();
    
    this.parent = parent;
  }

//
// Methods
//
  public void computeBounds() {
    // Root mode copies the stored size. Child mode needs the parent's size to be final first: for
    // example, parent width 100, left 5 and right 7 give 112.
    if (this.parent == null) {
      this.bounds.width = this.left.value; 
      this.bounds.height = this.top.value; 
    } else {
      this.bounds.width = this.parent.getWidth() + this.right.getPixels() + this.left.getPixels(); 
      this.bounds.height = this.parent.getHeight() + this.bottom.getPixels() + this.top.getPixels(); 
    }
  }

  /**
   * Returns true only when lengths were set. A null value, a keyword string or a form it does not
   * recognise leaves the lengths unchanged and returns false.
   */
  public boolean apply(CSSValueImpl sides, ViewRoot viewRoot, float scale) {
    boolean applied = false;
    
    if (sides != null) {
      // get resolution for each and every length
      float resolution;
      // The conversion factor is folded into scale once, so every set call below gets the same
      // combined scale.
      scale *= viewRoot.getPixelConversionFactor();

      // reset
      this.numericalValue = 0;
      
      if (this.parent == null) {
        // A two-item list gives the width first, then the height.
        if (sides.getCssValueType() == CSSValue.CSS_VALUE_LIST) {
          // enumeration
          this.left.set((CSSValueImpl) sides.item(0), resolution = viewRoot.getCssPixelResolution(), scale);
          this.top.set((CSSValueImpl) sides.item(1), resolution, scale);
          
          return true;
        } else if (sides.isString()) {
          // get numerical value
          this.numericalValue = ROCSSPropertiesUtil.getNumericalPropertyValue(sides.getStringValue());
         
          // we're done anyway
          return false;
        }
      } else {
        // parsed
        switch (sides.getLength()) {
          // Follows the CSS shorthand: the first item goes to top and bottom, the second to right
          // and left.
          case 2: // top/bottom left/right
            // top/bottom
            this.top.set((CSSValueImpl) sides.item(0), resolution = viewRoot.getCssPixelResolution(), scale);
            this.bottom.set((CSSValueImpl) sides.item(0), resolution, scale);
            // left/right
            this.right.set((CSSValueImpl) sides.item(1), resolution, scale);
            this.left.set((CSSValueImpl) sides.item(1), resolution, scale);
            return true;
            
          // For example, 1px 2px 3px gives top 1, right and left 2, and bottom 3.
          case 3:
            this.top.set((CSSValueImpl) sides.item(0), resolution = viewRoot.getCssPixelResolution(), scale);
            // left/right
            this.right.set((CSSValueImpl) sides.item(1), resolution, scale);
            this.left.set((CSSValueImpl) sides.item(1), resolution, scale);
            this.bottom.set((CSSValueImpl) sides.item(2), resolution, scale);
            
            return true;
            
          case 4:
            // top/right/bottom/left
            this.top.set((CSSValueImpl) sides.item(0), resolution = viewRoot.getCssPixelResolution(), scale);
            this.right.set((CSSValueImpl) sides.item(1), resolution, scale);
            this.bottom.set((CSSValueImpl) sides.item(2), resolution, scale);
            this.left.set((CSSValueImpl) sides.item(3), resolution, scale);
            
            return true;
        }
      }

      // Reached when no branch above returned. An absolute length then sets all four sides to the
      // same value.
      if (sides.isAbsoluteLength()) {
        this.top.set(sides, resolution = viewRoot.getCssPixelResolution(), scale);
        this.left.set(sides, resolution, scale);
        this.bottom.set(sides, resolution, scale);
        this.right.set(sides, resolution, scale);
        
        applied = true;
      }
    }
    
    return applied;
  }
  
  /**
   * The offsets must be set before this call, because changing them later does not move the
   * bounds.
   */
  public void setOrigin(int x, int y) {
    this.bounds.setLocation(x + this.offsetX, y + this.offsetY);
  }
  
  public void setOffsetX(int offset) {
    this.offsetX = offset;
  }
  
  public void setOffsetY(int offset) {
    this.offsetY = offset;
  }
  
  public int getOffsetX() {
    return this.offsetX;
  }
  
  public int getOffsetY() {
    return this.offsetY;
  }
  
  public int getWidth() {
    // A child returns bounds.width, so the value is only current after computeBounds has run.
    return this.parent == null ? this.left.value : this.bounds.width;
  }
  
  public CssLength getWidthLength() {
    // Returns null for a child, since left is a real edge there and not a width.
    return this.parent == null ? this.left : null;
  }
  
  public int getHeight() {
    return this.parent == null ? this.top.value : this.bounds.height;
  }
  
  public CssLength getHeightLength() {
    return this.parent == null ? this.top : null;
  }
  
//
// Accessing
//
  public int getTop() {
    // Returns 0 in root mode, because top holds the height there.
    return this.parent != null ? this.top.value : 0;
  }
  
  public CssLength getTopLength() {
    return this.parent != null ? this.top : null;
  }
  
  public int getBottom() {
    // No root check here. In root mode, bottom is set only by the single absolute-length path in
    // apply.
    return this.bottom.value;
  }
  
  public CssLength getBottomLength() {
    return this.bottom;
  }
  
  public int getLeft() {
    return  this.parent != null ? this.left.value : 0;
  }
  
  public CssLength getLeftLength() {
    return  this.parent != null ? this.left : null;
  }
  
  public int getRight() {
    return this.right.value;
  }
  
  public CssLength getRightLength() {
    return this.right;
  }
  
  public Rectangle getBounds() {
    return this.bounds;
  }
  
  public short getNumericalValue() {
    return this.numericalValue;
  }
  
  public boolean hasNumericalValue() {
    return this.numericalValue != 0;
  }
  
  public BoxEdges getParent() {
    return this.parent;
  }
}
