package com.dallator.xml.core.view.css.scope.counter;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.CounterImpl;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.InlineBoxView;
import com.dallator.xml.core.view.css.scope.ScopeInfo;
import com.dallator.xml.core.view.css.scope.ScopeToolkit;
import org.w3c.dom.css.CSSPrimitiveValue;
import org.w3c.dom.css.CSSValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains all information from CSS needed to resolve the user to scopes.
 */
public class CounterUserInfo extends ScopeInfo {

	private List<CounterImpl> functions;

    /**
     * Collects the counter() and counters() values of the node; a non-BoxView node fails the cast
     * here.
     */
    public CounterUserInfo(final BoxViewNode viewNode) {
    	collectCounters((BoxView) viewNode);
    }

    public List<CounterImpl> getFunctions() {
    	return functions;
    }

    /**
     * Updates the scope names of the given counter user. The scope names are
     * then stored in this scoped data object. The values are collected from
     * the user's css 'content' property and its 'string-set' property.
     */
    private void collectCounters(BoxView inViewNode) {
    	ComputedCSSStyleDeclaration style = inViewNode.getComputedStyle();
		CSSValueImpl content = null;

		// Stays null when no counter is found, so storeScopeNames clears the names instead of
		// storing an empty array.
		List<String> scopeNames = null;
		// Check for value within content property.
		if (inViewNode.isInline()) {
            // Only inline boxes are read for 'content'; other boxes contribute counters from
            // 'string-set' alone.
            content = ((InlineBoxView) inViewNode).getCSSContent();
		}
		if (content != null) {
			if (content.getCssValueType() == CSSValue.CSS_PRIMITIVE_VALUE) {
				if (isCounterPrimitive(content)) {
					scopeNames = collectCounterNames(content, inViewNode, null);
				}
			}
			if (content.getCssValueType() == CSSValue.CSS_VALUE_LIST) {
				int length = content.getLength();
				for (int i = 0; i < length; i++) {
					CSSValueImpl c = (CSSValueImpl) content.item(i);
					if (isCounterPrimitive(c)) {
						// The list is passed back in so counters from several items collect into
						// one list rather than replacing each other.
						scopeNames = collectCounterNames(c, inViewNode, scopeNames);
					}
				}
			}
		}

		// Check for counters within string-set property.
		CSSValueImpl stringSetValue = (CSSValueImpl) style.getPropertyCSSValueSimple("string-set");
		if (stringSetValue != null) {
			// A primitive 'string-set' holds no counters, so only the names found in 'content' are
			// stored.
			if (stringSetValue.getCssValueType() == CSSValue.CSS_PRIMITIVE_VALUE) {
				storeScopeNames(scopeNames);
				return;
			}

			if (stringSetValue.getCssValueType() == CSSValue.CSS_VALUE_LIST) {
				int length = stringSetValue.getLength();
				for (int i = 0; i < length; i++) {
					CSSValueImpl stringSetPrimitive = (CSSValueImpl) stringSetValue.item(i);
					if (isCounterPrimitive(stringSetPrimitive)) {
						// Names from 'string-set' are appended after the names from 'content', in
						// the same list as the functions.
						scopeNames = collectCounterNames(stringSetPrimitive, inViewNode, scopeNames);
					}
				}
			}
		}

		storeScopeNames(scopeNames);
	}

    /**
     * Stores the names in the super class.
     *
     * @param names The names to store.
     */
    private void storeScopeNames(List<String> names) {
        if (names != null) {
            // Converting to an array fixes the names; later changes to the list do not reach the
            // stored names.
            scopeNames = names.toArray(new String[names.size()]);
        } else {
            scopeNames = null;
        }
    }


    /**
     * Adds each counter found to both functions and the returned list, so the two stay
     * index-aligned for primitive values.
     */
    private List<String> collectCounterNames(CSSValueImpl content, BoxView inViewNode, List<String> scopeNames) {
		if (content.getCssValueType() == CSSValue.CSS_PRIMITIVE_VALUE) {
			// Values with primitive type 32767 are skipped and add nothing to either list.
			if (content.getPrimitiveType() != 32767)
			{
				CounterImpl counter = (CounterImpl) content.getCounterValue();
				if (functions == null) {
                    functions = new ArrayList<CounterImpl>(1);
                }
				if (scopeNames == null) {
                    scopeNames = new ArrayList<String>(1);
                }
				functions.add(counter);
				// The scope name may be an attr() expression, which is resolved against this node
				// before it is stored.
				String identifier = ScopeToolkit.resolveAttrParameter(counter.getIdentifier(), counter, inViewNode);
				scopeNames.add(identifier);
			}
		} else if (content.getCssValueType() == CSSValue.CSS_VALUE_LIST) {
			int length = content.getLength();
			if (functions == null) {
                functions = new ArrayList<CounterImpl>();
            }
			if (scopeNames == null) {
                scopeNames = new ArrayList<String>();
            }
			for (int i = 0; i < length; i++) {
				CSSValueImpl c = (CSSValueImpl) content.item(i);
				if (isCounterPrimitive(c)) {
					// This tests the outer value's type, not the item's, and the name is stored
					// unresolved, unlike the primitive branch.
					if (content.getPrimitiveType() != 32767)
					{
						CounterImpl counter = (CounterImpl) c.getCounterValue();
						functions.add(counter);
						scopeNames.add(counter.getIdentifier());
					}
				}
			}
		}
		return scopeNames;
	}

    /**
	 * Checks if the value of the parameter is a counter. A counter value is a
	 * string surrounded by 'counter(' + ... + ')'.
	 *
	 * @param value The css value of the property.
	 * @return True, if the parameter is a counter, otherwise false.
	 */
	private boolean isCounterPrimitive(CSSValueImpl value) {
        short type = value.getPrimitiveType();
		return (type == CSSPrimitiveValue.CSS_COUNTER);
	}
}
