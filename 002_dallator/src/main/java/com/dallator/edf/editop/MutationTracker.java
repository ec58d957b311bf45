/*
 * Links a MutationCounter watching a DOM Document to an ElementList model. Each add, remove or
 * change event on the list prints how many document mutations were counted since the previous
 * event, next to the list size taken at that time. It then restarts the count. The counter is
 * enabled in the constructor, so counting begins once setDocument supplies a document.
 */
package com.dallator.edf.editop;

import com.dallator.util.dom.MutationCounter;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.w3c.dom.Document;

class MutationTracker
{
  private Document           document;
  private MutationCounter    counter;
  private ElementList        listModel;
  private ListChangeListener listener;
  /**
   * List size captured at the last reset. It starts at 0, so a first report uses floating-point
   * division by zero and prints Infinity rather than throwing.
   */
  private int                baseCount;

  public MutationTracker()
  {
    super();
    counter = new MutationCounter();
    counter.setEnabled(true);
  }

// ------------------------------------------- type specific ---

  public void setDocument(Document document)
  {
    // Rebinding the counter only happens when the document actually changes.
    if (document != this.document) {
      this.document = document;
      counter.setDocument(document);
    }
  }

  public Document getDocument()
  {
    return document;
  }

  public void setListModel(ElementList listModel)
  {
    if (listModel != this.listModel) {
      // The listener is detached from the old model before the swap, so the old model stops
      // triggering reports.
      if (this.listModel != null) {
        this.listModel.removeListDataListener(listener);
      }
      this.listModel = listModel;
      if (this.listModel != null) {
        // One listener instance is reused across models and dropped when the model is set to null.
        if (listener == null) {
          listener = new ListChangeListener();
        }
        this.listModel.addListDataListener(listener);
      }
      else {
        listener = null;
      }
    }
  }

  public ElementList getListModel()
  {
    return listModel;
  }

  /**
   * Prints the mutation count since the last call together with the previous
   * list size, then resets the counter and remembers the current list size.
   */
  void reportAndReset()
  {
    int count = counter.getTotalCount();
    if (count > 0) {
      // For example, 30 mutations against a base of 12 print "30, 12, 2.5".
      double factor = count / (double) baseCount;
      System.out.println("" + count + ", " + baseCount + ", " + factor);
    }
    counter.reset();
    // The size is read after the counter reset, so the next report is measured against the list as
    // it stands after this event.
    baseCount = listModel.getSize();
  }

// ---------------------------------------------------------------------------
//                                                                         ---
//                                                 Inner class ListChangeListener
//                                                                         ---
// ---------------------------------------------------------------------------

  final class ListChangeListener implements ListDataListener
  {
    @Override
    public void contentsChanged(ListDataEvent event)
    {
      reportAndReset();
    }

    @Override
    public void intervalAdded(ListDataEvent event)
    {
      reportAndReset();
    }

    @Override
    public void intervalRemoved(ListDataEvent event)
    {
      reportAndReset();
    }
  }
}
