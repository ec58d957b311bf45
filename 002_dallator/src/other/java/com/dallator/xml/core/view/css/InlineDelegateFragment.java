/*
 * Wraps another BoxModel and forwards almost every call to it unchanged. Only the geometry calls
 * differ: width gains the owned surrounding areas, and left, top and border-width translate
 * between this fragment's coordinates and the sub fragment's by the start-surrounding and
 * relative-position offsets. setParentBox updates both the inherited link and the sub fragment,
 * and setDisplay also clears the wrapped fragment.
 */
package com.dallator.xml.core.view.css;

import java.awt.Font;

/** 
 * Inline fragment that delegates to a sub fragment.
 */ 
public final class InlineDelegateFragment extends InlineFragment {

   //------------------------------------------------------------------------| Fields
   
   /** 
    * The fragment the calls are delegated to.
    */ 
   private BoxModel subFragment;

   //------------------------------------------------------------------------| Construction

   public InlineDelegateFragment(InlineBoxView boxView) {
      super(boxView);
   }

   //------------------------------------------------------------------------| Accessors

   public BoxModel getSubFragment() {
      return subFragment;
   }

   public void setSubFragment(BoxModel subFragment) {
      // Must be set before any forwarding call, since those calls dereference the sub fragment
      // without a null check.
      this.subFragment = subFragment;
   }

   //------------------------------------------------------------------------| BoxModel implementation
   
   @Override
   public InlineBoxView getStyle() {
      // Style, margins, text, name, position, heights, baseline, font and the boolean flags all
      // come straight from the sub fragment.
      return subFragment.getStyle();
   }

   @Override
   public LineBox getMargins() {
      return subFragment.getMargins();
   }

   @Override
   public void setMargins(LineBox margins) {
      subFragment.setMargins(margins);
   }

   @Override
   public void setParentBox(BoxModel parentFragment) {
      // Both links are set, so the inherited getParentBox and the sub fragment agree.
      super.setParentBox(parentFragment);
      subFragment.setParentBox(parentFragment);
   }

   @Override
   public void setTextAt(int index, String newString) {
      subFragment.setTextAt(index, newString);
   }

   @Override
   public void initialize(int startOffset, String text, BreakSource breakSource, 
         boolean hasStartSurrounding, boolean hasEndSurrounding, boolean doAlign, byte alignment) {
      subFragment.initialize(startOffset, text, breakSource, hasStartSurrounding, 
            hasEndSurrounding, doAlign, alignment);
   }

   @Override
   public int getDepth() {
      return subFragment.getDepth();
   }

   @Override
   public final String getText() {
      return subFragment.getText();
   }

   @Override
   public String getName() {
      return subFragment.getName();
   }
   
   @Override
   public void setName(String name) {
      subFragment.setName(name);
   }
   
   @Override
   public BoxPosition getPosition() {
      return subFragment.getPosition();
   }

   @Override
   public int getWidth() {
      // Example: a sub width of 80 with an owned start area of 5 and an owned end area of 4 gives
      // 89.
      return addSurroundingStart(subFragment.getWidth());
   }

   @Override
   public int getContentHeight() {
      return subFragment.getContentHeight();
   }

   @Override
   public int getTotalHeight() {
      // Heights pass through without surrounding adjustments, unlike the width.
      return subFragment.getTotalHeight();
   }

   @Override
   public void setTop(int top) {
      // Adds the left surrounding area when the start surrounding is owned and, for a relatively
      // positioned box, the left offset; getLeft subtracts the same two amounts.
      subFragment.setTop(top
            + (hasStartSurrounding ? box.getSurroundingAreaLeft() : 0)
            + (box.isRelativePositioned() ? box.getPositionValues().left.value : 0));
   }

   @Override
   public int getLeft() {
      // Example: a sub left of 50, an owned start surrounding with a left area of 6, and a
      // relative left offset of 4 give 40.
      return subFragment.getLeft()
            - (hasStartSurrounding ? box.getSurroundingAreaLeft() : 0)
            - (box.isRelativePositioned() ? box.getPositionValues().left.value : 0);
   }

   @Override
   public void setScale(float scale) {
    subFragment.setScale(scale);  
   }
   
   @Override
   public float getScale() {
      return subFragment.getScale();
   }
   
   @Override
   public void setLeft(int left) {
      // The relative top offset added here is subtracted again by getBorderWidth, which
      // computeRectangles uses as the y position.
      subFragment.setLeft(left
            + (box.isRelativePositioned() ? box.getPositionValues().top.value : 0));
   }

   @Override
   public int getBorderWidth() {
      return subFragment.getBorderWidth()
            - (box.isRelativePositioned() ? box.getPositionValues().top.value : 0);
   }

   @Override
   public int getBaseline() {
      return subFragment.getBaseline();
   }

   @Override
   public boolean isFloatedBox() {
      return subFragment.isFloatedBox();
   }

   @Override
   public BreakSource getBreakSource() {
      return subFragment.getBreakSource();
   }

   @Override
   public final boolean isPageBreak() {
      return subFragment.isPageBreak();
   }

   @Override
   public boolean isBlockLevel() {
      return subFragment.isBlockLevel();
   }

   @Override
   public boolean isInline() {
      return subFragment.isInline();
   }

   @Override
   public boolean isAbsolute() {
      return subFragment.isAbsolute();
   }

   @Override
   public boolean isHidden() {
      return subFragment.isHidden();
   }

   @Override
   public byte getVerticalAlign() {
      return subFragment.getVerticalAlign();
   }

   @Override
   public void setVerticalAlign(byte align) {
      subFragment.setVerticalAlign(align);
   }

   @Override
   public Font getFont() {
      return subFragment.getFont();
   }
   
   @Override
   public void setFont(Font f) {
      subFragment.setFont(f);
   }
   
   @Override
   public boolean isReplaced() {
      return subFragment.isReplaced();
   }

   @Override
   public boolean isEmpty() {
      return subFragment.isEmpty();
   }

   @Override
   public boolean isScrollable() {
      return subFragment.isScrollable();
   }

   @Override
   public boolean hasBorder() {
      return subFragment.hasBorder();
   }

   @Override
   public boolean hasPadding() {
      return subFragment.hasPadding();
   }

   @Override
   public void setSize(int width, int height) {
      subFragment.setSize(width, height);
   }

   @Override
   public final void setDisplay(short display) {
      // The wrapped fragment is cleared before the display change is forwarded.
      wrappedFragment = null;
      subFragment.setDisplay(display);
   }

   //------------------------------------------------------------------------| Utility

   @Override
   public String toString() {
      StringBuffer buf = new StringBuffer();
      buf.append("InlineDelegateFragment ");
      // Reports getLeft and getBorderWidth as the x and y positions, matching how
      // computeRectangles uses them.
      buf.append(" xPos: ").append(getLeft());
      buf.append(", yPos: ").append(getBorderWidth());
      buf.append(", width: ").append(getWidth());
      buf.append(", height: ").append(getTotalHeight());
      buf.append(", \r\n\tsubFragment: ").append(subFragment);
      return buf.toString();
   }

}
