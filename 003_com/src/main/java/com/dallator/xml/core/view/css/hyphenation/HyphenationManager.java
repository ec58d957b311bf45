package com.dallator.xml.core.view.css.hyphenation;

import com.ibm.icu.lang.UCharacter;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.util.StringUtils;
import com.dallator.xml.core.view.UpdateLevel;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.hyphenation.HyphenationProvider.HyphenationPoints;
import com.dallator.xml.core.view.css.layout.TextStyle;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

/**
 * HyphenationManager takes care of getting and storing hyphenation settings from/in a ViewRoot and creates
 * appropriately hyphenated text using a HyphenationProvider.
 */
public final class HyphenationManager {

    /** Mode "none": never hyphenate. */
    public static final short MODE_NONE = 0;
    /** Mode "auto": hyphenate only where requested. */
    public static final short MODE_AUTO = 1;
    /** Mode "all": always hyphenate. */
    public static final short MODE_ALL = 2;

    /** CSS primitive type of plain numbers. */
    public static final short UNIT_NUMBER = 1;

    /**
     * Highest valid mode; setMode maps anything above it or below MODE_NONE to MODE_AUTO.
     */
    public static final int MAX_MODE = 2;
    public static final int DEFAULT_COUNT = 2;
    public static final String DEFAULT_CHARACTER = StringUtils.SOFT_HYPHEN;
    public static final CSSValueImpl DEFAULT_RESOURCE = null;

    private final ViewRoot context;
    private HyphenationProvider provider;
    private int mode = MODE_AUTO;
    private boolean enabled = false;
    /**
     * Cached result of isActive at the last activate, deactivate or refresh; shouldHyphenate and
     * canHyphenate read this cached value, not the live state.
     */
    private boolean applied = false;

    public HyphenationManager( final ViewRoot context ) {
        super();
        this.context = context;
    }

    /**
     * Set Hyphenation provider to be used.
     * 
     * @param provider The HyphenationProvider to use, or <code>null</code> to disable hyphenation.
     */
    public void setProvider( final HyphenationProvider provider ) {
        // Compares by reference, so setting the same provider again triggers no restyle.
        if( this.provider != provider ) {
            this.provider = provider;
            refresh();
        }
    }

    /**
     * Get currently used hyphenation provider.
     * 
     * @return The hyphenation provider used.
     */
    public HyphenationProvider getProvider() {
        return provider;
    }

    /**
     * Set hyphenation mode to be used. Values out of range fall back to automatic.
     * 
     * @param mode 0 = no hyphenation, 1 = automatic, 2 = all
     */
    public void setMode( int mode ) {
        // Out-of-range values become MODE_AUTO before comparing, so for example setMode(7) while
        // already in auto mode causes no refresh.
        if( mode < MODE_NONE || mode > MAX_MODE ) {
            mode = MODE_AUTO;
        }
        if( this.mode != mode ) {
            this.mode = mode;
            refresh();
        }
    }

    /**
     * Get currently used hyphenation mode.
     * 
     * @see #setMode(int)
     * @return Currently used hyphenation mode.
     */
    public int getMode() {
        return mode;
    }

    /**
     * Activate hyphenation.
     */
    public void activate() {
        // Deactivating first recomputes applied from a clean state before it is set again.
        if( enabled ) {
            // reset the current state first
            deactivate();
        }
        enabled = true;
        applied = isActive();
    }

    /**
     * Deactivate hyphenation.
     */
    public void deactivate() {
        enabled = false;
        applied = isActive();
    }

    /**
     * Apply first hyphen to word if required.
     * 
     * @param layoutBox The associated box.
     * @param word The word to parse.
     * @return The word up to its first usable hyphenation point followed by the hyphenation string,
     *         or the unchanged word if there is none.
     */
    public String applyFirstHyphen( final BlockBox layoutBox, final String word ) {
        // A null hyphenation string means no hyphen can be shown for this box, so the word stays
        // whole.
        if( layoutBox.getTextData().getHyphenCharacter( layoutBox.getFont() ) == null ) {
            return word;
        }
        int wordStart = 0;
        int wordEnd = word.length();
        int idx;
        String text = word;
        // Skips leading and trailing non-letters so punctuation such as quotes is not passed to
        // the provider; for "(word)." the text becomes "word" and wordStart is 1.
        for( idx = wordStart; idx < wordEnd; idx++ ) {
            if( UCharacter.isLetter( word.charAt( idx ) ) ) {
                break;
            }
        }
        wordStart = idx;
        for( idx = wordEnd; idx > wordStart; idx-- ) {
            if( UCharacter.isLetter( word.charAt( idx - 1 ) ) ) {
                break;
            }
        }
        wordEnd = idx;
        int minBefore = layoutBox.getTextData().getHyphensBefore();
        int minAfter = layoutBox.getTextData().getHyphensAfter();
        // Gives up when nothing is left between the letters, when fewer letters remain than
        // minBefore + minAfter, or when the word already has a soft hyphen (U+00AD), which marks
        // manual break points.
        if( wordEnd <= wordStart || wordEnd - wordStart < minBefore + minAfter || word.indexOf( '\u00AD' ) >= 0 ) {
            return word;
        }
        if( wordStart > 0 || wordEnd < word.length() ) {
            text = word.substring( wordStart, wordEnd );
        }
        try {
            final HyphenationPoints hyphenationPoints =
                    getHyphenationPoints( layoutBox, text );
            if( hyphenationPoints == null ) {
                return word;
            }
            final int hyphenationPointsCount = hyphenationPoints.getPointCount();
            if( hyphenationPointsCount <= 0 ) {
                return word;
            }
            // Points past this offset would leave fewer than minAfter letters after the break;
            // points are assumed to be in ascending order, so the loop stops at the first one
            // beyond it.
            final int rightLimit = text.length() - minAfter;
            idx = 0;
            do {
                final int hyphenationPointOffset = hyphenationPoints.getPoint( idx );
                if( hyphenationPointOffset > rightLimit ) {
                    break;
                }
                // The first point with at least minBefore letters before it is used; the leading
                // non-letters are put back in front of the pre text.
                if( hyphenationPointOffset >= minBefore ) {
                    final StringBuffer result = new StringBuffer();
                    if( wordStart > 0 ) {
                        result.append( word.substring( 0, wordStart ) );
                    }
                    result.append( hyphenationPoints.getPreText( idx ) );
                    result.append( layoutBox.getTextData().getHyphenCharacter( layoutBox.getFont() ) );
                    return result.toString();
                }
            } while( ++idx < hyphenationPointsCount );
        } catch( final Exception e ) {
            // Any provider or measuring failure is logged and the word is returned unchanged, so
            // layout still goes on.
            context.getLog().throwable( e, "Unable to determine first HyphenationPrefix" );
        }
        return word;
    }

    /**
     * Return length of part of word that fits into available space.
     * 
     * @param layoutBox The associated box.
     * @param wordInfo The word to be hyphenated.
     * @param hwordInfoContent The text whose leading non-letters are measured.
     * @param existingContentWidth Width already used.
     * @param maxContentWidth Maximum available width.
     * @param useShortestHyphenation Whether the shortest hyphenation may be used if nothing fits.
     * @return Offset in word at which to hyphenate, or <code>0</code> if hyphenation doesn't apply
     *         or provider does not provide hyphenation points.
     */
    public int findBreakOffset( final BlockBox layoutBox, final String wordInfo, final String hwordInfoContent,
            final double existingContentWidth, final float maxContentWidth,
            final boolean useShortestHyphenation ) {
        int wordStart = 0;
        int wordEnd = wordInfo.length();
        int idx;
        String text = wordInfo;
        for( idx = wordStart; idx < wordEnd; idx++ ) {
            if( UCharacter.isLetter( wordInfo.charAt( idx ) ) ) {
                break;
            }
        }
        wordStart = idx;
        for( idx = wordEnd; idx > wordStart; idx-- ) {
            if( UCharacter.isLetter( wordInfo.charAt( idx - 1 ) ) ) {
                break;
            }
        }
        wordEnd = idx;
        int minBefore = layoutBox.getTextData().getHyphensBefore();
        final int minAfter = layoutBox.getTextData().getHyphensAfter();
        // Same trimming and eligibility rules as applyFirstHyphen, so both methods agree on which
        // words can be hyphenated.
        if( wordEnd <= wordStart || wordEnd - wordStart < minBefore + minAfter || wordInfo.indexOf( '\u00AD' ) >= 0 ) {
            return 0;
        }
        if( wordStart > 0 || wordEnd < wordInfo.length() ) {
            text = wordInfo.substring( wordStart, wordEnd );
        }
        try {
            final HyphenationPoints hyphenationPoints = getHyphenationPoints( layoutBox, text );
            if( hyphenationPoints == null ) {
                return 0;
            }
            final int hyphenationPointsCount = hyphenationPoints.getPointCount();
            if( hyphenationPointsCount <= 0 ) {
                return 0;
            }
            final int rightLimit = text.length() - minAfter;
            // Negative means not yet measured; the width of the hyphen string plus any leading
            // non-letters is worked out lazily once, only when a point passes the limits.
            double existingWidth = -1;
            int bestOffset = 0;
            boolean reachedBefore = false;
            // Walks points from last to first so the first one that fits is the longest prefix
            // that fits.
            idx = hyphenationPointsCount - 1;
            final String hyphenationString =
                    layoutBox.getTextData().getHyphenCharacter( layoutBox.getFont() );
            do {
                final int hyphenationPointOffset = hyphenationPoints.getPoint( idx );
                if( hyphenationPointOffset < minBefore ) {
                    // Once the scan reaches points below minBefore, with useShortestHyphenation it
                    // steps back to the previous, shortest valid point and takes it
                    // unconditionally through reachedBefore instead of returning 0.
                    if( useShortestHyphenation && hyphenationPointsCount > idx + 1 ) {
                        idx++;
                        reachedBefore = true;
                    } else {
                        break;
                    }
                }
                if( hyphenationPointOffset > rightLimit ) {
                    // In a do-while, continue still runs the --idx in the condition, so points too
                    // close to the end are just skipped.
                    continue;
                }
                if( existingWidth < 0 ) {
                    existingWidth = layoutBox.getFontData().getStringWidth( hyphenationString );
                    if( wordStart > 0 ) {
                        existingWidth += layoutBox.getFontData().getStringWidth( hwordInfoContent.substring( 0, wordStart ) );
                    }
                }
                final String hyphenationText = hyphenationPoints.getPreText( idx );
                // With useShortestHyphenation, index 0 is taken even when it overflows, so a line
                // always gets some break rather than none.
                if( reachedBefore || idx == 0 && useShortestHyphenation ||
                        existingContentWidth + layoutBox.getFontData().getStringWidth( hyphenationText ) + existingWidth <= maxContentWidth ) {
                    // The result is an offset into the untrimmed word, so the leading non-letter
                    // count is added back.
                    bestOffset = wordStart + hyphenationText.length();
                    break;
                }
            } while( --idx >= 0 );
            return bestOffset;
        } catch( final Exception e ) {
            context.getLog().throwable( e, "Unable to determine hyphenation offset" );
            return 0;
        }
    }

    /**
     * Measure longest segment of text.
     * 
     * @param input The input text.
     * @param layoutBox The associated BlockBox.
     * @return Width of longest segment of text (allowing for minimum hyphenation requirements) in
     *         input text or <code>-1</code> if the text cannot be hyphenated or the provider did
     *         not return hyphenation points for input.
     */
    public float measureLongestSegment( final String input, final BlockBox layoutBox ) {
        final int minBefore = layoutBox.getTextData().getHyphensBefore();
        final int minAfter = layoutBox.getTextData().getHyphensAfter();
        final String trimmedText = trimToLetters( input, minBefore, minAfter );
        if( trimmedText == null ) {
            return -1;
        }
        final HyphenationPoints hyphenationPoints = getHyphenationPoints( layoutBox, trimmedText );
        if( hyphenationPoints == null ) {
            return -1;
        }

        final int hyphenationPointCount = hyphenationPoints.getPointCount();
        if( hyphenationPointCount > 0 ) {
            // Gives the widest piece the word can be split into, including the hyphen string on
            // every piece but the last; usable as a minimum content width.
            float maxLength = 0;
            float currentLength;
            final String hyphenationString =
                    layoutBox.getTextData().getHyphenCharacter( layoutBox.getFont() );
            final int inputLength = trimmedText.length();
            int startIdx = 0;
            for( int idx = 0; idx < hyphenationPointCount; idx++ ) {
                final int hyphenationPoint = hyphenationPoints.getPoint( idx );
                // A point only starts a new segment if the current segment gets at least minBefore
                // letters and at least minAfter letters remain; skipped points merge into the next
                // segment.
                if( hyphenationPoint - startIdx >= minBefore &&
                        inputLength - hyphenationPoint >= minAfter ) {
                    final String segment = trimmedText.substring( startIdx, hyphenationPoint );
                    currentLength =
                            layoutBox.getFontData().getStringWidth( segment +
                                    hyphenationString );
                    if( currentLength > maxLength ) {
                        maxLength = currentLength;
                    }
                    startIdx = hyphenationPoint;
                }
            }
            // The final piece is measured without a hyphen string since no break follows it.
            final String lastSegment = trimmedText.substring( startIdx );
            currentLength = layoutBox.getFontData().getStringWidth( lastSegment );
            if( currentLength > maxLength ) {
                maxLength = currentLength;
            }
            return maxLength;
        }

        return -1;
    }

    /**
     * Returns the letter-only core of the text, or null under the same rejection rules as
     * applyFirstHyphen and findBreakOffset.
     */
    private String trimToLetters( final String text, final int minBefore, final int minAfter ) {
        int wordStart = 0;
        int wordEnd = text.length();
        int idx;
        for( idx = wordStart; idx < wordEnd; idx++ ) {
            if( UCharacter.isLetter( text.charAt( idx ) ) ) {
                break;
            }
        }
        wordStart = idx;
        for( idx = wordEnd; idx > wordStart; idx-- ) {
            if( UCharacter.isLetter( text.charAt( idx - 1 ) ) ) {
                break;
            }
        }
        wordEnd = idx;
        if( wordEnd <= wordStart || wordEnd - wordStart < minBefore + minAfter ||
                text.indexOf( '\u00AD' ) >= 0 ) {
            return null;
        }
        if( wordStart > 0 || wordEnd < text.length() ) {
            return text.substring( wordStart, wordEnd );
        }
        return text;
    }

    /**
     * Get the hyphenation points of a word, using the language of the box's element.
     * 
     * @param layoutBox The associated box.
     * @param word The word to hyphenate.
     * @return The hyphenation points, or <code>null</code> if no language is set or hyphenation failed.
     */
    private HyphenationPoints getHyphenationPoints( final BlockBox layoutBox,
            final String word ) {
        final Element elementNode = layoutBox.getElementNode();
        String language = null;
        if( elementNode != null ) {
            language =
                    context.getCSSStyledDocument().getLanguageOf( elementNode );
        }
        // Without a language from the element there is no dictionary to use, so anonymous boxes
        // with no element never hyphenate.
        if( language == null || language.length() <= 0 ) {
            return null;
        }
        try {
            // The provider is not checked for null here; callers rely on applied, which is false
            // while there is no provider.
            return provider.hyphenate( language, layoutBox.getTextData().getLengthValue(), word );
        } catch( final Exception e ) {
            context.getLog().throwable( e, "Unable to hyphenate" );
        }
        return null;
    }

    /**
     * Whether hyphens have to be added.
     * 
     * @param wordHyphenationEnabled The hyphenation setting of the word.
     * @return <code>true</code> if hyphens should be added, <code>false</code> otherwise.
     */
    public boolean shouldHyphenate( final short wordHyphenationEnabled ) {
        boolean shouldHyphenate = true;
        if( applied ) {
            switch( mode ) {
                case MODE_NONE:
                    shouldHyphenate = false;
                    break;
                case MODE_ALL:
                    break;
                case MODE_AUTO:
                default:
                    // In auto mode a word is hyphenated only when its own setting equals MODE_ALL;
                    // the word setting uses the same constants as the manager mode.
                    shouldHyphenate = wordHyphenationEnabled == MODE_ALL;
                    break;
            }
        } else {
            shouldHyphenate = false;
        }
        return shouldHyphenate;
    }

    /**
     * Whether hyphens can be added.
     * 
     * The length of <code>wordContent</code> must be at least the sum of the minimum numbers of
     * characters before and after a hyphenation point.
     * 
     * @param layoutBox The associated box.
     * @param wordContent The word to check.
     * @return <code>true</code> if hyphens can be used.
     */
    public boolean canHyphenate( final BlockBox layoutBox, final String wordContent ) {
        final TextStyle textStyle = layoutBox.getTextData();
        // Compares raw length, including any non-letters, with minBefore + minAfter; later calls
        // check again on the trimmed letters.
        return applied && textStyle.isHyphenationActive() &&
                wordContent.length() >= textStyle.getHyphensBefore() +
                        textStyle.getHyphensAfter();
    }

    /**
     * Get the value of hyphenate-before.
     * 
     * @param style The computed style.
     * @return The number of minimal characters before the hyphenation (default: 2)
     */
    public int getHyphenateBefore( final ComputedCSSStyleDeclaration style ) {
        return readIntProperty( style, CssProperty.HYPHENATE_BEFORE, DEFAULT_COUNT );
    }

    /**
     * Get the value of hyphenate-after.
     * 
     * @param style The computed style.
     * @return The number of minimal characters after the hyphenation (default: 2)
     */
    public int getHyphenateAfter( final ComputedCSSStyleDeclaration style ) {
        return readIntProperty( style, CssProperty.HYPHENATE_AFTER, DEFAULT_COUNT );
    }

    private static int readIntProperty( final ComputedCSSStyleDeclaration style,
            final CssProperty cssProperty, final int defaultValue ) {
        int result = defaultValue;
        try {
            CSSValueImpl px =
                    style.getPropertyDeclarationSimple( cssProperty ).getValue();
            // Only plain numbers count; other value types keep the default, and rounding means 2.6
            // becomes 3.
            if( px != null && px.getPrimitiveType() == UNIT_NUMBER ) {
                final float fVal = px.getFloatValue( (short) 1 );
                result = Math.round( fVal );
                // Negative values fall back to the default, since a negative minimum would make
                // the length checks meaningless.
                if( result < 0 ) {
                    result = defaultValue;
                }
            }
        } catch( final DOMException e ) {
            result = defaultValue;
        }
        return result;
    }

    /**
     * Get the value of hyphenate-character.
     * 
     * @param style The computed style.
     * @return The string defined for hyphenation, or the default hyphenation character
     */
    public String getHyphenateCharacter( final ComputedCSSStyleDeclaration style ) {
        CSSValueImpl charValue;
        String result = null;
        charValue =
                style.getPropertyDeclarationSimple( CssProperty.HYPHENATE_CHARACTER ).getValue();
        // Only string values that are not numeric strings are used as the hyphen; an empty string
        // also falls back to the soft hyphen.
        if( charValue != null && charValue.isString() && !charValue.isNumericalStringValue( (short) 2 ) ) {
            result = charValue.getStringValue();
        }
        if( result == null || result.isEmpty() ) {
            result = DEFAULT_CHARACTER;
        }
        return result;
    }

    /**
     * Get the value of hyphenate-resource.
     * 
     * @param style The computed style.
     * @return A CSSValueImpl referring to the resource for hyphenation, or <code>null</code>.
     */
    public CSSValueImpl getHyphenateResource( final ComputedCSSStyleDeclaration style ) {
        final CSSValueImpl cssValue =
                style.getPropertyDeclarationSimple( CssProperty.HYPHENATE_RESOURCE ).getValue();
        CSSValueImpl hyphenateResource = null;
        if( cssValue != null ) {
            // Only values that point to something loadable are passed on as a resource; anything
            // else counts as no resource.
            if( cssValue.isLoadableDestination() ) {
                hyphenateResource = cssValue;
            }
        }
        return hyphenateResource;
    }

    private boolean isActive() {
        // MODE_NONE counts as inactive, as does a missing provider, even while enabled.
        return enabled && mode >= MODE_AUTO && provider != null;
    }

    private void refresh() {
        final boolean isActive = isActive();
        // Restyles when hyphenation is or was in effect, so switching it off also clears hyphens
        // already laid out.
        if( isActive || applied ) {
            context.invalidate( UpdateLevel.NEED_STYLE );
        }
        // Updated before validate so the restyle sees the new state in shouldHyphenate and
        // canHyphenate.
        applied = isActive;
        context.validate();
    }

}
