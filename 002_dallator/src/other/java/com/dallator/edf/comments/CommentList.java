/*
 * Comment list used by the editing layer, serving as a selection list model that supplies no
 * selection descriptor. It adds a UID generator and a comment collector, each created on first
 * request and then reused.
 */
package com.dallator.edf.comments;

import com.dallator.edf.caret.CaretSelection;
import com.dallator.edf.editop.SelectionListModel;
import com.dallator.util.dom.SectionConfig;
import com.dallator.xml.core.view.comments.CommentConfig;
import com.dallator.xml.core.view.comments.CoreCommentList;

public class CommentList extends CoreCommentList implements SelectionListModel {

  public CommentList(){
  }

  public CommentList(SectionConfig config){
    super(config);
  }

  @Override
  public void setSectionConfig(SectionConfig config){
    super.setSectionConfig(config);
  }

  @Override
  public CommentConfig getCommentConfig(){
    return super.getCommentConfig();
  }

  private CommentBuilder uidGenerator;

  /**
   * Returns the UID generator instance associated with this comment list.
   */
  final CommentBuilder getUidGenerator(){
    // Lazily created once, so every caller of this list shares one generator.
    if(this.uidGenerator == null){
      this.uidGenerator = new CommentBuilder(this);
    }
    return this.uidGenerator;
  }

  private CommentCollector commentCollector;

  /**
   * Returns the comment collector instance associated with this
   * comment list.
   */
  public final CommentCollector getCommentCollector(){
    // A single collector per list; since it keeps per-call state in fields, callers share that
    // state.
    if(this.commentCollector == null){
      this.commentCollector = new CommentCollector(this);
    }
    return this.commentCollector;
  }

  @Override
  public CaretSelection getSelectionDescriptor(){
    // The comment list supplies no selection descriptor of its own.
    return null;
  }
}
