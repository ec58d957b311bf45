/*
 * Checks whether the node after a position already shows a given format by reading its computed
 * CSS property and parsing it through the format's base. The base must be a PropertyFormat.
 */
package com.dallator.edf.inline;

import com.dallator.edf.format.FormatBase;
import com.dallator.edf.format.FormatValue;
import com.dallator.edf.format.PropertyFormat;
import com.dallator.util.dom.DomUtil;

import org.w3c.dom.Node;

public final class ComputedStyleMatcher extends StyleMatcherBase {

	public boolean matches( Node before, Node after, FormatValue value) {
		// The before node is never read. A null after gives false, and a text node is replaced by
		// its parent element before the lookup.
		if (after != null) {
			if (DomUtil.isTextNode( after)) {
				after = after.getParentNode();
			}
			FormatBase base = value.getFormatBase();
			FormatValue fv = base.fromValue( getEditorKit().getComputedStyle( after).getPropertyValue( ((PropertyFormat)base).getPropertyName()));
			if (fv != null && fv.equals( value)) {
				return true;
			}
		}
		return false;
	}
}
