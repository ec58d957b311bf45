/*
 * Submit button whose label falls back to "Submit" when the inherited value is null or empty; a
 * click asks the XHTML module, if present, to submit the form, passing this element's node as the
 * submitter.
 */
package com.dallator.xml.core.ui.xhtml;

public class InputSubmitElement extends InputBaseButtonElement {

  public InputSubmitElement(FormElementFormatter formatter) {
    super(formatter);
  }

  public String determineValue() {
    String result = super.determineValue();
    if ((result == null) || result.equals("")) result = "Submit";
    return result;
  }

  public void buttonClicked() {
    XHTMLModule xhtmlModule = getXHTMLModule();
    if (xhtmlModule != null) xhtmlModule.submit(getForm(), getNode());
  }

}
