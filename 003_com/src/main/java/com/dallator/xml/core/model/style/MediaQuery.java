/*
 * Describes the current output medium as a list of media types plus a set of media features, and
 * answers whether a query string or another media list applies to it. A feature is looked up first
 * in the per-instance overrides, then in DEFAULT_FEATURES. Aspect ratios and orientation are
 * derived from width and height and stored back into the override map. matchQuery parses one query
 * into an optional not/only prefix, a media type and parenthesised features joined by "and",
 * checking the type against this instance's media list through matchMedia. matchesMediaType and
 * matchesConfig test external media lists against this instance.
 */
package com.dallator.xml.core.model.style;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssUnit;
import com.dallator.css.DomStyleHelper;
import com.dallator.css.MediaTypes;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.MediaListImpl;
import com.dallator.xml.core.model.style.MediaFeature.MediaFeatureName;

import java.util.EnumMap;
import java.util.Map;

/**
 * Implementation of MediaTypes that supports media queries, media features and the leading keywords (only/not).
 */
public class MediaQuery implements MediaTypes
{
    /**
     * Comma-separated media type lists in the form setMediaText accepts, one pair for screen-like
     * output and one for paged print output.
     */
    public static final String SCREEN_MEDIA_PDFREACTOR = "screen, continuous, visual, audio, bitmap, interactive, static, -ro-pdfreactor";
    public static final String PRINT_MEDIA_PDFREACTOR = "print, paged, visual, bitmap, static, -ro-pdfreactor";
    public static final String SCREEN_MEDIA = "screen, continuous, visual, audio, bitmap, interactive, static";
    public static final String PRINT_MEDIA = "print, paged, visual, bitmap, static";
    /**
     * Built once when the class loads, holding an entry for every MediaFeatureName with a non-null
     * default value; getFeature only reads it.
     */
    private static final EnumMap<MediaFeatureName, MediaFeature> DEFAULT_FEATURES = defaultFeatures();

    private MediaListImpl mediaList = new MediaListImpl();
    /**
     * Stays null until a feature is set or added. It also caches derived features, so derivation
     * happens only when this map exists.
     */
    private EnumMap<MediaFeatureName, MediaFeature> featureOverrides = null;

    public MediaQuery()
    {
    }

    public MediaQuery(String mediaQuery)
    {
        setMediaText(mediaQuery);
    }

    /**
     * The output format is stored before the media text is set. outputFormat must be non-null
     * because toString is called on it.
     */
    public MediaQuery(String defaultQuery, CssKeyword outputFormat)
    {
        setFeature(MediaFeatureName.RO_OUTPUT_FORMAT, outputFormat.toString());
        setMediaText(defaultQuery);
    }

    /**
     * Copies the other instance's overrides, including any derived features it already cached, and
     * re-parses its media text. A null override map in the other instance copies nothing.
     */
    public MediaQuery(MediaQuery other)
    {
        addFeatures(other.featureOverrides);
        setMediaText(other.mediaList.getMediaText());
    }

    public void setMediaText(String mediaQuery)
    {
        mediaList.setMediaText(mediaQuery);
    }

    public void setMedia(String... mediaQuery)
    {
        // A null array leaves the current media list unchanged.
        if (mediaQuery != null)
        {
            mediaList.setMediaText(mediaQuery);
        }
    }

    public void addMedium(String media)
    {
        mediaList.appendMedium(media);
    }

    @Override
    public boolean isMediaType(String query)
    {
        return matchQuery(query);
    }

    @Override
    public boolean equals(Object obj)
    {
        // Only the media lists are compared; feature overrides play no part in equality.
        return (obj instanceof MediaQuery) && mediaList.equals(((MediaQuery) obj).mediaList);
    }

    public void addFeatures(Map<MediaFeatureName, MediaFeature> features)
    {
        if (features != null)
        {
            // The map is created lazily, so a null argument never allocates it.
            if (featureOverrides == null)
            {
                featureOverrides = new EnumMap<>(MediaFeatureName.class);
            }
            featureOverrides.putAll(features);
        }
    }

    /**
     * Add a feature or set it to a different value.
     */
    public void setFeature(MediaFeature.MediaFeatureName feature, String value)
    {
        if (featureOverrides == null)
        {
            featureOverrides = new EnumMap<>(MediaFeatureName.class);
        }
        // Replaces any earlier feature stored under the same name.
        featureOverrides.put(feature, new MediaFeature(feature, value));
    }

    /**
     * Looks up a feature; aspect ratios and orientation are derived from the width and height
     * features and cached. Falls back to the default features.
     */
    public MediaFeature getFeature(MediaFeature.MediaFeatureName feature)
    {
        if (feature == null)
        {
            return null;
        }
        MediaFeature mediaFeature = null;
        if (featureOverrides != null)
        {
            // A derived feature is computed only when it has no entry yet, and the result is
            // stored so later calls return the same object.
            if (!featureOverrides.containsKey(feature))
            {
                switch (feature)
                {
                    case ASPECT_RATIO:
                        // Width and height go through getFeature, so an unset one falls back to
                        // its default. Example: 800px wide and 600px high gives 800/600 ≈ 1.333.
                        MediaFeature width = getFeature(MediaFeatureName.WIDTH);
                        MediaFeature height = getFeature(MediaFeatureName.HEIGHT);
                        mediaFeature = new MediaFeature(feature, aspectRatio(width, height));
                        featureOverrides.put(feature, mediaFeature);
                        break;
                    case DEVICE_ASPECT_RATIO:
                        width = getFeature(MediaFeatureName.DEVICE_WIDTH);
                        height = getFeature(MediaFeatureName.DEVICE_HEIGHT);
                        mediaFeature = new MediaFeature(feature, aspectRatio(width, height));
                        featureOverrides.put(feature, mediaFeature);
                        break;
                    case ORIENTATION:
                        // Orientation is taken from the device width and height. Equal sizes count
                        // as portrait. Example: 600px wide and 800px high gives portrait.
                        width = getFeature(MediaFeatureName.DEVICE_WIDTH);
                        height = getFeature(MediaFeatureName.DEVICE_HEIGHT);
                        if ((width != null) && (height != null))
                        {
                            CSSValueImpl widthValue = width.getCssValue();
                            CSSValueImpl heightValue = height.getCssValue();
                            // If either value is not a length, nothing is cached and the lookup
                            // falls through to the default value.
                            if (widthValue.isLength() && heightValue.isLength())
                            {
                                if (heightValue.getFloatValue(CssUnit.PX) >= widthValue.getFloatValue(CssUnit.PX))
                                {
                                    mediaFeature = new MediaFeature(feature, CssKeyword.PORTRAIT.toString());
                                }
                                else
                                {
                                    mediaFeature = new MediaFeature(feature, CssKeyword.LANDSCAPE.toString());
                                }
                                featureOverrides.put(feature, mediaFeature);
                            }
                        }
                        break;
                }
            }
            else
            {
                mediaFeature = featureOverrides.get(feature);
            }
        }
        // Also reached when no override map exists, and for underived names that have no override.
        if ((mediaFeature == null) && DEFAULT_FEATURES.containsKey(feature))
        {
            mediaFeature = DEFAULT_FEATURES.get(feature);
        }
        return mediaFeature;
    }

    public boolean matchesMediaType(MediaListImpl mediaList, String mediaType)
    {
        return matchMedia(mediaList, mediaType, null, false);
    }

    public boolean matchesConfig(MediaListImpl mediaList, DomStyleHelper config)
    {
        // A null configuration is treated as matching against the media type "screen".
        return config != null ? matchMedia(mediaList, null, config, false) : matchMedia(mediaList, "screen", null, false);
    }

    /**
     * Matches a list of media queries against a media type, or against this query if not dynamic.
     * An empty list, no type and no configuration, or the types "all" and "-ro-martha" always match.
     */
    private boolean matchMedia(MediaListImpl ml, String mediaType, DomStyleHelper cssConfig, boolean dynamic)
    {
        int length = ml.getLength();
        // An empty list, no type together with no configuration, or a type of "all" or
        // "-ro-martha" (any case) returns true before the loop. Example: list "print, paged" with
        // type "screen" finds no equal entry; non-dynamic, each entry is then tried as a full
        // query via isMediaType.
        if (length != 0 && (mediaType != null || cssConfig != null) && (mediaType == null || (!mediaType.equalsIgnoreCase("all") && !mediaType.equalsIgnoreCase("-ro-martha"))))
        {
            for (int i = 0; i < length; i++)
            {
                String mediaQuery = ml.item(i);
                // With dynamic set to true, only "all" and equality with mediaType count.
                // matchQuery always passes true, which keeps it from calling back into isMediaType
                // for every list entry.
                if (mediaQuery.equalsIgnoreCase("all") || (mediaType != null && (mediaType.equalsIgnoreCase(mediaQuery) || mediaType.equalsIgnoreCase("-ro-martha"))) || (!dynamic && isMediaType(mediaQuery)))
                {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    private boolean matchQuery(String query)
    {
        if (query == null)
        {
            // A null query with no configuration takes the early return in matchMedia and
            // therefore matches.
            return matchMedia(this.mediaList, query, null, true);
        }
        // Tokens are separated by whitespace, so a feature must be written without inner spaces,
        // as "(orientation:landscape)". A token with a space inside the parentheses is not
        // recognised as a feature.
        String[] mediaProperties = query.trim().split("\\s+");
        /*
         * <media-query> : [ <media-prefix>? <media-type> [ and <media-expression> ]*
         *               | <media-expression> [ and <media-expression> ]*
         *
         * Example: not screen and (orientation:landscape) {
         */
        boolean negative = false;
        boolean afterAnd = false;
        boolean afterMediaQueryPrefix = false;
        for (int i = 0; i < mediaProperties.length; i++)
        {
            String queryPart = mediaProperties[i].trim();
            // A parenthesised feature is accepted only where an expression may start: first, or
            // right after "and".
            if (afterAnd == false && queryPart.startsWith("(") && queryPart.endsWith(")"))
            {
                queryPart = queryPart.substring(1, queryPart.length() - 1);
                // A feature with no colon, such as "(color)", gets a null reference value.
                String[] featureMix = queryPart.split(":");
                MediaFeature feature = new MediaFeature(featureMix[0], featureMix.length > 1 ? featureMix[1] : null);
                // Returning negative turns a failed part into a match under "not" and into no
                // match otherwise.
                if (matchFeature(feature) == false)
                    return negative;
                afterAnd = true;
                afterMediaQueryPrefix = true;
            }
            else if ("and".equalsIgnoreCase(queryPart))
            {
                // An "and" that does not follow an expression ends parsing with the negative flag
                // as the result.
                if (afterAnd == false) // missing media expression before
                    return negative;
                // begin a new media expression
                afterAnd = false;
            }
            else if (i == 0 && "not".equals(queryPart))
            {
                // "not" and "only" are recognised only as the first token, and are compared
                // case-sensitively.
                negative = true;
            }
            else if (i == 0 && "only".equals(queryPart))
            {
                continue; // ignored
            }
            else if (afterAnd == false && afterMediaQueryPrefix == false)
            {
                // media-type expression as only or preceded by 'not'
                if (matchMedia(this.mediaList, queryPart, null, true) == false)
                    return negative;
                // After a media type, the next token must be "and"; a second type falls into the
                // invalid branch.
                afterAnd = true;
            }
            else
            {
                // invalid media type or prefix
                return false;
            }
        }
        // Reached only when every part matched. Example: "not screen and (orientation:landscape)"
        // on a screen medium in landscape gives false. On a print medium the type fails earlier
        // and the method returns true.
        return negative != true;
    }

    /**
     * Match a media feature against the resolved feature of the same type.
     *
     * @param feature The media feature to compare, the name is the name of a feature, the value is a reference value to compare with
     */
    private boolean matchFeature(MediaFeature feature)
    {
        if (feature == null)
            return false;
        // getFeature may return null for an unknown feature, and that null is passed to matches.
        MediaFeature compare = getFeature(feature.getFeature());
        return feature.matches(compare);
    }

    private static float ratio(float width, float height)
    {
        // A non-positive width or height yields 0 instead of dividing by zero.
        return (width > 0 && height > 0) ? width / height : 0f;
    }

    private static float aspectRatio(MediaFeature width, MediaFeature height)
    {
        float value = 0;
        if (width != null && height != null)
        {
            CSSValueImpl widthValue = width.getCssValue();
            CSSValueImpl heightValue = height.getCssValue();
            // Only absolute lengths are converted to pixels; any other value pair leaves the ratio
            // at 0.
            if (widthValue.isAbsoluteLength() && heightValue.isAbsoluteLength())
            {
                value = ratio(widthValue.getFloatValue(CssUnit.PX), heightValue.getFloatValue(CssUnit.PX));
                if (value <= 0)
                {
                    value = 0;
                }
            }
        }
        return value;
    }

    private static EnumMap<MediaFeatureName, MediaFeature> defaultFeatures()
    {
        EnumMap<MediaFeatureName, MediaFeature> map = new EnumMap<>(MediaFeatureName.class);
        // Names whose default value is null get no entry, so getFeature can return null for them.
        for (MediaFeatureName deviceFeature : MediaFeatureName.values())
        {
            String deviceFeatureDefaultValue = deviceFeature.getDefaultValue();
            if (deviceFeatureDefaultValue != null)
            {
                map.put(deviceFeature, new MediaFeature(deviceFeature, deviceFeatureDefaultValue));
            }
        }
        return map;
    }
}
