package com.dallator.xml.core.model.dom;

import com.dallator.css.CSSConfiguration;
import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.events.StyleChangeEvent;
import com.dallator.css.parser.CSSOMParser;
import com.dallator.util.StringToolkit;
import com.dallator.xml.core.model.style.ViewCSSConfiguration;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * Implements a style declaration that is kept in sync with the inline
 * style attribute of an element.
 */
final class InlineStyleDeclaration extends CSSStyleDeclarationImpl {

    // A reference to the element that is associated to this declaration.
    // Internally this is realized as a weak reference in order to prevent
    // garbage collection problems.
    private final Reference elementRef;

    // The depth of attribute updates to avoid cycles.
    private int updateDepth;

    /**
     * The element is weakly held so this declaration does not keep it alive.
     */
    public InlineStyleDeclaration(PSVIElementNSImplExt element) {
        super();
        elementRef = new WeakReference(element);
        // Initialize the style with the current attribute value.
        Attr attr = findStyleAttribute();
        if (attr != null) {
            readStyleAttribute(attr);
        }
    }

    void readStyleAttribute(Attr styleAttr) {
        // Skipped while writing, so the DOMAttrModified event caused by writeStyleAttribute does
        // not reparse the text.
        if (updateDepth == 0) {
            updateDepth++;
            try {
                // A removed style attribute resets the declaration to empty.
                String cssText = styleAttr != null ? styleAttr.getValue() :
                        "";
                setCssText(cssText);
            }
            finally {
                updateDepth--;
            }
        }
    }

    /**
     * Every style change is pushed into the style attribute after listeners are notified.
     */
    protected void fireEvent(StyleChangeEvent evt) {
        super.fireEvent(evt);
        // Update the style attribute to be in sync with the value of this object.
        writeStyleAttribute();
    }

    private void writeStyleAttribute() {
        if (updateDepth == 0) {
            updateDepth++;
            try {
                // The element here is a weak referenced.
                PSVIElementNSImplExt element = getElement();
                if (element != null) {
                    ViewCSSConfiguration configuration = getViewConfiguration();
                    if (configuration != null) {
                        // The attribute gets the text with unescaped double quotes turned into
                        // apostrophes by getCssText.
                        configuration.setStyleAttribute(element, getCssText());
                    }
                    else {
                        // With no element or configuration the declaration is cleared, since it
                        // cannot be mirrored.
                        setCssText("");
                    }
                }
                else {
                    setCssText("");
                }
            }
            finally {
                updateDepth--;
            }
        }
    }

    /**
     * Returns the CSS text in a form that is safe inside a double-quoted
     * attribute by replacing unescaped double quotes with apostrophes.
     *
     * @return the CSS text of this declaration
     */
    public String getCssText() {
        StringBuffer buffer = new StringBuffer();
        appendCssText(buffer);
        for (int index = StringToolkit.indexOf(buffer, 0, '"', true);
                index != -1; index = StringToolkit.indexOf(buffer, index + 1, '"', true)) {
            // A quote preceded by a backslash is kept, e.g. a"b becomes a'b but a\"b is unchanged.
            if (index == 0 || buffer.charAt(index - 1) != '\\') {
                // Replace unescaped quotes with an apostrophe.
                buffer.setCharAt(index, '\'');
            }
        }
        return buffer.toString();
    }

    /**
     * These methods give access to the associated element and its document.
     */
    private PSVIElementNSImplExt getElement() {
        return (PSVIElementNSImplExt) elementRef.get();
    }

    private PSVIDocumentImplExt getDocument() {
        PSVIElementNSImplExt element = getElement();
        return element != null ? (PSVIDocumentImplExt) element.getOwnerDocument() :
                null;
    }

    private ViewCSSConfiguration getViewConfiguration() {
        PSVIDocumentImplExt document = getDocument();
        return document != null ? document.getCSSConfiguration() : null;
    }

    private Attr findStyleAttribute() {
        Element element = getElement();
        if (element == null || !element.hasAttributes()) {
            return null;
        }
        CSSConfiguration configuration = getViewConfiguration();
        if (configuration != null) {
            NamedNodeMap attributes = element.getAttributes();
            // The last matching style attribute wins.
            for (int i = attributes.getLength() - 1; i >= 0; i--) {
                Attr attr = (Attr) attributes.item(i);
                if (configuration.isStyleAttribute(attr)) {
                    return attr;
                }
            }
        }
        return null;
    }

    // Uses the CSS parser of the owning document.
    protected CSSOMParser getCSSOMParser() {
        PSVIDocumentImplExt document = getDocument();
        // Null when the element has been collected.
        return document != null ? document.getCSSOMParser() : null;
    }

    // Removes a property if its value is empty so that the style attribute
    // does not contain any undefined values.
    public void setProperty(String propertyName, String value, String priority) throws
            DOMException {
        // Null or empty values remove the property instead of storing an empty value.
        if ((value == null) || (value.toString().length() < 1)) {
            removeProperty(propertyName);
        }
        else {
            super.setProperty(propertyName, value, priority);
        }
    }

}
