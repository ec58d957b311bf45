/*
 * Backs a single-line text input with either a Swing text field (when hasLayout() holds) or a
 * TextBlock drawn by paint(). The element's value attribute is the shared state. applyStyle() and
 * a DOM attribute-modified listener copy it into the field, while a document listener copies each
 * edit back. The settingText flag keeps the field's own update in applyStyle() from echoing into
 * the attribute. Pressing Enter submits through the form manager. refreshContent() writes the
 * default value captured at init back to the attribute. The protected createTextField(),
 * getFallbackText() and isFallbackWrapping() let a subclass change the widget, the painted text
 * and wrapping.
 */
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
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

public class TextFieldControl extends ControlBox {

  private String value = "";
  private String defaultValue = "";
  private DomAttrListener domListener = null;
  private TextBlock fallbackRenderer = null;
  private JTextField textField = null;
  private boolean settingText = false;
  private ListenerInstaller binder;


  public TextFieldControl(FormElement context) {
    super(context);
  }

  @Override
  public void initComponents() {
    super.initComponents();

    if (hasLayout()) {
      // The widget's constructor installs the document and action handlers, so edits are tracked
      // from creation.
      textField = createTextField();

      if (binder == null) {
        binder = new ListenerInstaller();
        binder.install(textField, getBoxStyle().getLayoutContext(), getElement());
      }
    } else {
      fallbackRenderer = new TextBlock(getContext());
    }

    // Captured once per init; refreshContent() restores this value, and applyStyle() never changes
    // it.
    defaultValue = getAttribute("value", "");

    domListener = new DomAttrListener();
    // Listens in the bubbling phase; resetComponents() must pass the same type, listener and
    // capture flag for DOM removal to match.
    getContext().addDomListener("DOMAttrModified", domListener, false);
  }

  @Override
  public void resetComponents() {
    getContext().removeDomListener("DOMAttrModified", domListener, false);
    domListener = null;

    value = "";
    defaultValue = "";
    textField = null;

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

    // Clamped to at least 1, with 10 as the default: size="0" gives 1 column, and no size
    // attribute gives 10.
    int size = getIntAttribute("size", 1, 10);
    value = getAttribute("value", "");

    if (hasLayout()) {
      // The flag stays up only for the setText call, so the document events it fires skip the
      // write-back in pushValue(); the finally clears the flag even if setText throws.
      settingText = true;
      try {
        textField.setText(transformText(value));
      } finally {
        settingText = false;
      }
      // The caret goes back to the start so a long value shows from its beginning.
      textField.setCaretPosition(0);
      textField.setColumns(Math.max(0, size));
      textField.setFont(getBounds().getFont());
      textField.setForeground(getForeground());
      textField.setMargin(new Insets(0, 0, 0, 0));

      if (isDecorated()) {
       textField.setBorder(BorderFactory.createEmptyBorder());
       textField.setOpaque(false);
       applyBorder(2, CssKeyword.INSET, context.getSilverColor());
      } else {
        // A fresh field supplies the look-and-feel border, and an inner empty border adds the
        // element's left and right padding.
        textField.setBorder(new CompoundBorder(createTextField().getBorder(), 
            new EmptyBorder(0, getPadding().left, 0, getPadding().right)));
        textField.setOpaque(true);
      }

      Dimension dimension = textField.getPreferredSize();
      setMinWidth(dimension.width);
      setMinHeight(dimension.height);
    } else {
      applyBorder(2, CssKeyword.INSET, context.getSilverColor());

      fallbackRenderer.setText(getFallbackText(value));
      fallbackRenderer.setTextColor(getForeground());
      fallbackRenderer.setFont(getBounds());
      fallbackRenderer.setRenderContext(getFontRenderContext(), getTransform());
      fallbackRenderer.setAvailableWidth(getMinWidth());
      fallbackRenderer.setAutoWidth(isAutoWidth());
      fallbackRenderer.setAutoHeight(isAutoHeight());
      fallbackRenderer.setColumns(size);
      fallbackRenderer.setRows(1);
      fallbackRenderer.setWrapping(isFallbackWrapping());
      fallbackRenderer.setSpacing(0.0F);
      fallbackRenderer.setPadding(new Insets(0, 0, 0, 0));
      fallbackRenderer.setBackgroundColor(null);

      fallbackRenderer.layout();

      setMinWidth(fallbackRenderer.getTotalWidth());

      float height = fallbackRenderer.getTotalHeight();
      // The fallback height never drops below getMinHeight().
      if (getMinHeight() > height) {
        height = getMinHeight();
      }

      setMinHeight(height);
    }
  }

  /** The Swing field that edits the value; PasswordControl makes a masking one. */
  protected JTextField createTextField() {
    return new TextFieldWidget();
  }

  /** The text that the fallback renderer paints for the value. */
  protected String getFallbackText(String value) {
    return transformText(value);
  }

  /** Whether the fallback renderer wraps the text (only when the height is auto). */
  protected boolean isFallbackWrapping() {
    return isAutoHeight();
  }

  @Override
  public void layoutSize(float ref, float baseline) {
    if (hasLayout()) {
      Dimension dimension = textField.getPreferredSize();
      setMinWidth(dimension.width);
      setMinHeight(dimension.height);
    } else {
      fallbackRenderer.setAvailableWidth(getMinWidth());
      fallbackRenderer.layout();

      setMinWidth(fallbackRenderer.getTotalWidth());
      setMinHeight(fallbackRenderer.getTotalHeight());
      
      // Aligns the box baseline with the renderer's text after the new layout.
      adjustBaseline(fallbackRenderer); 
    }    
  }

  @Override
  public void paint(Graphics2D graphics2D) {
    // Drawn shifted down by borderOffset, so the text sits inside the painted border.
    fallbackRenderer.paint(graphics2D, 0, borderOffset);
  }

  @Override
  public JComponent getComponent() {
    return textField;
  }

  @Override
  public void refreshContent() {
    // Writing the attribute fires DOMAttrModified, and the listener then updates the field or
    // requests a repaint.
    setAttribute("value", defaultValue);
  }


  final class DomAttrListener implements EventListener {

    @Override
    public void handleEvent(Event event) {
      // Any attribute change triggers this listener, so value is re-read each time, not only when
      // value itself changed.
      value = getAttribute("value", "");

      if (textField != null) {
        // The equality check skips setText when the field already holds the attribute's text,
        // which keeps the attribute and the field from bouncing the same value back and forth.
        if (!value.equals(textField.getText())) {
          textField.setText(value);
        }
      } else {
        // Without a Swing field, the painted fallback shows value, so a repaint is enough.
        getContext().requestRepaint();
      }
    }
  }

  final class TextFieldWidget extends JTextField {

    public TextFieldWidget() {
      installHandlers(this);
    }

    @Override
    public void updateUI() {
      super.updateUI();
      requestWidgetRepaint();
    }

    @Override
    protected int getColumnWidth() {
      return columnWidth(this);
    }

    @Override
    public Dimension getPreferredSize() {
      return sizeForColumns(this, super.getPreferredSize());
    }
  }

  /** Called by the widget's constructor: typing writes the value, Enter submits the form. */
  void installHandlers(JTextField field) {
    field.getDocument().addDocumentListener(new DocumentHandler2());
    field.addActionListener(new ActionHandler());
  }

  /** Called by the widget's updateUI(). */
  void requestWidgetRepaint() {
    // textField is null before createTextField() has returned and after a reset; look-and-feel
    // updates in those windows request no repaint.
    if (textField != null) {
      getContext().requestRepaint();
    }
  }

  /**
   * Half the font size, rounded: a 12-point font gives columns 6 pixels wide.
   */
  static int columnWidth(JTextField field) {
    return Math.round(field.getFont().getSize2D() / 2);
  }

  /**
   * With a nonzero column count, the width becomes columns times column width, plus horizontal
   * insets, plus twice the font size. For 10 columns, a 12-point font and insets of 2 each: 60 + 4
   * + 24 = 88. The height stays as Swing computed it.
   */
  static Dimension sizeForColumns(JTextField field, Dimension result) {
    int columns = field.getColumns();
    if (columns != 0) {
      Insets insets = field.getInsets();
      result.width = columns * columnWidth(field) + insets.left + insets.right + Math.round(field.getFont().getSize2D() * 2);
    }

    return result;
  }


  private class DocumentHandler2 implements DocumentListener {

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
      // Every insert, remove or change writes the full text to the attribute (a JPasswordField's
      // getText() gives the typed password itself; only the display is masked).
      if (!settingText) {
        setAttribute("value", textField.getText());
      }
    }
  }

  private class ActionHandler implements ActionListener {

    @Override
    public void actionPerformed(ActionEvent event) {
      // Without a form manager, Enter does nothing.
      FormManager manager = getLayoutState();
      if (manager != null) {
        manager.submit(getNode(), null);
      }
    }
  }
}
