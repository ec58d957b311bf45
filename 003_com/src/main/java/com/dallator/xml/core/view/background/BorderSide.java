/*
 * Mutable per-side border record: a style keyword starting as NONE, a color, and start and end
 * widths.
 */
package com.dallator.xml.core.view.background;

import com.dallator.css.CssKeyword;
import com.dallator.xml.core.view.layout.LengthValue;

import java.awt.Color;

public class BorderSide {

    public static final CssKeyword NONE = CssKeyword.NONE;

    public CssKeyword style = NONE;
    public Color color;
    public LengthValue startWidth;
    public LengthValue endWidth;
}
