/*
 * Records where a CSS node came from: its cascade origin, an identifier such as a stylesheet href,
 * OM text, and a start line and column. It also maps that position into the host document. Origin
 * and identifier resolve lazily on first read: the node's own value if set, else the nearest
 * ancestor SourceInfo with one, else a value derived from the owning stylesheet. Document
 * positions add offsets taken from the DOM node of the nearest RelatedNodeHolder ancestor. Setters
 * throw once seal is called, and equals and hashCode compare the resolved values.
 */
package com.dallator.css.dom;

import com.dallator.css.CssKeyword;
import com.dallator.css.dom2.RelatedNodeHolder;
import com.dallator.css.dom2.SourceLocated;
import com.dallator.w3c.dom.css.CSSStyleSheet;

import java.util.Objects;
import java.util.function.Predicate;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

public class SourceInfo {

    /**
     *  - UNKNOWN <br/>
     *  - INITIAL <br/>
     *  - USER_AGENT_INTERNAL <br/>
     *  - USER_AGENT <br/>
     *  - USER <br/>
     *  - AUTHOR <br/>
     *  - INLINE <br/>
     *  - USER_IMPORTANT <br/>
     */
    public enum SourceOrigin {
        UNKNOWN,
        INITIAL,
        USER_AGENT_INTERNAL,
        USER_AGENT,
        USER,
        AUTHOR,
        INLINE,
        USER_IMPORTANT
    }

    private final AbstractCSSNode node;

    private SourceOrigin origin = SourceOrigin.UNKNOWN;
    private boolean originResolved;
    private String identifier = null;
    private boolean identifierResolved;
    private String omText = null;
    /**
     * -1 marks an unknown start line or column; the Doc getters then return -1 too.
     */
    private int startLine = -1;
    private int startCol = -1;
    private int startLineOffset;
    private int startColOffset;
    private boolean locationResolved;
    private boolean sealed = false;
    private int hashValue;
    private boolean hashComputed;

    /**
     * A stylesheet attached to an owner node starts with AUTHOR origin, which computeOrigin then
     * finds on this instance first.
     */
    public SourceInfo(AbstractCSSNode node) {
        this.node = node;
        if (node instanceof CSSStyleSheet) {
            if (((CSSStyleSheet) node).getOwnerNode() != null) {
                origin = SourceOrigin.AUTHOR;
            }
        }
    }

    public void setOrigin(SourceOrigin origin) {
        if (sealed) {
            throw new IllegalStateException("Tried to modify origin of sealed SourceInfo.");
        }
        this.origin = origin;
    }

    /**
     * After the first read the cached origin is returned; a later setOrigin still changes it
     * because both use the same field.
     */
    public SourceOrigin getOrigin() {
        if (!originResolved) {
            originResolved = true;
            origin = computeOrigin();
        }
        return origin;
    }

    public void setIdentifier(String identifier) {
        if (sealed) {
            throw new IllegalStateException("Tried to modify identifier of sealed SourceInfo.");
        }
        this.identifier = identifier;
    }

    public String getIdentifier() {
        if (!identifierResolved) {
            identifierResolved = true;
            identifier = computeIdentifier();
        }
        return identifier;
    }

    public String getOmText() {
        return omText;
    }

    public void setOmText(String omText) {
        if (sealed) {
            throw new IllegalStateException("Tried to modify OM text of sealed SourceInfo.");
        }
        this.omText = omText;
    }

    public int getStartLine() {
        return startLine;
    }
    public int getStartLineDoc() {
        if (startLine < 0) {
            return -1;
        }
        resolveDocumentLocation();
        if (startLineOffset < 0) {
            return -1;
        }
        return startLine + startLineOffset;
    }
    public void setStartLine(int startLine) {
        if (sealed) {
            throw new IllegalStateException("Tried to modify start line of sealed SourceInfo.");
        }
        this.startLine = startLine;
    }

    public int getStartCol() {
        return startCol;
    }
    public int getStartColDoc() {
        if (startCol < 0) {
            return -1;
        }
        resolveDocumentLocation();
        if (startColOffset < 0) {
            return -1;
        }
        return startCol + startColOffset;
    }
    public void setStartCol(int startCol) {
        if (sealed) {
            throw new IllegalStateException("Tried to modify start column of sealed SourceInfo.");
        }
        this.startCol = startCol;
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        
        // line & col
        int lineDoc = getStartLineDoc();
        int colDoc = getStartColDoc();
        int line = getStartLine();
        int col = getStartCol();
        
        // define output
        sb.append("[");
        sb.append(getOrigin());
        sb.append(" - ");
        sb.append(getIdentifier());
        sb.append("(");
        sb.append(lineDoc);
        sb.append(":");
        sb.append(colDoc);
        // The raw position is appended in parentheses only when it differs from the document
        // position, giving output like [AUTHOR - href(12:5(3:5))].
        if (lineDoc != line || colDoc != col) {
            sb.append("(");
            sb.append(line);
            sb.append(":");
            sb.append(col);
            sb.append(")");
        }
        sb.append(")]");
        
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (this.getClass() != o.getClass()) {
            return false;
        }

        SourceInfo s = (SourceInfo) o;
        if (this.getStartLineDoc() != s.getStartLineDoc()) {
            return false;
        }
        if (this.getStartColDoc() != s.getStartColDoc()) {
            return false;
        }
        if (this.getStartLine() != s.getStartLine()) {
            return false;
        }
        if (this.getStartCol() != s.getStartCol()) {
            return false;
        }
        if (this.getOrigin() != s.getOrigin()) {
            return false;
        }
        if (!Objects.equals(this.getIdentifier(), s.getIdentifier())) {
            return false;
        }
        if (!Objects.equals(this.getOmText(), s.getOmText())) {
            return false;
        }
        if (!Objects.equals(this.findRelatedNode(), s.findRelatedNode())) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // The hash is computed once; later setter calls do not change it.
        if (!hashComputed) {
            hashComputed = true;
            hashValue = Objects.hash(getStartLineDoc(), getStartColDoc(), getStartLine(), getStartCol(), getOrigin(), getIdentifier(), getOmText(), findRelatedNode());
        }
        return hashValue;
    }


    public void seal() {
        this.sealed = true;
    }

    public boolean isSealed() {
    	return this.sealed;
    }


    /**
     * True only for a property named content, in any letter case, whose value is not the keyword
     * none.
     */
    public static boolean isWhitelisted(Property property) {
        return "content".equalsIgnoreCase(property.getName()) && property.getValue().getIdentValue() != CssKeyword.NONE;
    }


    private SourceOrigin computeOrigin() {
        // The predicate reads the raw field, so ancestors are tested on explicitly set origins
        // without triggering their own lazy resolution.
        SourceInfo si = findMatchingSourceInfo(x -> x.origin != SourceOrigin.UNKNOWN);
        if (si != null) {
            return si.origin;
        }

        CSSStyleSheet styleSheet = node.getStyleSheet();
        if (styleSheet != null) {
            if (styleSheet.getOwnerNode() != null) {
                return SourceOrigin.AUTHOR;
            }
        }

        return SourceOrigin.UNKNOWN;
    }

    private String computeIdentifier() {
        SourceInfo si = findMatchingSourceInfo(x -> x.identifier != null);
        if (si != null) {
            return si.identifier;
        }

        CSSStyleSheet styleSheet = node.getStyleSheet();
        if (styleSheet != null) {
            return styleSheet.getHref();
        }

        return null;
    }

    /**
     * Runs once; the column offset depends on startLine as it was at that first call.
     */
    private void resolveDocumentLocation() {
        if (locationResolved) {
            return;
        }

        locationResolved = true;
        Node relatedNode = findRelatedNode();
        // Without a related node both offsets are zero, so document and CSS positions coincide.
        if (relatedNode == null) {
            startLineOffset = 0;
            startColOffset = 0;
            return;
        }

        startLineOffset = -1;
        startColOffset = -1;
        boolean attr = false;
        // For an attribute the owner element supplies the line offset, and the column offset stays
        // -1, so getStartColDoc returns -1.
        if (relatedNode instanceof Attr) {
            attr = true;
            relatedNode = ((Attr) relatedNode).getOwnerElement();
        }
        if (!(relatedNode instanceof SourceLocated)) {
            return;
        }
        SourceLocated sl = (SourceLocated) relatedNode;
        startLineOffset = Math.max(-1, sl.getSourceLocationEndLine() - 1);
        if (attr || startLineOffset < 0) {
            return;
        }
        if (startLine != 1) {
            startColOffset = 0;
        } else {
            startColOffset = Math.max(-1, sl.getSourceLocationEndColumn());
        }
    }

    private Node findRelatedNode() {
        AbstractCSSNode n = node;
        // Walks up the CSS tree to the nearest RelatedNodeHolder; null if none exists.
        while (n != null && !(n instanceof RelatedNodeHolder)) {
            n = n.getParent();
        }
        if (n instanceof RelatedNodeHolder) {
            return ((RelatedNodeHolder) n).getRelatedNode();
        } else {
            return null;
        }
    }

    /**
     * Tests this instance first, then each ancestor that has source info, nearest first; returns
     * null when none matches.
     */
    private SourceInfo findMatchingSourceInfo(Predicate<SourceInfo> predicate) {
        if (predicate.test(this)) {
            return this;
        }

        AbstractCSSNode parent = node.getParent();
        while (parent != null) {
            if (parent.hasSourceInfo()) {
                SourceInfo si = parent.getSourceInfo();
                if (predicate.test(si)) {
                    return si;
                }
            }
            parent = parent.getParent();
        }

        return null;
    }

}
