/*
 * Supplies fixed markup names for plain text: the root element name as the description, p as the
 * element type and the alias list, and a newline as the line break.
 */
package com.dallator.edf.plaintext;

import com.dallator.editor.DefaultProvider;

/**
 * Markup language configuration for plain text documents.
 */
public class PlainTextMarkupConfig extends DefaultProvider  {

    // Strings
    static final String ROOT_NAME = "root";

    static final String PARAGRAPH_NAME = "p";

    /**
     * The only block element name; getAliases returns this array itself.
     */
    static final String[] BLOCK_NAMES = {PARAGRAPH_NAME};

    /**
     * Default constructor.
     */
    public PlainTextMarkupConfig() {
    }

    @Override
    public String getDescription() {
        return ROOT_NAME;
    }

    /**
     * No attribute is defined for the root element.
     */
    public String getRootAttributeName() {
        return null;
    }

    public String getLineBreak() {
        return "\n";
    }

    @Override
    public String getType() {
        return PARAGRAPH_NAME;
    }

    @Override
    public String getId() {
        return null;
    }

    @Override
    public String[] getAliases() {
        return BLOCK_NAMES;
    }
}
