/*
 * Manages "ignoreWord" processing instructions that mark a word as one the spell checker should
 * ignore, displayed through IgnoreAnnotator. A marker's data holds the word's text, and
 * isIgnoredWord looks for it as the sibling just before the word's start. Markers are found either
 * by walking backward from a boundary point or by collecting every marker inside a node or word
 * range. Adding stores the word text, and validating compares the marker data against that text.
 */
package com.dallator.edf.spellcheck;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.marker.AbstractDocumentMarkerHandler;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.RangeToolkit;
import com.dallator.xml.core.view.css.annotate.IgnoreAnnotator;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

class IgnoreMarkerHandler extends AbstractDocumentMarkerHandler {

    private static final String markerName = "ignoreWord";

    public IgnoreMarkerHandler(XMLEditorKit editorKit) {
        super(editorKit, new IgnoreAnnotator());
    }

    /**
     * Starts at the child at the point's offset and walks back through previous siblings. It
     * returns the first processing instruction that has the marker name, or null if none precedes
     * the point.
     */
    protected ProcessingInstruction getDocumentMarker(BoundaryPoint point) {
        Node node = DOMToolkit.getChild(point.getContainer(), point.getOffset());

        while (node != null) {
            if(DOMToolkit.isProcessingInstruction(node)) {
                if(node.getNodeName().equals(getDocumentMarkerName()))
                    return (ProcessingInstruction)node;
            }
            node = node.getPreviousSibling();
        }

        return null;
    }

    protected ProcessingInstruction[] getDocumentMarker(Node node) {
        // Collects every marker-named node inside the node's range and copies each into a typed
        // array; if none are found the array has length 0.
        ArrayList arrayList = RangeToolkit.getAllNodesByName(new BoundaryContainer(node), getDocumentMarkerName());
        ProcessingInstruction[] pis = new ProcessingInstruction[arrayList.size()];

        for(int i=0; i<pis.length; i++) {
            pis[i] = (ProcessingInstruction) arrayList.get(i);
        }

        return pis;
    }

    protected String getDocumentMarkerName() {
        return markerName;
    }

    /**
     * A marker's length is the length of its data string, or 0 when the data is null.
     */
    protected int getLength(ProcessingInstruction pi) {
        String data = pi.getData();

        if (data != null) {
            return data.length();
        }
        return 0;
    }

    /**
     * Only a word that starts at offset 0 of its container is checked, because the marker must be
     * the node just before the word's start. A marker whose data no longer equals the word is
     * removed here, so this check can change the document.
     */
    public boolean isIgnoredWord(Word word) {
        if(word.getStartPoint().getOffset()!=0)
            return false;
        BoundaryPoint startPoint = word.getStartPoint();
        // For a text or CDATA container the container itself is the reference node; otherwise the
        // child at the offset is. The sibling before it is the candidate marker.
        Node previousNode = DOMToolkit.isTextOrCDATANode(startPoint.getContainer())? startPoint.getContainer() : DOMToolkit.getChild(startPoint.getContainer(), startPoint.getOffset());
        previousNode = previousNode.getPreviousSibling();
        if(previousNode!=null) {
            if (DOMToolkit.isProcessingInstruction(previousNode) &&
                    previousNode.getNodeName().equals(getDocumentMarkerName())) {
                if(isValidMarked((ProcessingInstruction)previousNode, word.getWordString()))
                    return true;
                else
                    removeMarker((ProcessingInstruction)previousNode);
            }
        }
        return false;
    }

    /**
     * A word whose start and end share a container is left alone. Only words that span several
     * containers have the markers between their start and end removed.
     */
    public void removeMarkerInsideWord(Word word) {
        if(word.getStartPoint().getContainer().equals(word.getEndPoint().getContainer())) {
            return;
        }

        ArrayList list = RangeToolkit.getAllNodesByName(new BoundaryContainer(word.getStartPoint(), word.getEndPoint()), getDocumentMarkerName());
        if(list.size()>0) {
            int count = list.size();
            // One point object is reused for every removal, set to each marker's parent and index
            // before that marker is removed.
            BoundaryPoint point = new BoundaryPoint();
            for (int i = 0; i < count; i++) {
                Node node = (Node) list.get(i);
                point.setContainer(node.getParentNode());
                point.setOffset(DOMToolkit.indexOf(node));
                removeMarker(point);
            }
        }
    }

    public boolean isValidMarked(BoundaryPoint point, String text) {
        ProcessingInstruction pi = getDocumentMarker(point);

        if(pi!=null) return isValidMarked(pi, text);

        return false;
    }

    public boolean isValidMarked(ProcessingInstruction pi, String text) {
        // Matches only when the marker data equals the text exactly, including case.
        return pi.getData().equals(text);
    }

    /**
     * The marker is placed at the word's start and stores the word's text, which isValidMarked
     * later compares against.
     */
    public void addMarker(Word word) {
        addMarker(word.getStartPoint(), word.getWordString());
    }
}
