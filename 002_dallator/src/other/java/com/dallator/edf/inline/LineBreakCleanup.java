/*
 * Handles a line-break element at the end of a block in one of two ways, chosen by mode.
 * MODE_REPLACE inserts an NBSP text node at the block's insertion point, then refreshes the block.
 * MODE_MERGE deletes the break, first inserting an NBSP at it when the content before is missing
 * or is itself a line break. The kit is cached in editorKit29 only while doEdit runs, and the
 * helper edits are built lazily with it and reused.
 */
package com.dallator.edf.inline;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.editop.CssFlagMatcher;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.nodeedit.NodeInsertion;
import com.dallator.util.StringUtils;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.DomDisplayUtils;

import org.w3c.dom.Document;

public class LineBreakCleanup extends EditOperation {

  /**
   * MODE_NONE, or any other unhandled value, makes doEdit change nothing.
   */
  public static final int MODE_NONE = 0;
  public static final int MODE_REPLACE = 1;
  public static final int MODE_MERGE = 2;

  private BlockRange block;
  private int mode = MODE_REPLACE;
  /**
   * Set at the start of doEdit and cleared by endCleanup in the finally block, even when a helper
   * edit throws.
   */
  private XMLEditorKit editorKit29;
  private NodeInsertion textReplacer;
  private InlineInsertion nodeReplacer;
  private InlineDeletion lineBreakRemover;

  public LineBreakCleanup() {
    this( null);
  }

  public LineBreakCleanup( XMLEditorKit editorKit) {
    super( editorKit, "Line Break Cleanup");
  }

  public void setBlock( BlockRange block) {
    this.block = block;
  }

  public BlockRange getBlock() {
    return block;
  }

  public void setMode( int mode) {
    this.mode = mode;
  }

  public int getMode() {
    return mode;
  }

  public void setEditorKit( XMLEditorKit editorKit) {
    super.setEditorKit( editorKit);
    if (textReplacer != null) {
      textReplacer.setEditorKit( editorKit);
    }
    if (nodeReplacer != null) {
      nodeReplacer.setEditorKit( editorKit);
    }
    if (lineBreakRemover != null) {
      lineBreakRemover.setEditorKit( editorKit);
    }
  }

  public void doEdit() {
    beginCleanup();
    try {
      editorKit29 = getEditorKit();
      // A null block makes doEdit a no-op.
      if (block != null) {
        switch (mode) {
          case MODE_REPLACE:
            replaceLineBreakWithText();
            break;
          case MODE_MERGE:
            mergeLineBreak();
            break;
        }
      }
    } finally {
      endCleanup();
    }
  }

  private void replaceLineBreakWithText() {
    CaretRange range = block.getEndRange();
    if (editorKit29.isLineBreakElement( range)) {
      BoundaryPoint bp = block.getInsertionPoint();
      // A silent edit skips the restriction check on the insertion point's node; otherwise a node
      // restricted for insertion blocks the change.
      if (isSilent() || !editorKit29.isRestrictedNode( bp.getNode(), true, CssFlagMatcher.INSERT)) {
        block.setIncludeEnd( false);
        Document document = DomDisplayUtils.getDocument( range);
        ensureTextReplacer();
        textReplacer.setPoint( bp);
        textReplacer.setTextNode( document.createTextNode( StringUtils.NBSP));
        // Like every helper here, it takes the options from readItems and this edit's silent flag
        // before running.
        textReplacer.setOptions( readItems());
        textReplacer.setSilent( isSilent());
        textReplacer.doEdit();
        block.refresh();
      }
    }
  }

  private void mergeLineBreak() {
    CaretRange range = block.getEndRange();
    if (editorKit29.isLineBreakElement( range)) {
      // When ordinary content precedes the break, only the break is deleted.
      CaretRange backward = block.getRangeBackward( range.getStartContainer(), range.getStartOffset());
      if (backward != null && !editorKit29.isLineBreakElement( backward)) {
        ensureLineBreakRemover();
        lineBreakRemover.setBlock( block);
        lineBreakRemover.setRange( range);
        lineBreakRemover.setOptions( readItems());
        lineBreakRemover.setSilent( isSilent());
        lineBreakRemover.doEdit();
      } else {
        // insert a NBSP at the line break before removing it
        Document document = DomDisplayUtils.getDocument( range);
        // The same range object serves as the NBSP insertion point and then as the range the
        // remover deletes.
        range.setIncludeEnd( true);

        ensureNodeReplacer( );
        nodeReplacer.setBlock( block);
        nodeReplacer.setPoint( range.getInsertionPoint( ));
        nodeReplacer.setTextNode(document.createTextNode(StringUtils.NBSP));
        nodeReplacer.setOptions( readItems( ));
        nodeReplacer.setSilent( isSilent());
        nodeReplacer.doEdit();

        // Remove line break
        ensureLineBreakRemover( );
        lineBreakRemover.setBlock( block);
        lineBreakRemover.setRange(range);
        lineBreakRemover.setOptions( readItems( ));
        lineBreakRemover.setSilent( isSilent());
        lineBreakRemover.doEdit( );
      }
    }
  }

  private void beginCleanup() {
  }

  private void endCleanup() {
    editorKit29 = null;
  }

  private void ensureTextReplacer() {
    if (textReplacer == null) {
      // Built with the kit cached for the current doEdit; later kit changes reach it through
      // setEditorKit.
      textReplacer = new NodeInsertion( editorKit29);
    }
  }

  private void ensureNodeReplacer() {
    if (nodeReplacer == null) {
      nodeReplacer = new InlineInsertion( editorKit29);
    }
  }

  private void ensureLineBreakRemover() {
    if (lineBreakRemover == null) {
      lineBreakRemover = new InlineDeletion( editorKit29);
      // Deletion mode 2 is set once, when the remover is first created.
      lineBreakRemover.setMode( 2);
    }
  }
}
