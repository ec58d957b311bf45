/*
 * Links one renderer with an optional comment-list style range. The manager passes the document it
 * is given to the range's current comment list, and exposes the renderer so that bindings can
 * reach its styled document.
 */
package com.dallator.xml.core.view.comments;

import com.dallator.xml.core.CSSRenderer;

import org.w3c.dom.Document;

/**
 * CommentManager
 *
 */
public class CommentManager {

  //Attributes

  private CSSRenderer renderer;

  private CoreCommentListStyleRange commentListStyleRange;

  //Constructor

  public CommentManager( final CSSRenderer view ) {
    this.renderer = view;
  }

    //Implementation

  public void setDocument( final Document newDoc ) {
    // Does nothing when no style range is set or the range has no list yet, so it is safe to call
    // before setup.
    final CoreCommentList commentList = ( commentListStyleRange != null ) ? commentListStyleRange.getCommentList( ) : null;
    if ( commentList != null ) {
      commentList.setDocument( newDoc );
    }
  }

  public void clearDocument( ) {
    final CoreCommentList commentList = ( commentListStyleRange != null ) ? commentListStyleRange.getCommentList( ) : null;
    if ( commentList != null ) {
      // Detaches the list from any document by passing it null.
      commentList.setDocument( null );
    }
  }

  public void setCommentListStyleRange( final CoreCommentListStyleRange commentListStyleRange ) {
    this.commentListStyleRange = commentListStyleRange;
  }

  public CoreCommentListStyleRange getCommentListStyleRange( ) {
    return commentListStyleRange;
  }

  public CSSRenderer getRenderer( ) {
    return renderer;
  }


}
