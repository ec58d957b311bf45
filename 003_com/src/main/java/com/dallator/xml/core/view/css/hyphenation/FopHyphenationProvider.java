/*
 * Adapts pattern trees loaded through Hyphenator to the HyphenationProvider interface. hyphenate
 * lowercases the word for its locale, looks up a tree for language_country and then for the
 * language alone, and caches each lookup result, including null. A result is wrapped in
 * FopHyphenationPoints, which keeps the original word when lowercasing changed it. A LinkageError
 * turns the provider off for good, after which every call returns null.
 */
package com.dallator.xml.core.view.css.hyphenation;

import com.ibm.icu.util.ULocale;
import com.dallator.apache.fop.hyphenation.Hyphenation;
import com.dallator.apache.fop.hyphenation.HyphenationTree;
import com.dallator.apache.fop.hyphenation.Hyphenator;
import com.dallator.util.StringUtils;
import com.dallator.w3c.dom.css.CSSValue;

import java.util.HashMap;
import java.util.Map;

/**
 * HyphenationProvider implementation using Apache FOP's hyphenator.
 */
public class FopHyphenationProvider implements HyphenationProvider {

    /**
     * When sourceText is set, pre and post texts are cut from the original word at the point
     * offsets, which keeps its case: for "Apple" with a point at 2 they are "Ap" and "ple".
     */
    static class FopHyphenationPoints implements HyphenationPoints {

        private final Hyphenation hyphenation;
        private final String sourceText;

        FopHyphenationPoints( final Hyphenation hyphenation, final String sourceText ) {
            this.hyphenation = hyphenation;
            this.sourceText = sourceText;
        }

        @Override
        public int getPoint( final int index ) {
            if( isInvalidIndex( index ) ) {
                return -1;
            }
            // isInvalidIndex has already checked the index, so the array access stays in range.
            return hyphenation.getHyphenationPoints()[ index ];
        }

        @Override
        public String getPreText( final int index ) {
            if( isInvalidIndex( index ) ) {
                return null;
            }
            if( sourceText != null ) {
                return sourceText.substring( 0, getPoint( index ) );
            } else {
                return hyphenation.getPreHyphenText( index );
            }
        }

        @Override
        public String getPostText( final int index ) {
            if( isInvalidIndex( index ) ) {
                return null;
            }
            if( sourceText != null ) {
                return sourceText.substring( getPoint( index ) );
            } else {
                return hyphenation.getPostHyphenText( index );
            }
        }

        @Override
        public int getPointCount() {
            return hyphenation != null ? hyphenation.length() : 0;
        }

        /**
         * An index is invalid when there is no hyphenation, the index is negative, the points
         * array is null, or the index is past its end.
         */
        private boolean isInvalidIndex( final int index ) {
            if( hyphenation == null || index < 0 ) {
                return true;
            }
            final int[] hyphenationPoints = hyphenation.getHyphenationPoints();
            return hyphenationPoints == null || index >= hyphenationPoints.length;
        }

        @Override
        public String toString() {
            return hyphenation != null ? hyphenation.toString() : super.toString();
        }

    }

    /**
     * Set after a LinkageError and never cleared.
     */
    private boolean unavailable = false;

    /** Pattern trees loaded so far by key; a key without patterns maps to null. */
    private final Map<String, HyphenationTree> trees = new HashMap<>();

    private HyphenationTree findTree( final String key ) {
        // Locking the map lets concurrent callers share one cache; containsKey rather than a null
        // check lets a missing tree be cached, so its patterns are not looked up again.
        synchronized( trees ) {
            if( !trees.containsKey( key ) ) {
                trees.put( key, Hyphenator.getFopHyphenationTree( key ) );
            }
            return trees.get( key );
        }
    }

    /**
     * @see com.dallator.xml.core.view.css.hyphenation.HyphenationProvider#hyphenate(java.lang.String,com.dallator.w3c.dom.css.CSSValue,java.lang.String)
     */
    @Override
    public HyphenationPoints hyphenate( final String languageTag, final CSSValue resource, final String word ) {
        if( unavailable ) {
            return null;
        }
        try {
            final ULocale locale = ULocale.forLanguageTag( languageTag );
            final String language = locale.getLanguage();
            // A tag without a language yields null.
            if( language.isEmpty() ) {
                return null;
            }
            final String country = locale.getCountry();
            final String properWord;
            properWord = StringUtils.toLowerCase( word, locale );
            // The pattern tree of "language_country" is tried first, then that of the language.
            HyphenationTree tree = country.isEmpty() ? null : findTree( language + "_" + country );
            if( tree == null ) {
                tree = findTree( language );
            }
            // Only a tree that was found is asked; with no tree for either key the result is null.
            final Hyphenation hyphenation = tree != null ? tree.hyphenate( properWord, 1, 1 ) : null;
            return hyphenation != null ?
                    new FopHyphenationPoints( hyphenation, properWord.equals( word ) ? null : word) : null;
        } catch( final LinkageError e ) {
            unavailable = true;
            return null;
        }
    }

}
