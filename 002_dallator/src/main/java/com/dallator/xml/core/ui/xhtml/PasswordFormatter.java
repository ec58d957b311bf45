/*
 * Renders an XHTML password input in one of two modes, picked by isXhtmlActive() in initialize().
 * In the Swing mode a PasswordField is styled from CSS and returned by getComponent(). In the
 * other mode a ListBoxRenderer draws a row of asterisks and paint() draws it. The value attribute
 * of the DOM node holds the value in both modes. Typing writes it through the document listener,
 * and DOM changes come back through PasswordAttrListener. initialize() must run before
 * updateComputedValues() or measure(), because those use whichever renderer initialize() created.
 * Sizes are stored with setStoredWidth/Height for the owning FormElementFormatter to report.
 */
package com.dallator.xml.core.ui.xhtml;

import com.dallator.xml.core.view.css.BoxFormatter.ComponentListenerBinder;
import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.Component;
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

import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

public class PasswordFormatter extends SizedFormElement {
    /**
     * Fallback column count passed to getIntAttribute2 when the size attribute gives none.
     */
    private static final int DEFAULT_COLUMNS = 10;
    /**
     * Last value read from the value attribute. It is refreshed on each style update and each
     * attribute change.
     */
    private String currentValue = "";
    private String initialValue = "";
    /**
     * Kept so dispose() can remove exactly the listener instance that initialize() registered.
     */
    private PasswordAttrListener attrListener;
    private ListBoxRenderer textLayout;
    private PasswordField passwordField;
    /**
     * Binds the Swing field and the DOM node for CSS handling. It is only set in the Swing mode,
     * which is why dispose() checks it for null.
     */
    private ComponentListenerBinder cssStyle;

    public PasswordFormatter(FormElementFormatter element) {
        super(element);
    }

    @Override
    public void initialize() {
        super.initialize();

        if (isXhtmlActive()) {
            passwordField = new PasswordField();
            cssStyle = new ComponentListenerBinder();
            cssStyle.setView((ViewRoot) null);
            cssStyle.setComponent(passwordField);
            cssStyle.setNode(getNode());
        } else {
            textLayout = new ListBoxRenderer(getFormElement());
        }

        // The listener is registered in both modes: in Swing mode it updates the field, and
        // otherwise it triggers a repaint.
        attrListener = new PasswordAttrListener();
        getFormElement().addEventListener("DOMAttrModified", attrListener, false);
    }

    @Override
    public void dispose() {
        // The listener is removed first, so no attribute event reaches a half-cleared formatter
        // while the fields below are reset.
        getFormElement().removeEventListener("DOMAttrModified", attrListener, false);
        attrListener = null;
        currentValue = "";
        initialValue = "";

        passwordField = null;
        // The binder's view, component and node are unset before it is dropped, so it holds no
        // references to the disposed field or node.
        if (cssStyle != null) {
            cssStyle.setView((ViewRoot) null);
            cssStyle.setComponent((Component) null);
            cssStyle.setNode((Node) null);
            cssStyle = null;
        }

        super.dispose();
    }

    // DOM -> HTML
    public String getInitialValue() {
        return initialValue;
    }

    // HTML -> GUI
    public String getDefaultValue() {
        return initialValue;
    }

    // conversion
    @Override
    public void updateComputedValues() {
        super.updateComputedValues();

        // setup our text renderer with the new values
        int size = getIntAttribute2("size", 1, DEFAULT_COLUMNS);
        currentValue = getAttribute("value", "");

        if (isXhtmlActive()) {
            // The caret is moved to 0 after setText so a long value shows from its start.
            passwordField.setText(currentValue);
            passwordField.setCaretPosition(0);
            // The size is clamped at zero because JTextField rejects a negative column count.
            passwordField.setColumns(Math.max(0, size));
            passwordField.setFont(getFont3());
            passwordField.setForeground(getColor());
            passwordField.setMargin(new Insets(0, 0, 0, 0));
            // With a CSS border the Swing border is replaced by an empty one and the field turns
            // transparent, so the border drawn by setBorder on the box shows through.
            if (isCustomBorder()) {
                passwordField.setBorder(new EmptyBorder(0, 0, 0, 0));
                passwordField.setOpaque(false);
                setBorder(2, (short) 179, formElement.getSilver());
            } else {
                // A fresh PasswordField supplies the look-and-feel's default border. The CSS left
                // and right padding is then wrapped inside it.
                Border border = new PasswordField().getBorder();

                passwordField.setBorder(new CompoundBorder(border, new EmptyBorder(0, getPadding().left, 0, getPadding().right)));
                passwordField.setOpaque(true);
            }

            // The preferred size becomes the intrinsic size that FormElementFormatter reports for
            // layout.
            Dimension dim = passwordField.getPreferredSize();
            setStoredWidth(dim.width);
            setStoredHeight(dim.height);
        } else {
            // The value is masked with one '*' per character, so "abc" is drawn as "***" and the
            // real text never reaches the renderer.
            StringBuffer buffer = new StringBuffer(currentValue.length() + 2);
            for (int i = 0; i < currentValue.length(); i++) {
                buffer.append('*');
            }
            textLayout.setText(buffer.toString());

            // create a default border
            setBorder(2, (short) 179, formElement.getSilver());

            textLayout.setTextColor(getColor());
            textLayout.setFont(getFont3());
            textLayout.setFontRenderContext(getFontRenderContext2());

            // set sizing
            textLayout.setFixedWidth(getCssWidth());
            textLayout.setFixedHeight(getCssHeight());
            textLayout.setAutoWidth(isAutoWidth());
            textLayout.setAutoHeight(isAutoHeight());

            // The column count from the size attribute sets the spacing factor. Wrapping is off
            // and the renderer is kept to one visible row.
            textLayout.setSpacingFactor(size);
            textLayout.setVisibleRows(1);
            textLayout.setWrapText(false);
            textLayout.setPadding(0);
            textLayout.setMargin(new Insets(0, 0, 0, 0));

            // Without a CSS background both the renderer and the surrounding box are painted
            // white, so the box matches the field face.
            if (hasCustomBackground()) {
                textLayout.setBackgroundColor(formElement.getBackgroundColor());
            } else {
                textLayout.setBackgroundColor(getWhiteColor());

                formElement.getBoxView().setBackgroundColor(getWhiteColor());
            }

            // The stored size is taken from the renderer after computeLayout, so it reflects the
            // text, font and CSS sizes set above.
            textLayout.computeLayout();
            setStoredWidth(textLayout.getTextWidth());
            setStoredHeight(textLayout.getTextHeight());
        }
    }

    @Override
    public void measure(int availWidth, int availHeight) {
        // In Swing mode the available space is ignored and the field's preferred size is used.
        // Otherwise only the CSS width and height are re-applied before the layout is recomputed.
        if (isXhtmlActive()) {
            Dimension dim = passwordField.getPreferredSize();
            setStoredWidth(dim.width);
            setStoredHeight(dim.height);
        } else {
            // set sizing
            textLayout.setFixedWidth(getCssWidth());
            textLayout.setFixedHeight(getCssHeight());

            textLayout.computeLayout();
            setStoredWidth(textLayout.getTextWidth());
            setStoredHeight(textLayout.getTextHeight());
        }
    }

    @Override
    public void paint(Graphics2D graphics) {
        textLayout.paint(graphics);

    }

    // implementation of the abstract method
    @Override
    public JComponent getComponent() {
        return passwordField;
    }

    // implementation of the abstract method
    @Override
    public void applyValue() {
        // Writes the initial value back to the value attribute. The attribute listener then
        // carries it into the Swing field.
        setAttribute("value", initialValue);
    }

    /**
     * Reacts to any attribute change on the element and re-reads the value attribute.
     */
    final class PasswordAttrListener implements EventListener {
        @Override
        public void handleEvent(Event event) {
            currentValue = getAttribute("value", "");
            if (passwordField != null) {
                // The field is only updated when its text differs. Typing already wrote that text
                // to the attribute through syncValue, and setting it again would re-enter the
                // document from its own listener.
                if (!currentValue.equals(new String(passwordField.getPassword()))) {
                    passwordField.setText(currentValue);
                }
            } else {
                // With no Swing field the box is repainted so the drawn asterisks follow the
                // attribute.
                getFormElement().repaint();
            }
        }
    }

    /**
     * Swing password field that copies every edit into the DOM and submits the form on its action
     * event, which Enter fires.
     */
    final class PasswordField extends JPasswordField {
        public PasswordField() {
            getDocument().addDocumentListener(new PasswordDocumentListener());
            addActionListener(new PasswordActionListener());
        }

        @Override
        public void updateUI() {
            // updateUI runs on look-and-feel changes and during construction. Restyling
            // re-measures the box under the new UI, and it is skipped while no form element is
            // attached.
            super.updateUI();
            if (getFormElement() != null) {
                getFormElement().restyle();
            }
        }

        final class PasswordDocumentListener implements DocumentListener {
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

            /**
             * Each insert, remove or attribute change copies the full password text into the value
             * attribute. That fires DOMAttrModified, which PasswordAttrListener then sees as equal
             * to the field.
             */
            public void syncValue() {
                setAttribute("value", new String(passwordField.getPassword()));
            }
        }

        final class PasswordActionListener implements ActionListener {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Submits the enclosing form with no submitter node. Without a submitter module,
                // pressing Enter does nothing.
                FormSubmitter xhtmlModule = getXHTMLModule();
                if (xhtmlModule != null) {
                    Node form = getForm();
                    xhtmlModule.submit(form, null);
                }
            }
        }
    }
}
