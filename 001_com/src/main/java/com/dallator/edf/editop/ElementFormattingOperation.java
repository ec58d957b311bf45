/*
 * Applies one format to every Range or Element in the operation's element list, driving a single
 * reused ElementFormatting per item. When a FormatIterator is present, each item gets the format
 * that follows its own current format instead of the suggested one, so repeated runs step items
 * through the iterator's sequence.
 */
package com.dallator.edf.editop;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatIterator;

import javax.swing.ListModel;

import org.w3c.dom.Element;
import org.w3c.dom.ranges.Range;

public class ElementFormattingOperation extends FormattingOperation {

    /**
     * Created on first use with the kit current at that time; setEditorKit keeps it in step
     * afterwards.
     */
    private ElementFormatting elementFormatting;

    /**
     * Creates a new ElementFormattingOperation for a model.
     */
    public ElementFormattingOperation() {
        this(null);
    }

    /**
     * Creates a new ElementFormattingOperation for an XMLEditorKit.
     *
     * @param editorKit the XMLEditorKit for this ElementFormattingOperation
     */
    public ElementFormattingOperation(XMLEditorKit editorKit) {
        super(editorKit, "Element Formatting");
    }

    /**
     * Sets an XMLEditorKit for this ElementFormattingOperation.
     *
     * @param editorKit this ElementFormattingOperation's XMLEditorKit
     */
    public void setEditorKit(XMLEditorKit editorKit) {
        super.setEditorKit(editorKit);
        if (elementFormatting != null) elementFormatting.setEditorKit(editorKit);
    }

    /**
     * Performs this ElementFormattingOperation
     */
    public void performEditOperation() {
        beginOperation();
        try {
            ElementList selection = getElementList();
            Format format = getFormat();
            if (selection != null && format != null) {
                // The selection is used directly as a ListModel; nothing happens without both a
                // selection and a format.
                applyToModel(format, toListModel(selection, format));
            }
        } finally {
            endOperation();
        }
    }

    private ListModel toListModel(ElementList selection, Format format) {
        return selection;
    }

    /**
     * Shared settings are applied once before the loop. For each item, setElement and setFormat
     * replace the previous target and format. Items that are neither Range nor Element, or whose
     * resolved format is null, are skipped.
     */
    private void applyToModel(Format format, ListModel listModel) {
        int count = listModel.getSize();
        if (count > 0) {
            ensureElementFormatting();
            elementFormatting.setBoundaryContainerList(getBoundaryContainerList());
            elementFormatting.setIgnoreReadOnly(getIgnoreReadOnly());
            elementFormatting.setRecorder(getRecorder());
            for (int index = 0; index < count; index++) {
                Object o = listModel.getElementAt(index);
                // Range is tested first, so an object that is both is formatted as a range.
                if (o instanceof Range) {
                    Range range = (Range) o;
                    Format rangeFormat = resolveRangeFormat(range, format);
                    if (rangeFormat != null) {
                        elementFormatting.setElement(range);
                        elementFormatting.setFormat(rangeFormat);
                        elementFormatting.performEditOperation();
                    }
                } else if (o instanceof Element) {
                    Element element = (Element) o;
                    Format elementFormat = resolveElementFormat(element, format);
                    if (elementFormat != null) {
                        elementFormatting.setElement(element);
                        elementFormatting.setFormat(elementFormat);
                        elementFormatting.performEditOperation();
                    }
                }
            }
        }
    }

    /**
     * For example, with an iterator and a current format F, the range receives iterator.next(F).
     * With no iterator or no current format, suggestedFormat is used unchanged.
     */
    private Format resolveRangeFormat(Range range, Format suggestedFormat) {
        FormatIterator formatIterator = getFormatIterator();
        if (formatIterator != null) {
            Format oldFormat = getEditorKit().getFormatForElement(range, suggestedFormat.getFormatDescriptor());
            if (oldFormat != null) {
                return formatIterator.next(oldFormat);
            }
        }
        return suggestedFormat;
    }

    private Format resolveElementFormat(Element element, Format suggestedFormat) {
        FormatIterator formatIterator = getFormatIterator();
        if (formatIterator != null) {
            // Elements are looked up with getFormatForNode and ranges with getFormatForElement;
            // both use the suggested format's descriptor.
            Format oldFormat = getEditorKit().getFormatForNode(element, suggestedFormat.getFormatDescriptor());
            if (oldFormat != null) {
                return formatIterator.next(oldFormat);
            }
        }
        return suggestedFormat;
    }

    private final void beginOperation() {
    }

    private final void endOperation() {
    }

    private final void ensureElementFormatting() {
        if (elementFormatting == null) {
            elementFormatting = new ElementFormatting(getEditorKit());
        }
    }
}
