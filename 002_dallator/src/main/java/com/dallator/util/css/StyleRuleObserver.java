package com.dallator.util.css;

import com.dallator.css.dom.CSSNonOMRuleListImpl;
import com.dallator.css.dom.CSSStyleRuleImpl;
import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.util.ObjectUtils;

import java.util.ArrayList;

import com.dallator.w3c.dom.css.CSSStyleRule;
import com.dallator.w3c.dom.stylesheets.StyleSheet;
import com.dallator.w3c.dom.stylesheets.StyleSheetList;

/**
 * Keeps a list of style rules (for given style sheets) that match specific
 * criteria.
 * 
 * To define the criteria used for monitoring a style sheet, choose one of the
 * following conditions:
 * <ul>
 * <li>Property name (= any declaration of the property):
 * {@link #setPropertyName}</li>
 * <li>Property name + 1 or more value strings (= only declarations of the
 * property using one of the values/value string representations):
 * {@link #setAddValues}</li>
 * <li>Property name + 0 or more value strings (= all declarations of the
 * property except any using one of the values/value string representations):
 * {@link #setRemoveValues}</li>
 * </ul>
 * At any time, the observed rules can be cleared with a call to
 * {@link #rebuild}.
 */
public class StyleRuleObserver
 {

	/**
	 * Null means no property is set; refresh then only removes rules and never collects new ones.
	 */
	private String propertyName = null;

	/**
	 * Null means any value of the property matches; otherwise only the first entry seeds the
	 * result list and the rest are merged into the observed rules.
	 */
	private ArrayList addValues = null;

	/**
	 * Null skips the removal pass in loadRules entirely.
	 */
	private ArrayList removeValues = null;

	/**
	 * The rule list representing all observed rules. Must be created only once
	 * (can't be reset to null, and must be reset to an empty list instead).
	 */
	protected CSSNonOMRuleListImpl observedRules = null;

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	 {
		StringBuffer result = new StringBuffer();
		result.append("===\n");
		// The hash code tells apart several observers watching the same property in the output.
		result.append(" Class: " + ObjectUtils.getClassSimpleName(getClass()) + " " + hashCode() + "\n");
		result.append(" Property: " + getPropertyName() + "\n");
		result.append(" Observed Rules: ");
		// The observed list stays null until rules are first added, so the count falls back to
		// zero.
		if (observedRules != null)
			result.append(observedRules.getLength());
		else
			result.append("0");
		result.append("\n");
		result.append("===\n");
		result.append(observedRules);
		result.append("===\n");
		return result.toString();
	 }

	/**
	 * Refresh all rules matching the criteria which are associated with the
	 * style sheets passed.
	 * 
	 * @param styleSheets
	 *           The style sheets for which to refresh the observed rules.
	 */
	public void refresh(StyleSheetList styleSheets)
	 {
		// Remove any previously collected rules for these style sheets.
		removeRulesFor(styleSheets);

		// Removal above always runs, so a null property name leaves the observer with these
		// sheets' rules cleared and none re-added.
		if ((styleSheets != null) && (propertyName != null))
			for (int i = 0; i < styleSheets.getLength(); i++)
				if (styleSheets.item(i) instanceof CSSStyleSheetImpl)
					addRules(loadRules((CSSStyleSheetImpl)styleSheets.item(i)));
	 }

	/**
	 * Refresh all rules matching the criteria which are associated with the
	 * style sheet passed.
	 * 
	 * @param styleSheet
	 *           The style sheet for which to refresh the observed rules.
	 */
	public void refresh(StyleSheet styleSheet)
	 {
		// Remove any previously collected rules for this style sheet.
		removeRulesFor(styleSheet);

		// Sheets that are not CSSStyleSheetImpl are ignored, because rule matching works only on
		// that implementation.
		if ((styleSheet != null) && (propertyName != null))
		 {
			if (styleSheet instanceof CSSStyleSheetImpl)
				addRules(loadRules((CSSStyleSheetImpl)styleSheet));
		 }
	 }

	/**
	 * Clear the observer of all rules associated with the style sheets in the
	 * given list.
	 * 
	 * @param styleSheets
	 *           The style sheets to remove from the observer.
	 */
	public void removeRulesFor(StyleSheetList styleSheets)
	 {
		// A null observed list holds nothing to remove, and removeRulesFrom would fail on it.
		if (styleSheets != null)
			if ((observedRules != null) && (styleSheets.getLength() > 0))
				for (int i = 0; i < styleSheets.getLength(); i++)
					if (styleSheets.item(i) instanceof CSSStyleSheetImpl)
						removeRulesFrom((CSSStyleSheetImpl)styleSheets.item(i));
	 }

	/**
	 * Clear the observer of all rules associated with the style sheet.
	 * 
	 * @param styleSheet
	 *           The style sheet to remove from the observer.
	 */
	public void removeRulesFor(StyleSheet styleSheet)
	 {
		if (styleSheet != null)
			if ((observedRules != null) && (styleSheet instanceof CSSStyleSheetImpl))
				removeRulesFrom((CSSStyleSheetImpl)styleSheet);
	 }

	/**
	 * Clear the observed rule list. Do nothing if no rule list exists yet.
	 */
	public void rebuild()
	 {
		// The list is emptied but never set to null, because addRules adopts a null list as its
		// own storage.
		if (observedRules != null)
			clearRules();
	 }

	/**
	 * For all comparator settings create a list of rules associated with the
	 * style sheet passed that match the individual settings as well as the
	 * overall rule matching criteria. Returns null for a disabled style sheet.
	 */
	protected CSSNonOMRuleListImpl loadRules(CSSStyleSheetImpl styleSheet)
	 {
		// For rule matching, must proceed in the following steps:
		// 1. Create rule list for each addValue (No addValues means any value)
		// 2. If there are any removeValues, process them all against every rule
		// 3. Any rules remaining in the rule list define which rules match

		if (styleSheet.getDisabled())
			return null;

		// Stays null when the sheet has no matches; addRules then leaves an existing observed list
		// unchanged.
		CSSNonOMRuleListImpl addedRules = null;
		if (addValues == null)
			// If addValues is null, add any rule that has a declaration using a
			// matching property.
			addedRules = queryRules(styleSheet, propertyName, null);
		else
		 {
			// For any matching addValue string, find a list of rules using a
			// matching property.
			addedRules = queryRules(styleSheet, propertyName, (String)addValues.get(0));
			// Later value queries go straight into the observed rules, not into addedRules, so the
			// removal pass below only checks rules found for the first value.
			for (int i = 1; i < addValues.size(); i++)
				addRules(queryRules(styleSheet, propertyName, (String)addValues.get(i)));
		 }

		// For any matching removeValue string, find all rules in the added
		// rules list using a matching property. All rules found get removed
		// from the observed rules.
		if ((removeValues != null) && (addedRules != null) && (addedRules.getLength() > 0))
		 {
			String theValue;
			CSSStyleRuleImpl theRule;
			// Both loops run backwards so that deleting entries does not shift the indices still
			// to be visited.
			for (int i = removeValues.size() - 1; i >= 0; i--)
			 {
				theValue = (String)removeValues.get(i);
				for (int j = addedRules.getChildCount() - 1; j >= 0; j--)
				 {
					theRule = (CSSStyleRuleImpl)(addedRules.item(j));
					// The rule is deleted from both the observed list and addedRules, so the caller
					// does not add it back; the two may be the same object.
					if ((CssRuleMatcher.hasMatchingProperty(theRule, propertyName, theValue) != null))
					 {
						removeRule(theRule);
						addedRules.delete(theRule);
					 }
				 }
			 }
		 }

		// The caller passes this to addRules; if no list exists yet, it becomes the observed list
		// itself.
		return addedRules;
	 }

	/**
	 * Remove any rules from this observer that are associated with the given
	 * style sheet.
	 * 
	 * @param styleSheet
	 *           The style sheet for which to remove any rules from this
	 *           observer.
	 * @see #removeRulesFor(StyleSheet)
	 */
	protected void removeRulesFrom(CSSStyleSheetImpl styleSheet)
	 {
		CSSStyleRuleImpl theRule;
		// Loop backwards because items are removed from the list.
		for (int i = observedRules.getLength() - 1; i >= 0; i--)
		 {
			theRule = (CSSStyleRuleImpl)(observedRules.item(i));
			// Rules are compared by sheet identity, so an equal but distinct sheet object does not
			// match.
			if (theRule.getParentStyleSheet() == (styleSheet))
				removeRule(theRule);
		 }
	 }

	/**
	 * Add a rule to this observer rules list.
	 * 
	 * @param rule
	 *           The rule to add. Must not be null.
	 */
	protected void addRule(CSSStyleRule rule)
	 {
		// Fails while no observed list exists, since the list is only created by addRules.
		observedRules.add(rule);
	 }

	/**
	 * Add all rules to this observer rules list.
	 * 
	 * @param rules
	 *           The rules to add. Ignored if null, unless no rules list exists yet.
	 */
	protected void addRules(CSSNonOMRuleListImpl rules)
	 {
		// The first non-null list is adopted by reference, so later changes to the observed rules
		// also change that list, and the reverse.
		if (observedRules == null)
			// If there have been no CSS Rules yet, the observedRules may not
			// have been created yet. Copy reference of the specified rule list.
			observedRules = rules;
		else if (rules != null)
			observedRules.add(rules);
	 }

	/**
	 * Remove a rule from the observer rules list (if it exists).
	 * 
	 * @param rule
	 *           The rule to remove. Must not be null.
	 */
	protected void removeRule(CSSStyleRule rule)
	 {
		// Fails with a null observed list, which callers avoid by checking it first.
		observedRules.delete(rule);
	 }

	/**
	 * Remove all rules from the observer rules list that are also contained in
	 * the given rules list.
	 * 
	 * @param rules
	 *           The rules to remove. Must not be null.
	 */
	protected void removeRules(CSSNonOMRuleListImpl rules)
	 {
		// Fails if the observed list is still null.
		observedRules.removeAll(rules);
	 }

	/**
	 * Remove all rules from the observer rules list.
	 */
	protected void clearRules()
	 {
		observedRules.clear();
	 }

	/**
	 * Query a given style sheet for any declarations matching the given
	 * property. If a value is passed, only declarations using the property
	 * <em>and</em> the declaration value are matched.
	 * 
	 * The default implementation uses the {@link CssRuleMatcher} class to match
	 * the property query. Specific subclasses may use different means for rule
	 * matching.
	 * 
	 * @param styleSheet The style sheet to query for matching rules.
	 * @param property
	 *           The property to match on.
	 * @param value
	 *           The value to match, or null.
	 * @return A list of all matching style rules from the given style sheet.
	 * 
	 * @see CssRuleMatcher#findMatchingRules
	 */
	protected CSSNonOMRuleListImpl queryRules(CSSStyleSheetImpl styleSheet, String property, String value)
	 {
		return CssRuleMatcher.findMatchingRules(styleSheet, property, value);
	 }

	/**
	 * Get the property name used for matching by this observer.
	 * 
	 * @see #setPropertyName
	 */
	public String getPropertyName()
	 {
		return propertyName;
	 }

	/**
	 * Get the value strings used to add rules by this observer.
	 * 
	 * @see #setAddValues
	 */
	public ArrayList getAddValues()
	 {
		return addValues;
	 }

	/**
	 * Get the value strings used to remove rules by this observer.
	 * 
	 * @see #setRemoveValues
	 */
	public ArrayList getRemoveValues()
	 {
		return removeValues;
	 }

	/**
	 * Get the list of currently observed rules.
	 * 
	 * @return The list of rules this observer is currently updated on. This list
	 *         will be null until rules are added for the first time, otherwise
	 *         it will contain any rules that match the rule matching criteria
	 *         set through the class methods of this observer.
	 * @see #setPropertyName
	 * @see #setAddValues
	 * @see #setRemoveValues
	 */
	public CSSNonOMRuleListImpl getObservedRules()
	 {
		return observedRules;
	 }

	/**
	 * Set the property name used for matching by this observer. After the new
	 * property name is set, the observed rules are cleared.
	 * 
	 * @param name
	 *           The property name. Must not be null or empty.
	 * @exception IllegalArgumentException
	 *           If the name is null or empty.
	 * @see #getPropertyName
	 */
	public void setPropertyName(String name) throws IllegalArgumentException
	 {
		// An empty name is rejected like null, because refresh treats a null name as "collect
		// nothing".
		if (name == null || name.length() <= 0)
			throw new IllegalArgumentException("Unable to set property name." + " Property name is null or of zero length.");
		propertyName = name;
		// Old rules were matched against the previous name, so they are discarded; refresh must be
		// called again to collect new ones.
		rebuild();
	 }

	/**
	 * Set the property values used to define which rules to add to the
	 * observer.
	 * 
	 * @param values
	 *           The values to add into this observer. If this parameter is
	 *           null, all rules with a matching property are added into the
	 *           observer. If this parameter is not null, only rules with a
	 *           matching property/value combination are added.
	 * @see #setRemoveValues
	 * @see #getAddValues
	 */
	public void setAddValues(ArrayList values)
	 {
		// The list is kept by reference, so later changes by the caller affect matching. An empty
		// non-null list would fail in loadRules at get(0).
		addValues = values;
		rebuild();
	 }

	/**
	 * Set the property value strings used to define which rules to remove from
	 * the observer.
	 * 
	 * @param values
	 *           The values to remove from this observer. If this parameter is
	 *           null, no rules will ever be removed from the observer. If it is
	 *           not null, all rules matching the property value
	 *           criteria are removed from the observer.
	 * @see #setAddValues
	 * @see #getRemoveValues
	 */
	public void setRemoveValues(ArrayList values)
	 {
		// Stored by reference; an empty list behaves like null.
		removeValues = values;
		rebuild();
	 }
 }
