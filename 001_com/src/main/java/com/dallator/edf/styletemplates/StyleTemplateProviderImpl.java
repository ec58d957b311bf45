/*
 * Builds style templates from CSS rules. init combines the sheet lists that are switched on, lets
 * a rule selection configured with the property name -ro-style-template pick rules from them, and
 * turns each selector of each picked rule into a template through the template creator. The result
 * is kept in one list that every init or release empties first. Observation is not provided, so
 * the observe getters return false and their setters change nothing.
 */
package com.dallator.edf.styletemplates;

import com.dallator.css.dom.CSSNonOMRuleListImpl;
import com.dallator.css.dom.CSSStyleRuleImpl;
import com.dallator.css.dom.CSSStyleSheetListImpl;
import com.dallator.css.parser.SelectorListImpl;
import com.dallator.util.css.StyleRuleSelection;
import com.dallator.xml.core.model.style.StyleResolver;

import java.util.ArrayList;

import com.dallator.w3c.dom.stylesheets.StyleSheet;
import com.dallator.w3c.dom.stylesheets.StyleSheetList;

class StyleTemplateProviderImpl implements StyleTemplateProvider {

	/**
	 * The list handed out by getStyleTemplates; it is the same instance each time and is emptied
	 * by the next init or release.
	 */
	protected ArrayList styleTemplateList;
	/**
	 * Stays null until the first custom sheet is added.
	 */
	protected CSSStyleSheetListImpl customList;
	protected StyleRuleSelection selection;
	private CSSStyleTemplateCreator templateCreator;

	protected boolean useCustomSheets;
	protected boolean useUserAgentSheets;
	protected boolean useUserSheets;
	protected boolean useAuthorSheets;
	protected boolean useUserImportantSheets;

	StyleTemplateProviderImpl() {
		// By default only custom sheets and the first document list are read; the other three
		// groups are off.
		this.customList = null;
		this.useCustomSheets = true;
		this.useUserAgentSheets = true;
		this.useUserSheets = false;
		this.useAuthorSheets = false;
		this.useUserImportantSheets = false;
		styleTemplateList = new ArrayList();
		selection = new StyleRuleSelection();
		selection.setPropertyName("-ro-style-template");
		this.templateCreator = new CSSStyleTemplateCreator();
	}

	public void init(StyleResolver document, StyleTemplateTools tools,
			boolean updatePath) {
		// Clearing first keeps repeated calls from appending duplicates; with a null document the
		// list is simply left empty.
		release(updatePath);
		if (document != null) {
			CSSStyleSheetListImpl sheetList = new CSSStyleSheetListImpl();
			if (useCustomSheets) {
				// Null or empty lists are skipped, so only lists with at least one sheet are
				// combined.
				if (customList != null && customList.getLength() > 0) {
					sheetList.add(customList);
				}
			}
			if (useUserAgentSheets) {
				StyleSheetList list = document.getAuthorSheets();
				if (list != null && list.getLength() > 0) {
					sheetList.add(list);
				}
			}
			if (useUserSheets) {
				StyleSheetList list = document.getUserSheets();
				if (list != null && list.getLength() > 0) {
					sheetList.add(list);
				}
			}
			if (useAuthorSheets) {
				StyleSheetList list = document.getDocumentSheets();
				if (list != null && list.getLength() > 0) {
					sheetList.add(list);
				}
			}
			if (useUserImportantSheets) {
				StyleSheetList list = document.getAgentSheets();
				if (list != null && list.getLength() > 0) {
					sheetList.add(list);
				}
			}
			// The selection is replaced with rules from the combined list, and templates are then
			// built from that selection.
			selection.selectFromStyleSheetList(sheetList);
			initStyleTemplates(selection, styleTemplateList, document, tools);
		}
	}

	public void release(boolean updatePath) {
		styleTemplateList.clear();
		selection.unselect();
	}

	protected void initStyleTemplates(StyleRuleSelection selection,
			ArrayList templates, StyleResolver document,
			StyleTemplateTools tools) {
		CSSNonOMRuleListImpl ruleList = selection.getList();
		// A null rule list or null rule entries yield no templates.
		if (ruleList != null) {
			for (int i = 0; i < ruleList.getLength(); i++) {
				CSSStyleRuleImpl rule = (CSSStyleRuleImpl) ruleList.item(i);
				if (rule != null) {
					SelectorListImpl selectorList = (SelectorListImpl) rule.getSelectorList();
					// One rule can give several templates: a rule whose selector list has two
					// selectors, such as "h1, h2", produces up to two templates, and the creator
					// may return null for either.
					for (int j = 0; j < selectorList.getLength(); j++) {
						StyleTemplate template = templateCreator.create(rule, selectorList.item(j));
						if (template!= null) {
							templates.add(template);
						}
					}
				}
			}
		}
	}

	public ArrayList getStyleTemplates() {
		return styleTemplateList;
	}

	public boolean isObservationFeatureProvided() {
		return false;
	}

	public boolean isUseCustomSheets() {
		return useCustomSheets;
	}

	public boolean isUseUserAgentSheets() {
		return useUserAgentSheets;
	}

	public boolean isUseUserSheets() {
		return useUserSheets;
	}

	public boolean isUseAuthorSheets() {
		return useAuthorSheets;
	}

	public boolean isUseUserImportantSheets() {
		return useUserImportantSheets;
	}

	public boolean isObserveCustomSheets() {
		return false;
	}

	public boolean isObserveUserAgentSheets() {
		return false;
	}

	public boolean isObserveUserSheets() {
		return false;
	}

	public boolean isObserveAuthorSheets() {
		return false;
	}

	public boolean isObserveUserImportantSheets() {
		return false;
	}

	public void addCustomStyleSheet(StyleSheet sheet) {
		// The list is created lazily, so getCustomStyleSheets returns null until a sheet is added.
		if (customList == null) {
			customList = new CSSStyleSheetListImpl();
		}
		customList.add(sheet);
	}

	public void removeCustomStyleSheet(StyleSheet sheet) {
		// Does nothing when no custom sheet was ever added.
		if (customList != null) {
			customList.delete(sheet);
		}
	}

	public StyleSheetList getCustomStyleSheets() {
		return customList;
	}

	public void setUseCustomSheets(boolean use) {
		this.useCustomSheets = use;
	}

	public void setUseUserAgentSheets(boolean use) {
		this.useUserAgentSheets = use;
	}

	public void setUseUserSheets(boolean use) {
		this.useUserSheets = use;
	}

	public void setUseAuthorSheets(boolean use) {
		this.useAuthorSheets = use;
	}

	public void setUseUserImportantSheets(boolean use) {
		this.useUserImportantSheets = use;
	}

	public void setObserveCustomSheets(boolean observeSheet) {
	}

	public void setObserveUserAgentSheets(boolean observeSheet) {
	}

	public void setObserveUserSheets(boolean observeSheet) {
	}

	public void setObserveAuthorSheets(boolean observeSheet) {
	}

	public void setObserveUserImportantSheets(boolean observeSheet) {
	}

	public String toString() {
		return selection.toString();
	}

}
