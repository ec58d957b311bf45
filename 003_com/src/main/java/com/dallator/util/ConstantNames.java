package com.dallator.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Looks up the names of int constants of a class, e.g. "CMYK" for ColorSpace.TYPE_CMYK.
 */
public final class ConstantNames {

    private ConstantNames() {
    }

    /**
     * The name, without the prefix, of the first public static int field of the class whose name
     * starts with the prefix and whose value is the given one; null when there is none.
     */
    public static String getName(Class<?> type, String prefix, int value) {
        for (Field field : type.getFields()) {
            final int modifiers = field.getModifiers();
            if (Modifier.isStatic(modifiers) && field.getType() == int.class && field.getName().startsWith(prefix)) {
                try {
                    if (field.getInt(null) == value) {
                        return field.getName().substring(prefix.length());
                    }
                } catch (IllegalAccessException e) {
                    // public fields are readable
                }
            }
        }
        return null;
    }
}
