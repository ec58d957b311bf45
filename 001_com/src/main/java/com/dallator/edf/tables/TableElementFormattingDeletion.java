/*
 * Strips formatting from the table, group, row and cell elements of one table or of a list of
 * tables, and can then check whether that formatting is gone. The target is either a single table
 * or a list, and each setter clears the other. performEditOperation and canBePerformed store the
 * editor kit and table toolkit in fields for the length of the call, where the helpers and the
 * removal traversion read them, and endOperation clears them afterwards. RemovalTraversion calls
 * stripFormatting on each element kind enabled by the deletion mask, and CheckTraversion walks the
 * same elements with isCleared to answer wasSuccessful.
 */
package com.dallator.edf.tables;

import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.caret.CaretContextInfo;
import com.dallator.edf.caret.CaretUpdate;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.DOMToolkit;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class TableElementFormattingDeletion extends EditOperation {
	/**
	 * These names serve both as XML attribute names and as inline CSS property names; margins are
	 * looked up only in inline CSS.
	 */
	private static final String widthProperty = "width";
	private static final String heightProperty = "height";
	private static final String marginProperty = "margin";
	private static final String marginLeftProperty = "margin-left";
	private static final String marginRightProperty = "margin-right";
	private static final String marginTopProperty = "margin-top";
	private static final String marginBottomProperty = "margin-bottom";

	private Node table;
	private List tableList;
	/**
	 * Chooses what to strip. deleteAll takes precedence in stripFormatting. All three default to
	 * false, so with no flag set the tables are walked but nothing is removed.
	 */
	private boolean deleteAll = false;
	private boolean deleteDimensions = false;
	private boolean deleteMargins = false;
	/**
	 * Deletion mask for the four element kinds, set together by setDeletionMask. When all four are
	 * false, performEditOperation changes nothing, canBePerformed returns false and wasSuccessful
	 * returns true.
	 */
	private boolean applyToTable = true;
	private boolean applyToGroup = true;
	private boolean applyToRow = true;
	private boolean applyToCell = true;

	/**
	 * Non-null only while performEditOperation or canBePerformed runs; endOperation sets it back
	 * to null.
	 */
	private XMLEditorKit editorKit58;
	private TableToolkit tableToolkit;
	
	// Traversion of operation
	private RemovalTraversion removalTraversion;
	/**
	 * Created lazily by ensureCheckTraversion and reused across calls; wasSuccessful resets its
	 * success flag before each table is checked.
	 */
	private CheckTraversion checkTraversion;

	public TableElementFormattingDeletion(XMLEditorKit kit) {
		super(kit, "Table Formatting Deletion");
	}

	public void setTable(Node node) {
		tableList = null;
		this.table = node;
	}


	public Node getTable() {
		return table;
	}
	
	public void setTableList(List list) {
		table = null;
		tableList = list;
	}


	public List getTableList() {
		return tableList;
	}

	public void setBlock(Block block) {
		setTable(block.getTable());
	}
	
	/**
	 * Collects the tables touched by the given blocks into a new list through the table toolkit
	 * and makes that list the target, which drops any single table set before.
	 */
	public void setBlocks(BoundaryContainer[] blocks) {
		ArrayList list = new ArrayList();
		getTableToolkit().collectTables(blocks, list);
		setTableList(list);
	}


	public void setDeleteAll(boolean flag) {
		this.deleteAll = flag;
	}


	public boolean getDeleteAll() {
		return this.deleteAll;
	}


	public void setDeleteDimensions(boolean flag) {
		this.deleteDimensions = flag;
	}


	public boolean getDeleteDimensions() {
		return this.deleteDimensions;
	}

	
	public void setDeleteMargins(boolean flag) {
		this.deleteMargins = flag;
	}


	public boolean getDeleteMargins() {
		return this.deleteMargins;
	}
	
	
	/**
	 * The same mask drives both RemovalTraversion and CheckTraversion, so changing it between
	 * performEditOperation and wasSuccessful changes what gets verified.
	 */
	public void setDeletionMask(boolean table, boolean group, boolean row, boolean cell) {
		this.applyToTable = table;
		this.applyToGroup = group;
		this.applyToRow = row;
		this.applyToCell = cell;
	}
	
	

	public void performEditOperation() {
		beginOperation();
		try {
			editorKit58 = getEditorKit();
			tableToolkit = getTableToolkit();
			
			if (applyToTable || applyToGroup || applyToRow || applyToCell) {
				// The setters keep at most one of table and tableList non-null; the single table
				// is checked first.
				if (table != null) {
					traverseForRemoval(table);
				} else if (tableList != null && !tableList.isEmpty()) {
					int size = tableList.size();
					for (int i = 0; i < size; i++) {
						traverseForRemoval((Node)tableList.get(i));
					}
				}
			}
		}        
		finally {
			endOperation();
		}
	}

	/**
	 * Returns true when at least one target table is editable; for a list, the first editable
	 * table is enough. The finally block calls endOperation, so the cached kit and toolkit are
	 * cleared on every return path.
	 */
	public boolean canBePerformed() {
		try {
			editorKit58 = getEditorKit();
			tableToolkit = getTableToolkit();

			if (applyToTable || applyToGroup || applyToRow || applyToCell) {
				if (table != null) {
					return isEditable(table);
				} else if (tableList != null && !tableList.isEmpty()) {
					int size = tableList.size();
					for (int i = 0; i < size; i++) {
						if (isEditable((Node)tableList.get(i))) {
							return true;
						}
					}
				}
			}

			return false;
		}        
		finally {
			endOperation();
		}
	}

	private void traverseForRemoval(Node table) {
		// A table that is null, or restricted against formatting, is skipped silently unless
		// read-only restrictions are ignored.
		if (table != null && (getIgnoreReadOnly() || !editorKit58.isRestrictedNode(table, false, RestrictionSet.NO_FORMATTING))) {
			ensureRemovalTraversion();
			removalTraversion.traverse(table);
		}
	}

	
	private boolean isEditable(Node table) {
		return (table != null && (getIgnoreReadOnly() || !this.editorKit58.isRestrictedNode(table, false, RestrictionSet.NO_FORMATTING)));
	}

	
	
	/**
	 * deleteAll removes every attribute, the style attribute included, so the dimension and margin
	 * flags are not consulted in that case.
	 */
	private void stripFormatting(Node node) {
		if (this.deleteAll) {
			removeAllAttributes(node);
		}
		else {
			if (this.deleteDimensions) {
				removeDimensions(node);
			}
			if (this.deleteMargins) {
				removeMargins(node);
			}
		}
	}


	private void removeAllAttributes(Node node) {
		if (node != null && node.hasAttributes()) {
			NamedNodeMap attributes = node.getAttributes();
			// Walks backwards because a DOM attribute map is live: removing item i shifts the
			// later items down, and a forward loop would skip attributes.
			for (int i = attributes.getLength() - 1; i > -1; i--) {
				DOMToolkit.removeAttribute(node, ((Attr)attributes.item(i)).getName(), true);
			}
		}
	}



	/**
	 * Width and height may appear either as attributes or in the inline style, so both places are
	 * cleared.
	 */
	private void removeDimensions(Node node) {
		if (node != null) {
			DOMToolkit.removeAttribute(node, widthProperty, true);
			DOMToolkit.removeAttribute(node, heightProperty, true);
			
			CSSStyleDeclarationImpl styles = (CSSStyleDeclarationImpl)DOMToolkit.getCSSInlineStyle(node);
			styles.removeProperty(widthProperty);
			styles.removeProperty(heightProperty);
		}
	}


	/**
	 * The margin shorthand and the four side properties are removed separately, because either
	 * form can be present in the inline style.
	 */
	private void removeMargins(Node node) {
		if (node != null) {
			CSSStyleDeclarationImpl styles = (CSSStyleDeclarationImpl)DOMToolkit.getCSSInlineStyle(node);
			styles.removeProperty(marginProperty);
			styles.removeProperty(marginLeftProperty);
			styles.removeProperty(marginRightProperty);
			styles.removeProperty(marginTopProperty);
			styles.removeProperty(marginBottomProperty);
		}
	}


	/**
	 * Mirrors removeDimensions: returns true if either attribute or either inline style property
	 * is still present.
	 */
	private boolean hasDimensions(Node node) {
		if (node != null) {
			if (DOMToolkit.getAttribute(node, widthProperty, true) != null || DOMToolkit.getAttribute(node, heightProperty, true) != null) return true;
			CSSStyleDeclarationImpl styles = (CSSStyleDeclarationImpl)DOMToolkit.getCSSInlineStyle(node);
			return (styles.getPropertyCSSValue(widthProperty) != null || styles.getPropertyCSSValue(heightProperty) != null);
		}
		return false;
	}


	private boolean hasMargins(Node node) {
		if (node != null) {
			CSSStyleDeclarationImpl styles = (CSSStyleDeclarationImpl)DOMToolkit.getCSSInlineStyle(node);			
			return (styles.getPropertyCSSValue(marginProperty) != null || styles.getPropertyCSSValue(marginLeftProperty) != null || styles.getPropertyCSSValue(marginRightProperty) != null || styles.getPropertyCSSValue(marginTopProperty) != null || styles.getPropertyCSSValue(marginBottomProperty) != null);
		}
		return false;
	}
	

	/**
	 * For a list, tables are checked from last to first and the result is true as soon as one of
	 * them is fully cleared, so not every table has to be cleared.
	 */
	public boolean wasSuccessful() {
		if (applyToTable || applyToGroup || applyToRow || applyToCell) {
			ensureCheckTraversion();
			if (table != null) {
				checkTraversion.success = true;
				checkTraversion.traverse(table);
				return checkTraversion.wasSuccessful();
			} else if (tableList != null && tableList.size() > 0) {
				for (int i = tableList.size() - 1; i > -1; i--) {
					Node node = (Node)tableList.get(i);
					checkTraversion.success = true;
					checkTraversion.traverse(node);
					if (checkTraversion.wasSuccessful()) return true;
				}
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Even with deleteAll, only dimensions and margins are checked, not other attributes. Example:
	 * with only deleteMargins set, a cell that still has width=50 but no margins gives true,
	 * because dimensions are not checked then.
	 */
	private boolean isCleared(Node node) {
		if (this.deleteAll || this.deleteDimensions || this.deleteMargins) {
			boolean checkDimensions = this.deleteDimensions || this.deleteAll;
			boolean dimensionsPresent = hasDimensions(node);
			if (checkDimensions && dimensionsPresent) return false;
			boolean checkMargins = this.deleteMargins || this.deleteAll;
			boolean marginsPresent = hasMargins(node);
			return !checkMargins || !marginsPresent;
		}
		return true;
	}

	protected CaretUpdate createDefaultCaretUpdate() {
		return new CaretContextInfo();
	}


	private final void beginOperation() {
	}

	private final void endOperation() {
		editorKit58 = null;
		tableToolkit = null;
	}
	
	private final void ensureRemovalTraversion() {
		if (removalTraversion == null) {
			removalTraversion = new RemovalTraversion();
		}
	}


	private final void ensureCheckTraversion() {
		if (checkTraversion == null) {
			checkTraversion = new CheckTraversion();
		}
	}


	/*
	 * ###############################################################
	 * 
	 * Table Traversions
	 * 
	 * ###############################################################
	 */
	class RemovalTraversion extends TableTraversion {
		/**
		 * Takes the tableToolkit field at construction; ensureRemovalTraversion is reached only
		 * from performEditOperation, where that field is set.
		 */
		public RemovalTraversion() {
			super(tableToolkit);
		}

		protected void handleCell(Node cell) {
			if (applyToCell) {
				stripFormatting(cell);
			}
		}
		
		protected void handleGroup(Node group) {
			if (applyToGroup) {
				stripFormatting(group);
			}
		}
		
		protected void handleRow(Node row) {
			if (applyToRow) {
				stripFormatting(row);
			}
		}
		
		protected void handleTable(Node table) {
			if (applyToTable) {
				stripFormatting(table);
			}
		}
	}

	
	class CheckTraversion extends TableTraversion {
		/**
		 * Each handled element overwrites this flag, and abortTraverse reports a false value so
		 * the walk can stop at the first element that still carries formatting.
		 */
		private boolean success = true;

		public CheckTraversion() {
			// Uses the outer getter rather than the tableToolkit field, which is set only inside
			// performEditOperation and canBePerformed and is null when wasSuccessful runs.
			super(TableElementFormattingDeletion.this.getTableToolkit());
		}

		protected boolean abortTraverse() {
			return !success;
		}
		
		protected void handleCell(Node node) {
			if (applyToCell) {
				this.success = isCleared(node);
			}
		}

		protected void handleGroup(Node node) {
			if (applyToGroup) {
				this.success = isCleared(node);
			} 
		}

		protected void handleRow(Node node) {
			if (applyToRow) {
				this.success = isCleared(node);
			}
		}
		
		protected void handleTable(Node node) {
			if (applyToTable) {
				this.success = isCleared(node);
			}
		}


		public boolean wasSuccessful() {
			return this.success;
		}
	}


}
