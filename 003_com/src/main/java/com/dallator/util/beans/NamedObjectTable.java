package com.dallator.util.beans;

import java.util.ArrayList;

/**
 * Implementation of a table of names corresponding to objects.
 */

public class NamedObjectTable
  implements NamedObjectList {

  private ArrayList objects = new ArrayList();
  private ArrayList names = new ArrayList();

  public NamedObjectTable() {
  }

  /**
   * Maps an object to a name.
   * @param name The name
   * @param object The object to map name to
   */
  public void add(Object object, String name) {
    if (name != null) {
      objects.add(object);
      // Both lists grow together so the same index links an object to its name; a null name adds
      // neither.
      names.add(name);
    }
  }

  @Override
  public Object format(Object val) {
    int index = objects.indexOf(val);
    // For duplicated objects the first added name wins.
    return (index != -1) ? names.get(index) : null;
  }

  @Override
  public String nameOf(Object object) {
    return (String)format(object);
  }

  @Override
  public Object parse(Object name) {
    return getByName((String)name);
  }

  @Override
  public Object getByName(String name) {
    int index = names.indexOf(name);
    // For duplicated names the first added object wins.
    return (index != -1) ? objects.get(index) : null;
  }

  @Override
  public int size() {
    return objects.size();
  }

  @Override
  public Object getByIndex(int index) {
    return ((index >= 0) && (index < objects.size())) ? objects.get(index) : null;
  }
}
