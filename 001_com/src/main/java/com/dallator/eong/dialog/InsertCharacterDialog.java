/*
 * Provides a non-modal Swing dialog for browsing characters grouped by Unicode block or by
 * configured custom sets, previewing them in a chosen font, and inserting one at the editor caret.
 * The font combo drives the flow: each selection runs setFontEntry, which rebuilds the block list
 * from only the blocks that font can show, and the block selection then loads the character grid
 * through setBlockEntry. The hex field, grid selection, zoom slider and cell size are kept in step
 * by small listener classes. Insertion runs an InsertCharacterOperation that inserts the selected
 * string and then applies a font-family inline format to the inserted range, with the kit's format
 * updates switched off around it. The font model is rebuilt from the caret context when the dialog
 * is shown and again when it regains activation after losing it.
 */
package com.dallator.eong.dialog;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.caret.CaretContextInfo;
import com.dallator.edf.caret.CaretUpdate;
import com.dallator.edf.caret.InactivePolicySynchronizer;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.Insertion;
import com.dallator.edf.format.StyleFormatDescriptor;
import com.dallator.edf.inline.InlineFormatting;
import com.dallator.edf.swing.CharacterIndexExtension;
import com.dallator.edf.swing.JCharacterPanel;
import com.dallator.eong.Editor;
import com.dallator.eong.util.EditorUtilities;
import com.dallator.util.CharMatcher;
import com.dallator.util.SystemToolkit;
import com.dallator.util.awt.AWTToolkit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.swing.ScrollPaneLayoutExt;
import com.dallator.util.swing.ruler.Ruler;
import com.dallator.util.text.UnicodeBlock;
import com.dallator.xml.core.util.FontEngine;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoundedRangeModel;
import javax.swing.BoxLayout;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.ListModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InsertCharacterDialog extends JDialog {

  /**
   * Shared descriptor that turns the selected entry's family name into the inline font-family
   * format applied after each insertion; the default and context entries pass null.
   */
  final static StyleFormatDescriptor fontFamilyDescriptor = new StyleFormatDescriptor("font-family");
  
  Editor editor;

  JPanel leftPanel;
  JList blockList;
  JComboBox fontCombo;
  JTextField hexField;
  JCharacterPanel characterPanel;
  JLabel zoomLabel;
  JSlider zoomSlider;
  private JButton insertButton;
  private JButton closeButton;

  /**
   * Entry last applied by setFontEntry, compared there to skip repeated rebuilds and read by
   * InsertCharacterOperation for the family name.
   */
  private FontFamilyEntry selectedFont;
  /**
   * Block whose characters the grid shows; while it is null, getSelectedCharacters returns null.
   */
  private CharacterSetEntry selectedBlock;
  /**
   * Used by loadFont to turn configured family names into Font objects; taken from the XML view
   * root in the constructor.
   */
  private FontEngine fontMatcher = null;

  /**
   * System family names, fetched once per dialog and used only when the configuration enables
   * system fonts.
   */
  private final List<String> fontFamilies = Arrays.asList(EditorUtilities.getFontFamilies());
  /**
   * Maps a family name to the locale key of its label; when it is null and system fonts are off,
   * the combo holds only the default entry.
   */
  private HashMap<String, String> fontFamilyLabels = null;

  /**
   * Creates a new instance of InsertCharacterDialog
   */
  public InsertCharacterDialog(Frame frame, Editor editor) {
    // The owner frame comes from the editor's main panel, and false makes the dialog non-modal, so
    // the user can keep editing the document while it is open.
    super(editor.getMainPanel().getFrame(editor.getApplet()), false);
  	setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    setTitle(editor.getLocaleCode().getString("L_INSERT_SPECIAL_CHARACTER_DIALOG"));

    this.editor = editor;
    this.fontMatcher = editor.getXMLComponent().getViewRoot().getFontMatcher();
    this.fontFamilyLabels = editor.getEditorConfiguration().getFontMappings();

    // Root Panel
    JPanel rootPanel = new JPanel();
    rootPanel.setLayout(new BorderLayout(4, 4));
    rootPanel.setBorder(new EmptyBorder(4, 4, 5, 4));
    getContentPane().add(rootPanel);

    // DialogPanel
    JPanel dialogPanel = new JPanel();
    dialogPanel.setBorder(new TitledBorder(""));
    dialogPanel.setLayout(new BorderLayout());
    rootPanel.add(dialogPanel, "Center");

    // Pixel sizes shared by the borders and gaps below so the label row, combo row, block list and
    // grid line up with each other.
    final int SPL = 5;
    final int SPS = 4;
    final int SPT = 6;
    final int SPB = 2;
    final int SPB2 = 4;
    final int SPR = 0;
    
    // Toolbar-Panel
    JPanel toolbarPanel = new JPanel();
    toolbarPanel.setLayout(new BorderLayout());
    dialogPanel.add(toolbarPanel, "North");

    // Spacer Panel
    SpacerPanel spacerPanel = new SpacerPanel();
    spacerPanel.setLayout(new BorderLayout());
    spacerPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
    toolbarPanel.add(spacerPanel, BorderLayout.WEST);

    JSeparator horizontalSeparator = new JSeparator(SwingConstants.VERTICAL);
    horizontalSeparator.setBorder(BorderFactory.createEmptyBorder());
    spacerPanel.add(horizontalSeparator, BorderLayout.EAST);
    
    // Label Panel
    JPanel labelPanel = new JPanel();
    labelPanel.setLayout(new BorderLayout());
    spacerPanel.add(labelPanel, BorderLayout.CENTER);

    JLabel blockLabel = new JLabel(editor.getLocaleCode().getString("L_UNICODE_BLOCK") + ":");
    blockLabel.setBorder(new EmptyBorder(0, 0, SPB, 0));
    blockLabel.setVerticalAlignment(SwingConstants.BOTTOM);

    labelPanel.add(blockLabel, BorderLayout.WEST);

    JLabel fontLabel = new JLabel(editor.getLocaleCode().getString("L_FONT_FAMILY") + ":");
    fontLabel.setBorder(new EmptyBorder(SPB, SPL, SPT, 4));
    fontLabel.setVerticalAlignment(SwingConstants.CENTER);

    labelPanel.add(fontLabel, BorderLayout.EAST);

    horizontalSeparator = new JSeparator(SwingConstants.HORIZONTAL);
    horizontalSeparator.setBorder(BorderFactory.createEmptyBorder());
    toolbarPanel.add(horizontalSeparator, BorderLayout.SOUTH);

    // Combo-Panel
    JPanel comboPanel = new JPanel();
    comboPanel.setBorder(new EmptyBorder(SPB, SPL, SPT, SPR));
    comboPanel.setLayout(new BorderLayout(SPS, SPS));
    toolbarPanel.add(comboPanel, BorderLayout.CENTER);

    fontCombo = new JComboBox();
    fontCombo.setMaximumRowCount(14);
    // Each combo selection change flows into setFontEntry, which rebuilds the block list and the
    // grid font.
    fontCombo.addItemListener(new FontFamilyItemListener());
    comboPanel.add(fontCombo, BorderLayout.WEST);
    
    JPanel hexPanel = new JPanel();
    hexPanel.setLayout(new BoxLayout(hexPanel, BoxLayout.X_AXIS));
    comboPanel.add(hexPanel, BorderLayout.EAST);

    final JLabel hexFieldLabel = new JLabel(editor.getLocaleCode().getString("L_CHARACTER_CODE_HEX") + ": ");
    hexPanel.add(hexFieldLabel);
    
    hexField = new JTextField(8);
    // Enter in this field parses the text as hexadecimal and jumps to that character, switching to
    // another block if the current one does not contain it.
    hexField.addActionListener(new HexFieldActionListener());
    hexPanel.add(hexField);

    // Split Pane
    JSplitPane splitPane = new JSplitPane(SwingConstants.VERTICAL);

    // Block-Panel
    this.leftPanel = new JPanel();
    leftPanel.setLayout(new BorderLayout());
    splitPane.setLeftComponent(leftPanel);

    JPanel blockPanel = new JPanel();
    blockPanel.setBorder(new EmptyBorder(SPT, 0, 0, SPL));
    blockPanel.setLayout(new BorderLayout(0, 3));
    leftPanel.add(blockPanel, "Center");

    JScrollPane blockScrollPane = new JScrollPane();
    blockScrollPane.setLayout(new ScrollPaneLayoutExt(16));
    blockScrollPane.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
    blockScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
    blockPanel.add(blockScrollPane, BorderLayout.CENTER);

    blockList = new JList();
    blockList.setCellRenderer(new CharacterSetCellRenderer());
    // 0 is ListSelectionModel.SINGLE_SELECTION, so at most one block feeds the grid at a time.
    blockList.setSelectionMode(0);
    // Selection changes reach setBlockEntry, which loads the chosen block's characters into the
    // grid.
    blockList.getSelectionModel().addListSelectionListener(new BlockSelectionListener());
    blockScrollPane.setViewportView(blockList);

    // Grid-Panel
    JPanel gridPanel = new JPanel();
    gridPanel.setBorder(new EmptyBorder(SPT, SPL, 0, 0));
    gridPanel.setLayout(new BorderLayout(0, 3));
    splitPane.setRightComponent(gridPanel);

    // Grid Scroll Pane
    JScrollPane gridScrollPane = new JScrollPane();
    gridScrollPane.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
    gridScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
    gridPanel.add(gridScrollPane, BorderLayout.CENTER);

    // Character Panel
    characterPanel = new JCharacterPanel();
    characterPanel.setCellSize(20);
    characterPanel.setCellSizeMode(1);
    // Action events from the grid insert the selected character, just as the Insert button does.
    characterPanel.addActionListener(new InsertActionListener());
    // Backspace in the grid deletes backward in the document, so the user can undo a mistaken
    // insertion without leaving the dialog.
    characterPanel.addKeyListener(new BackspaceKeyAdapter());
    characterPanel.addPropertyChangeListener("selectedIndex", new SelectedIndexChangeListener());
    // Cell size changes, including those made by the slider, bring the zoom label and slider
    // position back in step.
    characterPanel.addPropertyChangeListener("cellSize", new CellSizeChangeListener());
    gridScrollPane.setViewportView(characterPanel);

    // The column and row headers scroll with the grid and show character indexes through
    // CharacterIndexExtension.
    Ruler upperRuler = new Ruler(0);
    upperRuler.setMargin(0);
    upperRuler.addExtension(new CharacterIndexExtension());
    gridScrollPane.setColumnHeaderView(upperRuler);

    Ruler leftRuler = new Ruler(1);
    leftRuler.setMargin(2);
    leftRuler.addExtension(new CharacterIndexExtension());
    gridScrollPane.setRowHeaderView(leftRuler);

    dialogPanel.add(splitPane, "Center");

    // Slider-Panel
    JPanel sliderPanel = new JPanel();
    sliderPanel.setBorder(new EmptyBorder(SPB2, 0, 0, 0));
    sliderPanel.setLayout(new BorderLayout());
    dialogPanel.add(sliderPanel, BorderLayout.SOUTH);

    JPanel sliderContainer = new JPanel();
    sliderContainer.setLayout(new BorderLayout(3, 0));
    sliderPanel.add(sliderContainer, "East");

    zoomLabel = new JLabel();
    sliderContainer.add(zoomLabel, "West");

    // Cell sizes range from 20 to 80 pixels, starting at the 20 set above. A slider change sets
    // the cell size, and the size event sets the slider again; setting the model to its current
    // value fires no further change event, so this loop settles.
    zoomSlider = new JSlider(20, 80, characterPanel.getCellSize());
    BoundedRangeModel sliderModel = zoomSlider.getModel();
    ChangeListener sliderListener = new ZoomSliderListener();
    sliderModel.addChangeListener(sliderListener);
    sliderContainer.add(zoomSlider, "Center");

    // Button-Panel
    JPanel buttonPanel = new JPanel();
    buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 4, 0));
    rootPanel.add(buttonPanel, "South");

    JPanel buttonContainer = new JPanel();
    buttonContainer.setLayout(new GridLayout(1, 2, 1, 0));
    buttonPanel.add(buttonContainer, "South");

    insertButton = new JButton(editor.getLocaleCode().getString("L_INSERT_BUTTON"));
    insertButton.addActionListener(new InsertActionListener());
    buttonPanel.add(insertButton);

    closeButton = new JButton(editor.getLocaleCode().getString("L_CLOSE_BUTTON"));
    closeButton.addActionListener(new CloseActionListener());
    buttonPanel.add(closeButton);

    // initialize contents
    fontCombo.setModel(buildFontFamilyModel());
    fontCombo.setSelectedIndex(-1);
    fontCombo.setSelectedIndex(findSelectedFontIndex());

    updateZoomLabel();
    
    // setLocationRelativeTo runs after centering, so its placement relative to the applet is the
    // one that takes effect.
    AWTToolkit.center(this);
    setLocationRelativeTo(editor.getApplet());
    
    new InactivePolicySynchronizer(this, editor.getXHTMLEditorKitExt().getCaret());
    // Lets the font list follow caret moves the user makes in the editor while the dialog stays
    // open.
    this.addWindowListener(new ActivationRefreshListener());
    AWTToolkit.requestFocusLater(blockList);
    
  }
  
  /**
   * Rebuilds the font model from the caret context each time the dialog is shown, with the same
   * three steps the constructor uses.
   */
  public void show() {
    fontCombo.setModel(buildFontFamilyModel());    
    fontCombo.setSelectedIndex(-1);
    fontCombo.setSelectedIndex(findSelectedFontIndex());
    super.show();
  }  
  
  public void hide() {
	// Emptying the combo also deselects its entry, which passes null through setFontEntry and
	// empties the block list until the next show.
	fontCombo.removeAllItems();
    super.hide();
  } 

  @Override
  public void setVisible(boolean aFlag) {
    // Rebuilds the font list before the dialog appears and empties it when hiding, mirroring show
    // and hide.
    if (aFlag) {
      fontCombo.setModel(buildFontFamilyModel());
      fontCombo.setSelectedIndex(-1);
      fontCombo.setSelectedIndex(findSelectedFontIndex());
    } else {
      fontCombo.removeAllItems();
    }
    
    super.setVisible(aFlag);
  }
  
  /**
   * Returns the font family model for the font list contained in this dialog.
   */
  ComboBoxModel buildFontFamilyModel() {
    DefaultComboBoxModel result = new DefaultComboBoxModel();
	String familyFormat = editor.getXHTMLEditorKitExt().getFontFamilyFormat().getValueText();
	
	// The model always starts with this default entry: it previews the font used at the caret and
	// has no family name, so inserting with it passes null to the font-family format.
	FontFamilyEntry contextItem = new FontFamilyEntry();
	contextItem.font = getCaretFont();
	contextItem.displayName = editor.getLocaleCode().getString("L_FONT_FAMILY_DEFAULT");
	contextItem.familyName = null;
	result.addElement(contextItem);
	
    // Offers either every system family or only the configured mappings, with labels looked up as
    // locale keys.
    if (editor.getEditorConfiguration().isUseSystemFonts()) {
      for (String family : fontFamilies) {
        FontFamilyEntry item = new FontFamilyEntry();

        item.font = new Font(family, Font.PLAIN, 26);
        item.displayName = family;
        item.familyName = family;
        
        result.addElement(item);
      }

      // When the caret's family is not among the listed families, a context entry is appended so
      // the current font can still be previewed and selected.
      if (!fontFamilies.contains(familyFormat)) {
        addContextFontEntry(result, familyFormat);
      }      
    } else {      
      // Without mappings this branch adds nothing, leaving only the default entry.
      if (fontFamilyLabels != null)  {
        for (String family : fontFamilyLabels.keySet()) {
          FontFamilyEntry item = new FontFamilyEntry();
  
          // Configured families go through the font matcher at size 1, unlike the system families
          // above, which are built directly at 26 points.
          item.font = loadFont(family);
          item.displayName = editor.getLocaleCode().getString(fontFamilyLabels.get(family));
          item.familyName = family;
          
          result.addElement(item);
        }
        
        if (!fontFamilyLabels.containsKey(familyFormat)) {
          addContextFontEntry(result, familyFormat);
        }
      }
    }

    return result;
  }

  /**
   * Font the inline toolkit reports as used at the caret.
   */
  Font getCaretFont() {
		return editor.getXHTMLEditorKitExt().getInlineToolkit().getUsedFontByCaret();
	}

	private Font loadFont(String familyName) {
    return fontMatcher.resolveFontWithFallbacks(familyName, (float) 1).getFont();
  }

  /**
   * Skips the "[Default]" marker; otherwise appends an entry labelled with the localized context
   * word and the family, with no family name but kind "context", which findSelectedFontIndex looks
   * for.
   */
  private void addContextFontEntry(DefaultComboBoxModel model, String familyName) {
    
    if(!familyName.equals("[Default]")) {
      FontFamilyEntry item = new FontFamilyEntry();
      item.font = loadFont(familyName);
      item.displayName = editor.getLocaleCode().getString("L_CONTEXT") + ": (" + familyName + ")";
      item.familyName = null;
      item.kind = "context";
      
      model.addElement(item);
    }
  }

  
  /**
   * Walks the model in order and returns the first entry whose family equals the caret's family,
   * or the first context entry, whichever comes first; otherwise it returns 0, the default entry,
   * which the loop passes over because its family name and kind are both null. Example: with
   * system families Monospaced and Serif and the caret in Serif, the result is 2.
   */
  int findSelectedFontIndex() {
		String family = editor.getXHTMLEditorKitExt().getFontFamilyFormat().getValueText();

		if (family != null) {
			ComboBoxModel model = fontCombo.getModel();
			int size = model.getSize();

			for (int i = 0; i < size; i++) {
				FontFamilyEntry entry = (FontFamilyEntry) model.getElementAt(i);
				if(entry.familyName != null) {
				    if (entry.familyName.equals(family)) {
					    return i;
				    }		 
				} else {
				  	if (entry.kind != null && entry.kind.equals("context")) {  
					    return i;
				  	} 
				}	
			}
		}

		return 0;
	}

  /**
   * Returns the model for the currently <code>CharacterSet</code> list.
   */
  DefaultListModel buildBlockModel() {
    // With no font selected the model stays empty; otherwise it lists, in order, the displayable
    // configured Unicode blocks, the "All" set, the preset symbols and each JSON custom set.
    DefaultListModel model = new DefaultListModel();

    FontFamilyEntry font = (FontFamilyEntry) fontCombo.getSelectedItem();

    if (font != null) {
      // Unicode Block
      for(int index = 1; index <= 153; index++) {
        UnicodeBlock block = UnicodeBlock.forIndex(index);

        if ( canDisplayAny(block, font.font) ) {
          if (editor.getEditorConfiguration().getUnicodeBlocks() != null && editor.getEditorConfiguration().getUnicodeBlocks().contains(block.getName())) {
            CharacterSetEntry blockEntry = new CharacterSetEntry();
            blockEntry.characterSet = block;
            blockEntry.label = block.getShortName();
            model.addElement(blockEntry);
          }
        }
      }
      
      // all characters
      if (editor.getEditorConfiguration().getUnicodeBlocks() != null && editor.getEditorConfiguration().getUnicodeBlocks().contains("All")) {
        CharacterSetEntry allEntry = new CharacterSetEntry();
        allEntry.characterSet = new CharMatcher.CharSet('\0', '\uffff');
        allEntry.label = editor.getLocaleCode().getString("L_ALL");
        model.addElement(allEntry);
      }

      // custom characters
      char[] customCharacterNumbers = editor.getEditorConfiguration().getPresetSymbols();
      
      if (customCharacterNumbers != null) {
          if (canDisplayAnyChar(customCharacterNumbers, font.font) ) {
              CharacterSetEntry customEntry = new CharacterSetEntry();
              customEntry.characterSet = new CharMatcher.CharSet(customCharacterNumbers);      
              customEntry.label = editor.getLocaleCode().getString("L_CUSTOM");
              model.addElement(customEntry);
          }
      }      

      // custom character sets
      JSONArray customCharacterSets = editor.getEditorConfiguration().getCustomCharacters();

      if(customCharacterSets != null) {
          
          for(int i = 0; i < customCharacterSets.length(); i++) {
              // Fallbacks for a set without a name or type. getString assigns the name before it
              // can fail on the type, so {"name":"Arrows","characters":["8592"]} keeps the name
              // Arrows and parses 8592 as decimal.
              String setName         = "Custom_" + i;
              String type            = "dec";
              
              JSONObject currentCustomCharacterSet = customCharacterSets.optJSONObject(i);
              
              if(currentCustomCharacterSet != null) {
                  // An empty array stands in when "characters" is missing or not an array, and the
                  // length check below then skips the set.
                  JSONArray characters = new JSONArray();

                  if(currentCustomCharacterSet.optJSONArray("characters") != null) {
                      characters = currentCustomCharacterSet.optJSONArray("characters");
                  }

                  try  {
                      setName = currentCustomCharacterSet.getString("name");
                      type    = currentCustomCharacterSet.getString("type");
                  } catch (JSONException jerr)  {
                      editor.getLogger().severe("Name or Type of a character object may not be empty or not defined. Using a fallback name / \"dec\" as type.");
                  }

                  if(characters.length() != 0) {
                      // A new array for this set; an entry that fails to parse keeps the char
                      // default of 0.
                      customCharacterNumbers = new char[characters.length()];

                      if(type.equals("dec") ) {
                          for(int y = 0; y < characters.length(); y++) {
                              String tmpChar = characters.optString(y);
                              
                              try {
                                  // Decimal text, for example "65" gives 'A'; the char cast keeps
                                  // only the low 16 bits of larger values.
                                  customCharacterNumbers[y] = (char) Integer.parseInt(tmpChar);
                              } catch(NumberFormatException err) {
                                  editor.getLogger().severe("Character configuration entry: \"" + tmpChar + "\" could not be converted.");
                              }
                          }
                      }

                      if(type.equals("hex") ) {
                          for(int y = 0; y < characters.length(); y++) {
                              String tmpChar = characters.optString(y);
                              
                              try {
                                  // Hexadecimal text, for example "41" gives 0x41, also 'A'.
                                  customCharacterNumbers[y] = (char) Integer.parseInt(tmpChar, 16);
                              } catch(NumberFormatException err) {
                                  editor.getLogger().severe("Character configuration entry: \"" + tmpChar + "\" could not be converted.");
                              }
                          }
                      }
                      
                      if (canDisplayAnyChar(customCharacterNumbers, font.font) ) {
                          CharacterSetEntry customEntry = new CharacterSetEntry();
                          customEntry.characterSet = new CharMatcher.CharSet(customCharacterNumbers);
                          // The set name is used as a locale key for the label.
                          customEntry.label        = editor.getLocaleCode().getString(setName);
                          model.addElement(customEntry);
                      }                      
                  }
              }
          }
      }
    }

    return model;
  }

  /**
   * Returns true at the first character the font can display, and false for an empty sequence; the
   * Unicode blocks above are passed in as sequences.
   */
  boolean canDisplayAny(CharSequence characters, Font font) {
    for(int i2 = 0, length = characters.length(); i2 < length; i2++) {
      if ( font.canDisplay(characters.charAt(i2)) ) {
        return true;
      }
    }

    return false;
  }

  
  /**
   * Same test as canDisplayAny, but for a plain char array such as the custom sets.
   */
  boolean canDisplayAnyChar(char[] characters, Font font) {
    for(int i2 = 0; i2 < characters.length; i2++) {
      if ( font.canDisplay(characters[i2]) ) {
        return true;
      }
    }

    return false;
  }

  
  /**
   * Returns the characters of the selected block.
   * @return the characters of the selected block or <code>null</code> if no
   * block is selected.
   */
  final char[] getSelectedCharacters() {
    if (selectedBlock != null) {
      return selectedBlock.characterSet.getChars();
    }

    return null;
  }

  
  /**
   * Returns the index of the block that contains the specified character,
   * preferring the currently selected block.
   * @param ch the character to look up.
   */
  int indexOfCharacter(char ch) {
    // Checks the selected block first, so a character that lies in several listed sets, such as
    // its Unicode block and "All", keeps the current block; otherwise returns the first matching
    // entry in list order, or -1 when none matches.
    ListModel model = blockList.getModel();
    int size = model.getSize();
    CharacterSetEntry data = null;

    int indexSelectedBlock = blockList.getSelectedIndex();
    
    if (indexSelectedBlock != -1) {
      CharacterSetEntry selectedBlock = (InsertCharacterDialog.CharacterSetEntry) model.getElementAt(indexSelectedBlock);
    
      if (selectedBlock.characterSet.matches(ch)) {
        return indexSelectedBlock;
      }
    }
    
    for(int i = 0; i < size; i++) {
      data = (InsertCharacterDialog.CharacterSetEntry) model.getElementAt(i);

      if (data.characterSet.matches(ch)) {
        return i;
      }
    }

    return -1;
  }

  
  /**
   * Updates the hexadecimal code text field.
   */
  void updateHexField() {
    hexField.setText(getSelectedHexCode());
  }

  
  /**
   * Uppercase hex without leading zeros, for example 'A' gives "41"; empty when the grid has no
   * selection.
   */
  private String getSelectedHexCode() {
    if (characterPanel.getSelectedIndex() != -1) {
      return Integer.toHexString(characterPanel.getSelectedChar()).toUpperCase();
    }
    
    return "";
  }

  
  /**
   * Parses the text of the hex code field and returns the corresponding
   * character.
   */
  char parseHexField() {
    // Empty or non-hex text yields '\0', which selectCharacter ignores. The char cast keeps only
    // 16 bits, so "1F600" becomes 0xF600.
    try {
      return (char) Integer.parseInt(hexField.getText().trim(), 16);
    } catch(NumberFormatException ex) {}
    
    return '\0';
  }

  
  /**
   * Updates the zoom label.
   */
  void updateZoomLabel() {
    // The label holds only the localized word; the numeric size is shown by the slider position.
    zoomLabel.setText(editor.getLocaleCode().getString("L_ZOOM"));
    zoomSlider.setValue(characterPanel.getCellSize());
  }

  
  void selectBlockIndex(int index, boolean scroll) {
    // Clamps the index into the list: with 10 entries, 12 becomes 9 and -3 becomes 0, and with no
    // entries the result is -1.
    index = Math.min(blockList.getModel().getSize() - 1, Math.max(0, index));

    blockList.setSelectedIndex(index);

    if (scroll) {
      Rectangle bounds = blockList.getCellBounds(index, index);

      if (bounds != null) {
        blockList.scrollRectToVisible(bounds);
      }
    }
  }

  
  /**
   * '\0' means nothing was parsed and is ignored; otherwise the character's block is selected and
   * scrolled into view before the character is selected in the grid.
   */
  void selectCharacter(char ch, boolean scrollList) {
    if (ch != '\0') {
      int index = indexOfCharacter(ch);
      if (index != -1) {
        selectBlockIndex(index, true);
        characterPanel.setSelectedChar(ch, true);
      }
    }
  }

  
  /**
   * FontFamilyEntry has no equals of its own, so only the same entry instance is skipped. The
   * order matters: the grid gets the new font first, then the block list is rebuilt for that font
   * and the previous block is restored or the first one chosen, and finally the grid selection and
   * hex field are reset.
   */
  final void setFontEntry(FontFamilyEntry entry) {
    if (!SystemToolkit.objectEquals(entry, selectedFont)) {
      selectedFont = entry;
      
      if (selectedFont != null) {
        characterPanel.setFont(selectedFont.font);
      } else {
        characterPanel.setFont(null);
      }

      Object selectedValue = blockList.getSelectedValue();
      blockList.setModel(buildBlockModel());
      // setSelectedValue matches by CharacterSetEntry.equals, so the block with the same character
      // set in the new model is selected again and scrolled into view.
      blockList.setSelectedValue(selectedValue, true);
      
      if (blockList.getSelectedIndex() == -1) {
        selectBlockIndex(0, true);
      }
      
      characterPanel.setSelectedIndex(characterPanel.getFirstSelectableIndex(), true);

      updateHexField();
    }
  }

  
  /**
   * characterPanel is checked because the block list and its listener are created before the panel
   * in the constructor.
   */
  final void setBlockEntry(CharacterSetEntry entry) {
    if (!SystemToolkit.objectEquals(entry, selectedBlock)) {
      selectedBlock = entry;

      if (characterPanel != null) {
        characterPanel.setCharacters(getSelectedCharacters());

        characterPanel.setSelectedIndex(characterPanel.getFirstSelectableIndex(), true);

        updateHexField();
      }
    }
  }

  
  final void insertSelectedCharacter() {
    // Format updates are switched off while the insertion and its font formatting run, then
    // switched back on.
    editor.getXHTMLEditorKitExt().setFormatUpdateEnabled(false);

    InsertCharacterOperation editOperation = new InsertCharacterOperation();
    editOperation.perform();
        
    editor.getXHTMLEditorKitExt().setFormatUpdateEnabled(true);

  }

  
  /**
   * The font family selection changed.
   */
  final class FontFamilyItemListener implements ItemListener {

    public void itemStateChanged(ItemEvent e) {
      // Also receives the transient null while the model is cleared or swapped.
      setFontEntry((FontFamilyEntry) fontCombo.getSelectedItem());
    }
  }

  /**
   * The block selection changed.
   */
  final class BlockSelectionListener implements ListSelectionListener {

    public void valueChanged(ListSelectionEvent e) {
      setBlockEntry((CharacterSetEntry) blockList.getSelectedValue());
    }
  }

  /**
   * The user entered a hexadecimal character code.
   */
  final class HexFieldActionListener implements ActionListener {

    public void actionPerformed(ActionEvent e) {
      // An unparsable entry arrives as '\0' and leaves the selection as it is.
      selectCharacter( parseHexField(), true );
    }
  }

  /**
   * The selected character changed.
   */
  final class SelectedIndexChangeListener implements PropertyChangeListener {

    public void propertyChange(PropertyChangeEvent e) {
      updateHexField();
    }
  }

  /**
   * The cell size changed.
   */
  final class CellSizeChangeListener implements PropertyChangeListener {

    public void propertyChange(PropertyChangeEvent e) {
      updateZoomLabel();
    }
  }

  /**
   * Catches the backspace event.
   */
  final class BackspaceKeyAdapter extends KeyAdapter {

    public void keyPressed(KeyEvent e) {
      // Only an unconsumed Backspace is handled; consuming it keeps the panel from reacting too.
      if (!e.isConsumed() && e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
        e.consume();
        editor.getXHTMLEditorKitExt().invokeAction("delete-backward");
      }
    }
  }

  /**
   * A character was selected. Insert the selected character.
   */
  final class InsertActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      insertSelectedCharacter();
    }
  }

  /**
   * The close button was clicked.
   */
  final class CloseActionListener implements ActionListener {

    public void actionPerformed(ActionEvent e) {
      // Disposes the dialog rather than hiding it, then returns keyboard focus to the editor.
      InsertCharacterDialog.this.dispose();
      editor.getAPIWrapper().requestFocus();
    }
  }

  /**
   * The zoom slider changed.
   */
  final class ZoomSliderListener implements ChangeListener {

    public void stateChanged(ChangeEvent e) {
      characterPanel.setCellSize(zoomSlider.getValue());
      // Keeps the selected cell visible after the grid resizes.
      characterPanel.scrollToViewport();
    }
  }

  /**
   * The dialog was activated again. Rebuilds the font list and restores the
   * selected block and character.
   */
  final class ActivationRefreshListener extends WindowAdapter {

    /**
     * Set on deactivation so the refresh runs only on a real return to the dialog, not on its
     * first activation.
     */
    private boolean deactivated;

    public void windowDeactivated(WindowEvent e) {
      deactivated = true;
    }

    public void windowActivated(WindowEvent e) {
      if (deactivated) {
        deactivated = false;
                
        // The character and block are saved first because rebuilding the font model replaces the
        // block list and resets the grid selection.
        final char character = characterPanel.getSelectedChar();
        final Object selectedValue = blockList.getSelectedValue();
                
        fontCombo.removeAllItems();        
        fontCombo.setModel(buildFontFamilyModel());
        fontCombo.setSelectedIndex(-1);
        fontCombo.setSelectedIndex(findSelectedFontIndex());
        
        for(int i = 0; i < blockList.getModel().getSize(); i++) {
          // The loop goes on after a match, so the last equal entry is selected; with no saved
          // block, no entry matches and the selection made during the rebuild stays.
          if(blockList.getModel().getElementAt(i).equals(selectedValue)) {
            blockList.setSelectedIndex(i);  
          }   
        }
                
        selectCharacter(character , true);                
      }
      
    }
    
    
  }

  /**
   * A spacer whose preferred width follows the left panel.
   */
  final class SpacerPanel extends JPanel {

    /**
     * A height of 1 means only the width counts in the layout.
     */
    public Dimension getPreferredSize() {
      if (leftPanel != null) {
        return new Dimension(leftPanel.getPreferredSize().width, 1);
      }
      else {
        return super.getPreferredSize();
      }
    }
  }

  /**
   * A cell renderer for the block list.
   */
  final static class CharacterSetCellRenderer extends DefaultListCellRenderer {

    public Component getListCellRendererComponent(JList list, Object value,
                                                  int index,
                                                  boolean isSelected,
                                                  boolean cellHasFocus) {
      Component component = super.getListCellRendererComponent(list, value,
          index, isSelected, cellHasFocus);

      // Shows the entry's label instead of the default string conversion.
      if (value instanceof CharacterSetEntry) {
        CharacterSetEntry entry = (CharacterSetEntry) value;

        ((JLabel) component).setText(entry.label);
      }

      return component;
    }
  }

  /**
   * An entry of the font combo box.
   */
  final static class FontFamilyEntry {

    /**
     * Preview font handed to the character grid.
     */
    public Font font;
    public String displayName;
    /**
     * Family name for the inserted format; null for the default and context entries.
     */
    public String familyName;
    /**
     * "context" marks the entry appended for a caret family that is not listed.
     */
    public String kind;

	public String toString() {
      return displayName;
    }
  }

  /**
   * Used to store character sets in the unicode block list.
   */
  final static class CharacterSetEntry {

    public CharMatcher.CharSet characterSet;
    public String label;

    /**
     * Entries are equal when their character sets are equal, whatever their labels, which lets
     * setSelectedValue and the activation listener find the same block in a freshly built model.
     */
    public boolean equals(Object obj) {
      return obj != null && ((CharacterSetEntry) obj).characterSet.equals(characterSet);
    }

    public String toString() {
      return label;
    }
  }

  /**
   * Inserts the grid's selected string as one edit and then applies the selected font family to
   * exactly the inserted range.
   */
  final class InsertCharacterOperation extends EditOperation {

    public InsertCharacterOperation() {
      super(editor.getXHTMLEditorKitExt());
    }

    /**
     * This method performs the edit operation.
     */
    public void performEditOperation() {
      XMLEditorKit editorKit = getEditorKit();

      if (editorKit != null) {
        String string = characterPanel.getSelectedString();
        // Null for the default and context entries, so the format is built without a family name.
        String fontFamilyName = (selectedFont != null) ? selectedFont.familyName : null;
        // For example, inserting 'A' yields the name Inserted: "A".
        setPresentationName("Inserted: \"" + string + "\"");

        Insertion insertion = new Insertion(editorKit);
        insertion.setNodeByString(string);
        // Lets the new text take the surrounding inline formats before the font family is set
        // explicitly.
        insertion.setApplyInlineFormats(true);
        insertion.setBoundaryContainerList(getBoundaryContainerList());
        insertion.performEditOperation();

        BoundaryContainer stringRange = insertion.getNodeRange();

        // The formatting step runs only when the insertion reports a range for the new node.
        if (stringRange != null) {
          // The block is taken at the end of the inserted range, and the font format is confined
          // to that range.
          Block block = new Block(stringRange.getEndBoundaryPoint(), editorKit);
          InlineFormatting inlineFormatting = new InlineFormatting(editorKit);
          inlineFormatting.setFormat(fontFamilyDescriptor.getFormat(fontFamilyName));
          inlineFormatting.setBlock(block);
          inlineFormatting.setRange(stringRange);
          inlineFormatting.setBoundaryContainerList(getBoundaryContainerList());
          inlineFormatting.performEditOperation();
        }
      }
    }

    /**
     * Creates the default caret update for this edit operation.
     */
    protected CaretUpdate createDefaultCaretUpdate() {
      CaretContextInfo caretContextInfo = new CaretContextInfo();
      caretContextInfo.setDotAdjustment(1);

      return caretContextInfo;
    }
  }
}
