/*
 * Decides whether two ICC profiles can be treated as the same by checking identity, header values
 * and raw bytes. As a last step it converts a fixed grid of RGB samples through both profiles and
 * requires identical results.
 */
package com.dallator.pdfreactor.conformance;

import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.util.Arrays;

/**
 * Helper class that compares ICC profiles.
 */
public class ProfileComparator {

    private static final int GRID_STEPS = 10;

    private static final float samples[][];

    static {
        // With 10 steps, each channel takes 11 values (0, 0.1 and so on up to 1.0), giving 11^3 =
        // 1331 samples built once and shared by every call.
        samples = new float[(int) Math.round(Math.pow(GRID_STEPS + 1, 3))][];
        float scale = (float) GRID_STEPS;
        int index = 0;
        for (int r = 0; r <= GRID_STEPS; r++) {
            for (int g = 0; g <= GRID_STEPS; g++) {
                for (int b = 0; b <= GRID_STEPS; b++) {
                    samples[index++] = new float[] {r / scale, g / scale, b / scale};
                }
            }
        }
    }

    public static boolean profilesEqual(ICC_Profile a, ICC_Profile b) {
        // This also covers two nulls; a single null fails the next check and returns false.
        if (a == b) {
            return true;
        }
        if (a != null && b != null && a.getColorSpaceType() == b.getColorSpaceType() && a.getPCSType() == b.getPCSType()
                && a.getNumComponents() == b.getNumComponents()) {
            if (Arrays.equals(a.getData(), b.getData())) {
                return true;
            }
            // compare the conversion results on an RGB sample grid
            ICC_ColorSpace colorSpaceA = new ICC_ColorSpace(a);
            ICC_ColorSpace colorSpaceB = new ICC_ColorSpace(b);
            // Stops at the first sample whose converted components differ at all, since
            // Arrays.equals compares the floats exactly.
            for (float[] sampleValues : samples) {
                float[] resultA = colorSpaceA.fromRGB(sampleValues);
                float[] resultB = colorSpaceB.fromRGB(sampleValues);
                if (!Arrays.equals(resultA, resultB)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

}
