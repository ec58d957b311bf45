package com.dallator.edf.editop;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.format.FormatMapper;

/**
 * <p>Base class for formatting operations, providing common format
 * related properties.</p>
 */
public abstract class FormattingOperation
        extends FormattingEditOp {

    /**
     * The selection of elements and fragments to format.
     */
    private SelectionListModel selection;

    /**
     * Contains the set of formats for which formats can be mapped.
     */
    private FormatMapper formatSet;

    /**
     * Creates a new formatting operation.
     */
    public FormattingOperation() {
        // The no-name constructor has no editor kit, so one must be set before the operation runs.
        this("Formatting Operation");
    }

    /**
     * Creates a new formatting operation.
     *
     * @param name the formatting operation name.
     */
    public FormattingOperation(String name) {
        super(name);

    } // FormattingOperation

    /**
     * Creates a new formatting operation.
     *
     * @param editorKit the editor kit to perform this
     *    operation on.
     */
    public FormattingOperation(XMLEditorKit editorKit) {
        // This constructor passes a null name to the super constructor.
        this(editorKit, null);

    } // FormattingOperation

    /**
     * Creates a new formatting operation.
     *
     * @param editorKit the editor kit to perform this
     *    operation on.
     * @param name the formatting operation name.
     */
    public FormattingOperation(XMLEditorKit editorKit, String name) {
        super(editorKit, name);

    } // FormattingOperation

    /**
     * Defines the selection of elements and fragments to format.
     *
     * @param selection the selection of elements and fragments to format.
     */
    public void setSelection(SelectionListModel selection) {
        // The selection is stored as given; subclasses read it when the edit runs.
        this.selection = selection;

    } // setSelection

    /**
     * Returns the selection of elements and fragments to format.
     *
     * @return the selection of elements and fragments to format.
     */
    public SelectionListModel getSelection() {
        return selection;

    } // getSelection

    /**
     * Defines the set of compatible formats.
     * The format set is used to map the existing formats of the
     * selection to the formats to apply.
     *
     * @param formatSet the set of formats to consider for this operation.
     */
    public void setFormatSet(FormatMapper formatSet) {
        // A null format set means formats are applied as given, without being mapped.
        this.formatSet = formatSet;

    } // setFormatSet

    /**
     * Returns the set of compatible formats.
     * The format set is used to map the existing formats of the
     * selection to the formats to apply.
     *
     * @return the set of formats to consider for this operation,
     *    or null if none was set.
     */
    public FormatMapper getFormatSet() {
        return formatSet;

    } // getFormatSet

} // class FormattingOperation
