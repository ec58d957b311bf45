/*
 * Extends the schema-aware attribute node so that its validation queries and child mutations go
 * through the owning PSVIDocumentImplExt, and so that its value changes reach mutation observers.
 * Each mutating child operation calls the matching document check before delegating to the
 * superclass, and each can-operation returns the document's validity code. In HTML documents that
 * are not XHTML, a prefixed name with no namespace is kept whole instead of being split at the
 * colon. setValue suppresses observers while it updates, then queues a single attribute mutation
 * record carrying the old value.
 */
package com.dallator.xml.core.model.dom;

import com.dallator.apache.xerces.dom.CoreDocumentImpl;
import com.dallator.apache.xerces.dom.PSVIAttrNSImpl;
import com.dallator.util.TextUtils;
import com.dallator.w3c.dom.validation.NodeEditVAL;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;
import com.dallator.xml.core.model.dom.html.HTMLDocumentImpl;
import com.dallator.xml.core.model.dom.html.util.HtmlDoctype;
import com.dallator.xml.core.model.dom.mutationobserver.MutationData;
import com.dallator.xml.core.model.dom.mutationobserver.MutationObservable;
import com.dallator.xml.core.model.dom.mutationobserver.RegisteredObserverContainer;

import org.w3c.dom.DOMStringList;
import org.w3c.dom.Node;

public class PSVIAttrNSImplExt extends PSVIAttrNSImpl
        implements NodeEditVAL, MutationObservable {

    /**
     * Created lazily by getRegisteredObserverList; null until then.
     */
    private RegisteredObserverContainer registeredObserverContainer = null;

    public PSVIAttrNSImplExt(final CoreDocumentImpl owner, final String namespaceURI, final String qualifiedName, final String value) {
        super(owner, namespaceURI, qualifiedName, value);
    }

    public PSVIAttrNSImplExt(final CoreDocumentImpl owner,
            final String namespaceURI, final String qualifiedName
    ) {
        // The superclass receives the name with its prefix stripped when the HTML rule applies; a
        // null qualified name reaches it as the literal text null.
        super(owner, namespaceURI, stripPrefix(owner, namespaceURI, qualifiedName != null ? qualifiedName : "null"));
        applyHtmlName(owner, namespaceURI, qualifiedName);
    }

    private static String stripPrefix(CoreDocumentImpl owner, String namespaceURI, String qualifiedName) {
        if (isNonXhtmlPrefixedName(owner, namespaceURI, qualifiedName)) {
            // Keeps the text after the last colon; for example, xlink:href becomes href.
            qualifiedName = qualifiedName.substring(qualifiedName.lastIndexOf(":") + 1);
        }
        return qualifiedName;
    }

    private void applyHtmlName(final CoreDocumentImpl owner,
            final String namespaceURI, final String qualifiedName) {
        // keep the full prefixed name in non-XHTML HTML documents
        if (isNonXhtmlPrefixedName(owner, namespaceURI, qualifiedName)) {
            // Restores the full prefixed name after the superclass has set its own fields, so both
            // name and localName read, for example, xlink:href.
            name = qualifiedName;
            localName = qualifiedName;
        }
    }

    private static boolean isNonXhtmlPrefixedName(CoreDocumentImpl owner, String namespaceURI, String qualifiedName) {
        // True only for a name with an empty or null namespace that contains a colon, in an
        // HTMLDocumentImpl whose doctype is not XHTML.
        return TextUtils.isEmpty((CharSequence) namespaceURI)
                && qualifiedName != null
                && owner instanceof HTMLDocumentImpl
                && qualifiedName.indexOf(":") > -1
                && !HtmlDoctype.isXhtml(HtmlDoctype.from(owner));
    }

    @Override
    public String getDefaultValue() {
        return ((PSVIDocumentImplExt) getOwnerDocument()).defaultValueOf(this);
    }

    @Override
    public DOMStringList getEnumeratedValues() {
        return ((PSVIDocumentImplExt)getOwnerDocument()).enumeratedValuesOf(this);
    }

    @Override
    public short canInsertBefore(Node newChild, Node refChild) {
        return ((PSVIDocumentImplExt)getOwnerDocument()).validityAfterInsert(this, newChild, refChild);
    }

    @Override
    public Node insertBefore(final Node newChild, final Node refChild) {
        ((PSVIDocumentImplExt)getOwnerDocument()).checkInsertBefore(this, newChild, refChild);
        return super.insertBefore(newChild, refChild);
    }

    @Override
    public short canRemoveChild(Node oldChild) {
        return ((PSVIDocumentImplExt)getOwnerDocument()).validityAfterRemove(this, oldChild);
    }

    @Override
    public Node removeChild(Node oldChild) {
        ((PSVIDocumentImplExt)getOwnerDocument()).checkRemoveChild(this, oldChild);
        return super.removeChild(oldChild);
    }

    @Override
    public short canReplaceChild(Node newChild, Node oldChild) {
        return ((PSVIDocumentImplExt)getOwnerDocument()).validityAfterReplace(this, newChild, oldChild);
    }

    @Override
    public Node replaceChild(Node newChild, Node oldChild) {
        ((PSVIDocumentImplExt) getOwnerDocument()).checkReplaceChild(this, newChild, oldChild);
        return super.replaceChild(newChild, oldChild);
    }

    @Override
    public short canAppendChild(Node newChild) {
        return ((PSVIDocumentImplExt)getOwnerDocument()).validityAfterAppend(this, newChild);
    }

    @Override
    public Node appendChild(Node newChild) {
        ((PSVIDocumentImplExt)getOwnerDocument()).checkAppendChild(this, newChild);
        return super.appendChild(newChild);
    }

    @Override
    public short nodeValidity(short index) {
        return ((PSVIDocumentImplExt)getOwnerDocument()).validityOf(this, index);
    }

    @Override
    public void setValue(String newval) {

        final String oldValue = getValue();

        // The returned value is the suppression state before this call; it is restored in the
        // finally block and decides below whether a record is queued.
        final boolean oldValueSupressed = setSuppressObservers(true);

        try {
            // The owner element is told about the new value before the superclass stores it.
            if (getOwnerElement() instanceof PSVIElementNSImplExt) {
                ((PSVIElementNSImplExt) getOwnerElement()).handleAttributeChange(getName(), newval, getNamespaceURI());
            }

            super.setValue(newval);

        } finally {
            setSuppressObservers(oldValueSupressed);
        }

        // Only the outermost unsuppressed change queues a record, so a change made inside another
        // suppressed update yields no separate record.
        if (!oldValueSupressed) {
            final MutationData.MutationDataAttributes atts = new MutationData.MutationDataAttributes(getOwnerElement(), getName(), oldValue);

            // The record carries the owner element, the attribute name, the value before the
            // change and the attribute's namespace.
            atts.namespace = getNamespaceURI();
            ((PSVIDocumentImplExt) getOwnerDocument()).getMutationObserverManager().queueMutationRecord(atts);
        }

    }

    @Override
    @HideFromJs
    public boolean hasRegisteredObserverList() {
        return registeredObserverContainer != null;
    }

    @Override
    @HideFromJs
    public RegisteredObserverContainer getRegisteredObserverList() {
        if (registeredObserverContainer == null) {
            registeredObserverContainer = new RegisteredObserverContainer();
        }
        return registeredObserverContainer;
    }

    @Override
    @HideFromJs
    public boolean setSuppressObservers(boolean suppress) {
        // Suppression is held by the document's mutation observer manager, so it applies to every
        // node of that document at once.
        return ((PSVIDocumentImplExt) getOwnerDocument()).getMutationObserverManager().setSuppressObservers(suppress);
    }

    @Override
    @HideFromJs
    public boolean isSuppressObservers() {
        return ((PSVIDocumentImplExt) getOwnerDocument()).getMutationObserverManager().isSuppressObservers();
    }
}
