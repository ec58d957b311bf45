/*
 * Adds int and String conversion both ways, plus a count of predefined values and indexed access
 * to them.
 */
package com.dallator.util.beans;

public interface IntegerConverter extends Converter {

  String intToString(int val);


  int stringToInt(String val);


  int getPredefinedValueCount();


  int getPredefinedValue(int index);

}
