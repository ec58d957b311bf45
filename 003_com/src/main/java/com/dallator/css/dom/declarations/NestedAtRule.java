/*
 * At-rule block that holds its own declarations plus nested MarginRule blocks keyed by keyword.
 * putRule makes this block each nested rule's parent and ignores calls once the block is frozen.
 * The copy constructor clones every nested rule. getLength counts nested rules as entries, and
 * appendDeclarations writes them after the block's own declarations.
 */
package com.dallator.css.dom.declarations;

import com.dallator.css.parser.selectors.SpecificityImpl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Implements a &#064;-rule containing nested &#064;-rules.
 */
public class NestedAtRule extends MarginRule {

	private HashMap<String, MarginRule> nestedRules = new HashMap<>();

	public NestedAtRule(ValueFactoryImpl valueFactory, SpecificityImpl specificity) {
		super(valueFactory, specificity);
	}

	public NestedAtRule(NestedAtRule template) {
		super(template);
		Iterator<Map.Entry<String, MarginRule>> it = template.ruleEntries();
		for (Map.Entry<String, MarginRule> entry; it.hasNext();) {
			entry = it.next();
			// Each nested rule is cloned, so the copy and the template never share a rule; putRule
			// then makes the copy the parent.
			putRule(entry.getKey(), entry.getValue().clone());
		}
	}

	@Override
	public NestedAtRule clone() {
		return new NestedAtRule(this);
	}

	public void putRule(String keyword, MarginRule rule) {
		if (isFrozen()) {
			// Changes to a frozen block are dropped silently, with no exception.
			return;
		}
		rule.setParent(this);
		// Reusing a keyword replaces the earlier rule.
		nestedRules.put(keyword, rule);
	}

	public MarginRule getRule(String keyword) {
		return nestedRules.get(keyword);
	}

	public Iterator<Map.Entry<String, MarginRule>> ruleEntries() {
		return nestedRules.entrySet().iterator();
	}

	@Override
	public int getLength() {
		return super.getLength() + nestedRules.size();
	}

	@Override
	protected void appendDeclarations(StringBuilder buf) {
		super.appendDeclarations(buf);
		Iterator<Map.Entry<String, MarginRule>> it = ruleEntries();
		Map.Entry<String, MarginRule> entry;
		if (it.hasNext()) {
			// A separating space is added only when the block has declarations of its own.
			if (super.getLength() > 0) {
				buf.append(" ");
			}
			while (it.hasNext()) {
				entry = it.next();
				buf.append("@").append(entry.getKey());
				MarginRule rule = entry.getValue();
				if (rule.getSides() != null) {
					for (String side : rule.getSides()) {
						buf.append(":").append(side);
					}
				}
				buf.append(" { ");
				entry.getValue().appendDeclarations(buf);
				buf.append(" } ");
			}
			// Drops the trailing space of the last " } ", so the output ends in "}".
			buf.setLength(buf.length() - 1);
		}
	}

}
