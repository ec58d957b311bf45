/*
 * Comment style range bound to one editor component: the core range is built on the comment
 * manager of the component's CSS renderer, and invalidation makes the component revalidate and
 * repaint. Around a display mode change it saves and restores the caret selection, and bubble box
 * checks go to the component's change list style range. DisplayModeAction resolves the component's
 * comment style range as the target of its integer state.
 */
package com.dallator.edf.comments;

import com.dallator.editor.ComponentHost;
import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.action.IntegerStateAction;
import com.dallator.edf.caret.CaretSelection;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.xml.core.view.comments.CoreCommentListStyleRange;
import com.dallator.xml.core.view.css.BoxView;

public final class CommentListStyleRange extends CoreCommentListStyleRange {

  private final ComponentHost component;
  
  public CommentListStyleRange(final ComponentHost component){
    // The component must already have a view root and renderer, as they are dereferenced here.
    super(component.getViewRoot().getCSSRenderer().getCommentManager());
    this.component = component;
  }

  public final ComponentHost getComponent(){
    return this.component;
  }

  @Override
  protected void afterDisplayModeChange(final int oldDisplayMode, final int displayMode){
    // Captured before the superclass handles the change, so the selection restored below is the
    // one from before the change.
    CaretSelection oldSel = this.component.getCaret().getSelectionDescriptor();
    super.afterDisplayModeChange(oldDisplayMode, displayMode);
    
    // Restore selection
    if(oldSel.hasRangeList()){
    	this.component.getCaret().clear();
    	this.component.getCaret().select(oldSel.getRangeList());
    }
    else{
    	this.component.getCaret().clear();
    	this.component.getCaret().move((BoundaryPoint) oldSel.getDot());
    }
  }

  @Override
  protected final void invalidateStyleRange(){
  	// Only the transition from valid to invalid triggers revalidate and repaint; further calls do
  	// nothing until the range is marked valid again.
  	if(this.styleRangeValid){
      this.styleRangeValid = false;
      // The field is still null if this override runs from within the superclass constructor,
      // before the assignment in this constructor.
      if(this.component != null){
        this.component.revalidate();
        this.component.repaint();
      }
  	}
  }

  @Override
  protected boolean isChangeBubbleBox(final BoxView bv){
    // Passes false as the second argument of the change list's box check.
    return this.component.getChangeListStyleRange().isChangeNodeBoxView(bv, false);
  }

  // ------------------------
  
  public static class DisplayModeAction extends IntegerStateAction {

    public DisplayModeAction(final String name, final XMLEditorKit editorKit, final String displayName, final int mode){
      super(name, true, editorKit, displayName, 3, "displayMode", 2);
      setCompareValue(mode);
    }

    @Override
    protected Object getValueTarget(){
      // Looked up on each call, so the action follows whatever comment style range the editor
      // component holds at that moment.
      return getEditorComponent().getCommentListStyleRange();
    }

  }
  
}
