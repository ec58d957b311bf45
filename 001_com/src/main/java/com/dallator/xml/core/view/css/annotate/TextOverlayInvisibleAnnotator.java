/*
 * Extends the overlay so that each run also moves its text color into TEXT_OVERLAY_COLOR and sets
 * FOREGROUND to a transparent color, hiding the original glyphs while the overlay keeps the color.
 */
package com.dallator.xml.core.view.css.annotate;

import com.dallator.xml.core.util.CssColorConverter;
import com.dallator.xml.core.view.css.AttributedText;

import java.awt.font.TextAttribute;

/** a TextOverlayAnnotator that also copies the FOREGROUND color
 *  to TEXT_OVERLAY_COLOR and makes FOREGROUND transparent.
 */
public class TextOverlayInvisibleAnnotator extends TextOverlayAnnotator {
    static final Annotator invisibleAnnotator =
            new ObjectAnnotator(TextAttribute.FOREGROUND, CssColorConverter.COLOR_TRANSPARENT);

    public TextOverlayInvisibleAnnotator(String overlayText, String overlayChars) {
        super(overlayText, overlayChars);
        // The superclass field still holds the plain overlay annotator at this point. Order
        // matters: FOREGROUND must be copied before the transparent color overwrites it on the
        // same run.
        overlayAnnotator = new MultiAnnotator(new Annotator[]{overlayAnnotator,

                                                              new AttributeValueCopyAnnotator(
                                                                                  // target
                                                                                  AttributedText.TEXT_OVERLAY_COLOR,

                                                                                  // source
                                                                                  TextAttribute.FOREGROUND),

                                                              invisibleAnnotator
        });
    }
}
