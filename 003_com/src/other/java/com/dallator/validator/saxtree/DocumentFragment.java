package com.dallator.validator.saxtree;

/**
 * Represents an HTML/XML fragment.
 */
public final class DocumentFragment extends ParentNode {

    /**
     * Creates a new fragment.
     */
    public DocumentFragment() {
        // A fragment gets its own new LocatorImpl rather than sharing one, and visiting it
        // produces no events for the fragment node itself.
        super(new com.dallator.validator.htmlparser.impl.LocatorImpl());
    }

    /**
     * @see com.dallator.validator.saxtree.Node#getNodeType()
     */
    @Override
    public NodeType getNodeType() {
        return NodeType.DOCUMENT_FRAGMENT;
    }

    /**
     * @see com.dallator.validator.saxtree.Node#visit(com.dallator.validator.saxtree.TreeParser)
     */
    @Override
    void visit(TreeParser treeParser) {
    }

}
