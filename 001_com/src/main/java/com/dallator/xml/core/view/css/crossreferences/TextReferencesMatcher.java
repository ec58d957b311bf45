/*
 * Turns matcher callbacks about target-text references into register and unregister calls on the
 * manager's TargetReferencesContainer. When an anchor changes, it looks up the target boxes keyed
 * by the anchors that box requires. When a reference changes, it looks up the anchor boxes keyed
 * by the referenced anchor owners. Only properties named "target-text" are handled here.
 */
package com.dallator.xml.core.view.css.crossreferences;

import com.dallator.xml.core.view.css.BoxViewNode;

import java.util.Collection;
import java.util.Iterator;

public class TextReferencesMatcher extends AbstractReferencesMatcher {
	
	private TargetTextManager textManager;
	
	public TextReferencesMatcher(TargetTextManager textManager) {
		this.textManager = textManager;
	}
	
	/**
	 * @see com.dallator.xml.core.view.css.crossreferences.AbstractReferencesMatcher#handleAnchorChange(com.dallator.xml.core.view.css.BoxViewNode, java.lang.Object[], boolean)
	 */
	protected void handleAnchorChange(BoxViewNode node, Object[] requiredAnchors, boolean matched) {
	  // A null result means no target box carries any of the keys, so nothing is registered.
	  Collection targets = targetGroup.getBoxesForKeys(requiredAnchors);
	  // loop over all nodes with required anchor
	  if (targets != null) {
		  for (Iterator j = targets.iterator(); j.hasNext();) {
		    BoxViewNode target = (BoxViewNode)j.next();
		    // register/unregister
		    if (matched) {
		      textManager.getReferencesContainer().registerAgentToTargetUser(node, target);
		    } else {
		      // On an unmatch, every registration of the agent is dropped, whatever the target.
		      // The same call repeats once for each target found.
		      textManager.getReferencesContainer().unregisterAgent(node);
		    }
	    }
	  }
	}

	/**
	 * @see com.dallator.xml.core.view.css.crossreferences.AbstractReferencesMatcher#handleTargetReferencesChange(com.dallator.xml.core.view.css.BoxViewNode, java.lang.Object[], boolean)
	 */
	protected void handleTargetReferencesChange(BoxViewNode node, Object[] referencedAnchorOwners, boolean refMatched) {
		// loop over all referenced anchors
		Collection sources = anchorGroup.getBoxesForKeys(referencedAnchorOwners);
		if (sources != null) {
			for (Iterator j = sources.iterator(); j.hasNext();) {
				BoxViewNode source = (BoxViewNode) j.next();
				// register/unregister 
				if (refMatched) {
				  textManager.getReferencesContainer().registerAgentToTargetUser(source, node);
				} else {
					// Unlike the anchor case, only this one source–target pair is removed, so the
					// source's other targets stay registered.
					textManager.getReferencesContainer().unregisterTargetUser(source, node);
				}
			}
		}
	}

	protected boolean isMember(String name) {
		// The comparison ignores case, so "TARGET-TEXT" also matches, and a null name gives false.
		return "target-text".equalsIgnoreCase(name);
	}

}
