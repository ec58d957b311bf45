package com.dallator.css.parser.selectors;

import com.dallator.w3c.css.sac.CharacterDataSelector;

import java.io.Serializable;

/**
 * Selector matching character data.
 */
public class CharacterDataSelectorImpl implements CharacterDataSelector, Serializable {
    /**
     * The character data to match.
     */
    private String data;

    /**
     * Construct a new character data selector with the given
     * data.
     */
    public CharacterDataSelectorImpl(String data) {
        // Stored as given. A null argument makes getData and toString return null.
        this.data = data;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public short getSelectorType() {
        return 6;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String getData() {
        return data;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // The text is the raw data alone, with no selector syntax around it.
        return getData();
    }
}
