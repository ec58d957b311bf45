/*
 * Lists the per-box length slots in a fixed order. From that order it precomputes each slot's
 * default, the end of its block of four, and where the next non-zero default starts.
 */
package com.dallator.xml.core.view.layout;

public enum LengthProperty {
	
	MARGIN_TOP, MARGIN_BOTTOM, MARGIN_LEFT, MARGIN_RIGHT,
	PADDING_TOP, PADDING_BOTTOM, PADDING_LEFT, PADDING_RIGHT,
    CONTENT_OFFSET_Y,
	
    TOP, BOTTOM, LEFT, RIGHT,
    
    MIN_WIDTH, MAX_WIDTH, MIN_HEIGHT, MAX_HEIGHT,
	
    PERCENTAGE_REFERENCE_WIDTH(-1),
    
    // The thickness of decoration styles
    TEXT_DECORATION_THICKNESS(-1),
    
    CB_START_POS,
    
    /**
     * Only PERCENTAGE_REFERENCE_WIDTH and TEXT_DECORATION_THICKNESS (-1) and OPACITY (1) have
     * non-zero defaults; the others default to 0.
     */
    OPACITY(1);
    
    /**
     * These static arrays are set up in order before the static block below, which reads VALUES
     * and fills defaults and firstIndex. Adding or reordering constants shifts every group and
     * firstIndex entry.
     */
    static final LengthProperty[] VALUES = values();
    public static final int COUNT = VALUES.length;
    
    static final float[] defaults = new float[COUNT];
    
    static final int[] firstIndex = new int[COUNT + 1];
    
    static {
        // group: end index of the block of 4 properties the property belongs to
        for (int i = 0; i < LengthProperty.VALUES.length; i++) {
            LengthProperty prop = LengthProperty.VALUES[i];
            // Addition binds before the shift, so this is ((ordinal / 4) + 1) * 4. Ordinal 5 gives
            // 8, and OPACITY at ordinal 20 gives 24, which is capped to COUNT 21.
            prop.group = Math.min((prop.ordinal() >> 2) + 1 << 2, COUNT);
            LengthProperty.defaults[i] = prop.defaultValue;
        }
        // firstIndex[i]: first index >= i whose default is non-zero, or COUNT
        int next = LengthProperty.COUNT;
        LengthProperty.firstIndex[LengthProperty.firstIndex.length - 1] = next;
        // With non-zero defaults at 17, 18 and 20, this yields firstIndex 17 for 0..17, 18 at 18,
        // 20 at 19 and 20, and 21 at 21.
        for (int i = LengthProperty.defaults.length - 1; i >= 0; i--) {
            if (LengthProperty.defaults[i] != 0) {
                next = i;
            }
            LengthProperty.firstIndex[i] = next;
        }
    }
    
    final float defaultValue;
    int group;
    
    LengthProperty(float defaultValue) {
        this.defaultValue = defaultValue;
    }
    
    LengthProperty() {
        this(0);
    }
    
    /**
     * i must lie in 0..COUNT-1, otherwise the array access throws ArrayIndexOutOfBoundsException.
     */
    public static LengthProperty byIndex(int i) {
        return LengthProperty.VALUES[i];
    }
    
}
