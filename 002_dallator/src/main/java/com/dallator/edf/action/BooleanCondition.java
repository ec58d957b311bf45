/*
 * Abstract base for a condition that yields true or false when evaluated.
 */
package com.dallator.edf.action;

public abstract class BooleanCondition {
  
  public abstract boolean evaluate();

}
