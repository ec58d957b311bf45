package com.dallator.edf.lists;

/**
 * A list configuration without styles or labels; every method returns null.
 */
public class EmptyListConfig implements ListStyleProvider {

    /**
     * Callers must handle null style and label arrays.
     */
    @Override
    public String[] getStyleNames() {
        return null;
    }

    @Override
    public String getDefaultStyle() {
        return null;
    }

    @Override
    public String[] getLabelNames() {
        return null;
    }

    @Override
    public String getDefaultLabel() {
        return null;
    }
}
