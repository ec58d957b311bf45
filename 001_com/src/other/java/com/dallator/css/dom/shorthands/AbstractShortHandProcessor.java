/*
 * Base for shorthand processors whose expansion yields one property per longhand name, in the
 * order of propertyNames. Subclasses implement expandProperty; resolveShortHandProperty calls it
 * and then fills each slot left null with a property built from that longhand's default style
 * declaration, when one exists.
 */
package com.dallator.css.dom.shorthands;

import com.dallator.css.dom.NonOMProperty;
import com.dallator.css.dom.PropertyInterface;
import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;

abstract class AbstractShortHandProcessor extends ShortHandProcessor {
    /**
     * Index i of an expanded array belongs to propertyNames[i].
     */
    final String[] propertyNames;

    AbstractShortHandProcessor(String pName, String[] pPropertyNames) {
        super(pName);
        propertyNames = pPropertyNames;
    }

    String[] getPropertyNames() {
        return propertyNames;
    }

    abstract NonOMProperty[] expandProperty(NonOMProperty pProperty);

    public final NonOMProperty[] resolveShortHandProperty(NonOMProperty pProperty) {
        NonOMProperty[] properties = expandProperty(pProperty);
        // A null result means the shorthand could not be expanded; it is returned as null without
        // any defaults.
        if (properties != null) {
            assert properties.length == propertyNames.length;
            for (int i=properties.length-1; i>=0; i--) {
                if (properties[i] == null) {
                    PropertyInterface defaultDeclaration = ComputedCSSStyleDeclarationStatics.DEFAULT_STYLE.getPropertyDeclarationRaw(propertyNames[i]);
                    if (defaultDeclaration != null) {
                        properties[i] = new NonOMProperty(defaultDeclaration);
                    }
                }
                
            }
        }
        return properties;
    }
}
