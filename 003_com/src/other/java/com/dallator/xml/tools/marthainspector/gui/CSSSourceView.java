package com.dallator.xml.tools.marthainspector.gui;

import com.dallator.css.dom.CSSImportRuleImpl;
import com.dallator.css.dom.CSSRuleListImpl;
import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSStyleRuleImpl;
import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.dom.CSSStyleSheetListImpl;
import com.dallator.css.dom.Property;
import com.dallator.util.beans.JavaBean;
import com.dallator.util.format.SourceFormatter;
import com.dallator.xml.tools.marthainspector.Application;

import java.awt.BorderLayout;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.w3c.dom.css.CSSRule;

/**
 * View showing the CSS source of the document's style sheets.
 */
public class CSSSourceView
  extends JPanel
  implements JavaBean {
  /***************************************************************************
   * Fields
   **************************************************************************/

  /** Application reference. */
  private Application application = null;
  /** Content panel. */
  private JPanel contentPanel = null;
  /** Split pane for editor and style sheet list. */
  private JSplitPane splitPane = null;
  /** Editor for source code. */
  private com.dallator.edf.editor.SourceEditor editor = null;
  /** Scroll pane of the style sheet list. */
  private javax.swing.JScrollPane ruleListScroll = null;
  /** Style sheet list. */
  private javax.swing.JList ruleList = null;
  /** Stylesheet names. */
  private Vector sourceNames = new Vector();
  /** Stylesheet texts. */
  private Vector sourceTexts = new Vector();
  /**  Edit state of source code. */
  private boolean contentEditable = true;
  /** CSS formatter. */
  private SourceFormatter formatter = new SourceFormatter();

  /***************************************************************************
   * Constructors
   **************************************************************************/

  /**
   * Constructor.
   * @param app Application.
   */
  public CSSSourceView(Application app) {
    // The application is only dereferenced later in create(), so it must be set before create() is
    // called.
    application = app;
    // init layout
    setLayout(new BorderLayout());
    // content panel
    contentPanel = new JPanel();
    contentPanel.setLayout(new BorderLayout());
    add(contentPanel, BorderLayout.CENTER);
    // split panel
    splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true);
    // The split pane stays hidden until init() has filled the source lists, so an empty editor and
    // list are never shown.
    splitPane.setVisible(false);
    contentPanel.add(splitPane, BorderLayout.CENTER);
    // editor
    editor = new com.dallator.edf.editor.SourceEditor(new com.dallator.edf.editor.SourceEditorModel());
    editor.getTextArea().setSyntax(new com.dallator.edf.editor.CSSSyntax());
    editor.getTextArea().setContentEditable(contentEditable);
    ruleList = new JList();
    // The listener is added before any data is set, so the setSelectedIndex(0) call in init()
    // already loads the first style sheet into the editor.
    ruleList.addListSelectionListener(new SelectionHandler());
    ruleListScroll = new JScrollPane(ruleList);
    splitPane.setLeftComponent(editor);
    splitPane.setRightComponent(ruleListScroll);
    // The divider location is in pixels; 800 leaves the editor most of the width and the list a
    // narrow strip on the right.
    splitPane.setDividerLocation(800);
    splitPane.setFocusable(false);
  }

  /***************************************************************************
   * Methods
   **************************************************************************/

  /** Bean initializer. */
  public void create() {
    // This runs in create() rather than the constructor because the application's icon pool is
    // used here, and create() is the bean initializer called after construction.
    editor.setIconPool(application.getIconPool().getEditorIconPool());
  }

  /**
   * Set source code edit state.
   * @param editable Edit state.
   */
  public void setContentEditable(boolean editable) {
    // The guard keeps the event from firing when nothing changes; the old value is derived as the
    // negation of the new one, which holds only for a boolean.
    if (editable != contentEditable) {
      getTextArea().getTextArea().setContentEditable(editable);
      contentEditable = editable;
      firePropertyChange("contentEditable", !contentEditable, contentEditable);
    }
  }

  /**
   * Source code edit state.
   * @return Edit state.
   */
  public boolean getContentEditable() {
    return contentEditable;
  }

  /**
   * Return edit component for the source view. The text area can be used
   * to change the view display state.
   * @return Text area.
   */
  public com.dallator.edf.editor.SourceEditor getTextArea() {
    return editor;
  }

  /**
   * Helper method to create rule source.
   * @param rule CSS rule.
   * @return Rule source.
   */
  private String formatRule(CSSStyleRuleImpl rule) {
    if (rule != null) {
      String selector = "";
      String content = "";
      // determine selector and properties
      selector = rule.getSelectorText();
      // The style is cast to the implementation class because only it offers the property
      // iterator; a null declaration yields an empty rule body such as "p {\n}".
      CSSStyleDeclarationImpl declaration = (CSSStyleDeclarationImpl)rule.getStyle();
      if (declaration != null) {
        Iterator it = declaration.getPropertyIterator();
        while (it.hasNext()) {
          Property property = (Property)it.next();
          // Each property goes on its own line, indented by two spaces and ending in a semicolon,
          // e.g. "  color: red;\n".
          content += "  " + property.getCssText() + ";\n";
        }
      }
      // return rule source
      return selector + " {\n" + content + "}";
    } else {
      // A null rule contributes nothing to the concatenated style sheet source.
      return "";
    }
  }

  /**
   * Helper method to collect the css text of a style sheet and store it in
   * the source lists. Imported style sheets are stored before the importing one.
   * @param styleSheet CSS style sheet.
   */
  private void appendStyleSheet(CSSStyleSheetImpl styleSheet) {
    if (styleSheet != null) {
      CSSRuleListImpl rules = (CSSRuleListImpl)styleSheet.getCssRules();
      if (rules != null) {
        int length = rules.getLength();
        String source = "";
        for (int i = 0; i < length; i++) {
          CSSRule cssRule = rules.item(i);
          if (cssRule instanceof CSSImportRuleImpl) {
            // The imported sheet is appended before this one finishes, so names and texts are
            // stored depth first, with imports ahead of the sheet that imports them. The @import
            // text itself is still kept in the importing sheet's source.
            appendStyleSheet((CSSStyleSheetImpl)((CSSImportRuleImpl)cssRule).getStyleSheet());
            source += cssRule.getCssText();
          } else if (cssRule instanceof CSSStyleRuleImpl) {
            source += formatRule((CSSStyleRuleImpl)cssRule);
          } else {
            source += cssRule.getCssText();
          }
        }
        // Names and texts are added in the same step, so index i in both vectors always refers to
        // the same sheet; the selection handler relies on this pairing. A sheet with a null rule
        // list adds neither.
        sourceNames.add(styleSheet.getHref());
        source = formatter.format(source);
        sourceTexts.add(source);
      }
    }
  }

  /**
   * Initialize data.
   *
   * @param container XML container.
   */
  public void init(com.dallator.xml.document.XMLContainer container) {
    if (container != null) {
      // release() empties both vectors first, so a second init does not append to the previous
      // document's sheets.
      release();
      // init editor
      editor.init("");
      // parse css
      CSSStyleSheetListImpl styleSheets = (CSSStyleSheetListImpl)container.getDocument().getStyleSheets();
      if (styleSheets != null) {
        int length = styleSheets.getLength();
        for (int i = 0; i < length; i++) {
          appendStyleSheet((CSSStyleSheetImpl)styleSheets.item(i));
        }
      }
      ruleList.setListData(sourceNames);
      // If there are no style sheets, index 0 does not exist; the handler's range check then
      // leaves the editor empty.
      ruleList.setSelectedIndex(0);
      splitPane.setVisible(true);
    }
  }

  /** Release resources. */
  public void release() {
    // release() hides the view and clears the list before the vectors, so the list never shows
    // names whose texts are already gone.
    splitPane.setVisible(false);
    editor.release();
    ruleList.setListData(new String[0]);
    sourceNames.clear();
    sourceTexts.clear();
  }

  /** Refresh view. */
  public void refresh() {
  }

  /***************************************************************************
   * Inner classes
   **************************************************************************/

  private class SelectionHandler
    implements ListSelectionListener {

    /** Update the editor with the selected stylesheet content. */
    public void valueChanged(ListSelectionEvent e) {
      int index = ruleList.getSelectedIndex();
      // The index is bounded by sourceNames, which is valid for sourceTexts only because both
      // vectors always have the same size. -1 means no selection.
      if ((index >= 0) && index < sourceNames.size()) {
        String text = (String)sourceTexts.get(index);
        // The text was already formatted when it was stored, so this formats it a second time.
        text = formatter.format(text);
        editor.init(text);
      }
    }
  }

} /* ENDCLASS */
