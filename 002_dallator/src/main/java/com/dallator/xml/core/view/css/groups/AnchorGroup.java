/*
 * Collects every box other than the view root that has a computed -ro-anchor value, filing it in
 * the inherited key map under that value's CSS text so boxes can be looked up by anchor name.
 */
package com.dallator.xml.core.view.css.groups;

import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.BoxView;

import org.w3c.dom.css.CSSValue;

public class AnchorGroup extends MappedGroup {

	public static final String NAME = AnchorGroup.class.getName();
	
	public AnchorGroup(GroupManager owner) {
		super(owner);
	}
	
	@Override
	protected Object getKey() {
		// The class name is the registration key, so GroupManager.getGroup(NAME) returns the
		// instance built in the GroupManager constructor.
		return NAME;
	}

	@Override
	public boolean matches(Box boxView) {
		if (!boxView.isViewRoot()) {
			Object[] anchors = getKeys((BoxView) boxView);
			return anchors != null && anchors.length > 0;
		}
		return false;
	}

	@Override
	public Object[] getKeys(BoxView boxView) {
		// MappedGroup.remove also calls this, so keys are recomputed from the current style when a
		// box leaves.
		Object anchor = getAnchor(boxView);
		if (anchor != null) {
			Object[] keys = new Object[1];
			keys[0] = anchor;			
			return keys;
		}
		return null;
	}
	
	public Object getAnchor(Box box) {
		CSSValue valueSimple = box.getComputedStyle().getPropertyCSSValueSimple("-ro-anchor");
		return valueSimple != null ? valueSimple.getCssText() : null;
	}
	
}
