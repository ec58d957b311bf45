/*
 * Carries one registry change to ChangeListener2 observers: a type code for add, remove or update,
 * the key, and the affected entries.
 */
package com.dallator.xml.core.view.css.listeners;

public class RegistryEvent {

    public static final short EVENT_ADD = 0;
    public static final short EVENT_REMOVE = 1;
    public static final short EVENT_UPDATE = 2;
    private short type;
    private String key;
    /**
     * The varargs array is stored as passed, without copying.
     */
    private Object[] values;

    public RegistryEvent(short type, String key, Object... values) {
        this.type = type;
        this.key = key;
        this.values = values;
    }

    public short getType() {
        return type;
    }

    public String getKey() {
        return key;
    }

    public Object[] getValues() {
        return values;
    }
}
