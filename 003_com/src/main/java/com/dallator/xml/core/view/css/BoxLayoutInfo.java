/*
 * Declares the layout state a box exposes to formatting and painting: inline and line metrics, x
 * and y position and baseline, links to parent, containing and float line boxes, page and break
 * flags, the four nested box rectangles, text direction and font, and clip and shadow paint data.
 * It carries no code of its own, so all behaviour lies in the implementing classes, and callers
 * reach this state only through these accessors.
 */
package com.dallator.xml.core.view.css;

import com.dallator.util.awt.ClipShape;
import com.dallator.util.font.TextFont;
import com.dallator.xml.core.util.BoxRect;
import com.dallator.xml.core.view.css.block.Paginatable;
import com.dallator.xml.core.view.css.paint.BoxShadowPainter;
import com.dallator.xml.core.view.css.paint.TextShadowPainter;

public interface BoxLayoutInfo
{
    /**
     * Two modes; getBreakType reports one of them.
     */
    public static enum ForceMode
    {
        DOCUMENT,
        FORCED;
    }

	/**
	 * Produces another BoxLayoutInfo from a position, an axis flag, a depth and a direction byte.
	 */
	BoxLayoutInfo derive(float position, boolean horizontal, int depth, byte direction);

	float getInlineWidth();
	float getInlineWidthWithWordSpacing();
	float getInlineHeight();
	float getLineHeight();

	void setLeading(float leading);
	
	float getLeading();
	void setXPos(float x);
	
	float getXPos();
	void setYPos(float y);
	
	float getBaselineOffset();

	boolean isFloated();
	boolean isAtEnd();
	boolean isInlineBox();

	/**
	 * Parent info and containing info are set through separate methods, so the two links may point
	 * to different boxes.
	 */
	void setParentInfo(BoxLayoutInfo container);
	BoxLayoutInfo getParentInfo();	
	void setContainingInfo(BoxLayoutInfo container);	
	BoxLayoutInfo getContainingInfo();
	InlineBox getLineInfo();	
	LineBox getFloatInfo();
	void setFloatInfo(LineBox lineBox);

	float getBaseline();	
	String getText();	
	void setNamedValue(int layoutCellBoundsTop, String nameFlags);
	String getName();
	void setName(String nameFlags);	
	void initialize(int positioningStyle, String nameFlags, ForceMode mode, boolean layoutCellBoundsLeft, boolean layoutCellBoundsRight, boolean layoutCellBoundsBottom, byte inlineAt);
	int getTextOffset();
	StyledText getViewBox();
	InlineBox getInlineInfo();	
	float scaleValue(float x);
	Paginatable getTextInfo();
	ForceMode getBreakType();
	boolean isBreakBefore();
	boolean isBreakAfter();
	boolean isPageStart();
	boolean isPageEnd();
	boolean isEmptyContent();
	/**
	 * Takes a PageContainerBox.BreakType, while getBreakType returns the separate ForceMode enum,
	 * so a value set here is not read back in the same type.
	 */
	void setBreakType(PageContainerBox.BreakType breakType);
	boolean isAbsolute();
	boolean canBreakAfter();
	boolean isReplaced();
	boolean isAnonymousBox();
	boolean isHidden();
	
	void setPosition(float xPos, float yPos);
	
	BoxRect getMarginBox();
	BoxRect getBorderBox();
	BoxRect getPaddingBox();
	BoxRect getContentBox();
	void setDirection(byte dir);
	byte getDirection();
	boolean isLeftToRightTextDirection();
	TextFont getTextStyle();
	void setTextStyle(TextFont textFont);
	void setLevel(int level);
	int getLevel();	
	void setPaintInfo(ClipShape shapeInfo);
	ClipShape getPaintInfo();
	
	TextShadowPainter getLayoutInfo();

	void setPaintInfoFlag(ClipShape shapeInfo, boolean flag);
	ClipShape getShadowInfo(boolean borderBox);
	BoxShadowPainter getBoxShadowPaintGroup(boolean borderBox);

}
