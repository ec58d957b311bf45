/*
 * Applies one format to each range in the current selection by handing each range, in turn, to a
 * single RootBlockFormatting delegate. doEdit reads the selection and the format, and does nothing
 * unless both are non-null. Before each range is edited, getFormatForRange may replace the
 * requested format with one mapped from the range's current format. The delegate is created on the
 * first non-empty selection and reused afterwards, and setEditorKit keeps its kit in step with
 * this operation's kit.
 */
package com.dallator.edf.rootblock;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.editop.FormattingOperation;
import com.dallator.edf.editop.SelectionListModel;
import com.dallator.edf.format.FormatMapper;
import com.dallator.edf.format.FormatValue;
import com.dallator.util.dom.CaretRange;

import javax.swing.ListModel;

import org.w3c.dom.ranges.Range;

public class RootBlockSelectionFormatting extends FormattingOperation {
    /**
     * Stays null until a non-empty selection is applied; once created it is reused for every range
     * and every later edit.
     */
    private RootBlockFormatting rootBlockEditor;

    public RootBlockSelectionFormatting() {
        this(null);
    }

    /**
     * @param kit com.dallator.editor.XMLEditorKit
     */
    public RootBlockSelectionFormatting(XMLEditorKit kit) {
        super(kit, "Root Block Formatting");
    }

    /**
     * @param aKit
     *            com.dallator.editor.XMLEditorKit
     */
    @Override
    public void setEditorKit(XMLEditorKit aKit) {
        super.setEditorKit(aKit);
        // Before the delegate exists there is nothing to forward; ensureRootBlockEditor later
        // builds it from getEditorKit(), so it picks up the current kit either way.
        if (rootBlockEditor != null) {
            rootBlockEditor.setEditorKit(aKit);
        }
    }

    @Override
    public void doEdit() {
        beginApply();
        try {
            SelectionListModel selection = getSelection();
            FormatValue newFormat = getFormat();
            // A null selection or a null format makes the edit do nothing, though endApply still
            // runs through the finally block.
            if (selection != null && newFormat != null) {
                ListModel ranges = asListModel(selection, newFormat);
                applyToModel(newFormat, ranges);
            }
        } finally {
            endApply();
        }
    }

    private ListModel asListModel(SelectionListModel selection,
            FormatValue newFormat) {
        return selection;
    }

    /**
     * Applies the format to every root block of the model.
     */
    private void applyToModel(FormatValue newFormat, ListModel siblings) {
        int count = siblings.getSize();
        // An empty selection returns here without creating the delegate.
        if (count > 0) {
            ensureRootBlockEditor();
            rootBlockEditor.setRootBlock(getTargetRange());
            // The formatting mode and caret policy are set once, before the loop, and the same
            // values stay on the delegate for every range.
            rootBlockEditor.setFormattingMode(getFormattingMode());
            rootBlockEditor.setCaretPolicy(getCaretPolicy());
            for (int i = 0; i < count; i++) {
                // Every element of the selection model must be a CaretRange, or the cast throws
                // ClassCastException.
                CaretRange aRef = (CaretRange) siblings.getElementAt(i);
                rootBlockEditor.setRootBlock(aRef);
                rootBlockEditor.setFormat(getFormatForRange(aRef, newFormat));
                rootBlockEditor.doEdit();
            }
        }
    }

    /**
     * The format is replaced only when a FormatMapper is configured and the toolkit reports a
     * current format for the range under newFormat's format base; in that case the result is
     * mapped from the current format, and newFormat contributes only its base. If either value is
     * missing, newFormat is returned unchanged.
     */
    protected FormatValue getFormatForRange(Range ref, FormatValue newFormat) {
        // apply the format mapping
        FormatMapper mapper = getFormatSet();
        if (mapper != null) {
            FormatValue currentFormat = getRootBlockToolkit()
                    .getFormatForRootBlock(ref, newFormat.getFormatBase());
            if (currentFormat != null) {
                newFormat = mapper.map(currentFormat);
            }
        }
        return newFormat;
    }

    private void beginApply() {
    }

    private void endApply() {
    }

    private void ensureRootBlockEditor() {
        if (rootBlockEditor == null) {
            rootBlockEditor = new RootBlockFormatting(getEditorKit());
        }
    }
}
