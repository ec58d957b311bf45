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
  public InlineBox getLineInfo() {
    // Nearly every accessor forwards to subFragment, so a sub fragment must be set before the
    // first call, or it fails with a NullPointerException.
    return subFragment.getLineInfo();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public LineBox getFloatInfo() {
    return subFragment.getFloatInfo();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setFloatInfo(LineBox box) {
    subFragment.setFloatInfo(box);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setParentInfo(BoxLayoutInfo child) {
    // The child is recorded both in this fragment and in the sub fragment, so calling only one of
    // them would leave the two child lists out of step.
    super.setParentInfo(child);
    subFragment.setParentInfo(child);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setNamedValue(int index, String value) {
    subFragment.setNamedValue(index, value);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void initialize(int index, String value, BoxLayoutInfo.ForceMode positioning, boolean emptyContent,
                                 boolean breakBefore, boolean breakAfter, byte textDirection) {
    subFragment.initialize(index, value, positioning, emptyContent, breakBefore, breakAfter, textDirection);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getTextOffset() {
    return subFragment.getTextOffset();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final String getText() {
    return subFragment.getText();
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
  public StyledText getViewBox() {
    return subFragment.getViewBox();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public float getInlineWidth() {
    // The width is read from the sub fragment and then passed through adjustWidth; the outer width
    // below goes through the same adjustment.
    return adjustForSurrounding(subFragment.getInlineWidth());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public float getInlineWidthWithWordSpacing() {
    return adjustForSurrounding(subFragment.getInlineWidthWithWordSpacing());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public float getInlineHeight() {
    return subFragment.getInlineHeight();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public float getLineHeight() {
    return subFragment.getLineHeight();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setXPos(float xPos) {
    // the sub fragment's position includes the left surrounding area and the relative offset
    subFragment.setXPos(xPos + (atStart ? owner.getSurroundingAreaLeft() : 0) + (owner.isRelativelyPositioned() ? owner.getLeft() : 0));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public float getXPos() {
    // Inverse of setXPos: removes the left surrounding area and relative left offset again, so a
    // value passed to setXPos is returned unchanged as long as both flags stay the same in
    // between.
    return (subFragment.getXPos() - (atStart ? owner.getSurroundingAreaLeft() : 0)
            - (owner.isRelativelyPositioned() ? owner.getLeft() : 0));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setLeading(float leading) {
    subFragment.setLeading(leading);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public float getLeading() {
    return subFragment.getLeading();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setYPos(float yPos) {
    // Only the relative top offset is added here; unlike setXPos, no surrounding area applies
    // vertically.
    subFragment.setYPos(yPos + (owner.isRelativelyPositioned() ? owner.getTop() : 0));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public float getBaselineOffset() {
    // Inverse of setYPos; removes the relative top offset when the element is relatively
    // positioned.
    return (subFragment.getBaselineOffset()
            - (owner.isRelativelyPositioned() ? owner.getTop() : 0));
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
  public boolean isEmptyContent() {
    return subFragment.isEmptyContent();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public BoxLayoutInfo.ForceMode getBreakType() {
    return subFragment.getBreakType();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final boolean isBreakBefore() {
    return subFragment.isBreakBefore();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isBreakAfter() {
    return subFragment.isBreakAfter();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isPageStart() {
    return subFragment.isPageStart();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isPageEnd() {
    return subFragment.isPageEnd();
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
  public byte getDirection() {
    return subFragment.getDirection();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setDirection(byte level) {
    subFragment.setDirection(level);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public TextFont getTextStyle() {
    return subFragment.getTextStyle();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setTextStyle(TextFont style) {
    subFragment.setTextStyle(style);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isAbsolute() {
    return subFragment.isAbsolute();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean canBreakAfter() {
    return subFragment.canBreakAfter();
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
  public boolean isAnonymousBox() {
    return subFragment.isAnonymousBox();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isHidden() {
    return subFragment.isHidden();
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
  public final void setBreakType(PageContainerBox.BreakType breakType) {
    // Drops this fragment's own cached state before the sub fragment resets, because the cached
    // state is kept here and not in the sub fragment.
    parentBox = null;
    subFragment.setBreakType(breakType);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    // Calls the forwarding getters, so it also needs a sub fragment to be set.
    return "InlineDelegateFragment  xPos: " + getXPos() + ", yPos: " + getBaselineOffset() + ", width: " + getInlineWidth() + ", height: " + getLineHeight()
            + ", \r\n\tsubFragment: " + subFragment;
  }

}
