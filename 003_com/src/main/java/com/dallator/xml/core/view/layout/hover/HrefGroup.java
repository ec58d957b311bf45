/*
 * Hover group that keys boxes by the text of their anchor CSS value. Boxes that share one link
 * target end up grouped under one key.
 */
package com.dallator.xml.core.view.layout.hover;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.util.css.CssValues;
import com.dallator.xml.core.view.layout.LayoutBox;

import java.util.Set;

public class HrefGroup extends KeyedGroup {

	public HrefGroup(HoverManager manager) {
		super(manager);
	}

	@Override
	public boolean matches(LayoutBox box) {
		// The view root never matches, whatever its anchor value.
		if (!box.isViewRoot()) {
			String[] keys = keysOf(box);
			return keys != null && keys.length > 0;
		}
		return false;
	}

	@Override
	public String[] keysOf(LayoutBox box) {
		String href = hrefOf(box);
		return href != null ? new String[] { href } : null;
	}
	
	public String hrefOf(LayoutBox box) {
		ComputedValue cv = box.getCssValue(CssProperty.RO_ANCHOR);
		// A missing or none value gives null, so the box has no key and does not match.
		if (!CssValues.isNotNone(cv)) {
			return null;
		}
		if (cv.isValueList()) {
			// List items are joined without separators. String and ident items add their raw
			// string, and other items add their CSS text, so items a and b give the key ab.
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < cv.getItemCount(); i++) {
				ComputedValue item = cv.getItemAt(i);
				if (item.isStringOrIdent()) {
					sb.append(item.getStringValue());
				} else {
					sb.append(item.getCssText());
				}
			}
			return sb.toString();
		}
		return cv.isStringOrIdent() ? cv.getStringValue() : cv.getCssText();
	}
	
	public Set<String> allHrefs() {
		// Returns a live view of the current keys, in the order each key was first entered.
		return boxesByKey.keySet();
	}

}
