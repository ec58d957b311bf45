package com.dallator.css.dom.shorthands;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.NonOMProperty;

abstract class SimpleShortHandProcessor extends AbstractShortHandProcessor {

    SimpleShortHandProcessor(final String name, final String[] propertyNames) {
        super(name, propertyNames);
    }

    /**
     * Gives the position in propertyNames that a value belongs to, or an out-of-range index when
     * none matches.
     */
    abstract int indexOf(CSSValueImpl value);

    @Override
    NonOMProperty[] expandProperty(final NonOMProperty property) {
        assert getName().equals(property.getName());
        NonOMProperty[] properties = null;

        final CSSValueImpl valueImpl = property.getValue();
        int l = valueImpl.getLength();

        // valueImpl may be a parent if there are more than one ident values:
        // "hidden inset #aa00ff" -> items are hidden, inset and #aa00ff
        if(!valueImpl.isNumericalStringValue((short) -2)) {
            final int index = indexOf(valueImpl);
            // An index outside propertyNames means the whole value matches no single longhand, so
            // it is copied to every longhand.
            if(index < 0 || index >= propertyNames.length) {
                // none of the properties we know matches this value - so just assume it is a "duplicated to all" value
                return DuplicatingShortHandProcessor.duplicateToAll(property, propertyNames);
            }
        }

        // Runs at least once so that a value with no items (l == 0) is matched as a single value.
        for (int i = 0; (i < l) || i < 1; i++) {
            final CSSValueImpl val = (l == 0) ? valueImpl    : (CSSValueImpl) valueImpl.item(i);

            final int index = indexOf(val);
            // Items that match no longhand are skipped; a later item with the same index replaces
            // an earlier one.
            if (index>= 0 && index < propertyNames.length) {
                if(properties == null) {
                    properties = new NonOMProperty[propertyNames.length];
                }

                properties[index] = property.copy(propertyNames[index], val);
            }
        }
        // Null if no item matched; otherwise longhands that received no value stay null.
        return properties;
    }
}
