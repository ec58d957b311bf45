package com.dallator.xml.core.view.css.scope.namedStrings;

import com.dallator.util.StringUtils;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.scope.AbstractScope;
import com.dallator.xml.core.view.css.scope.ScopeData;
import com.dallator.xml.core.view.css.scope.ScopeUtils;
import com.dallator.xml.core.view.css.scope.ScopeValue;

import java.util.List;
import java.util.Map;

/**
 * One string-set assignment; the owner box is where the value takes effect. Entries are never
 * reset and report no users.
 */
public class NamedStringEntry extends ScopeValue<String>
{
	public static final String EMPTY_VALUE = "";
	public List<BlockBox> generatedBoxes = null;
	
	NamedStringEntry(BlockBox ownerBox, String value)
	{
		// Null or empty values are stored as EMPTY_VALUE, so getValue never returns null.
		super (ownerBox, EMPTY_VALUE);
		if (StringUtils.isNotEmpty(value))
		{
			this.value = value;
		}
		this.generatedBoxes = ownerBox.getGeneratedBoxes();
	}
	@Override
	protected void onBoxAdded(BlockBox box)
	{
		super.onBoxAdded(box);
		if (box == this.getOwnerBox())
		{
			// First placement of an unassigned entry marks its page dirty so page margin content
			// is recomputed.
			if (scope != null && !isAssigned())
			{
				setPageDirty(getOwnerBox().getPageBox(), true);
			}
			if (isInvalidationChainEnabled())
			{
				this.generatedBoxes = box.getGeneratedBoxes();
				if (generatedBoxes != null && generatedBoxes.size()>0)
				{
					for (int i = 0; i < generatedBoxes.size();i++)
					{
						ScopeUtils.invalidateNode(generatedBoxes.get(i));
					}
				}
			}
		}
	}

	@Override
	protected void onBoxRemoved(BlockBox box)
	{
		super.onBoxRemoved(box);
		if (box == this.getOwnerBox())
		{
			generatedBoxes = null;
		}
	}
	/**
	 * Re-reads the owner's string-set on update; the scope is re-notified only if the page was
	 * freshly dirtied, or the value changed in a top-level entry.
	 */
	@Override
	protected void onBoxUpdated(BlockBox box)
	{
		boolean valueSet = false;
		boolean viewRoot = false;
		boolean dirtySet = false;
		if (scope != null)
		{
			AbstractScope userContainer = scope.getUserContainer();
			if (userContainer != null && !userContainer.hasNoUsers())
			{
				PageBox pageBox = box.getPageBox();
				// Dirtying only once per page avoids repeated invalidation while users exist.
				if (!isPageDirty(pageBox))
				{
					setPageDirty(pageBox, false);
					dirtySet = true;
				}
			}
		}
		BlockBox ownerBox = this.getOwnerBox();
		if (box == ownerBox)
		{
			generatedBoxes = ownerBox.getGeneratedBoxes();
			valueSet = applyInheritedValue(ownerBox);
			viewRoot = this.isTopLevel();
		}
		else if (box.isViewRoot())
		{
			valueSet = applyInheritedValue(ownerBox);
			viewRoot = this.isTopLevel();
		}
		if (isInvalidationChainEnabled())
		{
			if (scope != null && (dirtySet || (valueSet && viewRoot)))
			{
				scope.addValue(this, true);
			}
			if (valueSet && viewRoot)
			{
				ScopeUtils.invalidateNode(ownerBox);
			}
		}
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
	/**
	 * With invalidateUsers false the change is recorded but dependents are not told; onBoxUpdated
	 * handles that itself.
	 */
	private void applyValue(String styleValue, boolean invalidateUsers)
	{
		previousValue = value;
		value = styleValue;
		if (invalidateUsers)
		{
			propagate((ScopeValue)null, true);
		}	
	}

	@Override
	public void reset()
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
		if (scope != null)
		{
			ScopeData scopeData = box.getScopeData();
			scopeData.ensureData(NamedStringManager.NAME);
			NamedStringSetData data = (NamedStringSetData)scopeData.getData(NamedStringManager.NAME);
			
			Map<String, String> namedStringMap = data.getNamedStrings();
			if (namedStringMap != null)
			{
				String namedStringValue = namedStringMap.get(scope.getUserContainer().getName());
				// Returns false when the name is absent or unchanged, so identical updates cause
				// no invalidation.
				if (namedStringValue != null && !namedStringValue.equals(this.getValue()))
				{
					applyValue(namedStringValue, false);
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * Invalidation is allowed unless the parent manager disables it; then it depends on the
	 * grandparent's manager, and is off if there is none.
	 */
	private boolean isInvalidationChainEnabled()
	{
		AbstractScope parent = getParentScope();
		if (parent != null && !parent.getManager().isInvalidationEnabled())
		{
			AbstractScope grandParentScope = parent.getEnclosingScope();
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
