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
	private InlineFragment subFragment;

	public InlineDelegateFragment(InlineTextBox inlineTextBox)
	{
		super(inlineTextBox);
	}

	public void setSubFragment(InlineFragment box)
	{
		subFragment = box;
	}

	@Override
	public InlineFragment  getSubFragment()
	{
		return subFragment;
	}

	@Override
	public InlineTextBox getContainer()
	{
		return subFragment.getContainer();
	}


	@Override
	public LineBox getLine()
	{
		return subFragment.getLine();
	}


	@Override
	public void setLine(final LineBox block)
	{
		subFragment.setLine(block);
	}

	@Override
	public void attachChild(InlineFragment child)
	{
		// The child is attached both here and to the sub-fragment, so both trees see it.
		super.attachChild(child);
		subFragment.attachChild(child);
	}

	@Override
	public void setProperty(final int id, final String propertyValue)
	{
		subFragment.setProperty(id, propertyValue);
	}

	@Override
	public void setPropertyFlags(final int id, String propertyValue, final InlineFragment.BreakKind flags, final boolean hyperlink, final boolean placeholder, final boolean scrollbar, final byte platformSpecific)
	{
		subFragment.setPropertyFlags(id, propertyValue,   flags, hyperlink, placeholder, scrollbar, platformSpecific);
	}

	@Override
	public int getLevel()
	{
		return subFragment.getLevel();
	}

	@Override
	public final String getLabel()
	{
		return subFragment.getLabel();
	}

	@Override
    public String getText()
	{
		  return subFragment.getText();
	}

	@Override
	public void setText(String textString)
	{
		  subFragment.setText(textString);
	}

	@Override
	public AttributedTextBuilder getStyle()
	{
		 return subFragment.getStyle();
	}

	@Override
	public float getWidth()
	{
		 // Only widths go through adjustWidth; heights are forwarded unchanged.
		 return  adjustWidth(subFragment.getWidth());
	}

	@Override
	public float getContentWidth()
	{
		return  adjustWidth(subFragment.getContentWidth());
	}

	@Override
	public float getHeight()
	{
		return subFragment.getHeight();
	}

	@Override
	public float getBoxHeight()
	{
		return subFragment.getBoxHeight();
	}

	@Override
	public void setX(final float horizontalOffset)
	{
		// setX and getX apply the inset in opposite directions, so a set followed by a get returns
		// the same value. Example: inset 12, setX(100) stores 112 and getX gives 100.
		subFragment.setX(horizontalOffset + computeInset());
	}

	@Override
	public float getX()
	{
		return subFragment.getX() - computeInset();
	}

	/**
	 * Horizontal offset between this fragment and the sub-fragment: the
	 * owner's start inset on the leading edge plus its relative left offset.
	 */
	private float computeInset()
	{
		// Vertical text counts the start inset only on the left edge, horizontal text only on the
		// right edge; the relative left offset applies in both.
		if(isVertical())
		{
			return (isLeftEdge() ?
					getOwner().getOuterHeightStart()
				: 0) + (getOwner().isRelativePosition() ? getOwner().getLeft() : 0);
		}
		else
		{
			return (isRightEdge() ?
					getOwner().getOuterHeightStart()
				: 0) + (getOwner().isRelativePosition() ? getOwner().getLeft() : 0);
		}
	}

	@Override
	public void setHeight(final float height)
	{
		subFragment.setHeight(height);
	}

	@Override
	public float getTrailing()
	{
		return subFragment.getTrailing();
	}

	@Override
	public void setY(final float verticalOffset)
	{
		// The relative top offset is added on set and removed on get, mirroring the X inset.
		subFragment.setY(verticalOffset + (getOwner().isRelativePosition() ? getOwner().getTop() : 0));
	}

	@Override
	public float getY()
	{
		return subFragment.getY() - (getOwner().isRelativePosition() ? getOwner().getTop() : 0);
	}

	@Override
	public float getBottom()
	{
		return subFragment.getBottom();
	}


	@Override
	public boolean isSplittable()
	{
		return subFragment.isSplittable();
	}

	@Override
	public InlineFragment.BreakKind getFlags()
	{
		return subFragment.getFlags();
	}

	@Override
	public final boolean isFloat()
	{
		return subFragment.isFloat();
	}

	@Override
	public boolean isEmpty()
	{
		return subFragment.isEmpty();
	}


	@Override
	public boolean isVisible()
	{
		return subFragment.isVisible();
	}

	@Override
	public boolean isAbsolute()
	{
		return subFragment.isAbsolute();
	}

	@Override
	public boolean isVertical()
	{
		return subFragment.isVertical();
	}

	@Override
	public byte getKind()
	{
		return subFragment.getKind();
	}


	@Override
	public void setKind(final byte kind)
	{
		subFragment.setKind(kind);
	}

	@Override
	public RenderableFont getColor()
	{
		return subFragment.getColor();
	}

	@Override
	public void setColor(RenderableFont color)
	{
		subFragment.setColor(color);
	}

	@Override
	public boolean isFixed()
	{
		return subFragment.isFixed();
	}

	@Override
	public boolean isBreakBefore()
	{
		return subFragment.isBreakBefore();
	}

	@Override
	public boolean isBreakAfter()
	{
		return subFragment.isBreakAfter();
	}

	@Override
	public boolean isOverflowing()
	{
		return subFragment.isOverflowing();
	}

	@Override
	public boolean isHidden()
	{
		return subFragment.isHidden();
	}

	@Override
	public void setMargins(float top, float right, float bottom)
	{
		 subFragment.setMargins( top, right, bottom);
	}


	@Override
	public String toString()
	{
		return "InlineDelegateFragment "
		+ " xPos: " + getX()
		+ ", yPos: " + getY()
		+ ", width: " + getWidth()
		+ ", height: " + getBoxHeight()
		+ ", " + "\r\n\t"
		+ "subFragment: " + subFragment ;
	}



}
