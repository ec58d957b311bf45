package com.dallator.xml.core.model.dom.mutationobserver;

/**
 * A registration that a subtree observer leaves on a node removed from its subtree, so that the
 * observer still sees the changes inside the removed subtree until its next notification.
 */
class TransientRegisteredObserver extends RegisteredObserver {

	/**
	 * The registration on the former ancestor this one was derived from.
	 */
	final RegisteredObserver source;

	TransientRegisteredObserver(MutationObserver observer, MutationObserverInit options, RegisteredObserver source) {
		super(observer, options);
		this.source = source;
	}
}
