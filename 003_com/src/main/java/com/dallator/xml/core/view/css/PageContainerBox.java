package com.dallator.xml.core.view.css;

import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.w3c.dom.css.CSSStyleDeclaration;
import com.dallator.xml.core.model.style.StyleResolver;
import com.dallator.xml.core.view.css.changebar.ChangeBarLayer;
import com.dallator.xml.core.view.css.floats.PageFloatArea;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Base of page-like boxes. Footnote and change-bar data are created lazily on first get.
 */
public abstract class PageContainerBox extends BlockBox
{

	//--------------------------------------------------------------------------
	// Enums
	//--------------------------------------------------------------------------

	public static enum BreakType
	{
		NEXT, CONTINUOUS, PAGE, COLUMN, REGION_FLOW_CONTENT, SKIP
	}

	//--------------------------------------------------------------------------
	// Instance fields
	//--------------------------------------------------------------------------

	private FootnoteManager lineBoxInfo;
	private float footnoteOffset;
	private ChangeBarLayer floatInfo;

	//--------------------------------------------------------------------------
	// Constructors
	//--------------------------------------------------------------------------

	public PageContainerBox(Node node, ViewRoot documentViewContext, PseudoClassCombination pseudoElement)
	{
		super(node, documentViewContext, pseudoElement);
	}

	@Override
	public final boolean isUndividableContainerBox()
	{
		return true;
	}

	/**
	 * Margin boxes do not count; a page is non-empty only if another child has children.
	 */
	public final boolean hasNonEmptyChildren()
	{
		for (BlockBox child = getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (!child.isPageMarginBox() && child.hasChildren())
			{
				return true;
			}
		}
	
		return false;
	}

	/**
	 * The container's height less the space reserved for footnotes and page floats.
	 */
	public abstract float getFootnoteFreeHeight();

	/**
	 * The height available to content in this container.
	 */
	public abstract float getAvailableHeight();

	/**
	 * The height of the page area of a fresh container of this kind (the next one).
	 */
	public abstract float getPageAreaHeight();

	public abstract BreakType getBreakType();

	/**
	 * The container of the same kind that follows this one (where content continues).
	 */
	public abstract PageContainerBox getNextPage();

	/**
	 * The container of the same kind that precedes this one.
	 */
	public abstract PageContainerBox getPreviousPage();

	/**
	 * Checks without creating, whereas getLineBoxInfo creates the manager.
	 */
	public final boolean hasLineBoxInfo()
	{
		return lineBoxInfo != null;
	}

	public final FootnoteManager getLineBoxInfo()
	{
		if (lineBoxInfo == null)
		{
			lineBoxInfo = new FootnoteManager(this);
		}
		return lineBoxInfo;
	}
	
	public void setFootnoteOffset(float offset)
	{
		footnoteOffset = offset;
	}
	
	public float getFloatAreaTop()
	{
		if(getPageFloatArea() != null)
		{
			return getPageFloatArea().getFloatHeight(true);
		}
		return 0.0f;
	}
	public float getFloatAreaBottom()
	{
		if(getPageFloatArea() != null)
		{
			return getPageFloatArea().getFloatHeight(false);
		}
		return 0.0f;
	}
	public float getFloatAreaHeight()
	{
		if(getPageFloatArea() != null)
		{
			return getPageFloatArea().getTotalFloatHeight();
		}
		return 0.0f;
	}
	
	/**
	 * Example: footnote offset 20 plus float heights 30 gives 50.
	 */
	public float getTotalFootnoteOffset()
	{
		float fValue = footnoteOffset;

		if (getPageFloatArea() != null)
			fValue +=getPageFloatArea().getTotalFloatHeight();

		return fValue;
	}

	/**
	 * True while footnote or page float space is still reserved in this container.
	 */
	public boolean hasPendingContent()
	{
		return getTotalFootnoteOffset() > 0;
	}

	public FootnoteAreaBox getFootnoteArea()
	{
		// searched from the last child backwards
		for (BlockBox box = getLastChild(); box != null; box = box.getPreviousSibling())
		{
			if (box.isFootnoteArea())
			{
				return (FootnoteAreaBox)box;
			}
		}

		return null;
	}

	public PageFloatArea getPageFloatArea()
	{
		for (BlockBox box = getFirstChild(); box != null; box = box.getNextSibling())
		{
			if (box.isPageFloatArea())
			{
				return (PageFloatArea)box;
			}
		}
		
		return null;
	}
	
	public PageFloatArea createPageFloatArea() {
		return getViewRoot().getViewFactory().createPageFloatArea(this);
	}
	
	/**
	 * Page boxes return their own style unless it is the default initial style or ignored; other
	 * boxes take the "-ro-footnote-area" pseudo style of their element. Returns null otherwise.
	 */
	public final CSSStyleDeclaration getPageStyle()
	{
		if(isPageBox())
		{
			ComputedCSSStyleDeclaration s = getComputedStyle();

			if (s != ComputedCSSStyleDeclarationStatics.DEFAULT_INITIALSTYLE && !((PageBox)this).isNameSuppressed())
			{
				return s;
			}			
		}
		else
		{
			Element sourceElement = getElementNode();
			if(sourceElement != null)
			{
				final StyleResolver cssStyledDocument = getViewRoot().getCSSStyledDocument();
				if (cssStyledDocument != null)
				{
					return cssStyledDocument.getComputedStyle(sourceElement, "-ro-footnote-area");
				} 
			}	
		}
		return null;
	}
	
	/**
	 * Checks without creating, whereas getFloatInfo creates the layer.
	 */
	public final boolean hasFloatInfo()
	{
		return floatInfo != null;
	}

	public final ChangeBarLayer getFloatInfo()
	{
		if (floatInfo == null)
		{
			floatInfo = new ChangeBarLayer(this);
		}
		return floatInfo;
	}
	
	/**
	 * The loop skips non-anonymous children, so the result is the first anonymous child that is
	 * neither footnote nor float area, or null.
	 */
	public BlockBox getFirstNonAnonymousChild()
	{		
		BlockBox child = getFirstChild();
		// skip footnote areas, page float areas and non-anonymous boxes
		while(child != null && (child.isFootnoteArea() || child.isPageFloatArea() || !child.isAnonymous()))
		{
			child = child.getNextSibling();
		}
		return child;		
	}
	
	/**
	 * Releases the footnote data of this PageContainerBox, if any, and lets the view factory refresh this page.
	 */
	private void refreshLineBoxInfo() {
		// The check avoids creating a manager only to release it.
		if (hasLineBoxInfo()) {
			getLineBoxInfo().release();
		}
		getViewRoot().getViewFactory().refreshPage(this);			
	}

	@Override
	protected void updateBoxStyle() {
		// Footnote data must be released before the style is recomputed.
		refreshLineBoxInfo();
		super.updateBoxStyle();
	}	
}
