/*
 * Applies a Format to each fragment of an ElementList of BlockFragmentLists. performEditOperation
 * first runs the list through an InlineContextAdjuster. If the adjuster returns null, the format's
 * value text may be advanced through the FormatIterator and nothing is applied. Otherwise
 * applyFormat drives one lazily created InlineFormatting over blocks and fragments in reverse
 * order. It uses either the single format or, when an iterator exists, a format computed from each
 * fragment's current one. activeLists serves as the InlineFormatting's boundary container list
 * during the run and is emptied when the operation ends.
 */
package com.dallator.edf.inline;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.block.BlockFragmentList;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.editop.FormattingOperation;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatIterator;
import com.dallator.util.dom.BoundaryContainer;

import java.util.ArrayList;
import java.util.List;

public class InlineFormattingOperation extends FormattingOperation {
    // -> INSTANCE VARIABLES
    private InlineFormatting formatting;
    /**
     * One adjuster is reused; its expansion format and kit are set again on every
     * adjustElementList call.
     */
    private InlineContextAdjuster contextAdjuster = new InlineContextAdjuster();
    // <--

    // -> TEMPORARY VARIABLES
    private ArrayList activeLists;
    // <--

    // -> CONSTRUCTORS
    public InlineFormattingOperation() {
        this(null);
    }

    public InlineFormattingOperation(XMLEditorKit editorKit) {
        super(editorKit, "Inline Formatting");
    }

    /**
     * Keeps the lazily created InlineFormatting on the same kit as this operation.
     */
    public void setEditorKit(XMLEditorKit editorKit) {
        super.setEditorKit(editorKit);
        if (formatting != null) {
            formatting.setEditorKit(editorKit);
        }
    }
    // <--

    // -> PROPERTY ACCESS
    public InlineFormatting getFormatting() {
        // Creates the InlineFormatting on demand, so callers can configure it before a run.
        ensureFormatting();
        return formatting;
    }
    // <--

    // -> EDIT METHODS

    public void performEditOperation() {
        prepareEdit();

        try {
            ElementList elementList = getElementList();
            Format format = getFormat();

            // With no list or no format nothing is applied, but the finally clause still empties
            // activeLists.
            if (elementList != null && format != null) {
                ElementList adjustedElementList = adjustElementList(elementList, format);
                applyFormat(format, adjustedElementList);
            }
        } finally {
            clearActiveLists();
        }
    }

    private ElementList adjustElementList(ElementList elementList, Format format) {
        ensureFormatting();

        // Only type 1 passes the format's descriptor as expansion format; other types clear it so
        // an earlier value does not carry over.
        if (formatting.getType() == 1) {
            contextAdjuster.setExpansionFormat(getFormat().getFormatDescriptor());
        } else {
            contextAdjuster.setExpansionFormat(null);
        }

        contextAdjuster.setEditorKit(getEditorKit());

        ElementList adjustedElementList = contextAdjuster.adjustList(elementList);
        // When the adjuster yields no list, the format's value text is moved to the iterator's
        // next value, format updates on the kit are turned off, and null is returned, so
        // applyFormat does nothing.
        if (adjustedElementList != null) {
            return adjustedElementList;
        } else {
            FormatIterator formatIterator = getFormatIterator();
            if (formatIterator != null) {
                Format indicatedFormat = formatIterator.next(format);
                if (indicatedFormat != null) {
                    format.setValueText(indicatedFormat.getValueText());
                }
                getEditorKit().setFormatUpdateEnabled(false);
            }
            return null;
        }
    }

    /**
     * Applies the given format to the elementList.
     */
    private void applyFormat(Format format, ElementList elementList) {
        if (format != null && elementList != null) {
            int listCount = elementList.getSize();
            if (listCount > 0) {
                ensureFormatting();
                formatting.setRecorder(getRecorder());
                formatting.setIgnoreReadOnly(getIgnoreReadOnly());

                // The caller's list is added to activeLists, the same list object given to the
                // InlineFormatting, so it is visible during every fragment edit.
                List boundaryContainerList = getBoundaryContainerList();
                if (boundaryContainerList != null) {
                    ensureActiveLists();
                    activeLists.add(boundaryContainerList);
                }
                FormatIterator formatIterator = getFormatIterator();
                // Blocks, and within them fragments, are handled from last to first.
                for (int i=listCount-1; i>=0; i--) { // in reverse order
                    BlockFragmentList fragmentList = (BlockFragmentList) elementList.getElementAt(i);
                    Block block = fragmentList.getBlock();

                    formatting.setBlock(block);

                    if (formatIterator != null) {
                        int fragmentCount = fragmentList.size();
                        ensureActiveLists();
                        // The current fragment list is active only while its own fragments are
                        // formatted and is removed afterwards.
                        activeLists.add(fragmentList);
                        for (int j=fragmentCount-1; j>=0; j--) { // in reverse order
                            // Each fragment is copied, so the InlineFormatting gets a separate
                            // BoundaryContainer while the listed one stays in activeLists.
                            BoundaryContainer fragment = new BoundaryContainer((BoundaryContainer) fragmentList.get(j));

                            formatting.setRange(fragment);
                            formatting.setFormat(resolveFormat(fragment, block, format, formatIterator));
                            formatting.performEditOperation();
                        }
                        activeLists.remove(fragmentList);
                    } else {
                        // Without an iterator, each block is formatted once over getFragment with
                        // the unchanged format.
                        formatting.setRange(fragmentList.getFragment());
                        formatting.setFormat(format);
                        formatting.performEditOperation();
                    }
                }
            }
        }
    }

    /**
     * Reads the fragment's current format from the toolkit and returns the iterator's next one
     * after it. For example, a fragment at value A gets next(A), while a fragment with no current
     * format gets the requested format unchanged.
     */
    private Format resolveFormat(BoundaryContainer fragment, Block block, Format format, FormatIterator formatIterator) {
        // get the fragment's current format ...
        Format fragmentFormat = getInlineToolkit().getFormatForBlockFragment(fragment, block, format.getFormatDescriptor());

        // ... and compute the next format
        if (fragmentFormat != null) {
            return formatIterator.next(fragmentFormat);
        }

        return format;
    }
    // <--

    // -> HELPER METHODS
    private final void prepareEdit() {
        // do nothing
    }

    /**
     * The list is emptied rather than dropped because the InlineFormatting still holds a reference
     * to it.
     */
    private final void clearActiveLists() {
        if (activeLists != null) {
            activeLists.clear();
        }
    }

    private final void ensureFormatting() {
        if (formatting == null) {
            formatting = new InlineFormatting(getEditorKit());
        }
    }

    /**
     * Must run after ensureFormatting, since it dereferences formatting; the list is handed over
     * only once, when it is created.
     */
    private final void ensureActiveLists() {
        if (activeLists == null) {
            activeLists = new ArrayList();
            formatting.setBoundaryContainerList(activeLists);
        }
    }
    // <--
}
