/*
 * Keeps an element's inline style declaration and its style attribute in step, in both directions:
 * the constructor and updateFromAttribute parse the attribute text into this declaration, and
 * every style change event writes the serialized text back through the document's CSS attribute
 * handler. Both directions share the updateDepth counter, so a write from one side cannot bounce
 * back into the other. While setProperty runs it exposes a flag that event listeners can read
 * through isInNonViewCriticalChange. The owning element is held only weakly, and its cachedStyle
 * field is cleared or set here as the declaration changes.
 */
package com.dallator.xml.core.model.dom;

import com.dallator.css.CssProperty;
import com.dallator.css.DomStyleHelper;
import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.Property;
import com.dallator.css.dom.SourceInfo;
import com.dallator.css.dom.event.StyleChangeEvent;
import com.dallator.css.dom.support.CssValueUtils;
import com.dallator.css.dom.support.NodeDependencyCache;
import com.dallator.css.dom2.RelatedNodeHolder;
import com.dallator.css.parser.CssParser;
import com.dallator.css.properties.CssPropertyValidator;
import com.dallator.util.CollectionUtils;
import com.dallator.util.TextUtils;
import com.dallator.w3c.dom.css.CSSStyleDeclaration;
import com.dallator.w3c.dom.css.ElementCSSInlineStyle;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;
import com.dallator.xml.core.bom.script.annotations.JSName;
import com.dallator.xml.core.model.style.CssAttributeHandler;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Set;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventTarget;

/**
 * extended to fire style update on style attribute change
 */
@JSName(name = "CSSStyleDeclaration")
public final class InlineStyleDeclaration extends CSSStyleDeclarationImpl implements RelatedNodeHolder {
    /**
     * Properties whose change to a different value clears the non-view-critical flag in
     * setProperty; a change to any property not in this set keeps the flag set, unless the owner
     * element is a styled element.
     */
    private static final Set<String> nonViewCriticalProperties = CollectionUtils.setOf(new String[]{
            CssProperty.DISPLAY.toString(), CssProperty.RO_DISPLAY.toString(), CssProperty.FLOAT.toString(),
            CssProperty.RO_FLOAT_REFERENCE.toString(), CssProperty.POSITION.toString(), CssProperty.WRITING_MODE.toString(),
            CssProperty.WHITE_SPACE.toString(), CssProperty.CONTENT.toString(), CssProperty.RO_REPLACEDELEMENT.toString(),
            CssProperty.PAGE.toString(), CssProperty.RO_ROWSPAN.toString(), CssProperty.RO_COLUMNSPAN.toString(),
            CssProperty.CAPTION_SIDE.toString(), CssProperty.COLUMN_COUNT.toString(), CssProperty.COLUMN_WIDTH.toString(),
            CssProperty.COLUMN_SPAN.toString(), CssProperty.RO_FLOW_FROM.toString(), CssProperty.RO_FLOW_INTO.toString(),
            CssProperty.LIST_STYLE_POSITION.toString(), CssProperty.LIST_STYLE_IMAGE.toString(), CssProperty.LIST_STYLE_TYPE.toString(),
            CssProperty.FOOTNOTE_DISPLAY.toString()
    });
    /**
     * Weak, so this declaration does not keep its element alive; each lookup through
     * getOwnerElement may return null once the element has been collected.
     */
    private final Reference<PSVIElementNSImplExt> ownerElementRef;
    /**
     * Re-entrance guard shared by updateFromAttribute and syncStyleAttribute: while it is above
     * zero, both return at once, so the attribute write made during a sync cannot re-parse into
     * this declaration.
     */
    private int updateDepth;
    /**
     * Captured only when the element's document is a PSVIDocumentImplExt at construction time,
     * otherwise null; source info is enabled only when this is set.
     */
    private final PSVIDocumentImplExt ownerDocument;
    /**
     * True only during a setProperty call whose change was judged not view critical; read by
     * isInNonViewCriticalChange.
     */
    private boolean nonViewCriticalChange = false;

    public InlineStyleDeclaration(PSVIElementNSImplExt ownerElement) {
        ownerDocument = ownerElement.getOwnerDocument() instanceof PSVIDocumentImplExt ? (PSVIDocumentImplExt) ownerElement.getOwnerDocument() : null;

        // Must be set before findStyleAttribute, which reads the element through this reference.
        ownerElementRef = new WeakReference<PSVIElementNSImplExt>(ownerElement);
        final Attr styleAttr = findStyleAttribute();
        if (styleAttr != null) {
            // Initial parse of any existing style attribute; with no such attribute, or no CSS
            // configuration to recognise one, the declaration starts empty.
            updateFromAttribute(styleAttr.getValue());
        }

        if (isSourceInfoEnabled()) {
            SourceInfo si = getSourceInfo();

            si.setOrigin(SourceInfo.SourceOrigin.INLINE);
            si.setIdentifier(ownerElement.getOwnerDocument().getDocumentURI());
            si.setStartLine(ownerElement.getSourceLocationStartLine());
            si.setIdentifier("Inline");
        }
    }

    /**
     * Updates this declaration from the style attribute value.
     * Guarded against re-entrance while this declaration itself updates the attribute.
     *
     * @param value the style attribute value
     */
    void updateFromAttribute(String value) {
        if (updateDepth == 0) {
            updateDepth++;
            try {
                setCssText(TextUtils.toStringOrEmpty((Object) value));
                PSVIElementNSImplExt ownerElement = getOwnerElement();
                if (ownerElement != null) {
                    // Drops the element's cached style so it is rebuilt from the newly parsed
                    // text.
                    ownerElement.cachedStyle = null;
                }
            } finally {
                updateDepth--;
            }
        }
    }

    /**
     * Overridden to fire style update on style attribute change.
     */
    @Override
    protected void fireEvent(StyleChangeEvent event) {
        // Listeners are notified first, then the attribute is rewritten; when the change itself
        // came from the attribute, the updateDepth guard skips the rewrite.
        super.fireEvent(event);
        syncStyleAttribute();
    }

    /**
     * Sync style attribute with this declaration on style change.
     * Modification causes update event on attribute to be fired,
     * so guard to prevent recursive calls.
     */
    private void syncStyleAttribute() {
        if (updateDepth == 0) {
            updateDepth++;
            try {
                PSVIElementNSImplExt ownerElement = getOwnerElement();
                if (ownerElement != null) {
                    final CssAttributeHandler cssConfig = getCssConfiguration();
                    if (cssConfig != null) {
                        // Writing the attribute fires an attribute change that would call
                        // updateFromAttribute; the raised updateDepth makes that call do nothing.
                        cssConfig.setStyleAttribute(ownerElement, getCssText());
                    }
                    // The element caches this declaration only while it holds at least one
                    // property; an empty declaration leaves the cache null.
                    ownerElement.cachedStyle = getLength() > 0 ? this : null;
                }
            } finally {
                updateDepth--;
            }
        }
    }

    @Override
    public String getCssText() {
        final StringBuilder css = new StringBuilder();
        appendCssText(css);

        // replace unescaped double quotes by single quotes
        for (int q = TextUtils.indexOfChar(css, 0, '\"', true); q != -1; q = TextUtils.indexOfChar(css, q + 1, '\"', true)) {
            if (q == 0 || css.charAt(q - 1) != '\\') {
                css.setCharAt(q, '\'');
            }
        }

        return css.toString();
    }

    private PSVIElementNSImplExt getOwnerElement() {
        return ownerElementRef.get();
    }

    private PSVIDocumentImplExt getOwnerDocumentImpl() {
        // Prefers the document captured at construction; otherwise falls back to the element's
        // current owner document, or null once the element is gone.
        if (ownerDocument != null) {
            return ownerDocument;
        }

        PSVIElementNSImplExt ownerElement = getOwnerElement();
        if (ownerElement != null) {
            return (PSVIDocumentImplExt) ownerElement.getOwnerDocument();
        }
        return null;
    }

    private CssAttributeHandler getCssConfiguration() {
        PSVIDocumentImplExt doc = getOwnerDocumentImpl();
        return doc != null ? doc.getCSSConfiguration() : null;
    }

    private Attr findStyleAttribute() {
        Element owner = getOwnerElement();
        if (owner != null && owner.hasAttributes()) {
            DomStyleHelper styleHelper = getCssConfiguration();
            if (styleHelper != null) {
                NamedNodeMap atts = owner.getAttributes();
                // Scans from the last attribute to the first and returns the first one the style
                // helper recognises, so when several match, the one latest in the map wins; with
                // no element, no attributes or no CSS configuration the result is null.
                for (int idx = atts.getLength() - 1; idx >= 0; idx--) {
                    Attr att = (Attr) atts.item(idx);
                    if (styleHelper.isStyleAttribute(att)) {
                        return att;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Gets the parser from parent document.
     */
    @Override
    protected CssParser getDeclarationParser() {
        PSVIDocumentImplExt doc = getOwnerDocumentImpl();
        return doc != null ? doc.getCSSOMParser() : null;
    }

    /**
     * Extended to determine special flag from current and new values
     */
    @Override
    public void setProperty(final String name, final String value, final String priority
    ) throws DOMException {
        final boolean remember = this.nonViewCriticalChange;
        try {
            // Check if change is considered view critical.
            final String newValue = TextUtils.toStringOrEmpty((Object) value).trim();
            // The flag is true when the property is not in the set above or the trimmed new value
            // equals its current value, and the element is not a styled element; for example,
            // setting display to a new value makes it false.
            this.nonViewCriticalChange = (!nonViewCriticalProperties.contains(name)
                    || newValue.equals(getPropertyValue(name)))
                    && !NodeDependencyCache.isStyledElement(getOwnerElement());
            // A null, empty or blank value removes the property instead of setting it.
            if (newValue.isEmpty()) {
                removeProperty(name);
            } else {
                CSSValueImpl cssValue = null;
                try {
                    // A value that fails to parse throws here and is dropped silently, leaving the
                    // property unchanged.
                    cssValue = new CSSValueImpl(newValue.trim());
                } catch (DOMException dE) {
                    // invalid values are ignored
                }
                if (cssValue != null) {
                    PSVIDocumentImplExt docImpl = getOwnerDocumentImpl();
                    // Without an owner document no validation is done and the value is accepted;
                    // otherwise the document's validation mode and feature manager decide.
                    if (docImpl == null || CssPropertyValidator.isSupportedValue(
                            name, cssValue, docImpl.getCssValidationMode(), docImpl.getCssFeatureManager())) {
                        addProperty(new Property(name, cssValue, CssValueUtils.isImportant(priority)));
                    }
                }
            }
        } finally {
            // Restored even when removal or addition throws, so nested calls put back the outer
            // call's value.
            this.nonViewCriticalChange = remember;
        }
    }

    @HideFromJs
    public static boolean isInNonViewCriticalChange(Event event) {
        // Returns the flag only when the event target offers an inline style and that style is an
        // InlineStyleDeclaration; any other target, or a null event, gives false.
        if (event != null) {
            EventTarget target = event.getTarget();
            if (target instanceof ElementCSSInlineStyle) {
                CSSStyleDeclaration inlineStyle = ((ElementCSSInlineStyle) target).getStyle();
                if (inlineStyle instanceof InlineStyleDeclaration) {
                    return ((InlineStyleDeclaration) inlineStyle).nonViewCriticalChange;
                }
            }
        }
        return false;
    }

    @Override
    @HideFromJs
    public boolean isSourceInfoEnabled() {
        // False whenever the owner document was not a PSVIDocumentImplExt at construction.
        return ownerDocument != null && ownerDocument.isSourceInfoEnabled();
    }

    @Override
    @HideFromJs
    public Node getRelatedNode() {
        // The style attribute is looked up afresh on each call and may be null.
        return findStyleAttribute();
    }
}
