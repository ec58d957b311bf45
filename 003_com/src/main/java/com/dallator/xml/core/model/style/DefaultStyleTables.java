/*
 * Builds, once at class load, a cascaded style holding the initial value of each property in
 * InitialValues2.COMPUTED_VALUES, and runs it through a cascade resolver so that resolve and
 * resolveAll read cascaded initial values.
 */
package com.dallator.xml.core.model.style;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CssValueSubstituter;
import com.dallator.css.dom.declarations.CascadedStyle;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.css.dom.declarations.ValueFactoryImpl;
import com.dallator.css.dom.support.InitialValues2;

import java.util.Map;

/**
 * Table of the initial CSS property values
 */
public class DefaultStyleTables {

  /**
   * Initial values wrapped in a cascaded style.
   * <p>
   * Values are taken from {@link InitialValues2} and cascaded once using the {@link CssValueSubstituter#GLOBAL_INSTANCE}
   * value substituter.
   */
  public static final CascadedStyle DEFAULT_TABLES;

  static {
    CascadeResolver resolver = null;
    CascadedStyle table = null;
    try {
      resolver = new CascadeResolver(ValueFactoryImpl.plainFactory, CssValueSubstituter.GLOBAL_INSTANCE);
      table = new CascadedStyle(ValueFactoryImpl.plainFactory);
      for (Map.Entry value : InitialValues2.COMPUTED_VALUES.entrySet()) {
        table.putValue((CssProperty) value.getKey(), (ComputedValue) value.getValue());
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Kept in its own try, so a failing cascade still leaves the filled table assigned to
    // DEFAULT_TABLES, with the exception printed.
    try {
      resolver.cascadeStyle(table, null, null, null);
    } catch (Exception e) {
      e.printStackTrace();
    }

    DEFAULT_TABLES = table;
  }

  public static final ComputedValue[] resolveAll(CssProperty[] properties) {
    ComputedValue[] result = new ComputedValue[properties.length];
    // Slot i receives the value for properties[i], so the result is parallel to the input; the
    // backward walk does not change the outcome.
    for (int i = properties.length - 1; i >= 0; i--) {
      result[i] = DEFAULT_TABLES.getValue(properties[i]);
    }
    return result;
  }

  public static ComputedValue resolve(CssProperty property) {
    // Unlike resolveAll, this goes through getValueOrNull and returns whatever that gives for the
    // property.
    return DEFAULT_TABLES.getValueOrNull(property);
  }
}
