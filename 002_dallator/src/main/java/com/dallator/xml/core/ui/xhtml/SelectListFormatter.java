/*
 * Renders an XHTML select as a list box, with options read from the option children of the node
 * into a shared list model and selection model. In Swing mode a JList inside an always-scrolling
 * pane uses those models, and selection changes are written back as selected attributes on the
 * options. In the other mode a ListBoxRenderer draws the same models. savedSelection records the
 * selection found at load time, and applyValue() restores it. initialize() must run before
 * styling, measuring or applyValue(), because it builds the components and fills the models.
 */
package com.dallator.xml.core.ui.xhtml;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.w3c.dom.Node;

import com.dallator.util.dom.DomUtil;

public class SelectListFormatter extends BaseFormControl {
    // GUI
    private ListScrollPane scrollPane = null;
    /**
     * Only created in Swing mode, and it shares the items and selection models below.
     */
    private JList list = null;

    // SELECT -> LIST
    private DefaultListModel items = new DefaultListModel();
    /**
     * Used by both the JList and the ListBoxRenderer, so either mode shows the same selected
     * indices.
     */
    private DefaultListSelectionModel selection = new DefaultListSelectionModel();

    // HTML -> RESET
    private DefaultListSelectionModel savedSelection = new DefaultListSelectionModel();
    private ListBoxRenderer selectLayout = null;

    public SelectListFormatter(FormElementFormatter element) {
        super(element);
    }

    @Override
    public void initialize() {
        super.initialize();

        if (isXhtmlActive()) {
            list = new JList();
            list.setModel(items);
            list.setSelectionModel(selection);
            scrollPane = new ListScrollPane();
            scrollPane.setViewportView(list);
        } else {
            selectLayout = new ListBoxRenderer(getFormElement());
        }

        // Options are loaded before the selection listener is added, so the initial selection does
        // not write selected attributes back to the DOM.
        loadOptions();

        if (isXhtmlActive()) {
            selection.addListSelectionListener(new SelectionChangeListener());
        }
    }

    @Override
    public void dispose() {
        list = null;
        items = null;
        selection = null;
        savedSelection = null;

        super.dispose();
    }

    // service
    public ListModel getItemModel() {
        return items;
    }

    // service
    public ListSelectionModel getSelectionModel() {
        return selection;
    }

    // service
    public ListSelectionModel getSavedSelectionModel() {
        return savedSelection;
    }

    /**
     * Update the renderer (sizing and font).
     */
    @Override
    public void updateComputedValues() {
        super.updateComputedValues();

        // The visible row count comes from size, at least 1 and defaulting to 2. For example, "0"
        // gives 1, and a missing or non-numeric value gives 2.
        int visibleRows = getFormElement().getIntAttribute("size", 1, 2);

        if (isXhtmlActive()) {
            list.setVisibleRowCount(visibleRows);
            list.setFont(getFont3());
            list.setForeground(getColor());

            // With a CSS border, the list, scroll pane and viewport are all made transparent and
            // borderless. The CSS background shows through, and OptionCellRenderer keeps
            // unselected rows transparent too.
            if (isCustomBorder()) {
                list.setOpaque(false);
                list.setBorder(BorderFactory.createEmptyBorder());
                list.setBackground(formElement.getBackgroundColor());
                list.setCellRenderer(new OptionCellRenderer());

                scrollPane.setOpaque(false);
                scrollPane.setBorder(BorderFactory.createEmptyBorder());
                scrollPane.setBackground(formElement.getBackgroundColor());
                JViewport viewport = scrollPane.getViewport();
                viewport.setOpaque(false);
                viewport.setBackground(formElement.getBackgroundColor());

                setBorder(2, (short) 179, formElement.getSilver());
            } else {
                // Fresh JList and JScrollPane instances supply the look-and-feel defaults for the
                // border, background and cell renderer.
                JList defaultList = new JList();
                JScrollPane defaultPane = new JScrollPane();

                list.setOpaque(true);
                list.setBorder(defaultList.getBorder());
                list.setBackground(defaultList.getBackground());
                list.setCellRenderer(defaultList.getCellRenderer());

                Border border = createBorder(defaultPane);

                scrollPane.setOpaque(true);
                scrollPane.setBorder(border);
                scrollPane.setBackground(defaultPane.getBackground());
                JViewport viewport = scrollPane.getViewport();
                viewport.setOpaque(true);
                viewport.setBackground(defaultPane.getViewport().getBackground());

                // The compound border's insets, which include the CSS padding, become the box's
                // border widths so the layout reserves that space.
                Insets borderInsets = border.getBorderInsets(scrollPane);
                setBorders(borderInsets.top, borderInsets.right, borderInsets.bottom, borderInsets.left, (short) 1, formElement.getSilver());
            }

            Dimension dim = scrollPane.getPreferredSize();
            setStoredWidth(dim.width);
            setStoredHeight(dim.height);
        } else {
            setBorder(2, (short) 179, formElement.getSilver());

            selectLayout.setModel(items);
            selectLayout.setTextColor(getColor());
            selectLayout.setFont(getFont3());
            selectLayout.setFontRenderContext(getFontRenderContext2());

            // set sizing
            selectLayout.setFixedWidth(getCssWidth());
            selectLayout.setFixedHeight(getCssHeight());
            // Width always grows to fit the text, while height follows the CSS auto setting.
            // Wrapping is on and the row count comes from size.
            selectLayout.setAutoWidth(true);
            selectLayout.setAutoHeight(isAutoHeight());

            selectLayout.setSpacingFactor(10);
            selectLayout.setVisibleRows(visibleRows);
            selectLayout.setWrapText(true);
            selectLayout.setSelectionModel(selection);
            selectLayout.setPadding(0);
            selectLayout.setMargin(new Insets(0, 0, 0, 0));

            if (hasCustomBackground()) {
                selectLayout.setBackgroundColor(formElement.getBackgroundColor());
            } else {
                selectLayout.setBackgroundColor(getWhiteColor());

                // Without a CSS background the box behind the renderer is painted white as well.
                formElement.getBoxView().setBackgroundColor(getWhiteColor());
            }

            selectLayout.computeLayout();
            setStoredWidth(selectLayout.getTextWidth());
            setStoredHeight(selectLayout.getTextHeight());
        }
    }

    @Override
    public void measure(int availWidth, int availHeight) {
        // set sizing
        if (isXhtmlActive()) {
            // In Swing mode the available space is ignored and the scroll pane's preferred size is
            // used.
            Dimension dim = scrollPane.getPreferredSize();
            setStoredWidth(dim.width);
            setStoredHeight(dim.height);
        } else {
            selectLayout.setFixedWidth(getCssWidth());
            selectLayout.setFixedHeight(getCssHeight());

            selectLayout.computeLayout();
            setStoredWidth(selectLayout.getTextWidth());
            setStoredHeight(selectLayout.getTextHeight());
        }
    }

    @Override
    public void paint(Graphics2D graphics) {
        selectLayout.paint(graphics);
    }

    // Swing component shown for the element
    @Override
    public JComponent getComponent() {
        return scrollPane;
    }

    // restore the saved selection
    @Override
    public void applyValue() {
        // Clears the list first so only saved indices stay selected. With nothing saved, the min
        // and max indices are both -1 and the loop adds nothing.
        list.clearSelection();

        int minSelectionIndex = savedSelection.getMinSelectionIndex();
        int maxSelectionIndex = savedSelection.getMaxSelectionIndex();
        // Walks the saved range one index at a time, because a multiple selection may have gaps.
        // For example, a saved {1,3} selects 1 and 3 but not 2.
        for (int i = minSelectionIndex; i <= maxSelectionIndex; i++) {
            if (savedSelection.isSelectedIndex(i)) {
                list.addSelectionInterval(i, i);
            }
        }
    }

    private void loadOptions() {
        // Rebuilds the models from scratch from the current option children.
        items.removeAllElements();
        selection.clearSelection();

        // Any multiple attribute, whatever its value, enables multi-interval selection. Otherwise
        // only one row can be selected.
        boolean multiple = getAttribute("multiple", null) != null;
        if (multiple) {
            selection.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        } else {
            selection.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        }

        int index = 0;
        boolean selected = false;
        Node node = getNode().getFirstChild();
        while (node != null) {
            // Only children named option (any case) are counted. The index therefore matches model
            // rows even when text or other nodes sit between them.
            if (node.getNodeName().equalsIgnoreCase("option")) {
                items.addElement(DomUtil.getTextContent(node).trim());
                if (DomUtil.getAttribute(node, "selected", null, true) != null) {

                    // In single mode only the first option marked selected is kept, and later
                    // marks are removed from the DOM. For example, marks on options 0 and 2 select
                    // row 0 and strip the attribute from option 2.
                    if ((multiple) || (!selected)) {
                        selected = true;
                        selection.addSelectionInterval(index, index);
                        savedSelection.addSelectionInterval(index, index);
                    } else {
                        DomUtil.removeAttribute(node, "selected", true);
                    }
                }
                index++;
            }
            node = node.getNextSibling();
        }
    }

    // sync the list selection back to the DOM
    private void syncSelection() {
        // Walks the options in the same order as loadOptions, so each model index maps to the same
        // option node.
        Node node = getNode().getFirstChild();
        int index = 0;
        while (node != null) {
            if (node.getNodeName().equalsIgnoreCase("option")) {
                boolean isSelected = list.isSelectedIndex(index);
                boolean isMarked = DomUtil.getAttribute(node, "selected", null, true) != null;
                // Attributes are touched only when the list and the DOM disagree, which avoids
                // redundant DOM mutation events.
                if (isSelected && (!isMarked)) {
                    DomUtil.setAttribute(node, "selected", "selected", true);
                } else if ((!isSelected) && isMarked) {
                    DomUtil.removeAttribute(node, "selected", true);
                }

                index++;
            }
            node = node.getNextSibling();
        }
    }

    /**
     * Wraps the pane's default border, or an empty one if the pane has none, around an empty
     * border sized from the CSS padding. A null padding counts as zero.
     */
    private Border createBorder(JScrollPane pane) {
        Border border = pane.getBorder();

        if (border == null) {
            border = BorderFactory.createEmptyBorder();
        }
        Insets padding = getPadding();
        if (padding == null) {
            padding = new Insets(0, 0, 0, 0);
        }
        return new CompoundBorder(border, new EmptyBorder(padding.top, padding.left, padding.bottom, padding.right));
    }

    /**
     * An implementation of the Swing JList class.
     */
    private class SelectList extends JList {
    }

    /**
     * Sync the selection model back to the DOM of the element.
     */
    private class SelectionChangeListener implements ListSelectionListener {
        @Override
        public void valueChanged(ListSelectionEvent event) {
            syncSelection();
        }
    }

    private class OptionCellRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            // Only selected cells are opaque, so unselected rows show the transparent list
            // background used with custom borders.
            label.setOpaque(isSelected);
            return label;
        }
    }

    private class ListScrollPane extends JScrollPane {
        public ListScrollPane() {
            // The vertical scroll bar is always shown, so the preferred width does not change with
            // the option count.
            setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        }

        @Override
        public void updateUI() {
            super.updateUI();
            // A look-and-feel change alters the pane's size and borders, so the owning box is
            // restyled.
            getFormElement().restyle();
        }
    }
}
