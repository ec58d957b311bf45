/*
 * Runs a modal dialog that walks an XML editor document one misspelled word at a time, using a
 * SpellCheckWalker over a range that covers the whole document root. Each button asks the spell
 * checker's menu item builder to act on the walker's current position, then calls
 * advanceToNextProblem, which finds the next wrong word, fills the word field and suggestion list,
 * selects the word through the caret, and moves the view or the dialog so the dialog does not
 * cover it. The flags firstPass, resumeFromMark and wrapped, plus the point currentPoint, decide
 * where the search resumes and when it stops. Hiding the dialog sets resumeFromMark, so the next
 * showing continues from the caret's mark. A shared document listener on the two text fields turns
 * the action buttons on and off as the fields fill and empty.
 */
package com.dallator.eong.spellcheck;

import com.dallator.edf.EditorComponent;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.spellcheck.SpellCheckMenuItemBuilder;
import com.dallator.edf.spellcheck.SpellCheckWalker;
import com.dallator.edf.spellcheck.SpellChecker;
import com.dallator.eong.Editor;
import com.dallator.eong.XHTMLEditorKitExt;
import com.dallator.util.awt.AWTToolkit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.xml.core.util.ViewInfo;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;

import org.w3c.dom.Node;

public class SpellCheckerDialog extends JDialog implements ChangeListener,
		WindowFocusListener {
	private Frame ownerFrame = null;
	private XMLEditorKit editorKit = null;
	private JButton addWordButton = null;
	private JButton closeButton = null;
	private JButton changeButton = null;
	private JButton changeAllButton = null;
	private JTextField suggestionField = null;
	private JButton ignoreAllButton = null;
	private JTextField problemField = null;
	private JLabel problemLabel = null;
	private JLabel suggestionLabel = null;
	private JList suggestionList = null;
	private DefaultListModel suggestionModel = null;
	private JLabel languageLabel = null;
	private JLabel languageNameLabel = null;

	private JButton changeLanguageButton = null;
	private SpellChecker spellChecker;
	private SpellCheckMenuItemBuilder menuItemBuilder = null;
	private SpellCheckWalker spellCheckWalker = null;
	/**
	 * First wrong word found after resuming from the caret mark; after a wrap to the top, reaching
	 * it again ends the check.
	 */
	private BoundaryPoint currentPoint = null;
	/**
	 * True once the user agrees to continue from the top of the document; cleared when the check
	 * ends or the dialog hides.
	 */
	private boolean wrapped = false;

	/**
	 * When true, the next advanceToNextProblem moves the walker to the caret's mark before
	 * searching; set each time the dialog hides.
	 */
	private boolean resumeFromMark = false;
	private Caret caret = null;
	// Set to true when there is nothing to find and the dialog should
	// not be displayed
	private boolean finished = false;
	/**
	 * Only cleared by a resume from the mark, so on the first showing an empty result ends the
	 * check instead of offering to start again from the top.
	 */
	private boolean firstPass = true;
	/**
	 * Document property key and the two values stored under it, which let the one
	 * FieldChangeHandler class tell the problem field's document from the suggestion field's.
	 */
	private final String nameKey = "NAME";
	private final String changeFieldMarker = "CHANGETEXTFIELD";
	private final String problemFieldMarker = "PROBLEMTEXTFIELD";
	private Editor editor = null; 
	
	/**
	 * Display name for each language value from the kit's language module, filled by
	 * initLanguages.
	 */
	private HashMap<String, String> languageNames = null;
	
	/**
	 * Maps a bare two-letter language code to the region form used as a key in languageNames,
	 * filled by initLocaleMap.
	 */
	private HashMap<String, String> localeByCode = null;

	public SpellCheckerDialog(Editor editor, XMLEditorKit editorKit) {
		// The dialog is modal and owned by the editor's window, which must be a Frame or the cast
		// throws.
		super(((Frame) editor.getWindow()), true);
		ownerFrame = ((Frame) editor.getWindow());		
		this.editor = editor;

		this.editorKit = editorKit;

		setResizable(false);

		spellChecker = editorKit.getComponent().getSpellChecker();

		caret = editorKit.getComponent().getCaret();

		/*
		 * Boundary points spanning the whole document
		 */
		Node documentRoot = editorKit.getDocumentRoot();
		BoundaryPoint startPoint = new BoundaryPoint(documentRoot, 0);
		// The end point sits in the root's parent at its maximum offset, so the range includes the
		// whole root element and not just its first children.
		BoundaryPoint endPoint = new BoundaryPoint(documentRoot.getParentNode(),
				BoundaryPoint.getMaxOffset(documentRoot.getParentNode()));

		/*
		 * Initialize the builder and set the caret on the first boundary point
		 */
		menuItemBuilder = spellChecker.getMenuItemBuilder();
		// The builder starts at the document start; the walker below is given the same start
		// point.
		menuItemBuilder.setCaretDot(startPoint);

		/* setup the SpellCheckWalker */
		BoundaryContainer bcon = new BoundaryContainer(startPoint, endPoint);
		spellCheckWalker = new SpellCheckWalker(spellChecker, bcon);

		JPanel masterPanel = new JPanel();
		masterPanel.setLayout(new GridBagLayout());
		masterPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		JPanel leftPanel = new JPanel();
		problemLabel = new JLabel();

		problemField = new JTextField();
		// Tag each field's document so the shared listener can tell which field changed.
		problemField.getDocument().putProperty(nameKey, problemFieldMarker);
		problemField.getDocument().addDocumentListener(new FieldChangeHandler());

		suggestionField = new JTextField();
		suggestionField.getDocument().putProperty(nameKey, changeFieldMarker);
		suggestionField.getDocument().addDocumentListener(
				new FieldChangeHandler());

		suggestionLabel = new JLabel();
		JScrollPane suggestionScrollPane = new JScrollPane();
		suggestionModel = new DefaultListModel();
		suggestionList = new JList(suggestionModel);
		JPanel rightPanel = new JPanel();
		ignoreAllButton = new JButton();
		addWordButton = new JButton();
		changeButton = new JButton();
		changeAllButton = new JButton();
		closeButton = new JButton();

		languageNames = new HashMap<String, String>();
		initLanguages();
		localeByCode = new HashMap<String, String>();
		initLocaleMap();

		languageLabel = new JLabel();
		languageNameLabel = new JLabel();
		changeLanguageButton = new JButton();

		leftPanel.setLayout(new GridBagLayout());
		GridBagConstraints gridBagConstraints = new GridBagConstraints();

		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(0, 0, 5, 0);
		leftPanel.add(problemLabel, gridBagConstraints);

		problemField.setColumns(20);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(0, 0, 5, 0);
		leftPanel.add(problemField, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();

		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(5, 0, 5, 0);
		leftPanel.add(suggestionLabel, gridBagConstraints);

		suggestionField.setColumns(20);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(0, 0, 5, 0);
		leftPanel.add(suggestionField, gridBagConstraints);

		// A prototype value makes the list size its cells from this string instead of measuring
		// every suggestion.
		suggestionList.setPrototypeCellValue("12345");

		suggestionScrollPane.setViewportView(suggestionList);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.gridheight = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		leftPanel.add(suggestionScrollPane, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(5, 5, 5, 20);
		masterPanel.add(leftPanel, gridBagConstraints);

		// *** Right side
		rightPanel.setLayout(new GridBagLayout());
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new Insets(10, 0, 5, 0);
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(0, 0, 5, 0);

		// GridBagLayout copies the constraints on each add, so one constraints object can be
		// reused and changed between adds.
		rightPanel.add(ignoreAllButton, gridBagConstraints);
		rightPanel.add(changeButton, gridBagConstraints);
		rightPanel.add(changeAllButton, gridBagConstraints);
		rightPanel.add(addWordButton, gridBagConstraints);

		// Only the separator and the language rows get the larger top inset; the four action
		// buttons keep the smaller one set above.
		gridBagConstraints.insets = new Insets(10, 0, 5, 0);
		JSeparator separator = new JSeparator();
		rightPanel.add(separator, gridBagConstraints);

		gridBagConstraints.fill = GridBagConstraints.NONE;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		rightPanel.add(languageLabel, gridBagConstraints);

		gridBagConstraints.insets = new Insets(0, 0, 5, 0);
		rightPanel.add(languageNameLabel, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(10, 0, 5, 5);
		masterPanel.add(rightPanel, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridy = 1;
		gridBagConstraints.insets = new Insets(5, 0, 0, 0);
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		masterPanel.add(new JSeparator(), gridBagConstraints);

		JPanel buttonPanel = new JPanel();
		buttonPanel.add(closeButton);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridy = 2;
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		masterPanel.add(buttonPanel, gridBagConstraints);

		this.getContentPane().add(masterPanel);

		problemField.getDocument().putProperty("NAME", problemFieldMarker);
		problemField.getDocument().addDocumentListener(
				new FieldChangeHandler());
		suggestionField.getDocument().putProperty("NAME", changeFieldMarker);
		suggestionField.getDocument().addDocumentListener(
				new FieldChangeHandler());

		// LOCALIZED
		problemLabel.setText(editor
				.getLocaleCodeFromString("L_SPELLCHECKDIALOG_NID"));

		// LOCALIZED
		suggestionLabel.setText(editor
				.getLocaleCodeFromString("L_SPELLCHECKDIALOG_SGTN"));

		suggestionList.setPrototypeCellValue("12345");
		suggestionScrollPane.setViewportView(suggestionList);

		// LOCALIZED
		ignoreAllButton.setText(editor
				.getLocaleCodeFromString("L_SPELLCHECKDIALOG_IGNALL"));

		// LOCALIZED
		addWordButton.setText(editor
				.getLocaleCodeFromString("L_SPELLCHECKDIALOG_ADD_WORD"));

		// LOCALIZED
		changeButton.setText(editor
				.getLocaleCodeFromString("L_SPELLCHECKDIALOG_CHG"));

		// LOCALIZED
		changeAllButton.setText(editor
				.getLocaleCodeFromString("L_SPELLCHECKDIALOG_CHGALL"));

		// LOCALIZED
		closeButton.setText(editor.getLocaleCodeFromString("L_CLOSE_BUTTON"));

		// LOCALIZED
		languageLabel.setText(editor.getLocaleCodeFromString("L_LANGUAGE") + ":");

		// LOCALIZED
		changeLanguageButton.setText(editor
				.getLocaleCodeFromString("L_SPELLCHECKDIALOG_CHGLANG"));

		// The dialog is its own focus listener; windowLostFocus disables the action buttons when
		// focus moves to a window that is not a dialog.
		this.addWindowFocusListener(this);

		this.addWindowListener(new WindowCloseHandler());

		ButtonActionHandler buttonActionHandler = new ButtonActionHandler();

		// Ignore All uses this inline listener, which does the same as ignoreAllWords: mark every
		// occurrence of the word at the walker's position as ignored, then move on.
		ignoreAllButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				menuItemBuilder.setIgnoreAll(spellCheckWalker.getPosition());
				advanceToNextProblem();
			}
		});

		addWordButton.addActionListener(buttonActionHandler);
		changeButton.addActionListener(buttonActionHandler);
		changeAllButton.addActionListener(buttonActionHandler);
		closeButton.addActionListener(buttonActionHandler);
		changeLanguageButton.addActionListener(buttonActionHandler);

		SuggestionSelectionHandler suggestionHandler = new SuggestionSelectionHandler();
		suggestionList.addListSelectionListener(suggestionHandler);

		suggestionList.setModel(suggestionModel);

		// Call this after all the components have been added and their values
		// set.
		this.pack();
	}

	void closeDialog(WindowEvent e) {
		this.setVisible(false);
	}

	void onCloseAction(ActionEvent actionEvent) {
		this.setVisible(false);
	}

	void replaceAll(ActionEvent actionEvent) {
		// When the suggestion text equals the misspelled word there is nothing to replace, so only
		// the move to the next word happens.
		if (!problemField.getText().equals(suggestionField.getText())) {
			menuItemBuilder
					.replaceAllWithSuggestion(spellCheckWalker.getPosition(),
							suggestionField.getText(), true);
		}
		advanceToNextProblem();
	}

	void changeWord(ActionEvent actionEvent) {
		// Replaces only the occurrence at the walker's position with the suggestion field's text,
		// which the user may have edited.
		menuItemBuilder.replaceWithSuggestion(spellCheckWalker.getPosition(),
				suggestionField.getText());
		advanceToNextProblem();
	}

	void ignoreAllWords(ActionEvent actionEvent) {
		menuItemBuilder.setIgnoreAll(spellCheckWalker.getPosition());
		advanceToNextProblem();
	}

	void addWordToDictionary(ActionEvent actionEvent) {
		try {
			// If adding fails, the error box is shown and advanceToNextProblem is skipped, so the
			// same word stays on screen.
			menuItemBuilder.addToDictionary(spellCheckWalker.getPosition());
			advanceToNextProblem();

		} catch (RuntimeException e) {
			JOptionPane.showMessageDialog(ownerFrame, editor
					.getLocaleCodeFromString("L_SPELLCHECKDIALOG_CANTADD"),
					editor
							.getLocaleCodeFromString("L_SPELLCHECKDIALOG_ADDFAIL"),
					JOptionPane.ERROR_MESSAGE);
		}
	}

	void ignoreWord(ActionEvent actionEvent) {
		menuItemBuilder.setIgnored(spellCheckWalker.getPosition());
		advanceToNextProblem();
	}

	/**
	 * Populates the spellcheckdialog with the next mis-spelled word or if there
	 * isn't another one, displays a 'spell check complete' message and hides
	 * the dialog.
	 */
	protected void advanceToNextProblem() {
		// Clearing the fields fires removeUpdate, which also disables the buttons; they are
		// disabled directly here as well, and setting new text later turns them back on through
		// insertUpdate.
		suggestionModel.removeAllElements();
		problemField.setText("");
		suggestionField.setText("");
		changeButton.setEnabled(false);
		changeAllButton.setEnabled(false);
		ignoreAllButton.setEnabled(false);
		addWordButton.setEnabled(false);
		BoundaryPoint nextWrongPoint = null;

		finished = false;
		// Resume path: start the walker at the caret's mark and remember the first wrong word
		// found as the point at which a wrapped pass stops.
		if (resumeFromMark) {
			// Resume checking text from the end of currently selected text.
			spellCheckWalker.setPosition(editorKit.getComponent().getCaret()
					.getMark());
			currentPoint = findNextWrongWord();
			nextWrongPoint = currentPoint;
			resumeFromMark = false;
			firstPass = false;
		} else {
			nextWrongPoint = findNextWrongWord();
		}
		// Stop condition for a wrapped pass, for example: resume finds a word at point P, the user
		// wraps to the top, and the walker comes back to P, so compareTo returns 0 and the check
		// ends. If currentPoint is null, the wrapped pass ends later, when no word is found.
		if (wrapped && currentPoint != null) {
			if (nextWrongPoint == null
					|| nextWrongPoint.compareTo(currentPoint) == 0) {
				// after wrapping around, stop once the point where checking
				// started is reached again

				wrapped = false;
				currentPoint = null;
				JOptionPane.showMessageDialog(this, editor
						.getLocaleCodeFromString("L_SPELLCHECKDIALOG_COMPLETE"));
				finished = true;
				this.setVisible(false);
				return;
			}
		}

		// The word comes from the walker's current position after the search above.
		String word = spellCheckWalker.getCurrentWord();
		if (word != null && word.length() > 0) {
			// The engine's language code is first widened by localeForLanguage, for example "fi"
			// becomes "fi-FI", then looked up in languageNames for the label and the title.
			String languageName = languageNames.get(localeForLanguage(editorKit
					.getComponent().getSpellCheckEngine().getLanguage()));
			languageNameLabel.setText(languageName);
			setTitle(editor.getLocaleCodeFromString("L_SPELLCHECKDIALOG_TITLE")
					+ " : " + languageName);
			problemField.setText(word);
			String[] suggestions = menuItemBuilder.getSuggestions(
					nextWrongPoint, false);
			if (suggestions != null && suggestions.length > 0) {
				// The first suggestion is preset in the suggestion field so Change can be pressed
				// at once; the list holds every suggestion in the order the builder returns them.
				suggestionField.setText(suggestions[0]);
				for (int i = 0; i < suggestions.length; i++) {
					suggestionModel.addElement(suggestions[i]);
				}
			}
		} else {
			// No mis-spelled word at the current position
			if (firstPass || wrapped) {
				// first pass with no results, spellcheck is complete
				JOptionPane.showMessageDialog(this, editor
						.getLocaleCodeFromString("L_SPELLCHECKDIALOG_COMPLETE"));
				finished = true;
				this.setVisible(false);
				return;
			} else {
				// Wrapping to the top is offered only when this is not the first pass and not
				// already a wrapped pass. The answer stays -1 when no wrong word exists anywhere,
				// which leads straight to the completion message.
				int answer = -1;
				// Probe from the top of the document so the user is only asked to restart when at
				// least one wrong word exists there.
				spellCheckWalker.setPositionToStart();
				BoundaryPoint p = findNextWrongWord();
				if (p != null) {
					answer = JOptionPane.showConfirmDialog(this, editor
							.getLocaleCodeFromString("L_SPELLCHECKDIALOG_STARTTOP"),
							editor
									.getLocaleCodeFromString("L_SPELLCHECKDIALOG_RESTART"),
							JOptionPane.OK_CANCEL_OPTION);
					if (answer == JOptionPane.OK_OPTION) {
						// Rewind again so the recursive call begins its search at the top of the
						// document, and mark the pass as wrapped so its stop condition applies.
						spellCheckWalker.setPositionToStart();
						wrapped = true;
						this.advanceToNextProblem();
					}
				}
				// Either nothing is left to check or the user declined to wrap: show the
				// completion message and hide the dialog.
				if(p == null || answer == JOptionPane.CANCEL_OPTION) {
					JOptionPane.showMessageDialog(this, editor
							.getLocaleCodeFromString("L_SPELLCHECKDIALOG_COMPLETE"));
					finished = true;
					this.setVisible(false);
					return;
				}
			}
		}

		// Select the word in the editor; the end is put in the same container, word.length()
		// characters after the start, so offset 12 and "teh" give the range 12 to 15.
		if (nextWrongPoint != null) {
			Node container = nextWrongPoint.getContainer();
			int offset = nextWrongPoint.getOffset();
			// Select the problem word in the document
			BoundaryContainer selection = caret.getSelection();
			selection.setStartBoundaryPoint(nextWrongPoint);

			selection.setEndBoundaryPoint(new BoundaryPoint(container, offset
					+ word.length()));

			caret.select(selection);
			// Scrolling only adjusts positions; any failure in it is ignored so the word stays
			// shown and selected.
			try {
				scrollSelectionIntoView();
			} catch (Throwable e) {
			}

		}
	}

	/**
	 * Returns the walker's next wrong word. If the walker throws, a warning box is shown and the
	 * search is retried by calling this method again, so the result is whatever the next
	 * successful call returns.
	 */
	private BoundaryPoint findNextWrongWord() {
		BoundaryPoint wrongPoint = null;
		try {
			wrongPoint = spellCheckWalker.getNextWrongWord();
		} catch(Exception ex) {
			JOptionPane.showMessageDialog(this, editor
					.getLocaleCodeFromString("L_SPELLCHECKDIALOG_EXC2"),
					editor
					.getLocaleCodeFromString("L_SPELLCHECKDIALOG_EXC1"), 
					JOptionPane.WARNING_MESSAGE);
			wrongPoint = findNextWrongWord();
		}
		return wrongPoint;
	}

	

	/**
	 * Makes the next advanceToNextProblem resume at the caret's mark, as after a hide, with the
	 * wrap state cleared.
	 */
	private void restartFromCaret() {
		resumeFromMark = true;
		wrapped = false;
		advanceToNextProblem();
	}

	/**
	 * Only sets the dialog box visible if it has mis-spelled items. Otherwise
	 * displays the 'spell check complete' message.
	 */

	public void setVisible(boolean visible) {
		// Showing first looks for a word. If advanceToNextProblem has already ended the check and
		// hidden the dialog, only the superclass hide runs here, which avoids running this
		// override's hide path a second time.
		if (visible) {
			advanceToNextProblem();
			if (finished) {
				super.setVisible(false);
				return;
			} else {
				// Turn the buttons on to match the field contents the search just filled.
				if (suggestionField.getText().length() > 0) {
					changeButton.setEnabled(true);
					changeAllButton.setEnabled(true);
				}
				if (problemField.getText().length() > 0) {
					ignoreAllButton.setEnabled(true);
					addWordButton.setEnabled(true);
				}
				this.pack();
				// Pack to fit the new field contents and centre the dialog on the owner frame
				// before showing it.
				this.setLocationRelativeTo(ownerFrame);
			}
		} else {
			// Any hide, including the one at the end of a check, resets the wrap state and makes
			// the next showing resume from the caret's mark, then hands focus back to the editor
			// component later.
			wrapped = false;
			resumeFromMark = true;
			AWTToolkit.requestFocusLater(this.editorKit.getComponent());
		}
		super.setVisible(visible);
		if (visible) {
			try {
				scrollSelectionIntoView();
			} catch (Throwable e) {
			}
		}

	}


	void onSuggestionSelected(ListSelectionEvent listSelectionEvent) {
		// add selectedValue to suggestionField when suggestionList emits an
		// event
		int selectedIndex = suggestionList.getSelectedIndex();
		// The index is -1 when the selection is cleared, for example when the model is emptied, so
		// there is nothing to copy then.
		if (selectedIndex >= 0) {
			suggestionField.setText((String) suggestionModel
					.getElementAt(selectedIndex));
		}
	}

	// ------------------------------------------------------------------------------
	// ***** Inner classes and interface implementations *****************************
	// ------------------------------------------------------------------------------
	class WindowCloseHandler extends WindowAdapter {
		public void windowClosing(WindowEvent e) {
			// A window close is routed to closeDialog, which hides the dialog through the
			// overridden setVisible.
			if (e.getSource() == SpellCheckerDialog.this) {
				SpellCheckerDialog.this.closeDialog(e);
			}
		}
	}

	class SuggestionSelectionHandler implements
			javax.swing.event.ListSelectionListener {
		public void valueChanged(
				javax.swing.event.ListSelectionEvent listSelectionEvent) {
			// add selectedValue to suggestionField when suggestionList emits an
			// event
			if (listSelectionEvent.getSource() == suggestionList) {
				SpellCheckerDialog.this.onSuggestionSelected(listSelectionEvent);
			}
		}
	}

	class ButtonActionHandler implements java.awt.event.ActionListener {

		public void actionPerformed(java.awt.event.ActionEvent actionEvent) {
			// Sends each button to its handler by comparing the event source with the button
			// fields; a source that matches none is ignored.
			Object src = actionEvent.getSource();

			if (src == ignoreAllButton) {
				SpellCheckerDialog.this.ignoreAllWords(actionEvent);
			} else if (src == addWordButton) {
				SpellCheckerDialog.this.addWordToDictionary(actionEvent);
			} else if (src == changeButton) {
				SpellCheckerDialog.this.changeWord(actionEvent);
			} else if (src == changeAllButton) {
				SpellCheckerDialog.this.replaceAll(actionEvent);
			} else if (src == closeButton) {
				SpellCheckerDialog.this.onCloseAction(actionEvent);
			}

		}
	}

	class FieldChangeHandler implements
			javax.swing.event.DocumentListener {

		/**
		 * This method is called when an attribute or set of attributes changes
		 * within a specified range of the document.
		 **/
		public void changedUpdate(javax.swing.event.DocumentEvent documentEvent) {

		}

		public void insertUpdate(javax.swing.event.DocumentEvent documentEvent) {
			// Any insertion turns on the pair of buttons that depend on that field: Change and
			// Change All for the suggestion field, Ignore All and Add Word for the problem field.
			if (documentEvent.getDocument().getProperty(nameKey).equals(
					changeFieldMarker)) {
				SpellCheckerDialog.this.changeButton.setEnabled(true);
				SpellCheckerDialog.this.changeAllButton.setEnabled(true);
			} else if (documentEvent.getDocument().getProperty(nameKey).equals(
					problemFieldMarker)) {
				SpellCheckerDialog.this.ignoreAllButton.setEnabled(true);
				SpellCheckerDialog.this.addWordButton.setEnabled(true);
			}
		}

		public void removeUpdate(javax.swing.event.DocumentEvent documentEvent) {
			// Buttons are turned off only when a removal leaves the field empty, so deleting part
			// of the text keeps them on.
			if (documentEvent.getDocument().getProperty(nameKey).equals(
					changeFieldMarker)
					&& suggestionField.getText().length() == 0) {
				SpellCheckerDialog.this.changeButton
						.setEnabled(false);
				SpellCheckerDialog.this.changeAllButton
						.setEnabled(false);
			} else if (documentEvent.getDocument().getProperty(nameKey).equals(
					problemFieldMarker)
					&& problemField.getText().length() == 0) {
				SpellCheckerDialog.this.ignoreAllButton
						.setEnabled(false);
				SpellCheckerDialog.this.addWordButton.setEnabled(false);
			}
		}

		public FieldChangeHandler() {
			super();
		}

	}

	/**
	 * Any change event hides the dialog through the overridden setVisible, with the same flag
	 * resets as a close.
	 */
	public void stateChanged(javax.swing.event.ChangeEvent changeEvent) {
		this.setVisible(false);
	}

	public void windowGainedFocus(WindowEvent e) {
	}

	public void windowLostFocus(WindowEvent e) {
		// Focus moving to a non-dialog window turns off the four action buttons. Focus moving to
		// another dialog does not, nor does a null opposite window. Nothing turns them back on
		// when focus returns; that happens when a field's text changes or the dialog is shown
		// again.
		if ((e.getOppositeWindow() != null)
				&& !(e.getOppositeWindow() instanceof JDialog)) {
			ignoreAllButton.setEnabled(false);
			changeButton.setEnabled(false);
			changeAllButton.setEnabled(false);
			addWordButton.setEnabled(false);
		}
	}

	private void scrollSelectionIntoView() throws Throwable {
		// Positions are only meaningful while the dialog is on screen; before it is shown this
		// returns at once.
		if (!isVisible()) {
			return;
		}

		EditorComponent jXMLComponent = editorKit.getComponent();
		ViewRoot viewRoot = jXMLComponent.getViewRoot();
		JViewport viewport = jXMLComponent.getViewport();

		// current view as absolute screen coordinates
		Rectangle viewScreenRectangle = new Rectangle(jXMLComponent
				.getLocationOnScreen(), viewport.getViewSize());
		Rectangle viewRect = jXMLComponent.getViewport().getViewRect();
		viewRect.translate((int) viewScreenRectangle.getX(),
				(int) viewScreenRectangle.getY());

		// absolute screen coordinates of this dialog
		Rectangle selectionScreenRectangle = getBounds();
		selectionScreenRectangle.setLocation(getLocationOnScreen());

		// If this dialog does not overlap the viewport at all, nothing is done.
		if (selectionScreenRectangle.intersects(viewRect)) {

			// try to scroll ...

			BoundaryContainer selectionModelRectangle = jXMLComponent
					.getCaret().getSelection();
			ViewCharSequence viewCharSequence = jXMLComponent
					.getViewCharSequence();
			// Collects the view pieces between the text indices of the selection's start and end
			// points.
			ArrayList viewInfos = jXMLComponent
					.getViewInfoForText(viewCharSequence
							.getFirstIndexForBoundaryPoint(selectionModelRectangle
									.getStartBoundaryPoint()), viewCharSequence
							.getFirstIndexForBoundaryPoint(selectionModelRectangle
									.getEndBoundaryPoint()));
			if (null != viewInfos && false == viewInfos.isEmpty()) {
				// Glyph rectangles are in unzoomed view coordinates; they are scaled by the zoom,
				// then moved to screen coordinates.
				final float zoom = jXMLComponent.getZoom();

				// topScreen and bottomScreen collect the vertical extent of the whole selection
				// across all its pieces.
				int topScreen = Integer.MAX_VALUE;
				int bottomScreen = Integer.MIN_VALUE;

				boolean glyphFound = false;
				Rectangle r = new Rectangle();
				for (ViewInfo viewInfo : (ArrayList<ViewInfo>) viewInfos) {
					r.setRect(viewInfo.getContent());

					if (1 != zoom) {
						r.setRect(zoom * r.x, zoom * r.y, zoom * r.width,
								zoom * r.height);
					}

					r.translate((int) viewScreenRectangle.getX(),
							(int) viewScreenRectangle.getY());

					int top = (int) r.getY();
					if (topScreen > top) {
						topScreen = top;
					}
					int bottom = (int) r.getMaxY();
					if (bottomScreen < bottom) {
						bottomScreen = bottom;
					}

					// glyphFound becomes true when some glyph overlaps the dialog inside the
					// visible area; after that the loop only widens the vertical extent.
					if (glyphFound
							|| !selectionScreenRectangle.intersects(r)) {
						continue;
					}
					Rectangle.intersect(selectionScreenRectangle, r, r);
					glyphFound = viewRect.intersects(r);
				}
				// nothing to do if this dialog does not cover the visible
				// selection
				if (!glyphFound) {
					return;
				}
				// r now holds a band as wide as the dialog, covering the selection's vertical
				// extent on screen.
				r.setRect(selectionScreenRectangle.getX(), topScreen,
						selectionScreenRectangle.getWidth(), bottomScreen
								- topScreen);
				// overlapBottom is how far the content must move down for the selection's top to
				// meet the dialog's bottom; overlapTop is how far it must move up for the
				// selection's bottom to meet the dialog's top.
				final double overlapBottom = selectionScreenRectangle
						.getMaxY()
						- r.getY();
				final double overlapTop = r.getMaxY()
						- selectionScreenRectangle.getY();
				// Visible space below and above the dialog inside the viewport.
				final double selectionBottomVertical = viewRect.getMaxY()
						- selectionScreenRectangle.getMaxY();
				final double selectionTopVertical = selectionScreenRectangle
						.getY()
						- viewRect.getY();
				// Below fits when the selection fits in the space under the dialog and the view
				// has at least overlapBottom pixels scrolled off the top. For example, a visible
				// area 100 to 700, a dialog 300 to 500, a selection 350 to 370 and 400 pixels
				// scrolled off give min(200 - 20, 400 - 150) = 180.
				final double belowFitsMin = Math.min(selectionBottomVertical
						- r.getHeight(), viewRect.getY()
						- viewScreenRectangle.getY() - overlapBottom);
				final double aboveFitsMin;
				// When below fits and there is at least as much room below the dialog as above it,
				// the above option is switched off so below wins. In the example, 200 <= 200, so
				// the view scrolls down by 150 and the selection lands at 500 to 520.
				if (0 < belowFitsMin
						&& selectionTopVertical <= selectionBottomVertical) {
					aboveFitsMin = 0;
				} else {
					aboveFitsMin = Math.min(selectionTopVertical
							- r.getHeight(), viewScreenRectangle.getMaxY()
							- viewRect.getMaxY() - overlapTop);
				}
				// Moving the view position by overlapTop moves the content up, so the selection
				// ends just above the dialog.
				if (0 < aboveFitsMin) {
					// above fits, scroll up
					Point p = viewport.getViewPosition();
					p.translate(0, (int) overlapTop);
					viewport.setViewPosition(p);
					return;
				}
				// Moving the view position back by overlapBottom moves the content down, so the
				// selection starts just below the dialog.
				if (0 < belowFitsMin) {
					// below fits, scroll down
					Point p = viewport.getViewPosition();
					p.translate(0, (int) -overlapBottom);
					viewport.setViewPosition(p);
					return;
				}

				// scrolling alone does not help: move this dialog, after
				// scrolling the selection once if that makes room
				int scroll = 0;
				while (true) {
					// moveUp brings the dialog's bottom to the selection's top, and moveDown
					// brings its top to the selection's bottom; both are clamped to the visible
					// area and use the selection as shifted by scroll.
					final double moveUp = selectionScreenRectangle.getMaxY()
							- Math.max(viewRect.getY(), r.getY() + scroll);
					final double moveDown = Math.min(r.getMaxY() + scroll,
							viewRect.getMaxY())
							- selectionScreenRectangle.getY();
					// Compares the dialog's vertical centre with the centre of viewScreenRectangle
					// shifted by scroll; both sides are doubled to avoid dividing by two.
					final boolean dialogInLowerHalf = selectionScreenRectangle
							.getY()
							+ selectionScreenRectangle.getMaxY() > scroll * 2
							+ viewScreenRectangle.getY()
							+ viewScreenRectangle.getMaxY();
					final double spaceAbove = selectionScreenRectangle.getY()
							- moveUp;
					final double spaceBelow;
					final double screenHeight;
					// With room above and the dialog in the lower half, moving it below is ruled
					// out by setting spaceBelow to zero; otherwise spaceBelow is the screen height
					// left under the dialog after moving it down.
					if (0 < spaceAbove && dialogInLowerHalf) {
						spaceBelow = 0;
						screenHeight = 0;
					} else {
						screenHeight = Toolkit.getDefaultToolkit()
								.getScreenSize().getHeight();
						spaceBelow = screenHeight
								- selectionScreenRectangle.getMaxY() - moveDown;
					}
					// Moving below is tried before moving above; either one leaves the loop so the
					// pending scroll can be applied after it.
					if (0 < spaceBelow) {
						// move this dialog below the selection
						Point location = selectionScreenRectangle.getLocation();
						location.translate(0, (int) moveDown);
						setLocation(location);
						break;
					}
					if (0 < spaceAbove) {
						// move this dialog above the selection
						Point location = selectionScreenRectangle.getLocation();
						location.translate(0, (int) -moveUp);
						setLocation(location);
						break;
					}
					// Only on the first round, and only if the selection is shorter than the
					// visible area, does it try one shift of the selection. screenHeight is real
					// here, since the branch that zeroes it requires spaceAbove > 0, which has
					// already broken out.
					if (0 == scroll && r.getHeight() < viewRect.getHeight()) {
						// maxShiftUp and maxShiftDown are how far the selection can move up or
						// down on screen while staying visible and within the view's scrollable
						// room.
						final double maxShiftUp = Math.min(r.getY()
								- viewRect.getY(), viewScreenRectangle
								.getMaxY()
								- viewRect.getMaxY());
						final double maxShiftDown = Math.min(viewRect
								.getMaxY()
								- r.getMaxY(), viewRect.getY()
								- viewScreenRectangle.getY());
						// Each test asks whether the dialog's height fits in the room above or
						// below the selection once it is shifted; in the lower half the above
						// option wins when both fit.
						final boolean fitsAbove = selectionScreenRectangle
								.getHeight() < r.getY() + maxShiftDown;
						final boolean fitsBelow;
						if (dialogInLowerHalf && fitsAbove) {
							fitsBelow = false;
						} else {
							fitsBelow = selectionScreenRectangle.getHeight() < screenHeight
									- r.getMaxY() + maxShiftUp;
						}
						// retry with the selection scrolled up or down
						if (fitsBelow) {
							// A negative scroll shifts the selection up, a positive one shifts it
							// down, and the loop runs once more with that shift.
							scroll = (int) -maxShiftUp;
							continue;
						}
						if (fitsAbove) {
							scroll = (int) maxShiftDown;
							continue;
						}
					}
					// Nothing fits even after one shift: leave the view and the dialog as they
					// are.
					return;
				}
				// Apply the trial shift to the real view; moving the view position by -scroll
				// moves the content by scroll on screen.
				if (0 != scroll) {
					Point p = viewport.getViewPosition();
					p.translate(0, -scroll);
					viewport.setViewPosition(p);
				}
			}

		}
	}

	private String localeForLanguage(final String aLanguageCode) {
		// Codes missing from the map are returned unchanged, so "de" becomes "de-DE" while "de-AT"
		// stays "de-AT".
		String localeCode = localeByCode.get(aLanguageCode);
		if (localeCode == null) {
			localeCode = aLanguageCode;
		}
		return localeCode;
	}

	private void initLocaleMap() {
		// Each key is a bare language code and each value the region form looked up in
		// languageNames.
		localeByCode.put("en", "en-US");
		localeByCode.put("da", "da-DK");
		localeByCode.put("fi", "fi-FI");
		localeByCode.put("fr", "fr-FR");
		localeByCode.put("de", "de-DE");
		localeByCode.put("it", "it-IT");
		localeByCode.put("no", "no-NO");
		localeByCode.put("pt", "pt-PT");
		localeByCode.put("es", "es-ES");
		localeByCode.put("sv", "sv-SE");
		localeByCode.put("nl", "nl-NL");
	}

	
	private void initLanguages() {
		// The editor kit must be an XHTMLEditorKitExt, or the cast throws during construction;
		// editorKit is already set when the constructor calls this.
		String[] codes = ((XHTMLEditorKitExt)editorKit).getLanguageModule().getLanguageValues();
		String[] names = ((XHTMLEditorKitExt)editorKit).getLanguageModule().getLanguageLabels();
		// Codes and labels are paired by index, so the labels array must have at least as many
		// entries as the codes; a repeated code keeps its last label.
		for(int i=0;i<codes.length;i++) {
			languageNames.put(codes[i], names[i]);
		}
	}
	
}
