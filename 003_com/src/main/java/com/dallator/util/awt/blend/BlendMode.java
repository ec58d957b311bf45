/*
 * Holds the blend functions used by BlendComposite as shared constants. SeparableBlend modes map
 * one source and one destination channel in 0..1 to a blended value. NonSeparableBlend modes take
 * RGB triples and fill a result triple. They are built from two helpers that quantize to 0..255,
 * weigh luminosity as 77, 151 and 28, and rescale in 16.16 fixed point.
 */
package com.dallator.util.awt.blend;

public abstract class BlendMode {
    public static final SeparableBlend NORMAL = new SeparableBlend() {
        @Override
        public float blend(final float src, final float dest) {
            return src;
        }
    };

    public static final SeparableBlend DEFAULT = NORMAL;

    public static final SeparableBlend MULTIPLY = new SeparableBlend() {
        @Override
        public float blend(final float src, final float dest) {
            return src * dest;
        }
    };

    public static final SeparableBlend SCREEN = new SeparableBlend() {
        @Override
        public float blend(final float src, final float dest) {
            return src + dest - (src * dest);
        }
    };

    public static final SeparableBlend HARD_LIGHT = new SeparableBlend() {
        @Override
        public float blend(final float src, final float dest) {
            // This is OVERLAY with its arguments swapped, so the test is on src rather than dest.
            return (src <= 0.5f) ? (2 * dest * src) : ((2 * (src + dest - (src * dest)) - 1));
        }
    };

    public static final SeparableBlend DARKEN = new SeparableBlend() {
        @Override
        public float blend(final float src, final float dest) {
            return Math.min(src, dest);
        }
    };

    public static final SeparableBlend LIGHTEN = new SeparableBlend() {
        @Override
        public float blend(final float src, final float dest) {
            return Math.max(src, dest);
        }
    };

    public static final SeparableBlend COLOR_DODGE = new SeparableBlend() {
        @Override
        public float blend(final float src, final float dest) {
            // A black destination stays black. Otherwise dest at or above 1 - src saturates to 1,
            // which also covers src 1 and so avoids division by zero. With src 0.5 and dest 0.25
            // the result is 0.25 / 0.5 = 0.5.
            if (Float.compare(dest, 0f) == 0) {
                return 0f;
            } else {
                return (dest >= (1f - src)) ? 1f : dest / (1f - src);
            }
        }
    };

    public static final SeparableBlend COLOR_BURN = new SeparableBlend() {
        @Override
        public float blend(final float src, final float dest) {
            // A white destination stays white, and src 0 always takes the 0 branch before any
            // division. With src 0.5 and dest 0.75 the result is 1 - 0.25 / 0.5 = 0.5.
            if (Float.compare(dest, 1f) == 0) {
                return 1f;
            } else {
                return (1f - dest) >= src ? 0f : 1f - (1f - dest) / src;
            }
        }
    };

    public static final SeparableBlend OVERLAY = new SeparableBlend() {
        @Override
        public float blend(final float src, final float dest) {
            return (dest <= 0.5f) ? (2 * src * dest) : ((2 * (dest + src - (dest * src)) - 1));
        }
    };

    public static final SeparableBlend SOFT_LIGHT = new SeparableBlend() {
        @Override
        public float blend(final float src, final float dest) {
            // A low src darkens the destination and a high src lightens it towards a cubic curve
            // below dest 0.25 and a square root above. With src 1 and dest 0.25 the cubic gives
            // ((4 - 12) * 0.25 + 4) * 0.25 = 0.5, which is the result.
            if (src <= 0.5f) {
                return dest - ((1f - (2f * src)) * dest * (1f - dest));
            } else {
                return dest + ((2f * src) - 1f) * ((dest <= 0.25f ? ((((16f * dest) - 12f) * dest) + 4f) * dest : (float) Math.sqrt(dest)) - dest);
            }
        }
    };

    public static final SeparableBlend DIFFERENCE = new SeparableBlend() {
        @Override
        public float blend(final float src, final float dest) {
            return Math.abs(dest - src);
        }
    };

    public static final SeparableBlend EXCLUSION = new SeparableBlend() {
        @Override
        public float blend(final float src, final float dest) {
            return dest + src - 2 * dest * src;
        }
    };

    public static final NonSeparableBlend HUE = new NonSeparableBlend() {
        @Override
        public void blendNonSeparable(final float[] src, final float[] dest, final float[] result) {
            // Takes the hue of src with the saturation of dest, then restores dest's luminosity; a
            // new scratch array is allocated on every call.
            final float[] hss = new float[3];
            setHueSaturation(dest, src, hss);
            setLuminosity(dest, hss, result);
        }
    };

    public static final NonSeparableBlend SATURATION = new NonSeparableBlend() {
        @Override
        public void blendNonSeparable(final float[] src, final float[] dest, final float[] result) {
            // The luminosity of dest is kept, because setHueSaturation scales around the
            // luminosity of its hue source.
            setHueSaturation(src, dest, result);
        }
    };

    public static final NonSeparableBlend COLOR = new NonSeparableBlend() {
        @Override
        public void blendNonSeparable(final float[] src, final float[] dest, final float[] result) {
            setLuminosity(dest, src, result);
        }
    };

    public static final NonSeparableBlend LUMINOSITY = new NonSeparableBlend() {
        @Override
        public void blendNonSeparable(final float[] src, final float[] dest, final float[] result) {
            setLuminosity(src, dest, result);
        }
    };

    /**
     * Package-private, so only classes in this package can define modes.
     */
    BlendMode() {
    }

    private static int toByte(final float c) {
        // Values of 1 or more map to 255, and others are scaled and floored, so 0.5 becomes 127.
        return (int) Math.floor((c >= 1) ? 255 : c * 255.0);
    }

    // Works on 0..255 values with 16.16 fixed-point scale factors.
    private static void setHueSaturation(final float[] satSource, final float[] hueSource, final float[] result) {
        final int h1 = toByte(hueSource[0]);
        final int h2 = toByte(hueSource[1]);
        final int h3 = toByte(hueSource[2]);

        final int s1 = toByte(satSource[0]);
        final int s2 = toByte(satSource[1]);
        final int s3 = toByte(satSource[2]);

        final int hueMin = Math.min(h1, Math.min(h2, h3));
        final int hueMax = Math.max(h1, Math.max(h2, h3));

        // A grey hue source has no hue to keep, so that grey is returned as is.
        if (hueMin == hueMax) {
            result[0] = h2 / 255f;
            result[1] = h2 / 255f;
            result[2] = h2 / 255f;
            return;
        }

        final int satMin = Math.min(s1, Math.min(s2, s3));
        final int satMax = Math.max(s1, Math.max(s2, s3));

        // This is the ratio of the two channel spreads in 16.16, so spreads of 100 and 200 give
        // 32768, meaning 0.5; the divisor is positive because greys returned above.
        final int satResult = ((satMax - satMin) << 16) / (hueMax - hueMin);

        // The weights sum to 256, so the shift gives a weighted mean and the 128 rounds it.
        final int lum = (h1 * 77 + h2 * 151 + h3 * 28 + 128) >> 8;

        int r1 = lum + (((h1 - lum) * satResult + (1 << 15)) >> 16);
        int r2 = lum + (((h2 - lum) * satResult + (1 << 15)) >> 16);
        int r3 = lum + (((h3 - lum) * satResult + (1 << 15)) >> 16);

        // Bit 8 is set in every value from 256 to 511 and in negative values down to -256.
        final int recheck = r1 | r2 | r3;

        // Some channel left the 0..255 range: scale towards the luminosity.
        if ((recheck & 0x100) == 0x100) {
            final int newMin = Math.min(r1, Math.min(r2, r3));
            final int newMax = Math.max(r1, Math.max(r2, r3));

            // Each factor would move the lowest channel to 0 or the highest to 255; the smaller
            // one is applied, so both ends fit around the same luminosity.
            final int scale_min = (newMin < 0) ? ((lum << 16) / (lum - newMin)) : (1 << 16);
            final int scale_max = (newMax > 0xff) ? (((0xff - lum) << 16) / (newMax - lum)) : (1 << 16);

            final int k = Math.min(scale_min, scale_max);

            r1 = lum + (((r1 - lum) * k + (1 << 15)) >> 16);
            r2 = lum + (((r2 - lum) * k + (1 << 15)) >> 16);
            r3 = lum + (((r3 - lum) * k + (1 << 15)) >> 16);
        }

        result[0] = r1 / 255f;
        result[1] = r2 / 255f;
        result[2] = r3 / 255f;
    }

    private static void setLuminosity(final float[] lumSource, final float[] base, final float[] result) {
        final int b1 = toByte(base[0]);
        final int b2 = toByte(base[1]);
        final int b3 = toByte(base[2]);

        final int l1 = toByte(lumSource[0]);
        final int l2 = toByte(lumSource[1]);
        final int l3 = toByte(lumSource[2]);

        // For base (200,200,200) under a white lumSource, dl is 55, every channel reaches 255, and
        // no correction is needed.
        final int dlum = (l1 - b1) * 77 + (l2 - b2) * 151 + (l3 - b3) * 28;

        final int dl = (dlum + 128) >> 8;

        int r1 = b1 + dl;
        int r2 = b2 + dl;
        int r3 = b3 + dl;

        final int recheck = r1 | r2 | r3;

        // Some channel left the 0..255 range: scale towards the new luminosity.
        if ((recheck & 0x100) == 0x100) {
            final int nlum = (l1 * 77 + l2 * 151 + l3 * 28 + 128) >> 8;

            // Channels pushed up are scaled so the highest lands on 255 around nlum, otherwise the
            // lowest lands on 0; k is 0 when that extreme already equals nlum. For base (250,0,0)
            // under white, r1 is 430 and nlum 255, so k is 0 / 175 = 0, giving white.
            final int k = dl > 0 ? Math.max(r1, Math.max(r2, r3)) == nlum ? 0 : ((0xff - nlum) << 16) / (Math.max(r1, Math.max(r2, r3)) - nlum) : nlum == Math.min(r1, Math.min(r2, r3)) ? 0 : (nlum << 16) / (nlum - Math.min(r1, Math.min(r2, r3)));

            r1 = nlum + ((((r1 - nlum) * k) + (1 << 15)) >> 16);
            r2 = nlum + ((((r2 - nlum) * k) + (1 << 15)) >> 16);
            r3 = nlum + ((((r3 - nlum) * k) + (1 << 15)) >> 16);
        }

        result[0] = r1 / 255f;
        result[1] = r2 / 255f;
        result[2] = r3 / 255f;
    }
}
