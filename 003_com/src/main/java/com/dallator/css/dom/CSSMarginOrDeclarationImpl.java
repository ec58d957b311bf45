/*
 * Extends a style declaration with a map of page-margin rules, so that one block holds both
 * properties and nested margin rules. The node view offered by getChild, indexOf, item and
 * getLength numbers the properties first and the margin rules after them, in the map's iteration
 * order. Adding or removing a margin rule does nothing when the declaration is read-only and fires
 * StyleChangeEvents when permitEvents is set. It also sets or clears the rule's back link to this
 * declaration, which CSSMarginRuleImpl returns as its parent.
 */
package com.dallator.css.dom;

import com.dallator.css.dom.event.StyleChangeEvent;
import com.dallator.css.parser.selectors.SpecificityImpl;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;

import java.util.Iterator;
import java.util.Map;

public class CSSMarginOrDeclarationImpl extends CSSStyleDeclarationImpl implements CSSMarginOrDeclaration {

	private static final long					serialVersionUID	= 4376325556435076759L;

	private Map<String, CSSMarginRuleImpl>	marginRules;

	public CSSMarginOrDeclarationImpl() {
		this.marginRules = createMarginMap();
	}

	public CSSMarginOrDeclarationImpl(AbstractCSSRule parent) {
		super(parent);
		marginRules = createMarginMap();
	}

	/**
	 * Creates a new instance as a simple copy of a supplied instance
	 * 
	 * @param original
	 */
	public CSSMarginOrDeclarationImpl(CSSMarginOrDeclarationImpl original) {
		super(original);
		this.marginRules = createMarginMap();
		if (original != null) {
			// The rule objects are shared, not copied; addMarginRule makes each one report this
			// copy as its parent declaration.
			Iterator<CSSMarginRuleImpl> marginIter = original.getMarginIterator();
			while (marginIter.hasNext()) {
				CSSMarginRuleImpl rule = marginIter.next();
				addMarginRule(rule);
			}
		}
	}

	/**
	 * The selector specificity of the page rule holding these declarations.
	 */
	public SpecificityImpl getSpecificity() {
		return getParentRule() instanceof CSSPageRuleImpl ? ((CSSPageRuleImpl) getParentRule()).getSelectorSpecificity() : SpecificityImpl.SPECIFICITY_NULL;
	}

	@Override
	public Object clone() {
		return new CSSMarginOrDeclarationImpl(this);
	}

	@Override
	protected void appendCssText(StringBuilder sb) {

		super.appendCssText(sb);

		Iterator<CSSMarginRuleImpl> mi = getMarginIterator();
		if (mi.hasNext()) {
			// A space separates the properties from the first margin rule only when there are
			// properties.
			if(getPropertyCount() > 0) {
				sb.append(" "); 
			}

			while (mi.hasNext()) {
				CSSMarginRuleImpl marginRule = mi.next();
				marginRule.appendCssText(sb);
				sb.append(" ");
			}
			// delete last blank
			sb.setLength(sb.length() - 1);
		}
	}

	private Map<String, CSSMarginRuleImpl> createMarginMap() {
		return new ComputedCSSStyleDeclaration.ReorderOnReinsertLinkedHashMap<String, CSSMarginRuleImpl>(16, 0.76f);
	}

	@Override
	public void addMarginRule(CSSMarginRuleImpl rule) {
		if (isReadOnly()) {
			return;
		}
		// The key is "@" plus the lowercased margin name, so a second rule for the same margin
		// replaces the first.
		marginRules.put(marginKey(rule), rule);
		rule.setParentDeclaration(this);
		if (permitEvents) {
			fireEvent(new StyleChangeEvent(rule, (short) 4, this));
		}
	}

	public void removeMarginRule(CSSMarginRuleImpl rule) {
		if (isReadOnly()) {
			return;
		}
		removeMarginRule(marginKey(rule));
	}

	/**
	 * Expects the stored key form, "@" plus the lowercased margin name, as marginKey builds it.
	 */
	public void removeMarginRule(String key) {
		if (isReadOnly()) {
			return;
		}
		CSSMarginRuleImpl rule = marginRules.get(key);
		// The first event fires while the rule is still in the map, the second after it has been
		// removed and detached.
		if (permitEvents) {
			fireEvent(new StyleChangeEvent(rule, (short) 8, this));
		}
		marginRules.remove(key);
		rule.setParentDeclaration((CSSMarginOrDeclarationImpl) null);
		if (permitEvents) {
			fireEvent(new StyleChangeEvent(rule, (short) 9, this));
		}
	}

	private String marginKey(CSSMarginRuleImpl marginRule) {
		return "@" + marginRule.getMargin().toLowerCase();
	}

	@Override
	public @HideFromJs Iterator<CSSMarginRuleImpl> getMarginIterator() {
		return marginRules.values().iterator();
	}

	@Override
	public AbstractCSSNode getChild(int index) {
		int valueCount = getPropertyCount();
		// Properties come first: with 3 properties and 2 margin rules, index 4 becomes 1 and
		// returns the second margin rule, while index 5 becomes 2 and returns null.
		if (index < valueCount) {
			return super.getChild(index);
		}
		index -= valueCount;
		if (index >= marginRules.size()) {
			return null;
		}
		Iterator<CSSMarginRuleImpl> marginIter = getMarginIterator();
		while (marginIter.hasNext()) {
			CSSMarginRuleImpl rule = marginIter.next();
			if (index > 0) {
				index--;
			} else {
				return rule;
			}
		}
		return null;
	}

	@Override
	public int indexOf(AbstractCSSNode rule) {
		int pos = 0;
		Iterator<?> propIter = getPropertyIterator();
		while (propIter.hasNext()) {
			Object prop = propIter.next();
			// Properties are matched by identity and margin rules below by equals, and the
			// position keeps counting from the properties into the margin rules.
			if (rule == prop) {
				return pos;
			}
			pos++;
		}

		Iterator<CSSMarginRuleImpl> marginIter = getMarginIterator();
		while (marginIter.hasNext()) {
			AbstractCSSNode curRule = marginIter.next();
			if (curRule.equals(rule)) {
				return pos;
			}
			pos++;
		}
		return -1;
	}

	@Override
	public String item(int index) {
		int valueCount = getPropertyCount();
		// A property index gives the property name, and a later index gives the margin rule's key
		// with its "@" prefix; an index past both gives "".
		if (index < valueCount) {
			Property property = (Property) getProperty(index);
			return (property != null) ? property.getName() : "";
		}
		index -= valueCount;
		Iterator<String> keys = marginRules.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			if (index > 0) {
				index--;
			} else {
				return key;
			}
		}
		return "";
	}

	@Override
	public int getLength() {
		return getPropertyCount() + marginRules.size();
	}

	@Override
	public int getCSSOMType() {
		return 5;
	}

	@Override
	public CSSMarginRuleImpl getMarginRule(String marginName) {
		// Expects the name without "@", since "@" is always prepended; getMarginRules below
		// accepts either form.
		return marginRules.get("@" + marginName.toLowerCase());
	}

	/**
	 * The margin rules of the given margin at-keyword ("@top-left" or "top-left"); null when there
	 * is none.
	 */
	public CSSMarginRuleImpl[] getMarginRules(String marginAtKeyword) {
		String name = marginAtKeyword.toLowerCase();
		CSSMarginRuleImpl rule = marginRules.get(name.startsWith("@") ? name : "@" + name);
		return rule != null ? new CSSMarginRuleImpl[] {rule} : null;
	}

	public boolean hasMarginRule(CSSMarginRuleImpl rule) {
		return marginRules.containsValue(rule);
	}

	@Override
	public AbstractCSSNode getFirstChild() {
		return getChild(0);
	}

	@Override
	public AbstractCSSNode getLastChild() {
		return getChild(getLength() - 1);
	}



}
