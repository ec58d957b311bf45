package com.dallator.edf;

import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.NonOMProperty;
import com.dallator.css.dom.PropertyInterface;
import com.dallator.edf.action.ContextHandler;
import com.dallator.edf.action.ContextHandlerList;
import com.dallator.edf.block.Block;
import com.dallator.edf.block.BlockToolkit;
import com.dallator.edf.container.ContainerToolkit;
import com.dallator.edf.editop.CloneRule;
import com.dallator.edf.editop.Deletion;
import com.dallator.edf.editop.ElementResizeManager;
import com.dallator.edf.editop.Insertion;
import com.dallator.edf.editop.Replacement;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatDescriptor;
import com.dallator.edf.format.FormatIterator;
import com.dallator.edf.inline.InlineToolkit;
import com.dallator.edf.lists.ListToolkit;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.edf.transfer.DefaultExportHandler;
import com.dallator.edf.transfer.ExportFlavor;
import com.dallator.edf.transfer.ExportHandler;
import com.dallator.edf.transfer.XMLTransferHandler;
import com.dallator.util.action.ActionPool;
import com.dallator.util.beans.BeanObject;
import com.dallator.util.dom.RangeToolkit;
import com.dallator.xml.core.model.style.CSSStyledDocument;

import java.awt.Cursor;
import java.util.ArrayList;

import javax.swing.TransferHandler;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.e.d;
import org.w3c.dom.ranges.Range;

/**
 * This class is responsible for creating all services for a {@link com.dallator.edf.JXMLComponent} component.
 */
public class XMLEditorKit extends BeanObject {

    /**
     * The default cursor for the top border of a table selection.
     */
    private static final Cursor selectTopCursor = getCursor("selectTopCursor.gif", 7, 17, "selectTopCursor");

    /**
     * The default cursor for the bottom border of a table selection.
     */
    private static final Cursor selectBottomCursor = getCursor("selectBottomCursor.gif", 7, 0, "selectBottomCursor");

    /**
     * The default cursor for the left border of a table selection.
     */
    private static final Cursor selectLeftCursor = getCursor("selectLeftCursor.gif", 17, 7, "selectLeftCursor");

    /**
     * The default cursor for the right border of a table selection.
     */
    private static final Cursor selectRightCursor = getCursor("selectRightCursor.gif", 0, 7, "selectRightCursor");

    /**
     * The default cursor shown when a column width is changed.
     */
    private static final Cursor resizeWidthCursor = getCursor("resizeWidthCursor.gif", 11, 5, "resizeWidthCursor");

    /**
     * The default cursor shown when a row height is changed.
     */
    private static final Cursor resizeHeightCursor = getCursor("resizeHeightCursor.gif", 5, 11, "resizeHeightCursor");

    /**
     * The action pool containing all XMLAction instances used in this editor kit.
     */
    private ActionPool actionPool = new ActionPool();

    /**
     * All clone rules for the editor kit in priority order.
     */
    private ArrayList cloneRules;

    /**
     * The manager for element resize operations.
     */
    private ElementResizeManager elementResizeManager;

    /**
     * The component to which this EditorKit is associated.
     */
    private JXMLComponent component;

    /**
     * The currently used export handler.
     */
    private ExportHandler exportHandler;

    private ContextHandlerList returnHandlerList = new ContextHandlerList();

    private ContextHandlerList backspaceHandlerList = new ContextHandlerList();

    private ContextHandlerList deleteForwardHandlers = new ContextHandlerList();

    private ContextHandlerList tabHandlerList = new ContextHandlerList();

    private ContextHandlerList shiftTabHandlerList = new ContextHandlerList();

    private ContextHandlerList increaseIndentList = new ContextHandlerList();

    private ContextHandlerList decreaseIndentList = new ContextHandlerList();

    private ContextHandler deleteSelectionHandler = new DeleteSelectionHandler();

    private ContextHandler deleteSelectionSpecialHandler = new DeleteSelectionSpecialHandler();

    /**
     * These handlers receive this kit while it is still being constructed, in field declaration
     * order. They must not rely on state that is set later in construction.
     */
    private ContextHandler deleteTabDotHandler = new InlineToolkit.DeleteTabDotHandler(this);

    private ContextHandler deleteNextCharacterDotHandler = new InlineToolkit.DeleteNextCharacterDotHandler(this);

    private ContextHandler deletePreviousCharacterDotHandler = new InlineToolkit.DeletePreviousCharacterDotHandler(this);

    private ContextHandler deleteNextParagraphBreakDotHandler = new BlockToolkit.DeleteNextParagraphBreakDotHandler(this);

    private ContextHandler deletePreviousParagraphBreakDotHandler = new BlockToolkit.DeletePreviousParagraphBreakDotHandler(this);

    private ContextHandler insertTabDotHandler = new InlineToolkit.InsertTabDotHandler(this);

    private ContextHandler insertParagraphBreakDotHandler = new BlockToolkit.InsertParagraphBreakDotHandler(this);

    private ContextHandler insertListItemBreakDotHandler = new ListToolkit.InsertListItemBreakDotHandler(this);

    private ContextHandler insertNextElementTemplateDotHandler = new BlockToolkit.InsertNextElementTemplateDotHandler(this);

    private ContextHandler insertParagraphBeforeContainerDotHandler = new ContainerToolkit.InsertParagraphBeforeContainerDotHandler(this);

    private ContextHandler insertParagraphAfterContainerDotHandler = new ContainerToolkit.InsertParagraphAfterContainerDotHandler(this);

    private ContextHandler insertParagraphBeforeTableDotHandler = new TableToolkit.InsertParagraphBeforeTableDotHandler(this);

    private ContextHandler insertParagraphAfterTableDotHandler = new TableToolkit.InsertParagraphAfterTableDotHandler(this);

    private ContextHandler insertRowBeforeDotHandler = new TableToolkit.InsertRowBeforeDotHandler(this);

    private ContextHandler insertRowAfterDotHandler = new TableToolkit.InsertRowAfterDotHandler(this);

    private ContextHandler moveNextTableCellDotHandler = new TableToolkit.MoveNextTableCellDotHandler(this);

    private ContextHandler movePreviousTableCellDotHandler = new TableToolkit.MovePreviousTableCellDotHandler(this);

    /**
     * The <code>Cursor</code> to be displayed when the standard cursor is active.
     */
    private Cursor defaultCursor;

    /**
     * The <code>Cursor</code> to be displayed when the table selection top cursor is active.
     */
    private Cursor tableSelectionTopCursor;

    /**
     * The <code>Cursor</code> to be displayed when the table selection bottom cursor is active.
     */
    private Cursor tableSelectionBottomCursor;

    /**
     * The <code>Cursor</code> to be displayed when the table selection left cursor is active.
     */
    private Cursor tableSelectionLeftCursor;

    /**
     * The <code>Cursor</code> to be displayed when the table selection right cursor is active.
     */
    private Cursor tableSelectionRightCursor;

    /**
     * The <code>Cursor</code> to be displayed when the table selection resize width cursor is active.
     */
    private Cursor tableResizeWidthCursor;

    /**
     * The <code>Cursor</code> to be displayed when the table selection resize height cursor is active.
     */
    private Cursor tableResizeHeightCursor;

    /**
     * Sets the export handler for this editor kit.
     */
    public void setExportHandler(ExportHandler exportState) {
        // Setting the same instance again does nothing. The new handler reaches the component's
        // transfer handler only when a component is attached and its handler is an
        // XMLTransferHandler; otherwise the handler is just stored here.
        if (exportState != this.exportHandler) {
            this.exportHandler = exportState;
            if (hasComponent()) {
                TransferHandler transferHandler = component.getTransferHandler();
                if (transferHandler instanceof XMLTransferHandler) {
                    ((XMLTransferHandler) transferHandler).setExportHandler(this.exportHandler);
                }
            }
        }
    }

    /**
     * Returns the export handler for this editor kit.
     */
    public ExportHandler getExportHandler() {
        return exportHandler;
    }

    /**
     * Creates the export handler for the editor kit.
     */
    protected ExportHandler createExportHandler() {
        return new DefaultExportHandler();
    }

    /**
     * This method is intended to be overridden by subclasses for easy creation of custom export flavors.
     *
     * @param id the id of the export flavor
     */
    protected ExportFlavor createExportFlavor(String id) {
        return null;
    }

    /**
     * Returns the list of return key context pressed handlers.
     */
    public ContextHandlerList getReturnHandlerList() {
        return returnHandlerList;
    }

    /**
     * Returns the list of back delete key context pressed handlers.
     */
    public ContextHandlerList getBackspaceHandlerList() {
        return backspaceHandlerList;
    }

    /**
     * Returns the list of delete key context pressed handlers.
     */
    public ContextHandlerList getDeleteHandlerList() {
        return deleteForwardHandlers;
    }

    /**
     * Returns the list of tab pressed handlers.
     */
    public ContextHandlerList getTabHandlerList() {
        return tabHandlerList;
    }

    /**
     * Returns the list of back tab pressed handlers.
     */
    public ContextHandlerList getShiftTabHandlerList() {
        return shiftTabHandlerList;
    }

    /**
     * Returns the list of increase indent handlers.
     */
    public ContextHandlerList getIncreaseIndentList() {
        return increaseIndentList;
    }

    /**
     * Returns the list of decrease indent handlers.
     */
    public ContextHandlerList getDecreaseIndentList() {
        return decreaseIndentList;
    }

    /**
     * Returns the handler invoked when keys pressed or typed delete the currently selected range.
     */
    public ContextHandler getDeleteSelectionHandler() {
        return deleteSelectionHandler;
    }

    /**
     * Returns the special delete selection handler for the XMLEditorKit.
     */
    public ContextHandler getDeleteSelectionSpecialHandler() {
        return deleteSelectionSpecialHandler;
    }

    public ContextHandler getDeleteTabDotHandler() {
        return deleteTabDotHandler;
    }

    public ContextHandler getDeleteNextCharacterDotHandler() {
        return deleteNextCharacterDotHandler;
    }

    public ContextHandler getDeletePreviousCharacterDotHandler() {
        return deletePreviousCharacterDotHandler;
    }

    public ContextHandler getDeleteNextParagraphBreakDotHandler() {
        return deleteNextParagraphBreakDotHandler;
    }

    public ContextHandler getDeletePreviousParagraphBreakDotHandler() {
        return deletePreviousParagraphBreakDotHandler;
    }

    public ContextHandler getInsertTabDotHandler() {
        return insertTabDotHandler;
    }

    public ContextHandler getInsertParagraphBreakDotHandler() {
        return insertParagraphBreakDotHandler;
    }

    public ContextHandler getInsertListItemBreakDotHandler() {
        return insertListItemBreakDotHandler;
    }

    public ContextHandler getInsertNextElementTemplateDotHandler() {
        return insertNextElementTemplateDotHandler;
    }

    public ContextHandler getInsertParagraphBeforeContainerDotHandler() {
        return insertParagraphBeforeContainerDotHandler;
    }

    public ContextHandler getInsertParagraphAfterContainerDotHandler() {
        return insertParagraphAfterContainerDotHandler;
    }

    public ContextHandler getInsertParagraphBeforeTableDotHandler() {
        return insertParagraphBeforeTableDotHandler;
    }

    public ContextHandler getInsertParagraphAfterTableDotHandler() {
        return insertParagraphAfterTableDotHandler;
    }

    public ContextHandler getInsertRowBeforeDotHandler() {
        return insertRowBeforeDotHandler;
    }

    public ContextHandler getInsertRowAfterDotHandler() {
        return insertRowAfterDotHandler;
    }

    public ContextHandler getMoveNextTableCellDotHandler() {
        return moveNextTableCellDotHandler;
    }

    public ContextHandler getMovePreviousTableCellDotHandler() {
        return movePreviousTableCellDotHandler;
    }

    /**
     * Sets the <code>Cursor</code> to be displayed when the standard cursor is active.
     */
    public void setDefaultCursor(Cursor defaultCursor) {
        this.defaultCursor = defaultCursor;
    }

    /**
     * Returns the <code>Cursor</code> to be displayed when the standard cursor is active.
     *
     * @return the default cursor
     * @see #setDefaultCursor
     */
    public Cursor getDefaultCursor() {
        return defaultCursor;
    }

    /**
     * Sets the <code>Cursor</code> to be displayed when the table selection top cursor is active.
     */
    public void setTableSelectionTopCursor(Cursor tableSelectionTopCursor) {
        this.tableSelectionTopCursor = tableSelectionTopCursor;
    }

    /**
     * Returns the <code>Cursor</code> to be displayed when the table selection top cursor is active.
     *
     * @return the table selection top cursor
     * @see #setTableSelectionTopCursor
     */
    public Cursor getTableSelectionTopCursor() {
        return tableSelectionTopCursor;
    }

    /**
     * Returns the default table selection top cursor of the XMLEditorKit.
     */
    private Cursor getSelectTopCursor() {
        return selectTopCursor;
    }

    /**
     * Sets the <code>Cursor</code> to be displayed when the table selection bottom cursor is active.
     */
    public void setTableSelectionBottomCursor(Cursor tableSelectionBottomCursor) {
        this.tableSelectionBottomCursor = tableSelectionBottomCursor;
    }

    /**
     * Returns the <code>Cursor</code> to be displayed when the table selection bottom cursor is active.
     *
     * @return the table selection bottom cursor
     * @see #setTableSelectionBottomCursor
     */
    public Cursor getTableSelectionBottomCursor() {
        return tableSelectionBottomCursor;
    }

    /**
     * Returns the default table selection bottom cursor of the XMLEditorKit.
     */
    private Cursor getSelectBottomCursor() {
        return selectBottomCursor;
    }

    /**
     * Sets the <code>Cursor</code> to be displayed when the table selection left cursor is active.
     */
    public void setTableSelectionLeftCursor(Cursor tableSelectionLeftCursor) {
        this.tableSelectionLeftCursor = tableSelectionLeftCursor;
    }

    /**
     * Returns the <code>Cursor</code> to be displayed when the table selection left cursor is active.
     *
     * @return the table selection left cursor
     * @see #setTableSelectionLeftCursor
     */
    public Cursor getTableSelectionLeftCursor() {
        return tableSelectionLeftCursor;
    }

    /**
     * Returns the default table selection left cursor of the XMLEditorKit.
     */
    private Cursor getSelectLeftCursor() {
        return selectLeftCursor;
    }

    /**
     * Sets the <code>Cursor</code> to be displayed when the table selection right cursor is active.
     */
    public void setTableSelectionRightCursor(Cursor tableSelectionRightCursor) {
        this.tableSelectionRightCursor = tableSelectionRightCursor;
    }

    /**
     * Returns the <code>Cursor</code> to be displayed when the table selection right cursor is active.
     *
     * @return the table selection right cursor
     * @see #setTableSelectionRightCursor
     */
    public Cursor getTableSelectionRightCursor() {
        return tableSelectionRightCursor;
    }

    /**
     * Returns the default table selection right cursor of the XMLEditorKit.
     */
    private Cursor getSelectRightCursor() {
        return selectRightCursor;
    }

    /**
     * Sets the <code>Cursor</code> to be displayed when the table selection resize width cursor is active.
     */
    public void setTableResizeWidthCursor(Cursor tableResizeWidthCursor) {
        this.tableResizeWidthCursor = tableResizeWidthCursor;
    }

    /**
     * Returns the <code>Cursor</code> to be displayed when the table selection resize width cursor is active.
     *
     * @return the table selection resize width cursor
     * @see #setTableResizeWidthCursor
     */
    public Cursor getTableResizeWidthCursor() {
        return tableResizeWidthCursor;
    }

    /**
     * Returns the default table selection resize width cursor of the XMLEditorKit.
     */
    private Cursor getResizeWidthCursor() {
        return resizeWidthCursor;
    }

    /**
     * Sets the <code>Cursor</code> to be displayed when the table selection resize height cursor is active.
     */
    public void setTableResizeHeightCursor(Cursor tableResizeHeightCursor) {
        this.tableResizeHeightCursor = tableResizeHeightCursor;
    }

    /**
     * Returns the <code>Cursor</code> to be displayed when the table selection resize height cursor is active.
     *
     * @return the table selection resize height cursor
     * @see #setTableResizeHeightCursor
     */
    public Cursor getTableResizeHeightCursor() {
        return tableResizeHeightCursor;
    }

    /**
     * Returns the default table selection resize height cursor of the XMLEditorKit.
     */
    private Cursor getResizeHeightCursor() {
        return resizeHeightCursor;
    }

    /**
     * Returns the actionPool of the XMLEditorKit.
     *
     * @return the value of actionPool
     */
    public final ActionPool getActionPool() {
        return actionPool;
    }

    /**
     * Adds a new action to the action pool of the XMLEditorKit.
     */
    public void putAction(XMLAction action) {
        if (action != null) {
            // Actions are keyed by their id, and a null action is ignored.
            actionPool.putAction(action.getId(), action);
        }
    }

    /**
     * Removes the given action from the action pool of the XMLEditorKit.
     */
    public void removeAction(XMLAction action) {
        if (action != null) {
            // Removal goes by id only, so whatever is registered under this action's id is
            // removed.
            actionPool.removeAction(action.getId());
        }
    }

    /**
     * Returns the action of the given id.
     */
    public XMLAction getAction(String id) {
        // The cast assumes the pool holds only XMLAction instances. An action of another type put
        // in through getActionPool fails here with a ClassCastException.
        return (XMLAction) actionPool.getAction(id);
    }

    /**
     * Returns the action of the given index. The index must be within [0,getActionCount()-1].
     */
    public XMLAction getAction(int index) {
        return (XMLAction) actionPool.getAction(index);
    }

    /**
     * Returns the number of registered actions.
     */
    public int getActionCount() {
        return actionPool.getActionCount();
    }

    /**
     * Returns all action ids.
     */
    public String[] getActionIds() {
        return actionPool.getActionIds();
    }

    /**
     * Invokes the action of the given id through the action pool.
     */
    public void invokeAction(String id) {
        actionPool.invokeAction(id, getComponent());
    }

    /**
     * Invokes the action of the given id through the action pool.
     *
     * @param id               the id of the action
     * @param sourceActionData the data passed along with the invocation
     */
    public void invokeAction(String id, String sourceActionData) {
        actionPool.invokeAction(id, sourceActionData, getComponent());
    }

    /**
     * This method initializes an action according to the current document and component if there's any.
     */
    final void initAction(XMLAction action) {
        if (hasComponent()) {
            // init always precedes initDocument. initDocument runs only once the component is
            // initializing or initialized, and without a component the action is not touched at
            // all.
            action.init();
            if (component.isInitialized() || component.isInitializing()) {
                action.initDocument();
            }
        }
    }

    /**
     * This method releases the action according to the current document and component if there's any.
     */
    final void releaseAction(XMLAction action) {
        if (hasComponent()) {
            // This is the reverse of initAction: the document part is released before the action
            // itself, and nothing happens without a component.
            if (component.isInitialized() || component.isInitializing()) {
                action.releaseDocument();
            }
            action.release();
        }
    }

    public void addCloneRule(CloneRule rule) {
        // The list is created on the first add; until then the count is 0 and lookups return null.
        // Duplicates are kept as separate entries.
        if (cloneRules == null) {
            cloneRules = new ArrayList();
        }
        cloneRules.add(rule);
    }

    public void removeCloneRule(CloneRule rule) {
        if (cloneRules != null) {
            // ArrayList.remove(Object) drops only the first equal entry, so a rule added twice
            // needs two removals.
            cloneRules.remove(rule);
        }
    }

    public int getCloneRuleCount() {
        if (cloneRules != null) {
            return cloneRules.size();
        } else {
            return 0;
        }
    }

    public CloneRule getCloneRule(int i) {
        // An index outside [0, count-1], or the absence of any rules, yields null instead of an
        // exception.
        if (cloneRules != null && i >= 0 && i < cloneRules.size()) {
            return (CloneRule) cloneRules.get(i);
        } else {
            return null;
        }
    }

    public void applyCloneRules(Node newNode) {
        IdManager idManager = getIdManager();

        // remove the id format
        String oldId = idManager.getIdForNode(newNode);
        if (oldId != null) {
            Format idFormat = idManager.createEmptyIdFormat();
            if (idFormat != null) {
                idFormat.removeFormat(newNode);
            }
        }

        // apply clone rules
        int count = getCloneRuleCount();
        for (int i = 0; i < count; i++) {
            // A null rule may be added, but reaching it here throws at the next line, so rules
            // must be non-null by the time clone rules are applied.
            CloneRule rule = getCloneRule(i);
            FormatDescriptor formatDesc = rule.getFormatDescriptor();
            if (formatDesc != null && formatDesc.isSameFormat(newNode)) {
                Format sourceFormat = getFormatForNode(newNode, formatDesc);
                if (sourceFormat != null) {
                    FormatIterator formatIterator = rule.getFormatIterator();
                    if (formatIterator != null) {
                        Format targetFormat = formatIterator.next(sourceFormat);
                        if (targetFormat != null) {
                            // A valid target format is added to the node and an empty one removes
                            // the format. A target that is neither leaves the node as it is.
                            if (targetFormat.isValid()) {
                                targetFormat.addFormat(newNode);
                            } else if (targetFormat.isEmpty()) {
                                targetFormat.removeFormat(newNode);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the manager for element resize operations.
     */
    public final ElementResizeManager getElementResizeManager() {
        // The manager is created on first request and then kept for the life of this kit.
        if (elementResizeManager == null) {
            elementResizeManager = new ElementResizeManager();
        }
        return elementResizeManager;
    }

    /**
     * Inserts a string at the cursor position.
     */
    public void insertString(String s, String presentationName) {
        // Format updates stay off for the whole edit and are switched back on afterwards. Because
        // every Throwable is caught and logged, re-enabling runs even when the edit fails, and the
        // caller never sees the exception. The other insert, delete and replace methods follow the
        // same pattern.
        setFormatUpdateEnabled(false);
        try {
            Insertion insert = new Insertion(this);
            insert.setNodeByString(s);
            insert.setPresentationName(presentationName);
            insert.setApplyInlineFormats(true);
            insert.setRecorderByChangeToolkit();
            insert.perform();
        } catch (Throwable e) {
            getLog().throwable(e);
        }
        setFormatUpdateEnabled(true);
    }

    /**
     * Inserts a string at the given index.
     */
    public void insertString(int index, String s, String presentationName) {
        setFormatUpdateEnabled(false);
        try {
            Insertion insert = new Insertion(this);
            insert.setPosition(index);
            insert.setNodeByString(s);
            insert.setPresentationName(presentationName);
            insert.setApplyInlineFormats(true);
            insert.setRecorderByChangeToolkit();
            insert.perform();
        } catch (Throwable e) {
            getLog().throwable(e);
        }
        setFormatUpdateEnabled(true);
    }

    /**
     * Inserts a node at the cursor position.
     */
    public void insertNode(Node insertNode, String presentationName) {
        setFormatUpdateEnabled(false);
        try {
            Insertion insert = new Insertion(this);
            insert.setNode(insertNode);
            insert.setPresentationName(presentationName);
            insert.setApplyInlineFormats(true);
            insert.setRecorderByChangeToolkit();
            insert.perform();
        } catch (Throwable e) {
            getLog().throwable(e);
        }
        setFormatUpdateEnabled(true);
    }

    /**
     * Inserts a node at the cursor position; the integer argument is not used.
     */
    public void insertNode(Node insertNode, int insertBefore, String presentationName) {
        setFormatUpdateEnabled(false);
        try {
            Insertion insert = new Insertion(this);
            insert.setNode(insertNode);
            insert.setPresentationName(presentationName);
            insert.setApplyInlineFormats(true);
            insert.setRecorderByChangeToolkit();
            insert.perform();
        } catch (Throwable e) {
            getLog().throwable(e);
        }
        setFormatUpdateEnabled(true);
    }

    /**
     * Inserts a node at the given index.
     */
    public void insertNode(int index, Node insertNode, int textPosition, String presentationName) {
        setFormatUpdateEnabled(false);
        try {
            Insertion insert = new Insertion(this);
            insert.setPosition(index);
            insert.setNode(insertNode);
            insert.setPresentationName(presentationName);
            insert.setApplyInlineFormats(true);
            insert.setRecorderByChangeToolkit();
            insert.perform();
        } catch (Throwable e) {
            getLog().throwable(e);
        }
        setFormatUpdateEnabled(true);
    }

    /**
     * Deletes the text between startIndex and endIndex.
     */
    public void delete(int startIndex, int endIndex, String presentationName) {
        setFormatUpdateEnabled(false);
        try {
            Deletion delete = new Deletion(this);
            delete.setRange(startIndex, endIndex);
            delete.setPresentationName(presentationName);
            delete.setRecorderByChangeToolkit();
            delete.perform();
        } catch (Throwable e) {
            getLog().throwable(e);
        }
        setFormatUpdateEnabled(true);
    }

    /**
     * Deletes the given node.
     */
    public void delete(Node delNode, String presentationName) {
        setFormatUpdateEnabled(false);
        try {
            Deletion delete = new Deletion(this);
            delete.setRangeByNode(delNode);
            delete.setPresentationName(presentationName);
            delete.setRecorderByChangeToolkit();
            delete.perform();
        } catch (Throwable e) {
            getLog().throwable(e);
        }
        setFormatUpdateEnabled(true);
    }

    /**
     * Replaces the text between startIndex and endIndex with the string.
     */
    public void replaceString(int startIndex, int endIndex, String s, String presentationName, int selection) {
        setFormatUpdateEnabled(false);
        try {
            Replacement replace = new Replacement(this);
            // Replacement takes a start and a length rather than an end index. For example,
            // startIndex 4 and endIndex 10 give a length of 6 starting at 4.
            replace.setRange(startIndex, endIndex - startIndex);
            replace.setNodeByString(s);
            replace.setCaretUpdate(selection);
            replace.setPresentationName(presentationName);
            replace.setRecorderByChangeToolkit();
            replace.perform();
        } catch (Throwable e) {
            getLog().throwable(e);
        }
        setFormatUpdateEnabled(true);
    }

    /**
     * Replaces the text between startIndex and endIndex with the string.
     */
    public void replaceString(int startIndex, int endIndex, String s, String presentationName) {
        // This overload always passes 3 as the caret update mode; use the five-argument form to
        // choose another.
        replaceString(startIndex, endIndex, s, presentationName, 3);
    }

    /**
     * Replaces the text between startIndex and endIndex with the node.
     */
    public void replaceNode(int startIndex, int endIndex, Node n, String presentationName) {
        setFormatUpdateEnabled(false);
        try {
            Replacement replace = new Replacement(this);
            replace.setRange(startIndex, endIndex - startIndex);
            replace.setNode(n);
            replace.setPresentationName(presentationName);
            replace.setRecorderByChangeToolkit();
            replace.perform();
        } catch (Throwable e) {
            getLog().throwable(e);
        }
        setFormatUpdateEnabled(true);
    }

    /**
     * Returns the computed style of the given node or null if the document has no StyledDocument.
     */
    public d getComputedStyle(Node node) {
        // Null is returned for a null node or when there is no styled document.
        if (node != null) {
            CSSStyledDocument document = getStyledDocument();
            if (document != null) {
                return document.getComputedStyle(node);
            }
        }
        return null;
    }

    public String getComputedPropertyValue(Node node, String name) {
        if (node != null && name != null) {
            CSSStyledDocument document = getStyledDocument();
            if (document != null) {
                CSSStyleDeclarationImpl style = document.getComputedStyle(node);
                if (style != null) {
                    return style.getPropertyValue(name);
                }
            }
        }
        return null;
    }

    public short getComputedNumericalPropertyValue(Node node, String name) {
        if (node != null && name != null) {
            CSSStyledDocument document = getStyledDocument();
            if (document != null) {
                NonOMProperty property = document.getBaseProperty(node, name);
                if (property != null) {
                    return property.getNumericalStringValue();
                }
            }
        }
        // -1 is returned when there is no styled document or no such base property. The value
        // comes from the base property, not from the computed style as in
        // getComputedPropertyValue.
        return -1;
    }

    public Node getAncestorWithComputedStyle(Node origOne, String name, String value) {
        if (origOne != null && name != null) {
            while (origOne != null) {
                String val = getComputedPropertyValue(origOne, name);
                // The comparison ignores case. The search starts with the given node itself and
                // walks up until getParentNode returns null.
                if (val.equalsIgnoreCase(value)) {
                    return origOne;
                }
                origOne = origOne.getParentNode();
            }
        }
        return null;
    }

    public boolean hasAncestorWithComputedStyle(Node origOne, String name, String value) {
        return getAncestorWithComputedStyle(origOne, name, value) != null;
    }

    public Node getAncestorWithComputedStyle(Node node, String name, int value) {
        return getAncestorWithComputedStyle(node, name, value, false);
    }

    public Node getAncestorWithComputedStyle(Node node, String name, int value, boolean includeThis) {
        if (node != null && name != null) {
            // Without includeThis the start node is skipped. If that node already has the document
            // root name, null is returned without looking further.
            if (!includeThis) {
                if (hasDocumentRootName(node)) {
                    return null;
                }
                node = node.getParentNode();
            }
            // A node with the document root name is never tested, so a value set only there is not
            // found.
            while (node != null && !hasDocumentRootName(node)) {
                // A node without the property yields -1, so a search for the value -1 matches the
                // first such node.
                int val = getComputedNumericalPropertyValue(node, name);
                if (val == value) {
                    return node;
                }
                node = node.getParentNode();
            }
        }
        return null;
    }

    public boolean hasAncestorWithComputedStyle(Node node, String name, int value) {
        return getAncestorWithComputedStyle(node, name, value) != null;
    }

    /**
     * Returns true if editablity of the given node is restricted in this XMLEditorKit.
     * If inside is set, the editable-inside property of the node will be taken into consideration. The first node upwards with editable-inside property will be used.
     * If inside is not set, the editable property of the node will be taken into consideration. The first node upwards with editable property will be used.
     *
     * @param node        whose editability should be checked.
     * @param inside      if set, consider the editable-inside property instead of the editable property.
     * @param restriction the values for which editablity is restricted.
     * @return true if editability of the node is restricted.
     */
    public boolean isRestrictedNode(Node node, boolean inside, RestrictionSet restriction) {
        if (node != null) {
            if (inside) {
                CSSValueImpl cssValue = getEditableInsideValue(node);
                // restriction must be non-null whenever node is non-null. The value handed to
                // contains may be null when no editable property is found anywhere up the tree.
                return restriction.contains(cssValue);
            } else {
                CSSValueImpl cssValue = getEditableValue(node);
                return restriction.contains(cssValue);
            }
        }
        return false;
    }

    /**
     * Returns true if the editablity of the given range is restricted in this editor kit.
     * If inside is set, the editable-inside property of the range will be taken into consideration. The first node upwards with editable-inside property will be used.
     * If inside is not set, the editable property of to the range will be taken into consideration. The first node upwards with editable property will be used.
     *
     * @param range       whose editability should be checked.
     * @param inside      if set, consider the editable-inside property instead of the editable property.
     * @param restriction the values for which editablity is restricted.
     * @return true if editability of the node is restricted.
     */
    public boolean isRestrictedElement(Range range, boolean inside, RestrictionSet restriction) {
        if (range instanceof Block) {
            Block block = (Block) range;
            if (block.isAnonymous()) {
                Node container = block.getBlockContainer();
                if (container != null) {
                    // An anonymous block has no element of its own, so its container is checked
                    // with inside forced to true, whatever the caller passed.
                    return isRestrictedNode(container, true, restriction);
                }
            } else {
                Element element = block.getBlockElement();
                if (element != null) {
                    return isRestrictedNode(element, inside, restriction);
                }
            }
        } else {
            // Any other range is checked only when it covers exactly one node; otherwise the
            // result is false.
            Node node = RangeToolkit.getSingleNodeFragmentNode(range);
            if (node != null) {
                return isRestrictedNode(node, inside, restriction);
            }
        }
        return false;
    }

    public boolean isRestrictedFragment(Node startNode, Node endNode, RestrictionSet restriction) {
        return isRestrictedSiblings(startNode, endNode, restriction);
    }

    public boolean isRestrictedFragment(Node startNode, int startOffset, int endOffset, RestrictionSet restriction) {
        return isRestrictedRange(startNode, startOffset, endOffset, restriction);
    }

    /**
     * Returns true if the editablity on the path between the given anchor and focus is restricted in the editor kit.
     *
     * @param anchor      one of the nodes that act as anchor of the path to be checked.
     * @param focus       the other end of the path to be checked.
     * @param checkAnchor whether the anchor itself is checked as well.
     * @param restriction the values for which editablity is restricted.
     * @return true if editability between the anchors is restricted.
     */
    public boolean isRestrictedPath(Node anchor, Node focus, boolean checkAnchor, RestrictionSet restriction) {
        // isEditableBetween expects the restriction before checkAnchor, so the last two arguments
        // swap places here.
        return isEditableBetween(anchor, focus, restriction, checkAnchor);
    }

    /**
     * Returns the value of the given node's -ro-editable declaration, falling back to the ancestors.
     */
    private CSSValueImpl getEditableValue(Node node) {
        if (node != null) {
            CSSStyledDocument document = getStyledDocument();
            if (document != null) {
                ComputedCSSStyleDeclaration style = document.getComputedStyle(node);
                // Only the node's own -ro-editable is read at this first level. Its own
                // -ro-editable-inside is not consulted here; that property is used only once the
                // search has moved to the ancestors.
                PropertyInterface prop = style.getPropertyDeclaration("-ro-editable");
                if (prop != null) {
                    return prop.getValue();
                } else {
                    Node parent = node.getParentNode();
                    while (parent != null) {
                        style = document.getComputedStyle(parent);
                        // On every ancestor, -ro-editable-inside takes precedence over
                        // -ro-editable, so a parent that declares both decides by its inside
                        // value.
                        prop = style.getPropertyDeclaration("-ro-editable-inside");
                        if (prop != null) {
                            return prop.getValue();
                        } else {
                            prop = style.getPropertyDeclaration("-ro-editable");
                            if (prop != null) {
                                return prop.getValue();
                            }
                        }
                        parent = parent.getParentNode();
                    }
                }
            }
        }
        // Null when there is no styled document, or when neither the node nor any ancestor up to
        // the top of the tree declares either property.
        return null;
    }

    /**
     * Returns the value of the given node's -ro-editable-inside declaration, starting at the node itself.
     *
     * @param node whose property is to be returned.
     * @return the value of the node for the style property editable-inside.
     */
    private CSSValueImpl getEditableInsideValue(Node node) {
        if (node != null) {
            CSSStyledDocument document = getStyledDocument();
            if (document != null) {
                // Unlike getEditableValue, the search begins at the node itself and applies the
                // inside-before-editable precedence at every level, the start node included.
                while (node != null) {
                    ComputedCSSStyleDeclaration style = document.getComputedStyle(node);
                    PropertyInterface prop = style.getPropertyDeclaration("-ro-editable-inside");
                    if (prop != null) {
                        return prop.getValue();
                    } else {
                        prop = style.getPropertyDeclaration("-ro-editable");
                        if (prop != null) {
                            return prop.getValue();
                        }
                    }
                    node = node.getParentNode();
                }
            }
        }
        return null;
    }
}
