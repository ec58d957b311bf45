/*
 * Shows a transformed view of another element list. Whenever the source, the transform or the
 * source contents change, the transform runs again and this list fires a contents change over all
 * its entries. Reads go to the last transformed model, while the selection descriptor comes from
 * the source list.
 */
package com.dallator.edf.editop;

import com.dallator.edf.caret.CaretSelection;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class AdjustedElementList 
  extends AbstractElementList 
{
  private UpdateListener listDataListener;
  
  private ElementList elementList;
  
  private ElementListTransform adjuster;
  
  private ListModel model;
  
  private CaretSelection selectionDescriptor;
  
  public AdjustedElementList()
  {
    super();
  }
  
  
  /**
   * Moves the one update listener from the old source to the new one and drops it when the source
   * is cleared; passing the same list again does nothing.
   */
  public void setElementList(ElementList elementList)
  {
    if (elementList != this.elementList)
    {
      if (this.elementList != null)
      {
        this.elementList.removeListDataListener(this.listDataListener);
      }
      
      this.elementList = elementList;
      
      if (this.elementList != null)
      {
        if (this.listDataListener == null)
        {
          this.listDataListener = new UpdateListener();
        }
        
        this.elementList.addListDataListener(this.listDataListener);
      }
      else
      {
        this.listDataListener = null;
      }
      
      this.update();
    }
  }
  
  public ElementList getElementList()
  {
    return this.elementList;
  }
  
  public void setElementListAdjuster(ElementListTransform adjuster)
  {
    if (adjuster != this.adjuster)
    {
      this.adjuster = adjuster;
      this.update();
    }
  }
  
  public ElementListTransform getElementListAdjuster()
  {
    return this.adjuster;
  }
  
  @Override
  public int getSize()
  {
    if (this.model != null)
    {
      return this.model.getSize();
    }
    
    return 0;
  }
  
  @Override
  public Object getElementAt(int idx)
  {
    if (this.model != null)
    {
      return this.model.getElementAt(idx);
    }
    
    return null;
  }
  
  @Override
  public CaretSelection getSelectionDescriptor()
  {
    return this.selectionDescriptor;
  }
  
  /**
   * Needs both a source and a transform. When a part is missing or the transform returns null, a
   * model that was held is dropped and a (0, 0) change is fired; a view that was already empty
   * fires nothing. A new model of size 5 fires indices 0 to 4.
   */
  public final void update()
  {
    ListModel list = this.resolveModel();
    
    if (list != null)
    {
      this.model = list;
      this.selectionDescriptor = this.elementList.getSelectionDescriptor();
      
      this.fireContentsChanged(0, this.model.getSize() - 1);
    }
    else if (this.model != null)
    {
      this.model = null;
      this.selectionDescriptor = null;
      this.fireContentsChanged(0, 0);
    }
  }
 
  private final ListModel resolveModel()
  {
    if ((this.elementList != null) && (this.adjuster != null))
    {
      return this.adjuster.transform(elementList);
    }
    
    return null;
  }
  
  final class UpdateListener 
    implements ListDataListener
  {
    @Override
    public void contentsChanged(ListDataEvent listDataEvent)
    {
      AdjustedElementList.this.update();
    }

    @Override
    public void intervalAdded(ListDataEvent listDataEvent)
    {
      AdjustedElementList.this.update();
    }

    @Override
    public void intervalRemoved(ListDataEvent listDataEvent)
    {
      AdjustedElementList.this.update();
    }
  }
}
