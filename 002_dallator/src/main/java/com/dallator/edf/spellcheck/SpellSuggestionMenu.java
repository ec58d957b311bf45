package com.dallator.edf.spellcheck;

import com.dallator.edf.editop.ReplaceTextOperation;
import com.dallator.util.WordUtil;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.text.TextSegment;
import com.dallator.util.textbreak.BreakIterators;
import com.dallator.xml.core.model.dom.SequenceManager;
import com.dallator.xml.core.view.css.text.AbstractViewSequence;
import com.dallator.xml.core.view.css.text.ViewCharSequence;
import com.dallator.xml.core.view.css.text.WordNavigator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.BreakIterator;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenuItem;

/**
 * This helper menu class provides support for an independent popup menu
 * (context menu)
 */
public class SpellSuggestionMenu
{
    /**
     * Engine access, language lookup and the view sequence used for word offsets all go through
     * this instance.
     */
    private SpellChecker spellChecker = null;
    /**
     * Stays null until initChecker() runs; every method that uses it fails before that call.
     */
    private SpellCheckHandler checker = null;
    private ViewCharSequence viewText = null;
    
    /**
     * Point of the word the context menu was opened on; the create* methods that take no anchor
     * act on it.
     */
    private BoundaryPoint currentNode = null;


    /**
     * Creates a new instance for the given spell checker.
     * 
     * @param checker
     */
    SpellSuggestionMenu(SpellChecker checker)
    {
	this.spellChecker = checker;
    }


    /**
     * Must run before any menu or action is built, because those methods dereference the handler
     * unguarded.
     */
    void initChecker()
    {
	this.checker = new SpellCheckHandler(spellChecker);
	
	// Without an editor kit, viewText stays null and every lookup and replacement quietly does
	// nothing.
	if (spellChecker.getEditorKit() != null)
	{
	    viewText = spellChecker.getEditorKit().getComponent().getViewCharSequence();
	}
    }


    /**
     * Returns null rather than an empty array when there is no current word or no suggestion, so
     * callers must check for null.
     */
    public JMenuItem[] createMenuItems()
    {
	if (currentNode != null)
	{
	    String[] suggestions = getSuggestions(currentNode);
	    if ((suggestions != null) && (suggestions.length > 0))
	    {
		JMenuItem[] items = new JMenuItem[suggestions.length];
		String word;
		int i = 0;
		while (i < suggestions.length)
		{
		    word = suggestions[i];
		    items[i] = new JMenuItem(word);
		    // Each listener captures the point as it is now, so a later setCurrentNode does not
		    // redirect items already built.
		    items[i].addActionListener(new SuggestionMenuListener(word, currentNode));
		    i++;
		}
		return items;
	    }
	}
	return null;
    }


    /**
     * Returns null unless the current word is misspelled; the item adds that word through the
     * handler.
     */
    public JMenuItem createNodeItem(String name)
    {
	if (currentNode != null)
	{
	    if (checker.isMisspelled(currentNode) == true)
	    {
		JMenuItem item = new JMenuItem(name);
		item.addActionListener(new ActionListener()
		{
		    public void actionPerformed(ActionEvent ae)
		    {
			// Reads currentNode when clicked, not when built, so it acts on whatever point is
			// current at that moment.
			checker.addWord(currentNode);
		    }
		});
		return item;
	    }
	}
	return null;
    }


    /**
     * Null unless the current word is misspelled; when run, the action ignores that word with the
     * automate flag set.
     */
    public Action createNodeAction(String name)
    {
	if (currentNode != null)
	{
	    if (checker.isMisspelled(currentNode) == true)
	    {
		Action action = new AbstractAction()
		{
		    public void actionPerformed(ActionEvent ae)
		    {
			checker.ignoreWord(currentNode, true);
		    }
		};
		action.putValue(Action.NAME, name);
		return action;
	    }
	}
	return null;
    }


    /**
     * Null unless the current word is misspelled; the item removes the word through the handler.
     */
    public JMenuItem createMenuItem(String name)
    {
	if (currentNode != null)
	{
	    if (checker.isMisspelled(currentNode) == true)
	    {
		JMenuItem item = new JMenuItem(name);
		item.addActionListener(new ActionListener()
		{
		    public void actionPerformed(ActionEvent ae)
		    {
			checker.removeWord(currentNode);
		    }
		});
		return item;
	    }
	}
	return null;
    }


    /**
     * Same as createMenuItems but bound to an explicit anchor; it also returns null, not an empty
     * array, when nothing applies.
     */
    public Action[] createActions(BoundaryPoint anchor)
    {
	if (anchor != null)
	{
	    String[] suggestions = getSuggestions(anchor);
	    if ((suggestions != null) && (suggestions.length > 0))
	    {
		Action[] actions = new Action[suggestions.length];
		int i = 0;
		while (i < suggestions.length)
		{
		    actions[i] = new SuggestionAction(suggestions[i], anchor);
		    i++;
		}
		return actions;
	    }
	}
	return null;
    }


    public Action createAddAction(String name, final BoundaryPoint anchor)
    {
	// The anchor is tested for null first, so the handler never gets a null point here.
	boolean available = ((anchor != null) && (checker.isMisspelled(anchor) == true));
	if (available)
	{
	    Action action = new AbstractAction()
	    {
		public void actionPerformed(ActionEvent ae)
		{
		    checker.addWord(anchor);
		}
	    };
	    action.putValue(Action.NAME, name);
	    return action;
	}
	return null;
    }


    public Action createIgnoreAction(String name, final BoundaryPoint anchor)
    {
	boolean available = ((anchor != null) && (checker.isMisspelled(anchor) == true));
	if (available)
	{
	    Action action = new AbstractAction()
	    {
		public void actionPerformed(ActionEvent ae)
		{
		    checker.ignoreWord(anchor, true);
		}
	    };
	    action.putValue(Action.NAME, name);
	    return action;
	}
	return null;
    }


    public Action createRemoveAction(String name, final BoundaryPoint anchor)
    {
	boolean available = ((anchor != null) && (checker.isMisspelled(anchor) == true));
	if (available)
	{
	    AbstractAction action = new AbstractAction()
	    {
		public void actionPerformed(ActionEvent ae)
		{
		    checker.removeWord(anchor);
		}
	    };
	    action.putValue(Action.NAME, name);
	    return action;
	}
	return null;
    }


    public void setCurrentNode(BoundaryPoint node)
    {
	this.currentNode = node;
    }


    /**
     * Suggestions come only for words the handler's word list already holds.
     */
    public String[] getSuggestions(BoundaryPoint node)
    {
	return fetchSuggestions(node, true);
    }


    /**
     * Fetches spell suggestions from the spell engine for the word at the
     * given point and returns them.
     * 
     * @param node
     *            Point of the word to get suggestions for
     * @param verify
     *            flag whether the word must be known to the checker first
     * @return String array with suggestions or null if none
     */
    public String[] fetchSuggestions(BoundaryPoint node, boolean verify)
    {
	if (this.viewText != null)
	{
	    // The word offset comes from the checker's sequence, but the word text is read from
	    // viewText, so the two must index the same text.
	    AbstractViewSequence utcv = (AbstractViewSequence)spellChecker.getViewCharSequence();
	    WordNavigator caret = utcv.getCaret();
	    int location = caret.wordOffsetAt(node);

	    boolean valid = false;
	    // A fresh iterator per call, since a BreakIterator carries position state and is not
	    // shared.
	    TextSegment wordBounds = WordUtil.findWord(viewText, location,
		BreakIterators.createWordIterator());
	    if (wordBounds != null)
	    {
		// With verify, a word the handler has not recorded yields null, so correctly spelled words
		// get no suggestions.
		if (verify == true)
		{
		    valid = checker.getWordList().contains(node, wordBounds.start, wordBounds.length);
		}
		else
		{
		    valid = true;
		}
		
		if (valid == true)
		{
		    String word = this.viewText.subSequence(wordBounds.start,
			wordBounds.getEnd()).toString();
    
		    String lang = spellChecker.getLanguageManager().getLanguage(node);
    
		    try
		    {
			SpellCheckEngine engine = spellChecker.getEngine();
			// An engine that is not set yet means no suggestions rather than an error.
			if (engine == null)
			{
			    return null;
			}
			return engine.suggest(word, lang);
    
		    }
		    catch(Exception ex)
		    {
			if ((spellChecker.getEditorKit() != null) &&
			    (spellChecker.getEditorKit().getComponent() != null) &&
			    (spellChecker.getEditorKit().getComponent().getLog() != null))
			{
			    spellChecker.getEditorKit().getComponent().getLog().throwable(ex);
			}
		    }
		}
	    }
	}
	return null;
    }


    /**
     * Replaces the word at the given <code>anchor</code> point with
     * <code>newWord</code>.
     * 
     * @param anchor
     *            Point of the word
     * @param newWord
     */
    public void replaceWord(BoundaryPoint anchor, String newWord)
    {
	// Replaces only the one word under the anchor, as a single undoable edit.
	if (this.viewText != null)
	{
	    AbstractViewSequence utcv = (AbstractViewSequence)spellChecker.getViewCharSequence();
	    WordNavigator caret = utcv.getCaret();
	    int location = caret.wordOffsetAt(anchor);

	    TextSegment wordBounds = WordUtil.findWord(viewText, location,
		BreakIterators.createWordIterator());
	    if (wordBounds != null)
	    {
		CaretRange range = viewText.rangeOf(wordBounds.start, wordBounds.getEnd());
		replaceRange(range, newWord);
	    }
	}
    }


    /**
     * Replaces the occurrences of the word at <code>anchor</code> in the view
     * text with <code>newWord</code>.
     * If <code>matchCase</code> is true, only occurrences whose
     * <code>getWordText</code> value equals that of <code>anchor</code> are
     * replaced, otherwise all occurrences are replaced.
     * 
     * @param anchor
     * @param newWord
     * @param matchCase
     */
    public void applyReplacement(BoundaryPoint anchor, String newWord, boolean matchCase)
    {
	if (this.viewText != null)
	{
	    // Unlike fetchSuggestions, this reads offsets and text from viewText itself.
	    AbstractViewSequence utcv = (AbstractViewSequence)viewText;
	    WordNavigator caret = utcv.getCaret();
	    String text = utcv.toString();
	    int location = caret.wordOffsetAt(anchor);

	    TextSegment wordBounds = WordUtil.findWord(text, location,
		BreakIterators.createWordIterator());
	    if (wordBounds != null)
	    {
		// Takes the text from wordBounds.start, so the searched word is the whole word at the
		// anchor.
		String word = text.substring(wordBounds.start, wordBounds.getEnd());
		ArrayList occurrences = findOccurrences(word, text);

		ArrayList filter = null;
		// Occurrences are kept only when getWordText of their start point equals getWordText of
		// the anchor.
		if (matchCase)
		{
		    String originalText = getWordText(anchor);
		    filter = filterOccurrences(occurrences, utcv, originalText);
		}
		else
		{
		    filter = filterOccurrences(occurrences, utcv, null);
		}

		if (filter != null && (filter.size() > 0))
		{
		    SequenceManager sequenceManager =
			spellChecker.getEditorKit().getDocument().getSequenceManager();
		    // The start and end of the sequence bracket all replacements, so they can be undone as
		    // one step.
		    sequenceManager.startSequence(this);

		    // replace in reversed way
		    CaretRange tempRange = null;
		    // Works from the last occurrence back, so earlier ranges are not shifted by length
		    // changes made after them.
		    for (int i = filter.size() - 1; i >= 0; i--)
		    {
			tempRange = (CaretRange)filter.get(i);
			if (tempRange != null)
			{
			    // Passing false runs each edit inside the open sequence instead of as its own
			    // step.
			    replaceRangeText(tempRange, newWord, false);
			}
		    }

		    sequenceManager.endSequence(this);
		}
	    }
	}
    }


    /**
     * Always matches case, so only occurrences that share the anchor's getWordText value are
     * replaced.
     */
    public void replaceWordAtNode(BoundaryPoint anchor, String newWord)
    {
	applyReplacement(anchor, newWord, true);
    }


    /**
     * Replaces the text at range <code>originalRange</code> with
     * <code>newWord</code>.
     * 
     * @param originalRange
     * @param newWord
     */
    private void replaceRange(CaretRange originalRange, String newWord)
    {
	replaceRangeText(originalRange, newWord, true);
    }


    /**
     * @param originalRange
     *            Range of the text to replace
     * @param newWord
     *            Replacement text
     * @param notifyDead
     *            true for a single edit, false for an edit within a running
     *            sequence
     */
    private void replaceRangeText(CaretRange originalRange, String newWord,
	boolean notifyDead)
    {
	if (this.viewText != null)
	{
	    ReplaceTextOperation edit = new ReplaceTextOperation(spellChecker.getEditorKit());
	    edit.setText(newWord);
	    edit.setRange(originalRange);
	    edit.prepare();

	    // True runs the edit on its own; false adds it to the sequence the caller has opened.
	    if (notifyDead == true)
	    {
		edit.execute();
	    }
	    else
	    {
		edit.executeInSequence();
	    }
	}
    }


    /**
     * This method searches in <code>text</code> for the word
     * <code>lookForWord</code> and returns all locations where it is found
     * at the word boundaries determined by the underlying BreakIterator.
     * 
     * @param lookForWord
     *            The String which will be searched for.
     * @param text
     *            The String in which the search takes place.
     * @return An ArrayList of <code>TextSegment</code> objects, one for each
     *         occurrence, or null.
     */
    private ArrayList findOccurrences(String lookForWord, String text)
    {
	// A null or empty search word gives null, not an empty list.
	if ((text == null) || (lookForWord == null) ||
	    (lookForWord.length() <= 0))
	{
	    return null;
	}

	ArrayList occurrences = new ArrayList();
	int location = 0;
	BreakIterator wordIterator = BreakIterators.createWordIterator();
	// Walks the text word by word; stops when nextWordOffset returns a negative value or passes
	// the end.
	while ((location >= 0) && location < text.length())
	{
	    TextSegment wordBounds = WordUtil.findWord(text, location,
		wordIterator);
	    if (wordBounds != null)
	    {
		String nextWord =
		    text.substring(wordBounds.start, wordBounds.getEnd());
		if (nextWord != null && nextWord.equals(lookForWord))
		{
		    occurrences.add(wordBounds);
		}
	    }
	    // If the next offset lands exactly at the end of the word just found, it is moved one step
	    // on so the loop always advances past that word.
	    location = WordUtil.nextWordOffset(text, location, wordIterator);
	    if (wordBounds != null)
	    {
		if (location == wordBounds.start + wordBounds.length)
		{
		location += 1;
		}
	    }
	}

	return occurrences;
    }


    /**
     * This method takes a list of occurrences of text and returns the ranges
     * of those to be replaced. If <code>matchCase</code> is set, only the
     * occurrences whose <code>getWordText</code> value equals
     * <code>matchCase</code> are kept, otherwise all of them.
     * 
     * @param list
     *            The list of occurrences (instances of TextSegment).
     * @param utcv
     *            The text where this list was found.
     * @param matchCase
     *            Value to compare with, or null to keep all occurrences.
     * @return A list of ranges of the kept occurrences or null if the list
     *         or the text is empty.
     */
    private ArrayList filterOccurrences(ArrayList list, AbstractViewSequence utcv,
	String matchCase)
    {
	if ((list == null) || list.isEmpty())
	{
	    return null;
	}

	if ((utcv == null) || (utcv.length() <= 0))
	{
	    return null;
	}

	WordNavigator caret = utcv.getCaret();
	ArrayList fullList = new ArrayList();
	BoundaryPoint tempNode = null;
	String tempWord = null;
	TextSegment next = null;
	int size = 0;
	boolean mustSearchForNodes = false;
	// An empty compare value counts like null, so every occurrence is kept.
	if ((matchCase != null) && (matchCase.length() > 0))
	{
	    mustSearchForNodes = true;
	}

	size = list.size();
	for (int i = 0; i < size; i++)
	{
	    next = (TextSegment)list.get(i);

	    // find point where this word is located
	    if (mustSearchForNodes == true)
	    {
		// A point is resolved only when filtering, because the plain case needs no DOM lookup.
		tempNode = caret.startPointOfWord(next.start);
	    }

	    if (mustSearchForNodes != true)
	    {
		// matching everything
		CaretRange finalRange = utcv.rangeOf(next.start, next.getEnd());
		fullList.add(finalRange);
	    }
	    else
	    {
		tempWord = getWordText(tempNode);

		if (matchesWord(matchCase, tempWord) == true)
		{
		    // match, save range
		    CaretRange finalRange = utcv.rangeOf(next.start, next.getEnd());
		    fullList.add(finalRange);
		}
	    }
	}

	return fullList;
    }


    /**
     * A null or empty first argument matches anything. The second check tests the first argument's
     * length again, so an empty second string falls through to equals.
     */
    private boolean matchesWord(String one, String other)
    {
	if (one == null || one.length() < 1)
	    return true;
	else 
	    if (other == null || one.length() < 1)
		return false;
	    else
		return one.equals(other);
    }


    /**
     * Used to recheck a single node (after it or its nearby elements were
     * changed).
     * 
     * @param node
     *            The changed Node.
     */
    public void recheckNode(BoundaryPoint node)
    {
	// first destroy outdated markers
	checker.removeMarkers(node);

	if (checker.isMisspelled(node) == true)
	    checker.addWord(node);
    }


    /**
     * Checks the node immediately.
     * 
     * @param node
     */
    public void checkNodeAuto(BoundaryPoint node)
    {
	checkNodeWith(node, true);

    }


    /**
     * Misspelled words are passed to ignoreWord with the given automate flag.
     */
    public void checkNodeWith(BoundaryPoint node, boolean automate)
    {
	// first destroy outdated markers
	checker.removeMarkers(node);

	if (checker.isMisspelled(node) == true)
	    checker.ignoreWord(node, automate);

    }


    public void removeNodeErrors(BoundaryPoint node)
    {
	// first destroy outdated markers
	checker.removeMarkers(node);
	if (checker.isMisspelled(node) == true)
	    checker.removeWord(node);
    }


    public boolean isMisspelled(BoundaryPoint node)
    {
	return checker.isMisspelled(node);
    }


    /**
     * Returns the language of the point as given by the language manager, and that string is what
     * the case filters compare.
     */
    public String getWordText(BoundaryPoint fromNode)
    {
	if (fromNode != null)
	    return spellChecker.getLanguageManager().getLanguage(fromNode);
	else
	    return null;
    }
    
    
    private class SuggestionAction
	extends AbstractAction
    {
	private BoundaryPoint node;

	public SuggestionAction(String name, BoundaryPoint node)
	{
	    putValue(Action.NAME, name);
	    this.node = node;
	}

	public void actionPerformed(final ActionEvent arg0)
	{
	    // Errors during replacement are logged if possible and never reach the Swing event thread.
	    try
	    {
		// The replacement text is the action's NAME, so changing the label changes what is
		// inserted.
		replaceWord(node, (String)getValue(Action.NAME));
	    }
	    catch(Exception ex)
	    {
		if ((spellChecker.getEditorKit() != null) &&
		    (spellChecker.getEditorKit().getComponent() != null) &&
		    (spellChecker.getEditorKit().getComponent().getLog() != null))
		{
		    spellChecker.getEditorKit().getComponent().getLog().throwable(ex);
		}
	    }
	}
    }


    private class SuggestionMenuListener
	implements ActionListener
    {
	private String name = null;
	private BoundaryPoint point = null;

	public SuggestionMenuListener(String name, BoundaryPoint point)
	{
	    this.name = name;
	    this.point = point;
	}

	public void actionPerformed(ActionEvent event)
	{
	    try
	    {
		replaceWord(point, name);
	    }
	    catch(Exception ex)
	    {
		if ((spellChecker.getEditorKit() != null) &&
		    (spellChecker.getEditorKit().getComponent() != null) &&
		    (spellChecker.getEditorKit().getComponent().getLog() != null))
		{
		    spellChecker.getEditorKit().getComponent().getLog().throwable(ex);
		}
	    }
	}

    }

}
