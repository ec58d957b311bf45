/*
 * Holds per-edge spacing as public mutable fields: style lengths for four edges and three corners,
 * plus float widths for the left and right edges.
 */
package com.dallator.xml.core.view.page;

import com.dallator.xml.core.view.layout.LengthValue;

@SuppressWarnings("checkstyle:MissingJavadocType")
public final class EdgeSpacing {
    public LengthValue topStyle;
    public float leftWidth;
    public LengthValue bottomStyle;
    public LengthValue leftStyle;
    public float rightWidth;
    public LengthValue rightStyle;
    public LengthValue topLeftStyle;
    public LengthValue topRightStyle;
    public LengthValue bottomLeftStyle;
}
