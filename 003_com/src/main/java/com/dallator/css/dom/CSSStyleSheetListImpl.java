/*
 * Keeps an ordered list of style sheets and serves as the root of a CSS node tree, with the sheets
 * as its children. When a sheet is added or inserted, its source origin is set to this list's
 * origin if it is still UNKNOWN. Change events from member CSSStyleSheetImpl sheets are relayed to
 * this list's own listeners through one shared inner listener. That relay is attached to members
 * only while the list has listeners. Adding fires a type 4 event; deleting fires type 8 before
 * removal and type 9 after it.
 */
package com.dallator.css.dom;

import com.dallator.css.dom.event.StyleChangeEvent;
import com.dallator.css.dom.event.StyleChangeListener;
import com.dallator.w3c.dom.stylesheets.StyleSheet;
import com.dallator.w3c.dom.stylesheets.StyleSheetList;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;
import com.dallator.xml.core.bom.script.proto.ProtoStyleSheetList;

import java.util.ArrayList;

public class CSSStyleSheetListImpl extends AbstractCSSObjectList implements StyleSheetList, ProtoStyleSheetList {

  private static final long SERIAL_VERSION_UID_UNUSED = -5526953690397772192L;

  /**
   * Backing store in insertion order; add does not check for duplicates, so the same sheet can
   * appear more than once.
   */
  private ArrayList<StyleSheet> sheets = null;
  /**
   * Non-static inner class, so fireEvent here goes to the enclosing list's listeners, re-emitting
   * each member sheet's event unchanged.
   */
  class StyleSheetListChangeListener implements StyleChangeListener {
    
    /**
     * Simply delegates the event to the registered listeners.
     */
    @Override
    public void styleChanged(StyleChangeEvent e) {
      fireEvent(e);
    }
  };
   
  /**
   * One instance is registered on every member sheet, and the same object is passed to
   * removeStyleChangeListener, so it must not be replaced while sheets hold it.
   */
  private StyleSheetListChangeListener changeListener = new StyleSheetListChangeListener();

  /**
   * The constructor for the css object model.
   */
  public CSSStyleSheetListImpl(SourceInfo.SourceOrigin origin) {
    this.sheets = new ArrayList<StyleSheet>();
    this.origin = origin;
  }

  public CSSStyleSheetListImpl() {
    this(SourceInfo.SourceOrigin.UNKNOWN);
  }

  public CSSStyleSheetListImpl(StyleSheet sheet) {
    // The sheet's origin is used only when it is an AbstractCSSNode with source info enabled;
    // otherwise the list starts as UNKNOWN.
    this(sheet instanceof AbstractCSSNode && (((AbstractCSSNode) sheet).isSourceInfoEnabled()) ? ((AbstractCSSNode) sheet).getSourceInfo().getOrigin() : SourceInfo.SourceOrigin.UNKNOWN);
    add(sheet);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final int getLength() {
    return sheets.size();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public AbstractCSSNode getItem(int index) {
    return (AbstractCSSNode)item(index);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public StyleSheet item(int index) {
    // An out-of-range index yields null instead of an exception, which getItem and the child
    // accessors pass through.
    try {
      return sheets.get(index);
    } catch (IndexOutOfBoundsException e) {
      return null;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int indexOf(AbstractCSSNode sheet) {
    // Anything that is not a StyleSheet gives -1; otherwise this is the index of the first equal
    // entry.
    return sheet instanceof StyleSheet ? sheets.indexOf((StyleSheet)sheet) : -1;
  }

  public void clear() {
    // Removing through delete(0) instead of clearing the list fires the type 8 and 9 events and
    // detaches the relay for each sheet.
    while (!sheets.isEmpty()) {
      delete(0);
    }
  }

  public void addStyleSheet(StyleSheet styleSheet) {
    add(styleSheet);
  }

  public void add(StyleSheet styleSheet) {
    if (styleSheet == null) {
      return;
    }

    sheets.add(styleSheet);

    // The origin is filled in only while still UNKNOWN, so a sheet keeps the first origin it was
    // given. The cascade ranks rules by it, so a list's own origin is recorded in any case.
    if (styleSheet instanceof AbstractCSSNode && (origin != SourceInfo.SourceOrigin.UNKNOWN || isSourceInfoEnabled() || ((AbstractCSSNode) styleSheet).isSourceInfoEnabled())) {
      AbstractCSSNode n = (AbstractCSSNode) styleSheet;
      SourceInfo info = n.getSourceInfo();
      if (info.getOrigin() == SourceInfo.SourceOrigin.UNKNOWN) {
        info.setOrigin(origin);
      }
    }

    // Without listeners the relay is not attached here; addStyleChangeListener attaches it to all
    // children later, when the first listener arrives.
    if (hasStyleChangeListener()) {
      if (styleSheet instanceof CSSStyleSheetImpl) {
        ((CSSStyleSheetImpl) styleSheet).addStyleChangeListener(changeListener);
      }
      fireEvent(new StyleChangeEvent((CSSStyleSheetImpl)styleSheet, (short) 4, this));
    }
  }

  public void addStyleSheets(StyleSheetList styleSheetList) {
    add(styleSheetList);
  }

  public void add(StyleSheetList styleSheetList) {
    if (styleSheetList == null) {
      return;
    }

    // Each sheet goes through add, so null entries are skipped and origins and events are handled
    // per sheet.
    int len = styleSheetList.getLength();
    for (int i=0; i < len; i++) {
      add(styleSheetList.item(i));
    }
  }

  public void insert(StyleSheet sheet, int index) {
    insert(sheet, index, false);
  }

  public void insert(StyleSheet styleSheet, int index, boolean supressFireEvents) {
    if (styleSheet == null) {
      return;
    }

    // Out-of-range indexes are clamped, not rejected: with 4 sheets, index -3 becomes 0 and index
    // 10 becomes 4, an append.
    if (index < 0 ) {
      index = 0;
    }

    if (index > getLength()) {
      index = getLength();
    }

    sheets.add(index, styleSheet);

    if (styleSheet instanceof AbstractCSSNode) {
      AbstractCSSNode n = (AbstractCSSNode)styleSheet;
      // Here only this list's own origin or flag decides whether the origin is filled in.
      if (origin != SourceInfo.SourceOrigin.UNKNOWN || isSourceInfoEnabled()) {
        SourceInfo info = n.getSourceInfo();
        if (info.getOrigin() == SourceInfo.SourceOrigin.UNKNOWN) {
          info.setOrigin(origin);
        }
      }
    }

    // With events suppressed, the relay is not attached either, so such a sheet's changes are not
    // forwarded until the listener set empties and fills again.
    if (!supressFireEvents && hasStyleChangeListener()) {
      if (styleSheet instanceof CSSStyleSheetImpl) {
        ((CSSStyleSheetImpl) styleSheet).addStyleChangeListener(changeListener);
      }
      fireEvent(new StyleChangeEvent((CSSStyleSheetImpl)styleSheet, (short) 4, this));
    }
  }

  public void insert(StyleSheetList sheets, int index) {
    insert(sheets, index, false);
  }

  public void insert(StyleSheetList styleSheetList, int index, boolean supressFireEvents) {
    if (styleSheetList != null) {
      // Example: inserting [A, B] at 1 into [X, Y] puts B at 1, then A at 1, giving [X, A, B, Y].
      for (int i = styleSheetList.getLength()-1; i >= 0; i--) {// backwards to save index (front insertion!)
        insert(styleSheetList.item(i), index, supressFireEvents);
      }
    }
  }

  public void removeStyleSheet(StyleSheet styleSheet) {
    delete(styleSheet);
  }

  public void delete(StyleSheet sheet) {
    if (sheet == null) {
      return;
    }

    // Type 8 fires even if the sheet is not in the list; type 9 fires only when remove actually
    // found it.
    if (hasStyleChangeListener() && (sheet instanceof CSSStyleSheetImpl)) {
      fireEvent(new StyleChangeEvent((CSSStyleSheetImpl) sheet, (short) 8, this));
    }

    if (sheets.remove(sheet)) {
      if (sheet instanceof CSSStyleSheetImpl) {
        // The finally block detaches the relay even if a listener throws while handling the type 9
        // event.
        try {
          fireEvent(new StyleChangeEvent((CSSStyleSheetImpl) sheet, (short) 9, this));
        } finally {
          ((CSSStyleSheetImpl) sheet).removeStyleChangeListener(changeListener);
        }
      }
    }
  }

  public void delete(int index) {
    // An index outside 0 to length minus 1 is ignored without an event.
    if (index >= 0 && index < getLength()) {
      StyleSheet sheet = sheets.get(index);
      if (hasStyleChangeListener() && (sheet instanceof CSSStyleSheetImpl)) {
        fireEvent(new StyleChangeEvent((CSSStyleSheetImpl) sheet, (short) 8, this));
      }
      sheets.remove(index);
      if (hasStyleChangeListener() && (sheet instanceof CSSStyleSheetImpl)) {
        fireEvent(new StyleChangeEvent((CSSStyleSheetImpl) sheet, (short) 9, this));
        ((CSSStyleSheetImpl) sheet).removeStyleChangeListener(changeListener);
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  void appendCssText(StringBuilder b) {
    // Each sheet's text is wrapped in square brackets and ended with a carriage return and line
    // feed.
    for (int i=0, len =getLength(); i < len; i++) {
      b.append("[");
      ((AbstractCSSNode)item(i)).appendCssText(b);
      b.append("]\r\n");
    }
  }

  /**
   * Fixed at construction; add and insert copy it into sheets whose own origin is still UNKNOWN.
   */
  private final SourceInfo.SourceOrigin origin;

  /**
   * {@inheritDoc}
   */
  @Override
  public AbstractCSSNode getParent() {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public AbstractCSSNode getFirstChild() {
    return sheets.isEmpty() ? null : (AbstractCSSNode)item(0);
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public AbstractCSSNode getLastChild() {
    return sheets.isEmpty() ? null : (AbstractCSSNode)item(getLength() - 1);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public AbstractCSSNode getChild(int index) {
    return index < 0 || index >= getChildCount() ? null : (AbstractCSSNode)item(index);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getChildCount() {
    return getLength();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getCSSOMType() {
    return -1;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void addStyleChangeListener(StyleChangeListener l) {
    // Children are registered only on the change from no listeners to some, so more listeners on
    // the list do not add the relay to a sheet again.
    boolean before = hasStyleChangeListener();
    super.addStyleChangeListener(l);

    if (!before && hasStyleChangeListener()) {
      updateChildListeners(true);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void removeStyleChangeListener(StyleChangeListener l) {
    super.removeStyleChangeListener(l);

    // Once the last listener is gone, the relay is taken off every child, so member sheets stop
    // forwarding to this list.
    if (!hasStyleChangeListener()) {
      updateChildListeners(false);
    }
  }

  /**
   * Registers/unregisters the listener of this list as listener of its children, depending on the value of 'add'
   *
   * @param add to add or remove the listener to the child
   */
  private void updateChildListeners(boolean add) {
    int len = getChildCount();
    if (len >= 0) {
      for (int i = 0; i < len; i++) {
        if (add) {
          ((CSSStyleSheetImpl) getChild(i)).addStyleChangeListener(changeListener);
        } else {
          ((CSSStyleSheetImpl) getChild(i)).removeStyleChangeListener(changeListener);
        }
      }
    }
  }

  /**
   * When set, add and insert stamp origins even if this list's origin is UNKNOWN.
   */
  private boolean sourceInfoEnabled = false;

  @HideFromJs
  public void setSourceInfoEnabled(boolean sourceInfoEnabled) {
    this.sourceInfoEnabled = sourceInfoEnabled;
  }
  
  @Override
  @HideFromJs
  public boolean isSourceInfoEnabled() {
    return sourceInfoEnabled;
  }
}
