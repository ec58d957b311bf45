package com.dallator.util.dom;

import com.dallator.util.ObjectPredicate;
import com.dallator.util.SystemUtils;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

/**
 * Section configuration that defines the XML namespace and local names of
 * the start and end marker elements, the local name of a UID attribute,
 * and a preferred namespace prefix.
 */
public class SectionConfig {

    /** Filter kind: none. */
    public static final int TYPE_NONE = 0;

    /** Filter kind: start marker nodes. */
    public static final int TYPE_START = 1;

    /** Filter kind: end marker nodes. */
    public static final int TYPE_END = 2;

    /** Filter kind: start or end marker nodes. */
    public static final int TYPE_UID = 3;

    private final String namespaceURI;

    private final String preferredNSPrefix;

    private final String startNodeName;

    private final String endNodeName;

    private final String uidAttrName;

    /** Cached hash code, 0 if not yet computed. */
    private int hashCache;

    /**
     * Each filter builds its own negated opposite, so one config owns six filters.
     */
    private final SectionFilter startFilter
        = new SectionFilter(this, TYPE_START, false);

    private final SectionFilter endFilter
        = new SectionFilter(this, TYPE_END, false);

    private final SectionFilter uidFilter
        = new SectionFilter(this, TYPE_UID, false);

    /**
     * Creates an instance with the given configuration.  No argument may be
     * null; they may be the empty string.
     * @param namespaceURI The namespace used for all the names.
     * @param preferredNSPrefix The preferred prefix on elements and markers.
     * @param startNodeName The local name of the start marker element.
     * @param endNodeName The local name of the end marker element.
     * @param uidAttrName The local name of the UUID attribute.
     */
    public SectionConfig(
            String namespaceURI,
            String preferredNSPrefix,
            String startNodeName,
            String endNodeName,
            String uidAttrName) {
        // All five names are required to be non-null, so the matching methods call equals on them
        // without null checks.
        if (namespaceURI == null) {
            throw new IllegalArgumentException("namespaceURI may not be null");
        }
        if (preferredNSPrefix == null) {
            throw new IllegalArgumentException("preferredNSPrefix may not be null");
        }
        if (startNodeName == null) {
            throw new IllegalArgumentException("startNodeName may not be null");
        }
        if (endNodeName == null) {
            throw new IllegalArgumentException("endNodeName may not be null");
        }
        if (uidAttrName == null) {
            throw new IllegalArgumentException("uidAttrName may not be null");
        }
        this.namespaceURI = namespaceURI;
        this.preferredNSPrefix = preferredNSPrefix;
        this.startNodeName = startNodeName;
        this.endNodeName = endNodeName;
        this.uidAttrName = uidAttrName;
    }

    /**
     * Returns the namespace URI that contains the start node, end node, and
     * UID attribute names.
     * @return The namespace URI.  This value is never null.
     */
    public final String getNamespaceURI() {
        return namespaceURI;
    }

    /**
     * Returns the preferred namespace prefix when generating nodes for this
     * section configuration.
     * @return The namespace prefix.  Never null, but may be the empty string.
     */
    public final String getPreferredNSPrefix() {
        return preferredNSPrefix;
    }

    /**
     * Returns the local name of the "start boundary" node element.
     * @return The node local name.  Never null.
     */
    public final String getStartNodeName() {
        return startNodeName;
    }

    /**
     * Returns the local name of the "end boundary" node element.
     * @return The node local name.  Never null.
     */
    public final String getEndNodeName() {
        return endNodeName;
    }

    /**
     * Test function that returns true if a given node matches the start
     * marker boundary configuration.
     * @param node The node.
     * @return True if it matches the start marker boundary configuration.
     */
    public final boolean isStartNode(Node node) {
        return node != null
            && namespaceURI.equals(node.getNamespaceURI())
            && startNodeName.equals(NodeUtils.getNodeLocalName(node));
    }

    /**
     * Tests that the given node is a node matching the section configuration
     * end node terminator.
     * @param node The node.
     * @return True if the node matches end boundary node,
     * false otherwise or if the supplied node is null.
     */
    public final boolean isEndNode(Node node) {
        return node != null
            && namespaceURI.equals(node.getNamespaceURI())
            && endNodeName.equals(NodeUtils.getNodeLocalName(node));
    }

    /**
     * Tests that the given node matches either the start node or the end
     * node of this section configuration.
     * @param node The node.
     * @return True if the node matches one of the two configured boundary
     * nodes, false otherwise or if the supplied node is null.
     */
    public final boolean isStartOrEndNode(Node node) {
        if (node != null
                && namespaceURI.equals(node.getNamespaceURI())) {
            String nodeLocalName = NodeUtils.getNodeLocalName(node);
            return startNodeName.equals(nodeLocalName)
                || endNodeName.equals(nodeLocalName);
        }
        return false;
    }

    /**
     * Returns a filter that matches start nodes.
     * @return The filter.
     */
    public final SectionFilter getStartFilter() {
        return startFilter;
    }

    /**
     * Returns a filter that matches end nodes.
     * @return The filter.
     */
    public final SectionFilter getEndFilter() {
        return endFilter;
    }

    /**
     * Returns a filter that can test whether nodes match on either their
     * entry or exit-node configuration.
     * @return The filter.
     */
    public final SectionFilter getUidFilter() {
        return uidFilter;
    }

    /**
     * Returns the UUID attribute local name.
     * @return The local name.  Never null.
     */
    public final String getUidAttrName() {
        return uidAttrName;
    }

    /**
     * Utility method that extracts a UUID from the start node of the given
     * node range.
     * @param range The range.
     * @return The UUID value if one is defined, otherwise null.
     */
    public final String getUidValue(NodeRange range) {
        if (range != null) {
            return getUidValueOf(range.getStart());
        } else {
            return null;
        }
    }

    /**
     * Utility method that extracts the UUID attribute value from the given
     * node.
     * @param node The node.
     * @return The UUID value, or null if the node has no UID attribute.
     */
    public final String getUidValueOf(Node node) {
        Attr uidAttr = findUidAttr(node);
        if (uidAttr != null) {
            return uidAttr.getValue();
        } else {
            return null;
        }
    }

    /**
     * Utility method that searches for a UUID attribute defined for a given
     * element, and returns that attribute if found.
     * @param element The element to test.
     * @return The attribute, or null if none was found.
     */
    public final Attr findUidAttr(Node element) {
        return NodeUtils.findAttribute(
                element, namespaceURI, uidAttrName, true);
    }

    /**
     * Returns true if the specified attribute is the UID matching this
     * section configuration.
     * @param attr The attribute to test.
     * @return True if it has the same namespace and local name as the UID
     * attribute.
     */
    public final boolean isUidAttr(Attr attr) {
        return NodeUtils.attributeMatches(attr, namespaceURI, uidAttrName, true);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof SectionConfig)) {
            return false;
        }
        SectionConfig other = (SectionConfig) o;
        // All five fields take part, which keeps equality consistent with hashCode.
        return SystemUtils.areEqual(other.startNodeName, startNodeName)
            && SystemUtils.areEqual(other.endNodeName, endNodeName)
            && SystemUtils.areEqual(other.uidAttrName, uidAttrName)
            && SystemUtils.areEqual(other.preferredNSPrefix, preferredNSPrefix)
            && SystemUtils.areEqual(other.namespaceURI, namespaceURI);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Caches the hash; a hash that works out to 0 is recomputed on every call, with the same
        // result. The null checks never trigger because the constructor rejects null.
        int result = hashCache;
        if (hashCache == 0) {
            if (namespaceURI != null) {
                result = namespaceURI.hashCode();
            }
            if (preferredNSPrefix != null) {
                result = result * 2011 + preferredNSPrefix.hashCode();
            }
            if (startNodeName != null) {
                result = result * 2011 + startNodeName.hashCode();
            }
            if (endNodeName != null) {
                result = result * 2011 + endNodeName.hashCode();
            }
            if (uidAttrName != null) {
                result = result * 2011 + uidAttrName.hashCode();
            }
            hashCache = result;
        }
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuffer result = new StringBuffer();
        result.append(SystemUtils.getClassSimpleName(getClass()));
        result.append("[");
        appendFields(result);
        result.append("]");
        return result.toString();
    }

    /**
     * Appends the fields of this object to the given buffer for use in
     * {@link #toString()}.
     * @param buffer The buffer.
     */
    protected void appendFields(StringBuffer buffer) {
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
     * Node filter based on configured markers for "start" and "end" document
     * nodes.
     */
    public static final class SectionFilter
            implements NodeFilter, NodeMatcher, ObjectPredicate {

        private final SectionConfig section;

        /** One of TYPE_START, TYPE_END or TYPE_UID. */
        private final int kind;

        /** Whether the match result is inverted. */
        private final boolean negate;

        private final SectionFilter opposite;


        public SectionFilter(
                SectionConfig section, int kind, boolean negate) {
            super();
            checkArgs(section, kind);
            this.section = section;
            this.kind = kind;
            this.negate = negate;
            // The private constructor links back to this filter without creating another one,
            // which stops the construction from recursing without end. The pair points to each
            // other.
            opposite = new SectionFilter(section, kind, !negate, this);
        }

        /**
         * Creates an internally-managed opposite of this filter.
         */
        private SectionFilter(
                SectionConfig section,
                int kind, boolean negate,
                SectionFilter opposite) {
            super();
            checkArgs(section, kind);
            this.section = section;
            this.kind = kind;
            this.negate = negate;
            this.opposite = opposite;
        }

        private void checkArgs(
                SectionConfig section,
                int kind) {
            if (section == null) {
                throw new IllegalArgumentException(
                        "sectionConfig may not be null");
            }
            // Only TYPE_START, TYPE_END and TYPE_UID are accepted; TYPE_NONE is rejected.
            if (kind < TYPE_START
                    || kind > TYPE_UID) {
                throw new IllegalArgumentException(
                        "invalid sectionNode value");
            }
        }

        @Override
        public short acceptNode(Node n) {
            // Skipping leaves the children of non-matching elements visible when used in a
            // TreeWalker, so markers inside them are still visited.
            return matches(n)
                    ? NodeFilter.FILTER_ACCEPT
                    : NodeFilter.FILTER_SKIP;
        }

        @Override
        public boolean matches(Node n) {
            switch (kind) {
            case TYPE_START:
                // XOR with negate inverts the result, so the opposite filter matches exactly the
                // nodes this one rejects, including null.
                return section.isStartNode(n) ^ negate;
            case TYPE_END:
                return section.isEndNode(n) ^ negate;
            case TYPE_UID:
                return section.isStartOrEndNode(n) ^ negate;
            default:
                // Unreachable because checkArgs limits kind.
                return negate;
            }
        }

        @Override
        public boolean test(Object object) {
            // Throws ClassCastException for any object that is not a Node.
            return matches((Node) object);
        }

        /**
         * Returns the opposite filter that reverses the matches applied by
         * this filter.  Only one opposite filter is ever returned.
         * @return The opposite filter.
         */
        public SectionFilter getOpposite() {
            return opposite;
        }
    }
}
