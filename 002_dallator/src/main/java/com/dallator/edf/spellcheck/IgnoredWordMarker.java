package com.dallator.edf.spellcheck;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.marker.InstructionMarker;
import com.dallator.util.dom.DomDisplayUtils;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.DomUtil;
import com.dallator.xml.core.view.css.highlight.HighlightPainter;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

/**
 * Marks words that are to be ignored by the spell checker with processing
 * instructions in the document. A word is ignored if an instruction holding
 * the same word directly precedes it.
 */

class IgnoredWordMarker
    extends InstructionMarker
{
    /**
     * The instruction target that marks ignored words; the searches and inserts match on it
     * exactly.
     */
    private static final String ignoreWordName = "ignoreWord";

    public IgnoredWordMarker(XMLEditorKit xmlEditorKit)
    {
	super(xmlEditorKit, new HighlightPainter());
    }


    /**
     * Returns the nearest ignore instruction at or before the node at the
     * given point, scanning backwards through the previous siblings.
     * 
     * @param startPoint
     *            BoundaryPoint of a word.
     * @return ProcessingInstruction found, or null if not found.
     */
    @Override
    protected ProcessingInstruction findInstruction(BoundaryPoint startPoint)
    {
	Node previous = null;
	// The scan starts at the node at the point itself, so an instruction at that position counts
	// too.
	Node parent = DomUtil.nodeAt(startPoint.getContainer(), startPoint.getOffset());
	
	if (parent == null)
	{
	    return null;
	}

	previous = parent;
	// Only siblings are searched, never the parent; the first instruction with the right name
	// wins, whatever word it holds.
	while (previous != null)
	{

	    if (DomUtil.isProcessingInstruction(previous))
	    {
		if (previous.getNodeName().equals(this.getInstructionName()))
		{
		    // found it
		    return (ProcessingInstruction)previous;
		}
	    }
	    previous = previous.getPreviousSibling();
	}
	return null;
    }


    /**
     * Returns all ignore instructions within the given node.
     * 
     * @param range
     * @return the instructions found
     */
    @Override
    protected ProcessingInstruction[] getInstructions(Node range)
    {
	// Searches the whole content of the node for instructions with the ignore target.
	ArrayList marks = DomDisplayUtils.findProcessingInstructions(new CaretRange(range),
	    this.getInstructionName());
	ProcessingInstruction[] result = null;
	
	result = new ProcessingInstruction[marks.size()];
	for(int i = 0; i < result.length; i++)
	{
	    result[i]  = (ProcessingInstruction)marks.get(i);
	}

	return result;
    }


    /**
     * Returns the length of the data of the given ProcessingInstruction,
     * or 0 if it has none.
     */
    @Override
    protected int getInstructionLength(ProcessingInstruction instruction)
    {
	// the data holds the ignored word
	String pi = instruction.getData();
	if (pi != null)
	    return pi.length();
	else
	    return 0;
    }


    @Override
    protected String getInstructionName()
    {
	return ignoreWordName;
    }


    /**
     * Returns if the given word is configured to be ignored or not.
     * An ignore instruction for another word directly before it is removed.
     * 
     * @param word
     * @return true if word is configured to be ignored
     */
    public boolean isIgnoredAt(MisspelledWord word)
    {
	// Only words that begin at offset 0 of their node are checked, since the instruction must be
	// the sibling right before that node.
	if (word.getWordStart().getOffset() != 0)
	{
	    return false;
	}
	
	Node previous = null;
	BoundaryPoint startPoint = null;
	Node parent = null;
	startPoint = word.getWordStart();
	// In a text container the text node itself is the anchor; otherwise it is the child at the
	// offset.
	if (DomUtil.isTextNode(startPoint.getContainer()))
	    parent = startPoint.getContainer();
	else
	    parent = DomUtil.nodeAt(startPoint.getContainer(), startPoint.getOffset());

	// Only the directly preceding sibling is looked at; an instruction further back does not
	// count.
	previous = parent.getPreviousSibling();
	if (previous == null)
	{
	    return false;
	}

	if (DomUtil.isProcessingInstruction(previous))
	{
	    if (previous.getNodeName().equals(this.getInstructionName()))
	    {
		// found an ignore instruction directly before the word
		ProcessingInstruction instruction = (ProcessingInstruction)previous;
		if (hasWord(instruction, word.getWord()))
		{
		    // correct word
		    return true;
		}
		else
		{
		    // instruction belongs to another word, remove it
		    removeInstruction(instruction);
		}
	    }
	}
	return false;
    }


    /**
     * Removes all ignore instructions between the start and the end boundary
     * of the given word, unless both lie in the same node.
     * 
     * @param w
     */
    public void removeIgnoreMarkers(MisspelledWord w)
    {
	// When both points share one container no instruction can lie between them, so there is
	// nothing to remove.
	if (w.getWordStart().getContainer().equals(w.getStartBoundary().getContainer()))
	{
	    return;
	}

	ArrayList tempPis =
	    DomDisplayUtils.findProcessingInstructions(
		new CaretRange(w.getWordStart(), w.getStartBoundary()),
		this.getInstructionName());
	
	Node nextDummy = null;
	if (tempPis.size() > 0)
	{
	    int size = tempPis.size();
	    BoundaryPoint removePoint = new BoundaryPoint();
	    for(int i = 0; i < size; i++)
	    {
		nextDummy = (Node)tempPis.get(i);

		// The removal point is rebuilt from each instruction's parent and index, so the same
		// BoundaryPoint object is reused for every removal.
		removePoint.setContainer(nextDummy.getParentNode());
		removePoint.setOffset(DomUtil.indexOf(nextDummy));
		removeInstructionAt(removePoint);
	    }
	}
    }


    /**
     * Always returns false, whether or not a matching instruction exists.
     */
    public boolean clearIgnoredWord(BoundaryPoint start, String matchDataString)
    {
	ProcessingInstruction passiveWord = findInstruction(start);

	if (passiveWord != null)
	{
	    hasWord(passiveWord, matchDataString);
	}
	return false;
    }


    /**
     * <code>matchDataString</code> must be exactly identical to the
     * String set at <code>toCheck</code>.
     * 
     * @param toCheck
     *            PI to be crosschecked
     * @param matchDataString
     *            Exact String
     * @return true if the data of <code>toCheck</code> matches
     *         <code>matchDataString</code>
     */
    public boolean hasWord(ProcessingInstruction toCheck, String matchDataString)
    {
	// The match is exact and case-sensitive; instruction data that is null throws here.
	return (toCheck.getData().equals(matchDataString));
    }


    /**
     * Puts an ignore instruction for the given word at its start.
     */
    public void checkIgnoredWord(MisspelledWord w)
    {
	// The word text is stored as instruction data at the word start, where isIgnoredAt expects it.
	insertInstruction(w.getWordStart(), w.getWord());
    }
}
