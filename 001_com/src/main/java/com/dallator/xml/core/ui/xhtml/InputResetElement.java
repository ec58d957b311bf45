/*
 * Reset button whose label falls back to "Reset" when the inherited value is null or empty; a
 * click asks the XHTML module, if present, to reset this element's form.
 */
package com.dallator.xml.core.ui.xhtml;

public class InputResetElement extends InputBaseButtonElement {

  public InputResetElement(FormElementFormatter formatter) {
    super(formatter);
  }

  public String determineValue() {
    String result = super.determineValue();
    if ((result == null) || result.equals("")) result = "Reset";
    return result;
  }

  public void buttonClicked() {
    XHTMLModule xhtmlModule = getXHTMLModule();
    if (xhtmlModule != null) xhtmlModule.reset(getForm());
  }

}
