/*
 * Decides whether a media query applies to this output by checking its media types against a
 * MediaListImpl and its bracketed features against a map of feature values. Every constructor
 * starts the map from defaultFeatures; callers may overwrite entries, and one constructor also
 * records an output format. acceptMediaType hands the query to matchesMediaQuery, which walks its
 * tokens and calls matchesFeature, which in turn calls getFeature. getFeature derives the aspect
 * ratios and orientation on first request and stores them in the map, so later width or height
 * changes do not alter an already stored result.
 */
package com.dallator.xml.core.model.style;

import com.dallator.css.CssKeyword;
import com.dallator.css.MediaAcceptor;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.MediaListImpl;
import com.dallator.xml.core.model.style.MediaFeature.MediaFeatureName;

import java.util.EnumMap;
import java.util.Map;

public class MediaConfiguration implements MediaAcceptor {

    /** Standard screen media. */
    public static final String DEFAULT_SCREEN_MEDIA = "screen, continuous, visual, audio, bitmap, interactive, static";

    /** Standard print media. */
    public static final String DEFAULT_PRINT_MEDIA = "print, paged, visual, bitmap, static";

    /** Standard screen media plus -ro-pdfreactor. */
    public static final String SCREEN_MEDIA_PDFREACTOR = DEFAULT_SCREEN_MEDIA + ", -ro-pdfreactor";

    /** Standard print media plus -ro-pdfreactor. */
    public static final String PRINT_MEDIA_PDFREACTOR = DEFAULT_PRINT_MEDIA + ", -ro-pdfreactor";

    /**
     * equals compares only this list; the feature map plays no part in equality.
     */
    private MediaListImpl mediaList = new MediaListImpl();
    
    /**
     * Holds at most one feature per name; it is changed by putFeature, putFeatures, the format
     * constructor and the caching in getFeature.
     */
    private final EnumMap<MediaFeature.MediaFeatureName, MediaFeature> features;
    
    public MediaConfiguration() {
        this.features = defaultFeatures();
    }
    
    public MediaConfiguration(String media) {
        this.features = defaultFeatures();
        setMedia(media);
    }
    
    public MediaConfiguration(String media, CssKeyword format) {
        this.features = defaultFeatures();
        // The format's toString is called, so format must not be null; this entry replaces the
        // default output format value.
        this.features.put(MediaFeatureName.RO_OUTPUT_FORMAT, new MediaFeature(MediaFeatureName.RO_OUTPUT_FORMAT, format.toString()));
        setMedia(media);
    }


    /**
     * Sets the media text.
     * 
     * @param media
     *            The new media.
     */
    public void setMedia(String media) {
        this.mediaList.setMediaText(media);
    }

    /**
     * Sets the media list.
     * 
     * @param media
     *            The new media list. The empty list is acceptable.
     */
    public void setMediaList(String... media) {
        // A null array leaves the current list unchanged, while an empty array is passed on to the
        // list.
        if (media != null) {
            this.mediaList.setMediaText(media);
        }
    }

    /**
     * Adds a medium to the list.
     * 
     * @param medium
     *            The new media.
     */
    public void addMedium(String medium) {
        this.mediaList.appendMedium(medium);
    }

    @Override
    public boolean acceptMediaType(String mediaType) {
        return matchesMediaQuery(mediaType);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof MediaConfiguration && this.mediaList.equals(((MediaConfiguration) obj).mediaList);
    }
    
    public void putFeatures(Map<MediaFeatureName, MediaFeature> features) {
        if (features != null) {
            // Entries of the given map replace any feature of the same name, defaults included; a
            // null map is ignored.
            this.features.putAll(features);
        }
    }
    
    public void putFeature(MediaFeatureName name, String value) {
        this.features.put(name, new MediaFeature(name, value));
    }
    
    public MediaFeature getFeature(MediaFeatureName name) {
        // Only names missing from the map are derived, so a value set through putFeature or stored
        // by an earlier call always wins. A null name skips the switch, and the EnumMap lookup
        // below then returns null.
        if (name != null && !this.features.containsKey(name)) {
            switch(name) {
                default:
                    break;
                // Both lengths are read in the same unit, so the default 190mm and 277mm give
                // 190/277, about 0.686.
                case ASPECT_RATIO: {
                    MediaFeature width = this.features.get(MediaFeatureName.WIDTH);
                    MediaFeature height = this.features.get(MediaFeatureName.HEIGHT);
                    this.features.put(name, new MediaFeature(name, computeAspectRatio(width, height)));
                }
                    break;
                // Uses the device size instead; the defaults 210mm and 297mm give about 0.707.
                case DEVICE_ASPECT_RATIO: {
                    MediaFeature width = this.features.get(MediaFeatureName.DEVICE_WIDTH);
                    MediaFeature height = this.features.get(MediaFeatureName.DEVICE_HEIGHT);
                    this.features.put(name, new MediaFeature(name, computeAspectRatio(width, height)));
                }
                    break;
                // Orientation is taken from the device size. If either dimension is missing or not
                // a length, nothing is stored and the lookup returns null.
                case ORIENTATION: {
                    MediaFeature width = this.features.get(MediaFeatureName.DEVICE_WIDTH);
                    MediaFeature height = this.features.get(MediaFeatureName.DEVICE_HEIGHT);
                    if (width == null || height == null) {
                        break;
                    } else {
                        CSSValueImpl widthValue = width.getCssValue();
                        CSSValueImpl heightValue = height.getCssValue();
                        if (!widthValue.isLength() || !heightValue.isLength()) {
                            break;
                        }
                        // A height equal to the width counts as portrait; the defaults 297 against
                        // 210 give portrait.
                        if (heightValue.getFloatValue((short) 5) >= widthValue.getFloatValue((short) 5)) {
                            this.features.put(name, new MediaFeature(name, "portrait"));
                        } else {
                            this.features.put(name, new MediaFeature(name, "landscape"));
                        }
                    }
                }
                    break;
            }
        }
        return this.features.get(name);
    }
    
    /**
     * Determines whether this {@link MediaConfiguration}s media list covers a supplied &lt;media-query&gt;.
     * 
     * @param query
     *            The media query.
     * @return {@code true} if mediaList covers the supplied &lt;media-query&gt;
     */
    private boolean matchesMediaQuery(String query) {
        if (query == null) {
            // A null query is passed to the media list unchanged, with no token parsing.
            return this.mediaList.isCoveredMediaType(query, null);
        }
        
        // Tokens are split on whitespace, so a feature must be written without inner spaces, such
        // as "(color:8)", to form a single token.
        String[] tokens = query.trim().split("\\s+");
        
        boolean matches = false;
        boolean matchedMediaFeature = false;
        boolean negated = false;
        // Trace of "screen and (color:8)" with screen in the list: screen sets matches, "and"
        // clears it, the feature matches the default 8, and the loop ends returning true. For "not
        // screen and (color:8)" the same steps end with negated set, so the result is false.
        for (int i = 0; i < tokens.length; i++) {
            String token = tokens[i].trim();
            boolean first = i == 0;
            // The !matches guard sends a second feature with no "and" between them to the
            // media-type branch, where matches being set returns false.
            if (!matches && token.startsWith("(") && token.endsWith(")")) {
                token = token.substring(1, token.length() - 1);
                String[] s = token.split(":");
                // Without a colon the value is null, as in "(color)"; the name and value go into a
                // new MediaFeature for comparison.
                if (!matchesFeature(new MediaFeature(s[0], s.length > 1 ? s[1] : null))) {
                    return negated;
                }
                matchedMediaFeature = true;
                matches = true;
            } else if ("and".equalsIgnoreCase(token)) {
                if (!matches) {
                    return negated;
                }
                matches = false;
            } else if (first && "not".equals(token)) {
                negated = true;
            } else if (!first || !"only".equals(token)) {
                // A second media type, or a type after a feature, fails the query with false even
                // when it was negated.
                if (matches || matchedMediaFeature) {
                    // only one media type per query possible
                    return false;
                }
                if (!this.mediaList.isCoveredMediaType(token, null)) {
                    // A failing part ends the scan at once, returning true for a negated query and
                    // false otherwise.
                    return negated;
                } else {
                    matches = true;
                }
            }
        }
        
        // Reached only when every token passed, so a negated query fails here.
        return !negated;
    }

    /**
     * Checks whether a media feature matches the configured feature of the same name.
     */
    private boolean matchesFeature(MediaFeature implicitFeature) {
        if (implicitFeature == null) {
            return false;
        }
        // getFeature may return null for a name that is absent and not derivable.
        return implicitFeature.matches(getFeature(implicitFeature.getFeature()));
    }

    private static float divideIfPositive(float a, float b) {
        // Gives 0 unless both operands are positive, so a zero height never causes a division.
        return a > 0.0f && b > 0.0f ? a / b : 0.0f;
    }
    
    /**
     * Returns 0 when either size is missing, not an absolute length or not positive; that 0 is
     * then stored as the feature value by getFeature.
     */
    private static float computeAspectRatio(MediaFeature width, MediaFeature height) {
        if (width != null && height != null) {
            CSSValueImpl widthValue = width.getCssValue(),
                    heightValue = height.getCssValue();
            if (widthValue.isAbsoluteLength() && heightValue.isAbsoluteLength()) {
                float heightValueAbs = heightValue.getFloatValue((short) 5);
                float ratio = divideIfPositive(widthValue.getFloatValue((short) 5), heightValueAbs);
                if (ratio > 0.0f) {
                    return ratio;
                }
            }
        }
        return 0.0f;
    }
    
    private static EnumMap<MediaFeatureName, MediaFeature> defaultFeatures() {
        // Each MediaConfiguration gets its own map, so changes on one instance never reach
        // another.
        EnumMap<MediaFeatureName, MediaFeature> map = new EnumMap<MediaFeatureName, MediaFeature>(MediaFeatureName.class);
        map.put(MediaFeatureName.WIDTH, new MediaFeature(MediaFeatureName.WIDTH, "190mm"));
        map.put(MediaFeatureName.HEIGHT, new MediaFeature(MediaFeatureName.HEIGHT, "277mm"));
        map.put(MediaFeatureName.DEVICE_WIDTH, new MediaFeature(MediaFeatureName.DEVICE_WIDTH, "210mm"));
        map.put(MediaFeatureName.DEVICE_HEIGHT, new MediaFeature(MediaFeatureName.DEVICE_HEIGHT, "297mm"));
        map.put(MediaFeatureName.COLOR, new MediaFeature(MediaFeatureName.COLOR, "8"));
        map.put(MediaFeatureName.COLOR_INDEX, new MediaFeature(MediaFeatureName.COLOR_INDEX, "0"));
        map.put(MediaFeatureName.MONOCHROME, new MediaFeature(MediaFeatureName.MONOCHROME, "0"));
        map.put(MediaFeatureName.RESOLUTION, new MediaFeature(MediaFeatureName.RESOLUTION, "2dppx"));
        map.put(MediaFeature.MediaFeatureName.GRID, new MediaFeature(MediaFeatureName.GRID, "0"));
        map.put(MediaFeature.MediaFeatureName.RO_OUTPUT_FORMAT, new MediaFeature(MediaFeatureName.RO_OUTPUT_FORMAT, "unknown"));
        return map;
    }

}
