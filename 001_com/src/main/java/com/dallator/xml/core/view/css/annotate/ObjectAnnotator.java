/*
 * Sets one fixed attribute to one fixed value, both given at construction, over the whole text or
 * a range; unannotate sets that attribute to null. A null value makes annotate write null as well.
 */
package com.dallator.xml.core.view.css.annotate;

import java.text.AttributedCharacterIterator;

/** annotate using the specified attribute and an Object value */
public class ObjectAnnotator extends AbstractAnnotator {
    final Object value;
    final AttributedCharacterIterator.Attribute attribute;

    public ObjectAnnotator(AttributedCharacterIterator.Attribute attribute,
                           Object value) {
        super();
        this.attribute = attribute;
        this.value = value;
    }

    protected final AttributedCharacterIterator.Attribute getAnnotationAttribute() {
        return attribute;
    }

    protected final Object getAnnotationValue() {
        return value;
    }

}
