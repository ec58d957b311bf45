/*
 * Adapts an ICU break iterator to the java.text.BreakIterator API so that code expecting the JDK
 * type can use ICU's boundary rules. Each instance method forwards to the wrapped ICU iterator
 * held in the public field, and the result is returned unchanged, so the text and the current
 * position live entirely in that ICU object. The static factories mirror the JDK's word, line,
 * character and sentence factories and wrap a fresh ICU iterator. Because the field is public,
 * code holding a wrapper can swap or share the underlying iterator.
 */
package com.dallator.util.breakiterator;

import java.text.BreakIterator;
import java.text.CharacterIterator;
import java.util.Locale;

/**
 * A wrapper around an ICU break iterator.
 * 
 */

public class BreakIteratorICU extends BreakIterator {

    /**
     * Constructor.
     * 
     * @param breakIterator the ICU break iterator to be wrapped
     */

    public BreakIteratorICU(com.ibm.icu.text.BreakIterator breakIterator) {
        // The ICU iterator is stored by reference, not copied, so any other holder of the same ICU
        // object moves this wrapper's position too.
        this.breakIterator = breakIterator;
    }

    /**
     * @see java.text.BreakIterator#first()
     */

    public int first() {
        return breakIterator.first();
    }

    /**
     * @see java.text.BreakIterator#last()
     */

    public int last() {
        return breakIterator.last();
    }

    /**
     * @see java.text.BreakIterator#next(int)
     */

    public int next(int n) {
        // Moves n boundaries from the current one, backwards when n is negative, and returns
        // BreakIterator.DONE if that runs past either end of the text.
        return breakIterator.next(n);
    }

    /**
     * @see java.text.BreakIterator#next()
     */

    public int next() {
        return breakIterator.next();
    }

    /**
     * @see java.text.BreakIterator#previous()
     */

    public int previous() {
        return breakIterator.previous();
    }

    /**
     * @see java.text.BreakIterator#following(int)
     */

    public int following(int pos) {
        // Gives the first boundary strictly after pos and makes it current; following and
        // preceding both reposition the wrapped iterator.
        return breakIterator.following(pos);
    }

    /**
     * @see java.text.BreakIterator#preceding(int)
     */

    public int preceding(int pos) {
        return breakIterator.preceding(pos);
    }

    /**
     * @see java.text.BreakIterator#isBoundary(int)
     */

    public boolean isBoundary(int offset) {
        return breakIterator.isBoundary(offset);
    }

    /**
     * @see java.text.BreakIterator#current()
     */

    public int current() {
        return breakIterator.current();
    }

    /**
     * @see java.text.BreakIterator#setText(String)
     */

    public void setText(String newText) {
        // Replacing the text resets the wrapped iterator's position, so earlier offsets from
        // current() no longer apply.
        breakIterator.setText(newText);
    }

    /**
     * @see java.text.BreakIterator#setText(CharacterIterator)
     */

    public void setText(CharacterIterator newText) {
        breakIterator.setText(newText);
    }

    /**
     * @see java.text.BreakIterator#getText()
     */

    public CharacterIterator getText() {
        // The CharacterIterator comes straight from the ICU iterator, so this is the same text
        // that setText passed in.
        return breakIterator.getText();
    }

    /**
     * @see java.text.BreakIterator#clone()
     */

    public Object clone() {
        // The cast is needed because ICU's clone returns Object. Wrapping the copy, instead of the
        // same instance, lets the clone and the original keep separate positions.
        return new BreakIteratorICU((com.ibm.icu.text.BreakIterator) breakIterator.clone());
    }

    /**
     * @see java.text.BreakIterator#getWordInstance()
     */

    public static BreakIterator getWordInstance() {
        // The factories without a Locale use the default locale, as the JDK versions do; the
        // Locale overloads pass the locale on to ICU.
        return new BreakIteratorICU(com.ibm.icu.text.BreakIterator.getWordInstance());
    }

    /**
     * @see java.text.BreakIterator#getWordInstance(Locale)
     */

    public static BreakIterator getWordInstance(Locale where) {
        return new BreakIteratorICU(com.ibm.icu.text.BreakIterator.getWordInstance(where));
    }

    /**
     * @see java.text.BreakIterator#getLineInstance()
     */

    public static BreakIterator getLineInstance() {
        return new BreakIteratorICU(com.ibm.icu.text.BreakIterator.getLineInstance());
    }

    /**
     * @see java.text.BreakIterator#getLineInstance(Locale)
     */

    public static BreakIterator getLineInstance(Locale where) {
        return new BreakIteratorICU(com.ibm.icu.text.BreakIterator.getLineInstance(where));
    }

    /**
     * @see java.text.BreakIterator#getCharacterInstance()
     */

    public static BreakIterator getCharacterInstance() {
        return new BreakIteratorICU(com.ibm.icu.text.BreakIterator.getCharacterInstance());
    }

    /**
     * @see java.text.BreakIterator#getCharacterInstance(Locale)
     */

    public static BreakIterator getCharacterInstance(Locale where) {
        return new BreakIteratorICU(com.ibm.icu.text.BreakIterator.getCharacterInstance(where));
    }

    /**
     * @see java.text.BreakIterator#getSentenceInstance()
     */

    public static BreakIterator getSentenceInstance() {
        return new BreakIteratorICU(com.ibm.icu.text.BreakIterator.getSentenceInstance());
    }

    /**
     * @see java.text.BreakIterator#getSentenceInstance(Locale)
     */

    public static BreakIterator getSentenceInstance(Locale where) {
        return new BreakIteratorICU(com.ibm.icu.text.BreakIterator.getSentenceInstance(where));
    }

    /**
     * The wrapped ICU break iterator.
     */
    public com.ibm.icu.text.BreakIterator breakIterator;
}
