/*
 * Writes the highlight marker attribute and then sets the highlight color key to red, through two
 * fixed-value styles.
 */
package com.dallator.xml.core.view.css.textstyle;

import com.dallator.xml.core.view.css.decoration.DecorationSettings;

import java.awt.Color;

public final class RedHighlight extends StyleComposite {

    public RedHighlight() {
        super(
                new AttributeStyle(DecorationSettings.HIGHLIGHT_ATTRIBUTE, DecorationSettings.HIGHLIGHT_VALUE),
                new AttributeStyle(DecorationSettings.HIGHLIGHT_COLOR, Color.RED));
    }
}
