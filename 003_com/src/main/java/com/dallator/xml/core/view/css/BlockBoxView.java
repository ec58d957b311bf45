/*
 * Block-level box that reports its type as BLOCK, keeps per-layout values (offset and whether its
 * bottom margin adjoins a break), and refreshes clear, bubble and baseline settings from CSS
 * whenever its style is updated. releaseCachedData resets the offset to 0 and the adjoin flag to
 * null.
 */
package com.dallator.xml.core.view.css;

import com.dallator.css.CssProperty;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.xml.core.view.css.bubble.BubbleData;

import org.w3c.dom.Node;

/**
 * {@link BlockBox} that has block level behavior.
 */
public class BlockBoxView extends BlockBox {

  private short clearValue2;
  /**
   * Null means no value is stored yet; releaseCachedData sets it back to null.
   */
  private Boolean marginBottomAdjoins = null;
  private float offset;

  public BlockBoxView(Node source, ViewRoot viewRoot, PseudoClassCombination pseudoClassCombination) {
    super(source, viewRoot, pseudoClassCombination);
  }

  @Override
  public final boolean isBlockBoxView() {
    // Reads the overridable getBoxViewType, so a subclass reporting TABLE, FAST_TABLE or
    // CONTENT_CONTAINER also counts as block level.
    return getBoxViewType() == BoxType.BLOCK || getBoxViewType() == BoxType.TABLE || getBoxViewType() == BoxType.FAST_TABLE || getBoxViewType() == BoxType.CONTENT_CONTAINER;
  }

  @Override
  public BoxType getBoxViewType() {
    return BoxType.BLOCK;
  }

  @Override
  protected void releaseCachedData() {
    super.releaseCachedData();
    setOffset(0.0f);
    setMarginBottomAdjoins((Boolean) null);
  }

  public short getClearValue() {
    return clearValue2;
  }

  public boolean isClearing() {
    // Compares against three specific clear codes stored by updateBoxStyle; before any style
    // update the field is 0, so this returns false.
    return clearValue2 == 166 || clearValue2 == 164 || clearValue2 == 203;
  }

  public void setOffset(float offset) {
    this.offset = offset;
  }

  public float getOffset() {
    return offset;
  }
  
  @Override
  public boolean isBaseLineAligned() {
    return hasFlag(BoxFlag.BASE_LINE_ALIGNED);
  }

  private void setBubbleData(BubbleData bubbleData) {
    setCachedValue(LayoutDataKey.BUBBLE_DATA, bubbleData);
  }

  @Override
  public final BubbleData getBubbleData() {
    return (BubbleData) getCachedValue(LayoutDataKey.BUBBLE_DATA);
  }

  final Boolean getMarginBottomAdjoins() {
    return marginBottomAdjoins;
  }

  final void setMarginBottomAdjoins(Boolean adjoins) {
    marginBottomAdjoins = adjoins;
  }

  /**
   * Checks run in order: out of flow gives false, an undividable parent gives true, and an
   * auto-height block parent with no bottom border or padding defers to its parent, or to the
   * grandparent if that parent is a formatting-context root; anything else gives false.
   */
  Boolean computeBottomMarginAdjoins() {
    // margin-bottom of boxes outside the normal flow never adjoins
    if (!isNormalFlow()) {
      return Boolean.FALSE;
    }

    final BlockBox parent = getParent();

    if (parent.isUndividableContainerBox()) {
      return Boolean.TRUE;
    }

    if (parent.isBlockBoxView() && parent.getHeightLength().isAuto() && !(parent.getBorderBottomWidth() > 0) && !(parent.getPaddingBottom() > 0)) {
      if (parent.isBlockFormattingContextRoot()) {
        return parent.getParent().isUndividableContainerBox();
      }
      // compute from parent, if the parent margin could adjoin a break
      return parent.canMarginBottomAdjoinBreak();
    }
    else {
      return Boolean.FALSE;
    }
  }

  @Override
  protected void updateBoxStyle() {
    super.updateBoxStyle();
    clearValue2 = getCSSNumericalStringValue(CssProperty.CLEAR);
    // Existing bubble data is reused and re-read; boxes that do not qualify drop it.
    if (isAbsolutelyPositioned() && getCSSNumericalStringValue(CssProperty.RO_BUBBLE) == 488) {
      BubbleData bubbleData = getBubbleData();
      if (bubbleData == null) {
        bubbleData = new BubbleData(this);
        setBubbleData(bubbleData);
      }
      bubbleData.readStyle();
    } else {
      setBubbleData((BubbleData) null);
    }

    // Recomputed on every style update, so the flag clears when any condition stops holding.
    setFlagValue(BoxFlag.BASE_LINE_ALIGNED, (isFloatedBox() || isAbsolutelyPositioned()) && isDOMBeforeGeneratedContent() && getCSSNumericalStringValue(CssProperty.RO_VERTICAL_ALIGN) == 395);
  }

  public final void registerWithViewRoot() {
    getViewRoot().queueBlockForMove(this);
  }
}
