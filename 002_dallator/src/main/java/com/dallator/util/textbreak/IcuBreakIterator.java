/*
 * Adapts an ICU break iterator to the java.text.BreakIterator API: every navigation and text
 * method forwards to one wrapped ICU instance, which holds the text and the current position. The
 * static factories wrap the matching ICU factory results. Because they refer to ICU classes, they
 * throw when ICU cannot be loaded, which is what BreakIteratorFactory catches to fall back to the
 * JDK.
 */
package com.dallator.util.textbreak;

import java.text.BreakIterator;
import java.text.CharacterIterator;
import java.util.Locale;

/**
 * Adapts an ICU break iterator to the {@link java.text.BreakIterator} API.
 */
public class IcuBreakIterator extends BreakIterator
{
    /**
     * Public and mutable, so callers can reach or replace the ICU instance directly; the wrapper
     * keeps no state of its own.
     */
    public com.ibm.icu.text.BreakIterator icuIterator;

    public IcuBreakIterator(com.ibm.icu.text.BreakIterator icuIterator)
    {
        this.icuIterator = icuIterator;
    }

    @Override
    public int first()
    {
        return icuIterator.first();
    }

    @Override
    public int last()
    {
        return icuIterator.last();
    }

    @Override
    public int next(int i)
    {
        // Moves by i boundaries, forward for a positive i and backward for a negative i.
        return icuIterator.next(i);
    }

    @Override
    public int next()
    {
        return icuIterator.next();
    }

    @Override
    public int previous()
    {
        return icuIterator.previous();
    }

    @Override
    public int following(int i)
    {
        return icuIterator.following(i);
    }

    @Override
    public int preceding(int i)
    {
        return icuIterator.preceding(i);
    }

    @Override
    public boolean isBoundary(int i)
    {
        return icuIterator.isBoundary(i);
    }

    @Override
    public int current()
    {
        return icuIterator.current();
    }

    @Override
    public void setText(String string)
    {
        icuIterator.setText(string);
    }

    @Override
    public void setText(CharacterIterator characterIterator)
    {
        icuIterator.setText(characterIterator);
    }

    @Override
    public CharacterIterator getText()
    {
        return icuIterator.getText();
    }

    @Override
    public Object clone()
    {
        // Clones the ICU iterator and wraps the clone, so the copy keeps its own position instead
        // of sharing the wrapped instance with the original.
        return new IcuBreakIterator((com.ibm.icu.text.BreakIterator) icuIterator.clone());
    }

    /**
     * Each factory builds a fresh ICU iterator per call, so the returned iterators share no
     * position.
     */
    public static BreakIterator getWordInstance()
    {
        return new IcuBreakIterator(com.ibm.icu.text.BreakIterator.getWordInstance());
    }

    public static BreakIterator getWordInstance(Locale locale)
    {
        return new IcuBreakIterator(com.ibm.icu.text.BreakIterator.getWordInstance(locale));
    }

    public static BreakIterator getLineInstance()
    {
        return new IcuBreakIterator(com.ibm.icu.text.BreakIterator.getLineInstance());
    }

    public static BreakIterator getLineInstance(Locale locale)
    {
        return new IcuBreakIterator(com.ibm.icu.text.BreakIterator.getLineInstance(locale));
    }

    public static BreakIterator getCharacterInstance()
    {
        return new IcuBreakIterator(com.ibm.icu.text.BreakIterator.getCharacterInstance());
    }

    public static BreakIterator getCharacterInstance(Locale locale)
    {
        return new IcuBreakIterator(com.ibm.icu.text.BreakIterator.getCharacterInstance(locale));
    }

    public static BreakIterator getSentenceInstance()
    {
        return new IcuBreakIterator(com.ibm.icu.text.BreakIterator.getSentenceInstance());
    }

    public static BreakIterator getSentenceInstance(Locale locale)
    {
        return new IcuBreakIterator(com.ibm.icu.text.BreakIterator.getSentenceInstance(locale));
    }
}
