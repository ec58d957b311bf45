package com.dallator.util.dom;

import com.dallator.util.ObjectHandler;
import com.dallator.util.SystemToolkit;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

/**
 * Describes section marker elements by namespace URI and local names. All five strings are
 * non-null, which the match and equality methods rely on.
 */
public class SectionConfig {

    // The following constants identify the requested section nodes ===========
    //////////////////////////////////////////////////////////////////////////


    /**
     * With that value no section node type is specified. So this value should be ignored.
     */
    public static final int SECTION_NODE_UNDEFINED = 0;


    /**
     * This constant identifies a start node request.
     */
    public static final int SECTION_NODE_START = 1;


    /**
     * This constant identifies an end node request.
     */
    public static final int SECTION_NODE_END = 2;


    /**
     * This value identifies that all section nodes are wanted.
     */
    public static final int SECTION_NODE_BOTH = SECTION_NODE_START + SECTION_NODE_END;

    /// the namespace URI we work in
    private final String namespaceURI;

    /// the preferred namespace prefix for the namespace URI
    private final String preferredNSPrefix;

    /// the local name of the section start element
    private final String  startNodeName;

    /// the local name of the section end element
    private final String  endNodeName;

    /// local name of UID attribute identifying the section
    private final String  uidAttrName;

    /**
     * Lazily computed hash; 0 means not yet computed. The fields are final, so the cached value
     * never goes stale.
     */
    private int hash;

    private SectionNodeHandler startNodeHandler;
    private SectionNodeHandler endNodeHandler;
    private SectionNodeHandler nodeHandler;

    /**
     * Constructor for SectionConfig.
     * @param namespaceURI
     * @param preferredNSPrefix
     * @param startNodeName
     * @param endNodeName
     * @param uidAttrName
     */
    public SectionConfig(String namespaceURI,
                         String preferredNSPrefix,
                         String startNodeName,
                         String endNodeName,
                         String uidAttrName) {
        if (namespaceURI == null)
            throw new IllegalArgumentException("namespaceURI may not be null");
        if (preferredNSPrefix == null)
            throw new IllegalArgumentException("preferredNSPrefix may not be null");
        if (startNodeName == null)
            throw new IllegalArgumentException("startNodeName may not be null");
        if (endNodeName == null)
            throw new IllegalArgumentException("endNodeName may not be null");
        if (uidAttrName == null)
            throw new IllegalArgumentException("uidAttrName may not be null");

        this.namespaceURI = namespaceURI;
        this.preferredNSPrefix = preferredNSPrefix;
        this.startNodeName = startNodeName;
        this.endNodeName = endNodeName;
        this.uidAttrName = uidAttrName;
    }

    public final String getNamespaceURI() {
        return namespaceURI;
    }
    public final String getPreferredNSPrefix() {
        return preferredNSPrefix;
    }
    public final String getStartNodeName() {
        return startNodeName;
    }
    public final String getEndNodeName() {
        return endNodeName;
    }

    /// returns true if the given node is a section start node
    public final boolean isSectionStartNode(Node node) {
        // The namespace URI goes on the left of equals because node.getNamespaceURI() may be null
        // for nodes without a namespace.
        return node != null &&
               namespaceURI.equals(node.getNamespaceURI()) &&
               startNodeName.equals(DOMToolkit.getLocalName(node));
    }

    /// returns true if the given node is a section end node
    public final boolean isSectionEndNode(Node node) {
        return node != null &&
               namespaceURI.equals(node.getNamespaceURI()) &&
               endNodeName.equals(DOMToolkit.getLocalName(node));
    }

    /// returns true if the given node is a section node
    public final boolean isSectionNode(Node node) {
        // Checks the namespace once, then matches the local name against either marker name.
        if (node != null && namespaceURI.equals(node.getNamespaceURI())) {
            String localName = DOMToolkit.getLocalName(node);
            return startNodeName.equals(localName) || endNodeName.equals(localName);
        } else
            return false;
    }

    /**
     * <b>Smartified</b> Returns an instance of SectionNodeHandler for handling section start nodes.
     * @return a SectionNodeHandler
     */
    public final synchronized SectionNodeHandler getSectionStartNodeHandler() {
        // One shared handler is created per config; synchronization keeps concurrent callers from
        // getting different instances.
        if (startNodeHandler == null)
            startNodeHandler = new SectionNodeHandler(this, SECTION_NODE_START, false);

        return startNodeHandler;
    }

    /**
     * <b>Smartified</b> Returns an instance of SectionNodeHandler for handling section end nodes.
     * @return a SectionNodeHandler
     */
    public final synchronized SectionNodeHandler getSectionEndNodeHandler() {
        if (endNodeHandler == null)
            endNodeHandler = new SectionNodeHandler(this, SECTION_NODE_END, false);

        return endNodeHandler;
    }

    /**
     * <b>Smartified</b> Returns an instance of SectionNodeHandler for handling section nodes.
     * @return a SectionNodeHandler
     */
    public final synchronized SectionNodeHandler getSectionNodeHandler() {
        if (nodeHandler == null)
            nodeHandler = new SectionNodeHandler(this, SECTION_NODE_BOTH, false);

        return nodeHandler;
    }
    /**
     * @return the uidAttrName
     */
    public final String getUIDAttrName() {
        return uidAttrName;
    }
    /**
     * Helper to get the UID stored within a given section. The UID is stored in an attribute of the
     * section start node.
     * @param section
     * @return A String representing the UID of the section
     */
    public final String getUID(Section section) {
        if (section != null)
            return getUID(section.getStartNode());
        else
            return null;
    }

    /**
     * Helper to get the UID stored within a section start node. The UID is stored in an attribute of the
     * section start node.
     * @param startNode
     * @return A String representing the UID of the section
     */
    public final String getUID(Node startNode) {
        // Returns null when the start node has no UID attribute.
        Attr uidAttr = getUIDAttr(startNode);
        if (uidAttr != null)
            return uidAttr.getValue();
        else
            return null;
    }

    /**
     * Helper to retrieve the attribute containing the UID within a section start node.
     * @param startNode
     * @return the UID attribute
     */
    public final Attr getUIDAttr(Node startNode) {
        return DOMToolkit.getAttributeNS(startNode, namespaceURI, uidAttrName, true);
    }

    /**
     * Helper to check if the given attribute contains the UID of the section
     * @param attr
     * @return true if this is the attribute that contains the UID of the section
     */
    public final boolean isUIDAttr(Attr attr) {
        return DOMToolkit.isAttribute(attr, namespaceURI, uidAttrName, true);
    }

    /**
     * @see java.lang.Object#equals(Object)
     */
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (o instanceof SectionConfig) {
            SectionConfig config = (SectionConfig) o;
            // Compares all five fields, so configs differing only in prefix are not equal;
            // hashCode likewise mixes the prefix in to stay consistent.
            return SystemToolkit.objectEquals(config.startNodeName, startNodeName)
                && SystemToolkit.objectEquals(config.endNodeName, endNodeName)
                && SystemToolkit.objectEquals(config.uidAttrName, uidAttrName)
                && SystemToolkit.objectEquals(config.preferredNSPrefix, preferredNSPrefix)
                && SystemToolkit.objectEquals(config.namespaceURI, namespaceURI);
        } else
            return false;
    }

	/**
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
    	// Combines the fields with multiplier 2011 in a fixed order; reordering them changes every
    	// hash value.
    	if (hash == 0) {
        	if (namespaceURI != null)
        		hash = namespaceURI.hashCode();
        	if (preferredNSPrefix != null)
        		hash = hash * 2011 + preferredNSPrefix.hashCode();
        	if (startNodeName != null)
        		hash = hash * 2011 + startNodeName.hashCode();
        	if (endNodeName != null)
        		hash = hash * 2011 + endNodeName.hashCode();
        	if (uidAttrName != null)
        		hash = hash * 2011 + uidAttrName.hashCode();
        }

		return hash;
	}


   /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(SystemToolkit.getSimpleClassName(getClass()));
        buffer.append("[");
        toString(buffer);
        buffer.append("]");
        return buffer.toString();
    }

    protected void toString(StringBuffer buffer) {
        buffer.append("startNodeName=\"");
        buffer.append(startNodeName);
        buffer.append("\",endNodeName=\"");
        buffer.append(endNodeName);
        buffer.append("\",uidAttrName=\"");
        buffer.append(uidAttrName);
        buffer.append("\",namespaceURI=\"");
        buffer.append(namespaceURI);
        buffer.append("\",preferredNSPrefix=\"");
        buffer.append(preferredNSPrefix);
        buffer.append("\"");
    }

    /**
     * Matches nodes against the config's start marker, end marker, or both, and XORs the result
     * with inverted to negate the test.
     */
    public final static class SectionNodeHandler implements NodeFilter,
                                                            NodeMatcher,
                                                            ObjectHandler {
        /// the section configuration
        private final SectionConfig sectionConfig;

        /// the requested section node type
        private final int sectionNode;

        /// defines if result value should be inverted
        private final boolean inverted;

        /// points to the inverse handler for the section node type
        private SectionNodeHandler inverse;

        public SectionNodeHandler(SectionConfig sectionConfig, int sectionNode, boolean inverted) {
            if (sectionConfig == null)
                throw new IllegalArgumentException("sectionConfig can not be null");
            // Rejects 0 (SECTION_NODE_UNDEFINED) and anything above 3, so the default branch in
            // handleNode cannot be reached through this constructor.
            if (sectionNode < SECTION_NODE_START || sectionNode > SECTION_NODE_BOTH)
                throw new IllegalArgumentException("invalid sectionNode value");

            this.sectionConfig = sectionConfig;
            this.sectionNode = sectionNode;
            this.inverted = inverted;
        }

        /**
         * @see org.w3c.dom.traversal.NodeFilter#acceptNode(org.w3c.dom.Node)
         */
        public short acceptNode(Node node) {
            return matches(node) ? NodeFilter.FILTER_ACCEPT : NodeFilter.FILTER_REJECT;
        }

        /**
         * @see com.dallator.util.dom.NodeMatcher#matches(org.w3c.dom.Node)
         */
        public boolean matches(Node node) {
            boolean result;
            switch (sectionNode) {
                case SECTION_NODE_START:
                    result = sectionConfig.isSectionStartNode(node) ^ inverted;
                    break;
                case SECTION_NODE_END:
                    result = sectionConfig.isSectionEndNode(node) ^ inverted;
                    break;
                case SECTION_NODE_BOTH:
                    result = sectionConfig.isSectionNode(node) ^ inverted;
                    break;
                default:
                    result = inverted;
                    break;
            }

            return result;
        }

        /**
         * @see com.dallator.util.ObjectHandler#handleObject(Object)
         */
        public boolean handleObject(Object object) {
            // Casts without checking, so a non-Node argument throws ClassCastException.
            return matches((Node)object);
        }

        /**
         * Returns an instance of SectionNodeHandler that returns the inverted
         * result of this instance on handling a node.
         *
         * @return a SectionNodeHandler which returns the inverted result
         *   of this instance on handling a node.
         */
        public synchronized SectionNodeHandler invert() {
            // Links the two handlers both ways, so inverting twice returns this same instance
            // instead of creating a new one.
            if (inverse == null) {
                inverse = new SectionNodeHandler(sectionConfig, sectionNode, !inverted);
                inverse.inverse = this;
            }
            return inverse;
        }
    }
}
