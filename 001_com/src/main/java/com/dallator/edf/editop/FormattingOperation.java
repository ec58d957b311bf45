package com.dallator.edf.editop;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.format.FormatIterator;

/**
 * Modifies all matching elements with the specified format iterator.
 */
public abstract class FormattingOperation
    extends AbstractFormatting {

    /**
     * Both fields are only stored here; subclasses read them through the getters, and either may
     * be null until it is set.
     */
    private ElementList elementList;
    private FormatIterator formatIterator;

    /**
     * The one-argument constructors pass a default name or a null name on to AbstractFormatting.
     */
    public FormattingOperation() {
        this("Formatting Operation");
    }

    public FormattingOperation(String name) {
        super(name);
    }

    public FormattingOperation(XMLEditorKit editorKit) {
        this(editorKit, null);
    }

    public FormattingOperation(XMLEditorKit editorKit, String name) {
        super(editorKit, name);
    }

    // collecting parameters
    /**
     * Sets the element list defining all elements to modify.
     */
    public void setElementList(ElementList elementList) {
        this.elementList = elementList;
    }

    /**
     * Returns the list defining all elements to modify.
     */
    public ElementList getElementList() {
        return elementList;
    }

    // building parameters
    /**
     * Sets the format iterator to use to build the new matching formats.
     */
    public void setFormatIterator(FormatIterator formatIterator) {
        this.formatIterator = formatIterator;
    }

    /**
     * Returns the format iterator used to build the new matching formats.
     */
    public FormatIterator getFormatIterator() {
        return formatIterator;
    }

}
