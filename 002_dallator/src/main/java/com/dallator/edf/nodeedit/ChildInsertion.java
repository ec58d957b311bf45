/*
 * Inserts a node, or every child of a fragment, supplied by getTextNode into the container given
 * by the position value, at that container's child index, and records the inserted span as a
 * range. doEdit first checks the insertion point and restrictions. It then puts the operation's
 * items and the insertion point into pendingList and rewrites namespace prefixes on the incoming
 * elements. Next it runs PositionAdjuster over that list, inserts the nodes, and sets the range.
 * The adjuster reads parentNode, insertIndex, sourceNode, sourceIsFragment and sourceElementCount,
 * so it only works while doEdit has filled them in. clearState releases the node references
 * afterwards.
 */
package com.dallator.edf.nodeedit;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.editop.CssFlagMatcher;
import com.dallator.edf.editop.PositionedEditOperation;
import com.dallator.edf.editop.SelectionTarget;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.DomUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class ChildInsertion extends PositionedEditOperation { 

    public ChildInsertion() { this(null); }

    public ChildInsertion(XMLEditorKit kit) { super(kit, "Child Insertion"); }

    /**
     * True after doEdit reaches a valid insertion index, even when the source counts zero nodes
     * and nothing is added.
     */
    public boolean isInserted() { return inserted; }

    @Override
    public CaretRange computeBlockRange() {
        return 
            range != null
            ? new CaretRange(range)
             : null;
    }

    @Override
    public void doEdit() {
        // The previous result is cleared first, so a rejected call leaves inserted false and no
        // range.
        resetState();
        try {
            XMLEditorKit kit = getEditorKit(); 
            BoundaryPoint ip = getPositionValue();
            sourceNode = getTextNode();
            // Silent edits skip the restriction check on the target container.
            if(ip != null && sourceNode != null && 
                (isSilent() ||  
                    !kit.isRestrictedNode(ip.getNode(),  
                        true, CssFlagMatcher.DEFAULT))) {
                parentNode = ip.getNode();
                if(parentNode != null) {
                    insertIndex = ip.getIndex();
                    // Valid indices run from 0 to the child count; with three children, index 3
                    // makes item(3) null, and insertBefore with a null reference appends at the
                    // end.
                    if(insertIndex >= 0 && 
                       insertIndex <= parentNode.getChildNodes().getLength()) {
                        prepareList();
                        // The insertion point joins the list so the adjuster moves it along with
                        // the tracked selections.
                        pendingList.add(ip);
                        sourceIsFragment = (sourceNode instanceof DocumentFragment);
                            sourceElementCount = DomUtil.getTopLevelNodeCount(sourceNode);
                            if(sourceElementCount > 0) {
                                // Prefixes are rewritten before the nodes enter the tree, so
                                // lookups from the incoming nodes and from the insertion parent
                                // are still separate.
                                fixPrefixes(sourceNode);
                                ensureAdjuster();
                                // Boundaries are adjusted before the DOM change, because the
                                // adjuster works with the indices as they are before insertion.
                                positionAdjuster.applyTo(pendingList);

                                // First and last nodes are taken before insertBefore, because
                                // inserting a fragment moves its children out and leaves it empty.
                                Node firstNode =  
                                    (sourceIsFragment
                                    ? sourceNode.getFirstChild()
                                     : sourceNode); 
                                Node lastNode = 
                                    (sourceIsFragment
                                    ? sourceNode.getLastChild()
                                     : sourceNode); 
                                parentNode.insertBefore(sourceNode, 
                                    parentNode.getChildNodes().item(insertIndex));
                                // The range covers exactly the inserted nodes, start inclusive and
                                // end exclusive.
                                ensureRange();
                                range.setStartBefore(firstNode);
                                range.setEndAfter(lastNode);
                                range.setStartInclusive(true);
                                range.setEndInclusive(false);
                            } else {
                                // With no nodes to add, only the boundaries move, and the range
                                // collapses on the adjusted insertion point.
                                ensureAdjuster();
                                positionAdjuster.applyTo(pendingList);
                                ensureRange();
                                range.setBoundaryPoints(ip, ip);
                                range.setStartInclusive(true);
                                range.setEndInclusive(false);
                            }
                        inserted = true;
                    }
                }
            }
        } finally {
            // Node references and the pending list are released even on exceptions; inserted,
            // range and insertIndex stay for callers.
            clearState();
        }
    }


    // namespace utilities

    private final void fixPrefixes(Node frag) {
        // Only elements are processed: a lone element has its whole subtree fixed, and a fragment
        // has each top-level element child fixed; other node types pass unchanged.
        switch(frag.getNodeType()) {
            case Node.ELEMENT_NODE:
                fixSubtreePrefixes(frag);
                break;
            case Node.DOCUMENT_FRAGMENT_NODE:
            {
                Node n = frag.getFirstChild();
                while(n != null) {
                    if(n.getNodeType() == Node.ELEMENT_NODE) {
                        fixSubtreePrefixes(n);
                    }
                    n = n.getNextSibling();
                }
            }
            break;
            default:
        }

    }

    /**
     * Walks depth first; non-element children fail the type check, so text and comments are never
     * touched.
     */
    private final void fixSubtreePrefixes(Node n) {
        if(n.getNodeType() == Node.ELEMENT_NODE) {
            fixPrefix(n, n);
            fixAttributePrefixes(n);
            Node child = n.getFirstChild();
            while(child != null) {
                fixSubtreePrefixes(child);
                child = child.getNextSibling();
            }
        }
    }

    /**
     * Finds a prefix for n's namespace in order: the one looked up from pn (the node itself, or an
     * attribute's owner element), then the one looked up from the insertion parent, else a fresh
     * prefix declared on parentNode's context element. For example, if pn's lookup gives nothing
     * and parentNode's gives b, a:x becomes b:x. Unprefixed nodes and the xmlns and xml namespaces
     * are skipped.
     */
    private final void fixPrefix(Node n, Node pn) {
        String prefix = n.getPrefix();
        if(prefix != null) {
            String nsURI = n.getNamespaceURI();
            if(nsURI != null && !nsURI.equals("http://www.w3.org/2000/xmlns/") &&
                !nsURI.equals("http://www.w3.org/XML/1998/namespace")) {
                String newPrefix = 
                DomUtil.lookupPrefix(pn, nsURI);
                if(newPrefix != null) {
                    updatePrefix(n, prefix, newPrefix);
                } else {
                    String ps = DomUtil.lookupPrefix(parentNode, nsURI);
                    if(ps != null) {
                        updatePrefix(n, prefix, ps);
                    } else {
                        String pfn = uniquePrefix(pn, prefix);
                        updatePrefix(n, prefix, pfn);
                        DomUtil.declareNamespace(DomUtil.getContextElement(parentNode), 
                            nsURI, pfn);
                    }
                }
            }
        }
    }


    /**
     * Each attribute is looked up from its owner element, so a declaration on that element can
     * supply the prefix.
     */
    private final void fixAttributePrefixes(Node n) {
        if(n.hasAttributes()) {
            NamedNodeMap attrList = n.getAttributes();
            int cnt = attrList.getLength();
            for(int i=0; i<cnt; i++) {
                Attr attr = (Attr)attrList.item(i);
                fixPrefix(attr, attr.getOwnerElement());
            }
        }
    }

    /**
     * setPrefix runs only when the name changes; prefix must be non-null, which fixPrefix
     * guarantees.
     */
    private final void updatePrefix(Node n, String prefix,
        String newPrefix) {
        if(!prefix.equals(newPrefix)) {
            n.setPrefix(newPrefix);
        }
    }

    /**
     * Keeps prefix when neither n nor the insertion parent resolves it; otherwise appends 1, 2 and
     * so on until a name is free at both. With a and a1 taken, it returns a2; the loop ends only
     * when a free name is found.
     */
    private final String uniquePrefix(Node n, String prefix) {
        String newPrefix = prefix;
        String ns = DomUtil.lookupNamespaceURI(n, prefix);
        if(ns != null || DomUtil.lookupNamespaceURI(parentNode, prefix) != null) {
            StringBuffer buf = new StringBuffer();
            int i = 1;
            while(true) {
                buf.setLength(0);
                buf.append(prefix);
                buf.append(i);
                newPrefix = buf.toString();
                ns = DomUtil.lookupNamespaceURI(n, newPrefix);
                if(ns == null && DomUtil.lookupNamespaceURI(parentNode, newPrefix) == null) {
                    return newPrefix;
                } else {
                    i++;
                    continue;
                }
            }
        }
        return newPrefix;
    }




    private void resetState() {
        inserted = false;
        range = null;
    }

    /**
     * Only node references and the list are dropped; results are kept for isInserted and
     * computeBlockRange.
     */
    private void clearState() {
        parentNode = null;
        sourceNode = null;
        if(pendingList != null) { pendingList.clear(); }
    }




    /**
     * The list is reused across calls; the operation's item list goes in as a single element, and
     * the insertion point follows it.
     */
    private void prepareList() {
        if(pendingList == null) { pendingList = new ArrayList(); }
        else { pendingList.clear(); }
        List list = getItems();
        if(list != null) { pendingList.add(list); }
    }

    private void ensureAdjuster() {
        if(positionAdjuster == null) { positionAdjuster = new PositionAdjuster(); }
    }

    private void ensureRange() {
        if(range == null) { range = new CaretRange(); }
    }




    final class PositionAdjuster extends SelectionTarget {

        @Override
        protected void processRange() {
            Node container = getContainer();
            // Boundaries in other containers stay, except those inside the source fragment.
            if(container == parentNode) {
                int offset = getOffset();
                if(isAnchored()) {
                    // Anchored boundaries at the insertion index move past the new nodes, as in
                    // TextInsertion; others move only when strictly after, e.g. offset 3, index 2,
                    // count 2 gives 5.
                    if(offset >= insertIndex) { 
                        setOffset(offset + sourceElementCount);
                    }
                } else {
                    if(offset > insertIndex) { 
                        setOffset(offset + sourceElementCount);
                    }
                }
            } else if(sourceIsFragment && container == sourceNode) {
                // A boundary inside the fragment is moved into parentNode, where the fragment's
                // children land from insertIndex on: fragment offset 1 with index 2 becomes 3.
                setBoundary(parentNode, 
                    insertIndex + getOffset());
            }
        }


        @Override
        protected boolean isAnchored() {
            // Bias 0 defers to the superclass, 1 forces anchoring, and any other value turns it
            // off.
            int bias = ChildInsertion.this.getBias();
            return (bias == 0 ? super.isAnchored() : (bias == 1)); 
        }

    }



    private boolean inserted;
    private CaretRange range;

    /**
     * Set by doEdit and read by the adjuster; parentNode is cleared afterwards, insertIndex is
     * not.
     */
    Node parentNode;
    int insertIndex;

    Node sourceNode;
    boolean sourceIsFragment;
    /**
     * The shift applied to parent offsets at or after the insertion point.
     */
    int sourceElementCount;

    private PositionAdjuster positionAdjuster;

    ArrayList pendingList;

}
