package com.dallator.xml.core.ui.xhtml;

/**
 * Implementation for buttons of type "button". It serves no purpose
 * and just draws the button face. 
 */
public class InputButtonFormatter extends ButtonElement {
    /**
     * Pressing it does nothing; only the face is drawn.
     */
    public InputButtonFormatter(FormElementFormatter element) {
        super(element);
    }

    @Override
    public String readValue() {
        String value = super.readValue();
        if ((value == null) || (value.equals(""))) {
            // An empty or missing label becomes two spaces so the button keeps a visible width.
            value = "  ";
        }

        return value;
    }

    @Override
    public void onClick() {
    // nothing
    }

}
