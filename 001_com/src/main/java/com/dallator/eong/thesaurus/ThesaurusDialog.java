/*
 * Shows a modal lookup dialog. The user enters a word, lookup fills the left list with the
 * engine's categories for it (or with one antonym per category), and selecting a category fills
 * the right list with that category's synonyms. Picking a synonym copies it into the word field,
 * and Insert or a double-click writes it into the document at the caret before closing. The
 * updating flag is shared by lookup, updateDetails and both selection handlers so that the list
 * selection events fired while models are rebuilt do not start further rebuilds.
 */
package com.dallator.eong.thesaurus;

import com.dallator.eong.Editor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;

public class ThesaurusDialog extends JDialog
{
  protected Thesaurus thesaurus;
  private Editor editor = null;
  private String searchWord;
  private DefaultListModel synonymModel;
  private DefaultListModel detailModel;
  /**
   * True while a list model is being rebuilt; the selection handlers and updateDetails return at
   * once while it is set.
   */
  private boolean updating;
  /**
   * Placed first in the detail list when the selected category starts with "/".
   */
  static final String DRILL_DOWN_ITEM = ">..";

  private JLabel wordLabel;
  private JTextField wordField;
  private JButton lookupButton;
  private JCheckBox antonymCheckBox;
  private JButton insertButton;
  private JButton closeButton;
  private JLabel categoryLabel;
  private JLabel listLabel;
  private JScrollPane synonymScroll;
  private JList synonymList;
  private JScrollPane detailScroll;
  private JList detailList;

  /**
   * Builds the layout only: labels and buttons get their text, and thesaurus and editor get their
   * values, in the public constructor. lookup depends on both fields, so it must not run on an
   * instance built by this constructor alone.
   */
  protected ThesaurusDialog(Frame parent, Editor editor)
  {
    super(parent, true);
    setTitle(editor.getLocaleCodeFromString("L_THESAURUSDIALOG_TITLE"));
    setContentPane(new JPanel());
    ((JPanel)getContentPane()).setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    this.addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent evt)
      {
        dispose();
      }
    });

    getContentPane().setLayout(new BorderLayout());

    JPanel panel = new JPanel();
    // Two equal columns: categories on the left, synonyms on the right.
    JPanel panel1 = new JPanel(new GridLayout(1, 2, 5, 5));
    JPanel panel2 = new JPanel(new BorderLayout(5, 5));
    JPanel panel3 = new JPanel(new BorderLayout(5, 5));

    panel1.add(panel2);
    panel1.add(panel3);
    JPanel panel4 = new JPanel(new GridLayout(1, 2, 5, 5));

    //Label for input field "Word"
    wordLabel = new JLabel();
    panel.add(wordLabel);

    //Input field for word
    wordField = new JTextField(20);
    panel.add(wordField);

    //Button for Lookup
    lookupButton = new JButton();
    panel.add(lookupButton);

    //Checkbox for antonyms
    antonymCheckBox = new JCheckBox();
    panel.add(antonymCheckBox);

    categoryLabel = new JLabel();
    panel2.add(categoryLabel, BorderLayout.NORTH);

    synonymScroll = new JScrollPane();
    synonymList = new JList();
    //Scrollpane for the list
    synonymScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    synonymScroll.setOpaque(true);
    synonymScroll.setPreferredSize(new Dimension(210, 215));
    synonymScroll.getViewport().add(synonymList);
    panel2.add(synonymScroll, BorderLayout.CENTER);

    listLabel = new JLabel();
    panel3.add(listLabel, BorderLayout.NORTH);
    detailScroll = new JScrollPane();
    detailList = new JList();
    //Scrollpane for the list
    detailScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    detailScroll.setOpaque(true);
    detailScroll.setPreferredSize(new Dimension(208, 216));
    detailScroll.getViewport().add(detailList);
    panel3.add(detailScroll, BorderLayout.CENTER);

    closeButton = new JButton();
    insertButton = new JButton();

    //panel5 for the buttonPanel
    JPanel panel5 = new JPanel(new GridLayout(1, 2, 5, 5));
    panel5.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    panel5.add(insertButton);
    panel5.add(closeButton);

    // The empty panel fills the left half of the bottom row, so the Insert and Close buttons sit
    // in the right half.
    panel4.add(new JPanel());
    panel4.add(panel5);


    getContentPane().add(panel, BorderLayout.NORTH);
    getContentPane().add(panel1, BorderLayout.CENTER);
    getContentPane().add(panel4, BorderLayout.SOUTH);

    ButtonActionListener buttonListener = new ButtonActionListener();
    //For sending the word to the thesaurus with "enter"
    wordField.addActionListener(buttonListener);
    lookupButton.addActionListener(buttonListener);
    // One listener serves both lists and dispatches by which list fired.
    SynonymSelectionListener selectionListener = new SynonymSelectionListener();
    detailList.addListSelectionListener(selectionListener);
    insertButton.addActionListener(buttonListener);
    closeButton.addActionListener(buttonListener);
    synonymList.addListSelectionListener(selectionListener);

    updating = false;
    synonymModel = new DefaultListModel();
    synonymList.setModel(synonymModel);
    detailModel = new DefaultListModel();
    detailList.setModel(detailModel);

    detailList.addMouseListener(new DetailClickListener());

  }

  /**
   * thesaurus and editor are assigned before lookup runs, because lookup reads both. The given
   * text is kept as searchWord, which later decides between replacing the word at the caret and
   * inserting plain text. A non-empty text is looked up before pack, so the lists are filled when
   * the dialog first appears.
   */
  public ThesaurusDialog(Editor editor, Frame parent, String text)
  {
    this(parent, editor);
    thesaurus = editor.getXMLComponent().getThesaurus();
    this.editor = editor;
    searchWord = text;
    wordLabel.setText(editor.getLocaleCodeFromString("L_THESAURUSDIALOG_WORD"));
    lookupButton.setText(editor.getLocaleCodeFromString("L_THESAURUSDIALOG_LOOKUP"));
    antonymCheckBox.setText(editor.getLocaleCodeFromString("L_THESAURUSDIALOG_ANT"));
    categoryLabel.setText(editor.getLocaleCodeFromString("L_THESAURUSDIALOG_CAT"));
    listLabel.setText(editor.getLocaleCodeFromString("L_THESAURUSDIALOG_SYN"));
    insertButton.setText(editor.getLocaleCodeFromString("L_THESAURUSDIALOG_INS"));
    closeButton.setText(editor.getLocaleCodeFromString("L_CLOSE_BUTTON"));

    if (text != null && text.length() > 0)
    {
      wordField.setText(text);
      lookup();
    }

    setResizable(false);
    pack();
    setLocationRelativeTo(parent);
  }

  /**
   * JDialog calls this while it is being constructed, so the Escape binding exists on every
   * instance.
   */
  protected JRootPane createRootPane()
  {
    JRootPane rootPane = new JRootPane();
    //Escape closes the dialog
    rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "dispose");
    rootPane.getActionMap().put("dispose", new AbstractAction()
    {
      public void actionPerformed(java.awt.event.ActionEvent actionEvent)
      {
        dispose();
      }
    });
    return rootPane;
  }

  public String getSelectedSynonym()
  {
    return (String) detailList.getSelectedValue();
  }

  /**
   * Finds the element key at the caret position and asks the engine for the categories of the
   * typed word in that context. updating is set so that clearing and refilling the category list
   * does not run updateDetails. In antonym mode each category is passed to getAntonym, and each
   * non-empty result is added in place of the category itself.
   */
  private void lookup()
  {
    String text = wordField.getText();
    updating = true;
    String elementKey = thesaurus.getHelper().getElementKey(editor.getXMLComponent().getCaret().getDot());
    Enumeration categories = thesaurus.getThesaurusEngine().getCategories(text, elementKey);
    synonymList.clearSelection();
    synonymModel.clear();
    if (categories != null && categories.hasMoreElements())
    {
      if (!antonymCheckBox.isSelected() /* synonym */)
      {
        listLabel.setText(editor.getLocaleCodeFromString("L_THESAURUSDIALOG_SYN"));
        while (categories.hasMoreElements())
        {
          String synonym = (String) categories.nextElement();
          if (synonym != null && !synonym.equals(""))
          {
            synonymModel.addElement(synonym);
          }
          if (synonymModel.size() <= 0)
          {
            synonymModel.addElement("None found for: " + text);
          }
        }
      }
      else /* antonyms */
      {
        listLabel.setText(editor.getLocaleCodeFromString("L_THESAURUSDIALOG_ANT"));
        while (categories.hasMoreElements())
        {
          String antonym = thesaurus.getThesaurusEngine().getAntonym((String) categories.nextElement(), elementKey);
          if (antonym != null && !antonym.equals(""))
          {
            synonymModel.addElement(antonym);
          }
          if (synonymModel.size() <= 0)
          {
            synonymModel.addElement("None found for: " + text);
          }
        }
      }
    }
    else
    {
      // With no categories, a single "None found" entry is shown and only the list label follows
      // the checkbox.
      synonymModel.addElement("None found for: " + text);
      if (antonymCheckBox.isSelected() /* antonyms */)
      {
        listLabel.setText(editor.getLocaleCodeFromString("L_THESAURUSDIALOG_ANT"));
      }
      else
      {
        listLabel.setText(editor.getLocaleCodeFromString("L_THESAURUSDIALOG_SYN"));
      }
    }
    updating = false;
    // Selecting the first entry with updating already cleared lets the detail list be filled for
    // it.
    if (synonymModel.size() > 0)
    {
      synonymList.setSelectedIndex(0);
      updateDetails();
    }
  }

  /**
   * Returns at once if a rebuild is already running, and otherwise sets updating so that clearing
   * the detail list does not reach onDetailSelected. A selection index outside the model, such as
   * -1 after clearSelection, resets the flag and leaves the detail list unchanged. Otherwise every
   * synonym the engine returns for the selected entry is added in order.
   */
  protected void updateDetails()
  {
    if (updating)
    {
      return;
    }
    updating = true;
    int index = synonymList.getSelectedIndex();
    if (index < 0 || index >= synonymModel.size())
    {
      updating = false;
      return;
    }
    detailList.clearSelection();
    detailModel.clear();
    String word = (String) synonymModel.elementAt(index);
    if (word.length() > 0 && word != null)
    {
      if (word.startsWith("/"))
      {
        detailModel.addElement(DRILL_DOWN_ITEM);
      }
      String elementKey = thesaurus.getHelper().getElementKey(editor.getXMLComponent().getCaret().getDot());
      Enumeration synonyms = thesaurus.getThesaurusEngine().getSynonyms(word, elementKey);
      if (synonyms != null)
      {
        while (synonyms.hasMoreElements())
        {
          String synonym = (String) synonyms.nextElement();
          detailModel.addElement(synonym);
        }
      }
    }
    updating = false;
  }

  class ButtonActionListener implements java.awt.event.ActionListener
  {

    /**
     * Enter in the word field and the Lookup button both run lookup.
     */
    public void actionPerformed(ActionEvent evt)
    {
      Object source = evt.getSource();
      if (source == lookupButton || source == wordField)
      {
        onLookupAction(evt);
      }
      else if (source == closeButton)
      {
        onClose(evt);
      }
      else if (source == insertButton)
      {
        insertSynonym(evt);
      }
    }
  }

  void onLookupAction(ActionEvent event)
  {
    lookup();
  }

  class SynonymSelectionListener implements javax.swing.event.ListSelectionListener
  {

    public void valueChanged(javax.swing.event.ListSelectionEvent evt)
    {
      Object source = evt.getSource();
      if (source == detailList)
      {
        onDetailSelected(evt);
      }
      else if (source == synonymList)
      {
        onSynonymSelected(evt);
      }
    }
  }

  class DetailClickListener extends MouseAdapter
  {
    public void mouseClicked(MouseEvent e)
    {
      // Only a double-click inserts; the first click of it has already selected the entry that
      // insertSynonym reads.
      if (e.getClickCount() == 2)
      {
        insertSynonym(new ActionEvent(e.getSource(), 0, "mouse double clicked"));
      }
    }
  }

  /**
   * Copies the picked synonym into the word field unless it is already there. Clearing the
   * category selection fires onSynonymSelected, which reaches updateDetails; there the index is
   * -1, so it returns and the detail list keeps its entries.
   */
  void onDetailSelected(javax.swing.event.ListSelectionEvent e)
  {
    if (updating)
    {
      return;
    }
    String selected = (String) detailList.getSelectedValue();
    if (selected != null && !selected.equals(wordField.getText()))
    {
      synonymList.clearSelection();
      wordField.setText(selected);
    }
  }

  /**
   * Does nothing unless a synonym is selected, and ignores the event itself. The case of the
   * substitute follows searchWord: "FAST" with "quick" gives "QUICK", and "Fast" gives "Quick". An
   * empty searchWord equals its upper case, so it takes the first branch and never reaches
   * substring. With a searchWord, the word at the caret is replaced; without one, the text is
   * inserted.
   */
  void insertSynonym(ActionEvent e)
  {
    if (getSelectedSynonym() != null)
    {
      String selectedSubstitute = getSelectedSynonym();
      if (searchWord != null)
      {
        // Match the capitalization of the searched word
        String upperSearchWord = searchWord.toUpperCase();
        if (upperSearchWord.equals(searchWord))
        {
          selectedSubstitute = selectedSubstitute.toUpperCase();
        }
        else if (upperSearchWord.substring(0, 1).equals(searchWord.substring(0, 1)))
        {
          String initialLetter = selectedSubstitute.substring(0, 1).toUpperCase();
          StringBuffer buffer = new StringBuffer(selectedSubstitute);
          buffer.replace(0, 1, initialLetter);
          selectedSubstitute = buffer.toString();
        }

        thesaurus.getMenuItemBuilder().replaceWordAt(editor.getXMLComponent().getCaret().getDot(), selectedSubstitute);
      }
      else
      {
        thesaurus.getMenuItemBuilder().insertText(selectedSubstitute);
      }
      setVisible(false);
      dispose();
    }
  }

  void onClose(ActionEvent e)
  {
    setVisible(false);
    dispose();
  }

  /**
   * Skipped while a model rebuild is running, because that rebuild fills the details itself.
   */
  void onSynonymSelected(ListSelectionEvent e)
  {
    if (updating)
    {
      return;
    }
    updateDetails();
  }

}
