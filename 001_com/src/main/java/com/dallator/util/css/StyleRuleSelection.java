package com.dallator.util.css;

import com.dallator.css.dom.CSSNonOMRuleListImpl;
import com.dallator.css.dom.CSSStyleRuleImpl;
import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.util.SystemToolkit;

import java.util.ArrayList;

import com.dallator.w3c.dom.css.CSSRule;
import com.dallator.w3c.dom.stylesheets.StyleSheet;
import com.dallator.w3c.dom.stylesheets.StyleSheetList;

/**
 * A class for selecting a list of style declaration rules by a declaration key.
 * The declaration keys can be further restricted: Only get the rules with
 * specific values (value include), or exclude specific values (value exclude).
 * 
 * Example: The document shall observe the declaration of "display:none" in the
 * stylesheet, so set it with "display" as property name and "none" as value in
 * the includePropertyValues list. To extend it, eventually the "visibility"
 * property might be set to "hidden" as well.
 * 
 */

public class StyleRuleSelection {

    /**
     * Get a textual description of this selection, including the property name
     * and the currently selected rules.
     * 
     * @return the description of this selection
     */

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("===\n");
        buffer.append(" Class: " + SystemToolkit.getSimpleClassName(getClass()) + " " + hashCode() + "\n");
        buffer.append(" Property: " + getPropertyName() + "\n");
        buffer.append(" Observed Rules: ");
        if (list != null) {
            buffer.append(list.getLength());
        } else {
            buffer.append("0");
        }
        buffer.append("\n");
        buffer.append("===\n");
        buffer.append(list);
        buffer.append("===\n");
        return buffer.toString();
    }

    /**
     * Fill the selection with rules from a style sheet list. Calls
     * unselectFromStyleSheetList to cleanup, so you dont have to call this method.
     * 
     * @param styleSheetList
     *          the style sheet list that shall be observed
     */

    public void selectFromStyleSheetList(StyleSheetList styleSheetList) {
        // Earlier rules from these sheets are dropped first, so selecting the same list twice does
        // not add duplicates.
        unselectFromStyleSheetList(styleSheetList);
        // Without a property name nothing is selected, but the earlier rules for these sheets are
        // still removed.
        if ((styleSheetList != null) && (propertyName != null)) {
            for (int i = 0; i < styleSheetList.getLength(); i++) {
                if (styleSheetList.item(i) instanceof CSSStyleSheetImpl) {
                    // Results from several sheets are merged into one list; the first non-null
                    // result becomes the list itself.
                    addSelection(selectFromStyleSheetInternal((CSSStyleSheetImpl) styleSheetList.item(i)));
                }
            }
        }
    }

    /**
     * Fill the selection with rules from a style sheet. Calls unselectFromStyleSheet
     * to cleanup, so you dont have to call this method.
     * 
     * @param styleSheet
     *          the style sheet that shall be observed
     */

    public void selectFromStyleSheet(StyleSheet styleSheet) {
        unselectFromStyleSheet(styleSheet);
        if ((styleSheet != null) && (propertyName != null)) {
            if (styleSheet instanceof CSSStyleSheetImpl) {
                addSelection(selectFromStyleSheetInternal((CSSStyleSheetImpl) styleSheet));
            }
        }
    }

    /**
     * Remove rules found in the style sheet list from the selection.
     * 
     * @param styleSheetList
     *          the style sheet list that was observed
     */

    public void unselectFromStyleSheetList(StyleSheetList styleSheetList) {
        if ((styleSheetList != null) && (list != null)) {
            // This length check only guards the loop below; the loop condition already handles an
            // empty list.
            if (styleSheetList.getLength() > 0) {
                for (int i = 0; i < styleSheetList.getLength(); i++) {
                    if (styleSheetList.item(i) instanceof CSSStyleSheetImpl) {
                        unselectFromStyleSheetInternal((CSSStyleSheetImpl) styleSheetList.item(i));
                    }
                }
            }
        }
    }

    /**
     * Remove rules found in the style sheet from the selection.
     * 
     * @param styleSheet
     *          the style sheet that was observed
     */

    public void unselectFromStyleSheet(StyleSheet styleSheet) {
        if ((styleSheet != null) && (list != null)) {
            if (styleSheet instanceof CSSStyleSheetImpl) {
                unselectFromStyleSheetInternal((CSSStyleSheetImpl) styleSheet);
            }
        }
    }

    /**
     * Unselects all items of the current list, if the list exists.
     */
    
    public void unselect() {
        if (list != null) {
            removeAllSelection();
        }
    }

    /**
     * Get the list of rules found in a style sheet. Can be used to fill/extend
     * the current list.
     * 
     * @param styleSheet
     *          the style sheet that shall be observed
     * @return the list of rules found in the style sheet
     */

    protected CSSNonOMRuleListImpl selectFromStyleSheetInternal(CSSStyleSheetImpl styleSheet) {

        // Do not retrieve any selection from disabled style sheets
        if (styleSheet.getDisabled()) {
            // Null here means no selection; addSelection then leaves the current list as it is.
            return null;
        }

        // Get all values and restrict them to the ones in the list, if set
        CSSNonOMRuleListImpl newList = null;
        if (includedPropertyValues == null) {
            newList = getStyleRulesByProperty(styleSheet, propertyName, null);
        } else {
            // A non-null include list must not be empty, since get(0) would throw for an empty
            // list.
            newList = getStyleRulesByProperty(styleSheet, propertyName, (String) includedPropertyValues.get(0));
            for (int i = 1; i < includedPropertyValues.size(); i++) {
                // Matches for the later include values are added straight to the selection list,
                // not to newList, so the returned newList holds only matches for the first value.
                addSelection(getStyleRulesByProperty(styleSheet, propertyName, (String) includedPropertyValues.get(i)));
            }
        }

        // Restrict same rules to the not-excluded-values
        if ((excludedPropertyValues != null) && (newList != null) && (newList.getLength() > 0)) {
            String excludedValue;
            CSSStyleRuleImpl eliminatableStyleRule;
            // Both loops run backwards, so removing an entry does not shift the indexes still to
            // be visited.
            for (int i = excludedPropertyValues.size() - 1; i >= 0; i--) {
                excludedValue = (String) excludedPropertyValues.get(i);
                for (int j = newList.getLength() - 1; j >= 0; j--) {
                    // The cast assumes newList holds only style rules; page rules from
                    // getStyleRulesByProperty would throw a ClassCastException here.
                    eliminatableStyleRule = (CSSStyleRuleImpl) newList.item(j);
                    if (CSSOMToolkit.getStyleRulesByProperty(eliminatableStyleRule, propertyName, excludedValue) != null) {
                        // The rule is removed from newList, and a rule counts as excluded if it
                        // has any declaration of the property with the excluded value.
                        newList.delete(eliminatableStyleRule);
                    }
                }
            }
        }
        return newList;
    }

    /**
     * Remove rules found in the style sheet from the current list. Basically
     * just deletes the relevant elements of the list.
     * 
     * @param styleSheet
     *          the style sheet that shall be observed
     */

    protected void unselectFromStyleSheetInternal(CSSStyleSheetImpl styleSheet) {
        CSSStyleRuleImpl s;
        // Iterating from the end keeps the remaining indexes valid while matching rules are
        // removed.
        for (int j = list.getLength() - 1; j >= 0; j--) {
            s = (CSSStyleRuleImpl) list.item(j);
            // Rules are matched by identity with their parent sheet, so an equal sheet from a
            // different object keeps its rules.
            if (s.getParentStyleSheet() == styleSheet) {
                removeSelection(s);
            }
        }

    }

    /**
     * Adds a rule to the list of selected rules.
     * 
     * @param rule
     *          the rule to add
     */

    protected void addSelection(CSSRule rule) {
        // Throws a NullPointerException if nothing has been selected yet, because the list is
        // created lazily.
        list.add(rule);
    }

    /**
     * Adds a list of rules to the list of selected rules. If no rules are
     * selected yet, the given list becomes the list of selected rules.
     * 
     * @param ruleList
     *          the list of rules to add
     */

    protected void addSelection(CSSNonOMRuleListImpl ruleList) {
        if (list == null) {
            // The first list is taken over as is rather than copied, so later additions and
            // removals change the list the caller passed in.
            list = ruleList;
        } else if (ruleList != null) {
            list.add(ruleList);
        }
    }

    /**
     * Removes a rule from the list of selected rules.
     * 
     * @param rule
     *          the rule to remove
     */

    protected void removeSelection(CSSRule rule) {
        // Like addSelection(v), this needs the list to exist already.
        list.delete(rule);
    }

    /**
     * Removes a list of rules from the list of selected rules.
     * 
     * @param ruleList
     *          the list of rules to remove
     */

    protected void removeSelection(CSSNonOMRuleListImpl ruleList) {
        list.removeAll(ruleList);
    }

    /**
     * Removes all rules from the list of selected rules. The list itself is
     * kept and cleared.
     */

    protected void removeAllSelection() {
        // The list object stays, so a later selection adds to it and does not adopt a new list.
        list.clear();
    }

    /**
     * Get a list of style rules by an property name and value pair. To be
     * overriden in derived implementations that are bound to specific
     * implementations of the CSS OM.
     * 
     * @param root
     *          the root node at which the search is started
     * @param name
     *          the property name to look for
     * @param value
     *          the property value to scan for; null is a wildcard for any value
     * @return the list of rules that can be found in the given root for the name
     *          and value
     */

    protected CSSNonOMRuleListImpl getStyleRulesByProperty(CSSStyleSheetImpl root, String name, String value) {
        return CSSOMToolkit.getStyleRulesByProperty(root, name, value);
    }

    
    /**
     * Get the property name
     *
     * @return String
     */

    public String getPropertyName() {
        return this.propertyName;
    }

    /**
     * Get the include property values
     *
     * @return ArrayList
     */

    public ArrayList getIncludedPropertyValues() {
        return this.includedPropertyValues;
    }

    /**
     * Get the exclude property values
     *
     * @return ArrayList
     */

    public ArrayList getExcludedPropertyValues() {
        return this.excludedPropertyValues;
    }

    /**
     * Get the list
     *
     * @return CSSNonOMRuleListImpl
     */

    public CSSNonOMRuleListImpl getList() {
        return this.list;
    }

    /**
     * Set the property name to be observed, only accepts non-null and non-zero
     * length strings. Note that calling this method causes everything to be
     * reset and a rescan to be necessary.
     * 
     * @param propertyName
     *          the (non-null, non-zero length) property name to be observed
     * @exception IllegalArgumentException
     *          if propertyName is null or has a length of 0
     */

    public void setPropertyName(String propertyName) throws IllegalArgumentException {
        // An empty name is rejected as well as null, so a blank name cannot become a wildcard.
        if ((propertyName != null) && (propertyName.length() > 0)) {
            this.propertyName = propertyName;
            // Only the selected rules are cleared; the sheets must be selected again to fill the
            // list anew.
            unselect();
        } else {
            throw new IllegalArgumentException("Unable to set property name. Property name is null or of zero length.");
        }
    }

    /**
     * Set the list of property values to include in the observation. If left
     * undefined, or set to null, all values are observed. Note that calling this
     * method causes everything to be reset and a rescan to be necessary.
     * 
     * @param includePropertyValues
     *          the list of property values to include, or null
     */

    public void setIncludedPropertyValues(ArrayList includePropertyValues) {
        // The list is kept as is, not copied, so later changes to it by the caller affect future
        // scans.
        this.includedPropertyValues = includePropertyValues;
        unselect();
    }

    /**
     * Set the list of property values to exclude from the observation. If left
     * undefined, or set to null, no values are excluded. Note that calling this
     * method causes everything to be reset and a rescan to be necessary.
     * 
     * @param excludePropertyValues
     *          the list of property values to exclude, or null
     */

    public void setExcludedPropertyValues(ArrayList excludePropertyValues) {
        this.excludedPropertyValues = excludePropertyValues;
        unselect();
    }

    /**
     * The property to be observed for this scan.
     */

    private String propertyName = null;

    /**
     * A list of property values to be observed for this scan.
     */

    private ArrayList includedPropertyValues = null;

    /**
     * A list of property values to exclude from the observation for this scan.
     */

    private ArrayList excludedPropertyValues = null;

    /**
     * The list of rules that are currently observed.
     */

    protected CSSNonOMRuleListImpl list = null;
}
