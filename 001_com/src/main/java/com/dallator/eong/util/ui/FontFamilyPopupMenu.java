/*
 * Shows font families as a scrollable single-selection list inside a popup and reports the chosen
 * family through ActionListenerSupport. The list model is built once, at construction, from either
 * the system font families or the configured font mappings, always headed by a "[Default]" entry.
 * Each call to show preselects the family that is currently in use. Hovering moves the selection,
 * and Enter, Space or a click hides the popup and then fires an action event whose command is the
 * entry's family name.
 */
package com.dallator.eong.util.ui;

import com.dallator.edf.XMLAction;
import com.dallator.eong.Editor;
import com.dallator.eong.util.EditorUtilities;
import com.dallator.util.SystemToolkit;
import com.dallator.util.awt.ActionListenerSupport;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.HashMap;

import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;

/**
 * Popup list for choosing a font family. Each entry is shown in its own font
 * where that font can display the entry's text.
 */
public class FontFamilyPopupMenu extends JPopupMenu
{
	/**
	 * Scales 18 by SystemToolkit.SCREEN_RESOLUTION over 96, so 96 gives 18 and 120 gives 22.5,
	 * which rounds to 23.
	 */
	private static final int POPUP_FONT_SIZE = java.lang.Math.round( SystemToolkit.SCREEN_RESOLUTION / 96f * 18f);

	/** the actionlistener support */
	private ActionListenerSupport actionSupport = new ActionListenerSupport();

	private JLabel label;

	private JList fontList;

	private boolean previewEnabled = true;
	
	/**
	 * When true, selectCurrentFamily reads the current family from the action's string state;
	 * otherwise it uses the font of the editor's source view.
	 */
	private boolean useXmlActionState = true;
	
	private Editor editor = null;
	
	/**
	 * Creates a new FontFamilyPopupMenu object.
	 */
	public FontFamilyPopupMenu(boolean useXmlActionState, Editor editor)
	{
		super();
		this.useXmlActionState = useXmlActionState;
		this.editor = editor;
		// The popup uses BorderLayout so that the scroll pane added in initComponents fills it.
		setLayout( new BorderLayout());
		setFocusCycleRoot( true);
		initComponents();
	}

	public void setAction(Action action)
	{
		actionSupport.setAction( action);
	}

	public Action getAction()
	{
		return actionSupport.getAction();
	}

	public void addActionListener(ActionListener listener)
	{
		actionSupport.addActionListener( listener);
	}

	public void removeActionListener(ActionListener listener)
	{
		actionSupport.removeActionListener( listener);
	}

	public DefaultListModel createFontList()
	{
		DefaultListModel model = new DefaultListModel();
		
		// The renderer draws this entry with the displayFont chosen in the FontEntry constructor;
		// the font assigned on the next line is only what getFont returns.
		FontEntry fontEntry = new FontEntry("[Default]");
		fontEntry.font = getCaretFont();
		fontEntry.familyName = "[Default]";
		model.addElement( fontEntry);

		if (editor.getEditorConfiguration().isUseSystemFonts())
		{
			String[] fontFamilies = EditorUtilities.getFontFamilies();
	
			for ( String fontFamilyName : fontFamilies)
			{
				fontEntry = new FontEntry( fontFamilyName);
				fontEntry.font = new Font( fontFamilyName, Font.PLAIN, 26);
				fontEntry.familyName = fontFamilyName;
				model.addElement( fontEntry);
			}
		}
		else
		{
			@SuppressWarnings("rawtypes")
			java.util.HashMap fontMappings = editor.getEditorConfiguration().getFontMappings();
			
			if (fontMappings != null)
			{
				for (Object key : fontMappings.keySet())
				{
					// The identifier becomes the familyName that gets matched and fired, while the
					// localized mapping value is stored as the label that toString shows.
					String fontIdentifier = key.toString();
					// The constructor receives the identifier, which is the family name fired and
					// matched, while the label shown is the localized text.
					fontEntry = new FontEntry(fontIdentifier);
					fontEntry.font = new Font(fontIdentifier, Font.PLAIN, 26);
					fontEntry.label = editor.getLocaleCode().getLocalizedString((String) fontMappings.get(fontIdentifier));
					model.addElement( fontEntry);
				}
			}
		}

		return model;
	}
	
	final Font getCaretFont()
	{
		return editor.getXHTMLEditorKitExt().getInlineToolkit().getUsedFontByCaret();
	}

	private void initComponents()
	{
		JScrollPane jsp = new JScrollPane();
		jsp.setBorder( new EmptyBorder(0, 0, 0, 0));
		jsp.getViewport().setScrollMode( JViewport.SIMPLE_SCROLL_MODE);
		add( jsp, BorderLayout.CENTER);

		fontList = new JList();
		fontList.addKeyListener( new KeyPressHandler());
		fontList.addMouseMotionListener( new MouseMoveHandler());
		fontList.addMouseListener( new MouseClickHandler());
		fontList.setCellRenderer( new FontCellRenderer());
		fontList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION);
		// With the default size of 18, the fixed row height is (18 * 5) / 4 = 22 in integer
		// division.
		fontList.setFixedCellHeight( (POPUP_FONT_SIZE * 5) / 4);
		fontList.setVisibleRowCount( 12);
		jsp.setViewportView( fontList);
		// The model is set after the renderer and the handlers are attached; it is never rebuilt
		// afterwards, so font or configuration changes are not picked up.
		fontList.setModel( createFontList());

		revalidate();
		setVisible( false);
	}
	
	public Dimension getPreferredSize()
	{
		Component c = getInvoker();
		if ( c != null)
		{
			int width = c.getWidth();
			Dimension d = super.getPreferredSize();
			// Widens the popup to at least its invoker's width, so an invoker 200 pixels wide and
			// a list 150 pixels wide give a popup 200 pixels wide.
			return new Dimension( Math.max( width, d.width), d.height);
		}
		else
		{
			return super.getPreferredSize();
		}
	}

	public void show( Component invoker, int x, int y)
	{
		super.show( invoker, x, y);
		setVisible( true);
		// Preselection happens after the popup is showing, on every opening, so the highlighted
		// row follows the current caret or view state.
		selectCurrentFamily();
	}

	private void selectCurrentFamily()
	{
		String familyName = "";
		// When useXmlActionState is true, the action passed to setAction must be an XMLAction or
		// this cast fails.
		if (useXmlActionState) familyName = ((XMLAction)this.actionSupport.getAction()).getStringState();
		else
		{
			familyName = this.editor.getMainPanel().getSourceView().getFont().getFamily();
		}

		ListModel model = fontList.getModel();
		if ( model != null)
		{
			int size = model.getSize();
			for ( int i = 0; i < size; i++)
			{
				FontEntry fontEntry = (FontEntry) model.getElementAt( i);
				// If no entry matches, for example when the state is null, the previous selection
				// is left as it was.
				if ( fontEntry.getFamilyName().equals( familyName))
				{
					fontList.setSelectedIndex( i);
					fontList.ensureIndexIsVisible( i);
					break;
				}
			}
		}
	}

	private void fireSelectedFamily()
	{
		int index = fontList.getSelectedIndex();
		if ( index != -1)
		{
			FontEntry fontEntry = (FontEntry) fontList.getModel().getElementAt( index);
			// The command string is the familyName and never the localized label, so listeners
			// receive the mapping identifier in mapping mode.
			actionSupport.fireActionEvent( fontList, fontEntry.getFamilyName());
		}
	}

	private class KeyPressHandler
		extends KeyAdapter
	{
		public void keyPressed( KeyEvent event)
		{
			int keyCode = event.getKeyCode();
			if (( keyCode == KeyEvent.VK_ENTER) || 
					( keyCode == KeyEvent.VK_SPACE))
			{
				// The popup is hidden before the event fires, so listeners act on the editor with
				// the popup already closed.
				setVisible( false);
				fireSelectedFamily();
			}
		}
	}

	private class MouseMoveHandler
		extends MouseMotionAdapter
	{
		/** selects the entry under the mouse */
		public void mouseMoved( MouseEvent event)
		{
			// JList.locationToIndex returns the nearest cell and gives -1 only for an empty list,
			// so the pointer below the last row selects that last row.
			int index = fontList.locationToIndex(event.getPoint());
			if ( index != -1)
			{
				fontList.setSelectedIndex( index);
			}
		}
	}

	private class MouseClickHandler
		extends MouseAdapter
	{
		/** selects the clicked entry, hides the popup and fires the selection */
		public void mouseClicked( MouseEvent event)
		{
			int index = fontList.locationToIndex(event.getPoint());
			if ( index != -1)
			{
				fontList.setSelectedIndex( index);
				setVisible( false);
				fireSelectedFamily();
			}
		}
	}

	private class FontCellRenderer
		extends DefaultListCellRenderer
	{
		/** renders the entry's family name in its display font */
		public Component getListCellRendererComponent( JList list, Object value, int index, boolean selected,
					boolean hasFocus)
		{
			// The superclass call sets the selection colours and border, and the text and font set
			// afterwards override its defaults.
			super.getListCellRendererComponent( list, value, index, selected, hasFocus);
			FontEntry entry = (FontEntry) value;
			setText( entry.toString());
			setFont( entry.getDisplayFont());
			return this;
		}
	}

	private class FontEntry
	{
		private String familyName = null;
		private String label = null;
		private Font font = null;
		private Font displayFont = null;
		
		public FontEntry( String fontName)
		{
			familyName = fontName;
			font = new Font( fontName, Font.PLAIN, POPUP_FONT_SIZE);
			// fall back to SansSerif if the font cannot display its own name
			if ( font.canDisplayUpTo( familyName) != -1)
			{
				displayFont = new java.awt.Font("SansSerif", java.awt.Font.PLAIN, POPUP_FONT_SIZE);
			}
			else
			{
				displayFont = font;
			}
		}

		public String getFamilyName()
		{
			return familyName;
		}

		public Font getFont()
		{
			return font;
		}

		public Font getDisplayFont()
		{
			return displayFont;
		}

		public String toString()
		{
			// Mapping entries show their localized label, while system fonts and "[Default]" show
			// the family name itself.
			return label != null ? label : familyName;
		}
	}
}
