/*
 * A form-element renderer that takes up no space and does nothing: it creates no controls, reports
 * zero width and height, paints nothing, ignores style, layout and restore calls, and returns null
 * as its component, so callers must cope with a missing Swing component.
 */
package com.dallator.xml.core.ui.xhtml;

import java.awt.Graphics2D;

import javax.swing.JComponent;

public class EmptyInput extends FormElementRenderer {

    public EmptyInput(FormElementFormatter controller) {
        super(controller);
    }

    @Override
    public void createControls() {
    }

    @Override
    public void release() {
    }

    @Override
    public float getWidth3() {
        return 0;
    }

    @Override
    public float getHeight3() {
        return 0;
    }

    @Override
    public void applyStyle() {
    }

    @Override
    public void layoutContent(float parentWidth, float parentHeight) {
    }

    @Override
    public void paint(Graphics2D g) {
    }

    @Override
    public JComponent getComponent() {
        return null;
    }

    @Override
    public void restoreValue() {
    }

}
