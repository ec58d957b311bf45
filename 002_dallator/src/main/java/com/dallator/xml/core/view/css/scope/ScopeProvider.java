package com.dallator.xml.core.view.css.scope;

import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.scope.counter.CounterContent;
import com.dallator.xml.core.view.css.scope.counter.CounterDeclarations;
import com.dallator.xml.core.view.css.scope.namedStrings.ContentStrings;
import com.dallator.xml.core.view.css.scope.namedStrings.StringSetData;

/**
 * Creates scopes lazily on first request and caches them.
 */
public class ScopeProvider {
	/**
	 * Each scope below is created on first request and kept until clear() or a remove call.
	 */
	private BoxView manager;
	
	CounterDeclarations counterScope;
	StringSetData namedStringScope;
	CounterContent counterTargetScope;
	ContentStrings namedStringTargetScope;

	public ScopeProvider(BoxView manager) {
		this.manager = manager;
	}

	/**
	 * Return the scope for the provided name, creating it on first use. Only "Counter" and "NamedString" are supported.
	 */
	public ScopeNameHolder getScope(String name) {
		if(name.equals("Counter")) {
			if(counterScope != null) return counterScope;
			counterScope = new CounterDeclarations(manager);
			return counterScope ;
		}
		else if(name.equals("NamedString")) {
			if(namedStringScope != null) return namedStringScope;
			namedStringScope = new StringSetData(manager);
			return namedStringScope ;
		}
		return null;
		
	}

	
	/**
	 * Return the target scope for the provided name, creating it on first use. Only "Counter" and "NamedString" are supported.
	 */
	public ScopeNameHolder getTargetScope(String name) {
		if(name.equals("Counter")) {
			if(counterTargetScope != null) return counterTargetScope;
			counterTargetScope = new CounterContent(manager);
			return counterTargetScope ;
		}
		else if(name.equals("NamedString")) {
			if(namedStringTargetScope != null) return namedStringTargetScope;
			namedStringTargetScope = new ContentStrings(manager);
			return namedStringTargetScope ;
		}
		return null;
	}

	/**
	 * Clear out all scopes.
	 */
	public void clear() {
		counterTargetScope = null;
		counterScope = null;
		namedStringTargetScope = null;
		namedStringScope = null;
	}
	
	/**
	 * Remove the scope for the given name. Only "Counter" and "NamedString" are supported.
	 */
	public boolean removeScope(String name) {
		if(name.equals("Counter")) {
			boolean val = counterScope != null;
      counterScope = null;
      return val;
    }
		else if(name.equals("NamedString")) {
      boolean val = namedStringScope != null;
      namedStringScope = null;
      return val;
    }
		return false;
	}

	/**
	 * Remove the target scope for the provided name. Only "Counter" and "NamedString" are supported.
	 */
	public boolean removeTargetScope(String name) {
    if (name.equals("Counter")) {
      boolean val = counterTargetScope != null;
      counterTargetScope = null;
      return val;
    } else if (name.equals("NamedString")) {
      boolean val = namedStringTargetScope != null;
      namedStringTargetScope = null;
      return val;
    }
		return false;
	}
}
