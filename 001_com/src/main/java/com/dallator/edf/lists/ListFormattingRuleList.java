package com.dallator.edf.lists;

import com.dallator.util.SystemToolkit;

import java.util.ArrayList;

/**
* Holds a list of {@link ListFormattingRule}s
*/
public class ListFormattingRuleList {
	/**
	 * Stays null until the first rule is added and goes back to null when the last one is removed,
	 * so every reader must check for null.
	 */
	private ArrayList rules;

	public ListFormattingRuleList() {
	}

	/**
	 * A null rule is ignored; duplicates are kept.
	 */
	public void addRule(ListFormattingRule rule) {
		if (rule != null) {
			if (rules == null) {
				rules = new ArrayList();
			}
			rules.add(rule);
		}
	}

	public void removeRule(ListFormattingRule rule) {
		if (rule != null && rules != null) {
			rules.remove(rule);
			if (rules.isEmpty()) {
				rules = null;
			}
		}
	}

	/**
	 * Returns the number of rules
	 *
	 * @return The number of rules
	 */
	public int getRuleCount() {
		if (rules != null) {
			return rules.size();
		}
		else {
			return 0;
		}
	}

	/**
	 * Returns the rule at position <code>index</code>
	 *
	 * @param index The position of the rule to return.
	 * @return A rule
	 */
	public ListFormattingRule getRule(int index) {
		if (rules != null) {
			// With no rules any index yields null; otherwise an out-of-range index throws from the
			// list.
			return (ListFormattingRule)rules.get(index);
		}
		else {
			return null;
		}
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(SystemToolkit.getSimpleClassName(this.getClass()));
		buffer.append("[");

		if (rules != null) {
			int size = rules.size();
			for (int i = 0; i < size; i++) {
				buffer.append(rules.get(i));
				if (i < size - 1) {
					buffer.append(",");
				}
			}
		}

		buffer.append("]");

		return buffer.toString();
	}

}
