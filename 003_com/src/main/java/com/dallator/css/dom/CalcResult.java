package com.dallator.css.dom;

import com.dallator.css.CssUnit;

/**
 * The result class of a {@link CalcValue#resolve(float)} call.
 *
 */
public class CalcResult {

  /**
   * CalcValue.resolve sets this to null when evaluation failed.
   */
  CssUnit unit = null;

  float value;

  /**
   * Defaults to false, so a new result counts as valid until it is marked otherwise.
   */
  boolean invalid;

  /**
   * Not for public use. This is the default constructor of all CalcResult instances.
   */
  CalcResult() {
  }

  public float getValue() {
    return value;
  }

  public CssUnit getUnit() {
    return unit;
  }

  /**
   * @return the SAC lexical unit type of the result's unit, or 0 when evaluation failed.
   */
  public short getSACType() {
    return unit != null ? unit.getAltTypeCode() : 0;
  }

  /**
   * @return the CSSOM primitive type of the result's unit, or 0 when evaluation failed.
   */
  public short getCSSType() {
    return unit != null ? unit.getTypeCode() : 0;
  }

  public boolean isValid() {
    return !invalid;
  }

  public boolean isInvalid() {
    return invalid;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(this.getClass().getSimpleName());
    sb.append("[");
    sb.append("value=").append(value);
    sb.append(", type=").append(unit != null ? unit.displayName() : null);
    sb.append(", invalid=").append(invalid);
    sb.append("]");
    return sb.toString();
  }
}
