/*
 * Holds the scope data of one block box for two kinds selected by a type string, "Counter" or
 * "NamedString": a declaration holder and a scope holder for each kind. Each holder is created
 * lazily on first request and dropped again by the remove methods or clear. Any other type string
 * yields null or false, and a null type throws from equals. Named-string names are also copied
 * into a separate set that outlives removal of the named-string data, so getNamedStrings can still
 * report them afterwards.
 */
package com.dallator.xml.core.view.css.scope;

import com.dallator.util.CollectionUtils;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.scope.counter.CounterDeclarations;
import com.dallator.xml.core.view.css.scope.counter.CounterScopeData;
import com.dallator.xml.core.view.css.scope.namedStrings.NamedStringSetData;
import com.dallator.xml.core.view.css.scope.namedStrings.StringContentSource;

import java.util.HashSet;
import java.util.Set;

public class ScopeRegistry {

	private BlockBox box = null;

	private CounterDeclarations counterData = null;
	private NamedStringSetData namedStringData = null;
	/**
	 * Names gathered by every collection pass; names are only added, never taken out, until clear
	 * resets the set to null.
	 */
	private Set<String> namedStringNames = null;

	private CounterScopeData counterScopes = null;
	private StringContentSource namedStringScopes = null;

	public ScopeRegistry(BlockBox box) {
		super();
		this.box = box;
	}

	/**
	 * Repeated calls for one type return the same holder, creating it only on the first; for
	 * example, two calls with "Counter" give one CounterDeclarations instance.
	 */
	public ScopeNameHolder getOrCreateData(String type) {
		ScopeNameHolder result = null;
		if (type.equals("Counter")) {
			if (this.counterData == null) {
				this.counterData = new CounterDeclarations(this.box);
			}
			result = this.counterData;
		} else if (type.equals("NamedString")) {
			if (this.namedStringData == null) {
				this.namedStringData = new NamedStringSetData(this.box);
			}
			result = this.namedStringData;
		}
		return result;
	}

	public boolean hasData(String type) {
		if (type.equals("Counter")) {
			return this.counterData != null;
		} else if (type.equals("NamedString")) {
			return this.namedStringData != null;
		}
		return false;
	}

	public ScopeNameHolder getOrCreateScope(String type) {
		ScopeNameHolder result = null;
		if (type.equals("Counter")) {
			if (this.counterScopes == null) {
				this.counterScopes = new CounterScopeData(this.box);
			}
			result = this.counterScopes;
		} else if (type.equals("NamedString")) {
			if (this.namedStringScopes == null) {
				this.namedStringScopes = new StringContentSource(this.box);
			}
			result = this.namedStringScopes;
		}
		return result;
	}

	/**
	 * Merges the current named-string names into the set; duplicates collapse, so collecting twice
	 * adds nothing new.
	 */
	private void collectNamedStrings() {
		if (this.namedStringData != null) {
			if (this.namedStringNames == null) {
				this.namedStringNames = new HashSet<String>();
			}
			String[] nameArray = this.namedStringData.getNames();
			for (String name : nameArray) {
				this.namedStringNames.add(name);
			}
		}
	}
	
	/**
	 * Collects first so that names declared since the last call are included; a set holding no
	 * names gives null rather than an empty array, and the array order follows the hash set, not
	 * declaration order.
	 */
	String[] getNamedStrings() {
		collectNamedStrings();
		if (CollectionUtils.isEmpty(namedStringNames)) {
			return null;
		}
		
		return namedStringNames.stream().toArray(String[]::new);
	}

	public void clear() {
		this.counterScopes = null;
		this.counterData = null;
		this.namedStringScopes = null;
		this.namedStringData = null;
		this.namedStringNames = null;
	}

	public boolean removeData(String type) {
		if (type.equals("Counter")) {
			boolean result = (this.counterData != null);
			this.counterData = null;
			return result;
		} else if (type.equals("NamedString")) {
			boolean result = (this.namedStringData != null);
			// The names are saved into the set before the data is dropped, which is what lets
			// getNamedStrings still return them after this removal.
			if (result)
				this.collectNamedStrings();
			this.namedStringData = null;
			return result;
		}
		return false;
	}

	public boolean removeScope(String type) {
		if (type.equals("Counter")) {
			boolean result = (this.counterScopes != null);
			this.counterScopes = null;
			return result;
		} else if (type.equals("NamedString")) {
			boolean result = (this.namedStringScopes != null);
			this.namedStringScopes = null;
			return result;
		}
		return false;
	}
}
