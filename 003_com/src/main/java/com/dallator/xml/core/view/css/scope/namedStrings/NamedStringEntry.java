/*
 * Holds the text that one box's string-set assigns to one named string, as an entry in that name's
 * scope. It starts empty unless a non-empty value is given, and it caches the owner box's
 * generated boxes. The add, remove and change callbacks react to the owner box (or, on change, the
 * view root). They re-read the value through applyInheritedValue and keep the entry's page box
 * current. When invalidation is enabled for the entry's scope, or failing that its parent scope,
 * they invalidate dependent boxes.
 */
package com.dallator.xml.core.view.css.scope.namedStrings;

import com.dallator.util.StringUtils;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.scope.AbstractScope;
import com.dallator.xml.core.view.css.scope.ScopeRegistry;
import com.dallator.xml.core.view.css.scope.ScopeUtils;
import com.dallator.xml.core.view.css.scope.ScopeValue;

import java.util.List;
import java.util.Map;

public class NamedStringEntry extends ScopeValue<String>
{
	public static final String EMPTY_VALUE = "";
	public List<BlockBox> generatedBoxes = null;
	
	NamedStringEntry(BlockBox ownerBox, String value)
	{
		// Null and empty values both leave the entry at EMPTY_VALUE, because the given value only
		// replaces it when non-empty.
		super (ownerBox, EMPTY_VALUE);
		if (StringUtils.isNotEmpty(value))
		{
			this.value = value;
		}
		this.generatedBoxes = ownerBox.getGeneratedBoxes();
	}
	@Override
	protected void onAdded(BlockBox box)
	{
		super.onAdded(box);
		if (box == this.getBox())
		{
			// An entry already in a range list but not yet placed on a page gets the owner's
			// current page box.
			if (rangeList != null && !isInPageBox())
			{
				setPageBox(getBox().getPageBox(), true);
			}
			if (isInvalidationChainEnabled())
			{
				this.generatedBoxes = box.getGeneratedBoxes();
				if (generatedBoxes != null && generatedBoxes.size()>0)
				{
					// Each generated box of the owner is invalidated so that content built from
					// this string is re-evaluated.
					for (int i = 0; i < generatedBoxes.size();i++)
					{
						ScopeUtils.invalidateNode(generatedBoxes.get(i));
					}
				}
			}
		}
	}

	@Override
	protected void onRemoved(BlockBox box)
	{
		super.onRemoved(box);
		if (box == this.getBox())
		{
			// The cached generated boxes are dropped once the owner box leaves; other boxes'
			// removal is ignored.
			generatedBoxes = null;
		}
	}
	@Override
	protected void onChanged(BlockBox box)
	{
		boolean valueSet = false;
		boolean viewRoot = false;
		boolean dirtySet = false;
		if (rangeList != null)
		{
			AbstractScope userContainer = rangeList.getScope();
			// Only when the scope has users does a move to another page box re-place the entry and
			// mark it dirty.
			if (userContainer != null && !userContainer.hasNoUsers())
			{
				PageBox pageBox = box.getPageBox();
				if (!isOnPageBox(pageBox))
				{
					setPageBox(pageBox, false);
					dirtySet = true;
				}
			}
		}
		BlockBox ownerBox = this.getBox();
		if (box == ownerBox)
		{
			generatedBoxes = ownerBox.getGeneratedBoxes();
			valueSet = applyInheritedValue(ownerBox);
			viewRoot = this.isUnderViewRoot();
		}
		else if (box.isViewRoot())
		{
			valueSet = applyInheritedValue(ownerBox);
			viewRoot = this.isUnderViewRoot();
		}
		if (isInvalidationChainEnabled())
		{
			// The range list is told when the page box moved, or when a new value was taken while
			// under the view root.
			if (rangeList != null && (dirtySet || (valueSet && viewRoot)))
			{
				rangeList.notifyChange(this, true);
			}
			if (valueSet && viewRoot)
			{
				ScopeUtils.invalidateNode(ownerBox);
			}
		}
	}
	/**
	 * Re-reads the value that the string-set of the owner box assigns to the name of this entry.
	 */
	@Override
	public void refresh()
	{
		applyInheritedValue(getBox());
	}
	/**
	 * Every string-set assignment replaces the value before it.
	 */
	@Override
	public boolean isActive()
	{
		return true;
	}
	@Override
	public final boolean hasNoUsers()
	{
		return true;
	}
	@Override
	public boolean isPersistent()
	{
		return true;
	}
	private void applyValue(String styleValue, boolean invalidateUsers)
	{
		// Keeps the old value in previousValue; users are only notified when invalidateUsers is
		// set, and applyInheritedValue passes false.
		previousValue = value;
		value = styleValue;
		if (invalidateUsers)
		{
			fireChange((ScopeValue)null, true);
		}	
	}

	@Override
	protected void onReset()
	{
		// Never reset
	}
	/**
	 * Takes over the value that the string-set of the given box
	 * assigns to the name of this entry.
	 * @param box the box whose string-set is read
	 * @return <code>true</code> if the value was changed.
	 */
	private boolean applyInheritedValue(BlockBox box)
	{
		// Returns false outside a range list, when the box has no string-set, when it does not
		// assign this name, or when the value is unchanged. Example: map {"chapter"="Intro"} with
		// current "" applies "Intro" and returns true; a second call returns false.
		if (rangeList != null)
		{
			ScopeRegistry scopeData = box.getScopeData();
			NamedStringSetData data = (NamedStringSetData)scopeData.getOrCreateData(NamedStringManager.NAME);
			
			Map<String, String> namedStringMap = data.getNamedStrings();
			if (namedStringMap != null)
			{
				String namedStringValue = namedStringMap.get(rangeList.getScope().getName());
				if (namedStringValue != null && !namedStringValue.equals(this.getValue()))
				{
					applyValue(namedStringValue, false);
					return true;
				}
			}
		}
		return false;
	}
	private boolean isInvalidationChainEnabled()
	{
		// True when no scope is found or its manager allows invalidation; otherwise the parent
		// scope's manager decides, and false without a parent.
		AbstractScope parent = findScope();
		if (parent != null && !parent.getManager().isInvalidationEnabled())
		{
			AbstractScope grandParentScope = parent.getParent();
			if (grandParentScope != null)
			{
				return grandParentScope.getManager().isInvalidationEnabled();
			}
			return false;
		}
		return true;
	}
	@Override
	public String toString()
	{
		return super.toString() + "\tvalue: " + this.getValue();
	}
}
