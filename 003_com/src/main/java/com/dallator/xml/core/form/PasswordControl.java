package com.dallator.xml.core.form;

import java.awt.Dimension;

import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Representation of the "password" input of HTML forms: a text field whose JPasswordField edits the
 * DOM "value" attribute, or, without a component, whose fallback paints one asterisk per character
 * of the value on one line. The attribute always keeps the real value; only the display is masked.
 */
public class PasswordControl extends TextFieldControl {

  public PasswordControl(FormElement context) {
    super(context);
  }

  @Override
  protected JTextField createTextField() {
    return new PasswordWidget();
  }

  /** The value goes to the field as it is: a case transform would change the password. */
  @Override
  protected String transformText(String text) {
    return text;
  }

  /** One asterisk per character, e.g. "abc" is shown as "***". */
  @Override
  protected String getFallbackText(String value) {
    return "*".repeat(value.length());
  }

  @Override
  protected boolean isFallbackWrapping() {
    return false;
  }


  final class PasswordWidget extends JPasswordField {

    public PasswordWidget() {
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
}
