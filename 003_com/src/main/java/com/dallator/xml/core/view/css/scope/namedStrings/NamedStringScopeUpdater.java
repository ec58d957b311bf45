/*
 * Turns a box's string-set assignments into entries of named-string scopes. For each name the box
 * assigns, it finds the nearest scope through the manager, or creates one at the box's view root.
 * It then adds a new NamedStringEntry for the box to that scope. Names are handled in the order
 * they were written in string-set.
 */
package com.dallator.xml.core.view.css.scope.namedStrings;

import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.scope.FootnoteScope;
import com.dallator.xml.core.view.css.scope.ScopeRegistry;
import com.dallator.xml.core.view.css.scope.ScopeManager;

import java.util.Iterator;
import java.util.Map;

class NamedStringScopeUpdater extends FootnoteScope<NamedStringScope>
{
	public NamedStringScopeUpdater(ScopeManager<NamedStringScope> manager)
	{
		super(manager);
	}
	@Override
	public void applyUpdate(BlockBox box)
	{
		// Check for string-set property and add the value to the
		// corresponding named string instance
		ScopeRegistry scopeData = box.getScopeData();
		NamedStringSetData stringSetData = (NamedStringSetData) scopeData.getOrCreateData(NamedStringManager.NAME);
		Map<String, String> namedStrings = stringSetData.getNamedStrings();
		// A box whose string-set is none yields a null map and adds no entries.
		if (namedStrings == null)
		{
			return;
		}
		Iterator<Map.Entry<String, String>> iterator = namedStrings.entrySet().iterator();
		
		while (iterator.hasNext())
		{
			Map.Entry<String, String> entry = iterator.next();
			String name = entry.getKey();
			NamedStringScope scope = manager.getScope(box, name);

			scope = resolveScope(scope, name, box.getViewRoot());
			NamedStringEntry namedStringEntry = new NamedStringEntry(box, entry.getValue());
			scope.addValue(namedStringEntry, true);
		}
	}
	private NamedStringScope resolveScope(NamedStringScope scope, String name, ViewRoot viewRoot)
	{
		if (scope == null)
		{
			// With no enclosing scope, the scope is created at the view root so the assignment
			// applies document-wide.
			scope = manager.getOrCreateScope(viewRoot, name);
		}
		if (scope.hasNoValueRanges())
		{
			// A scope that has no value ranges yet is bound to the view root's named-string
			// manager.
			scope.setManager(viewRoot.getNamedStringManager());
		}
		return scope;
	}
}
