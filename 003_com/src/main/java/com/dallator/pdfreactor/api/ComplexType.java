/*
 * Groups named ApiParameters into a composite type with a title-cased name, keeping properties in
 * insertion order. getConstructorParams reorders them to follow a list of constructor property
 * names, and the query methods look properties up by name or by enum kind.
 */
package com.dallator.pdfreactor.api;

import com.dallator.util.StringUtils;

import java.util.LinkedList;
import java.util.List;

public class ComplexType {

    private final String type;

    private final List<ApiParameter> properties = new LinkedList<ApiParameter>();

    private final String[] constructorNames;

    private final Api api;

    public ComplexType(String pType, Api pApi, String[] pConstructorNames) {
        type = StringUtils.toTitleCase(pType);
        constructorNames = pConstructorNames;
        api = pApi;
    }

    public void addProperty(ApiParameter pParameter) {
        // Parameters without a name are dropped.
        if (pParameter.getName() != null) {
            properties.add(pParameter);
        }
    }

    public void addProperty(ApiParameter pParameter, boolean pList) {
        // The array flag is set on the parameter even when it is then dropped for lacking a name.
        pParameter.setArray(pList);
        addProperty(pParameter);
    }

    public List<ApiParameter> getProperties() {
        return properties;
    }

    public String getType() {
        return type;
    }

    public int getParameterCount() {
        return properties.size();
    }

    public ApiParameter[] getConstructorParams() {
        ApiParameter[] result = null;

        // No constructor names, null or empty, yields null rather than an empty array.
        if (constructorNames == null || constructorNames.length == 0) { return null; }

        result = new ApiParameter[constructorNames.length];

        int resultCounter = 0;
        // Order follows constructorNames: names key, value over properties value, key give [key,
        // value]; each name must match a property, otherwise the count check throws.
        for (String constructorName : constructorNames) {
            for (ApiParameter parameter : getProperties()) {
                if (parameter.getName().equals(constructorName)) {
                    result[resultCounter++] = parameter;
                }
            }
        }

        if (resultCounter != constructorNames.length) { throw new RuntimeException("Could not create constructor"); }

        return result;
    }

    public boolean containsProperty(ApiParameter pParameter) {
        for (ApiParameter property : properties) {
            // Names match ignoring case, and a null name on either side never matches.
            if (property.getName() != null && pParameter.getName() != null && property.getName().equalsIgnoreCase(pParameter.getName())) { return true; }
        }
        return false;
    }

    public boolean hasOverloadedParameters() {
        for (ApiParameter parameter : properties) {
            // True when some property is an enum whose values come from a getValue method, as
            // ApiType.registerType records in hasStringValue.
            if (parameter.isEnum() && parameter.getEnum().hasStringValue()) { return true; }
        }

        return false;
    }

    public Api getApi() {
        return api;
    }

}
