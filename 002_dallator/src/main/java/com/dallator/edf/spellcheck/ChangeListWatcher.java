/*
 * While active, this watcher listens to the editor's change list and schedules spellchecking for
 * the document ranges of change sections. When sections are added, it clears any misspelling marks
 * over each section's range and passes that range to updateTicker. When sections are removed, it
 * reads them from the event's stored values and queues a range that starts one offset earlier.
 * contentsChanged handles the removal first and the addition second.
 */
package com.dallator.edf.spellcheck;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.changes.ChangeList;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.Section;
import com.dallator.util.swing.ListDataValueEvent;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

// Rechecks the ranges of changes added to or removed from the change list

class ChangeListWatcher extends AbstractSpellCheckTask implements ListDataListener
{
  @Override
  public void onActiveChanged( boolean active )
  {
    SpellChecker checker = getSpellChecker( );
    // If the checker, the editor kit or the change list is missing, nothing is registered or
    // unregistered.
    if (checker != null )
    {
      XMLEditorKit editorKit = checker.getEditorKit();
      if (editorKit != null)
      {
        ChangeList changeList = editorKit.getChangeToolkit().getChangeList();
        if (changeList != null)
        {
          if (active) changeList.addListDataListener( this );
          else        changeList.removeListDataListener( this );
        }
  } } }

  private CaretRange toRange( Section section )
  {
    // The section's start and end boundary points come from getBoundary, which differs only in its
    // second argument.
    BoundaryPoint startBp = section.getBoundary( new BoundaryPoint(), false, true );
    BoundaryPoint endBp = section.getBoundary( new BoundaryPoint(), true, true );
    
    return new CaretRange( startBp, endBp );
  }

  @Override
  public void intervalAdded( ListDataEvent evt )   { recheckAdded( evt ); }

  @Override
  public void intervalRemoved( ListDataEvent evt ) { recheckRemoved( evt ); }

  @Override
  public void contentsChanged( ListDataEvent evt )
  {
    recheckRemoved( evt ); 
    recheckAdded( evt );
  }

  private void recheckAdded( ListDataEvent evt )
  {
    int startIndex = evt.getIndex0();
    int endIndex = evt.getIndex1();
    // The list that fired the event is the source, and the added sections are still present in it.
    ChangeList changeList = (ChangeList)(evt.getSource());
    
    // The bounds are inclusive, so index0=2 and index1=4 visit elements 2, 3 and 4.
    for (int i=0; i <= endIndex-startIndex; i++)
    {
      Section section = (Section)changeList.getElementAt(i+startIndex);
      if (section != null)
      {
        CaretRange range = toRange( section );
        // Old marks are cleared before the recheck, so stale misspellings inside the changed text
        // do not remain.
        getSpellChecker().getMarkerHandler().unmarkSelection( range );
        updateTicker( range );
  } } }
  
   private void recheckRemoved( ListDataEvent evt )
  {
     // Removed elements are no longer in the list, so only a ListDataValueEvent, which carries
     // their values, can be handled; other events are ignored.
     if (evt instanceof ListDataValueEvent)
     {
       int startIndex = evt.getIndex0();
       int endIndex = evt.getIndex1();
       ListDataValueEvent valueEvent = (ListDataValueEvent)evt;
    
       for (int i=0; i <= endIndex-startIndex; i++)
       {
         Section section = (Section)valueEvent.getValue(i+startIndex);
         if (section != null)
         {
           CaretRange range = toRange( section );
           // Collapsed sections cover no text and are skipped.
           if (!range.getStartPoint().equals(range.getEndPoint()))
           {
             // The start is moved back one offset, so a section at offsets 5..9 in one container
             // is rechecked as 4..9.
             updateTicker( new CaretRange( range.getStartContainer(), range.getStartOffset()-1, range.getEndContainer(), range.getEndOffset() ));
           }
  } } } }
  
} // end of ChangeListWatcher
// end of ChangeListWatcher.java
