/*
 * Keeps the ordered value entries of one named string and decides which one applies at a box. Each
 * setValue appends an entry at the scope's range. getValue reads the last entry and getStartValue
 * the first. lookupValue resolves per page when the box lies on a page, using the page selector
 * keywords "first-except", "start" and "last" in lookupInPageBox. Otherwise, or with
 * "-ro-continuous", it uses the entry index found for the box.
 */
package com.dallator.xml.core.view.css.scope.namedStrings;

import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.scope.AbstractScope;

public class NamedStringScope extends AbstractScope<NamedStringEntry, String>
{
	
	public NamedStringScope(String name, BlockBox referenceBox)
	{
		super(name, referenceBox.getViewRoot());
		// Registers an empty start entry, so getValue always has a last entry to read.
		this.setValue(NamedStringEntry.EMPTY_VALUE);
	}

	@Override
	public void setValue(String value)
	{
		NamedStringEntry entry = new NamedStringEntry(range, value);
		valueRanges.add(entry, true);
	}
	@Override
	public String getValue()
	{
		NamedStringEntry entry = valueRanges.get(valueRanges.size() - 1);
		return entry.getValue();
	}
	@Override
	public String getStartValue()
	{
		NamedStringEntry entry = valueRanges.getHead();
		return entry != null ? entry.getValue() : NamedStringEntry.EMPTY_VALUE;
	}
	@Override
	public String getValueFor(BlockBox refBox)
	{
		return lookupValue(refBox, null);
	}
	public String lookupValue(BlockBox refBox, String selector)
	{
		if (valueRanges.isEmpty())
		{
			// Null, not "", so that NamedStringManager.getValue falls through to the outer
			// document.
			return null;
		}
		if (selector != null && selector.length() > 0)
		{
			// The selector is lowercased so that, for example, "LAST" matches "last".
			selector = selector.toLowerCase();
		}
		
		NamedStringEntry entry = null;
		int entryIndex;
		PageBox currentPageBox = refBox.getPageBox();
		if (currentPageBox != null && !(selector != null && selector.equals("-ro-continuous")))
		{
			return lookupInPageBox(currentPageBox, selector);
		}

		entryIndex = findRangeIndex(refBox);
		if (entryIndex > -1)
		{
			int entryCount = valueRanges.size();
			if (entryIndex >= entryCount)
			{
				// An index past the end is clamped to the last entry: with 3 entries, index 5
				// reads entry 2.
				entryIndex = entryCount - 1;
			}
			entry = valueRanges.get(entryIndex);
			return entry.getValue();
		}
		return getValue();
	}
	
	private String lookupInPageBox(PageBox marginRefPageBox, String selector)
	{
		// If the content root lies outside of the page box => last
		BlockBox pageContentRoot = marginRefPageBox.getDeepestLastChild();
		if (pageContentRoot != null)
		{
			// A page whose deepest last child was laid out on another page is treated as the
			// "last" selector.
			if (pageContentRoot.getPageBox() != marginRefPageBox)
			{
				selector = "last";
			}
			BlockBox firstChild = pageContentRoot.getFirstDescendant();
			BlockBox lastChild = pageContentRoot.getLastDescendant();
			int firstIndex = findRangeIndex(firstChild);
			int lastIndex = findRangeIndex(lastChild);
			// When the page's first and last descendants map to no entry, the scope's last value
			// applies.
			if (firstIndex < 0 && lastIndex < 0)
			{
				return getValue();
			}
						
			if ("last".equals(selector))
			{
				return valueRanges.get(lastIndex).getValue();
			}
			int entryCount = valueRanges.size();
			// Scans the entries between the page's first and last descendants and stops at the
			// first whose box lies on this page. "first-except" then gives empty, "start" needs
			// that box to be first in the page, and any other selector returns it.
			for (int i=firstIndex;i <=lastIndex && i<entryCount; i++)
			{
				if (i < 0)
				{
					// Skip...
					continue;
				}
				NamedStringEntry entry = valueRanges.get(i);
				PageBox entryPageBox = entry.getBox().getPageBox();
				if (entryPageBox != null && entryPageBox == marginRefPageBox)
				{
					if ("first-except".equals(selector))
					{
						return NamedStringEntry.EMPTY_VALUE;
					}
					if (!"start".equals(selector) || isFirstInPage(entry.getBox()))
					{
						return entry.getValue();
					}
				}
			}
			// With no entry on this page, the value carried over from earlier pages is used.
			return lookupValueAtIndex(marginRefPageBox, firstIndex);
		}
		return this.getValue();
	}
	
	private String lookupValueAtIndex(PageBox pageBox, int index)
	{
		if (index >= 0)
		{
			NamedStringEntry entry = valueRanges.get(index);		
			PageBox entryPageBox = entry.getBox().getPageBox();
			// The entry at index counts only if its page precedes this one; otherwise the entry
			// before it supplies the carried-over value.
			if (entryPageBox != null && entryPageBox.compareTo(pageBox) < 0)
			{
				return entry.getValue();
			}
			if (index -1 >= 0)
			{
				return valueRanges.get(index - 1).getValue();
			}
		}
		return getValue();
	}
	private static final boolean isFirstInPage(BlockBox box)
	{
		// A continuation fragment (one with a previous twin) is never first. Each ancestor up to
		// the page box must also be a normal-flow block view with no earlier normal-flow sibling.
		if (box.hasPreviousTwin())
		{
			return false;
		}
		for (; box != null && !box.isPageBox(); box = box.getParent())
		{
			if (!box.isBlockBoxView() || !box.isNormalFlow() || findPrecedingSibling(box) != null)
			{
				return false;
			}
		}
		return true;
	}
	private static final BlockBox findPrecedingSibling(BlockBox box)
	{
		do
		{
			// Siblings outside normal flow are skipped; the result is null when no normal-flow
			// sibling precedes.
			box = box.getPreviousNormalFlowSibling();
		} while (box != null && !box.isNormalFlow());
		return box;
	}
}
