/*
 * Base requirement whose boolean value is true when a selection list is set, the list's size is
 * contained in the size set, and an optional filter accepts every entry. The value is recomputed
 * and passed to setBooleanValue whenever the list, the size set or the filter changes. A list-data
 * listener also keeps the value current as the list's contents change. Subclasses narrow the test
 * by overriding determineBooleanValue and calling the inherited check first.
 */
package com.dallator.edf.action;

import com.dallator.edf.editop.EditFilter;
import com.dallator.edf.editop.SelectionListModel;
import com.dallator.util.ElementNames;
import com.dallator.util.GeneralUtils;
import com.dallator.util.action.BaseRequirement;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.w3c.dom.ranges.Range;

public class ElementListRequirement extends BaseRequirement {

  private SelectionListModel elementList = null;
  
  private ListChangeListener listListener = null;
  
  private ElementNames elementListSizeSet;
  
  private EditFilter elementHandler = null;
  
  /**
   * With no arguments there is no list and the size set is ElementNames.DEFAULT.
   */
  public ElementListRequirement() {
    this((SelectionListModel)null);
  }
  
  public ElementListRequirement(SelectionListModel elementList) {
    this(elementList, ElementNames.DEFAULT);
  }

  public ElementListRequirement(ElementNames elementListSizeSet) {
    this((SelectionListModel)null, elementListSizeSet);
  }

  /**
   * These setters call updateBooleanValue, which can reach a subclass override of
   * determineBooleanValue before that subclass's field initializers have run.
   */
  public ElementListRequirement(SelectionListModel elementList, ElementNames elementListSizeSet) {
    super();
    setElementList(elementList);
    setElementListSizeSet(elementListSizeSet);
  }
  
  /**
   * Lists are compared by identity. The single listener moves from the old list to the new one and
   * is reused, and it is dropped only when the list is set to null. The value is recomputed before
   * elementList is fired.
   */
  public void setElementList(SelectionListModel elementList) {
    if(elementList!=this.elementList) {
      SelectionListModel oldValue = this.elementList;
      if(this.elementList!=null) {
        this.elementList.removeListDataListener(listListener);
        if(elementList==null) {
          listListener = null;
        }
      }
      this.elementList = elementList;
      if(this.elementList!=null) {
        if(listListener==null) {
          listListener = new ListChangeListener();
        }
        this.elementList.addListDataListener(listListener);
      }
      updateBooleanValue();
      firePropertyChange("elementList", oldValue, elementList);
    }
  }
 
  public SelectionListModel getElementList() {
    return elementList;
  }
  
  /**
   * Size sets are also compared by identity. A null size set makes the value false.
   */
  public void setElementListSizeSet(ElementNames elementListSizeSet) {
    if(elementListSizeSet!=this.elementListSizeSet) {
      this.elementListSizeSet = elementListSizeSet;
      updateBooleanValue();
    }
  }
  
  public ElementNames getElementListSizeSet() {
    return elementListSizeSet;
  }
  
  public void setElementHandler(EditFilter elementHandler) {
    if(!GeneralUtils.isEqual(elementHandler, this.elementHandler)) {
      this.elementHandler = elementHandler;
      updateBooleanValue();
    }
  }
  
  public EditFilter getElementHandler() {
    return elementHandler;
  }
  
  protected final void updateBooleanValue() {
    setBooleanValue(determineBooleanValue());
  }
  
  /**
   * Example: if the size set contains 1 and the list has two items, the result is false before the
   * filter is consulted. With a one-item list and a filter, that single entry must be accepted.
   * When a filter is set, every entry is cast to Range before accepts is called.
   */
  protected boolean determineBooleanValue() {
    if(elementList!=null && elementListSizeSet!=null) {
      int size = elementList.getSize();
      if(elementListSizeSet.contains(size)) {
        if(elementHandler!=null) {
          for(int i = 0; i<size; i++) {
            if(!elementHandler.accepts((Range)elementList.getElementAt(i))) return false;
          }
        }
        return true;
      }
    }
    return false;
  }
  
  /**
   * Each of the three list events recomputes the whole value, not just the interval that changed.
   */
  final class ListChangeListener implements ListDataListener {
      @Override
      public void contentsChanged(ListDataEvent e) {
        updateBooleanValue();
      }
      
      @Override
      public void intervalAdded(ListDataEvent e) {
        updateBooleanValue();
      }
      
      @Override
      public void intervalRemoved(ListDataEvent e) {
        updateBooleanValue();
      }
  };
  
}
