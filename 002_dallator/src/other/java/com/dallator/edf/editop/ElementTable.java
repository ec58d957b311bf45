/*
 * Builds one list model for each edit operation group, for display and lookup. addGroup only
 * registers an operation; the models change when update runs, which asks each operation for a
 * scanner and keeps its item list when that list is non-empty. The outer elements are group models
 * whose own elements are display labels, while the two-index getElementAt and getElementIndices
 * work on the raw items.
 */
package com.dallator.edf.editop;

import com.dallator.util.StringUtils;
import com.dallator.util.swing.AbstractListModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.ListModel;
import javax.swing.event.ListDataListener;

public class ElementTable 
  extends AbstractListModel 
{
  /**
   * Registered operations; size and lookups use groupModels, so they reflect the last update, not
   * later addGroup or removeAllGroups calls.
   */
  private final ArrayList groups;
  private final ArrayList groupModels;

  public ElementTable()
  {
    this.groups = new ArrayList();
    this.groupModels = new ArrayList();
  }

  /**
   * Adds a group to the internal list; <code>null</code> is ignored.
   */
  public void addGroup(EditOperation2 source)
  {
    if (source != null)
    {
      this.groups.add(source);
    }
  }

  public void removeAllGroups()
  {
    this.groups.clear();
  }

  @Override
  public Object getElementAt(int groupIndex)
  {
    return this.groupModels.get(groupIndex);
  }

  public Object getElementAt(int groupIndex, int elementIndex)
  {
    return ((GroupModel)this.groupModels.get(groupIndex)).getRawItem(elementIndex);
  }

  /**
   * Returns {groupIndex, itemIndex} for the first raw item equal to the element, searching groups
   * in order, or null when nothing matches or the element is null.
   */
  public int[] getElementIndices(Object element)
  {
    if (element != null)
    {
      int groupCount = this.getSize();
      for (int groupIndex = 0; groupIndex < groupCount; ++groupIndex)
      {
        ListModel group = (ListModel)this.getElementAt(groupIndex);
        if (group != null)
        {
          int size = group.getSize();
          for (int i = 0; i < size; ++i)
          {
            if (element.equals(this.getElementAt(groupIndex, i)))
            {
              return new int[] { groupIndex, i };
            }
          }
        }
      }
    }

    return null;
  }

  @Override
  public int getSize()
  {
    return this.groupModels.size();
  }

  public String getGroupName(int groupIndex)
  {
    return ((GroupModel)this.groupModels.get(groupIndex)).getName();
  }

  /**
   * Rebuilds the group models from the current items of all groups; groups
   * without items are left out.
   */
  public void update()
  {
    this.groupModels.clear();
    
    int size = this.groups.size();

    for (int i = 0; i < size; ++i)
    {
      EditOperation2 group = (EditOperation2) this.groups.get(i);
      RangeScanner scanner = group.createChange();
      if (scanner != null)
      {
        Collection list = scanner.getItems();
        // Item collections that are not a List are skipped, because GroupModel reads items by
        // index.
        if (list != null && !list.isEmpty() && list instanceof List)
        {
          this.groupModels.add(new GroupModel((List) list, group));
        }
      }
    }
    this.fireContentsChanged(0, this.groupModels.size() - 1);
  }

  private static final class GroupModel 
    implements ListModel
  {
    private final String name;
    
    private final List items;
    
    /**
     * Labels are built on the first getElementAt call and then reused, so later description
     * changes are not picked up.
     */
    private ArrayList cache;
    
    private final EditOperation2 group;

    public GroupModel(List items, EditOperation2 group)
    {
      this.items = items;
      this.group = group;
      this.name = group.getName();
    }

    public String getName()
    {
      return this.name;
    }

    @Override
    public Object getElementAt(int index)
    {
      this.ensureCache();
      return this.cache.get(index);
    }

    public Object getRawItem(int index)
    {
      return this.items.get(index);
    }

    @Override
    public int getSize()
    {
      return this.items.size();
    }

    @Override
    public String toString()
    {
      return this.name;
    }

    /**
     * Listeners are not kept; viewers learn of changes through ElementTable's own event when
     * update runs.
     */
    @Override
    public void addListDataListener(ListDataListener listener)
    {
    }

    @Override
    public void removeListDataListener(ListDataListener listener)
    {
    }

    /**
     * Builds the display labels once; items without a description are
     * labelled with the group name and their position.
     */
    private void ensureCache()
    {
      if (this.cache == null)
      {
        int size = this.items.size();
        this.cache = new ArrayList(size);

        for (int i = 0; i < size; ++i)
        {
          String str = this.group.describe(this.items.get(i));

          if (StringUtils.isNotEmpty(str))
          {
            this.cache.add(str);
          }
          else
          {
            // Example: the third item of a group named Insert, with no description, gets the label
            // "Insert 3".
            this.cache.add(this.name + " " + (i + 1));
          }
        }
      }
    }
  }
}
