/*
 * Holds one CSS font face: its family, numeric weight, italic flag, stretch, optional generic
 * family, a list of sources and a synthesized mark. Nested enums turn CSS values into stretch,
 * weight and style constants. FontEngine's bold threshold decides whether the stored weight counts
 * as bold. Sources come only through addSource, which creates the list lazily, so getSources
 * returns null until the first one is added.
 */
package com.dallator.xml.core.util;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.util.StringUtils;
import com.dallator.util.font.TextFont;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A Java equivalent/representation of the data encoded in the CSS Font Face
 */
public class FontFace implements Serializable
{

    /**
     * Constants are declared from narrowest to widest, and toString yields the CSS keyword.
     */
    public static enum FontStretch
    {
        ULTRA_CONDENSED, EXTRA_CONDENSED, CONDENSED, SEMI_CONDENSED, NORMAL, SEMI_EXPANDED, EXPANDED, EXTRA_EXPANDED, ULTRA_EXPANDED;

        /**
         * Keyword cached per constant, null until cssName first runs.
         */
        private String keyword = null;

        public String cssName()
        {
            // lazy init
            if (keyword == null)
            {
                // super.toString() gives the constant name, because this enum's own toString calls
                // back into cssName. For example, SEMI_CONDENSED becomes "semi-condensed".
                keyword = super.toString().toLowerCase().replace('_', '-');
            }
            return keyword;
        }

        /**
         * A null value, and any code not listed below, yields NORMAL.
         */
        public static FontStretch fromCss(CSSValueImpl value)
        {
            if (value == null)
            {
                return NORMAL;
            }
            switch (value.getNumericalStringValue())
            {
                case 477:
                    return ULTRA_CONDENSED;
                case 478:
                    return EXTRA_CONDENSED;
                case 479:
                    return CONDENSED;
                case 480:
                    return SEMI_CONDENSED;
                case 481:
                    return SEMI_EXPANDED;
                case 482:
                    return EXPANDED;
                case 483:
                    return EXTRA_EXPANDED;
                case 484:
                    return ULTRA_EXPANDED;
                default:
                    return NORMAL;
            }
        }

        /**
         * Prints the CSS keyword rather than the constant name, e.g. "ultra-expanded".
         */
        @Override
        public String toString()
        {
            return cssName();
        }
    }

    public static enum FontWeight
    {
        // this map serves as alias for the numerical scale 100..900 as specified in the CSS font-weight, 
        // and as a convenient marker to indicate threshold between "bold" and "thin"
        THIN(100),
        EXTRA_LIGHT(200),
        LIGHT(300),
        NORMAL(400),
        MEDIUM(500),
        SEMI_BOLD(600),
        BOLD(700),
        EXTRA_BOLD(800),
        BLACK(900);

        private final float numericValue;

        private FontWeight(float numericValue)
        {
            this.numericValue = numericValue;
        }

        public float getNumericValue()
        {
            return numericValue;
        }

        /**
         * Compares by declaration order, so only SEMI_BOLD, BOLD, EXTRA_BOLD and BLACK count as
         * heavier.
         */
        public static boolean isHeavierThanMedium(FontWeight weight)
        {
            return weight.ordinal() > MEDIUM.ordinal();
        }

        /**
         * Strictly above 500, so 500 is not heavier but 520 is. FontEngine only calls a weight
         * bold above 550, so 520 is heavier than medium yet not bold.
         */
        public static boolean isHeavierThanMedium(float weight)
        {
            return weight > MEDIUM.getNumericValue();
        }
    }

    public static enum FontStyle
    {
        /**
         * OBLIQUE and ITALIC both count as slanted, which FontEngine uses to request an oblique
         * posture.
         */
        NORMAL(false), OBLIQUE(true), ITALIC(true);

        private final boolean slanted;

        private FontStyle(boolean slanted)
        {
            this.slanted = slanted;
        }

        public boolean isSlanted()
        {
            return slanted;
        }
    }

    /**
     * FontEngine.toValueState returns VALUE only for numeric CSS values and NONE for null or
     * anything else.
     */
    public static enum FontValueState
    {
        NONE, VALUE;
    }

    private String family;
    /**
     * Stored as given and 0 until set. Unlike FontEngine.toFontWeight, nothing here clips it to
     * 1..1000.
     */
    private float weight;
    private boolean italic;
    private FontStretch stretch = FontStretch.NORMAL;
    private TextFont.EmbedMode genericFamily;
    /**
     * Stays -1 until setSourceIndex is called; this class only stores it.
     */
    private int sourceIndex = -1;
    private int sourceCount;
    private List<FontSource> sources;
    private boolean synthesized = false;

    public FontFace(String family)
    {
        this.family = family;
    }

    public String getFamily()
    {
        return family;
    }

    /**
     * true stores BOLD's 700 and false stores NORMAL's 400, so isBold afterwards returns the flag
     * back.
     */
    public void setBoldFromFlag(boolean bold)
    {
        setWeight(FontEngine.boldOrNormalWeight(bold));
    }

    /**
     * Bold only above 550, so 600 counts as bold and 550 does not.
     */
    public boolean isBold()
    {
        return FontEngine.isBoldWeight(weight);
    }

    public void setWeight(float weightNumeric)
    {
        this.weight = weightNumeric;
    }

    public float getWeight()
    {
        return weight;
    }

    public void setItalic(boolean italic)
    {
        this.italic = italic;
    }

    public boolean isItalic()
    {
        return italic;
    }

    public void setStretch(FontStretch stretch)
    {
        this.stretch = stretch;
    }

    public FontStretch getStretch()
    {
        return stretch;
    }

    public void setGenericFamily(TextFont.EmbedMode genericFamily)
    {
        this.genericFamily = genericFamily;
    }

    /**
     * @return a value of TextFont.EmbedMode, or null if none set
     */
    public TextFont.EmbedMode getGenericFamily()
    {
        return genericFamily;
    }

    public int getSourceIndex()
    {
        return sourceIndex;
    }

    public void setSourceIndex(int index)
    {
        this.sourceIndex = index;
    }

    public int getSourceCount()
    {
        return sourceCount;
    }

    public void setSourceCount(int sourceCount)
    {
        this.sourceCount = sourceCount;
    }

    /**
     * @return true if the face is marked as synthesized
     */
    public boolean isSynthesized()
    {
        return synthesized;
    }

    /**
     * Marks the face as synthesized
     *
     * @param synthesized
     */
    public void setSynthesized(boolean synthesized)
    {
        this.synthesized = synthesized;
    }

    /**
     * Returns the new source so the caller can still change its format.
     */
    public FontSource addSource(String url, String format, boolean remote)
    {
        FontSource fontSource = new FontSource(url, format, remote);
        appendSource(fontSource);
        return fontSource;
    }

    /**
     * An alias source has no URL or format, and its remote flag is false.
     */
    public FontSource addSource(String alias)
    {
        FontSource fontSource = new FontSource(alias);
        appendSource(fontSource);
        return fontSource;
    }

    /**
     * Returns List.add's result, which for an ArrayList is always true.
     */
    private boolean appendSource(FontSource fontSource)
    {
        if (sources == null)
        {
            sources = new ArrayList<FontSource>();
        }
        return sources.add(fontSource);
    }

    public List<FontSource> getSources()
    {
        return sources;
    }

    /**
     * Yields e.g. "FontFace (font-family: X; font weight: 700.0; italic: false)". The src part
     * appears only once a source exists, and stretch is never printed.
     */
    @Override
    public String toString()
    {
        StringBuffer b = new StringBuffer();
        b.append(getClass().getSimpleName());
        b.append(" (");

        b.append("font-family: ");
        b.append(family);
        b.append("; ");

        if (sources != null)
        {
            b.append("src: ");
            for (int i = 0; i < sources.size(); i++)
            {
                b.append(sources.get(i));
                if (i < sources.size() - 1)
                {
                    b.append(", ");
                }
            }
            b.append("; ");
        }

        b.append("font weight: ");
        b.append(weight);
        b.append("; ");

        b.append("italic: ");
        b.append(italic);
        b.append(")");

        return b.toString();
    }

    // ==================
    // HELPER CLASSES
    // ==================

    public class FontSource implements Serializable
    {
        /**
         * FontSource is an inner class, so each instance keeps a reference to its FontFace, and
         * serializing a source serializes that face too. alias is null for URL sources.
         */
        private String alias;
        private String url;
        private String format;
        private boolean remote;

        FontSource(String url, String fontFormat, boolean isRemote)
        {
            this.url = url;
            this.format = fontFormat;
            this.remote = isRemote;
        }

        FontSource(String alias)
        {
            this.alias = alias;
        }

        /**
         * True only for a non-empty alias, so sources made with a URL report false.
         */
        public boolean hasAlias()
        {
            return !StringUtils.isEmpty((CharSequence) alias);
        }

        public String getUrl()
        {
            return url;
        }

        public String getFormat()
        {
            return format;
        }

        public void setFormat(String format)
        {
            this.format = format;
        }

        public boolean isRemote()
        {
            return remote;
        }

        public String getAlias()
        {
            return alias;
        }

        /**
         * Skips null url, alias and format, but always prints the remote flag.
         */
        @Override
        public String toString()
        {
            StringBuffer b = new StringBuffer();
            b.append(getClass().getSimpleName());
            b.append(" (");
            if (url != null)
            {
                b.append("url: ");
                b.append(url);
                b.append(", ");
            }
            if (alias != null)
            {
                b.append("alias: ");
                b.append(alias);
                b.append(", ");
            }
            if (format != null)
            {
                b.append("format: ");
                b.append(format);
                b.append(", ");
            }
            b.append("remote: ");
            b.append(remote);
            b.append(")");
            return b.toString();
        }
    }
}
