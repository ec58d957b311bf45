/*
 * Pairs a mutation observer with its options and a back-reference to the container holding it.
 * Equality and hashing cover all three fields, so the container sets and clears the back-reference
 * around its own set operations.
 */
package com.dallator.xml.core.model.dom.mutationobserver;

import java.util.Objects;

class RegisteredObserver {

	public final MutationObserver observer;
	public MutationObserverInit options;
	RegisteredObserverContainer container;

	public RegisteredObserver (MutationObserver observer, MutationObserverInit options) {
		this.observer = observer;
		this.options = options;
	}

	/**
	 * Needs a prior add to have set container; otherwise this throws NullPointerException.
	 */
	void unregister () {
		container.remove(this);
	}

	@Override
	public int hashCode ()
	{
		return Objects. hash(container, observer, options);
	}

	@Override
	public boolean equals (Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass () != obj.getClass ())
			return false;
		RegisteredObserver other = (RegisteredObserver) obj;
		return Objects. equals(container, other.container) &&
				Objects. equals(observer, other.observer) &&
				Objects. equals(options, other.options);
	}



}
