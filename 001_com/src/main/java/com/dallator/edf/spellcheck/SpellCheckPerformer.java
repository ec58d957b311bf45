package com.dallator.edf.spellcheck;

import com.dallator.edf.EditorComponent;
import com.dallator.edf.XMLEditorKit;
import com.dallator.util.Log;
import com.dallator.util.StringToolkit;
import com.dallator.util.breakiterator.BreakIteratorFactory;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.text.Span;
import com.dallator.xml.core.view.css.WhiteSpaceManager;
import com.dallator.xml.core.view.css.text.AbstractViewCharSequence;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

import java.text.BreakIterator;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;

/**
*
* Class that provides methods for performing a spellcheck at a given point.
*
**/
class SpellCheckPerformer {

    /**
     * Checks, ignores and learns the word at a point and keeps the misspelled markers in line with
     * the engine.
     */
    private SpellChecker spellChecker = null;

    private ViewCharSequence viewSequence = null;

    private BreakIterator wordBreaker = BreakIteratorFactory.getWordInstance();

    private Node lastNode = null;


    public SpellCheckPerformer(SpellChecker spellChecker) {
        this.spellChecker = spellChecker;
        if(spellChecker != null)
        	viewSequence = spellChecker.getViewCharSequence();
    }


    /**
     * Check the word at the given point. Missspelled words are marked as
     * such.
     */
    BoundaryContainer checkWordAt(BoundaryPoint point) {
        // The view sequence is fetched again on each check, because it may not exist yet when the
        // constructor runs.
        viewSequence = spellChecker.getViewCharSequence();
    	if (point != null && viewSequence != null) {
        Word word = new Word(point, viewSequence);
        BoundaryContainer range = new BoundaryContainer();
        word.init();
        if (word.isAnalyzed()) {
            // if point is in an activated node, check the word
            if (!spellChecker.getToolkit().isSpellCheckDisabled(word.getStartPoint())) {
                checkWord(word);
            }
            // if point is in a node with activation turned OFF, remove any
            // misspelled markers at that point
            else {
                MisspelledMarkerHandler handler = spellChecker.getActiveMisspelledMarkerHandler();
                if (handler != null)
                    handler.removeMarker(word);
            }
        }
        range.setStartBoundaryPoint(word.getStartPoint());
        range.setEndBoundaryPoint(word.getEndPoint());
        // The range is returned even when the word could not be analysed; it then spans whatever
        // start and end points the word reports.
        range.normalize();
        return range;
    	}
    	else
    		return null;
    }


    /**
     * The SpellCheck for a word. It prepares the data and passes it to the
     * spellcheck engine.
     * If the word is marked as a misspelled word a MisspelledMarker will be
     * added or revalidated.
     * The MisspelledMarker of an existing misspelled word will be removed if the
     * word was recognized as a correct spelled word.
     * If the word has already been ignored no check will be done.
     */
    private void checkWord(Word word) {

        SpellCheckEngine spellChecker = this.spellChecker.getSpellCheckEngine2();

        IgnoreMarkerHandler ignoreHandler = this.spellChecker.getIgnoreMarkerHandler();
        MisspelledMarkerHandler misspelledHandler = this.spellChecker.getActiveMisspelledMarkerHandler();

        if (spellChecker != null) {

        	boolean isIgnoredWord = false;

        	if (ignoreHandler != null)
        		isIgnoredWord = ignoreHandler.isIgnoredWord(word);

        	// an ignored word loses its misspelled marker
        	if (isIgnoredWord) {

	            // The misspelled handler is null-checked here, like the ignore handler, so
	            // no active marker handler is required.
	            if (misspelledHandler != null && misspelledHandler.isMarked(word))
	            	// remove misspelled marker
	            	misspelledHandler.removeMarker(word);

        	}

        	// remove all child misspelled markers
        	if (misspelledHandler != null)
        		misspelledHandler.removeMarkerInsideWord(word);

        	// remove all child ignored markers
        	if(ignoreHandler != null)
        		ignoreHandler.removeMarkerInsideWord(word);

        	// only words that are not ignored are checked
        	if (!isIgnoredWord && misspelledHandler != null) {

	            try {
	            	String language = this.spellChecker.getToolkit().getLanguageAt(word.getStartPoint());
	
	                // according to the return value of the engine a misspelled marker will
	                // be added or a existing misspelled marker will be removed or nothing
	                // will be changed
	                if (isMisspelled(word, language, spellChecker)) {
	                    // A marker that is present but no longer valid is added again; a valid one
	                    // is only told that the word changed.
	                    if (!misspelledHandler.isValidMarked(word))
	                        misspelledHandler.addMarker(word);
	                    else
	                        misspelledHandler.onWordChanged(word);
	                }
	                else {
	                    if (misspelledHandler.isMarked(word)) {
	                        misspelledHandler.removeMarker(word);
	                    }
	                }
	                flushTextNode(word.getStartPoint(), misspelledHandler);
	
	            }
	            catch (Exception e) {
		                XMLEditorKit kit = this.spellChecker.getEditorKit();
		                if (kit != null) {
		                	EditorComponent currentComponent = kit.getComponent();
		                	if (currentComponent != null) {
		                		Log log = currentComponent.getLog();
		                		if (log != null)
		                			log.throwable(e);
		                	}
		                }
	            }
        	}
        }

    }


    /**
     * A word counts as misspelled only if both the plain form and, when one exists, the form
     * extended by the extend characters are rejected. For example, a plain form that is rejected
     * but an extended form that is accepted gives false.
     */
    private boolean isMisspelled(Word word, String language, SpellCheckEngine spellChecker) {

    	// check the plain word with the engine
    	boolean misspellOrig = spellChecker.isMisspelledWord(word.getWordString(), language);

    	if (!misspellOrig) {
    		return false;
    	}
    	else {
    		// uses extended word and check with engine if word is misspelled
    		String extendedWord = word.getWordStringExtended(this.spellChecker.getExtendCharacters());
    		return extendedWord != null ? spellChecker.isMisspelledWord(extendedWord, language) : misspellOrig;
    	}

    }


    /**
     * Notifies the misspelled marker handler that the last checked text node
     * changed, once the next word start lies outside that node, at its end or
     * is followed by white space only.
     */
    private void flushTextNode(BoundaryPoint point, MisspelledMarkerHandler misspelledHandler) {

        BoundaryPoint afterPoint = ((AbstractViewCharSequence)spellChecker.getViewCharSequence()).getTools().getNextWordStartPoint(point);
        String afterNodeText = null;
        if (afterPoint != null) {
        	String nodeValueRaw = afterPoint.getContainer().getNodeValue();
        	if (nodeValueRaw != null)
        		afterNodeText = nodeValueRaw.substring(afterPoint.getOffset());
        }


        // lastNode moves to a new container only when that container is text or CDATA.
        if (lastNode == null || (!lastNode.equals(point.getContainer()) && DOMToolkit.isTextOrCDATANode(point.getContainer()))) {
            lastNode = point.getContainer();
        }

        // The text-change notice is sent once no later word lies in lastNode, or the next word
        // starts at its end, or only white space follows.
        if ((afterPoint == null) || (!afterPoint.getContainer().equals(lastNode))
			|| (afterPoint.getContainer().equals(lastNode)	&& (afterPoint.getOffset() == BoundaryPoint.getMaxOffset(lastNode)) || (afterNodeText != null && WhiteSpaceManager.containsWhiteSpaceOnly(afterNodeText))) ) {

            // if a node is found
            if (lastNode instanceof CharacterData) {
                misspelledHandler.onTextChanged((CharacterData)lastNode);
                // Cleared so that the next check starts a new node.
                lastNode = null;
            }
        }
    }


    /**
     * Ignores a word at a given point.
     */
    void ignore(BoundaryPoint point) {
        ignoreOrAll(point, true);
    }


    /**
     * Ignores a word at a given point, for its language or for all languages,
     * and revalidates the misspelled markers.
     */
    void ignoreOrAll(BoundaryPoint point, boolean byAll) {

    	MisspelledMarkerHandler misspelledHandler = spellChecker.getActiveMisspelledMarkerHandler();

        // byAll true learns the word for the language at the point only; false learns it with no
        // language and revalidates markers with no language.
        if (byAll) {
            // Learn mode 4 is used for ignoring and 2 for adding to the dictionary; the engine
            // decides what each mode means.
            learnWordAt(point, 4);
            misspelledHandler.revalidateMisspelledMarker(point, spellChecker.getToolkit().getLanguageAt(point));
        }
        else {
        	learnWord2(point, null, 4);
            misspelledHandler.revalidateMisspelledMarker(point, (String)null);
        }
    }


    /**
     * Adds the word at a given point to the dictionary.
     */
    void addToDictionary(BoundaryPoint point) {
        learnWordAt(point, 2);
        spellChecker.getActiveMisspelledMarkerHandler().revalidateMisspelledMarker(point, spellChecker.getToolkit().getLanguageAt(point));
    }


    /**
     * Lets the engine learn the word at a given point in the language at
     * that point.
     */
    private void learnWordAt(BoundaryPoint point, int learn) {
    	learnWord2(point, spellChecker.getToolkit().getLanguageAt(point), learn);
    }


    private void learnWord2(BoundaryPoint point, String l, int learn) {
    	if (viewSequence != null) {

    		int startPos = ((AbstractViewCharSequence)viewSequence).getTools().getWordStartIndex(point);
    		Span currentWord = StringToolkit.getCurrentWord(viewSequence, startPos, wordBreaker);
    		if (currentWord != null) {

    			String language = l;
    			String searchString = viewSequence.subSequence(currentWord.index, currentWord.getEnd()).toString();

    			SpellCheckEngine spellChecker = this.spellChecker.getSpellCheckEngine2();

    			// Learning is skipped when the engine allows none, and the markers are still
    			// revalidated by the caller.
    			if ((spellChecker != null) && (spellChecker.allowsWordLearning() > 0)) {
    				this.spellChecker.getSpellCheckEngine2().learnWord(searchString,language, learn);
    			}
    		}
    	}
    }


    /**
     * Moves the point one offset forward; at the end of a container it climbs to the parent and
     * points just after the child, repeating while still at the end. The point object itself is
     * changed.
     */
    private BoundaryPoint advance(BoundaryPoint point) {
        if (point.getOffset() < BoundaryPoint.getMaxOffset(point.getContainer()))
            point.setOffset(point.getOffset() + 1);

        else {
        	while (point.getOffset() >= BoundaryPoint.getMaxOffset(point.getContainer()) && point.getContainer().getParentNode() != null) {
                Node parentNode = point.getContainer().getParentNode();
                int index = DOMToolkit.indexOf(point.getContainer());
                point.setOffset(index + 1);
                if (parentNode != null) {
                    point.setContainer(parentNode);
                }
        	}
       }

       return point;
    }


    /**
     * checks a point in the document if it lying inside a misspelled word
     */
    boolean isMarkedWrong(BoundaryPoint point){

    	if (viewSequence != null) {
    		String word = ((AbstractViewCharSequence)viewSequence).getTools().getWordAt(point);
    		if (word != null) {
    			MisspelledMarkerHandler misspelledHandler = spellChecker.getActiveMisspelledMarkerHandler();
    			return misspelledHandler.isValidMarked(point, word);
    		}
    	}

    	return false;

    }


    //Accessors
    BreakIterator getBreakIterator() {
    	return wordBreaker;
    }

    
    /**
     * Only the point is consulted; startPos and endPos are not used.
     */
    boolean isMarkedAt(BoundaryPoint boundaryPoint, int startPos, int endPos) {
        MisspelledMarkerHandler misspelledHandler = spellChecker.getActiveMisspelledMarkerHandler();
        return misspelledHandler.isMarked(boundaryPoint);
    }


    boolean isIgnoredAt(BoundaryPoint p, int index, String word) {

    	IgnoreMarkerHandler ignoreHandler = spellChecker.getIgnoreMarkerHandler();

    	if (ignoreHandler != null)
    		return ignoreHandler.isMarked(p);
    	else
    		return false;

    }

}
