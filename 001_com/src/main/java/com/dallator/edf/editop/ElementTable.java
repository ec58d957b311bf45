package com.dallator.edf.editop;

import com.dallator.util.StringToolkit;
import com.dallator.util.swing.AbstractListModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.ListModel;
import javax.swing.event.ListDataListener;

/**
 * An element table is used to keep the results of multiple element collectors.
 * An element table can be shown to the user as a two-level list. On a top level
 * the collection information (as in "images") is displayed. The second level
 * displays individual elements as provided by the collection information
 * (as in "image 1"). Elements are defined as a pair of indices to the first-level
 * group index and second-level element index. See <code>AbstractCollectionInfo</code>
 * for retrieving a description for the second level.
 * @see AbstractCollectionInfo
 * @see AbstractCollectionInfo#createDescription
 */
public class ElementTable
    extends AbstractListModel {

 /**
  * groups holds the configured collection infos; elements holds only the groups that are not empty
  * after the last update, so their indices can differ.
  */
 private final ArrayList groups = new ArrayList();
 private final ArrayList elements = new ArrayList();

 public void addGroup(AbstractCollectionInfo groupInfo) {
  if (groupInfo != null) {
   groups.add(groupInfo);
  }
 }

 public void removeAllGroups() {
  groups.clear();
 }

 public Object getElementAt(int index) {
  return elements.get(index);
 }

 /**
  * index refers to the non-empty groups built by update, not to the order in which groups were
  * added.
  */
 public Object getElementAt(int index, int item) {
  ElementGroup group = (ElementGroup)elements.get(index);
  return group.getElementRange(item);
 }

 /**
  * Returns {group, item} for the first item equal to the element, or null when nothing matches or
  * the element is null.
  */
 public int[] getElementIndices(Object element) {
  if (element != null) {
   int groupcount = getSize();
   for (int group = 0; group < groupcount; group++) {
    ListModel groupModel = (ListModel)getElementAt(group);
    if (groupModel != null) {
     int itemcount = groupModel.getSize();
     for (int item = 0; item < itemcount; item++) {
      if (element.equals(getElementAt(group, item))) {
       return new int[]{group, item};
      }
     }
    }
   }
  }
  return null;
 }

 public int getSize() {
  return elements.size();
 }

 public String getGroupName(int index) {
  ElementGroup group = (ElementGroup)elements.get(index);
  return group.getName();
 }

 /**
  * Each call runs all collectors again. Results that are empty or are not a List are dropped,
  * which shifts the indices of later groups.
  */
 public void update() {
  elements.clear();

  int itemCount = groups.size();
  for (int itemIndex = 0; itemIndex < itemCount; itemIndex++) {
   AbstractCollectionInfo collectionInfo = (AbstractCollectionInfo)groups.get(itemIndex);
   AbstractCollector collector = collectionInfo.createCollector();
   if (collector != null) {
    Collection collection = collector.collect();
    if ((collection != null)
      && (!collection.isEmpty())
      && (collection instanceof List)) {
     elements.add(new ElementGroup((List)collection, collectionInfo));
    }
   }
  }

  // If no group was kept, this signals the range 0 to -1.
  fireContentsChanged(0, elements.size() - 1);
 }

 private static final class ElementGroup
   implements ListModel {

  private final String name;
  private final List items;
  private ArrayList descriptions;
  private final AbstractCollectionInfo info;

  public ElementGroup(List itemList, AbstractCollectionInfo info) {
   items = itemList;
   this.info = info;
   this.name = info.getName();
  }

  public String getName() {
   return name;
  }

  public Object getElementAt(int index) {
   ensureDescriptions();
   return descriptions.get(index);
  }

  public Object getElementRange(int index) {
   return items.get(index);
  }

  public int getSize() {
   return items.size();
  }

  public void addListDataListener(ListDataListener listDataListener) {
   // ignored since the list won't change after construction
  }

  public void removeListDataListener(ListDataListener listDataListener) {
   // ignored since the list won't change after construction
  }

  public String toString() {
   return name;
  }

  /**
   * Descriptions are built once on first access; an empty description falls back to the group name
   * plus a 1-based number, for example "Images 2".
   */
  private void ensureDescriptions() {
   if (descriptions == null) {
    int itemCount = items.size();

    descriptions = new ArrayList(itemCount);

    for (int itemIndex = 0; itemIndex < itemCount; itemIndex++) {
     String description = info.createDescription(items.get(itemIndex));
     if (StringToolkit.hasContent(description)) {
      descriptions.add(description);
     } else {
      descriptions.add(name + " " + (itemIndex + 1));
     }
    }
   }
  }
 }
}
