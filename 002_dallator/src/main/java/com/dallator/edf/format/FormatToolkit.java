/*
 * Runs a format painter. copyFormat captures the current selection's inline formats, plus
 * paragraph and list formats unless the selection is one non-collapsed range, into a
 * CandidateBuckets set. Turning paint mode on copies and then installs hooks: a painter cursor and
 * a mouse action that pastes through FormatTransferOperation, and listeners that leave paint mode
 * on a document change, a document swap, a non-format action or Escape. The pasting flag stops the
 * paste's own document events from ending paint mode. The nested actions expose copy, paste,
 * toggle and a clear-formatting operation built from an ElementRegistry of rules.
 */
package com.dallator.edf.format;

import com.dallator.editor.ActionSource;
import com.dallator.editor.BaseToolkit;
import com.dallator.editor.EditInputHandler;
import com.dallator.editor.InputHandler;
import com.dallator.editor.MouseAction;
import com.dallator.editor.XMLDocumentView;
import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.action.ActionContext;
import com.dallator.edf.action.ActionHandler;
import com.dallator.edf.action.BooleanStateAction;
import com.dallator.edf.block.BlockFragmentList;
import com.dallator.edf.editop.SelectionListModel;
import com.dallator.edf.inline.InlinePostFormatter;
import com.dallator.edf.inline.InlineRangeExpander;
import com.dallator.edf.inline.InlineToolkit;
import com.dallator.edf.misc.Placeholder;
import com.dallator.util.StreamUtils;
import com.dallator.util.swing.ScrollHelper;
import com.dallator.xml.core.model.dom.undo.DocumentStateEvent;
import com.dallator.xml.core.model.dom.undo.DocumentStateListener;
import com.dallator.xml.core.model.dom.undo.UndoableEditManager;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;

import javax.swing.Action;

import org.w3c.dom.ranges.Range;

public final class FormatToolkit extends BaseToolkit
{
  /**
   * Property name fired by setPaintMode and bound by PaintModeAction.
   */
  public static final String PAINT_MODE = "paintMode";

  /**
   * Loaded once for the class; if reading fails it is null, and the input handler is then given a
   * null overwrite cursor.
   */
  private static final Cursor formatPainterCursor = loadCursor("formatPainter.png", 1, 14, "formatPainterCursor");

  /**
   * Formats captured by the last copyFormat. It is null when nothing was captured, which blocks
   * both installing paint mode and pasting.
   */
  private CandidateBuckets copiedFormat;
  boolean paintMode;
  /**
   * True only while pasteFormat runs; it keeps exitPaintModeIfIdle from ending paint mode because
   * of the paste's own changes, and it makes nested paste calls return at once.
   */
  boolean pasting;

  /**
   * Each hook field is paired with the object it was added to, so uninstallPaintMode removes the
   * hook from that same object even if the kit later reports another component or manager.
   */
  private EditInputHandler overwriteInputHandler;
  private UndoableEditManager undoManager;
  private DocumentChangeListener documentStateListener;
  private XMLEditorKit observedEditorKit;
  private DocumentPropertyListener documentPropertyListener;
  private FormatActionObserver formatActionObserver;
  private XMLDocumentView observedComponent;
  private EscapeKeyListener escapeKeyListener;

  public FormatToolkit(XMLEditorKit kit)
  {
    super(kit);
  }

  /**
   * Does nothing when the mode is already at the requested value; otherwise it switches the hooks
   * and fires PAINT_MODE with the old and new values.
   */
  public void setPaintMode(boolean paintMode)
  {
    if (paintMode != this.paintMode)
    {
      boolean previous = this.paintMode;
      this.paintMode = paintMode;
      if (paintMode)
      {
        // The copy has to come first, because installPaintMode does nothing while copiedFormat is
        // null; in that case the flag and the property event still change, but no hooks are
        // installed.
        copyFormat();
        installPaintMode();
      }
      else
      {
        uninstallPaintMode();
      }
      firePropertyChange(PAINT_MODE, previous, paintMode);
    }
  }

  public final boolean getPaintMode()
  {
    return paintMode;
  }

  /**
   * The overwriteInputHandler check keeps a second install from adding duplicate listeners. Each
   * hook is installed only if its source (undo manager, editor kit, component) is present.
   */
  private void installPaintMode()
  {
    InputHandler handler = getInputHandler();
    if (handler instanceof EditInputHandler
        && overwriteInputHandler == null
        && copiedFormat != null)
    {
      overwriteInputHandler = (EditInputHandler) handler;
      overwriteInputHandler.setOverwriteDefaultCursor(formatPainterCursor);
      overwriteInputHandler.setMouseAction(new PasteMouseAction());
      UndoableEditManager manager = getUndoableEditManager();
      if (manager != null)
      {
        undoManager = manager;
        documentStateListener = new DocumentChangeListener();
        manager.addDocumentStateListener(documentStateListener);
      }
      XMLEditorKit editorKit = getEditorKit();
      if (editorKit != null)
      {
        observedEditorKit = editorKit;
        documentPropertyListener = new DocumentPropertyListener();
        editorKit.addPropertyChangeListener("document", documentPropertyListener);
        formatActionObserver = new FormatActionObserver();
        editorKit.addActionObserver(formatActionObserver);
      }
      XMLDocumentView component = getComponent();
      if (component != null)
      {
        observedComponent = component;
        escapeKeyListener = new EscapeKeyListener();
        component.addKeyListener(escapeKeyListener);
      }
    }
  }

  /**
   * Each hook is removed only if it was installed, and its fields are then cleared so that a later
   * install starts fresh.
   */
  private void uninstallPaintMode()
  {
    if (overwriteInputHandler != null)
    {
      overwriteInputHandler.setOverwriteDefaultCursor(null);
      overwriteInputHandler.setMouseAction(null);
      overwriteInputHandler = null;
    }
    if (undoManager != null
        && documentStateListener != null)
    {
      undoManager.removeDocumentStateListener(documentStateListener);
      undoManager = null;
      documentStateListener = null;
    }
    if (observedEditorKit != null)
    {
      if (formatActionObserver != null)
      {
        observedEditorKit.removeActionObserver(formatActionObserver);
        formatActionObserver = null;
      }
      if (documentPropertyListener != null)
      {
        observedEditorKit.removePropertyChangeListener("document", documentPropertyListener);
        documentPropertyListener = null;
      }
      observedEditorKit = null;
    }
    if (observedComponent != null
        && escapeKeyListener != null)
    {
      observedComponent.removeKeyListener(escapeKeyListener);
      observedComponent = null;
      escapeKeyListener = null;
    }
  }

  /**
   * Shared exit path for all the listeners; events raised while a paste runs leave paint mode on.
   */
  final void exitPaintModeIfIdle()
  {
    if (!pasting)
    {
      setPaintMode(false);
    }
  }

  /**
   * Paint, paste and view-only actions (zoom, text size, markers and grids) keep paint mode; any
   * other action passed to the observer ends it.
   */
  final boolean isFormatAction(Action action)
  {
    return action instanceof PaintModeAction
        || action instanceof PasteFormatAction
        || action instanceof XMLEditorKit.ZoomAction
        || action instanceof XMLEditorKit.FixedZoomAction
        || action instanceof XMLEditorKit.IncreaseZoomAction
        || action instanceof XMLEditorKit.DecreaseZoomAction
        || action instanceof XMLEditorKit.ZoomModeAction
        || action instanceof XMLEditorKit.ZoomModeItemAction
        || action instanceof XMLEditorKit.FixedZoomAction
        || action instanceof XMLEditorKit.TextSizeAction
        || action instanceof XMLEditorKit.FixedTextSizeAction
        || action instanceof XMLEditorKit.IncreaseTextSizeAction
        || action instanceof XMLEditorKit.DecreaseTextSizeAction
        || action instanceof XMLEditorKit.ShowMarkersAction
        || action instanceof XMLEditorKit.ShowContainerGridAction
        || action instanceof XMLEditorKit.ShowTableGridAction;
  }

  /**
   * Runs only on an enabled component. An empty capture stores null, which replaces any earlier
   * copy.
   */
  public void copyFormat()
  {
    XMLDocumentView component = getComponent();
    if (component != null
        && component.isEnabled())
    {
      setCopiedFormat(captureFormat());
    }
  }

  /**
   * Inline formats go into the primary bucket, paragraph formats into the secondary one and list
   * formats into the tertiary one. Block-level formats are skipped when the selection is a range
   * inside a single paragraph.
   */
  private CandidateBuckets captureFormat()
  {
    CandidateBuckets formats = new CandidateBuckets();
    collectInlineFormats(formats);
    if (!isSingleParagraphInlineSelection())
    {
      collectParagraphFormats(formats);
      collectListFormats(formats);
    }
    return formats.hasItems() ? formats : null;
  }

  private void collectInlineFormats(CandidateBuckets formats)
  {
    InlinePostFormatter inlinePostFormatter = getEditorKit().getInlineToolkit().getInlinePostFormatter();
    if (inlinePostFormatter.hasFormats())
    {
      int formatListCount = inlinePostFormatter.getFormatListCount();
      for (int i0 = 0; i0 < formatListCount; i0++)
      {
        FormatManager formatList = inlinePostFormatter.getFormatList(i0);
        int formatCount = formatList.getFormatCount();
        for (int i1 = 0; i1 < formatCount; i1++)
        {
          FormatValue format = formatList.getFormat(i1);
          // Each format is rebuilt from its value text through its descriptor rather than keeping
          // the live list entry; a format without a descriptor gives null and is skipped.
          FormatValue valueFormat = format.fromValue(format.getValueText());
          if (valueFormat != null)
          {
            formats.addPrimary(valueFormat);
          }
        }
      }
    }
  }

  /**
   * True only for exactly one selected element that is a BlockFragmentList with a non-null,
   * non-collapsed range; a bare caret therefore counts as false, and block formats are then
   * included.
   */
  public boolean isSingleParagraphInlineSelection()
  {
    SelectionListModel selection = getEditorKit().getInlineLevelElements();
    if (selection.getSize() == 1)
    {
      Object elementAt = selection.getElementAt(0);
      if (elementAt instanceof BlockFragmentList)
      {
        Range range = ((BlockFragmentList) elementAt).getRange();
        return range != null && !range.getCollapsed();
      }
    }
    return false;
  }

  private void collectParagraphFormats(CandidateBuckets formats)
  {
    FormatManager paragraphFormatList = getEditorKit().getBlockToolkit().getParagraphFormatList();
    int formatCount = paragraphFormatList.getFormatCount();
    for (int i = 0; i < formatCount; i++)
    {
      FormatValue format = paragraphFormatList.getFormat(i);
      FormatValue valueFormat = format.fromValue(format.getValueText());
      if (valueFormat != null)
      {
        formats.addSecondary(valueFormat);
      }
    }
  }

  private void collectListFormats(CandidateBuckets formats)
  {
    FormatManager listFormatList = getEditorKit().getListToolkit().getListFormatList();
    int formatCount = listFormatList.getFormatCount();
    for (int i = 0; i < formatCount; i++)
    {
      FormatValue format = listFormatList.getFormat(i);
      FormatValue valueFormat = format.fromValue(format.getValueText());
      if (valueFormat != null)
      {
        formats.addTertiary(valueFormat);
      }
    }
  }

  /**
   * Needs an enabled, editable component, a captured format and no paste already running. The
   * formats are set, an undo name is given and the recorder is attached before execute.
   */
  public void pasteFormat()
  {
    XMLDocumentView component = getComponent();
    if (component != null
        && component.isEnabled()
        && component.isEditable()
        && copiedFormat != null
        && !pasting)
    {
      pasting = true;
      try
      {
        FormatTransferOperation operation = new FormatTransferOperation(getEditorKit());
        operation.setFormatSet(copiedFormat);
        operation.setPresentationName("Format Painter");
        operation.attachRecorder();
        operation.execute();
      }
      finally
      {
        // Reset in finally so that a failing paste cannot leave paint mode stuck in its pasting
        // state.
        pasting = false;
      }
    }
  }

  private void setCopiedFormat(CandidateBuckets copiedFormat)
  {
    this.copiedFormat = copiedFormat;
  }

  private InputHandler getInputHandler()
  {
    XMLDocumentView component = getComponent();
    if (component != null)
    {
      return component.getInputHandler();
    }
    return null;
  }

  private UndoableEditManager getUndoableEditManager()
  {
    XMLEditorKit editorKit = getEditorKit();
    if (editorKit != null)
    {
      return editorKit.getUndoableEditManager();
    }
    return null;
  }

  /**
   * Prints the IOException and returns null instead of failing class initialization.
   */
  private static Cursor loadCursor(String fileName, int hotSpotX, int hotSpotY, String name)
  {
    try
    {
      return StreamUtils.loadCursor(Placeholder.class, fileName, hotSpotX, hotSpotY, name);
    }
    catch (IOException exception)
    {
      exception.printStackTrace();
    }
    return null;
  }

  /**
   * Any document state change reported by the undo manager ends paint mode unless a paste is
   * running.
   */
  final class DocumentChangeListener implements DocumentStateListener
  {
    public void stateChanged(DocumentStateEvent event)
    {
      exitPaintModeIfIdle();
    }
  }

  /**
   * Registered only for the kit's "document" property, so replacing the document ends paint mode.
   */
  final class DocumentPropertyListener implements PropertyChangeListener
  {
    public void propertyChange(PropertyChangeEvent event)
    {
      exitPaintModeIfIdle();
    }
  }

  final class FormatActionObserver implements ActionHandler
  {
    /**
     * Returns false so that the action is not taken over by this observer.
     */
    public boolean handleEvent(ActionSource action, ActionEvent event)
    {
      return false;
    }

    /**
     * Checks the action under way against isFormatAction; anything else ends paint mode.
     */
    public void handleContext(ActionContext context)
    {
      if (!isFormatAction(context.getEditor()))
      {
        exitPaintModeIfIdle();
      }
    }
  }

  final class EscapeKeyListener extends KeyAdapter
  {
    /**
     * Consumes Escape only when paint mode really ended; during a paste the mode stays on and the
     * key is passed along.
     */
    public void keyPressed(KeyEvent event)
    {
      if (!event.isConsumed()
          && event.getKeyCode() == KeyEvent.VK_ESCAPE
          && paintMode)
      {
        exitPaintModeIfIdle();
        if (!paintMode)
        {
          event.consume();
        }
      }
    }
  }

  /**
   * Installed as the input handler's mouse action while in paint mode, so each such mouse action
   * pastes the copied formats.
   */
  final class PasteMouseAction extends MouseAction
  {
    public void execute()
    {
      pasteFormat();
    }
  }

  /**
   * Boolean state action bound to the PAINT_MODE property of the format toolkit.
   */
  public static class PaintModeAction extends BooleanStateAction
  {
    public PaintModeAction(String name, XMLEditorKit kit, String description)
    {
      super(name, false, kit, description, 39, PAINT_MODE, false);
    }

    protected Object getValueTarget()
    {
      return getFormatToolkit();
    }
  }

  public static class CopyFormatAction extends com.dallator.edf.action.EditorAction
  {
    {
      // Instance initializer, so every instance gets the alternate copy keystroke as its
      // accelerator.
      setAccelerator(ScrollHelper.copyAlternateKeyStroke());
    }

    public CopyFormatAction(String name, XMLEditorKit kit, String description)
    {
      super(name, true, kit, description, 39);
    }

    protected void perform(ActionEvent e)
    {
      FormatToolkit toolkit = getFormatToolkit();
      if (toolkit != null)
      {
        toolkit.copyFormat();
      }
    }
  }

  public static class PasteFormatAction extends com.dallator.edf.action.EditorAction
  {
    {
      // Instance initializer giving every instance the secondary paste keystroke.
      setAccelerator(ScrollHelper.pasteSecondaryKeyStroke());
    }

    public PasteFormatAction(String name, XMLEditorKit kit, String description)
    {
      super(name, true, kit, description, 39);
    }

    protected void perform(ActionEvent e)
    {
      FormatToolkit toolkit = getFormatToolkit();
      if (toolkit != null)
      {
        toolkit.pasteFormat();
      }
    }
  }

  public static class ClearFormatAction extends com.dallator.edf.action.EditorAction
  {
    public ClearFormatAction(String name, boolean selectable, XMLEditorKit kit, String description)
    {
      super(name, selectable, kit, description, 39);
    }

    /**
     * createRegistry is protected; an override that returns null skips the whole operation.
     */
    protected void perform(ActionEvent e)
    {
      ElementRegistry registry = createRegistry();
      if (registry != null)
      {
        InlineToolkit toolkit = getInlineToolkit();
        FormatRuleCleanup cleanup = new FormatRuleCleanup(getEditorKit());
        /// !!! String not localized
        cleanup.setPresentationName("Clear Formatting");
        cleanup.setRules(registry);
        cleanup.setSelection(expandedSelection());
        // Same rule as when capturing: block rules run only when the selection is not a range
        // inside a single paragraph.
        cleanup.setProcessBlocks(!getFormatToolkit().isSingleParagraphInlineSelection());
        cleanup.attachRecorder();
        cleanup.execute();
        // After the cleanup, every format list of the inline post-formatter is reset as well.
        InlinePostFormatter inlinePostFormatter = toolkit.getInlinePostFormatter();
        int formatListCount = inlinePostFormatter.getFormatListCount();
        for (int i0 = 0; i0 < formatListCount; i0++)
        {
          FormatManager formatList = inlinePostFormatter.getFormatList(i0);
          formatList.resetFormats();
        }
      }
    }

    /**
     * A "style" rule applies to all kinds, each inline format's descriptor adds an inline rule,
     * and fixed named patterns are added per element kind.
     */
    protected ElementRegistry createRegistry()
    {
      ElementRegistry registry = new ElementRegistry();
      registry.setDefault(2);
      registry.addToAllKinds(FormatRule.forPattern("style"));
      InlineToolkit toolkit = getInlineToolkit();
      int inlineFormatCount = toolkit.getInlineFormatCount();
      for (int i1 = 0; i1 < inlineFormatCount; i1++)
      {
        registry.addInlineRule(new FormatRule(toolkit.getInlineFormat(i1).getDescriptor()));
      }
      registry.addParagraphRule(FormatRule.forPattern("align"));
      registry.addListRule(FormatRule.forPattern("start"));
      registry.addListRule(FormatRule.forPattern("type"));
      registry.addListItemRule(FormatRule.forPattern("value"));
      registry.addListItemRule(FormatRule.forPattern("type"));
      registry.addTableRule(FormatRule.forPattern("align"));
      registry.addTableRule(FormatRule.forPattern("border"));
      registry.addTableRule(FormatRule.forPattern("width"));
      registry.addTableRule(FormatRule.forPattern("cellpadding"));
      registry.addTableRule(FormatRule.forPattern("cellspacing"));
      registry.addTableRule(FormatRule.forPattern("bgcolor"));
      registry.addTableRule(FormatRule.forPattern("valign"));
      registry.addTableRowRule(FormatRule.forPattern("align"));
      registry.addTableRowRule(FormatRule.forPattern("valign"));
      registry.addTableRowRule(FormatRule.forPattern("bgcolor"));
      registry.addTableCellRule(FormatRule.forPattern("bgcolor"));
      registry.addTableCellRule(FormatRule.forPattern("width"));
      registry.addTableCellRule(FormatRule.forPattern("height"));
      registry.addTableCellRule(FormatRule.forPattern("align"));
      registry.addTableCellRule(FormatRule.forPattern("valign"));
      registry.addHorizontalRuleRule(FormatRule.forPattern("width"));
      registry.addHorizontalRuleRule(FormatRule.forPattern("size"));
      registry.addImageRule(FormatRule.forPattern("width"));
      registry.addImageRule(FormatRule.forPattern("height"));
      return registry;
    }

    /**
     * Widens the inline-level selection with InlineRangeExpander before the cleanup gets it.
     */
    private SelectionListModel expandedSelection()
    {
      return new InlineRangeExpander(getEditorKit()).expandSelection(getEditorKit().getInlineLevelElements());
    }
  }
}
