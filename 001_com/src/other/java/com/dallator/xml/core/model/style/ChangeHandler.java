package com.dallator.xml.core.model.style;

import com.dallator.css.dom.events.StyleChangeEvent;
import com.dallator.css.dom.events.StyleChangeListener;
import com.dallator.css.parser.selectors.ModificationData;
import com.dallator.css.parser.selectors.PseudoClassConditionImpl;
import com.dallator.util.dom.DOMToolkit;

import java.util.Set;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.MutationEvent;
import org.w3c.dom.events.MutationNameEvent;

/**
 * Receives all DOM mutation events in order to detect changes that influence the style of the involved ModelElement.
 */
class ChangeHandler implements EventListener, StyleChangeListener {
    /**
     * DOM event types for getting all DOM modifications.
     */
    public static final String[] DOM_EVENT_TYPES = new String[] {
        "DOMCharacterDataModified", // may change :empty status
        "DOMNodeInserted",
        "DOMNodeIsRemoved",
        "DOMAttrModified",
        "DOMElementNameChanged"
    };

    /**
     * CSS styled document to which this change listener is attached.
     */
    private CSSStyledDocument document;

    /**
     * Constructor for model document to listen for events on.
     * @param document CSS styled document
     */
    public ChangeHandler(final CSSStyledDocument document) {
        this.document = document;
    }

    /**
     * EventListener implementation.
     * @param event DOM mutation event to be processed
     */
    @Override
    public final void handleEvent(final Event event) {
        try {
            dispatchMutation((MutationEvent)event);
        } catch (Throwable tt) {
            // Every failure, errors included, is logged and swallowed so a style update problem
            // never propagates into the DOM mutation that triggered it.
            document.getLog().throwable(tt);
        }
    }

    /**
     * Processes the mutation event by returning all matching stylechanges.
     * @param evt mutation event to be processed
     */
    private void dispatchMutation(final MutationEvent evt) {
        final String mut = evt.getType();
        if (mut.equals("DOMCharacterDataModified")) {
            handleCharacterData(evt);
        }
        else if (mut.equals("DOMNodeInserted")) {
            handleNodeInserted(evt);
        }
        else if (mut.equals("DOMNodeIsRemoved")) {
            handleNodeRemoved(evt);
        }
        else if (mut.equals("DOMAttrModified")) {
            handleAttributeChange(evt);
        }
        else if (mut.equals("DOMElementNameChanged")) {
            handleElementRename((MutationNameEvent)evt);
        }
    }




    /**
     * Style sheet changes coming from the CSS object model are routed here alongside the DOM
     * mutations.
     */
    @Override
    public void styleChanged(final StyleChangeEvent event) {
        handleStyleChange(event);
    }










    /**
     * Processes the style change event.
     * @param event style change event to be processed
     */
    private void handleStyleChange(final StyleChangeEvent event) {
        // Mutation types 0 and 8 are ignored; every other type invalidates the document's styles.
        switch (event.getMutationType()) {
            case 0:
            case 8:
                break;
            default:
                document.notifyStyleChanges();
                break;
        }
    }














    /**
     * Processes the mutation in detail.
     * @param evt mutation event to be processed
     */
    private void handleAttributeChange(final MutationEvent evt) {
        final Element element = ModificationData.attributeOwnerElement(evt);
        // The pending set is shared and must be empty on entry; the handlers fill it and hand it
        // to processStyleChanges.
        assert document.getPendingNodes().isEmpty();
        final Set/*<Node>*/ pendingNodes = document.getPendingNodes();

        final Set/*<Node>*/ matchingNodes = document.getDependencyManager().getAttr(element, evt.getAttrName(), pendingNodes);

        // Changes to a style attribute, or to an attribute that affects styling, restyle the
        // owning element itself.
        if (   document.getCSSConfiguration().isStyleAttribute(ModificationData.changedAttribute(evt))
            || document.isStyleChangedByAttribute(evt)
           ) {
            matchingNodes.add(element);
        }
        final Set/*<Node>*/ result = document.collectAttributeChangedNodes(evt, matchingNodes);
        document.processStyleChanges(result);
    }





    /**
     * Processes the mutation in detail.
     * @param evt mutation event to be processed
     */
    private void handleCharacterData(final MutationEvent evt) {
        final CharacterData cd = (CharacterData)evt.getTarget();
        if (DOMToolkit.isTextOrCDATANode(cd)) {
            final String prevValue = evt.getPrevValue();
            final String newValue = evt.getNewValue();
            // Character data changes collect all affected nodes only when the :empty content state
            // differs between the old and new text; otherwise only content-dependent ancestors are
            // checked.
            handleTextChange(cd, evt, PseudoClassConditionImpl.pseudoClassContentState(prevValue)
                                      != PseudoClassConditionImpl.pseudoClassContentState(newValue)
                            );
        }
    }




    /**
     * Processes the mutation in detail.
     * @param evt mutation event to be processed
     */
    private void handleElementRename(final MutationNameEvent evt) {
        final Element ele = ModificationData.renamedElement(evt);
        assert document.getPendingNodes().isEmpty();

        // Only the event fired on the renamed element itself is processed, so the same rename is
        // not handled twice.
        if (ele == evt.getRelatedNode()) {
            // new element name must be checked for 'type' selectors, and possibly for annotated side effect selectors
            Set/*<Node>*/ affectedNodes = document.getPendingNodes();
            // Both the new and the previous name are checked, since selectors may have matched the
            // old name or may now match the new one.
            if (   document.hasSelector(ele.getNodeName())
                || document.hasSelector(evt.getPrevNodeName())
                || document.getDependencyManager().isElementName(ele)
               ) {
                affectedNodes.add(ele);
            }

            affectedNodes = document.collectNameChangedNodes(evt, ele.getLocalName(), affectedNodes);
            affectedNodes = document.collectNameChangedNodes(evt, evt.getPrevNodeName(), affectedNodes);
            document.processStyleChanges(affectedNodes);
        }
    }




    /**
     * Processes the mutation in detail.
     * @param evt mutation event to be processed
     */
    private void handleNodeInserted(final MutationEvent evt) {
        final Node node = ModificationData.insertedNode(evt);
        // The inserted node's cached style is dropped before the dependents are gathered.
        document.invalidateStyle(node);
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            handleElementMutation(evt);
        }
        else if (DOMToolkit.isTextOrCDATANode(node)) {
            // Text that is only white space does not affect :empty, so only content-dependent
            // ancestors are collected.
            handleTextChange(node, evt, !PseudoClassConditionImpl.isEmptyWhiteSpace(node));
        }
    }







    /**
     * Processes the mutation in detail.
     * @param evt mutation event to be processed
     */
    private void handleNodeRemoved(final MutationEvent evt) {
        final Node node = ModificationData.removedNode(evt);
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            handleElementMutation(evt);
        }
        else if (DOMToolkit.isTextOrCDATANode(node)) {
            // The removed text node is no longer attached, so its former parent is passed as the
            // starting point.
            handleTextChange(ModificationData.removedParent(evt), evt, !PseudoClassConditionImpl.isEmptyWhiteSpace(node));
        }
    }








    /**
     * Collects all styles that may change when a node inserted/deleted/changed character data content.
     * @param node        node to which inserted/deleted node has been attached
     * @param evt      Mutation event to process
     * @param collectAll  Flag for whether to collect all style-affected nodes or only :empty'-flag -affected nodes
     */
    private void handleTextChange(final Node node, final MutationEvent evt, final boolean collectAll) {
        assert document.getPendingNodes().isEmpty();
        Set/*<Node>*/ affectedNodes = document.getPendingNodes();
        if (collectAll)
            affectedNodes = document.collectCharacterDataNodes(evt, document.getPendingNodes(), document.getDefaultLanguage());

        affectedNodes = collectAffectedElements(node, affectedNodes);
        document.processStyleChanges(affectedNodes);
    }

    /**
     * Collects all affected elements.
     * @param node    deepest node to which character data to process has been attached
     * @param matches collected matches to process
     * @return element collecting all deeper changes
     */
    private final Set/*<Node>*/ collectAffectedElements(final Node node, final Set/*<Node>*/ matches) {
        // The ancestor walk is done only when some style depends on element content.
        if (document.getDependencyManager().hasElementContents()) {
            assert node != null;
            Node elem = node.getNodeType() != Node.ELEMENT_NODE ? node.getParentNode() : node;
            assert elem != null && elem.getNodeType() == Node.ELEMENT_NODE;
            // Repeats the assertion's check so a non-element parent is skipped when assertions are
            // disabled.
            if (elem != null && elem.getNodeType() == Node.ELEMENT_NODE) {
                elem = findAffectedAncestor(elem, matches);
                if (elem != null)
                    matches.add(elem);
            }
        }
        return matches;
    }

    /**
     * Recursively tries to find the highest ancestor that has to be checked for content-dependent styling.
     * @param node node to process
     * @param matches collected matches
     * @return highest node that has to be checked
     */
    private final Node findAffectedAncestor(final Node node, final Set/*<Node>*/ matches) {
        final Node parent = node.getParentNode();
        if (parent != null && parent.getNodeType() == Node.ELEMENT_NODE) {
            // Recursion runs to the root first, so the highest matching ancestor wins over nearer
            // ones.
            final Node elem = findAffectedAncestor((Element)parent, matches);
            if (elem != null)
                return elem;
        }
        return (   matches.contains(node)
                || document.getDependencyManager().isElementContent(node)
               )
               ? node
               : null;
    }

















    /**
     * Processes the mutation in detail.
     * @param evt mutation event to be processed
     */
    private void handleElementMutation(final MutationEvent evt) {
        assert document.getPendingNodes().isEmpty();
        // Insertions and removals can change sibling and structural matches, so nodes depending on
        // the context are collected.
        final Set/*<Node>*/ result = document.collectContextDependentNodes(evt, document.getPendingNodes(), document.getDefaultLanguage());
        document.processStyleChanges(result);
    }
}
