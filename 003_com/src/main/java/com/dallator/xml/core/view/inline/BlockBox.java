package com.dallator.xml.core.view.inline;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.xml.core.view.layout.BoxFlag;
import com.dallator.xml.core.view.layout.BoxType2;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.LayoutDataKey;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.bubble.BubbleLine;

import org.w3c.dom.Element;

/**
 * A block-level layout box.
 *
 */
public class BlockBox extends LayoutBox {

  /**
   * Stays NONE until applyStyles reads CLEAR.
   */
  private CssKeyword clearing = CssKeyword.NONE;
  private float floatOffset;
  
	/**
	 * Creates a new instance.
	 */
	public BlockBox(ViewRoot root, Element element, PseudoClassCombination pseudo) {
	  super(root, element, pseudo);
  }

  /* (non-Javadoc)
   * @see com.dallator.xml.core.view.layout.LayoutBox#getBoxType()
   */
  @Override
  public BoxType2 getBoxType() {
    return BoxType2.BLOCK;
  }

  /* (non-Javadoc)
   * @see com.dallator.xml.core.view.layout.LayoutBox#resetBoxState(boolean)
   */
  @Override
  protected void resetBoxState(boolean resetValidationState) {
    super.resetBoxState(resetValidationState);
    // The float offset is zeroed with every state reset.
    setFloatOffset(0f);
  }

  /**
   * Returns the clear value of this box.
   * 
   * @return the clear keyword
   */
  public CssKeyword getClearing() {
    return clearing;
  }

  /**
   * Only LEFT, RIGHT and BOTH clear; NONE and any other keyword return false.
   */
  public boolean clearsFloat() {
    return clearing == CssKeyword.LEFT || clearing == CssKeyword.RIGHT || clearing == CssKeyword.BOTH;
  }
  
  /**
   * Sets the floating offset.
   * 
   * @param offset the floating offset
   */
  public void setFloatOffset(float offset) {
    floatOffset = offset;
  }
  
  /**
   * Returns the floating offset.
   * 
   * @return the floating offset
   */
  public float getFloatOffset() {
    return floatOffset;
  }
  
  @Override
  public boolean isReplaced2() {
    // Mirrors the BASE_LINE_ALIGNED flag computed in applyStyles.
    return hasFlag(BoxFlag.BASE_LINE_ALIGNED);
  }

  private void setBubbleData(BubbleLine bubbleData) {
    setProperty(LayoutDataKey.BUBBLE_DATA, bubbleData);
  }

  /**
   * Returns the line box data that is created with the {@link CssProperty#RO_BUBBLE} property.
   * 
   * @return the line box data; may be <code>null</code>
   */
	@Override
	public final BubbleLine getLineBox() {
	  return (BubbleLine) getProperty(LayoutDataKey.BUBBLE_DATA);
	}
	
	/**
	 * Returns whether the box has overflow and a height that is not automatic.
	 * 
	 * @return <code>true</code> if the box has overflow and a non-automatic height
	 */
	public boolean isInFloatFlow() {
	  return hasOverflow() && !getHeightLength().isAuto();
	}
	
  @Override
  protected void applyStyles() {
    super.applyStyles();
    clearing = getIdentValueOrInitial(CssProperty.CLEAR);
    // Bubble data exists only for absolutely positioned boxes with RO_BUBBLE ENABLE. An existing
    // instance is reused and restyled; otherwise the data is removed.
    if (isAbsolutelyPositioned() && getIdentValue2(CssProperty.RO_BUBBLE) == CssKeyword.ENABLE) {
      BubbleLine bubble = getLineBox();
      if (bubble == null) {
        bubble = new BubbleLine(this);
        setBubbleData(bubble);
      }
      bubble.applyStyle();
    }
    else {
      setBubbleData((BubbleLine)null);
    }
    // Set only for floated or absolutely positioned boxes that have leading content and
    // RO_VERTICAL_ALIGN BASELINE.
    setFlagValue(BoxFlag.BASE_LINE_ALIGNED, (isFloated() || isAbsolutelyPositioned()) && hasLeadingContent() && hasIdentValue(CssProperty.RO_VERTICAL_ALIGN, CssKeyword.BASELINE));
  }
}
