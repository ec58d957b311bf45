/*
 * Hosts one form control for an XHTML form element and sends the element's layout, style, sizing
 * and painting calls to it. layout() caches the page's border painter and three named colours,
 * reads the form manager stored as a page property, then picks a ControlBox subclass from the
 * element name and type attribute (or none) and initializes it. When a manager exists the element
 * registers with it; if the manager is enabled, the control's Swing component is attached and the
 * superclass paints it. Otherwise the control paints itself between the manager's pre-paint and
 * post-paint hooks. reset() unregisters the element and resets the control.
 */
package com.dallator.xml.core.form;

import com.dallator.util.Log;
import com.dallator.util.dom.NodeUtils;
import com.dallator.xml.core.color.ColorConverter;
import com.dallator.xml.core.color.ColorFactory;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.background.BorderPainter;
import com.dallator.xml.core.view.swing.SwingElement;

import java.awt.Color;
import java.awt.Graphics2D;

import javax.swing.JComponent;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

public class FormElement extends SwingElement {

  private FormManager xhtmlModule;
  private ControlBox control;
  private BorderPainter style;
  private Color blackColor;
  private Color whiteColor;
  private Color silverColor;


  @Override
  public void layout() {
    super.layout();

    // The border painter and colours are cached before control.initComponents() runs, because
    // painters built there, such as TextLabel, read getStyle() and the three colours in their
    // constructors.
    style = getOwnerPage().getBorderPainter();

    ColorFactory factory = getPageContext().getLayoutContext().getColorContext().getColorFactory();
    ColorConverter converter = getPageContext().getLayoutContext().getColorContext().getColorConverter();

    blackColor = converter.cachedColor(factory.parseString("black"));
    whiteColor = converter.cachedColor(factory.parseString("white"));
    silverColor = converter.cachedColor(factory.parseString("silver"));

    // May be null. Then no registration happens, and paint() always lets the control draw itself.
    xhtmlModule = (FormManager) getOwnerPage().getProperty("com.dallator.xml.xhtml.xhtmlModule");

    control = createControl();
    if (control != null) {
      // The control must be initialized before its component is requested, since initComponents()
      // creates it.
      control.initComponents();

      if (xhtmlModule != null) {
        xhtmlModule.addFormElement(this);

        if (xhtmlModule.getEnabled()) {
          JComponent component = control.getComponent();
          // Null when the control draws itself instead of using a widget; then nothing is
          // attached.
          if (component != null) {
            attach(component);
          }
        }
      }
    }
  }

  @Override
  public void reset() {
    // Unregistering comes first, then the control drops its widgets and listeners, and the
    // superclass resets last.
    if (xhtmlModule != null) {
      xhtmlModule.removeFormElement(this);
    }

    if (control != null) {
      control.resetComponents();
    }

    super.reset();
  }

  /**
   * Chooses the control from the element name and a trimmed, case-insensitive type: an input with
   * type " Radio " gives RadioButtonControl, and an input with no type or an unknown type gives
   * TextFieldControl. A button defaults to SubmitButtonControl, and any other element name yields
   * no control.
   */
  private ControlBox createControl() {
    Element element = getPageContext().getElement();
    if (element == null) {
      return null;
    }

    String type;

    String nodeName = NodeUtils.getNodeLocalNameOrName(element);
    if (nodeName.equalsIgnoreCase("input")) {
      type = getAttribute("type", null);
      if (type != null) {
        type = type.trim();
        if (type.equalsIgnoreCase("text")) {
          return new TextFieldControl(this);
        } else if (type.equalsIgnoreCase("password")) {
          return new PasswordControl(this);
        } else if (type.equalsIgnoreCase("checkBox")) {
          return new CheckBoxControl(this);
        } else if (type.equalsIgnoreCase("radio")) {
          return new RadioButtonControl(this);
        } else if (type.equalsIgnoreCase("submit")) {
          return new SubmitControl(this);
        } else if (type.equalsIgnoreCase("reset")) {
          return new ResetControl(this);
        } else if (type.equalsIgnoreCase("file")) {
          return new TextFieldBox(this);
        } else if (type.equalsIgnoreCase("hidden")) {
          return new HiddenControl(this);
        } else if (type.equalsIgnoreCase("image")) {
          return new ImageControl(this);
        } else if (type.equalsIgnoreCase("button")) {
          return new ButtonView(this);
        }
      }

      return new TextFieldControl(this);
    } else if (nodeName.equalsIgnoreCase("button")) {
      type = getAttribute("type", null);
      if (type != null) {
        type = type.trim();
        if (type.equalsIgnoreCase("submit")) {
          return new SubmitButtonControl(this);
        } else if (type.equalsIgnoreCase("button")) {
          return new PlainFieldView(this);
        } else if (type.equalsIgnoreCase("reset")) {
          return new ResetFieldView(this);
        }
      }

      return new SubmitButtonControl(this);
    } else if (nodeName.equalsIgnoreCase("select")) {
      // The size attribute is clamped to at least 1, with 1 as the fallback: size="3" or any
      // multiple attribute gives a list, while size="0" becomes 1 and gives a drop-down menu.
      if (getAttribute("multiple", null) != null || getIntAttribute("size", 1, 1) > 1) {
        return new SelectListControl(this);
      } else {
        return new SelectMenuControl(this);
      }
    } else if (nodeName.equalsIgnoreCase("textarea")) {
      return new TextAreaBox(this);
    }

    return null;
  }

  public FormManager getXhtmlModule() {
    return xhtmlModule;
  }

  public ControlBox getControl() {
    return control;
  }

  @Override
  public float getWidth() {
    // With a control, the size is the control's effective minimum, set by its applyStyle() and
    // layoutSize().
    if (control != null) {
      return control.getEffectiveMinWidth();
    } else {
      return super.getWidth();
    }
  }

  @Override
  public float getHeight() {
    if (control != null) {
      return control.getEffectiveMinHeight();
    } else {
      return super.getHeight();
    }
  }

  @Override
  public void updateStyle() {
    // Any exception from the control is logged against the page instead of propagating into the
    // style pass; layout() and paint() below do the same.
    try {
      if (control != null) {
        control.applyStyle();
      }
    } catch (Exception exception) {
      Log.throwable(getOwnerPage(), exception, "Unable to update form element style");
    }
  }

  public void requestRepaint() {
    LayoutBox layoutView = getPageContext();
    // Repaints only when there is a layout box and it is still attached.
    if (layoutView != null && !layoutView.isDetached()) {
      layoutView.repaint();
    }
  }

  @Override
  public void layout(float parentWidth, float baseLine) {
    try {
      if (control != null) {
        control.layoutSize(parentWidth, baseLine);
      }
    } catch (Exception exception) {
      Log.throwable(getOwnerPage(), exception, "Unable to layout form element");
    }
  }

  @Override
  public void paint(Graphics2D graphics2D) {
    try {
      // An enabled manager means a real Swing component is attached, so the superclass paints it
      // and the control does not paint.
      if (xhtmlModule != null && xhtmlModule.getEnabled()) {
        super.paint(graphics2D);
      } else if (control != null) {
        // A pre-paint hook that returns true replaces the control's own painting; the post-paint
        // hook runs in either case.
        if (xhtmlModule == null || !xhtmlModule.firePrePaint(this, graphics2D)) {
          control.paint(graphics2D);
        }

        if (xhtmlModule != null) {
          xhtmlModule.firePostPaint(this, graphics2D);
        }
      }
    } catch (Exception exception) {
      Log.throwable(getOwnerPage(), exception, "Unable to paint form content");
    }
  }

  public void relayout() {
    // Only asks the page context to repaint; no size is recomputed here.
    getPageContext().repaint();
  }

  @Override
  public int getBaseline() {
    if (control != null) {
      return control.getBaselineState();
    } else {
      return 0;
    }
  }

  @Override
  public float getDescent() {
    if (control != null) {
      return control.getContentHeight();
    } else {
      return 0;
    }
  }

  public Element getElement2() {
    return getPageContext().getElement();
  }

  public void setAttribute(String name, String value) {
    NodeUtils.setAttributeValue(getElement2(), name, value, true);
  }

  public String getAttribute(String name, String fallback) {
    return NodeUtils.getAttributeValueOrDefault(getElement2(), name, fallback, true);
  }

  public void removeAttribute(String name) {
    NodeUtils.removeAttribute(getElement2(), name, true);
  }

  /**
   * Parses the attribute and raises it to at least min; a missing or non-numeric value returns
   * fallback unclamped. With min 1: "-5" gives 1, "7" gives 7, and "abc" gives the fallback.
   */
  public int getIntAttribute(String name, int min, int fallback) {
    int result = fallback;

    String value = getAttribute(name, null);
    if (value != null) {
      try {
        result = Math.max(min, Integer.parseInt(value));
      } catch (NumberFormatException exception) {
        // not a number: keep the fallback
      }
    }

    return result;
  }

  public Node getForm() {
    // The nearest ancestor named form, found through NodeUtils.
    return NodeUtils.getAncestorByName(getElement2(), "form", true);
  }

  public void addDomListener(String type, EventListener listener, boolean useCapture) {
    Element element = getElement2();
    // Elements that are not DOM event targets ignore add and remove silently.
    if (element instanceof EventTarget) {
      ((EventTarget) element).addEventListener(type, listener, useCapture);
    }
  }

  public void removeDomListener(String type, EventListener listener, boolean useCapture) {
    Element element = getElement2();
    if (element instanceof EventTarget) {
      ((EventTarget) element).removeEventListener(type, listener, useCapture);
    }
  }

  public BorderPainter getStyle() {
    return style;
  }

  /**
   * Like the other two colours and getStyle(), set in layout() and null before it runs.
   */
  public Color getBlackColor() {
    return blackColor;
  }

  public Color getWhiteColor() {
    return whiteColor;
  }

  public Color getSilverColor() {
    return silverColor;
  }
}
