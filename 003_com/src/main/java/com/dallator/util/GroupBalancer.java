package com.dallator.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class holds objects (keys) and assigns them to it's groups: it will
 * store and return the group where each object is located. The first group
 * number will be zero, and the last one getGroupCount()-1.
 * <p>
 * The class also provides it's operations in different flavours: explicit
 * groups can be assigned with the assign- and putAll-methods, while getGroup
 * allows to lookup the group for a given object. By using the
 * getOrAssignGroup-method, the class will automatically try to balance groups
 * equally.
 * 
 */
public class GroupBalancer
  {

  private final int groupCount;

  /**
   * Insertion order is kept, so entryIterator walks keys in the order they were first assigned.
   */
  final LinkedHashMap<Object, Integer> groupByKey = new LinkedHashMap<Object, Integer>();

  /**
   * Invariant: groupSizes[g] equals the number of keys mapped to g; every change to groupByKey
   * must adjust it.
   */
  private final int[] groupSizes;

  public GroupBalancer(int groupCount)
    {
    if (groupCount < 1) throw new IllegalArgumentException(
        "groupCount may not be lower than one");
    this.groupCount = groupCount;
    this.groupSizes = new int[groupCount];
    }

  public final int getGroupCount()
    {
    return groupCount;
    }

  /**
   * Assigns the provided key to the given group (number). The group number must
   * be lower than the value returned by <code>getGroupCount</code>.
   * 
   * @return the previous group number, or -1 if nothing has been assigned
   *         before.
   */
  public int assign(Object o, int newGroup)
    {
    // assign group
    Integer oldGroup = assignInternal(o, newGroup, null);
    return oldGroup != null ? oldGroup.intValue() : -1;
    }

  final Integer assignInternal(Object o, int newGroup, Integer newGroupObject)
    {
    // The range is checked before the map is touched, so an invalid number leaves the state
    // unchanged.
    if (newGroup < 0 || newGroup >= groupCount)
      {
      throw new IllegalArgumentException("Invalid group number: " + newGroup);
      }
    // put returns the previous group, which is moved out of before the new group is counted.
    Integer oldGroup = groupByKey.put(o, newGroupObject != null ? newGroupObject : new Integer(
        newGroup));
    if (oldGroup != null)
      {
      groupSizes[oldGroup.intValue()]--;
      groupSizes[newGroup]++;
      }
    else
      {
      groupSizes[newGroup]++;
      }
    return oldGroup;
    }

  /**
   * Assigns keys of the given map to groups as indicated by the groups (numbers
   * between 0 and getGroupCount()-1).
   */
  public void putAll(Map<Object, Integer> groups)
    {
    if (groups != null)
      {
      for (Map.Entry<Object, Integer> entry : groups.entrySet())
        {
        // assign group to key
        assign(entry.getKey(), entry.getValue().intValue());
        }
      }
    }

  /**
   * Returns the group (number) assigned to the given object, or -1 if non has
   * been assigned.
   */
  public int getGroup(Object o)
    {
    // A null key is never found by this lookup and gives -1.
    if (o != null)
      {
      Integer group = groupByKey.get(o);
      if (group != null) return group.intValue();
      }
    return -1;
    }

  /**
   * Removes the object from this class and returns it's group (number), or -1
   * if non has been assigned.
   */
  public int unassign(Object o)
    {
    if (o != null)
      {
      Object group = groupByKey.remove(o);
      if (group != null)
        {
        int g = ((Integer)group).intValue();
        // The group's size is decremented so it stays consistent with the map.
        groupSizes[g]--;
        return g;
        }
      }
    return -1;
    }

  /**
   * Removes all objects from this class.
   */
  public boolean clear()
    {
    // Returns whether anything was removed.
    if (!groupByKey.isEmpty())
      {
      groupByKey.clear();
      for (int i = 0; i < groupCount; i++)
        {
        groupSizes[i] = 0;
        }
      return true;
      }
    return false;
    }

  /**
   * Returns the number of objects currently assigned to groups.
   */
  public int size()
    {
    return groupByKey.size();
    }

  /**
   * Returns true if no groups have been assigned ot objects.
   */
  public boolean isEmpty()
    {
    return groupByKey.isEmpty();
    }

  /**
   * Returns true if an object is assigned to one of the groups of this class.
   * 
   */
  public boolean containsKey(Object key)
    {
    return groupByKey.containsKey(key);
    }

  /**
   * Returns true if the group contains at least one object.
   */
  public boolean isGroupNonEmpty(int group)
    {
    // Out-of-range group numbers give false instead of throwing.
    return (group >= 0) && (group < groupSizes.length) && (groupSizes[group] > 0);
    }

  /**
   * Provides an iterator over the objects in this balancer. For each entry,
   * it's key's object is returned, with access to it's group and the
   * possibility to directly change it's group.
   */
  public PositionalIterator entryIterator()
    {
    return new EntryIterator();
    }

  /**
   * Tries to equally balance objects among the groups and returns the group
   * (number) assigned to the given object. If the object already has a group,
   * it's group number will be returned; if not, the class will try to assign
   * the object to the group that currently has the lowest group size (this is
   * an O(n) operation over the groups).
   */
  public int getOrAssignGroup(Object o)
    {
    // get old group assignment
    int group = getGroup(o);
    if (group == -1)
      {
      // no group assigned: use smallest group
      group = findSmallestGroup();
      assign(o, group);
      }
    return group;
    }

  private int findSmallestGroup()
    {
    // On ties the lowest group number wins, so an empty balancer fills groups 0, 1, 2 and so on.
    int group = 0;
    int groupSize = groupSizes[group];
    for (int i = group + 1; i < groupCount; i++)
      {
      int size = groupSizes[i];
      if (size < groupSize)
        {
        group = i;
        groupSize = size;
        }
      }
    return group;
    }

  /*---------------------------------------------------------------------------*/

  final class EntryIterator implements PositionalIterator
    {

    private final Iterator<Map.Entry<Object, Integer>> entries;

    private Map.Entry<Object, Integer> current;


    EntryIterator()
      {
      entries = groupByKey.entrySet().iterator();
      }

    @Override
    public boolean hasNext()
      {
      return entries.hasNext();
      }

    @Override
    public Object next()
      {
      current = entries.next();
      return current.getKey();
      }

    @Override
    public Object current()
      {
      return current != null ? (current.getKey()) : null;
      }

    @Override
    public Object replace(Object newGroup)
      {
      if (current != null)
        {
        // The Integer is passed through so the map stores that instance; this returns the previous
        // group or null.
        return assignInternal(current.getKey(), ((Integer)newGroup).intValue(),
            ((Integer)newGroup));
        }
      return null;
      }

    @Override
    public Object previous()
      {
      // Returns the group of the current key, not a previous element.
      return current != null ? (current.getValue()) : null;
      }

    @Override
    public void remove()
      {
      if (current != null)
        {
        int g = current.getValue().intValue();
        entries.remove();
        groupSizes[g]--;
        current = null;
        }
      }
    }

  }
