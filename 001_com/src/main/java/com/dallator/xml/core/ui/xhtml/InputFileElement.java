/*
 * Renders a file-selection input. In Swing mode it is a transparent panel with a text field in the
 * center and a "Browse..." button on the east; otherwise it is a TextLayout drawn by paint().
 * init() builds the objects for the active mode, updateStyle() styles them and sets this element's
 * size, and layout() repeats only the sizing. The field width comes from the size attribute, taken
 * as a column count.
 */
package com.dallator.xml.core.ui.xhtml;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

public class InputFileElement extends InputElement {

    /**
     * Both strings are reset to empty by release() and are returned by the two getters.
     */
    private String value = "";
    private String initialValue = "";
    private TextLayout textLayout = null;
    private JPanel panel = null;
    private TextField textField = null;
    private Button browseButton = null;

    public InputFileElement(FormElementFormatter formatter) {
        super(formatter);
    }

    public void init() {
        super.init();
        if (usesSwing()) {
            panel = new JPanel();
            panel.setOpaque(false);
            panel.setLayout(new BorderLayout());
            textField = new TextField();
            panel.add(textField, BorderLayout.CENTER);
            browseButton = new Button();
            panel.add(browseButton, BorderLayout.EAST);
        } else {
            textLayout = new TextLayout(getFormatter());
        }
    }

    public void release() {
        value = "";
        initialValue = "";
        textField = null;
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
        // Column count taken from the size attribute.
        int columns = getIntAttribute("size", 1, 10);
        String value = getAttribute("value", "");
        if (usesSwing()) {
            // The Swing field is always emptied with its caret at the start, so it never shows the
            // value attribute.
            textField.setText("");
            textField.setCaretPosition(0);
            // Negative counts are clamped to 0, because JTextField.setColumns rejects negative
            // values.
            textField.setColumns(Math.max(0, columns));
            textField.setFont(getFont());
            textField.setForeground(getColor());
            textField.setMargin(new Insets(0, 0, 0, 0));
            // With a user style, the field drops its own border and opacity so the CSS box draws
            // around it.
            if (hasUserDefinedStyle()) {
                textField.setBorder(new EmptyBorder(0, 0, 0, 0));
                textField.setOpaque(false);
                overrideBorder(2, (short) 173, formatter.getSilver());
            } else {
                // A fresh TextField supplies the look-and-feel border, with the CSS left and right
                // padding placed inside it.
                Border border = new TextField().getBorder();
                textField.setBorder(new CompoundBorder(border,
                        new EmptyBorder(0, getPadding().left, 0, getPadding().right)));
                textField.setOpaque(true);
            }
            Dimension textFieldSize = textField.getPreferredSize();
            Dimension buttonSize = browseButton.getPreferredSize();
            // Widths add and the taller part sets the height. A 120x22 field and an 80x24 button
            // give 200x24.
            setWidth(textFieldSize.width + buttonSize.width);
            setHeight(Math.max(textFieldSize.height, buttonSize.height));
        } else {
            // In layout mode the value attribute is shown as the text.
            textLayout.setModelFromString(value);
            textLayout.setColor(getColor());
            textLayout.setFont(getFont());
            textLayout.setFontRenderContext(getFontRenderContext());
            textLayout.setPreferredWidth(getPreferredWidth());
            textLayout.setPreferredHeight(getPreferredHeight());
            textLayout.setAutoWidth(hasROWidth());
            textLayout.setAutoHeight(hasROHeight());
            textLayout.setColumns(columns);
            textLayout.setRows(1);
            // Wrapping follows hasROHeight(), the same flag that turns on auto height.
            textLayout.setWrap(hasROHeight());
            textLayout.setBorderWidth(0);
            textLayout.setPadding(new Insets(0, 0, 0, 0));
            // With a user background the layout uses the formatter's background. Otherwise this
            // element's color goes to both the layout and the view.
            if (hasUserDefinedBackground()) {
                textLayout.setBackgroundColor(formatter.getBackgroundColor());
            } else {
                textLayout.setBackgroundColor(getBackgroundColor());
                formatter.getView().setBackgroundColor(getBackgroundColor());
            }
            overrideBorder(2, (short) 173, formatter.getSilver());
            textLayout.layout();
            // The content box is used because the layout's own border width and padding are zero.
            setWidth(textLayout.getBoxContentWidth());
            setHeight(textLayout.getBoxContentHeight());
        }
    }

    public void layout(int availableWidth, int availableHeight) {
        if (usesSwing()) {
            Dimension textFieldSize = textField.getPreferredSize();
            Dimension buttonSize = browseButton.getPreferredSize();
            setWidth(textFieldSize.width + buttonSize.width);
            setHeight(Math.max(textFieldSize.height, buttonSize.height));
        } else {
            textLayout.setPreferredWidth(getPreferredWidth());
            textLayout.setPreferredHeight(getPreferredHeight());
            textLayout.layout();
            setWidth(textLayout.getBoxContentWidth());
            setHeight(textLayout.getBoxContentHeight());
        }
    }

    public void paint(Graphics2D g2) {
        textLayout.paint(g2);
    }

    /**
     * The panel, not the text field, is the component handed out.
     */
    public JComponent getComponent() {
        return panel;
    }

    public void reset() {
        // do nothing
    }

    public class TextField extends JTextField {

        public void updateUI() {
            super.updateUI();
            getFormatter().restyle();
        }

    }

    public class Button extends JButton {

        /**
         * Fixed margin and label for the browse button.
         */
        public Button() {
            super();
            setMargin(new Insets(2, 4, 2, 4));
            setText("Browse...");
        }

        public void updateUI() {
            super.updateUI();
            getFormatter().restyle();
        }

    }

}
