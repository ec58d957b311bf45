/*
 * Keeps a comment list's sections and the styled document in step. The binding follows the style
 * range's "commentList" property and moves its list listener to whichever list the range now
 * holds. Each list event is turned into the set of start and end DOM nodes of the affected
 * sections. That set is handed to the renderer's styled document so those nodes are refreshed.
 * Events are skipped while no styled document is available.
 */
package com.dallator.xml.core.view.comments;

import com.dallator.util.dom.Section;
import com.dallator.util.swing.ListDataValueEvent;
import com.dallator.xml.core.model.style.ComputedStyleView;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashSet;
import java.util.Set;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.w3c.dom.Node;

/**
 * Handler for a comment list and its style range
 *
 */
final class CommentListBinding {

  //Attributes

  private final CommentManager owner;
  final CoreCommentListStyleRange styleRange;
  CoreCommentList commentList;

  private CommentListDataListener listener;


  //Constructors

  public CommentListBinding( final CommentManager owner, final CoreCommentListStyleRange styleRange ) {
    this.owner = owner;
    this.styleRange = styleRange;

    // Only the property change is registered here; the range's current list is not read, so
    // commentList stays null until the range fires a "commentList" change.
    styleRange.addPropertyChangeListener( "commentList", new CommentListChangeListener( ) );
  }


  //Accessors : Basic

  void setCommentList( final CoreCommentList newCommentList ) {
    // The identity check keeps a repeated notification for the same list from adding a second
    // listener.
    if ( newCommentList != commentList ) {
      if ( commentList != null ) {
        // The old list is detached before the swap, so a replaced list can no longer trigger
        // refreshes.
        commentList.removeListDataListener( listener );
        listener = null;
      }
      this.commentList = newCommentList;
      if ( commentList != null ) {
        listener = new CommentListDataListener( );
        commentList.addListDataListener( listener );
      }
    }
  }

  CoreCommentList getCommentList( ) {
    return commentList;
  }

//Implementation

  Set<Node> addSectionNodes( final Section section, Set<Node> result ) {
    // Callers pass null to start a new set, so the set is made only when a first section is seen;
    // the set also merges a node shared by two sections.
    if ( result == null ) {
        result = new HashSet<Node>( );
    }
    result.add( section.getStartNode( ) );
    result.add( section.getEndNode( ) );
    return result;
  }

  void applyNodes( final Set<Node> nodes, final ComputedStyleView styledDocument ) {
    // A null set means the loop saw no indices, for example when index0 is greater than index1; in
    // that case nothing is refreshed.
    if ( ( nodes != null ) && ! nodes.isEmpty( ) ) {
        styledDocument.refreshNodes( nodes );
    }
  }

  /**
   * Reached through the owning manager's renderer; it may be null, and each listener method checks
   * for that before collecting nodes.
   */
  ComputedStyleView getStyledDocument3( ) {
    return owner.getRenderer( ).getStyledDocument( );
  }


  //Helper Classes

  final class CommentListChangeListener implements PropertyChangeListener {

      @Override
      public void propertyChange( final PropertyChangeEvent evt ) {
        setCommentList( styleRange.getCommentList( ) );
      }
  }

  final class CommentListDataListener implements ListDataListener {

    @Override
    public void intervalAdded( final ListDataEvent e ) {
      final ComputedStyleView styledDocument = getStyledDocument3( );
      if ( styledDocument != null ) {
        final Set<Node> nodes = collectSectionNodes( e.getIndex0( ), e.getIndex1( ), null );
        applyNodes( nodes, styledDocument );
      }
    }

    @Override
    public void intervalRemoved( final ListDataEvent e ) {
      final ComputedStyleView styledDocument = getStyledDocument3( );
      if ( styledDocument != null ) {
        // The removed sections are no longer in the list, so they are read from the event's
        // values; the cast requires every list that is bound here to fire ListDataValueEvent.
        final Set<Node> nodes = collectNodes( ( ListDataValueEvent ) e, e.getIndex0( ), e.getIndex1( ), null );
        applyNodes( nodes, styledDocument );
      }
    }

    @Override
    public void contentsChanged( final ListDataEvent e ) {
      final ComputedStyleView styledDocument = getStyledDocument3( );
      if ( styledDocument != null ) {
        // A change refreshes both sets of nodes: the sections' old nodes from the event values,
        // and their new nodes from the list, joined into one set. For indices 1..1 this gives up
        // to four nodes.
        final Set<Node> oldNodes = collectNodes( ( ListDataValueEvent ) e, e.getIndex0( ), e.getIndex1( ), null );
        final Set<Node> nodes = collectSectionNodes( e.getIndex0( ), e.getIndex1( ), oldNodes );
        applyNodes( nodes, styledDocument );
      }
    }

    private Set<Node> collectSectionNodes( final int index0, final int index1, Set<Node> nodes ) {
      for ( int i = index0; i <= index1; i++ ) {
        // Reads the current list, so it must be called only after the list has already applied the
        // change that the event describes.
        final Section section = commentList.getSection( i );
        nodes = addSectionNodes( section, nodes );
      }
      return nodes;
    }

    private Set<Node> collectNodes( final ListDataValueEvent e, final int index0, final int index1, Set<Node> nodes ) {
      for ( int i = index0; i <= index1; i++ ) {
        final Section section = ( Section ) e.getValue( i );
        nodes = addSectionNodes( section, nodes );
      }
      return nodes;
    }
  }
}
