/*
 * Builds Swing menu items and Actions for the spell-check context menu: suggestions that replace
 * the word at a position, plus ignore, ignore-all and add-to-dictionary entries that are offered
 * only while the word there carries a valid misspelled marker. The menu-item methods work on the
 * caret point stored by setCaretDot, while the Action methods take the point as an argument.
 * Suggestions come from the spell checker's engine for the word found in the view character
 * sequence, and replacements run as Replacement edit operations. Replace-all collects every exact
 * occurrence in the view text, can keep only those in the point's language, and applies them as
 * one sequence. initialize must run first, because it creates the performer and fetches the view
 * sequence.
 */
package com.dallator.edf.spellcheck;

import com.dallator.edf.EditorComponent;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.Replacement;
import com.dallator.util.Log;
import com.dallator.util.StringToolkit;
import com.dallator.util.breakiterator.BreakIteratorFactory;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.text.Span;
import com.dallator.xml.core.model.dom.SequenceManager;
import com.dallator.xml.core.view.css.text.AbstractViewCharSequence;
import com.dallator.xml.core.view.css.text.ViewCharSequence;
import com.dallator.xml.core.view.css.text.ViewCharSequenceTools;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.BreakIterator;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenuItem;

public class SpellCheckMenuItemBuilder {

	/**
	 * Source of the engine, toolkit, editor kit and view sequence that the lookups below use.
	 */
	private SpellChecker spellChecker = null;
	/**
	 * Created by initialize; the marker checks and the ignore and learn entries delegate to it, so
	 * they need initialize to have run.
	 */
	private SpellCheckPerformer performer = null;
	/**
	 * Stays null when the spell checker has no editor kit; getSuggestions then returns null and
	 * the replace methods do nothing.
	 */
	private ViewCharSequence viewSequence = null;

	// caret position used by the menu entry methods
	private BoundaryPoint caretDot = null;


	SpellCheckMenuItemBuilder(SpellChecker spellChecker) {
		this.spellChecker = spellChecker;
	}


	/**
	 * Must run before any entry method, since they dereference performer.
	 */
	void initialize() {
		performer = new SpellCheckPerformer(spellChecker);
        XMLEditorKit editorKit = spellChecker.getEditorKit();
        if (editorKit != null)
        	viewSequence = editorKit.getComponent().getViewCharSequence();
	}


	/**
	 * Returns one item per suggestion for the stored caret point, or null when no caret is set or
	 * getSuggestions gives null or an empty array, so callers must handle null rather than an
	 * empty array.
	 */
	public JMenuItem[] getSuggestionsForMenu() {
		if ((caretDot != null)) {

			String[] suggest = getSuggestions(caretDot);

			if ((suggest != null) && (suggest.length > 0)) {
				JMenuItem[] suggItems = new JMenuItem[suggest.length];
				for (int i = 0; i < suggest.length; i++) {
					String sugg = suggest[i];
					suggItems[i] = new JMenuItem(sugg);
					// The listener keeps the point object set now, so a later setCaretDot does not
					// retarget this suggestion.
					suggItems[i].addActionListener(new SuggestionListener(sugg, caretDot));
				}
				return suggItems;
			}
		}

		return null;
	}


	public JMenuItem getIgnoreEntry(String ignoreText) {
		if (caretDot != null && performer.isMarkedWrong(caretDot)) {
			JMenuItem ignoreItem = new JMenuItem(ignoreText);
			// Unlike the suggestion items, this listener reads the caretDot field when clicked, so
			// a setCaretDot between building the menu and the click changes which word is ignored.
			ignoreItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ignoreEvent) {
					performer.ignore(caretDot);
				}
			});
			return ignoreItem;
		} else
			return null;
	}


	public Action getIgnoreAllEntry(String ignoreText) {
		if (caretDot != null && performer.isMarkedWrong(caretDot)) {
			AbstractAction ignoreAction = new AbstractAction() {
				public void actionPerformed(ActionEvent ignoreEvent) {
					performer.ignoreOrAll(caretDot, true);
				}
			};
			ignoreAction.putValue(Action.NAME, ignoreText);
			return ignoreAction;
		} else
			return null;
	}


	public JMenuItem getAddToDictionaryEntry(String addToDictionaryText) {
		if (caretDot != null && performer.isMarkedWrong(caretDot)) {
			JMenuItem addToDictionaryItem = new JMenuItem(addToDictionaryText);
			addToDictionaryItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent addEvent) {
					performer.addToDictionary(caretDot);
				}
			});
			return addToDictionaryItem;
		} else
			return null;
	}


	/**
	 * Point-based counterpart of getSuggestionsForMenu: each action carries its suggestion as
	 * Action.NAME together with the given point, and null comes back for a null point or no
	 * suggestions.
	 */
	public Action[] getSuggestionActions(BoundaryPoint point) {
		if ((point != null)) {

			String[] suggest = getSuggestions(point);

			if ((suggest != null) && (suggest.length > 0)) {
				Action[] suggestions = new Action[suggest.length];
				for (int i = 0; i < suggest.length; i++) {
					SuggestionAction suggestion = new SuggestionAction(suggest[i], point);
					suggestions[i] = suggestion;
				}
				return suggestions;
			}
		}

		return null;
	}


	public Action getIgnoreAction(String ignoreText, final BoundaryPoint point) {
		// Offered only when the word at the point has a valid misspelled marker; otherwise null,
		// so the caller can leave the entry out of the menu.
		boolean marked2 = point != null && performer.isMarkedWrong(point);
		if (marked2) {
			AbstractAction action = new AbstractAction() {
				public void actionPerformed(ActionEvent ignoreEvent) {
					performer.ignore(point);
				}
			};
			action.putValue(Action.NAME, ignoreText);
			return action;
		} else
			return null;
	}


	public Action getIgnoreAllAction(String ignoreText, final BoundaryPoint point) {
		boolean marked2 = point != null && performer.isMarkedWrong(point);
		if (marked2) {
			AbstractAction ignoreAction = new AbstractAction() {
				public void actionPerformed(ActionEvent ignoreEvent) {
					performer.ignoreOrAll(point, true);
				}
			};
			ignoreAction.putValue(Action.NAME, ignoreText);
			return ignoreAction;
		} else
			return null;
	}


	public Action getAddToDictionaryAction(String addToDictionaryText, final BoundaryPoint point) {
		boolean marked2 = point != null && performer.isMarkedWrong(point);
		if (marked2) {
			AbstractAction addToDictionaryAction = new AbstractAction() {
				public void actionPerformed(ActionEvent addEvent) {
					performer.addToDictionary(point);
				}
			};
			addToDictionaryAction.putValue(Action.NAME, addToDictionaryText);
			return addToDictionaryAction;
		} else
			return null;
	}


	/**
	 * Call this before the caret-based entry methods; with a null point they all return null.
	 */
	public void setCaretDot(BoundaryPoint point) {
		caretDot = point;
	}


	public String[] getSuggestions(BoundaryPoint point) {
		return getSuggestions(point, true);
	}


	/**
	 * With flagMode true, suggestions are given only for a word marked misspelled at the point;
	 * false asks the engine about any word there. Returns null with no view sequence, no word, an
	 * unmarked word in flag mode, no engine, or an engine exception, which is logged.
	 */
	public String[] getSuggestions(BoundaryPoint point, boolean flagMode) {
		if (viewSequence != null) {

			// get current word at point
			int startPos = ((AbstractViewCharSequence)spellChecker.getViewCharSequence()).getTools().getWordStartIndex(point);
			// The span's index and end are offsets into viewSequence, so the substring taken below
			// is the word text sent to the engine.
			Span currentWord = StringToolkit.getCurrentWord(viewSequence, startPos, BreakIteratorFactory.getWordInstance());

			if (isValidWord(currentWord, point, flagMode)) {

				String searchString = viewSequence.subSequence(currentWord.index, currentWord.getEnd()).toString();
				// The language is looked up at the point itself and passed to the engine together
				// with the word.
				String language = spellChecker.getToolkit().getLanguageAt(point);
				// This local shadows the spellChecker field, hence the this. prefix on the next
				// lines.
				SpellCheckEngine spellChecker = null;
				String[] suggest = new String[0];
				try {
					spellChecker = this.spellChecker.getSpellCheckEngine2();
					if (spellChecker == null) {
						return null;
					}
					suggest = spellChecker.getSuggestions(searchString, language);
				} catch (Exception ex) {
					XMLEditorKit kit = this.spellChecker.getEditorKit();
					if (kit != null) {
						EditorComponent currentComponent = kit.getComponent();
						if(currentComponent != null) {
							Log log = currentComponent.getLog();
							if (log != null)
								log.throwable(ex);
						}
					}
					return null;
				}
				return suggest;
			}
		}
		return null;
	}


	/**
	 * Replaces the word around the point through perform(); it does not check that the word is
	 * marked, and it does nothing without a view sequence or a word.
	 */
	public void replaceWithSuggestion(BoundaryPoint point, String newWord) {
		if (viewSequence != null) {
			int startPos = ((AbstractViewCharSequence)spellChecker.getViewCharSequence()).getTools().getWordStartIndex(point);
			Span currentWord = StringToolkit.getCurrentWord(viewSequence, startPos, BreakIteratorFactory.getWordInstance());
			if (currentWord != null) {
				BoundaryContainer container = viewSequence.getBoundaryContainer(currentWord.index, currentWord.getEnd());
				replaceWith(container, newWord);
			}
		}
	}


	/**
	 * Matches are exact and case-sensitive over the whole view text. When filterByLanguage is
	 * true, only matches in the point's language are kept, and the rest are replaced together in
	 * one sequence.
	 */
	public void replaceAllWithSuggestion(BoundaryPoint point, String newWord, boolean filterByLanguage) {
		if (viewSequence == null) return;

		AbstractViewCharSequence avcs = (AbstractViewCharSequence)viewSequence;
		ViewCharSequenceTools avcst = avcs.getTools();
		String text = avcs.toString();
		int searchStart = avcst.getWordStartIndex(point);
		Span currentWord = StringToolkit.getCurrentWord(text, searchStart, BreakIteratorFactory.getWordInstance());

		if (currentWord != null) {
			// The substring starts at the span index returned by the word search.
			String searchString = text.substring(currentWord.index, currentWord.getEnd());

		      // get all occurences of searchString
		      ArrayList whereToReplace = findWordSpans(searchString, text);
				// filterByLanguage also turns the Spans into BoundaryContainers and gives null
				// when findWordSpans found nothing or returned null, which the check below covers.
				ArrayList whereToReplaceByLanguage = null;
		      if (filterByLanguage)
		      		whereToReplaceByLanguage = filterByLanguage(whereToReplace, avcs, getLanguage(point) );
		      else
		      		whereToReplaceByLanguage = filterByLanguage(whereToReplace, avcs, null);
				if (whereToReplaceByLanguage != null && whereToReplaceByLanguage.size() > 0) {
					// group all replacements in one sequence
					SequenceManager manager = spellChecker.getEditorKit().getDocument().getSequenceManager();
					manager.startSequence(this);
					for (int i = whereToReplaceByLanguage.size() - 1; i >= 0; i--) { // replace from the last occurrence to the first
						// Working backwards means a replacement that changes the text length never
						// shifts the earlier occurrences that are still waiting.
						BoundaryContainer toReplace = (BoundaryContainer)whereToReplaceByLanguage.get(i);
						if (toReplace != null)
							replace(toReplace, newWord, false);
					}
					manager.endSequence(this);
				}
			}
	}


	public void replaceAllWithSuggestion(BoundaryPoint point, String newWord) {
		replaceAllWithSuggestion(point, newWord, true);
	}


	private void replaceWith(BoundaryContainer range, String text) {
		replace(range, text, true);
	}


	/**
	 * With addEditOperation true the replacement runs through perform(); the bulk replace passes
	 * false and uses performEditOperation() inside its open sequence.
	 */
	private void replace(BoundaryContainer word, String suggestion, boolean addEditOperation) {
		if (viewSequence != null) {
			Replacement replopRemove = new Replacement(spellChecker.getEditorKit());
			replopRemove.setNodeByString(suggestion);
			replopRemove.setRange(word);
			if (addEditOperation)
				replopRemove.perform();
			else
				replopRemove.performEditOperation();
		}
	}


	/**
	 * Scans the text word by word from offset 0 and returns the Spans of words equal to wordCmp,
	 * or null for null text or a null or empty word. Example: in "to be or to", searching "to"
	 * yields spans at index 0 and index 9, each with count 2.
	 */
	private ArrayList findWordSpans(String wordCmp, String text) {
		if ((text == null) || (wordCmp == null) || (wordCmp.length() <= 0)) return null;

		ArrayList wordMatches = new ArrayList();
		Span currentWord;
		int searchStart = 0;
		BreakIterator wordBreaker = BreakIteratorFactory.getWordInstance();


		while ((searchStart >= 0) && (searchStart < text.length())) {
			currentWord = StringToolkit.getCurrentWord(text, searchStart, wordBreaker);
			if (currentWord != null) {
				String currentString = text.substring(currentWord.index, currentWord.getEnd());
				if ((currentString != null) && currentString.equals(wordCmp)) {
						wordMatches.add(currentWord);
				}
			}
			// If the next word start equals the end of the word just read, the position is moved
			// one further so the following lookup starts past that boundary; the loop stops once
			// the position is negative or reaches the text length.
			searchStart = StringToolkit.getNextWord(text, searchStart, wordBreaker);
			if ((currentWord != null) && (searchStart == (currentWord.index + currentWord.count))) { // step past the end of the current word
				searchStart++;
			}
		}

		return wordMatches;
	}


	/**
	 * Converts matches to BoundaryContainers. A null or empty language keeps every match;
	 * otherwise only matches whose word start lies in that language are kept. Returns null for no
	 * matches or an empty sequence.
	 */
	private ArrayList filterByLanguage(ArrayList matches, AbstractViewCharSequence avcs, String language) {
		if (matches == null || matches.isEmpty() || avcs == null || avcs.length() <= 0)
			return null;

		ViewCharSequenceTools avcst = avcs.getTools();
		ArrayList filteredRangeList = new ArrayList();
		BoundaryPoint start = null;
		Span word = null;
		boolean filterByLanguage = language != null && language.length() > 0;
		int wordMatchesCount = matches.size();

		for (int i = 0; i < wordMatchesCount; i++) {
			word = (Span)matches.get(i);
			if (filterByLanguage)
				start = avcst.getWordStart(word.index);
			if (!filterByLanguage
				|| (filterByLanguage && isLanguageMatch(language, getLanguage(start)))
				)
				filteredRangeList.add( avcs.getBoundaryContainer(word.index, word.getEnd()) );
		}

		return filteredRangeList;
	}


	/**
	 * A missing requested language matches anything; otherwise a range with no language fails, and
	 * languages must be equal strings.
	 */
	private boolean isLanguageMatch(String language, String rangeLanguage) {
		if (language == null || language.length() < 1)
			return true;

		if (rangeLanguage == null || language.length() < 1)
			return false;

		return language.equals(rangeLanguage);
	}


	/**
	 * Rechecks the word first so its marker reflects the current text, then ignores it only if it
	 * is still marked misspelled.
	 */
	public void setIgnored(BoundaryPoint point) {
		performer.checkWordAt(point);
		if (performer.isMarkedWrong(point)) {
			performer.ignore(point);
		}
	}


	public void setIgnoreAll(BoundaryPoint point) {
		setIgnoreAll(point, true);
	}

	/**
	 * flagMode goes to ignoreOrAll: true learns the word for the point's language, false learns it
	 * with no language.
	 */
	public void setIgnoreAll(BoundaryPoint point, boolean flagMode) {
		performer.checkWordAt(point);
		if (performer.isMarkedWrong(point)) {
			performer.ignoreOrAll(point, flagMode);
		}
	}


	public void addToDictionary(BoundaryPoint point) {
		performer.checkWordAt(point);
		if (performer.isMarkedWrong(point)) {
			performer.addToDictionary(point);
		}
	}

	public boolean isMarkedWrong(BoundaryPoint point) {
		return performer.isMarkedWrong(point);
	}

	/**
	 * Null for a null point; otherwise the toolkit's language at that point.
	 */
	public String getLanguage(BoundaryPoint point) {
		if (point != null)
			return spellChecker.getToolkit().getLanguageAt(point);
		else
			return null;
	}


	private class SuggestionListener implements ActionListener {
		private String suggestion;
		private BoundaryPoint point;

		public SuggestionListener(String suggestion, BoundaryPoint point) {
			this.suggestion = suggestion;
			this.point = point;
		}

		public void actionPerformed(ActionEvent e) {
			// Replacement failures are logged when a log is reachable instead of propagating out
			// of the Swing action.
			try {
				replaceWithSuggestion(point, suggestion);
			}
			catch (Exception ex) {
				XMLEditorKit kit = spellChecker.getEditorKit();
				if (kit != null) {
					EditorComponent currentComponent = kit.getComponent();
					if(currentComponent != null) {
						Log log = currentComponent.getLog();
						if (log != null)
							log.throwable(ex);
					}
				}
			}
		}

	}


	/**
	 * The suggestion is kept only as Action.NAME and read back when fired, so changing NAME also
	 * changes the inserted text.
	 */
	private class SuggestionAction extends AbstractAction {
		private BoundaryPoint point;

		public SuggestionAction(String word, BoundaryPoint point) {
			putValue(Action.NAME, word);
			this.point = point;
		}

		public void actionPerformed(ActionEvent e) {
				try {
					SpellCheckMenuItemBuilder.this.replaceWithSuggestion(point, (String)getValue(Action.NAME));
				}
				catch (Exception ex) {
					XMLEditorKit kit = spellChecker.getEditorKit();
					if (kit != null) {
						EditorComponent currentComponent = kit.getComponent();
						if(currentComponent != null) {
							Log log = currentComponent.getLog();
							if (log != null)
								log.throwable(ex);
						}
					}
				}
		}

	}

	// a word is valid if it exists and, in flag mode, is marked at the point
	private boolean isValidWord(Span word, BoundaryPoint point, boolean flagMode){
		return
			word != null
			&& (!flagMode || performer.isMarkedAt(point, word.index, word.count));
	}
}
