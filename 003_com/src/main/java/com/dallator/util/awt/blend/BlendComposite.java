/*
 * Draws a source over a destination using one of the BlendMode functions, scaled by an extra
 * alpha. The factory clamps that alpha and returns a plain AlphaComposite for NORMAL. For every
 * other mode, Java2D gets a BlendContext whose compose method walks the overlapping pixels. It
 * decodes each pixel into normalized components and combines the two alphas. It then mixes the
 * colour channels one by one for SeparableBlend modes, or as an RGB triple for NonSeparableBlend
 * modes, and encodes the result through the destination colour model.
 */
package com.dallator.util.awt.blend;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.CompositeContext;
import java.awt.RenderingHints;
import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

public final class BlendComposite implements Composite {

    /**
     * Must be a SeparableBlend or a NonSeparableBlend, because compose casts it to one of the two.
     */
    private final BlendMode mode;
    private final float extraAlpha;

    /**
     * Alpha is first clamped into 0..1, so 1.7 becomes 1 and -0.2 becomes 0. NORMAL (and DEFAULT,
     * the same object) returns the source unchanged, which reduces the blend formula to
     * source-over, so the built-in AlphaComposite is returned instead.
     */
    public static Composite create(final BlendMode mode, float alpha) {
        if (alpha < 0) {
            alpha = 0;
        } else if (alpha > 1) {
            alpha = 1;
        }

        if (mode == BlendMode.NORMAL) {
            return AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha);
        } else {
            return new BlendComposite(mode, alpha);
        }
    }

    private BlendComposite(BlendMode mode, float alpha) {
        this.mode = mode;
        this.extraAlpha = alpha;
    }

    /**
     * Hints are ignored; each call returns a new context bound to the two colour models that
     * compose uses to decode and encode pixels.
     */
    @Override
    public CompositeContext createContext(ColorModel srcColorModel, ColorModel dstColorModel, RenderingHints hints) {
        return new BlendContext(srcColorModel, dstColorModel);
    }

    class BlendContext implements CompositeContext {
        private final ColorModel srcColorModel;
        private final ColorModel dstColorModel;

        BlendContext(final ColorModel srcColorModel, final ColorModel dstColorModel) {
            this.srcColorModel = srcColorModel;
            this.dstColorModel = dstColorModel;
        }

        @Override
        public void dispose() {
        }

        @Override
        public void compose(final Raster src, final Raster dstIn, final WritableRaster dstOut) {
            final int x0 = src.getMinX();
            final int y0 = src.getMinY();
            // Only the area covered by all three rasters is processed; the loops run in source
            // coordinates from the source's minimum corner.
            final int w = Math.min(Math.min(src.getWidth(), dstIn.getWidth()), dstOut.getWidth());
            final int h = Math.min(Math.min(src.getHeight(), dstIn.getHeight()), dstOut.getHeight());

            final int x1 = x0 + w;
            final int y1 = y0 + h;

            // These offsets map source coordinates onto dstIn and dstOut, so the same relative
            // pixel is read and written in each raster.
            final int srcDiffX = dstIn.getMinX() - x0;
            final int srcDiffY = dstIn.getMinY() - y0;

            final int dstDiffX = dstOut.getMinX() - x0;
            final int dstDiffY = dstOut.getMinY() - y0;

            final ColorSpace sSpace = srcColorModel.getColorSpace();
            final int sNumComponents = srcColorModel.getNumColorComponents();
            // A band count above the colour-component count means the extra band is alpha, found
            // at index sNumComponents of the normalized array.
            final int sNumColorComponents = src.getNumBands();
            final boolean sHasAlpha = sNumColorComponents > sNumComponents;

            final ColorSpace dSpace = dstColorModel.getColorSpace();
            final int dNumComponents = dstColorModel.getNumColorComponents();
            final int dNumColorComponents = dstIn.getNumBands();
            final boolean dHasAlpha = dNumColorComponents > dNumComponents;

            final int sourceType = sSpace.getType();
            final int dType = dSpace.getType();
            // Components of other spaces (e.g. CMYK) are inverted while blending.
            final boolean isDstSRGB = (dType == ColorSpace.TYPE_RGB) || (dType == ColorSpace.TYPE_GRAY);

            final boolean isSeparable = mode instanceof SeparableBlend;
            final SeparableBlend separableBlend = isSeparable ? (SeparableBlend) mode : null;
            final NonSeparableBlend nonSeparableBlend = !isSeparable ? (NonSeparableBlend) mode : null;

            final boolean isDiffCSpaces = !sSpace.equals(dSpace);

            // Buffers are passed back into each call so the rasters and colour models can refill
            // them instead of allocating per pixel; dstIn is read into the last output buffer,
            // which then receives the encoded result.
            Object sInElements = null;
            Object dInElements;
            Object dOutElements = null;

            float[] sNormalizedComponents = new float[sNumColorComponents];
            float[] dNormalizedComponents = null;
            float[] sNColorComponents = new float[sNumComponents];
            // Gets a fourth slot when the destination has alpha, so the copy below fills the whole
            // destination array; that slot is then overwritten by the alpha store.
            float[] dNormalized3Components = isSeparable ? null : new float[(dHasAlpha ? 4 : 3)];

            for (int y = y0; y < y1; y++) {
                for (int x = x0; x < x1; x++) {
                    sInElements = src.getDataElements(x, y, sInElements);
                    dInElements = dstIn.getDataElements(x + srcDiffX, y + srcDiffY, dOutElements);

                    sNormalizedComponents = srcColorModel.getNormalizedComponents(sInElements, sNormalizedComponents, 0);
                    dNormalizedComponents = dstColorModel.getNormalizedComponents(dInElements, dNormalizedComponents, 0);

                    float sA = (sHasAlpha) ? sNormalizedComponents[sNumComponents] : 1f;
                    final float dA = (dHasAlpha) ? dNormalizedComponents[dNumComponents] : 1f;

                    // sA becomes the resulting alpha, compC the source weight within it.
                    float compC = sA * extraAlpha;
                    // With sA 1, extraAlpha 0.5 and dA 0.5, compC is 0.5, the result alpha is 0.5
                    // + 0.5 - 0.25 = 0.75, and compC becomes 0.5 / 0.75, about 0.67. A fully
                    // transparent result leaves compC at 0, so the destination colour is kept.
                    sA = dA + compC - (compC * dA);
                    compC = sA > 0f ? compC / sA : 0f;

                    if (isSeparable) {
                        System.arraycopy(sNormalizedComponents, 0, sNColorComponents, 0, sNumComponents);
                        float[] sColorComponents = sNColorComponents;
                        if (isDiffCSpaces) {
                            final float[] xyz = sSpace.toCIEXYZ(sNColorComponents);
                            sColorComponents = dSpace.fromCIEXYZ(xyz);
                        }

                        // The source is first mixed with the blend result by destination alpha,
                        // and that mix is then laid over the destination by compC. For MULTIPLY
                        // with sC 0.5, dC 0.4, dA 1 and compC 1, blend gives 0.2, so dC becomes
                        // 0.4 + ((0.5 + (0.2 - 0.5)) - 0.4) = 0.2.
                        for (int i = 0; i < dNumComponents; i++) {
                            float sC = sColorComponents[i];
                            float dC = dNormalizedComponents[i];
                            if (!isDstSRGB) {
                                sC = 1f - sC;
                                dC = 1f - dC;
                            }
                            dC = dC + compC * ((sC + dA * (separableBlend.blend(sC, dC) - sC)) - dC);
                            if (!isDstSRGB) {
                                dC = 1f - dC;
                            }

                            dNormalizedComponents[i] = dC;
                        }
                    } else {
                        // Colours in any space other than RGB are converted with toRGB, and the
                        // result is converted back with fromRGB.
                        float[] sRGB;
                        if (sourceType == ColorSpace.TYPE_RGB) {
                            sRGB = sNormalizedComponents;
                        } else {
                            sRGB = sSpace.toRGB(sNormalizedComponents);
                        }

                        float[] dRGB;
                        if (dType == ColorSpace.TYPE_RGB) {
                            dRGB = dNormalizedComponents;
                        } else {
                            dRGB = dSpace.toRGB(dNormalizedComponents);
                        }

                        nonSeparableBlend.blendNonSeparable(sRGB, dRGB, dNormalized3Components);

                        for (int i = 0; i < 3; i++) {
                            final float sC = sRGB[i];
                            final float dC = dRGB[i];

                            // This is the same mixing as the separable path, except the mode
                            // result is clamped to 0..1 first.
                            dNormalized3Components[i] = dC + compC * ((sC + (dA) * (Math.max(Math.min(dNormalized3Components[i], 1f), 0f) - sC)) - dC);
                        }

                        if (dType == ColorSpace.TYPE_RGB) {
                            System.arraycopy(dNormalized3Components, 0, dNormalizedComponents, 0, dNormalizedComponents.length);
                        } else {
                            float[] dColorComp = dSpace.fromRGB(dNormalized3Components);
                            System.arraycopy(dColorComp, 0, dNormalizedComponents, 0, Math.min(dNormalizedComponents.length, dColorComp.length));
                        }
                    }

                    if (dHasAlpha) {
                        dNormalizedComponents[dNumComponents] = sA;
                    }

                    dOutElements = dstColorModel.getDataElements(dNormalizedComponents, 0, dInElements);
                    dstOut.setDataElements(x + dstDiffX, y + dstDiffY, dOutElements);
                }
            }
        }
    }

}
