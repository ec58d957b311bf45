package com.dallator.xml.core.model.dom;

import com.dallator.apache.xerces.dom.AttributeMap;
import com.dallator.apache.xerces.dom.CoreDocumentImpl;
import com.dallator.apache.xerces.dom.ElementImpl;
import com.dallator.apache.xerces.dom.NamedNodeMapImpl;
import com.dallator.apache.xerces.dom.PSVIElementNSImpl;
import com.dallator.apache.xerces.xs.XSAttributeDeclaration;
import com.dallator.apache.xerces.xs.XSAttributeUse;
import com.dallator.apache.xerces.xs.XSComplexTypeDefinition;
import com.dallator.apache.xerces.xs.XSObjectList;
import com.dallator.apache.xerces.xs.XSParticle;
import com.dallator.apache.xerces.xs.XSTerm;
import com.dallator.apache.xerces.xs.XSTypeDefinition;
import com.dallator.apache.xerces.xs.XSWildcard;
import com.dallator.css.dom2.SourceLocated;
import com.dallator.css.dom2.ValidationContext;
import com.dallator.css.dom.support.ListenerUtil;
import com.dallator.css.parser.SelectorListImpl;
import com.dallator.css.parser.selectors.SelectorEvaluator;
import com.dallator.util.Log;
import com.dallator.util.dom.NodeUtils;
import com.dallator.util.dom.DomUtils;
import com.dallator.util.TextUtils;
import com.dallator.w3c.dom.css.CSSStyleDeclaration;
import com.dallator.w3c.dom.css.ElementCSSInlineStyle;
import com.dallator.w3c.dom.validation.DocumentEditVAL;
import com.dallator.w3c.dom.validation.ElementEditVAL;
import com.dallator.xml.htmlmodel.XhtmlSerializer;
import com.dallator.xml.core.bom.DOMStringMap;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;
import com.dallator.xml.core.bom.script.annotations.KeepMethodInJs;
import com.dallator.xml.core.javascript.dom.ProtoElement;
import com.dallator.xml.core.model.dom.html.HTMLDocumentImpl;
import com.dallator.xml.core.model.dom.html.SelectorNodeListImpl;
import com.dallator.xml.core.model.dom.mutationobserver.MutationData;
import com.dallator.xml.core.model.dom.mutationobserver.MutationObservable;
import com.dallator.xml.core.model.dom.mutationobserver.MutationRecord;
import com.dallator.xml.core.model.dom.mutationobserver.RegisteredObserverContainer;
import com.dallator.xml.core.model.style.AbstractCssModel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMStringList;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.NameList;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.ls.LSSerializerFilter;

/**
 * Besides the base element behaviour, the implemented interfaces let the same object serve the
 * validation API, script-facing element methods, event listener registration, class list and
 * inline style access, source positions and observer registration.
 */
public class PSVIElementNSImplExt extends PSVIElementNSImpl implements ElementCSSInlineStyle, ElementEditVAL, ProtoElement, ListenerUtil.ListenerTarget,
        ElementDOMClass, SourceLocated, MutationObservable {
    /**
     * Created on the first call to getRegisteredObserverList and reset to null in clone, so a copy
     * never shares the source element's registered observers; hasRegisteredObserverList tests it
     * without allocating.
     */
    private RegisteredObserverContainer observerList = null;
    /** Cached, shared object for style attribute. */
    private WeakReference<InlineStyleDeclaration> inlineStyleRef = null;
    /**
     * Package-visible; handleAttributeChange sets it to null whenever a style attribute change
     * passes through it.
     */
    InlineStyleDeclaration cachedStyle = null;
    /** Cached, shared classList for class list. */
    private WeakReference<ClassListImpl> classListRef = null;
    /**
     * All four source positions start at -1 and keep that value until the matching setter runs, so
     * -1 marks a position that was never recorded.
     */
    private int sourceStartLine=-1;
    private int sourceStartColumn=-1;
    private int sourceEndLine=-1;
    private int sourceEndColumn=-1;
    /**
     * Built lazily by getDataset and cleared in clone, so each element, copies included, gets its
     * own map bound to itself.
     */
    private DOMStringMap dataset;
    
    // construction
    public PSVIElementNSImplExt(CoreDocumentImpl ownerDocument, String namespaceURI, String qualifiedName, String localName) {
        // A null qualified name is replaced by the literal string "null" before it reaches the
        // base constructor, so the base class always receives a non-null name; for example (ns,
        // null, "x") creates an element whose qualified name is "null".
        super(ownerDocument, namespaceURI, (qualifiedName != null ? qualifiedName : "null"), localName);
    }

    /**
     * Applies the same null substitution as the four-argument constructor, here without an
     * explicit local name.
     */
    public PSVIElementNSImplExt(CoreDocumentImpl ownerDocument, String namespaceURI, String qualifiedName) {
        super(ownerDocument, namespaceURI, (qualifiedName != null ? qualifiedName : "null"));
    }

    // cloning
    @Override
    protected Object clone() throws CloneNotSupportedException {
        // super.clone copies fields one to one, so without these resets the weak references,
        // dataset and observer list would point at objects bound to the source element; nulling
        // them makes the clone build its own on first use. Source positions and cachedStyle are
        // carried over unchanged.
        final PSVIElementNSImplExt clone = (PSVIElementNSImplExt)super.clone();
        clone.inlineStyleRef = null;
        clone.classListRef = null;
        clone.dataset = null;
        clone.observerList = null;
        return clone;
    }

    // VAL interface methods

    @Override
    public NameList getAllowedChildren() {
        return null;
    }
    
    private NameList termNameList(XSTerm term) {
        return null;
    }

    private NameList typeNameList(XSTypeDefinition type) {
        if (type!=null && type.getTypeCategory()!=XSTypeDefinition.SIMPLE_TYPE) {
            XSComplexTypeDefinition ctype = (XSComplexTypeDefinition) type;
            
            XSParticle particle;
            switch (ctype.getContentType()) {
                case XSComplexTypeDefinition.CONTENTTYPE_EMPTY:
                case XSComplexTypeDefinition.CONTENTTYPE_SIMPLE:
                    // no child elements
                    return null;
            
                case XSComplexTypeDefinition.CONTENTTYPE_ELEMENT:
                case XSComplexTypeDefinition.CONTENTTYPE_MIXED:
                NameListImpl result = new NameListImpl();
                particle = ctype.getParticle();
                XSTerm term = particle.getTerm();
                result.addAllFrom(termNameList(term));
                return null;
            }
        }
        return null;
    }
    
    
    @Override
    public NameList getAllowedFirstChildren() {
        return typeNameList(getTypeDefinition());
    }

    @Override
    public NameList getAllowedParents() {
        return null;
    }

    @Override
    public NameList getAllowedNextSiblings() {
        return null;
    }

    @Override
    public NameList getAllowedPreviousSiblings() {
        return null;
    }

    /**
     * Only a complex type with element-only or mixed content yields its attribute uses. A null
     * type, a simple type, empty or simple content, and any other content type all give null,
     * which callers read as no attribute information. An element typed as a string gets null,
     * while a sequence-based complex type gets its list, possibly of length zero.
     */
    private XSObjectList getAttributeUseList() {
        XSTypeDefinition type = getTypeDefinition();
        if (type!=null && type.getTypeCategory()!=XSTypeDefinition.SIMPLE_TYPE) {
            XSComplexTypeDefinition ctype = (XSComplexTypeDefinition) type;
            switch (ctype.getContentType()) {
                case XSComplexTypeDefinition.CONTENTTYPE_EMPTY:
                    return null;
                
                case XSComplexTypeDefinition.CONTENTTYPE_SIMPLE:
                    return null;
            
                case XSComplexTypeDefinition.CONTENTTYPE_ELEMENT:
                case XSComplexTypeDefinition.CONTENTTYPE_MIXED:
                    return ctype.getAttributeUses();
            
                default:
                    return null;
            }
        }
        return null;
    }

    /**
     * Get the names of the attributes which are allowed by the complex type
     * of this element, including an attribute wildcard.
     * @return A list of names/namespaces, or null if the type is unknown.
     */
    @Override
    public NameList getAllowedAttributes() {
        XSObjectList list = getAttributeUseList();
        if (list == null) return null;
        // A non-null list is only returned for a complex type, so this cast holds; the type is
        // read again to reach its attribute wildcard.
        XSComplexTypeDefinition type = (XSComplexTypeDefinition) getTypeDefinition();
        if (type == null) return null;
        
        NameListImpl result = new NameListImpl();
        // list of XSAttributeUse
        for (int i=0; i<list.getLength(); ++i) {
            result.addFromXSObject(((XSAttributeUse)list.item(i)).getAttrDeclaration());
        }
        // A declared anyAttribute wildcard is added to the same result after the declared
        // attributes.
        XSWildcard anyAttribute = type.getAttributeWildcard(); 
        if (anyAttribute!=null) result.addFromXSObject(anyAttribute);
        return result;
    }

    /**
     * Get the names of the attributes which are required by the complex type
     * of this element.
     * @return A list of names/namespaces, or null if there are none.
     */
    @Override
    public NameList getRequiredAttributes() {
        // Keeps only the uses whose getRequired is true, and returns null rather than an empty
        // list when none qualify. With two optional attributes and one required, the result holds
        // just the required one's namespace and name; with three optional ones it is null.
        XSObjectList list = getAttributeUseList();
        if (list == null) return null;
        NameListImpl result = new NameListImpl();
        // list of XSAttributeUse
        for (int i=0; i<list.getLength(); ++i) {
            XSAttributeUse attr = (XSAttributeUse)list.item(i);
            if (attr.getRequired()) {
                XSAttributeDeclaration attrDecl = attr.getAttrDeclaration();
                result.addItem(attrDecl.getNamespace(), attrDecl.getName());
            }
        }
        return (result.getLength()>0 ? result : null);
    }

    /**
     * Get the content type of this element, derived from its type definition.
     * @return the content type, or -1 if it cannot be determined.
     */
    @Override
    public short getContentType() {
        // Maps the schema content type onto short codes. A simple type and simple content both
        // give 5, empty gives 1, element-only gives 4 and mixed gives 3. A missing type
        // definition, or a content type outside these four, falls through to -1.
        XSTypeDefinition type = getTypeDefinition();
        if (type!=null) {
            if (type.getTypeCategory() == XSTypeDefinition.SIMPLE_TYPE) return 5; // simpleType
            XSComplexTypeDefinition ctype = (XSComplexTypeDefinition) type;
            switch (ctype.getContentType()) {
                case XSComplexTypeDefinition.CONTENTTYPE_EMPTY:
                    return 1;
                    
                case XSComplexTypeDefinition.CONTENTTYPE_SIMPLE:
                    return 5;
                
                case XSComplexTypeDefinition.CONTENTTYPE_ELEMENT:
                    return 4;
                
                case XSComplexTypeDefinition.CONTENTTYPE_MIXED:
                    return 3;
            }
        }
        return -1;
    }

    /**
     * Replays the text change on this node's counterpart in a fresh validation copy of the owner
     * document, so the live tree is not touched, and returns that copy's validateDocument result.
     * findCorrespondingNode must yield an element of this class, because the result is cast to it.
     * Each call builds a whole document copy, so its cost grows with document size.
     */
    @Override
    public short canSetTextContent(String value) {
        // apply the change to the corresponding node of a document copy and validate that copy
        PSVIDocumentImplExt currentDoc = (PSVIDocumentImplExt)getOwnerDocument();
        PSVIDocumentImplExt checkDoc = currentDoc.createValidationCopy();
        PSVIElementNSImplExt node = (PSVIElementNSImplExt)currentDoc.findCorrespondingNode(checkDoc, this);
        // perform the replace action
        node.setTextContent(value);

        return checkDoc.validateDocument();
    }

    /**
     * With continuous validity checking on, a canSetTextContent result of 6 throws VALIDATION_ERR
     * before any child is touched. Otherwise every child is removed and, for a non-empty value,
     * one text node is appended. The removals and the append run with observers suppressed.
     * Afterwards a single childList record is queued listing all removed children and the new text
     * node, instead of one record per step.
     */
    @Override
    public void setTextContent(String value) {
        // check if ContinuousValidityChecking is set
        if (((DocumentEditVAL)getOwnerDocument()).getContinuousValidityChecking() && canSetTextContent(value) == 6) {
            // invalid modification in strict mode
            throw new DOMException(DOMException.VALIDATION_ERR, "validity: can not set text content \"" + value + "\" on node " + this);
          }
        // perform the replace action
        ArrayList<Node> removedObjects= new ArrayList<Node>();
        Text added = null;
        // The value returned by setSuppressObservers is treated as the state it replaced. Keeping
        // it in orig lets the finally block restore the caller's state, so a caller that had
        // already suppressed observers stays suppressed and this method queues nothing.
        boolean orig = setSuppressObservers(true); // suspend observers containers
        try {
            // Each removal goes through this class's removeChild, so the document's checks and
            // removed-node hook still run for every child; the removed nodes are kept in order for
            // the record.
            while (getFirstChild() != null) {
                removedObjects.add(removeChild(getFirstChild()));
            }
            // Null and the empty string both leave the element with no children and no empty text
            // node.
            if (value != null && value.length() != 0) {
                added = getOwnerDocument().createTextNode(value);
                appendChild(added);
            }
        } finally {
            setSuppressObservers(orig); // restore previous state
        }
        // A record needs observers active at entry and an actual change; setting "" on an element
        // that has no children queues nothing.
        if (!orig && (removedObjects.size() > 0 || added != null)) {
            MutationData.MutationDataChildList record = new MutationData.MutationDataChildList(this);
            // addedNodes stays null, rather than an empty list, when no text node was created.
            record.addedNodes = (added == null ? null : new MutationRecord.NodeListImpl(added)); 
            record.removedNodes = new MutationRecord.NodeListImpl(removedObjects.toArray(new Node[removedObjects.size()]));
            // The sibling fields are null because the whole child list was replaced, not one
            // position in it.
            record.previousSibling = null;
            record.nextSibling = null;
            ((PSVIDocumentImplExt)getOwnerDocument()).getMutationObserverManager().queueMutationRecord(record);
        }
    }

    /**
     * Applies the same validation-copy trial as canSetTextContent, here through setAttribute on
     * the copy's counterpart element.
     */
    @Override
    public short canSetAttribute(String name, String value) {
        // apply the change to the corresponding node of a document copy and validate that copy
        PSVIDocumentImplExt currentDoc = (PSVIDocumentImplExt)getOwnerDocument();
        PSVIDocumentImplExt checkDoc = currentDoc.createValidationCopy();
        Element node = (Element)currentDoc.findCorrespondingNode(checkDoc, this);
        // perform the replace action
        node.setAttribute(name, value);

        return checkDoc.validateDocument();
    }

    /**
     * @see org.w3c.dom.Element#setAttribute(java.lang.String, java.lang.String)
     */
    @Override
    public void setAttribute(String name, String value) {
        // check if ContinuousValidityChecking is set
        if (((DocumentEditVAL)getOwnerDocument()).getContinuousValidityChecking() && canSetAttribute(name, value) == 6) {
            // invalid modification in strict mode
            throw new DOMException(DOMException.VALIDATION_ERR, "validity: can not set attribute value \"" + value + "\" on attribute \"" + name + "\" on node " + this);
          }
        // prepare mutation observing
        String oldValue = hasAttribute(name) ? getAttribute(name) : null;
        // perform the replace action
        boolean orig = setSuppressObservers(true); // suspend observers containers
        // The old value was taken before the change using hasAttribute, so a new attribute is
        // recorded with a null old value instead of the empty string getAttribute gives for an
        // absent name. Observers stay suppressed during super.setAttribute, so any record that
        // handleAttributeChange might queue during it through AttributeMapExt is skipped, and only
        // the record below is queued.
        try {
            super.setAttribute(name, value);
        } finally {
            setSuppressObservers(orig); // restore previous state
        }
        // An attributes record with the attribute name and old value is queued only when the
        // caller had observers active; no namespace is set on it.
        if (!orig) {
            MutationData.MutationDataAttributes record = new MutationData.MutationDataAttributes(this, name, oldValue);
            ((PSVIDocumentImplExt)getOwnerDocument()).getMutationObserverManager().queueMutationRecord(record);
        }
    }

    /**
     * Trial for setAttributeNode: the given Attr node itself is applied to the copy's counterpart
     * element, and then the copy is validated.
     */
    @Override
    public short canSetAttributeNode(Attr newAttr) {
        // apply the change to the corresponding node of a document copy and validate that copy
        PSVIDocumentImplExt currentDoc = (PSVIDocumentImplExt)getOwnerDocument();
        PSVIDocumentImplExt checkDoc = currentDoc.createValidationCopy();
        Element node = (Element)currentDoc.findCorrespondingNode(checkDoc, this);
        // perform the replace action
        node.setAttributeNode(newAttr);

        return checkDoc.validateDocument();
    }

    /**
     * Follows the same check, suppress, run and record sequence as setAttribute, keyed by the
     * Attr's name. The old value is read by that name before the base call. The record also
     * carries the Attr's namespace URI, and the method returns whatever the base setAttributeNode
     * returns.
     */
    @KeepMethodInJs
    @Override
    public Attr setAttributeNode(Attr newAttr) {
        // check if ContinuousValidityChecking is set
        if (((DocumentEditVAL)getOwnerDocument()).getContinuousValidityChecking() && canSetAttributeNode(newAttr) == 6) {
            // invalid modification in strict mode
            throw new DOMException(DOMException.VALIDATION_ERR, "validity: can not add attribute \"" + newAttr + "\" on node " + this);
          }
        // prepare mutation observing
        String oldValue = hasAttribute(newAttr.getName()) ? getAttribute(newAttr.getName()) : null;
        // perform the replace action
        boolean orig = setSuppressObservers(true); // suspend observers containers
        Attr result;
        try {
            result=super.setAttributeNode(newAttr);
        } finally {
            setSuppressObservers(orig); // restore previous state
        }
        if (!orig) {
            MutationData.MutationDataAttributes record = new MutationData.MutationDataAttributes(this, newAttr.getName(), oldValue);
            record.namespace=newAttr.getNamespaceURI();
            ((PSVIDocumentImplExt)getOwnerDocument()).getMutationObserverManager().queueMutationRecord(record);
        }
        return result;
    }

    /**
     * Trial for setAttributeNS on the validation copy's counterpart element.
     */
    @Override
    public short canSetAttributeNS(String namespaceURI, String qualifiedName, String value) {
        // apply the change to the corresponding node of a document copy and validate that copy
        PSVIDocumentImplExt currentDoc = (PSVIDocumentImplExt)getOwnerDocument();
        PSVIDocumentImplExt checkDoc = currentDoc.createValidationCopy();
        Element node = (Element)currentDoc.findCorrespondingNode(checkDoc, this);
        // perform the replace action
        node.setAttributeNS(namespaceURI, qualifiedName, value);

        return checkDoc.validateDocument();
    }

    /**
     * @see org.w3c.dom.Element#setAttributeNS(java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public void setAttributeNS(String namespaceURI, String qualifiedName, String value) {
        // check if ContinuousValidityChecking is set
        if (((DocumentEditVAL)getOwnerDocument()).getContinuousValidityChecking() && canSetAttributeNS(namespaceURI, qualifiedName, value) == 6) {
            // invalid modification in strict mode
            throw new DOMException(DOMException.VALIDATION_ERR, 
                    "validity: can not set attribute value \"" + value + "\" on attribute \"" + namespaceURI + ":" + qualifiedName + "\" on node " + this);
          }
        // prepare mutation observing
        String oldValue = hasAttributeNS(namespaceURI, qualifiedName) ? getAttributeNS(namespaceURI, qualifiedName) : null;
        // perform the replace action
        boolean orig = setSuppressObservers(true); // suspend observers containers
        // The record below stores the qualified name as the attribute name and namespaceURI as its
        // namespace; a missing attribute gives a null old value, as in setAttribute.
        try {
            super.setAttributeNS(namespaceURI, qualifiedName, value);
        } finally {
            setSuppressObservers(orig); // restore previous state
        }
        if (!orig) {
            MutationData.MutationDataAttributes record = new MutationData.MutationDataAttributes(this, qualifiedName, oldValue);
            record.namespace = namespaceURI;
            ((PSVIDocumentImplExt)getOwnerDocument()).getMutationObserverManager().queueMutationRecord(record);
        }
    }

    /**
     * Trial removal on the validation copy; the copy is validated even when the attribute was
     * absent.
     */
    @Override
    public short canRemoveAttribute(String name) {
        // apply the change to the corresponding node of a document copy and validate that copy
        PSVIDocumentImplExt currentDoc = (PSVIDocumentImplExt)getOwnerDocument();
        PSVIDocumentImplExt checkDoc = currentDoc.createValidationCopy();
        Element node = (Element)currentDoc.findCorrespondingNode(checkDoc, this);
        // perform the remove action
        node.removeAttribute(name);

        return checkDoc.validateDocument();
    }

    /**
     * Follows the same sequence as setAttribute, but handleAttributeChange runs before the base
     * removal with a null value, while the attribute can still be read. A record is queued when
     * observers were active even if the attribute did not exist; its old value is then null.
     */
    @Override
    public void removeAttribute(String name) {
        // check if ContinuousValidityChecking is set
        if (((DocumentEditVAL)getOwnerDocument()).getContinuousValidityChecking() && canRemoveAttribute(name) == 6) {
            // invalid modification in strict mode
            throw new DOMException(DOMException.VALIDATION_ERR, "validity: can not remove attribute \"" + name + "\" on node " + this);
          }
        // prepare mutation observing
        String oldValue = hasAttribute(name) ? getAttribute(name) : null;
        // perform the remove action
        boolean orig = setSuppressObservers(true); // suspend observers containers
        try {
            // Runs while observers are suppressed, so its own record is skipped and here it only
            // refreshes a live inline style or class list.
            handleAttributeChange(name, null, null);
            super.removeAttribute(name);
        } finally {
            setSuppressObservers(orig); // restore previous state
        }
        if (!orig) {
            MutationData.MutationDataAttributes record = new MutationData.MutationDataAttributes(this, name, oldValue);
            ((PSVIDocumentImplExt)getOwnerDocument()).getMutationObserverManager().queueMutationRecord(record);
        }
    }

    /**
     * Trial of a namespaced removal on the validation copy.
     */
    @Override
    public short canRemoveAttributeNS(String namespaceURI, String localName) {
        // apply the change to the corresponding node of a document copy and validate that copy
        PSVIDocumentImplExt currentDoc = (PSVIDocumentImplExt)getOwnerDocument();
        PSVIDocumentImplExt checkDoc = currentDoc.createValidationCopy();
        Element node = (Element)currentDoc.findCorrespondingNode(checkDoc, this);
        // perform the remove action
        node.removeAttributeNS(namespaceURI, localName);

        return checkDoc.validateDocument();
    }

    /**
     * Namespaced form of removeAttribute. handleAttributeChange receives the local name together
     * with the namespace, and the record carries the local name and namespaceURI.
     */
    @Override
    public void removeAttributeNS(String namespaceURI, String localName) {
        // check if ContinuousValidityChecking is set
        if (((DocumentEditVAL)getOwnerDocument()).getContinuousValidityChecking() && canRemoveAttributeNS(namespaceURI, localName) == 6) {
            // invalid modification in strict mode
            throw new DOMException(DOMException.VALIDATION_ERR, "validity: can not remove attribute \"" + namespaceURI + ":" + localName + "\" on node " + this);
          }
        // prepare mutation observing
        String oldValue = hasAttributeNS(namespaceURI, localName) ? getAttributeNS(namespaceURI, localName) : null;
        // perform the remove action
        boolean orig = setSuppressObservers(true); // suspend observers containers
        try {
            handleAttributeChange(localName, null, namespaceURI);
            super.removeAttributeNS(namespaceURI, localName);
        } finally {
            setSuppressObservers(orig); // restore previous state
        }
        if (!orig) {
            MutationData.MutationDataAttributes record = new MutationData.MutationDataAttributes(this, localName, oldValue);
            record.namespace = namespaceURI;
            ((PSVIDocumentImplExt)getOwnerDocument()).getMutationObserverManager().queueMutationRecord(record);
        }
    }

    /**
     * Trial removal of an attribute node on the copy; the argument is cast to Attr before use.
     */
    @Override
    public short canRemoveAttributeNode(Node oldAttr) {
        // apply the change to the corresponding node of a document copy and validate that copy
        PSVIDocumentImplExt currentDoc = (PSVIDocumentImplExt)getOwnerDocument();
        PSVIDocumentImplExt checkDoc = currentDoc.createValidationCopy();
        Element node = (Element)currentDoc.findCorrespondingNode(checkDoc, this);
        // perform the remove action
        node.removeAttributeNode((Attr)oldAttr);

        return checkDoc.validateDocument();
    }

    /**
     * The old value comes straight from oldAttr before removal, so no lookup by name is needed.
     * The record uses the node's name and namespace URI, and the removed node returned by the base
     * call is passed back.
     */
    @Override
    public Attr removeAttributeNode(Attr oldAttr) {
        // check if ContinuousValidityChecking is set
        if (((DocumentEditVAL)getOwnerDocument()).getContinuousValidityChecking() && canRemoveAttributeNode(oldAttr) == 6) {
            // invalid modification in strict mode
            throw new DOMException(DOMException.VALIDATION_ERR, "validity: can not remove attribute \"" + oldAttr + "\" on node " + this);
          }
        // prepare mutation observing
        String oldValue = oldAttr.getNodeValue();
        // perform the remove action
        boolean orig = setSuppressObservers(true); // suspend observers containers
        Attr result;
        try {
            result=super.removeAttributeNode(oldAttr);
        } finally {
            setSuppressObservers(orig); // restore previous state
        }
        if (!orig) {
            MutationData.MutationDataAttributes record = new MutationData.MutationDataAttributes(this, oldAttr.getName(), oldValue);
            record.namespace=oldAttr.getNamespaceURI();
            ((PSVIDocumentImplExt)getOwnerDocument()).getMutationObserverManager().queueMutationRecord(record);
        }
        return result;
    }

    @Override
    public short isElementDefined(String name) {
       return 0;
    }

    @Override
    public short isElementDefinedNS(String name, String namespace) {
        return 0;
    }

    /**
     * The default value, the enumerated values, and the insert, remove, replace and append checks
     * below are answered by the owner document, not by a validation copy built in this class.
     */
    @Override
    public String getDefaultValue() {
        return ((PSVIDocumentImplExt)getOwnerDocument()).defaultValueOf(this);
    }

    @Override
    public DOMStringList getEnumeratedValues() {
        return ((PSVIDocumentImplExt)getOwnerDocument()).enumeratedValuesOf(this);
    }

    @Override
    public short canInsertBefore(Node newObject, Node refObject) {
        return ((PSVIDocumentImplExt)getOwnerDocument()).validityAfterInsert(this,newObject,refObject);
    }
    
    /** 
     * 
     * add this node to the list of MutationRecords and return the result
     * 
     * @param newObject
     * @param refObject
     * @return
     * @throws DOMException 
     * @see org.w3c.dom.Node#insertBefore(org.w3c.dom.Node, org.w3c.dom.Node)
     */
    @Override
    public Node insertBefore(Node newObject, Node refObject) {
        // A null node is rejected with TYPE_MISMATCH_ERR before any state is read. A node owned by
        // another document is adopted first, so checkInsertBefore and the base insert see it in
        // this element's document.
        if (newObject == null) throw new DOMException(DOMException.TYPE_MISMATCH_ERR, "Failed to execute 'insertBefore' on '" + getNodeName() + "': parameter 1 is not of type 'Node'.");
        if (getOwnerDocument()!=newObject.getOwnerDocument()) {
            // adopt node to current document
            getOwnerDocument().adoptNode(newObject);
        }
        ((PSVIDocumentImplExt)getOwnerDocument()).checkInsertBefore(this,newObject,refObject);
        MutationData.MutationDataChildList record = null;
        // The record is built before the insert, while newObject and refObject still hold their
        // earlier positions, and only when observers were active at entry.
        boolean orig = setSuppressObservers(true); // suspend observers containers
        Node result;
        try {
            if (!orig) {
                // prepare mutation observing
                record = MutationData.MutationDataChildList.createAddedData(this,newObject,refObject);
            }
            // The inserting-node hook runs before the base insert; the false flag separates a
            // plain insert from replaceChild, which passes true.
            PSVIDocumentImplExt.fireInsertingNode(this, newObject, false);
            result = super.insertBefore(newObject, refObject);
        } finally {
            setSuppressObservers(orig); // restore previous state
        }
        // record is non-null exactly when observers were active at entry, so no separate orig
        // check is needed.
        if (record!=null) {
            ((PSVIDocumentImplExt)getOwnerDocument()).getMutationObserverManager().queueMutationRecord(record);
        }
        return result;
    }

    @Override
    public short canRemoveChild(Node oldObject) {
        return ((PSVIDocumentImplExt)getOwnerDocument()).validityAfterRemove(this,oldObject);
    }

    /**
     * 
     * add this node to the list of MutationRecords and return the result
     * 
     * @param oldObject
     * @return
     * @throws DOMException
     * @see org.w3c.dom.Node#removeChild(org.w3c.dom.Node)
     */
    @Override
    public Node removeChild(Node oldObject) {
        // Null is rejected as in insertBefore, and then checkRemoveChild runs before observers are
        // suppressed.
        if (oldObject == null) throw new DOMException(DOMException.TYPE_MISMATCH_ERR, "Failed to execute 'removeChild' on '" + getNodeName() + "': parameter 1 is not of type 'Node'.");
        ((PSVIDocumentImplExt)getOwnerDocument()).checkRemoveChild(this,oldObject);
        MutationData.MutationDataChildList record = null;
        boolean orig = setSuppressObservers(true); // suspend observers containers
        Node result;
        try {
            // The siblings must be read before the removal, because removing oldObject clears its
            // sibling links.
            if (!orig) {
                // create record first to be able to append directly to containers when node is removed
                record = new MutationData.MutationDataChildList(this);
                record.previousSibling = oldObject.getPreviousSibling();
                record.nextSibling = oldObject.getNextSibling();
            }
            // Read separately because fireRemovedNode needs the next sibling even when no record
            // is built.
            final Node nextSibling = oldObject.getNextSibling();
            result = super.removeChild(oldObject);
            PSVIDocumentImplExt.fireRemovedNode(this, oldObject, nextSibling, false);
        } finally {
            // The record is not queued here. Once suppression is lifted, handleRemovedChild on the
            // observer manager receives it, and that call happens for every removal, with a null
            // record when the caller had observers suppressed.
            setSuppressObservers(orig); // restore previous state
        }
        ((PSVIDocumentImplExt)getOwnerDocument()).getMutationObserverManager().handleRemovedChild(this, oldObject, record);
        return result;
    }

    @Override
    public short canReplaceChild(Node newObject, Node oldObject) {
        return ((PSVIDocumentImplExt)getOwnerDocument()).validityAfterReplace(this,newObject,oldObject);
    }

    /**
     * 
     * add this node to the list of MutationRecords and return the result
     * 
     * @param newObject
     * @param oldObject
     * @return
     * @throws DOMException
     * @see org.w3c.dom.Node#replaceChild(org.w3c.dom.Node, org.w3c.dom.Node)
     */
    @Override
    public Node replaceChild(Node newObject, Node oldObject) {
        // Both arguments are null-checked, and checkReplaceChild runs before anything changes.
        if (newObject == null) throw new DOMException(DOMException.TYPE_MISMATCH_ERR, "Failed to execute 'replaceChild' on '" + getNodeName() + "': parameter 1 is not of type 'Node'.");
        if (oldObject == null) throw new DOMException(DOMException.TYPE_MISMATCH_ERR, "Failed to execute 'replaceChild' on '" + getNodeName() + "': parameter 2 is not of type 'Node'.");
        ((PSVIDocumentImplExt)getOwnerDocument()).checkReplaceChild(this,newObject,oldObject);
        MutationData.MutationDataChildList record = null;
        // Unlike insertBefore and removeChild, the current state is read first and the record is
        // built while observers are still active; suppression is switched on only afterwards, and
        // orig still holds the caller's state for the finally block.
        boolean orig = isSuppressObservers();
        if (!orig) {
            record = MutationData.MutationDataChildList.createReplacedData(this,newObject,oldObject);
        }
        setSuppressObservers(true); // suspend observers containers
        Node result;
        try {
            // oldObject's next sibling is taken before the swap because the removed-node hook
            // needs the position oldObject held; both hooks receive true to mark a replacement.
            final Node nextSibling = oldObject.getNextSibling();
            PSVIDocumentImplExt.fireInsertingNode(this, newObject, true);
            result = super.replaceChild(newObject, oldObject);
            PSVIDocumentImplExt.fireRemovedNode(this, oldObject, nextSibling, true);
        } finally {
            setSuppressObservers(orig); // restore previous state
        }
        if (!orig) {
            ((PSVIDocumentImplExt)getOwnerDocument()).getMutationObserverManager().queueMutationRecord(record);
        }
        return result;
    }

    @Override
    public short canAppendChild(Node newObject) {
        return ((PSVIDocumentImplExt)getOwnerDocument()).validityAfterAppend(this,newObject);
    }

    @Override
    public Node appendChild(Node newObject) {
        // Adds only the null check and the document's checkAppendChild before handing over to the
        // base append; no record or hook is set up in this method itself.
        if (newObject == null) throw new DOMException(DOMException.TYPE_MISMATCH_ERR, "Failed to execute 'appendChild' on '" + getNodeName() + "': parameter 1 is not of type 'Node'.");
        ((PSVIDocumentImplExt)getOwnerDocument()).checkAppendChild(this,newObject);
        return super.appendChild(newObject);
    }

    // check if a Node is within this Element
    @Override
    public boolean contains(Node otherNode) {
        return NodeUtils.isContainedIn(otherNode, this, true);
    }
    
    @Override
    public Element querySelector(String selector) {
        return DomUtils.querySelector(selector, this);
    }

    @Override
    public NodeList querySelectorAll(String selector) {
        return DomUtils.querySelectorAll(selector, this);
    }

    /**
     * Returns the same result as matches; closest calls this form.
     */
    @Override
    public boolean matchesSelector(String selectorString) {
        return matches(selectorString);
    }
    
    @Override
    public boolean matches(String selectorString) {
        // A null selector gives false, but one that is empty after trimming throws the selector
        // error. For example "  div " is trimmed to "div", while "   " throws.
        if (selectorString==null) return false;
        selectorString = selectorString.trim();
        if (TextUtils.isEmpty(selectorString)) throw DomUtils.selectorError(null, "matches", this, selectorString);
        Document doc=getOwnerDocument();
        SelectorEvaluator evaluator=null;
        // The evaluator comes from the CSS styled document when the owner offers one. Otherwise
        // the owner is cast to HTMLDocumentImpl and an evaluator is built from its CSS
        // configuration; both paths use the language tag "en".
        if (doc instanceof ValidationContext && ((ValidationContext)doc).getCSSStyledDocument() != null) {
            evaluator=((ValidationContext)doc).getCSSStyledDocument().getSelectorEvaluatorFor("en");
        } else {
            evaluator = new SelectorEvaluator(((HTMLDocumentImpl)getOwnerDocument()).getCSSConfiguration(), "en");
        }
        SelectorListImpl selectorList=null;
        try {
            // Parse failures become the same selector error as an empty selector, with the
            // DOMException passed along.
            selectorList=SelectorNodeListImpl.parse(selectorString, this);
        } catch (DOMException e) {
            // parsing failed -> throw SyntaxError
            throw DomUtils.selectorError(e, "matches", this, selectorString);
        }
        // A null parse result counts as no match.
        return (selectorList!=null && evaluator.matches(selectorList, this, null, null));
    }

    public Element getParentElement() {
        return DomUtils.getParentElement(this);
    }

    /**
     * The options argument is not read; the root comes from DomUtils alone.
     */
    @Override
    @KeepMethodInJs
    public Node getRootNode(Object options) {
        return DomUtils.getRoot(this);
    }
    
    public boolean getIsConnected() {
        return DomUtils.isInDocument(this);
    }
    
    
    /**
     * Alternative to the VAL API.
     * 
     * @param flags
     * @return
     */
    @Override
    public short nodeValidity(short flags) {
        // The flags are handed, together with this element, to the owner document's validityOf.
        return ((PSVIDocumentImplExt)getOwnerDocument()).validityOf(this,flags);
    }

    
    /**
     * The before, after, remove and replaceWith overloads delegate to DomUtils with this element
     * as the reference point; the String forms take text in place of a node.
     */
    @Override
    public Node before(Node node) {
        return DomUtils.insertBefore(this, node);
    }

    @Override
    public Node before(String text) {
        return DomUtils.insertTextBefore(this, text);
    }

    @Override
    public Node after(Node node) {
        return DomUtils.insertAfter(this, node);
    }

    @Override
    public Node after(String text) {
        return DomUtils.insertTextAfter(this, text);
    }

    @Override
    public void remove() {
        DomUtils.removeNode(this);
    }

    @Override
    public void replaceWith(Node node) {
        DomUtils.replaceNode(this, node);
    }

    @Override
    public void replaceWith(String text) {
        DomUtils.replaceWithText(this, text);
    }
 
    /**
     * A null selector gives null. This element is tested first, then each ancestor returned by
     * getParentElement, nearest first, until one matches or none is left. For a span inside a div
     * with class a, closest(".a") tests the span and then returns the div. Each ancestor is cast
     * to this class.
     */
    public Node closest(String selector) {
        if (selector==null) return null;
        if (matchesSelector(selector)) return this;
        PSVIElementNSImplExt p=this;
        while ((p = (PSVIElementNSImplExt) p.getParentElement())!=null) {
            if (p.matchesSelector(selector)) return p;
        }
        return null;
    }
 
    /**
     * Returns the same map on every call for this element.
     */
    public DOMStringMap getDataset() {
      if (dataset==null) dataset=new DOMStringMap(this);
      return dataset;
    }
 
    @Override
    public void append(Object... nodes) {
        // append and prepend differ only in the flag passed to DomUtils.insertChildren.
        DomUtils.insertChildren(this, /*prepend=*/false, nodes);
    }
 
    @Override
    public void prepend(Object... nodes) {
        DomUtils.insertChildren(this, /*prepend=*/true, nodes);
    }
 
    /**
     * Creates a new serializer on every call, so the node filter set in getInnerHTML never carries
     * over to getOuterHTML. The version and mode values are passed as they stand, and well-formed
     * output is switched on.
     */
    protected XhtmlSerializer createSerializer() {
        XhtmlSerializer s=new XhtmlSerializer();
        s.setHtmlVersion(3);
        s.setMode(3);
        s.setWellFormed(true);
        return s;
    }
     
    /**
     * Serializes this element including its own start and end tags.
     */
    public String getOuterHTML() {
      return createSerializer().serialize(this);
    }
     
    /**
     * The filter skips this element itself. FILTER_SKIP drops a node but still serializes its
     * children, so the output is the element's content without its own tags.
     */
    public String getInnerHTML() {
      XhtmlSerializer xhtmlSerializer=createSerializer();
      xhtmlSerializer.setNodeFilter(new ElementFilter(this));
      return xhtmlSerializer.serialize(this);
    }
     
    /**
     * Compares by identity, so only the exact element passed in is skipped and every descendant is
     * accepted.
     */
    private static final class ElementFilter implements LSSerializerFilter {
      private final Element element;

      public ElementFilter(Element element) {
        this.element=element;
      }
      
      @Override
      public short acceptNode(Node node) {
        if (node==element) {
          return LSSerializerFilter.FILTER_SKIP; // do not print element itself
        }
        return LSSerializerFilter.FILTER_ACCEPT;
      }

      @Override
      public int getWhatToShow() { 
        // Only elements are shown to acceptNode; under the load-and-save rules, other nodes such
        // as text are serialized without asking the filter.
        return LSSerializerFilter.SHOW_ELEMENT ; // only elements
      }
    }
     
    /**
     * When observers are active, the current children are collected before removal so the record
     * can list them. All children are then removed, and the HTML is parsed into this element with
     * inserted scripts disabled. One childList record then lists every resulting child as added.
     * Any exception is logged rather than thrown; if it comes after the removal, the removed
     * children stay removed and no record is queued.
     */
    public void setInnerHTML(String html) {
      try {
        // remember previous children for mutation observer
        ArrayList<Node> removedNodes=new ArrayList<>();
        boolean orig = setSuppressObservers(true); // suspend observers containers
        if (!orig) {
            for (Node n=getFirstChild();n!=null;n=n.getNextSibling()) removedNodes.add(n);
        }
        try {
          NodeUtils.removeAllChildren(this); // delete all children
          insertHtmlFragment(html, this, null, /*disable scripts*/true);
        } finally { 
            setSuppressObservers(orig); // restore previous state
        }
        if (!orig) {
          // inform mutation observer of changes
            MutationData.MutationDataChildList rec = new MutationData.MutationDataChildList(this);
            // Because the element was emptied first, its child list now holds only the parsed
            // nodes.
            rec.addedNodes = MutationRecord.NodeListImpl.fromNodeList(getChildNodes());
            rec.removedNodes = new MutationRecord.NodeListImpl(removedNodes.toArray(new Node[0]));
            rec.previousSibling = null;
            rec.nextSibling = null;
            ((PSVIDocumentImplExt)getOwnerDocument()).getMutationObserverManager().queueMutationRecord(rec);
        }
      } catch (Exception e) {
        Log.throwable(DomUtils.getLogger(getOwnerDocument()), e, "Unable to set inner HTML");
      }
    }
     
    /**
     * The record targets the parent and notes this element's siblings before anything moves. The
     * fragment is inserted in front of this element, which is then removed. Empty html makes
     * insertHtmlFragment return null without inserting, yet the element is still removed.
     */
    public void setOuterHTML(String html) {
      try {
        boolean orig = setSuppressObservers(true); // suspend observers containers
        MutationData.MutationDataChildList rec=null;
        if (!orig) {
          rec = new MutationData.MutationDataChildList(getParentNode());
          rec.removedNodes = new MutationRecord.NodeListImpl(this);
          rec.previousSibling = getPreviousSibling();
          rec.nextSibling = getNextSibling();
        }

        Node newElement = null;
        try {
          // The returned node is the one now just before this element, which is the fragment's
          // last top-level node. For "<a></a><b></b>" that is b, so only b appears in addedNodes.
          newElement = insertHtmlFragment(html, getParentNode(), this, /*disable scripts*/true);
          NodeUtils.removeNode(this); // delete this node
        } finally {
            setSuppressObservers(orig); // restore previous state
        }
        if (rec!=null) {
            rec.addedNodes = new MutationRecord.NodeListImpl(newElement);
            ((PSVIDocumentImplExt)getOwnerDocument()).getMutationObserverManager().queueMutationRecord(rec);
        }
      } catch (Exception e) {
        Log.throwable(DomUtils.getLogger(getOwnerDocument()), e, "Unable to set outer HTML");
      }
    }
     
    @Override
    public Element insertAdjacentElement(final String where, final Element element) {
        // A null element throws. Otherwise the element is returned when it is placed, and null
        // when the position needs a parent that this element lacks.
        if (element==null) throw new DOMException(DOMException.TYPE_MISMATCH_ERR, "Failed to execute 'insertAdjacentElement' on '" + getNodeName() + "': parameter 2 is not of type 'Element'.");
        if (insertAdjacentNode("insertAdjacentElement", where, element)) {
            return element;
        } else {
            return null;
        }
    }
     
    @Override
    public void insertAdjacentText(final String where, final String data) {
        if (data==null) throw new DOMException(DOMException.TYPE_MISMATCH_ERR, "Failed to execute 'insertAdjacentText' on '" + getNodeName() + "': parameter 2 is not of type 'String'.");
        // Empty text is a no-op, so no empty text node is created; the placement result is not
        // used.
        if (data.length()==0) return;
        insertAdjacentNode("insertAdjacentText", where, getOwnerDocument().createTextNode(data));
    }
     
    /**
     * Position names match case-insensitively, so "beforeBegin" and "BEFOREBEGIN" both work.
     * beforebegin and afterend insert into the parent and return false when there is none.
     * afterbegin and beforeend go through this element's own insertBefore, so its checks and
     * records apply. An unknown name throws TYPE_MISMATCH_ERR.
     */
    private boolean insertAdjacentNode(final String methodName, final String where, Node newNode) {
        if (where.equalsIgnoreCase("beforebegin")) {
            // insert before element

            Node parent = getParentNode();
            if (parent ==null) {
                return false;
            }
            parent.insertBefore(newNode, this);
        } else if (where.equalsIgnoreCase("afterbegin")) {
            // insert as first child
            insertBefore(newNode, getFirstChild());
        } else if (where.equalsIgnoreCase("beforeend")) {
            // insert as last child
            insertBefore(newNode, null);
        } else if (where.equalsIgnoreCase("afterend")) {
            // insert after element
            Node parent = getParentNode();
            if (parent == null) {
                return false;
            }
            // With no next sibling this passes null, so the node is appended as the parent's last
            // child.
            parent.insertBefore(newNode, getNextSibling());
        } else {
            throw new DOMException(DOMException.TYPE_MISMATCH_ERR, "Failed to execute '"+methodName+"' on '" + getNodeName() + "': The value provided ('"+where+"') is not one of 'beforeBegin', 'afterBegin', 'beforeEnd', or 'afterEnd'.");
        }
        return true;
      }
     
    /**
     * Uses the same four positions as insertAdjacentNode, but an unrecognised position does
     * nothing. Every exception, including one from a null position, is logged instead of thrown.
     * With no parent, beforebegin and afterend insert nothing, since insertHtmlFragment returns at
     * once for a null parent.
     */
    @Override
    public void insertAdjacentHTML(final String where, final String html) {
        try {
            if (where.equalsIgnoreCase("beforebegin")) {
                // insert before element
                insertHtmlFragment(html, getParentNode(), this, /*disable scripts*/true);
            } else if (where.equalsIgnoreCase("afterbegin")) {
              // insert as first child
                insertHtmlFragment(html, this, getFirstChild(), /*disable scripts*/true);
            } else if (where.equalsIgnoreCase("beforeend")) {
              // insert as last child
              insertHtmlFragment(html, this, null, /*disable scripts*/true);
            } else if (where.equalsIgnoreCase("afterend")) {
              // insert after element
              insertHtmlFragment(html, getParentNode(), getNextSibling(), /*disable scripts*/true);
            }
        } catch (Exception e) {
            Log.throwable(DomUtils.getLogger(getOwnerDocument()), e, "Unable to insert adjacent HTML at position '"+where+"'");
        }
    }
     
    @HideFromJs
    public static Node insertHtmlFragment(String html, Node parent, Node nextSibling, boolean disableScripts) {
        if (TextUtils.isEmpty(html)) return null;
        if (parent==null) return null;
        boolean oldDisable=false;
        if (disableScripts && (parent.getOwnerDocument() instanceof HTMLDocumentImpl)) oldDisable = ((HTMLDocumentImpl) parent.getOwnerDocument()).setDisableInsertedScriptExecution(true);
        try {
            // the fragment is parsed in the context of the parent node
            DocumentFragment fragment=NodeUtils.parseFragment2(html, parent);
            // importNode copies the parsed fragment deeply into the parent's document; inserting a
            // DocumentFragment moves its children, not the fragment itself, in front of
            // nextSibling.
            parent.insertBefore(parent.getOwnerDocument().importNode(fragment, true), nextSibling);
            // If the fragment was empty, this returns whatever node already stood at that place.
            return (nextSibling!=null ? nextSibling.getPreviousSibling() : parent.getLastChild());
        } finally {
            if (disableScripts && (parent.getOwnerDocument() instanceof HTMLDocumentImpl)) ((HTMLDocumentImpl) parent.getOwnerDocument()).setDisableInsertedScriptExecution(oldDisable);
        }
    }

    /* ----------------------------------------------------------------------------------------------------------- */
    /*  SourceLocated                                                                                              */
    /* ----------------------------------------------------------------------------------------------------------- */

    @HideFromJs
    @Override
    public int getSourceLocationStartLine() {
        return sourceStartLine;
    }
    
    /**
     * The setters store the value as given, with no range check; like the getters, they are hidden
     * from scripts.
     */
    @HideFromJs
    public void setSourceLocationStartLine(int startLine) {
        this.sourceStartLine = startLine;
    }
    
    @HideFromJs
    @Override
    public int getSourceLocationStartColumn() {
        return sourceStartColumn;
    }
    
    @HideFromJs
    public void setSourceLocationStartColumn(int startColumn) {
        this.sourceStartColumn = startColumn;
    }
    
    @HideFromJs
    @Override
    public int getSourceLocationEndLine() {
        return sourceEndLine;
    }
    
    @HideFromJs
    public void setSourceLocationEndLine(int endLine) {
        this.sourceEndLine = endLine;
    }
    
    @HideFromJs
    @Override
    public int getSourceLocationEndColumn() {
        return sourceEndColumn;
    }
    
    @HideFromJs
    public void setSourceLocationEndColumn(int endColumn) {
        this.sourceEndColumn = endColumn;
    }

    /* ----------------------------------------------------------------------------------------------------------- */
    /*  ElementDOMClass                                                                                            */
    /* ----------------------------------------------------------------------------------------------------------- */
    
    @Override
    public ClassList getClassList() {
        // get previously created ClassList, if it exists
        ClassListImpl classList=null;
        // The cached list is held weakly. Repeated calls return the same object while any caller
        // keeps it; once it has been collected, a new one is built for this element.
        // handleAttributeChange updates only a list that is still reachable through this
        // reference.
        if (classListRef != null) {
            classList = classListRef.get();
        }
        if (classList == null) {
            classList = new ClassListImpl(this);
            classListRef = new WeakReference<ClassListImpl>(classList);
        }
        return classList;
    }
    
    @Override
    public CSSStyleDeclaration getStyle() {
        // get previously created InlineStyleDeclaration, if it exists
        InlineStyleDeclaration ref=null;
        // Uses the same weak caching as getClassList; a live declaration receives style attribute
        // changes through handleAttributeChange.
        if (inlineStyleRef != null) {
            ref = inlineStyleRef.get();
        }
        if (ref == null) {
            ref = new InlineStyleDeclaration(this);
            inlineStyleRef = new WeakReference<InlineStyleDeclaration>(ref);
        }
        return ref;
    }

    /* ----------------------------------------------------------------------------------------------------------- */
    /*  ListenerTarget                                                                                             */
    /* ----------------------------------------------------------------------------------------------------------- */
    
    @Override
    public void addEventListener(String type, EventListener listener, ListenerUtil.Options2 options) {
        // Registration and removal both go through ListenerUtil with this element as the target.
        ListenerUtil.addListener(type, listener, options, this);
    }
    
    @Override
    public void removeEventListener(String type, EventListener listener, ListenerUtil.Options2 options) {
        ListenerUtil.removeListener(type, listener, options, this);
    }

    /**
     * A null force toggles, true only ensures the attribute is present, and false only ensures it
     * is absent. If absent, force false returns false and changes nothing; otherwise the attribute
     * is set to "" and true is returned. If present, force true returns true unchanged; otherwise
     * the attribute is removed and false is returned. Changes go through this class's setAttribute
     * and removeAttribute, so validation and records apply.
     */
    public boolean toggleAttribute(String name, Boolean force) {
        if (!hasAttribute(name)) {
            // attribute does not exist yet
            if (force!=null && !force) return false; // cannot add, has to be removed, but does not exist
            setAttribute(name, ""); // may throw exception when strict mode has been set
            return true; // can add
        } else {
            // attribute does exist
            if (force!=null && force) return true; // cannot be removed, but exists
            removeAttribute(name); // may throw exception when strict mode has been set
            return false; 
        }
    }

    @Override
    public String[] getAttributeNames() {
        // return attribute names as array
        NamedNodeMap map = getAttributes();
        // Names come from getNodeName in attribute map order, so prefixed attributes keep their
        // prefix; an element without attributes yields an empty array.
        int count=map.getLength();
        String[] result=new String[count];
        for (int i=0;i<count;i++) {
            result[i]=map.item(i).getNodeName();
        }
        return result;
    }

    /**
     * Updates the cached inline style or class list when the style or class
     * attribute changes and queues a mutation record unless observers are suppressed.
     * 
     * @param name
     * @param value
     * @param namespace
     */
    protected void handleAttributeChange(String name, String value, String namespace) {
        // Null or empty names are ignored. Neither the caches nor a record are touched unless the
        // owner is a PSVIDocumentImplExt whose CSS configuration is an AbstractCssModel.
        if (TextUtils.isEmpty(name)) return;
        if (getOwnerDocument() instanceof PSVIDocumentImplExt && ((PSVIDocumentImplExt)getOwnerDocument()).getCSSConfiguration() instanceof AbstractCssModel) {
            // Read before the change is applied, which is why callers invoke this method ahead of
            // the base operation; an absent attribute yields the empty string here, not null as in
            // the setters.
            String oldValue = getAttribute(name);
            // Names are compared exactly, and case-sensitively, with the configured style and
            // class attribute names; a namespaced removal passes the local name. A null value, as
            // on removal, is handed unchanged to updateFromAttribute or parseClasses.
            if (name.equals(((AbstractCssModel) ((PSVIDocumentImplExt)getOwnerDocument()).getCSSConfiguration()).getStyleAttributeName())) {
                cachedStyle = null;
                // update style from attribute string!
                if (inlineStyleRef != null) {
                    InlineStyleDeclaration decl = inlineStyleRef.get();
                    if (decl != null) {
                        decl.updateFromAttribute(value);
                    }
                }
            } else if (name.equals(((AbstractCssModel) ((PSVIDocumentImplExt)getOwnerDocument()).getCSSConfiguration()).getClassAttributeName())) {
                // update class list from attribute string
                if (classListRef != null) {
                    ClassListImpl classList=classListRef.get();
                    if (classList!=null) {
                        classList.parseClasses(value);
                    }
                }
            }
            // Calls from this class's setters and removers happen while observers are suppressed,
            // so they queue nothing here; a direct attribute map change made while observers are
            // active does queue a record.
            if (!isSuppressObservers()) {
                MutationData.MutationDataAttributes rec = new MutationData.MutationDataAttributes(this, name, oldValue);
                rec.namespace=namespace;
                ((PSVIDocumentImplExt)getOwnerDocument()).getMutationObserverManager().queueMutationRecord(rec);
            }
        }
            
    }

    /**
     * Returns an AttributeMapExt, so changes made through the map pass through
     * handleAttributeChange.
     */
    protected AttributeMap makeAttributeMap(ElementImpl element, NamedNodeMapImpl map) {
        return new AttributeMapExt(element, map);
    }
    /**
     * Being an inner class, each hook calls handleAttributeChange on the enclosing element, and
     * each does so before the base call, while the old value is still readable. Non-Attr arguments
     * to the set methods bypass the hook.
     */
    public class AttributeMapExt extends AttributeMap {
    protected AttributeMapExt(ElementImpl element, NamedNodeMapImpl map) {
            super(element, map);
        }
        @Override
        public Node setNamedItem(Node arg) throws DOMException {
            if (arg instanceof Attr) handleAttributeChange(((Attr)arg).getName(), ((Attr)arg).getValue(), ((Attr)arg).getNamespaceURI());
            return super.setNamedItem(arg);
        }
        @Override
        public Node setNamedItemNS(Node arg) throws DOMException {
            if (arg instanceof Attr) handleAttributeChange(((Attr)arg).getName(), ((Attr)arg).getValue(), ((Attr)arg).getNamespaceURI());
            return super.setNamedItemNS(arg);
        }
        @Override
        public Node removeNamedItem(String name) throws DOMException {
            // The removal hooks run only when the map's owner node is an Element.
            if (ownerNode instanceof Element) handleAttributeChange(name, null, null);
            return super.removeNamedItem(name);
        }
        @Override
        public Node removeNamedItemNS(String namespaceURI, String localName) throws DOMException {
            if (ownerNode instanceof Element) handleAttributeChange(localName, null, namespaceURI);
            // The hook still sees an empty namespace as "", but the base removal receives null, so
            // "" and null address the same no-namespace attribute; for example ("", "id") removes
            // the plain id attribute.
            if (namespaceURI != null && namespaceURI.isEmpty()) namespaceURI = null;
            return super.removeNamedItemNS(namespaceURI, localName);
        }
        @Override
        protected Node removeItem(Node arg, boolean withName) throws DOMException {
            // The attribute is named by getNodeName, so a prefixed attribute is reported with its
            // prefix and no namespace.
            if (ownerNode instanceof Element) handleAttributeChange(arg.getNodeName(), null, null);
            return super.removeItem(arg, withName);
        }
      }

    /* ----------------------------------------------------------------------------------------------------------- */
    /*  Observing                                                                                                  */
    /* ----------------------------------------------------------------------------------------------------------- */

    @Override
    @HideFromJs
    public boolean hasRegisteredObserverList() {
        return observerList != null;
    }

    @Override
    @HideFromJs
    public RegisteredObserverContainer getRegisteredObserverList() {
      // Created on demand and held strongly, unlike the weakly held style and class list.
      if (observerList == null) {
          observerList = new RegisteredObserverContainer();
      }
      return observerList;
    }

    @Override
    @HideFromJs
    public boolean setSuppressObservers(boolean newValue) {
        // The flag is held by the owner document's observer manager and shared by every node of
        // that document; callers keep the returned value and restore it in a finally block.
        return ((PSVIDocumentImplExt)getOwnerDocument()).getMutationObserverManager().setSuppressObservers(newValue);
    }

    @Override
    @HideFromJs
    public boolean isSuppressObservers() {
        // Reads the same document-wide flag; replaceChild uses it to learn the caller's state
        // without changing it.
        return ((PSVIDocumentImplExt)getOwnerDocument()).getMutationObserverManager().isSuppressObservers();
    }

}
