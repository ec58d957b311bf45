package com.dallator.xml.core.view.comments;

import com.dallator.util.dom.NodeRange;
import com.dallator.util.swing.ListElementChangeEvent;
import com.dallator.xml.core.model.style.CSSStyledDocument;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.w3c.dom.Node;

/** Forwards changes of the style range's comment list to the document model
  * as changes of the nodes bounding the affected comments.
  */
final class CommentListBinder
{
  private final CommentListHolder host;
  final CoreCommentListStyleRange styleRange;
  
  CoreCommentList commentList;
  private CommentListDataListener listDataListener;

  // CONSTRUCTORS ////////////////////////////////////////////////////////////////////////
  
  public CommentListBinder( CommentListHolder host, CoreCommentListStyleRange styleRange )
  {
    this.host = host;
    this.styleRange = styleRange;
    // Listens only for the commentList property and follows the style range's current list.
    this.styleRange.addPropertyChangeListener( styleRange.PROPERTY_COMMENT_LIST, new CommentListPropertyListener() );
  } // constructor
  
  // INTERNALS ///////////////////////////////////////////////////////////////////////////
  
  void setCommentList( CoreCommentList newList )
  {
    // Compares by identity and moves the data listener from the old list to the new one.
    if( newList != commentList )
    {
      if( commentList != null )
      {
        commentList.removeListDataListener( listDataListener );
        listDataListener = null;
      }
      commentList = newList;
      if( commentList != null )
      {
        listDataListener = new CommentListDataListener();
        commentList.addListDataListener( listDataListener );
      }
    }
  } // setCommentList()

  CoreCommentList getCommentList()
  {
    return commentList;
  } // getCommentList()

  final class CommentListPropertyListener implements PropertyChangeListener
  {
    @Override
    public void propertyChange( PropertyChangeEvent event )
    {
      setCommentList( styleRange.getCommentList() );
    }
  } // inner class CommentListPropertyListener
  
  final class CommentListDataListener implements ListDataListener
  {
    /** Triggers a document change for the interval content where the comments have been added */
    @Override
    public void intervalAdded( ListDataEvent event )
    {
      // Without a document model no change is fired.
      CSSStyledDocument docModel = getChangeTracker();
      if( docModel != null )
      {
        fireNodesChanged( collectNodes( event.getIndex0(), event.getIndex1(), null ), docModel );
      }
    } // intervalAdded()

    /** Triggers a document change for the interval content where the comments have been removed */
    @Override
    public void intervalRemoved( ListDataEvent event )
    {
      CSSStyledDocument docModel = getChangeTracker();
      if( docModel != null )
      {
        // Removed sections are no longer in the list, so they are read from the event, which must
        // be an ListElementChangeEvent.
        fireNodesChanged( collectNodesFrom( (ListElementChangeEvent)event, event.getIndex0(), event.getIndex1(), null ), docModel );
      }
    } // intervalRemoved()

    /** Triggers a document change for the interval content where the comments have been changed */
    @Override
    public void contentsChanged( ListDataEvent event )
    {
      CSSStyledDocument docModel = getChangeTracker();
      if( docModel != null )
      {
        // Joins the old sections from the event with the current ones at the same indexes, so both
        // the old and the new bounds are refreshed.
        fireNodesChanged( collectNodes( event.getIndex0(), event.getIndex1(), collectNodesFrom( (ListElementChangeEvent)event, event.getIndex0(), event.getIndex1(), null ) ), docModel );
      }
    } // contentsChanged()
    
    private Set<Node> collectNodes( int from, int to, Set<Node> collection )
    {
      // Indexes are inclusive: 2 to 4 covers three sections, which is up to six nodes.
      for( int i = from; i <= to; i++ )
      {
        collection = addNodes( commentList.getSection( i ), collection );
      }
      return collection;
    } // collectNodes()

    private Set<Node> collectNodesFrom( ListElementChangeEvent model, int from, int to, Set<Node> collection )
    {
      for( int i = from; i <= to; i++ )
      {
        collection = addNodes( (NodeRange)model.getValueAt( i ), collection );
      }
      return collection;
    } // collectNodesFrom()
  } // inner class CommentListDataListener
  
  Set<Node> addNodes( NodeRange comment, Set<Node> collection )
  {
    if( collection == null )
    {
      // A LinkedHashSet drops a node that is listed twice, such as a shared start and end node,
      // and keeps first-seen order.
      collection = new LinkedHashSet<Node>();
    }
    collection.add( comment.getStart() );
    collection.add( comment.getEnd() );
    return collection;
  } // addNodes()
  
  void fireNodesChanged( Set<Node> nodes, CSSStyledDocument docModel )
  {
    // No event is fired for a null or empty set.
    if( (nodes != null) && !nodes.isEmpty() )
    {
      docModel.invalidateNodeSet( nodes );
    }
  } // fireNodesChanged()
  
  CSSStyledDocument getChangeTracker()
  {
    return host.getView().getModel();
  } // getChangeTracker()
  
} // CommentListBinder
