package com.dallator.xml.core.view.css.p;

/**
 * Kind of text sequence a box gets.
 */
public enum SequenceType {

    /**
     * A {@linkplain PagedRootSequence} for the view root.
     */
    VIEWROOT,

    /**
     * A {@linkplain GeneratedContentBox}.
     */
    GENERATED_REPLACED,

    /**
     * A {@linkplain TextBox2}.
     */
    TEXT_FORMATTER,

    /**
     * A {@linkplain CompositeSequence} over the box's children.
     */
    BOXVIEW_SUPER,

    /**
     * Any other sequence.
     */
    OTHER;

}
