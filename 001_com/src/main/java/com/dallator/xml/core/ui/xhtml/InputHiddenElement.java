/*
 * Hidden input that takes no room and has no component: width and height are always 0, and every
 * lifecycle, layout, paint and reset method does nothing.
 */
package com.dallator.xml.core.ui.xhtml;

import java.awt.Graphics2D;

import javax.swing.JComponent;

public class InputHiddenElement extends FormElement {

    public InputHiddenElement(FormElementFormatter formatter) {
        super(formatter);
    }

    public void init() {
        // do nothing
    }

    public void release() {
        // do nothing
    }

    public int getWidth() {
        return 0;
    }

    public int getHeight() {
        return 0;
    }

    public void updateStyle() {
        // do nothing
    }

    public void layout(int availableWidth, int availableHeight) {
        // do nothing
    }

    public void paint(Graphics2D g2) {
        // do nothing
    }

    public JComponent getComponent() {
        return null;
    }

    public void reset() {
        // do nothing
    }

}
