package com.dallator.pdfreactor.feature;

import java.util.EnumSet;
import java.util.Locale;

/**
 * The features that a licence key names among its options. A key that names no feature restricts
 * none; a key that names some licenses only those.
 */
public class FeatureSet {

    private final EnumSet<Feature> features = EnumSet.noneOf(Feature.class);

    private FeatureSet() {
    }

    /**
     * @param keys the option names of a key, such as "merging" or "pdf-script"; names of no feature
     *             are skipped
     * @return the set, or null without keys
     */
    public static FeatureSet fromKeys(String[] keys) {
        if (keys == null) {
            return null;
        }
        FeatureSet set = new FeatureSet();
        for (String key : keys) {
            try {
                set.features.add(Feature.valueOf(key.trim().toUpperCase(Locale.ROOT).replace('-', '_')));
            } catch (IllegalArgumentException e) {
                // an option that names no feature, such as an output format
            }
        }
        return set;
    }

    /** Whether the key names any feature, so that the features it doesn't name are locked. */
    public boolean hasFeatures() {
        return !features.isEmpty();
    }

    /** Whether the feature may be used. */
    public boolean hasFeature(Feature feature) {
        return !isFeatureEnabledNow(feature);
    }

    /**
     * Whether one of the given features is locked: the key names features, and not this one. Null
     * or no features lock nothing.
     */
    public boolean isFeatureEnabledNow(Feature... required) {
        if (required == null || !hasFeatures()) {
            return false;
        }
        for (Feature feature : required) {
            if (!features.contains(feature)) {
                return true;
            }
        }
        return false;
    }
}
