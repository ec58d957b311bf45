/*
 * Renders a password input as a JPasswordField subclass in Swing mode, or otherwise as a
 * TextLayout of asterisks. The value attribute is the shared state: updateStyle() and the
 * DOMAttrModified listener read it into the field, and each document change in the field is
 * written back to it. Pressing Enter in the field submits the form. init() registers the attribute
 * listener on the formatter and release() removes it, so the two calls must be paired.
 */
package com.dallator.xml.core.ui.xhtml;

import com.dallator.xml.core.view.css.dom.IntrinsicEventListener;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JPasswordField;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

public class InputPasswordElement extends InputElement {

    /**
     * Cached copy of the value attribute, refreshed by updateStyle() and NodeListener.
     */
    private String value = "";
    private String initialValue = "";
    private NodeListener nodeListener;
    private TextLayout layout;
    private PasswordField passwordField;
    private IntrinsicEventListener intrinsicListener;

    public InputPasswordElement(FormElementFormatter formatter) {
        super(formatter);
    }

    public void init() {
        super.init();
        if (usesSwing()) {
            passwordField = new PasswordField();
            intrinsicListener = new IntrinsicEventListener();
            intrinsicListener.setViewRoot(null);
            intrinsicListener.setComponent(passwordField);
            intrinsicListener.setTargetNode(getNode());
        } else {
            layout = new TextLayout(getFormatter());
        }
        // Registered in both modes. The listener checks passwordField to decide between updating
        // the field and repainting.
        nodeListener = new NodeListener();
        getFormatter().addEventListener("DOMAttrModified", nodeListener, false);
    }

    public void release() {
        // Uses the same event type, listener and capture flag as init(), since removal only
        // matches an identical registration.
        getFormatter().removeEventListener("DOMAttrModified", nodeListener, false);
        nodeListener = null;
        value = "";
        initialValue = "";
        passwordField = null;
        if (intrinsicListener != null) {
            intrinsicListener.setViewRoot(null);
            intrinsicListener.setComponent(null);
            intrinsicListener.setTargetNode(null);
            intrinsicListener = null;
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
        int columns = getIntAttribute("size", 1, 10);
        value = getAttribute("value", "");
        if (usesSwing()) {
            // setText replaces the document content, which fires the document listener and writes
            // the same text back to the value attribute.
            passwordField.setText(value);
            passwordField.setCaretPosition(0);
            // Negative column counts are clamped to 0, which setColumns requires.
            passwordField.setColumns(Math.max(0, columns));
            passwordField.setFont(getFont());
            passwordField.setForeground(getColor());
            passwordField.setMargin(new Insets(0, 0, 0, 0));
            if (hasUserDefinedStyle()) {
                passwordField.setBorder(new EmptyBorder(0, 0, 0, 0));
                passwordField.setOpaque(false);
                overrideBorder(2, (short) 173, formatter.getSilver());
            } else {
                // A fresh PasswordField supplies the look-and-feel border, with the CSS left and
                // right padding placed inside it.
                Border border = new PasswordField().getBorder();
                passwordField.setBorder(new CompoundBorder(border,
                        new EmptyBorder(0, getPadding().left, 0, getPadding().right)));
                passwordField.setOpaque(true);
            }
            Dimension preferredSize = passwordField.getPreferredSize();
            setWidth(preferredSize.width);
            setHeight(preferredSize.height);
        } else {
            // One asterisk per character, so only the length shows: "abc" becomes "***".
            StringBuffer asteriskBuffer = new StringBuffer(value.length() + 2);
            for (int i = 0; i < value.length(); i++) {
                asteriskBuffer.append('*');
            }
            layout.setModelFromString(asteriskBuffer.toString());
            overrideBorder(2, (short) 173, formatter.getSilver());
            layout.setColor(getColor());
            layout.setFont(getFont());
            layout.setFontRenderContext(getFontRenderContext());
            layout.setPreferredWidth(getPreferredWidth());
            layout.setPreferredHeight(getPreferredHeight());
            layout.setAutoWidth(hasROWidth());
            layout.setAutoHeight(hasROHeight());
            layout.setColumns(columns);
            layout.setRows(1);
            // Wrapping is off, keeping the masked text on one row.
            layout.setWrap(false);
            layout.setBorderWidth(0);
            layout.setPadding(new Insets(0, 0, 0, 0));
            // With a user background the layout uses the formatter's background. Otherwise this
            // element's color goes to both the layout and the view.
            if (hasUserDefinedBackground()) {
                layout.setBackgroundColor(formatter.getBackgroundColor());
            } else {
                layout.setBackgroundColor(getBackgroundColor());
                formatter.getView().setBackgroundColor(getBackgroundColor());
            }
            layout.layout();
            // The content box is used because the layout's border width and padding are zero.
            setWidth(layout.getBoxContentWidth());
            setHeight(layout.getBoxContentHeight());
        }
    }

    public void layout(int availableWidth, int availableHeight) {
        if (usesSwing()) {
            Dimension preferredSize = passwordField.getPreferredSize();
            setWidth(preferredSize.width);
            setHeight(preferredSize.height);
        } else {
            layout.setPreferredWidth(getPreferredWidth());
            layout.setPreferredHeight(getPreferredHeight());
            layout.layout();
            setWidth(layout.getBoxContentWidth());
            setHeight(layout.getBoxContentHeight());
        }
    }

    public void paint(Graphics2D g2) {
        layout.paint(g2);
    }

    public JComponent getComponent() {
        return passwordField;
    }

    /**
     * Writes initialValue into the value attribute rather than into the field, so the field
     * changes only through attribute listeners.
     */
    public void reset() {
        setAttribute("value", initialValue);
    }

    /**
     * Runs for every DOMAttrModified event the formatter delivers, without checking which
     * attribute changed, and reloads the cached value from the attribute.
     */
    final class NodeListener implements EventListener {

        public void handleEvent(Event event) {
            value = getAttribute("value", "");
            if (passwordField != null) {
                passwordField.setText(value);
            } else {
                // Without a Swing field, the formatter is asked to repaint instead.
                getFormatter().repaint();
            }
        }

    }

    final class PasswordField extends JPasswordField {

        public PasswordField() {
            getDocument().addDocumentListener(new TextDocumentListener());
            addActionListener(new TextActionListener());
        }

        public void updateUI() {
            super.updateUI();
            // updateUI also runs from the JPasswordField constructor, including for the extra
            // instance built for its border, so restyle is called only when a formatter is
            // available.
            if (getFormatter() != null)
                getFormatter().restyle();
        }

        final class TextDocumentListener implements DocumentListener {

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
             * Each insert, remove or attribute change copies the whole password text into the
             * value attribute.
             */
            public void update() {
                setAttribute("value", new String(passwordField.getPassword()));
            }

        }

        final class TextActionListener implements ActionListener {

            public void actionPerformed(ActionEvent e) {
                // Enter submits the form with null as the source node, and only when an XHTML
                // module exists.
                XHTMLModule module = getXHTMLModule();
                if (module != null) {
                    module.submit(getForm(), null);
                }
            }

        }

    }

}
