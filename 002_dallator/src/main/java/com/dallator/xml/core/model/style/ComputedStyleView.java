package com.dallator.xml.core.model.style;

import com.dallator.apache.xerces.dom.NodeImpl;
import com.dallator.css.dom.CSSNonOMRuleListImpl;
import com.dallator.css.dom.CSSFontFaceRuleImpl;
import com.dallator.css.dom.CSSObject;
import com.dallator.css.dom.CSSStyleRuleImpl;
import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.dom.CSSStyleSheetListImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.SourceInfo;
import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;
import com.dallator.css.parser.selectors.DomChangeProcessor;
import com.dallator.css.parser.selectors.DomMutationProcessor;
import com.dallator.css.parser.selectors.ExtendedSimpleSelector;
import com.dallator.css.parser.selectors.ModificationData;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.css.parser.selectors.SelectorEvaluator;
import com.dallator.util.WeakCanonicalSet;
import com.dallator.util.css.CssUtil;
import com.dallator.xml.load.ProcessingResult;
import com.dallator.xml.load.XhtmlUtils;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.dom.events.CSSStyleChangedEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import com.dallator.w3c.css.sac.InputSource;
import com.dallator.w3c.css.sac.SelectorList;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import com.dallator.w3c.dom.css.CSSRule;
import com.dallator.w3c.dom.css.CSSStyleDeclaration;
import com.dallator.w3c.dom.css.ViewCSS;
import org.w3c.dom.events.MutationEvent;
import com.dallator.w3c.dom.events.MutationNameEvent;
import org.w3c.dom.views.DocumentView;

public class ComputedStyleView extends AbstractStyleResolver implements ViewCSS {
    private static final NodeImpl[] EMPTY_NODES = new NodeImpl[0];

    /**
     * Cache of computed styles per node and pseudo-class combination.
     */
    private WeakHashMap<Node, Map<PseudoClassCombination, ComputedCSSStyleDeclaration>> computedCache = null;

    /**
     * <code>Map&lt;String, StyleDeclaration&lt;String, String&gt;&gt;</code> of `@page' rules.
     */
    private Map properties2 = null;

    /**
     * <code>Map&lt;String, StyleDeclaration&lt;String, String&gt;&gt;</code> of `@font-face' rules.
     */
    private Map<String, ComputedCSSStyleDeclaration> fontFaces = null;

    /**
     * XML document to which this computed style view is attached.
     */
    private PSVIDocumentImplExt document;

    // CSS sheet collections:

    // Merged first, so the lowest cascade position: the user agent's origin.
    private final CSSStyleSheetListImpl authorSheets = new CSSStyleSheetListImpl(SourceInfo.SourceOrigin.USER_AGENT);

    private final CSSStyleSheetListImpl userSheets = new CSSStyleSheetListImpl();

    private final CSSStyleSheetListImpl agentSheets = new CSSStyleSheetListImpl();

    // Rules:

    /**
     * List of all applying rules.
     */
    private CSSNonOMRuleListImpl applyingRules;

    /** Collects the rules of sheets and embedded rules whose media this view's acceptor accepts. */
    private final RuleCollector ruleCollector = new RuleCollector(media -> media.isCoveredMediaType(null, getMediaAcceptor()));

    /**
     * CSS rule index, maps element names onto rules for fast access.
     */
    private final SelectorMap elementIndex = new UniversalSelectorMap(false);

    /**
     * Set of nodes to be refreshed from appropriate stylechange events.
     */
    private final Set<Node> changedNodes = new WeakCanonicalSet<Node>();


    private SelectorBucket contextSelectors;

    private SelectorBucket characterDataSelectors;

    private final SelectorMap tagSelectors = new KeyedSelectorMap(true);

    private final SelectorConditionBuilder attributeSelectors = new SelectorConditionBuilder(false);

    private final SelectorConditionBuilder attributeRelSelectors = new SelectorConditionBuilder(true);

    /**
     * Listens to stylechange events firing the recompute of the corresponding nodes.
     */
    private final MutationListener styleChangeListener = new MutationListener(this);


    {
        // Runs in an instance initializer so both constructors register the listener on the three
        // own sheet lists.
        initListeners();
    }

    /**
     * Constructs style engine with context document.
     *
     * @param doc XML document
     */
    public ComputedStyleView(PSVIDocumentImplExt doc) {
        super();
        attach(doc);
    }

    /**
     * Constructs a ComputedStyleView object.
     */
    public ComputedStyleView() {
        super();
    }

    private final void initListeners() {
        authorSheets.addStyleChangeListener(styleChangeListener);
        agentSheets.addStyleChangeListener(styleChangeListener);
        userSheets.addStyleChangeListener(styleChangeListener);
    }

    /**
     * Completely resets the state of this computed style view.
     */
    public void reset() {
        // Sheets are cleared before the document is unbound, and unbinding clears the computed
        // styles last.
        userSheets.clear();
        agentSheets.clear();
        authorSheets.clear();
        clearRules();
        unbindDocument();
    }

    /**
     * Parses the style sheet at the specified URI.
     *
     * @param css URI of the style sheet to be parsed
     * @return parsed style sheet
     * @throws IOException if an I/O error occurs
     */
    public CSSStyleSheetImpl parseStyleSheet(String css)
            throws IOException {
        return parseStyleSheet(new InputSource(css));
    }

    /**
     * Parses specified content as a CSS style sheet.
     *
     * @param css document to be parsed
     * @return parsed style sheet
     * @throws IOException if an I/O error occurs
     */
    public CSSStyleSheetImpl parseStyleSheet(InputSource css)
            throws IOException {
        return (CSSStyleSheetImpl) getParser().parseStyleSheet(css, (Node) getDocument(), null);
    }

    /**
     * Calculates a computed style for a given element.
     *
     * @param element XML element to compute style
     * @param pseudo  pseudo-class of computed style
     * @return a computed style for element
     */
    @Override
    public ComputedCSSStyleDeclaration computeStyle(Node element, PseudoClassCombination pseudo) {
        // Two-level cache, node to pseudo-class combination to style. The outer map is weak, so
        // entries vanish once a node is no longer referenced. A null pseudo key is the plain
        // element style, which getBeforeStyle reads.
        Map map = null;
        if (computedCache == null) {
            computedCache = new WeakHashMap<Node, Map<PseudoClassCombination, ComputedCSSStyleDeclaration>>();
        } else {
            map = (Map) computedCache.get(element);
        }
        ComputedCSSStyleDeclaration ret = null;
        if (map == null) {
            // A node usually carries few pseudo variants, hence the small initial capacity.
            map = new HashMap(4);
            computedCache.put(element, map);
        } else {
            ret = (ComputedCSSStyleDeclaration) map.get(pseudo);
        }
        if (ret == null) {
            ret = this.styleComputer.computeStyle(element, pseudo);
            map.put(pseudo, ret);
        }
        return ret;
    }

    @Override
    public void updatePrintFlag() {
        // Unlike invalidateNodes, every cached style is dropped here, because the print flag can
        // affect any node.
        clearRules();
        super.updatePrintFlag();
        clearComputedStyles();
    }

    /**
     * Invalidates given collection of nodes by discarding the rules and refreshing the nodes.
     *
     * @param nodes collection of <code>NodeImpl</code> objects to be refreshed
     * @see #refreshNodes
     */
    public void invalidateNodes(Set nodes) {
        // Null or empty input is a no-op, so the rules and indices are only thrown away when
        // something actually changed.
        if (nodes != null && !nodes.isEmpty()) {
            // Rules are discarded before the print flag is updated, so the next style lookup
            // rebuilds the rules and indices under the new flag. The computed cache is invalidated
            // only for the refreshed nodes, not cleared entirely.
            clearRules();
            super.updatePrintFlag();
            refreshNodes(nodes);
        }
    }

    /**
     * Discards applying rules and selector indices.
     *
     * @see #updatePrintFlag
     * @see #invalidateNodes
     */
    private void clearRules() {
        applyingRules = null;
        elementIndex.clear();
        contextSelectors = null;
        characterDataSelectors = null;
        tagSelectors.clear();
        attributeSelectors.clear();
        attributeRelSelectors.clear();
    }

    boolean changedStyleByAttribute(MutationEvent event) {
        Attr attr;
        attr = ModificationData.changedAttribute(event);
        SelectorBucket sels = attributeSelectors.bucketForNode(attr);
        if (sels != null) {
            int len = sels.getLength();
            if (len > 0) {
                String lang = getLanguage();
                ExtendedSimpleSelector selector = null;
                int i = 0;
                // Stops at the first selector that reports a style change, so the lookup only
                // answers whether an attribute mutation matters.
                do {
                    selector = (ExtendedSimpleSelector) sels.item(i);
                    if (new DomChangeProcessor(new SelectorEvaluator(configuration, lang)).selectorAffectedByAttributeMutation(selector, event, selector.getNamespacePrefixMap())) {
                        return true;
                    }
                } while (++i < len);
            }
        }
        return false;
    }

    /**
     * Collect changes which are specific to attribute mutations.
     *
     * @param event mutation event
     * @param nodes set of changed nodes to be extended
     */
    final Set collectAttributeChanges(MutationEvent event, Set nodes) {
        Attr attr;
        attr = ModificationData.changedAttribute(event);
        return applySelectors(attributeRelSelectors.bucketForNode(attr), event, nodes);
    }

    /**
     * Collect changes which are specific to name mutations.
     *
     * @param event          mutation event
     * @param property       name of changed node
     * @param nodes          set of changed nodes (to be extended)
     */
    final Set collectNameChanges(MutationNameEvent event, String property, Set nodes) {
        // Tag buckets are keyed in lower case, so the name is lower-cased before the lookup.
        return applySelectors(tagSelectors.bucketFor(property.toLowerCase()), event, nodes);
    }

    /**
     * Applies the given selectors to a mutation and collects the changed nodes.
     *
     * @param event mutation event
     * @param nodes set of changed nodes to be extended
     */
    private final Set applySelectors(SelectorBucket sels, MutationEvent event, Set nodes) {
        if (sels != null) {
            int len = sels.getLength();
            if (len > 0) {
                String lang = getLanguage();
                ExtendedSimpleSelector selector = null;
                int i = 0;
                do {
                    selector = (ExtendedSimpleSelector) sels.item(i);
                    nodes = new DomChangeProcessor(new SelectorEvaluator(configuration, lang)).process(selector, event, selector.getNamespacePrefixMap(), nodes);
                } while (++i < len);
            }
        }
        return nodes;
    }

    /**
     * Collect changed nodes due to relationships with modified nodes.
     */
    Set<Node> collectContextChanges(MutationEvent event, Set<Node> collect,
                                    String pseudoClass) {
        return applyDomSelectors(contextSelectors, event, collect, pseudoClass);
    }

    /**
     * Collect changed nodes due to modified character data.
     */
    Set<Node> collectCharacterDataChanges(MutationEvent event, Set collect,
                                          String pseudoClass) {
        return applyDomSelectors(characterDataSelectors, event, collect, pseudoClass);
    }

    /**
     * Apply selectors to get specified set of changes.
     */
    private Set<Node> applyDomSelectors(SelectorBucket selectors, MutationEvent event, Set<Node> collect,
                                        String pseudoClass) {
        assert (event != null);
        // A null result means no selectors, or no changed nodes, so collect is returned unchanged.
        Set set = collectDomChanges(selectors, event, pseudoClass);
        if (set != null) {
            collect.addAll(set);
        }
        return collect;
    }

    /**
     * Collect all sets of changes.
     */
    private final Set<Element> collectDomChanges(SelectorBucket selectors,
                                                 MutationEvent event, String pseudoClass) {
        // Null until computeApplyingRules has run, or again after clearRules; in that case there
        // is nothing to report.
        if (selectors == null) {
            return null;
        }
        int len = selectors.getLength();
        Set temp1 = new HashSet(4);
        Set temp2 = new HashSet(4);
        // Both result sets are created lazily: the first non-empty temp set is adopted as the
        // result and a fresh temp set is allocated, later ones are merged and cleared. Returns
        // null when no selector reported any node.
        Set set1 = null, set2 = null;
        for (int i = 0; i < len; i++) {
            ExtendedSimpleSelector selector = (ExtendedSimpleSelector) selectors.item(i);
            new DomMutationProcessor(new SelectorEvaluator(configuration, pseudoClass)).processDomMutation(selector, event,
                    selector.getNamespacePrefixMap(),
                    temp1,
                    temp2);
            if (!temp1.isEmpty()) {
                if (set1 == null) {
                    set1 = temp1;
                    temp1 = new HashSet(4);
                } else {
                    set1.addAll(temp1);
                    temp1.clear();
                }
            }
            if (!temp2.isEmpty()) {
                if (set2 == null) {
                    set2 = temp2;
                    temp2 = new HashSet(4);
                } else {
                    set2.addAll(temp2);
                    temp2.clear();
                }
            }
        }
        // The two kinds of changed nodes are merged into one set for the caller; which kind came
        // first does not matter.
        if (set1 != null) {
            if (set2 != null) {
                set1.addAll(set2);
            }
            return set1;
        }
        return set2;
    }

    /**
     * Recompute styles of given nodes and dispatch corresponding
     * stylechange events to them.
     *
     * @param nodes collection of <code>NodeImpl</code>s to be refreshed
     * @see #invalidateNodes
     */
    public void refreshNodes(Set nodes) {
        assert (nodes != null);
        NodeImpl node;
        ComputedCSSStyleDeclaration[] initials;
        CSSStyleChangedEvent event;
        // Pruning descendants first means each subtree is invalidated and notified once, through
        // its topmost changed ancestor.
        removeDescendants(nodes);
        if (!nodes.isEmpty()) {
            // A single node takes the simpler path, which builds one event and avoids the array
            // copies.
            if (nodes.size() <= 1) {
                Iterator iter = nodes.iterator();
                if (iter.hasNext()) {
                    node = (NodeImpl) iter.next();
                    iter.remove();
                    refreshNode(node);
                }
            } else {
                // Snapshot and clear the set up front so events dispatched below can add new
                // changed nodes without disturbing this pass; the set must be empty on return.
                NodeImpl[] nodeList = (NodeImpl[]) nodes.toArray(EMPTY_NODES);
                int len = nodeList.length;
                nodes.clear();
                if (len >= 1) {
                    initials = new ComputedCSSStyleDeclaration[len];
                    int i = len;
                    // All before-styles are captured and all caches invalidated before any event
                    // fires, so a listener that recomputes one node never reads a stale style of
                    // another node in the batch. Walks from the last index down to 0.
                    do {
                        node = nodeList[--i];
                        initials[i] = getBeforeStyle(node);
                        invalidateNode(node);
                    } while (i > 0);
                    assert (i == 0);
                    // One event object is reused for every node in the batch; only its
                    // before-style changes between dispatches.
                    event = (CSSStyleChangedEvent) document.createEvent("CSSStyleChangedEvent");
                    event.initCSSStyleChangedEvent("CSSStyleChanged",
                            true, false,
                            this, 0);
                    for (i = 0; i < len;) {
                        event.setBeforeComputedStyle(initials[i]);
                        nodeList[i++].dispatchEvent(event);
                    }
                }
            }
        }
        assert (nodes.isEmpty());
    }

    /**
     * Recomputes the style of a single node and dispatches a stylechange event to it.
     *
     * @see #refreshNodes
     */
    private void refreshNode(NodeImpl node) {
        assert (node != null);
        if (node != null) {
            CSSStyleChangedEvent event = (CSSStyleChangedEvent) document.createEvent("CSSStyleChangedEvent");
            event.initCSSStyleChangedEvent("CSSStyleChanged",
                    true, false,
                    this, 0);
            event.setBeforeComputedStyle(getBeforeStyle(node));
            invalidateNode(node);
            node.dispatchEvent(event);
        }
    }

    /**
     * Retrieves styles before change for StyleChangedEvents.
     */
    private final ComputedCSSStyleDeclaration getBeforeStyle(Node node) {
        // A null node stands for the parent of the root, so the initial style is returned, as the
        // trailing note says.
        if (node == null) { // value of initial property
            return ComputedCSSStyleDeclarationStatics.DEFAULT_INITIALSTYLE;
        } else if (node.getNodeType() != Node.ELEMENT_NODE) { // value of inherit property
            ComputedCSSStyleDeclaration ret = getBeforeStyle(node.getParentNode());
            return (ret != null) ? ret.getInheritedStyle() : null;
        } else if (computedCache != null) {
            Map map = (Map) computedCache.get(node);
            if (map != null) {
                // Only the entry for the null pseudo-class combination, the plain element style,
                // is reported as the before-style.
                return (ComputedCSSStyleDeclaration) map.get(null);
            }
        }
        return null; // no previous value known
    }

    /**
     * Removes all nodes from specified <code>Set</code>
     * which have another node in the <code>Set</code> as ancestor
     * or which are not attached to a parent.
     *
     * @return set without descendants
     */
    private Set removeDescendants(Set nodes) {
        // Stops once only one node is left, because a single node cannot have another node of the
        // set as ancestor.
        assert (nodes != null);
        int size = nodes.size();
        if (size > 1) {
            Iterator iter = nodes.iterator();
            Node node;
            do {
                node = (Node) iter.next();
                do {
                    // Walks up the element ancestors only; the walk stops at the first non-element
                    // parent such as the document, so only element ancestors count. A node whose
                    // chain reaches null is detached and is dropped.
                    node = node.getParentNode();
                    if (node == null) {
                        iter.remove();
                        --size;
                        break;
                    } else if (node.getNodeType() != Node.ELEMENT_NODE) {
                        break;
                    } else if (nodes.contains(node)) {
                        iter.remove();
                        --size;
                        break;
                    }
                } while (true);
            } while (iter.hasNext() && size > 1);
        }
        return nodes;
    }

    /**
     * Invalidate a subtree of a XML document tree and
     * refresh style of context node.
     */
    public void refreshTree(Node node) {
        if (node == null) {
            return;
        }
        Node temp;
        switch (node.getNodeType()) {
            case Node.DOCUMENT_NODE:
                // Refreshing the attached document drops every cached style. Any other document
                // only has its root subtree invalidated, and no event is fired.
                if (node == document) {
                    clearComputedStyles();
                } else {
                    invalidateNode(((Document) node).getDocumentElement());
                }
                break;
            case Node.DOCUMENT_FRAGMENT_NODE:
                temp = node.getFirstChild();
                while (temp != null) {
                    refreshTree(temp);
                    temp = temp.getNextSibling();
                }
                break;
            default:
                // Only nodes of the attached document get a stylechange event, because events are
                // created from that document. Foreign nodes are just invalidated.
                if (node.getOwnerDocument() == document) {
                    refreshNode((NodeImpl) node);
                } else {
                    invalidateNode(node);
                }
        }
    }

    /**
     * Clears all cached style information.
     */
    public void clearComputedStyles() {
        // Page and font-face maps are dropped unconditionally and rebuilt lazily by getPageStyles
        // and getFontFaces.
        if (properties2 != null) {
            properties2 = null;
        }
        if (fontFaces != null) {
            fontFaces = null;
        }
        // Listeners are notified only when something was cached; the document-level event carries
        // a null before-style, so receivers cannot rely on a previous value.
        if (computedCache != null && !computedCache.isEmpty()) {
            getStyleDependencyManager().clear();
            computedCache.clear();
            if (document != null) {
                CSSStyleChangedEvent event;
                event = (CSSStyleChangedEvent) document.createEvent("CSSStyleChangedEvent");
                event.initCSSStyleChangedEvent("CSSStyleChanged",
                        true, false,
                        this, 0);
                event.setBeforeComputedStyle(null);
                document.dispatchEvent(event);
            }
        }
    }

    /**
     * Removes cached style information corresponding to
     * the specified element node from map of styled element nodes,
     * enabling full style recalculation for this node at calls
     * of {@link #getComputedStyle(Element, String)}
     * or event processing.
     *
     * @param node DOM element node corresponding to styled XML element
     */
    final void invalidateNode(Node node) {
        // Nothing has been cached yet, so there is nothing to invalidate.
        if (computedCache == null) {
            return;
        }
        invalidateSubtree(node);
    }

    /**
     * Remove cached style information for node and all descendants.
     */
    private void invalidateSubtree(Node node) {
        // Both the computed-style cache and the style cache of the resolver must lose the entry,
        // or a stale value would come back. Recursion depth follows the tree depth.
        computedCache.remove(node);
        getStyleDependencyManager().remove(node);
        node = node.getFirstChild();
        while (node != null) {
            invalidateSubtree(node);
            node = node.getNextSibling();
        }
    }

    /**
     * Copy CSS from specified view to this view.
     * This method can be used for creating different views (orientations)
     * of a document with different style sheets.
     *
     * @param view        source stylesheet <code>ComputedStyleView</code>
     * @param doc         result of document processing
     * @param cssOnly     whether the style sheets of the source view are copied as well
     */
    public void copyFrom(ComputedStyleView view, ProcessingResult doc, boolean cssOnly) {
        // copy properties, media and language
        setProperties(view.copyProperties());
        setMediaAcceptor(view.getMediaAcceptor());
        setLanguage(view.getLanguage());
        XhtmlUtils.prepareDocument(this, doc, null);
        // copy style sheets
        if (cssOnly) {
            getAuthorSheets().insert(view.getAuthorSheets(), 0);
            getUserSheets().insert(view.getUserSheets(), 0);
            getAgentSheets().insert(view.getAgentSheets(), 0);
            // Copied sheets go to the front of each list, ahead of sheets already present.
            getDocumentSheets().insert(view.getDocumentSheets(), 0);
        }
    }

    /**
     * Call-back method for notification about a style change.
     *
     * @param propertyName Name of changed property
     */
    @Override
    void onStyleChanged(String propertyName) {
        // changedNodes is a shared scratch set; refreshNodes always leaves it empty, and this
        // method relies on that on entry.
        assert (changedNodes.isEmpty());
        refreshNodes(getStyleDependencyManager().getApplicationValue(propertyName, changedNodes));
    }

    // document

    /**
     * Attaches document to this CSS stylesheet renderer.
     *
     * @param doc XML document to be bound
     */
    private void setDocument(PSVIDocumentImplExt doc) {
        int i = 0;
        // Rebinding the same document is a no-op, so listeners are never registered twice.
        if (document == doc) {
            return;
        }
        // The old document's listeners are removed before the new ones are added.
        if (document != null) {
            unbindDocument();
        }
        clearRules();
        if (doc != null) {
            document = doc;
            // The configuration must be in place before styles are cleared and listeners can fire,
            // since selector evaluation reads it.
            setConfiguration(doc.getCSSConfiguration());
            clearComputedStyles();
            // Mutation listeners are registered in the capture phase; unbindDocument removes them
            // with the same flag.
            for (i = 0; i < MutationListener.eventTypes.length; i++) {
                document.addEventListener(MutationListener.eventTypes[i],
                        styleChangeListener,
                        true);
            }
            ((CSSStyleSheetListImpl) document.getStyleSheets()).addStyleChangeListener(styleChangeListener);
        }
    }

    /**
     * Unbind previous document for subsequent binding.
     *
     * @see #setDocument
     */
    private void unbindDocument() {
        if (document != null) {
            for (int i = MutationListener.eventTypes.length - 1; i >= 0; --i) {
                document.removeEventListener(MutationListener.eventTypes[i],
                        styleChangeListener,
                        true);
            }
            ((CSSStyleSheetListImpl) document.getStyleSheets()).removeStyleChangeListener(styleChangeListener);
        }
        // Clears while the document is still set, so the clear event still reaches the old
        // document.
        clearComputedStyles();
        document = null;
    }

    /**
     * Retrieves <code>true</code> if the element rule index holds rules
     * for the specified key.
     *
     * @param property key to look up
     */
    boolean hasProperty(String property) {
        return elementIndex.hasBucket(property);
    }

    // metadata

    /**
     * Gets title metadata from document stylesheet.
     *
     * @return The specified values of `-ro-title', or <code>null</code>
     * if no such property exists in document stylesheet.
     */
    public final String[] getTitle() {
        return getMetadata("-ro-title");
    }

    /**
     * Gets author metadata from document stylesheet.
     *
     * @return The specified values of `-ro-author', or <code>null</code>
     * if no such property exists in document stylesheet.
     */
    public final String[] getAuthor() {
        return getMetadata("-ro-author");
    }

    /**
     * Gets subject metadata from document stylesheet.
     *
     * @return The specified values of `-ro-subject', or <code>null</code>
     * if no such property exists in document stylesheet.
     */
    public final String[] getSubject() {
        return getMetadata("-ro-subject");
    }

    /**
     * Gets keyword metadata from document stylesheet.
     *
     * @return The specified values of `-ro-keywords', or <code>null</code>
     * if no such property exists in document stylesheet.
     */
    public final String[] getKeywords() {
        return getMetadata("-ro-keywords");
    }

    /**
     * Gets specified metadata from document stylesheet.
     *
     * @param name Property name meta data is to be extracted for
     * @return The metadata strings extracted, or <code>null</code> if no such
     *         metadata is available.
     */
    private final String[] getMetadata(String name) {
        // Requires an attached document with a root element; collectMetadata asserts the element
        // is not null.
        List list = collectMetadata(null, document.getDocumentElement(), name);
        if (list == null) {
            return null;
        }
        return (String[]) list.toArray(new String[list.size()]);
    }

    /**
     * Auxiliary method for metadata collection.
     */
    private List<String> collectMetadata(List<String> collect, Element element, String name) {
        assert (element != null);
        // Values are collected in document order, one entry per element that specifies the
        // property. Null means no element carried it.
        String ret = CssUtil.getPropertyText(getElementStyle(element), name, new short[0]);
        if (ret != null) {
            if (collect == null) {
                collect = new ArrayList<String>();
            }
            collect.add(ret);
        }
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                collect = collectMetadata(collect, (Element) child, name);
            }
        }
        return collect;
    }

    //======================================================================
    // DOM Level 2 Style Interfaces
    //======================================================================
    // Interface ViewCSS

    /**
     * Retrieves the read-only {@link CSSStyleDeclaration} interface of an element in this view,
     * as modified by a pseudo-class.
     *
     * @param elt    The element whose style is to be
     *               returned. This element must be attached to the document
     *               associated with this style sheet.
     * @param pseudo The pseudo-element or <code>null</code> if
     *               none.
     * @return The read-only computed style.
     */
    @Override
    public final CSSStyleDeclaration getComputedStyle(Element elt, String pseudo) {
        return computeStyle(elt, pseudo != null ? PseudoClassCombination.create(pseudo) : null);
    }

    /**
     * Retrieves the user level style sheets as a CSS object.
     *
     * @return user style sheets
     */
    public final CSSObject getUserSheetsView() {
        return userSheets;
    }

    // Utilities

    /**
     * Retrieves the indexed rules that may apply to the given element,
     * computing the applying rules first if needed.
     *
     * @param element an element
     * @return CSS object containing the rules for this element
     */
    @Override
    protected CSSObject getCssObject(Element element) {
        ensureApplyingRules();
        return elementIndex.bucketForNode(element);
    }

    @Override
    protected CSSObject getRootCssObject() {
        ensureApplyingRules();
        return cssObject;
    }

    private void ensureApplyingRules() {
        if (applyingRules == null) {
            computeApplyingRules();
            // The root CSS object is the same list as applyingRules, so both are rebuilt together
            // after clearRules.
            cssObject = applyingRules;
        }
    }

    /**
     * Calculates all applying rules for the stylesheet
     */
    private void computeApplyingRules() {
        // Order of merging: author, user, document, then agent sheets, each call extending the
        // list from the previous one. Document sheets are skipped while no document is attached.
        if (applyingRules == null) {
            if (authorSheets != null) {
                applyingRules = ruleCollector.collectRules(authorSheets, null);
            }
            if (userSheets != null) {
                applyingRules = ruleCollector.collectRules(userSheets, applyingRules);
            }
            CSSStyleSheetListImpl docStyleSheets;
            //getDocumentSheets() returns null if no document is attached
            if ((docStyleSheets = getDocumentSheets()) != null) {
                applyingRules = ruleCollector.collectRules(docStyleSheets, applyingRules);
            }
            if (agentSheets != null) {
                applyingRules = ruleCollector.collectRules(agentSheets, applyingRules);
            }
            if (applyingRules != null) {
                elementIndex.indexRules(applyingRules);

                contextSelectors = selectorsMatching(applyingRules, contextDependentPredicate);
                // Character-data selectors are chosen only from the context-dependent ones.
                characterDataSelectors = addMatching(contextSelectors, null, characterDataPredicate);
                tagSelectors.indexSelectors(selectorsMatching(applyingRules, relationshipPredicate));

                SelectorBucket attributeSels = selectorsMatching(applyingRules, attributePredicate);
                // Attributed-relationship selectors are taken out of the plain attribute index, so
                // each selector sits in only one of the two attribute indices. That way
                // changedStyleByAttribute and collectAttributeChanges each check disjoint sets.
                SelectorBucket attrRelSels = addMatching(attributeSels, null, attributedRelationshipPredicate);
                if (attributeSels != null) {
                    attributeSels.removeAll(attrRelSels);
                    attributeSelectors.indexSelectors(attributeSels);
                }
                attributeRelSelectors.indexSelectors(attrRelSels);
            } else {
                // An empty list marks the rules as computed, so ensureApplyingRules does not
                // recompute them when no sheet yields rules.
                applyingRules = new CSSNonOMRuleListImpl();
            }
        }
    }

    /**
     * Add all matching selectors to buffer.
     */
    private static SelectorBucket selectorsMatching(CSSNonOMRuleListImpl rules, SelectorPredicate predicate) {
        if (rules == null) {
            return null;
        }
        SelectorBucket ret = null;
        CSSRule rule;
        int len = rules.getLength();
        for (int i = 0; i < len; ++i) {
            rule = rules.item(i);
            // Only style rules carry selectors; @page, @font-face and other rules are skipped.
            if (rule.getType() == CSSRule.STYLE_RULE) {
                ret = addMatching(((CSSStyleRuleImpl) rule).getSelectorList(), ret, predicate);
            }
        }
        return ret;
    }

    private static SelectorBucket addMatching(SelectorList parsedSels, SelectorBucket selectors, SelectorPredicate predicate) {
        ExtendedSimpleSelector selector;
        if (parsedSels != null) {
            int len = parsedSels.getLength();
            for (int i = 0; i < len; ++i) {
                selector = (ExtendedSimpleSelector) parsedSels.item(i);
                if (predicate.matches(selector)) {
                    if (selectors == null) {
                        selectors = new SelectorBucket();
                    }
                    selectors.add(selector);
                }
            }
        }
        return selectors;
    }

    /**
     * Propagate new configuration to this view.
     */
    @Override
    public void setConfiguration(CssAttributeHandler config) {
        // Both attribute indices must see the new configuration along with the superclass, or
        // attribute lookups would use a stale one.
        attributeSelectors.setConfig(config);
        attributeRelSelectors.setConfig(config);
        super.setConfiguration(config);
    }

    /**
     * Gets styles map of `@page' rules.
     *
     * @return Map&lt;String keys, StyleDeclaration&lt;String, Object&gt; values&gt; of `@page' rules
     */
    @Override
    protected Map getPageStyles() {
        if (properties2 == null) {
            properties2 = super.getPageStyles();
            // An empty map is cached in place of null, so the lookup is not repeated until
            // clearComputedStyles.
            if (properties2 == null) {
                properties2 = new HashMap(1);
            }
        }
        return properties2;
    }

    /**
     * Gets values map of `@font-face' rules.
     *
     * @return Map&lt;String keys, StyleDeclaration&lt;String, Object&gt; values&gt;
     */
    public Map<String, ComputedCSSStyleDeclaration> getFontFaces() {
        if (fontFaces == null) {
            fontFaces = computeFontFaces();
            // An empty map is cached in place of null, so callers always get a map and the sheets
            // are read once until cleared.
            if (fontFaces == null) {
                fontFaces = new HashMap(1);
            }
        }
        return fontFaces;
    }

    /**
     * Compute and collect font-faces styles from document stylesheets.
     *
     * @return Map&lt;String keys, StyleDeclaration&lt;String, Object&gt; values&gt;
     */
    private Map<String, ComputedCSSStyleDeclaration> computeFontFaces() {
        Map<String, ComputedCSSStyleDeclaration> pages = null;
        // The applying rules hold the font-face rules of the author, user, document and agent
        // sheets (in that order) whose media are accepted.
        ensureApplyingRules();
        for (int i = 0, length = (applyingRules != null) ? applyingRules.getLength() : 0; i < length; i++) {
            if (applyingRules.item(i) instanceof CSSFontFaceRuleImpl) {
                pages = ((CSSFontFaceRuleImpl) applyingRules.item(i)).getFontFaceStyles(pages);
            }
        }
        // Dereferences the document, so font faces can only be computed while a document is
        // attached.
        applyStyleMapTo(pages, document.getDocumentElement());
        return pages;
    }

    /**
     * Attach document to the ComputedStyleView.
     *
     * @param doc XML document
     */
    public final PSVIDocumentImplExt attach(PSVIDocumentImplExt doc) {
        setDocument(doc);
        return doc;
    }

    /**
     * Return current document
     */
    @Override
    public final DocumentView getDocument() {
        return document;
    }

    public final CSSStyleSheetListImpl getAuthorSheets() {
        return authorSheets;
    }

    public final void addAuthorSheet(CSSStyleSheetImpl sheet) {
        authorSheets.add(sheet);
    }

    public final void removeAuthorSheet(CSSStyleSheetImpl sheet) {
        authorSheets.delete(sheet);
    }

    public final CSSStyleSheetListImpl getUserSheets() {
        return userSheets;
    }

    public final void addUserSheet(CSSStyleSheetImpl sheet) {
        userSheets.add(sheet);
    }

    public final void removeUserSheet(CSSStyleSheetImpl sheet) {
        userSheets.delete(sheet);
    }

    public final CSSStyleSheetListImpl getDocumentSheets() {
        return (document != null) ? (CSSStyleSheetListImpl) document.getStyleSheets() : null;
    }

    public final CSSStyleSheetListImpl getAgentSheets() {
        return agentSheets;
    }

    public final void addAgentSheet(CSSStyleSheetImpl sheet) {
        agentSheets.add(sheet);
    }

    public final void removeAgentSheet(CSSStyleSheetImpl sheet) {
        agentSheets.delete(sheet);
    }

    Set<Node> getChangedNodes() {
        return changedNodes;
    }

    /**
     * Adds a style rule source to the style computer.
     *
     * @param cssRule rule source to add
     */
    public void addStyleRule(StyleResolver2 cssRule) {
        this.styleComputer.addStyleSource(cssRule);
    }

    public void removeStyleRule(StyleResolver2 cssRule) {
        this.styleComputer.removeStyleSource(cssRule);
    }

    abstract static class SelectorPredicate {
        abstract boolean matches(ExtendedSimpleSelector selector);
    }

    private static final SelectorPredicate contextDependentPredicate = new SelectorPredicate() {
        @Override
        boolean matches(ExtendedSimpleSelector selector) {
            return selector.isContextDependentSelector();
        }
    };

    private static final SelectorPredicate characterDataPredicate = new SelectorPredicate() {
        @Override
        boolean matches(ExtendedSimpleSelector selector) {
            return selector.isCharacterDataDependentSelector();
        }
    };

    private static final SelectorPredicate relationshipPredicate = new SelectorPredicate() {
        @Override
        boolean matches(ExtendedSimpleSelector selector) {
            return selector.isRelationshipSelector();
        }
    };

    private static final SelectorPredicate attributePredicate = new SelectorPredicate() {
        @Override
        boolean matches(ExtendedSimpleSelector selector) {
            return selector.isAttributeSelector();
        }
    };

    private static final SelectorPredicate attributedRelationshipPredicate = new SelectorPredicate() {
        @Override
        boolean matches(ExtendedSimpleSelector selector) {
            return selector.isAttributedRelationshipSelector();
        }
    };
}
