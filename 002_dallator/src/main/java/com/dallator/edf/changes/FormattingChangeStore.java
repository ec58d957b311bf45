package com.dallator.edf.changes;

import com.dallator.edf.format.FormatBase;
import com.dallator.edf.format.FormatValue;
import com.dallator.util.StringUtils;
import com.dallator.util.dom.DomUtil;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class FormattingChangeStore extends ChangeElementHandler {
    //~ Static fields/initializers /////////////////////////////////////////////

    private static final String FORMATTING_CHANGES_NAME = "formattingchanges";
    private static final String CHANGE_NAME = "change";
    private static final String UID_NAME = "uid";

    //~ Constructors ///////////////////////////////////////////////////////////

    /**
     * Creates a new instance of the formatting change store for the specified change tracking management for the private use of the change tracking manager.
     *
     * @param psTrackChangesManager The change tracking manager.
     */
    public FormattingChangeStore(final TrackChangesManager psTrackChangesManager) {
        super(psTrackChangesManager);
    }

    //~ Methods ////////////////////////////////////////////////////////////////

    public final void refresh() {
        findElement(FORMATTING_CHANGES_NAME);
    }

    /** {@inheritDoc} */
    @Override
    protected void onActivate() {
        // unused
    }

    /** {@inheritDoc} */
    @Override
    protected void onDeactivate() {
        // unused
    }

    /** {@inheritDoc} */
    @Override
    protected void onActiveChanged(final boolean active) {
        // unused
    }

    private Element getFormattingChangesElement() {
        return getOrCreateElement(FORMATTING_CHANGES_NAME);
    }

    /**
     * The change element is created and appended on first use of a uid; later calls append further
     * formatting entries to it.
     */
    public void recordFormatChange(FormatBase formatDescriptior, FormatValue beforeValue, FormatValue afterValue, String changeUid, String changeFormatUid) {
        Element changeElement = findChangeElement(changeUid);

        if (changeElement == null) {
            changeElement = createChangeElement(changeUid);
            getFormattingChangesElement().appendChild(changeElement);
        }

        if (changeElement != null) {
            Element formatElement = createFormatChangeElement(formatDescriptior, changeFormatUid, beforeValue, afterValue);

            if (formatElement != null) {
                changeElement.appendChild(formatElement);
            }
        }
    }

    /**
     * Attempts to remove the change record with the specified id.
     *
     * @param changeUid The uid of the change to remove.
     * @return The element just removed from the document, or null if the change  was not found / no change with this id exists.
     */
    public Element removeChangeElement(final String changeUid) {
        final Element changeElement = findChangeElement(changeUid);

        if (changeElement != null) {
            final Node parent = changeElement.getParentNode();

            if (parent != null) {
                parent.removeChild(changeElement);

                return changeElement;
            }
        }

        return null;
    }

    /**
     * Attempts to remove the change record with the specified change id at the specified index.
     *
     * @param changeUid The uid of the change from which to remove the change with the given index.
     * @param index The zero-based index of the change.
     * @return The element just removed from the document, or null if the change  was not found / no change with this id exists.
     */
    public Element removeFormatAt(final String changeUid, final int index) {
        final Element changeElement = findChangeElement(changeUid);

        // The index is checked against the count of formatting children first, so an out-of-range
        // index returns null instead of removing a wrong node.
        if (changeElement != null && countChildren(changeElement, "formatting") > index) {
            final Node child = findChild(changeElement, "formatting", index);

            changeElement.removeChild(child);

            return (Element)child;
        }

        return null;
    }

    /**
     * Attempts to set the after value of the change with the specified change id at the specified index.
     *
     * @param changeUid The uid of the change whose entry with the given index is updated.
     * @param index The zero-based index of the change.
     * @param afterFormat The new after value.
     * @return Always <code>null</code>.
     */
    public Element setAfterFormat(final String changeUid, final int index, final FormatValue afterFormat) {
        final Element changeElement = findChangeElement(changeUid);

        if (changeElement != null && countChildren(changeElement, "formatting") > index) {
            final Node child = findChild(changeElement, "formatting", index);

            // valueTextOrNull gives null for a default value.
            DomUtil.setAttribute(child, "after", valueTextOrNull(afterFormat), true);
        }

        return null;
    }

    private Element createChangeElement(final String changeUid) {
        final Element changeElement = handler.createElement(CHANGE_NAME);

        DomUtil.setAttribute(changeElement, UID_NAME, changeUid, true);

        return changeElement;
    }

    private Element createFormatChangeElement(FormatBase formatDescriptior, String changeFormatUid, FormatValue beforeValue, FormatValue afterValue) {
        // The format element is built with a null descriptor; only changeFormatUid reaches it.
        final Element formatElement = createFormatElement((FormatBase) null, changeFormatUid);

        if (formatElement != null) {
            DomUtil.setAttribute(formatElement, "before", valueTextOrNull(beforeValue), true);
            DomUtil.setAttribute(formatElement, "after", valueTextOrNull(afterValue), true);
        }

        return formatElement;
    }

    /**
     * Returns null, not an empty list, when no child yields a pair.
     */
    private ChangeEntryList readEntries(final Element changeElement) {
        ChangeEntryList entryList = null;

        for (Node child = changeElement.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (DomUtil.isElement(child)) {
                final FormatPair pair = readPair((Element)child);

                if (pair != null) {
                    if (entryList == null) {
                        entryList = new ChangeEntryList();
                    }

                    entryList.add(pair);
                }
            }
        }

        return entryList;
    }

    /**
     * A missing before or after attribute stands for the descriptor's default value. An entry with
     * neither attribute, or with an unknown descriptor uid, is skipped.
     */
    private FormatPair readPair(final Element changeFormatElement) {
        final String formatUid = DomUtil.getAttribute(changeFormatElement, "did", null, true);

        if (!StringUtils.isEmpty(formatUid)) {
            final FormatBase formatDescriptor = handler.getDescriptors().findFormat(formatUid);

            if (formatDescriptor != null) {
                final FormatValue[] values = null;
                final String[] beforeAfter = readBeforeAfter(changeFormatElement);

                if (beforeAfter != null) {
                    final FormatValue[] xxx;

                    if (beforeAfter[0] == null) {
                        xxx = new FormatValue[]{formatDescriptor.getDefaultValue(), formatDescriptor.parseValue(beforeAfter[1])};
                    } else if (beforeAfter[1] == null) {
                        xxx = new FormatValue[]{formatDescriptor.parseValue(beforeAfter[0]), formatDescriptor.getDefaultValue()};
                    } else {
                        xxx = new FormatValue[]{formatDescriptor.parseValue(beforeAfter[0]), formatDescriptor.parseValue(beforeAfter[1])};
                    }

                    return new FormatPair(xxx[0], xxx[1]);
                }
            } else {
                handler.getDescriptors().findFormat(formatUid);
            }
        }

        return null;
    }

    private String[] readBeforeAfter(final Element changeFormatElement) {
        final String beforeText = DomUtil.getAttribute(changeFormatElement, "before", null, true);
        final String afterText = DomUtil.getAttribute(changeFormatElement, "after", null, true);

        // Null only when both attributes are absent; a one-sided entry is still read.
        return (beforeText == null && afterText == null)?null:new String[]{beforeText, afterText};
    }

    public ChangeEntryList getEntries(final String changeUid) {
        final Element changeElement = findChangeElement(changeUid);

        return (changeElement != null)?readEntries(changeElement):null;
    }

    private Element findChangeElement(final String changeUid) {
        return findChangeByUid(changeUid);
    }

    public boolean hasEntries() {
        return hasChanges();
    }

    // ===========================================================================

    boolean hasChanges() {
        // True when at least one change child exists under the store's element.
        return findChild(getElement(), CHANGE_NAME, 0) != null;
    }

    private Element findChangeByUid(final String uid) {
        final Element manager = getElement();

        if (manager != null) {
            final Node child = DomUtil.findChildByAttribute(manager, CHANGE_NAME, UID_NAME, uid, true);

            return (child != null && DomUtil.isElement(child))?(Element)child:null;
        } else {
            return null;
        }
    }

    boolean isChangeNode(final Node node) {
        if (node != null && DomUtil.isElement(node)) {
            return DomUtil.getName(node).equalsIgnoreCase(CHANGE_NAME);
        } else {
            return false;
        }
    }

    /**
     * Scans every formatting entry of every change for the descriptor uid; an empty uid or no
     * element gives false.
     */
    boolean hasFormatting(final String uid) {
        final Element manager = getElement();

        if (!StringUtils.isEmpty(uid) && manager != null) {
            for (Node child = manager.getFirstChild(); child != null; child = child.getNextSibling()) {
                for (Node format = child.getFirstChild(); format != null; format = format.getNextSibling()) {
                    if ("formatting".equalsIgnoreCase(DomUtil.getName(format)) && uid.equals(handler.getDescriptors().getFormatUid(format))) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Default values are stored as a missing attribute, so value must not be null.
     */
    private String valueTextOrNull(final FormatValue value) {
        return (!value.isDefault())?value.getText():null;
    }

}
