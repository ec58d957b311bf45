package com.dallator.xml.core.view.css.scope.counter;

import com.dallator.util.SystemToolkit;
import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.ListStyleTypes;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.crossreferences.CounterReferencesMatcher;
import com.dallator.xml.core.view.css.crossreferences.TargetCounterBoxGroup;
import com.dallator.xml.core.view.css.lists.AnchorBoxGroup;
import com.dallator.xml.core.view.css.scope.Scope;
import com.dallator.xml.core.view.css.scope.ScopeManager;
import com.dallator.xml.replacedElements.InnerXHTMLReplacedElement;

import java.util.HashMap;

/**
 * Scope manager for CSS counters. Each counter name is resolved per node by walking up scope
 * ranges; the 'pages' counter always maps to one view-root scope, and values not found here are
 * looked up in the wrapping view root of an embedded document, if there is one.
 */
public class CounterManager extends ScopeManager {

	public static final String TOTAL_PAGES_COUNTER_NAME = "pages";
	
	public static final String FOOTNOTE_COUNTER_NAME = "footnotes";
	/**
	 * Marker for ScopeContainers containing CounterScopes.
	 */
	public static final String					NAME_VALUE						= "Counter";

	/**
	 * View-root on-demand generated scope storing scope of 'pages' counter.
	 */
	private CounterScope						totalPagesScope					= null;
	/**
	 * Match object for counter references.
	 */
	protected CounterReferencesMatcher			matcher							= null;

	public CounterManager(ViewRoot viewRoot) {
		super(viewRoot);
		userToolkit = new UserToolkit(this);
		manipulatorToolkit = new ManipulatorToolkit(this);
		matcher = new CounterReferencesMatcher(this);
		matcher.init((AnchorBoxGroup) viewRoot.getBoxGroup(AnchorBoxGroup.ANCHOR_BOXGROUP_IDENTIFIER),
			(TargetCounterBoxGroup) viewRoot.getBoxGroup(TargetCounterBoxGroup.TARGET_COUNTER_BOXGROUP_IDENTIFIER));
	}

	@Override
	public void initIndividualManagerData() {
		// Guarded so repeated init calls never register a second 'pages' scope.
		if (totalPagesScope == null) {
			totalPagesScope = new CounterScope(TOTAL_PAGES_COUNTER_NAME, viewRoot);
			addScope(totalPagesScope);
			// The 'pages' counter starts at the number of children of the view root.
			setTotalPagesCounter(viewRoot.getChildCount());
		}
	}

	@Override
	public void releaseIndividualManagerData() {
		// Guarded so release can be called twice; the field is nulled so a later init builds a
		// fresh scope.
		if (totalPagesScope != null) {
			removeScope(totalPagesScope);
			totalPagesScope.release();
			totalPagesScope = null;
		}
	}

	public void setStartValue(BoxViewNode reqNode, String name, int value) {
		// Throws a NullPointerException if no scope is found for the name at this node, since
		// getScope may return null.
		CounterScope scope = (CounterScope) getScope(reqNode, name);
		scope.setIntStartValue(value);
	}

	public int getStartValue(BoxViewNode reqNode, String name) {
		CounterScope scope = (CounterScope) getScope(reqNode, name);
		return scope.getIntStartValue();
	}

	/**
	 * Returns the value of the counter with the given name in the context of
	 * the given node.
	 * 
	 * @param reqNode
	 *            The ViewNode in which context the value is required.
	 * @param name
	 *            The name of the required counter.
	 * @return The value of the counter.
	 */
	public int getValueRaw(BoxViewNode reqNode, String name) {
		Scope scope = getScope(reqNode, name);
		int value = 0;
		// With no scope in this document, the value comes from the wrapping document, or is 0 if
		// there is none.
		if (scope != null) {
			value = ((CounterScope) scope).getIntValue(reqNode);
		} else {
			value = getOuterValue(name);
		}
		return value;
	}

	/**
	 * Returns the (styled) value of the counter with the given name in the
	 * context of the given node.
	 * 
	 * @param reqNode
	 *            The ViewNode in which context the value is required.
	 * @param name
	 *            The name of the required counter.
	 * @param listStyleType
	 *            The ListStyle in which the value should be styled.
	 * @return The value of the counter.
	 */
	public String getValueStyled(BoxViewNode reqNode, String name, short listStyleType) {
		int value = getValueRaw(reqNode, name);
		return styleCounter(value, listStyleType);
	}

	/**
	 * Returns the values of the counters with the given name in the context
	 * of the given node, assuming directly nested scopes starting on an
	 * ancestor of this context node.
	 * 
	 * @param reqNode
	 *            The ViewNode in which context the value is required.
	 * @param name
	 *            The name of the required counter.
	 * @param separator
	 *            The separator string between the values of nested scopes.
	 * @return The value of the counters.
	 */
	public String getValuesRaw(BoxViewNode reqNode, String name, String separator) {
		// Delegates with style type 257; the shown code does not state what that type stands for.
		return getValuesStyled(reqNode, name, separator, (short) 257);
	}

	/**
	 * Returns the (styled) value of the counter with the given name in the
	 * context of the given node.
	 * 
	 * @param reqNode
	 *            The ViewNode in which context the value is required.
	 * @param name
	 *            The name of the required counter.
	 * @param separator
	 *            The separator string between the current innermost scopes and
	 *            the scopes of the already ended outer scopes.
	 * @param listStyleType
	 *            The ListStyle in which the value should be styled.
	 * @return The value of the counter.
	 */
	public String getValuesStyled(BoxViewNode reqNode, String name, String separator, short listStyleType) {
		StringBuffer valueBuffer = new StringBuffer();
		String value = getOuterValues(name, separator, listStyleType);
		// Outer values come first, so the result reads outermost to innermost, with the separator
		// only between non-empty parts.
		if (value != null && value.length() > 0) {
			valueBuffer.append(value);
			valueBuffer.append(separator);
		}
		value = getInnerValues(reqNode, name, separator, listStyleType);
		// An empty inner result becomes "0" so some value always follows the outer part. A null
		// result is appended as the text "null".
		if (value != null && value.length() < 1) {
			value = Integer.toString(0);
		}
		valueBuffer.append(value);
		return valueBuffer.toString();
	}

	/**
	 * Returns the given counter value styled with the given list style type.
	 * 
	 * @param value
	 *            the value to style.
	 * @param listStyleType
	 *            the list style type to be applied.
	 */
	public String styleCounter(int value, short listStyleType) {
		return ListStyleTypes.getListStyleStringForNumber(value, listStyleType);
	}

	public int getTotalPagesCounter() {
		InnerXHTMLReplacedElement ire = viewRoot.getViewRootWrapper();
		// An embedded document reports the page total of its wrapper, recursively up to the
		// outermost view root.
		if (ire != null) {
			return ire.getViewRoot().getCounterManager().getTotalPagesCounter();
		}
		// Falls back to 1 before initIndividualManagerData has run.
		return totalPagesScope == null ? 1 : totalPagesScope.getLastIntValue();
	}

	public void setTotalPagesCounter(int val) {
		if (totalPagesScope != null) {
			totalPagesScope.setIntStartValue(val);
		}
	}

	public CounterScope getTotalPagesScope() {
		return totalPagesScope;
	}

	@Override
	public Scope getScope(BoxViewNode originNode, String scopeName) {
		// Passes true, so a scope whose first manipulator lies after reqNode is ignored. Reads
		// therefore never see a reset that comes later in the tree.
		return findScopeInTree(originNode, scopeName, true);
	}

	@Override
	public BoxViewNode getScopeRange(BoxViewNode originNode) {
		return CounterTools.getScopeRange(originNode);
	}

	public int getInnerValue(BoxViewNode reqNode, String name) {
		int res = 0;
		CounterScope scope = (CounterScope) getScope(reqNode, name);
		if (scope != null) {
			res = scope.getIntValue(reqNode);
		}
		return res;
	}

	public String getInnerValues(BoxViewNode reqNode, String name, String separator, short listStyleType) {
		BoxViewNode originNode = reqNode;
		StringBuffer valueBuffer = new StringBuffer();
		Scope prevScopeFound = null;
		Scope currScope = null;
		int currValue = 0;
		BoxViewNode currNode = reqNode;
		while (currNode != null) {
			currScope = getScope(currNode, name);
			// Nested scopes of the same name are collected from inner to outer. Each one found is
			// prepended, so the outermost ends up first. prevScopeFound skips repeats when several
			// ancestors resolve to the same scope.
			if (currScope != null && !currScope.equals(prevScopeFound) && currScope.relationToScopeStart(currNode) > -1) {
				// Every level is read at the original node, not at the ancestor, so each level
				// gives its value at reqNode.
				currValue = ((CounterScope) currScope).getIntValue(originNode);
				valueBuffer.insert(0, styleCounter(currValue, listStyleType));
				valueBuffer.insert(0, separator);
				prevScopeFound = currScope;
			}
			currNode = currNode.getParent();
		}
		// Each value was added with a leading separator; this drops the extra one before the
		// outermost value.
		if (valueBuffer.toString().startsWith(separator))
			valueBuffer.delete(0, separator.length());
		return valueBuffer.toString();
	}

	/**
	 * Method returning an integer-value for a counter called name, which
	 * cannot be resolved in the current document for the given originNode.
	 * These values result from the content currently seen in viewRoot's
	 * viewRoot-wrapper.
	 */
	public int getOuterValue(String name) {
		InnerXHTMLReplacedElement ire = viewRoot.getViewRootWrapper();
		if (ire != null) {
			// The wrapper's own position in its page is used as the reference node in the outer
			// document.
			BoxViewNode outerRef = getReferenceBoxInPage(ire);			
			return ire.getViewRoot().getCounterManager().getValueRaw(outerRef, name);
		}
		return 0;
	}

	/**
	 * Method returning a String-representation of all integer-values for a
	 * counter called name, which cannot be resolved in the current document
	 * for the given originNode. These values result from the content
	 * currently seen in viewRoot's viewRoot-wrapper.
	 */
	public String getOuterValues(String name, String separator, short listStyleType) {
		InnerXHTMLReplacedElement ire = viewRoot.getViewRootWrapper();
		if (ire != null) {
			BoxViewNode outerRef = getReferenceBoxInPage(ire);			
			return ire.getViewRoot().getCounterManager().getInnerValues(outerRef, name, separator, listStyleType);
		}
		return null;
	}

	@Override
	protected ScopeManager getScopeManagerOfSameClass(ViewRoot vr) {
		ScopeManager sm = vr.getCounterManager();
		return sm;
	}

	@Override
	protected Scope getCorrespondingOuterScope(String name) {
		InnerXHTMLReplacedElement ire = viewRoot.getViewRootWrapper();
		if (ire != null) {
			BoxViewNode outerRef = getReferenceBoxInPage(ire);			
			CounterManager cm = ire.getViewRoot().getCounterManager();
			Scope outerScope = cm.getScope(outerRef, name);
			return outerScope;
		}
		return null;
	}

	/**
	 * Finds the scope for the given node, or creates and adds a new one if no
	 * fitting scope exists.
	 */
	@Override
	protected Scope getOrCreateScope(BoxViewNode reqNode, String scopeName) {
		// Passes false, so creation follows the rules for users, not manipulators.
		Scope scope = resolveScope(reqNode, scopeName, false);
		return scope;
	}

	CounterScope resolveScope(BoxViewNode reqNode, String scopeName, boolean useForManips) {
		if (scopeName.equals(TOTAL_PAGES_COUNTER_NAME)) {
			// Returns null if initIndividualManagerData has not run yet.
			return totalPagesScope; // No new scope possible for 'pages'!
		}
		CounterScope foundScope = (CounterScope) findScopeInTree(reqNode, scopeName, false);
		if (foundScope == null) {
			BoxViewNode scopeRange = getScopeRange(reqNode);
			foundScope = new CounterScope(scopeName, scopeRange);
			addScope(foundScope);
		} else {
			if (!useForManips) {
				// A user that comes before any existing manipulator or user may need its own
				// scope. None is made if the new range node is an ancestor of the found scope's
				// range, because then the found scope already lies inside it.
				if (foundScope.isBeforeFirstManipulator(reqNode) && foundScope.isBeforeFirstUser(reqNode)) {
					BoxViewNode nodeForScope = getScopeRange(reqNode);
					BoxViewNode scopeRange = foundScope.getScopeRange();
					boolean ancestorFound = false;
					// A node without children cannot be an ancestor, so the search is skipped and
					// a new scope is always made.
					if (nodeForScope.hasChildren()) {
						BoxViewNode currAnc = scopeRange;
						while (currAnc != null) {
							if (currAnc == nodeForScope) {
								ancestorFound = true;
								break;
							}
							currAnc = currAnc.getParent();
						}
					}
					if (!ancestorFound) {
						foundScope = new CounterScope(scopeName, nodeForScope);
						addScope(foundScope);
					}
				}
			} else {
				// A manipulator found after the scope already has content starts a sibling scope,
				// unless it has the same range node; then the existing scope is reused.
				if (!foundScope.isBeforeFirstManipulator(reqNode) || !foundScope.isBeforeFirstUser(reqNode)) {
					BoxViewNode scopeRange = getScopeRange(reqNode);
					if (!SystemToolkit.objectEquals(scopeRange, foundScope.getScopeRange())) {
						foundScope = new CounterScope(scopeName, scopeRange);
						addScope(foundScope);
					}
				}
			}
		}
		return foundScope;
	}

	/**
	 * Traverses all Nodes upwards to identify the fitting scope for the given
	 * <code>name</code> and the given <code>scopeRequestNode</code>.
	 * 
	 * @param scopeRequestNode
	 *            the origin node where this call is issued.
	 * @param scopeName
	 *            the name of the scope to search for.
	 * @param requiresScopeedNodeAffectedByScope
	 *            whether a scope is ignored if the origin node lies before its
	 *            first manipulator.
	 * @return The scope found or null.
	 */
	Scope findScopeInTree(BoxViewNode scopeRequestNode, String scopeName, boolean requiresScopeedNodeAffectedByScope) {
		if (scopeName.equals(CounterManager.TOTAL_PAGES_COUNTER_NAME)) {
			return totalPagesScope;
		} else if (boxToScopesMap == null || boxToScopesMap.isEmpty()) {
			return null;
		}
		HashMap scopesMap = null;
		Scope scope = null;
		BoxViewNode currNode = scopeRequestNode;
		BoxViewNode temp = null;
		BoxViewNode last = null;
		boolean isPBMarginBox = false;
		boolean isPageBox = false;
		// The walk stops when getScopeRange no longer moves up, that is at the root where the
		// range of a node is the node itself.
		while (scope == null && currNode != null && (last == null || !last.equals(currNode))) {
			if (currNode.isPageMarginBox()) {
				isPBMarginBox = true;
			}
			last = currNode;
			currNode = getScopeRange(currNode);
			if (currNode.isPageBox()) {
				// Lookups from page margin boxes are sent into the page content, so counters in
				// margins see the document's scopes. This happens only on the first page box
				// reached.
				if (isPBMarginBox && !isPageBox) {
					temp = ((PageBox) currNode).getPageContentChild();
					// The first descendant of the page box is used, not the content child; that
					// child is only checked for null.
					if (temp != null) {
						temp = currNode.getFirstDescendant();
					}
					if (temp != null) {
						currNode = temp;
					}
				}
				isPageBox = true;
			}
			scopesMap = (HashMap) boxToScopesMap.get(currNode);
			if (scopesMap != null) {
				scope = (Scope) scopesMap.get(scopeName);
				if (requiresScopeedNodeAffectedByScope && scope != null) {
					// The test uses the original request node, not the current ancestor.
					if (scope.isBeforeFirstManipulator(scopeRequestNode)) scope = null;
				}
			}
		}
		return scope;
	}

}
