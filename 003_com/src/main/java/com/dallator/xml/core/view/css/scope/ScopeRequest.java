package com.dallator.xml.core.view.css.scope;

/**
 * Internal data bean for change events.
 */
public class ScopeRequest {

	/**
	 * The scope which generates this change.
	 */
	private AbstractScope scope;

	private ScopeValue old;
	private ScopeValue range;

	/**
	 * The new range comes before the old one in the argument list. Both may be null, as when the
	 * last range is removed.
	 */
	public ScopeRequest(AbstractScope scope, ScopeValue range, ScopeValue old) {
		this.scope = scope;
		this.old = old;
		this.range = range;
	}

	public AbstractScope getScope() {
		return this.scope;
	}

	public ScopeValue getOldRange() {
		return this.old;
	}

	public ScopeValue getNewRange() {
		return this.range;
	}

}
