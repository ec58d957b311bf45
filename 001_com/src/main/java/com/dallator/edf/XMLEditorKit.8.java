package com.dallator.edf;
import com.dallator.edf.action.DefaultXMLAction;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.lists.ListToolkit;
import com.dallator.util.beans.BeanObject;
import com.dallator.util.swing.SwingToolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import org.w3c.dom.Node;

/**
 * The nested actions share one pattern: each asks its editor kit for the caret, does nothing when
 * that caret is null, and otherwise makes one move or select call on it. Selection actions derive
 * from SelectAction and most movement actions from MoveAction; the base class fixes the value
 * passed on to DefaultXMLAction.
 */
public class XMLEditorKit
	extends BeanObject {

	/**
	 * This selects the list item that holds the caret as a whole node, not a text range.
	 */
	public static class SelectListItemAction
		extends SelectAction {

		public SelectListItemAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			// A null caret makes the action a silent no-op, and the list toolkit is not consulted
			// in that case.
			if (caret != null) {
				ListToolkit listToolkit = getListToolkit();
				Node listItemNode = listToolkit.getListItemForCaret(0);
				// When no list item is found for the caret, the selection is left as it is.
				if (listItemNode != null) {
					caret.selectNode(listItemNode);
				}
			}
		}

	}

	/**
	 * This selects the entire list that owns the caret's list item.
	 */
	public static class SelectListAction
		extends SelectAction {

		public SelectListAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				ListToolkit listToolkit = getListToolkit();
				// The list is reached only through the list item around the caret. If either this
				// lookup or the one below yields null, nothing is selected.
				Node listItemNode = listToolkit.getListItemForCaret(0);
				if (listItemNode != null) {
					Node listNode = listToolkit.getListForListItem(listItemNode);
					if (listNode != null) {
						caret.selectNode(listNode);
					}
				}
			}
		}

	}

	/**
	 * Selects a whole page.
	 */
	public static class SelectPageAction
		extends SelectAction {

		public SelectPageAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.selectPage();
			}
		}

	}

	/**
	 * Selects a whole block
	 */
	public static class SelectBlockAction
		extends SelectAction {

		public SelectBlockAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.selectBlock();
			}
		}

	}

	/**
	 * Selects a whole line
	 */
	public static class SelectLineAction
		extends SelectAction {

		public SelectLineAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.selectLine();
			}
		}

	}

	/**
	 * Selects a whole sentence
	 */
	public static class SelectSentenceAction
		extends SelectAction {

		public SelectSentenceAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.selectSentence();
			}
		}

	}

	/**
	 * Selects a whole word
	 */
	public static class SelectWordAction
		extends SelectAction {

		public SelectWordAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.selectWord();
			}
		}

	}

	public static class SelectPageDownAction
		extends SelectAction {

		public SelectPageDownAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
			// A select action uses the same key as its move counterpart but passes true as the
			// third flag. Page down with flags false, false, false moves, and with false, true,
			// false it selects.
			setAccelerator(SwingToolkit.getKeyStroke(KeyEvent.VK_PAGE_DOWN, false,
				true, false));
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.selectPageDown();
			}
		}

	}

	public static class SelectPageUpAction
		extends SelectAction {

		public SelectPageUpAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
			setAccelerator(SwingToolkit.getKeyStroke(KeyEvent.VK_PAGE_UP, false,
				true, false));
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.selectPageUp();
			}
		}

	}

	public static class SelectDocumentEndAction
		extends SelectAction {

		public SelectDocumentEndAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
			// The second argument is true for every select variant and false for the matching move
			// variant. The first chooses the document start (true) or end (false).
			setAccelerator(SwingToolkit.getDocumentKeyStroke(false, true));
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.selectDocumentEnd();
			}
		}

	}

	public static class SelectDocumentStartAction
		extends SelectAction {

		public SelectDocumentStartAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
			setAccelerator(SwingToolkit.getDocumentKeyStroke(true, true));
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.selectDocumentStart();
			}
		}

	}

	public static class SelectPageEndAction
		extends SelectAction {

		/**
		 * This constructor sets no accelerator, unlike the document and line start and end actions
		 * in this file.
		 */
		public SelectPageEndAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.selectPageEnd();
			}
		}

	}

	public static class SelectPageStartAction
		extends SelectAction {

		public SelectPageStartAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.selectPageStart();
			}
		}

	}

	public static class SelectLineEndAction
		extends SelectAction {

		public SelectLineEndAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
			// The second argument marks selection, as with the document key strokes. The first is
			// true for the line start and false for the line end.
			setAccelerator(SwingToolkit.getLineKeyStroke(false, true));
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.selectLineEnd();
			}
		}

	}

	public static class SelectLineStartAction
		extends SelectAction {

		public SelectLineStartAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
			setAccelerator(SwingToolkit.getLineKeyStroke(true, true));
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.selectLineStart();
			}
		}

	}

	public static class SelectPreviousPageAction
		extends SelectAction {

		public SelectPreviousPageAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
			// This is the same key as SelectPageUpAction except the first flag is true. That flag
			// alone separates selecting to the previous page from selecting one page up.
			setAccelerator(SwingToolkit.getKeyStroke(KeyEvent.VK_PAGE_UP, true,
				true, false));
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.selectPreviousPage();
			}
		}

	}

	public static class SelectNextPageAction
		extends SelectAction {

		public SelectNextPageAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
			// This is the same key as SelectPageDownAction except the first flag is true, which
			// separates it from the page-down selection.
			setAccelerator(SwingToolkit.getKeyStroke(KeyEvent.VK_PAGE_DOWN, true,
				true, false));
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.selectNextPage();
			}
		}

	}

	public static class SelectPreviousBlockAction
		extends SelectAction {

		public SelectPreviousBlockAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
			// The second argument is true for selection. The first is true for the next block and
			// false for the previous one, so this binding and SelectNextBlockAction's differ only
			// there.
			setAccelerator(SwingToolkit.getBlockKeyStroke(false, true));
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.selectPreviousBlock();
			}
		}

	}

	public static class SelectNextBlockAction
		extends SelectAction {

		public SelectNextBlockAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
			setAccelerator(SwingToolkit.getBlockKeyStroke(true, true));
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.selectNextBlock();
			}
		}

	}

	public static class SelectPreviousWordAction
		extends SelectAction {

		/**
		 * This constructor sets no accelerator. The word key strokes in this file are bound to
		 * SelectWordLeftAction and SelectWordRightAction instead.
		 */
		public SelectPreviousWordAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.selectPreviousWord();
			}
		}

	}

	public static class SelectNextWordAction
		extends SelectAction {

		public SelectNextWordAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.selectNextWord();
			}
		}

	}

	public static class SelectWordRightAction
		extends SelectAction {

		public SelectWordRightAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
			// The second argument is true for selection. The first is true for the right and false
			// for the left, mirroring MoveWordRightAction's true, false.
			setAccelerator(SwingToolkit.getWordKeyStroke(true, true));
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.selectWordRight();
			}
		}

	}

	public static class SelectWordLeftAction
		extends SelectAction {

		public SelectWordLeftAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
			setAccelerator(SwingToolkit.getWordKeyStroke(false, true));
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.selectWordLeft();
			}
		}

	}

	public static class SelectRightAction
		extends SelectAction {

		public SelectRightAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
			// The arrow-key selections differ from the matching moves only in the third flag being
			// true.
			setAccelerator(SwingToolkit.getKeyStroke(KeyEvent.VK_RIGHT, false, true,
				false));
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.selectRight();
			}
		}

	}

	public static class SelectLeftAction
		extends SelectAction {

		public SelectLeftAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
			setAccelerator(SwingToolkit.getKeyStroke(KeyEvent.VK_LEFT, false, true,
				false));
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.selectLeft();
			}
		}

	}

	public static class SelectDownAction
		extends SelectAction {

		public SelectDownAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
			setAccelerator(SwingToolkit.getKeyStroke(KeyEvent.VK_DOWN, false, true,
				false));
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.selectDown();
			}
		}

	}

	public static class SelectUpAction
		extends SelectAction {

		public SelectUpAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
			setAccelerator(SwingToolkit.getKeyStroke(KeyEvent.VK_UP, false, true,
				false));
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.selectUp();
			}
		}

	}

	public static class SelectAction
		extends DefaultXMLAction {

		/**
		 * needsSource is forwarded unchanged; every subclass in this file passes true.
		 */
		public SelectAction(String name, boolean needsSource,
			XMLEditorKit editorKit, String description) {
			// Every selection action passes the fixed value 35 to DefaultXMLAction.
			// MovePageDownAction and MovePageUpAction pass 35 directly as well, while MoveAction
			// passes 39.
			super(name, needsSource, editorKit, description, 35);
		}

	}

	/**
	 * This constructor sets no accelerator. With a null caret, nothing moves.
	 */
	public static class MovePreviousTableCellAction
		extends MoveAction {

		public MovePreviousTableCellAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.movePreviousTableCell();
			}
		}
	}

	public static class MoveNextTableCellAction
		extends MoveAction {

		public MoveNextTableCellAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.moveNextTableCell();
			}
		}
	}

	/**
	 * This extends DefaultXMLAction directly rather than MoveAction, so it passes 35, the value
	 * SelectAction uses, not MoveAction's 39. Moving it under MoveAction would change the value
	 * DefaultXMLAction receives.
	 */
	public static class MovePageDownAction
		extends DefaultXMLAction {

		public MovePageDownAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description, 35);
			setAccelerator(SwingToolkit.getKeyStroke(KeyEvent.VK_PAGE_DOWN, false,
				false, false));
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.movePageDown();
			}
		}

	}

	/**
	 * Like MovePageDownAction, this bypasses MoveAction and passes 35 rather than 39 to
	 * DefaultXMLAction.
	 */
	public static class MovePageUpAction
		extends DefaultXMLAction {

		public MovePageUpAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description, 35);
			setAccelerator(SwingToolkit.getKeyStroke(KeyEvent.VK_PAGE_UP, false,
				false, false));
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.movePageUp();
			}
		}

	}

	public static class MoveDocumentEndAction
		extends MoveAction {

		public MoveDocumentEndAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
			// The move variants pass false as the second argument; the select variants pass true
			// for the same keys.
			setAccelerator(SwingToolkit.getDocumentKeyStroke(false, false));
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.moveDocumentEnd();
			}
		}

	}

	public static class MoveDocumentStartAction
		extends MoveAction {

		public MoveDocumentStartAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
			setAccelerator(SwingToolkit.getDocumentKeyStroke(true, false));
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.moveDocumentStart();
			}
		}

	}

	public static class MovePageEndAction
		extends MoveAction {

		/**
		 * This constructor sets no accelerator, unlike the document and line start and end actions
		 * in this file.
		 */
		public MovePageEndAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.movePageEnd();
			}
		}

	}

	public static class MovePageStartAction
		extends MoveAction {

		public MovePageStartAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.movePageStart();
			}
		}

	}

	public static class MoveLineEndAction
		extends MoveAction {

		public MoveLineEndAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
			setAccelerator(SwingToolkit.getLineKeyStroke(false, false));
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.moveLineEnd();
			}
		}

	}

	public static class MoveLineStartAction
		extends MoveAction {

		public MoveLineStartAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
			setAccelerator(SwingToolkit.getLineKeyStroke(true, false));
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.moveLineStart();
			}
		}

	}

	public static class MovePreviousPageAction
		extends MoveAction {

		public MovePreviousPageAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
			// Page up with the first flag true. MovePageUpAction binds page up with all flags
			// false, so the two bindings stay distinct only through that flag.
			setAccelerator(SwingToolkit.getKeyStroke(KeyEvent.VK_PAGE_UP, true,
				false, false));
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.movePreviousPage();
			}
		}

	}

	public static class MoveNextPageAction
		extends MoveAction {

		public MoveNextPageAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
			// Page down with the first flag true, kept distinct from MovePageDownAction's page
			// down with all flags false.
			setAccelerator(SwingToolkit.getKeyStroke(KeyEvent.VK_PAGE_DOWN, true,
				false, false));

		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.moveNextPage();
			}
		}

	}

	public static class MovePreviousBlockAction
		extends MoveAction {

		public MovePreviousBlockAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
			setAccelerator(SwingToolkit.getBlockKeyStroke(false, false));
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.movePreviousBlock();
			}
		}

	}

	public static class MoveNextBlockAction
		extends MoveAction {

		public MoveNextBlockAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
			setAccelerator(SwingToolkit.getBlockKeyStroke(true, false));
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.moveNextBlock();
			}
		}

	}

	public static class MovePreviousWordAction
		extends MoveAction {

		/**
		 * This constructor sets no accelerator. The word key strokes in this file go to
		 * MoveWordLeftAction and MoveWordRightAction.
		 */
		public MovePreviousWordAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.movePreviousWord();
			}
		}

	}

	public static class MoveNextWordAction
		extends MoveAction {

		public MoveNextWordAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.moveNextWord();
			}
		}

	}

	public static class MoveWordRightAction
		extends MoveAction {

		public MoveWordRightAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
			setAccelerator(SwingToolkit.getWordKeyStroke(true, false));
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.moveWordRight();
			}
		}

	}

	public static class MoveWordLeftAction
		extends MoveAction {

		public MoveWordLeftAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
			setAccelerator(SwingToolkit.getWordKeyStroke(false, false));
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.moveWordLeft();
			}
		}

	}

	public static class MoveRightAction
		extends MoveAction {

		public MoveRightAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
			setAccelerator(SwingToolkit.getKeyStroke(KeyEvent.VK_RIGHT, false,
				false, false));
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.moveRight();
			}
		}

	}

	public static class MoveLeftAction
		extends MoveAction {

		public MoveLeftAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
			setAccelerator(SwingToolkit.getKeyStroke(KeyEvent.VK_LEFT, false,
				false, false));
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.moveLeft();
			}
		}
	}

	public static class MoveDownAction
		extends MoveAction {

		public MoveDownAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
			setAccelerator(SwingToolkit.getKeyStroke(KeyEvent.VK_DOWN, false,
				false, false));
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.moveDown();
			}
		}

	}

	public static class MoveUpAction
		extends MoveAction {

		public MoveUpAction(String name, XMLEditorKit editorKit,
			String description) {
			super(name, true, editorKit, description);
			setAccelerator(SwingToolkit.getKeyStroke(KeyEvent.VK_UP, false, false,
				false));
		}

		protected void actionPerformedImpl(ActionEvent event) {
			Caret caret = getCaret();
			if (caret != null) {
				caret.moveUp();
			}
		}

	}

	public static class MoveAction
		extends DefaultXMLAction {

		/**
		 * needsSource is forwarded unchanged; every subclass in this file passes true.
		 */
		public MoveAction(String name, boolean needsSource,
			XMLEditorKit editorKit, String description) {
			// This differs from SelectAction only in passing 39 instead of 35 to DefaultXMLAction.
			super(name, needsSource, editorKit, description, 39);
		}

	}

}
