/*
 * Links an element to a page name and to the page box it lands on, and orders entries by their
 * position in the document.
 */
package com.dallator.xml.core.view.css.running;

import com.dallator.xml.core.view.css.BoxView;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

class PageRuleEntry implements Comparable<PageRuleEntry>{
	private PageRuleGroup owner;
	private Element element;
	private String pageName;
	private BoxView pageBox;

	PageRuleEntry(PageRuleGroup owner, Element e, String pageName) {
		this.owner = owner;
		this.element = e;
		this.pageName = pageName;
	}

	public Element getElement() {
		return element;
	}

	public String getPageName() {
		return pageName;
	}

	public void setPageBox(BoxView pageBox) {
		// Only a different box, compared by identity, invalidates the owning group's page boxes;
		// setting the same box again does nothing.
		if (pageBox != this.pageBox) {
			this.pageBox = pageBox;
			owner.invalidateBoxes();
		}
	}

	public BoxView getPageBox() {
		return pageBox;
	}

	@Override
	public int compareTo(PageRuleEntry o) {
		// An entry sorts after nodes that precede it and after its ancestors. A result with
		// none of the tested flags set compares as 0.
		int pos = element.compareDocumentPosition(o.getElement());
		// Example: if o's element is an ancestor of this one, pos has CONTAINS set and 1 is
		// returned.
		if ((pos & Node.DOCUMENT_POSITION_CONTAINS) != 0)
			return 1;
		if ((pos & Node.DOCUMENT_POSITION_CONTAINED_BY) != 0)
			return -1;
		if ((pos & Node.DOCUMENT_POSITION_PRECEDING) != 0)
			return 1;
		if ((pos & Node.DOCUMENT_POSITION_FOLLOWING) != 0)
			return -1;
		return 0;
	}
}
