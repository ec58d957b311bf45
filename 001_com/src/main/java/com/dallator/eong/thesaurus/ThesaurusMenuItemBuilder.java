package com.dallator.eong.thesaurus;

import com.dallator.edf.EditorComponent;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.editop.Insertion;
import com.dallator.edf.editop.Replacement;
import com.dallator.util.Log;
import com.dallator.util.StringToolkit;
import com.dallator.util.breakiterator.BreakIteratorFactory;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.text.Span;
import com.dallator.xml.core.view.css.text.AbstractViewCharSequence;
import com.dallator.xml.core.view.css.text.ViewCharSequence;
import com.dallator.xml.core.view.css.text.ViewCharSequenceTools;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Thesaurus MenuItemBuilder builds and processes the thesaurus menu and
 * actions.
 */
public class ThesaurusMenuItemBuilder {

    /**
     * The thesaurus.
     */
    private Thesaurus thesaurus = null;

    /**
     * The view char sequence of the editor component.
     */
    private ViewCharSequence viewSequence = null;

    /**
     * The anchor boundary point.
     */
    private BoundaryPoint anchorPoint = null;

    /**
     * Creates a new Thesaurus MenuItemBuilder.
     * 
     * @param thesaurus
     *            the thesaurus
     */
    ThesaurusMenuItemBuilder(Thesaurus thesaurus) {
	this.thesaurus = thesaurus;
    }

    /**
     * Refreshes the view char sequence.
     */
    void refreshSequence() {
	XMLEditorKit kit = thesaurus.getEditorKit();
	if (kit != null) {
	    viewSequence = kit.getComponent().getViewCharSequence();
	}
    }

    /**
     * Builds one vector of suggestion actions per suggestion category for the
     * word at anchorPoint or at the current selection.
     */
    public Vector[] buildSuggestionMenus(BoundaryPoint anchorPoint) {
	if (anchorPoint != null) {
	    Vector suggestions = findSuggestions(anchorPoint);
	    if (suggestions != null && suggestions.size() > 0) {
		// One action vector is built per category returned by the lookup, so the array length
		// equals the category count.
		Vector[] ak = new Vector[suggestions.size()];

		// When a selection exists, every action replaces at the selection start rather than at the
		// passed point, matching what findSuggestions looked up.
		Caret caret = thesaurus.getEditorKit().getCaret();
		if (caret != null && caret.hasSelection()) {
		    // replace at current selection
		    BoundaryContainer bc = caret.getSelection();
		    if (bc != null) {
			anchorPoint = bc.getStartBoundaryPoint();
		    }
		}

		for (int i = 0; i < suggestions.size(); i++) {
		    Vector inm = (Vector) suggestions.elementAt(i);
		    Vector inam = new Vector();
		    for (int j = 0; j < inm.size(); j++) {
			// The category name is the first element of each inner vector, so it also becomes an
			// action and replacing with it inserts the category text.
			inam
				.addElement(new SuggestionAction((String) inm
					.elementAt(j), anchorPoint));
		    }
		    ak[i] = inam;
		}
		return ak;
	    }
	}
	// Null, rather than an empty array, is returned when there is no anchor point or no suggestion
	// at all.
	return null;
    }

    /**
     * Sets the anchorPoint.
     */
    public void setAnchorPoint(BoundaryPoint anchorPoint) {
	this.anchorPoint = anchorPoint;
    }

    /**
     * This method is called to find suggestions for the word at anchorPoint.
     */
    public Vector findSuggestions(BoundaryPoint anchorPoint) {
	if (viewSequence != null) {
	    Caret caret = thesaurus.getEditorKit().getCaret();
	    String srcWord = null;
	    String language = null;

	    if (caret != null && caret.hasSelection()) {
		// replace at current selection
		BoundaryContainer bc = caret.getSelection();
		if (bc != null) {
		    // Both ends are mapped to sequence indexes with the first index for each boundary
		    // point, so the looked-up text is exactly the selected characters.
		    int startindex = viewSequence
			    .getFirstIndexForBoundaryPoint(bc
				    .getStartBoundaryPoint());
		    int endindex = viewSequence.getFirstIndexForBoundaryPoint(bc
			    .getEndBoundaryPoint());

		    String selection = viewSequence.subSequence(startindex,
			    endindex).toString();
		    // Surrounding and repeated whitespace is cleaned so a selection such as " word " is
		    // looked up as "word".
		    srcWord = StringToolkit.cleanWhitespaces(selection, true);
		    language = thesaurus.getHelper().getElementKey(
			    bc.getStartBoundaryPoint());
		}
	    } else {
		// replace at word position
		int wordIndex = ((AbstractViewCharSequence) thesaurus
			.getViewCharSequence()).getTools().getWordStartIndex(
			anchorPoint);
		Span textSpan = StringToolkit.getCurrentWord(viewSequence,
			wordIndex, BreakIteratorFactory.getWordInstance());
		if (textSpan != null) {
		    srcWord = viewSequence.subSequence(textSpan.index,
			    textSpan.getEnd()).toString();
		    language = thesaurus.getHelper().getElementKey(anchorPoint);
		}
	    }

	    // Without a found word, and when the engine is missing, the result is null, the same as
	    // when no suggestions exist.
	    if (srcWord != null) { // fail if no word was found
		try {
		    ThesaurusLookup thesEngine = thesaurus.getThesaurusEngine();
		    if (thesEngine == null)
			return null;

		    return thesEngine.getSuggestions(srcWord, language);
		} catch (Exception e) {
		    XMLEditorKit kit = thesaurus.getEditorKit();
		    if (kit != null) {
			EditorComponent comp = kit.getComponent();
			if (comp != null) {
			    Log log = comp.getLog();
			    if (log != null) {
				log.throwable(e);
			    }
			}
		    }
		}
	    }
	}
	return null;
    }

    /**
     * This method is called to replace the word at anchorPoint
     * 
     * @param anchorPoint
     *            boundary point
     * @param topWord
     *            the replacement word
     */
    public void replaceWordAt(BoundaryPoint anchorPoint, String topWord) {
	if (viewSequence != null) {
	    Caret caret = thesaurus.getEditorKit().getCaret();
	    Span textSpan = null;

	    if (caret != null && caret.hasSelection()) {
		// replace at current selection
		BoundaryContainer bc = caret.getSelection();
		if (bc != null) {
		    int startindex = viewSequence
			    .getFirstIndexForBoundaryPoint(bc
				    .getStartBoundaryPoint());
		    int endindex = viewSequence.getFirstIndexForBoundaryPoint(bc
			    .getEndBoundaryPoint());

		    String selection = viewSequence.subSequence(startindex,
			    endindex).toString();
		    String seltrimmed = selection.trim();
		    // The span start is shifted to where the trimmed text begins, e.g. selection " cat "
		    // at index 10 gives start 11, length 3, so surrounding spaces survive the replacement.
		    startindex = startindex
			    + selection.indexOf(seltrimmed);
		    textSpan = new Span(startindex, seltrimmed.length());
		}
	    } else {
		// replace at word position
		int wordIndex = ((AbstractViewCharSequence) thesaurus
			.getViewCharSequence()).getTools().getWordStartIndex(
			anchorPoint);
		// Word breaking here uses the factory word instance, as findSuggestions does; the two must
		// agree on boundaries for the replaced word to equal the looked-up
		// word.
		textSpan = StringToolkit.getCurrentWord(viewSequence, wordIndex,
			BreakIteratorFactory.getWordInstance());
	    }

	    if (textSpan != null) {
		replaceRange(viewSequence.getBoundaryContainer(textSpan.index,
			textSpan.getEnd()), topWord);
	    }
	}
    }

    /**
     * replaces the given range with text
     */
    private void replaceRange(BoundaryContainer boundaryContainer, String text) {
	if (viewSequence != null) {
	    // The replacement is performed and then closed with an end undo point, so each menu choice
	    // undoes as one step.
	    Replacement replMod = new Replacement(thesaurus.getEditorKit());
	    replMod.setNodeByString(text);

	    replMod.setRange(boundaryContainer);
	    replMod.performEditOperation();
	    replMod.performEndUndoPoint();
	}
    }

    /**
     * inserts text at caret position
     */
    public void insertText(String text) {
	Caret caret = thesaurus.getEditorKit().getCaret();
	Insertion insertion = new Insertion(thesaurus.getEditorKit());
	insertion.setNodeByString(text);
	insertion.setPosition(caret.getDot());
	// Caret update mode 2 is passed to the insertion as given.
	insertion.setCaretUpdate(2);
	insertion.perform();
    }

    /**
     * This method returns a collection of word spans (index, count) for word in
     * text.
     */
    private ArrayList findWordSpans(String word, String text) {
	if (text != null && word != null && word.length() > 0) {
	    ArrayList result = new ArrayList();
	    int next = 0;
	    int len = text.length();

	    BreakIterator bi = BreakIteratorFactory.getWordInstance();
	    Span span;

	    // The loop ends once the next word offset is negative or past the text end.
	    while (next >= 0 && next < len) {
		span = StringToolkit.getCurrentWord(text, next, bi);
		if (span != null) {
		    String itemText = text.substring(span.index, span.getEnd());

		    if (itemText != null && itemText.equals(word)) {
			result.add(span);
		    }
		}

		next = StringToolkit.getNextWord(text, next, bi);
		// skip the character right after the current word
		if (span != null && next == span.index + span.count) {
		    next++;
		}
	    }
	    return result;
	}

	// Null text, null word or an empty word yield null rather than an empty list.
	return null;
    }

    /**
     * This method converts word spans to boundary containers
     */
    private ArrayList toBoundaryContainers(ArrayList spans,
	    AbstractViewCharSequence charSeq, String language) {
	if (spans != null && !spans.isEmpty() && charSeq != null
		&& charSeq.length() > 0) {

	    ArrayList result = new ArrayList();

	    ViewCharSequenceTools tools = charSeq.getTools();
	    BoundaryPoint bp = null;

	    // check the language of each word only if a language is given
	    boolean proofRead = (language != null && language.length() > 0);

	    int size = spans.size();
	    for (int i = 0; i < size; i++) {
		Span span = (Span) spans.get(i);

		if (proofRead) {
		    bp = tools.getWordStart(span.index);
		}

		// Without a language every span is kept; with one, only spans whose word-start element key
		// equals that language are kept.
		if (!proofRead
			|| (proofRead && matchesWord(language, getWordText(bp)))) {
		    result.add(charSeq.getBoundaryContainer(span.index, span
			    .getEnd()));
		}
	    }

	    return result;
	}
	return null;
    }

    /**
     * check if text matches word.
     */
    private boolean matchesWord(String word, String text) {
	// An empty or null language matches everything; a null element key then never matches.
	if (word == null || word.length() < 1) {
	    // not language specific
	    return true;
	} else if (text == null || word.length() < 1) {
	    // word not marked
	    return false;
	}

	return word.equals(text);
    }

    /**
     * Returns the element key of the element containing the given point.
     */
    public String getWordText(BoundaryPoint anchorPoint) {
	if (anchorPoint != null) {
	    return thesaurus.getHelper().getElementKey(anchorPoint);
	}
	return null;
    }

    /**
     * class of menu action with anchor point to replace
     */
    private class ReplaceActionListener implements ActionListener {
	/**
	 * Holds the replacement word and point fixed at construction so a later menu choice acts on
	 * the original location.
	 */
	private String word;
	private BoundaryPoint anchorPoint;

	public ReplaceActionListener(String word, BoundaryPoint anchorPoint) {
	    this.word = word;
	    this.anchorPoint = anchorPoint;
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
	    try {
		replaceWordAt(anchorPoint, word);
	    } catch (Exception e) {
		XMLEditorKit kit = thesaurus.getEditorKit();
		if (kit != null) {
		    EditorComponent comp = kit.getComponent();
		    if (comp != null) {
			Log log = comp.getLog();
			if (log != null) {
			    log.throwable(e);
			}
		    }
		}
	    }
	}
    }

    /**
     * class of menu action with anchor point to replace
     */
    private class SuggestionAction extends AbstractAction {
	private BoundaryPoint anchorPoint;

	public SuggestionAction(String word, BoundaryPoint anchorPoint) {
	    // The action name doubles as the replacement text, so the visible label and the inserted
	    // word are always the same.
	    putValue(Action.NAME, word);
	    this.anchorPoint = anchorPoint;
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
	    try {
		replaceWordAt(anchorPoint, (String) getValue(Action.NAME));
	    } catch (Exception e) {
		XMLEditorKit kit = thesaurus.getEditorKit();
		if (kit != null) {
		    EditorComponent comp = kit.getComponent();
		    if (comp != null) {
			Log log = comp.getLog();
			if (log != null) {
			    log.throwable(e);
			}
		    }
		}
	    }
	}
    }
}
