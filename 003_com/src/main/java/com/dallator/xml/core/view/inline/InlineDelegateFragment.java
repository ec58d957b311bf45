package com.dallator.xml.core.view.inline;

import com.dallator.util.font.RenderableFont;

/**
 * Inline fragment that delegates to a sub-fragment, adjusting its position
 * by the owner's insets.
 */
public final class InlineDelegateFragment extends AbstractLayoutBox
{
	/**
	 * Nearly every call forwards to subFragment, so setSubFragment must run before use; until then
	 * those calls throw NullPointerException.
	 */
	private LayoutBox subFragment;

	public InlineDelegateFragment(InlineTextBox inlineTextBox)
	{
		super(inlineTextBox);
	}

	public void setSubFragment(LayoutBox box)
	{
		subFragment = box;
	}

	@Override
	public LayoutBox  getSubFragment()
	{
		return subFragment;
	}

	/** The text box of the innermost fragment: its metrics place this fragment on the line. */
	@Override
	public InlineTextBox asTextBox()
	{
		return subFragment.asTextBox();
	}


	@Override
	public LineBox getLineBreakState()
	{
		return subFragment.getLineBreakState();
	}


	@Override
	public void setLine(final LineBox block)
	{
		subFragment.setLine(block);
	}

	@Override
	public void setNextInline(LayoutBox child)
	{
		// The child is attached both here and to the sub-fragment, so both trees see it.
		super.setNextInline(child);
		subFragment.setNextInline(child);
	}

	@Override
	public void setText(final int id, final String propertyValue)
	{
		subFragment.setText(id, propertyValue);
	}

	@Override
	public void setTextLayout(final int id, String propertyValue, final LayoutBox.BreakKind flags, final boolean hyperlink, final boolean placeholder, final boolean scrollbar, final byte platformSpecific)
	{
		subFragment.setTextLayout(id, propertyValue,   flags, hyperlink, placeholder, scrollbar, platformSpecific);
	}

	@Override
	public int getStartOffset()
	{
		return subFragment.getStartOffset();
	}

	@Override
	public final String getText()
	{
		return subFragment.getText();
	}

	@Override
    public String getRawText()
	{
		  return subFragment.getRawText();
	}

	@Override
	public void setRawText(String textString)
	{
		  subFragment.setRawText(textString);
	}

	@Override
	public AttributedTextBuilder getOffsetMapping()
	{
		 return subFragment.getOffsetMapping();
	}

	@Override
	public float getWidth()
	{
		 // Only widths go through adjustForBorders; heights are forwarded unchanged.
		 return  adjustForBorders(subFragment.getWidth());
	}

	@Override
	public float getWidthWithHyphen()
	{
		return  adjustForBorders(subFragment.getWidthWithHyphen());
	}

	@Override
	public float getHeight()
	{
		return subFragment.getHeight();
	}

	@Override
	public float getContentWidth2()
	{
		return subFragment.getContentWidth2();
	}

	@Override
	public void setHorizontalOffset(final float horizontalOffset)
	{
		// setX and getX apply the inset in opposite directions, so a set followed by a get returns
		// the same value. Example: inset 12, setHorizontalOffset(100) stores 112 and getX gives 100.
		subFragment.setHorizontalOffset(horizontalOffset + computeInset());
	}

	@Override
	public float getHorizontalOffset()
	{
		return subFragment.getHorizontalOffset() - computeInset();
	}

	/**
	 * Horizontal offset between this fragment and the sub-fragment: the
	 * owner's start inset on the leading edge plus its relative left offset.
	 */
	private float computeInset()
	{
		// Left-to-right text counts the start inset only on the left edge, right-to-left text only
		// on the right edge; the relative left offset applies in both.
		if(isLtrDirection())
		{
			return (isLeftEdge() ?
					getOwner().getOuterWidthStart()
				: 0) + (getOwner().isRelativePosition() ? getOwner().getLeft() : 0);
		}
		else
		{
			return (isRightEdge() ?
					getOwner().getOuterWidthStart()
				: 0) + (getOwner().isRelativePosition() ? getOwner().getLeft() : 0);
		}
	}

	@Override
	public void setTrailingSpace(final float height)
	{
		subFragment.setTrailingSpace(height);
	}

	@Override
	public float getTrailingSpace()
	{
		return subFragment.getTrailingSpace();
	}

	@Override
	public void setVerticalOffset(final float verticalOffset)
	{
		// The relative top offset is added on set and removed on get, mirroring the X inset.
		subFragment.setVerticalOffset(verticalOffset + (getOwner().isRelativePosition() ? getOwner().getTop() : 0));
	}

	@Override
	public float getVerticalOffset()
	{
		return subFragment.getVerticalOffset() - (getOwner().isRelativePosition() ? getOwner().getTop() : 0);
	}

	@Override
	public float getBottom()
	{
		return subFragment.getBottom();
	}


	@Override
	public boolean isEmptyBox()
	{
		return subFragment.isEmptyBox();
	}

	@Override
	public LayoutBox.BreakKind getBreakOptions()
	{
		return subFragment.getBreakOptions();
	}

	@Override
	public final boolean hasBreakOptions()
	{
		return subFragment.hasBreakOptions();
	}

	@Override
	public boolean isRemoveLastWs()
	{
		return subFragment.isRemoveLastWs();
	}


	@Override
	public boolean isRemoveSoftHyphen()
	{
		return subFragment.isRemoveSoftHyphen();
	}

	@Override
	public boolean isAddHyphen()
	{
		return subFragment.isAddHyphen();
	}

	@Override
	public boolean isLtrDirection()
	{
		return subFragment.isLtrDirection();
	}

	@Override
	public byte getBidiLevel()
	{
		return subFragment.getBidiLevel();
	}


	@Override
	public void setBidiLevel(final byte kind)
	{
		subFragment.setBidiLevel(kind);
	}

	@Override
	public RenderableFont getLocale()
	{
		return subFragment.getLocale();
	}

	@Override
	public void setLocale(RenderableFont color)
	{
		subFragment.setLocale(color);
	}

	@Override
	public boolean hasBreakAfter3()
	{
		return subFragment.hasBreakAfter3();
	}

	@Override
	public boolean hasBreakBefore3()
	{
		return subFragment.hasBreakBefore3();
	}

	@Override
	public boolean startsAtWordBoundary()
	{
		return subFragment.startsAtWordBoundary();
	}

	@Override
	public boolean isRenderable2()
	{
		return subFragment.isRenderable2();
	}

	@Override
	public boolean hasPaintResult()
	{
		return subFragment.hasPaintResult();
	}

	@Override
	public void paintText(float top, float right, float bottom)
	{
		 subFragment.paintText( top, right, bottom);
	}


	@Override
	public String toString()
	{
		return "InlineDelegateFragment "
		+ " xPos: " + getHorizontalOffset()
		+ ", yPos: " + getVerticalOffset()
		+ ", width: " + getWidth()
		+ ", height: " + getContentWidth2()
		+ ", " + "\r\n\t"
		+ "subFragment: " + subFragment ;
	}



}
