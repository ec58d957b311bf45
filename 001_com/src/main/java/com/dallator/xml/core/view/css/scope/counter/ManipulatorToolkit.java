/*
 * Turns the counter-reset and counter-increment declarations of a box node, and the proprietary
 * -ro-counter-reset, -ro-counter-increment and -ro-counter-set declarations, into counter
 * manipulations. isManipulator decides whether a node qualifies. addManipulator then parses the
 * three kinds into maps keyed by counter name. For each name in their union it resolves a counter
 * scope and adds a CounterValueRange holding the parsed values. getManipulatorScopeNames reports
 * names without touching scopes. Reset and increment maps hold Integer values, while the set map
 * holds either an Integer or a three-element list for a ranged set; the scope manager passed in is
 * cast to CounterManager, so it must be one.
 */
package com.dallator.xml.core.view.css.scope.counter;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.scope.AbstractManipulatorToolkit;
import com.dallator.xml.core.view.css.scope.ScopeManager;

import org.w3c.dom.css.CSSPrimitiveValue;
import org.w3c.dom.css.CSSValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

class ManipulatorToolkit extends AbstractManipulatorToolkit {

	public ManipulatorToolkit(ScopeManager scopeManager) {
		super(scopeManager);
	}

	public boolean isManipulator(final BoxViewNode node) {
		// only a non-root node that is a first twin can manipulate counters
		if (node.isViewRoot() || node.hasPreviousTwin()) {
			return false;
		}
		final ComputedCSSStyleDeclaration style = node.getComputedStyle();
		// normal counter properties
		if (style.getPropertyDeclarationRaw("counter-increment") != null
				|| style.getPropertyDeclarationRaw("counter-reset") != null) {
			return true;
		}
		// proprietary -ro- counter properties
		if (style.getPropertyDeclarationRaw("-ro-counter-set") != null
				|| style.getPropertyDeclarationRaw("-ro-counter-increment") != null
				|| style.getPropertyDeclarationRaw("-ro-counter-reset") != null) {
			return true;
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	public void addManipulator(final BoxViewNode node) {
		final ComputedCSSStyleDeclaration style = node.getComputedStyle();

		// All three maps are rebuilt from the computed style on every call. A name may appear in
		// any subset of them, so each lookup in the loop below may yield null.
		final HashMap resets = getCounterResets(style);
		final HashMap sets = getCounterSets(style);
		final HashMap increments = getCounterIncrements(style);

		// The union decides which counters are touched. For example, "counter-reset: a" together
		// with "counter-increment: b 2" yields {a, b}: a gets an entry with reset 0 and b one with
		// increment 2.
		final HashSet names = collectCounterNames(resets, sets, increments);

		for (final Iterator iter = names.iterator(); iter.hasNext();) {
			final String name = (String) iter.next();

			final Integer resetValue = (Integer) resets.get(name);
			final Object setValue = sets.get(name);
			final Integer increment = (Integer) increments.get(name);

			Integer setRangeValue = null;
			int setRangeComparison = 0;
			Integer setRangeParameter = null;
			if (setValue != null) {
				// a plain set value is stored as Integer, a range as [value, comparison, parameter]
				if (setValue.getClass() == Integer.class) {
					setRangeValue = (Integer) setValue;
				} else {
					// The order [value, comparison, parameter] is the one written by
					// putCounterRange. A comparison of 0 means parseRangeComparison did not
					// recognise the keyword, and it is still passed on below together with the
					// parameter.
					final ArrayList setRange = (ArrayList) setValue;
					setRangeValue = (Integer) setRange.get(0);
					setRangeComparison = ((Integer) setRange.get(1)).intValue();
					setRangeParameter = (Integer) setRange.get(2);
				}
			}

			// Whether this node resets the counter is passed as the third argument, so
			// resolveScope chooses the scope from the node, the name and that flag.
			final CounterScope scope = ((CounterManager) scopeManager).resolveScope(node, name, (resetValue != null));
			// Only the values actually declared for this name are set on the range; the others
			// keep the range's own initial state.
			final CounterValueRange values = new CounterValueRange(node);
			if (resetValue != null) {
				values.setCounterResetValue(resetValue.intValue());
			}
			if (increment != null) {
				values.setCounterIncrementValue(increment);
			}
			if (setRangeValue != null) {
				values.setRoCounterSetValue(setRangeValue);
			}
			if (setRangeParameter != null) {
				values.setRoCounterSetFunction(setRangeComparison, setRangeParameter.intValue());
			}

			scope.addValue(values);
		}
	}

	/**
	 * Iteration order of the returned HashSet is unspecified, so the counters of one node reach
	 * their scopes in no fixed order.
	 */
	private HashSet collectCounterNames(final HashMap resets, final HashMap sets,
			final HashMap increments) {
		final HashSet names = new HashSet();
		names.addAll(resets.keySet());
		names.addAll(sets.keySet());
		names.addAll(increments.keySet());
		return names;
	}

	/**
	 * Unlike addManipulator, set names come from getCounterSetNames, which takes every identifier
	 * in -ro-counter-set whether or not a number follows it. Returns null rather than an empty
	 * array when no name is found, so callers must test for null.
	 */
	protected String[] getManipulatorScopeNames(final BoxViewNode node) {
		final ComputedCSSStyleDeclaration style = node.getComputedStyle();

		final HashMap resets = getCounterResets(style);
		final HashSet sets = getCounterSetNames(style);
		final HashMap increments = getCounterIncrements(style);

		final HashSet names = new HashSet();
		names.addAll(resets.keySet());
		names.addAll(sets);
		names.addAll(increments.keySet());
		if (names.size() > 0) {
			final String[] ret = new String[names.size()];
			int index=0;
			// index advances in the for-update, so each name fills the next slot, in HashSet
			// iteration order.
			for (Iterator iter = names.iterator(); iter.hasNext(); index++) {
				String name = (String) iter.next();
				ret[index] = name;
			}
			return ret;
		}
		else {
			return null;
		}
	}

	/**
	 * The reserved names "pages" and "footnotes" are stripped from the standard property only,
	 * before the -ro- map is merged in. As a result -ro-counter-reset can still reset them, and it
	 * overrides the standard value for any name both declare.
	 */
	HashMap getCounterResets(final ComputedCSSStyleDeclaration style) {
		final HashMap ret = parseCounterResetProperty(style, "counter-reset");
		removeReservedCounters(ret);
		ret.putAll(parseCounterResetProperty(style, "-ro-counter-reset"));
		return ret;
	}

	/**
	 * Returns an empty map when the property is absent or its computed value is a numerical string
	 * value of type CSS_NUMBER. A lone identifier resets to 0. In a list each identifier takes the
	 * number right after it, else 0: "a 3 b" gives {a=3, b=0}, and the 3 is skipped as an entry
	 * because it is not an identifier. The int cast truncates fractions, so 2.7 becomes 2, and a
	 * repeated name keeps its last value.
	 */
	private HashMap parseCounterResetProperty(final ComputedCSSStyleDeclaration style, final String property) {
		final HashMap ret = new HashMap();
		final CSSValueImpl value = (CSSValueImpl) style.getPropertyCSSValueSimple(property);
		if (value != null && !value.isNumericalStringValue(CSSPrimitiveValue.CSS_NUMBER)) {
			final CSSValueImpl resets = value;
			final short type = resets.getCssValueType();
			if (type == CSSValue.CSS_PRIMITIVE_VALUE && resets.getPrimitiveType() == CSSPrimitiveValue.CSS_IDENT) {
				ret.put(resets.getStringValue(), new Integer(0));
			} else if (type == CSSValue.CSS_VALUE_LIST) {
				for (int i = 0; i < resets.getLength(); i++) {
					final CSSValueImpl current = (CSSValueImpl) resets.item(i);
					if (current.getCssValueType() == CSSValue.CSS_PRIMITIVE_VALUE
							&& current.getPrimitiveType() == CSSPrimitiveValue.CSS_IDENT) {
						int value0 = 0;
						final String name = current.getStringValue();
						if (name != null && (i + 1) < resets.getLength()) {
							final CSSValueImpl next = (CSSValueImpl) resets.item(i + 1);
							if (next.getCssValueType() == CSSValue.CSS_PRIMITIVE_VALUE
									&& next.getPrimitiveType() == CSSPrimitiveValue.CSS_NUMBER) {
								value0 = (int) next.getFloatValue(CSSPrimitiveValue.CSS_NUMBER);
							}
						}
						ret.put(name, new Integer(value0));
					}
				}
			}
		}
		return ret;
	}

	HashMap getCounterIncrements(final ComputedCSSStyleDeclaration style) {
		final HashMap ret = parseCounterIncrementProperty(style, "counter-increment");
		removeReservedCounters(ret);
		ret.putAll(parseCounterIncrementProperty(style, "-ro-counter-increment"));
		return ret;
	}

	/**
	 * Same shape as parseCounterResetProperty, but the default is 1, "none" in a list is skipped
	 * and repeated names accumulate through addCounterValue. For "a a 2" the first a stores 1 and
	 * the second stores 1+2=3. A lone identifier maps to 1 without the "none" check.
	 */
	private HashMap parseCounterIncrementProperty(final ComputedCSSStyleDeclaration style, final String property) {
		final CSSValueImpl value = (CSSValueImpl) style.getPropertyCSSValueSimple(property);
		final HashMap ret = new HashMap();
		if (value != null && !value.isNumericalStringValue(CSSPrimitiveValue.CSS_NUMBER)) {
			final CSSValueImpl increments = value;
			final short type = increments.getCssValueType();
			if (type == CSSValue.CSS_PRIMITIVE_VALUE && increments.getPrimitiveType() == CSSPrimitiveValue.CSS_IDENT) {
				final String name = increments.getStringValue();
				// ret is still empty at this point, so addCounterValue simply yields 1.
				ret.put(name, addCounterValue(ret, name, 1));
			} else if (type == CSSValue.CSS_VALUE_LIST) {
				for (int i = 0; i < increments.getLength(); i++) {
					final CSSValueImpl current = (CSSValueImpl) increments.item(i);
					if (current.getCssValueType() == CSSValue.CSS_PRIMITIVE_VALUE
							&& current.getPrimitiveType() == CSSPrimitiveValue.CSS_IDENT) {
						final String name = current.getStringValue();
						if (name != null && !name.equalsIgnoreCase("none")) {
							int value0 = 1; // defaults to 1
							if (name != null && (i + 1) < increments.getLength()) {
								final CSSValueImpl next = (CSSValueImpl) increments.item(i + 1);
								if (next.getCssValueType() == CSSValue.CSS_PRIMITIVE_VALUE
										&& next.getPrimitiveType() == CSSPrimitiveValue.CSS_NUMBER) {
									value0 = (int) next.getFloatValue(CSSPrimitiveValue.CSS_NUMBER);
								}
							}
							final String name0 = current.getStringValue();
							ret.put(name0, addCounterValue(ret, name0, value0));
						}
					}
				}
			}
		}
		return ret;
	}

	@SuppressWarnings("unchecked")
	private Integer addCounterValue(final HashMap values, final String name, final int value) {
		final Integer stored = (Integer) values.get(name);
		if (stored != null) {
			return new Integer(stored.intValue() + value);
		} else {
			return new Integer(value);
		}
	}

	@SuppressWarnings("unchecked")
	private void removeReservedCounters(final Map counters) {
		counters.remove("pages");
		counters.remove("footnotes");
	}

	/**
	 * Only -ro-counter-set is read, and a lone identifier sets its counter to 0. In a list, an
	 * identifier followed by a number stores that number. If the value after the number has
	 * primitive type 32767, a range list is stored instead, so "x 5" followed by such a value
	 * gives x=[5, comparison, parameter]. An identifier followed by a non-number stores 0, one at
	 * the very end of the list stores nothing, and a later entry for a name replaces an earlier
	 * one.
	 */
	HashMap getCounterSets(final ComputedCSSStyleDeclaration style) {
		final HashMap ret = new HashMap();
		final CSSValueImpl value = (CSSValueImpl) style.getPropertyCSSValueSimple("-ro-counter-set");
		if (value != null && !value.isNumericalStringValue(CSSPrimitiveValue.CSS_NUMBER)) {
			final CSSValueImpl sets = value;
			final short type = sets.getCssValueType();
			if (type == CSSValue.CSS_PRIMITIVE_VALUE && sets.getPrimitiveType() == CSSPrimitiveValue.CSS_IDENT) {
				putCounterValue(ret, sets.getStringValue(), 0);
			} else if (type == CSSValue.CSS_VALUE_LIST) {
				final int length = sets.getLength();
				for (int i = 0; i < length; i++) {
					final CSSValueImpl current = (CSSValueImpl) sets.item(i);
					if (current.getCssValueType() == CSSValue.CSS_PRIMITIVE_VALUE
							&& current.getPrimitiveType() == CSSPrimitiveValue.CSS_IDENT) {
						int value0 = 0;
						final String name = current.getStringValue();
						if (name != null && (i + 1) < length) {
							final CSSValueImpl next = (CSSValueImpl) sets.item(i + 1);
							if (next.getCssValueType() == CSSValue.CSS_PRIMITIVE_VALUE && next.getPrimitiveType() == CSSPrimitiveValue.CSS_NUMBER) {
								value0 = (int) next.getFloatValue(CSSPrimitiveValue.CSS_NUMBER);
								// there is even another one coming?
								if ((i + 2) < length) {
									final CSSValueImpl third = (CSSValueImpl) sets.item(i + 2);
									if (third.getCssValueType() == CSSValue.CSS_PRIMITIVE_VALUE && third.getPrimitiveType() == 32767) {
										final int rangeComparison = parseRangeComparison(third);
										final int rangeParameter = getRangeParameter(third);
										putCounterRange(ret, name, value0, rangeComparison, rangeParameter);
									} else {
										putCounterValue(ret, name, value0);
									}
								} else {
									putCounterValue(ret, name, value0);
								}
							} else {
								putCounterValue(ret, name, value0);
							}
						}
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Collects names only, taking every identifier in the list, including one at the end of the
	 * list that getCounterSets does not store.
	 */
	private HashSet getCounterSetNames(final ComputedCSSStyleDeclaration style) {
		final HashSet ret = new HashSet();
		final CSSValueImpl value = (CSSValueImpl) style.getPropertyCSSValueSimple("-ro-counter-set");
		if (value != null && !value.isNumericalStringValue(CSSPrimitiveValue.CSS_NUMBER)) {
			final CSSValueImpl sets = value;
			final short type = sets.getCssValueType();
			if (type == CSSValue.CSS_PRIMITIVE_VALUE && sets.getPrimitiveType() == CSSPrimitiveValue.CSS_IDENT) {
				ret.add(sets.getStringValue());
			} else if (type == CSSValue.CSS_VALUE_LIST) {
				for (int i = 0; i < sets.getLength(); i++) {
					final CSSValueImpl current = (CSSValueImpl) sets.item(i);
					if (current.getCssValueType() == CSSValue.CSS_PRIMITIVE_VALUE
							&& current.getPrimitiveType() == CSSPrimitiveValue.CSS_IDENT) {
						final String name = current.getStringValue();
						ret.add(name);
					}
				}
			}
		}
		return ret;
	}

	@SuppressWarnings("unchecked")
	private void putCounterValue(final HashMap counterValues, final String name, final int value) {
		counterValues.put(name, new Integer(value));
	}

	@SuppressWarnings("unchecked")
	private void putCounterRange(final HashMap counterValues, final String name, final int value, final int rangeComparison, final int rangeParameter) {
		final ArrayList range = new ArrayList();
		range.add(new Integer(value));
		range.add(new Integer(rangeComparison));
		range.add(new Integer(rangeParameter));
		counterValues.put(name, range);
	}

	/**
	 * Translates the comparison of the passed range value into an integer
	 * representation.
	 * 
	 * @param rangeValue
	 *            the range value following the counter number
	 * @return 1 for "-ro-less", 2 for "-ro-equal", 3 for "-ro-greater",
	 *         0 otherwise
	 */
	private int parseRangeComparison(final CSSValueImpl rangeValue) {
		final String name = rangeValue.getStringValue();
		if ("-ro-less".equalsIgnoreCase(name)) {
			return 1;
		} else if ("-ro-equal".equalsIgnoreCase(name)) {
			return 2;
		} else if ("-ro-greater".equalsIgnoreCase(name)) {
			return 3;
		}
		return 0;
	}

	/**
	 * Translates the first parameter of the passed range value into an
	 * integer representation.
	 * 
	 * @param rangeValue
	 *            the range value following the counter number
	 * @return the integer representation of the first parameter
	 */
	private int getRangeParameter(final CSSValueImpl rangeValue) {
		return rangeValue.getParameter(0).getIntegerValue();
	}
}
