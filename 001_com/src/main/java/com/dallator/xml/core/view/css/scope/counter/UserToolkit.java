/*
 * Finds the counters a box view uses, through counter values in its content property and in list
 * values of string-set, and registers or unregisters the node as a user of the matching counter
 * scopes. Scope names come from each counter's identifier, resolved through
 * ScopeToolkit.resolveAttrParameter against the node. On unregistering, a scope that is then both
 * unchanging and unobserved is removed from the manager. Counters with a non-empty separator are
 * also (un)registered on ancestor scopes of the same name. addUser and removeUser share one
 * routine that differs only by a flag.
 */
package com.dallator.xml.core.view.css.scope.counter;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.CounterImpl;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.scope.AbstractUserToolkit;
import com.dallator.xml.core.view.css.scope.Scope;
import com.dallator.xml.core.view.css.scope.ScopeManager;
import com.dallator.xml.core.view.css.scope.ScopeToolkit;

import org.w3c.dom.css.CSSPrimitiveValue;
import org.w3c.dom.css.CSSValue;

class UserToolkit extends AbstractUserToolkit {

	public UserToolkit(ScopeManager scopeManager) {
		super(scopeManager);
	}

	/**
	 * Nodes that are not BoxView are never users. A content value that is a primitive or a list
	 * settles the result by itself: true if it, or any item, is a counter. string-set is therefore
	 * consulted only when content is null or of another value type, and a primitive string-set
	 * never counts.
	 */
	public boolean isUser(BoxViewNode node) {
		if (node instanceof BoxView) {

			// counters in the content property are users
			final CSSValueImpl value = ScopeToolkit.determineContentValue(node);
			if (value != null) {
				if (value.getCssValueType() == CSSValue.CSS_PRIMITIVE_VALUE) {
					return isUser(value);
				} else if (value.getCssValueType() == CSSValue.CSS_VALUE_LIST) {
					final int length = value.getLength();
					boolean isUser = false;
					// The loop stops at the first counter item found.
					for (int i = 0; i < length && !isUser; i++) {
						final CSSValueImpl current = (CSSValueImpl) value.item(i);
						isUser = isUser(current);
					}
					return isUser;
				}
			}

			// counters in the string-set property are users as well
			final CSSValueImpl stringSet = CounterTools.determineValueForProperty(node, "string-set");
			if (stringSet != null) {
				if (stringSet.getCssValueType() == CSSValue.CSS_PRIMITIVE_VALUE) {
					return false;
				} else if (stringSet.getCssValueType() == CSSValue.CSS_VALUE_LIST) {
					final int length = stringSet.getLength();
					boolean isUser = false;
					for (int i = 0; i < length && !isUser; i++) {
						final CSSValueImpl current = (CSSValueImpl) stringSet.item(i);
						isUser = isUser(current);
					}
					return isUser;
				}
			}

		}
		return false;
	}

	/**
	 * True only for values whose primitive type is CSS_COUNTER; callers pass both single values
	 * and list items here.
	 */
	protected boolean isUser(CSSValueImpl value) {
		if (value.getPrimitiveType() == CSSPrimitiveValue.CSS_COUNTER) {
			return true;
		} else {
			return false;
		}
	}

	public void addUser(BoxViewNode node) {
		setUserRegistration(node, true);
	}

	public void removeUser(BoxViewNode node) {
		setUserRegistration(node, false);
	}

	/**
	 * Unlike isUser(BoxViewNode), both content and string-set are walked, so a node can be
	 * (un)registered through both properties. Only string-set lists are handled; a primitive
	 * string-set ends the call.
	 */
	private void setUserRegistration(final BoxViewNode node, final boolean flag) {
		// counters in the content property are users
		final CSSValueImpl value = ScopeToolkit.determineContentValue(node);
		if (value != null) {
			if (value.getCssValueType() == CSSValue.CSS_PRIMITIVE_VALUE) {
				registerUserForValue(value, node, flag);
			}
			if (value.getCssValueType() == CSSValue.CSS_VALUE_LIST) {
				final int length = value.getLength();
				for (int i = 0; i < length; i++) {
					final CSSValueImpl current = (CSSValueImpl) value.item(i);
					registerUserForValue(current, node, flag);
				}
			}
		}

		// counters in the string-set property are users as well
		final CSSValueImpl stringSet = CounterTools.determineValueForProperty(node, "string-set");
		if (stringSet != null) {
			if (stringSet.getCssValueType() == CSSValue.CSS_PRIMITIVE_VALUE) {
				return;
			} else if (stringSet.getCssValueType() == CSSValue.CSS_VALUE_LIST) {
				final int length = stringSet.getLength();
				for (int i = 0; i < length; i++) {
					final CSSValueImpl current = (CSSValueImpl) stringSet.item(i);
					registerUserForValue(current, node, flag);
				}
			}
		}
	}

	/**
	 * Non-counter values are skipped, so getCounterImpls only receives counter values from here.
	 */
	private void registerUserForValue(final CSSValueImpl value, final BoxViewNode node, final boolean flag) {
		if (value.getPrimitiveType() == CSSPrimitiveValue.CSS_COUNTER) {
			registerUserForCounter(node, value, flag);
		}
	}

	private void registerUserForCounter(BoxViewNode node, final CSSValueImpl value, final boolean flag) {
		final CounterImpl[] counters = getCounterImpls(value);
		if (counters != null) {
			for (int i = 0; i < counters.length; i++) {
				final CounterImpl counter = counters[i];
				// Null array slots are skipped, as are nodes that are not BoxView, because name
				// resolution needs a BoxView.
				if (counter != null && node instanceof BoxView) {
					final String scopeName = ScopeToolkit.resolveAttrParameter(counter.getIdentifier(), counter, (BoxView) node);
					if (flag) {
						// Registering may create the scope, while unregistering only looks one up
						// with findScopeInTree and does nothing if none exists.
						final Scope scope = getOrCreateScope(node, scopeName);
						if (scope != null) {
							scope.registerUser(node);
						}
					} else {
						final Scope scope = ((CounterManager) scopeManager).findScopeInTree(node, scopeName, false);
						if (scope != null) {
							scope.unregisterUser(node);
							// A scope that reports both isUnchanging and isUnObserved after this
							// user leaves is removed from the scope manager.
							if (scope.isUnchanging() && scope.isUnObserved()) {
								scopeManager.removeScope(scope);
							}
						}
					}
					// custom separator attached, (un)register all ancestor
					// scopes with the same scope name
					final String separator = counter.getSeparator(); 
					if (separator != null && separator.length() > 0) {
						// previous holds the scope last (un)registered, so that consecutive
						// ancestors sharing one scope handle it once. Scopes for which
						// isBeforeFirstManipulator holds at that ancestor are passed over.
						Scope previous = null;
						for (BoxViewNode blockAncestor = node.getParent(); blockAncestor != null; blockAncestor = blockAncestor.getParent()) {
							final Scope scope = scopeManager.getScope(blockAncestor, scopeName);
							if (scope != null && !scope.equals(previous) && !scope.isBeforeFirstManipulator(blockAncestor)) {
								if (flag) {
									scope.registerUser(node);
								} else {
									scope.unregisterUser(node);
								}
								previous = scope;
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Reads only the content property, not string-set. Returns null when there is no content value
	 * or when it is neither a primitive nor a list. A primitive is cast straight to a counter, and
	 * the node must be a BoxView for the cast. A list gives one slot per item, left null for
	 * non-counter items, so content "x" counter(a) gives [null, "a"].
	 */
	public String[] getUserScopeNames(final BoxViewNode node) {
		final CSSValueImpl value = ScopeToolkit.determineContentValue(node);
		if (value != null) {
			String[] ret = null;
			if (value.getCssValueType() == CSSValue.CSS_PRIMITIVE_VALUE) {
				final CounterImpl counter = (CounterImpl) value.getCounterValue();
				ret = new String[1];
				ret[0] = ScopeToolkit.resolveAttrParameter(counter.getIdentifier(), counter, (BoxView) node);
			} else if (value.getCssValueType() == CSSValue.CSS_VALUE_LIST) {
				final int length = value.getLength();
				ret = new String[length];
				for (int i = 0; i < length; i++) {
					final CSSValueImpl current = (CSSValueImpl) value.item(i);
					if (isUser(current)) {
						final CounterImpl counter = (CounterImpl) current.getCounterValue();
						ret[i] = ScopeToolkit.resolveAttrParameter(counter.getIdentifier(), counter, (BoxView) node);
					}
				}
			}
			return ret;
		} else {
			return null;
		}
	}

	/**
	 * A primitive yields a one-element array unless its primitive type is 32767. A list yields one
	 * slot per item, filled for counter items, and any other value type yields null. Callers skip
	 * null entries.
	 */
	private CounterImpl[] getCounterImpls(final CSSValueImpl value) {
		CounterImpl[] ret = null;
		if (value.getCssValueType() == CSSValue.CSS_PRIMITIVE_VALUE) {
			if (value.getPrimitiveType() != 32767) {
				final CounterImpl counter = (CounterImpl) value.getCounterValue();
				ret = new CounterImpl[1];
				ret[0] = counter;
			}
		} else if (value.getCssValueType() == CSSValue.CSS_VALUE_LIST) {
			final int length = value.getLength();
			ret = new CounterImpl[length];
			for (int i = 0; i < length; i++) {
				final CSSValueImpl current = (CSSValueImpl) value.item(i);
				if (isUser(current) && value.getPrimitiveType() != 32767) {
					final CounterImpl counter = (CounterImpl) current.getCounterValue();
					ret[i] = counter;
				}
			}
		}
		return ret;
	}


}
