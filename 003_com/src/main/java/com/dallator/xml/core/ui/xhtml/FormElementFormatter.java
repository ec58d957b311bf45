/*
 * Places an XHTML form control inside CSS layout as a replaced element. init reads shared colors
 * and the form controller from the view root, then picks a renderer from the element name and its
 * type attribute. When the controller is present and enabled, the renderer's Swing component is
 * attached and painted live. Otherwise the renderer paints a static look itself. Sizing, baseline,
 * layout and style updates are all passed on to that renderer, and exceptions from it are logged
 * rather than thrown. Renderers call back into this class for attributes, colors, the enclosing
 * form and DOM event listeners.
 */
package com.dallator.xml.core.ui.xhtml;

import com.dallator.util.Log;
import com.dallator.util.dom.NodeUtils;
import com.dallator.xml.core.util.CssColorConverter;
import com.dallator.xml.core.view.UpdateLevel;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.border.BorderRenderer;
import com.dallator.xml.core.view.css.component.ComponentReplacedElement;

import java.awt.Color;
import java.awt.Graphics2D;

import javax.swing.JComponent;

import org.w3c.dom.Node;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

public class FormElementFormatter extends ComponentReplacedElement {
    /**
     * Looked up from a view-root property, so it may be null; every use checks for that.
     */
    private FormController xhtmlModule;
    /**
     * Null when the element name is not input, button, select or textarea, in which case the
     * superclass sizes and paints the box.
     */
    private FormElementRenderer formElement;
	private BorderRenderer borderFactory;
    private Color black;
    private Color white;
	private Color silver;

    //+++ Lifecycle Related

    @Override
    public void init() {
        super.init();

		// Borders and colors are set before the renderer is created, because renderers get this
		// formatter and read them through its getters.
		borderFactory = getViewRoot().getBorderFactory();

        CssColorConverter colorConverter = getBoxView().getViewRoot().getColorConverter();
        black = colorConverter.parseColor("black");
        white = colorConverter.parseColor("white");
        silver = colorConverter.parseColor("silver");

        xhtmlModule = (FormController)getViewRoot().getProperty("com.dallator.xml.xhtml.xhtmlModule");
        formElement = createFormElement();

        // Controls are built even when no controller exists, so the static painting path still has
        // something to draw.
        if(formElement != null) {
            formElement.createControls();
            if(xhtmlModule != null) {
                xhtmlModule.registerElement(this);
                // A component is attached only while the controller is enabled; otherwise the
                // element stays a painted replacement.
                if(xhtmlModule.isEnabled()) {
                    JComponent component = formElement.getComponent();
                    if(component != null) {
                        setComponent(component);
                    }
                }
            }
        }
    }

    @Override
    public void release() {
        // Unregistering comes first so the controller stops reaching this element before its
        // renderer is torn down.
        if(xhtmlModule != null) {
            xhtmlModule.unregisterElement(this);
        }
        if(formElement != null) {
            formElement.release();
        }
        super.release();
    }

    //+++ Specific Implementation

    private FormElementRenderer createFormElement() {
        // Names and type values are compared ignoring case and with surrounding spaces trimmed, so
        // type=" CheckBox " selects the checkbox renderer.
        String nodeName = getBoxView().getNode().getNodeName();
        if(nodeName.equalsIgnoreCase("input")) {
            String type = getAttribute("type", null);
            if(type != null) {
                type = type.trim();
                if(type.equalsIgnoreCase("text")) {
                    return new TextFieldElement(this);
                }
                else if(type.equalsIgnoreCase("password")) {
                    return new PasswordElementFormatter(this);
                }
                else if(type.equalsIgnoreCase("checkBox")) {
                    return new CheckBoxElement(this);
                }
                else if(type.equalsIgnoreCase("radio")) {
                    return new RadioInput(this);
                }
                else if(type.equalsIgnoreCase("submit")) {
                    return new DefaultSubmitInput(this);
                }
                else if(type.equalsIgnoreCase("reset")) {
                    return new ResetFormatter(this);
                }
                else if(type.equalsIgnoreCase("file")) {
                    return new FileInputRenderer(this);
                }
                else if(type.equalsIgnoreCase("hidden")) {
                    return new EmptyInput(this);
                }
                else if(type.equalsIgnoreCase("image")) {
                    return new SubmitInput(this);
                }
                else if(type.equalsIgnoreCase("button")) {
                    return new ButtonFormatter(this);
                }
            }
            //+++ assume type = text
            return new TextFieldElement(this);
       }
        else if(nodeName.equalsIgnoreCase("button")) {
            String type = getAttribute("type", null);
            if(type != null) {
                type = type.trim();
                if(type.equalsIgnoreCase("submit")) {
                    return new SubmitButtonFormatter(this);
                }
                else if(type.equalsIgnoreCase("button")) {
                    return new PushButtonFormatter(this);
                }
                else if(type.equalsIgnoreCase("reset")) {
                    return new RadioButtonFormatter(this);
                }
            }
            //+++ assume type = submit
            return new SubmitButtonFormatter(this);
        }
        else if(nodeName.equalsIgnoreCase("select")) {
            // A multiple attribute or a size above 1 selects the list renderer. For example,
            // size="4" gives max(1,4)=4, a list; size="0" is raised to 1 and size="abc" falls back
            // to 1, both a drop-down.
            if(getAttribute("multiple", null) != null || getIntAttribute("size", 1, 1) > 1) {
                return new SelectFormatter(this);
            }
            else {
                return new ComboBoxFormatter(this);
            }
        }
        else if(nodeName.equalsIgnoreCase("textarea")) {
            return new TextAreaRenderer(this);
        }

        return null;
    }

    public FormController getXHTMLModule() {
        return xhtmlModule;
    }

    public FormElementRenderer getFormElement() {
        return formElement;
    }

    @Override
    public float getIntrinsicWidth() {
        // With no renderer the superclass's intrinsic size is used.
        if(formElement != null) {
            return formElement.getWidth3();
        }
        return super.getIntrinsicWidth();
    }

    @Override
    public float getIntrinsicHeight() {
        if(formElement != null) {
            return formElement.getHeight3();
        }
        return super.getIntrinsicHeight();
    }

    @Override
    public void updateStyle() {
        // Style errors are logged against the view root, so one broken control does not stop the
        // styling of the page.
        try {
            if(formElement != null) {
                formElement.applyStyle();
            }
        }
        catch(Exception ex) {
            Log.throwable(getViewRoot(), ex, "Unable to update form element style");
        }
    }

    /**
     * Marks the box as needing style and then validates it at once, so updateStyle and the
     * renderer's size are recomputed straight away.
     */
    public void restyle() {
        BlockBox layoutBox = getBoxView();
        layoutBox.invalidate(UpdateLevel.NEED_STYLE);
        layoutBox.validate();
    }

    @Override
    public void layout(float width, float height) {
        try {
            if(formElement != null) {
                formElement.layoutContent(width, height);
            }
        }
        catch(Exception ex) {
            Log.throwable(getViewRoot(), ex, "Unable to layout form element");
        }
    }

    @Override
    public void paintContent(Graphics2D g) {
        try {
       	 	// When the form is running, the attached Swing component draws itself through the
       	 	// superclass.
       	 	if(xhtmlModule != null && xhtmlModule.isEnabled()) {
                //+++ form is running, a component is attached and painted otherwise
                super.paintContent(g);
            }
       	 	else if(formElement != null) {
       	 		boolean needPaint = true;
       	 		if(xhtmlModule != null) {
       	 			// A pre-paint handler returning true replaces the renderer's own painting, but
       	 			// the post-paint notice is still sent.
       	 			if(xhtmlModule.firePrePaint(this, g)) {
       	 				needPaint = false;
       	 			}
       	 		}
       	 		if(needPaint) {
       	 			formElement.paint(g);
       	 		}
       	 		if(xhtmlModule != null) {
   	 				xhtmlModule.firePostPaint(this, g);
   	 			}
       	 	}
        }
        catch(Exception ex) {
            Log.throwable(getViewRoot(), ex, "Unable to paint form content");
        }
    }

    public void repaint() {
        getBoxView().repaint();
    }

    @Override
    public int getOrigin() {
        if(formElement != null) {
            // The renderer's focus policy is returned as the origin, and 0 when there is no
            // renderer.
            return formElement.getFocusPolicy();
        }
        return 0;
    }

    @Override
    public int getBaseline() {
        if(formElement != null) {
            // The renderer's float baseline is rounded to whole pixels; 0 is used without a
            // renderer.
            return Math.round(formElement.getBaselineOffset());
        }
        return 0;
    }

    public Node getNode() {
        return getBoxView().getNode();
    }

    public void setAttribute(String attributeName, String value) {
        NodeUtils.setAttribute(getNode(), attributeName, value, true);
    }

    public String getAttribute(String attributeName, String defaultValue) {
        return NodeUtils.getAttribute(getNode(), attributeName, defaultValue, true);
    }

    public void removeAttribute(String attributeName) {
        NodeUtils.removeAttribute(getNode(), attributeName, true);
    }

    /**
     * A parsed value is raised to at least the minimum, and an unparsable value gives the default.
     * For example, ("size",1,10) turns "0" into 1, "12" into 12 and "x" into 10.
     */
    public int getIntAttribute(String attributeName, int minimum, int defaultValue) {
        String value = getAttribute(attributeName, null);
        if(value != null) {
            try {
                return Math.max(minimum, Integer.parseInt(value));
            }
            catch(Exception ex) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    public Node getForm() {
        // Searches the ancestors for an element with local name form; the result may be null when
        // the control sits outside any form.
        Node element = NodeUtils.findAncestorByLocalName(getNode(), "form", true);
        return element;
    }

    public void addEventListener(String type, EventListener listener, boolean useCapture) {
        Node node = getNode();
        // Nodes that are not DOM event targets are skipped silently, so listeners are simply not
        // added there.
        if(node instanceof EventTarget) {
            ((EventTarget)node).addEventListener(type, listener, useCapture);
        }
    }

    public void removeEventListener(String type, EventListener listener, boolean useCapture) {
        Node node = getNode();
        if(node instanceof EventTarget) {
            ((EventTarget)node).removeEventListener(type, listener, useCapture);
        }
    }

    public BorderRenderer getBorderFactory() {
        return borderFactory;
    }

    public Color getBlack() {
        return black;
    }

    public Color getWhite() {
        return white;
    }

    public Color getSilver() {
        return silver;
    }
}
