/*
 * Gathers style-template definitions from CSS style sheets and turns them into template objects. A
 * caller invokes applyTemplate with a computed-style document. It empties the previous results and
 * builds a combined sheet list from up to five sources, each chosen by a boolean flag. It then
 * hands that list to the rule observer, walks the observed rules and asks the parser for one
 * template per selector. The show setters switch the sources on and off, the matching getters read
 * them back, and getTemplates exposes the resulting list until the next call replaces its
 * contents.
 */
package com.dallator.edf.styletemplates;

import com.dallator.css.dom.CSSNonOMRuleListImpl;
import com.dallator.css.dom.CSSStyleRuleImpl;
import com.dallator.css.dom.CSSStyleSheetListImpl;
import com.dallator.css.parser.SelectorListImpl;
import com.dallator.util.css.StyleRuleObserver;
import com.dallator.xml.core.model.style.ComputedStyleView;

import java.util.ArrayList;

import org.w3c.dom.stylesheets.StyleSheet;
import org.w3c.dom.stylesheets.StyleSheetList;

/**
 * This class collects style templates from the style rules of the
 * selected style sheet sources. Rule parsing is implemented by objects
 * of this class.
 */
class AbstractTemplateProvider implements StyleTemplateView {

    /**
     * The result list is reused across calls; it is cleared, not replaced, so a reference obtained
     * from getTemplates sees each new load.
     */
    protected ArrayList templates = null;
    /**
     * Holds the sheets registered with addStyleSheet and stays null until the first one is added,
     * which the own-sheet branch of applyTemplate checks for.
     */
    protected CSSStyleSheetListImpl styleSheets = null;
    protected StyleRuleObserver ruleCollector;
    private StyleTemplateParser ruleParser;
    /**
     * Source flags: by default only own sheets and the document's author sheets are read; the
     * other three are opt-in through the show setters.
     */
    protected boolean useOwnSheets = true;
    protected boolean useDocumentSheets = true;
    protected boolean useSecondarySheets = false;
    protected boolean useTertiarySheets = false;
    protected boolean useQuaternarySheets = false;

    /**
     * The observer gets the style-template property name here, before applyTemplate ever refreshes
     * it.
     */
    AbstractTemplateProvider() {
        super();
        templates = new ArrayList();
        ruleCollector = new StyleRuleObserver();
        ruleCollector.setPropertyName(StyleTemplate.STYLE_TEMPLATE);
        ruleParser = new StyleTemplateParser();
    }

    public void applyTemplate(ComputedStyleView computedStyledDocument, StyleTemplateTools toolkit, boolean clearOld) {
        // Empties the template list and rebuilds the observer first, regardless of clearOld, so
        // results of an earlier call never accumulate.
        setReadOnly(clearOld);
        if (computedStyledDocument != null) {
            // Sources are appended in a fixed order: own sheets, author, user, document, then
            // agent sheets; an empty or null list from any source is skipped rather than added.
            CSSStyleSheetListImpl sheets = new CSSStyleSheetListImpl();

            if (useOwnSheets && styleSheets != null && styleSheets.getLength() > 0) {
                sheets.add(styleSheets);
            }
            if (useDocumentSheets) {
                StyleSheetList list = computedStyledDocument.getAuthorSheets();
                if (list != null && list.getLength() > 0) {
                    sheets.add(list);
                }
            }
            if (useSecondarySheets) {
                StyleSheetList list = computedStyledDocument.getUserSheets();
                if (list != null && list.getLength() > 0) {
                    sheets.add(list);
                }
            }
            if (useTertiarySheets) {
                StyleSheetList list = computedStyledDocument.getDocumentSheets();
                if (list != null && list.getLength() > 0) {
                    sheets.add(list);
                }
            }
            if (useQuaternarySheets) {
                StyleSheetList list = computedStyledDocument.getAgentSheets();
                if (list != null && list.getLength() > 0) {
                    sheets.add(list);
                }
            }
            // The observer is refreshed with the merged list before parseRules reads its observed
            // rules, so those rules come only from the sources enabled for this call.
            ruleCollector.refresh(sheets);
            parseRules(ruleCollector, templates, computedStyledDocument, toolkit);
        }
    }

    /**
     * This and the following state queries report false unconditionally for this provider.
     */
    public boolean isDirty() {
        return false;
    }

    public boolean isFocused() {
        return false;
    }

    public boolean isValid() {
        return false;
    }

    public boolean isActive() {
        return false;
    }

    public boolean isLoaded() {
        return false;
    }

    /**
     * Each show setter toggles one sheet source: showAll maps to own sheets, showGroups to author
     * sheets, showToggles to user sheets, showSetters to document sheets and showDefaults to agent
     * sheets.
     */
    public void setShowAll(boolean showAll) {
        useOwnSheets = showAll;
    }

    public void setShowGroups(boolean showGroups) {
        useDocumentSheets = showGroups;
    }

    public void setShowToggles(boolean showToggles) {
        useSecondarySheets = showToggles;
    }

    public void setShowSetters(boolean showSetters) {
        useTertiarySheets = showSetters;
    }

    public void setShowDefaults(boolean showDefaults) {
        useQuaternarySheets = showDefaults;
    }

    /**
     * The remaining show setters have no effect on this provider.
     */
    public void setShowOverrides(boolean showOverrides) {
    }

    public void setShowContexts(boolean showContexts) {
    }

    public void setShowNotContexts(boolean showNotContexts) {
    }

    public void setShowHidden(boolean showHidden) {
    }

    public void setShowInherited(boolean showInherited) {
    }

    public boolean isEditable() {
        return false;
    }

    /**
     * Clears the templates and rebuilds the collector on every call; the flag does not alter what
     * happens.
     */
    public void setReadOnly(boolean clearOld) {
        templates.clear();
        ruleCollector.rebuild();
    }

    /**
     * Every observed rule is cast to a style rule, and each selector in its list yields at most
     * one template: for a rule written as h1, h2 two parse calls are made and up to two templates
     * appended. Null rules and null parse results are skipped.
     */
    protected void parseRules(StyleRuleObserver ruleCollector, ArrayList templates, ComputedStyleView document, StyleTemplateTools toolkit) {
        CSSNonOMRuleListImpl rules = ruleCollector.getObservedRules();

        if (rules != null) {
            for (int i = 0; i < rules.getLength(); i++) {

                CSSStyleRuleImpl rule = (CSSStyleRuleImpl) rules.item(i);
                if (rule != null) {
                    SelectorListImpl selectors = (SelectorListImpl) rule.getSelectorList();
                    for (int j = 0; j < selectors.getLength(); j++) {
                        StyleTemplate template = ruleParser.parseRule(rule, selectors.item(j));
                        if (template != null) {
                            templates.add(template);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the live list, not a copy; its contents are replaced by the next applyTemplate or
     * setReadOnly call.
     */
    public ArrayList getTemplates() {
        return templates;
    }

    public boolean isUseOwnSheets() {
        return useOwnSheets;
    }

    /**
     * These getters read the flags in the same order as the setters: isEnabled gives author
     * sheets, isModified user sheets, isExpanded document sheets and isSelected agent sheets.
     */
    public boolean isEnabled() {
        return useDocumentSheets;
    }

    public boolean isModified() {
        return useSecondarySheets;
    }

    public boolean isExpanded() {
        return useTertiarySheets;
    }

    public boolean isSelected() {
        return useQuaternarySheets;
    }

    /**
     * Creates the own-sheet list lazily on the first addition.
     */
    public void addStyleSheet(StyleSheet ownerStyleSheet) {
        if (styleSheets == null) {
            styleSheets = new CSSStyleSheetListImpl();
        }
        styleSheets.add(ownerStyleSheet);
    }

    public void removeStyleSheet(StyleSheet removed) {
        styleSheets.delete(removed);
    }

    public StyleSheetList getStyleSheets() {
        return styleSheets;
    }

    public String toString() {
        return ruleCollector.toString();
    }
}
