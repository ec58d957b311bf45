/*
 * Counts DOM mutations between changes to an element list and prints one line per change: the
 * mutation count, the list size at the previous change, and their ratio. setDocument points the
 * mutation counter at the document. setElementList registers a listener so that every add, remove
 * or content change in the list triggers reportOperationCounts.
 */
package com.dallator.edf.editop;

import com.dallator.util.dom.MutationCounter;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.w3c.dom.Document;

class OperationProfiler
{

  private Document document;
  private MutationCounter mutationCounter = new MutationCounter();
  private ElementList elementList;
  private ElementListListener listener;
  private int lastSize;

  /**
   * Creates a new OperationProfiler.
   */
  public OperationProfiler()
  {
    this.mutationCounter.setEnabled(true);
  }


  public void setDocument(Document document)
  {
    if (document != this.document)
    {
      this.document = document;
      this.mutationCounter.setDocument(document);
    }
  }


  public Document getDocument()
  {
    return document;
  }


  public void setElementList(ElementList elementList)
  {
    if (elementList != this.elementList)
    {
      if (this.elementList != null)
      {
        // The old list is detached first, so only the current list can trigger reports.
        this.elementList.removeListDataListener(this.listener);
      }
      this.elementList = elementList;
      if (this.elementList != null)
      {
        if (this.listener == null)
        {
          this.listener = new ElementListListener();
        }
        this.elementList.addListDataListener(this.listener);
      }
      else
      {
        this.listener = null;
      }
    }
  }


  public ElementList getElementList()
  {
    return elementList;
  }


  final class ElementListListener
    implements
      ListDataListener
  {
    public void contentsChanged(ListDataEvent e)
    {
      reportOperationCounts();
    }

    public void intervalAdded(ListDataEvent e)
    {
      reportOperationCounts();
    }

    public void intervalRemoved(ListDataEvent e)
    {
      reportOperationCounts();
    }
  }


  void reportOperationCounts()
  {
    int totalCount = this.mutationCounter.getTotalCount();
    if (totalCount > 0)
    {
      // Both values are doubles, so a lastSize of 0 (before any report) gives Infinity instead of
      // throwing. For example, 30 mutations after a size of 10 print "30, 10, 3.0".
      double operationCount = (double)totalCount / (double)this.lastSize;
      System.out.println(""+totalCount+", "+this.lastSize+", "+operationCount);
    }
    // Resetting here and saving the new size means the next report only covers mutations made
    // after this list change.
    this.mutationCounter.reset();
    this.lastSize = this.elementList.getSize();
  }

}
