/*
 * Acts as the replaced-element view for an XHTML form control. In init() it picks a
 * BaseFormControl subclass by element name and type, initializes it, and registers with the
 * FormSubmitter taken from a view root property. If that module is enabled, the control's Swing
 * component is handed to the superclass for display. Otherwise the control paints itself in
 * paintContent, where the module may intercept or add to the painting. Style, layout, intrinsic
 * size, origin and baseline queries are forwarded to the control. release() unregisters the view
 * and disposes the control.
 */
package com.dallator.xml.core.ui.xhtml;

import com.dallator.util.dom.DomUtil;
import com.dallator.xml.core.util.ColorConverter;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.border.BorderPainter;
import com.dallator.xml.core.view.css.b.ComponentReplacedElement;

import java.awt.Color;
import java.awt.Graphics2D;

import javax.swing.JComponent;

import org.w3c.dom.Node;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

/**
 * All forwarding methods fall back to the superclass or to zero when no control was created.
 */
public class FormElementFormatter extends ComponentReplacedElement {
    private FormSubmitter xhtmlModule;

    // the form element itself
    private BaseFormControl formElement;

    // additional services
    private BorderPainter borderFactory;
    private Color blackColor;
    private Color whiteColor;
    private Color silverColor;

    @Override
    public void init() {
        super.init();

        // The border painter and the three named colors are resolved once per init and shared with
        // the control through the getters below.
        borderFactory = getViewRoot().getBorderFactory();

        // colors
        ColorConverter colorConverter = getBoxView().getViewRoot().getColorConverter();
        blackColor = colorConverter.parseColor("black");
        whiteColor = colorConverter.parseColor("white");
        silverColor = colorConverter.parseColor("silver");

        xhtmlModule = (FormSubmitter) getViewRoot().getProperty("com.dallator.xml.xhtml.xhtmlModule");
        // The control is created after the colors and module are set, because its initialize() may
        // read them.
        formElement = createFormElement();
        if (formElement != null) {
            formElement.initialize();

            if (xhtmlModule != null) {
                xhtmlModule.registerElement(this);
                // The Swing component is attached only when the module is enabled. Otherwise the
                // control is drawn by paintContent.
                if (xhtmlModule.isEnabled()) {
                    JComponent component = formElement.getComponent();
                    if (component != null) {
                        setComponent(component);
                    }
                }
            }
        }
    }

    @Override
    public void release() {
        if (xhtmlModule != null) {
            xhtmlModule.unregisterElement(this);
        }
        if (formElement != null) {
            formElement.dispose();
        }
        super.release();
    }

    // factory method
    private BaseFormControl createFormElement() {
        // Element names and type values are matched ignoring case, and type is trimmed. For
        // example, type=" PASSWORD " yields a PasswordFormatter. A missing or unlisted input type
        // falls back to TextInputElement, and a button with no listed type to
        // SubmitButtonFormatter.
        String nodeName = getBoxView().getNode().getNodeName();
        if (nodeName.equalsIgnoreCase("input")) {
            String type = getAttribute("type", null);
            if (type != null) {
                type = type.trim();
                if (type.equalsIgnoreCase("checkBox")) {
                    return new CheckBoxFormatter(this);
                } else if (type.equalsIgnoreCase("radio")) {
                    return new RadioButtonElement(this);
                } else if (type.equalsIgnoreCase("password")) {
                    return new PasswordFormatter(this);
                } else if (type.equalsIgnoreCase("text")) {
                    return new TextInputElement(this);
                } else if (type.equalsIgnoreCase("file")) {
                    return new FileInputFormatter(this);
                } else if (type.equalsIgnoreCase("submit")) {
                    return new SubmitButton2(this);
                } else if (type.equalsIgnoreCase("reset")) {
                    return new ResetElement(this);
                } else if (type.equalsIgnoreCase("hidden")) {
                    return new HiddenElement(this);
                } else if (type.equalsIgnoreCase("image")) {
                    return new SubmitButton(this);
                } else if (type.equalsIgnoreCase("button")) {
                    return new InputButtonFormatter(this);
                }
            }
            return new TextInputElement(this);
        } else if (nodeName.equalsIgnoreCase("button")) {
            String type = getAttribute("type", null);
            if (type != null) {
                type = type.trim();
                if (type.equalsIgnoreCase("submit")) {
                    return new SubmitButtonFormatter(this);
                } else if (type.equalsIgnoreCase("button")) {
                    return new PlainFormElement(this);
                } else if (type.equalsIgnoreCase("reset")) {
                    return new ResetButton(this);
                }
            }
            return new SubmitButtonFormatter(this);
        } else if (nodeName.equalsIgnoreCase("select")) {
            // A select becomes a list box if it has any multiple attribute or a size above 1. For
            // example, size="3" gives a list, while size="0" is raised to 1 and gives a
            // SelectElement.
            if ((getAttribute("multiple", null) != null) || (getIntAttribute("size", 1, 1) > 1)) {
                return new SelectListFormatter(this);
            } else {
                return new SelectElement(this);
            }
        } else if (nodeName.equalsIgnoreCase("textarea")) {
            return new TextAreaFormatter(this);
        }
        // Elements other than input, button, select and textarea get no control.
        return null;
    }

    // service
    public FormSubmitter getXHTMLModule() {
        return xhtmlModule;
    }

    // service
    public BaseFormControl getFormElement() {
        return formElement;
    }

    // service - go through all form elements to allow custom handling
    @Override
    public int getIntrinsicWidth() {
        // Returns the size the control stored during its last style or measure pass.
        if (formElement != null) {
            return formElement.getStoredWidth();
        } else {
            return super.getIntrinsicWidth();
        }
    }

    // service - go through all form elements to allow custom handling
    @Override
    public int getIntrinsicHeight() {
        if (formElement != null) {
            return formElement.getStoredHeight();
        } else {
            return super.getIntrinsicHeight();
        }
    }

    // service - go through all form elements to allow custom handling
    @Override
    public void updateStyle() {
        // Exceptions from the control are printed and not thrown, so one failing control does not
        // stop the caller's style pass.
        try {
            if (formElement != null) {
                formElement.updateComputedValues();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // service - restyle the box view
    public void restyle() {
        BoxView boxView = getBoxView();
        // Invalidates and then re-validates the box at once. Swing updateUI overrides in the
        // controls call this after a look-and-feel change.
        boxView.revalidate((short) 2);
        boxView.validate();
    }

    // service - go through all form elements to allow custom handling
    @Override
    public void layout(int availWidth, int availHeight) {
        try {
            if (formElement != null) {
                // Forwards the available space to the control's measure, which refreshes the
                // stored size read by getIntrinsicWidth/Height.
                formElement.measure(availWidth, availHeight);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Painting. @param graphics the graphics context
     */
    @Override
    public void paintContent(Graphics2D graphics) {
        try {
            if ((xhtmlModule != null) && xhtmlModule.isEnabled()) {
                // paint the component via Swing
                super.paintContent(graphics);
            } else {
                // paint our own implementation
                if (formElement != null) {
                    // When the module's interceptPaint returns true, the control's own painting is
                    // skipped. The module's paintElement still runs afterwards, so it can draw on
                    // top.
                    if ((xhtmlModule == null) ||
                        (!xhtmlModule.interceptPaint(this, graphics))) {
                        formElement.paint(graphics);
                    }
                    if (xhtmlModule != null) {
                        xhtmlModule.paintElement(this, graphics);
                    }
                }
            }
        } catch (Throwable ex) {
            // Throwable is caught so a painting failure in one control is printed and does not
            // escape the paint call.
            ex.printStackTrace();
        }
    }

    // service - repaint the client associated with the view
    public void repaint() {
        getBoxView().repaint();
    }

    // service
    @Override
    public int getOrigin() {
        if (formElement != null) {
            // The origin is the control's focus border width, and the baseline below is its border
            // offset.
            return formElement.getFocusBorderWidth();
        }
        return 0;
    }

    // service
    @Override
    public int getBaseline() {
        if (formElement != null) {
            return formElement.getBorderOffset();
        }
        return 0;
    }

    //
    // DOM convenience access
    //

    // service - returns the DOM node that corresponds to the box view
    public Node getNode() {
        return getBoxView().getNode();
    }

    // DOM helper
    public void setAttribute(String name, String value) {
        // All attribute helpers act on the node behind the box view and pass true to DomUtil for
        // each name.
        DomUtil.setAttribute(getNode(), name, value, true);
    }

    // DOM helper
    public String getAttribute(String name, String defaultValue) {
        return DomUtil.getAttribute(getNode(), name, defaultValue, true);
    }

    // DOM helper
    public void removeAttribute(String name) {
        DomUtil.removeAttribute(getNode(), name, true);
    }

    // DOM helper
    public int getIntAttribute(String name, int minimum, int defaultValue) {
        // Returns the parsed value, but never less than minimum, and defaultValue if the attribute
        // is missing or not an integer. For example, "-5" with minimum 1 gives 1, and "abc" gives
        // defaultValue.
        String value = getAttribute(name, null);
        if (value != null) {
            try {
                return Math.max(minimum, Integer.parseInt(value));
            } catch (Exception ex) {
                // SUPPRESS CHECKSTYLE Avoid empty catch block
            }
        }
        return defaultValue;
    }

    // service - return the FORM node corresponding to the node or null
    public Node getForm() {
        return DomUtil.findAncestor(getNode(), "form", true);
    }

    // adder
    public void addEventListener(String eventName, EventListener listener,
        boolean useCapture) {
        Node node = getNode();
        // Nodes that do not implement EventTarget are skipped silently, so listeners such as the
        // password's DOMAttrModified handler never fire on them.
        if (node instanceof EventTarget) {
            EventTarget target = (EventTarget) node;
            target.addEventListener(eventName, listener, useCapture);
        }
    }

    // remover
    public void removeEventListener(String eventName, EventListener listener,
        boolean useCapture) {
        Node node = getNode();
        if (node instanceof EventTarget) {
            EventTarget target = (EventTarget) node;
            target.removeEventListener(eventName, listener, useCapture);
        }
    }

    // ************************************************************* 
    // Additional services
    // *************************************************************

    // service
    public BorderPainter getBorderFactory() {
        return borderFactory;
    }

    // service
    public Color getBlack() {
        return blackColor;
    }

    // service
    public Color getWhite() {
        return whiteColor;
    }

    // service
    public Color getSilver() {
        return silverColor;
    }

}
