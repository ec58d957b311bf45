/*
 * Links boxes that carry anchors with the generated-content boxes that reference them. It listens
 * to two keyed box groups and passes each add or remove event to a subclass hook. init wires both
 * groups and their listeners, so it must run before any event can arrive; release detaches them
 * and nulls both fields. Subclasses use getMatches to look up target boxes for keys, and getNames
 * to read the name each matching function in a box's "content" value carries as its second
 * argument.
 */
package com.dallator.xml.core.view.css.crossreferences;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.lists.AbstractMapBoxGroup;
import com.dallator.xml.core.view.css.lists.AnchorBoxGroup;

import java.util.Collection;
import java.util.HashSet;

public abstract class AbstractReferencesMatcher {
	protected AbstractTargetReferenceBoxGroup targetGroup = null;
	protected AnchorBoxGroup anchorGroup = null;
	/**
	 * Both listeners come from one inner class, flagged true for anchor events and false for
	 * target events, so one handler can route each event to the right hook.
	 */
	private AbstractMapBoxGroup.MapBoxGroupEventListener anchorListener = new GroupChangeListener(true);
	private AbstractMapBoxGroup.MapBoxGroupEventListener targetListener = new GroupChangeListener(false);

	public void init(AnchorBoxGroup anchorGroup, AbstractTargetReferenceBoxGroup targetGroup) {
		this.anchorGroup = anchorGroup;
		this.anchorGroup.addListener(anchorListener);
		this.targetGroup = targetGroup;
		this.targetGroup.addListener(targetListener);
	}


	public void release() {
		if (this.anchorGroup != null) {
			this.anchorGroup.removeListener(this.anchorListener);
			this.anchorGroup = null;
		}
		if (this.targetGroup != null) {
			this.targetGroup.removeListener(this.targetListener);
			this.targetGroup = null;
		}
	}


	/**
	 * Gathers target boxes for every key into one set, so a box found under two keys appears once.
	 * Returns null rather than an empty set when nothing matched, e.g. keys {"a","b"} with no
	 * boxes under either give null.
	 */
	protected HashSet getMatches(Object[] keys) {
		HashSet matches = new HashSet();

		for (int i=0; i<keys.length; i++) {
			Collection result = this.targetGroup.getBoxesForKey(keys[i]);
			if ((result != null) && (!result.isEmpty())) {
				matches.addAll(result);
			}
		}
		if (matches.isEmpty()) {
			return null;
		}
		else {
			return matches;
		}
	}


	/**
	 * Reads "content" from the agent's non-anonymous box and yields one entry per value, in order.
	 * Entries that getName rejects are null, and a content value of any other type gives null for
	 * the whole result.
	 */
	protected String[] getNames(BoxViewNode agent) {
		BoxView box = (BoxView)agent.getNonAnonymousBox();
		CSSValueImpl content = (CSSValueImpl)box.getCSSValue("content");

		// 1: primitive value, 2: value list
		if (content.getCssValueType() == 1) {
			return new String[] {getName(content, box)};
		}
		else if (content.getCssValueType() == 2) {
			int num = content.getLength();
			String[] names = new String[num];
			for (int i=0; i<num; i++) {
				names[i] = getName((CSSValueImpl)content.item(i), box);
			}
			return names;
		}
		return null;
	}


	protected abstract void handleAnchorChange(BoxViewNode anchor, Object[] keys, boolean add);
	protected abstract void handleTargetReferencesChange(BoxViewNode target, Object[] keys, boolean add);

	/**
	 * Only values whose primitive type is 32767 and whose string value passes isMember give a
	 * name, taken from parameter index 1 and resolved through CrossReferencesToolkit.getParameter;
	 * anything else gives null.
	 */
	protected String getName(CSSValueImpl value, BoxView box) {
		if ((value.getPrimitiveType() == 32767) && isMember(value.getStringValue())) {
				return CrossReferencesToolkit.getParameter(value.getParameter(1), box);
		}
		return null;
	}


	protected abstract boolean isMember(String funcName);


	private class GroupChangeListener implements AbstractMapBoxGroup.MapBoxGroupEventListener {
		private boolean anchor = false;

		public GroupChangeListener(boolean anchor) {
			this.anchor = anchor;
		}


		public void handleEvent(AbstractMapBoxGroup.MapBoxGroupEvent event) {
			AbstractMapBoxGroup source = event.getSource();
			// Ignores events whose source is not the group this listener was registered on for its
			// kind.
			boolean mySource = (this.anchor) ? (AbstractReferencesMatcher.this.anchorGroup.equals(source)) : (AbstractReferencesMatcher.this.targetGroup.equals(source));

			if (mySource) {
				BoxViewNode agent = event.getBoxViewNode();
				Object[] keys = event.getKeys();
				boolean add = event.isAdd();

				if (this.anchor) {
					handleAnchorChange(agent, keys, add);
				}
				else {
					handleTargetReferencesChange(agent, keys, add);
				}
			}
		}
	}
}
