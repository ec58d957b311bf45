package com.dallator.xml.core.view.css.scope.counter;

import com.dallator.util.StringUtils;
import com.dallator.util.SystemUtils;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.boxgroup.AnchorBoxGroup;
import com.dallator.xml.core.view.css.counterstyle.CounterStyleRegistry;
import com.dallator.xml.core.view.css.content.CounterReferenceHandler;
import com.dallator.xml.core.view.css.content.TargetCounterValueHandler;
import com.dallator.xml.core.view.css.scope.ScopeManager;
import com.dallator.xml.core.view.css.scope.ValueRangeList;
import com.dallator.xml.replacedElements.InnerXHTMLReplacedElement;

import java.util.Map;

/**
 * Manages all Counters of a document represented by a ViewRoot. <br>
 * Contains a {@link CounterScope} for each counter name which is used in the
 * document.<br>
 * It creates a virtual scope "pages" for the page counters and injects a
 * {@link CounterReferenceHandler}.
 *
 */
public class CounterManager extends ScopeManager<CounterScope> {

	public static final String PAGES_SCOPE_NAME = "pages";
	public static final String FOOTNOTES_SCOPE_NAME = "footnotes";
	public static final String COUNTER_NAME = "Counter";

	private CounterScope pagesScope = null;
	protected CounterReferenceHandler counterBoxRegistrar = null;
	private CounterStyleRegistry counterStyleManager = null;

	public CounterManager(ViewRoot viewRoot) {
		super(viewRoot);
		userToolkit = new CounterScopeHandler(this);
		manipulatorToolkit = new CounterValueHandler(this);
		counterBoxRegistrar = new CounterReferenceHandler(this);
		// The reference handler needs the anchor and target-counter box groups, so both must
		// already be registered on the view root.
		counterBoxRegistrar.attach(
				(AnchorBoxGroup) viewRoot
						.getBoxGroup(AnchorBoxGroup.GROUP_KEY),
				(TargetCounterValueHandler) viewRoot
						.getBoxGroup(TargetCounterValueHandler.CLASS_NAME));
		counterStyleManager = viewRoot.getCounterStyleManager();
	}

	/**
	 * Creates and registers the "pages" scope, initialized with the number of
	 * child boxes of the view root.
	 */
	@Override
	public void initIndividualManagerData() {
		if (pagesScope == null) {
			pagesScope = new CounterScope(PAGES_SCOPE_NAME, viewRoot);
			addScope(pagesScope);
			// The pages total starts as the number of direct children of the view root.
			setTotalPagesCounter(viewRoot.getChildCount());
		}
	}

	/**
	 * Removes and disposes the "pages" scope.
	 */
	@Override
	public void releaseIndividualManagerData() {
		if (pagesScope != null) {
			removeScope(pagesScope);
			pagesScope.dispose();
			pagesScope = null;
		}
	}

	@Override
	public String getNameValue() {
		return COUNTER_NAME;
	}

	/**
	 * Associates a start value with a given counter name in the scope of a
	 * given box.
	 * 
	 * @param box
	 *            the box that initiates the scope
	 * @param counterName
	 *            a name for the counter
	 * @param value
	 *            the start value
	 */
	public void setStartValue(BlockBox box, String counterName, int value) {
		getScope(box, counterName).setValue(value);
	}

	/**
	 * Retrieves a start value associated with a given box and counter name.
	 * 
	 * @param box
	 *            the box that initiates the scope
	 * @param counterName
	 *            a name for the counter
	 */
	public int getStartValue(BlockBox box, String counterName) {
		return getScope(box, counterName).getStartValue();
	}

	/**
	 * Retrieves the integer value of the innermost scope of the given
	 * counterName. This differs from {@link #getInnerValue} which does not look
	 * to outer scopes.
	 * 
	 * @param counterName
	 *            a name for the counter
	 */
	public int getValueRaw(BlockBox box, String counterName) {
		CounterScope scope = getScope(box, counterName);
		int value = 0;
		if (scope != null) {
			value = scope.getValueFor(
					box);
		} else {
			// An embedded view root with no local scope takes the value from the enclosing
			// document at the position of its wrapper.
			value = getOuterValue(counterName);
		}
		return value;
	}

	/**
	 * Appends the styled value of the innermost scope of the given
	 * counterName. Outer scopes are taken into account like in
	 * {@link #getValueRaw}.
	 *
	 * @param counterName
	 *            a name for the counter
	 * @return the result of the counter style formatting
	 */
	public boolean getValueStyled(StringBuilder stringBuilder, BlockBox box, String counterName,
								  String listStyle) {
		return (styleCounter(stringBuilder, getValueRaw(box, counterName), listStyle, true));
	}


	/**
	 * Retrieves the String value of all scopes of the given counterName in decimal style.<br>
	 * If the same counter has been called by several boxes, all values are returned in the following form:<br>
	 * <code>outerValue&lt;separator&gt;&lt;innerValue1&gt;&lt;separator&gt;&lt;innerValue2&gt;...</code><br>
	 * <br>
	 *
	 * @param box the box the counter is related to
	 * @param name the name of the counter
	 * @param separator the separator
	 * @return false if name or separator is null, else the result of {@link #getValuesStyled}.
	 */
	public boolean getValuesRaw(StringBuilder stringBuilder, BlockBox box, String name, String separator) {
		return getValuesStyled(stringBuilder, box, name, separator, "decimal");
	}

	/**
	 * Retrieves the String value of all scopes of the given counterName.<br>
	 * If the same counter has been called by several boxes, all values are returned in the following form:<br>
	 * <code>&lt;outerValues&gt;&lt;separator&gt;&lt;innerValue1&gt;&lt;separator&gt;&lt;innerValue2&gt;...</code><br>
	 * <br>
	 *
	 * @param box the box the counter is related to
	 * @param name the name of the counter
	 * @param separator the separator for the counter value
	 * @param listStyle the list style for the counter values
	 * @return false if name or separator is null; true if values were appended,
	 *         otherwise the result of formatting the value 0.
	 */
	public boolean getValuesStyled(StringBuilder stringBuilder, BlockBox box, String name, String separator, String listStyle) {
		if ((name == null) || (separator == null)) {
			return false;
		}
		// Outer values come from the enclosing document and are null for a top-level view root, so
		// both parts are checked for emptiness before joining.
		String outerList = getOuterValues(name, separator, listStyle);
		String innerList = getInnerValues(box, name, separator, listStyle);

		if (!StringUtils.isEmpty(outerList)) {
			if (!StringUtils.isEmpty(innerList)) {
				stringBuilder.append(outerList);
				stringBuilder.append(separator);
				stringBuilder.append(innerList);
				return true;
			}
			else {
				stringBuilder.append(outerList);
				return true;
			}
		}
		else {
			if (!StringUtils.isEmpty(innerList)) {
				stringBuilder.append(innerList);
				return true;
			}
			else {
				// With no scope at all the counter is shown as 0 in the requested style, as an
				// unset CSS counter is.
				return styleCounter(stringBuilder, 0, listStyle, true);
			}
		}
	}

	public boolean styleCounter(StringBuilder stringBuilder, int count, String listStyleType, boolean bRetrieveCustom) {
		return this.counterStyleManager.formatNumber(stringBuilder, count, listStyleType, bRetrieveCustom);
	}

	/**
	 * Returns the total pages counter which represents the count of all pages
	 * of the layouted root and every embedded layouted root.
	 */
	public int getTotalPagesCounter() {
		InnerXHTMLReplacedElement viewRootWrapper = viewRoot
				.getViewRootWrapper();
		// If this is the embedded viewroot we look up the hierarchy for the
		// total pages count
		if (viewRootWrapper != null) {
			return viewRootWrapper.getViewRoot().getCounterManager()
					.getTotalPagesCounter();
		}
		else {
			// Without a pages scope one page is assumed; the pages counter offset of the page settings is
			// always added on top.
			return ((pagesScope == null) ? 1 : pagesScope.getValue().intValue())
					+ viewRoot.getCSSStyledDocument().getPageLayout().getPagesCounterOffset();
		}
	}

	/**
	 * Sets the value of the "pages" scope, if it exists.
	 */
	public void setTotalPagesCounter(int value) {
		if (pagesScope != null) {
			pagesScope.setValue(value);
		}
	}

	/**
	 * @see ScopeManager#getScope
	 * @param box the box that requests the scope
	 * @param counterName the scope's name
	 * @return the scope found by {@link #findScope} with filtering
	 */
	@Override
	public CounterScope getScope(BlockBox box, String counterName) {
		return findScope(box, counterName, true);
	}

	/**
	 * @see ScopeManager#getScopeRange
	 * @param box the box that requests the scope
	 * @return the first twin of the box's first non-anonymous ancestor, or the box itself if there is none
	 */
	@Override
	public BlockBox getScopeRange(BlockBox box) {
		// Anonymous ancestors are skipped so that generated wrapper boxes do not open counter
		// scopes; the first twin is used so every fragment of a split box maps to the same range.
		BlockBox scopeRange = box.getParent();
		while ((scopeRange != null) && (scopeRange.isAnonymous())) {
			scopeRange = scopeRange.getParent();
		}
		if (scopeRange == null) {
			return box;
		}
		return scopeRange.getFirstTwin();
	}

	/**
	 * Retrieves the integer value of the innermost scope of the given
	 * counterName. This differs from {@link #getValueRaw} in that getValueRaw does
	 * look to outer scopes.
	 *
	 * @param counterName
	 *            a name for the counter
	 * @return the integer value of the innermost scope of the given
	 *         counterName, or 0 if there is none
	 */
	public int getInnerValue(BlockBox box, String counterName) {
		CounterScope scope = getScope(box, counterName);
		if (scope != null) {
			return scope.getValueFor(
					box);
		} else {
			return 0;
		}
	}

	/**
	 * Retrieves the String value of all of the scopes of the given counterName
	 * that contain the box.<br>
	 * null values are not allowed for parameter separator!
	 * All values are returned in the following form:<br>
	 * <code>&lt;outerValue&gt;&lt;separator&gt;&lt;innerValue&gt;</code>.<br>
	 *
	 * @param box the box the counter is related to
	 * @param name the name of the counter
	 * @param separator the separator for the counter value
	 * @param listStyle the list style for the counter value
	 * @return a concatenation of separated string representations of scope values.
	 */
	public String getInnerValues(BlockBox box, String name, String separator, String listStyle) {
		BlockBox originBox;
		StringBuffer result = new StringBuffer();
		StringBuilder subresult = new StringBuilder();
		CounterScope target = null;
		originBox = box;
		CounterScope lastTarget = null;
		int innerValue = 0;

		while (box != null) {
			target = getScope(box, name);
			// A scope is reported only once even if several ancestors resolve to it, and only if
			// the ancestor actually holds a value in it.
			if (target != null && !target.equals(lastTarget)) {
				int match = (target).findValueIndex(box);
				if (match > -1) {
					// The value is taken at the original box, not at the ancestor that matched, so
					// the innermost level reflects the current position.
					innerValue = (target).getValueFor(originBox);
					subresult = new StringBuilder();
					styleCounter(subresult, innerValue, listStyle, false);
					// Values are prepended while walking outward, giving outermost first; e.g.
					// levels 1 and 3 with "." yield ".1.3" and the leading separator is then
					// stripped to "1.3".
					result.insert(0, subresult.toString());
					result.insert(0, separator);
					lastTarget = target;
				}
			}
			box = box.getParent();
		}
		if (result.toString().startsWith(separator)) {
			result.delete(0, separator.length());
		}
		return result.toString();
	}

	/**
	 * Retrieves the integer value of the given counterName in the outer
	 * context of an embedded view root.
	 *
	 * @param counterName
	 *            a name for the counter
	 * @return the integer value of the counter, or 0 if there is no outer context
	 */
	public int getOuterValue(String counterName) {
		InnerXHTMLReplacedElement viewRootWrapper = viewRoot
				.getViewRootWrapper();
		// If this is the embedded viewroot we look up the hierarchy for the
		// counter
		if (viewRootWrapper != null) {
			BlockBox box = getReferenceBoxInPage(viewRootWrapper);
			return viewRootWrapper.getViewRoot().getCounterManager()
					.getValueRaw(box, counterName);
		}
		return 0;
	}

	/**
	 * Retrieves the String value of all of the scopes of the given counterName
	 * in the outer context of an embedded view root.<br>
	 * In matter of calculation this is not different to {@link #getInnerValues}.<br>
	 * null values are not allowed for parameter separator!
	 *
	 * @param name
	 *            a name for the counter
	 * @return the String value of all of the scopes of the given counterName
	 *         in outer contexts, or null if there is no outer context.
	 */
	public String getOuterValues(String name, String separator, String listStyle) {
		InnerXHTMLReplacedElement viewRootWrapper = viewRoot
				.getViewRootWrapper();
		// If this is the embedded viewroot we look up the hierarchy for the
		// counter
		if (viewRootWrapper != null) {
			BlockBox box = getReferenceBoxInPage(viewRootWrapper);
			return viewRootWrapper.getViewRoot().getCounterManager()
					.getInnerValues(box, name, separator, listStyle);
		}
		return null;
	}

	@Override
	protected CounterManager getScopeManagerOfSameClass(ViewRoot viewRoot) {
		return viewRoot.getCounterManager();
	}

	@Override
	protected CounterScope getCorrespondingOuterScope(String name) {
		InnerXHTMLReplacedElement viewRootWrapper = viewRoot
				.getViewRootWrapper();
		if (viewRootWrapper != null) {
			BlockBox box = getReferenceBoxInPage(viewRootWrapper);
			return viewRootWrapper.getViewRoot().getCounterManager()
					.getScope(box, name);
		}
		return null;
	}

	/**
	 * Returns a scope with the specified name if it can be found.<br>
	 * If there is no such scope in the current page context, a new
	 * CounterScope will be created within the range of the specified box and
	 * returned.<br>
	 *
	 * @param box
	 *            the box that claims the scope
	 * @param name
	 *            the name of the scope
	 * @return the scope with the specified name if it can be found or a new one.
	 */
	@Override
	public CounterScope getOrCreateScope(BlockBox box, String name) {
		return getOrCreateScopeInternal(box, name, false);
	}

	/**
	 * Returns a scope with the specified name if it can be found.<br>
	 * If {@link #findScope} does not return a scope, a new CounterScope will be
	 * created within the range of the specified box and returned.<br>
	 * If the box lies before the found scope's range and first user, either
	 * the values of inner scopes are adopted by the found scope or a new scope
	 * is created within the range of the box.
	 *
	 * @param box
	 *            the box that claims the scope
	 * @param name
	 *            the name of the scope
	 * @return the scope with the specified name if it can be found or a new one.
	 */
	CounterScope getOrCreateScopeInternal(BlockBox box, String name,
			boolean ignoreFilter) {
		// The "pages" scope is never searched or created by range; every box shares the single
		// scope made in initIndividualManagerData, which may still be null before that call.
		if (name.equals(PAGES_SCOPE_NAME)) {
			return pagesScope;
		}
		// Searched without the before-range filter so that a scope the box precedes is still found
		// and can be widened or split below.
		CounterScope scope = findScope(box, name, false);
		CounterValue outermostValue1 = null;
		BlockBox outerContextBox1 = null;
		BlockBox firstUserBox1 = null;
		if (scope == null) {
			scope = new CounterScope(name, getScopeRange(box));
			addScope(scope);
		} else {
			// The head value is the scope's own origin value; the outer context box is whichever
			// of it and the first user box comes first in document order, so adoption stops there.
			outermostValue1 = scope.getValueRanges().get(0);
			outerContextBox1 = (outermostValue1 == null) ? null
					: outermostValue1.getBox();
			firstUserBox1 = scope.getValueBoxAt(0);
			if ((outerContextBox1 != null) && (firstUserBox1 != null)) {
				outerContextBox1 = (outerContextBox1.compareTo(firstUserBox1) > 0) ? firstUserBox1
						: outerContextBox1;
			} else {
				outerContextBox1 = firstUserBox1;
			}
			if (ignoreFilter) {
				// The box precedes both the range and the first user: the existing scope is
				// widened by pulling in the values of same-named scopes lying between them.
				if (scope.isBeforeRange(box) && scope.isBeforeFirstUser(box)) {
					adoptInnerScopeValues(box, outerContextBox1, scope);
				} else {
					// Otherwise a separate scope is opened at the box's own range, unless the
					// found scope already sits on that exact range.
					BlockBox scopeRange = getScopeRange(box);
					if (!(SystemUtils.areEqual(scopeRange,
							scope.getRange()))) {
						scope = new CounterScope(name, scopeRange);
						addScope(scope);
					}
				}
			} else {
				if (scope.isBeforeRange(box) && scope.isBeforeFirstUser(box)) {
					BlockBox scopeRange = getScopeRange(box);
					BlockBox scopeTracker = scope.getRange();
					boolean rangeIsAncestorOfExistingScopeRange = false;
					// Only a range with children can be an ancestor; walking up from the existing
					// range decides whether the new box's range encloses it.
					if (scopeRange.hasChildren()) {
						while (scopeTracker != null) {
							if (scopeTracker == scopeRange) {
								rangeIsAncestorOfExistingScopeRange = true;
								break;
							}
							scopeTracker = scopeTracker.getParent();
						}
					}
					// A range that does not enclose the existing scope gets its own scope; an
					// enclosing range instead absorbs the inner scopes so one counter spans both.
					if (!rangeIsAncestorOfExistingScopeRange) {
						scope = new CounterScope(name, scopeRange);
						addScope(scope);
					} else {
						adoptInnerScopeValues(box, outerContextBox1, scope);
					}
				}
			}
		}
		return scope;
	}

	/**
	 * Moves the values and users of all scopes of the same name found between
	 * the box and the outer context box into the given outer scope and removes
	 * those scopes.
	 */
	private void adoptInnerScopeValues(BlockBox box, BlockBox outerContextBox,
			CounterScope outerScope) {
		// Iteration starts after the box and stops at the box itself or the outer context box, so
		// only the stretch between them is merged.
		BlockBox current = box.iterateNextBoxView();
		CounterScope innerScope;
		String name = outerScope.getName();
		ValueRangeList list = null;
		int count = 0;
		CounterValue rangeMarker = null;
		// Without an outer context the parent of the box bounds the walk.
		if (outerContextBox == null) {
			outerContextBox = box.getParent();
		}
		while ((current != null) && (!current.equals(box))
				&& (!current.equals(outerContextBox))) {
			Map registry = scopes.get(current);
			if (registry != null
					&& (innerScope = (CounterScope) registry.get(name)) != null) {
				list = innerScope.getValueRanges();
				// Values are removed from the inner list one by one and re-added as inherited
				// values, so each is linked and propagated inside the outer scope.
				while (list.size() > 0) {
					rangeMarker = (CounterValue) list.removeAt(0);
					outerScope.addValue(rangeMarker, true);
				}
				// Users are transferred from last to first.
				count = innerScope.getValueCount() - 1;
				while (count >= 0) {
					outerScope.addUser(innerScope.getValueBoxAt(count));
					count--;
				}
				// After a scope is merged its subtree is skipped, since any nested scopes of that
				// name were already reached through it.
				removeScope(current, name);
				current = current.iterateNextBoxViewSkipSubtree();
			} else {
				current = current.iterateNextBoxView();
			}
		}
	}

	/**
	 * Returns the scope of the specified name which contains box. <br>
	 * First the next scope range around the box is selected, then the scope is
	 * searched within all scopes associated with this range or one of the range
	 * boxes parents. If there is no such scope, <code>null</code> is returned.
	 * <br>
	 * If the parameter <code>filter</code> is set to <code>true</code>, a scope
	 * the box lies before is skipped and the search continues outwards.
	 *
	 * @param box
	 *            the box that claims the scope
	 * @param name
	 *            the name of the scope
	 * @param filter
	 *            whether to skip scopes the box lies before
	 * @return the scope with the specified name that contains the box or
	 *         <code>null</code> if there is no such scope.
	 */
	CounterScope findScope(BlockBox box, String name, boolean filter) {
		if (name.equals(PAGES_SCOPE_NAME)) {
			return pagesScope;
		}
		if ((scopes == null) || (scopes.isEmpty())) {
			return null;
		}
		CounterScope scope = null;
		BlockBox scopeRange = box;
		BlockBox lastScopeRange = null;
		boolean atMarginBox = false;
		boolean pageHandlingActive = false;
		// The loop also stops when getScopeRange returns its argument unchanged, which happens at
		// a box without a non-anonymous ancestor; otherwise it would spin forever.
		while ((scope == null) && (scopeRange != null)
				&& ((lastScopeRange == null) || (!lastScopeRange
						.equals(scopeRange)))) {
			// Remembered so that, on reaching the page box, lookup from a margin box continues at
			// the page content rather than the page box.
			if (scopeRange.isPageMarginBox()) {
				atMarginBox = true;
			}
			lastScopeRange = scopeRange;
			scopeRange = getScopeRange(scopeRange);
			// Only the first page box on the way up is redirected; later iterations keep normal
			// ancestor lookup.
			if (scopeRange.isPageBox()) {
				if (atMarginBox && !pageHandlingActive) {
					BlockBox header = ((PageBox) scopeRange).getLastContentChild();
					if (header != null) {
						header = scopeRange.getFirstDescendant();
					}
					if (header != null) {
						scopeRange = header;
					}
				}
				pageHandlingActive = true;
			}
			// which scope if any is associated with scopeRange?
			Map registry = scopes.get(scopeRange);
			if (registry != null) {
				scope = (CounterScope) registry.get(name);
				// With filtering, a scope whose range starts after the box does not contain it, so
				// the search continues outward.
				if ((filter) && (scope != null) && (scope.isBeforeRange(box))) {
					scope = null;
				}
			}
		}
		// null if no scope can be found for the box and the given scope name
		return scope;
	}

}
