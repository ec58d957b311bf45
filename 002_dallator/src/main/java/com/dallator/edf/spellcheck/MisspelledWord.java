package com.dallator.edf.spellcheck;

import com.dallator.editor.XMLEditorKit;
import com.dallator.util.Strings;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.DomDisplayUtils;
import com.dallator.util.dom.DomUtil;
import com.dallator.util.dom.SectionList;
import com.dallator.util.text.TextRange;
import com.dallator.xml.core.view.css.text.AbstractViewSequence;
import com.dallator.xml.core.view.css.text.ViewCharSequence;
import com.dallator.xml.core.view.css.text.WordNavigator;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/*
 * Holds information about a word found around a boundary-point:
 * its position within the view, its text and the DOM ranges it spans.
 */

class MisspelledWord
{
  // Boundary-points describing the word
  protected BoundaryPoint anchor;         // passed to constructor
  protected BoundaryPoint wordStart;      // start point of TextRange
  protected BoundaryPoint startBoundary;  // start point of DomRange
  protected BoundaryPoint endBoundary;    // end point of DomRange

  protected int index;          // index of the anchor within the view
  protected TextRange range;    // text range of the word within the view

  protected String word;        // text of the word
  protected boolean hasWord;    // only valid after call to locate, signals if word is valid

  protected ViewCharSequence view;
  protected XMLEditorKit editorKit;
  protected WordNavigator styleSet;
  protected WordSpan[] spans;


  public MisspelledWord( BoundaryPoint anchor, ViewCharSequence view, XMLEditorKit editorKit )
  {
    // Every derived field starts unset: index -1 and the rest null, so getRangeStart and
    // getRangeLength return -1 and isDirty is false until locate has found a word.
    this.index = -1;
    this.wordStart = this.startBoundary = this.endBoundary = null;
    this.range = null;
    this.word = null;
    this.hasWord = false;
    this.spans = null;

    this.anchor = anchor;
    this.view = view;
    this.editorKit = editorKit;
    // The view must be an AbstractViewSequence, or this cast throws ClassCastException; the caret
    // is kept as the navigator used by computeEnd and adjustRange.
    this.styleSet = ((AbstractViewSequence) view).getCaret();
  } // end of constructor

  /** Locates the word around the anchor-point and, if found, 
   * reads its text and decides whether it is a valid word.
   */
  public void locate( )
  {
    // Without an editor kit nothing is located, because expandRange needs the spell handler it
    // provides.
    if (editorKit == null) return;
    if ((this.anchor!=null)&&(this.view!=null))
    {
      this.index = this.view.offsetOf( anchor );  // compute location as index within view

      // An anchor that maps outside the view (offsetOf below zero or at the end) leaves every
      // boundary null, and no word is read.
      if ((index >= 0) && (index < this.view.length()))
      {
        this.range = ((AbstractViewSequence) this.view).getCaret().nextWord(index);
        if ((this.range!=null)&&(range.index >= 0) && (range.index < this.view.length()))
        {
          this.wordStart = this.view.startPointAt( range.index );
          this.startBoundary = positionOf( this.range, false );
          this.endBoundary = positionOf( this.range, true );
        }
      }
    }
    if ((this.wordStart != null) && (this.startBoundary != null))
    {
      // updateWord must run before markDirty, since hasWord depends on the word and range it sets.
      updateWord();
      markDirty();
  } } // end of locate


  protected void updateWord( )
  {
    if ((this.wordStart != null) && (this.startBoundary != null))
    {
      // This range runs from the start of the word to the point after its end, taken as an end
      // point at the range end.
      CaretRange myRange = new CaretRange( this.wordStart, this.startBoundary);
      myRange = expandRange( myRange );    // expand range to a maximum (if allowed)

      // A null here means the word lies inside a single node with spellchecking disabled, so word,
      // range and spans stay as locate left them.
      if (myRange != null)
      {
        // A collapsed range has no DOM extent to split, so the text is read straight from the view
        // over the text range.
        if (isEmptyRange(myRange))   // empty DomRange
             word = this.view.subSequence( this.range.index, this.range.getEnd() ).toString();
        else setSpans( myRange, toSpans( collectRanges(myRange)) );  // set ranges and spans
        if (word != null) removeSpecialChars();                      // remove special characters
  } } } // end of updateWord


  protected void markDirty( )
  {
    if ((wordStart != null) && (startBoundary != null))
    {
      // A word with zero characters is never reported, even when its text is not null.
      if ((word != null)&&(range.count>0)) hasWord = true;    // if TextRange OK
  } } // end of markDirty


  // expand DomRange over positions where spellchecking is disabled
   protected CaretRange expandRange( CaretRange range )
  {
    SpellCheckTextHelper handler= editorKit.getComponent().getSpellChecker().getSpellHandler();

    Node node = range.getStartContainer();    // first Node of MisSpelledWord
    // Only a word wholly inside one disabled node is dropped; a word crossing nodes is trimmed at
    // its edges instead.
    if ((node == range.getEndContainer()) && handler.isNodeDisabled(node)) return null;


    // The move is limited to the boundaries around the start offset, so the start and end points
    // never leave that section.
    int[] boundaries = ((AbstractViewSequence) this.view).boundaries( this.view.offsetOf(range.getStartPoint()) );
    range.setStartPoint( skipBoundary(range.getStartPoint(),boundaries,false) );
    range.setEndPoint( skipBoundary(range.getEndPoint(),boundaries, true) );

    return range;
  } // end of expandRange


  // Move a disabled boundary-point within the given boundaries until an enabled position is reached
  private BoundaryPoint skipBoundary( BoundaryPoint orig, int [] boundaries, boolean forward )
  {
    SpellCheckTextHelper handler= editorKit.getComponent().getSpellChecker().getSpellHandler();
    if (handler.isDisabledAtPosition(orig))
    {
      BoundaryPoint bp= orig;
      // Each step moves one character toward the outside of the range: forward for the end point,
      // backward for the start point.
      int index= this.view.offsetOf( bp ) + (forward?1:-1);
      // The loop stops at the first enabled position or on reaching either boundary, which must
      // not be crossed.
      while( (index > boundaries[0]) && (index < boundaries[1]) && handler.isDisabledAtPosition(bp = this.view.startPointAt( index ))  )
        index= this.view.offsetOf( bp ) + (forward?1:-1);
      // The point is snapped to the word edge at the stopping index, so the range always ends on a
      // whole word.
      if ( forward)
      {
        bp=handler.getWordEndPoint( index );
        return bp;
      }
      else
      {
        bp=handler.getWordStartPoint( index );
        return bp;
      }
    }
    else return orig;
  }


  // Collect Ranges within given DomRange
  private Range[] collectRanges( CaretRange range )
  {
    SectionList ranges = new SectionList();
    ranges.addRange( range );
    // Disabled nodes inside the range are added as separate ranges to the section list, which may
    // split the word into several pieces.
    this.addNodeMarkers( ranges ); // add ranges covering disabled nodes within range
    Range[] result = (Range[]) ranges.toArray(new Range[ranges.size()]);
    // The array is taken before release, so the returned ranges do not depend on the released
    // list.
    ranges.release();
    return result;
  } // end of collectRanges


  // Traverse ranges and add a range for each node where spellchecking is disabled
  protected void addNodeMarkers( SectionList ranges )
  {
    SpellCheckTextHelper handler= editorKit.getComponent().getSpellChecker().getSpellHandler();
    for (int i=0;i<ranges.size();i++)
    {
      for (Node node : (ArrayList<Node>) DomDisplayUtils.nodesIn(ranges.getSection(i)))
        {
          // rangeOfNode is called with forceLeaf true so the marker range lines up with view start
          // points and offsetOf can map it.
          if ((handler.isNodeDisabled(node))) ranges.addNodeRange( rangeOfNode(node,true) );
      } // end of iterate nodes
    } // end of iterate dom-ranges
  } // end of addNodeMarkers


  private WordSpan[] toSpans( Range[] ranges )
  {
    // Calculate start- and end-offset for all ranges from the boundaries
    ArrayList cleaned = new ArrayList();
    for (int i=0; i < ranges.length;i++)
    {
      CaretRange range = (CaretRange)(ranges[i]);
      int start = view.offsetOf( range.getStartPoint() );
      int end = view.offsetOf( range.getEndPoint() );
      // Ranges that map to no characters (start >= end) are dropped, so every span has a positive
      // length.
      if (start < end) cleaned.add( new WordSpan( start, end, range ) );
    } // end of calculate offsets for all
    return (WordSpan[]) cleaned.toArray( new WordSpan[cleaned.size()] );
  } // end of toSpans


  // If the DomRange is NOT empty we need to initialize the spans, the word and its text range
  private void setSpans( CaretRange myRange, WordSpan[] foundSpans )
  {
    // If no span has any text, the word, range and spans are all cleared, and markDirty will not
    // mark the word.
    if ((foundSpans!=null)&&(foundSpans.length>0))
    {
      this.spans = foundSpans;

      // firstStart and lastEnd also reset wordStart and startBoundary from the first and last
      // spans.
      int rangeStart = firstStart( foundSpans );
      int rangeEnd = lastEnd( foundSpans );

      // rangeEnd is worked out first so the text can be cut at it, since it may fall before the
      // end of the last span.
      this.word = textBetween( myRange, foundSpans, rangeEnd );
      this.range = new TextRange( rangeStart, rangeEnd-rangeStart );

      this.endBoundary = positionOf( this.range, true );
      (this.spans[spans.length-1]).getRange().setEndPoint( endBoundary );
    }
    else
    {
      this.spans = null;
      this.word = null;
      this.range = null;
    }
  } // end of setSpans


  private int firstStart( WordSpan[] spans )
  {
    WordSpan span = spans[0];
    int start = span.getStart();
    this.wordStart = span.getRange().getStartPoint();
    return start;
  }


  private int lastEnd( WordSpan[] spans )
  {
    WordSpan lastSpan = spans[spans.length-1];
    this.startBoundary = lastSpan.getRange().getEndPoint();
    // startBoundary is taken from the end of the last span before computeEnd may shorten the end
    // offset.
    return computeEnd( spans );
  }


  private int computeEnd( WordSpan[] spans )
  {
    WordSpan lastSpan = spans[spans.length-1];
    int calcEnd = lastSpan.getEnd();
    // The word that ends at the last span's end is looked up, to see whether the view's word break
    // falls earlier.
    TextRange findRange = this.styleSet.findWord( calcEnd, false );
    findRange = adjustRange( spans, lastSpan, findRange );
    if (findRange!=null)
    {
      int end = findRange.getEnd();
      // If the word ends early, the result is clipped to the span that holds that end; for example
      // spans [0,5) and [7,12) with a word end of 9 give 9, and a word end of 3 gives 3.
      if (end < calcEnd)
      {
        for (int i=spans.length-1 ; i>=0; i--)
        {
          WordSpan span = spans[i];
          if ((span!=null) && (end > span.getStart()))
          {
            if (end >= span.getEnd()) return span.getEnd();
            else return end;
          }
        } // End-FOR Iterate Spans
      }
      else if (end == lastSpan.getEnd())
           {
             return end;
           } // End-IF
    } // end-if (findRange)
    // If no word is found, or it ends after the last span, the offset is left at the end of the
    // last span.
    return calcEnd;
  } // end of computeEnd


  private TextRange adjustRange( WordSpan[] spans, WordSpan lastSpan, TextRange findRange )
  {
    int spanStart = lastSpan.getStart();
    if (findRange != null)
    {
      // A word found after the start of the last span may be a later word, so the search starts
      // again from the boundary before it.
      if (findRange.index > spanStart)
      {
        int before = this.styleSet.previousBoundary( findRange.index );
        TextRange nextWord = this.styleSet.nextWord( before );
        if ((nextWord != null)) findRange = nextWord;
      }
      else if (findRange.index == spanStart && spans.length>1)
      {
        int before = this.styleSet.previousBoundary( findRange.index );
        TextRange nextWord = this.styleSet.nextWord( before );
        if (nextWord != null && nextWord.getEnd()==spanStart) findRange = nextWord;
      } // End-IF adjust
    } // End-IF check
    return findRange;
  } // end of adjustRange


  private String textBetween( CaretRange caretRange, WordSpan[] newSpans, int rangeEnd )
  {
    if ((newSpans!=null)&&(newSpans.length>0))
    {
      StringBuffer buffer = new StringBuffer( );
      for (int i=0; i < newSpans.length; i++)
      {
        if (newSpans[i] == null) continue;
        int start = newSpans[i].getStart();
        int end = newSpans[i].getEnd();
        if (start < end)
        {
          // Text stops at rangeEnd; for example spans [0,4) and [6,10) with rangeEnd 8 give the
          // text of 0..4 followed by 6..8.
          if (rangeEnd <= end)
          {
            buffer.append( view.subSequence(start,rangeEnd) );
            break;
          }
          else buffer.append( view.subSequence(start,end) );
      } } // End-Iterate Offsets
      return buffer.toString();
    } // End-IF Spans present
    return ""; // No Spans
  } // end of textBetween


  // if this.word has special characters, remove them to get a valid word
  private void removeSpecialChars( )
  {
    // replaceAll takes regular expressions, so these constants are read as patterns, not as
    // literal text.
    word = word.replaceAll(Strings.CARRIAGE_RETURN,"");
    word = word.replaceAll(Strings.NEWLINE,"");
  }


  /** Determine if Range is empty (if start- and end-boundaries are the same )
   * @param range Range
   * @return wether Range is empty
   */
  protected boolean isEmptyRange( CaretRange range )
  {
    return range.isCollapsed();
  } // end of isEmptyRange


  // return a range surrounding the node
  // when forceLeaf is true, the boundaries are moved to the matching start points within the view
  private CaretRange rangeOfNode( Node node, boolean forceLeaf )
  {
    // The node is covered as a whole child of its parent, from its child index to the index after
    // it.
    BoundaryPoint start = new BoundaryPoint( node.getParentNode(), DomUtil.childIndex(node) );
    BoundaryPoint end = new BoundaryPoint( node.getParentNode(), DomUtil.childIndex(node)+1 );
    if (forceLeaf)
    {
      int s = this.view.offsetOf(start);
      int e = this.view.offsetOf(end);
      start = this.view.startPointAt(s);
      end = this.view.startPointAt(e);
    }
    return new CaretRange( start, end );
  } // end of rangeOfNode


  /** Return the boundary-point at the end of the range */
  protected BoundaryPoint positionOf( TextRange range, boolean rangeEnd )
  {
    // The flag chooses the kind of point, not the offset; both cases use range.getEnd().
    if (rangeEnd) return this.view.startPointAt( range.getEnd() );
    else return this.view.endPointAt( range.getEnd() );
  }


  /** Return String representation for debugging purposes 
   * @return String
   */
  @Override
  public String toString( )
  {
    StringBuffer buffer = new StringBuffer( "Word " );
    buffer.append( "[" ).append( hashCode() ).append( "] " );
    buffer.append( " String [" ).append( word );
    buffer.append( "]" );
    return buffer.toString();
  }


	public BoundaryPoint getAnchor() { return this.anchor; }
	public int getIndex() { return this.index; }
  public BoundaryPoint getWordStart() { return this.wordStart; }
	public BoundaryPoint getStartBoundary() { return this.startBoundary; }
	public BoundaryPoint getEndBoundary() { return this.endBoundary; }

	public int getRangeStart( ) { if (range==null) return -1; else return range.index; }
	/**
	 * This returns range.getEnd(), the end offset, not range.count.
	 */
	public int getRangeLength( ) { if (range==null) return -1; else return range.getEnd(); }

	public TextRange getRange( ) { return this.range; }
	public String getWord( ) { return this.word; }

	public String matchPrefix( char[] internal) 
  { 
    // delimiterEnd returns -1 when there is no match, which gives null; it needs range to be set,
    // so it is only valid once a word has been located.
    int newEnd= ((AbstractViewSequence) view).getCaret().delimiterEnd(range,internal);
    return (newEnd==-1)?null:view.subSequence(range.index,newEnd).toString();
  }

  /** Note: ONLY VALID AFTER CALL TO LOCATE !! */
  public boolean isDirty( ) { return this.hasWord; }
  
  public WordSpan[] getSpans( ) { return this.spans; } 
  
  public boolean hasSpans( ) { return (this.spans != null); }
  
  /**
   * An inner class, so each span holds a reference to its outer word; start and end are view
   * offsets and the range is the DOM range they came from.
   */
  public class WordSpan
  {
    private int start;
    private int end;
    private CaretRange range;
    
    public WordSpan( int start, int end, CaretRange range )
    {
      this.start = start;
      this.end = end;
      this.range = range;
    }

    public int getStart( ) { return this.start; }
    public void setStart( int start ) { this.start = start; }
    
    public int getEnd( ) { return this.end; }
    public void setEnd( int end ) { this.end = end; }
    
    public CaretRange getRange( ) { return this.range; }
    public void setRange( CaretRange range ) { this.range = range; }
    
    public int getLength( ) { return end-start; }
    
  } // end of class WordSpan

} // end of class MisspelledWord
// end of MisspelledWord.java
