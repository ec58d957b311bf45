/*
 * Supplies the style and label names on offer and the default of each.
 */
package com.dallator.edf.lists;

public interface ListStyleProvider {

    public String[] getStyleNames();

    public String getDefaultStyle();

    public String[] getLabelNames();
    
    public String getDefaultLabel();

}
