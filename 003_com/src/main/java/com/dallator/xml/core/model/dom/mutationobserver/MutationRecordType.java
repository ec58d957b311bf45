/*
 * Lists the three mutation kinds, each carrying the string that toString returns and fromValue
 * matches.
 */
package com.dallator.xml.core.model.dom.mutationobserver;

/**
 * Data type of a {@link MutationRecord}.
 *
 */
public enum MutationRecordType {

    ATTRIBUTES("attributes"), CHARACTER_DATA("characterData"), CHILD_LIST("childList");

    private final String value;

    private MutationRecordType(String value) {
        this.value = value;
    }

    /**
     * Matches case-sensitively against the stored strings; returns null when none is equal,
     * including for a null argument.
     */
    static MutationRecordType fromValue(String value) {
        for (MutationRecordType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return value;
    }

}
