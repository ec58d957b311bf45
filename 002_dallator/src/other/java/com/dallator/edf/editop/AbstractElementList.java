/*
 * Joins the list model base and the element list interface for concrete lists.
 */
package com.dallator.edf.editop;

import com.dallator.util.swing.AbstractListModel;

public abstract class AbstractElementList 
  extends AbstractListModel 
  implements ElementList
{
  public AbstractElementList()
  {
    super();
  }
}
