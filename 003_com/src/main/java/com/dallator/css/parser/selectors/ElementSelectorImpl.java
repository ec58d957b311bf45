/*
 * Represents a type selector, named or universal when the local name is null, with an optional
 * namespace value; it reports its selector type code and specificity and writes itself in
 * prefix|name form.
 */
package com.dallator.css.parser.selectors;

import com.dallator.w3c.css.sac.ElementSelector;

public final class ElementSelectorImpl
    extends ExtendedSimpleSelector
    implements ElementSelector
{

    /**
     * Holds the value given as namespaceURI; getNamespaceURI and getPrefix both return it, and
     * null means no namespace part is written.
     */
    private final String prefix;


    public ElementSelectorImpl(final String namespaceURI, final String localName)
    {
        // Names are interned, so equal strings share one instance.
        super(localName != null ? localName.intern() : null, null);
        this.prefix = namespaceURI != null ? namespaceURI.intern() : null;
    }

    @Override
    public short getSelectorType()
    {
        // One type code for a named selector, another for the universal form.
        return this.localName != null ? (short) 4 : (short) 1;
    }

    @Override
    public final String getNamespaceURI()
    {
        return getPrefix();
    }

    final String getPrefix()
    {
        return this.prefix;
    }

    @Override
    public final SpecificityImpl getSpecificity()
    {
        // Only a named selector adds type specificity; the universal form adds none.
        return getLocalName() != null ? SpecificityImpl.SPECIFICITY_C : SpecificityImpl.SPECIFICITY_NULL;
    }

    @Override
    void appendTo(final StringBuilder buffer)
    {
        // Example: prefix svg with name rect gives svg|rect, an empty prefix with no name gives
        // |*, and a null prefix with name p gives p.
        final String prefix = getPrefix();
        if(prefix != null)
        {
            if(prefix.length() > 0)
            {
                buffer.append(prefix);
            }
            buffer.append('|');
        }
        final String localName = getLocalName();
        if(localName != null)
        {
            buffer.append(localName);
        }
        else
        {
            buffer.append('*');
        }
    }

}
