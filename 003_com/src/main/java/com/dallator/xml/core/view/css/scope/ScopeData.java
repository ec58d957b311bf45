package com.dallator.xml.core.view.css.scope;

/**
 * The data that one box holds for one scope type ("Counter" or "NamedString"), as
 * {@link ScopeRegistry} creates it: the names of the scopes that the box declares or uses.
 */
public abstract class ScopeData {

	/** The scope names, or null when the box has none. */
	protected String[] scopeNames;

	public String[] getNames() {
		return scopeNames;
	}
}
