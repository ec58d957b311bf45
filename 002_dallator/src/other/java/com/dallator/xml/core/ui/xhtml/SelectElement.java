/*
 * Form control for a select element that keeps the option texts in a DefaultComboBoxModel built
 * from the node's option children. With Swing XHTML active it shows a combo box whose picks are
 * written back to the options' selected attributes. Otherwise a ListBoxRenderer draws the list and
 * supplies its measured size. initialize must run first: it builds the model and the widget, loads
 * the options and records the starting index that applyValue restores. selectedIndex changes only
 * in loadOptions and dispose; user picks go to the DOM, not to it.
 */
package com.dallator.xml.core.ui.xhtml;

import com.dallator.util.dom.DomUtil;
import com.dallator.xml.core.view.css.BoxFormatter.ComponentListenerBinder;
import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.ListModel;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

import org.w3c.dom.Node;

/**
 * <select> with its <option> children.
 */
public class SelectElement extends BaseFormElement {
    private StyledComboBox comboBox;
    private DefaultComboBoxModel optionModel = null;
    /**
     * Index of the first option that has a selected attribute, or 0 if none; initialIndex copies
     * it at the end of initialize.
     */
    private int selectedIndex = 0;
    private int initialIndex = 0;
    /**
     * Created only when XHTML is active; dispose detaches it from the view, the component and the
     * node.
     */
    private ComponentListenerBinder cssBinder;
    private ListBoxRenderer renderer = null;

    public SelectElement(FormElementFormatter formElement) {
        super(formElement);
    }

    @Override
    public void initialize() {
        super.initialize();

        // The model is built in both modes because the renderer reads it too.
        optionModel = new DefaultComboBoxModel();

        if (isXhtmlActive()) {
            comboBox = new StyledComboBox();
            comboBox.setModel(optionModel);

            // Bind the combo box to the view and the node
            cssBinder = new ComponentListenerBinder();
            cssBinder.setView(getBoxView().getViewRoot());
            cssBinder.setComponent(comboBox);
            cssBinder.setNode(getNode());
        } else {
            renderer = new ListBoxRenderer(getFormElement());
        }

        // Options are loaded before the action listener is added, so the setSelectedIndex calls
        // inside loadOptions do not run syncSelection.
        loadOptions();
        if (isXhtmlActive()) {
            comboBox.addActionListener(new SelectionListener());
        }
        initialIndex = selectedIndex;
    }

    @Override
    public void dispose() {
        // Resets all state and unbinds the binder only when one exists, which is only in XHTML
        // mode.
        comboBox = null;
        optionModel = null;
        selectedIndex = 0;
        initialIndex = 0;
        if (cssBinder != null) {
            cssBinder.setView((ViewRoot) null);
            cssBinder.setComponent((Component) null);
            cssBinder.setNode((Node) null);
            cssBinder = null;
        }
        super.dispose();
    }

    public ListModel getModel() {
        return optionModel;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public int getInitialIndex() {
        return initialIndex;
    }

    @Override
    public void updateComputedValues() {
        super.updateComputedValues();

        if (isXhtmlActive()) {
            // Font and color come from the caches that super.updateComputedValues has just
            // refreshed, so the super call has to come first.
            comboBox.setFont(getFont3());
            comboBox.setForeground(getColor());
            if (isCustomBorder()) {
                // With custom CSS borders or background the combo box becomes transparent with no
                // Swing border, and default borders of width 2, style 179 and silver go onto the
                // box view's sides that are still "rodefault".
                comboBox.setOpaque(false);
                comboBox.setBackground(getFormElement().
                  getBackgroundColor()
                );
                comboBox.setBorder(BorderFactory.createEmptyBorder());
                setBorder(2, (short) 179,
                  getFormElement().getSilver()
                );
            } else {
                // A new StyledComboBox supplies the look-and-feel background and border; building
                // it runs updateUI, which also restyles the form element.
                StyledComboBox theme = new StyledComboBox();
                comboBox.setOpaque(true);
                comboBox.setBackground(theme.getBackground());
                comboBox.setBorder(createBorder(theme));
            }

            Dimension size = comboBox.getPreferredSize();
            setStoredWidth(size.width);
            setStoredHeight(size.height);
        } else {
            // Without Swing the default border is always applied, and the renderer is set to one
            // visible row with auto width, no padding and no margin; the CSS width and height
            // passed in are -1 when they do not resolve.
            setBorder(2, (short) 179,
              getFormElement().getSilver()
            );

            renderer.setModel(optionModel);
            renderer.setTextColor(getColor());
            renderer.setFont(getFont3());
            renderer.setFontRenderContext(getFontRenderContext2());
            renderer.setFixedWidth(getCssWidth());
            renderer.setFixedHeight(getCssHeight());
            renderer.setAutoWidth(true);
            renderer.setAutoHeight(isAutoHeight());
            renderer.setSpacingFactor(10);
            renderer.setVisibleRows(1);
            renderer.setWrapText(true);
            renderer.setSelectedIndex(selectedIndex);
            renderer.setPadding(0);
            renderer.setMargin(new Insets(0, 0, 0, 0));

            if (hasCustomBackground()) {
                renderer.setBackgroundColor(
                  getFormElement().getBackgroundColor()
                );
            } else {
                // Without a custom background, both the renderer and the box view get the white
                // color.
                renderer.setBackgroundColor(getWhiteColor());
                getFormElement().getBoxView().setBackgroundColor(
                  getWhiteColor()
                );
            }

            renderer.computeLayout();

            // The renderer's text size is stored unless CSS gives a size, following
            // setStoredWidth.
            setStoredWidth(renderer.getTextWidth());
            setStoredHeight(renderer.getTextHeight());
        }
    }

    @Override
    public void measure(int maxWidth, int maxHeight) {
        // Both arguments are ignored; the size is read again from the combo box or recomputed by
        // the renderer.
        if (isXhtmlActive()) {
            Dimension size = comboBox.getPreferredSize();
            setStoredWidth(size.width);
            setStoredHeight(size.height);
        } else {
            renderer.setFixedWidth(getCssWidth());
            renderer.setFixedHeight(getCssHeight());
            renderer.computeLayout();

            setStoredWidth(renderer.getTextWidth());
            setStoredHeight(renderer.getTextHeight());
        }
    }

    @Override
    public void paint(Graphics2D graphics) {
        // Valid only in non-XHTML mode, where the renderer exists.
        renderer.paint(graphics);
    }

    @Override
    public JComponent getComponent() {
        return comboBox;
    }

    @Override
    public void applyValue() {
        // Acts only in XHTML mode; with the renderer the call does nothing.
        if (isXhtmlActive()) {
            comboBox.setSelectedIndex(initialIndex);
        }
    }

    public void loadOptions() {
        // Rebuilds from scratch: the model is cleared and the index reset to 0, which stays when
        // no option is selected.
        optionModel.removeAllElements();
        selectedIndex = 0;

        Node iter = getNode().getFirstChild();
        int index = 0;
        boolean initiallySelectedItemParsed = false;
        
        while (iter != null) {
            // Only direct children named option, in any case, count, and index numbers only those:
            // children option, optgroup, option give indices 0 and 1, and options nested inside
            // other elements are not read.
            if (iter.getNodeName().equalsIgnoreCase("option")) {
                optionModel.addElement(DomUtil.getTextContent(iter).
                  trim()
                );

                if (DomUtil.getAttribute(iter, "selected", null, true) !=
                      null
                ) {

                    // The first selected option wins; any later selected attribute is removed from
                    // the DOM, so if options 1 and 3 are both selected only option 1 stays marked.
                    if (!initiallySelectedItemParsed) {
                        initiallySelectedItemParsed = true;
                        selectedIndex = index;

                        if (isXhtmlActive()) {
                            comboBox.setSelectedIndex(selectedIndex);
                        }
                    } else {
                        // Remove multiple selections
                        DomUtil.removeAttribute(iter, "selected", true);
                    }
                }

                index++;
            }
            iter = iter.getNextSibling();
        }
    }

    //~ Inner Classes

    final class StyledComboBox extends JComboBox {
        @Override
        public void updateUI() {
            super.updateUI();
            getFormElement().restyle();
        }
    }

    final class SelectionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent evt) {
            syncSelection();
        }
    }

    //~ Methods

    void syncSelection() {
        // Writes the combo box selection to the DOM: the option at the selected index gains
        // selected="selected", every other option loses it, and only options whose state differs
        // are touched; a selected index of -1 clears them all. Needs comboBox, so XHTML mode only.
        Node iter = getNode().getFirstChild();
        int index = 0;

        while (iter != null) {
            if (iter.getNodeName().equalsIgnoreCase("option")) {
                boolean selected = comboBox.getSelectedIndex() ==
                  index;

                boolean wasSelected =
                  DomUtil.getAttribute(iter, "selected", null, true) !=
                  null;

                if (selected && !wasSelected) {
                    DomUtil.setAttribute(iter, "selected", "selected", true);
                } else if (!selected && wasSelected) {
                    DomUtil.removeAttribute(iter, "selected", true);
                }

                index++;
            }
            iter = iter.getNextSibling();
        }
    }

    private Border createBorder(StyledComboBox theme) {
        // Falls back to an empty border when the theme has none, then puts the cached padding
        // inside it; EmptyBorder takes top, left, bottom, right, hence the reordered arguments.
        Border border = theme.getBorder();
        if (border == null) {
            border = BorderFactory.createEmptyBorder();
        }
        Insets padding = getPadding();
        if (padding == null) {
            padding = new Insets(0, 0, 0, 0);
        }
        return new CompoundBorder(border, new EmptyBorder(padding.top,
            padding.left, padding.bottom, padding.right));
    }
}
