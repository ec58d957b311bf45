/*
 * Implements the format painter and the clear-formatting command for the editor. copyFormat stores
 * a snapshot in copiedFormat holding the current inline formats, plus paragraph and list formats
 * unless the selection is a text span inside one paragraph. pasteFormat applies that snapshot as
 * one named operation. Paint mode swaps the input handler's cursor and mouse action so each mouse
 * action pastes the copied format, and PaintModeListener leaves paint mode when an interrupt is
 * reported. The nested action classes connect commands to these methods.
 */
package com.dallator.edf.format;

import com.dallator.edf.BaseToolkit;
import com.dallator.edf.EditInputHandler;
import com.dallator.edf.EditorComponent;
import com.dallator.edf.InputHandler;
import com.dallator.edf.MouseAction;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.action.EditorAction;
import com.dallator.edf.action.PropertyToggleAction;
import com.dallator.edf.block.BlockElementRange;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.icons.Icons;
import com.dallator.edf.inline.InlineElementListAdjuster;
import com.dallator.edf.inline.InlinePostFormatter;
import com.dallator.edf.inline.InlineToolkit;
import com.dallator.util.CursorFactory;
import com.dallator.util.swing.ColorResources;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.Action;

import org.w3c.dom.ranges.Range;

public final class FormatToolkit extends BaseToolkit
{
	/**
	 * Property name fired by setPaintMode and watched by PaintModeToggleAction through
	 * getPropertySource.
	 */
	public final static String PAINT_MODE_PROPERTY = "paintMode";

	/**
	 * Null if the cursor image cannot be loaded, since loadCursor prints the failure and returns
	 * null.
	 */
	private final static Cursor PAINTER_CURSOR = loadCursor("formatPainter.png", 1, 14, "formatPainterCursor");

	private final PaintModeListener paintModeListener;
	/**
	 * Null until a copy finds at least one format; setPaintMode and pasteFormat do nothing while
	 * it is null.
	 */
	private FormatSnapshot copiedFormat;
	private boolean paintMode;
	/**
	 * The handler whose cursor and mouse action were replaced on entering paint mode, kept so that
	 * the same handler is restored on exit.
	 */
	private EditInputHandler activeInputHandler;
	/**
	 * Guards against pasteFormat being re-entered while an apply operation is running.
	 */
	private boolean pasting;

	public FormatToolkit(XMLEditorKit aEditorKit)
	{
		super(aEditorKit);
		paintModeListener = new PaintModeListener(aEditorKit);
	}

	public void copyFormat()
	{
		EditorComponent tempComponent = getComponent();
		// With no component or a disabled one, the previous snapshot is kept.
		if (tempComponent != null && tempComponent.isEnabled()) {
			copiedFormat = createFormatSnapshot();
		}
	}

	private FormatSnapshot createFormatSnapshot()
	{
		FormatSnapshot tempSnapshot = new FormatSnapshot();
		collectInlineFormats(tempSnapshot);
		// Example: with one paragraph and a non-collapsed range selected, only inline formats are
		// copied; a caret or a selection across paragraphs also copies paragraph and list formats.
		if (!isSingleParagraphInlineSelection()) {
			collectParagraphFormats(tempSnapshot);
			collectListFormats(tempSnapshot);
		}
		// An empty snapshot becomes null, so callers only need to test copiedFormat for null.
		return (tempSnapshot.hasFormats() ? tempSnapshot : null);
	}

	private void collectInlineFormats(FormatSnapshot aSnapshot)
	{
		InlinePostFormatter tempFormatter = getEditorKit().getInlineToolkit().getInlinePostFormatter();
		if (tempFormatter.isActive()) {
			int tempInlineFormatCount = tempFormatter.getFormatListCount();
			for (int f = 0; f < tempInlineFormatCount; f++) {
				FormatList tempFormatList = tempFormatter.getFormatList(f);
				int tempFormatCount = tempFormatList.getFormatCount();
				for (int i = 0; i < tempFormatCount; i++) {
					IdFormat tempFormat = tempFormatList.getFormat(i);
					// derive may yield null, and such formats are left out of the snapshot; the
					// paragraph and list collectors below follow the same rule.
					tempFormat = tempFormat.derive(tempFormat.getValue());
					if (tempFormat != null) {
						aSnapshot.addInlineFormat(tempFormat);
					}
				}
			}
		}
	}

	public boolean isSingleParagraphInlineSelection()
	{
		ElementList tempList = getEditorKit().getInlineLevelElements();
		// True only when the inline-level list has exactly one element, that element is a
		// BlockElementRange, and its range exists and is not collapsed; any other shape counts as
		// a block-level selection.
		if (tempList.getSize() == 1) {
			Object tempElement = tempList.getElementAt(0);
			if (tempElement instanceof BlockElementRange) {
				Range tempRange = ((BlockElementRange) tempElement).getRange();
				return (tempRange != null && !tempRange.getCollapsed());
			}
		}
		return false;
	}

	private void collectParagraphFormats(FormatSnapshot aSnapshot)
	{
		FormatList tempFormatList = getEditorKit().getBlockToolkit().getParagraphFormatList();
		int tempFormatCount = tempFormatList.getFormatCount();
		for (int i = 0; i < tempFormatCount; i++) {
			IdFormat tempFormat = tempFormatList.getFormat(i);
			tempFormat = tempFormat.derive(tempFormat.getValue());
			if (tempFormat != null) {
				aSnapshot.addParagraphFormat(tempFormat);
			}
		}
	}

	private void collectListFormats(FormatSnapshot aSnapshot)
	{
		FormatList tempFormatList = getEditorKit().getListToolkit().getListFormatList();
		int tempFormatCount = tempFormatList.getFormatCount();
		for (int i = 0; i < tempFormatCount; i++) {
			IdFormat tempFormat = tempFormatList.getFormat(i);
			tempFormat = tempFormat.derive(tempFormat.getValue());
			if (tempFormat != null) {
				aSnapshot.addListFormat(tempFormat);
			}
		}
	}

	public void pasteFormat()
	{
		EditorComponent tempComponent = getComponent();
		if (tempComponent != null && tempComponent.isEnabled() && tempComponent.isEditable()
			&& copiedFormat != null && !pasting) {
			try {
				pasting = true;
				// The interrupt listener is switched off while the operation runs so that events
				// during the paste are not treated as an interruption; the finally block switches
				// it back on even if execute or commit throws.
				paintModeListener.setActive(false);
				ApplyFormatOperation tempOperation = new ApplyFormatOperation(getEditorKit());
				tempOperation.setFormat(copiedFormat);
				tempOperation.setName("Format Painter");
				tempOperation.execute();
				tempOperation.commit();
			}
			finally {
				pasting = false;
				paintModeListener.setActive(true);
			}
		}
	}

	public void setPaintMode(boolean aPaintMode)
	{
		// Asking for the current mode again does nothing and fires no event.
		if (aPaintMode != paintMode) {
			EditInputHandler tempInputHandler = getEditInputHandler();
			if (aPaintMode) {
				// Turning paint mode on fails silently, leaving the mode false with no event, when
				// there is no EditInputHandler or when the fresh copy found no formats.
				if (tempInputHandler == null) {
					return;
				}
				// Each entry into paint mode takes a new snapshot, replacing any earlier copy.
				copyFormat();
				if (copiedFormat == null) {
					return;
				}
			}
			boolean tempOldPaintMode = paintMode;
			paintMode = aPaintMode;
			if (paintMode) {
				// Checking activeInputHandler ensures the cursor and mouse action are swapped, and
				// the listener installed, only once.
				if (activeInputHandler == null) {
					activeInputHandler = tempInputHandler;
					activeInputHandler.setDefaultCursor(PAINTER_CURSOR);
					activeInputHandler.setMouseAction(new PastePaintAction());
					paintModeListener.install();
				}
			}
			else {
				if (activeInputHandler != null) {
					activeInputHandler.setDefaultCursor(null);
					activeInputHandler.setMouseAction(null);
					activeInputHandler = null;
					paintModeListener.uninstall();
				}
			}
			// The old value is captured before assignment so listeners receive the real
			// transition, e.g. false to true.
			firePropertyChange(PAINT_MODE_PROPERTY, tempOldPaintMode, aPaintMode);
		}
	}

	public final boolean getPaintMode()
	{
		return paintMode;
	}

	private EditInputHandler getEditInputHandler()
	{
		EditorComponent tempComponent = getComponent();
		if (tempComponent != null) {
			InputHandler tempHandler = tempComponent.getInputHandler();
			if (tempHandler instanceof EditInputHandler) {
				return (EditInputHandler) tempHandler;
			}
		}
		return null;
	}

	/**
	 * Resolves the image relative to the Icons class; aX and aY go to CursorFactory along with the
	 * image, here 1 and 14.
	 */
	private static Cursor loadCursor(String aIconName, int aX, int aY, String aCursorName)
	{
		try {
			return CursorFactory.createCursor(Icons.class, aIconName, aX, aY, aCursorName);
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}


	public static class PaintModeToggleAction extends PropertyToggleAction
	{
		public PaintModeToggleAction(String aIconName, XMLEditorKit aEditorKit, String aDescription)
		{
			super(aIconName, false, aEditorKit, aDescription, 39, PAINT_MODE_PROPERTY, false);
		}

		@Override
		protected Object getPropertySource()
		{
			return getFormatToolkit();
		}
	}

	public static class CopyFormatAction extends EditorAction
	{
		public CopyFormatAction(String aIconName, XMLEditorKit aEditorKit, String aDescription)
		{
			super(aIconName, true, aEditorKit, aDescription, 39);
			setAccelerator(ColorResources.getCopyFormatAccelerator());
		}

		@Override
		protected void execute(ActionEvent aEvent)
		{
			FormatToolkit tempToolkit = getFormatToolkit();
			if (tempToolkit != null) {
				tempToolkit.copyFormat();
			}
		}
	}

	public static class PasteFormatAction extends EditorAction
	{
		public PasteFormatAction(String aIconName, XMLEditorKit aEditorKit, String aDescription)
		{
			super(aIconName, true, aEditorKit, aDescription, 39);
			setAccelerator(ColorResources.getPasteFormatAccelerator());
		}

		@Override
		protected void execute(ActionEvent aEvent)
		{
			FormatToolkit tempToolkit = getFormatToolkit();
			if (tempToolkit != null) {
				tempToolkit.pasteFormat();
			}
		}
	}

	public static class ClearFormattingAction extends EditorAction
	{
		public ClearFormattingAction(String aIconName, boolean aInlineAction, XMLEditorKit aEditorKit,
			String aDescription)
		{
			super(aIconName, aInlineAction, aEditorKit, aDescription, 39);
		}

		@Override
		protected void execute(ActionEvent aEvent)
		{
			ClearFormatSpec tempOperands = createClearFormatOperands();
			if (tempOperands != null) {
				InlineToolkit tempToolkit = getInlineToolkit();
				ClearFormatOperation tempOperation = new ClearFormatOperation(getEditorKit());
				tempOperation.setName("Clear Formatting");
				tempOperation.setSpec(tempOperands);
				tempOperation.setTargets(createClearFormatTargets());
				// Blocks are included under the same condition that makes a copy also collect
				// paragraph and list formats.
				tempOperation.setIncludeBlocks(!getFormatToolkit().isSingleParagraphInlineSelection());
				tempOperation.execute();
				tempOperation.commit();

				// After the operation commits, every inline format list is refreshed so the format
				// state it reports reflects the cleared text.
				InlinePostFormatter tempFormatter = tempToolkit.getInlinePostFormatter();
				int tempInlineFormatCount = tempFormatter.getFormatListCount();
				for (int f = 0; f < tempInlineFormatCount; f++) {
					FormatList tempFormatList = tempFormatter.getFormatList(f);
					tempFormatList.refresh();
				}
			}
		}

		/**
		 * Builds the spec naming what to strip: the global style attribute, every inline format
		 * element the toolkit knows, and fixed attribute names for paragraphs, lists, list items,
		 * tables, rows, cells, rules and images.
		 */
		protected ClearFormatSpec createClearFormatOperands()
		{
			ClearFormatSpec tempOperands = new ClearFormatSpec();
			tempOperands.setMode(2);
			tempOperands.addGlobalAttribute(NodeName.forName("style"));
			// inline formats
			InlineToolkit tempInlineToolkit = getInlineToolkit();
			int tempInlineFormatCount = tempInlineToolkit.getInlineFormatCount();
			for (int i = 0; i < tempInlineFormatCount; i++) {
				tempOperands.addInlineElement(new NodeName(tempInlineToolkit.getInlineFormat(i).getName()));
			}
			// paragraphs and lists
			tempOperands.addParagraphAttribute(NodeName.forName("align"));
			tempOperands.addListAttribute(NodeName.forName("start"));
			tempOperands.addListAttribute(NodeName.forName("type"));
			tempOperands.addListItemAttribute(NodeName.forName("value"));
			tempOperands.addListItemAttribute(NodeName.forName("type"));
			// tables
			tempOperands.addTableAttribute(NodeName.forName("align"));
			tempOperands.addTableAttribute(NodeName.forName("border"));
			tempOperands.addTableAttribute(NodeName.forName("width"));
			tempOperands.addTableAttribute(NodeName.forName("cellpadding"));
			tempOperands.addTableAttribute(NodeName.forName("cellspacing"));
			tempOperands.addTableAttribute(NodeName.forName("bgcolor"));
			// table rows
			tempOperands.addTableRowAttribute(NodeName.forName("align"));
			tempOperands.addTableRowAttribute(NodeName.forName("valign"));
			tempOperands.addTableRowAttribute(NodeName.forName("bgcolor"));
			// table cells
			tempOperands.addTableCellAttribute(NodeName.forName("bgcolor"));
			tempOperands.addTableCellAttribute(NodeName.forName("width"));
			tempOperands.addTableCellAttribute(NodeName.forName("height"));
			tempOperands.addTableCellAttribute(NodeName.forName("align"));
			tempOperands.addTableCellAttribute(NodeName.forName("valign"));
			// horizontal rules
			tempOperands.addRuleAttribute(NodeName.forName("width"));
			tempOperands.addRuleAttribute(NodeName.forName("size"));
			// images
			tempOperands.addImageAttribute(NodeName.forName("width"));
			tempOperands.addImageAttribute(NodeName.forName("height"));
			return tempOperands;
		}

		private ElementList createClearFormatTargets()
		{
			// Targets are the inline-level elements passed through a new inline adjuster built for
			// this call.
			InlineElementListAdjuster tempAdjuster = new InlineElementListAdjuster(getEditorKit());
			return tempAdjuster.adjust(getEditorKit().getInlineLevelElements());
		}
	}


	final class PaintModeListener extends ActionInterruptListener
	{
		public PaintModeListener(XMLEditorKit aEditorKit)
		{
			super(aEditorKit);
		}

		@Override
		protected void onInterrupt()
		{
			// Any interrupt leaves paint mode, which restores the cursor and mouse action and
			// uninstalls this listener.
			setPaintMode(false);
		}

		@Override
		protected boolean isAllowed(Action aAction)
		{
			// The toggle and paste actions are let through so that using them does not cancel
			// paint mode.
			return aAction instanceof PaintModeToggleAction || aAction instanceof PasteFormatAction || super.isAllowed(aAction);
		}
	}

	final class PastePaintAction extends MouseAction
	{
		@Override
		public void perform()
		{
			// Each mouse action in paint mode applies the same snapshot; paint mode stays on until
			// it is toggled off or interrupted.
			pasteFormat();
		}
	}
}
