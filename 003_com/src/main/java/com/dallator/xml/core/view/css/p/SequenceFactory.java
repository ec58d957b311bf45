package com.dallator.xml.core.view.css.p;

import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ViewRoot;

/**
 * Creates the {@link Segment} that fits a {@link BlockBox}.
 */
public class SequenceFactory {

    /**
     * Returns a new sequence of the kind given by {@link #classify(BlockBox)},
     * or null if the box gets none.
     */
    public Segment create(BlockBox box) {
        SequenceType kind = classify(box);
        if (kind == null) {
            return null;
        }
        switch (kind) {
            case VIEWROOT:
                return new PagedRootSequence((ViewRoot) box);
            case GENERATED_REPLACED:
                return new GeneratedContentBox(box);
            case TEXT_FORMATTER:
                return new TextBox2(box);
            case BOXVIEW_SUPER:
                return new CompositeSequence(box);
            default:
                return null;
        }
    }

    /**
     * Determines the variant the {@code box} should have.
     *
     */
    public SequenceType classify(BlockBox box) {
        // Checks run in order and the first match wins. The view root is checked before everything
        // else.
        if (box.isViewRoot()) {
            return SequenceType.VIEWROOT;
        }
        // Page margin boxes and footnote areas never get a sequence.
        if (box.isPageMarginBox() || box.isFootnoteArea()) {
            return null;
        }
        if (box.isEmptyCaretBlockElement()) {
            return SequenceType.GENERATED_REPLACED;
        }
        if (!box.hasEditableContent()) {
            // An editable normal-flow box without editable content still gets a generated
            // sequence, so that it can hold a caret.
            if (box.isEditable() && box.isNormalFlow()) {
                return SequenceType.GENERATED_REPLACED;
            }
            return null;
        }
        // Children take precedence, so a text formatting context that has children is still
        // composed from them.
        if (box.hasChildren()) {
            return SequenceType.BOXVIEW_SUPER;
        }
        if (box.isTextFormattingContext()) {
            return SequenceType.TEXT_FORMATTER;
        }
        if (box.isReplacedElement() && box.isNormalFlow()) {
            return SequenceType.GENERATED_REPLACED;
        }
        return null;
    }

    /**
     * Tells you whether the result of {@linkplain #classify(BlockBox)} differs
     * from the type of the current view character sequence.
     */
    public boolean isStale(BlockBox box) {
        if (!box.hasViewCharSequence()) {
            return false;
        }
        SequenceType current = typeOf(box.getViewCharSequence());
        SequenceType expected = this.classify(box);
        // A sequence typed OTHER never matches a classification, so a box holding one is always
        // stale.
        return current == expected ? false : true;
    }

    private SequenceType typeOf(TextModel vcs) {

        if (vcs == null) {
            return null;
        } else if (vcs instanceof GeneratedContentBox) {
            return SequenceType.GENERATED_REPLACED;
        } else if (vcs instanceof PagedRootSequence) {
            return SequenceType.VIEWROOT;
        } else if (vcs instanceof CompositeSequence) {
            return SequenceType.BOXVIEW_SUPER;
        } else if (vcs instanceof TextBox2) {
            return SequenceType.TEXT_FORMATTER;
        }
        return SequenceType.OTHER;
    }
}
