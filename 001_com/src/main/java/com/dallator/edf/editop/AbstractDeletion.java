/*
 * Holds the settings shared by deletion edit operations: what to delete, a normalize flag and a
 * caret update code. The target is either one Range or an array of ranges. The node, offset and
 * list setters funnel into setRange(Range) or setRangeList, and each of those nulls the other
 * field, so after such a call at most one target is set. Node and element lists are turned into
 * ranges one element at a time before being stored. Subclasses supply the collapsed start and end
 * positions.
 */
package com.dallator.edf.editop;

import com.dallator.edf.EditorComponent;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.caret.CaretUpdate;
import com.dallator.edf.caret.DeletionCaretUpdate;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

import javax.swing.ListModel;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

public abstract class AbstractDeletion extends EditOperation {

    /**
     * Single target range, non-null only while rangeList is null, because each of the two setters
     * clears the other field.
     */
    private Range           range;
    private Range[]         rangeList;

    private boolean         normalizeRange              = NORMALIZE_RANGE_DEFAULT_VALUE;
    /**
     * Created on the first setCaretUpdate or createDefaultCaretUpdate call and reused after that,
     * so a code set beforehand is carried by the object createDefaultCaretUpdate returns.
     */
    private DeletionCaretUpdate caretUpdate4;

    public static final boolean NORMALIZE_RANGE_DEFAULT_VALUE = true;

    public static final int DELETION_UNDEFINED           = 0;
    public static final int DELETION_REMOVE              = 1;
    public static final int DELETION_DEEP                = 2;
    public static final int DELETION_CLEAR               = 3;

    public static final int CARET_UPDATE_NONE            = 0;
    public static final int CARET_UPDATE_KEEP            = 1;
    public static final int CARET_UPDATE_COLLAPSED_START = 2;
    public static final int CARET_UPDATE_COLLAPSED_END   = 3;

    /**
     * getCaretUpdate reports this value while no DeletionCaretUpdate has been created.
     */
    public static final int CARET_UPDATE_DEFAULT_VALUE   = CARET_UPDATE_COLLAPSED_START;

    public AbstractDeletion(XMLEditorKit editorKit, String name) {
        super(editorKit, name);
    }

    public abstract BoundaryPoint getCollapsedStartPosition();
    public abstract BoundaryPoint getCollapsedEndPosition();

    public void setRange(Range range) {
        this.rangeList = null;
        this.range = range;
    }

    public void setRangeByNode(Node node) {
        setRange(new BoundaryContainer(node));
    }

    /**
     * Turns view character offsets, for example 10 to 25, into a range through the component's
     * ViewCharSequence. With no component or no sequence the call changes nothing, so an earlier
     * range or range list stays in place.
     */
    public void setRange(int start, int end) {
        EditorComponent component = getComponent();
        if (component != null) {
            ViewCharSequence viewCharSequence = component.getViewCharSequence();
            if (viewCharSequence != null) {
                setRange(viewCharSequence.getBoundaryContainer(start, end));
            }
        }
    }

    public Range getRange() {
        return range;
    }

    public void setRangeList(Range[] rangeList) {
        this.range = null;
        this.rangeList = rangeList;
    }

    public void setRangeListByNodeList(ListModel nodeList) {
        Range[] rangeList = null;

        if (nodeList != null) {
            int size = nodeList.getSize();
            if (size > 0) {
                // A null or empty model leaves the list null, and setRangeList then also clears
                // range. Each element is cast to Node, so any other element type throws
                // ClassCastException.
                rangeList = new BoundaryContainer[size];
                for (int i = 0 ; i < size ; i++) {
                    rangeList[i] = new BoundaryContainer((Node) nodeList.getElementAt(i));
                }
            }
        }

        setRangeList(rangeList);
    }

    public void setRangeListByElementList(ListModel elementList) {
        Range[] rangeList = null;

        if (elementList != null) {
            XMLEditorKit editorKit = getEditorKit();
            if (editorKit != null) {
                int size = elementList.getSize();
                if (size > 0) {
                    // Each element is cast to Range and mapped through the editor kit. With no
                    // editor kit the list stays null, as for an empty model. Every result is
                    // stored into a BoundaryContainer array.
                    rangeList = new BoundaryContainer[size];
                    for (int i = 0 ; i < size ; i++) {
                        rangeList[i] = editorKit.getRangeForElement((Range) elementList.getElementAt(i));
                    }
                }
            }
        }

        setRangeList(rangeList);
    }

    public Range[] getRangeList() {
        return rangeList;
    }

    public void setNormalizeRange(boolean normalizeRange) {
        this.normalizeRange = normalizeRange;
    }

    public boolean getNormalizeRange() {
        return normalizeRange;
    }

    public void setCaretUpdate(int caretUpdate) {
        if (caretUpdate4 == null) {
            caretUpdate4 = new DeletionCaretUpdate();
        }
        caretUpdate4.setCaretUpdate(caretUpdate);
    }

    public int getCaretUpdate() {
        return (caretUpdate4 != null) ? caretUpdate4.getCaretUpdate() : CARET_UPDATE_DEFAULT_VALUE;
    }

    protected CaretUpdate createDefaultCaretUpdate() {
        if (caretUpdate4 == null) {
            caretUpdate4 = new DeletionCaretUpdate();
        }
        return caretUpdate4;
    }

}
