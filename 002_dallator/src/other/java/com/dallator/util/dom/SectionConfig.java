package com.dallator.util.dom;

import com.dallator.util.GeneralUtils;
import com.dallator.util.ObjectFilter;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

/**
 * This class contains the configuration of a kind of section, namely the
 * URI of the namespace containing the elements marking the beginning and
 * end of a section, a preferred prefix for that namespace, the local names
 * of those elements and the local name of the attribute furnishing identity.
 */
public class SectionConfig {

    //================================== BEGIN STATIC SECTION ==================================

    public static final int TYPE_NONE = 0;
    public static final int TYPE_START = 1;
    public static final int TYPE_END = 2;
    public static final int TYPE_BOTH = 3;

    //=================================== END STATIC SECTION ===================================

    /**
     * The URI of its standard namespace.
     */
    private final String namespaceUri;

    /**
     * A suggested prefix for use in conjunction with that namespace.
     */
    private final String preferredPrefix;

    /**
     * The local name of the elements that start a section.
     */
    private final String startNodeName;

    /**
     * The local name of the elements that end a section.
     */
    private final String endNodeName;

    /**
     * The local name of the attribute furnishing identity.
     */
    private final String uidAttrName;

    /**
     * Hash code expressing this object's value.
     */
    private int hashValue;

    private SectionFilter startFilter;

    private SectionFilter endFilter;

    private SectionFilter bothFilter;

    //=======================================================================

    /**
    *	Constructor.
     *
     *	@param namespaceUri This is the URI of the standard namespace to be
     *		associated with this object.
     *
     *	@param preferredPrefix This is the suggested prefix to be used in
     *		conjunction with the namespace given in the preceeding parameter.
     *
     *	@param startNodeName This is the Node's local name that is to be
     *		used to start a document section.
     *
     *	@param endNodeName This is the Node's local name that is to be
     *		used to end a document section.
     *
     *	@param uidAttrName This is the local name of the attribute
     *		furnishing Node identity.
     */
    public SectionConfig(
        String namespaceUri,
        String preferredPrefix,
        String startNodeName,
        String endNodeName,
        String uidAttrName)
    {
        // Every field is required, so the null guards in equals and hashCode never trigger for
        // instances built here.
        if (namespaceUri == null)
            throw new IllegalArgumentException("namespaceURI may not be null");
        if (preferredPrefix == null)
            throw new IllegalArgumentException("preferredNSPrefix may not be null");
        if (startNodeName == null)
            throw new IllegalArgumentException("startNodeName may not be null");
        if (endNodeName == null)
            throw new IllegalArgumentException("endNodeName may not be null");
        if (uidAttrName == null)
            throw new IllegalArgumentException("uidAttrName may not be null");

        this.namespaceUri = namespaceUri;
        this.preferredPrefix = preferredPrefix;
        this.startNodeName = startNodeName;
        this.endNodeName = endNodeName;
        this.uidAttrName = uidAttrName;
    }

    public final String getNamespaceUri() {
        return namespaceUri;
    }

    public final String getPreferredPrefix() {
        return preferredPrefix;
    }

    /**
     * Returns the local name used to mark the beginning of a section.
     */
    public final String getStartNodeName() {
        return startNodeName;
    }

    /**
     * Returns the local name used to mark the end of a section.
     */
    public final String getEndNodeName() {
        return endNodeName;
    }

    /**
     * Returns true if the given node is one of the "start" nodes for sections
     * belonging to the namespace that this section configuration has.
     */
    public final boolean isStartNode(Node node) {
        // Both namespace and local name must match; a node with no namespace never qualifies.
        return node != null
            && this.namespaceUri.equals(node.getNamespaceURI())
            && this.startNodeName.equals(DomUtil.getLocalName(node));
    }

    /**
     * Returns true if the given node is one of the "end" nodes for sections
     * belonging to the namespace that this section configuration has.
     */
    public final boolean isEndNode(Node node) {
        return node != null
            && this.namespaceUri.equals(node.getNamespaceURI())
            && this.endNodeName.equals(DomUtil.getLocalName(node));
    }

    /**
     * Returns true if the given node is either End or Start node in a section
     * belonging to the namespace that this section configuration has.
     */
    public final boolean isSectionNode(Node node) {
        if (node != null && this.namespaceUri.equals(node.getNamespaceURI())) {
            String localName = DomUtil.getLocalName(node);
            return this.startNodeName.equals(localName)
                || this.endNodeName.equals(localName);
        }
        else {
            return false;
        }
    }

    /**
     *	Returns a filter which accepts any start-node within the configured
     *	namespace.
     */
    public final synchronized SectionFilter getStartFilter() {
        // Filters are created lazily and shared; synchronization ensures callers on several
        // threads get the same instance.
        if (this.startFilter == null) {
            this.startFilter = new SectionFilter(
                this,
                SectionConfig.TYPE_START,
                false);
        }
        return this.startFilter;
    }

    /**
     *	Returns a filter which accepts any end-node within the configured
     *	namespace.
     */
    public final synchronized SectionFilter getEndFilter() {
        if (this.endFilter == null) {
            this.endFilter = new SectionFilter(
                this,
                SectionConfig.TYPE_END,
                false);
        }
        return this.endFilter;
    }

    /**
     *	Returns a filter which accepts any start- or end-node within the
     *	configured namespace.
     */
    public final synchronized SectionFilter getBothFilter() {
        if (this.bothFilter == null) {
            this.bothFilter = new SectionFilter(
                this,
                SectionConfig.TYPE_BOTH,
                false);
        }
        return this.bothFilter;
    }

    public final String getUidAttrName() {
        return uidAttrName;
    }

    public final String getUidFromItem(Section s) {
        return s != null ? getUid(s.getNode()) : null;
    }

    public final String getUid(Node s) {
        Attr uidAttr = getUidAttr(s);
        return uidAttr != null ? uidAttr.getValue() : null;
    }

    public final Attr getUidAttr(Node s) {
        // The trailing true is passed through to DomUtil unchanged; getUid returns null when no
        // such attribute exists.
        return DomUtil.findAttr(
            s,
            namespaceUri,
            uidAttrName,
            true);
    }

    public final boolean isUidAttr(Attr attr) {
        return DomUtil.isNamedAttr(
            attr,
            namespaceUri,
            uidAttrName,
            true);
    }

    //=======================================================================

    /**
     * See if this object is equal to another.
     *
     */
    public boolean equals(Object obj)	{
        if(obj == this) return true;
        if(obj instanceof SectionConfig)	{
            SectionConfig ext = (SectionConfig)obj;
            // All five fields take part, matching the fields mixed into hashCode.
            return
                GeneralUtils.isEqual(ext.startNodeName, this.startNodeName) &&
                GeneralUtils.isEqual(ext.endNodeName, this.endNodeName) &&
                GeneralUtils.isEqual(ext.uidAttrName, this.uidAttrName) &&
                GeneralUtils.isEqual(ext.preferredPrefix, this.preferredPrefix) &&
                GeneralUtils.isEqual(ext.namespaceUri, this.namespaceUri);
        }
        else
            return false;
    }

    /**
     *	Hash code value, treat same as equals.
     */
    public int hashCode()	{

        // The hash is computed once and cached; a genuine result of 0 is simply recomputed on each
        // call.
        if(hashValue == 0)	{
            if(this.namespaceUri != null)
                hashValue = this.namespaceUri.hashCode();

            if(this.preferredPrefix != null)
                hashValue = 2011 * hashValue + this.preferredPrefix.hashCode();

            if(this.startNodeName != null)
                hashValue = 2011 * hashValue + this.startNodeName.hashCode();

            if(this.endNodeName != null)
                hashValue = 2011 * hashValue + this.endNodeName.hashCode();

            if(this.uidAttrName != null)
                hashValue = 2011 * hashValue + this.uidAttrName.hashCode();
        }

        return hashValue;
    }

    /**
     *	Produces human-readable output.
     */
    public String toString()	{
        StringBuffer buffer = new StringBuffer();
        buffer.append(GeneralUtils.getClassSimpleName(getClass()));
        buffer.append("[");
        appendFields(buffer);
        buffer.append("]");
        return buffer.toString();
    }

    protected void appendFields(StringBuffer buffer) {
        buffer.append("startNodeName=\"");
        buffer.append(this.startNodeName);
        buffer.append("\",endNodeName=\"");
        buffer.append(this.endNodeName);
        buffer.append("\",uidAttrName=\"");
        buffer.append(this.uidAttrName);
        buffer.append("\",namespaceURI=\"");
        buffer.append(this.namespaceUri);
        buffer.append("\",preferredNSPrefix=\"");
        buffer.append(this.preferredPrefix);
        buffer.append("\"");
    }

    public static final class SectionFilter implements NodeFilter, NodeMatcher, ObjectFilter {

        private final SectionConfig sectionConfig;

        private final int sectionType;

        private final boolean inverted;

        private SectionFilter complement;

        public SectionFilter(
            SectionConfig ext,
            int sectionType,
            boolean inverted)
        {
            if (ext == null)
                throw new IllegalArgumentException("sectionConfig can not be null");
            // Only TYPE_START, TYPE_END and TYPE_BOTH are accepted; TYPE_NONE is rejected.
            if (sectionType < 1 || sectionType > 3) {
                throw new IllegalArgumentException("invalid sectionNode value");
            }
            this.sectionConfig = ext;
            this.sectionType = sectionType;
            this.inverted = inverted;
        }

        /**
         *	<code>NodeFilter</code> impl.
         */
        public short acceptNode(Node node) {
            return matches(node) ? NodeFilter.FILTER_ACCEPT : NodeFilter.FILTER_REJECT;
        }

        /**
         * Returns true if this SectionFilter accepts the given node.
         */
        public boolean matches(Node node)	{

            switch(sectionType) {

                case SectionConfig.TYPE_START:

                    // XOR with inverted flips the result, so a complement filter accepts exactly
                    // the nodes this one rejects.
                    return sectionConfig.isStartNode(node) ^ inverted;

                case TYPE_END:

                    return sectionConfig.isEndNode(node) ^ inverted;

                case TYPE_BOTH:

                    return sectionConfig.isSectionNode(node) ^ inverted;
            }

            // Unreachable for constructed filters since the type is validated; falls back to
            // matching nothing unless inverted.
            return inverted;
        }

        //======= ObjectFilter impl ===========================================

        public boolean accept(Object object) {
            // Non-Node objects cause a ClassCastException.
            return matches((Node)object);
        }

        //========= Internals ================================================

        /**
         * Returns the inverted filter of the same type, creating it on first use.
         */
        public synchronized SectionFilter getComplement() {
            if(complement == null) {
                complement = new SectionFilter(
                    sectionConfig,
                    sectionType,
                    !inverted);
                // The two filters point at each other, so taking the complement twice returns the
                // original instance.
                complement.complement = this;
            }
            return complement;
        }
    }

}
