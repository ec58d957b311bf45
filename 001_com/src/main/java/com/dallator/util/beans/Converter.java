/*
 * Declares two-way conversion between source and destination values, both typed as Object.
 */
package com.dallator.util.beans;

public interface Converter {

  Object sourceToDest(Object obj);


  Object destToSource(Object obj);

}
