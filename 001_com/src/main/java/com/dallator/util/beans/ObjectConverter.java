/*
 * Adds Object and String conversion both ways, plus a count of predefined Object values and
 * indexed access to them.
 */
package com.dallator.util.beans;

public interface ObjectConverter extends Converter {

  String valueToString(Object refCoord);


  Object stringToValue(String obj);


  int getPredefinedValueCount();


  Object getPredefinedValue(int index);

}
