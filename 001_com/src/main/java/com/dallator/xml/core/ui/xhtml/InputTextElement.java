/*
 * Single-line text input drawn either by a Swing JTextField subclass or, without Swing, by a
 * TextLayout. The value attribute on the DOM node is the shared state: updateStyle() and a
 * DOMAttrModified listener read it into value, the field's document listener writes every edit
 * back to it, and reset() restores the initial value by writing the attribute as well. init() must
 * run before the other methods, since it creates the field or layout they use and registers the
 * node listener that release() removes. Pressing Enter in the field submits the form with no
 * submitter node.
 */
package com.dallator.xml.core.ui.xhtml;

import com.dallator.xml.core.view.css.dom.IntrinsicEventListener;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

public class InputTextElement extends InputElement {

  /**
   * Mirror of the value attribute, refreshed by updateStyle() and by NodeListener.
   */
  private String value = "";
  private String initialValue = "";

  private NodeListener nodeListener = null;
  private TextLayout textLayout = null;
  private TextField textField = null;
  private IntrinsicEventListener eventListener;

  public InputTextElement(FormElementFormatter formatter) {
    super(formatter);
  }


  public void init() {
    super.init();

    // Remember the value to restore on reset
    initialValue = getAttribute("value", "");

    if (usesSwing()) {
      textField = new TextField();

      eventListener = new IntrinsicEventListener();
      eventListener.setViewRoot(getView().getViewRoot());
      eventListener.setComponent(textField);
      eventListener.setTargetNode(getNode());
    } else {
      textLayout = new TextLayout(getFormatter());
    }

    // Listen to changes of the value attribute
    nodeListener = new NodeListener();
    // Registered on the formatter rather than on one attribute, so the handler re-reads value on
    // every attribute-modified event it receives.
    getFormatter().addEventListener("DOMAttrModified", nodeListener, false);
  }

  public void release() {
    getFormatter().removeEventListener("DOMAttrModified", nodeListener, false);
    nodeListener = null;

    value = "";
    initialValue = "";

    textField = null;

    if (eventListener != null) {
      eventListener.setViewRoot(null);
      eventListener.setComponent(null);
      eventListener.setTargetNode(null);
      eventListener = null;
    }

    super.release();
  }


  public String getValue() {
    return value;
  }

  public String getInitialValue() {
    return initialValue;
  }

  public void updateStyle() {
    super.updateStyle();

    int cols = getIntAttribute("size", 1, 10);
    value = getAttribute("value", "");

    if (usesSwing()) {
      // setText fires the document listener, which writes the same text back to the attribute;
      // NodeListener then finds field and value equal and stops there. Caret 0 keeps the start of
      // the text in view.
      textField.setText(value);
      textField.setCaretPosition(0);
      textField.setColumns(Math.max(0, cols));
      textField.setFont(getFont());
      textField.setForeground(getColor());
      textField.setMargin(new Insets(0, 0, 0, 0));
      // With a page style the Swing border and background are dropped and the element draws a
      // replacement border through overrideBorder instead.
      if (hasUserDefinedStyle()) {
        textField.setBorder(BorderFactory.createEmptyBorder());
        textField.setOpaque(false);
        overrideBorder(2, (short)173, formatter.getSilver());
      } else {
        // Without a page style the border is a fresh field's look-and-feel border with the
        // element's left and right padding inside it.
        textField.setBorder(new CompoundBorder(new TextField().getBorder(), new EmptyBorder(0, getPadding().left, 0, getPadding().right)));
        textField.setOpaque(true);
      }

      // Width comes from the overridden getPreferredSize below, which counts columns.
      Dimension d = textField.getPreferredSize();
      setWidth(d.width);
      setHeight(d.height);
    } else {
      overrideBorder(2, (short)173, formatter.getSilver());

      textLayout.setModelFromString(value);
      textLayout.setColor(getColor());
      textLayout.setFont(getFont());
      textLayout.setFontRenderContext(getFontRenderContext());
      textLayout.setPreferredWidth(getPreferredWidth());
      textLayout.setPreferredHeight(getPreferredHeight());
      textLayout.setAutoWidth(hasROWidth());
      textLayout.setAutoHeight(hasROHeight());
      textLayout.setColumns(cols);
      textLayout.setRows(1);
      textLayout.setWrap(hasROHeight());
      textLayout.setBorderWidth(0);
      textLayout.setPadding(new Insets(0, 0, 0, 0));

      // A user background lets the formatter's background fill the text area; otherwise the
      // computed background fills both the text area and the view.
      if (hasUserDefinedBackground()) {
        textLayout.setBackgroundColor(formatter.getBackgroundColor());
      } else {
        textLayout.setBackgroundColor(getBackgroundColor());
        formatter.getView().setBackgroundColor(getBackgroundColor());
      }
      textLayout.layout();

      // The element takes the layout's content-box size, which excludes the layout's zero border
      // and padding.
      setWidth(textLayout.getBoxContentWidth());
      setHeight(textLayout.getBoxContentHeight());
    }
  }

  public void layout(int cbWidth, int cbHeight) {
    if (usesSwing()) {
      Dimension d = textField.getPreferredSize();
      setWidth(d.width);
      setHeight(d.height);
    } else {
      textLayout.setPreferredWidth(getPreferredWidth());
      textLayout.setPreferredHeight(getPreferredHeight());
      textLayout.layout();
      setWidth(textLayout.getBoxContentWidth());
      setHeight(textLayout.getBoxContentHeight());
    }
  }

  public void paint(Graphics2D g2d) {
    // Used in layout mode, where textLayout exists.
    textLayout.paint(g2d);
  }

  public JComponent getComponent() {
    return textField;
  }

  /**
   * Writing the attribute triggers NodeListener, which updates the field or repaints.
   */
  public void reset() {
    setAttribute("value", initialValue);
  }

  //
  // Package classes
  //

  final class TextField extends JTextField {

    public TextField() {
      super();
      getDocument().addDocumentListener(new TextDocumentListener());
      addActionListener(new TextActionListener());
    }

    public void updateUI() {
      super.updateUI();

      if (textField != null) getFormatter().restyle();
    }

    /**
     * Half the font size per column: a 12-point font gives 6 pixels.
     */
    protected int getColumnWidth() {
      return Math.round(getFont().getSize2D() / 2);
    }

    /**
     * With 10 columns, a 12-point font and insets of 2 on each side the width is 10*6 + 2 + 2 + 24
     * = 88; height stays Swing's, and zero columns keep Swing's width as well.
     */
    public Dimension getPreferredSize() {
      Dimension result = super.getPreferredSize();
      int columns = getColumns();
      if (columns != 0) {
        Insets insets = getInsets();
        result.width = columns * getColumnWidth() + insets.left + insets.right + Math.round(getFont().getSize2D() * 2);
      }
      return result;
    }

    private class TextDocumentListener implements DocumentListener {

      public void changedUpdate(DocumentEvent e) {
        update();
      }

      public void insertUpdate(DocumentEvent e) {
        update();
      }

      public void removeUpdate(DocumentEvent e) {
        update();
      }

      /**
       * Every insert, remove or change writes the whole text back, so the attribute follows each
       * keystroke.
       */
      public void update() {
        setAttribute("value", textField.getText());
      }

    }

    private class TextActionListener implements ActionListener {

      /**
       * Enter submits the form with a null submitter node.
       */
      public void actionPerformed(ActionEvent e) {
        XHTMLModule xhtmlModule = getXHTMLModule();
        if (xhtmlModule != null) xhtmlModule.submit(getForm(), null);
      }

    }


  }

  final class NodeListener implements EventListener {

    public void handleEvent(Event e) {
      // Refreshes value on any attribute change; in layout mode only a repaint follows.
      value = getAttribute("value", "");
      if (textField != null) {
        // Text already equal to the value came from the field itself and is not written back.
        if (!value.equals(textField.getText())) textField.setText(value);
      } else {
        getFormatter().repaint();
      }
    }

  }

}
