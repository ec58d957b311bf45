/*
 * Writes the highlight marker attribute and then sets the highlight color key to yellow, through
 * two fixed-value styles. Unlike the red variant, this class is not final.
 */
package com.dallator.xml.core.view.css.textstyle;

import com.dallator.xml.core.view.css.decoration.DecorationSettings;

import java.awt.Color;

public class YellowHighlight extends StyleComposite {

    public YellowHighlight() {
        super(
                new AttributeStyle(DecorationSettings.HIGHLIGHT_ATTRIBUTE,
                        DecorationSettings.HIGHLIGHT_VALUE),
                new AttributeStyle(DecorationSettings.HIGHLIGHT_COLOR,
                        Color.YELLOW));
    }

}
