/*
 * Gathers the named ApiParameter properties of one API type under a normalized type name, and
 * resolves a list of constructor parameter names to those properties. Properties keep insertion
 * order, and name lookups scan the list in order. containsProperty compares names ignoring case,
 * while getConstructorParams compares them exactly.
 */
package com.dallator.pdfreactor.api;

import com.dallator.util.StringUtil;

import java.util.LinkedList;
import java.util.List;

public class ComplexType {

  private final String type;
  private final List<ApiParameter> properties;
  private final String[] constructorParamNames;
  private final Api api;

  public ComplexType(String type, Api api, String[] constructor) {
    this.properties = new LinkedList<>();
    this.type = StringUtil.normalize(type);
    this.constructorParamNames = constructor;
    this.api = api;
  }

  /**
   * Parameters without a name are dropped without notice, so every stored property has a non-null
   * name, which the name comparisons in getConstructorParams rely on.
   */
  public void addProperty(ApiParameter apiParameter) {
    if (apiParameter.getName() != null) {
      this.properties.add(apiParameter);
    }
  }

  /**
   * The array flag is set on the parameter even when addProperty then drops it for having no name.
   */
  public void addProperty(ApiParameter apiParameter, boolean isArray) {
    apiParameter.setArray(isArray);
    this.addProperty(apiParameter);
  }

  public List<ApiParameter> getProperties() {
    return properties;
  }

  public String getType() {
    return type;
  }

  public int getParameterCount() {
    return this.properties.size();
  }

  /**
   * Returns null when no names were given; otherwise each name picks up the property with that
   * exact name. For names {"a","b"} with properties a and b the result is [a, b], but if b is
   * missing, index stops at 1 and a RuntimeException is thrown.
   */
  public ApiParameter[] getConstructorParams() {
    if (constructorParamNames == null || constructorParamNames.length == 0) {
      return null;
    } else {
      ApiParameter[] params = new ApiParameter[constructorParamNames.length];
      int index = 0;
      for (String paramName : constructorParamNames) {
        for (ApiParameter parameter : this.getProperties()) {
          if (parameter.getName().equals(paramName)) {
            params[index++] = parameter;
          }
        }
      }
      if (index != constructorParamNames.length) {
        throw new RuntimeException("Could not create constructor");
      } else {
        return params;
      }
    }
  }

  public boolean containsProperty(ApiParameter property) {
    for (ApiParameter parameter : this.properties) {
      if (parameter.getName() != null && property.getName() != null) {
        if (parameter.getName().equalsIgnoreCase(property.getName())) {
          return true;
        }
      }
    }
    return false;
  }

  public boolean hasOverloadedParameters() {
    for (ApiParameter parameter : this.properties) {
      if (parameter.isEnum() && parameter.getEnum().hasStringValue()) {
        return true;
      }
    }
    return false;
  }

  public Api getApi() {
    return this.api;
  }
}
