/*
 * Parses a content-type string into a lowercased type and subtype plus a parameter map whose keys
 * are lowercased and whose values are trimmed and unquoted. The map is null when no parameters
 * exist, which getParameter, toString, equals and hashCode each handle, and a string with one
 * parameter gets an immutable singleton map.
 */
package com.dallator.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class MimeType {

    public static final String TYPE_TEXT = "text";
    public static final String CHARSET_PARAM = "charset";
    public static final String USER_DEFINED_CHARSET = "x-user-defined";
    private final String type;
    private final String subtype;
    private final Map<String,String> parameters;

    public MimeType(String contentType) {
        String ct = StringUtils.toStringOrEmpty(contentType);
        // Example: 'Text/HTML; Charset="UTF-8"' gives type text, subtype html and charset UTF-8; a
        // string without a slash leaves the subtype empty.
        String typeAndSubtype = ct.substring(0, indexOfOrEnd(ct, ";"));
        type = typeAndSubtype.substring(0, indexOfOrEnd(typeAndSubtype, "/")).trim().toLowerCase();
        subtype = substringFrom(typeAndSubtype, 1+indexOfOrEnd(typeAndSubtype, "/")).trim().toLowerCase();
        String params = substringFrom(ct, 1+indexOfOrEnd(ct, ";")).trim();
        if (params.isEmpty()) {
            parameters = null;
        } else {
            if (!params.contains(";")) {
                String key = params.substring(0, indexOfOrEnd(params, "=")).trim().toLowerCase();
                // A single parameter with an empty key, such as ';=x', yields no parameters at
                // all.
                if (key.isEmpty()) {
                    parameters = null;
                } else {
                    String val = substringFrom(params, 1+indexOfOrEnd(params, "=")).trim();
                    // strip quotes in case of val="val"
                    if (val.length() >= 2 && val.startsWith("\"") && val.endsWith("\"")) {
                        val = val.substring(1, val.length()-1).trim();
                    }
                    parameters = Collections.singletonMap(key, val);
                }
            } else {
                parameters = new LinkedHashMap<>();
                // With several segments each one is stored, including an empty key from ';;', and
                // a repeated key keeps its last value; String.split drops trailing empty segments,
                // so a final ';' adds nothing.
                for (final String split : params.split(";")) {
                    String key = split.substring(0, indexOfOrEnd(split, "=")).trim().toLowerCase();
                    String val = substringFrom(split, 1+indexOfOrEnd(split, "=")).trim();
                    // strip quotes in case of val="val"
                    if (val.length() >= 2 && val.startsWith("\"") && val.endsWith("\"")) {
                        val = val.substring(1, val.length()-1).trim();
                    }
                    parameters.put(key, val);
                }
            }
        }
    }

    public String getType() {
        return type;
    }

    public String getSubtype() {
        return subtype;
    }

    public String getParameter(String name) {
        // Lookup is case-insensitive because keys were lowercased; a null name or no parameters
        // gives an empty string.
        return parameters==null || name==null ? "" : StringUtils.toStringOrEmpty(parameters.get(name.toLowerCase()));
    }

    public String getBaseType() {
        // A type with no subtype prints without a slash, e.g. text.
        return type + (subtype.isEmpty() ? "" : "/"+subtype);
    }

    public String getCharset() {
        return getParameter(CHARSET_PARAM);
    }

    public static String extractCharset(String contentType) {
        if (StringUtils.isEmpty(contentType)) {
            return "";
        }
        return new MimeType(contentType).getCharset();
    }

    @Override
    public String toString() {
        // Rebuilds the string without spaces or quotes, e.g. text/html;charset=UTF-8.
        return getBaseType() + (parameters==null ? "" : parameters.entrySet().stream().map(e -> ";" + e.getKey() + "=" +e.getValue()).collect(Collectors.joining()));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        MimeType other = (MimeType) obj;
        if (!type.equals(other.type))
            return false;
        if (!subtype.equals(other.subtype))
            return false;
        // Map equality compares entries only, so a singleton map and a LinkedHashMap holding the
        // same single entry are equal.
        if (parameters == null) {
            if (other.parameters != null)
                return false;
        } else if (!parameters.equals(other.parameters))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        result = prime * result + ((subtype == null) ? 0 : subtype.hashCode());
        result = prime * result + ((parameters == null) ? 0 : parameters.hashCode());
        return result;
    }

    private static final int indexOfOrEnd(String str, String sub) {
        // Returning the length when absent lets substring(0, i) take the whole string and 1+i land
        // past the end, which substringFrom turns into an empty string.
        int i = str.indexOf(sub);
        return i >= 0 ? i : str.length();
    }

    private static final String substringFrom(String str, int start) {
        return start >= str.length() ? "" : str.substring(start);
    }
}
