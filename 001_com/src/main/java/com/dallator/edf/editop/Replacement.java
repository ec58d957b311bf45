/*
 * Replaces one or more DOM ranges with a single node by first running an Insertion of that node
 * and then a Deletion of what is left of the ranges. The target ranges come from setRange or
 * setRangeList or, when neither is set, from the caret; the node comes from setNode or
 * setNodeByString. performEditOperation drives describeReplacement, findInsertionStart, the
 * Insertion and computeDeletionSet in that order, and all of these steps share one
 * boundaryContainers list. The range, range list and node are cleared after each run, while
 * getNodeRange and getInsertionRange report the last run's insertion.
 */
package com.dallator.edf.editop;

import com.dallator.edf.BlockLevelConfig;
import com.dallator.edf.BlockLevelIterator;
import com.dallator.edf.EditableElementConfig;
import com.dallator.edf.EditorComponent;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.caret.CaretUpdate;
import com.dallator.edf.caret.InsertionCaretUpdate;
import com.dallator.edf.inline.InlineToolkit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.RangeSet;
import com.dallator.util.dom.RangeToolkit;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

public class Replacement extends EditOperation {

  /**
   * Default for tableComposeType; it is passed unchanged to the Insertion.
   */
  public static final int TABLE_COMPOSE_TYPE_DEFAULT_VALUE = 2;

  /**
   * Replacement categories chosen by describeReplacement; in replaceRanges only SAME_BLOCK_TYPE
   * changes where the insertion starts.
   */
  private static final int UNSET_TYPE = 0;
  private static final int SINGLE_BLOCK_TYPE = 1;
  private static final int SAME_BLOCK_TYPE = 2;
  private static final int SPANNING_TYPE = 3;

  /**
   * At most one of range and rangeList is non-null, since each setter clears the other; range
   * takes precedence in performEditOperation.
   */
  private Range range;
  private Range[] rangeList;
  private Node node;
  private boolean adjustWordSeparators;
  private boolean applyInlineFormats;
  private NodeProvider nodeProvider;
  private int tableComposeType = TABLE_COMPOSE_TYPE_DEFAULT_VALUE;

  /**
   * Results of the last insertion, reset at the start of each run and handed out only as clones.
   */
  private BoundaryContainer nodeRange;
  private BoundaryContainer insertionRange;

  /**
   * Editor kit captured at the start of performEditOperation and set back to null in its finally
   * block, so it is only valid during a run.
   */
  private XMLEditorKit activeEditorKit;
  /**
   * Created lazily on first use and reused across runs; setEditorKit keeps their editor kit in
   * step with this operation.
   */
  private Insertion insertion;
  private Deletion deletion;
  private InsertionCaretUpdate insertionCaretUpdate;
  /**
   * Shared boundary list given to the Insertion and the Deletion when they are created. It is
   * cleared and refilled rather than replaced, because those helpers keep the reference they
   * received at creation.
   */
  private ArrayList boundaryContainers;

  public Replacement() {
    this(null);
    return;
  }

  public Replacement(XMLEditorKit editorKit) {
    super(editorKit, "Replacement");
    return;
  }

  public void setRange(Range range) {
    this.range = range;
    this.rangeList = null;
    return;
  }

  /**
   * Builds the range from view offsets, so offset 10 and len 5 span view positions 10 to 15. If
   * the editor kit, its component or its ViewCharSequence is missing, nothing is set and any
   * earlier range or range list stays in place.
   */
  public void setRange(int offset, int len) {
    //------------------------------------------------------------------------
    // Get editorKit and component to access ViewCharSequence
    XMLEditorKit editorKit = getEditorKit();
    if (editorKit != null) {
      EditorComponent component = editorKit.getComponent();
      if (component != null) {
        ViewCharSequence vcs = component.getViewCharSequence();
        if (vcs != null) {
          //------------------------------------------------------------------
          // Create range
          setRange(vcs.getBoundaryContainer(offset, offset + len));
        }
      }
    }
    //------------------------------------------------------------------------
    return;
  }

  public Range getRange() {
    return this.range;
  }

  public void setRangeList(Range rangeList[]) {
    this.rangeList = rangeList;
    this.range = null;
    return;
  }

  public Range[] getRangeList() {
    return this.rangeList;
  }

  public void setNode(Node node) {
    this.node = node;
    return;
  }

  /**
   * Returns the created node. With no editor kit the node becomes null, and a later
   * performEditOperation then does nothing.
   */
  public Node setNodeByString(String value) {
    //------------------------------------------------------------------------
    // Replace by a DOM text node
    XMLEditorKit editorKit = getEditorKit();
    if (editorKit != null) {
      this.node = editorKit.createTextNode(value);
    }
    else {
      this.node = null;
    }
    //------------------------------------------------------------------------
    return this.node;
  }

  public Node getNode() {
    return this.node;
  }

  public void setAdjustWordSeparators(boolean adj) {
    this.adjustWordSeparators = adj;
    return;
  }

  public boolean getAdjustWordSeparators() {
    return this.adjustWordSeparators;
  }

  public void setApplyInlineFormats(boolean apply) {
    this.applyInlineFormats = apply;
    return;
  }

  public boolean getApplyInlineFormats() {
    return this.applyInlineFormats;
  }

  public void setNodeProvider(NodeProvider provider) {
    this.nodeProvider = provider;
    return;
  }

  public NodeProvider getNodeProvider() {
    return this.nodeProvider;
  }

  public void setTableComposeType(int type) {
    this.tableComposeType = type;
    return;
  }

  public int getTableComposeType() {
    return this.tableComposeType;
  }

  /**
   * Only helpers that already exist are updated here; helpers created later take activeEditorKit
   * at creation.
   */
  public void setEditorKit(XMLEditorKit editorKit) {
    super.setEditorKit(editorKit);
    if (this.insertion != null) {
      this.insertion.setEditorKit(editorKit);
    }
    if (this.deletion != null) {
      this.deletion.setEditorKit(editorKit);
    }
    return;
  }

  /**
   * Null before the first run, and also when the last insertion reported no node range.
   */
  public BoundaryContainer getNodeRange() {
    //------------------------------------------------------------------------
    // Return clone of internal range to avoid that returned range is modified
    if (this.nodeRange != null) {
      return (BoundaryContainer)this.nodeRange.cloneRange();
    }
    else {
      return null;
    }
  }

  public BoundaryContainer getInsertionRange() {
    //------------------------------------------------------------------------
    // Return clone of internal range to avoid that returned range is modified
    if (this.insertionRange != null) {
      return (BoundaryContainer)this.insertionRange.cloneRange();
    }
    else {
      return null;
    }
  }

  /**
   * Nothing is edited when no node is set. Ranges are chosen in this order: the single range, then
   * the range list, then the caret's selection list, then the caret's selection when it only has a
   * dot. With no caret selection and no dot, nothing happens.
   */
  public void performEditOperation() {
    //------------------------------------------------------------------------
    // Reset results of previous insertion
    this.resetResults();
    //------------------------------------------------------------------------
    // Execute replacement
    try {
      //----------------------------------------------------------------------
      // Initialize internal values
      //----------------------------------------------------------------------
      this.activeEditorKit = this.getEditorKit();
      //----------------------------------------------------------------------
      // Replace the given ranges or the caret selection
      //----------------------------------------------------------------------
      if (node != null) {
        if (this.range != null) {
          this.replaceRanges(new Range[] {range});
        }
        else
          if (this.rangeList != null) {
            this.replaceRanges(this.rangeList);
          }
          else {
            // The caret is only consulted when neither a range nor a range list was supplied.
            Caret caret = this.getCaret();
            if (caret.hasSelection()) {
              this.replaceRanges(caret.getSelectionList());
            }
            else
              if (caret.hasDot()) {
                this.replaceRanges(new Range[] {caret.getSelection()});
              }
          }
      }
    }
    finally {
      //----------------------------------------------------------------------
      // Clear internal values
      //----------------------------------------------------------------------
      this.clearState();
    }
    //------------------------------------------------------------------------
    return;
  }

  /**
   * Only the first range decides the replacement type and the insertion point; the other ranges
   * are only deleted. A null or empty array, or a null first range, leaves the document unchanged.
   */
  private void replaceRanges(Range[] rangeList) {
    if ((rangeList != null) && (rangeList.length > 0)) {
      Range range = rangeList[0];
      if (range != null) {
        //----------------------------------------------------------------------
        // Insert fragment at first range of ranges to be replaced
        //----------------------------------------------------------------------
        ReplacementDescriptor repl = this.describeReplacement(range, this.node);
        // Unless describeReplacement classed the range as SAME_BLOCK_TYPE, the insertion point
        // moves to the start of the first editable element inside the range.
        BoundaryPoint insertionStart = this.findInsertionStart(range, repl.replacementType != SAME_BLOCK_TYPE);
        //----------------------------------------------------------------------
        // Preset boundary list with all native boundaries plus boundaries of ranges to be replaced
        this.initBoundaryList();
        //----------------------------------------------------------------------
        this.boundaryContainers.add(rangeList);
        //----------------------------------------------------------------------
        this.initInsertion();
        // The insertion runs before anything is deleted, at the chosen start point. It uses the
        // same word separator, format, table, provider, read-only and recorder settings as this
        // operation.
        this.insertion.setPosition(insertionStart);
        this.insertion.setNode(this.node);
        this.insertion.setAdjustWordSeparators(this.adjustWordSeparators);
        this.insertion.setApplyInlineFormats(applyInlineFormats);
        this.insertion.setTableComposeType(tableComposeType);
        this.insertion.setNodeProvider(nodeProvider);
        this.insertion.setIgnoreReadOnly(getIgnoreReadOnly());
        this.insertion.setRecorder(getRecorder());
        //----------------------------------------------------------------------
        this.insertion.performEditOperation();
        //----------------------------------------------------------------------
        // Quit replacement if insertion failed
        this.nodeRange = this.insertion.getNodeRange();
        this.insertionRange = this.insertion.getInsertionRange();
        // Unless both result ranges are present, the insertion counts as failed and nothing is
        // deleted; the getters still return whatever the insertion reported.
        if ((this.nodeRange != null) && (this.insertionRange != null)) {
          //----------------------------------------------------------------------
          // Add ranges of insertion to boundaries
          this.boundaryContainers.add(this.nodeRange);
          this.boundaryContainers.add(this.insertionRange);
          //----------------------------------------------------------------------
          // Modify first range of range list to start at start of new Node end at end of original range
          RangeToolkit.union(range, this.nodeRange, range);
          //----------------------------------------------------------------------
          // Compute set of ranges to be deleted
          RangeSet deletionRangeSet = this.computeDeletionSet(rangeList);
          // A null set means nothing of the ranges remains outside the inserted content, so only
          // the insertion takes effect.
          if (deletionRangeSet != null) {
            //----------------------------------------------------------------------
            // Delete previous ranges
            //----------------------------------------------------------------------
            this.initDeletion();
            this.deletion.setRangeList(deletionRangeSet.toArray());
            this.deletion.setAdjustWordSeparators(this.adjustWordSeparators);
            // Space normalization during deletion is switched off when the inline toolkit finds
            // its NBSP handler within the inserted node range.
            this.deletion.setNormalizeSpaces(!this.activeEditorKit.getInlineToolkit().contains(this.nodeRange, InlineToolkit.NBSP_HANDLER, true));
            this.deletion.setIgnoreReadOnly(getIgnoreReadOnly());
            this.deletion.setRecorder(getRecorder());
            //----------------------------------------------------------------------
            this.deletion.performEditOperation();
          }
        }
      }
    }
    //------------------------------------------------------------------------
    return;
  }

  /**
   * SPANNING_TYPE is the default and is kept for node type 0. Node types 2 and 3 give
   * SINGLE_BLOCK_TYPE only when the element range has type 1. Any other non-zero node type gives
   * SAME_BLOCK_TYPE when both range ends are Blocks under the same editable root.
   */
  private ReplacementDescriptor describeReplacement(Range range, Node newNode) {
    ReplacementDescriptor decriptor = new ReplacementDescriptor();
    //----------------------------------------------------------------------
    // Compute replacement range
    //----------------------------------------------------------------------
    decriptor.elementRange = new ElementRange(this.activeEditorKit, range);
    //----------------------------------------------------------------------
    // Compute node type
    //----------------------------------------------------------------------
    ElementInfo elementInfo = new ElementInfo(this.activeEditorKit);
    decriptor.nodeType = elementInfo.getElementType(newNode);
    //----------------------------------------------------------------------
    // Compute replacement type
    //----------------------------------------------------------------------
    decriptor.replacementType = SPANNING_TYPE;
    if (decriptor.nodeType != 0) {
      if ((decriptor.nodeType == 2) || (decriptor.nodeType == 3)) {
        int rangeType = decriptor.elementRange.getType();
        if (rangeType == 1) {
          decriptor.replacementType = SINGLE_BLOCK_TYPE;
        }
      }
      else {
        BoundaryContainer startE = decriptor.elementRange.getStartElement(true);
        BoundaryContainer endE = decriptor.elementRange.getEndElement(true);
        if ((startE instanceof Block) && (endE instanceof Block)) {
          //----------------------------------------------------------------------
          // Find roots which are editable
          BlockLevelIterator ble = this.activeEditorKit.getBlockLevelIterator();
          BoundaryContainer startRoot = ble.getParent(startE, BlockLevelConfig.EDIT_ROOTS);
          BoundaryContainer endRoot = ble.getParent(endE, BlockLevelConfig.EDIT_ROOTS);
          // startRoot must be non-null, so two ends without an editable root never count as the
          // same block.
          if ((startRoot != null) && startRoot.equals(endRoot)) {
            decriptor.replacementType = SAME_BLOCK_TYPE;
          }
        }
      }
    }

    //----------------------------------------------------------------------
    return decriptor;
  }

  /**
   * When findEditable is set, returns the start of the first editable element found between the
   * range's start and end. Otherwise, or when no such element is found, it returns the range's own
   * start. A null range gives null.
   */
  private BoundaryPoint findInsertionStart(Range range, boolean findEditable) {
    if (range != null) {
      if (findEditable) {
        //----------------------------------------------------------------------
        // Find first editable element in range
        BoundaryContainer firstEditable = this.activeEditorKit.getEditableElementIterator().next(range.getStartContainer(), range.getStartOffset(), EditableElementConfig.ALL, null, range.getEndContainer(), range.getEndOffset());
        if (firstEditable != null) {
          return firstEditable.getStartBoundaryPoint();
        }
      }
      return BoundaryPoint.create(range, true);
    }
    else {
      return null;
    }
  }

  /**
   * Example: the first range runs from a to z and the new node sits at e to f. Subtracting the
   * node leaves a..e and f..z, and subtracting a..e leaves only f..z to delete, so content before
   * the insertion point is kept. The other ranges in the list lose only the parts that overlap the
   * node range.
   */
  private RangeSet computeDeletionSet(Range[] rangeList) {
    //----------------------------------------------------------------------
    // Create set
    RangeSet deletionSet = new RangeSet(rangeList);
    //----------------------------------------------------------------------
    // Subtract inserted range from deletion set
    deletionSet.sub(this.nodeRange);
    //----------------------------------------------------------------------
    // Subtract beginning of first range from deletion set
    Range firstRange = rangeList[0];
    deletionSet.sub(firstRange.getStartContainer(), firstRange.getStartOffset(), this.nodeRange.getStartContainer(), this.nodeRange.getStartOffset());
    //----------------------------------------------------------------------
    // Return deletion set
    if (deletionSet.hasContent()) {
      return deletionSet;
    }
    else {
      return null;
    }
  }

  /**
   * The InsertionCaretUpdate is created lazily. createDefaultCaretUpdate later returns this same
   * object, so a value set here also applies to the default caret update.
   */
  public void setCaretUpdate(int caretUpdate) {
    if (this.insertionCaretUpdate == null) {
      this.insertionCaretUpdate = new InsertionCaretUpdate();
    }
    this.insertionCaretUpdate.setCaretUpdate(caretUpdate);
    return;
  }

  /**
   * Returns 5 while no caret update object has been created.
   */
  public int getCaretUpdate() {
    if (this.insertionCaretUpdate != null) {
      return this.insertionCaretUpdate.getCaretUpdate();
    }
    else {
      //------------------------------------------------------------------------
      // Return default
      return 5;
    }
  }

  protected CaretUpdate createDefaultCaretUpdate() {
    if (this.insertionCaretUpdate == null) {
      this.insertionCaretUpdate = new InsertionCaretUpdate();
    }
    return this.insertionCaretUpdate;
  }

  /**
   * Only the results are reset here; the inputs are cleared separately by clearState after the
   * run.
   */
  private void resetResults() {
    this.nodeRange = null;
    this.insertionRange = null;
    return;
  }

  /**
   * Editor kit, range, range list and node are dropped after every run, while the flags, node
   * provider, table compose type and caret update persist. The boundary list is emptied but kept,
   * since the helpers still hold it.
   */
  private void clearState() {
    this.activeEditorKit = null;
    this.range = null;
    this.rangeList = null;
    this.node = null;
    if (this.boundaryContainers != null) {
      this.boundaryContainers.clear();
    }
    return;
  }

  /**
   * The operation's own boundary container list is added as a single element, not element by
   * element, and only when one exists.
   */
  private void initBoundaryList() {
    if (this.boundaryContainers == null) {
      this.boundaryContainers = new ArrayList();
    }
    else {
      this.boundaryContainers.clear();
    }
    List nativeBoundaries = this.getBoundaryContainerList();
    if (nativeBoundaries != null) {
      this.boundaryContainers.add(nativeBoundaries);
    }
    return;
  }

  /**
   * The editor kit and boundary list are bound only when the Insertion is first created, with
   * position normalization disabled.
   */
  private void initInsertion() {
    if (this.insertion == null) {
      this.insertion = new Insertion(this.activeEditorKit);
      this.insertion.setBoundaryContainerList(this.boundaryContainers);
      this.insertion.setNormalizePosition(false);
    }
    return;
  }

  /**
   * Range normalization is disabled for the Deletion; like the Insertion, it is bound to the kit
   * and the boundary list only once.
   */
  private void initDeletion() {
    if (this.deletion == null) {
      this.deletion = new Deletion(this.activeEditorKit);
      this.deletion.setBoundaryContainerList(this.boundaryContainers);
      this.deletion.setNormalizeRange(false);
    }
    return;
  }

  //==========================================================================
  // Inner class
  //==========================================================================
  static final class ReplacementDescriptor {

    /**
     * One of the type constants, set by describeReplacement.
     */
    public int replacementType;

    /**
     * Element type of the new node as returned by ElementInfo; a value of 0 keeps the replacement
     * spanning.
     */
    public int nodeType;

    /**
     * Element range built from the first target range.
     */
    public ElementRange elementRange;

  }
}
