package com.dallator.edf.comments;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.caret.CaretContextInfo;
import com.dallator.edf.caret.CaretUpdate;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.util.dom.NodeRange;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

/**
 * CommentChange defines a "change-the-comments"-operation that sets the author,
 * date and text attributes on the marker node of a comment in the DOM document.
 * <p>
 * Each of the parameters values (author, date, text) may be null to indicate
 * that it should not be reset.
 */
public class CommentChange extends EditOperation {

  /**
   * The comment to be updated
   */
  private NodeRange comment;

  /**
   * Author of the comment to set, may be <code>null</code>
   */
  private String author;

  /**
   * Date of the comment to set, may be <code>null</code>
   */
  private String date;

  /**
   * Text of the comment to set, may be <code>null</code>
   */
  private String text;

  /**
   * The XMLEditorKit instance to work on
   */
  private XMLEditorKit editorKit11;

  /**
   * CaretContextInfo instance that defines the information for the caret update
   * of this edit operation
   */
  private CaretContextInfo caretContext;

  /**
   * Create new CommentChange instance
   */
  public CommentChange() {
    this(null);
  }

  /**
   * Create new CommentChange instance for the specified XMLEditorKit.
   * 
   * @param editorKit the XMLEditorKit
   */
  public CommentChange(XMLEditorKit editorKit) {
    super(editorKit, "Comment Change");
  }

  /**
   * Set comment to be changed by this CommentChange
   * 
   * @param comment the comment
   */
  public void setComment(NodeRange comment) {
    this.comment = comment;
  }

  /**
   * Get comment to be changed by this CommentChange
   * 
   * @return the comment
   */
  public NodeRange getComment() {
    return this.comment;
  }

  /**
   * Set new author of the comment
   * 
   * @param author the author name
   */
  public void setAuthor(String author) {
    this.author = author;
  }

  /**
   * Get author of the comment to set
   * 
   * @return the author name
   */
  public String getAuthor() {
    return this.author;
  }

  /**
   * Set new date of the comment
   * 
   * @param date the date of the comment
   */
  public void setDate(String date) {
    this.date = date;
  }

  /**
   * Get date of the comment to set
   * 
   * @return the date of the comment
   */
  public String getDate() {
    return this.date;
  }

  /**
   * Set new text of the comment
   * 
   * @param text new comment text
   */
  public void setText(String text) {
    this.text = text;
  }

  /**
   * Get text of the comment to set
   * 
   * @return the comment text
   */
  public String getText() {
    return this.text;
  }

  /**
   * Set comment text, date or author for the begin or end of the comment
   */
  public void performEditOperation() {
    // The matching endOperation in finally clears the cached kit even if applying the values
    // throws.
    beginOperation();
    try {
      editorKit11 = getEditorKit();
      // With no kit or no comment, the operation does nothing.
      if ((editorKit11 != null) && (comment != null)) {
        // The comment toolkit and its comment list are assumed to be non-null once a kit exists;
        // only the config is checked for null.
        CommentConfig commentConfig = editorKit11.getCommentToolkit().getCommentList().getCommentConfig();
        if (commentConfig != null) {
          // 1: properties at the start node, 2: properties at the end node
          switch (commentConfig.getPropertyLocation()) {
            // Values are written to one marker node only; any other property location leaves the
            // document unchanged.
            case 1:
              applyCommentValues(comment.getStart(), commentConfig);
              break;
            case 2:
              applyCommentValues(comment.getEnd(), commentConfig);
              break;
          }
        }
      }
    }
    finally {
      endOperation();
    }
  }

  /**
   * Apply comment values to the specified comment marker
   * 
   * @param markerNode current comment marker node
   * @param commentConfig current comment configuration
   */
  private void applyCommentValues(Node markerNode, CommentConfig commentConfig) {
    // The node is written unless it is restricted against formatting; setting ignore-read-only
    // bypasses this check.
    if (getIgnoreReadOnly() || !editorKit11.isRestrictedNode(markerNode, false, RestrictionSet.NO_FORMATTING)) {
      // Set comment-atributes for the comment marker node:
      // - Author
      if (this.author != null) {
        // A null field means "leave unchanged"; an attribute the config does not return is also
        // left alone, never created.
        Attr authorAttr = commentConfig.getAuthorAttr(markerNode);
        if (authorAttr != null) {
          authorAttr.setNodeValue(this.author);
        }
      }
      // - Date
      if (this.date != null) {
        Attr dateAttr = commentConfig.getDateAttr(markerNode);
        if (dateAttr != null) {
          dateAttr.setNodeValue(this.date);
        }
      }
      // - Text
      if (this.text != null) {
        Attr textAttr = commentConfig.getTextAttr(markerNode);
        if (textAttr != null) {
          textAttr.setNodeValue(this.text);
        }
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  public void setCaretUpdate(int caretUpdate) {
    if (this.caretContext == null) {
      this.caretContext = new CaretContextInfo();
    }
    this.caretContext.setCaretUpdate(caretUpdate);
  }

  /**
   * {@inheritDoc}
   */
  public int getCaretUpdate() {
    // Without a caret context, the caret update reported is 1.
    return (this.caretContext != null) ? this.caretContext.getCaretUpdate() : 1;
  }

  /**
   * {@inheritDoc}
   */
  protected CaretUpdate createDefaultCaretUpdate() {
    // The same lazily created context serves both setCaretUpdate and the default caret update, so
    // the two stay consistent.
    if (this.caretContext == null) {
      this.caretContext = new CaretContextInfo();
    }
    return this.caretContext;
  }

  /**
   * Start operation.
   */
  private void beginOperation() {
  }

  /**
   * End operation.
   */
  private void endOperation() {
    // The kit is cached only for the duration of one operation; applyCommentValues depends on it
    // being set first.
    this.editorKit11 = null;
  }
}
