/*
 * Shows an XHTML textarea element, either as a Swing JTextArea inside a scroll pane or, when Swing
 * is not used, drawn by a TextLayout. init builds the parts for the current mode; in Swing mode it
 * also links an IntrinsicEventListener to the text area, the node and the view root. updateStyle
 * reads the text and size attributes and sizes the element from the widget's preferred size, and
 * layout repeats that sizing. release drops the widgets and unlinks the listener.
 */
package com.dallator.xml.core.ui.xhtml;

import com.dallator.xml.core.view.css.dom.IntrinsicEventListener;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Represents the 'textarea' XHTML element.
 */
public class TextAreaElement extends FormElement {

  /**
   * Text of the node as read by the last updateStyle; edits in the Swing area are not copied here.
   */
  private String value = "";
  private String initialValue = "";
  private JScrollPaneExt scrollPane = null;
  private JTextAreaExt textArea = null;
  /**
   * Created only in Swing mode; release detaches it from the view root, component and node.
   */
  private IntrinsicEventListener eventListener;

  private TextLayout textLayout = null;

  public TextAreaElement(final FormElementFormatter formatter) {
    super(formatter);
  }


  public void init() {
    super.init();
    if (usesSwing()) {
      textArea = new JTextAreaExt();
      scrollPane = new JScrollPaneExt();
      scrollPane.setViewportView(textArea);

      // The event listener is attached to the text area, not to the scroll pane
      eventListener = new IntrinsicEventListener();
      eventListener.setViewRoot(getView().getViewRoot());
      eventListener.setComponent(textArea);
      eventListener.setTargetNode(getNode());
    } else {
      textLayout = new TextLayout(getFormatter());
    }
  }

  public void release() {
    value = "";
    initialValue = "";
    textArea = null;
    scrollPane = null;
    textLayout = null;
    if (eventListener != null) {
      eventListener.setViewRoot(null);
      eventListener.setComponent(null);
      eventListener.setTargetNode(null);
      eventListener = null;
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
    // cols and rows give the text's columns and rows in both modes.
    int cols = getIntAttribute("cols", 1, 20);
    int rows = getIntAttribute("rows", 1, 2);
    // Each call reloads the text from the node into value and initialValue and, in Swing mode,
    // into the text area, so a restyle replaces text typed since.
    value = getTextContent();
    initialValue = value;
    if (usesSwing()) {

      textArea.setText(value);
      // A caret at 0 keeps the view on the first line after the text is replaced.
      textArea.setCaretPosition(0);
      textArea.setColumns(cols);
      textArea.setRows(rows);
      textArea.setFont(getFont());
      textArea.setForeground(getColor());
      textArea.setWrapStyleWord(true);
      textArea.setLineWrap(true);
      // The area and viewport are transparent. With author styles the scroll pane is transparent
      // too, so the CSS box shows. Otherwise the scroll pane paints the area's background behind a
      // default border plus padding.
      textArea.setOpaque(false);
      textArea.setMargin(new Insets(0, 0, 0, 0));

      scrollPane.getViewport().setOpaque(false);

      if (hasUserDefinedStyle()) {
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        scrollPane.setOpaque(false);
        overrideBorder(2, (short)0xad, formatter.getSilver());
      } else {
        // A fresh JScrollPane supplies the look-and-feel default border.
        JScrollPane referenceScrollPane = new JScrollPane();
        scrollPane.setBorder(new CompoundBorder(referenceScrollPane.getBorder(), new EmptyBorder(getPadding().top, getPadding().left, getPadding().bottom, getPadding().right)));
        scrollPane.setBackground(textArea.getBackground());
        scrollPane.setOpaque(true);
      }

      // The element's box takes the scroll pane's preferred size, which follows the columns, rows,
      // font and border set above.
      Dimension dim = scrollPane.getPreferredSize();
      setWidth(dim.width);
      setHeight(dim.height);
    } else {
      overrideBorder(2, (short)0xad, formatter.getSilver());
      textLayout.setModelFromString(value);
      textLayout.setColor(getColor());
      textLayout.setFont(getFont());
      textLayout.setFontRenderContext(getFontRenderContext());
      textLayout.setPreferredWidth(getPreferredWidth());
      textLayout.setPreferredHeight(getPreferredHeight());
      textLayout.setAutoWidth(hasROWidth());
      textLayout.setAutoHeight(hasROHeight());
      textLayout.setColumns(cols);
      textLayout.setRows(rows);
      textLayout.setWrap(true);
      textLayout.setBorderWidth(0);
      textLayout.setPadding(new Insets(0, 0, 0, 0));
      // With a user-defined background, the layout is given null instead of a color; otherwise the
      // element's color goes to both the layout and the view.
      if (hasUserDefinedBackground()) {
        textLayout.setBackgroundColor(null);
      } else {
        textLayout.setBackgroundColor(getBackgroundColor());
        formatter.getView().setBackgroundColor(getBackgroundColor());
      }
      textLayout.layout();
      setWidth(textLayout.getBoxContentWidth());
      setHeight(textLayout.getBoxContentHeight());
    }
  }

  /**
   * Swing mode ignores the containing size and reuses the scroll pane's preferred size; otherwise
   * the text layout is run again with the current preferred size.
   */
  public void layout(int containingWidth, int containingHeight) {
    if (usesSwing()) {
      Dimension dim = scrollPane.getPreferredSize();
      setWidth(dim.width);
      setHeight(dim.height);
    } else {
      textLayout.setPreferredWidth(this.getPreferredWidth());
      textLayout.setPreferredHeight(this.getPreferredHeight());
      textLayout.layout();
      setWidth(textLayout.getBoxContentWidth());
      setHeight(textLayout.getBoxContentHeight());
    }
  }

  public void paint(final Graphics2D g) {
    textLayout.paint(g);
  }

  public JComponent getComponent() {
    return scrollPane;
  }

  /**
   * initialValue holds the node's text content, so reset restores it in the text area. Nothing
   * happens in non-Swing mode.
   */
  public void reset() {
    if (usesSwing()) {
      textArea.setText(initialValue);
      textArea.setCaretPosition(0);
    }
  }


  /**
   * Always shows the vertical scroll bar, and asks the formatter to restyle whenever Swing
   * replaces the pane's UI delegate.
   */
  final class JScrollPaneExt extends JScrollPane {

    public JScrollPaneExt() {
      setVerticalScrollBarPolicy(VERTICAL_SCROLLBAR_ALWAYS);
    }

    public void updateUI() {
      super.updateUI();
      getFormatter().restyle();
    }

  }

  final class JTextAreaExt extends JTextArea {

    public JTextAreaExt() {
      // Define default settings
      setWrapStyleWord(true);
      // The listener receives every insert, remove and attribute change of the area's document.
      getDocument().addDocumentListener(new TextAreaDocumentListener());
    }

    /**
     * Returns true when no column count is set (0); otherwise it gives JTextArea's own answer.
     */
    public boolean getScrollableTracksViewportWidth3() {
      if (getColumns() == 0) {
        return true;
      } else {
        return super.getScrollableTracksViewportWidth();
      }
    }

    /**
     * Same rule for rows: true when the row count is 0, otherwise JTextArea's own answer.
     */
    public boolean getScrollableTracksViewportHeight3() {
      if (getRows() == 0) {
        return true;
      } else {
        return super.getScrollableTracksViewportHeight();
      }
    }


    final class TextAreaDocumentListener implements DocumentListener {

      public void changedUpdate(final DocumentEvent e) {
        updateOnChange();
      }

      public void insertUpdate(final DocumentEvent e) {
        updateOnChange();
      }

      public void removeUpdate(final DocumentEvent e) {
        updateOnChange();
      }

      private void updateOnChange() {
        // Document changes currently trigger no update
      }

    }

  }
  
  
}
