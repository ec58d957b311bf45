/*
 * Adds float and String conversion both ways, plus a count of predefined int values and indexed
 * access to them.
 */
package com.dallator.util.beans;

public interface FloatConverter extends Converter {

  String floatToString(float floatValue);


  float stringToFloat(String obj);


  int getPredefinedValueCount();


  int getPredefinedValue(int index);

}
