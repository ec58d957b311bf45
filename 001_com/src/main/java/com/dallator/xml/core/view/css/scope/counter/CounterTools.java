package com.dallator.xml.core.view.css.scope.counter;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.BoxViewNode;

class CounterTools {

	/**
	 * Determines the {@link BoxViewNode} which represents the range of the
	 * scope of the given box.
	 * 
	 * @param box
	 *            the box to find the range of the scope for.
	 * @return BoxViewNode representing the range of the scope of the given box.
	 */
	public static BoxViewNode getScopeRange(BoxViewNode box) {
		// Anonymous boxes are skipped. The first twin of the non-anonymous parent is used, so all
		// twins share one range. A box with no such parent is its own range.
		BoxViewNode curr = box.getParent();
		while (curr != null && curr.isAnonymous()) {
			curr = curr.getParent();
		}
		if (curr == null) {
			return box;
		}
		return curr.getFirstTwin();
	}

	/**
	 * Small helper method returning the CSSValue (== CSSValueImpl) for a
	 * property of a BoxView.
	 * 
	 * @param box
	 *            BoxViewNode for which to return the property.
	 * @param propertyName
	 *            String containing the name of the property to return.
	 * @return A CSSValue for this property, or null if the box is no BoxView.
	 */
	public static final CSSValueImpl determineValueForProperty(BoxViewNode box, String propertyName) {
		CSSValueImpl prop = null;
		// Returns null for nodes that are not BoxView.
		if (box instanceof BoxView) {
			prop = (CSSValueImpl) box.getComputedStyle().getPropertyCSSValueSimple(propertyName);
		}
		return prop;
	}

}
