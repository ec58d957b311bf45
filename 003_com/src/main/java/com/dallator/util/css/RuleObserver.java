package com.dallator.util.css;

import com.dallator.css.dom.CSSNonOMRuleListImpl;
import com.dallator.css.dom.CSSStyleRuleImpl;
import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.util.ClassNames;
import com.dallator.w3c.dom.css.CSSStyleRule;
import com.dallator.w3c.dom.stylesheets.StyleSheet;
import com.dallator.w3c.dom.stylesheets.StyleSheetList;

import java.util.ArrayList;

/**
 * Keeps track of the CSS style rules that set a given property, optionally
 * restricted to given values and reduced by filters.
 */
public class RuleObserver {

	/** What property to search for. */
	private String propertyName = null;

	/** What values to match, may be null. */
	private ArrayList<String> values = null;

	/** What filters to apply. */
	private ArrayList<String> filters = null;

	/** The observed rules, maybe null. */
	protected CSSNonOMRuleListImpl observedRules = null;

	/**
	 * Returns a string representation of this object, useful for debugging.
	 * 
	 * @return the string representation
	 */
	public String toString() {
		StringBuffer objectInfo = new StringBuffer();
		objectInfo.append("===\n");
		objectInfo.append(" Class: " + ClassNames.shortName(getClass()) + " "
				+ hashCode() + "\n");
		objectInfo.append(" Property: " + getPropertyName() + "\n");
		objectInfo.append(" Observed Rules: ");
		// Reports 0 before the first collection. The line below then appends the literal "null".
		if (observedRules != null){
			objectInfo.append(observedRules.getLength());
		}else{
			objectInfo.append("0");
		}
		objectInfo.append("\n");
		objectInfo.append("===\n");
		objectInfo.append(observedRules);
		objectInfo.append("===\n");
		return objectInfo.toString();
	}

	/**
	 * Re-scans all style sheets in list and adds matching rules.
	 * 
	 * @param styleSheets
	 *            the list to scan
	 */
	public void refreshSheets(StyleSheetList styleSheets) {
		// Rules of these sheets are removed before they are collected again, so that re-adding
		// them does not record them twice.
		removeSheets(styleSheets);

		// Without a property name the sheets are only cleared, not scanned.
		if ((styleSheets != null) && (propertyName != null)) {
			for (int i = 0; i < styleSheets.getLength(); i++) {
				// Sheets of any other StyleSheet type are skipped, both here and when removing.
				if (styleSheets.item(i) instanceof CSSStyleSheetImpl) {
					CSSNonOMRuleListImpl ruleList = collectRules((CSSStyleSheetImpl) styleSheets
							.item(i));
					addRules(ruleList);
				}
			}
		}
	}

	/**
	 * Re-scans the given sheet and adds matching rules.
	 * 
	 * @param styleSheet
	 *            the sheet
	 */
	public void refreshSheet(StyleSheet styleSheet) {
		removeSheet(styleSheet);

		if ((styleSheet != null) && (propertyName != null)) {
			if (styleSheet instanceof CSSStyleSheetImpl) {
				CSSNonOMRuleListImpl ruleList = collectRules((CSSStyleSheetImpl) styleSheet);
				addRules(ruleList);
			}
		}
	}

	/**
	 * Removes rules related to the style sheets in list. References of rules
	 * are removed from this observer.
	 * 
	 * @param styleSheets
	 *            the sheets whose rules should be removed
	 */
	public void removeSheets(StyleSheetList styleSheets) {
		// Until a first collection there is nothing to remove; removeRulesOf relies on this check
		// because it reads observedRules without one.
		if (styleSheets != null && observedRules != null
				&& styleSheets.getLength() > 0) {
			for (int i = 0; i < styleSheets.getLength(); i++) {
				if (styleSheets.item(i) instanceof CSSStyleSheetImpl) {
					removeRulesOf((CSSStyleSheetImpl) styleSheets.item(i));
				}
			}
		}
	}

	/**
	 * Removes rules belonging to the given sheet, if any, from this observer.
	 * 
	 * @param styleSheet
	 *            the sheet
	 */
	public void removeSheet(StyleSheet styleSheet) {
		if (styleSheet != null && observedRules != null) {
			if (styleSheet instanceof CSSStyleSheetImpl) {
				removeRulesOf((CSSStyleSheetImpl) styleSheet);
			}
		}
	}

	/**
	 * Removes all recorded rules.
	 */
	public void reset() {
		// clearRules needs a list. After a reset the list object stays, so getObservedRules
		// returns an empty list rather than null.
		if (observedRules != null) {
			clearRules();
		}
	}

	/**
	 * Collects all rules from the given style sheet matching the search
	 * criteria.
	 * 
	 * @param stylesheet
	 *            the style sheet
	 * @return the list of rules, null if the sheet is disabled
	 */
	protected CSSNonOMRuleListImpl collectRules(CSSStyleSheetImpl stylesheet) {
		// A disabled sheet contributes nothing; addRules accepts the null result.
		if (stylesheet.getDisabled()) {
			return null;
		}
		CSSNonOMRuleListImpl ruleList = null;
		if (values == null) {
			ruleList = selectRules(stylesheet, propertyName, null);
		} else {
			// values must be null or hold at least one entry, because get(0) fails on an empty
			// list.
			ruleList = selectRules(stylesheet, propertyName, (String) values
					.get(0));
			for (int j = 1; j < values.size(); j++) {
				String value = (String) values.get(j);
				ruleList.add(selectRules(stylesheet, propertyName, value));
			}
		}

		if (filters != null && ruleList != null && ruleList.getLength() > 0) {
			for (int j = filters.size() - 1; j >= 0; j--) {
				String value = (String) filters.get(j);
				for (int i = ruleList.getChildCount() - 1; i >= 0; i--) {
					CSSStyleRuleImpl rule = (CSSStyleRuleImpl) ruleList.item(i);
					String previousValue = RuleFilter.findValue(rule,
							propertyName, value);
					if (previousValue != null) {
						// Remove rule
						ruleList.delete(rule);
					}
				}
			}
		}

		return ruleList;
	}

	/**
	 * Removes rules owned by the given sheet.
	 * 
	 * @param stylesheet
	 *            the style sheet
	 */
	protected void removeRulesOf(CSSStyleSheetImpl stylesheet) {
		// Walks backwards so that deleting a rule cannot shift the rules still to be visited.
		// Sheets are matched by identity, not by equals.
		for (int i = observedRules.getLength() - 1; i >= 0; i--) {
			CSSStyleRuleImpl rule = (CSSStyleRuleImpl) observedRules.item(i);
			if (rule.getParentStyleSheet() == stylesheet) {
				deleteRule(rule);
			}
		}
	}

	/**
	 * Adds a single rule to the list of watched rules.
	 * 
	 * @param rule
	 *            the rule
	 */
	protected void addRule(CSSStyleRule rule) {
		// addRule, deleteRule, removeRules and clearRules all require observedRules to be
		// non-null.
		observedRules.add(rule);
	}

	/**
	 * Adds all rules from the given list to the list of watched rules.
	 * 
	 * @param ruleList
	 *            the rule list to add
	 */
	protected void addRules(CSSNonOMRuleListImpl ruleList) {
		if (observedRules == null) {
			// The first collected list is adopted as the observed list itself. Later additions
			// extend that same object.
			observedRules = ruleList;
		} else if (ruleList != null) {
			observedRules.add(ruleList);
		}
	}

	/**
	 * Deletes the given rule from the list of watched rules.
	 * 
	 * @param styleRule
	 *            the rule to remove
	 */
	protected void deleteRule(CSSStyleRule styleRule) {
		observedRules.delete(styleRule);
	}

	/**
	 * Removes all rules in toRemove from the list of watched rules.
	 * 
	 * @param toRemove
	 *            list of rules
	 */
	protected void removeRules(CSSNonOMRuleListImpl toRemove) {
		observedRules.removeAll(toRemove);
	}

	/**
	 * Removes all rules from the list of watched rules.
	 */
	protected void clearRules() {
		observedRules.clear();
	}

	/**
	 * Selects all rules from the given style sheet that match the given
	 * criteria.
	 * 
	 * @param stylesheet
	 *            the sheet
	 * @param properyName
	 *            the property whose value shall be checked
	 * @param value
	 *            the desired value, may be null
	 * @return the list of matching rules
	 */
	protected CSSNonOMRuleListImpl selectRules(CSSStyleSheetImpl stylesheet,
			String properyName, String value) {
		return RuleFilter.selectRules(stylesheet, properyName, value);
	}

	/**
	 * Getter for the property name that should be matched when collecting
	 * rules.
	 */
	public String getPropertyName() {
		return propertyName;
	}

	/** Getter for the values that should be matched when collecting rules. */
	public ArrayList<String> getValues() {
		return values;
	}

	/**
	 * Getter for the filters that should be considered when collecting rules.
	 */
	public ArrayList<String> getFilters() {
		return filters;
	}

	/**
	 * Getter for the observed rules. May be null if unprimed.
	 */
	public CSSNonOMRuleListImpl getObservedRules() {
		return observedRules;
	}

	/**
	 * Sets the properyName.
	 * 
	 * Invalidates any already collected rules.
	 * 
	 * @param propertyName
	 *            The properyName to set.
	 * @throws IllegalArgumentException
	 *             when given property name is null or of zero length
	 */
	public void setPropertyName(String propertyName)
			throws IllegalArgumentException {
		// Setting a new name discards rules collected under the old one.
		if (propertyName == null || propertyName.length() <= 0) {
			throw new IllegalArgumentException(
					"Unable to set property name. Property name is null or of zero length.");
		}
		this.propertyName = propertyName;
		reset();
	}

	/**
	 * Sets the values.
	 * 
	 * Invalidates any already collected rules.
	 * 
	 * @param values
	 *            The values to set.
	 */
	public void setValues(ArrayList<String> values) {
		// The caller's list is kept, not copied, so changing it later alters the next collection
		// without a reset.
		this.values = values;
		reset();
	}

	/**
	 * Sets the filters.
	 * 
	 * Invalidates any already collected rules.
	 * 
	 * @param filters
	 *            The filters to set.
	 */
	public void setFilters(ArrayList<String> filters) {
		this.filters = filters;
		reset();
	}
}
