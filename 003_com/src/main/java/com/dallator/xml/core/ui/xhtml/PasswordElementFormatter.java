/*
 * Renders an XHTML password input in one of two modes. With the form controller enabled it builds
 * a live JPasswordField. Edits to that field are written into the element's value attribute, and
 * DOMAttrModified events on the element copy the attribute back into the field. Pressing Enter in
 * the field submits the enclosing form. Without the controller it builds a TextLayout2 that shows
 * one asterisk per character and is painted statically. applyStyle and layoutContent set the
 * renderer's width and height from whichever of the two is in use.
 */
package com.dallator.xml.core.ui.xhtml;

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

import com.dallator.xml.core.view.css.invalidation.EventListenerAttacher;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

public class PasswordElementFormatter extends FormElementRenderer {
    /**
     * Cached copy of the value attribute, refreshed by applyStyle and by the attribute listener.
     */
    private String value = "";
    private String initialValue = "";
    private AttributeChangeListener valueListener;
    private TextLayout2 textBox;
    private PasswordInputField passwordField;
    private EventListenerAttacher styleContext;

    public PasswordElementFormatter(FormElementFormatter element) {
        super(element);
    }

    @Override
    public void createControls() {
        super.createControls();

        // Only one of passwordField and textBox is created, so the code after this choice must
        // test the same mode before using either.
        if(isXhtmlEnabled()) {
            passwordField = new PasswordInputField();
            // The null check keeps a second createControls call from attaching the style context a
            // second time; release detaches it.
            if(styleContext == null) {
                styleContext = new EventListenerAttacher();
                styleContext.attach(passwordField, getBoxView().getViewRoot(), getNode());
            }
        }
        else {
            textBox = new TextLayout2(getFormatter());
        }

        // The listener is registered through the formatter, which adds it only when the node is a
        // DOM event target.
        valueListener = new AttributeChangeListener();
        getFormatter().addEventListener("DOMAttrModified", valueListener, false);
    }

    @Override
    public void release() {
        // Removal must pass the same listener object and capture flag used at registration, so
        // valueListener is cleared only afterwards.
        getFormatter().removeEventListener("DOMAttrModified", valueListener, false);
        valueListener = null;

        value = "";
        initialValue = "";

        passwordField = null;
        if(styleContext != null) {
            styleContext.detach();
            styleContext  = null;
        }

        super.release();
    }

    public String getInitialValue() {
        return initialValue;
    }

    public String getDefaultValue() {
        return initialValue;
    }

    @Override
    public void applyStyle() {
        super.applyStyle();

        // Size gets a minimum of 1 and a default of 10, matching the usual width of a text input.
        int size = getIntAttribute2("size", 1, 10);
        value = getAttribute("value", "");

        if(isXhtmlEnabled()) {
            passwordField.setText(value);
            passwordField.setCaretPosition(0);
            passwordField.setColumns(Math.max(0, size));
            passwordField.setFont(getFont2().getFont());
            passwordField.setForeground(getColor());
            passwordField.setMargin(new Insets(0,0,0,0));

            // A decorated field is made transparent and borderless, so the CSS-drawn silver border
            // shows instead of the look-and-feel border.
            if(isDecorated()) {
                passwordField.setBorder(new EmptyBorder(0, 0, 0, 0));
                passwordField.setOpaque(false);
                applyBorder(2, (short) 198, formatter.getSilver());
            }
            else {
                // A throwaway field is built only to read the look-and-feel's default border,
                // which is then wrapped with the CSS left and right padding.
                Border inputFieldBorder = new PasswordInputField().getBorder();
                passwordField.setBorder(new CompoundBorder(inputFieldBorder, new EmptyBorder(0, getPaddingInsets().left, 0, getPaddingInsets().right)));
                passwordField.setOpaque(true);
            }

            // The Swing preferred size becomes the box size, so width follows the column count and
            // font.
            Dimension size2 = passwordField.getPreferredSize();
            setWidth(size2.width);
            setHeight(size2.height);
        }
        else {
            // One asterisk per character hides the value; for example "abc" is shown as "***".
            StringBuffer buffer = new StringBuffer(value.length() + 2);
            for(int i = 0; i < value.length(); i++) {
                buffer.append('*');
            }
            textBox.setText(buffer.toString());

            applyBorder(2, (short) 198, formatter.getSilver());

            textBox.setSelectionColor(getColor());
            textBox.setFont(getFont2());
            textBox.setRenderContext(getFontRenderContext2(), getTransform2());
            textBox.setFixedWidth(getSpecifiedWidth());
            textBox.setAutoWidth(isRoWidthAuto());
            textBox.setAutoHeight(isRoHeightAuto());
            textBox.setColumns(size);
            textBox.setRows(1);
            textBox.setWrapText(false);
            textBox.setPadding(0);
            textBox.setMargin(new Insets(0,0,0,0));
            textBox.setBackground(null);

            textBox.layout();
            setWidth(textBox.getContentWidth());
            float contentHeight = textBox.getContentHeight();
            // The height never falls below the height already set, so a taller specified height is
            // kept.
            if(getHeight3() > contentHeight) {
                contentHeight = getHeight3();
            }
            setHeight(contentHeight);
        }
    }

    @Override
    public void layoutContent(float containingBlockWidth, float containingBlockHeight) {
        if(isXhtmlEnabled()) {
            // In live mode layout ignores the containing block and takes the field's preferred
            // size again.
            Dimension size = passwordField.getPreferredSize();
            setWidth(size.width);
            setHeight(size.height);
        }
        else {
            textBox.setFixedWidth(getSpecifiedWidth());
            textBox.layout();
            setWidth(textBox.getContentWidth());
            setHeight(textBox.getContentHeight());
            // In static mode the text is aligned vertically within the box, which sets the
            // verticalOffset used by paint.
            alignVertically(textBox);
        }
    }

    @Override
    public void paint(Graphics2D g) {
        // Uses textBox, which exists only in static mode; the formatter calls paint only when the
        // controller is missing or disabled.
        textBox.paintAt(g, 0, verticalOffset);
    }

    @Override
    public JComponent getComponent() {
        return passwordField;
    }

    @Override
    public void restoreValue() {
        // Writing the attribute sends DOMAttrModified, and the listener then carries the restored
        // value into a live field.
        setAttribute("value", initialValue);
    }

    //+++ C L A S S E S

    final class AttributeChangeListener implements EventListener {
        @Override
        public void handleEvent(Event e) {
            // Re-reading the attribute keeps the cached value in step with DOM changes from any
            // source.
            value = getAttribute("value", "");
            if(passwordField != null) {
                // The comparison stops the loop between field and attribute: text the field wrote
                // itself is already equal and is not set again.
                if(!value.equals(new String(passwordField.getPassword()))) {
                    passwordField.setText(value);
                }
            }
            else {
                // Without a live field the static text has to be redrawn.
                getFormatter().repaint();
            }
        }
    }

    final class PasswordInputField extends JPasswordField {
        public PasswordInputField() {
            // Every change to the field's text document writes the full password back to the value
            // attribute.
            DocumentListener listener = new DocumentSyncListener();
            this.getDocument().addDocumentListener(listener);
            // JPasswordField fires action events when Enter is pressed, which here submits the
            // form.
            addActionListener(new SubmitActionListener());
        }

        @Override
        public void updateUI() {
            // A look-and-feel change can alter the preferred size, so the box is restyled; the
            // null check covers calls made before the formatter is available.
            super.updateUI();
            if(getFormatter() != null) {
                getFormatter().restyle();
            }
        }

        final class DocumentSyncListener implements DocumentListener {
            @Override
            public void changedUpdate(DocumentEvent e) {
                syncValue();
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                syncValue();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                syncValue();
            }

            public void syncValue() {
                // The char array from getPassword is turned into a String so it can be stored as
                // the attribute value.
                PasswordElementFormatter.this.setAttribute("value", new String(passwordField.getPassword()));
            }
        }

        final class SubmitActionListener implements ActionListener {
            @Override
            public void actionPerformed(ActionEvent ev) {
                FormController controller = PasswordElementFormatter.this.getXHTMLModule();
                if(controller != null) {
                    // The submitting node is null because the submission comes from the text
                    // field, not from a button.
                    controller.submitForm(PasswordElementFormatter.this.getForm(), null);
                }
            }
        }
    }
}
