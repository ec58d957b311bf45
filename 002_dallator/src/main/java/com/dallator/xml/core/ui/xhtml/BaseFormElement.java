/*
 * Abstract form control that passes its owning formatter up to BaseFormControl.
 */
package com.dallator.xml.core.ui.xhtml;

public abstract class BaseFormElement extends BaseFormControl {
    public BaseFormElement(FormElementFormatter element) {
        super(element);
    }
}
