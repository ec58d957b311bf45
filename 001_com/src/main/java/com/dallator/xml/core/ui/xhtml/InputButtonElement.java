/*
 * Button whose label falls back to two spaces when the value attribute is missing or empty, so it
 * keeps some text width. A click does nothing.
 */
package com.dallator.xml.core.ui.xhtml;

public class InputButtonElement extends InputBaseButtonElement {

    public InputButtonElement(FormElementFormatter formatter) {
        super(formatter);
    }

    public String determineValue() {
        String attribValue = super.determineValue();
        if((attribValue == null) || attribValue.equals(""))
        {   return "  ";
        }
        return attribValue;
    }

    public void buttonClicked() {
        // empty
    }
    
}
