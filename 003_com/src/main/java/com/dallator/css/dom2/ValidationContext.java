/*
 * Supplies validation with a value resolver, the validation mode, a feature manager and an element
 * class check.
 */
package com.dallator.css.dom2;

import com.dallator.css.properties.CssPropertyValidator;

import org.w3c.dom.Element;

public interface ValidationContext {

    ValueResolver getCSSStyledDocument();

    CssPropertyValidator.ValidationMode getCssValidationMode();

    CssFeatureManager getCssFeatureManager();

    boolean coversClass(Element element, String className);
}
