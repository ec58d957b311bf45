/*
 * Formatter for an XHTML form control box: it picks a FormElement subclass from the node name and
 * attributes, and forwards style, layout, painting, baseline and origin to it. In Swing mode it
 * installs the element's component and lets the superclass paint it; otherwise it paints the
 * element itself, between pre- and post-paint events from the XHTML module. It also gives its
 * element DOM helpers for attributes, the enclosing form and event listeners, plus shared painters
 * and fixed colors. Every forwarding method checks for a null element, which is what a node other
 * than input, button, select or textarea produces.
 */
package com.dallator.xml.core.ui.xhtml;

import com.dallator.xml.core.view.css.BoxView;

import java.awt.Graphics2D;

public class FormElementFormatter extends com.dallator.xml.core.view.css.swing.JComponentFormatter {

    /**
     * Looked up from a view-root property; when absent, the element is never registered, no
     * component is installed, and painting always goes through the element.
     */
    private com.dallator.xml.core.ui.xhtml.XHTMLModule xhtmlModule;

    /**
     * Null when the node name matches no supported control.
     */
    private FormElement                     formElement;
    private com.dallator.util.awt.Painter                  boxPainter;

    private com.dallator.xml.core.view.css.border.BorderFactory               borderFactory;

    /**
     * Resolved once in the constructor from color names through the view root's converter.
     */
    private java.awt.Color           blackColor               = null;
    private java.awt.Color           whiteColor               = null;
    private java.awt.Color           silverColor              = null;

    /**
     * The element is created and initialised before the formatter registers with the module, and a
     * component is installed only in Swing mode when the element supplies one.
     */
    public FormElementFormatter(BoxView view) {
        super(view);
        boxPainter = view.getViewRoot().getBoxPainter();
        borderFactory = view.getViewRoot().getBorderFactory();

        com.dallator.xml.core.util.CSSColorConverter colorConverter = view.getViewRoot().getColorConverter();
        blackColor = colorConverter.getColorFromString("black");
        whiteColor = colorConverter.getColorFromString("white");
        silverColor = colorConverter.getColorFromString("silver");

        xhtmlModule = (com.dallator.xml.core.ui.xhtml.XHTMLModule)view.getViewRoot().getProperty("com.dallator.xml.xhtml.xhtmlModule");

        formElement = createFormElement();
        if (formElement != null) {
            formElement.init();
            if (xhtmlModule != null) {
                xhtmlModule.addFormElementFormatter(this);
                if (xhtmlModule.usesSwing()) {
                    javax.swing.JComponent component = formElement.getComponent();
                    if (component != null) {
                        setComponent(component);
                    }
                }
            }
        }
    }

    /**
     * Names and type values are compared case-insensitively, and types are trimmed first, e.g.
     * type=" Radio " gives InputRadioElement.
     */
    private FormElement createFormElement() {
        String nodeName = getView().getNode().getNodeName();
        if (nodeName.equalsIgnoreCase("input")) {
            String attribute = getAttribute("type", null);
            if (attribute != null) {
                attribute = attribute.trim();
                if (attribute.equalsIgnoreCase("text")) {
                    return new InputTextElement(this);
                }
                else if (attribute.equalsIgnoreCase("password")) {
                    return new InputPasswordElement(this);
                }
                else if (attribute.equalsIgnoreCase("checkBox")) {
                    return new InputCheckBoxElement(this);
                }
                else if (attribute.equalsIgnoreCase("radio")) {
                    return new InputRadioElement(this);
                }
                else if (attribute.equalsIgnoreCase("submit")) {
                    return new InputSubmitElement(this);
                }
                else if (attribute.equalsIgnoreCase("reset")) {
                    return new InputResetElement(this);
                }
                else if (attribute.equalsIgnoreCase("file")) {
                    return new InputFileElement(this);
                }
                else if (attribute.equalsIgnoreCase("hidden")) {
                    return new InputHiddenElement(this);
                }
                else if (attribute.equalsIgnoreCase("image")) {
                    return new InputImageElement(this);
                }
                else if (attribute.equalsIgnoreCase("button")) {
                    return new InputButtonElement(this);
                }
            }
            // A missing or unrecognised input type falls back to a text field.
            return new InputTextElement(this);
        }
        else if (nodeName.equalsIgnoreCase("button")) {
            String attribute = getAttribute("type", null);
            if (attribute != null) {
                attribute = attribute.trim();
                if (attribute.equalsIgnoreCase("submit")) {
                    return new ButtonSubmitElement(this);
                }
                else if (attribute.equalsIgnoreCase("button")) {
                    return new ButtonButtonElement(this);
                }
                else if (attribute.equalsIgnoreCase("reset")) {
                    return new ButtonResetElement(this);
                }
            }
            // A button with no type or an unknown type is treated as submit.
            return new ButtonSubmitElement(this);
        }
        else if (nodeName.equalsIgnoreCase("select")) {
            // Any multiple attribute, whatever its value, selects the list form.
            String attribute = getAttribute("multiple", null);
            if (attribute == null) {
                // The size is clamped to at least 1, so size="0" or an unparsable size gives a
                // combo box and size="3" gives a list.
                int size = getIntAttribute("size", 1, 1);
                if (size <= 1) {
                    return new SelectComboBoxElement(this);
                }
                else {
                    return new SelectListElement(this);
                }
            }
            else {
                return new SelectListElement(this);
            }
        }
        else if (nodeName.equalsIgnoreCase("textarea")) {
            return new TextAreaElement(this);
        }
        // Other node names get no element, and every forwarding method then falls back.
        return null;
    }

    public XHTMLModule getXHTMLModule() {
        return xhtmlModule;
    }

    public FormElement getFormElement() {
        return formElement;
    }

    /**
     * Reports the element's stored width, 0 until the element has called setWidth.
     */
    public int getIntrinsicWidth() {
        if (formElement != null) {
            return formElement.getWidth();
        }
        else {
            return super.getIntrinsicWidth();
        }
    }

    public int getIntrinsicHeight() {
        if (formElement != null) {
            return formElement.getHeight();
        }
        else {
            return super.getIntrinsicHeight();
        }
    }

    /**
     * Exceptions from the element are printed and swallowed so one failing control does not abort
     * the style pass.
     */
    public void doUpdateStyle() {
        try {
            if (formElement != null) {
                formElement.updateStyle();
            }
        }
        catch (Exception e)  {
            e.printStackTrace();
        }
    }

    public void doLayout(int width, int height) {
        try {
            if (formElement != null) {
                formElement.layout(width, height);
            }
        }
        catch (Exception e)  {
            e.printStackTrace();
        }
    }

    /**
     * In Swing mode the superclass paints the installed component; otherwise the element paints
     * itself, and any Throwable is printed rather than propagated.
     */
    public void paintContent(Graphics2D g) {
        try {
            if (xhtmlModule != null && xhtmlModule.usesSwing()) {
                super.paintContent(g);
            }
            else if (formElement != null) {
                // A pre-paint listener returning true skips the element's own painting; the
                // post-paint event fires either way when a module exists.
                if (xhtmlModule == null || !xhtmlModule.firePrePaintEvent(this, g)) {
                    formElement.paint(g);
                }
                if (xhtmlModule != null) {
                    xhtmlModule.firePostPaintEvent(this, g);
                }
            }
        }
        catch (Throwable e)  {
            e.printStackTrace();
        }
    }

    /**
     * Removes itself from the module and releases the element before the superclass tears down.
     */
    public void unregister() {
        if (xhtmlModule != null) {
            xhtmlModule.removeFormElementFormatter(this);
        }
        if (formElement != null) {
            formElement.release();
        }
        super.unregister();
    }

    public int getOrigin() {
        if (formElement != null) {
            return formElement.getOrigin();
        }
        else {
            return 0;
        }
    }

    public int getBaseline() {
        if (formElement != null) {
            return formElement.getBaseLine();
        }
        else {
            return 0;
        }
    }

    public org.w3c.dom.Node getNode() {
        return getView().getNode();
    }

    public void setAttribute(String name, String value) {
        com.dallator.util.dom.DOMToolkit.setAttribute(getNode(), name, value, true);
    }

    public String getAttribute(String name, String defaultValue) {
        return com.dallator.util.dom.DOMToolkit.getAttribute(getNode(), name, defaultValue, true);
    }

    public void removeAttribute(String name) {
        com.dallator.util.dom.DOMToolkit.removeAttribute(getNode(), name, true);
    }

    /**
     * Parses the attribute and raises it to at least min, e.g. "0" with min 1 gives 1; a missing
     * or unparsable value returns defaultValue, which is not clamped.
     */
    public int getIntAttribute(String name, int min, int defaultValue) {
        String attribute = getAttribute(name, null);
        if (attribute != null) {
            try {
                return java.lang.Math.max(min, java.lang.Integer.parseInt(attribute));
            }
            catch (java.lang.Exception e) {
                return defaultValue;
            }
        }
        else {
            return defaultValue;
        }
    }

    /**
     * Looks up the nearest ancestor named form through DOMToolkit.
     */
    public org.w3c.dom.Node getForm() {
        return com.dallator.util.dom.DOMToolkit.getAncestorByName(getNode(), "form", true);
    }

    /**
     * Listeners are attached only when the node implements EventTarget; for other nodes the call
     * has no effect.
     */
    public void addEventListener(String type, org.w3c.dom.events.EventListener listener, boolean useCapture) {
        org.w3c.dom.Node node = getNode();
        if (node instanceof org.w3c.dom.events.EventTarget) {
            ((org.w3c.dom.events.EventTarget)node).addEventListener(type, listener, useCapture);
        }
    }

    public void removeEventListener(String type, org.w3c.dom.events.EventListener listener, boolean useCapture) {
        org.w3c.dom.Node node = getNode();
        if (node instanceof org.w3c.dom.events.EventTarget) {
            ((org.w3c.dom.events.EventTarget)node).removeEventListener(type, listener, useCapture);
        }
    }

    public com.dallator.util.awt.Painter getBoxPainter() {
        return boxPainter;
    }

    public com.dallator.xml.core.view.css.border.BorderFactory getBorderFactory() {
        return borderFactory;
    }

    public java.awt.Color getBlack() {
        return blackColor;
    }

    public java.awt.Color getWhite() {
        return whiteColor;
    }

    public java.awt.Color getSilver() {
        return silverColor;
    }
}
