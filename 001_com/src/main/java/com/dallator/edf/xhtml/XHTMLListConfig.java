package com.dallator.edf.xhtml;

import com.dallator.edf.lists.DefaultListConfig;

/**
 * Maps list handling to ol/ul with li items; start and value are the attributes that control
 * numbering.
 */
public class XHTMLListConfig extends DefaultListConfig {
    public static final String ORDERED_LIST_NAME = "ol";
    public static final String UNORDERED_LIST_NAME = "ul";
    public static final String LIST_START_ATTRIBUTE = "start";

    public static final String LIST_ITEM_NAME = "li";
    public static final String LIST_ITEM_VALUE_ATTRIBUTE = "value";

    /**
     * The returned arrays are shared, not copied, so callers must not modify them.
     */
    private static final String[] listRootElements = new String[]{ORDERED_LIST_NAME, UNORDERED_LIST_NAME};
    private static final String[] listItemElements = new String[]{LIST_ITEM_NAME};

    public XHTMLListConfig() {
    }


    /**
     * Returns an array of element names that are list root elements.
     *
     * @return all list root elements in a document that is based on this configuration.
     */
    public String[] getListRootElements() {
        return listRootElements;
    }

    /**
     * Returns the preferred list element name to be used when the user requests to
     * insert a list of some type.
     *
     * @return the default preferred list element.
     */
    public String getDefaultListElement() {
        // New lists default to unordered, although ordered lists are recognized too.
        return UNORDERED_LIST_NAME;
    }

    /**
     * Returns an array of element names that are list item elements.
     * For HTML, a lit item element is, for example, "li".
     *
     * @return all list item elements in a document that is based on this configuration.
     */
    public String[] getListItemElements() {
        return listItemElements;
    }


    /**
     * Returns the preferred list item element name to be used when the user requests to
     * insert a list of some type.
     *
     * @return the default preferred list item element.
     */
    public String getDefaultListItemElement() {
        return LIST_ITEM_NAME;
    }
}
