package com.dallator.xml.core.view.css.scope.counter;

import com.dallator.util.GeneralUtils;
import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.ListStyleFormatter;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.groups.AnchorGroup;
import com.dallator.xml.core.view.css.scope.ScopeManager;
import com.dallator.xml.core.view.css.targets.TargetCounterHandler;
import com.dallator.xml.core.view.css.targets.TargetCountersFunction;
import com.dallator.xml.replacedElements.InnerXHTMLReplacedElement;

import java.util.Map;

public class CounterManager extends ScopeManager<CounterScope> {
	public static final String PAGES_NAME = "pages";
	public static final String FOOTNOTES_NAME = "footnotes";
	public static final String COUNTER_NAME = "Counter";

	private CounterScope pagesCounter = null;
	protected TargetCounterHandler counterBoxes = null;

	public CounterManager(ViewRoot viewRoot) {
		super(viewRoot);

		userToolkit = new CounterScopeListener(this);
		manipulatorToolkit = new CounterScopeInitializer(this);
		counterBoxes = new TargetCounterHandler(this);

		// Attach the listeners
		counterBoxes.attach((AnchorGroup) viewRoot.getBoxGroup(AnchorGroup.CLASS_NAME),
				(TargetCountersFunction) viewRoot.getBoxGroup(TargetCountersFunction.CLASS_NAME));
	}

	@Override
	public void initIndividualManagerData() {
		// The pages counter is created only once; releaseIndividualManagerData has to clear it
		// before a later init can build it again.
		if (pagesCounter == null) {
			pagesCounter = new CounterScope(PAGES_NAME, viewRoot);

			// Seeding the counter with the child count of the view root only works after the scope
			// has been added.
			addScope(pagesCounter);
			// setup the correct page count
			setTotalPagesCounter(viewRoot.getChildCount());
		}
	}

	@Override
	public void releaseIndividualManagerData() {

		// The scope is removed and disposed before the field is cleared, so no lookup can hand out
		// a disposed scope.
		if (pagesCounter != null) {
			removeScope(pagesCounter);
			pagesCounter.dispose();
			pagesCounter = null;
		}
	}

	@Override
	public String getNameValue() {
		return COUNTER_NAME;
	}

	/**
	 * <p>Sets the default value of a specific counter.</p>
	 *
	 * @param box  the box to work on
	 * @param name the name for the scope
	 * @param value	 the value to set
	 */
	public void setStartValue(Box box, String name, int value) {

		CounterScope scope = getScope(box, name);
		scope.applyValue(new Integer(value));
	}

	/**
	 * <p>Retrieve the associated starting value.</p>
	 *
	 * @param box  the box to work on
	 * @param name the name for the scope
	 */
	public int getStartValue(Box box, String name) {
		CounterScope scope = getScope(box, name);
		return scope.getDefaultValue().intValue();
	}

	/**
	 * <p>Retrieve the associated counter value.</p>
	 *
	 * @param box  the box to work on
	 * @param name the name for the scope
	 */
	public int getValueRaw(Box box, String name) {
		int result = 0;

		CounterScope scope = getScope(box, name);

		// Normal Counter
		if (scope != null) {
			// getValueAt is called twice; only the second result is used.
			scope.getValueAt(box);
			result = scope.getValueAt(box).intValue();
		}
		// Counter of the parent
		else {
			// With no local scope, the value comes from the enclosing view root, or 0 when there
			// is none.
			result = getOuterValue(name);
		}
		return result;
	}

	/**
	 * <p>Retrieve the associated value.</p>
	 *
	 * @param box  the box to work on
	 * @param name the name for the scope
	 */
	public String getValueStyled(Box box, String name, short listStyle) {
		
		int value = getValueRaw(box, name);		
		return styleCounter(value, listStyle);
	}

	/**
	 * <p>Retrieve the associated value.</p>
	 *
	 * @param box  the box to work on
	 * @param name the name for the scope
	 */
	public String getValuesRaw(Box box, String name, String separator) {
		// The constant 263 is passed through as the list style for unstyled output.
		return getValuesStyled(box, name, separator, (short) 263);
	}

	/**
	 * <p>Retrieve the associated values.</p>
	 *
	 * @param box  		the box to work on
	 * @param name 		the name for the scope
	 * @param separator	the separator between the scope values
	 * @param listStyle the style for the count
	 */
	public String getValuesStyled(Box box, String name, String separator, short listStyle) {
		StringBuffer sb = new StringBuffer();

		String outer = getOuterValues(name, separator, listStyle);

		// The outer values come first and are joined to the inner values by one separator.
		if (outer != null && outer.length() > 0) {
			sb.append(outer);
			sb.append(separator);
		}
		String inner = getInnerValues(box, name, separator, listStyle);

		// An empty inner chain becomes "0"; a null one is appended as the text "null".
		if (inner != null && inner.length() < 1) {
			inner = Integer.toString(0);
		}
		sb.append(inner);
		
		return sb.toString();
	}

	/**
	 * Helper method for CounterValue styling
	 */
	public String styleCounter(int value, short listStyle) {
		return ListStyleFormatter.format(value, listStyle);
	}

	/**
	 * <p>Retrieve the value of the "pages" counter.</p>
	 *
	 * @return the value
	 */
	public int getTotalPagesCounter() {
		InnerXHTMLReplacedElement wrapper = viewRoot.getViewRootWrapper();

		// if we are embedded, dispatch the request to the outer view root...
		if (wrapper != null) {
			// Embedded roots always report the outermost root's page total, not their own.
			return wrapper.getViewRoot().getCounterManager().getTotalPagesCounter();
		}

		// but if we are the root ourselves, we have nobody to delegate it to...
		return pagesCounter == null ? 1 : pagesCounter.getValue().intValue();
	}

	/**
	 * <p>Sets the value of the "pages" counter.</p>
	 *
	 * @param value the value
	 */
	public void setTotalPagesCounter(int value) {
		if (pagesCounter != null) {
			pagesCounter.applyValue(new Integer(value));
		}
	}

	@Override
	public CounterScope getScope(Box child, String name) {
		return findScope(child, name, true);
	}

	@Override
	public Box getScopeRange(Box box) {
		// Anonymous ancestors are skipped, so the scope range is the nearest ancestor that is not
		// anonymous, taken at its first twin.
		Box parent = box.getParent();
		
		if (parent != null) {
			while (parent != null && parent.isAnonymous()) {
				parent = parent.getParent();
			}
		}
		
		if (parent == null) {
			// A box with no usable parent is its own range.
			return box;
		}
		
		return parent.getFirstTwin();
	}

	/**
	 * Returns the counter value of a certain element located in a view root.
	 *
	 * @param box  to start at
	 * @param name Name of the counter
	 * @return Associated value
	 */
	public int getInnerValue(Box box, String name) {
		CounterScope scope = getScope(box, name);

		if (scope != null) {
			// getValueAt returns an Integer, which is unboxed here.
			return scope.getValueAt(box);
		}
		return 0;
	}

	/**
	 * <p>Returns the counter values of a certain element located in a view root.</p>
	 *
	 * @param box       to start at
	 * @param name      Name of the counter
	 * @param separator the separator between the values
	 * @param listStyle the counter style
	 * @return Labels and values
	 */
	public String getInnerValues(Box box, String name, String separator, short listStyle) {
		Box original = box;
		StringBuffer result = new StringBuffer();
		CounterScope scope = null;
		int value = 0;

		while (box != null) {
			CounterScope _scope = getScope(box, name);

			// Each distinct scope up the ancestor chain adds one value, outermost first;
			// compareToBox decides whether that scope covers the box.
			if (_scope != null && !_scope.equals(scope)
					&& _scope.compareToBox(box) > -1) {
				scope = _scope;
				value = scope.getValueAt(original).intValue();
				result.insert(0, styleCounter(value, listStyle));
				result.insert(0, separator);
			}
			box = box.getParent();
		}

		// Delete the first separator if present
		if ((result.toString()).startsWith(separator)) {
			// Every value is inserted with a leading separator, so only the first one is stripped.
			result.delete(0, separator.length());
		}
		return (result.toString());
	}

	/**
	 * <p>Retrieve the counter value from the outer view root, if there is one.</p>
	 *
	 * @param name  the name of the counter
	 */
	public int getOuterValue(String name) {
		InnerXHTMLReplacedElement wrapper = viewRoot.getViewRootWrapper();

		if (wrapper != null) {
			// Values in the outer root are read at the reference box of the wrapper in the page.
			Box wrapperChild = getReferenceBoxInPage(wrapper);
			CounterManager sm = wrapper.getViewRoot().getCounterManager();
			return sm.getValueRaw(wrapperChild, name);
		}
		return 0;
	}	
		
	public String getOuterValues(String name, String separator, short listStyle) {
		String result = null;

		InnerXHTMLReplacedElement wrapper = viewRoot.getViewRootWrapper();

		if (wrapper != null) {
			Box wrapperChild = getReferenceBoxInPage(wrapper);
			CounterManager sm = wrapper.getViewRoot().getCounterManager();
			result = sm.getInnerValues(wrapperChild, name, separator, listStyle);
		}
		return result;
	}

	/**
	 * <p>Retrieves the counter manager of the given view root.</p>
	 *
	 * @param root the view root to retrieve the manager for
	 */
	@Override
	protected CounterManager getScopeManagerOfSameClass(ViewRoot root) {
		return root.getCounterManager();
	}

	/**
	 * <p>Returns the scope of the outer view root that is the current selected one's
	 * counterpart.</p>
	 *
	 * <p>This is supposed to select the outer scope that stands in as the scope with
	 * the same value range in the immediate outer view root.</p>
	 *
	 * @param name the name of the scope to retrieve from the outer view root
	 */
	@Override
	protected CounterScope getCorrespondingOuterScope(String name) {
		// retrieve the outside view root, if present...
		InnerXHTMLReplacedElement wrapper = viewRoot.getViewRootWrapper();

		if (wrapper != null) {
			// get the reference box...
			Box wrapperChild = getReferenceBoxInPage(wrapper);
			// get the other manager...
			CounterManager sm = wrapper.getViewRoot().getCounterManager();

			return sm.getScope(wrapperChild, name);
		}

		return null;
	}

	@Override
	public CounterScope getOrCreateScope(Box child, String name) {
		return findOrCreateScope(child, name, false);
	}

	/**
	 * <p>Retrieves a scope associated with the box on which it is invoked, or
	 * creates one in the correct range.</p>
	 *
	 * <p>The <code>strict</code> flag selects between the two rules that decide
	 * whether a found scope is replaced by a new one in the box's range.</p>
	 */
	CounterScope findOrCreateScope(Box child, String name, boolean strict) {
		// the page counter is held by the manager itself
		if (name.equals(PAGES_NAME)) {
			// The pages counter is never created here; before init this returns null.
			return pagesCounter;
		}

		// get this very scope
		CounterScope scope = findScope(child, name, false);

		// no scope found, so create one in the box's range
		if (scope == null) {
			scope = new CounterScope(name, getScopeRange(child));
			addScope(scope);
		}
		else {
			if (strict) {
				// we are only fine if the content of this box is NOT
				// already in use at some user of the scope (e.g. a
				// target-counter function)...
				if (!scope.isBefore(child) || !scope.isBeforeAnyUser(child)) {
					Box range = getScopeRange(child);
	
					if (!GeneralUtils.isEqual(range, scope.getRange())) {
						scope = new CounterScope(name, range);
						addScope(scope);
					}
				}
			}
			else {
				// In non-strict mode replacement is considered only when the found scope lies
				// before the box and before every user.
				if (scope.isBefore(child) && scope.isBeforeAnyUser(child)) {
					Box range = getScopeRange(child);
					Box target = scope.getRange();
	
					boolean total = false;
	
					// the found scope is only kept if its range lies within the box's range
					if (range.hasChildren()) {
						while (target != null) {
							// For example, if the found range sits two levels under the new range,
							// walking up two parents reaches it and the scope is kept.
							if (target == range) {
								total = true;
								break;
							}
							target = target.getParent();
						}
					}
	
					if (!total) {
						scope = new CounterScope(name, range);
						addScope(scope);
					}
				}
			}
		}
		return scope;
	}

	/**
	 * Retrieves the scope instance hierarchically "upwards" from <code>originalChild</code>. The returned
	 * scope is bound to the first scope range in the hierarchy (starting with <code>originalChild</code>) that
	 * contains a mapping for the given name.
	 *
	 * @param originalChild the child at which to start look upstairs
	 * @param name          the artificial name of the scope to look for
	 * @param strictCheck   whether scopes lying before <code>originalChild</code> are skipped
	 */
	CounterScope findScope(Box originalChild, String name, boolean strictCheck) {
		if (name.equals(PAGES_NAME)) {
			return pagesCounter;
		}
		
		CounterScope scope = null;
		Box child = originalChild;
		if (scopesByNode != null && !scopesByNode.isEmpty()) {
			Map<String,CounterScope> scopesBySymbol = null;
	
			Box previous = null;
			
			boolean marginBox = false;
			boolean pageBox = false;
			
			// The previous check stops the loop once getScopeRange returns the same box, which
			// happens at a box with no usable parent.
			while (scope == null && child != null
					&& (previous == null || !(previous.equals(child)))) {
				
				// Check if hierarchy is in a margin box even children
				// contained in a page within that margin box
				if (child.isPageMarginBox()) {
					marginBox = true;
				}
	
				previous = child;
				child = getScopeRange(child);
				
				// Special case that context of pages in margin boxes has to have context starting with margin box
				if (child.isPageBox()) {
					
					// Only the first page box met above a margin box redirects the lookup into the
					// page's content.
					if (marginBox && !pageBox) {
						// Switch to child context in margin box
						// Get the child context of last content-child
						Box childContext = ((PageBox)child).getLastContentChild();
						
						// The lookup moves to the page's first descendant only when the page
						// has no last content child.
						if (childContext == null) {
							childContext = child.getFirstDescendant();
						}
						if (childContext != null) { 
							child = childContext;	
						}
					}
					
					pageBox = true;
				}
				
				scopesBySymbol = scopesByNode.get(child);
				if (scopesBySymbol != null) {
					scope = scopesBySymbol.get(name);
					if (strictCheck && scope != null) {
						// Strict lookups drop a scope lying before the start box, but the search
						// still stops here because the loop only continues while scope is null.
						if (scope.isBefore(originalChild)) {
							scope = null;
						}
					}
				}
			}
		}

		return scope;
	}

}
