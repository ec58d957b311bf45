package com.dallator.xml.core.view.css;

import com.dallator.util.font.TextFont;

/**
 * Layout fragment of an inline element that delegates most of its state
 * to an embedded sub fragment.
 */
public final class InlineDelegateFragment extends BaseFragment {

  /**
   * Sub fragment of this fragment */
  private BoxLayoutInfo subFragment;

  /**
   * Creates new layout fragment that represents only part (single line) of an inline element.
   * The passed in inline element represents the complete element.
   *
   * @param inlineElement Inline element this fragment belongs to
   */
  public InlineDelegateFragment(InlineBox inlineElement) {
    super(inlineElement);
  }

  /**
   * Returns embedded sub fragment of this inline element fragment.
   *
   * @return Embedded sub fragment, or <code>null</code> if no sub fragment is set
   */
  public BoxLayoutInfo getSubFragment() {
    return subFragment;
  }

  /**
   * Sets embedded sub fragment of this inline element fragment.
   *
   * @param subFragment Embedded sub fragment, or <code>null</code> if no sub fragment is set
   */
  public void setSubFragment(BoxLayoutInfo subFragment) {
    this.subFragment = subFragment;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public InlineBox getOwner() {
    // Nearly every accessor forwards to subFragment, so a sub fragment must be set before the
    // first call, or it fails with a NullPointerException.
    return subFragment.getOwner();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public LineBox getBox() {
    return subFragment.getBox();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setBox(LineBox box) {
    subFragment.setBox(box);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addChild(BoxLayoutInfo child) {
    // The child is recorded both in this fragment and in the sub fragment, so calling only one of
    // them would leave the two child lists out of step.
    super.addChild(child);
    subFragment.addChild(child);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setProperty(int index, String value) {
    subFragment.setProperty(index, value);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setPropertyDetails(int index, String value, BoxLayoutInfo.ForceMode positioning, boolean emptyContent,
                                 boolean breakBefore, boolean breakAfter, byte textDirection) {
    subFragment.setPropertyDetails(index, value, positioning, emptyContent, breakBefore, breakAfter, textDirection);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getOrder() {
    return subFragment.getOrder();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final String getIdentifier() {
    return subFragment.getIdentifier();
  }

  /**
   * Returns name of layout fragment.
   *
   * @return Name of layout fragment
   */
  @Override
  public String getName() {
    return subFragment.getName();
  }

  /**
   * Sets name of layout fragment.
   *
   * @param name Name of layout fragment
   */
  @Override
  public void setName(String name) {
    subFragment.setName(name);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public StyledText getNode() {
    return subFragment.getNode();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public float getWidth() {
    // The width is read from the sub fragment and then passed through adjustWidth; the outer width
    // below goes through the same adjustment.
    return adjustWidth(subFragment.getWidth());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public float getOuterWidth() {
    return adjustWidth(subFragment.getOuterWidth());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public float getOuterLeft() {
    return subFragment.getOuterLeft();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public float getHeight() {
    return subFragment.getHeight();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setXPos(float xPos) {
    // the sub fragment's position includes the left surrounding area and the relative offset
    subFragment.setXPos(xPos + (addSurroundingAreaLeft ? inlineElement.getSurroundingAreaLeft() : 0) + (inlineElement.isRelativelyPositioned() ? inlineElement.getLeft() : 0));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public float getXPos() {
    // Inverse of setXPos: removes the left surrounding area and relative left offset again, so a
    // value passed to setXPos is returned unchanged as long as both flags stay the same in
    // between.
    return (subFragment.getXPos() - (addSurroundingAreaLeft ? inlineElement.getSurroundingAreaLeft() : 0)
            - (inlineElement.isRelativelyPositioned() ? inlineElement.getLeft() : 0));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setOuterLeft(float outerXPos) {
    subFragment.setOuterLeft(outerXPos);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public float getOffsetLeft() {
    return subFragment.getOffsetLeft();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setYPos(float yPos) {
    // Only the relative top offset is added here; unlike setXPos, no surrounding area applies
    // vertically.
    subFragment.setYPos(yPos + (inlineElement.isRelativelyPositioned() ? inlineElement.getTop() : 0));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public float getYPos() {
    // Inverse of setYPos; removes the relative top offset when the element is relatively
    // positioned.
    return (subFragment.getYPos()
            - (inlineElement.isRelativelyPositioned() ? inlineElement.getTop() : 0));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public float getBaseline() {
    return subFragment.getBaseline();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isFirstLine() {
    return subFragment.isFirstLine();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public BoxLayoutInfo.ForceMode getPositioning() {
    return subFragment.getPositioning();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final boolean isBreakable() {
    return subFragment.isBreakable();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isEmpty() {
    return subFragment.isEmpty();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isFloating() {
    return subFragment.isFloating();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isReplaced() {
    return subFragment.isReplaced();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isLeftToRightTextDirection() {
    return subFragment.isLeftToRightTextDirection();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public byte getLevel() {
    return subFragment.getLevel();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setLevel(byte level) {
    subFragment.setLevel(level);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public TextFont getStyle() {
    return subFragment.getStyle();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setStyle(TextFont style) {
    subFragment.setStyle(style);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isVisible() {
    return subFragment.isVisible();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isCollapsible() {
    return subFragment.isCollapsible();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isRelative() {
    return subFragment.isRelative();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isInline() {
    return subFragment.isInline();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isBlock() {
    return subFragment.isBlock();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setPosition(float xPos, float yPos) {
    subFragment.setPosition(xPos, yPos);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final void reset(PageContainerBox.BreakType breakType) {
    // Drops this fragment's own cached state before the sub fragment resets, because the cached
    // state is kept here and not in the sub fragment.
    cachedState = null;
    subFragment.reset(breakType);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    // Calls the forwarding getters, so it also needs a sub fragment to be set.
    return "InlineDelegateFragment  xPos: " + getXPos() + ", yPos: " + getYPos() + ", width: " + getWidth() + ", height: " + getHeight()
            + ", \r\n\tsubFragment: " + subFragment;
  }

}
