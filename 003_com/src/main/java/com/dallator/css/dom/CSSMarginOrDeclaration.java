/*
 * Lets callers iterate, count, look up by margin name and add margin rules held with declarations.
 */
package com.dallator.css.dom;

import java.util.Iterator;

public interface CSSMarginOrDeclaration {

	public Iterator<CSSMarginRuleImpl> getMarginIterator();

	public CSSMarginRuleImpl getMarginRule(String marginName);

	public int getLength();

	void addMarginRule(CSSMarginRuleImpl rule);

}
