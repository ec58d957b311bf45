/*
 * Moves XML content between XMLDocumentView editors through Swing drag-and-drop and the clipboard.
 * On export, the normalized selection is kept in dragRanges, handed to the ExportProcessor, and
 * the resulting Transferable is tagged with a fresh transfer id. On import, the
 * FlavorHandlerRegistry turns the data into a source document plus ranges. Those ranges are copied
 * into the target document and built into a fragment, which a replacement or insertion edit
 * operation applies. Swing's order is createTransferable, then importData, then exportDone. While
 * dragRanges is set, an import is treated as a move within the same handler, and exportDone then
 * completes or deletes the source. transferState outlives one transfer, so later pastes can
 * recognize data this handler exported.
 */
package com.dallator.edf.clipboard;

import com.dallator.editor.RangeFinder;
import com.dallator.editor.ResizeFlags;
import com.dallator.editor.XMLDocumentView;
import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.comments.CommentToolkit;
import com.dallator.edf.editop.BlockNavigator;
import com.dallator.edf.editop.DeletionOperation;
import com.dallator.edf.editop.InsertionOperation2;
import com.dallator.edf.editop.RangeSpan;
import com.dallator.edf.editop.ReplacementEditOp;
import com.dallator.edf.inline.InlineToolkit;
import com.dallator.edf.lists.ListToolkit;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.util.GeneralUtils;
import com.dallator.util.awt.MapTransferable;
import com.dallator.util.awt.MappedTransferable;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.DomDisplayUtils;
import com.dallator.util.dom.DomUtil;
import com.dallator.util.dom.FragmentBuilder;
import com.dallator.util.dom.NodeRangeSource;
import com.dallator.util.dom.RangeNodeMapper;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.dom.undo.UndoableEditManager;
import com.dallator.xml.core.view.comments.CommentConfig;

import java.awt.Cursor;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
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
 * Swing transfer handler that exports and imports the selection of an XMLDocumentView.
 */
public class DocumentTransferHandler extends TransferHandler {

   /**
    * Transferable map key with which the paste mode can be set. The mapped value
    * must be one of {@link #DEFAULT_MODE} or {@link #MODE_MOVE}.
    */
   public static final String PASTE_MODE_KEY = "com.dallator.edf.transfer.paste-mode";
   /**
    * Paste insertion mode constant. This is the default paste mode.
    */
   public static final Integer MODE_INSERT = Integer.valueOf(0);
   /**
    * Paste move mode constant.
    */
   public static final Integer MODE_MOVE = Integer.valueOf(1);
   /**
    * Default paste mode constant. The default paste mode is {@link #MODE_INSERT}.
    */
   public static final Integer DEFAULT_MODE = MODE_INSERT;

   /**
    * Shown on the view while an export, import or source deletion runs, then replaced by the
    * view's previous cursor.
    */
   private static final Cursor WAIT_CURSOR = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);

   /**
    * Flavor of the extra entry added to writable transferables; its payload is a one-line
    * properties text that readTransferInfo parses back.
    */
   private static final String TRANSFER_INFO_MIME = "application/vnd.dallator.edf.transfer.info; class=java.lang.String";
   private static final String DOCUMENT_ID_KEY = "document-id";

   /**
    * Turns incoming transferables into paste contexts; with no filter set, nothing can be imported
    * and getSourceActions reports NONE.
    */
   private FlavorHandlerRegistry importFilter;
   private ExportProcessor exporter;
   /**
    * Normalized selection captured by createTransferable; non-null means an export from this
    * handler is pending, and exportDone always clears it.
    */
   private CaretRange[] dragRanges;
   /**
    * Set when data is imported while dragRanges is pending, so exportDone finishes a move edit
    * instead of only deleting the source.
    */
   private boolean internalDrag;
   /**
    * Block range produced by the last move insertion; finishMoveEdit deletes it together with
    * dragRanges when the action is MOVE.
    */
   private CaretRange moveRange;
   /**
    * Id and flags of the last tagged export; null when that export was not writable, which makes
    * every later paste count as coming from another document.
    */
   private TransferState transferState;

   /**
    * After this, isSameDocument is false for every paste until the next tagged export, so
    * getDropActionFor yields 3.
    */
   public void clearTransferState() {
      transferState = null;
   }

   public void setImportFilter(FlavorHandlerRegistry filter) {
      importFilter = filter;
   }

   public FlavorHandlerRegistry getImportFilter() {
      return importFilter;
   }

   public void setExporter(ExportProcessor p) {
      exporter = p;
   }

   public ExportProcessor getExporter() {
      return exporter;
   }

   /**
    * Accepts a drop only on an enabled, editable view whose caret dot lies outside the ranges
    * being dragged, so a selection cannot be dropped onto itself; one supported flavor suffices.
    */
   @Override
   public boolean canImport(JComponent c, DataFlavor[] flavors) {
      if (c instanceof XMLDocumentView && flavors != null && importFilter != null) {
         XMLDocumentView text = (XMLDocumentView) c;
         Caret caret = text.getCaret();
         if (text.isEnabled() && text.isEditable() && caret != null && caret.hasDot()
               && (dragRanges == null || !CaretRange.contains(dragRanges, caret.getDot()))) {
            for (int i = 0; i < flavors.length; i++) {
               if (importFilter.supportsFlavor(flavors[i])) {
                  return true;
               }
            }
         }
      }
      return false;
   }

   /**
    * MOVE is offered only when the view is editable, since a move must delete the source.
    */
   @Override
   public int getSourceActions(JComponent c) {
      if (c instanceof XMLDocumentView && importFilter != null) {
         XMLDocumentView text = (XMLDocumentView) c;
         if (text.isEnabled()) {
            if (text.isEditable()) {
               return COPY | MOVE;
            }
            return COPY;
         }
      }
      return NONE;
   }

   /**
    * Besides building the Transferable, stores the normalized selection in dragRanges and resets
    * internalDrag; both stay set until exportDone.
    */
   @Override
   protected Transferable createTransferable(JComponent c) {
      // drag or copy action
      if (c instanceof XMLDocumentView) {
         XMLDocumentView text = (XMLDocumentView) c;
         if (text.isEnabled()) {
            Caret caret = text.getCaret();
            if (caret != null && caret.hasSelection()) {
               CaretRange[] ranges = caret.getSelectionList();
               if (ranges != null) {
                  CaretRange.normalize(ranges, true, false);
                  dragRanges = ranges;
                  internalDrag = false;
                  if (exporter != null) {
                     ExportContext context = new ExportContext();
                     try {
                        context.setComponent(text);
                        context.setDocument(text.getDocument());
                        context.setRanges(dragRanges);

                        // The previous cursor is restored after the export whether it succeeded or
                        // threw, because exceptions are caught and null is returned.
                        Cursor c2 = getComponentCursor(text);
                        setComponentCursor(text, WAIT_CURSOR);
                        Transferable transferable = null;
                        try {
                           transferable = exporter.process(context);
                           // Tags the result with a new transfer id, so a later paste of the same
                           // data is recognized by isSameDocument.
                           recordTransferState(transferable, text);
                        } catch (Throwable t) {
                           t.printStackTrace();
                        }
                        setComponentCursor(text, c2);
                        return transferable;
                     } finally {
                        // The export context is released even when the cursor handling or the
                        // export itself fails.
                        context.release();
                     }
                  }
               }
            }
         }
      }
      return null;
   }

   /**
    * Drag-and-drop path; the drop action is forwarded so moveSelectionTo can choose between copy
    * and move modes.
    */
   @Override
   public boolean importData(TransferSupport support) {
      return importWithAction((XMLDocumentView) support.getComponent(), support.getTransferable(), support
            .getDropAction());
   }

   /**
    * Clipboard paste path; always treated as a COPY.
    */
   @Override
   public boolean importData(JComponent c, Transferable t) {
      return importWithAction(c, t, COPY);
   }

   /**
    * Chooses the path from dragRanges: with no pending export from this handler, the data is
    * pasted over the caret selection. Otherwise it is inserted as a move of dragRanges. Exceptions
    * are printed and yield false.
    */
   private boolean importWithAction(JComponent c, Transferable t, int action) {
      boolean result = false;
      if (c instanceof XMLDocumentView && t != null && importFilter != null) {
         XMLDocumentView text = (XMLDocumentView) c;
         if (text.isEnabled() && text.isEditable()) {
            Cursor c2 = getComponentCursor(text);
            setComponentCursor(text, WAIT_CURSOR);
            if (dragRanges == null) {
               try {
                  result = pasteOverSelection(text, t);
               } catch (Throwable ex) {
                  ex.printStackTrace();
               }
            } else {
               // Set before the move runs, so exportDone takes the internal path even if
               // moveSelectionTo fails.
               internalDrag = true;
               try {
                  result = moveSelectionTo(text, t, action);
               } catch (Throwable ex) {
                  ex.printStackTrace();
               }
            }
            setComponentCursor(text, c2);
         }
      }
      return result;
   }

   /**
    * Pastes the content of the given transferable into the given component using the given attribute map, if
    * supported and possible. See {@link #importData(javax.swing.JComponent, java.awt.datatransfer.Transferable)} for details.
    *
    * @param c the target component.
    * @param t the transferred data.
    * @param attributes the perparsed attributes.
    * @return {@code true}, if the method was finished successfully, {@code false} otherwise.
    */
   public boolean importWithMap(JComponent c, Transferable t, Map attributes) {
      return importData(c, new MappedTransferable(t, attributes));
   }

   /**
    * Completes an export. For an internal drag it finishes the move edit. Otherwise a MOVE deletes
    * the source ranges, which Swing's exportToClipboard also reaches on a cut. dragRanges and
    * internalDrag are reset in every case.
    */
   @Override
   protected void exportDone(JComponent c, Transferable data, int action) {
      try {
         if (c instanceof XMLDocumentView && data != null) {
            XMLDocumentView text = (XMLDocumentView) c;
            if (text.isEnabled() && text.isEditable() && dragRanges != null) {
               if (internalDrag) {
                  if (transferState != null) {
                     // Remembered for later pastes: a same-document paste after a moved drag gets
                     // drop action 4 instead of 5.
                     transferState.moved = (action == MOVE);
                  }
                  Cursor c2 = getComponentCursor(text);
                  setComponentCursor(text, WAIT_CURSOR);
                  try {
                     finishMoveEdit(text, action);
                  } catch (Throwable ex) {
                     ex.printStackTrace();
                  }
                  setComponentCursor(text, c2);
               } else {
                  if (transferState != null) {
                     transferState.moved = false;
                  }
                  if (action == MOVE) {
                     Cursor c2 = getComponentCursor(text);
                     setComponentCursor(text, WAIT_CURSOR);
                     try {
                        deleteSourceRange(text);
                     } catch (Throwable ex) {
                        ex.printStackTrace();
                     }
                     setComponentCursor(text, c2);
                  }
               }
            }
         }
      } finally {
         dragRanges = null;
         internalDrag = false;
      }
   }

   /**
    * Inserts the selection at the given boundary point in a document of the given view.
    *
    * @param view the document view.
    * @param point the position in the document where to insert the selection.
    */
   public void dropAtPoint(XMLDocumentView view, BoundaryPoint point) {
      if (view != null && point != null) {
         Transferable transfer = createTransferable(view);
         if (transfer != null) {
            // The caret is moved first because moveSelectionTo reads its dot as the insertion
            // point.
            view.getCaret().move(point);
            if (importData(view, transfer)) {
               exportDone(view, transfer, MOVE);
            } else {
               // Null data makes exportDone skip all edits, while its finally block still clears
               // dragRanges.
               exportDone(view, null, NONE);
            }
         }
      }
   }

   /**
    * With a selection, every selected range is replaced by the fragment in one ReplacementEditOp;
    * with only a dot, the fragment is inserted there. Returns true once an operation has executed,
    * and false when there is no caret, no kit or no import data.
    */
   private boolean pasteOverSelection(XMLDocumentView view, Transferable transfer) {
      if (view != null) {
         Caret caret = view.getCaret();
         XMLEditorKit kit = view.getEditorKit();
         if (caret != null && kit != null) {
            if (caret.hasSelection()) {
               CaretRange[] list = caret.getSelectionList();
               if (list != null) {
                  // Closes the current undoable edit first, so the paste is recorded as its own
                  // undo step.
                  endUndoGroup(view);
                  PasteData info = prepareImport(view, transfer);
                  if (info != null) {
                     ReplacementEditOp op = new ReplacementEditOp(kit);
                     op.setRanges(list);
                     op.setReplacementNode(info.fragment);
                     op.setInsertionHandler(info.nodeProvider);
                     op.setSelectResult(info.adjustSeparators);
                     // Paste mode is 1, or 2 when the pasted ranges span table rows; the end level
                     // is the drop action code 3, 4 or 5.
                     op.setStartLevel(info.pasteMode);
                     op.setEndLevel(getDropActionFor(info));
                     op.setStartMode(0);
                     op.attachRecorder();
                     op.execute();
                     return true;
                  }
               }
            } else if (caret.hasDot()) {
               BoundaryPoint point = caret.getDot();
               if (point != null) {
                  endUndoGroup(view);
                  PasteData info = prepareImport(view, transfer);
                  if (info != null) {
                     InsertionOperation2 op = new InsertionOperation2(kit);
                     op.setInsertionPoint(point);
                     op.setTextNode(info.fragment);
                     op.setInsertionHandler(info.nodeProvider);
                     op.setPreserveContent(info.adjustSeparators);
                     op.setAdjustSeparators(isMoveOperation(transfer, info));
                     op.setCellMode(info.pasteMode);
                     op.setCommentMode(getDropActionFor(info));
                     op.setStartMode(0);
                     op.attachRecorder();
                     op.execute();
                     return true;
                  }
               }
            }
         }
      }
      return false;
   }

   /**
    * Inserts the dragged data at the caret dot and records the original ranges as the single item
    * of the operation; the source is not deleted here but later in finishMoveEdit.
    */
   private boolean moveSelectionTo(XMLDocumentView view, Transferable transfer, int action) {
      if (view != null && dragRanges != null) {
         Caret caret = view.getCaret();
         XMLEditorKit kit = view.getEditorKit();
         if (caret != null && caret.hasDot() && kit != null) {
            BoundaryPoint point = caret.getDot();
            // Repeats the check from canImport, because the caret may have moved into the dragged
            // ranges since then.
            if (!CaretRange.contains(dragRanges, point)) {
               endUndoGroup(view);
               PasteData info = prepareImport(view, transfer);
               if (info != null) {
                  ArrayList list = new ArrayList();
                  list.add(dragRanges);

                  InsertionOperation2 op = new InsertionOperation2(kit);
                  op.setInsertionPoint(point);
                  op.setTextNode(info.fragment);
                  op.setInsertionHandler(info.nodeProvider);
                  op.setPreserveContent(info.adjustSeparators);
                  op.setAdjustSeparators(isMoveOperation(transfer, info));
                  op.setCellMode(info.pasteMode);
                  // A COPY drop uses comment mode 5 and any other action uses 4.
                  op.setCommentMode((action == COPY) ? 5 : 4);
                  op.setMoveMode(7);
                  op.setPresentationName("Move");
                  op.setStartMode(0);
                  op.setEndMode(0);
                  op.setItems(list);
                  op.attachRecorder();
                  op.execute();
                  // Kept so finishMoveEdit can delete this range along with the dragged source on
                  // MOVE.
                  moveRange = op.computeBlockRange();
                  return true;
               }
            }
         }
      }
      return false;
   }

   /**
    * COPY only closes the undoable edit left open by the move insertion; MOVE deletes the source
    * ranges and moveRange in one "Move" deletion. Any other action does nothing.
    */
   private void finishMoveEdit(XMLDocumentView view, int action) {
      if (view != null && dragRanges != null) {
         if (action == COPY) {
            view.getUndoableEditManager().endUndoableEdit();
         } else if (action == MOVE) {
            XMLEditorKit kit = view.getEditorKit();
            if (kit != null) {
               NodeRangeSource source = new NodeRangeSource();
               source.addRanges(dragRanges);
               source.addRange(moveRange);
               DeletionOperation op = new DeletionOperation(kit);
               op.setPresentationName("Move");
               op.setStartMode(0);
               op.setRanges(source.getRanges());
               op.setAdjustWordSeparators(true);
               op.setDeletionMode(1);
               op.attachRecorder();
               op.execute();
            }
         }
      }
   }

   /**
    * Used when data exported by this view was dropped elsewhere or cut to the clipboard, so only
    * the original ranges are removed.
    */
   private void deleteSourceRange(XMLDocumentView view) {
      if (view != null && dragRanges != null) {
         DeletionOperation op = new DeletionOperation(view.getEditorKit());
         op.setRanges(dragRanges);
         op.setAdjustWordSeparators(true);
         op.attachRecorder();
         op.execute();
      }
   }

   /**
    * Only writable transferables can carry the extra info entry. Each export gets a new id, while
    * the TransferState object is reused and its moved flag kept.
    */
   private void recordTransferState(Transferable transfer, XMLDocumentView view) {
      if (transfer instanceof TransferableData.Writable) {
         String transferId = IdGenerator.nextId();
         if (transferState == null) {
            transferState = new TransferState();
         }
         transferState.transferId = transferId;
         // Whether the exported selection is word-aligned is judged now, against the document as
         // it looks before any edit.
         transferState.adjustSeparators = canMoveInline(dragRanges, view);
         ((TransferableData.Writable) transfer).addEntry(
               new TransferableData.Entry(TRANSFER_INFO_MIME, "EDF Transfer Info", buildTransferInfo(transferId)));
      } else {
         // Cleared so a paste of an untagged transfer is never matched to an earlier export.
         transferState = null;
      }
   }

   /**
    * True only for a single range of span type 1 whose fragment lies inside its block's content
    * and starts and ends on word boundaries. Example: in "the cat sat", selecting "cat" has a
    * space before it and "c" after its start, and "t" before its end and a space after it, so the
    * result is true.
    */
   private boolean canMoveInline(CaretRange[] ranges, XMLDocumentView view) {
      if (ranges != null && ranges.length == 1 && view != null) {
         XMLEditorKit kit = view.getEditorKit();
         if (kit != null) {
            RangeSpan rs = new RangeSpan(kit, ranges[0]);
            if (rs.getType() == 1) {
               BlockRange blockRange = rs.getStartBlock(true);
               CaretRange fragment = rs.getStartFragment(true);
               BoundaryPoint start = fragment.getStartPoint();
               BoundaryPoint end = fragment.getEndPoint();
               CaretRange left1 = blockRange.getRangeFrom(start, false);
               CaretRange right1 = blockRange.getRangeFrom(start, true);
               CaretRange left2 = blockRange.getRangeFrom(end, false);
               CaretRange right2 = blockRange.getRangeFrom(end, true);
               InlineToolkit tk = kit.getInlineToolkit();
               RangeFinder f = kit.getEditableElementIterator();
               // Each boundary gets a second test using the neighbouring range found by the
               // editable element iterator, for when the adjacent content lies in another editable
               // element.
               if (tk.contains(blockRange, fragment, InlineToolkit.contentChecker, false) &&
                     (isStartBoundary(left1, right1, tk) ||
                           isStartBoundary(right1, f.findPrevious(right1.getEndPoint(), ResizeFlags.NO_LEFT), tk)) &&
                     (isEndBoundary(f.findNext(left2.getStartPoint(), ResizeFlags.NO_LEFT), left2, tk) ||
                           isEndBoundary(left2, right2, tk))) {
                  return true;
               }
            }
         }
      }
      return false;
   }

   /**
    * A word starts here when nothing, whitespace, a no-break space or a line break lies to the
    * left, and no space lies to the right.
    */
   private boolean isStartBoundary(CaretRange left, CaretRange right, InlineToolkit tk) {
      return (left == null || tk.isSpaceOrNBSP(left, true) || tk.isLineBreakElement(left)) &&
            !tk.isSpaceOrNBSP(right, true);
   }

   /**
    * Mirror of isStartBoundary: non-space on the left, and nothing, whitespace, a no-break space
    * or a line break on the right.
    */
   private boolean isEndBoundary(CaretRange left, CaretRange right, InlineToolkit tk) {
      return !tk.isSpaceOrNBSP(left, true) && (right == null || tk.isSpaceOrNBSP(right, true) ||
            tk.isLineBreakElement(right));
   }

   /**
    * Produces a single "document-id = <id>" line in properties syntax; the value is the per-export
    * transfer id.
    */
   private String buildTransferInfo(String id) {
      StringBuffer buffer = new StringBuffer();
      buffer.append(DOCUMENT_ID_KEY);
      buffer.append(" = ");
      buffer.append(id);
      return buffer.toString();
   }

   /**
    * Dispatches the transferable to the import filter and gets the source document and ranges. It
    * copies those ranges into the target document and derives the fragment, ancestor provider,
    * same-document flag, separator flag and paste mode. Returns null when there is no filter, no
    * context or no copied range.
    */
   private PasteData prepareImport(XMLDocumentView view, Transferable transfer) {
      if (importFilter != null) {
         XMLEditorKit kit = view.getEditorKit();
         PSVIDocumentImplExt document = view.getDocument();
         ImportRequest request = new ImportRequest();
         try {
            request.setComponent(view);
            request.setTransferable(transfer);
            // A copy of the attribute map is passed, so changes made by import handlers do not
            // reach the transferable's own map.
            request.setAttributes(getTransferMap(transfer, true));
            PasteContext context = importFilter.dispatch(request);
            if (context != null) {
               try {
                  PasteData result = new PasteData();
                  result.flavor = context.getFlavor();
                  view.getStyledDocument().setSourceDocument(context.getDocument());
                  context.releaseView();
                  CaretRange[] ranges = copyRangesIntoDocument(context.getDocument(), document, context.getRanges());
                  if (ranges != null && ranges.length > 0) {
                     result.fragment = toFragment(ranges, kit);
                     result.nodeProvider = new AncestorNodes(kit, ranges);
                     result.transferInfo = readTransferInfo(transfer);
                     result.sameDocument = isSameDocument(result);
                     result.adjustSeparators = shouldAdjustSeparators(kit, result);
                     result.pasteMode = resolvePasteMode(ranges, kit);
                     return result;
                  }
               } finally {
                  // The context and request are reset and released on every exit, including when
                  // building the result throws.
                  context.reset();
               }
            }
         } finally {
            request.release();
         }
      }
      return null;
   }

   /**
    * Copies the source root element into the target document's namespace, imports it as an
    * unattached node owned by doc, and maps each range's start and end from the source root onto
    * that copy. Null ranges stay null in the result; an empty array yields null.
    */
   private CaretRange[] copyRangesIntoDocument(Document src, Document doc, CaretRange[] range) {
      if (src != null && doc != null && range != null) {
         Node root = src.getDocumentElement();
         String srcNS = root.getNamespaceURI();
         Node copy = doc.importNode(DomUtil.copyElement(root, doc.getDocumentElement().getNamespaceURI(), srcNS,
            true), true);
         int count = range.length;
         if (count > 0) {
            CaretRange[] result = new CaretRange[count];
            RangeNodeMapper mapper = new RangeNodeMapper();
            for (int i = 0; i < count; i++) {
               CaretRange r = range[i];
               if (r != null) {
                  result[i] = new CaretRange();
                  mapper.setBoundary(root, r.getStartPoint());
                  result[i].setStart(mapper.copyTo(copy));
                  mapper.setBoundary(root, r.getEndPoint());
                  result[i].setEnd(mapper.copyTo(copy));
               }
            }
            return result;
         }
      }
      return null;
   }

   /**
    * Comments are included in the fragment, but when the caret sits inside a comment body they are
    * stripped again.
    */
   private DocumentFragment toFragment(CaretRange[] ranges, XMLEditorKit kit) {
      FragmentBuilder b = new FragmentBuilder();
      b.setIncludeComments(true);
      DocumentFragment result = b.build(ranges);
      if (result != null && isInCommentBody(kit)) {
         removeComments(result, kit);
      }
      return result;
   }

   /**
    * Uses the first flavor with the transfer info MIME type; a non-String payload gives null, and
    * any read failure is rethrown unchecked, which importWithAction then catches.
    */
   private Properties readTransferInfo(Transferable transfer) {
      if (transfer != null) {
         DataFlavor[] flavors = transfer.getTransferDataFlavors();
         for (int i = 0; i < flavors.length; i++) {
            DataFlavor f = flavors[i];
            if (f.isMimeTypeEqual(TRANSFER_INFO_MIME)) {
               try {
                  Object data = transfer.getTransferData(f);
                  if (data instanceof String) {
                     Properties p = new Properties();
                     // The payload from buildTransferInfo is ASCII, so its UTF-8 bytes read the
                     // same under the ISO-8859-1 decoding of Properties.load.
                     p.load(new ByteArrayInputStream(((String) data).getBytes("UTF-8")));
                     return p;
                  }
                  return null;
               } catch (Throwable ex) {
                  throw new RuntimeException(ex);
               }
            }
         }
      }
      return null;
   }

   /**
    * True only when the pasted data carries the id of this handler's last tagged export.
    */
   private boolean isSameDocument(PasteData info) {
      if (transferState != null) {
         Properties props = info.transferInfo;
         if (props != null) {
            String other = props.getProperty(DOCUMENT_ID_KEY);
            return other != null && other.equals(transferState.transferId);
         }
      }
      return false;
   }

   /**
    * Separators are adjusted only for a same-document paste, when the inline toolkit has
    * adjustment enabled and the export was judged word-aligned.
    */
   private boolean shouldAdjustSeparators(XMLEditorKit kit, PasteData info) {
      if (info.sameDocument && transferState != null) {
         InlineToolkit tk = kit.getInlineToolkit();
         if (tk.getAdjustWordSeparators()) {
            return transferState.adjustSeparators;
         }
      }
      return false;
   }

   /**
    * Returns 2 as soon as any range spans a table row, otherwise 1.
    */
   private int resolvePasteMode(CaretRange[] ranges, XMLEditorKit kit) {
      if (ranges != null) {
         TableToolkit tk = kit.getTableToolkit();
         for (int i = 0; i < ranges.length; i++) {
            if (isInTableRow(ranges[i], tk)) {
               return 2;
            }
         }
      }
      return 1;
   }

   /**
    * Walks siblings from the start node until the end node. It returns true at the first node with
    * a table-row name and false on reaching the end node. Example: with start on row 1 and end on
    * row 3 of the same table, row 1 matches at once. Collapsed, non-displayable or reversed ranges
    * give false.
    */
   private boolean isInTableRow(CaretRange range, TableToolkit tk) {
      if (DomDisplayUtils.isDisplayable(range) && !range.getCollapsed()) {
         Node sp = range.getStartNode();
         Node ep = range.getEndNode();
         if (DomUtil.comparePosition(ep, sp) >= 0) {
            for (Node c = sp; c != null; c = c.getNextSibling()) {
               if (tk.hasTableRowName(c)) {
                  return true;
               } else if (c == ep) {
                  return false;
               }
            }
         }
      }
      return false;
   }

   /**
    * Move mode comes from PASTE_MODE_KEY, with DEFAULT_MODE (insert) as the fallback; plain text
    * flavors are also treated as moves. The map is only read, so no copy is taken.
    */
   private boolean isMoveOperation(Transferable transfer, PasteData info) {
      int mode = GeneralUtils.getInt(getTransferMap(transfer, false), PASTE_MODE_KEY, DEFAULT_MODE.intValue());
      if (mode == MODE_MOVE.intValue()) {
         return true;
      }
      return isPlainTextFlavor(info.flavor);
   }

   /**
    * Data from elsewhere gives 3; data from this handler's last export gives 4 if that drag moved,
    * otherwise 5.
    */
   private int getDropActionFor(PasteData info) {
      if (info.sameDocument) {
         return (transferState != null && transferState.moved) ? 4 : 5;
      }
      return 3;
   }

   /**
    * Either end of the caret lying inside a comment body counts.
    */
   private boolean isInCommentBody(XMLEditorKit kit) {
      CommentToolkit tk = kit.getCommentToolkit();
      Caret caret = kit.getCaret();
      return (caret != null &&
            (tk.getCommentBodyAt(caret.getMinBoundaryPoint()) != null ||
                  tk.getCommentBodyAt(caret.getMaxBoundaryPoint()) != null));
   }

   private void removeComments(DocumentFragment frag, XMLEditorKit kit) {
      CommentConfig config = kit.getCommentToolkit().getCommentConfig();
      if (config != null) {
         removeCommentNodes(frag, config);
      }
   }

   /**
    * A matching comment node is removed whole without descending into it. The next sibling is
    * saved before recursing, because removal detaches the current child.
    */
   private void removeCommentNodes(Node node, CommentConfig config) {
      if (config.isComment(node)) {
         DomUtil.removeNode(node);
      } else {
         for (Node c = node.getFirstChild(), n; c != null; c = n) {
            n = c.getNextSibling();
            removeCommentNodes(c, config);
         }
      }
   }

   /**
    * Returns the attribute map of the given Transferable if present.
    *
    * @param transfer the transferable for which to return the attribute map.
    * @param copy     {@code true} in order to obtain a copy of the map.
    * @return the actual or the copied map, or {@code null}.
    */
   private Map getTransferMap(Transferable transfer, boolean copy) {
      if (transfer instanceof MapTransferable) {
         Map map = ((MapTransferable) transfer).getAttributes();
         if (map != null) {
            return copy ? new HashMap(map) : map;
         }
      }
      return null;
   }

   private void setComponentCursor(XMLDocumentView view, Cursor cursor) {
      if (view != null) {
         view.setCursor(cursor);
      }
   }

   private Cursor getComponentCursor(XMLDocumentView view) {
      return (view != null) ? view.getCursor() : null;
   }

   /**
    * Closes any open undoable edit on the view, so the following operation starts a new undo step.
    */
   private void endUndoGroup(XMLDocumentView view) {
      if (view != null) {
         UndoableEditManager mgr = view.getUndoableEditManager();
         if (mgr != null) {
            mgr.endUndoableEdit();
         }
      }
   }

   /**
    * Matches any text/plain flavor case-insensitively, whatever its charset or representation
    * class.
    */
   private boolean isPlainTextFlavor(DataFlavor flavor) {
      if (flavor != null) {
         String primary = flavor.getPrimaryType();
         String sub = flavor.getSubType();
         return (primary != null && sub != null &&
               primary.equalsIgnoreCase("text") && sub.equalsIgnoreCase("plain"));
      }
      return false;
   }

   /**
    * Builds ids from the hex hash of the lock, the hex current millisecond and a hex counter.
    * Within one millisecond the counter increments, allowing up to 2^32 - 1 steps counted by
    * sequence. On a new millisecond the counter is reseeded randomly.
    */
   static final class IdGenerator {

      /**
       * Guards the shared timestamp, counter and sequence; its hash code is also the id prefix.
       */
      private static final Object lock = new Object();
      private static long lastMillis;
      private static int counter;
      private static int sequence;

      static {
         // The initial counter is random, seeded from a fresh object's hash code, so two runs
         // starting in the same millisecond are unlikely to produce the same ids.
         lastMillis = System.currentTimeMillis();
         counter = new Random(new Object().hashCode()).nextInt();
         sequence = Integer.MIN_VALUE;
      }

      public static String nextId() {
         synchronized (lock) {
            advanceCounter();
            return Integer.toHexString(lock.hashCode()) + Long.toHexString(lastMillis) +
                  Integer.toHexString(counter);
         }
      }

      private static void advanceCounter() {
         long currentMillis = System.currentTimeMillis();
         if (currentMillis != lastMillis) {
            reset(currentMillis);
         } else if (sequence < Integer.MAX_VALUE) {
            // Int overflow wraps silently; uniqueness within the millisecond rests on sequence,
            // not on the counter's value.
            counter++;
            sequence++;
         } else {
            // Once a millisecond's sequence is exhausted, waits until the clock advances so the
            // timestamp part changes; interrupts are ignored and the wait simply continues.
            do {
               try {
                  Thread.sleep(1);
               } catch (InterruptedException ex) {
                  // ignore
               }
               currentMillis = System.currentTimeMillis();
            } while (currentMillis == lastMillis);
            reset(currentMillis);
         }
      }

      /**
       * Starts a new millisecond with a full sequence and a freshly randomized counter.
       */
      private static void reset(long timestamp) {
         lastMillis = timestamp;
         sequence = Integer.MIN_VALUE;
         counter = new Random(new Object().hashCode()).nextInt();
      }
   }

   /**
    * State of the last tagged export: whether its drag ended as a move, its id, and whether it was
    * word-aligned.
    */
   static final class TransferState {
      boolean moved;
      String transferId;
      boolean adjustSeparators;
   }

   /**
    * Result of prepareImport; pasteMode is 1, or 2 when a range spans table rows.
    */
   static final class PasteData {
      DataFlavor flavor;
      DocumentFragment fragment;
      BlockNavigator nodeProvider;
      Properties transferInfo;
      boolean sameDocument;
      boolean adjustSeparators;
      int pasteMode;
   }

   /**
    * Walks up from the common ancestor of each range and keeps the first list, table and table-row
    * elements met, checking ranges in order. It hands out new shallow clones of them: the list as
    * the parent block, the table as the next block and the row as the first child block. The other
    * queries return null.
    */
   static final class AncestorNodes implements BlockNavigator {

      private Node listAncestor;
      private Node tableAncestor;
      private Node tableRowAncestor;

      public AncestorNodes(XMLEditorKit kit, Range[] ranges) {
         ListToolkit listTk = kit.getListToolkit();
         TableToolkit tableTk = kit.getTableToolkit();
         for (int i = 0; i < ranges.length; i++) {
            Range r = ranges[i];
            if (r != null) {
               Node last = r.getCommonAncestorContainer();
               while (last != null) {
                  if (listTk.hasListName(last) && listAncestor == null) {
                     listAncestor = last;
                  }
                  if (tableTk.hasTableName(last) && tableAncestor == null) {
                     tableAncestor = last;
                  }
                  if (tableTk.hasTableRowName(last) && tableRowAncestor == null) {
                     tableRowAncestor = last;
                  }
                  last = last.getParentNode();
               }
            }
         }
      }

      @Override
      public Node getParentBlock(Node refBlock) {
         // cloneNode(false) copies the element without children, and each call creates a new
         // clone.
         return (listAncestor != null) ? listAncestor.cloneNode(false) : null;
      }

      @Override
      public Node getPreviousBlock(Node refBlock) {
         return null;
      }

      @Override
      public Node getNextBlock(Node refBlock) {
         return (tableAncestor != null) ? tableAncestor.cloneNode(false) : null;
      }

      @Override
      public Node getFirstChildBlock(Node refBlock) {
         return (tableRowAncestor != null) ? tableRowAncestor.cloneNode(false) : null;
      }

      @Override
      public Node getLastChildBlock(Node refBlock) {
         return null;
      }
   }
}
