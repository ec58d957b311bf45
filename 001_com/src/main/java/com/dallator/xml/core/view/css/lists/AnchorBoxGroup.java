/*
 * Groups boxes by the CSS text of their computed "-ro-anchor" property, one key per box, so boxes
 * can be found by anchor name. The group registers with the manager under its class name.
 */
package com.dallator.xml.core.view.css.lists;

import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.BoxViewNode;

import com.dallator.w3c.dom.css.CSSValue;

public class AnchorBoxGroup extends AbstractMapBoxGroup {

	public static final String ANCHOR_BOXGROUP_IDENTIFIER = AnchorBoxGroup.class.getName();

	public AnchorBoxGroup(BoxListManager boxListManager) {
		super(boxListManager);
	}

	protected Object getIdentifier() {
		return ANCHOR_BOXGROUP_IDENTIFIER;
	}

	/**
	 * The view root is never a member; any other box is a member exactly when it has an anchor
	 * key.
	 */
	public boolean isMember(BoxViewNode box) {
		if (!box.isViewRoot()) {
			Object[] keys = getKeys((BoxView) box);
			return keys != null && keys.length > 0;
		}
		return false;
	}

	/**
	 * Wraps the single key in an array, or returns null when the box has no anchor.
	 */
	public Object[] getKeys(BoxView box) {
		Object key = getFirstKey(box);

		if (key != null) {
			return new Object[] { key };
		}
		return null;
	}

	public Object getFirstKey(BoxViewNode box) {
		// A null value means the property is absent, so the box gets no key.
		CSSValue cssValue = box.getComputedStyle().getPropertyCSSValueSimple("-ro-anchor");
		if (cssValue != null) {
			return cssValue.getCssText();
		} else {
			return null;
		}
	}
}
