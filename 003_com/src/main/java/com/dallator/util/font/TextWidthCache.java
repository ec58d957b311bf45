/*
 * Memoizes string widths measured by GraphicsUtil, keyed by font, text and render context
 * together, in an access-ordered LinkedHashMap that drops its least recently used entry once it
 * holds more than 1,048,576 widths.
 */
package com.dallator.util.font;

import com.dallator.util.TextUtils;
import com.dallator.util.awt.GraphicsUtil;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.util.LinkedHashMap;
import java.util.Map;

public class TextWidthCache {

    private final LruCache cache = new LruCache();

    public double getWidth(Font font, String str, FontRenderContext frc) {
        // Null or empty text measures 0 and is never stored in the cache.
        if (TextUtils.isEmpty(str)) {
            return 0;
        }
        MeasureKey measureKey = new MeasureKey(font, str, frc);
        // A miss measures once and stores the width; a later call with an equal font, text and
        // context returns the stored value without measuring again.
        Double value = cache.get(measureKey);
        if (value == null) {
            value = GraphicsUtil.getStringWidth(font, str, frc);
            cache.put(measureKey, value);
        }
        return value;
    }

    private static final class LruCache extends LinkedHashMap<MeasureKey, Double> {

        public LruCache() {
            // The true argument orders entries by access, so each get moves its entry to the end
            // and the eldest entry is the least recently used.
            super(16, 0.75f, true);
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry<MeasureKey, Double> eldest) {
            // Called after each put: once the map passes 1,048,576 entries the eldest is removed,
            // so the size does not stay above that count.
            return size() > 1_048_576;
        }

    }

    /**
     * Two keys are equal only when all three parts are equal by Font and FontRenderContext equals,
     * so the same text at another size or transform is measured separately.
     */
    private static final class MeasureKey {

        private final Font font;
        private final FontRenderContext frc;
        private final String text;

        public MeasureKey(Font font, String text, FontRenderContext frc) {
            this.font = font;
            this.text = text;
            this.frc = frc;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((font == null) ? 0 : font.hashCode());
            result = prime * result + ((frc == null) ? 0 : frc.hashCode());
            result = prime * result + ((text == null) ? 0 : text.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            MeasureKey other = (MeasureKey) obj;
            if (font == null) {
                if (other.font != null) {
                    return false;
                }
            } else if (!font.equals(other.font)) {
                return false;
            }
            if (frc == null) {
                if (other.frc != null) {
                    return false;
                }
            } else if (!frc.equals(other.frc)) {
                return false;
            }
            if (text == null) {
                if (other.text != null) {
                    return false;
                }
            } else if (!text.equals(other.text)) {
                return false;
            }
            return true;
        }
    }
}
