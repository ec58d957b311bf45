package com.dallator.edf.spellcheck;

import com.dallator.edf.text2.MarkerSet;
import com.dallator.edf.text2.Range2;
import com.dallator.util.RangeList;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.DomUtil;
import com.dallator.xml.core.view.css.textstyle.RedHighlight;
import com.dallator.xml.core.view.css.markers.Span;
import com.dallator.xml.core.view.css.text.AbstractViewSequence;
import com.dallator.xml.core.view.css.text.ViewCharSequence;
import com.dallator.xml.core.view.css.text.WordNavigator;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;

/*
 * Keeps the marks of misspelled words. When removing misspelled words, 
 * the spelling value alone does not tell whether a word is no longer 
 * valid in the dictionary, so the engine is asked as well.
 */

class MisspellingTracker extends MarkerSet
{
  private SpellChecker spellChecker;

  public MisspellingTracker( SpellChecker spellChecker )
  {
    this.spellChecker = spellChecker;
    // All marks made here are drawn with a red highlight.
    setStyleContext( new RedHighlight() );
    // The listener is given this tracker so DOM changes can update the marks kept here.
    setDomListener( new SpellCheckEventListener(this) );
    setMergeWhenFull( true );
    setExpandable( true );
    setExtendEnd( true );
    setKeepOnReplace( false );
  } // end of constructor

  // Handlers for the marker events
  void onPositionUpdate( BoundaryPoint position )  { }
  void onPositionRemoved( BoundaryPoint position ) { }
  void onTextChanged( CharacterData data )         { }

  // Removal of words from the spellchecker 
  public void removeWordAt( BoundaryPoint boundary, String newVal )
  {
    ViewCharSequence vcs = spellChecker.getViewCharSequence();
    WordNavigator stylesheet = ((AbstractViewSequence)vcs).getCaret();
    String text = stylesheet.wordTextAt( boundary );
    removeMatches( text, newVal );
  }
  
  /** Removes the marks of the given word, also of words differing only in case
   * that are not valid in the dictionary.
   * Attribute {@code newAttr} contains the new attribute (or null if none).
   */
  public void removeMatches( String word, String newAttr )
  {
    // Entries are removed through the iterators so the map and its range lists can be changed
    // while they are walked.
    Map table = getMarkMap();
    Set keys = table.keySet();
    SpellCheckEngine engine = spellChecker.getSpellCheckEngine2();
    
    Iterator it = keys.iterator();
    while(it.hasNext())
    {
      CharacterData textNode = (CharacterData)it.next();
      String attr = spellChecker.getElementSpellcheckValue( (Element)textNode.getParentNode() );
      RangeList ranges = (RangeList)table.get( textNode );
      Iterator itRanges = ranges.iterator();
      while (itRanges.hasNext())
      {
        Span r = (Span)itRanges.next();
        
        String mispelled = getWordText(  textNode, (Range2) r );
        if (word.equals( mispelled ))
          if ((newAttr!=null)&&(!newAttr.equals(attr)))
          {
            // Remove word only if it is not valid for the node's attribute
            if (!engine.isWordValid(mispelled,attr))
            {
              itRanges.remove();
              // Every removal calls notifyListener with code 2, the same value used by the other
              // removals here.
              notifyListener( textNode, r, (short) 2 );
            }
          }
          else 
          {
            itRanges.remove();
            notifyListener( textNode, r, (short) 2 );
          }
        else if (( word.equalsIgnoreCase( mispelled )) 
             && (!engine.isWordValid(mispelled,attr)))
            {
              itRanges.remove();
              notifyListener( textNode, r, (short) 2 );
            }
      } // end of iterate ranges for textNode
      // Text nodes with no marks left are dropped from the map, so no empty range list is kept.
      if (ranges.isEmpty()) it.remove(); // remove empty range-list
    } // end of iterate misspelled words      
  } // end of removeMatches

  public void markWord( MisspelledWord word )
  { 
    // Needs getRange to be non-null, so this is only valid for a word whose range was found.
    if (word != null)  markRange( word.getWordStart(), word.getRange().count );
  }

  public Object takeMark( MisspelledWord word )
  { 
    return takeMarkAt( word.getWordStart() );
  }

  public void onWordRemoved( MisspelledWord word ) { }

  public boolean isWordMarked( MisspelledWord word )
  { 
    return isMarkedRange( word.getWordStart(), word.getRange().count );
  }

  /** Unmarks the current word (span by span if it has spans, else by its
   *  start boundary, end boundary and length).
   */
  public void refreshWord( MisspelledWord word )
  {
    if (word.isDirty())
    {
      // Only a ChangeAwareWordFinder with spans is unmarked span by span; every other dirty word
      // is unmarked as one range.
      if ( (word instanceof ChangeAwareWordFinder) )
      {
        ChangeAwareWordFinder caawf = (ChangeAwareWordFinder)(word);
        if (caawf.hasSpans())
        {
          MisspelledWord.WordSpan[] spans = caawf.getSpans();
          for (int i=0; i<spans.length;i++)
          {
            // Each span is unmarked over its own length, so gaps left by disabled nodes keep their
            // marks.
            unmarkSelectionLength( spans[i].getRange(), spans[i].getLength() );
          }
          return;
        } // end-if SpansPresent
      } // end-if caaWF
      unmarkSelectionLength( new CaretRange(word.getWordStart(),word.getEndBoundary() ), word.getRange().count );
  } } // End-refreshWord


  public boolean isWordMarkedAt( MisspelledWord word )
  { 
    return isMarkedAt( word.getWordStart() );
  }

  void onWordUpdate( MisspelledWord word ) { }

	/** Ignore the word positioned at the passed boundary-point */
	public void ignoreWordAt( BoundaryPoint boundary, String attribute )
	{
		this.removeWordsAt(boundary, new String[] {attribute});
	}

  /** Remove all instances of words that matches the given boundary-point and has any one of the listed attributes */
  public void removeWordsAt( BoundaryPoint boundary, String[] attributes )
  {
    ViewCharSequence vcs = spellChecker.getViewCharSequence();
    WordNavigator stylesheet = ((AbstractViewSequence)vcs).getCaret();
    String text = stylesheet.wordTextAt( boundary );

    Map table = getMarkMap();
    Iterator it = table.entrySet().iterator();
    while(it.hasNext())
    {
      Map.Entry entry = (Map.Entry)it.next();
      // Keys are cast to CharacterData, and their parents to Element, so every key must be a text
      // node under an element.
      CharacterData textNode = (CharacterData)entry.getKey();

      String attr = spellChecker.getElementSpellcheckValue( (Element)textNode.getParentNode() );
      for (int i=0; i < attributes.length; i++)
        {
          // The node's spellcheck value is matched by equals against each given attribute; if the
          // same value is listed twice, the node's ranges are simply walked again.
          if (attributes[i].equals(attr))
          {
            RangeList ranges = (RangeList)entry.getValue();
            Iterator itRanges = ranges.iterator();
            while (itRanges.hasNext())
            {
              Span r = (Span)itRanges.next();
              
              String mispelled = getWordText( textNode, (Range2) r );
              if (text.equals( mispelled ))
              {
                itRanges.remove();
                notifyListener( textNode, r, (short) 2 );
              }
            } // end of iterate ranges for textNode
            // it.remove runs inside the attribute loop, so if two listed attributes both match and
            // the list is empty, remove is called twice.
            if (ranges.isEmpty()) it.remove(); // remove empty range-list
      } } // end of iterate misspelled words      
  } }


  private CharacterData getTextNode2( BoundaryPoint pos )
  {
    if ((pos != null) && (DomUtil.isCharacterData(pos.getNode())))
         return (CharacterData)(pos.getNode());
    else return null;
  }


  private String getWordText( CharacterData textNode, Range2 r )
  {
    ViewCharSequence vcs = spellChecker.getViewCharSequence();
    WordNavigator stylesheet = ((AbstractViewSequence)vcs).getCaret();
    BoundaryPoint pos = new BoundaryPoint( textNode, r.getOffset() );
    return stylesheet.wordTextAt( pos );
  }

  public SpellChecker getSpellChecker( ) { return this.spellChecker; }

} // end of class MisspellingTracker
// end of MisspellingTracker.java
