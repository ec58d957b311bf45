/*
 * Moves XML content between an EditorComponent and Swing's copy, paste and drag-and-drop
 * machinery. createTransferable records the caret selection in selectionRanges and asks the
 * ExportHandler for a Transferable. It then tags that Transferable with a generated document id.
 * importData asks the ImportHandler for an ImportResult and maps its ranges into the target
 * document, then inserts the cloned fragment: as a paste at the caret when no transfer from this
 * handler is open, or as a move when selectionRanges is set. exportDone then ends the move,
 * deletes the source for a MOVE dropped elsewhere, and always clears the shared state
 * (selectionRanges, movingSelection, insertedRange).
 */
package com.dallator.edf.transfer;

import com.dallator.edf.EditableElementConfig;
import com.dallator.edf.EditableElementIterator;
import com.dallator.edf.EditorComponent;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.editop.Deletion;
import com.dallator.edf.editop.ElementRange;
import com.dallator.edf.editop.Insertion;
import com.dallator.edf.editop.NodeProvider;
import com.dallator.edf.editop.Replacement;
import com.dallator.edf.inline.InlineToolkit;
import com.dallator.edf.lists.ListToolkit;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.util.awt.AttributeDecorator;
import com.dallator.util.awt.AttributedTransferable;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.RangeExtractor;
import com.dallator.util.dom.RangeSet;
import com.dallator.util.dom.RangeToolkit;
import com.dallator.util.dom.TreePath;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.dom.undo.UndoableEditManager;

import java.awt.Cursor;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * XMLTransferHandler provides the functionality for drag & drop, paste, and copy. 
 * Clients may add the handler to an arbitrary Swing component. 
 * However, the Swing component must be an instance of com.dallator.edf.EditorComponent.
 *
 */

public class XMLTransferHandler extends TransferHandler {

  /**
   * Shown while exporting, importing or ending a move; each caller saves the previous cursor and
   * puts it back afterwards.
   */
  private static final Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
  /**
   * MIME type of the extra flavor added by attachExportInfo; its data is a single
   * properties-format line built by documentIdLine and parsed again by readTransferInfo.
   */
  private static final String transferInfoFlavor = "application/vnd.dallator.edf.transfer.info; class=java.lang.String";
  private static final String documentIdKey = "document-id";

  private ImportHandler importHandler;
  private ExportHandler exportHandler;

  /**
   * Set by createTransferable and cleared in exportDone's finally block; while non-null,
   * importData treats a drop as a move of this selection rather than a paste.
   */
  private BoundaryContainer[] selectionRanges;
  /**
   * Range of the nodes inserted by importMove; finishMove subtracts it from the source ranges so
   * the move deletion does not remove the new copy.
   */
  private BoundaryContainer insertedRange;
  /**
   * Set by importData just before importMove; it makes exportDone call finishMove instead of
   * deleteSelection.
   */
  private boolean movingSelection;

  /**
   * Id and single-inline flag of the latest export, reused across exports; null when that export
   * could not carry the info flavor, which turns off word-separator adjustment on import.
   */
  private ExportData exportInfo;

  /**
   * Creates a new XMLTransferHandler. 
   */

  public XMLTransferHandler() {
    super();
  }

  /**
   * Sets the handler that handles import of data to add to the DOM.  
   *
   * @param importHandler   A ImportHandler
   */

  public void setImportHandler(ImportHandler importHandler) {
    this.importHandler = importHandler;
  }

  /**
   * Returns the current ImportHandler.  
   *
   * @return ImportHandler  The currently installed ImportHandler
   */

  public ImportHandler getImportHandler() {
    return importHandler;
  }

  /**
   * Sets the handler that provides data to export from the DOM.  
   *
   * @param exportHandler   A ExportHandler
   */

  public void setExportHandler(ExportHandler exportHandler) {
    this.exportHandler = exportHandler;
  }

  /**
   * Returns the current ExportHandler.  
   *
   * @return ExportHandler  The currently installed ExportHandler
   */

  public ExportHandler getExportHandler() {
    return exportHandler;
  }

  /**
   * Checks if this component can import a given DataFlavor. 
   *
   * @param comp   The component to be used to import data
   * @param flavors  An array of available MIME types. Each is offered to the installed ImportHandler.
   * @return boolean  A flag indicating if data of a given flavor if acceptable
   */
  
  public boolean canImport(JComponent comp, DataFlavor[] flavors) {
    try {
      // Rejects when the component, the flavor list or the ImportHandler is missing; a disabled,
      // read-only or caret-less editor is rejected next.
      if (!(comp instanceof EditorComponent) || flavors == null || importHandler == null) return false;

      EditorComponent xmlComp = (EditorComponent) comp;
      Caret caret = xmlComp.getCaret();
      if (!xmlComp.isEnabled() || !xmlComp.isEditable() || caret == null || !caret.hasDot()) return false;

      // If a selection is being modified, the caret must not be in the selection range.
      if (selectionRanges != null && BoundaryContainer.contains(selectionRanges, caret.getDot())) return false;

      // Accepts as soon as the ImportHandler takes any one of the offered flavors.
      for (int i = 0; i < flavors.length; i++) {
        if (importHandler.canImport(flavors[i])) {
          return true;
        }
      }

      return false;
    } catch (Throwable t) {
      t.printStackTrace();
      return false;
    }
  }

  /**
   * Returns the allowable source actions of a given JComponent. 
   * This depends on whether the component is enabled and editable: 
   *   <ul>
   *     <li>TransferHandler.NONE if the component is disabled or no ImportHandler is installed
   *     <li>TransferHandler.COPY if the component is not editable
   *     <li>TransferHandler.COPY_OR_MOVE otherwise
   *   </ul>
   *
   * @param comp   The JComponent for which we must determine the available actions 
   * (must be an instance of EditorComponent)
   */

  public int getSourceActions(JComponent comp) {
    try {
      // Without an ImportHandler no action is offered, not even copying from a read-only
      // component.
      if (!(comp instanceof EditorComponent) || importHandler == null) return NONE;

      EditorComponent xmlComp = (EditorComponent) comp;
      if (!xmlComp.isEnabled()) return NONE;
      return (xmlComp.isEditable() ? COPY_OR_MOVE : COPY);
    } catch (Throwable t) {
      t.printStackTrace();
      return NONE;
    }
  }

  /**
   * Records the selection as the pending transfer source before exporting, so a later importData
   * into this component performs a move.
   */
  protected Transferable createTransferable(JComponent comp) {
    try {
      if (!(comp instanceof EditorComponent)) return null;

      EditorComponent xmlComp = (EditorComponent) comp;
      if (!xmlComp.isEnabled()) return null;

      Caret caret = xmlComp.getCaret();
      if (caret == null || !caret.hasSelection()) return null;

      BoundaryContainer[] selection = caret.getSelectionList();
      if (selection == null) return null;

      BoundaryContainer.setDirections(selection, true, false);
      // Stored before the ExportHandler check; even when no Transferable is produced, only
      // exportDone's finally block clears it.
      selectionRanges = selection;
      movingSelection = false;

      if (exportHandler == null) return null;

      ExportParam param = new ExportParam();
      try {
        param.setComponent(xmlComp);
        param.setDocument(xmlComp.getDocument());
        param.setRanges(selectionRanges);
  
        // The inner catch swallows export failures, so the cursor is always restored and null is
        // returned instead.
        Cursor cc = getCursorSafely(xmlComp);
        setCursorSafely(xmlComp, waitCursor);
        Transferable result = null;
        try {
          result = exportHandler.exportData(param);
          attachExportInfo(result, xmlComp);
        } catch (Throwable t) {
          t.printStackTrace();
        }
        setCursorSafely(xmlComp, cc);
        return result; 
      } finally {
        // The ExportParam is released whether or not the export succeeded.
        param.release();
      }
    } catch (Throwable t) {
      t.printStackTrace();
      return null;
    }
  }

  /**
   * Chooses between a paste at the caret and a move of this handler's own selection, based on
   * whether selectionRanges is set.
   */
  public boolean importData(JComponent comp, Transferable t) {
    boolean result = false;
    try {
      if (!(comp instanceof EditorComponent) || t == null || importHandler == null) return false;

      EditorComponent xmlComp = (EditorComponent) comp;
      if (!xmlComp.isEnabled() || !xmlComp.isEditable()) return false;

      Cursor cc = getCursorSafely(xmlComp);
      setCursorSafely(xmlComp, waitCursor);
      if (selectionRanges == null) {
        try {
          result = pasteAtCaret(xmlComp, t);
        } catch (Throwable ex) {
          ex.printStackTrace();
        }
      } else {
        // Set before the move is attempted, so exportDone takes the finishMove path for this
        // transfer.
        movingSelection = true;
        try {
          result = importMove(xmlComp, t);
        } catch (Throwable ex) {
          ex.printStackTrace();
        }
      }
      setCursorSafely(xmlComp, cc); 
    } catch (Throwable ex) {
      ex.printStackTrace();
    }
    return result;
  }

  public boolean importData(JComponent comp, Transferable t, Map transferProperties) {
    // Wrap the Transferable so that the transfer properties are passed on to the ImportHandler.
    return importData(comp, new AttributeDecorator(t, transferProperties));
  }

  /**
   * Runs after the drop ends; its finally block resets the transfer state even when it returns
   * early because data is null.
   */
  protected void exportDone(JComponent comp, Transferable data, int action) {
    try {
      if (!(comp instanceof EditorComponent) || data == null) return;

      EditorComponent xmlComp = (EditorComponent) comp;
      if (!xmlComp.isEnabled() || !xmlComp.isEditable() || selectionRanges == null) return;
      // A move inside this component is ended by finishMove, which handles both COPY and MOVE
      // actions.
      if (movingSelection) {
        Cursor cc = getCursorSafely(xmlComp);
        setCursorSafely(xmlComp, waitCursor);
        try {
          finishMove(xmlComp, action);
        } catch (Throwable t) {
          t.printStackTrace();
        }
        setCursorSafely(xmlComp, cc);
      } else if (action == MOVE) {
        Cursor cc = getCursorSafely(xmlComp);
        setCursorSafely(xmlComp, waitCursor);
        try {
          deleteSelection(xmlComp);
        } catch (Throwable t) {
          t.printStackTrace();
        }
        setCursorSafely(xmlComp, cc);
      }
    } catch (Throwable t) {
      t.printStackTrace();
    } finally {
      selectionRanges = null;
      movingSelection = false;
    }
  }
  
  /**
   * Moves the current selection of the EditorComponent to a specified position.
   * This method can be used to implement application-specific moves of selection 
   * from one node to another.
   *
   * @param comp   A EditorComponent instance
   * @param position  A specification of the target position 
   */
  
  public void moveTo(EditorComponent comp, BoundaryPoint position) {
    // Replays a drag in code: createTransferable records the selection, the caret is moved to the
    // target, and importData then takes the move path because selectionRanges is set.
    if (comp == null || position == null) return;

    Transferable transferable = createTransferable(comp);
    if (transferable == null) return;

    // The caret moves only after the selection has been captured; a target inside the selection
    // makes importMove refuse the move.
    comp.getCaret().move(position);
    if (importData(comp, transferable)) {
      exportDone(comp, transferable, TransferHandler.MOVE);
    } else {
      // On failure exportDone gets null data, so it does nothing but reset the transfer state.
      exportDone(comp, null, TransferHandler.NONE);
    }
  }

  /**
   * With a selection, the imported fragment replaces every selected range; otherwise it is
   * inserted at the caret dot.
   */
  private boolean pasteAtCaret(EditorComponent comp, Transferable t) { 
    if (comp == null) return false;

    Caret caret = comp.getCaret();
    XMLEditorKit editorKit = comp.getEditorKit();
    if (caret == null || editorKit == null) return false;

    if (caret.hasSelection()) {
      BoundaryContainer[] deletions = caret.getSelectionList();
      if (deletions != null) {

        // Commits the open undo group first, so the paste becomes a separate undo step.
        endUndoEdit(comp);
        ImportData data = buildImportData(comp, t);
        if (data != null) {
          Replacement replacement = new Replacement(editorKit);           
          replacement.setRangeList(deletions);
          replacement.setNode(data.fragment);
          replacement.setNodeProvider(data.nodeProvider);
          replacement.setAdjustWordSeparators(data.adjustWordSeparators);
          replacement.setTableComposeType(data.tableComposeType);
          replacement.setStartUndoType(0);
          replacement.setRecorderByChangeToolkit();

          replacement.perform();
          return true;
        }
      }
    } else if (caret.hasDot()) {
      BoundaryPoint position = caret.getDot();
      if (position == null) return false;

      endUndoEdit(comp);
      ImportData data = buildImportData(comp, t);
      if (data != null) {
        Insertion insertion = new Insertion(editorKit);
        insertion.setPosition(position);
        insertion.setNode(data.fragment);
        insertion.setNodeProvider(data.nodeProvider);
        insertion.setAdjustWordSeparators(data.adjustWordSeparators);
        // Inline formats at the caret are applied only to text/plain data; the replacement path
        // does not set this.
        insertion.setApplyInlineFormats(isPlainText(data.flavor));
        insertion.setTableComposeType(data.tableComposeType);
        insertion.setStartUndoType(0);
        insertion.setRecorderByChangeToolkit();

        insertion.perform();
        return true;
      }
    }
    return false;
  }

  /**
   * Inserts the dragged content at the caret while the source ranges are still in place;
   * finishMove later decides whether to delete them.
   */
  private boolean importMove(EditorComponent comp, Transferable t) {
    if (comp == null || selectionRanges == null) return false;

    Caret caret = comp.getCaret();
    XMLEditorKit editorKit = comp.getEditorKit();
    if (caret == null || !caret.hasDot() || editorKit == null) return false;

    BoundaryPoint position = caret.getDot();
    // A drop inside the dragged selection is refused.
    if (BoundaryContainer.contains(selectionRanges, position)) return false;

    endUndoEdit(comp);
    ImportData data = buildImportData(comp, t);
    if (data != null) {
      // The whole selection array goes into the list as one element.
      ArrayList deletions = new ArrayList();
      deletions.add(selectionRanges);
  
      Insertion insertion = new Insertion(editorKit);
      insertion.setPosition(position);
      insertion.setNode(data.fragment);
      insertion.setNodeProvider(data.nodeProvider);
      insertion.setAdjustWordSeparators(data.adjustWordSeparators);
      insertion.setApplyInlineFormats(isPlainText(data.flavor));
      insertion.setTableComposeType(data.tableComposeType);
      insertion.setCaretUpdate(7);
      // This insertion and the deletion in finishMove both carry the undo name "Move".
      insertion.setPresentationName("Move");
      insertion.setStartUndoType(0);
      insertion.setEndUndoType(0);
      insertion.setBoundaryContainerList(deletions);
      insertion.setRecorderByChangeToolkit();

      insertion.perform();
      // Saved for finishMove, which runs from exportDone after this drop.
      insertedRange = insertion.getNodeRange();
      return true;
    }
    return false;
  }

  private void finishMove(EditorComponent comp, int action) {
    if (comp == null || selectionRanges == null) return;

    // For COPY the source stays and the open undo group is committed; for MOVE the source ranges
    // minus the inserted range are deleted.
    if (action == COPY) {
      comp.getUndoableEditManager().commitGroup();
    } else if (action == MOVE) {
      XMLEditorKit editorKit = comp.getEditorKit();
      if (editorKit == null) return;

      // Subtracting insertedRange keeps the new copy safe when it overlaps the original selection.
      RangeSet ranges = new RangeSet();
      ranges.addAll(selectionRanges);
      ranges.sub(insertedRange);

      Deletion deletion = new Deletion(editorKit);
      deletion.setPresentationName("Move");
      deletion.setStartUndoType(0);
      deletion.setRangeList(ranges.toArray());
      deletion.setAdjustWordSeparators(true);
      deletion.setCaretUpdate(1);
      deletion.setRecorderByChangeToolkit();
      deletion.perform();
    }
  }

  /**
   * Deletes the whole recorded selection after its content was moved to another target.
   */
  private void deleteSelection(EditorComponent comp) {
    if (comp == null || selectionRanges == null) return;

    Deletion deletion = new Deletion(comp.getEditorKit());
    deletion.setRangeList(selectionRanges);
    deletion.setAdjustWordSeparators(true);
    deletion.setRecorderByChangeToolkit();
    deletion.perform();
  }

  /**
   * Only DefaultExportHandler.TransferableImpl can take an extra flavor; any other result resets
   * exportInfo, so no import can count as a same-source move.
   */
  private void attachExportInfo(Transferable t, EditorComponent comp) {
    if (!(t instanceof DefaultExportHandler.TransferableImpl)) {
      exportInfo = null;
    } else {
      // A new id is made for each export, so only a Transferable from the latest export matches in
      // isSameSourceMove.
      String id = UIDFactory.create();
      if (exportInfo == null) exportInfo = new ExportData();
      exportInfo.documentId = id;
      exportInfo.singleInline = isSingleInlineRange(selectionRanges, comp);
      String value = documentIdLine(id);

      DefaultExportHandler.TransferableImpl xt = (DefaultExportHandler.TransferableImpl) t;
      xt.addFlavor(new DefaultExportHandler.DataFlavorImpl(transferInfoFlavor, "EDF Transfer Info", value));
    }
  }

  /**
   * Requires exactly one selected range of ElementRange type 1, and looks at the editable elements
   * inside and outside each end of its first block fragment.
   */
  private boolean isSingleInlineRange(BoundaryContainer[] selectionList, EditorComponent component) {
    if (selectionList == null || selectionList.length != 1 || component == null) return false;
    XMLEditorKit editorKit = component.getEditorKit();
    if (editorKit == null) return false;

    ElementRange selectionRange = new ElementRange(editorKit, selectionList[0]);
    if (selectionRange.getType() != 1) return false;
      
    Block block = selectionRange.getStartBlock(true);
    // Each end is checked twice: at the editable element just inside the range, and at the
    // neighbouring inline element found by the iterator.
    BoundaryContainer fragment = selectionRange.getStartFragment(true);
    BoundaryPoint start = fragment.getStartBoundaryPoint();
    BoundaryPoint end = fragment.getEndBoundaryPoint();
    BoundaryContainer startInside = block.getEditableElement(start, false);
    BoundaryContainer startOutside = block.getEditableElement(start, true);
    BoundaryContainer endInside = block.getEditableElement(end, false);
    BoundaryContainer endOutside = block.getEditableElement(end, true);

    InlineToolkit inlineToolkit = editorKit.getInlineToolkit();
    EditableElementIterator iterator = editorKit.getEditableElementIterator();
    // The range counts as inline content if all of the following conditions apply.
    //   - The fragment passes the inline toolkit's content check.
    //   - The start has a word boundary followed by non-space inline content.
    //   - The end is preceded by non-space inline content followed by a word boundary. 
    return
        inlineToolkit.contains(block, fragment, InlineToolkit.CONTENT_HANDLER, false) &&
        (
            isStartBoundary(startInside, startOutside, inlineToolkit) ||
            isStartBoundary(startOutside, iterator.next(startOutside.getEndBoundaryPoint(), EditableElementConfig.INLINE_ONLY), inlineToolkit)
        ) && 
        (
            isEndBoundary(iterator.previous(endInside.getStartBoundaryPoint(), EditableElementConfig.INLINE_ONLY), endInside, inlineToolkit) ||
            isEndBoundary(endInside, endOutside, inlineToolkit)
        );
  }

  /**
   * A missing element before the range counts as a boundary. For example, selecting "bar" in "foo
   * bar baz" passes, because a space comes before it and "b" is not a space.
   */
  private boolean isStartBoundary(BoundaryContainer before, BoundaryContainer after, InlineToolkit inlineToolkit) {
    return (before == null || inlineToolkit.isSpaceOrNBSP(before) || inlineToolkit.isLineBreakElement(before)) && 
           !inlineToolkit.isSpaceOrNBSP(after);
  }

  /**
   * Mirror of isStartBoundary: non-space content must end the range, then a space, a line break or
   * the end of the content must follow.
   */
  private boolean isEndBoundary(BoundaryContainer before, BoundaryContainer after, InlineToolkit inlineToolkit) {
    return !inlineToolkit.isSpaceOrNBSP(before) &&
           (after == null || inlineToolkit.isSpaceOrNBSP(after) || inlineToolkit.isLineBreakElement(after));
  }

  /**
   * Builds a line such as "document-id = <id>", in the key = value form that Properties.load
   * reads.
   */
  private String documentIdLine(String documentId) {
    StringBuffer result = new StringBuffer();
    result.append(documentIdKey);
    result.append(" = ");
    result.append(documentId);
    return result.toString();
  }

  /**
   * Result of buildImportData, read by pasteAtCaret and importMove to set up their Insertion or
   * Replacement.
   */
  static final class ImportData {
    DataFlavor flavor;
    DocumentFragment fragment;
    NodeProvider nodeProvider;
    boolean adjustWordSeparators;
    int tableComposeType;
  }

  /**
   * Recorded by attachExportInfo at export time and compared by isSameSourceMove at import time.
   */
  static final class ExportData {
    String documentId;
    boolean singleInline;
  }

  /**
   * Runs the ImportHandler, maps its ranges into this component's document and gathers what the
   * edit operations need; null means there is nothing to insert.
   */
  private ImportData buildImportData(EditorComponent comp, Transferable t) {
    if (importHandler == null) return null;
    XMLEditorKit editorKit = comp.getEditorKit();
    PSVIDocumentImplExt document = comp.getDocument();

    ImportParam param = new ImportParam();
    try {
      param.setComponent(comp);
      param.setTransferable(t);
      // Properties exist only for an AttributedTransferable, such as the AttributeDecorator built
      // by the three-argument importData.
      param.setProperties(attributesOf(t));

      ImportResult importResult = importHandler.importData(param);
      // A null result means the handler declined the data; the callers then return false.
      if (importResult == null) return null;
      try {
        ImportData result = new ImportData();
        result.flavor = importResult.getDataFlavor();

        // Make sure caches in the source document are removed before importing into the target document.
        comp.getStyledDocument().refreshTree(importResult.getDocument());
        importResult.clearStyledDocument(); 

        // The ranges refer to the import document, so they are moved into the target document
        // before any content is cloned.
        BoundaryContainer[] ranges = translateRanges(importResult.getDocument(), document, importResult.getRanges());
        if (ranges == null || ranges.length <= 0) return null;

        result.fragment = extractFragment(ranges);
        result.nodeProvider = new ImportNodeProvider(editorKit, ranges);
        result.adjustWordSeparators = isSameSourceMove(t, editorKit);
        result.tableComposeType = tableComposeTypeFor(ranges, editorKit);
        return result;
      } finally {
        // The import result is released once its ranges have been translated and its fragment
        // cloned, also when returning early with null.
        importResult.release();
      }
    } finally {
      param.release();
    }
  }

  /**
   * Imports a copy of the source root into the target, switched to the target's namespace, then
   * maps each range's ends into that copy by tree path. A null range stays null in the result.
   */
  private BoundaryContainer[] translateRanges(Document src, Document target, BoundaryContainer[] ranges) {
    if (src == null || target == null || ranges == null) return null;
    Node root = src.getDocumentElement();
    String sourceNS = root.getNamespaceURI();
    String targetNS = target.getDocumentElement().getNamespaceURI();
    // The copy is made even when ranges is empty, since the count is checked afterwards.
    Node importedRoot = target.importNode(DOMToolkit.changeNamespace(root, targetNS, sourceNS, true), true);

    int count = ranges.length;
    if (count <= 0) return null;

    BoundaryContainer[] result = new BoundaryContainer[count];
    TreePath path = new TreePath();
    for (int i = 0; i < count; i++) {
      BoundaryContainer range = ranges[i];
      if (range != null) {
        result[i] = new BoundaryContainer();

        // Paths are taken in the source document and resolved against the imported copy.
        path.setPath(root, range.getStartBoundaryPoint());
        result[i].setStartBoundaryPoint(path.getBoundaryPoint(importedRoot));

        path.setPath(root, range.getEndBoundaryPoint());
        result[i].setEndBoundaryPoint(path.getBoundaryPoint(importedRoot));
      }
    }
    return result;
  }

  /**
   * All ranges are cloned into one DocumentFragment, so several selections are pasted as a single
   * node list.
   */
  private DocumentFragment extractFragment(BoundaryContainer[] ranges) {
    RangeExtractor extractor = new RangeExtractor();
    extractor.setFragmentOnly(true);
    return extractor.cloneContents(ranges);
  }

  /**
   * True only when separator adjustment is turned on, the Transferable carries the id of this
   * handler's latest export, and that export was a single inline range. Data from another
   * application has no info flavor and gives false.
   */
  private boolean isSameSourceMove(Transferable t, XMLEditorKit editorKit) {
    if (t == null || exportInfo == null || !editorKit.getInlineToolkit().getAdjustWordSeparators()) return false;

    Properties props = readTransferInfo(t);
    if (props == null) return false;
    String id = props.getProperty(documentIdKey);
    if (id == null || !id.equals(exportInfo.documentId)) return false;
    return exportInfo.singleInline;
  }

  /**
   * Uses the first flavor with the info MIME type; a non-String value gives null, and a read or
   * parse failure is rethrown as a RuntimeException.
   */
  private Properties readTransferInfo(Transferable t) {
    if (t == null) return null;
    DataFlavor[] flavors = t.getTransferDataFlavors();
    for (int i = 0; i < flavors.length; i++) {
      DataFlavor f = flavors[i];
      if (!f.isMimeTypeEqual(transferInfoFlavor)) continue;
      try {
        Object value = t.getTransferData(f);
        if (value instanceof String == false) return null;
        // String.getBytes can only fail if UTF-8 is unknown. Something serious must then be wrong with the Java run-time environment.
        Properties result = new Properties();
        result.load(new ByteArrayInputStream(((String) value).getBytes("UTF-8")));
        return result;
      } catch (Throwable ex) {
        throw new RuntimeException(ex);
      }
    }
    return null; 
  }

  /**
   * Returns 2 as soon as any range holds a table row, otherwise 1, including for null ranges.
   */
  private int tableComposeTypeFor(BoundaryContainer[] ranges, XMLEditorKit editorKit) {
    if (ranges != null) {
      TableToolkit tableToolkit = editorKit.getTableToolkit();
      for (int i = 0; i < ranges.length; i++) {
        if (containsTableRow(ranges[i], tableToolkit)) {
          return 2;
        }
      }
    }
    return 1;
  } 

  /**
   * Only non-collapsed fragment ranges are scanned; the walk follows siblings from the first node
   * after the start to the first node before the end.
   */
  private boolean containsTableRow(BoundaryContainer bc, TableToolkit tableToolkit) {
    if (!RangeToolkit.isFragment(bc) || bc.getCollapsed()) return false;
    Node start = bc.getFirstNodeAfterStart();
    Node end = bc.getFirstNodeBeforeEnd();
    // An end node before the start node means the range holds no whole node.
    if (DOMToolkit.compareSiblings(end, start) < 0) return false;
    while (start != null) {
      if (tableToolkit.hasTableRowName(start)) return true;
      if (start == end) return false;
      start = start.getNextSibling();
    }
    return false;
  }

  /**
   * Remembers the nearest list, table and table-row ancestor of each range's common ancestor; a
   * kind found through an earlier range is not replaced by a later one.
   */
  final static class ImportNodeProvider implements NodeProvider {
   
    private Node listNode;
    private Node tableNode;
    private Node tableRowNode;
  
    public ImportNodeProvider(XMLEditorKit editorKit, Range[] ranges) {
      ListToolkit listToolkit = editorKit.getListToolkit();
      TableToolkit tableToolkit = editorKit.getTableToolkit();
      for (int i = 0; i < ranges.length; i++) {
        Range range = ranges[i];
        if (range == null) continue;
        Node node = range.getCommonAncestorContainer();
        while (node != null) {
          if (listToolkit.hasListName(node) && listNode == null) listNode = node;
          if (tableToolkit.hasTableName(node) && tableNode == null) tableNode = node;
          if (tableToolkit.hasTableRowName(node) && tableRowNode == null) tableRowNode = node;
          node = node.getParentNode();
        }
      }
    }
  
    public Node createListForNode(Node refNode) {
      // Returns a new shallow clone on each call, so only the wrapper element with its attributes
      // is reused and none of its children.
      return (listNode != null) ? listNode.cloneNode(false) : null;
    }
  
    /**
     * List items and table cells are never supplied.
     */
    public Node createListItemForNode(Node refNode) { return null; }
  
    public Node createTableForNode(Node refNode) { 
      return (tableNode != null) ? tableNode.cloneNode(false) : null; 
    }
  
    public Node createTableRowForNode(Node refNode) {
      return (tableRowNode != null) ? tableRowNode.cloneNode(false) : null;
    }
  
    public Node createTableCellForNode(Node refNode) { return null; }
  
  }

  private Map attributesOf(Transferable t) {
    if (t instanceof AttributedTransferable == false) return null;
    AttributedTransferable at = (AttributedTransferable) t;
    return at.getTransferProperties();
  }

  /**
   * Failures are printed and ignored, so a cursor problem cannot stop a transfer.
   */
  private void setCursorSafely(EditorComponent comp, Cursor cursor) {
    try {
      if (comp != null) comp.setCursor(cursor);
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  /**
   * Returns null when the component is null or getCursor fails; that null is later passed back to
   * setCursor.
   */
  private Cursor getCursorSafely(EditorComponent comp) {
    try {
      if (comp != null) {
        return comp.getCursor();
      }
    } catch (Throwable t) {
      t.printStackTrace();
    }
    return null;
  }
    
  /**
   * Commits any open undo group, so the edit that follows begins its own group.
   */
  private void endUndoEdit(EditorComponent comp) {
    if (comp != null) {
      UndoableEditManager undoEditManager = comp.getUndoableEditManager(); 
      if (undoEditManager != null) undoEditManager.commitGroup();
    }
  }

  /**
   * Compares the types ignoring case, so "text/plain; charset=UTF-8" counts as plain text and
   * "text/html" does not.
   */
  private boolean isPlainText(DataFlavor dataFlavor) {
    if (dataFlavor == null) return false;
    String type = dataFlavor.getPrimaryType();
    String subType = dataFlavor.getSubType();
    return (type != null && subType != null && type.equalsIgnoreCase("text") && subType.equalsIgnoreCase("plain"));
  }

  /**
   * Builds ids from three hex parts: the lock's hash code, the current millisecond and a counter
   * that changes with every call.
   */
  static final class UIDFactory {

    private static final Object lock = new Object();
    
    private static long lastTimeMillis = System.currentTimeMillis();
    /**
     * The counter starts at a random value and gets a new random start whenever the millisecond
     * changes.
     */
    private static int counter = new Random(new Object().hashCode()).nextInt();
    /**
     * Counts the ids made within one millisecond, starting at Integer.MIN_VALUE, which allows up
     * to 2^32 - 1 increments before waiting.
     */
    private static int sequence = Integer.MIN_VALUE; 
    
    public static String create() {
      synchronized (lock) {
        advanceCounter();
        return new StringBuffer()
          .append(Integer.toHexString(lock.hashCode()))
          .append(Long.toHexString(lastTimeMillis))
          .append(Integer.toHexString(counter))
          .toString();
      }
    }
    
    /**
     * Two calls in the same millisecond with counter c produce c and then c + 1; a call in a new
     * millisecond draws a new random counter.
     */
    private static void advanceCounter() {
      long now = System.currentTimeMillis();
      if (now != lastTimeMillis) {
        // The clock has moved on: start a new sequence with a new random counter.
        resetClock(now);
        return;
      }
      if (sequence < Integer.MAX_VALUE) {
        // If repeating clock and the sequence 
        // is below Integer.MAX_VALUE, increment the counter. 
        counter++;
        sequence++;
        return;
      }
      // If repeating clock and the sequence is at 
      // Integer.MAX_VALUE, wait a millisecond and 
      // try again.
      for (;;) {
        // Blocks, sleeping one millisecond at a time, until the clock moves on; interrupts are
        // ignored and the loop continues.
        try {
          Thread.sleep(1);
        } catch (InterruptedException ex) {
        }
        now = System.currentTimeMillis();
        if (now != lastTimeMillis) {
          resetClock(now);
          return;
        }
      }
    }
  
    private static void resetClock(long time) {
      lastTimeMillis = time;
      sequence = Integer.MIN_VALUE;
      counter = new Random(new Object().hashCode()).nextInt();
    }
    
  };
  
}
