package com.dallator.util.swing;

import com.dallator.util.StringToolkit;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FocusTraversalPolicy;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * FindPanel provides a panel with controls for searching/replacing strings in a
 * text.
 * 
 * To use the panel the interface
 * {@link com.dallator.util.swing.FindPanel.EditableCharSequence
 * FindPanel.EditableCharSequence} must be implemented by the text data class with
 * methods knowing how to find/replace strings. Then an instance of the
 * implementation class should be passed to this panel by
 * <code>setCharacterSequence(characterSequence);</code> The panel then
 * delegates searching to this object.
 * 
 * The current location of the text cursor can be defined by calling
 * <code>setCurrentPosition(position);</code> before searching. The panel then
 * will start searching at the given position.
 * 
 */
public class FindPanel extends JPanel {

	/**
	 * Color for the outline of the search state indicator; read once, when the panel is created.
	 */
	private Color gridColor = UIManager.getColor("Table.gridColor");

	private JTextField findTextField = null;

	private JTextField replaceTextField = null;

	private StatePanel statePanel = null;

	private JLabelExt findLabel = null;

	private JButton findNextButton = null;

	private JButton findPreviousButton = null;

	private JCheckBox caseSensitiveCheckBox = null;

	private JLabelExt replaceLabel = null;

	private JButton replaceButton = null;
	
	private JToggleButton replaceAllButton = null;

	private JButton closeButton = null;
	
	private JPanel replaceSpacer;

	private ExtendedToolBar findToolBar;

	private ExtendedToolBar replaceToolBar;
	
	/**
	 * Position the next incremental search starts from; set by the caller and moved to each match
	 * found by the find buttons.
	 */
	private int currentPosition = 0;

	/**
	 * selectionStart and selectionEnd hold the range last selected by this panel; equal values
	 * mean nothing is selected.
	 */
	private int selectionStart = 0;

	private int selectionEnd = 0;

	private EditableCharSequence characterSequence = null;

	/**
	 * True only while selectRange calls into the character sequence, so that a caret callback from
	 * select does not reset the position and selection.
	 */
	private boolean selecting = false;

	/**
	 * Start of the first replacement of the running Replace All, moved along by later replacements
	 * before it, and whether the search has wrapped to the start of the text.
	 */
	private int replaceAllStop = 0;

	private boolean replaceAllWrapped = false;

	public FindPanel() {
		super();
		setLayout(new BorderLayout(1, 1));
		setBorder(new EmptyBorder(3, 3, 3, 3));
		// Tab moves only between the find field, the replace field and the case check box, and
		// stays inside this panel.
		setFocusTraversalPolicy(new FocusPolicy());
		setFocusCycleRoot(true);
		JPanel labelToolBarHolder = new JPanel();
		labelToolBarHolder.setLayout(new BorderLayout());
		add(labelToolBarHolder, BorderLayout.NORTH);
		findToolBar = new ExtendedToolBar();
		labelToolBarHolder.add(findToolBar, BorderLayout.NORTH);
		JPanel replaceToolBarHolder = new JPanel();
		replaceToolBarHolder.setLayout(new BorderLayout());
		add(replaceToolBarHolder, BorderLayout.SOUTH);
		replaceToolBar = new ExtendedToolBar();
		replaceToolBarHolder.add(replaceToolBar, BorderLayout.SOUTH);
		// Each toolbar reports the taller of the two preferred heights, so both rows get the same
		// height.
		findToolBar.setComponent(replaceToolBar);
		replaceToolBar.setComponent(findToolBar);
		findLabel = new JLabelExt("Find:");
		findLabel.setBorder(new EmptyBorder(0, 0, 0, 4));
		findToolBar.add(findLabel);
		findTextField = new JTextField();
		findTextField.setColumns(20);
		// Fixing preferred, maximum and minimum size to the width of 20 columns keeps BoxLayout
		// from stretching or squeezing the field.
		findTextField
				.setPreferredSize(findTextField.getPreferredSize());
		findTextField.setMaximumSize(findTextField
				.getPreferredSize());
		findTextField.setMinimumSize(findTextField
				.getPreferredSize());
		// Every edit of the find text enables or disables the buttons and runs an incremental
		// search at once.
		findTextField.getDocument().addDocumentListener(
				(DocumentListener) new TextFieldListener());
		findTextField
				.addActionListener((ActionListener) new FindNextListener());
		findTextField
				.addKeyListener((KeyListener) new TextFieldKeyListener());
		findTextField.setAlignmentY(Component.CENTER_ALIGNMENT);
		findToolBar.add(findTextField);
		findToolBar.add(new Separator());
		statePanel = new StatePanel();
		findToolBar.add(statePanel);
		findToolBar.addSeparator();
		findNextButton = new JButton("Find Next");
		findNextButton.setAlignmentY(Component.CENTER_ALIGNMENT);
		findNextButton.setEnabled(false);
		findNextButton
				.setToolTipText("Find Next");
		findNextButton
				.addActionListener((ActionListener) new FindNextListener());
		findToolBar.add(findNextButton);
		findToolBar.addSeparator();
		findPreviousButton = new JButton("Find Previous");
		findPreviousButton.setAlignmentY(Component.CENTER_ALIGNMENT);
		findPreviousButton.setEnabled(false);
		findPreviousButton
				.setToolTipText("Find Previous");
		findPreviousButton
				.addActionListener((ActionListener) new FindPreviousListener());
		findToolBar.add(findPreviousButton);
		findToolBar.addSeparator();
		caseSensitiveCheckBox = new JCheckBox("Case Sensitive");
		caseSensitiveCheckBox.setAlignmentY(Component.CENTER_ALIGNMENT);
		caseSensitiveCheckBox
				.addActionListener((ActionListener) new CaseSensitiveListener());
		caseSensitiveCheckBox
				.addKeyListener((KeyListener) new TextFieldKeyListener());
		findToolBar.add(caseSensitiveCheckBox);
		// Opaque filler that takes up the remaining width, so the Close button sits at the right
		// end.
		JPanel spacer = new JPanel();
		spacer.setOpaque(true);
		findToolBar.add(spacer);
		closeButton = new JButton("Close");
		closeButton.setToolTipText("Close");
		closeButton.addActionListener((ActionListener) new CloseListener());
		findToolBar.add(closeButton);
		
		replaceLabel = new JLabelExt("Replace:");
		replaceLabel.setBorder(new EmptyBorder(0, 0, 0, 4));
		replaceToolBar.add(replaceLabel);
		replaceTextField = new JTextField();
		replaceTextField.setColumns(20);
		replaceTextField.getDocument().addDocumentListener(
				(DocumentListener) new TextFieldListener());
		replaceTextField.addActionListener((ActionListener) new ReplaceListener());
		replaceTextField.addKeyListener((KeyListener) new TextFieldKeyListener());
		replaceTextField.setAlignmentY(Component.CENTER_ALIGNMENT);
		replaceTextField
				.setPreferredSize(replaceTextField.getPreferredSize());
		replaceTextField.setMaximumSize(replaceTextField
				.getPreferredSize());
		replaceToolBar.add(replaceTextField);
		replaceToolBar.add(new Separator());
		replaceButton = new JButton("Replace");
		replaceButton.setAlignmentY(Component.CENTER_ALIGNMENT);
		replaceButton.setEnabled(false);
		replaceButton
				.setToolTipText("Replace");
		replaceButton
				.addActionListener((ActionListener) new ReplaceListener());
		replaceToolBar.add(replaceButton);
		replaceToolBar.addSeparator();
		replaceAllButton = new JToggleButton("Replace All");
		replaceAllButton.setAlignmentY(Component.CENTER_ALIGNMENT);
		replaceAllButton.setEnabled(false);
		replaceAllButton
				.setToolTipText("Replace All");
		replaceAllButton
				.addActionListener((ActionListener) new ReplaceAllListener());
		replaceToolBar.add(replaceAllButton);
		replaceSpacer = new JPanel();
		replaceSpacer.setOpaque(true);
		replaceToolBar.add(replaceSpacer);
		// Both labels report the wider preferred size, so the two text fields line up.
		findLabel.setComponent(replaceLabel);
		replaceLabel.setComponent(findLabel);
		findLabel.setMinimumSize(findLabel.getPreferredSize());
		replaceLabel.setMinimumSize(replaceLabel.getPreferredSize());
	}

	/**
	 * Sizes the replace row's filler so that the replace row is as wide as the find row. The last
	 * replace component, the filler itself, is left out of the sum. Widths come from the current
	 * layout, so this gives 0 before the panel has been laid out.
	 */
	public void setReplaceWidth() {
		Dimension size = new Dimension();
		int width = 0;
		for (int i = 0; i < findToolBar.getComponentCount(); i++) {
			width += findToolBar.getComponentAtIndex(i).getWidth();
		}
		int width2 = 0;
		for (int i = 0; i < replaceToolBar.getComponentCount() - 1; i++) {
			width2 += replaceToolBar.getComponentAtIndex(i).getWidth();
		}
		size.width = width - width2; 
		replaceSpacer.setMinimumSize(size);
		replaceSpacer.setPreferredSize(size);
	}
	
	/**
	 * Method getFindLabel.
	 * 
	 * @return JLabel
	 */
	public JLabel getFindLabel() {
		return findLabel;
	}

	/**
	 * Method getReplaceWithLabel.
	 * 
	 * @return JLabel
	 */
	public JLabel getReplaceWithLabel() {
		return replaceLabel;
	}

	/**
	 * Method getReplaceButton.
	 * 
	 * @return JButton
	 */
	public JButton getReplaceButton() {
		return replaceButton;
	}

	public JToggleButton getReplaceAllButton() {
		return replaceAllButton;
	}

	/**
	 * Method getReplaceTextField.
	 * 
	 * @return JTextField
	 */
	public JTextField getReplaceTextField() {
		return replaceTextField;
	}

	/**
	 * Method getCaseSensitiveCheckBox.
	 * 
	 * @return JCheckBox
	 */
	public JCheckBox getCaseSensitiveCheckBox() {
		return caseSensitiveCheckBox;
	}

	/**
	 * Method getFindTextField.
	 * 
	 * @return JTextField
	 */
	public JTextField getFindTextField() {
		return findTextField;
	}

	/**
	 * Method getFindNextButton.
	 * 
	 * @return JButton
	 */
	public JButton getFindNextButton() {
		return findNextButton;
	}

	/**
	 * Method getFindPreviousButton.
	 * 
	 * @return JButton
	 */
	public JButton getFindPreviousButton() {
		return findPreviousButton;
	}

	/**
	 * Method getCloseButton.
	 * 
	 * @return JButton
	 */
	public JButton getCloseButton() {
		return closeButton;
	}

	/**
	 * Set the CharacterSequence that will be searched by this panel.
	 * 
	 * Objects of this class should know how to search and replace strings in their text data.
	 * 
	 * @param characterSequence
	 *            The CharacterSequence to be searched.
	 */
	public void setCharacterSequence(EditableCharSequence characterSequence) {
		this.characterSequence = characterSequence;
	}

	/**
	 * Returns currently used CharacterSequence instance.
	 * 
	 * @return The current CharacterSequence
	 */
	public EditableCharSequence getCharacterSequence() {
		return characterSequence;
	}

	/**
	 * Sets the current position of the text cursor. The panel will start
	 * searching from that position.
	 * 
	 * @param position
	 *            The cursors position.
	 */
	public void setCurrentPosition(int position) {
		// Don't change current Position and selection if work is done by findNext, findPrevious...
		if (!selecting) {
			this.currentPosition = position;
			selectionStart = position;
			selectionEnd = position;
		}
	}

	/**
	 * updateControls.
	 * 
	 * This method enables/disables controls depending on the contents of the
	 * TextField.
	 */
	private void updateControls() {
		// Controls are enabled if there is text in the find field
		boolean enabled = (findTextField.getText().length() > 0);
		findNextButton.setEnabled(enabled);
		findPreviousButton.setEnabled(enabled);
		replaceButton.setEnabled(enabled);
		replaceAllButton.setEnabled(enabled);
		incrementalSearch(true);
	}

	/**
	 * incrementalSearch.
	 */
	private void incrementalSearch(boolean initialSearch) {
		if (characterSequence != null) {
			String text = findTextField.getText();
			int start = initialSearch ? currentPosition : 0;
			// Find start by checking for search string in character sequence
			int index = StringToolkit.indexOf(characterSequence, start, text, caseSensitiveCheckBox.isSelected());
			if (index != -1) {
				selectionStart = index;
				selectionEnd = selectionStart + text.length();
				// Select the found text
				selectRange(selectionStart, selectionEnd);
				statePanel.setStateFound();
			} else if (0 < start) {
				// If not found repeat search at the start of the Text
				incrementalSearch(false);
			} else {
				selectionStart = currentPosition;
				selectionEnd = currentPosition;
				selectRange(currentPosition, currentPosition);
				statePanel.setStateNotFound();
			}
			// An empty search string leaves the indicator neutral whatever the search result was.
			if (text.length() == 0) {
				statePanel.setStateEmpty();
			}
		}
	}

	/**
	 * replaceSelection.
	 */
	private String replaceSelection() {
		String replacement = null;
		int length = selectionStart - selectionEnd;
		if (characterSequence != null && 0 > length) {
			String find = findTextField.getText();
			if (-length == find.length()) {
				replacement = replaceTextField.getText();
				characterSequence.replaceSingle(selectionStart, selectionEnd, find, replacement);
			}
		}
		return replacement;
	}

	/**
	 * findNext.
	 */
	public boolean findNext() {
		return searchForward(null, true);
	}

	/**
	 * searchForward.
	 */
	boolean searchForward(String replacement, boolean fromSelection) {
		if (characterSequence != null) {
			String text = findTextField.getText();
			int start = 0;
			if (fromSelection && (start = selectionStart) != selectionEnd) {
				// If text has been selected begin
				// with character next to selection's start
				start += (null != replacement) ? replacement.length() : 1;
			}
			// Find start by checking for search string in character sequence
			int index = StringToolkit.indexOf(characterSequence, start, text, caseSensitiveCheckBox.isSelected());
			if (index != -1) {
				selectionStart = index;
				selectionEnd = selectionStart + text.length();
				currentPosition = index;
				// Select the found text
				selectRange(selectionStart, selectionEnd);
				statePanel.setStateFound();
				return true;
			} else if (0 < start) {
				// If not found repeat search at the start of the Text
				return searchForward(replacement, false);
			} else {
				// Move cursor to selection start and deselect text
				currentPosition = selectionStart;
				selectionEnd = currentPosition;
				selectRange(currentPosition, currentPosition);
				statePanel.setStateNotFound();
			}
		}
		return false;
	}

	/**
	 * findPrevious.
	 */
	public boolean findPrevious() {
		return searchBackward(true);
	}

	/**
	 * searchBackward.
	 */
	private boolean searchBackward(boolean fromSelection) {
		if (characterSequence != null) {
			String text = findTextField.getText();
			int searchLength = text.length();
			int start;
			if (!fromSelection) {
				start = characterSequence.length();
			} else {
				// If some text is selected search location should be before the selection
				start = selectionStart;
				if (characterSequence.length() <= start) {
					fromSelection = false;
				}
			}
			// Find start by checking for search string in character sequence
			int index = StringToolkit.lastIndexOf(characterSequence, start - searchLength, text, caseSensitiveCheckBox
					.isSelected());
			if (index != -1) {
				selectionStart = index;
				selectionEnd = selectionStart + searchLength;
				currentPosition = index;
				// Select the found text
				selectRange(selectionStart, selectionEnd);
				statePanel.setStateFound();
				return true;
			} else if (fromSelection) {
				// If not found repeat search at the end of the Text
				return searchBackward(false);
			} else {
				// Move cursor to selection start and deselect text
				currentPosition = selectionStart;
				selectionEnd = currentPosition;
				selectRange(currentPosition, currentPosition);
				statePanel.setStateNotFound();
			}
		}
		return false;
	}

	/**
	 * selectRange.
	 */
	private void selectRange(int selectionStart, int selectionEnd) {
		selecting = true;
		try {
			if (characterSequence != null) {
				characterSequence.select(selectionStart, selectionEnd);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		selecting = false;
	}

	private class TextFieldListener implements DocumentListener {

		public void changedUpdate(DocumentEvent e) {
			updateControls();
		}

		public void insertUpdate(DocumentEvent e) {
			updateControls();
		}

		public void removeUpdate(DocumentEvent e) {
			updateControls();
		}

	} // end inner class TextFieldListener

	/**
	 * Hides the panel when Escape is pressed.
	 */
	private class TextFieldKeyListener implements KeyListener {

		public void keyPressed(KeyEvent e) {
			if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
				setVisible(false);
			}
		}

		public void keyReleased(KeyEvent e) {
		}

		public void keyTyped(KeyEvent e) {
		}
	} // end inner class TextFieldKeyListener

	private class FindNextListener implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			try {
				findNext();
			} catch (Throwable ee) {
				ee.printStackTrace();
			}
		}
	} // end inner class FindNextListener

	private class FindPreviousListener implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			try {
				findPrevious();
			} catch (Throwable ee) {
				ee.printStackTrace();
			}
		}
	} // end inner class FindPreviousListener

	private class ReplaceListener implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			try {
				// Replace Selection and search next
				String replacement = replaceSelection();
				if (null != replacement) {
					searchForward(replacement, true);
				}
			} catch (Throwable ee) {
				ee.printStackTrace();
			}
		}
	} // end inner class ReplaceListener
	
	private class ReplaceAllListener implements ActionListener {
		/**
		 * Runs later on the event thread, so the toggle button repaints as selected before the
		 * replacing starts.
		 */
		public void actionPerformed(ActionEvent e) {
			SwingUtilities.invokeLater(new Replacer(true));
		}
	}

	/**
	 * Replaces one match per event-queue turn and queues the next step while matches remain.
	 * Unselecting the Replace All toggle stops the chain at the next step. Only the first step,
	 * with replaceAll true, calls startMultiReplacement.
	 */
	private class Replacer implements Runnable {

		private boolean replaceAll = false;
		
		public Replacer(boolean replaceAll) {
			super();
			this.replaceAll = replaceAll;
		}

		public void run() {
			boolean replaceFinished = true;
			boolean replaceAllRunning = false;
			try {
				if (null != characterSequence && selectionStart != selectionEnd && findTextField.getText().length() > 0 && replaceAllButton.isSelected()) {
					// Replace Selection and search next
					String replacementText = replaceTextField.getText();
					int replacedStart = selectionStart;
					if (replaceAll) {
						characterSequence.startMultiReplacement(findTextField.getText(), replacementText);
						replaceAllRunning = true;
						replaceAllStop = replacedStart;
						replaceAllWrapped = false;
					} else if (replaceAllWrapped) {
						replaceAllStop += replacementText.length() - (selectionEnd - selectionStart);
					}
					characterSequence.replaceMulti(selectionStart, selectionEnd, replacementText);
					// Searching on from past the inserted text keeps the replacement from being
					// matched again, for example when the replacement contains the find text.
					// After wrapping to the start, the chain ends on reaching the first replacement.
					if (searchForward(replacementText, true)) {
						boolean wrap = selectionStart < replacedStart + replacementText.length();
						if (!(replaceAllWrapped && wrap)
								&& !((replaceAllWrapped || wrap) && selectionStart >= replaceAllStop)) {
							replaceAllWrapped |= wrap;
							SwingUtilities.invokeLater(new Replacer(false));
							replaceFinished = false;
						}
					}
				}
			} catch (Throwable ee) {
				ee.printStackTrace();
			}
			try {
				// endMultiReplacement is always called when later steps end the chain. A first
				// step calls it only if it called startMultiReplacement, so start and end stay
				// paired.
				if (replaceFinished) {
					try {
						if ((replaceAll && replaceAllRunning) || (!replaceAll)) {
							characterSequence.endMultiReplacement();
						}
					} catch(Throwable t) {
						t.printStackTrace();
					}
					replaceAllButton.setSelected(false);
				}
			} catch (Throwable ee) {
				ee.printStackTrace();
			}
		}
	}

	private class CaseSensitiveListener implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			updateControls();
		}
	} // end inner class CaseSensitiveListener

	private class CloseListener implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			setVisible(false);
		}
	} // end inner class CloseListener

	/**
	 * Panel that shows current state of search.
	 */
	private class StatePanel extends JPanel {

		private JPanel indicator = null;

		public StatePanel() {
			super();
			setLayout(new BorderLayout());
			setPreferredSize(new Dimension(18, 18));
			setBorder(new CompoundBorder(new EmptyBorder(3, 3, 3, 3),
					new LineBorder(gridColor, 1)));
			indicator = new JPanel();
			indicator.setBackground(null);
			add(indicator, BorderLayout.CENTER);
		}

		public void setStateFound() {
			indicator.setBackground(Color.GREEN);
		}

		public void setStateNotFound() {
			indicator.setBackground(Color.RED);
		}

		public void setStateEmpty() {
			indicator.setBackground(null);
		}

		/**
		 * Caps the size at the preferred 18 by 18, so the toolbar's BoxLayout does not stretch the
		 * indicator.
		 */
		public Dimension getMaximumSize() {
			return getPreferredSize();
		}

	}

	private class JLabelExt extends JLabel {

		public JLabelExt(String text) {
			super(text);
		}

		private Dimension getSuperPreferredSize2() {
			return super.getPreferredSize();
		}

		private JLabelExt counterpart = null;

		public void setComponent(JLabelExt counterpart) {
			this.counterpart = counterpart;
		}

		/**
		 * With a counterpart set, the preferred size is the larger width and height of the two
		 * labels. Each label reads the other's plain size, which avoids endless mutual recursion.
		 */
		public Dimension getPreferredSize() {
			Dimension retValue = null;
			if (counterpart != null) {
				Dimension mySize = getSuperPreferredSize2();
				Dimension counterpartSize = counterpart.getSuperPreferredSize2();
				int width = Math.max(mySize.width, counterpartSize.width);
				int height = Math.max(mySize.height, counterpartSize.height);
				retValue = new Dimension(width, height);
			} else {
				retValue = super.getPreferredSize();
			}
			return retValue;
		}
	}

	private class ExtendedToolBar extends JToolBar {
		private ExtendedToolBar counterpart = null;

		public ExtendedToolBar() {
			super();
			setBorder(new EmptyBorder(0, 0, 0, 0));
			setOpaque(false);
			setRollover(true);
			setFloatable(false);
			setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		}
		
		public void setComponent(ExtendedToolBar counterpart) {
			this.counterpart = counterpart;
		}

		public Dimension getSuperPreferredSize() {
			return super.getPreferredSize();
		}

		/**
		 * Keeps its own width but takes the larger of the two heights; each toolbar reads the
		 * other's plain super size.
		 */
		public Dimension getPreferredSize() {
			Dimension retValue = null;
			if (counterpart != null) {
				Dimension mySize = getSuperPreferredSize();
				Dimension counterpartSize = counterpart.getSuperPreferredSize();
				retValue = new Dimension(mySize.width, Math.max(mySize.height, counterpartSize.height));
			} else {
				retValue = super.getPreferredSize();
			}
			return retValue;
		}
	}
	
	private class Separator extends JPanel {

		public Separator() {
			super();
			setPreferredSize(new Dimension(6, 6));
			setMaximumSize(getPreferredSize());
			setMinimumSize(getPreferredSize());
			setOpaque(false);
		}

	}

	/**
	 * Text that the panel searches through CharSequence and changes through callbacks. Offsets are
	 * char indices with an exclusive end. replaceMulti calls always fall between
	 * startMultiReplacement and endMultiReplacement.
	 */
	public interface EditableCharSequence extends CharSequence {
		public void select(int start, int end);
		public void replaceSingle(int start, int end, String replaceValue, String with);
		public void startMultiReplacement(String replaceValue, String with);
		public void replaceMulti(int start, int end, String with);
		public void endMultiReplacement();
	}

	private class FocusPolicy extends FocusTraversalPolicy {

		/**
		 * Fixed cycle: find field, then replace field, then check box. Any other component leads
		 * back to the find field.
		 */
		public Component getComponentAfter(Container root, Component current) {
			Component next = null;
			if (current.equals(findTextField)) {
				next = FindPanel.this.getReplaceTextField();
			}
			else if (current.equals(replaceTextField)) {
				next = FindPanel.this.getCaseSensitiveCheckBox();
			}
			else {
				next = FindPanel.this.getFindTextField();
			}
			return next;
		}

		public Component getComponentBefore(Container root, Component current) {
			Component next = null;
			if (current.equals(caseSensitiveCheckBox)) {
				next = FindPanel.this.getReplaceTextField();
			}
			else if (current.equals(replaceTextField)) {
				next = FindPanel.this.getFindTextField();
			}
			else {
				next = FindPanel.this.getCaseSensitiveCheckBox();
			}
			return next;
		}

		public Component getDefaultComponent(Container root) {
			return findTextField;
		}

		public Component getFirstComponent(Container root) {
			return findTextField;
		}

		public Component getLastComponent(Container root) {
			return caseSensitiveCheckBox;
		}
		
	}
	


} // end class FindPanel
