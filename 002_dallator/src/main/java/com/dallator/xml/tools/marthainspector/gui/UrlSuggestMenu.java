/*
 * Shows a popup list of URLs taken from the input field's source manager, below a text field.
 * Opening the popup builds the list model, either as the whole URL list or filtered and ranked by
 * the current filter text; closing it clears the filter and empties the model. Moving the mouse
 * selects the row under it, and each selection change is reported back to the field. A left click
 * hides the popup, puts the chosen URL into the field and fires the field's action. The cell
 * renderer reads the same filterText field to decide which part of each row to draw highlighted.
 */
package com.dallator.xml.tools.marthainspector.gui;

import com.dallator.util.StringUtils;
import com.dallator.util.awt.Painter;
import com.dallator.util.beans.ObservableListModel;
import com.dallator.util.swing.ScrollSupport;
import com.dallator.util.text.TextRange;
import com.dallator.xml.tools.marthainspector.XMLSourceManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class UrlSuggestMenu extends JPopupMenu {

    /**
     * The plain font also sets the row height in the constructor; the bold font is used only for
     * the highlighted part of a row.
     */
    Font font = new Font("SansSerif", Font.PLAIN, 15);
    Font boldFont = new Font("SansSerif", Font.BOLD, 15);

    UrlField inputField;
    JList list;
    ScrollSupport scrollSupport;
    JScrollPane scrollPane;
    /**
     * Null means no filter; it is reset to null each time the popup closes.
     */
    String filterText;

    public UrlSuggestMenu( UrlField field) {
        this.inputField = field;

        setLayout(new BorderLayout());
        setBorder(new EmptyBorder(0, 0, 0, 0));

        setFocusCycleRoot(true);
        list = new FixedHeightList();
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setVisibleRowCount(14);
        FontRenderContext context = new FontRenderContext(new AffineTransform(), true, false);
        LineMetrics metrics = font.getLineMetrics("Abc", context);
        // Each row is 5/4 of the plain font's line height, rounded; for a line height of 16 the
        // rows are 20 pixels tall.
        list.setFixedCellHeight(Math.round(5f * metrics.getHeight() / 4f));
        list.setCellRenderer(new SuggestionCellRenderer());
        list.addMouseMotionListener(new HoverSelectionListener());
        list.addMouseListener(new ClickSelectionListener());
        list.addMouseWheelListener(new WheelScrollListener());
        // This listener also runs when setModel clears the selection, so the field can be told of
        // a null selection.
        list.addListSelectionListener(new SelectionFilterListener());

        scrollSupport = new ScrollSupport(list);
        scrollSupport.setAnimationSteps(25);

        // new Color(int) takes only the RGB bits, giving an opaque plain Color for the scroll pane
        // and viewport backgrounds.
        Color listBackground = new Color(list.getBackground().getRGB());
        scrollPane = new JScrollPane(list);
        scrollPane.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
        scrollPane.setViewportBorder(new EmptyBorder(2, 2, 2, 2));
        scrollPane.setOpaque(true);
        scrollPane.setBackground(listBackground);
        scrollPane.getViewport().setOpaque(true);
        scrollPane.getViewport().setBackground(listBackground);
        scrollPane.setOpaque(true);
        add(scrollPane, BorderLayout.CENTER);
    }

    public JList getList() {
        return list;
    }

    public void setFilterText(String filterText) {
        // This compares references, not contents, so an equal string passed as a new object still
        // rebuilds the model.
        if (filterText != this.filterText) {
            String oldFilter = this.filterText;
            this.filterText = filterText;
            try {
                // While hidden, only the field changes; the new filter is applied when
                // setVisible(true) builds the model.
                if (isVisible()) {
                    list.setModel(filteredUrlsModel());
                }
            } catch (Throwable x) {
                x.printStackTrace();
            }
            // Swing sends no event when the old and new values are equal.
            firePropertyChange("filterText", oldFilter, filterText);
        }
    }

    public String getFilterText() {
        return filterText;
    }

    public void setVisible(boolean visible) {
        // Showing an already visible popup does nothing, so the model is not rebuilt and the
        // selection is kept.
        if (visible != isVisible()) {
            if (visible) {
                if (filterText != null) {
                    list.setModel(filteredUrlsModel());
                } else {
                    list.setModel(allUrlsModel());
                }
                // Clamps the lead index into 0..size-1: with five rows a lead of -1 becomes 0 and
                // a lead of 7 becomes 4. On an empty model the result is -1, getCellBounds gives
                // null and no scrolling is done.
                int selectedIndex = Math.min(Math.max(0, list.getLeadSelectionIndex()), list.getModel().getSize() - 1);
                list.setSelectedIndex(selectedIndex);
                Rectangle rect = list.getCellBounds(selectedIndex, selectedIndex);
                if (rect != null) {
                    list.scrollRectToVisible(rect);
                }
            } else {
                // The filter is cleared without a property change event.
                filterText = null;
                list.setModel(new DefaultListModel());
            }
            // The model is already in place when the popup is shown or hidden.
            super.setVisible(visible);
        }
    }

    public Dimension getPreferredSize() {
        Dimension size = super.getPreferredSize();
        // The popup is always as wide as the input field; its height comes from the list content.
        size.width = inputField.getWidth();
        return size;
    }

    /**
     * Copies the URLs in their source order; gives an empty model when the field has no source
     * manager.
     */
    private ListModel allUrlsModel() {
        DefaultListModel model = new DefaultListModel();
        ObservableListModel urls = sourceUrlList();
        if (urls != null) {
            for (int i = 0, n = urls.getSize(); i < n; i++) {
                model.addElement(urls.get(i));
            }
        }
        return model;
    }

    // URLs starting with the filter text come first, then URLs containing it anywhere.
    private DefaultListModel filteredUrlsModel() {
        DefaultListModel model = new DefaultListModel();
        ObservableListModel urls = sourceUrlList();
        // filterText must be non-null here. Both sides are lowercased, so ranking ignores case.
        String lowerCaseFilterText = filterText.toLowerCase();
        List<String> leftMatches = new ArrayList<String>();
        List<String> urlMatches = new ArrayList<String>();
        if (urls != null) {
            for (int i = 0, n = urls.getSize(); i < n; i++) {
                String url = (String) urls.get(i);
                String lowerCaseUrl = url.toLowerCase();
                if (lowerCaseUrl.startsWith(lowerCaseFilterText)
                        || lowerCaseUrl.startsWith("http://" + lowerCaseFilterText)
                        || lowerCaseUrl.startsWith("http://www." + lowerCaseFilterText)
                        || lowerCaseUrl.startsWith("file:/" + lowerCaseFilterText)) {
                    leftMatches.add(url);
                } else if (lowerCaseUrl.indexOf(lowerCaseFilterText) != -1){
                    urlMatches.add(url);
                }
            }
        }
        // Each group is sorted on its own by case-sensitive string order, so prefix matches always
        // stay above contains matches.
        Collections.sort(leftMatches);
        for (int i=0, n = leftMatches.size(); i < n; i++) {
            model.addElement(leftMatches.get(i));
        }
        Collections.sort(urlMatches);
        for (int i=0, n = urlMatches.size(); i < n; i++) {
            model.addElement(urlMatches.get(i));
        }
        return model;
    }

    /**
     * Null when the field has no source manager; both model builders then return an empty model.
     */
    private ObservableListModel sourceUrlList() {
        XMLSourceManager sourceManager = inputField.getSourceManager();
        return sourceManager != null ? sourceManager.getUrlList() : null;
    }

    final class HoverSelectionListener extends MouseMotionAdapter {

        public void mouseMoved(MouseEvent e) {
            // locationToIndex gives the nearest row and returns -1 only when the list is empty.
            int index = list.locationToIndex(e.getPoint());
            if (index != -1) {
                list.setSelectedIndex(index);
            }
        }
    }

    final class WheelScrollListener implements MouseWheelListener {

        public void mouseWheelMoved(MouseWheelEvent e) {
            scrollSupport.scrollByMouseWheelEvent(e, true);
        }
    }

    final class ClickSelectionListener extends MouseAdapter {

        public void mouseClicked(MouseEvent e) {
            if (e.getButton() == MouseEvent.BUTTON1) {
                int index = list.locationToIndex(e.getPoint());
                if (index != -1) {
                    String selectedUrl = (String) list.getModel().getElementAt(index);
                    // The URL is read before hiding, because hiding empties the model.
                    setVisible(false);
                    inputField.setText(selectedUrl);
                    // Setting the text and firing the action are left to the field, which acts on
                    // the chosen URL.
                    inputField.fireActionPerformed();
                }
            }
        }
    }

    final class SelectionFilterListener implements ListSelectionListener {

        public void valueChanged(ListSelectionEvent e) {
            // getSelectedValue is null when nothing is selected, and that null is passed on as is.
            inputField.suggestionSelected((String) list.getSelectedValue());
        }
    }

    /**
     * Both unit and block increments equal one row height, so wheel and page scrolling move
     * exactly one row.
     */
    static final class FixedHeightList extends JList {

        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            return getFixedCellHeight();
        }

        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            return getFixedCellHeight();
        }
    }

    final class SuggestionCellRenderer extends JPanel implements ListCellRenderer {

        /**
         * The 1-pixel padding matches the 1-pixel insets of the selected border, so text does not
         * shift when a row becomes selected.
         */
        final Border paddedBorder = new EmptyBorder(1, 1, 1, 1);
        final Border selectedBorder;

        JLabel prefixLabel = new JLabel();
        JLabel matchLabel = new JLabel();
        JLabel suffixLabel = new JLabel();

        /**
         * Set for each row in getListCellRendererComponent and filled in paintComponent; the
         * single renderer instance is reused for every row.
         */
        Paint background;

        public SuggestionCellRenderer() {
            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
            // Not opaque, so the panel's own background paint does not cover the fill done in
            // paintComponent.
            setOpaque(false);

            // Adding 0x3f000000 to an opaque RGB value wraps the alpha byte: 0xff plus 0x3f gives
            // 0x3e, so the border color is translucent.
            selectedBorder = new ColoredLineBorder(Painter.getPainter().getGrayColor(
                    new Color(list.getSelectionBackground().getRGB() + 0x3f000000, true), 50));

            prefixLabel.setFont(font);
            prefixLabel.setBorder(new EmptyBorder(1, 2, 1, 0));

            matchLabel.setFont(font);
            matchLabel.setBorder(new EmptyBorder(1, 0, 1, 0));

            suffixLabel.setFont(font);
            // Padding only on the outer ends and none between the labels, so the three pieces read
            // as one string.
            suffixLabel.setBorder(new EmptyBorder(1, 0, 1, 2));

            add(prefixLabel);
            add(matchLabel);
            add(suffixLabel);
        }

        public void paintComponent(Graphics g) {
            Graphics2D g2d = (Graphics2D) g;
            g2d.setPaint(background);
            // Fills the gradient or solid color first; the labels are then painted over it.
            g2d.fillRect(0, 0, getWidth(), getHeight());
            super.paintComponent(g);
        }

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                                                      boolean cellHasFocus) {
            String text = (String) value;

            Color selectionColor = list.getSelectionBackground();
            setBorder(isSelected ? selectedBorder : paddedBorder);
            setComponentOrientation(list.getComponentOrientation());
            if (isSelected) {
                // The vertical gradient goes from alpha 0x1e at the top to 0x3e at the bottom for
                // an opaque selection color, using the same alpha wrap as the border.
                background = new GradientPaint(
                        0, 0, new Color(selectionColor.getRGB() + 0x1f000000, true),
                        0, getPreferredSize().height - 1, new Color(selectionColor.getRGB() + 0x3f000000, true)
                );
                setForeground(list.getSelectionForeground());
            } else {
                background = list.getBackground();
                setForeground(list.getForeground());
            }

            // With a filter, the first occurrence of the filter text is highlighted; without one,
            // the host of an http URL or the file name of a file URL is.
            if (StringUtils.isNotEmpty(filterText)) {
                TextRange match = findFilterMatch(text);
                if (match != null) {
                    // The labels always use the list foreground, even on selected rows; only the
                    // match gets the darkened selection color in bold.
                    paintHighlight(text, match, list.getForeground(), list.getSelectionBackground().darker(), true);
                } else {
                    paintPlain(text);
                }
            } else {
                TextRange match = findUrlMatch(text);
                if (match != null) {
                    paintHighlight(
                            text, match, list.getForeground(), list.getSelectionBackground().darker(), true
                    );
                } else {
                    paintPlain(text);
                }
            }
            return this;
        }

        /**
         * Splits the text into the parts before, inside and after the range, so the range must lie
         * within the text.
         */
        private void paintHighlight(String text, TextRange match, Color foreground, Color highlight, boolean bold) {
            prefixLabel.setText(text.substring(0, match.index));
            matchLabel.setText(text.substring(match.index, match.getEnd()));
            suffixLabel.setText(text.substring(match.getEnd(), text.length()));

            prefixLabel.setForeground(foreground);
            matchLabel.setForeground(highlight);
            suffixLabel.setForeground(foreground);
            if (bold) {
                matchLabel.setFont(boldFont);
            } else {
                matchLabel.setFont(font);
            }
        }

        /**
         * Clears the other two labels because the reused renderer would otherwise still show the
         * previous row's pieces.
         */
        private void paintPlain(String text) {
            prefixLabel.setText(text);
            matchLabel.setText("");
            suffixLabel.setText("");
            prefixLabel.setForeground(list.getForeground());
            matchLabel.setForeground(list.getForeground());
            suffixLabel.setForeground(list.getForeground());
        }

        /**
         * Matching here is case-sensitive, so a row listed because of a match in a different case
         * finds no match and is drawn plain.
         */
        private TextRange findFilterMatch(String text) {
            if (filterText != null) {
                int matchIndex = text.indexOf(filterText);
                if (matchIndex != -1) {
                    return new TextRange(matchIndex, filterText.length());
                }
            }
            return null;
        }

        /**
         * An http match is tried before a file match, so a text holding both highlights the host.
         */
        private TextRange findUrlMatch(String text) {
            TextRange match;
            match = findHttpMatch(text);
            if (match != null) {
                return match;
            }
            match = findFileMatch(text);
            if (match != null) {
                return match;
            }
            return null;
        }

        private TextRange findHttpMatch(String text) {
            String protocolPrefix = "http://";
            int matchIndex = text.indexOf(protocolPrefix);
            if (matchIndex != -1) {
                int hostStart = matchIndex + protocolPrefix.length();
                int portLoc = text.indexOf("/", hostStart);
                if (portLoc != -1) {
                    return new TextRange(hostStart, portLoc - hostStart);
                } else {
                    return new TextRange(hostStart, text.length() - hostStart);
                }
            }
            return null;
        }

        /**
         * Highlights everything after the last slash or backslash, whichever comes later:
         * "file:/C:/dir/doc.xml" highlights "doc.xml". A text ending in a separator gives an empty
         * range at the end.
         */
        private TextRange findFileMatch(String text) {
            int matchIndex = text.indexOf("file:");
            if (matchIndex != -1) {
                int lastSlash = text.lastIndexOf("/");
                int lastBackSlash = text.lastIndexOf("\\");
                if (lastSlash != -1 || lastBackSlash != -1) {
                    if (lastSlash > lastBackSlash) {
                        return new TextRange(lastSlash + 1, text.length() - (lastSlash + 1));
                    } else {
                        return new TextRange(lastBackSlash + 1, text.length() - (lastBackSlash + 1));
                    }
                }
            }
            return null;
        }
    }

    /**
     * Draws a 1-pixel rectangle whose edges stop short of the corners, leaving the four corner
     * pixels unpainted for a slightly rounded look.
     */
    static final class ColoredLineBorder implements Border {

        final int thickness = 1;

        final Color lineColor;

        public ColoredLineBorder(Color color) {
            lineColor = color;
        }

        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
            Color oldColor = g.getColor();
            g.setColor(lineColor);
            // Top edge:
            g.fillRect(x + 1, y, width - 2, thickness);
            // Bottom edge:
            g.fillRect(x + 1, y + height - thickness, width - 2, thickness);
            // Left edge:
            g.fillRect(x, y + thickness, thickness, height - 2 * thickness);
            // Right Edge:
            g.fillRect(x + width - thickness, y + thickness, thickness, height - 2 * thickness);
            // The previous color is restored because the Graphics object goes on to paint other
            // things.
            g.setColor(oldColor);
        }

        public Insets getBorderInsets(Component c) {
            return new Insets(thickness, thickness, thickness, thickness);
        }

        public boolean isBorderOpaque() {
            // Not opaque, because the corner pixels are left unpainted.
            return false;
        }
    }

}
