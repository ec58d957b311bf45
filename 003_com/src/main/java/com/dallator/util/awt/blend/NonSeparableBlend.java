/*
 * Base class for modes that blend whole RGB triples into result.
 */
package com.dallator.util.awt.blend;

public abstract class NonSeparableBlend extends BlendMode {
    NonSeparableBlend() {
    }

    public abstract void blendNonSeparable(float[] src, float[] dest, float[] result);
}
