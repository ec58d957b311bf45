/*
 * Describes one enumeration for the API: a display name, the reflected enum type with its Expose
 * annotation, and members kept in a TreeMap sorted by member name. Callers add members with
 * addMember; getValue and getValueArray then turn member names, or lists and arrays of names, into
 * member values, and a list's values are OR-ed together as int bit flags.
 */
package com.dallator.pdfreactor.api;

import com.dallator.util.StringUtils;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ApiEnum {

    private final String originalName;

    private final String name;

    private final Expose annotation;

    private final boolean stringValued;

    /**
     * One enum constant: the key it is stored under, the constant's own name and the value it
     * stands for.
     */
    public static class ApiEnumMember {
        private final ApiEnum owner;

        private final Object value;

        private final String name;

        private final String originalName;

        public ApiEnumMember(ApiEnum pOwner, String pName, String pOriginalName, Object pValue) {
            owner = pOwner;
            value = pValue;
            name = pName;
            originalName = pOriginalName;
        }

        public String getName() {
            return name;
        }

        /**
         * Joins the owner's original name and the constant's own name, so owner "PAGE" and
         * constant "A4" give "PAGE_A4"; an owner named "" gives "_A4".
         */
        public String getOriginalName() {
            return owner.getOriginalName() + "_" + originalName;
        }

        public Object getValue() {
            return value;
        }

    }

    private final Map<String, ApiEnumMember> members = new TreeMap<>();

    private final Class<?> originalType;

    private Class<?> type = null;

    public ApiEnum(String pOriginalName, String pName, boolean pStringValued, Class<?> pOriginalType, ApiMethod pMethod) {
        originalName = pOriginalName;
        stringValued = pStringValued;
        annotation = pOriginalType.getAnnotation(Expose.class);
        originalType = pOriginalType;

        // When no display name is given, it is derived from the original name with toCamelCase.
        if (StringUtils.isEmpty(pName)) {
            name = toCamelCase(pOriginalName);
        } else {
            name = pName;
        }
    }

    public void addMember(String pName, Object pValue) {
        String originalName = pName;

        // A name starting with a digit is stored under "TYPE_" plus the name, so "3D" becomes key
        // "TYPE_3D" while getOriginalName still uses "3D"; pName must not be empty.
        if (Character.isDigit(pName.charAt(0))) {
            pName = "TYPE_" + pName;
        }

        if (type == null) {
            type = pValue.getClass();
        }

        ApiEnumMember member = new ApiEnumMember(this, pName, originalName, pValue);
        // A second member with the same key replaces the first.
        members.put(pName, member);
    }

    public String getName() {
        return name;
    }

    public String getOriginalName() {
        return originalName;
    }

    public Class<?> getType() {
        return type;
    }

    public Class<?> getOriginalType() {
        return originalType;
    }

    public Map<String, ApiEnumMember> getMembers() {
        return members;
    }

    public Object getValue(Object pValue) {
        // Null input maps to 0 for an int-typed enum, so a primitive int can still be filled, and
        // to null otherwise.
        if (pValue == null) {
            if (originalType == int.class) {
                return 0;
            }
            return null;
        }

        Object result = null;

        if (!(pValue instanceof List) && !(pValue.getClass().isArray())) {
            // A single value is looked up by its string form, which must be a key in members.
            result = getMembers().get(pValue.toString()).getValue();
        } else {
            // combine the values of all given members as bit flags
            int i = 0;

            for (Object object : ApiType.asList(pValue)) {
                if (i == 0) {
                    i = (Integer) getValue(object);
                } else {
                    // With members A=1 and B=4, the list [A, B] gives 1 | 4 = 5; each member value
                    // must be an Integer.
                    i |= (Integer) getValue(object);
                }
            }
            result = i;
        }

        if (result == null && originalType == int.class) {
            return 0;
        }

        return result;
    }

    public int[] getValueArray(Object[] pObjects) {
        if (pObjects == null) {
            return null;
        }

        int[] result = new int[pObjects.length];
        for (int i = 0; i < pObjects.length; i++) {
            // Each element is looked up by its string form and its value must be an Integer; the
            // result keeps the input order.
            result[i] = (Integer) getMembers().get(pObjects[i].toString()).getValue();
        }
        return result;
    }

    public boolean hasStringValue() {
        return stringValued;
    }

    public boolean isJavaOnly() {
        // annotation comes from the enum type's Expose and must be present for these checks.
        return (annotation.api() == Api.JAVA);
    }

    public boolean isWebserviceOnly() {
        return (annotation.api() == Api.WEBSERVICE);
    }

    public boolean isHidden() {
        return annotation.hidden() || annotation.internal();
    }

    public boolean isInternal() {
        return annotation.internal();
    }

    private static String toCamelCase(String pName) {
        // Each underscore-separated part is lowercased, passed to StringUtils.toTitleCase and
        // appended without a separator.
        String[] split = pName.split("_");
        String result = "";

        for (String part : split) {
            result += StringUtils.toTitleCase(part.toLowerCase());
        }

        return result;
    }

}
