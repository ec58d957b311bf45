/*
 * Stores a declaration block in two parallel fixed-length arrays. Slot i of keys belongs to slot i
 * of values, and count tracks how many slots are occupied. Each lookup, insert and removal is a
 * linear scan that compares properties by identity, and removal nulls a slot so putValue can reuse
 * it. The merge overrides check for room before handing off to the base class, while entries and
 * keys return fresh snapshots built from the occupied slots.
 */
package com.dallator.css.dom.declarations;

import com.dallator.css.CssProperty;
import com.dallator.css.parser.selectors.SpecificityImpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Node;

/**
 * A map of Property-to-DeclarationValue using arrays
 * of fixed capacity.
 */
public class ArrayDeclarationMap extends DeclarationBlock
  {

  /** Array of 'column' -- recorded properties */
  private final CssProperty[] keys;
  /** Array of rows - corresponding DeclaredValue */
  private final DeclaredValue[] values;

  /**
   * Number of non-null key slots. Only putValue with a new key increments it and remove decrements
   * it, so capacity minus count gives the free slots.
   */
  private int count = 0;

  /**
   * Create new map with fixed capacity.
   * @param size the fixed capacity
   */
  public ArrayDeclarationMap(ValueFactoryImpl context, int size)
    {
    super(context);
    keys = new CssProperty[size];
    values = new DeclaredValue[size];
    }

/**
 * Creates a copy of the same capacity holding only the given keys,
 * or all keys if none are given.
 */
  @Override
  DeclarationBlock createSubset(Set<CssProperty> keys)
    {
    ArrayDeclarationMap copy = new ArrayDeclarationMap(context, capacity());
    // A null key set copies every occupied slot and the whole flags map. Otherwise only slots
    // whose key is in the set are copied, together with the matching flag entries.
    if (keys != null)
      {
      for (int i = 0; i < this.keys.length; i++)
        {
        CssProperty key = this.keys[i];
        if (keys.contains(key))
          copy.putValue(key, this.values[i]);
        }
      if (this.flags != null)
        {
        copy.flags = new HashMap<>();
        for (Map.Entry<CssProperty, Boolean> entry : flags.entrySet())
          if (keys.contains(entry.getKey()))
            copy.flags.put(entry.getKey(), entry.getValue());
        }
      }
    else
      {
      for (int i = 0; i < this.keys.length; i++)
        if (this.keys[i] != null)
          copy.putValue(this.keys[i], this.values[i]);
      copy.flags = this.flags != null ? new HashMap<>(this.flags) : null;
      }
    return copy;
    }

  int capacity()
    {
    return keys.length;
    }

  private int freeSlots()
    {
    return capacity() - count;
    }

  @Override
  public boolean merge(DeclarationBlock other)
    {
    if (other == null)
      return true;
    if (other.size() > capacity())
      return false;
    // Counts only keys not already present, since existing ones overwrite their slot. With
    // capacity 4, count 3 and incoming keys A (present), B and C, free drops from 1 to 0 at B and
    // to -1 at C, so false is returned before the base merge starts.
    int free = freeSlots();
    for (CssProperty key : other.keys())
      if (find(key) == null)
        if (--free < 0)
          return false;
    return super.merge(other);
    }

  @Override
  public boolean mergeCascaded(DeclarationBlock other, SpecificityImpl otherSpecificity, String otherStylesheetHref, Node cascadeToNode)
    {
    if (other == null)
      return true;
    // Here the whole size of the other block must fit into the free slots, whether or not its keys
    // are already present.
    if (other.size() > freeSlots())
      return false;
    return super.mergeCascaded(other, otherSpecificity, otherStylesheetHref, cascadeToNode);
    }

  @Override
  public boolean putValue(CssProperty key, DeclaredValue value)
    {
    // Scans for the slot that already holds the key, remembering the first empty slot. A new key
    // takes that empty slot and increments count.
    int i = 0;
    int empty = -1;
    final int len = keys.length;
    while (i < len)
      {
      CssProperty curKey = keys[i];
      if (curKey == key)
        break;
      if (curKey == null && empty < 0)
        empty = i;
      i++;
      }
    // Reached when no slot holds the key.
    if (i >= len)
      {
      if (empty < 0 || freeSlots() <= 0)
        return false;
      i = empty;
      count += 1;
      }
    keys[i] = key;
    values[i] = value;
    return true;
    }

  @Override
  public ComputedValue remove(CssProperty key)
    {
    ComputedValue cv = null;
    int i = 0;
    while (i < keys.length)
      {
      if (keys[i] == key)
        {
        keys[i] = null;
        // The removed entry's ComputedValue is returned, or null when the key is absent.
        cv = values[i].getValue();
        values[i] = null;
        count -= 1;
        break;
        }
      i++;
      }
    return cv;
    }

  @Override
  public Iterator<Map.Entry<CssProperty, DeclaredValue>> entries()
    {
    // Because this is a HashMap copy, iteration order is not slot order and changes made through
    // the iterator do not reach the arrays.
    HashMap<CssProperty, DeclaredValue> map = new HashMap<>();
    for (int i = 0; i < keys.length; i++)
      {
      CssProperty key = keys[i];
      if (key != null)
        map.put(key, values[i]);
      }
    return map.entrySet().iterator();
    }

  @Override
  public ComputedValue getValue(CssProperty property)
    {
    DeclaredValue dv = find(property);
    return dv != null ? dv.getValue() : null;
    }

  @Override
  public DeclaredValue get(CssProperty key)
    {
    return find(key);
    }

  public DeclaredValue find(CssProperty key)
    {
    for (int i = 0; i < keys.length; i++)
      if (keys[i] == key)
        return values[i];
    return null;
    }

  @Override
  public int size()
    {
    return count;
    }

  @Override
  protected Set<CssProperty> keys()
    {
    // A snapshot set, so retainIf can remove keys while walking it.
    HashSet<CssProperty> theKeys = new HashSet<>();
    for (CssProperty key : keys)
      if (key != null)
        theKeys.add(key);
    return theKeys;
    }
  }
