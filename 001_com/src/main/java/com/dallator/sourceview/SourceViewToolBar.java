/*
 * Builds a hidden, non-floatable strip of controls that restyle the main panel's source view. It
 * holds an optional orientation toggle for the split pane, text and background color buttons, and
 * font family and size fields. Each color button opens its own ColorPopupMenu, whose action turns
 * the chosen action command into a Color and applies it to the source view. Each font field is an
 * editor-created XML text field paired with a ToolBarButton that opens a popup of choices and
 * follows the field's enabled state. Nothing here makes the bar visible, so it stays hidden until
 * other code shows it.
 */
package com.dallator.sourceview;

import com.dallator.eong.Editor;
import com.dallator.eong.resources.DiffStyles;
import com.dallator.eong.util.ui.ColorPopupMenu;
import com.dallator.eong.util.ui.FontFamilyPopupMenu;
import com.dallator.eong.util.ui.ToolBarButton;
import com.dallator.util.action.DefaultAction;
import com.dallator.util.url.URLToolkit;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListCellRenderer;

/**
 * This is a toolbar that is used with the sourceview to provide some toolbar UI for manipulation of the sourceview...
 *
 */
public class SourceViewToolBar extends JToolBar {

	/**
	 * Supplies localized tooltips, the XML-backed fields, actions and menu items, and the main
	 * panel whose source view the color and font actions change.
	 */
	private Editor        editor;
	/**
	 * May be null; it is only read by OrientationToggleListener, which is registered only when
	 * this is non-null.
	 */
	private JSplitPane    splitPane;
	private ColorPopupMenu    textColorMenu;
	private JButton       textColorButton;
	private ColorPopupMenu    backgroundColorMenu;
	private JButton       backgroundColorButton;
	
	private JComboBox     fontFamilyCombo;
	private JComboBox     fontSizeCombo;
	private FontFamilyPopupMenu fontFamilyMenu;
	private JPopupMenu fontSizeMenu;
	
	public final static String TOGGLE_ORIENTATION_KEY = "toggle-source-view-orientation";
	public final static String TEXT_COLOR_KEY = "source-view-text-color";
	public final static String BACKGROUND_COLOR_KEY = "source-view-background-color";
	public final static String FONT_SIZE_KEY = "source-view-font-size";
	
	/**
	 * Constructor
	 * 
	 * @param splitPane -- The sourceview splitpane
	 */
	public SourceViewToolBar(Editor editor, JSplitPane splitPane) {
		super();
		this.editor = editor;
		this.splitPane = splitPane;
		
		setLayout(new FlowLayout(FlowLayout.LEFT,2,0));
		setFloatable(false);
		setRollover(true);
		this.setVisible(false);
		this.setOpaque(false);
		
		this.setBorderPainted(true);
		
		fontFamilyMenu = new FontFamilyPopupMenu(false,editor);
		
		// The orientation toggle is only added when a splitPane is given
		if (splitPane != null) {
			JButton button = createButton(TOGGLE_ORIENTATION_KEY);
			button.addActionListener(new OrientationToggleListener());
			add(button);
			addSeparator();
		}
		
		textColorMenu = new ColorPopupMenu(editor);
		textColorMenu.setAction(new TextColorAction());
		textColorButton = createButton(TEXT_COLOR_KEY);
		textColorButton.addActionListener(new TextColorButtonListener());
		add(textColorButton);
		
		
		backgroundColorMenu = new ColorPopupMenu(editor);
		backgroundColorMenu.setAction(new BackgroundColorAction());
		backgroundColorButton = createButton(BACKGROUND_COLOR_KEY);
		backgroundColorButton.addActionListener(new BackgroundColorButtonListener());
		add(backgroundColorButton);
		addSeparator();
		
		buildFontFamilyControls();
		buildFontSizeControls();
	}
	
	/**
	 * Creates a toolbar button regardless
	 * 
	 * @param key -- The key name-spelling of the image/button to be added
	 */
	public JButton createButton(String key) {
		// Create our standardized component...
		JButton button = new JButton();
	
		// Set a standard set of properties...
		button.setText(null);
		// The tooltip locale key is derived from the button key, for example
		// "source-view-text-color" becomes "L_SOURCE_VIEW_TEXT_COLOR".
		button.setToolTipText(editor.getLocaleCodeFromString("L_"+key.replace("-","_").toUpperCase()));
		URL imgURL = URLToolkit.getResource(DiffStyles.class,key+".png");
		if (imgURL != null) {
			button.setIcon(new ImageIcon(imgURL));
		} else {
			// A missing icon resource falls back to a placeholder image so the button still has a
			// visible face.
			button.setIcon(new ImageIcon(URLToolkit.getResource(DiffStyles.class,"notfound.gif")));
		}
		
		button.setPreferredSize(new Dimension(22,22));
		return button;
	}
	
	/**
	 * Builds the toolbar controls for font family selection...
	 */
	private void buildFontFamilyControls() {
		JPanel panel = new JPanel();
		// Light grey backing for the field-and-arrow pair; the zero-gap BorderLayout keeps the
		// arrow button flush against the field's right edge.
		panel.setBackground(new Color(240,240,240));
		panel.setLayout(new BorderLayout(0,0));
		JTextField textfield = editor.createXMLTextField("source-view-font-family");
		textfield.setColumns(14);
		panel.add(textfield,BorderLayout.CENTER);
		// The popup menu is given the XML action with the same id as the text field beside it.
		fontFamilyMenu.setAction(editor.getXMLAction("source-view-font-family"));
		panel.add(new ToolBarButton(editor,textfield,fontFamilyMenu),BorderLayout.EAST);
		add(panel);
		
	}
	
	
	private void buildFontSizeControls() {
		fontSizeMenu = new JPopupMenu();
		JPanel panel = new JPanel();
		panel.setBackground(new Color(240,240,240));
		panel.setLayout(new BorderLayout(0,0));
		JTextField textfield = editor.createXMLTextField("source-view-font-size");
		textfield.setColumns(5);
		
		// Each entry is a check-box item tied to the XML action "source-view-font-size-N", sixteen
		// preset sizes from 8 to 72; other code selects the item whose N matches the current font
		// size.
		fontSizeMenu.add(editor.createXMLCheckBoxMenuItem("source-view-font-size-8"));
		fontSizeMenu.add(editor.createXMLCheckBoxMenuItem("source-view-font-size-9"));
		fontSizeMenu.add(editor.createXMLCheckBoxMenuItem("source-view-font-size-10"));
		fontSizeMenu.add(editor.createXMLCheckBoxMenuItem("source-view-font-size-11"));
		fontSizeMenu.add(editor.createXMLCheckBoxMenuItem("source-view-font-size-12"));
		
		fontSizeMenu.add(editor.createXMLCheckBoxMenuItem("source-view-font-size-14"));
		fontSizeMenu.add(editor.createXMLCheckBoxMenuItem("source-view-font-size-16"));
		fontSizeMenu.add(editor.createXMLCheckBoxMenuItem("source-view-font-size-18"));
		fontSizeMenu.add(editor.createXMLCheckBoxMenuItem("source-view-font-size-20"));
		fontSizeMenu.add(editor.createXMLCheckBoxMenuItem("source-view-font-size-22"));
		fontSizeMenu.add(editor.createXMLCheckBoxMenuItem("source-view-font-size-24"));
		fontSizeMenu.add(editor.createXMLCheckBoxMenuItem("source-view-font-size-26"));
		fontSizeMenu.add(editor.createXMLCheckBoxMenuItem("source-view-font-size-28"));
		fontSizeMenu.add(editor.createXMLCheckBoxMenuItem("source-view-font-size-36"));
		fontSizeMenu.add(editor.createXMLCheckBoxMenuItem("source-view-font-size-48"));
		fontSizeMenu.add(editor.createXMLCheckBoxMenuItem("source-view-font-size-72"));
		
		panel.add(textfield,BorderLayout.CENTER);
		panel.add(new ToolBarButton(editor,textfield,fontSizeMenu),BorderLayout.EAST);
		add(panel);
		
	}
	
/**
 * Flips the split pane between vertical and horizontal while keeping the divider at the same
 * proportion of the pane. The divider's pixel position is divided by the extent of the current
 * split axis: height for a vertical split, width for a horizontal one. The fraction goes to the
 * double overload of setDividerLocation. Example: a vertical split 400 pixels high with the
 * divider at 100 gives 0.25, so after the flip the divider sits a quarter of the way across the
 * width.
 */
private class OrientationToggleListener implements ActionListener {
		
		public void actionPerformed(ActionEvent e) {
			double dividerOldLocationPercentage = 0.0;
			// Need to flip the orientation
			int currentLocation = splitPane.getDividerLocation();
			int height = splitPane.getHeight();
			int width = splitPane.getWidth();
			int currentOrientation = splitPane.getOrientation();
			int newOrientation = JSplitPane.VERTICAL_SPLIT;
			if (currentOrientation == JSplitPane.VERTICAL_SPLIT) {
				newOrientation = JSplitPane.HORIZONTAL_SPLIT;
				dividerOldLocationPercentage = (double)currentLocation/height;
			} else {
				dividerOldLocationPercentage = (double)currentLocation/width;
			}
			
			splitPane.setOrientation(newOrientation);
			splitPane.setDividerLocation(dividerOldLocationPercentage);
			
		}
		
	}
	
/**
 * Opens the text color menu directly below whichever button fired the event, aligned with its left
 * edge.
 */
private class TextColorButtonListener implements ActionListener {
	
	public void actionPerformed(ActionEvent e) {
		textColorMenu.show((JButton)e.getSource(),0,((JButton)e.getSource()).getHeight());
	}
	
}

/**
 * Same placement as TextColorButtonListener, for the background color menu.
 */
private class BackgroundColorButtonListener implements ActionListener {
	
	public void actionPerformed(ActionEvent e) {
		backgroundColorMenu.show((JButton)e.getSource(),0,((JButton)e.getSource()).getHeight());
	}
	
}

/**
 * Expects the action command to be a decimal integer. Color(int) reads its low 24 bits as RGB with
 * full opacity, so "16711680" yields pure red. A non-numeric command makes parseInt throw
 * NumberFormatException.
 */
private class TextColorAction extends DefaultAction {
	
	public void actionPerformed(ActionEvent e) {
		Color c = new Color(Integer.parseInt(e.getActionCommand()));
		editor.getMainPanel().getSourceView().setForeground(c);
	}
	
}

/**
 * Same parsing as TextColorAction, applied to the source view's background instead of its
 * foreground.
 */
private class BackgroundColorAction extends DefaultAction {
	
	public void actionPerformed(ActionEvent e) {
		Color c = new Color(Integer.parseInt(e.getActionCommand()));
		editor.getMainPanel().getSourceView().setBackground(c);
	}
	
}

/**
 * Reads a combo box entry such as "font-family-Serif", strips the prefix and builds a font of that
 * family at the current size; the style is forced to plain, so any bold or italic is dropped.
 */
private class FontFamilyChangeListener implements ActionListener {
	
	public void actionPerformed(ActionEvent e) {
		Font oldFont = editor.getMainPanel().getSourceView().getFont();
		String fontName = (String)((JComboBox)e.getSource()).getSelectedItem();
		fontName = fontName.replaceAll("font-family-","");
		editor.getMainPanel().getSourceView().setFont(new Font(fontName,Font.PLAIN,oldFont.getSize()));
	}
	
}


/**
 * Strips "font-size-" from the selected combo entry and parses the rest, so "font-size-14" gives a
 * plain font of size 14 in the current family; a non-numeric remainder makes valueOf throw
 * NumberFormatException.
 */
private class FontSizeChangeListener implements ActionListener {
	
	public void actionPerformed(ActionEvent e) {
		Font oldFont = editor.getMainPanel().getSourceView().getFont();
		String fontName = (String)((JComboBox)e.getSource()).getSelectedItem();
		fontName = fontName.replaceAll("font-size-","");
		int fontSize = Integer.valueOf(fontName).intValue();
		editor.getMainPanel().getSourceView().setFont(new Font(oldFont.getFamily(),Font.PLAIN,fontSize));
	}
	
}


/**
 * Renders combo entries by the text after their second hyphen and, for font family entries, draws
 * that text in the named font itself.
 */
private class BoxRenderer extends JLabel implements ListCellRenderer {
	
    public BoxRenderer() {
      setOpaque(true);
      setHorizontalAlignment(LEFT);
      setVerticalAlignment(CENTER);
    }
    
    public Component getListCellRendererComponent(
      JList list,
      Object value,
      int index,
      boolean isSelected,
      boolean cellHasFocus)
    {
      // The label is opaque and reused for every row, so both colors are set on each call to avoid
      // carrying over the previous row's selection colors.
      if (isSelected) {
        setBackground(list.getSelectionBackground());
        setForeground(list.getSelectionForeground());
      } else {
        setBackground(list.getBackground());
        setForeground(list.getForeground());
      }
      String val = (String)value;
      boolean displayFont = false;
      if (val.startsWith("font-family")) {
    	  displayFont = true;
      }
      // Takes everything after the second hyphen, so "font-family-Serif" shows "Serif" and
      // "font-size-12" shows "12". With fewer than two hyphens the start index works out to 0, so
      // the whole value is shown.
      String fontName = val.substring(val.indexOf("-",val.indexOf("-")+1)+1);
      if (displayFont) {
    	  // Keeps the label's current style and size so only the typeface changes.
    	  setFont(new Font(fontName,this.getFont().getStyle(),this.getFont().getSize()));
      }
      setText(fontName);
      return this;
    }
  }

}
