package com.dallator.pdfreactor;

/**
 * Each group has a lowercase identifier, returned by getText().
 */
public enum OutputItemGroup {
    DOCUMENT("document"),
    PAGE("page"),
    LOG("log");

    private final String text;


    OutputItemGroup(String text) {
        this.text = text;
    }


    /**
     * Returns a text representation of this group.
     *
     * @return The identifier of the group.
     */
    public String getText() {
        return text;
    }
}
