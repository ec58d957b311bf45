/*
 * Keeps an ordered list of style sheets and relays the change events of its member sheets to this
 * list's own listeners. Adding or inserting a CSSStyleSheetImpl while this list has listeners
 * attaches the shared inner forwarder to that sheet and fires an event of type 4. Deleting fires
 * type 8 before removal and type 9 after it, then detaches the forwarder. Forwarders sit on
 * members only while this list has at least one listener: the first listener added attaches them
 * to every CSSStyleSheetImpl member, and removing the last one detaches them.
 */
package com.dallator.css.dom;

import com.dallator.css.dom.events.StyleChangeEvent;
import com.dallator.css.dom.events.StyleChangeListener;

import java.util.ArrayList;

import org.w3c.dom.stylesheets.StyleSheet;
import org.w3c.dom.stylesheets.StyleSheetList;

/**
 * <p>
 * The <code>StyleSheetList</code> object holds a collection of
 * StyleSheets.
 * </p>
 * 
 */
public class CSSStyleSheetListImpl extends AbstractCSSObjectList implements
		StyleSheetList {

	private static final long serialVersionUID = -5526953690397772192L;

	private ArrayList sheets = new ArrayList();

	/**
	 * One forwarder instance is shared by all member sheets, so it can be detached from each sheet
	 * by identity.
	 */
	private StyleSheetListChangeListener changeListener = new StyleSheetListChangeListener();

	public CSSStyleSheetListImpl() {
		super();
	}

	public CSSStyleSheetListImpl(StyleSheet sheet) {
		this();
		add(sheet);
	}

	/*
	 * Public Methods
	 */

	// StyleSheetList

	public final int getLength() {
		return this.sheets.size();
	}

	public AbstractCSSNode getItem(int index) {
		return (AbstractCSSNode) item(index);
	}

	public StyleSheet item(int index) {
		return (StyleSheet) this.sheets.get(index);
	}

	public int indexOf(AbstractCSSNode node) {
		if (node instanceof StyleSheet) {
			return this.sheets.indexOf(node);
		}
		return -1;
	}

	public void clear() {
		// Each sheet goes through delete(int) rather than a direct list clear, so removal events
		// fire and the forwarder is detached from each sheet.
		while (!this.sheets.isEmpty()) {
			delete(0);
		}
	}

	public void addStyleSheet(StyleSheet sheet) {
		add(sheet);
	}

	public void add(StyleSheet sheet) {
		// Null sheets are ignored, and the same sheet can be stored more than once because
		// ArrayList allows duplicates.
		if (sheet != null) {
			this.sheets.add(sheet);
			if (hasStyleChangeListeners()) {
				if (sheet instanceof CSSStyleSheetImpl) {
					((CSSStyleSheetImpl) sheet)
							.addStyleChangeListener(this.changeListener);
					// Only CSSStyleSheetImpl sheets produce an event here.
					fireEvent(new StyleChangeEvent(
							(CSSStyleSheetImpl) sheet,
							(short) 4, this));
				}
			}
		}
	}

	public void addStyleSheets(StyleSheetList styleSheets) {
		add(styleSheets);
	}

	public void add(StyleSheetList styleSheets) {
		if (styleSheets != null) {
			int length = styleSheets.getLength();
			for (int i = 0; i < length; i++) {
				add(styleSheets.item(i));
			}
		}
	}

	public void insert(StyleSheet sheet, int index) {
		if (sheet != null) {
			// Out-of-range indexes are clamped: -2 becomes 0, and 7 in a list of 3 becomes 3,
			// which appends.
			if (index < 0) {
				index = 0;
			}
			if (index > getLength()) {
				index = getLength();
			}
			this.sheets.add(index, sheet);
			if (hasStyleChangeListeners()) {
				if (sheet instanceof CSSStyleSheetImpl) {
					((CSSStyleSheetImpl) sheet)
							.addStyleChangeListener(this.changeListener);
					fireEvent(new StyleChangeEvent(
							(CSSStyleSheetImpl) sheet,
							(short) 4, this));
				}
			}
		}
	}

	public void insert(StyleSheetList styleSheets, int index) {
		if (styleSheets != null) {
			// Order is important
			for (int i = styleSheets.getLength() - 1; i >= 0; i--) {
				// Inserting from last to first at a fixed index keeps the source order: for A,B at
				// index 1, B goes in at 1, then A at 1 pushes B to 2.
				insert(styleSheets.item(i), index);
			}
		}
	}

	public void removeStyleSheet(StyleSheet sheet) {
		delete(sheet);
	}

	public void delete(StyleSheet sheet) {
		if (sheet != null) {
			if (hasStyleChangeListeners() && sheet instanceof CSSStyleSheetImpl) {
				// Type 8 fires before removal is tried, so it also fires for a sheet that is not
				// in this list.
				fireEvent(new StyleChangeEvent(
						(CSSStyleSheetImpl) sheet,
						(short) 8, this));
			}
			// ArrayList.remove(Object) removes only the first equal entry, and the finally block
			// detaches the forwarder even if a listener throws during the type 9 event.
			if (this.sheets.remove(sheet) && sheet instanceof CSSStyleSheetImpl) {
				try {
					fireEvent(new StyleChangeEvent(
							(CSSStyleSheetImpl) sheet,
							(short) 9, this));
				} finally {
					((CSSStyleSheetImpl) sheet)
							.removeStyleChangeListener(this.changeListener);
				}
			}
		}
	}

	public void delete(int index) {
		if (index >= 0 && index < getLength()) {
			StyleSheet sheet = (StyleSheet) this.sheets.get(index);
			if (hasStyleChangeListeners() && sheet instanceof CSSStyleSheetImpl) {
				fireEvent(new StyleChangeEvent(
						(CSSStyleSheetImpl) sheet,
						(short) 8, this));
			}
			// Removing by index shifts every later sheet down by one place.
			this.sheets.remove(index);
			if (hasStyleChangeListeners() && sheet instanceof CSSStyleSheetImpl) {
				fireEvent(new StyleChangeEvent(
						(CSSStyleSheetImpl) sheet,
						(short) 9, this));
				((CSSStyleSheetImpl) sheet)
						.removeStyleChangeListener(this.changeListener);
			}
		}
	}

	// CSSObject

	void appendCssText(StringBuffer sb) {
		int length = getLength();
		for (int i = 0; i < length; i++) {
			sb.append("[");
			// Each member is cast to AbstractCSSNode and written as "[" + its text + "]\r\n", one
			// line per sheet.
			AbstractCSSNode node = (AbstractCSSNode) item(i);
			node.appendCssText(sb);
			sb.append("]\r\n");
		}
	}

	public AbstractCSSNode getParent() {
		return null;
	}

	public AbstractCSSNode getFirstChild() {
		if (this.sheets.isEmpty()) {
			return null;
		}
		return (AbstractCSSNode) item(0);
	}

	public AbstractCSSNode getLastChild() {
		if (this.sheets.isEmpty()) {
			return null;
		}
		return (AbstractCSSNode) item(getLength() - 1);
	}

	public AbstractCSSNode getChild(int index) {
		if (index >= 0 && index < getChildCount()) {
			return getItem(index);
		}
		return null;
	}

	public int getChildCount() {
		return getLength();
	}

	public int getCSSOMType() {
		return -1;
	}

	public void addStyleChangeListener(StyleChangeListener listener) {
		boolean hadListeners = hasStyleChangeListeners();
		super.addStyleChangeListener(listener);
		// Forwarders are attached only when the count goes from none to some, so adding more
		// listeners does not register them again on members.
		if (!hadListeners && hasStyleChangeListeners()) {
			updateChildListeners(true);
		}
	}

	public void removeStyleChangeListener(StyleChangeListener listener) {
		super.removeStyleChangeListener(listener);
		// Forwarders are detached only once the last listener is gone.
		if (!hasStyleChangeListeners()) {
			updateChildListeners(false);
		}
	}

	private void updateChildListeners(boolean add) {
		int count = getChildCount();
		if (count >= 0) {
			for (int i = 0; i < count; i++) {
				// Only CSSStyleSheetImpl members carry the forwarder.
				StyleSheet child = item(i);
				if (!(child instanceof CSSStyleSheetImpl)) {
					continue;
				}
				if (add) {
					((CSSStyleSheetImpl) child)
							.addStyleChangeListener(this.changeListener);
				} else {
					((CSSStyleSheetImpl) child)
							.removeStyleChangeListener(this.changeListener);
				}
			}
		}
	}

	class StyleSheetListChangeListener implements StyleChangeListener {

		public void styleChanged(StyleChangeEvent changeEvent) {
			// Re-fires each member sheet's event unchanged to this list's own listeners.
			fireEvent(changeEvent);
		}
	}
}
