package com.dallator.xml.core.bom.publicjsapi;

import com.dallator.apache.xerces.dom.DOMMessageFormatter;
import com.dallator.xml.core.bom.script.JavaScriptContext;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.InlineBoxView;
import com.dallator.xml.core.view.css.InlineFragment;
import com.dallator.xml.core.view.css.ViewRoot;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.DOMException;
import org.w3c.dom.html.HTMLElement;

/**
 * Provide access to the layout data used to display the elements contained in a viewRoot.
 *
 */
public class LayoutDataProvider
{

	ViewRoot viewRoot;

	/**
	 * @param viewRoot
	 *          Current viewRoot with preexisting layout data.
	 */
	public LayoutDataProvider(final ViewRoot viewRoot)
	{
		this.viewRoot = viewRoot;
	}

	/**
	 * Returns an array of BoxDescriptions for an element.
	 * 
	 * @param element
	 *          Element of interet.
	 * @return list of box descriptions, or NULL if element is NULL.
	 */
	public BoxDescriptionList getBoxDescriptions(final HTMLElement element)
	{
		if (element != null)
		{
			enableViewRootAutoUpdate();
			// Auto update is enabled before the lookup so that the boxes found reflect the current
			// layout.
			final List boxes = viewRoot.findBoxViewNodes(element);
			if (boxes == null)
			{
				// An element without boxes gives an empty list, not null; null is returned only
				// for a null element.
				return new BoxDescriptionList();
			}
			else
			{
				final List boxDescriptionList = new ArrayList();
				for (int i = 0; i < boxes.size(); i++)
				{
					final BoxView boxView = (BoxView) boxes.get(i);
					final BoxView selectedBox = selectBox(boxView);
					if (boxView.isInline())
					{
						InlineFragment fragment = ((InlineBoxView) boxView).getFirstFragment();
						// Every fragment of one inline box shares the page of the selected box; an
						// index outside the page range throws DOMException INDEX_SIZE_ERR here.
						PageDescription page = findPageDescription(selectedBox.getIndex(), false);
						while (fragment != null)
						{
							boxDescriptionList.add(new BoxDescription(//
									fragment.getMarginRectangle(), //
									fragment.getBorderRectangle(), //
									fragment.getPaddingRectangle(), //
									fragment.getContentRectangle(), //
									selectedBox, page));
							// Wrapped fragments follow the first one, so an inline box split
							// across lines gives one description per fragment.
							fragment = fragment.getWrappedFragment();
						}
					}
					else
					{
						// Unlike the inline branch, this never throws for a missing page: a null
						// selected box falls back to the view root's continuous box.
						boxDescriptionList.add(new BoxDescription(boxView, selectedBox, createPageDescription(selectedBox, false)));
					}
				}
				final BoxDescription[] result = (BoxDescription[]) boxDescriptionList.toArray(new BoxDescription[boxDescriptionList
						.size()]);
				return new BoxDescriptionList(result);
			}
		}
		else
		{
			return null;
		}
	}

	/**
	 * This method returns the {@link PageDescription} specified by <code>index</code>.
	 * 
	 * @param index
	 *          At what index, i.e. from 0 to n with n = number of pages, can we find the
	 *          <code>Page</code> requested?
	 * @return The <code>Page</code> at <code>index</code>
	 * @exception DOMException
	 *              INDEX_SIZE_ERR: Raised if <code>index</code> is negative or
	 *              greater than, or equal to the number of pages in this
	 *              document.
	 */
	public PageDescription getPageDescription(final int index) throws DOMException
	{
		return findPageDescription(index, true);
	}

	/**
	 * Get the number of pages contained in this document.
	 * 
	 * @return The number of pages in this document.
	 */
	public int getNumberOfPages()
	{
		enableViewRootAutoUpdate();
		return viewRoot.getPageCount();
	}

	/**
	 * Refresh the layout data so that all queries will provide data matching the current HTML and
	 * CSS DOMs.
	 */
	public void forceRelayout()
	{
		viewRoot.refresh(0);
	}

	private void enableViewRootAutoUpdate()
	{
		// The inner call enables auto update and its return value is passed back into the outer
		// call with the same view root.
		JavaScriptContext.setViewRootAutoUpdate(JavaScriptContext.setViewRootAutoUpdate(true, viewRoot), viewRoot);
	}

	private BoxView selectBox(final BoxView boxView)
	{
		enableViewRootAutoUpdate();
		// Paged media report boxes on their page box, other media on the continuous box.
		if (viewRoot.isPagedMedia())
		{
			return boxView.getPageBox();
		}
		else
		{
			return boxView.getContinuousBox();
		}
	}

	/**
	 * Create the correct type of page description for the selectedBox.
	 */
	private PageDescription createPageDescription(final BoxView selectedBox, boolean updateViewRoot)
	{
		if (updateViewRoot)
		{
			enableViewRootAutoUpdate();
		}
		if (selectedBox == null)
		{
			return new PageDescription(viewRoot.getContinuousBox());
		}
		else
		{
			return new PageDescription(selectedBox);
		}
	}

	private PageDescription findPageDescription(int index, boolean updateViewRoot) throws DOMException
	{
		if (updateViewRoot)
		{
			enableViewRootAutoUpdate();
		}
		// Valid indices run from 0 to getPageCount() minus 1; anything else raises INDEX_SIZE_ERR.
		if (index >= 0 && index < viewRoot.getPageCount())
		{
			return createPageDescription(viewRoot.getPage(index), false);
		}
		else
		{
			throw new DOMException(DOMException.INDEX_SIZE_ERR, DOMMessageFormatter.formatMessage(
					DOMMessageFormatter.DOM_DOMAIN, "INDEX_SIZE_ERR", null));
		}
	}
}
