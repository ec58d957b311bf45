/*
 * Keeps a running list of style rules, taken from CSSStyleSheetImpl sheets, that declare one
 * configured property, optionally under alternative names and minus rules carrying filtered
 * values. Callers set the property name first, since collection is skipped while it is null, then
 * call refreshSheets or refreshSheet when sheets change; each refresh drops the rules earlier
 * taken from those sheets before collecting them again. Changing the name, alternatives or filters
 * empties the list without recollecting, so a refresh must follow.
 */
package com.dallator.util.css;

import com.dallator.css.dom.CSSNonOMRuleListImpl;
import com.dallator.css.dom.CSSStyleRuleImpl;
import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.util.SystemUtils;
import com.dallator.w3c.dom.css.CSSStyleRule;
import com.dallator.w3c.dom.stylesheets.StyleSheet;
import com.dallator.w3c.dom.stylesheets.StyleSheetList;

import java.util.ArrayList;

public class StyleRuleObserver {

    //
    // Membervariables
    //

    private String propertyName = null;
    /**
     * Holds strings; the first entry drives the initial search and each further entry adds rules
     * found under it.
     */
    private ArrayList alternativeNames = null;
    /**
     * Rules whose property holds any of these string values are dropped from each newly collected
     * list.
     */
    private ArrayList filterValues = null;

    /**
     * Stays null until addRules adopts the first non-null collected list; that list object itself
     * then becomes the observed list.
     */
    protected CSSNonOMRuleListImpl observedRules = null;

    //
    // Public Methods
    //

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();

        buffer.append("===\n");
        buffer.append(" Class: " + SystemUtils.getClassSimpleName(getClass()) + " " + hashCode() + "\n");
        buffer.append(" Property: " + getPropertyName() + "\n");
        buffer.append(" Observed Rules: ");
        if (observedRules != null) {
            buffer.append(observedRules.getLength());
        } else {
            buffer.append("0");
        }
        buffer.append("\n");
        buffer.append("===\n");
        // Appends the list's own string form, which prints null when nothing has been observed.
        buffer.append(observedRules);
        buffer.append("===\n");

        return buffer.toString();
    }

    public void refreshSheets(StyleSheetList sheets) {
        removeSheetRules(sheets);
        if (sheets != null && propertyName != null) {
            for (int i = 0; i < sheets.getLength(); i++) {
                if (sheets.item(i) instanceof CSSStyleSheetImpl) {
                    addRules(collectRules((CSSStyleSheetImpl) sheets.item(i)));
                }
            }
        }
    }

    public void refreshSheet(StyleSheet sheet) {
        removeSheetRule(sheet);
        if (sheet != null && propertyName != null && sheet instanceof CSSStyleSheetImpl) {
            addRules(collectRules((CSSStyleSheetImpl) sheet));
        }
    }

    public void removeSheetRules(StyleSheetList sheets) {
        if (sheets != null && observedRules != null && sheets.getLength() > 0) {
            for (int i = 0; i < sheets.getLength(); i++) {
                if (sheets.item(i) instanceof CSSStyleSheetImpl) {
                    removeRulesOfSheet((CSSStyleSheetImpl) sheets.item(i));
                }
            }
        }
    }

    public void removeSheetRule(StyleSheet sheet) {
        if (sheet != null && observedRules != null && sheet instanceof CSSStyleSheetImpl) {
            removeRulesOfSheet((CSSStyleSheetImpl) sheet);
        }
    }

    public void resetRules() {
        // Empties the list in place rather than nulling it, so the same list object keeps
        // receiving rules afterwards.
        if (observedRules != null) {
            clearRules();
        }
    }

    protected CSSNonOMRuleListImpl collectRules(CSSStyleSheetImpl sheet) {
        CSSNonOMRuleListImpl rules = null;
        // A disabled sheet contributes nothing; the null result is ignored by addRules once a list
        // exists.
        if (sheet.getDisabled()) {
            return rules;
        }

        if (alternativeNames == null) {
            rules = findRules(sheet, propertyName, null);
        } else {
            // Rules for the later alternatives go straight into the observed list rather than into
            // rules, so the filter below applies only to the first alternative's results.
            rules = findRules(sheet, propertyName, (String) alternativeNames.get(0));
            for (int i = 1; i < alternativeNames.size(); i++) {
                addRules(findRules(sheet, propertyName, (String) alternativeNames.get(i)));
            }
        }

        if (filterValues != null && rules != null && rules.getLength() > 0) {
            // Filtered rules are deleted from the returned list, and the
            // loop walks backwards so removal does not shift indexes still to be visited.
            for (int j = filterValues.size() - 1; j >= 0; j--) {
                String f = (String) filterValues.get(j);
                for (int i = rules.getChildCount() - 1; i >= 0; i--) {
                    CSSStyleRuleImpl rule = (CSSStyleRuleImpl) rules.item(i);
                    if (RuleFinder.findPropertyValue(rule, propertyName, f) != null) {
                        rules.delete(rule);
                    }
                }
            }
        }

        return rules;
    }

    protected void removeRulesOfSheet(CSSStyleSheetImpl sheet) {
        // Walks backwards so deleting a matched rule does not skip the one after it; callers
        // ensure observedRules is not null.
        for (int i = observedRules.getLength() - 1; i >= 0; i--) {
            CSSStyleRuleImpl rule = (CSSStyleRuleImpl) observedRules.item(i);
            // Compares by identity, so only rules whose parent is this exact sheet object are
            // removed.
            if (rule.getParentStyleSheet() == sheet) {
                removeRule(rule);
            }
        }
    }

    protected void addRule(CSSStyleRule rule) {
        observedRules.add(rule);
    }

    protected void addRules(CSSNonOMRuleListImpl rules) {
        if (observedRules == null) {
            // The collected list is adopted directly, so later additions go into the object
            // collectRules returned.
            observedRules = rules;
        } else if (rules != null) {
            observedRules.add(rules);
        }
    }

    protected void removeRule(CSSStyleRule rule) {
        observedRules.delete(rule);
    }

    protected void removeRules(CSSNonOMRuleListImpl rules) {
        observedRules.removeAll(rules);
    }

    protected void clearRules() {
        observedRules.clear();
    }

    protected CSSNonOMRuleListImpl findRules(CSSStyleSheetImpl sheet, String props, String id) {
        return RuleFinder.findPropertyRules(sheet, props, id);
    }

    //
    // Getters
    //

    public String getPropertyName() {
        return propertyName;
    }

    public ArrayList getAlternativeNames() {
        return alternativeNames;
    }

    public ArrayList getFilterValues() {
        return filterValues;
    }

    public CSSNonOMRuleListImpl getObservedRules() {
        return observedRules;
    }

    //
    // Setters
    //

    public void setPropertyName(String aPropertyName) throws IllegalArgumentException {
        // Rejects null and empty names; a valid name empties the observed rules, which stay empty
        // until the next refresh.
        if (aPropertyName != null && aPropertyName.length() > 0) {
            propertyName = aPropertyName;
            resetRules();
        } else {
            throw new IllegalArgumentException("Unable to set property name. Property name is null or of zero length.");
        }
    }

    public void setAlternativeNames(ArrayList alternativeNames) {
        // Stored by reference; null restores the single-name search, and a non-null list needs at
        // least one entry since collectRules reads get(0).
        this.alternativeNames = alternativeNames;
        resetRules();
    }

    public void setFilterValues(ArrayList filterValues) {
        this.filterValues = filterValues;
        resetRules();
    }

}
