/*
 * Keeps counter scopes told which generated boxes use target-counter or target-counters to
 * reference which anchors. When an anchor appears or goes, it finds the referencing boxes for its
 * keys and updates the scope of each named counter at that anchor. When a referencing box appears
 * or goes, it does the same for every anchor its keys point to.
 */
package com.dallator.xml.core.view.css.crossreferences;

import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.scope.counter.CounterManager;
import com.dallator.xml.core.view.css.scope.counter.CounterScope;

import java.util.Collection;
import java.util.Iterator;

public class CounterReferencesMatcher extends AbstractReferencesMatcher {
	private CounterManager counterManager;


	public CounterReferencesMatcher(CounterManager counterManager) {
		this.counterManager = counterManager;
	}


	/**
	 * Looks up a scope at the anchor for each counter name of each target box. Adding registers
	 * the target box under the anchor. Removing drops every box registered under that anchor at
	 * once, and unregisterAgent refreshes them.
	 */
	protected void handleAnchorChange(BoxViewNode anchor, Object[] keys, boolean change) {
		Collection targets = this.targetGroup.getBoxesForKeys(keys);
		if (targets != null) {
			Iterator counterNames = targets.iterator();
			while (counterNames.hasNext()) {
				BoxViewNode agent = (BoxViewNode)counterNames.next();
				String[] names = getNames(agent);
				for (int i=0; i<names.length; i++) {
					if (names[i] != null) {
						CounterScope scope = (CounterScope)this.counterManager.getScope(anchor, names[i]);
						if (scope != null) {
							if (change) {
								scope.getTargetReferencesContainer().registerAgentToTargetUser(anchor, agent);
							}
							else {
								scope.getTargetReferencesContainer().unregisterAgent(anchor);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Names are read from the target box once and apply to every matched anchor. Removal
	 * unregisters only this target box from each anchor's entry.
	 */
	protected void handleTargetReferencesChange(BoxViewNode target, Object[] keys, boolean change) {
		Collection anchors = this.anchorGroup.getBoxesForKeys(keys);
		if (anchors != null) {
			String[] names = getNames(target);
			Iterator anchorIterator = anchors.iterator();
			while (anchorIterator.hasNext()) {
				BoxViewNode anchor = (BoxViewNode)anchorIterator.next();
				for (int i=0; i<names.length; i++) {
					if (names[i] != null) {
						CounterScope scope = (CounterScope)this.counterManager.getScope(anchor, names[i]);
						if (scope != null) {
							if (change) {
								scope.getTargetReferencesContainer().registerAgentToTargetUser(anchor, target);
							}
							else {
								scope.getTargetReferencesContainer().unregisterTargetUser(anchor, target);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Compared case-insensitively.
	 */
	protected boolean isMember(String funcName) {
		return ("target-counter".equalsIgnoreCase(funcName) || "target-counters".equalsIgnoreCase(funcName));
	}



}
