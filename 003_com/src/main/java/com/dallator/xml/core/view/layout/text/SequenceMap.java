package com.dallator.xml.core.view.layout.text;

/**
 * The word map of a text sequence, made once per sequence by {@link AbstractTextSequence#getMap()}.
 */
public final class SequenceMap
{
    private final AbstractTextSequence sequence;

    SequenceMap( AbstractTextSequence sequence )
    {
        this.sequence = sequence;
    }
}
