/*
 * Keeps declarations keyed by arbitrary strings in a HashMap, with no precedence check on insert.
 * putComputed and putValue build DeclaredValues through the value factory and store them with put,
 * which always overwrites and returns true. keys() and entries() expose the map's live key set and
 * entry set.
 */
package com.dallator.css.dom.declarations;

import com.dallator.css.dom.SourceInfo;
import com.dallator.css.parser.selectors.SpecificityImpl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class StringKeyedDeclarations extends DeclarationMap<String>
  {
  private final HashMap<String, DeclaredValue> map;

  public StringKeyedDeclarations(ValueFactoryImpl context)
    {
    super(context);
    this.map = new HashMap<>();
    }

  public StringKeyedDeclarations(StringKeyedDeclarations other)
    {
    this(other, null);
    }

  public StringKeyedDeclarations(StringKeyedDeclarations other, Set<String> keys)
    {
    super(other.context);
    // A null key set copies all entries; otherwise only the listed keys are copied. In both cases
    // the new map holds the same DeclaredValue references as the source.
    if (keys != null)
      {
      map = new HashMap<>();
      for (Map.Entry<String, DeclaredValue> entry : other.map.entrySet())
        if (keys.contains(entry.getKey()))
          map.put(entry.getKey(), entry.getValue());
      }
    else
      map = new HashMap<>(other.map);
    }

  @Override
  public boolean putComputed(String key, ComputedValue value, SourceInfo source, SpecificityImpl specificity, boolean isImportant)
    {
    // Always returns true; no specificity comparison with a stored value happens here.
    put(key, context.createSpecified(value, specificity, isImportant, source));
    return true;
    }

  @Override
  public boolean put(String key, DeclaredValue value)
    {
    map.put(key, value);
    return true;
    }

  /**
   * Put ComputedValue into the map.
   */
  @Override
  public boolean putValue(String key, ComputedValue value)
    {
    DeclaredValue dv = get(key);
    // A new key gets a default declared value, while an existing key's entry is rebuilt from the
    // new value and the stored DeclaredValue.
    if (dv == null)
      return put(key, context.createSpecifiedDefault(value));
    else
      return put(key, context.createSpecifiedFrom(value, dv));
    }

  @Override
  public ComputedValue remove(String key)
    {
    DeclaredValue dv = map.remove(key);
    return dv != null ? dv.getValue() : null;
    }

  @Override
  public Iterator<Map.Entry<String, DeclaredValue>> entries()
    {
    return map.entrySet().iterator();
    }

  @Override
  public ComputedValue getValue(String property)
    {
    DeclaredValue dv = map.get(property);
    return dv != null ? dv.getValue() : null;
    }

  @Override
  public DeclaredValue get(String property)
    {
    return map.get(property);
    }

  @Override
  public int size()
    {
    return map.size();
    }

  @Override
  protected Set<String> keys()
    {
    // A live view: removing through it changes the map, which is why retainIf collects keys before
    // removing.
    return map.keySet();
    }

  @Override
  public void clear()
    {
    // Intentionally left empty for StringKeyedDeclarations
    }

  }
