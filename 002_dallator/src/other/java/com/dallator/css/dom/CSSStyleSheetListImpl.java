package com.dallator.css.dom;

import com.dallator.css.dom.events.StyleChangeEvent;
import com.dallator.css.dom.events.StyleChangeListener;

import java.util.ArrayList;

import org.w3c.dom.stylesheets.StyleSheet;
import org.w3c.dom.stylesheets.StyleSheetList;

/**
 * An ordered collection of {@link StyleSheet}s which supports modification of included stylesheets.
 */
public class CSSStyleSheetListImpl extends AbstractCSSObjectList implements StyleSheetList {

    private static final long serialVersionUID = -5526953690397772192L;

    //~--- fields ---------------------------------------------------------------
    private ArrayList	sheets = new ArrayList();
    /**
     * Forwards change events from member sheets to this list's own listeners. It is attached to
     * member sheets only while the list itself has listeners.
     */
    private StyleSheetListChangeListener listChangeListener = new StyleSheetListChangeListener();

    //~--- constructors ---------------------------------------------------------
    /**
     * Default contructor which initializes an empty {@link StyleSheetList}
     */
    public CSSStyleSheetListImpl() {
        super();
    }

    /**
     * Constructs a {@link StyleSheetList} which initially contains the passed {@link StyleSheet} object.
     * @param sheet Initially to be added {@link StyleSheet}
     */
    public CSSStyleSheetListImpl(StyleSheet sheet) {
        super();
        add(sheet);
    }

	//~--- methods --------------------------------------------------------------

	// ############################### StyleSheetList implementation #################################
	/**
	 * Number of {@link StyleSheet}s in this list. The range of valid child object indices is 0 to <code>length-1</code> inclusive.
	 * @return the
	 * number of StyleSheet objects in this StyleSheetList
	 */
    public final int getLength() {
        return sheets.size();
    }

	public AbstractCSSNode getItem(int i) {
		return (AbstractCSSNode)item(i);
	}

	/**
     * Returns the style sheet at the <code>index</code>th position in the StyleSheetList.
     * @param index Index into the collection.
     * @return The <code>index</code>th <code>StyleSheet</code> object in the
     * collection.
     */
    public StyleSheet item(int index) {
        return (StyleSheet) sheets.get(index);
    }

	/**
	 * Returns the current index of the {@link StyleSheet} in this {@link StyleSheetList}
	 * @param sheet {@link StyleSheet} whose index should be determined
	 * @return index of the {@link StyleSheet} in this {@link StyleSheetList}
	 */
    public int indexOf(AbstractCSSNode sheet) {
        // Anything that is not a StyleSheet yields -1 without searching. Equality follows
        // ArrayList.indexOf.
        if (sheet instanceof StyleSheet) {
            return sheets.indexOf(sheet);
        }
        return -1;
    }

    // ################################ Modification methods ###############################//
    /**
     * Removes all {@link StyleSheet}s from this {@link StyleSheetList}
     */
    public void clear() {
        // Removes from the front one at a time, so every sheet gets its removal events and loses
        // the forwarding listener.
        while (!sheets.isEmpty()) {
            delete(0);
        }
    }

    /**
     * Adds the passed {@link StyleSheet} to this {@link StyleSheetList}
     * @param sheet {@link StyleSheet} to be added
     */
    public void addStyleSheet(StyleSheet sheet) {
        add(sheet);
    }

    /**
     * Adds the passed {@link StyleSheet} to this {@link StyleSheetList}
     * @param sheet {@link StyleSheet} to be added
     */
    public void add(StyleSheet sheet) {
        // Null is ignored and duplicates are allowed. The forwarding listener is attached only
        // when someone is listening to this list.
        if (sheet != null) {
        	sheets.add(sheet);
			if (hasStyleChangeListeners()) {
				if (sheet instanceof CSSStyleSheetImpl) {
					((CSSStyleSheetImpl) sheet).addStyleChangeListener(listChangeListener);
				}
				fireEvent(new StyleChangeEvent((CSSStyleSheetImpl)sheet, (short) 4, this));
			}
        }
    }

	/**
	 * Adds the passed {@link StyleSheetList} to this {@link StyleSheetList}
	 * @param sheets {@link StyleSheetList} to be added
	 */
	public void addStyleSheets(StyleSheetList sheets) {
		add(sheets);
	}

    /**
     * Adds the passed {@link StyleSheetList} to this {@link StyleSheetList}
     * @param sheets {@link StyleSheetList} to be added
     */
    public void add(StyleSheetList sheets) {
        if (sheets != null) {
            for (int i = 0, l = sheets.getLength(); i < l; i++) {
                add(sheets.item(i));
            }
        }
    }

    /**
     * Inserts the passed {@link StyleSheet} to this {@link StyleSheetList} at index.
     * @param sheet {@link StyleSheet} to be inserted
     * @param index The index of the newly inserted root rule in this collection, or a value greater than or equal to the number of items
     *            in this StyleSheetList to insert the rule at the end of the list.
     */
    public void insert(StyleSheet sheet, int index) {
        if (sheet != null) {
            // The index is clamped to 0..length, so an out-of-range index means insert at the
            // front or append rather than an error.
            if (index < 0) {
                index = 0;
            }

            if (index > getLength()) {
                index = getLength();
            }

            sheets.add(index, sheet);
			if (hasStyleChangeListeners()) {
				if (sheet instanceof CSSStyleSheetImpl) {
					((CSSStyleSheetImpl) sheet).addStyleChangeListener(listChangeListener);
				}
				fireEvent(new StyleChangeEvent((CSSStyleSheetImpl)sheet, (short) 4, this));
			}
        }
    }

	/**
	 * Inserts the passed {@link StyleSheetList} to this {@link StyleSheetList} at index.
	 * @param sheets {@link StyleSheetList} to be inserted
	 * @param index The index of the newly inserted root rule in this collection, or a value greater than or equal to the number of items
	 *            in this StyleSheetList to insert the rule at the end of the list.
	 */
	public void insert(StyleSheetList sheets, int index) {
		if (sheets != null) {
			// Walks the source backwards, inserting each sheet at the same index so they end up in
			// source order. Inserting [A,B] at 1 into [X,Y] gives [X,B,Y], then [X,A,B,Y].
			for (int i = sheets.getLength() - 1; i >= 0; i--) {
				insert(sheets.item(i), index);
			}
		}
	}

	/**
	 * Removes the passed {@link StyleSheet} object from this {@link StyleSheetList}
	 * @param sheet {@link StyleSheet} to be deleted
	 */
	public void removeStyleSheet(StyleSheet sheet) {
		delete(sheet);
	}

	/**
	 * Removes the passed {@link StyleSheet} object from this {@link StyleSheetList}
	 * @param sheet {@link StyleSheet} to be deleted
	 */
	public void delete(StyleSheet sheet) {
        if (sheet != null) {
			if (hasStyleChangeListeners() && sheet instanceof CSSStyleSheetImpl) {
				fireEvent(new StyleChangeEvent((CSSStyleSheetImpl)sheet, (short) 8, this));
			}
			// The listener is removed in the finally block, so it is detached even if a listener
			// throws while handling the removal event.
			if (sheets.remove(sheet)) {
				if (sheet instanceof CSSStyleSheetImpl) {
					try {
						fireEvent(new StyleChangeEvent((CSSStyleSheetImpl)sheet, (short) 9, this));
					} finally {
						((CSSStyleSheetImpl) sheet).removeStyleChangeListener(listChangeListener);
					}
				}
			}
        }
    }

    /**
     * Removes the {@link StyleSheet} at position <code>index</code> from this {@link StyleSheetList}
     * @param index to be removed from this {@link StyleSheetList}, a {@link StyleSheet} at index must exist
     */
    public void delete(int index) {
        // An out-of-range index is silently ignored.
        if ((index >= 0) && (index < getLength())) {
            StyleSheet sheet = (StyleSheet) sheets.get(index);
			if (hasStyleChangeListeners() && sheet instanceof CSSStyleSheetImpl) {
				fireEvent(new StyleChangeEvent((CSSStyleSheetImpl)sheet, (short) 8, this));
			}
			sheets.remove(index);
			if (hasStyleChangeListeners() && sheet instanceof CSSStyleSheetImpl) {
				fireEvent(new StyleChangeEvent((CSSStyleSheetImpl)sheet, (short) 9, this));
				((CSSStyleSheetImpl) sheet).removeStyleChangeListener(listChangeListener);
			}
        }
    }

	@Override
	void appendCssText(StringBuffer buffer) {
		int length = getLength();

		for (int i=0; i<length; i++) {
			// Each sheet's text is wrapped in square brackets and followed by CRLF.
			buffer.append("[");
			((AbstractCSSNode) item(i)).appendCssText(buffer);
			buffer.append("]\r\n");
		}
	}

	/**
	 * @return always null for {@link StyleSheetList}s
	 */
	public AbstractCSSNode getParent() {
		return null;
	}

	public AbstractCSSNode getFirstChild() {
		if (sheets.isEmpty()) {
			return null;
		}
		return (AbstractCSSNode) item(0);
	}

	public AbstractCSSNode getLastChild() {
		if (sheets.isEmpty()) {
			return null;
		}
		return (AbstractCSSNode) item(getLength() - 1);
	}

	public AbstractCSSNode getChild(int index) {
		// Returns null for an out-of-range index instead of throwing.
		if (index >=0 && index < getChildCount()) {
			return (AbstractCSSNode) item(index);
		} else {
			return null;
		}
	}

	public int getChildCount() {
		return getLength();
	}

	@Override
	public int getCSSOMType() {
		return -1;
	}

	@Override
	public void addStyleChangeListener(StyleChangeListener listener) {
		// Children are wired only on the transition from no listeners to some. Later listeners
		// reuse the existing forwarding.
		boolean hadListeners = hasStyleChangeListeners();
			super.addStyleChangeListener(listener);
	  	if (!hadListeners && hasStyleChangeListeners()) {
		  	updateChildListeners(true);
	  	}
	}

	@Override
	public void removeStyleChangeListener(StyleChangeListener listener) {
		super.removeStyleChangeListener(listener);
	  	// The forwarding listener is detached from all sheets once the last listener of this list
	  	// is gone.
	  	if (!hasStyleChangeListeners()) {
		  	updateChildListeners(false);
	  	}
	}

	private void updateChildListeners(boolean attach) {
		int count = getChildCount();

		if (count >= 0) {
			for (int i = 0; i < count; i++) {
			  	if (attach) {
					((CSSStyleSheetImpl)getChild(i)).addStyleChangeListener(listChangeListener);
				} else {
					((CSSStyleSheetImpl)getChild(i)).removeStyleChangeListener(listChangeListener);
				}
			}
		}
	}

	class StyleSheetListChangeListener implements StyleChangeListener {

		public void styleChanged(StyleChangeEvent changeEvent) {
		  	// Re-fires the same event object on the list, so its source is still the sheet that
		  	// changed.
		  	CSSStyleSheetListImpl.this.fireEvent(changeEvent);
		}
	}
}
