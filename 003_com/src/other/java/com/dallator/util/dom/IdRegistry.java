package com.dallator.util.dom;

import com.dallator.css.CSSConfiguration;
import com.dallator.util.StringUtils;
import com.dallator.util.SystemUtils;
import com.dallator.util.text.TextSpan;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.events.MutationEvent;

/**
 * A registry that keeps track of the ID attributes of a DOM document, as
 * determined by the document's CSS configuration.
 */
public final class IdRegistry {
    /**
     * The nil UUID string.
     */
    public static final String nilUuid = "00000000-0000-0000-0000-000000000000";

    /**
     * Predicate that is true for non-whitespace characters.
     */
    private static final StringUtils.CharPredicate nonWhitespace = new NonWhitespaceFilter();

    private Document document;
    CSSConfiguration cssConfiguration;

    /**
     * Attributes defined as ID within CSS configuration.
     */
    final HashSet<Attr> idAttrs = new HashSet<Attr>();

    /**
     * Map from ID to attribute that contains that ID.
     */
    final HashMap<String, Attr> attrsById = new HashMap<String, Attr>();

    /**
     * Node Insertion event listener.
     */
    private InsertedNodeListener insertListener;

    /**
     * Attribute change event listener.
     */
    private AttrChangeListener attrChangeListener;

    /**
     * Listener for registered attributes being removed from the document.
     */
    private AttrRemovedListener attrRemovedListener = new AttrRemovedListener();

    /**
     * Next available index (integer form) in case a new ID needs to be generated.
     */
    private int nextIndex = 1;

    /**
     * Buffer used to format IDs.
     */
    private StringBuffer formatBuffer;

    /**
     * Creates an ID registry that keeps track of IDs for the specified
     * document.
     * @param document The document.
     */
    public IdRegistry(PSVIDocumentImplExt document) {
        setDocument(document);
    }

    /**
     * Sets the document that this ID registry is currently bound to.
     * @param document The document.
     */
    private void setDocument(PSVIDocumentImplExt document) {
        if (!SystemUtils.areEqual(document, this.document)) {
            this.document = document;
            setConfiguration(document != null
                    ? document.getCSSConfiguration()
                    : null);
        }
    }

    /**
     * Returns the document that this ID registry is currently bound to.
     * @return The document.
     */
    public Document getDocument() {
        return document;
    }

    /**
     * Sets the CSS configuration that can be used by this ID registry to determine
     * what attributes are known for IDs.
     * @param newConfiguration The CSS configuration to use.
     */
    private void setConfiguration(CSSConfiguration newConfiguration) {
        if (!SystemUtils.areEqual(newConfiguration, cssConfiguration)) {
            CSSConfiguration oldConfiguration = cssConfiguration;
            cssConfiguration = newConfiguration;
            if (oldConfiguration != null) {
                ((EventTarget) document).removeEventListener(
                        "DOMNodeInserted", insertListener, true);
                insertListener = null;
                ((EventTarget) document).removeEventListener(
                        "DOMAttrModified", attrChangeListener, true);
                attrChangeListener = null;
                nextIndex = 1;
                formatBuffer = null;
                idAttrs.clear();
                attrsById.clear();
            }
            if (newConfiguration != null) {
                registerSubtree(document.getDocumentElement());
                insertListener = new InsertedNodeListener();
                ((EventTarget) document).addEventListener(
                        "DOMNodeInserted", insertListener, true);
                attrChangeListener = new AttrChangeListener();
                ((EventTarget) document).addEventListener(
                        "DOMAttrModified", attrChangeListener, true);
            }
        }
    }

    /**
     * Returns the attribute that defines a given ID, if any.
     * @param id The ID.
     * @return The attribute.
     */
    public Attr getAttrById(String id) {
        return attrsById.get(id);
    }

    /**
     * Returns the element node having an ID attribute with the given ID.
     * @param id The ID.
     * @return The node, if any, that defines the given ID.
     */
    public Node getElementById(String id) {
        Attr attr = attrsById.get(id);
        if (attr != null) {
            return attr.getOwnerElement();
        } else {
            return null;
        }
    }

    /**
     * Returns the configured ID attribute value for a node, if any.  The node
     * need not be an element node, as passing a non-element node will simply
     * return null.
     * @param node The node.
     * @return The ID value, or null if the node does not have an ID attribute.
     */
    public String getIdValue(Node node) {
        Attr attr = findIdAttr(node);
        return (attr != null)
            ? attr.getValue()
            : null;
    }

    /**
     * Searches for an ID attribute that is defined for the given node.
     * @param node The node.
     * @return The ID attribute, if found, otherwise null.
     */
    public Attr findIdAttr(Node node) {
        if (node != null
                && node.hasAttributes()
                && cssConfiguration != null) {
            NamedNodeMap attrs = node.getAttributes();
            for (int i = 0, n = attrs.getLength(); i < n; i++) {
                Attr attr = (Attr) attrs.item(i);
                if (cssConfiguration.isIdAttribute(attr)) {
                    return attr;
                }
            }
        }
        return null;
    }

    /**
     * Returns a new sequential ID that is not yet used in the document.
     * @return The generated id value.
     */
    public String newId() {
        return nextSequentialId(null);
    }

    /**
     * Allocates a new ID based upon the specified old ID and unavailable ID set.
     * @param oldId The old ID.
     * @param unavailable Set of IDs to avoid, or null.
     * @return The computed ID.
     */
    public String allocateId(
            String oldId, Set<String> unavailable) {
        if (isValidIdSyntax(oldId)) {
            if (SystemUtils.isUuid(oldId)) {
                return randomId(unavailable);
            } else {
                TextSpan suffixDigitSpan = StringUtils.findDigitSpan(
                        oldId, oldId.length() - 1,
                        StringUtils.DIGIT_MATCHER, null);
                if (suffixDigitSpan != null) {
                    String prefix
                        = oldId.substring(0, suffixDigitSpan.index);
                    String digitString
                        = oldId.substring(suffixDigitSpan.index,
                                suffixDigitSpan.getEnd());
                    int digitCount = digitString.length();
                    int index = Integer.parseInt(digitString) + 1;
                    String suffix
                        = oldId.substring(suffixDigitSpan.getEnd());
                    return nextIdVariant(
                            prefix, index, digitCount, suffix, unavailable);
                } else {
                    return nextIdVariant(oldId, 2, 1, null, unavailable);
                }
            }
        } else {
            return nextSequentialId(unavailable);
        }
    }

    /**
     * Returns the next sequential integer ID.
     * @param unavailable Set of IDs to avoid.
     * @return The ID.
     */
    private String nextSequentialId(
            Set<String> unavailable) {
        String result
            = formatId(null, nextIndex++, 1, null);
        while (attrsById.containsKey(result)
                || (unavailable != null && unavailable.contains(result))) {
            result = formatId(null, nextIndex++, 1, null);
        }
        return result;
    }

    /**
     * Creates a UUID that is not yet in use.
     * @param unavailable Set of IDs to avoid.
     * @return The ID.
     */
    private String randomId(
            Set<String> unavailable) {
        String result = SystemUtils.generateUuid();
        while (attrsById.containsKey(result)
                || (unavailable != null && unavailable.contains(result))) {
            result = SystemUtils.generateUuid();
        }
        return result;
    }

    /**
     * Returns the first ID built from the given prefix, an increasing number
     * and the given suffix that is not yet in use.
     * @param prefix The prefix of the ID.
     * @param numericValue The first numeric value to try.
     * @param digits The number of digits (used to compute padding).
     * @param suffix The suffix of the ID.
     * @param unavailable Set of IDs to avoid.
     * @return The computed ID.
     */
    private String nextIdVariant(
            String prefix, int numericValue,
            int digits, String suffix,
            Set<String> unavailable) {
        String result
            = formatId(prefix, numericValue++, digits, suffix);
        while (attrsById.containsKey(result)
                || (unavailable != null && unavailable.contains(result))) {
            result = formatId(prefix, numericValue++, digits, suffix);
        }
        return result;
    }

    /**
     * Returns true if the specified ID contains no whitespace characters.
     * @param id The ID.
     * @return True if the ID has valid syntax, false otherwise.
     */
    public boolean isValidIdSyntax(String id) {
        return StringUtils.allMatch(id, nonWhitespace);
    }

    /**
     * Returns true if the specified ID can be used without violating a requirement
     * that no other nodes may use the specified ID.
     * @param id The ID.
     * @return True if the ID is available, but does not check syntax-validity
     * of the supplied ID.
     */
    public boolean isAvailable(String id) {
        return id != null && !attrsById.containsKey(id);
    }

    /**
     * Returns true if the specified ID is valid syntax and available.
     * @param id The ID.
     * @return True if the ID is valid and available.
     */
    public boolean isUsableId(String id) {
        return isValidIdSyntax(id) && isAvailable(id);
    }

    /**
     * Registers the ID attributes of a subtree.
     * @param node The node.
     */
    void registerSubtree(Node node) {
        if (node == null) {
            return;
        }
        Attr attr = findIdAttr(node);
        if (attr != null) {
            registerAttr(attr);
        }
        for (Node child = node.getFirstChild();
                child != null; child = child.getNextSibling()) {
            registerSubtree(child);
        }
    }

    /**
     * Adds an attribute to the pool of known attributes.
     * @param attr The attribute.
     */
    void registerAttr(Attr attr) {
        if (idAttrs.add(attr)) {
            String idValue = attr.getValue();
            attrsById.put(idValue, attr);
            ((EventTarget) attr).addEventListener(
                "DOMNodeRemovedFromDocument", attrRemovedListener, false);
        }
    }

    /**
     * Unregisters an attribute so that it will no longer be in the known
     * attribute list.
     * @param attr The attribute.
     * @param idValue The attribute value to de-map.
     */
    void unregisterAttr(Attr attr, String idValue) {
        if (idAttrs.remove(attr)) {
            attrsById.remove(idValue);
            ((EventTarget) attr).removeEventListener(
                "DOMNodeRemovedFromDocument", attrRemovedListener, false);
        }
    }

    /**
     * Format ID.
     * @param prefix The prefix of the ID.
     * @param index The numeric index.
     * @param laneWidth The number of digits to pad the index to with zeros.
     * @param suffix The suffix of the ID.
     * @return The ID.
     */
    private String formatId(
            String prefix, int index, int laneWidth, String suffix) {
        if (formatBuffer == null) {
            formatBuffer = new StringBuffer();
        } else {
            formatBuffer.setLength(0);
        }
        if (StringUtils.isNotEmpty((CharSequence) prefix)) {
            formatBuffer.append(prefix);
        } else {
            formatBuffer.append("id");
        }
        String indexStr = Integer.toString(index);
        StringUtils.appendRepeated(formatBuffer, '0',
                laneWidth - indexStr.length());
        formatBuffer.append(indexStr);
        if (StringUtils.isNotEmpty((CharSequence) suffix)) {
            formatBuffer.append(suffix);
        }
        return formatBuffer.toString();
    }

    /**
     * Character predicate for identifying characters that are not XML
     * whitespace.
     */
    static final class NonWhitespaceFilter implements StringUtils.CharPredicate {
        @Override
        public boolean test(char ch) {
            switch (ch) {
            case '\t':
            case '\n':
            case '\u000c':
            case '\r':
            case ' ':
                return false;
            default:
                return true;
            }
        }
    }

    /**
     * Listens for node insertion into the document and registers the ID
     * attributes of the inserted subtree.
     */
    final class InsertedNodeListener implements EventListener {
        @Override
        public void handleEvent(Event evt) {
            try {
                registerSubtree(
                        (Node) ((MutationEvent) evt).getTarget());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Listens to changes for attribute modification, registering and
     * unregistering attributes appropriately.
     */
    final class AttrChangeListener implements EventListener {
        @Override
        public void handleEvent(Event evt) {
            try {
                MutationEvent mutation = (MutationEvent) evt;
                switch (mutation.getAttrChange()) {
                case MutationEvent.MODIFICATION:
                {
                    Attr mappingAttr
                        = (Attr) mutation.getRelatedNode();
                    String oldValue = mutation.getPrevValue();
                    unregisterAttr(mappingAttr, oldValue);
                    if (cssConfiguration.isIdAttribute(mappingAttr)) {
                        registerAttr(mappingAttr);
                    }
                    break;
                }
                case MutationEvent.REMOVAL:
                {
                    Attr mappingAttr
                        = (Attr) mutation.getRelatedNode();
                    String value = mappingAttr.getValue();
                    unregisterAttr(mappingAttr, value);
                    break;
                }
                case MutationEvent.ADDITION:
                {
                    Attr newAttr = (Attr) mutation.getRelatedNode();
                    if (cssConfiguration.isIdAttribute(newAttr)) {
                        registerAttr(newAttr);
                    }
                    break;
                }
                }  // end switch
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Listens for removal of a registered attribute from the document and
     * unregisters it.
     */
    final class AttrRemovedListener implements EventListener {
        @Override
        public void handleEvent(Event evt) {
            try {
                Attr staleAttr = (Attr) evt.getTarget();
                String idValue = staleAttr.getValue();
                unregisterAttr(staleAttr, idValue);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
