package com.dallator.util.swing;

import com.dallator.util.SystemUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;

import javax.accessibility.AccessibleAction;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleText;
import javax.swing.AbstractListModel;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.AttributeSet;

/**
* A JPanel with inspection widgets showing information about a component's
* Accessibility interface support (action and text interfaces) and a log of
* the accessible property change events of that component.
*/
public class AccessibilityTestPanel extends JPanel {

	/**
	 * Component whose accessibility is being examined.
	 */
	private Component component = null;
	
	/**
	 * Tabbed interface for interface-specific entries.
	 */
	private JTabbedPane tabs = null;
	
	/**
	 * Buffer for composing the displayed strings.
	 */
	private StringBuffer textBuffer = new StringBuffer();
	
	/**
	 * Accessible context of the current component.
	 */
	private AccessibleContext accessibleContext = null;
	
	private AccessibleAction accessibleAction = null;
	
	private AccessibleText accessibleText = null;
	
	/**
	 * Property Change Listener to get update events on accessible context.
	 */
	private PropertyListener propertyListener = null;
	
	/**
	 * Mouse listener to monitor component's mouse events
	 */
	private MouseMotionHandler mouseListener = null;
	
	// Tabs
	private ActionTabPanel actionPanel = null;
	private TextTabPanel textPanel = null;
	private EditableTextTabPanel editableTextPanel = null;
	private EventsTabPanel eventsPanel = null;
	
	// Last mouse position over the component
	private Point pointer = new Point(0, 0);
	
	// Text index at the last mouse position
	public int pointIndex = 0;
	
	/**
	 * Creates the panel with its interface tabs and event log.
	 */
	public AccessibilityTestPanel() {
		
		// Setup panel
		this.setLayout(new BorderLayout());
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		this.add(panel, BorderLayout.CENTER);
		
		// Interfaces tab panel
		JPanel interfacesPanel = new JPanel();
		interfacesPanel.setBorder(new TitledBorder("Interfaces"));
		interfacesPanel.setLayout(new BorderLayout());
		panel.add(interfacesPanel, BorderLayout.CENTER);
		
		// Tabbed interface inside Interface panel
		tabs = new JTabbedPane();
		interfacesPanel.add(tabs, BorderLayout.CENTER);
		
		// Tabs
		this.actionPanel = new ActionTabPanel();
		tabs.addTab("Action", this.actionPanel);
		this.textPanel = new TextTabPanel();
		tabs.addTab("Text", this.textPanel);
		this.editableTextPanel = new EditableTextTabPanel();
		tabs.addTab("Editable Text", this.editableTextPanel);
		
		// Events panel
		this.eventsPanel = new EventsTabPanel();
		panel.add(this.eventsPanel, BorderLayout.SOUTH);
	}
	
	/**
	 * Set the component whose accessibility is being examined.
	 */
	public void setComponent(Component newComponent) {
		// Nothing happens when the same component (or null twice) is set again, so listeners are
		// never attached twice to one component. SystemUtils.areEqual is assumed to treat two
		// nulls as equal.
		if (!SystemUtils.areEqual(newComponent, this.component)) {
			// Detaching must come before the field changes, because detachListeners reads
			// this.component to find where its listeners are registered. Swapping these steps
			// would leave the old component holding live listeners.
			detachListeners();
			Component oldComponent = this.component;
			this.component = newComponent;
			// attachListeners reads the new this.component and refills the tabs from its
			// accessible interfaces, so the tabs then show the new component.
			attachListeners();
			// The property change fires only after the listeners have moved, so observers see the
			// panel already bound to the new component.
			firePropertyChange("component", oldComponent, newComponent);
		}
	}
	
	/**
	 * Return the component whose accessibility is being examined by the panel.
	 */
	public Component getComponent() {
		return this.component;
	}
	
	/**
	 * Setup listeners for the current component
	 */
	private void attachListeners() {
		if (this.component != null) {
			// Mouse Listener
			this.mouseListener = new MouseMotionHandler();
			this.component.addMouseMotionListener(this.mouseListener);
			
			// Accessible Context
			this.accessibleContext = this.component.getAccessibleContext();
			// A component may report no accessible context. In that case the action and text
			// interfaces stay null and every tab shows its empty defaults (count 0, blank text).
			if (this.accessibleContext != null) {
				// Get accessible interfaces
				this.accessibleAction = this.accessibleContext.getAccessibleAction();
				this.accessibleText = this.accessibleContext.getAccessibleText();
				
				// Property Listener
				this.propertyListener = new PropertyListener();
				this.accessibleContext.addPropertyChangeListener(propertyListener);
			}
			
			// Populate accessibility results
			this.actionPanel.populate();
			this.textPanel.refresh();
		}
	}
	
	/**
	 * Remove listeners for the current component
	 */
	private void detachListeners() {
		if (this.component != null) {
			// Mouse Listener
			this.component.removeMouseMotionListener(this.mouseListener);
			this.mouseListener = null;
			
			// Accessible Context
			if (this.accessibleContext != null) {
				// Clear accessibility interfaces
				this.accessibleAction = null;
				this.accessibleText = null;
				
				// Property Handler
				this.accessibleContext.removePropertyChangeListener(propertyListener);
				this.propertyListener = null;
				
				// The context is cleared last, after its listener has been removed through it.
				this.accessibleContext = null;
			}
			
			// Clear accessibility results
			this.actionPanel.clear();
			// The text tab is refreshed with accessibleText already null, so every field falls
			// back to its empty or "0" default.
			this.textPanel.refresh();
		}
	}
	
	/**
	 * Refresh the selected tab's information on the current component
	 */
	private void refreshSelectedTab() {
		Component tab = this.tabs.getSelectedComponent();
		// Only TabPanel tabs can refresh. The Editable Text tab inherits the no-op refresh.
		if (tab != null && tab instanceof TabPanel) {
			((TabPanel) tab).refresh();
		}
	}
	
	/**
	 * Return the current index for the component: the index at the mouse
	 * position if selected, else the caret position.
	 */
	private int getCaretPosition() {
		if (this.accessibleText != null) {
			if (this.textPanel.useAsCurrentIndexBox.isSelected()) {
				return this.pointIndex;
			} else {
				return this.accessibleText.getCaretPosition();
			}
		} else {
			return 0;
		}
	}

	/**
	 * A generic tab panel with a convenient place to put a refresh method.
	 */
	private class TabPanel extends JPanel {
		public TabPanel() {
			// Setup self
			this.setLayout(new BorderLayout());
			this.setBorder(new EmptyBorder(4,4,4,4));
			
			// Use scroll pane hold the actual content panel.
			JScrollPane scrollPane = new JScrollPane();
			this.add(scrollPane, BorderLayout.CENTER);
			// createPanel is a virtual call made during the superclass constructor. Subclass
			// overrides therefore run before the subclass's own field initialisers. Fields that
			// createPanel assigns must have no initialisers, or those initialisers would overwrite
			// them afterwards.
			scrollPane.setViewportView(createPanel());
		}
		
		public JPanel createPanel() {
			return new JPanel();
		}
		
		public void refresh() {
			// no-op
		}
	}
	
	/**
	 * Tab panel for Action interface
	 */
	private class ActionTabPanel extends TabPanel {
		// Components
		private JLabel statusLabel;
		private JButton invokeButton;
		public JList actionList;
		
		/**
		 * Actually create the contents for the tab.
		 */
		public JPanel createPanel() {
			// Parent panel
			JPanel result = new JPanel();
			result.setLayout(new BorderLayout());
			result.setBorder(new EmptyBorder(1,1,1,1));
			
			// Top panel
			JPanel topPanel = new JPanel();
			topPanel.setLayout(new BorderLayout());
			topPanel.setBorder(new EmptyBorder(0, 0, 1, 0));
			result.add(topPanel, BorderLayout.NORTH);
			this.statusLabel = new JLabel();
			topPanel.add(this.statusLabel, BorderLayout.CENTER);
			
			// Invoke Button
			this.invokeButton = new JButton("Invoke Action");
			this.invokeButton.setEnabled(false);
			this.invokeButton.addActionListener(new ActionButtonListener());
			topPanel.add(this.invokeButton, BorderLayout.EAST);
			
			// Scroll pane for actions
			JScrollPane scrollPane = new JScrollPane();
			// The vertical scroll bar is always shown so the list width does not shift when the
			// action count changes.
			scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
			result.add(scrollPane, BorderLayout.CENTER);
			this.actionList = new JList();
			this.actionList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			this.actionList.setVisibleRowCount(12);
			this.actionList.addListSelectionListener(new ActionSelectionListener());
			this.actionList.addKeyListener(new EnterKeyListener());
			this.actionList.addMouseListener(new DoubleClickListener());
			scrollPane.setViewportView(this.actionList);
			
			return result;
		}
		
		/**
		 * Populate the tab contents with actual content from accessible context's action interface.
		 */
		public void populate() {
			this.statusLabel.setText("Action Count: " + getActionCount());
			this.actionList.setModel(new ActionListModel());
		}
		
		/**
		 * Clear the tab contents
		 */
		public void clear() {
			this.statusLabel.setText("Action Count: " + getActionCount());
			// An empty model replaces the live ActionListModel, so the list no longer queries the
			// detached component.
			this.actionList.setModel(new DefaultListModel());
		}
		
		/**
		 * Return the action count for the accessible context's action interface.
		 */
		private int getActionCount() {
			int result = 0;
			if (accessibleAction != null) {
				result = accessibleAction.getAccessibleActionCount();
			}
			return result;
		}
		
		/**
		 * Invoke the selected action in the list box.
		 */
		private void invokeSelectedAction() {
			if (this.actionList != null) {
				// With no selection the index is -1, and that value is still passed on to
				// doAccessibleAction. The button stays disabled in that case, but the Enter key
				// and double-click paths do not check it.
				int selectedIndex = this.actionList.getSelectedIndex();
				if (accessibleAction != null) {
					accessibleAction.doAccessibleAction(selectedIndex);
				}
			}
		}
		
		/**
		 * List model for the action list box.
		 */
		private class ActionListModel extends AbstractListModel {
			public Object getElementAt(int index) {
				Object result = null;
				if (accessibleAction != null) {
					result = accessibleAction.getAccessibleActionDescription(index);
				}
				return result;
			}
			
			public int getSize() {
				int result = 0;
				if (accessibleAction != null) {
					result = accessibleAction.getAccessibleActionCount();
				}
				return result;
			}
		}
		
		/**
		 * Listener to enable/disable the button based on list selection events.
		 */
		private class ActionSelectionListener implements ListSelectionListener {
			public void valueChanged(ListSelectionEvent evt) {
				// The button is enabled only while a row is selected (index -1 means no
				// selection).
				invokeButton.setEnabled(actionList.getSelectedIndex() != -1);
			}
		}
		
		/**
		 * Listener for the invoke action button.
		 */
		private class ActionButtonListener implements ActionListener {
			public void actionPerformed(ActionEvent evt) {
				invokeSelectedAction();
			}
		}
		
		/**
		 * Key listener to invoke action on 'enter' key event.
		 */
		private class EnterKeyListener extends KeyAdapter {
			public void keyPressed(KeyEvent evt) {
				if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
					invokeSelectedAction();
				}
			}
		}
		
		/**
		 * Mouse listener to invoke action on double-click.
		 */
		private class DoubleClickListener extends MouseAdapter {
			public void mouseClicked(MouseEvent evt) {
				if (evt.getClickCount() >= 2) {
					invokeSelectedAction();
				}
			}
		}
	}
	
	/**
	 * A tab for showing the accessible interface for text.
	 */
	private class TextTabPanel extends TabPanel {
		public JLabel charCountLabel;
		public JLabel caretPositionLabel;
		public JLabel selectionStartLabel;
		public JLabel selectionEndLabel;
		public JTextArea selectedTextArea;
		public JLabel indexAtPointLabel;
		public JCheckBox useAsCurrentIndexBox;
		public JLabel characterBoundsLabel;
		public JTextArea characterAttributesArea;
		public IndexInfoPanel atCurrentIndexPanel;
		public IndexInfoPanel beforeCurrentIndexPanel;
		public IndexInfoPanel afterCurrentIndexPanel;
		
		/**
		 * Create panel for the text interface tab.
		 */
		public JPanel createPanel() {
			// Parent panel
			JPanel result = new JPanel();
			result.setLayout(new BorderLayout());
			
			// Create left panel
			JPanel leftPanel = new JPanel();
			leftPanel.setLayout(new BoxLayout(leftPanel, BoxLayout.X_AXIS));
			result.add(leftPanel, BorderLayout.WEST);
			JPanel leftNorthPanel = new JPanel();
			leftNorthPanel.setLayout(new BorderLayout());
			leftPanel.add(leftNorthPanel);
			JPanel northOutter = new JPanel();
			northOutter.setLayout(new BoxLayout(northOutter, BoxLayout.Y_AXIS));
			leftNorthPanel.add(northOutter, BorderLayout.NORTH);
			
			// Create panel for Selection and Caret
			JPanel selectionCaretPanel = new JPanel();
			selectionCaretPanel.setBorder(new TitledBorder("Caret and Selection"));
			selectionCaretPanel.setLayout(new BoxLayout(selectionCaretPanel, BoxLayout.Y_AXIS));
			northOutter.add(selectionCaretPanel);
			
			// Sub-panel for count and position values
			JPanel minMaxPanel = new JPanel();
			// Each row of the grid holds a caption label followed by its value label, so the order
			// of the add calls below sets the pairing.
			minMaxPanel.setLayout(new StretchGridLayout(2, 6, 2));
			selectionCaretPanel.add(minMaxPanel);
			
			// Labels/Values for the count and position panel
			minMaxPanel.add(new JLabel("Char Count:"));
			this.charCountLabel = new JLabel();
			minMaxPanel.add(this.charCountLabel);
			
			minMaxPanel.add(new JLabel("Caret Position:"));
			this.caretPositionLabel = new JLabel();
			minMaxPanel.add(this.caretPositionLabel);
			
			minMaxPanel.add(new JLabel("Selection Start:"));
			this.selectionStartLabel = new JLabel();
			minMaxPanel.add(this.selectionStartLabel);
			
			minMaxPanel.add(new JLabel("Selection End:"));
			this.selectionEndLabel = new JLabel();
			minMaxPanel.add(this.selectionEndLabel);
			
			// Selected text
			JPanel selectedTextPanel = new JPanel();
			selectedTextPanel.setLayout(new BorderLayout());
			selectedTextPanel.setBorder(new EmptyBorder(2, 0, 0, 0));
			selectionCaretPanel.add(selectedTextPanel);
			selectedTextPanel.add(new JLabel("Selected Text:"), BorderLayout.NORTH);
			
			// Scroll pane for selected text
			JScrollPane scrollPane = new JScrollPane();
			scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			selectedTextPanel.add(scrollPane, BorderLayout.CENTER);
			this.selectedTextArea = new JTextArea();
			this.selectedTextArea.setColumns(32);
			this.selectedTextArea.setRows(4);
			this.selectedTextArea.setLineWrap(true);
			this.selectedTextArea.setEditable(false);
			scrollPane.setViewportView(this.selectedTextArea);
			
			// Index at point panel
			JPanel indexAtPointPanel = new JPanel();
			indexAtPointPanel.setBorder(new TitledBorder("Index At Point"));
			indexAtPointPanel.setLayout(new BorderLayout());
			northOutter.add(indexAtPointPanel);
			
			// Inner panel for the index panel
			JPanel indexPointInnerPanel = new JPanel();
			indexPointInnerPanel.setLayout(new BorderLayout());
			indexAtPointPanel.add(indexPointInnerPanel, BorderLayout.NORTH);
			this.indexAtPointLabel = new JLabel();
			indexPointInnerPanel.add(this.indexAtPointLabel, BorderLayout.NORTH);
			
			// Use as cursor position
			this.useAsCurrentIndexBox = new JCheckBox("Use as current index");
			indexPointInnerPanel.add(this.useAsCurrentIndexBox, BorderLayout.SOUTH);
			
			// Character bounds
			JPanel charBoundsPanel = new JPanel();
			charBoundsPanel.setBorder(new TitledBorder("Character Bounds"));
			charBoundsPanel.setLayout(new BorderLayout());
			northOutter.add(charBoundsPanel);
			
			// Inner panel for the char bounds panel
			JPanel charBoundsInnerPanel = new JPanel();
			charBoundsInnerPanel.setLayout(new BorderLayout());
			charBoundsPanel.add(charBoundsInnerPanel, BorderLayout.NORTH);
			
			this.characterBoundsLabel = new JLabel();
			charBoundsInnerPanel.add(this.characterBoundsLabel, BorderLayout.NORTH);
			
			// Character Attributes
			JPanel charAttribPanel = new JPanel();
			charAttribPanel.setBorder(new TitledBorder("Character Attributes"));
			charAttribPanel.setLayout(new BorderLayout());
			northOutter.add(charAttribPanel);
			
			this.characterAttributesArea = new JTextArea();
			this.characterAttributesArea.setRows(3);
			this.characterAttributesArea.setLineWrap(true);
			this.characterAttributesArea.setEditable(false);
			charAttribPanel.add(new JScrollPane(this.characterAttributesArea), BorderLayout.CENTER);
			
			// Create right panel
			JPanel rightPanel = new JPanel();
			rightPanel.setLayout(new BorderLayout());
			rightPanel.setBorder(new TitledBorder("Text"));
			leftPanel.add(rightPanel);
			JPanel rightNorthPanel = new JPanel();
			rightNorthPanel.setLayout(new BoxLayout(rightNorthPanel, BoxLayout.Y_AXIS));
			rightPanel.add(rightNorthPanel, BorderLayout.NORTH);
			
			// At current index
			this.atCurrentIndexPanel = new IndexInfoPanel("At Current Index");
			rightNorthPanel.add(this.atCurrentIndexPanel);
			
			// Before current index
			this.beforeCurrentIndexPanel = new IndexInfoPanel("Before Current Index");
			rightNorthPanel.add(this.beforeCurrentIndexPanel);
			
			// After current index
			this.afterCurrentIndexPanel = new IndexInfoPanel("After Current Index");
			rightNorthPanel.add(this.afterCurrentIndexPanel);
			
			return result;
		}
		
		/**
		 * Refresh the contents of the panel
		 */
		public void refresh() {
			// Char count
			this.charCountLabel.setText(getCharCountText());
			
			// Caret
			this.caretPositionLabel.setText(getCaretPositionText());
			
			// Selection
			this.selectionStartLabel.setText(getSelectionStartText());
			this.selectionEndLabel.setText(getSelectionEndText());
			this.selectedTextArea.setText(getSelectedText());
			
			// Point info
			this.indexAtPointLabel.setText(getPointInfo());
			
			// Character Bounds
			this.characterBoundsLabel.setText(getCharacterBoundsText());
			
			// Character Attributes
			this.characterAttributesArea.setText(getCharacterAttributes());
			
			// At Index
			this.atCurrentIndexPanel.sentenceArea.setText(getAtIndexText(AccessibleText.SENTENCE));
			this.atCurrentIndexPanel.wordField.setText(getAtIndexText(AccessibleText.WORD));
			this.atCurrentIndexPanel.charField.setText(getAtIndexText(AccessibleText.CHARACTER));
			
			// Before Index
			this.beforeCurrentIndexPanel.sentenceArea.setText(getBeforeIndexText(AccessibleText.SENTENCE));
			this.beforeCurrentIndexPanel.wordField.setText(getBeforeIndexText(AccessibleText.WORD));
			this.beforeCurrentIndexPanel.charField.setText(getBeforeIndexText(AccessibleText.CHARACTER));
			
			// After Index
			this.afterCurrentIndexPanel.sentenceArea.setText(getAfterIndexText(AccessibleText.SENTENCE));
			this.afterCurrentIndexPanel.wordField.setText(getAfterIndexText(AccessibleText.WORD));
			this.afterCurrentIndexPanel.charField.setText(getAfterIndexText(AccessibleText.CHARACTER));
		}
		
		/**
		 * Return the char count text.
		 */
		private String getCharCountText() {
			// "0" is shown when there is no text interface. The same default applies to the caret
			// and selection fields below.
			String result = "0";
			if (accessibleText != null) {
				result = "" + accessibleText.getCharCount();
			}
			return result;
		}
		
		/**
		 * Return the caret position text.
		 */
		private String getCaretPositionText() {
			String result = "0";
			if (accessibleText != null) {
				result = "" + accessibleText.getCaretPosition();
			}
			return result;
		}
		
		/**
		 * Return the selection start text.
		 */
		private String getSelectionStartText() {
			String result = "0";
			if (accessibleText != null) {
				result = "" + accessibleText.getSelectionStart();
			}
			return result;
		}
		
		/**
		 * Return the selection end text.
		 */
		private String getSelectionEndText() {
			String result = "0";
			if (accessibleText != null) {
				result = "" + accessibleText.getSelectionEnd();
			}
			return result;
		}
		
		/**
		 * Return the selected text.
		 */
		private String getSelectedText() {
			String result = "";
			if (accessibleText != null) {
				// getSelectedText may return null when nothing is selected. The text area then
				// receives null.
				result = accessibleText.getSelectedText();
			}
			return result;
		}
		
		/**
		 * Return the index at point information.
		 */
		private String getPointInfo() {
			String result = "";
			// Nothing is shown until a component with a text interface is present.
			if (pointer != null && accessibleText != null) {
				textBuffer.setLength(0);
				textBuffer.append("X = ");
				textBuffer.append(AccessibilityTestPanel.this.pointer.x);
				
				textBuffer.append(", Y = ");
				textBuffer.append(AccessibilityTestPanel.this.pointer.y);
				
				textBuffer.append(", Index = ");
				// The index is recomputed here from the stored pointer rather than taken from
				// pointIndex, so it reflects the current text layout.
				textBuffer.append(AccessibilityTestPanel.this.accessibleText.getIndexAtPoint(AccessibilityTestPanel.this.pointer));
				
				result = textBuffer.toString();
			}
			return result;
		}
		
		private String getCharacterBoundsText() {
			String result = "";
			if (accessibleText != null) {
				// The bounds and the other per-index values below use getCaretPosition(), so they
				// follow the mouse when "Use as current index" is ticked.
				Rectangle bounds = accessibleText.getCharacterBounds(getCaretPosition());
				if (bounds != null) {
					textBuffer.setLength(0);
					textBuffer.append("X: " + bounds.x + ", Y: " + bounds.y + ", Width: " + bounds.width + ", Height: " + bounds.height);
					
					result = textBuffer.toString();
				}
			}
			return result;
		}
		
		private String getCharacterAttributes() {
			String result = "";
			if (accessibleText != null) {
				// The shared buffer is reset before the loop. A separator is added only between
				// entries, so three attributes give "a=1, b=2, c=3".
				textBuffer.setLength(0);
				AttributeSet attributes = accessibleText.getCharacterAttribute(getCaretPosition());
				if (attributes != null) {
					for (Enumeration e = attributes.getAttributeNames(); e.hasMoreElements();) {
						Object key = e.nextElement();
						textBuffer.append(key.toString() + "=" + attributes.getAttribute(key));
						if (e.hasMoreElements()) {
							textBuffer.append(", ");
						}
					}
				}
				result = textBuffer.toString();
			}
			return result;
		}
		
		private String getAtIndexText(int partType) {
			String result = "";
			if (accessibleText != null) {
				result = accessibleText.getAtIndex(partType, getCaretPosition());
			}
			return result;
		}
		
		private String getBeforeIndexText(int partType) {
			String result = "";
			if (accessibleText != null) {
				result = accessibleText.getBeforeIndex(partType, getCaretPosition());
			}
			return result;
		}
		
		private String getAfterIndexText(int partType) {
			String result = "";
			if (accessibleText != null) {
				result = accessibleText.getAfterIndex(partType, getCaretPosition());
			}
			return result;
		}

		/**
		 * A panel for displaying index information for a title
		 */
		private class IndexInfoPanel extends JPanel {
			public JTextField charField;
			public JTextField wordField;
			public JTextArea sentenceArea;
			
			public IndexInfoPanel(String title) {
				// Setup panel
				this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
				this.setBorder(new TitledBorder(title));
				
				// Top Panel
				JPanel topPanel = new JPanel();
				topPanel.setLayout(new BorderLayout(4, 4));
				this.add(topPanel);
				JPanel indexPanel = new JPanel();
				indexPanel.setLayout(new BoxLayout(indexPanel, BoxLayout.X_AXIS));
				topPanel.add(indexPanel, BorderLayout.WEST);
				
				// Character/Index
				indexPanel.add(new JLabel("Char:"));
				// The initial "R" is replaced on the first refresh of the text tab.
				this.charField = new JTextField("R");
				this.charField.setColumns(2);
				this.charField.setEditable(false);
				indexPanel.add(this.charField);
				
				// Word field
				JPanel wordPanel = new JPanel();
				wordPanel.setLayout(new BorderLayout());
				topPanel.add(wordPanel, BorderLayout.CENTER);
				wordPanel.add(new JLabel("Word:"), BorderLayout.WEST);
				this.wordField = new JTextField();
				this.wordField.setColumns(20);
				this.wordField.setEditable(false);
				wordPanel.add(this.wordField, BorderLayout.CENTER);
				
				// Sentence panel
				JPanel sentencePanel = new JPanel();
				sentencePanel.setLayout(new BorderLayout());
				this.add(sentencePanel);
				sentencePanel.add(new JLabel("Sentence:"), BorderLayout.NORTH);
				
				JScrollPane scrollPane = new JScrollPane();
				scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
				sentencePanel.add(scrollPane, BorderLayout.CENTER);
				this.sentenceArea = new JTextArea();
				this.sentenceArea.setRows(4);
				this.sentenceArea.setLineWrap(true);
				this.sentenceArea.setEditable(false);
				this.sentenceArea.setEditable(false);
				scrollPane.setViewportView(this.sentenceArea);
			}
		}
	}
	
	/**
	 * A tab for showing the accessible interface for editable text.
	 */
	private class EditableTextTabPanel extends TabPanel {
	}
	
	/**
	 * A panel for output events
	 */
	private class EventsTabPanel extends TabPanel {
		/**
		 * The field starts as null but is assigned only in this constructor body. This runs after
		 * createPanel, so the initialiser cannot overwrite it.
		 */
		private JTextArea eventLog = null;
		
		public EventsTabPanel() {
			// Setup panel
			this.setLayout(new BorderLayout());
			this.setBorder(new TitledBorder("Events"));
			
			// Create components
			eventLog = new JTextArea();
			eventLog.setRows(5);
			this.add(new JScrollPane(eventLog), BorderLayout.CENTER);
		}
	}
	
	/**
	 * Property change listener that logs accessibility events to the events panel.
	 */
	private class PropertyListener implements PropertyChangeListener {
		
		/**
		 * Constructor.
		 */
		public PropertyListener() {}
		
		/**
		 * Log the property change and refresh the selected tab.
		 */
		public void propertyChange(PropertyChangeEvent evt) {
			eventsPanel.eventLog.append(evt.getPropertyName() + " " + evt.getOldValue() + " " + evt.getNewValue() + "\n");
			// Moving the caret to the end of the document scrolls the log to the newest event.
			eventsPanel.eventLog.setCaretPosition(AccessibilityTestPanel.this.eventsPanel.eventLog.getDocument().getLength());
			// Only the visible tab is refreshed, which avoids recomputing hidden tabs on every
			// event.
			refreshSelectedTab();
		}
	}
	
	/**
	 * Mouse Motion listener to listen for mouse moved events and pass
	 * the event point location onto the text tab.
	 */
	private class MouseMotionHandler extends MouseMotionAdapter {
		
		/**
		 * Constructor.
		 */
		public MouseMotionHandler() {}
		
		/**
		 * Update the text tab when mouse moved.
		 */
		public void mouseMoved(MouseEvent evt) {
			// Mouse moves are ignored unless the Text tab is showing. The pointer and pointIndex
			// therefore keep their last values while other tabs are open.
			if (tabs.getSelectedComponent() == textPanel) {
				pointer = evt.getPoint();
				if (accessibleText != null) {
					pointIndex = accessibleText.getIndexAtPoint(pointer);
				}
				textPanel.refresh();
			}
		}
	}
}
