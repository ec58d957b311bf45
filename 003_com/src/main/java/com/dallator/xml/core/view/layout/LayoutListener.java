/*
 * Callback pair marking the start and end of a layout pass.
 */
package com.dallator.xml.core.view.layout;

public interface LayoutListener {

    public void beginLayout();

    public void endLayout();
}
