package com.dallator.viewer.constants;

/**
 * Collection of string constants for words related to shape names.
 */
public class ShapeNames {
    /** general roshape */
    public static final String ROSHAPE = "roShape";

    /** root roshape box. */
    public static final String ROSHAPE_BOX = "roShapeBox";

    /** root roshape circle. */
    public static final String ROSHAPE_CIRCLE = "roShapeCircle";

    /** root roshape line */
    public static final String ROSHAPE_LINE = "roShapeLine";

    /** root roshape freehand */
    public static final String ROSHAPE_FREEHAND = "roShapeFreehand";

    /** text box */
    public static final String TEXT_BOX = "textBox";


}
