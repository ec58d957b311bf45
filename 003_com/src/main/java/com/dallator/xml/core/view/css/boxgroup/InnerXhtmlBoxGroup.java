/*
 * Collects boxes whose replaced element is an InnerXHTMLReplacedElement, registered with the
 * manager under its class-name key. paintBefore adds the given painter as a hook on each member's
 * nested view tree painter and paintAfter removes it again, so the two calls are meant to come in
 * pairs around a paint pass. When bookmarksOnly is set, only elements with bookmarks enabled are
 * hooked.
 */
package com.dallator.xml.core.view.css.boxgroup;

import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.paint.PaintGroupPainter;
import com.dallator.xml.replacedElements.InnerXHTMLReplacedElement;

import java.util.Collection;
import java.util.Iterator;

final public class InnerXhtmlBoxGroup extends BoxGroup
{
	public static final String GROUP_KEY = InnerXhtmlBoxGroup.class.getName();
	private boolean            bookmarksOnly = false;

	public InnerXhtmlBoxGroup(BoxGroupManager manager)
	{
		super(manager, GROUP_KEY);
	}

	@Override
	public boolean matches(BlockBox box)
	{
		return box.isReplacedElement() && (box.getReplacedElement() instanceof InnerXHTMLReplacedElement);
	}

	/**
	 * The cast is unchecked and holds only for boxes that passed matches, which is why these
	 * helpers are applied only to group members.
	 */
	static private ViewRoot getInnerViewRoot(BlockBox box)
	{
		return ((InnerXHTMLReplacedElement) box.getReplacedElement()).getInnerViewRoot();
	}

	static private boolean isBookmarksEnabled(BlockBox box)
	{
		return ((InnerXHTMLReplacedElement) box.getReplacedElement()).isBookmarksEnabled();
	}

	public void paintBefore(PaintGroupPainter painter)
	{
		Collection boxes = getMembers();
		if (boxes != null && !boxes.isEmpty())
		{
			for (Iterator iter = boxes.iterator(); iter.hasNext();)
			{
				BlockBox box = (BlockBox) iter.next();
				ViewRoot innerView = getInnerViewRoot(box);
				if (innerView != null)
				{
					// paintAfter applies the same filter, so a hook is removed only from views it
					// was added to, as long as bookmarksOnly does not change between the two
					// calls.
					if (!bookmarksOnly || isBookmarksEnabled(box))
					{
						innerView.getTreePainter().addPaintHook(painter);
					}
				}
			}
		}
	}

	public void paintAfter(PaintGroupPainter painter)
	{
		Collection boxes = getMembers();
		if (boxes != null && !boxes.isEmpty())
		{
			for (Iterator iter = boxes.iterator(); iter.hasNext();)
			{
				BlockBox box = (BlockBox) iter.next();
				ViewRoot innerView = getInnerViewRoot(box);
				if (innerView != null && (!bookmarksOnly || isBookmarksEnabled(box)))
				{
					innerView.getTreePainter().removePaintHook(painter);
				}
			}
		}
	}

	public void setBookmarksOnly(boolean bookmarksOnly)
	{
		this.bookmarksOnly = bookmarksOnly;
	}
}
