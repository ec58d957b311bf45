/*
 * Fixed snapshot of elements copied into its own array from another element list, a collection or
 * an array, with a selection descriptor kept beside it. No listener is registered on the source,
 * so later changes to it are not seen.
 */
package com.dallator.edf.editop;

import com.dallator.edf.caret.CaretSelection;

import java.util.Collection;
import java.util.Iterator;

public class DefaultElementList 
  extends AbstractElementList 
{
  private CaretSelection selectionDescriptor;
  
  /**
   * Stays null for a null or empty source; getSize then reports 0, and getElementAt returns null
   * for any index.
   */
  private Object[] items;
  
  public DefaultElementList(ElementList source)
  {
    super();
    
    if (source != null)
    {
      int size = source.getSize();
      
      if (size > 0)
      {
        this.items = new Object[size];
        
        for (int i = 0; i < size; ++i)
        {
          this.items[i] = source.getElementAt(i);
        }
      }
      
      // Copied even when the source has no elements.
      this.selectionDescriptor = source.getSelectionDescriptor();
    }
  }
  
  public DefaultElementList(Collection source, CaretSelection selectionDescriptor)
  {
    super();
    
    if ((source != null) &&!source.isEmpty())
    {
      Iterator iter = source.iterator();
      
      this.items = new Object[source.size()];
      
      int i = 0;
      // Filled in the collection's iteration order.
      while (iter.hasNext())
      {
        this.items[i++] = iter.next();
      }
    }
    
    this.selectionDescriptor = selectionDescriptor;
  }
  
  public DefaultElementList(Object[] source, CaretSelection selectionDescriptor)
  {
    super();
    
    if (source != null)
    {
      int length = source.length;
      
      if (length > 0)
      {
        this.items = new Object[length];
        
        for (int i = 0; i < length; ++i)
        {
          this.items[i] = source[i];
        }
      }
    }
    
    this.selectionDescriptor = selectionDescriptor;
  }
  
  @Override
  public int getSize()
  {
    return this.items != null ? this.items.length : 0;
  }
  
  @Override
  public Object getElementAt(int idx)
  {
    return this.items != null ? this.items[idx] : null;
  }

  @Override
  public CaretSelection getSelectionDescriptor()
  {
    return this.selectionDescriptor;
  }
}
