/*
 * Shows the accessibility interfaces of one chosen component, live. setComponent moves the
 * listeners from the old component to the new one and caches its AccessibleContext,
 * AccessibleAction and AccessibleText in fields that the nested tab panels read directly. Mouse
 * motion over the component records the pointer and the text index under it. Property changes on
 * the context are logged to the event area and refresh the selected tab. The Action tab lists
 * action descriptions and invokes the chosen one. The Text tab shows caret, selection, bounds,
 * attributes and character/word/sentence text around a current index. The cached fields must be
 * set before the panels' init or update runs.
 */
package com.dallator.util.swing;

import com.dallator.util.SystemToolkit;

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
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.AttributeSet;

public class AccessibilityPanel extends JPanel {

	/**
	 * The inspected component; while it is null every tab falls back to zero counts and empty
	 * text.
	 */
	private Component component = null;

	private JTabbedPane tabbedPane = null;

	/**
	 * Scratch buffer shared by the TextPanel formatting methods; each one clears it before
	 * writing, so no text carries over from one field to the next.
	 */
	private StringBuffer textBuffer = new StringBuffer();

	/**
	 * Cached from the component in attachListeners and cleared in detachListeners; action and text
	 * stay null when the context does not offer them, and every reader checks for that.
	 */
	private AccessibleContext accessibleContext = null;
	private AccessibleAction accessibleAction = null;
	private AccessibleText accessibleText = null;
	private AccessiblePropertyListener propertyListener = null;
	private ComponentMouseListener mouseListener = null;

	private ActionPanel actionPanel = null;
	private TextPanel textPanel = null;
	private EditableTextPanel editableTextPanel = null;

	private PropertyEventPanel propertyEventPanel = null;

	/**
	 * Last pointer position over the component and the text index under it; both change only while
	 * the Text tab is selected, and the index serves as the current index when "Use as current
	 * index" is ticked.
	 */
	private Point mousePoint = new Point(0, 0);
	public int indexAtMousePoint = 0;

	/**
	 * Builds the tabs inside an "Interfaces" border, with the event log below them; the tab panels
	 * exist before any component is set, so attachListeners can call them right away.
	 */
	public AccessibilityPanel() {
		setLayout(new BorderLayout());
		
		JPanel contentPanel = new JPanel();
		contentPanel.setLayout(new BorderLayout());
		add(contentPanel, BorderLayout.CENTER);

		JPanel interfaceContainer = new JPanel();
		interfaceContainer.setBorder(new TitledBorder("Interfaces"));
		interfaceContainer.setLayout(new BorderLayout());
		contentPanel.add(interfaceContainer, BorderLayout.CENTER);

		tabbedPane = new javax.swing.JTabbedPane();
		interfaceContainer.add(tabbedPane, BorderLayout.CENTER);

		actionPanel = new ActionPanel();
		tabbedPane.addTab("Action", actionPanel);

		textPanel = new TextPanel();
		tabbedPane.addTab("Text", textPanel);

		editableTextPanel = new EditableTextPanel();
		tabbedPane.addTab("Editable Text", editableTextPanel);
		
		propertyEventPanel = new PropertyEventPanel();
		contentPanel.add(propertyEventPanel, BorderLayout.SOUTH);

	}

	/**
	 * Does nothing when the new component equals the current one by SystemToolkit.objectEquals, so
	 * setting the same component twice keeps its listeners and fires no event. Detaching must run
	 * before the field is replaced, because it removes listeners from this.component. Failures in
	 * detach or attach are printed and swallowed, so the property change still fires.
	 */
	public void setComponent(Component component) {
		if (!SystemToolkit.objectEquals(component, this.component)) {
			try {
				detachListeners();
			} catch (Throwable throwable) {
				throwable.printStackTrace();
			}

			// Kept so the "component" property change can report the previous value.
			Component oldComponent = this.component;
			this.component = component;

			try {
				attachListeners();
			} catch (Throwable throwable) {
				throwable.printStackTrace();
			}
			firePropertyChange("component", oldComponent, component);
		}

	}

	public Component getComponent() {
		return component;
	}

	/**
	 * The mouse listener is added even when the component has no accessible context.
	 * actionPanel.init and textPanel.update read the cached interfaces, so they must run after
	 * those are fetched.
	 */
	private void attachListeners() {
		if (component != null) {
			mouseListener = new ComponentMouseListener();
			component.addMouseMotionListener(mouseListener);
			accessibleContext = component.getAccessibleContext();
			if (accessibleContext != null) {
				accessibleAction = accessibleContext.getAccessibleAction();
				accessibleText = accessibleContext.getAccessibleText();
				propertyListener = new AccessiblePropertyListener();
				accessibleContext.addPropertyChangeListener(propertyListener);
			}
			actionPanel.init();
			textPanel.update();
		}
	}

	/**
	 * The cached interfaces are nulled before actionPanel.release and textPanel.update, so the
	 * label reads "Action Count: 0" and the text fields fall back to their defaults.
	 */
	private void detachListeners() {
		if (component != null) {
			component.removeMouseMotionListener(mouseListener);
			mouseListener = null;
			if (accessibleContext != null) {
				accessibleAction = null;
				accessibleText = null;
				accessibleContext.removePropertyChangeListener(propertyListener);
				propertyListener = null;
				accessibleContext = null;
			}
			actionPanel.release();
			textPanel.update();
		}
	}

	/**
	 * Only the tab now showing is refreshed; the other tabs keep their last values until their own
	 * update runs.
	 */
	private void updateSelectedPanel() {
		Component tabComponent = tabbedPane.getSelectedComponent();
		if (tabComponent != null) {
			if (tabComponent instanceof BasePanel) {
				((BasePanel)tabComponent).update();
			}
		}
	}
	
	/**
	 * Chooses the index used by bounds, attributes and the char/word/sentence fields: with the box
	 * ticked and the pointer over index 7 it returns 7, otherwise the caret position; it returns 0
	 * when there is no accessible text.
	 */
	private int getCaretIndex() {
		int result = 0;
		if (accessibleText != null) {
			if (textPanel.useAsCurrentIndex.isSelected()) {
				result = indexAtMousePoint;
			} else {
				result = accessibleText.getCaretPosition();
			}
		}
		return result;
	}

	/**
	 * Logs each change as "name old new" on its own line, then moves the caret to the document end
	 * so the area scrolls to the newest entry.
	 */
	private class AccessiblePropertyListener implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent event) {
			propertyEventPanel.eventArea.append(event.getPropertyName() + " " + event.getOldValue() + " " + event.getNewValue() + "\n");
			propertyEventPanel.eventArea.setCaretPosition(propertyEventPanel.eventArea.getDocument().getLength());
			updateSelectedPanel();
		}
	}

	/**
	 * Acts only while the Text tab is showing, so hidden tabs do no text lookups on every mouse
	 * move.
	 */
	private class ComponentMouseListener extends MouseMotionAdapter {
		public void mouseMoved(MouseEvent event) {
			if (tabbedPane.getSelectedComponent() == textPanel && accessibleText != null) {
				mousePoint = event.getPoint();
				indexAtMousePoint = accessibleText.getIndexAtPoint(mousePoint);
				textPanel.update();
			}
		}
	}

	/**
	 * The constructor calls the overridable createPanel, which runs before a subclass's own field
	 * initializers. Fields that createPanel assigns must therefore have no initializer, or the
	 * initializer would overwrite them afterwards.
	 */
	private class BasePanel extends JPanel {
		public BasePanel() {
			setLayout(new BorderLayout());
			setBorder(new EmptyBorder(4, 4, 4, 4));
			javax.swing.JScrollPane scrollPane = new javax.swing.JScrollPane();
			add(scrollPane, java.awt.BorderLayout.CENTER);
			scrollPane.setViewportView(createPanel());
		}

		public JPanel createPanel() {
			return new JPanel();
		}

		/**
		 * No-op by default; subclasses refresh their display from the cached interfaces here.
		 */
		public void update() {
		}
	}

	private class ActionPanel extends BasePanel {

		private JLabel actionCountLabel;
		private JButton invokeButton;
		public JList list;

		public ActionPanel() {
			super();
		}

		public JPanel createPanel() {
			JPanel result = new JPanel();
			result.setLayout(new BorderLayout());
			result.setBorder(new EmptyBorder(1, 1, 1, 1));

			JPanel panel = new JPanel();
			panel.setLayout(new BorderLayout());
			panel.setBorder(new EmptyBorder(0, 0, 1, 0));
			result.add(panel, java.awt.BorderLayout.NORTH);

			actionCountLabel = new JLabel();
			panel.add(actionCountLabel, java.awt.BorderLayout.CENTER);

			invokeButton =new JButton("Invoke Action");
			invokeButton.setEnabled(false);
			invokeButton.addActionListener(new InvokeListener());
			panel.add(invokeButton, java.awt.BorderLayout.EAST);

			javax.swing.JScrollPane scrollPane = new javax.swing.JScrollPane();
			scrollPane.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
			result.add(scrollPane, java.awt.BorderLayout.CENTER);
			list = new JList();
			list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			list.setVisibleRowCount(12);
			list.addListSelectionListener(new ListListener());
			list.addKeyListener(new ListKeyListener());
			list.addMouseListener(new ListMouseListener());
			scrollPane.setViewportView(list);

			return result;
		}

		/**
		 * Installs a fresh ActionModel so the list asks the new accessibleAction for its size and
		 * descriptions.
		 */
		public void init() {
			actionCountLabel.setText("Action Count: " + getActionCount());
			list.setModel(new ActionModel());
		}

		/**
		 * An empty DefaultListModel clears the list once the cached action is gone.
		 */
		public void release() {
			actionCountLabel.setText("Action Count: " + getActionCount());
			list.setModel(new DefaultListModel());
		}

		private int getActionCount() {
			int result = 0;
			if (accessibleAction != null) {
				result = accessibleAction.getAccessibleActionCount();
			}
			return result;
		}

		/**
		 * The selected index is -1 when nothing is selected, and it is passed on as it is;
		 * anything thrown by the component's action is printed, not propagated.
		 */
		private void invokeSelectedAction() {
			try {
				if (list != null) {
					int index = list.getSelectedIndex();
					if (accessibleAction != null) {
						accessibleAction.doAccessibleAction(index);
					}
				}
			} catch (Throwable throwable) {
				throwable.printStackTrace();
			}
		}

		/**
		 * Reads the count and descriptions live on every call and never fires change events
		 * itself, which is why init swaps in a new instance rather than reusing one.
		 */
		private class ActionModel extends javax.swing.AbstractListModel {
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

		private class InvokeListener implements ActionListener {
			public void actionPerformed(ActionEvent actionEvent) {
				invokeSelectedAction();
			}
		}

		/**
		 * Keeps the Invoke button enabled only while a row is selected.
		 */
		private class ListListener implements ListSelectionListener {
			public void valueChanged(ListSelectionEvent selectionEvent) {
				invokeButton.setEnabled(list.getSelectedIndex() != -1);
			}
		}

		/**
		 * Enter on the list invokes the selected action, like the button does.
		 */
		private class ListKeyListener extends KeyAdapter {
			public void keyPressed(KeyEvent keyEvent) {
				if (keyEvent.getKeyCode() == KeyEvent.VK_ENTER) {
					invokeSelectedAction();
				}
			}
		}

		/**
		 * A double click, or any higher click count, invokes the selected action.
		 */
		private class ListMouseListener extends MouseAdapter {
			public void mouseClicked(MouseEvent mouseEvent) {
				if (mouseEvent.getClickCount() >= 2) {
					invokeSelectedAction();
				}
			}
		}

	}

	private class TextPanel extends BasePanel {
		
		public JLabel charCountLabel;
		public JLabel caretPositionLabel;
		public JLabel selectionStartLabel;
		public JLabel selectionEndLabel;
		public JTextArea selectedTextTextArea;
		public JLabel pointLabel;
		public JCheckBox useAsCurrentIndex;
		public JLabel characterBoundsLabel;
		public JTextArea characterAttributesTextArea;
		public TextInfo atIndexInfo;
		public TextInfo beforeIndexInfo;
		public TextInfo afterIndexInfo;
		
		public TextPanel() {
			super();
		}

		/**
		 * Lays out a left column with caret and selection, index at point, character bounds and
		 * attributes, and a right column with three TextInfo groups for at, before and after the
		 * current index.
		 */
		public JPanel createPanel() {
			
			JPanel result = new JPanel();
			result.setLayout(new BorderLayout());
		
			JPanel columns;
			JPanel hbox;
			JPanel panel;
			JScrollPane scrollPane;
		
			// left part
			columns = new JPanel();
			columns.setLayout(new BoxLayout(columns, BoxLayout.X_AXIS));
			result.add(columns, BorderLayout.WEST);
		
			panel = new JPanel();
			panel.setLayout(new BorderLayout());
			columns.add(panel);
		
			// caret and selection + index at point + character bounds + character attributes
			JPanel vbox = new JPanel();
			vbox.setLayout(new BoxLayout(vbox, BoxLayout.Y_AXIS));
			panel.add(vbox, BorderLayout.NORTH);
		
			panel = new JPanel();
			panel.setBorder(new TitledBorder("Caret and Selection"));
			panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
			vbox.add(panel);
			
				JPanel grid = new JPanel();
				grid.setLayout(new TableLayout(2, 6, 2));
				panel.add(grid);

				// Captions and value labels are added in pairs, caption first.
				grid.add(new JLabel("Char Count:"));
				charCountLabel = new JLabel();
				grid.add(charCountLabel);

				grid.add(new JLabel("Caret Position:"));
				caretPositionLabel = new JLabel();
				grid.add(caretPositionLabel);

				grid.add(new JLabel("Selection Start:"));
				selectionStartLabel = new JLabel();
				grid.add(selectionStartLabel);

				grid.add(new JLabel("Selection End:"));
				selectionEndLabel = new JLabel();
				grid.add(selectionEndLabel);

				hbox = new JPanel();
				hbox.setLayout(new BorderLayout());
				hbox.setBorder(new EmptyBorder(2, 0, 0, 0));
				panel.add(hbox);

					hbox.add(new JLabel("Selected Text:"), BorderLayout.NORTH);
					
					scrollPane = new JScrollPane();
					scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
					hbox.add(scrollPane, BorderLayout.CENTER);
					
					selectedTextTextArea = new JTextArea();
					selectedTextTextArea.setColumns(32);
					selectedTextTextArea.setRows(4);
					selectedTextTextArea.setLineWrap(true);
					selectedTextTextArea.setEditable(false);
					scrollPane.setViewportView(selectedTextTextArea);
		
			panel = new JPanel();
			panel.setBorder(new TitledBorder("Index At Point"));
			panel.setLayout(new BorderLayout());
			vbox.add(panel);
			
				hbox = new JPanel();
				hbox.setLayout(new BorderLayout());
				panel.add(hbox, BorderLayout.NORTH);
			
					pointLabel = new JLabel();
					hbox.add(pointLabel, BorderLayout.NORTH);
		
					useAsCurrentIndex = new JCheckBox("Use as current index");
					hbox.add(useAsCurrentIndex, BorderLayout.SOUTH);
		
			panel = new JPanel();
			panel.setBorder(new TitledBorder("Character Bounds"));
			panel.setLayout(new BorderLayout());
			vbox.add(panel);
		
				hbox = new JPanel();
				hbox.setLayout(new BorderLayout());
				panel.add(hbox, BorderLayout.NORTH);
		
					characterBoundsLabel = new JLabel();
					hbox.add(characterBoundsLabel, BorderLayout.NORTH);
		
			panel = new JPanel();
			panel.setBorder(new TitledBorder("Character Attributes"));
			panel.setLayout(new BorderLayout());
			vbox.add(panel);
				
				characterAttributesTextArea = new JTextArea();
				characterAttributesTextArea.setRows(3);
				characterAttributesTextArea.setLineWrap(true);
				characterAttributesTextArea.setEditable(false);
				panel.add(new JScrollPane(characterAttributesTextArea), BorderLayout.CENTER);
		
		
		
			panel = new JPanel();
			panel.setLayout(new BorderLayout());
			panel.setBorder(new TitledBorder("Text"));
			columns.add(panel);
		
				vbox = new JPanel();
				vbox.setLayout(new BoxLayout(vbox, BoxLayout.Y_AXIS));
				panel.add(vbox, BorderLayout.NORTH);
		
					atIndexInfo = new TextInfo("At Current Index");
					vbox.add(atIndexInfo);
		
					beforeIndexInfo = new TextInfo("Before Current Index");
					vbox.add(beforeIndexInfo);
		
					afterIndexInfo = new TextInfo("After Current Index");
					vbox.add(afterIndexInfo);

		return result;
		}

		/**
		 * Reads every value afresh on each call. Each getter falls back to "0" or empty text when
		 * there is no accessible text, so this is also called after detaching to blank the tab.
		 */
		public void update() {
			charCountLabel.setText(getCharCountText());
			caretPositionLabel.setText(getCaretPositionText());
			selectionStartLabel.setText(getSelectionStartText());
			selectionEndLabel.setText(getSelectionEndText());
			selectedTextTextArea.setText(selectedText());
			pointLabel.setText(getPointInfo());
			characterBoundsLabel.setText(getCharacterBoundsText());
			characterAttributesTextArea.setText(getCharacterAttributesText());
			atIndexInfo.charTextField.setText(getAtIndexText(javax.accessibility.AccessibleText.CHARACTER));
			atIndexInfo.wordTextField.setText(getAtIndexText(javax.accessibility.AccessibleText.WORD));
			atIndexInfo.sentenceTextArea.setText(getAtIndexText(javax.accessibility.AccessibleText.SENTENCE));
			beforeIndexInfo.charTextField.setText(getBeforeIndexText(javax.accessibility.AccessibleText.CHARACTER));
			beforeIndexInfo.wordTextField.setText(getBeforeIndexText(javax.accessibility.AccessibleText.WORD));
			beforeIndexInfo.sentenceTextArea.setText(getBeforeIndexText(javax.accessibility.AccessibleText.SENTENCE));
			afterIndexInfo.charTextField.setText(getAfterIndexText(javax.accessibility.AccessibleText.CHARACTER));
			afterIndexInfo.wordTextField.setText(getAfterIndexText(javax.accessibility.AccessibleText.WORD));
			afterIndexInfo.sentenceTextArea.setText(getAfterIndexText(javax.accessibility.AccessibleText.SENTENCE));
		}

		/**
		 * This and the next three getters return "0" when there is no accessible text; otherwise
		 * they return the component's value as a decimal string.
		 */
		private String getCharCountText() {
			String result = "0";
			if (accessibleText != null) {
				result = "" + accessibleText.getCharCount();
			}
			return result;
		}

		private String getCaretPositionText() {
			String result = "0";
			if (accessibleText != null) {
				result = "" + accessibleText.getCaretPosition();
			}
			return result;
		}

		private String getSelectionStartText() {
			String result = "0";
			if (accessibleText != null) {
				result = "" + accessibleText.getSelectionStart();
			}
			return result;
		}

		private String getSelectionEndText() {
			String result = "0";
			if (accessibleText != null) {
				result = "" + accessibleText.getSelectionEnd();
			}
			return result;
		}

		private String selectedText() {
			String result = "";
			if (accessibleText != null) {
				result = accessibleText.getSelectedText();
			}
			return result;
		}

		/**
		 * Formats the last pointer position and the index under it, for example "X = 10, Y = 5,
		 * Index = 3"; the index is asked for again here, not taken from indexAtMousePoint.
		 */
		private String getPointInfo() {
			String result = "";
			if ((mousePoint != null) && (accessibleText != null)) {
				textBuffer.setLength(0);
				textBuffer.append("X = ");
				textBuffer.append(mousePoint.x);
				textBuffer.append(", Y = ");
				textBuffer.append(mousePoint.y);
				textBuffer.append(", Index = ");
				textBuffer.append(accessibleText.getIndexAtPoint(mousePoint));
				result = textBuffer.toString();
			}
			return result;
		}

		/**
		 * Bounds of the character at the current index as "X: .., Y: .., Width: .., Height: ..";
		 * empty when the component returns no rectangle.
		 */
		private String getCharacterBoundsText() {
			String result = "";
			if (accessibleText != null) {
				Rectangle r = accessibleText.getCharacterBounds(getCaretIndex());
				if (r != null) {
					textBuffer.setLength(0);
					textBuffer.append("X: " + r.x +
										", Y: " + r.y +
										", Width: " + r.width +
										", Height: " + r.height);
					result = textBuffer.toString();
				}		
			}
			return result;
		}

		/**
		 * Joins every attribute at the current index as name=value with ", " between entries and
		 * none after the last; empty when the component returns no attribute set.
		 */
		private String getCharacterAttributesText() {
			String result = "";
			if (accessibleText != null) {
				textBuffer.setLength(0);
				AttributeSet attributes = accessibleText.getCharacterAttribute(getCaretIndex());
				if (attributes != null) {
					Enumeration attributeNames = attributes.getAttributeNames();
					while (attributeNames.hasMoreElements()) {
						Object attributeName = attributeNames.nextElement();
						textBuffer.append(attributeName.toString() + '=' + attributes.getAttribute(attributeName));
						if (attributeNames.hasMoreElements()) {
							textBuffer.append(", ");
						}
					}
				}
				result = textBuffer.toString();
			}		
			return result;
		}

		/**
		 * part is one of AccessibleText.CHARACTER, WORD or SENTENCE, and is looked up at the index
		 * from getCaretIndex; the two methods below do the same for the neighbouring unit.
		 */
		private String getAtIndexText(int part) {
			String result = "";
			if (accessibleText != null) {
				result = accessibleText.getAtIndex(part, getCaretIndex());
			}
			return result;
		}

		private String getBeforeIndexText(int part) {
			String result = "";
			if (accessibleText != null) {
				result = accessibleText.getBeforeIndex(part, getCaretIndex());
			}
			return result;
		}

		private String getAfterIndexText(int part) {
			String result = "";
			if (accessibleText != null) {
				result = accessibleText.getAfterIndex(part, getCaretIndex());
			}
			return result;
		}

		/**
		 * One titled group showing the character and the word in single-line fields and the
		 * sentence in a wrapping area; TextPanel.update fills all three.
		 */
		private class TextInfo extends JPanel {

			public JTextField charTextField;
			public JTextField wordTextField;
			public JTextArea sentenceTextArea;

			public TextInfo(String title) {
				super();
				
				JPanel grid;
				JPanel vbox;
				JScrollPane scrollPane;
		
				setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
				setBorder(new TitledBorder(title));
		
				grid = new JPanel();
				grid.setLayout(new BorderLayout(4, 4));
				add(grid);
		
				vbox = new JPanel();
				vbox.setLayout(new BoxLayout(vbox, BoxLayout.X_AXIS));
				grid.add(vbox, BorderLayout.WEST);
		
					vbox.add(new JLabel("Char:"));
					// The "R" only shows until the first update replaces it.
					charTextField = new JTextField("R");
					charTextField.setColumns(2);
					charTextField.setEditable(false);
					vbox.add(charTextField);
		
				vbox = new JPanel();
				vbox.setLayout(new BorderLayout());
				grid.add(vbox, BorderLayout.CENTER);
		
					vbox.add(new JLabel("Word:"), BorderLayout.WEST);
					wordTextField = new JTextField();
					wordTextField.setColumns(20);
					wordTextField.setEditable(false);
					vbox.add(wordTextField, BorderLayout.CENTER);
		
				vbox = new JPanel();
				vbox.setLayout(new BorderLayout());
				add(vbox);
		
					vbox.add(new JLabel("Sentence:"), BorderLayout.NORTH);
		
					scrollPane = new JScrollPane();
					scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
					vbox.add(scrollPane, BorderLayout.CENTER);
		
					sentenceTextArea = new JTextArea();
					sentenceTextArea.setRows(4);
					sentenceTextArea.setLineWrap(true);
					sentenceTextArea.setEditable(false);
					sentenceTextArea.setEditable(false);
					scrollPane.setViewportView(sentenceTextArea);
		}

	}
	
	}

	/**
	 * Has no createPanel or update of its own, so it shows the base empty panel and never changes.
	 */
	private class EditableTextPanel extends BasePanel {

		public EditableTextPanel() {
			super();
		}

	}

	/**
	 * After the base constructor, this swaps in a fresh BorderLayout and an "Events" border and
	 * puts the log area at the center; AccessiblePropertyListener appends to eventArea.
	 */
	private class PropertyEventPanel extends BasePanel {

		private JTextArea eventArea = null;

		public PropertyEventPanel() {
			super();
			setLayout(new BorderLayout());
			setBorder(new TitledBorder("Events"));

			eventArea = new JTextArea();
			eventArea.setRows(5);
			add(new JScrollPane(eventArea), BorderLayout.CENTER);
		}
	}
	
}
