/*
 * Wraps a character-data string as a selector whose text form is that string.
 */
package com.dallator.css.parser.selectors;

import java.io.Serializable;

import org.w3c.b.b.f;

public class CharacterDataSelectorImpl
    implements f, Serializable
{
    public short getSelectorType()
    {
        return 6;
    }

    public String getData()
    {
        return data;
    }

    public CharacterDataSelectorImpl(String data)
    {
        this.data = data;
    }

    /**
     * Returns null when the selector was built with null data.
     */
    public String toString()
    {
        return getData();
    }

    private String data;
}
