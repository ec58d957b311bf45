/*
 * Copies the values of one text attribute onto another over a whole AttributedString or a range,
 * run by run, leaving gaps where the source has no value. annotate walks an iterator restricted to
 * the source attribute and writes each non-null run value to the target; unannotate clears only
 * the target and leaves the source as it is.
 */
package com.dallator.xml.core.view.css.annotate;

import java.text.AttributedCharacterIterator;
import java.text.AttributedString;

/** an annotator that copies attribute values of another already present attribute
 *  to the target attribute.
 */
public class AttributeValueCopyAnnotator implements Annotator {
    final AttributedCharacterIterator.Attribute targetAttribute;
    private final AttributedCharacterIterator.Attribute sourceAttribute;

    private final AttributedCharacterIterator.Attribute[] sourceAttributes;

    public AttributeValueCopyAnnotator(AttributedCharacterIterator.Attribute target,
                                       AttributedCharacterIterator.Attribute source) {
        targetAttribute = target;
        sourceAttribute = source;
        sourceAttributes = new AttributedCharacterIterator.Attribute[]{source};
    }

    // public interface

    public final void annotate(AttributedString text) {
        final AttributedCharacterIterator i = text.getIterator(sourceAttributes);
        copyAttributes(text, i);
    }

    public final void annotate(AttributedString text, int beginIndex, int endIndex) {
        // Iterator indices stay in the coordinates of the whole text, so the run bounds found in
        // copyAttributes can be passed straight to addAttribute.
        final AttributedCharacterIterator i = text.getIterator(sourceAttributes,
                                                               beginIndex, endIndex);
        copyAttributes(text, i);
    }

    void copyAttributes(AttributedString text,
                        AttributedCharacterIterator i) {
        final int end = i.getEndIndex();

        // With assertions enabled the range must end after index 0, so an empty text fails here.
        assert end > 0;

        int nia = i.getRunLimit(sourceAttribute);
        Object current = i.getAttribute(sourceAttribute);

        // nothing to copy if the whole range is one run without a source value
        if ((nia < end) || (current != null)) {
            int b = i.getBeginIndex();
            // Walks the source runs in order. Example: source red on 0..3, unset on 3..5 and blue
            // on 5..8 gives a red target on 0..3 and a blue target on 5..8, with 3..5 left
            // untouched.
            while (true) {
                assert b < nia;
                if (current != null) {
                    text.addAttribute(targetAttribute, current,
                                      b, nia);
                }
                if (nia >= end) {
                    break;
                }
                b = nia;
                i.setIndex(b);
                nia = i.getRunLimit(sourceAttribute);
                current = i.getAttribute(sourceAttribute);
            }
        }
    }

    public void unannotate(AttributedString text) {
        text.addAttribute(targetAttribute, null);
    }

    public void unannotate(AttributedString text, int beginIndex, int endIndex) {
        text.addAttribute(targetAttribute, null, beginIndex, endIndex);
    }
}
