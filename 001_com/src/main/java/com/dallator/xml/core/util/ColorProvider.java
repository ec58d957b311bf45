/*
 * Declares one callback that turns a CSS value, with its block box, into an AWT Color.
 */
package com.dallator.xml.core.util;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.xml.core.view.css.BlockBox;

import java.awt.Color;

public interface ColorProvider {
    Color getColor(CSSValueImpl value, BlockBox box);
}
