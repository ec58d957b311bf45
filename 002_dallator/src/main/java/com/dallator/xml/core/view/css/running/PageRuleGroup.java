/*
 * Tracks, for one page name, the elements bound to it as sorted rule entries and the page boxes
 * that use it; both lists are created lazily. Adding or removing a rule invalidates every
 * registered page box. findRuleByPosition picks an entry relative to a box's page.
 */
package com.dallator.xml.core.view.css.running;

import com.dallator.xml.core.view.css.BoxView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.stylesheets.StyleSheet;

class PageRuleGroup {
	private String pageName;
	private ElementRuleCollection rules;
	private List<BoxView> pageBoxes;

	public PageRuleGroup(String pageName) {
		this.pageName = pageName;
	}

	/**
	 * True when neither list holds anything, including when neither list was ever created.
	 */
	public boolean isUnused() {
		return !hasRules() && !hasPageBoxes();
	}

	PageRuleEntry addRule(Element e) {
		if (rules == null) {
			rules = new ElementRuleCollection();
		}
		PageRuleEntry rule = new PageRuleEntry(this, e, pageName);
		rules.add(rule);
		invalidateBoxes();
		return rule;
	}

	PageRuleEntry removeRule(Element e) {
		PageRuleEntry result = null;
		if (e != null && hasRules()) {
			result = rules.removeRule(e);
			invalidateBoxes();
		}
		return result;
	}

	public boolean hasRules() {
		return rules != null && !rules.isEmpty();
	}

	public PageRuleEntry getRule(Element e) {
		if (rules != null) {
			return rules.getRule(e);
		}
		return null;
	}

	/**
	 * Walks entries in document order, skips those without a page, and expects page numbers not to
	 * decrease. With entries on pages 1, 3, 3 and 5 and the box on page 3: start gives the page-1
	 * entry, first gives the first page-3 entry, last gives the second, first-except gives null,
	 * and any other pos gives the page-1 entry. On page 4 every pos gives the second page-3 entry.
	 */
	public PageRuleEntry findRuleByPosition(BoxView box, String pos) {
		if (rules != null) {
			int pageNr = box.getPageBox().getPageNumber();
			PageRuleEntry result = null;
			for (int i = 0; i < rules.size(); i++) {
				PageRuleEntry e = rules.getRuleAt(i);
				BoxView pBox = e.getPageBox();
				if (pBox == null || pBox.getPageBox() == null) {
					continue;
				}
				int nr = pBox.getPageBox().getPageNumber();
				if (nr < pageNr) {
					result = e;
				} else if (nr == pageNr) {
					if (pos.equals("start")) {
						return result;
					} else if (pos.equals("first")) {
						return e;
					} else if (pos.equals("last")) {
						result = e;
					} else if (pos.equals("first-except")) {
						return null;
					}
				} else if (nr > pageNr) {
					return result;
				}
			}
			return result;
		}
		return null;
	}

	/**
	 * Returns null, not an empty collection, before any rule was added.
	 */
	Collection<PageRuleEntry> getRules() {
		return rules != null ? rules.getRules() : null;
	}

	void addPageBox(BoxView pageBox) {
		if (pageBoxes == null) {
			pageBoxes = new ArrayList<>();
		}
		pageBoxes.add(pageBox);
		Collections.sort(pageBoxes);
	}

	void removePageBox(BoxView box) {
		if (pageBoxes != null) {
			pageBoxes.remove(box);
		}
	}

	void invalidateBoxes() {
		if (pageBoxes != null) {
			for(BoxView page : pageBoxes) {
				page.invalidate((short) 2);
			}
		}
	}

	public boolean hasPageBoxes() {
		return pageBoxes != null && !pageBoxes.isEmpty();
	}

	List<BoxView> getPageBoxes() {
		return pageBoxes;
	}

	public StyleSheet getStyleSheet(Element element) {
		return null;
	}

	public String getPageName() {
		return pageName;
	}
}
