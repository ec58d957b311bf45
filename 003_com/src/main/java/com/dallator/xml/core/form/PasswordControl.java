package com.dallator.xml.core.form;

import com.dallator.css.CssKeyword;
import com.dallator.xml.core.view.events.ListenerInstaller;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPasswordField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/**
 * Representation of the "password" input of HTML forms: a JPasswordField edits the DOM "value"
 * attribute, or, without a component, a TextBlock paints one asterisk per character of the value.
 * The attribute always keeps the real value; only the display is masked.
 */
public class PasswordControl extends ControlBox {

  private String value = "";
  private String defaultValue = "";
  private DomAttrListener domListener = null;
  private TextBlock fallbackRenderer = null;
  private PasswordWidget passwordField = null;
  private ListenerInstaller binder;


  public PasswordControl(FormElement context) {
    super(context);
  }

  @Override
  public void initComponents() {
    super.initComponents();

    if (hasLayout()) {
      passwordField = new PasswordWidget();

      if (binder == null) {
        binder = new ListenerInstaller();
        binder.install(passwordField, getBoxStyle().getLayoutContext(), getElement());
      }
    } else {
      fallbackRenderer = new TextBlock(getContext());
    }

    domListener = new DomAttrListener();
    getContext().addDomListener("DOMAttrModified", domListener, false);
  }

  @Override
  public void resetComponents() {
    getContext().removeDomListener("DOMAttrModified", domListener, false);
    domListener = null;

    value = "";
    defaultValue = "";
    passwordField = null;

    if (binder != null) {
      binder.uninstall();
      binder = null;
    }

    super.resetComponents();
  }

  public String getValue() {
    return value;
  }

  public String getDefaultValue() {
    return defaultValue;
  }

  @Override
  public void applyStyle() {
    super.applyStyle();

    // size is at least 1 and defaults to 10.
    int size = getIntAttribute("size", 1, 10);
    value = getAttribute("value", "");

    if (hasLayout()) {
      passwordField.setText(value);
      passwordField.setCaretPosition(0);
      passwordField.setColumns(Math.max(0, size));
      passwordField.setFont(getBounds().getFont());
      passwordField.setForeground(getForeground());
      passwordField.setMargin(new Insets(0, 0, 0, 0));

      if (isDecorated()) {
        passwordField.setBorder(BorderFactory.createEmptyBorder());
        passwordField.setOpaque(false);
        applyBorder(2, CssKeyword.INSET, context.getSilverColor());
      } else {
        passwordField.setBorder(new CompoundBorder(new PasswordWidget().getBorder(),
            new EmptyBorder(0, getPadding().left, 0, getPadding().right)));
        passwordField.setOpaque(true);
      }

      Dimension dimension = passwordField.getPreferredSize();
      setMinWidth(dimension.width);
      setMinHeight(dimension.height);
    } else {
      applyBorder(2, CssKeyword.INSET, context.getSilverColor());

      fallbackRenderer.setText(mask(value));
      fallbackRenderer.setTextColor(getForeground());
      fallbackRenderer.setFont(getBounds());
      fallbackRenderer.setRenderContext(getFontRenderContext(), getTransform());
      fallbackRenderer.setAvailableWidth(getMinWidth());
      fallbackRenderer.setAutoWidth(isAutoWidth());
      fallbackRenderer.setAutoHeight(isAutoHeight());
      fallbackRenderer.setColumns(size);
      fallbackRenderer.setRows(1);
      fallbackRenderer.setWrapping(false);
      fallbackRenderer.setSpacing(0.0F);
      fallbackRenderer.setPadding(new Insets(0, 0, 0, 0));
      fallbackRenderer.setBackgroundColor(null);

      fallbackRenderer.layout();

      setMinWidth(fallbackRenderer.getTotalWidth());

      float height = fallbackRenderer.getTotalHeight();
      if (getMinHeight() > height) {
        height = getMinHeight();
      }

      setMinHeight(height);
    }
  }

  /** One asterisk per character, e.g. "abc" is shown as "***". */
  private static String mask(String text) {
    StringBuilder masked = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++) {
      masked.append('*');
    }
    return masked.toString();
  }

  @Override
  public void layoutSize(float ref, float baseline) {
    if (hasLayout()) {
      Dimension dimension = passwordField.getPreferredSize();
      setMinWidth(dimension.width);
      setMinHeight(dimension.height);
    } else {
      fallbackRenderer.setAvailableWidth(getMinWidth());
      fallbackRenderer.layout();

      setMinWidth(fallbackRenderer.getTotalWidth());
      setMinHeight(fallbackRenderer.getTotalHeight());

      adjustBaseline(fallbackRenderer);
    }
  }

  @Override
  public void paint(Graphics2D graphics2D) {
    fallbackRenderer.paint(graphics2D, 0, borderOffset);
  }

  @Override
  public JComponent getComponent() {
    return passwordField;
  }

  @Override
  public void refreshContent() {
    setAttribute("value", defaultValue);
  }


  final class DomAttrListener implements EventListener {

    @Override
    public void handleEvent(Event event) {
      value = getAttribute("value", "");

      if (passwordField != null) {
        passwordField.setText(value);
      } else {
        fallbackRenderer.setText(mask(value));
        getContext().requestRepaint();
      }
    }
  }

  final class PasswordWidget extends JPasswordField {

    public PasswordWidget() {
      getDocument().addDocumentListener(new DocumentHandler());
      addActionListener(new ActionHandler());
    }

    @Override
    public void updateUI() {
      super.updateUI();

      // updateUI() also runs from the constructor, before passwordField is assigned.
      if (passwordField != null) {
        PasswordControl.this.getContext().requestRepaint();
      }
    }

    @Override
    protected int getColumnWidth() {
      return Math.round(getFont().getSize2D() / 2);
    }

    @Override
    public Dimension getPreferredSize() {
      Dimension result = super.getPreferredSize();

      int columns = getColumns();
      if (columns != 0) {
        Insets insets = getInsets();
        result.width = columns * getColumnWidth() + insets.left + insets.right + Math.round(getFont().getSize2D() * 2);
      }

      return result;
    }


    private class DocumentHandler implements DocumentListener {

      @Override
      public void changedUpdate(DocumentEvent e) {
        pushValue();
      }

      @Override
      public void insertUpdate(DocumentEvent e) {
        pushValue();
      }

      @Override
      public void removeUpdate(DocumentEvent e) {
        pushValue();
      }

      public void pushValue() {
        // The typed password itself goes to the attribute; the field masks it on screen.
        setAttribute("value", new String(passwordField.getPassword()));
      }
    }

    private class ActionHandler implements ActionListener {

      @Override
      public void actionPerformed(ActionEvent event) {
        FormManager manager = getLayoutState();
        if (manager != null) {
          manager.submit(getNode(), null);
        }
      }
    }
  }
}
