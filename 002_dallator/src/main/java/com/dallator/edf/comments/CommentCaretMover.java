package com.dallator.edf.comments;

import com.dallator.edf.caret.Caret;
import com.dallator.edf.caret.CaretEditObserver;
import com.dallator.edf.editop.EditOperation;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.Section;

/**
 * After a comment insertion, places the caret inside a rich text comment's body when display mode
 * is 3, otherwise just after the comment's end node.
 */
final class CommentCaretMover extends CaretEditObserver {

  @Override
  public void beforeEdit(final EditOperation operation){
  }

  @Override
  public void afterEdit(final EditOperation operation) {
  // Move the caret into the body of a newly inserted rich text
  // comment or behind the end node of a newly inserted comment
    if(operation instanceof CommentInsertion){
    	Caret caret = operation.getCaret();
    	Section section = ((CommentInsertion) operation).getCreatedPair();
    	if(caret != null && section != null){
        CommentToolkit commentToolkit = operation.getCommentToolkit();
    		if(commentToolkit.isRichTextComment(section) && commentToolkit.getStyleRange().getDisplayMode() == 3){
    			commentToolkit.moveToBody(section, false);
    		}
    		else{
    			caret.move(BoundaryPoint.after(section.getEndNode(), false));
    		}
    	}
    }
  }
  
}
