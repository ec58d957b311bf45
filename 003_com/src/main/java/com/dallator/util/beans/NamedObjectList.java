package com.dallator.util.beans;

/**
 * Interface defining a list of objects with name access.
 */

public interface NamedObjectList
  extends Formatter {

  /**
   * Returns the name of an object.
   * @param object The object for which to return a name
   * @return The name of <code>object</code>, <b>null</b> if it does not belong
   * to this list
   */
  String nameOf(Object object);

  /**
   * Returns the object that refers <code>name</code>.
   * @param name The name for which to return an object
   * @return The object for name, <b>null</b> if there is none
   */
  Object getByName(String name);

  /**
   * Returns the number of objects in the list.
   * @return The number of objects
   */
  int size();

  /**
   * Returns the object from position <code>index</code>.
   * @param index The position index
   * @return The object at this position
   */
  Object getByIndex(int index);
}
