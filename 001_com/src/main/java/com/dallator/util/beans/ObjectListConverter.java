package com.dallator.util.beans;

import java.util.ArrayList;

/**
 * <p>
 * Does a list based mapping of source values to destination values.
 * The object value related to the given destination is returned.
 * If no object value is found, <code>null</code> is returned.
 * </p>
 * 
 */
public class ObjectListConverter implements ObjectConverter {
  /**
   * Contains the source values. The last element in this list 
   * corresponds to the last element in <code>destValues</code>.
   */
  private ArrayList sourceValues = new ArrayList();
  
  /**
   * Contains the destination values. The last element 
   * in this list corresponds to the last element in <code>sourceValues</code>.
   */
  private ArrayList destValues = new ArrayList();
  
  
  /**
   * Add a mapping from source to destination. 
   * @param source The object value which is the source value.
   * @param dest The String which is the destination value.
   */
  public void add(Object source, String dest) {
  	// A null destination is rejected, keeping both lists the same length and stringToValue
  	// unambiguous; a null source is allowed.
  	if (dest != null) {
      sourceValues.add(source);
      destValues.add(dest);
  	}
  }
  
  /**
   * Finds a value according to the source object value. If the source is not found,
   * <code>null</code> is returned.
   * @param source The source object value.
   * @return The value or <code>null</code>.
   */
  public Object sourceToDest(Object source) {
  	// indexOf uses equals and returns the first match, so with duplicate sources the earliest
  	// mapping wins.
  	int index = sourceValues.indexOf(source);
  	if (index != -1) {
  		return destValues.get(index);
  	} else {
  		return null;
  	}
  }

  /**
   * Find the destination String value for a given source object value.
   * @param sourceValue The source object value.
   * @return The destination String value.
   */
  public String valueToString(Object sourceValue) {
  	return (String)sourceToDest(sourceValue);
  }
  
  /**
   * Find the source object value for a given destination String value.
   * @param destValue The destination String value.
   * @return The source object value.
   */
  public Object destToSource(Object destValue) {
  	// Throws ClassCastException if the value is not a String or null.
  	return stringToValue((String)destValue);
  }
  
  /**
   * Find the source object value for a given destination String value.
   * @param str The destination String value.
   * @return The source object value.
   */
  public Object stringToValue(String str) {
  	// With duplicate destinations the earliest mapping wins here too.
  	int index = destValues.indexOf(str);
  	if (index != -1) {
  		return sourceValues.get(index);
  	} else {
  		return null;
  	}
  }  
  
  /**
   * Get the number of predefined objects for the specific object converter. 
   * @return The number of predefined objects for the specific object converter. 
   */
  public int getPredefinedValueCount() {
  	return sourceValues.size();
  }
  

  /**
   * Returns the predefined object value specified by the given index. The index 
   * value must not be smaller than zero and must not be greater than or equal to the number of 
   * predefined objects. If the index value is illegal <code>null</code> is returned.
   * @param index The object index.
   * @return The object if the index value is valid, <code>null</code> otherwise.
   */
  public Object getPredefinedValue(int index) {
  	// Out-of-range indices return null instead of throwing.
  	if (index >= 0 && index < sourceValues.size()) {
  		return sourceValues.get(index);
  	} else {
  		return null;
  	}
  }
}
