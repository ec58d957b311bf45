/*
 * Classifies DOM nodes as tables, row groups, rows, cells and captions, either by the kit's
 * computed numeric display value or by configured element names, and walks between them through
 * parent and sibling links, entering groups one level deep. On that walk it builds five
 * caret-driven lists (tables, table split positions, rows, cells, captions) that republish their
 * changes as bean property events; four of them are the selections of a per-kind FormatManager. It
 * also creates default table markup, clones rows and cells, reads and writes span attributes,
 * trims spans and sets widths and heights with TableGrid's help, and inserts rows and columns
 * through insertion operations. The nested action and condition classes attach these lists to
 * their requirements between beginUpdate and endUpdate, then run deletion, split, merge, span and
 * formatting operations on them. The constructor needs a non-null kit for the toolkit to work,
 * since most methods go through m_kit.
 */
package com.dallator.edf.tables;

import com.dallator.css.dom.PropertyInterface;
import com.dallator.css.dom.util.CSSUnitConversion;
import com.dallator.editor.BaseToolkit;
import com.dallator.editor.BlockRangeFinder;
import com.dallator.editor.EditOpRangeCollector;
import com.dallator.editor.EditOptions;
import com.dallator.editor.XMLDocumentView;
import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.action.BooleanCondition;
import com.dallator.edf.action.EditorAction;
import com.dallator.edf.action.ElementEditabilityRequirement;
import com.dallator.edf.action.ElementListRequirement;
import com.dallator.edf.action.FormatAction;
import com.dallator.edf.action.InsertionAction;
import com.dallator.edf.action.ListBackedAction;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.caret.AbstractCaretElementList;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.editop.CssFlagMatcher;
import com.dallator.edf.editop.DeletionOperation;
import com.dallator.edf.editop.ElementFormattingOperation;
import com.dallator.edf.editop.InsertionOperation2;
import com.dallator.edf.editop.ObjectFormatResolver;
import com.dallator.edf.editop.SelectionListModel;
import com.dallator.edf.format.FormatBase;
import com.dallator.edf.format.FormatFactory;
import com.dallator.edf.format.FormatManager;
import com.dallator.edf.format.FormatMapper;
import com.dallator.edf.format.FormatValue;
import com.dallator.util.ElementNames;
import com.dallator.util.GeneralUtils;
import com.dallator.util.Strings;
import com.dallator.util.beans.ObservableListModel;
import com.dallator.util.css.CssUtil;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.DomDisplayUtils;
import com.dallator.util.dom.DomUtil;
import com.dallator.xml.core.model.style.ComputedStyleView;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.ListModel;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.w3c.dom.ranges.Range;

/**
 * Instances hold per-kit state: the name arrays copied from the current TableConfig, four
 * EditOpRangeCollectors, the caret-driven lists with their format managers, and a scratch list
 * reused by the caption collectors. Navigation queries only read the DOM. The span, clone,
 * creation and dimension helpers change nodes directly, without an operation object. Row and
 * column insertion, table deletion and the nested actions go through operation objects that are
 * executed.
 */
public class TableToolkit extends BaseToolkit
{
	// Constants

	public static final int START_EDGE = 0;
	/**
	 * START_EDGE and this value pick which side of the BlockRange found for a boundary point is
	 * read by getTable, getCell, getCaption, getRow and getColumn. The code tests only for
	 * START_EDGE, so any other number behaves like END_EDGE.
	 */
	public static final int END_EDGE = 1;

	/**
	 * Group kinds understood by isGroupOfKind. An unknown kind makes isGroupOfKind return false,
	 * so getNextTableGroup and getPreviousTableGroup then walk past every sibling and return null.
	 */
	public static final short ANY_GROUP_KIND = 0;
	public static final short ROW_GROUP_KIND = 1;
	public static final short HEADER_GROUP_KIND = 2;
	public static final short FOOTER_GROUP_KIND = 3;
	public static final short HEADER_OR_FOOTER_GROUP_KIND = 4;

	// BEANS SUPPORT

	// Properties

	public static final String CURRENT_TABLES_PROPERTY = "currentTables";
	/**
	 * Property names used by the fireCurrent...Changed dispatchers. Each event carries a null old
	 * value and the freshly collected list as its new value.
	 */
	public static final String CURRENT_TABLE_SPLIT_POSITIONS_PROPERTY = "currentTableSplitPositions";
	public static final String CURRENT_ROWS_PROPERTY = "currentRows";
	public static final String CURRENT_CELLS_PROPERTY = "currentCells";
	public static final String CURRENT_CAPTIONS_PROPERTY = "currentCaptions";

	public static final int MODE_DEFAULT = 0;
	public static final int MODE_ROW = 1;
	public static final int MODE_CELL = 2;

	public static final int ALIGN_START = 0;
	public static final int ALIGN_END = 1;
	public static final int ALIGN_CENTER = 2;
	public static final int ALIGN_JUSTIFY = 3;

	private static final String MIN_PREFIX = "min-";
	private static final String MAX_PREFIX = "max-";

	// CSS properties
	static final String WIDTH_PROPERTY = "width";
	static final String HEIGHT_PROPERTY = "height";
	static final String MIN_WIDTH_PROPERTY = MIN_PREFIX + WIDTH_PROPERTY;
	static final String MIN_HEIGHT_PROPERTY = MIN_PREFIX + HEIGHT_PROPERTY;
	static final String MAX_WIDTH_PROPERTY = MAX_PREFIX + WIDTH_PROPERTY;
	static final String MAX_HEIGHT_PROPERTY = MAX_PREFIX + HEIGHT_PROPERTY;

	private static final String HEIGHT_NAME = HEIGHT_PROPERTY;
	private static final String WIDTH_NAME = WIDTH_PROPERTY;

	// Variables

	XMLEditorKit m_kit;
	/**
	 * Starts as a NullTableSettings, but the name arrays below stay null until setTableConfig is
	 * called with a config that differs from it, so every has...Name check returns false until
	 * then. The span, creation and hasSpanAttributes helpers read the kit's TableConfig instead of
	 * this field.
	 */
	private TableConfig m_tableConfig = new NullTableSettings();

	/**
	 * Created only when the constructor gets a non-null kit, each with its own EditOptions bound
	 * set. collectTables, collectTableRows and collectTableCells delegate to these shared
	 * instances, while the create...Collector methods hand out clones.
	 */
	private EditOpRangeCollector m_tableCollector;
	private EditOpRangeCollector m_caretCollector;
	private EditOpRangeCollector m_rowCollector;
	private EditOpRangeCollector m_cellCollector;

	// Lists

	private ArrayList m_tableList = new ArrayList();

	// list of allowed names

	private String[] m_tableNames;
	/**
	 * Copied from the TableConfig in setTableConfig and read by the has...Name and contains...
	 * checks. The has...Name checks compare names without regard to case, while the is... checks
	 * ignore names and go by computed display.
	 */
	private String[] m_headerGroupNames;
	private String[] m_rowGroupNames;
	private String[] m_footerGroupNames;
	private String[] m_rowNames;
	private String[] m_cellNames;
	private String[] m_captionNames;

	/**
	 * Each element list pairs with an ObjectFormatResolver and a FormatManager. The constructor
	 * makes the list the manager's selection and the resolver its source, so resolveFromSelection
	 * works on whatever the caret currently covers.
	 */
	private TableElementList m_tables = new TableElementList();

	private ObjectFormatResolver m_tableFormatSource = new ObjectFormatResolver();
	private FormatManager m_tableFormats = new FormatManager();

	/**
	 * Unlike the other lists, this one holds BoundaryPoints, the places where SplitTableAction may
	 * cut a table, not element nodes.
	 */
	private TableSplitPositionList m_splitPositions = new TableSplitPositionList();

	private RowElementList m_rows = new RowElementList();

	private ObjectFormatResolver m_rowFormatSource = new ObjectFormatResolver();
	private FormatManager m_rowFormats = new FormatManager();

	private CellElementList m_cells = new CellElementList();

	private ObjectFormatResolver m_cellFormatSource = new ObjectFormatResolver();
	private FormatManager m_cellFormats = new FormatManager();

	private CaptionElementList m_captions = new CaptionElementList();

	private ObjectFormatResolver m_captionFormatSource = new ObjectFormatResolver();
	private FormatManager m_captionFormats = new FormatManager();

	public TableToolkit(XMLEditorKit kit)
	{
		super(kit);

		// With a null kit only the super call and the field initialisers run. m_kit, the
		// collectors and the list wiring stay unset, so later queries that go through m_kit cannot
		// work.
		if (kit != null)
		{
			m_kit = kit;

			// The four collectors differ only in the EditOptions bound set each one receives here.
			m_tableCollector = new EditOpRangeCollector(m_kit);
			m_tableCollector.setBounds(EditOptions.LINK_OPTIONS);

			m_caretCollector = new EditOpRangeCollector(m_kit);
			m_caretCollector.setBounds(EditOptions.FIELD_OPTIONS);

			m_rowCollector = new EditOpRangeCollector(m_kit);
			m_rowCollector.setBounds(EditOptions.FORM_OPTIONS);

			m_cellCollector = new EditOpRangeCollector(m_kit);
			m_cellCollector.setBounds(EditOptions.FRAME_OPTIONS);

			// The lists get the kit before the format managers are pointed at them.
			m_tables.setEditorKit(m_kit);
			m_splitPositions.setEditorKit(m_kit);
			m_rows.setEditorKit(m_kit);
			m_cells.setEditorKit(m_kit);
			m_captions.setEditorKit(m_kit);

			m_tableFormats.setSelection(m_tables);
			m_tableFormats.setResolver(m_tableFormatSource);

			m_rowFormats.setSelection(m_rows);
			m_rowFormats.setResolver(m_rowFormatSource);

			m_cellFormats.setSelection(m_cells);
			m_cellFormats.setResolver(m_cellFormatSource);

			m_captionFormats.setSelection(m_captions);
			m_captionFormats.setResolver(m_captionFormatSource);
		}
	}

	// GETTERS / SETTERS

	public void setTableConfig(final TableConfig tableConfig)
	{
		// GeneralUtils.isEqual decides whether anything changes. Passing an equal config is a
		// no-op and fires no event, so the name arrays are refreshed only when the config really
		// changes.
		if (!GeneralUtils.isEqual(tableConfig, m_tableConfig))
		{
			final TableConfig old = m_tableConfig;
			m_tableConfig = tableConfig;

			try
			{
				// A null config clears every name array, after which all has...Name checks return
				// false.
				if (m_tableConfig != null)
				{
					m_tableNames = m_tableConfig.getTableNames();
					m_headerGroupNames = m_tableConfig.getHeaderGroupNames();
					m_rowGroupNames = m_tableConfig.getRowGroupNames();
					m_footerGroupNames = m_tableConfig.getFooterGroupNames();
					m_rowNames = m_tableConfig.getRowNames();
					m_cellNames = m_tableConfig.getCellNames();
					m_captionNames = m_tableConfig.getCaptionNames();
				}
				else
				{
					m_tableNames = null;
					m_headerGroupNames = null;
					m_rowGroupNames = null;
					m_footerGroupNames = null;
					m_rowNames = null;
					m_cellNames = null;
					m_captionNames = null;
				}
			}
			catch (final Throwable e)
			{
				// A getter that throws is logged and swallowed. Arrays read before the failure
				// keep their new values, later ones keep the old ones, and the property change
				// below still fires.
				getLog().throwable(e);
			}

			// Fired with the previous and the new config, after the arrays have been refreshed.
			firePropertyChange("tableConfig", old, m_tableConfig);
		}
	}

	public TableConfig getTableConfig()
	{
		return m_tableConfig;
	}

	// QUERIES

	public boolean isTable(final Range r)
	{
		// Resolves the range to its node with DomDisplayUtils.nodeOf. A null range gives false
		// without touching the kit.
		return r != null && isTable(DomDisplayUtils.nodeOf(r));
	}

	public boolean isTable(final Node n)
	{
		// Classification goes through the kit's computed numeric display value, compared with a
		// fixed code. An element therefore counts as a table because of its styling, whatever its
		// name. Each is... test below follows this pattern with its own code.
		return m_kit.getComputedNumericalPropertyValue(n, "display") == 214;
	}

	public boolean hasTableName(final Node n)
	{
		// Name-based counterpart of isTable, matching against the configured table names. Styling
		// plays no part here.
		return matchesAnyName(n, m_tableNames);
	}

	public boolean isTableGroup(final Range r)
	{
		return isTableGroup(DomDisplayUtils.nodeOf(r));
	}

	public boolean isTableGroup(final Node n)
	{
		final short display = m_kit.getComputedNumericalPropertyValue(n, "display");
		// Three distinct display codes count as a group. isTableHeaderGroup, isTableRowGroup and
		// isTableFooterGroup each test one of them alone, and isGroupOfKind distinguishes the same
		// codes.
		return display == 219 || display == 216 || display == 217;
	}

	public boolean hasTableGroupName(final Node n)
	{
		// True when the element name appears in any of the header, footer or row group name lists.
		return hasTableHeaderGroupName(n) || hasTableFooterGroupName(n) || hasTableRowGroupName(n);
	}

	public boolean isTableHeaderGroup(final Node n)
	{
		return m_kit.getComputedNumericalPropertyValue(n, "display") == 216;
	}

	public boolean hasTableHeaderGroupName(final Node n)
	{
		return matchesAnyName(n, m_headerGroupNames);
	}

	public boolean isTableRowGroup(final Node n)
	{
		return m_kit.getComputedNumericalPropertyValue(n, "display") == 219;
	}

	public boolean hasTableRowGroupName(final Node n)
	{
		return matchesAnyName(n, m_rowGroupNames);
	}

	public boolean isTableFooterGroup(final Node n)
	{
		return m_kit.getComputedNumericalPropertyValue(n, "display") == 217;
	}

	public boolean hasTableFooterGroupName(final Node n)
	{
		return matchesAnyName(n, m_footerGroupNames);
	}

	public boolean isTableRow(final Range r)
	{
		return isTableRow(DomDisplayUtils.nodeOf(r));
	}

	public boolean isTableRow(final Node n)
	{
		return m_kit.getComputedNumericalPropertyValue(n, "display") == 218;
	}

	public boolean hasTableRowName(final Node n)
	{
		return matchesAnyName(n, m_rowNames);
	}

	public boolean isTableCell(final Range r)
	{
		return r != null && isTableCell(DomDisplayUtils.nodeOf(r));
	}

	public boolean isTableCell(final Node n)
	{
		return m_kit.getComputedNumericalPropertyValue(n, "display") == 222;
	}

	public boolean hasTableCellName(final Node n)
	{
		return matchesAnyName(n, m_cellNames);
	}

	public boolean isTableCaption(final Range r)
	{
		return r != null && isTableCaption(DomDisplayUtils.nodeOf(r));
	}

	public boolean isTableCaption(final Node n)
	{
		return m_kit.getComputedNumericalPropertyValue(n, "display") == 223;
	}

	public boolean hasTableCaptionName(final Node n)
	{
		return matchesAnyName(n, m_captionNames);
	}

	private boolean matchesAnyName(final Node n, final String[] search)
	{
		// Returns false when the node, the name list or the element name is null, and skips null
		// entries in the list. The comparison ignores case and stops at the first hit, so {null,
		// "TD"} matches an element named td.
		boolean exists = false;

		if (n != null && search != null)
		{
			final String nodeName = DomUtil.getElementName(n);

			if (nodeName != null)
			{
				int i = 0;
				while (!exists && i < search.length)
				{
					if (search[i] != null)
					{
						if (nodeName.equalsIgnoreCase(search[i]))
						{
							exists = true;
						}
					}
					i++;
				}
			}
		}

		return exists;
	}

	// TABLE <-> CAPTION

	public Node getFirstCaption(final Node table)
	{
		if (isTable(table))
		{
			// Captions are looked for among the table's direct children and one level down inside
			// groups. Captions nested deeper are not found.
			return firstCaptionFrom(table.getFirstChild());
		}
		return null;
	}

	public Node getLastCaption(final Node table)
	{
		if (isTable(table))
		{
			return lastCaptionFrom(table.getLastChild());
		}
		return null;
	}

	public Node getNextCaption(final Node caption)
	{
		if (isTableCaption(caption))
		{
			// Two layouts are handled: a caption directly under the table, or a caption inside a
			// group whose parent is the table. Any other parent gives null.
			final Node parent = caption.getParentNode();

			if (isTable(parent))
			{
				return firstCaptionFrom(caption.getNextSibling());
			}
			else if (isTableGroup(parent))
			{
				final Node grandParent = parent.getParentNode();

				if (isTable(grandParent))
				{
					// Inside a group, the remaining siblings in that same group are checked first,
					// so captions come out in document order before the search moves on.
					Node candidate = caption.getNextSibling();
					while (candidate != null)
					{
						if (isTableCaption(candidate))
						{
							return candidate;
						}
						candidate = candidate.getNextSibling();
					}

					// When the group holds no further caption, the search continues from the
					// group's next sibling and enters later groups one level deep.
					return firstCaptionFrom(parent.getNextSibling());
				}
			}
		}
		return null;
	}

	public Node getPreviousCaption(final Node caption)
	{
		if (isTableCaption(caption))
		{
			final Node parent = caption.getParentNode();

			if (isTable(parent))
			{
				// Backward mirror of getNextCaption. lastCaptionFrom scans groups from their last
				// child.
				return lastCaptionFrom(caption.getPreviousSibling());
			}
			else if (isTableGroup(parent))
			{
				final Node grandParent = parent.getParentNode();

				if (isTable(grandParent))
				{
					Node candidate = caption.getPreviousSibling();
					while (candidate != null)
					{
						if (isTableCaption(candidate))
						{
							return candidate;
						}
						candidate = candidate.getPreviousSibling();
					}

					return lastCaptionFrom(parent.getPreviousSibling());
				}
			}
		}
		return null;
	}

	private Node firstCaptionFrom(Node candidate)
	{
		// Walks forward over siblings, starting at candidate itself. A caption is returned as is,
		// a group is searched from its first child for a caption, and any other node is skipped.
		// Example: children [row, group(caption X), caption Y] return X. Returns null once the
		// siblings run out.
		while (candidate != null)
		{
			if (isTableCaption(candidate))
			{
				return candidate;
			}
			else if (isTableGroup(candidate))
			{
				Node caption = candidate.getFirstChild();
				while (caption != null)
				{
					if (isTableCaption(caption))
					{
						return caption;
					}
					caption = caption.getNextSibling();
				}
			}

			candidate = candidate.getNextSibling();
		}
		return null;
	}

	private Node lastCaptionFrom(Node candidate)
	{
		// Backward mirror of firstCaptionFrom. A group is searched from its last child, so the
		// caption nearest the end is returned.
		while (candidate != null)
		{
			if (isTableCaption(candidate))
			{
				return candidate;
			}
			else if (isTableGroup(candidate))
			{
				Node caption = candidate.getLastChild();
				while (caption != null)
				{
					if (isTableCaption(caption))
					{
						return caption;
					}
					caption = caption.getPreviousSibling();
				}
			}

			candidate = candidate.getPreviousSibling();
		}
		return null;
	}

	public Node getTableForCaption(final Node caption)
	{
		// Works only for the two layouts the caption walkers understand. A caption whose parent is
		// not a table, and whose parent is not a group inside a table, gives null.
		if (isTableCaption(caption))
		{
			final Node parent = caption.getParentNode();

			if (isTable(parent))
			{
				return parent;
			}
			else if (isTableGroup(parent))
			{
				final Node grandParent = parent.getParentNode();

				if (isTable(grandParent))
				{
					return grandParent;
				}
			}
		}
		return null;
	}

	public boolean isFirstCaptionOfTable(final Node candidate)
	{
		if (isTableCaption(candidate))
		{
			final Node table = getTableForCaption(candidate);

			if (table != null)
			{
				// Compares by identity with the table's first caption in walker order. A caption
				// inside a group therefore counts as first when no caption precedes it in that
				// traversal.
				return candidate == getFirstCaption(table);
			}
		}
		return false;
	}

	public boolean isLastCaptionOfTable(final Node candidate)
	{
		if (isTableCaption(candidate))
		{
			final Node table = getTableForCaption(candidate);

			if (table != null)
			{
				return candidate == getLastCaption(table);
			}
		}
		return false;
	}

	// TABLE <-> GROUP

	public Node getFirstTableGroup(final Node table, final short kind)
	{
		if (isTable(table))
		{
			final Node candidate = table.getFirstChild();
			// The first child is tested directly. Otherwise siblings are scanned from it onward,
			// and the first group of the requested kind in document order is returned, or null.
			if (isGroupOfKind(candidate, kind))
			{
				return candidate;
			}
			else
			{
				// getNextTableGroup requires a group as its starting point, so the siblings are
				// walked here instead.
				Node next = candidate;
				while (next != null && !isGroupOfKind(next, kind))
				{
					next = next.getNextSibling();
				}
				return next;
			}
		}
		return null;
	}

	public Node getLastTableGroup(final Node table, final short kind)
	{
		if (isTable(table))
		{
			final Node candidate = table.getLastChild();
			if (isGroupOfKind(candidate, kind))
			{
				return candidate;
			}
			else
			{
				return getPreviousTableGroup(candidate, kind);
			}
		}
		return null;
	}

	public Node getNextTableGroup(final Node group, final short kind)
	{
		// The starting node must be a group of some kind, otherwise the result is null. The
		// do-while steps before testing, so the starting group itself is never returned, and kind
		// only filters the siblings found. Returns null when no later sibling matches.
		if (isAnyGroup(group))
		{
			Node candidate = group;
			do
			{
				candidate = candidate.getNextSibling();
			}
			while (candidate != null && !isGroupOfKind(candidate, kind));
			return candidate;
		}
		return null;
	}

	public Node getPreviousTableGroup(final Node group, final short kind)
	{
		// Backward mirror of getNextTableGroup with the same rules.
		if (isAnyGroup(group))
		{
			Node candidate = group;
			do
			{
				candidate = candidate.getPreviousSibling();
			}
			while (candidate != null && !isGroupOfKind(candidate, kind));
			return candidate;
		}
		return null;
	}

	public Node getTableForGroup(final Node group)
	{
		// The group must be a direct child of a table; otherwise null.
		if (isTableGroup(group))
		{
			final Node parent = group.getParentNode();

			if (isTable(parent))
			{
				return parent;
			}
		}
		return null;
	}

	// TABLE <-> GROUP HELPERS

	private boolean isAnyGroup(final Node group)
	{
		return isTableGroup(group) || isTableHeaderGroup(group) || isTableFooterGroup(group);
	}

	final boolean isGroupOfKind(final Node group, final short kind)
	{
		// Maps each group kind to its display test. ANY_GROUP_KIND accepts every group.
		// HEADER_OR_FOOTER_GROUP_KIND accepts the header or footer code but not plain row groups.
		// Any other kind yields false.
		switch (kind)
		{
			case ANY_GROUP_KIND:
			{
				return isAnyGroup(group);
			}
			case ROW_GROUP_KIND:
			{
				return isTableRowGroup(group);
			}
			case HEADER_GROUP_KIND:
			{
				return isTableHeaderGroup(group);
			}
			case FOOTER_GROUP_KIND:
			{
				return isTableFooterGroup(group);
			}
			case HEADER_OR_FOOTER_GROUP_KIND:
			{
				return isTableHeaderGroup(group) || isTableFooterGroup(group);
			}
		}
		return false;
	}

	// TABLE <-> ROW

	public Node getFirstRow(final Node table)
	{
		if (isTable(table))
		{
			// Rows are searched among the table's direct children and inside groups one level
			// deep. Header rows count too, so the first row may sit in a header group.
			final Node candidate = table.getFirstChild();
			return firstRowFrom(candidate);
		}
		return null;
	}

	public Node getLastRow(final Node table)
	{
		if (isTable(table))
		{
			final Node candidate = table.getLastChild();
			return lastRowFrom(candidate);
		}
		return null;
	}

	public Node getSiblingRow(final Node row, final boolean previous)
	{
		return previous ? getPreviousRow(row) : getNextRow(row);
	}

	public Node getNextRow(final Node row)
	{
		if (isTableRow(row))
		{
			// Same two layouts as for captions: a row under the table, or under a group under the
			// table. Example: table [headerGroup(A), bodyGroup(B, C)]. getNextRow(A) finds no
			// later row in the header group, so firstRowFrom(bodyGroup) returns B; getNextRow(C)
			// returns null.
			final Node parent = row.getParentNode();

			if (isTable(parent))
			{
				return firstRowFrom(row.getNextSibling());
			}
			else if (isTableGroup(parent))
			{
				final Node grandParent = parent.getParentNode();

				if (isTable(grandParent))
				{
					Node candidate = row.getNextSibling();
					while (candidate != null)
					{
						if (isTableRow(candidate))
						{
							return candidate;
						}
						candidate = candidate.getNextSibling();
					}

					return firstRowFrom(parent.getNextSibling());
				}
			}
		}
		return null;
	}

	public Node getPreviousRow(final Node row)
	{
		if (isTableRow(row))
		{
			final Node parent = row.getParentNode();

			if (isTable(parent))
			{
				// Backward mirror of getNextRow. It uses lastRowFrom when the current group holds
				// no earlier row.
				return lastRowFrom(row.getPreviousSibling());
			}
			else if (isTableGroup(parent))
			{
				final Node grandParent = parent.getParentNode();

				if (isTable(grandParent))
				{
					Node candidate = row.getPreviousSibling();
					while (candidate != null)
					{
						if (isTableRow(candidate))
						{
							return candidate;
						}
						candidate = candidate.getPreviousSibling();
					}

					return lastRowFrom(parent.getPreviousSibling());
				}
			}
		}
		return null;
	}

	Node firstRowFrom(Node candidate)
	{
		// Package-private so other table classes can reuse it. Walks forward from candidate
		// itself, returning a row sibling or the first row inside a group sibling, and skips other
		// nodes. Groups without rows are passed over, so the search continues into the next group.
		while (candidate != null)
		{
			if (isTableRow(candidate))
			{
				return candidate;
			}
			else if (isTableGroup(candidate))
			{
				Node groupCandidate = candidate.getFirstChild();
				while (groupCandidate != null)
				{
					if (isTableRow(groupCandidate))
					{
						return groupCandidate;
					}
					groupCandidate = groupCandidate.getNextSibling();
				}
			}
			candidate = candidate.getNextSibling();
		}
		return null;
	}

	Node lastRowFrom(Node candidate)
	{
		// Backward mirror of firstRowFrom, scanning each group from its last child.
		while (candidate != null)
		{
			if (isTableRow(candidate))
			{
				return candidate;
			}
			else if (isTableGroup(candidate))
			{
				Node groupCandidate = candidate.getLastChild();
				while (groupCandidate != null)
				{
					if (isTableRow(groupCandidate))
					{
						return groupCandidate;
					}
					groupCandidate = groupCandidate.getPreviousSibling();
				}
			}
			candidate = candidate.getPreviousSibling();
		}
		return null;
	}

	public Node getTableForRow(final Node row)
	{
		// Gives null for rows nested deeper than one group, or whose ancestors are not tables.
		if (isTableRow(row))
		{
			final Node parent = row.getParentNode();
			if (isTable(parent))
			{
				return parent;
			}
			else if (isTableGroup(parent))
			{
				final Node grandParent = parent.getParentNode();
				if (isTable(grandParent))
				{
					return grandParent;
				}
			}
		}
		return null;
	}

	public boolean isFirstRowOfTable(final Node row)
	{
		// Identity comparison with getFirstRow, which returns the first row in traversal order
		// across all groups, header groups included.
		if (isTableRow(row))
		{
			final Node table = getTableForRow(row);

			if (table != null)
			{
				return row == getFirstRow(table);
			}
		}

		return false;
	}

	public boolean isLastRowOfTable(final Node row)
	{
		if (isTableRow(row))
		{
			final Node table = getTableForRow(row);

			if (table != null)
			{
				return row == getLastRow(table);
			}
		}

		return false;
	}

	// TABLE <-> GROUP <-> ROW

	public Node getRowGroupForRow(final Node row)
	{
		if (isTableRow(row))
		{
			// A row placed directly in the table has no group and gives null.
			final Node parent = row.getParentNode();
			if (isTableGroup(parent))
			{
				return parent;
			}
		}
		return null;
	}

	public Node getFirstRowOfGroup(final Node group)
	{
		// Group-local walkers: unlike getNextRow and getPreviousRow, they never cross into a
		// neighbouring group, so they return null at the group's edge.
		if (isTableGroup(group))
		{
			Node candidate = group.getFirstChild();
			while (candidate != null)
			{
				if (isTableRow(candidate))
				{
					return candidate;
				}
				candidate = candidate.getNextSibling();
			}
		}
		return null;
	}

	public Node getLastRowOfGroup(final Node group)
	{
		if (isTableGroup(group))
		{
			Node candidate = group.getLastChild();
			while (candidate != null)
			{
				if (isTableRow(candidate))
				{
					return candidate;
				}
				candidate = candidate.getPreviousSibling();
			}
		}
		return null;
	}

	public Node getNextRowOfGroup(final Node row)
	{
		// Returns null when the row's parent is not a group, or when the row is the last row of
		// its group.
		if (isTableRow(row))
		{
			final Node parent = row.getParentNode();
			if (isTableGroup(parent))
			{
				Node candidate = row.getNextSibling();
				while (candidate != null)
				{
					if (isTableRow(candidate))
					{
						return candidate;
					}
					candidate = candidate.getNextSibling();
				}
			}
		}
		return null;
	}

	public Node getPreviousRowOfGroup(final Node row)
	{
		if (isTableRow(row))
		{
			final Node parent = row.getParentNode();
			if (isTableGroup(parent))
			{
				Node candidate = row.getPreviousSibling();
				while (candidate != null)
				{
					if (isTableRow(candidate))
					{
						return candidate;
					}
					candidate = candidate.getPreviousSibling();
				}
			}
		}
		return null;
	}

	// ROW <-> CELL

	public Node getFirstCell(final Node row)
	{
		if (isTableRow(row))
		{
			// Only direct children of the row count as cells. Non-cell children are skipped and
			// nested tables are not entered.
			Node candidate = row.getFirstChild();
			while (candidate != null)
			{
				if (isTableCell(candidate))
				{
					return candidate;
				}
				candidate = candidate.getNextSibling();
			}
		}
		return null;
	}

	public Node getLastCell(final Node row)
	{
		if (isTableRow(row))
		{
			Node candidate = row.getLastChild();
			while (candidate != null)
			{
				if (isTableCell(candidate))
				{
					return candidate;
				}
				candidate = candidate.getPreviousSibling();
			}
		}
		return null;
	}

	public Node getNextCell(final Node cell)
	{
		// Stays within the cell's own row. Returns null at the end of the row, or when the
		// argument is not a cell.
		if (isTableCell(cell))
		{
			Node candidate = cell.getNextSibling();
			while (candidate != null)
			{
				if (isTableCell(candidate))
				{
					return candidate;
				}
				candidate = candidate.getNextSibling();
			}
		}
		return null;
	}

	public Node getPreviousCell(final Node cell)
	{
		if (isTableCell(cell))
		{
			Node candidate = cell.getPreviousSibling();
			while (candidate != null)
			{
				if (isTableCell(candidate))
				{
					return candidate;
				}
				candidate = candidate.getPreviousSibling();
			}
		}
		return null;
	}

	public Node getRowForCell(final Node cell)
	{
		// The cell's parent must be a row; otherwise null.
		if (isTableCell(cell))
		{
			final Node parent = cell.getParentNode();

			if (isTableRow(parent))
			{
				return parent;
			}
		}
		return null;
	}

	// TABLE <-> GROUP <-> ROW <-> CELL

	/**
	 * Gets the group for a cell, if any. The cell is checked outwards.
	 */
	public Node getRowGroupForCell(final Node cell)
	{
		if (isTableCell(cell))
		{
			// Returns null when the row sits directly in the table instead of in a group.
			final Node row = cell.getParentNode();

			if (isTableRow(row))
			{
				final Node group = row.getParentNode();

				if (isTableGroup(group))
				{
					return group;
				}
			}
		}
		return null;
	}

	/**
	 * Gets the table for a cell. The cell is checked outwards.
	 */
	public Node getTableForCell(final Node cell)
	{
		if (isTableCell(cell))
		{
			// Handles both layouts for the row: the table is either the row's parent or the parent
			// of the row's group.
			final Node row = cell.getParentNode();

			if (isTableRow(row))
			{
				final Node parent = row.getParentNode();

				if (isTable(parent))
				{
					return parent;
				}
				else if (isTableGroup(parent))
				{
					final Node grandParent = parent.getParentNode();

					if (isTable(grandParent))
					{
						return grandParent;
					}
				}
			}
		}
		return null;
	}

	// COLUMN SPAN

	/**
	 * Checks the cell for a columnspan property.
	 */
	public int getColumnSpan(final Node cell)
	{
		if (isTableCell(cell))
		{
			// Reads the raw declared -ro-columnspan property from the styled document's style for
			// this cell, not an attribute. The float is rounded and floored at 1, so 2.6 gives 3
			// and 0.4 gives 1. Any exception is logged and 1 returned, and a missing declaration
			// also gives 1.
			final PropertyInterface property = styledDocument().getNodeStyle(cell).getPropertyDeclarationRaw("-ro-columnspan");
			if (property != null)
			{
				try
				{
					return Math.max(1, Math.round(property.getValue().getFloatValue((short) 1)));
				}
				catch (final Throwable e)
				{
					getLog().throwable(e);
					return 1;
				}
			}
		}
		return 1;
	}

	public int getColumnSpanByAttr(final Node cell)
	{
		// Span by attribute, using the column span attribute name from the kit's TableConfig. A
		// missing config name, no attributes or no such attribute give 1. The value is parsed with
		// Integer.parseInt and not clamped: "3" gives 3, and a non-numeric value makes parseInt
		// throw NumberFormatException.
		int cSpan = 1;
		if (isTableCell(cell))
		{
			final String colSpanAttr = m_kit.getTableConfig().getColumnSpanAttribute();
			if (colSpanAttr != null && cell.hasAttributes())
			{
				Node colSpan = cell.getAttributes().getNamedItem(colSpanAttr);
				if (colSpan != null)
				{
					cSpan = Integer.parseInt(colSpan.getNodeValue());
				}
			}
		}
		return cSpan;
	}

	// ROW SPAN

	/**
	 * Checks the cell for a rowspan property.
	 */
	public int getRowSpan(final Node cell)
	{
		if (isTableCell(cell))
		{
			// Same rules as getColumnSpan, reading -ro-rowspan: rounded, at least 1, and 1 on any
			// exception.
			final PropertyInterface property = styledDocument().getNodeStyle(cell).getPropertyDeclarationRaw("-ro-rowspan");
			if (property != null)
			{
				try
				{
					return Math.max(1, Math.round(property.getValue().getFloatValue((short) 1)));
				}
				catch (final Throwable e)
				{
					getLog().throwable(e);
					return 1;
				}
			}
		}
		return 1;
	}

	public int getRowSpanByAttr(final Node cell)
	{
		// Row span counterpart of getColumnSpanByAttr, with the same defaults and parsing.
		int rSpan = 1;
		if (isTableCell(cell))
		{
			final String rowSpanAttr = m_kit.getTableConfig().getRowSpanAttribute();
			if (rowSpanAttr != null && cell.hasAttributes())
			{
				Node rowSpan = cell.getAttributes().getNamedItem(rowSpanAttr);
				if (rowSpan != null)
				{
					rSpan = Integer.parseInt(rowSpan.getNodeValue());
				}
			}
		}
		return rSpan;
	}

	public void setColumnSpan(final Node cell, final int value)
	{
		// Writes the configured column span attribute. A value above 1 is stored as text, creating
		// the attribute if it is missing. A value of 1 or less removes it, so a span of 1 is
		// always represented by absence. Example: 3 sets "3", then 1 removes the attribute.
		// Nothing happens when the config names no attribute or the node is not a cell.
		if (isTableCell(cell))
		{
			final String colSpanAttr = m_kit.getTableConfig().getColumnSpanAttribute();
			if (colSpanAttr != null)
			{
				Node colSpan = cell.getAttributes().getNamedItem(colSpanAttr);
				if (value > 1)
				{
					if (colSpan == null)
					{
						colSpan = cell.getOwnerDocument().createAttribute(colSpanAttr);
						cell.getAttributes().setNamedItem(colSpan);
					}
					colSpan.setNodeValue(Integer.toString(value));
				}
				else
				{
					if (colSpan != null)
					{
						cell.getAttributes().removeNamedItem(colSpanAttr);
					}
				}
			}
		}
	}

	public void setRowSpan(final Node cell, final int value)
	{
		// Row span counterpart of setColumnSpan, with the same rule that a missing attribute means
		// 1.
		if (isTableCell(cell))
		{
			final String rowSpanAttr = m_kit.getTableConfig().getRowSpanAttribute();
			if (rowSpanAttr != null)
			{
				Node rowSpan = cell.getAttributes().getNamedItem(rowSpanAttr);
				if (value > 1)
				{
					if (rowSpan == null)
					{
						rowSpan = cell.getOwnerDocument().createAttribute(rowSpanAttr);
						cell.getAttributes().setNamedItem(rowSpan);
					}
					rowSpan.setNodeValue(Integer.toString(value));
				}
				else
				{
					if (rowSpan != null)
					{
						cell.getAttributes().removeNamedItem(rowSpanAttr);
					}
				}
			}
		}
	}

	boolean hasSpanAttributes()
	{
		// True only when both span attribute names are non-empty. The attribute-based span helpers
		// depend on these names.
		TableConfig tc = getEditorKit().getTableConfig();
		String rowspan = tc.getRowSpanAttribute();
		String colspan = tc.getColumnSpanAttribute();
		return Strings.isNotEmpty(rowspan) && Strings.isNotEmpty(colspan);
	}

	// CELL <-> ROW

	public boolean isFirstCellOfRow(final Node candidate)
	{
		if (isTableCell(candidate))
		{
			final Node row = getRowForCell(candidate);

			if (row != null)
			{
				return candidate == getFirstCell(row);
			}
		}

		return false;
	}

	public boolean isLastCellOfRow(final Node candidate)
	{
		if (isTableCell(candidate))
		{
			final Node row = getRowForCell(candidate);

			if (row != null)
			{
				return candidate == getLastCell(row);
			}
		}

		return false;
	}

	// CELL <-> TABLE

	public boolean isFirstCellOfTable(final Node candidate)
	{
		// Requires the cell to be first in its row and that row to be the table's first row,
		// header rows included.
		return isFirstCellOfRow(candidate) && isFirstRowOfTable(getRowForCell(candidate));
	}

	public boolean isLastCellOfTable(final Node candidate)
	{
		return isLastCellOfRow(candidate) && isLastRowOfTable(getRowForCell(candidate));
	}

	// CELL <-> CONTENT

	public CaretRange getFirstElementOfCell(final Node cell)
	{
		// Delegates to the kit's block level iterator. The result may be a CaretRange that is not
		// a BlockRange; the ...Block variants turn that into null.
		return m_kit.getBlockLevelIterator().findFirstChildBlock(cell);
	}

	public BlockRange getFirstBlockOfCell(final Node cell)
	{
		CaretRange cr = getFirstElementOfCell(cell);
		return cr instanceof BlockRange ? (BlockRange) cr : null;
	}

	public CaretRange getLastElementOfCell(final Node cell)
	{
		return m_kit.getBlockLevelIterator().findLastChildBlock(cell);
	}

	public BlockRange getLastBlockOfCell(final Node cell)
	{
		CaretRange cr = getLastElementOfCell(cell);
		return cr instanceof BlockRange ? (BlockRange) cr : null;
	}

	// TABLE <-> CONTENT

	public CaretRange getFirstElementOfTable(Range r)
	{
		if (r != null)
		{
			// Resolves the range to its node and, when that node is a table, returns the first
			// content element of the table's first cell. An empty table or a non-table gives null.
			Node table = DomDisplayUtils.nodeOf(r);
			if (isTable(table))
			{
				Node cell = getFirstCellOfTable(table);
				if (cell != null)
				{
					return getFirstElementOfCell(cell);
				}
			}
		}
		return null;
	}

	public CaretRange getLastElementOfTable(Range r)
	{
		if (r != null)
		{
			Node table = DomDisplayUtils.nodeOf(r);
			if (isTable(table))
			{
				Node cell = getLastCellOfTable(table);
				if (cell != null)
				{
					return getLastElementOfCell(cell);
				}
			}
		}
		return null;
	}

	// TABLEITEM HELPERS

	public Node getFirstTableItem(final Node parent)
	{
		if (isTable(parent))
		{
			// Table items are rows, groups and captions that are direct children of the table.
			// Unlike the row walkers, these do not descend into groups.
			return firstTableItemFrom(parent.getFirstChild());
		}
		return null;
	}

	public Node getLastTableItem(final Node parent)
	{
		if (isTable(parent))
		{
			return lastTableItemFrom(parent.getLastChild());
		}
		return null;
	}

	public Node getNextTableItem(final Node item)
	{
		// Works on any node's following siblings without checking the node's own kind, so it also
		// steps between items inside a group.
		if (item != null)
		{
			return firstTableItemFrom(item.getNextSibling());
		}
		return null;
	}

	public Node getPreviousTableItem(final Node item)
	{
		if (item != null)
		{
			return lastTableItemFrom(item.getPreviousSibling());
		}
		return null;
	}

	private Node firstTableItemFrom(Node candidate)
	{
		while (candidate != null)
		{
			if (isTableRow(candidate) || isTableGroup(candidate) || isTableCaption(candidate))
			{
				return candidate;
			}
			candidate = candidate.getNextSibling();
		}
		return null;
	}

	private Node lastTableItemFrom(Node candidate)
	{
		while (candidate != null)
		{
			if (isTableRow(candidate) || isTableGroup(candidate) || isTableCaption(candidate))
			{
				return candidate;
			}
			candidate = candidate.getPreviousSibling();
		}
		return null;
	}

	public boolean isOnlyChildTableItem(Node item)
	{
		// True when no row, group or caption sits beside the item among its parent's children.
		return getPreviousTableItem(item) == null && getNextTableItem(item) == null;
	}

	public Node getTableForTableItem(final Node n)
	{
		// Dispatches on the item's kind to the matching parent lookup. A node of any other kind
		// gives null.
		Node t = null;
		if (isTableRow(n))
		{
			t = getTableForRow(n);
		}
		else if (isTableGroup(n))
		{
			t = getTableForGroup(n);
		}
		else if (isTableCaption(n))
		{
			t = getTableForCaption(n);
		}
		return t;
	}

	// TABLE NAVIGATION

	public Node getFirstCellOfTable(Node table)
	{
		// Returns the first cell of the first row in traversal order. A first row without cells
		// gives null even if later rows have cells.
		Node firstRow = getFirstRow(table);
		if (firstRow != null)
		{
			return getFirstCell(firstRow);
		}
		return null;
	}

	public Node getLastCellOfTable(Node table)
	{
		Node lastRow = getLastRow(table);
		if (lastRow != null)
		{
			return getLastCell(lastRow);
		}
		return null;
	}

	// TABLE OUTSIDE CONTENT

	public CaretRange getElementBeforeTable(final Node table)
	{
		if (isTable(table))
		{
			// The table is wrapped as a CaretRange so the block iterator can step to the block
			// just before it. The after-table lookups do the same going forward.
			CaretRange table_table = new CaretRange(table);
			CaretRange table_prev = m_kit.getBlockLevelIterator().findPreviousBlock(table_table);
			return table_prev;
		}
		return null;
	}

	public BlockRange getBlockBeforeTable(final Node table)
	{
		CaretRange cr = getElementBeforeTable(table);
		return cr != null && cr instanceof BlockRange ? (BlockRange) cr : null;
	}

	public CaretRange getElementAfterTable(final Node table)
	{
		if (isTable(table))
		{
			CaretRange table_table = new CaretRange(table);
			CaretRange table_next = m_kit.getBlockLevelIterator().findNextBlock(table_table);
			return table_next;
		}
		return null;
	}

	public BlockRange getBlockAfterTable(final Node table)
	{
		CaretRange cr = getElementAfterTable(table);
		return cr != null && cr instanceof BlockRange ? (BlockRange) cr : null;
	}

	// NESTED TABLE RESOLUTION

	public Node getParentTableCellForTable(final Node table)
	{
		if (isTable(table))
		{
			// Climbs every ancestor, not just one level, so the nearest enclosing cell is found
			// even through intervening non-table elements.
			Node parent = table.getParentNode();

			while (parent != null)
			{
				if (isTableCell(parent))
				{
					return parent;
				}
				parent = parent.getParentNode();
			}
		}
		return null;
	}

	public Node getParentTableCellForTableCell(final Node cell)
	{
		Node table = getTableForCell(cell);
		return getParentTableCellForTable(table);
	}

	public Node getParentTableForTable(final Node table)
	{
		// Returns the table of the nearest enclosing cell, or null for a table that is not nested
		// in a cell.
		Node parentCell = getParentTableCellForTable(table);
		return getTableForCell(parentCell);
	}

	public Node getParentTableForTableCell(final Node table)
	{
		Node parentCell = getParentTableCellForTableCell(table);
		return getTableForCell(parentCell);
	}

	public Node getAncestorTableCellForTableCell(final Node cell, final Node table, final boolean includeSame, final boolean required)
	{
		if (cell != null && table != null)
		{
			final Node cellTable = getTableForCell(cell);

			if (cellTable != null)
			{
				if (cellTable == table)
				{
					if (includeSame)
					{
						return cell;
					}
				}
				else
				{
					Node parentCell = getParentTableCellForTableCell(cell);

					while (parentCell != null)
					{
						final Node parentCellTable = getTableForCell(parentCell);

						if (parentCellTable != null && parentCellTable == table)
						{
							return parentCell;
						}

						parentCell = getParentTableCellForTableCell(parentCell);
					}
				}
			}
		}

		if (required)
		{
			return cell;
		}
		else
		{
			return null;
		}
	}

	public int getTableDistance(final Node table1, final Node table2)
	{
		// Counts nesting levels from table1 up to table2: 0 when they are the same node, 1 when
		// table1 sits in a cell of table2, and -1 when table2 does not enclose table1 or either
		// node is not a table. Trace for one level: the first pass misses and distance becomes 0,
		// then the second pass matches and returns 0 + 1.
		int distance = -1;

		if (isTable(table1) && isTable(table2))
		{
			Node table = table1;
			while (table != null)
			{
				if (table == table2)
				{
					return distance + 1;
				}

				table = getParentTableForTable(table);
				distance++;
			}
		}
		return -1;
	}

	public Node getRootTable(final Node table)
	{
		// Follows getParentTableForTable until it yields null. A table not nested in any cell is
		// its own root.
		if (isTable(table))
		{
			Node t = table;
			Node parent = getParentTableForTable(t);
			while (parent != null)
			{
				t = parent;
				parent = getParentTableForTable(t);
			}
			return t;
		}
		return null;
	}

	// ACTION-SPECIFIC

	public Node getTable(final BoundaryPoint bp, final int placement)
	{
		if (bp != null)
		{
			// The block found for the boundary point carries the table, cell and caption at its
			// start and at its end, and placement picks the side. A null point gives null.
			BlockRange br = m_kit.getBlockToolkit().determineBlock(bp);
			return placement == START_EDGE ? br.getStartTable() : br.getEndTable();
		}
		return null;
	}

	public Node getTableByCaret(final int placement)
	{
		Node n = null;
		Caret c = getCaret();
		if (c != null)
		{
			n = getTable(c.getDot(), placement);
		}
		return n;
	}

	public Node getCell(final BoundaryPoint bp, final int placement)
	{
		if (bp != null)
		{
			BlockRange br = m_kit.getBlockToolkit().determineBlock(bp);
			return placement == START_EDGE ? br.getStartCell() : br.getEndCell();
		}
		return null;
	}

	public Node getCellByCaret(final int placement)
	{
		Node n = null;
		Caret c = getCaret();
		if (c != null)
		{
			n = getCell(c.getDot(), placement);
		}
		return n;
	}

	public Node getCaption(final BoundaryPoint bp, final int placement)
	{
		if (bp != null)
		{
			BlockRange br = m_kit.getBlockToolkit().determineBlock(bp);
			return placement == START_EDGE ? br.getStartCaption() : br.getEndCaption();
		}
		return null;
	}

	public ArrayList getCaptionsByCaret()
	{
		// With a selection, collects the captions of every table the selection touches. With a
		// bare dot, returns at most the caption at the dot. With neither, returns null rather than
		// an empty list.
		final Caret c = getCaret();
		if (c.hasSelection())
		{
			final ArrayList captions = new ArrayList();
			collectTableCaptions(c.getSelectionList(), captions);
			return captions;
		}
		else if (c.hasDot())
		{
			ArrayList captions = new ArrayList();
			final Node n = getCaption(c.getDot(), START_EDGE);
			if (n != null)
			{
				captions.add(n);
			}
			return captions;
		}
		return null;
	}

	public Node getRow(final BoundaryPoint bp, final int placement)
	{
		if (bp != null)
		{
			BlockRange br = m_kit.getBlockToolkit().determineBlock(bp);
			// The row comes from the cell at the chosen edge, so a point outside any cell gives
			// null even when it lies inside a row element.
			return placement == START_EDGE ? getRowForCell(br.getStartCell()) : getRowForCell(br.getEndCell());
		}
		return null;
	}

	public Node getRowByCaret(final int placement)
	{
		Node n = null;
		Caret c = getCaret();
		if (c != null)
		{
			n = getRow(c.getDot(), placement);
		}
		return n;
	}

	public List getColumn(final BoundaryPoint bp, final int placement)
	{
		if (bp != null)
		{
			BlockRange br = m_kit.getBlockToolkit().determineBlock(bp);
			return placement == START_EDGE ? getColumnForCell(br.getStartCell()) : getColumnForCell(br.getEndCell());
		}
		return null;
	}

	public List getColumnByCaret(final int placement)
	{
		if (m_kit != null)
		{
			// Returns the grid column of the cell at the caret's dot, or null when there is no
			// kit, caret or cell.
			final Caret c = getCaret();
			if (c != null)
			{
				return getColumn(c.getDot(), placement);
			}
		}
		return null;
	}

	public List getColumnsByCaret()
	{
		final Caret c = getCaret();
		// With a selection, the columns of every selected cell are merged without duplicates. With
		// a bare dot, returns the column of the dot's cell. Otherwise null.
		if (c.hasSelection())
		{
			final ArrayList columns = new ArrayList();
			collectTableColumns(c.getSelectionList(), columns);
			return columns;
		}
		else if (c.hasDot())
		{
			return getColumn(c.getDot(), START_EDGE);
		}
		return null;
	}

	public Node getFirstTableCellByCaret(final int placement)
	{
		// Returns the dot's cell only when it is the first cell of its table.
		// InsertRowBeforeAction uses this to detect the table's first cell.
		Node cell = null;
		Caret c = getCaret();
		if (c != null)
		{
			Node n = getCell(c.getDot(), placement);
			if (isFirstCellOfTable(n))
			{
				cell = n;
			}
		}
		return cell;
	}

	public Node getLastTableCellByCaret(final int placement)
	{
		Node cell = null;
		Caret c = getCaret();
		if (c != null)
		{
			Node n = getCell(c.getDot(), placement);
			if (isLastCellOfTable(n))
			{
				cell = n;
			}
		}
		return cell;
	}

	public Node getCellForElement(final Range r, final EditOptions op)
	{
		// Finds the nearest ancestor of the range that matches the given options and returns it
		// only when it is a table cell.
		Node n = getEditorKit().getBlockLevelIterator().findAncestorMatching(r, op);
		return isTableCell(n) ? n : null;
	}

	public Node getTableForElement(Range r, EditOptions op)
	{
		return getTableForCell(getCellForElement(r, op));
	}

	// CURRENT LISTS

	// Current Tables

	public final SelectionListModel getTables()
	{
		// AbstractCaretElementList refreshes the current lists from the caret. The getters below
		// read whatever was collected last.
		return m_tables;
	}

	public List getCurrentTables()
	{
		return m_tables.getElements();
	}

	public int getCurrentTableCount()
	{
		return m_tables.getSize();
	}

	public Node getCurrentTable(final int index)
	{
		return (Node) m_tables.getElementAt(index);
	}

	// Current Table Split Positions

	public final SelectionListModel getTableSplitPositions()
	{
		return m_splitPositions;
	}

	public List getCurrentTableSplitPositions()
	{
		return m_splitPositions.getElements();
	}

	public int getCurrentTableSplitPositionCount()
	{
		return m_splitPositions.getSize();
	}

	public BoundaryPoint getCurrentTableSplitPosition(final int index)
	{
		return (BoundaryPoint) m_splitPositions.getElementAt(index);
	}

	// Current Rows

	public final SelectionListModel getRows()
	{
		return m_rows;
	}

	public List getCurrentRows()
	{
		return m_rows.getElements();
	}

	public int getCurrentRowCount()
	{
		return m_rows.getSize();
	}

	public Node getCurrentRow(final int index)
	{
		return (Node) m_rows.getElementAt(index);
	}

	// Current Cells

	public final SelectionListModel getCells()
	{
		return m_cells;
	}

	public List getCurrentCells()
	{
		return m_cells.getElements();
	}

	public int getCurrentCellCount()
	{
		return m_cells.getSize();
	}

	public Node getCurrentCell(final int index)
	{
		return (Node) m_cells.getElementAt(index);
	}

	// Current Captions

	public final SelectionListModel getCaptions()
	{
		return m_captions;
	}

	public List getCurrentCaptions()
	{
		return m_captions.getElements();
	}

	public int getCurrentCaptionCount()
	{
		return m_captions.getSize();
	}

	public Node getCurrentCaption(final int index)
	{
		return (Node) m_captions.getElementAt(index);
	}

	// DOT COLLECTION

	// Table Collection

	public final EditOpRangeCollector createTableCollector()
	{
		// Returns a clone, leaving the shared collector used by collectTables as configured.
		return (EditOpRangeCollector) m_tableCollector.clone();
	}

	public void collectTables(final Range r, final Collection tables)
	{
		m_tableCollector.collect(r, tables);
	}

	public void collectTables(final Range[] r, final Collection tables)
	{
		m_tableCollector.collect(r, tables);
	}

	// Row Collection

	public final EditOpRangeCollector createTableRowCollector()
	{
		return (EditOpRangeCollector) m_rowCollector.clone();
	}

	public void collectTableRows(final Range r, final Collection rows)
	{
		m_rowCollector.collect(r, rows);
	}

	public void collectTableRows(final Range[] r, final Collection rows)
	{
		m_rowCollector.collect(r, rows);
	}

	public ArrayList getRowsByCaret()
	{
		// With a selection, returns every row the row collector reports. With a bare dot, returns
		// the row of the dot's cell, or an empty list. With neither, returns null.
		final Caret c = getCaret();
		if (c.hasSelection())
		{
			final ArrayList rows = new ArrayList();
			collectTableRows(c.getSelectionList(), rows);
			return rows;
		}
		else if (c.hasDot())
		{
			ArrayList rows = new ArrayList();
			final Node row = getRow(c.getDot(), START_EDGE);
			if (row != null)
			{
				rows.add(row);
			}
			return rows;
		}
		return null;
	}

	// Column Collection

	public void collectTableColumns(final Range[] r, final Collection cols)
	{
		if (r != null)
		{
			// Cells are first gathered into a LinkedHashSet, which drops duplicates and keeps
			// order. Each cell's grid column is then merged into a second set, so two selected
			// cells in one column add that column once. The result is appended to cols, which is
			// not cleared.
			LinkedHashSet columnsCollector = new LinkedHashSet();
			LinkedHashSet cellsCollector = new LinkedHashSet();
			collectTableCells(r, cellsCollector);
			for (Iterator iter = cellsCollector.iterator(); iter.hasNext();)
			{
				final Node cell = (Node) iter.next();
				List cols1 = getColumnForCell(cell);
				if (cols1 != null)
				{
					int size = cols1.size();
					for (int i = 0; i < size; i++)
					{
						columnsCollector.add(cols1.get(i));
					}
				}
			}
			cols.addAll(columnsCollector);
		}
	}

	public void collectTableColumns(final Range r, final Collection columns)
	{
		// Wraps the single range in an array for the main overload.
		collectTableColumns(new Range[] { r }, columns);
	}

	// Cell Collection

	public final EditOpRangeCollector createTableCellCollector()
	{
		return (EditOpRangeCollector) m_cellCollector.clone();
	}

	public void collectTableCells(final Range r, final Collection nodes)
	{
		m_cellCollector.collect(r, nodes);
	}

	public void collectTableCells(final Range[] r, final Collection nodes)
	{
		m_cellCollector.collect(r, nodes);
	}

	public ArrayList getCellsByCaret()
	{
		Caret c = getCaret();
		if (c.hasSelection())
		{
			ArrayList cells = new ArrayList();
			collectTableCells(c.getSelectionList(), cells);
			return cells;
		}
		else if (c.hasDot())
		{
			ArrayList cells = new ArrayList();
			Node n = getCell(c.getDot(), START_EDGE);
			if (n != null)
			{
				cells.add(n);
			}
			return cells;
		}
		return null;
	}

	public void collectTableCellsForRow(final Node row, final Collection cells)
	{
		// Appends the row's direct cells in order. A null row or null collection does nothing.
		if (row != null)
		{
			if (cells != null)
			{
				Node cell = getFirstCell(row);
				while (cell != null)
				{
					cells.add(cell);

					cell = getNextCell(cell);
				}
			}
		}
	}

	public void collectTableCellsForRows(final Collection rows, final Collection cells)
	{
		// Elements that are not Nodes are ignored.
		Iterator iter = rows.iterator();
		while (iter.hasNext())
		{
			Object nextObj = iter.next();
			if (nextObj instanceof Node)
			{
				Node next = (Node) nextObj;
				collectTableCellsForRow(next, cells);
			}
		}
	}

	// Caption Collection

	public void collectTableCaptions(final Range[] r, final Collection captions)
	{
		if (r != null)
		{
			// Unlike the other collectors, this clears captions first, so it ends up holding only
			// the captions of the tables the ranges touch. The tables are gathered into the shared
			// scratch list, which is cleared and refilled here, so these calls must not be nested
			// or run at the same time on one toolkit.
			captions.clear();
			m_tableList.clear();

			collectTables(r, m_tableList);
			if (!m_tableList.isEmpty())
			{
				for (int i = 0, size = m_tableList.size(); i < size; i++)
				{
					collectTableCaptions((Node) m_tableList.get(i), captions);
				}
			}
		}
	}

	public void collectTableCaptions(final Range r, final Collection captions)
	{
		if (r != null)
		{
			// Single-range twin of the array overload, with the same clearing of captions and of
			// the scratch list.
			captions.clear();
			m_tableList.clear();

			collectTables(r, m_tableList);
			if (!m_tableList.isEmpty())
			{
				for (int i = 0, size = m_tableList.size(); i < size; i++)
				{
					collectTableCaptions((Node) m_tableList.get(i), captions);
				}
			}
		}
	}

	public void collectTableCaptions(final Node table, final Collection captions)
	{
		// Appends every caption the caption walkers find for this table, in order, without
		// clearing captions.
		if (table != null)
		{
			Node caption = getFirstCaption(table);
			while (caption != null)
			{
				captions.add(caption);

				caption = getNextCaption(caption);
			}
		}
	}

	// INFO

	public boolean containsTableCaptions(final Node n)
	{
		if (n != null)
		{
			// An Element is searched with DomUtil.containsElementNamed against the configured
			// caption names. A DocumentFragment is searched child by child. Other node types give
			// false. The other contains... methods follow the same pattern with their own name
			// lists.
			if (n instanceof Element)
			{
				return DomUtil.containsElementNamed(n, m_captionNames, true);
			}
			else if (n instanceof DocumentFragment)
			{
				Node child = n.getFirstChild();
				while (child != null)
				{
					if (DomUtil.containsElementNamed(child, m_captionNames, true))
					{
						return true;
					}

					child = child.getNextSibling();
				}
			}
		}
		return false;
	}

	public boolean containsTableHeaderGroupElements(final Node n)
	{
		if (n != null)
		{
			if (n instanceof Element)
			{
				return DomUtil.containsElementNamed(n, m_headerGroupNames, true);
			}
			else if (n instanceof DocumentFragment)
			{
				Node child = n.getFirstChild();
				while (child != null)
				{
					if (DomUtil.containsElementNamed(child, m_headerGroupNames, true))
					{
						return true;
					}

					child = child.getNextSibling();
				}
			}
		}
		return false;
	}

	public boolean containsTableRowGroupElements(final Node n)
	{
		if (n != null)
		{
			if (n instanceof Element)
			{
				return DomUtil.containsElementNamed(n, m_rowGroupNames, true);
			}
			else if (n instanceof DocumentFragment)
			{
				Node child = n.getFirstChild();
				while (child != null)
				{
					if (DomUtil.containsElementNamed(child, m_rowGroupNames, true))
					{
						return true;
					}

					child = child.getNextSibling();
				}
			}
		}
		return false;
	}

	public boolean containsTableFooterGroupElements(final Node n)
	{
		if (n != null)
		{
			if (n instanceof Element)
			{
				return DomUtil.containsElementNamed(n, m_footerGroupNames, true);
			}
			else if (n instanceof DocumentFragment)
			{
				Node child = n.getFirstChild();
				while (child != null)
				{
					if (DomUtil.containsElementNamed(child, m_footerGroupNames, true))
					{
						return true;
					}

					child = child.getNextSibling();
				}
			}
		}
		return false;
	}

	public boolean containsTableRows(final Node n)
	{
		if (n != null)
		{
			if (n instanceof Element)
			{
				return DomUtil.containsElementNamed(n, m_rowNames, true);
			}
			else if (n instanceof DocumentFragment)
			{
				Node child = n.getFirstChild();
				while (child != null)
				{
					if (DomUtil.containsElementNamed(child, m_rowNames, true))
					{
						return true;
					}

					child = child.getNextSibling();
				}
			}
		}
		return false;
	}

	public boolean containsTableCells(final Node n)
	{
		if (n != null)
		{
			if (n instanceof Element)
			{
				return DomUtil.containsElementNamed(n, m_cellNames, true);
			}
			else if (n instanceof DocumentFragment)
			{
				Node child = n.getFirstChild();
				while (child != null)
				{
					if (DomUtil.containsElementNamed(child, m_cellNames, true))
					{
						return true;
					}

					child = child.getNextSibling();
				}
			}
		}
		return false;
	}

	// CREATION

	public Element createDefaultTableCaption(final String text)
	{
		// Element names come from the kit's TableConfig. The refCell overloads create the element
		// relative to that node.
		return createElementWithText(m_kit.getTableConfig().getCaptionElementName(), text, null);
	}

	public Element createDefaultTableCaption(final String text, final Node refCell)
	{
		return createElementWithText(m_kit.getTableConfig().getCaptionElementName(), text, refCell);
	}

	public Element createDefaultTableCell(final String text)
	{
		return createElementWithText(m_kit.getTableConfig().getCellElementName(), text, null);
	}

	public Element createDefaultTableCell(final String text, final Node refCell)
	{
		return createElementWithText(m_kit.getTableConfig().getCellElementName(), text, refCell);
	}

	private Element createElementWithText(final String elementName, final String text, final Node refCell)
	{
		// An empty element name yields null. If the text node cannot be created, the new element
		// is dropped and null returned, so callers never get a caption or cell without its text
		// child.
		if (!Strings.isEmpty((CharSequence) elementName))
		{
			Element elem = refCell != null ? m_kit.createElement(refCell, elementName) : m_kit.createElement(elementName);

			if (elem != null)
			{
				Text t = m_kit.createTextNode(text);

				if (t != null)
				{
					elem.appendChild(t);
				}
				else
				{
					elem = null;
				}
			}

			return elem;
		}
		return null;
	}

	public Element createDefaultTableRow(final int cells, final String cellText)
	{
		return createDefaultRow(cells, cellText, null);
	}

	public Element createDefaultTableRow(final int cells, final String cellText, Node refCell)
	{
		return createDefaultRow(cells, cellText, refCell);
	}

	private Element createDefaultRow(final int cells, final String cellText, final Node refCell)
	{
		// Builds a row of the configured row element holding `cells` default cells. A cell that
		// fails to be created is skipped, so the row may hold fewer cells, and a count of zero or
		// less gives an empty row. A null config or element name gives null.
		Element tr = null;
		final TableConfig tc = m_kit.getTableConfig();

		if (tc != null)
		{
			final String elementName = tc.getRowElementName();

			if (elementName != null)
			{
				tr = refCell != null ? m_kit.createElement(refCell, elementName) : m_kit.createElement(elementName);

				if (tr != null)
				{
					for (int j = 0; j < cells; j++)
					{
						Element cell = createDefaultTableCell(cellText, refCell);

						if (cell != null)
						{
							tr.appendChild(cell);
						}
					}
				}
			}
		}
		return tr;
	}

	public Element createDefaultTable(final int cols, final int rows, final String cellText)
	{
		return createTableElement(cols, rows, cellText, null);
	}

	public Element createDefaultTable(final int cols, final int rows, final String cellText, Node refCell)
	{
		return createTableElement(cols, rows, cellText, refCell);
	}

	private Element createTableElement(final int cols, final int rows, final String cellText, final Node refCell)
	{
		// Rows are appended directly to the table element, without any group. Example: cols 3 and
		// rows 2 give a table with two rows of three cells, each holding cellText.
		Element table = null;
		TableConfig tc = m_kit.getTableConfig();

		if (tc != null)
		{
			String elementName = tc.getTableElementName();

			if (elementName != null)
			{
				table = refCell != null ? m_kit.createElement(refCell, elementName) : m_kit.createElement(elementName);

				if (table != null)
				{
					for (int i = 0; i < rows; i++)
					{
						Element tr = createDefaultTableRow(cols, cellText, refCell);

						if (tr != null)
						{
							table.appendChild(tr);
						}
					}
				}
			}
		}
		return table;
	}

	// FORMATS

	// Table 

	public void addTableFormat(final FormatValue format)
	{
		// Formats are registered with the per-kind FormatManager wired in the constructor.
		m_tableFormats.addFormat(format);
	}

	public void removeTableFormat(final FormatValue format)
	{
		m_tableFormats.removeFormat(format);
	}

	public FormatFactory getTableFormatProvider()
	{
		return m_tableFormatSource;
	}

	public FormatValue getFormatForTable(final Node table, final FormatBase parent)
	{
		// A single node is resolved by the kit itself, while the list overloads go through this
		// toolkit's table FormatManager.
		return m_kit.getFormatForNode(table, parent);
	}

	public FormatValue getFormatForTableList(final List tables, final FormatBase parent)
	{
		return m_tableFormats.resolveFromList(tables, parent);
	}

	public FormatValue getFormatForTableList(final SelectionListModel tables, final FormatBase parent)
	{
		return m_tableFormats.resolveFromSelection(tables, parent);
	}

	// Row

	public void addTableRowFormat(final FormatValue format)
	{
		m_rowFormats.addFormat(format);
	}

	public void removeTableRowFormat(final FormatValue format)
	{
		m_rowFormats.removeFormat(format);
	}

	public FormatFactory getRowFormatProvider()
	{
		return m_rowFormatSource;
	}

	public FormatValue getFormatForRow(final Node row, final FormatBase parent)
	{
		return m_kit.getFormatForNode(row, parent);
	}

	public FormatValue getFormatForRowList(final List rows, final FormatBase parent)
	{
		return m_rowFormats.resolveFromList(rows, parent);
	}

	public FormatValue getFormatForRowList(final SelectionListModel rows, final FormatBase parent)
	{
		return m_rowFormats.resolveFromSelection(rows, parent);
	}

	// Cell

	public void addTableCellFormat(final FormatValue format)
	{
		m_cellFormats.addFormat(format);
	}

	public void removeTableCellFormat(final FormatValue format)
	{
		m_cellFormats.removeFormat(format);
	}

	public FormatFactory getCellFormatProvider()
	{
		return m_cellFormatSource;
	}

	public FormatValue getFormatForCell(final Node cell, final FormatBase parent)
	{
		return m_kit.getFormatForNode(cell, parent);
	}

	public FormatValue getFormatForCellList(final List cells, final FormatBase parent)
	{
		return m_cellFormats.resolveFromList(cells, parent);
	}

	public FormatValue getFormatForCellList(final SelectionListModel cells, final FormatBase parent)
	{
		return m_cellFormats.resolveFromSelection(cells, parent);
	}

	// Caption

	public void addTableCaptionFormat(final FormatValue format)
	{
		m_captionFormats.addFormat(format);
	}

	public void removeTableCaptionFormat(final FormatValue format)
	{
		m_captionFormats.removeFormat(format);
	}

	public FormatFactory getCaptionFormatProvider()
	{
		return m_captionFormatSource;
	}

	public FormatValue getFormatForCaption(final Node caption, final FormatBase parent)
	{
		return m_kit.getFormatForNode(caption, parent);
	}

	public FormatValue getFormatForCaptionList(final List captions, final FormatBase parent)
	{
		return m_captionFormats.resolveFromList(captions, parent);
	}

	public FormatValue getFormatForCaptionList(final SelectionListModel captions, final FormatBase parent)
	{
		return m_captionFormats.resolveFromSelection(captions, parent);
	}

	// EDIT HELPER

	Node cloneRowCopies(Node row, int copies)
	{
		if (isTableRow(row) && copies > 0)
		{
			// Only the row element itself is cloned shallowly, and the kit's clone rules are
			// applied to it. Each cell is then rebuilt with cloneCell(false), so the new row has
			// the original's cells with content taken from each cell's first block.
			Node newRow = row.cloneNode(false);
			getEditorKit().applyCloneRules(newRow);

			Node firstCell = getFirstCell(row);
			Node cellClone = null;
			while (firstCell != null)
			{
				cellClone = cloneCell(firstCell, false);
				newRow.appendChild(cellClone);

				// Uses getNextCell, so non-cell children of the row are not cloned.
				firstCell = getNextCell(firstCell);
			}
			// One copy returns the row itself. More copies return a DocumentFragment holding that
			// row plus copies - 1 deep clones of it; for example, copies 3 gives a fragment of
			// three identical rows. Zero copies or a non-row gives null.
			if (copies == 1)
			{
				return newRow;
			}
			else
			{
				DocumentFragment frag = DomUtil.getOwnerDocument(row).createDocumentFragment();
				frag.appendChild(newRow);
				for (int i = 1; i < copies; i++)
				{
					Node rowClone1 = newRow.cloneNode(true);
					frag.appendChild(rowClone1);
				}
				return frag;
			}
		}

		return null;
	}

	public Node cloneRow(final Node row, final boolean withSpans, final boolean deep)
	{
		if (isTableRow(row))
		{
			// The clone receives a clone of every direct cell, with its row span reset to 1, so
			// the new row spans nothing downwards.
			final Node rowClone = row.cloneNode(false);

			Node cell = getFirstCell(row);
			while (cell != null)
			{
				final Node cellClone = cloneCell(cell, deep);
				setRowSpan(cellClone, 1);
				rowClone.appendChild(cellClone);

				cell = getNextCell(cell);
			}

			if (withSpans)
			{
				// With spans, earlier rows are scanned for cells whose row span reaches the cloned
				// row. spanningDistance is the number of rows back, and a span greater than it
				// covers this row. Example: a cell with span 3 two rows up (distance 2) qualifies,
				// and a copy with span 1 is inserted; a cell with span 2 there does not.
				Node rowSpanCell;
				Node rowSpanRow = getPreviousRow(row);
				int spanningDistance = 1;

				while (rowSpanRow != null)
				{
					rowSpanCell = getFirstCell(rowSpanRow);
					while (rowSpanCell != null)
					{
						int mergeSpan = getRowSpanByAttr(rowSpanCell);
						if (mergeSpan > 1)
						{
							if (mergeSpan > spanningDistance)
							{
								final Node rowSpanCellNewClone = cloneCell(rowSpanCell, deep);
								setRowSpan(rowSpanCellNewClone, 1);
								// The insert position is the spanning cell's child index within
								// its own row, not a grid column.
								int columnIndex = DomUtil.getChildIndex(rowSpanCell);
								DomUtil.insertChildAt(rowClone, columnIndex, rowSpanCellNewClone);
							}
						}

						rowSpanCell = getNextCell(rowSpanCell);
					}

					rowSpanRow = getPreviousRow(rowSpanRow);
					spanningDistance++;
				}
			}

			return rowClone;
		}
		return null;
	}

	public int getRowIndex(final Node row)
	{
		// Counts getPreviousRow steps, which cross group boundaries, so the index runs through the
		// whole table. The first row gives 0, the third gives 2, and a null argument gives -1.
		int rowIndex = -1;
		Node n = row;

		while (n != null)
		{
			n = getPreviousRow(n);
			rowIndex++;
		}
		return rowIndex;
	}

	public ArrayList cloneColumn(final ArrayList nodesF, final boolean withSpans, final boolean deep)
	{
		// The first list entry must be a cell. Each non-null entry is cloned with its column span
		// reset to 1. Null entries are copied through as null, so positions in the list stay
		// aligned with the grid.
		if (isTableCell((Node) nodesF.get(0)))
		{
			ArrayList newNodes = new ArrayList();
			for (int i = 0; i < nodesF.size(); i++)
			{
				Node n = (Node) nodesF.get(i);
				Node cloneCell;
				if (n != null)
				{
					cloneCell = cloneCell(n, deep);
					setColumnSpan(cloneCell, 1);
					newNodes.add(cloneCell);
				}
				else
				{
					newNodes.add(null);
				}
			}
			return newNodes;
		}
		return null;
	}

	public Node cloneCell(final Node cell, final boolean deep)
	{
		if (cell != null)
		{
			// A deep clone copies the cell's whole content. A shallow clone starts empty and
			// receives a paragraph the kit clones from the cell's first block. Clone rules are
			// applied in both cases.
			final Node c = cell.cloneNode(deep);

			m_kit.applyCloneRules(c);
			if (!deep)
			{
				BlockRange br = getFirstBlockOfCell(cell);
				Node n = m_kit.cloneParagraph(br, null, false, true);
				c.appendChild(n);
			}
			return c;
		}
		return null;
	}

	// HELPERS

	public List getVirtualRow(final Node row)
	{
		if (isTableRow(row))
		{
			// Builds a TableGrid of the row's table up to this row and returns the nodes of that
			// grid row; getCellsOfRow does the same.
			Node table = getTableForRow(row);
			int rowIndex = getRowIndex(row);
			TableGrid tg = new TableGrid(this, table, rowIndex);
			return tg.getRowNodes(rowIndex);
		}
		return null;
	}

	public List getCellsOfRow(final Node row)
	{
		if (isTableRow(row))
		{
			Node table = getTableForRow(row);
			int rowIndex = getRowIndex(row);
			TableGrid tg = new TableGrid(this, table, rowIndex);
			return tg.getRowNodes(rowIndex);
		}
		return null;
	}

	public ArrayList getSingleVirtualRow(final Node row)
	{
		// Lists the row's direct cells, each followed by null placeholders for its attribute
		// column span. Example: cells A with span 3 and B give [A, null, null, B]. Cells reaching
		// down from earlier rows are not included; the grid-based methods cover those.
		Node cell = getFirstCell(row);
		ArrayList cells = new ArrayList();
		while (cell != null)
		{
			cells.add(cell);
			int colSpan = getColumnSpanByAttr(cell);
			for (int j = 0; j < colSpan - 1; j++)
			{
				cells.add(null);
			}
			cell = getNextCell(cell);
		}
		return cells;
	}

	public List getColumn(final int columnIndex, final Node table)
	{
		// Builds a grid of the whole table and returns the nodes in the given column.
		TableGrid tg = new TableGrid(this, table);
		return tg.getColumnNodes(columnIndex);
	}

	public List getColumnForCell(final Node cell)
	{
		if (isTableCell(cell))
		{
			// The column comes from the cell's index in its grid row, so spanned positions are
			// taken into account.
			Node table = getTableForCell(cell);
			TableGrid tg = new TableGrid(this, table);
			return tg.getColumnNodes(tg.indexOfCellInRow(cell));
		}
		return null;
	}

	public int getColumnIndex(final Node cell)
	{
		// Returns the position in the grid row array whose TableCell holds this cell, or -1 when
		// the node is not a cell or is not found.
		if (cell != null && isTableCell(cell))
		{
			Node row = getRowForCell(cell);
			int rowIndex = getRowIndex(row);
			Node table = getTableForRow(row);
			TableGrid tg = new TableGrid(this, table, rowIndex);
			TableCell[] tgCells = tg.getRow(rowIndex);
			for (int index = 0; index < tgCells.length; index++)
			{
				if (tgCells[index].getCell().equals(cell))
				{
					return index;
				}
			}
		}
		return -1;
	}

	public int getColumnIndex(final TableGrid tg, final Node cell)
	{
		// The grid must already cover the cell's row, since the row index addresses the grid
		// directly. This overload returns the TableCell's own column index rather than the array
		// position.
		if (cell != null && tg != null)
		{
			Node row = getRowForCell(cell);
			if (row != null)
			{
				int rowIndex = getRowIndex(row);
				TableCell[][] grid = tg.getGrid();
				for (int index = 0, gridLength = grid[rowIndex].length; index < gridLength; index++)
				{
					TableCell tc = grid[rowIndex][index];
					if (cell.equals(tc.getCell()))
					{
						return tc.getColumnIndex();
					}
				}
			}
		}
		return -1;
	}

	public Node getCellFromColumn(int cellIndex, Node row)
	{
		// A negative index gives null. Otherwise the grid is built up to the row, and the cell at
		// that row and column is returned, or null.
		if (cellIndex > -1)
		{
			int rowIndex = getRowIndex(row);
			Node table = getTableForRow(row);
			TableCell tc = new TableGrid(this, table, rowIndex).cellAt(rowIndex, cellIndex);
			return tc != null ? tc.getCell() : null;
		}
		return null;
	}

	public void minimizeSpanInColumn(final Node cell)
	{
		// Finds the cell's grid column and trims the spans in that column. A cell missing from the
		// grid does nothing.
		final Node table = getTableForCell(cell);
		final TableGrid grid = new TableGrid(this, table);
		final TableCell selCell = grid.findCell(cell);

		if (selCell != null)
		{
			trimSpans(grid, selCell.getColumnIndex(), true);
		}
	}

	public void minimizeSpanInColumn(int cellIndex, Node table)
	{
		TableGrid g = new TableGrid(this, table);
		trimSpans(g, cellIndex, true);
	}

	public void minimizeSpanInRow(final Node cell)
	{
		// Passes the row index to trimSpans, which reads it as a row because vertical is false.
		final Node row = getRowForCell(cell);
		final Node table = getTableForRow(row);
		final TableGrid grid = new TableGrid(this, table);
		trimSpans(grid, getRowIndex(row), false);
	}

	// DIMENSIONS

	public void setRowHeightOnRow(final Node row, final float height, final String unit, final boolean pixels)
	{
		setRowHeightOnRow(row, height, CssUtil.unitCode(unit), pixels);
	}

	public void setRowHeightOnRow(final Node row, final float height, final short unit, final boolean pixels)
	{
		// The height goes on the row and is cleared, as both style and attribute, from every child
		// node of the row, so the row holds the only value.
		applyDimension(row, HEIGHT_PROPERTY, height, unit, pixels);

		Node child = row.getFirstChild();
		while (child != null)
		{
			clearDimension(child, HEIGHT_PROPERTY);

			child = child.getNextSibling();
		}
	}

	public void setRowHeightOnCells(final Node cell, final float height, final String unit, final boolean pixels)
	{
		setRowHeightOnCells(cell, height, CssUtil.unitCode(unit), pixels);
	}

	public void setRowHeightOnCells(final Node cell, final float height, final short unit, final boolean pixels)
	{
		// Applies the height to every node of the cell's grid row, then clears it from the row
		// element itself, the reverse of setRowHeightOnRow.
		final Node group = getRowForCell(cell);
		final List nodes = getCellsOfRow(group);
		applyDimensionToList(nodes, HEIGHT_PROPERTY, height, unit, pixels);
		clearDimension(group, HEIGHT_PROPERTY);
	}

	public void setColumnWidth(final Node cell, final float width, final String unit, final boolean pixels)
	{
		setColumnWidth(cell, width, CssUtil.unitCode(unit), pixels);
	}

	public void setColumnWidth(final Node cell, final float width, final short unit, final boolean pixels)
	{
		// Applies the width to each node of the cell's grid column; nothing is cleared anywhere
		// else.
		final List nodes = getColumnForCell(cell);
		applyDimensionToList(nodes, WIDTH_PROPERTY, width, unit, pixels);
	}

	public void setColumnWidth(final List nodes, final float width, final String unit, final boolean pixels)
	{
		setColumnWidth(nodes, width, CssUtil.unitCode(unit), pixels);
	}

	public void setColumnWidth(final List nodes, final float width, final short unit, final boolean pixels)
	{
		applyDimensionToList(nodes, WIDTH_PROPERTY, width, unit, pixels);
	}

	// DIMENSIONS HELPER

	private void applyDimensionToList(final List nodes, final String property, final float value, final short unit, final boolean pixels)
	{
		if (nodes != null && !nodes.isEmpty())
		{
			// A null or empty list is a no-op.
			for (Iterator i = nodes.iterator(); i.hasNext();)
			{
				Node n = (Node) i.next();
				applyDimension(n, property, value, unit, pixels);
			}
		}
	}

	private void applyDimension(final Node n, final String property, final float value, final short unit, final boolean pixels)
	{
		if (n != null)
		{
			// A value of zero or less clears the property instead of setting it. In pixel mode a
			// percentage stays a percentage, pixels are used as given, and any other unit is
			// converted to pixels first. Otherwise the value is written as a CSS style with its
			// own unit.
			if (value > 0)
			{
				if (pixels)
				{
					// unit 2 is a percentage, unit 5 are pixels
					boolean isPercent = 2 == unit;
					float size = value;

					if (!isPercent && unit != 5)
					{
						size = toPixels(value, unit);
					}

					applyPixelOrPercent(n, property, size, !isPercent);
				}
				else
				{
					applyDimensionWithUnit(n, property, value, unit);
				}
			}
			else
			{
				clearDimension(n, property);
			}
		}
	}

	private float toPixels(final float value, final short fromUnit)
	{
		// Converts through CSSUnitConversion into the pixel unit code named in applyDimension.
		return CSSUnitConversion.convertUnit(value, fromUnit, (short) 5);
	}

	private void applyPixelOrPercent(final Node n, final String property, final float value, final boolean pixels)
	{
		// Pixels are rounded to an int and written as a bare number, so 120.4 gives "120".
		// Percentages keep the float text, so 50 gives "50.0%". In both cases the style property
		// is removed, leaving the attribute as the only carrier of the size.
		if (pixels)
		{
			int size = Math.round(value);

			DomUtil.setAttribute(n, property, size + "", true);
			DomUtil.removeStyleProperty(n, property);
		}
		else
		{
			DomUtil.setAttribute(n, property, value + "%", true);
			DomUtil.removeStyleProperty(n, property);
		}
	}

	private void applyDimensionWithUnit(final Node n, final String property, final float value, final short unit)
	{
		// Writes the value with its unit suffix as a style property and removes the attribute of
		// the same name, the reverse of applyPixelOrPercent.
		DomUtil.setStyleProperty(n, property, value + CssUtil.unitSuffix(unit), null);
		DomUtil.removeAttribute(n, property, true);
	}

	private void clearDimension(final Node n, final String property)
	{
		// Removes both the style property and the attribute of that name.
		DomUtil.removeStyleProperty(n, property);
		DomUtil.removeAttribute(n, property, true);
	}

	// TABLE ACTION HELPERS

	public void deleteTable(BoundaryPoint at, String presentationName)
	{
		// A null point falls back to the table at the caret's dot, and no table means nothing is
		// deleted. An empty or null name is replaced by a default presentation name.
		Node table = tableAtOrCaret(at);
		if (table != null)
		{
			if (Strings.isEmpty((CharSequence) presentationName))
			{
				presentationName = "Table Deletion";
			}

			final DeletionOperation op = new DeletionOperation(m_kit);
			op.setPresentationName(presentationName);
			op.addNode(table);
			op.execute();
		}
	}

	private Node tableAtOrCaret(BoundaryPoint at)
	{
		Node table = null;
		if (at != null)
		{
			table = getTable(at, START_EDGE);
		}
		else
		{
			table = getTableByCaret(START_EDGE);
		}
		return table;
	}

	private ComputedStyleView styledDocument()
	{
		// Null when the kit has no component. getColumnSpan and getRowSpan read node styles
		// through this.
		ComputedStyleView result = null;

		XMLDocumentView comp = m_kit.getComponent();

		if (comp != null)
		{
			result = comp.getStyledDocument();
		}

		return result;
	}

	void trimSpans(final TableGrid grid, final int columnIndex, final boolean vertical)
	{
		// The grid supplies the set of TableCells in the given column when vertical, or in that
		// row otherwise; a null set ends the method.
		Set cellCollection = null;
		if (vertical)
		{
			cellCollection = grid.getColumnSet(columnIndex);
		}
		else
		{
			cellCollection = grid.getRowSet(columnIndex);
		}

		if (cellCollection == null)
		{
			return;
		}

		// maxValue becomes the latest start index among the cells and minValue the earliest end,
		// that is, start plus attribute span. Example: column cells starting at 1 with span 3 and
		// at 2 with span 2 both end at 4, so maxValue is 2 and minValue is 4.
		int maxValue = Integer.MIN_VALUE;
		int minValue = Integer.MAX_VALUE;
		for (Iterator iter = cellCollection.iterator(); iter.hasNext();)
		{
			TableCell tc = (TableCell) iter.next();
			if (vertical)
			{
				maxValue = Math.max(maxValue, tc.getColumnIndex());
				minValue = Math.min(minValue, tc.getColumnIndex() + getColumnSpanByAttr(tc.getCell()));
			}
			else
			{
				maxValue = Math.max(maxValue, tc.getRowIndex());
				minValue = Math.min(minValue, tc.getRowIndex() + getRowSpanByAttr(tc.getCell()));
			}
		}

		if (maxValue < minValue)
		{
			// minSpan is the overlap all cells share beyond the latest start, less one: 4 - 2 - 1
			// = 1 in the example. Spans 3 and 2 then become 2 and 1, and setColumnSpan removes the
			// attribute for the 1. When the cells do not all overlap, or minSpan is 0, nothing
			// changes.
			int minSpan = minValue - maxValue - 1;
			TableCell virtCell = null;
			if (minSpan > 0)
			{
				for (Iterator iter = cellCollection.iterator(); iter.hasNext();)
				{
					virtCell = (TableCell) iter.next();
					if (virtCell != null)
					{
						if (vertical)
						{
							setColumnSpan(virtCell.getCell(), getColumnSpanByAttr(virtCell.getCell()) - minSpan);
						}
						else
						{
							setRowSpan(virtCell.getCell(), getRowSpanByAttr(virtCell.getCell()) - minSpan);
						}
					}
				}
			}
		}
	}

	private int countRowsBetween(Node rowN, Node rowG)
	{
		// Counts rows from rowN to rowG inclusive, following getNextRow. The same row gives 1 and
		// adjacent rows give 2. If rowG is never reached, for example because it comes before
		// rowN, the result is 0.
		Node row = rowN;
		int rowCount = 1;

		while (row != null && !row.equals(rowG))
		{
			row = getNextRow(row);
			rowCount++;
		}
		return row == null ? 0 : rowCount;
	}

	public void addTableRows(boolean before, CaretRange cr)
	{
		Node rowN = null;
		Node rowG = null;

		// A range that selects a whole table, row or cell fixes both ends directly; a table yields
		// its first and last rows.
		if (cr.selectsNode())
		{
			Node insertNode = cr.getSelectedNode();
			if (isTable(insertNode))
			{
				rowN = getFirstRow(insertNode);
				rowG = getLastRow(insertNode);
			}
			else if (isTableRow(insertNode))
			{
				rowN = insertNode;
				rowG = insertNode;
			}
			else if (isTableCell(insertNode))
			{
				rowN = getRowForCell(insertNode);
				rowG = rowN;
			}
		}

		// Otherwise each end is found from the range's boundary points.
		if (rowN == null)
		{
			rowN = findStartRow(cr.getStartPoint());
		}

		if (rowG == null)
		{
			rowG = findEndRow(cr.getEndPoint());
		}

		if (rowN != null && rowG != null)
		{
			if (rowN.equals(rowG))
			{
				// A single row gets one copy through addTableRow, starting from the first element
				// of its first cell.
				addTableRow(before, getFirstElementOfCell(getFirstCell(rowN)).getStartPoint());
			}
			else
			{
				Node tableN = getTableForRow(rowN);
				Node tableG = getTableForRow(rowG);
				// Rows from different tables are ignored. Otherwise rowCount copies of an edge row
				// are inserted in one operation: before the first row when before is set, after
				// the last row otherwise. Example: three selected rows with before set give three
				// clones of the first row above it.
				if (tableN.equals(tableG))
				{
					int rowCount = countRowsBetween(rowN, rowG);
					if (rowCount > 0)
					{
						TableRowInsertion trInsert = new TableRowInsertion(m_kit);
						trInsert.setClearFormatting(false);
						trInsert.setInsertMode(1);

						if (before)
						{
							// The second argument is false when inserting before the reference row
							// and true when inserting after it, the same mapping addTableRow uses.
							trInsert.setReferenceNode(rowN, false);
							trInsert.setContent(cloneRowCopies(rowN, rowCount));
						}
						else
						{
							trInsert.setReferenceNode(rowG, true);
							trInsert.setContent(cloneRowCopies(rowG, rowCount));
						}
						trInsert.execute();
					}
				}
			}
		}
	}

	private Node findStartRow(BoundaryPoint insertBefore)
	{
		Node beforeRow = null;
		// Looks at the block at the position first: a cell maps to its row, a row to itself and a
		// table to its first row. If that gives nothing, the row of the cell at the point is used.
		CaretRange cr = m_kit.getBlockLevelIterator().findBlockAtPosition(insertBefore, false, false);

		if (cr != null)
		{
			Node insertNode = cr.getSelectedNode();

			if (insertNode != null)
			{
				if (isTableCell(insertNode))
				{
					beforeRow = getRowForCell(insertNode);
				}
				else if (isTableRow(insertNode))
				{
					beforeRow = insertNode;
				}
				else if (isTable(insertNode))
				{
					beforeRow = getFirstRow(insertNode);
				}
			}
		}

		if (beforeRow == null)
		{
			Node row1 = getRow(insertBefore, START_EDGE);
			if (row1 != null)
			{
				beforeRow = row1;
			}
		}

		return beforeRow;
	}

	private Node findEndRow(BoundaryPoint insertAfter)
	{
		Node insertRow = null;
		// Same resolution as findStartRow, except that the block lookup passes true as its first
		// flag.
		CaretRange cr = m_kit.getBlockLevelIterator().findBlockAtPosition(insertAfter, true, false);

		if (cr != null)
		{
			Node insertNode = cr.getSelectedNode();

			if (insertNode != null)
			{
				if (isTableCell(insertNode))
				{
					insertRow = getRowForCell(insertNode);
				}
				else if (isTableRow(insertNode))
				{
					insertRow = insertNode;
				}
				else if (isTable(insertNode))
				{
					insertRow = getFirstRow(insertNode);
				}
			}
		}

		if (insertRow == null)
		{
			Node row1 = getRow(insertAfter, START_EDGE);
			if (row1 != null)
			{
				insertRow = row1;
			}
		}

		return insertRow;
	}

	public void addTableRow(boolean before, BoundaryPoint at)
	{
		// The row is the parent of the cell at the point, or the block itself when that block is a
		// row; otherwise nothing happens. One copy from cloneRowCopies is inserted before or after
		// that row.
		BlockRange br = m_kit.getBlockToolkit().determineBlock(at);
		Node n = br.getStartCell();
		Node beforeRow = null;

		if (n != null)
		{
			beforeRow = getRowForCell(n);
		}
		else if (br.isRowBlock())
		{
			n = br.getBlockNode();
			beforeRow = n;
		}

		if (beforeRow != null)
		{
			TableRowInsertion trInsert = new TableRowInsertion(m_kit);
			trInsert.setReferenceNode(beforeRow, !before);
			trInsert.setContent(cloneRowCopies(beforeRow, 1));
			trInsert.setClearFormatting(false);
			trInsert.setInsertMode(1);

			trInsert.execute();
		}
	}

	private int columnSpanBetween(Node table, Node startCell, Node endCell)
	{
		// Builds the grid up to the lower of the two rows so both cells are present, then compares
		// their grid column indices.
		Node startRow = getRowForCell(startCell);
		Node endRow = getRowForCell(endCell);
		int startRowIndex = getRowIndex(startRow);
		int endRowIndex = getRowIndex(endRow);
		TableGrid grid = new TableGrid(this, table, Math.max(startRowIndex, endRowIndex));
		int startColumnIndex = getColumnIndex(grid, startCell);
		int endColumnIndex = getColumnIndex(grid, endCell);

		// Returns the inclusive column count from start to end, so columns 1 and 3 give 3 and
		// equal columns give 1. A start column missing from the grid, or an end left of the start,
		// gives 0.
		if (startColumnIndex >= 0)
		{
			if (startColumnIndex == endColumnIndex)
			{
				return 1;
			}
			else if (startColumnIndex < endColumnIndex)
			{
				return 1 + endColumnIndex - startColumnIndex;
			}
		}
		return 0;
	}

	public void addTableColumns(boolean before, CaretRange[] r)
	{
		if (r.length < 1)
		{
			return;
		}

		// Only the start of the first range and the end of the last are used. When they coincide,
		// a single column is added at that point.
		BoundaryPoint startBP = r[0].getStartPoint();
		BoundaryPoint endBP = r[r.length - 1].getEndPoint();
		if (startBP.equals(endBP))
		{
			addTableColumn(before, startBP);
		}
		else
		{
			// When the point is not inside a cell, the child at the start offset is taken instead;
			// negative offsets are raised to 0.
			Node cell1 = getCell(startBP, START_EDGE);
			if (cell1 == null)
			{
				int childIndex = Math.max(startBP.getOffset(), 0);
				cell1 = DomUtil.getChildAt(startBP.getContainer(), childIndex);
			}

			Node cell2 = getCell(endBP, START_EDGE);
			if (cell2 == null)
			{
				// An end offset points just after a node, so offset - 1 is the node before it,
				// capped at the container's last child.
				int index = Math.min(endBP.getOffset() - 1, BoundaryPoint.getMaxOffset(endBP.getContainer()) - 1);
				cell2 = DomUtil.getChildAt(endBP.getContainer(), index);
			}

			// When both ends resolve to the same cell, one column is added at that cell's start.
			if (cell1.equals(cell2))
			{
				addTableColumn(before, new BoundaryPoint(cell1, 0));
			}
			else if (cell2 != null)
			{
				Node table1 = getTableForCell(cell1);
				Node table2 = getTableForCell(cell2);
				if (table1.equals(table2))
				{
					TableColumnInsertion columnInsert = new TableColumnInsertion(m_kit);
					int startColumnIndex = columnSpanBetween(table1, cell1, cell2);
					// The column count is prepared from the first cell when inserting before and
					// from the last cell otherwise. A count of 0 leaves prepareFromCellIndex
					// uncalled.
					if (startColumnIndex > 0)
					{
						if (before)
						{
							columnInsert.prepareFromCellIndex(cell1, true, startColumnIndex);
						}
						else
						{
							columnInsert.prepareFromCellIndex(cell2, false, startColumnIndex);
						}
					}

					// selectCells is handed to buildTableFromColumns before the caret's normalized
					// ranges are added to it.
					ArrayList selectCells = new ArrayList();

					columnInsert.buildTableFromColumns(selectCells);

					// The selection is saved before execute and reselected afterwards; a bare dot
					// is saved and the caret moved back to it. With neither, the insertion is not
					// executed.
					Caret c = getCaret();
					if (c.hasSelection())
					{
						CaretRange[] selRanges = c.getSelectionList();
						CaretRange.normalize(selRanges, true, false);
						for (int i = 0; i < selRanges.length; i++)
						{
							selectCells.add(selRanges[i]);
						}

						columnInsert.execute();
						c.select(selRanges);
					}
					else if (c.hasDot())
					{
						BoundaryPoint bp = c.getDot();
						columnInsert.execute();
						c.move(bp);
					}
				}
			}
		}
	}

	public void addTableColumn(boolean before, BoundaryPoint at)
	{
		BlockRange br = m_kit.getBlockToolkit().determineBlock(at);
		// Runs a single column insertion next to the cell at the point. A point outside any cell
		// does nothing.
		Node n = br.getStartCell();

		if (n != null)
		{
			TableColumnInsertion columnInsert = new TableColumnInsertion(m_kit);
			ArrayList selectCells = new ArrayList();

			columnInsert.buildTableFromColumns(selectCells);
			columnInsert.prepareFromCell(n, before);

			columnInsert.execute();
		}
	}

	// EVENT DISPATCHERS

	void fireCurrentTablesChanged(List tables)
	{
		// Each dispatcher fires with a null old value; the element lists call them from
		// listChanged.
		firePropertyChange(CURRENT_TABLES_PROPERTY, null, tables);
	}

	void fireCurrentTableSplitPositionsChanged(List splitPositions)
	{
		firePropertyChange(CURRENT_TABLE_SPLIT_POSITIONS_PROPERTY, null, splitPositions);
	}

	void fireCurrentRowsChanged(List rows)
	{
		firePropertyChange(CURRENT_ROWS_PROPERTY, null, rows);
	}

	void fireCurrentCellsChanged(List cells)
	{
		firePropertyChange(CURRENT_CELLS_PROPERTY, null, cells);
	}

	void fireCurrentCaptionsChanged(List captions)
	{
		firePropertyChange(CURRENT_CAPTIONS_PROPERTY, null, captions);
	}

	// CURRENT LISTS EXTENSIONS

	// Current Tables

	final class TableElementList extends AbstractCaretElementList
	{
		/**
		 * Selection and dot collection both go through the toolkit's table collector, and
		 * listChanged republishes the list as a currentTables property change. The row, cell and
		 * caption lists below follow the same shape.
		 */
		@Override
		protected void collectForSelection(Caret c, List elements)
		{
			collectTables(c.getSelectionList(), elements);
		}

		@Override
		protected void collectForDot(Caret c, List elements)
		{
			collectTables(c.getDotElement(), elements);
		}

		@Override
		protected void listChanged(List tables)
		{
			fireCurrentTablesChanged(tables);
		}
	}

	// Current Table Splits

	final class TableSplitPositionList extends AbstractCaretElementList
	{
		@Override
		protected void collectForSelection(Caret c, List elements)
		{
			// For a selection, a split before the row holding the selection's start is offered
			// when an earlier body row exists. A split after the row holding its end is offered
			// when a later body row exists. Each point found is marked before it is added.
			BoundaryPoint bp = splitPositionFor(m_kit.getBlockLevelIterator().findBlockAtPosition(c.getMinBoundaryPoint(), false, false), true, false);
			if (bp != null)
			{
				bp.setMarked(true);
				elements.add(bp);
			}

			bp = splitPositionFor(m_kit.getBlockLevelIterator().findBlockAtPosition(c.getMaxBoundaryPoint(), true, false), false, true);

			if (bp != null)
			{
				bp.setMarked(true);
				elements.add(bp);
			}
		}

		@Override
		protected void collectForDot(Caret c, List established)
		{
			// For a bare dot, only one point is added: before the dot's row when possible,
			// otherwise after it.
			BoundaryPoint bp = splitPositionFor(c.getDotElement(), true, true);
			if (bp != null)
			{
				established.add(bp);
			}
		}

		private BoundaryPoint splitPositionFor(CaretRange cr, boolean prevRowVerify, boolean nextRowVerify)
		{
			// A row in a header or footer group gives no split point, and neither does a neighbour
			// row in one. Example: with the caret in the first body row just after a header, the
			// previous row is a header row, so there is no point before it; if a later body row
			// exists, the point after the row is returned.
			Range row = rowRangeFor(cr);
			if (row != null)
			{
				Node rowNode = DomDisplayUtils.nodeOf(row);

				if (rowNode != null && !isInHeaderOrFooter(rowNode))
				{
					if (prevRowVerify)
					{
						Node checkRow = getPreviousRow(rowNode);

						if (checkRow != null && !isInHeaderOrFooter(checkRow))
						{
							return BoundaryPoint.adjacentTo(rowNode, false);
						}
					}
					if (nextRowVerify)
					{
						Node checkRow = getNextRow(rowNode);

						if (checkRow != null && !isInHeaderOrFooter(checkRow))
						{
							return BoundaryPoint.adjacentTo(rowNode, true);
						}
					}
				}
			}

			return null;
		}

		private Range rowRangeFor(Range r)
		{
			// A row range is returned as is. Otherwise block ranges are climbed through getBlockOf
			// until a row is found, or until the document root is reached, which gives null.
			if (r == null)
			{
				return null;
			}
			else if (isTableRow(r))
			{
				return r;
			}
			else
			{
				BlockRangeFinder i = m_kit.getBlockLevelIterator();
				CaretRange n = i.getBlockOf(r);

				while (n != null && !m_kit.isDocumentRoot(n))
				{
					if (isTableRow(n))
					{
						return n;
					}
					else
					{
						n = i.getBlockOf(n);
					}
				}
			}
			return null;
		}

		private boolean isInHeaderOrFooter(Node row)
		{
			// Rows placed directly in the table have no group, so they are never in a header or
			// footer.
			Node group = getRowGroupForRow(row);

			if (group != null)
			{
				return isGroupOfKind(group, HEADER_OR_FOOTER_GROUP_KIND);
			}
			else
			{
				return false;
			}
		}

		@Override
		protected void listChanged(List splitPositions)
		{
			fireCurrentTableSplitPositionsChanged(splitPositions);
		}
	}

	// Current Rows

	final class RowElementList extends AbstractCaretElementList
	{
		@Override
		protected void collectForSelection(Caret c, List elements)
		{
			collectTableRows(c.getSelectionList(), elements);
		}
		
		@Override
		protected void collectForDot(Caret c, List elements)
		{
			collectTableRows(c.getDotElement(), elements);
		}
		
		@Override
		protected void listChanged(List rows)
		{
			fireCurrentRowsChanged(rows);
		}
	}

	// Current Cells

	final class CellElementList extends AbstractCaretElementList
	{
		@Override
		protected void collectForSelection(Caret c, List elements)
		{
			collectTableCells(c.getSelectionList(), elements);
		}
		
		@Override
		protected void collectForDot(Caret c, List elements)
		{
			collectTableCells(c.getDotElement(), elements);
		}
		
		@Override
		protected void listChanged(List cells)
		{
			fireCurrentCellsChanged(cells);
		}
	}

	// Current Captions

	final class CaptionElementList extends AbstractCaretElementList
	{
		@Override
		protected void collectForSelection(Caret c, List elements)
		{
			collectTableCaptions(c.getSelectionList(), elements);
		}
		
		@Override
		protected void collectForDot(Caret c, List elements)
		{
			collectTableCaptions(c.getDotElement(), elements);
		}

		@Override
		protected void listChanged(List captions)
		{
			fireCurrentCaptionsChanged(captions);
		}
	}

	// BASE ACTIONS

	public static class DeleteTablesAction extends EditorAction
	{
		/**
		 * During an update this requirement watches the current tables with the deletion
		 * restriction flags, and endUpdate detaches the list again. Every action below attaches
		 * its lists in beginUpdate and clears them in endUpdate in the same way.
		 */
		private ElementEditabilityRequirement editable = new ElementEditabilityRequirement();

		public DeleteTablesAction(String name, XMLEditorKit editor, String undoKey)
		{
			super(name, true, editor, undoKey, 35);

			editable.setRestrictionSet(CssFlagMatcher.DELETION_FLAGS);
			editable.setEditorKit(editor);
			addRequirement(editable);
		}

		@Override
		public void beginUpdate()
		{
			super.beginUpdate();

			editable.setElementList(getTableToolkit().getTables());
		}

		@Override
		public void endUpdate()
		{
			super.endUpdate();

			editable.setElementList(null);
		}

		@Override
		protected void performAction(final ActionEvent e)
		{
			TableToolkit tt = getTableToolkit();

			if (tt != null)
			{
				final XMLEditorKit editor = tt.getEditorKit();

				// Restricted tables are left out. When every table is restricted, nothing is
				// deleted.
				final ListModel tables = withoutRestrictedNodes(tt.getTables(), editor);

				if (tables != null)
				{
					final DeletionOperation op = new DeletionOperation(editor);
					op.setNodes(tables);

					op.setPresentationName(getPresentationName());

					op.prepare();
					op.execute();
				}
			}
		}

		// Returns the model itself if no node is restricted, a copy without the restricted nodes,
		// or null if all nodes are restricted.
		private ListModel withoutRestrictedNodes(ListModel model, XMLEditorKit kit)
		{
			ObservableListModel newModel = null;
			boolean match;
			int size = model.getSize();
			Node next;
			int firstMatch = -1;

			// Trace: [A, B restricted, C] keeps A and C in a new model. [A, B, C restricted] ends
			// the loop without a new model, and the code below keeps [A, B]. [X restricted, A]
			// gives [A]. A lone restricted node gives null.
			for (int i = 0; i < size; i++)
			{
				next = (Node) model.getElementAt(i);
				match = kit.isRestrictedNode(next, false, CssFlagMatcher.DELETION_FLAGS);

				if (match)
				{
					if (firstMatch == -1)
					{
						firstMatch = i;
					}
				}
				else
				{
					if (newModel == null)
					{
						if (firstMatch != -1)
						{
							newModel = new ObservableListModel();
							for (int j = 0; j < firstMatch; j++)
							{
								newModel.addElement(model.getElementAt(j));
							}
							newModel.addElement(next);
						}
					}
					else
					{
						newModel.addElement(next);
					}
				}
			}

			if (newModel != null)
			{
				return newModel;
			}
			else
			{
				if (firstMatch == -1)
				{
					return model;
				}
				else if (firstMatch > 0)
				{
					// only the trailing nodes are restricted
					newModel = new ObservableListModel();
					for (int j = 0; j < firstMatch; j++)
					{
						newModel.addElement(model.getElementAt(j));
					}
					return newModel;
				}
			}

			return null;

		}
	}

	public static class TableFormatAction extends ListBackedAction
	{
		private ElementEditabilityRequirement editable = new ElementEditabilityRequirement(ElementNames.ANY);

		public TableFormatAction(String name, boolean displayed, XMLEditorKit editor, String undoKey, FormatValue check, FormatValue set, boolean useXor)
		{
			// Formatting runs an ElementFormattingOperation over the current tables list, and
			// changes go to the change toolkit's recorder. The editability requirement also
			// watches the tables.
			super(name, displayed, editor, undoKey, check, set, useXor, new ElementFormattingOperation(), editor.getTableToolkit().getTables());
			getEditOperation().setRecorder(getChangeToolkit().getRecorder());

			editable.setEditorKit(editor);
			addRequirement(editable);
		}

		@Override
		public void beginUpdate()
		{
			super.beginUpdate();

			editable.setElementList(getTableToolkit().getTables());
		}

		@Override
		public void endUpdate()
		{
			super.endUpdate();

			editable.setElementList(null);
		}
	}

	public static class TableFormatPropertyAction extends FormatAction
	{
		private ElementEditabilityRequirement editable = new ElementEditabilityRequirement(ElementNames.ANY);

		public TableFormatPropertyAction(String name, boolean selectable, XMLEditorKit editor, String undoKey, FormatValue format, FormatMapper mapper)
		{
			// Property-mapped variant of TableFormatAction, built on FormatAction with a
			// FormatMapper and applied to the same current tables.
			super(name, selectable, editor, undoKey, format, mapper, new ElementFormattingOperation(), editor.getTableToolkit().getTables());
			getEditOp().setRecorder(getChangeToolkit().getRecorder());

			editable.setEditorKit(editor);
			addRequirement(editable);
		}

		@Override
		public void beginUpdate()
		{
			super.beginUpdate();

			editable.setElementList(getTableToolkit().getTables());
		}

		@Override
		public void endUpdate()
		{
			super.endUpdate();

			editable.setElementList(null);
		}
	}

	public static class SplitTableAction extends EditorAction
	{
		private ElementListRequirement splitPositions = new ElementListRequirement();
		private ElementEditabilityRequirement editable = new ElementEditabilityRequirement(ElementNames.ANY);

		public SplitTableAction(String name, XMLEditorKit editor, String undoKey)
		{
			super(name, true, editor, undoKey, 35);

			// The split position list must satisfy its requirement and the tables must be
			// editable; both lists are attached only during updates.
			addRequirement(splitPositions);

			editable.setEditorKit(editor);
			addRequirement(editable);
		}

		@Override
		public void beginUpdate()
		{
			super.beginUpdate();

			splitPositions.setElementList(getTableToolkit().getTableSplitPositions());
			editable.setElementList(getTableToolkit().getTables());
		}

		@Override
		public void endUpdate()
		{
			super.endUpdate();

			splitPositions.setElementList(null);
			editable.setElementList(null);
		}

		@Override
		protected void performAction(final ActionEvent e)
		{
			final TableToolkit tt = getTableToolkit();

			if (tt != null)
			{
				TableMultiSplit splitOp = new TableMultiSplit(tt.getEditorKit());
				// The positions are passed as a List built by GeneralUtils.toList from the current
				// split position list.
				splitOp.setSplitPositions((List) GeneralUtils.toList(tt.getTableSplitPositions(), null, false));

				splitOp.setPresentationName(getPresentationName());

				splitOp.prepare();
				splitOp.execute();
			}
		}
	}

	public static class TablePropertiesAction extends EditorAction
	{
		/**
		 * The editability requirement is set to ElementNames.SINGLE. performAction hands the
		 * current tables to a TableMerge operation and runs it.
		 */
		private ElementEditabilityRequirement editable = new ElementEditabilityRequirement(ElementNames.SINGLE);

		public TablePropertiesAction(String name, XMLEditorKit editor, String undoKey)
		{
			super(name, true, editor, undoKey, 35);

			editable.setEditorKit(editor);
			addRequirement(editable);
		}

		@Override
		public void beginUpdate()
		{
			super.beginUpdate();

			editable.setElementList(getTableToolkit().getTables());
		}

		@Override
		public void endUpdate()
		{
			super.endUpdate();

			editable.setElementList(null);
		}

		@Override
		protected void performAction(final ActionEvent e)
		{
			TableToolkit tt = getTableToolkit();
			if (tt != null)
			{
				TableMerge merge = new TableMerge(tt.getEditorKit());
				merge.setTables((List) GeneralUtils.toList(tt.getTables(), null, false));

				merge.setPresentationName(getPresentationName());

				merge.prepare();
				merge.execute();
			}
		}
	}

	public static class SelectTablesAction extends EditorAction
	{
		private ElementListRequirement elements = new ElementListRequirement();

		public SelectTablesAction(String name, XMLEditorKit editor, String undoKey)
		{
			super(name, true, editor, undoKey, 35);

			addRequirement(elements);
		}

		@Override
		public void beginUpdate()
		{
			super.beginUpdate();

			elements.setElementList(getTableToolkit().getTables());
		}

		@Override
		public void endUpdate()
		{
			super.endUpdate();

			elements.setElementList(null);
		}

		@Override
		protected void performAction(final ActionEvent e)
		{
			final TableToolkit tt = getTableToolkit();
			final Caret c = getCaret();

			if (tt != null && c != null)
			{
				// Selects exactly the nodes in the current tables list.
				c.selectNodes(tt.getTables());
			}
		}
	}

	public static class TableOperationAction extends EditorAction
	{
		private ElementEditabilityRequirement editable = new ElementEditabilityRequirement(ElementNames.ANY);

		public TableOperationAction(String name, XMLEditorKit editor, String undoKey)
		{
			super(name, true, editor, undoKey, 35);

			editable.setEditorKit(editor);
			addRequirement(editable);
		}

		@Override
		public void beginUpdate()
		{
			super.beginUpdate();

			editable.setElementList(getTableToolkit().getTables());
		}

		@Override
		public void endUpdate()
		{
			super.endUpdate();

			editable.setElementList(null);
		}

		@Override
		protected void performAction(final ActionEvent e)
		{
			final TableToolkit tt = getTableToolkit();

			if (tt != null)
			{
				final List tables = tt.getCurrentTables();
				if (tables != null && tables.size() > 0)
				{
					// Runs a TableDimensionConverter on the current tables, then passes the
					// executed operation to configureAction. Nothing happens when there are no
					// current tables.
					final TableDimensionConverter op = new TableDimensionConverter(tt.getEditorKit());
					op.setTables(tables);

					op.setPresentationName(getPresentationName());

					op.prepare();
					op.execute();

					configureAction(op);
				}
			}
		}

		protected void configureAction(final TableDimensionConverter op)
		{
			// subclasses may override
		}
	}
	
	public static class ExtendedTableOperationAction extends EditorAction
	{
		private ElementEditabilityRequirement editable = new ElementEditabilityRequirement(ElementNames.ANY);
		
		public ExtendedTableOperationAction(String name, XMLEditorKit editor, String undoKey)
		{
			super(name, true, editor, undoKey, 35);
			
			editable.setEditorKit(editor);
			addRequirement(editable);
		}
		
		@Override
		public void beginUpdate()
		{
			super.beginUpdate();
			
			editable.setElementList(getTableToolkit().getTables());
		}
		
		@Override
		public void endUpdate()
		{
			super.endUpdate();
			
			editable.setElementList(null);
		}
		
		@Override
		protected void performAction(final ActionEvent e)
		{
			final TableToolkit tt = getTableToolkit();
			
			if (tt != null)
			{
				final List tables = tt.getCurrentTables();
				if (tables != null && tables.size() > 0)
				{
					// Runs a TableFormattingDeletion on the current tables with sizes and margins
					// stripped, then passes the executed operation to configureAction.
					final TableFormattingDeletion op = new TableFormattingDeletion(tt.getEditorKit());
					op.setNodes(tables);
					op.setApplyFlags(false,true,true,true);
					op.setStripSizes(true);
					op.setStripMargins(true);
					
					op.setPresentationName(getPresentationName());
					
					op.prepare();
					op.execute();
					
					configureAction(op);
				}
			}
		}
		
		protected void configureAction(final TableFormattingDeletion op)
		{
			// subclasses may override
		}
	}

	public static class InsertRowsAction extends EditorAction
	{
		private boolean before;
		private ElementEditabilityRequirement editable = new ElementEditabilityRequirement(ElementNames.ANY);

		public InsertRowsAction(String name, XMLEditorKit editor, String undoKey, boolean pBefore)
		{
			super(name, true, editor, undoKey, 39);

			before = pBefore;

			editable.setEditorKit(editor);
			addRequirement(editable);
		}

		@Override
		public void beginUpdate()
		{
			super.beginUpdate();

			editable.setElementList(getTableToolkit().getTables());
		}

		@Override
		public void endUpdate()
		{
			super.endUpdate();

			editable.setElementList(null);
		}

		@Override
		protected void performAction(final ActionEvent e)
		{
			final TableToolkit tt = getTableToolkit();

			if (tt != null)
			{
				// The range runs from before the first current row to after the last, and
				// addTableRows resolves both ends from it. With no current rows, nothing happens.
				SelectionListModel rows = tt.getRows();
				int size = rows.getSize();
				if (size > 0)
				{
					CaretRange range = new CaretRange();
					range.setStartBefore((Node) rows.getElementAt(0));
					range.setEndAfter((Node) rows.getElementAt(size - 1));

					tt.addTableRows(before, range);
				}
			}
		}
	}

	public static class DeleteRowsAction extends EditorAction
	{
		private ElementListRequirement elements = new ElementListRequirement();
		private ElementEditabilityRequirement editable = new ElementEditabilityRequirement(ElementNames.ANY);

		public DeleteRowsAction(String name, XMLEditorKit editor, String undoKey)
		{
			super(name, true, editor, undoKey, 39);

			addRequirement(elements);

			editable.setRestrictionSet(CssFlagMatcher.DELETION_FLAGS);
			editable.setEditorKit(editor);
			addRequirement(editable);
		}

		@Override
		public void beginUpdate()
		{
			super.beginUpdate();

			elements.setElementList(getTableToolkit().getRows());
			editable.setElementList(getTableToolkit().getTables());
		}

		@Override
		public void endUpdate()
		{
			super.endUpdate();

			elements.setElementList(null);
			editable.setElementList(null);
		}

		@Override
		protected void performAction(final ActionEvent e)
		{
			final TableToolkit tt = getTableToolkit();

			if (tt != null)
			{
				// Deletes every current row in one operation. The elements requirement watches the
				// rows, and the editability requirement watches the tables with deletion flags.
				final DeletionOperation op = new DeletionOperation(tt.getEditorKit());
				op.setNodes(tt.getRows());
				op.setPresentationName(getPresentationName());
				op.prepare();
				op.execute();
			}
		}
	}

	public static class RowFormatAction extends ListBackedAction
	{
		private ElementEditabilityRequirement editable = new ElementEditabilityRequirement(ElementNames.ANY);

		public RowFormatAction(String name, boolean displayed, XMLEditorKit editor, String undoKey, FormatValue check, FormatValue set, boolean useXor)
		{
			// Row counterpart of TableFormatAction: the formatting operation runs over the current
			// rows, while editability is still checked against the current tables.
			super(name, displayed, editor, undoKey, check, set, useXor, new ElementFormattingOperation(), editor.getTableToolkit().getRows());
			getEditOperation().setRecorder(getChangeToolkit().getRecorder());

			editable.setEditorKit(editor);
			addRequirement(editable);
		}

		@Override
		public void beginUpdate()
		{
			super.beginUpdate();

			editable.setElementList(getTableToolkit().getTables());
		}

		@Override
		public void endUpdate()
		{
			super.endUpdate();

			editable.setElementList(null);
		}
	}

	public static class RowFormatPropertyAction extends FormatAction
	{
		private ElementEditabilityRequirement editable = new ElementEditabilityRequirement(ElementNames.ANY);

		public RowFormatPropertyAction(String name, boolean selectable, XMLEditorKit editor, String undoKey, FormatValue format, FormatMapper mapper)
		{
			super(name, selectable, editor, undoKey, format, mapper, new ElementFormattingOperation(), editor.getTableToolkit().getRows());
			getEditOp().setRecorder(getChangeToolkit().getRecorder());

			editable.setEditorKit(editor);
			addRequirement(editable);
		}

		@Override
		public void beginUpdate()
		{
			super.beginUpdate();

			editable.setElementList(getTableToolkit().getTables());
		}

		@Override
		public void endUpdate()
		{
			super.endUpdate();

			editable.setElementList(null);
		}
	}

	public static abstract class AbstractSpanAction extends EditorAction
	{
		private ElementListRequirement elements = new ElementListRequirement();
		private ElementEditabilityRequirement editable = new ElementEditabilityRequirement(ElementNames.ANY);

		public AbstractSpanAction(String name, XMLEditorKit editor, String undoKey)
		{
			super(name, true, editor, undoKey, 35);

			addRequirement(elements);

			editable.setEditorKit(editor);
			addRequirement(editable);
		}

		@Override
		public void beginUpdate()
		{
			super.beginUpdate();

			elements.setElementList(getTableToolkit().getCells());
			editable.setElementList(getTableToolkit().getTables());
		}

		@Override
		public void endUpdate()
		{
			super.endUpdate();

			elements.setElementList(null);
			editable.setElementList(null);
		}

		@Override
		protected void performAction(final ActionEvent e)
		{
			performOnSpans(e);
		}

		public abstract void performOnSpans(final ActionEvent e);

		public void applySpans(final int columnSpan, final int rowSpan, final boolean useCollector)
		{
			// Runs only when at least one span is above 1. Each current cell is wrapped as a
			// CaretRange for the CellSpanOperation.
			if (rowSpan > 1 || columnSpan > 1)
			{
				CellSpanOperation op = new CellSpanOperation(getEditorKit());
				op.setRanges(cellRanges());
				op.setRowSpan(rowSpan);
				op.setColumnSpan(columnSpan);

				op.setPresentationName(getPresentationName());

				op.prepare();
				op.execute();
			}
		}

		private CaretRange[] cellRanges()
		{
			final ListModel cells = getTableToolkit().getCells();
			final int size = cells.getSize();
			final CaretRange[] ranges = new CaretRange[size];

			for (int i = 0; i < size; i++)
			{
				ranges[i] = new CaretRange((Node) cells.getElementAt(i));
			}

			return ranges;
		}
	}

	public static abstract class AbstractSplitCellsAction extends EditorAction
	{
		private ElementListRequirement elements = new ElementListRequirement(ElementNames.SINGLE);
		private ElementEditabilityRequirement editable = new ElementEditabilityRequirement(ElementNames.ANY);

		public AbstractSplitCellsAction(String name, XMLEditorKit editor, String undoKey)
		{
			super(name, true, editor, undoKey, 35);

			addRequirement(elements);

			editable.setEditorKit(editor);
			addRequirement(editable);
		}

		@Override
		public void beginUpdate()
		{
			super.beginUpdate();

			elements.setElementList(getTableToolkit().getCells());
			editable.setElementList(getTableToolkit().getTables());
		}

		@Override
		public void endUpdate()
		{
			super.endUpdate();

			elements.setElementList(null);
			editable.setElementList(null);
		}

		@Override
		protected void performAction(final ActionEvent e)
		{
			// The unmerge is tried first, with split spans enabled. Only when it reports that
			// nothing was unmerged does the subclass's splitCells run.
			if (!unmergeCells())
			{
				splitCells(e);
			}
		}

		public abstract void splitCells(final ActionEvent e);

		// Runs the unmerge operation on the current cells and reports whether it took effect.
		private boolean unmergeCells()
		{
			CellUnmergeOperation op = new CellUnmergeOperation(getEditorKit());
			op.setRanges(cellRanges());
			op.setSplitSpans(true);

			op.setPresentationName(getPresentationName());

			op.prepare();
			op.execute();
			return op.hasUnmerged();
		}

		private CaretRange[] cellRanges()
		{
			final ListModel cells = getTableToolkit().getCells();
			final int size = cells.getSize();
			final CaretRange[] ranges = new CaretRange[size];

			for (int i = 0; i < size; i++)
			{
				ranges[i] = new CaretRange((Node) cells.getElementAt(i));
			}

			return ranges;
		}
	}

	public static class MergeCellsAction extends EditorAction
	{
		private ElementListRequirement elements = new ElementListRequirement();
		private ElementEditabilityRequirement editable = new ElementEditabilityRequirement(ElementNames.ANY);

		public MergeCellsAction(String name, XMLEditorKit editor, String undoKey)
		{
			super(name, true, editor, undoKey, 39);

			addRequirement(elements);

			editable.setRestrictionSet(CssFlagMatcher.DELETION_FLAGS);
			editable.setEditorKit(editor);
			addRequirement(editable);
		}

		@Override
		public void beginUpdate()
		{
			super.beginUpdate();

			// The elements requirement watches the current rows and the editability requirement
			// the tables. performAction runs a ColumnDeleteOperation on the current cells.
			elements.setElementList(getTableToolkit().getRows());
			editable.setElementList(getTableToolkit().getTables());
		}

		@Override
		public void endUpdate()
		{
			super.endUpdate();

			elements.setElementList(null);
			editable.setElementList(null);
		}

		@Override
		protected void performAction(final ActionEvent e)
		{
			final TableToolkit tt = getTableToolkit();
			if (tt != null)
			{
				final ColumnDeleteOperation op = new ColumnDeleteOperation(tt.getEditorKit());
				op.setCells(tt.getCells());

				op.setPresentationName(getPresentationName());

				op.prepare();
				op.execute();
			}
		}
	}

	public static class SelectColumnsAction extends EditorAction
	{
		private ElementListRequirement elements = new ElementListRequirement();

		public SelectColumnsAction(String name, XMLEditorKit editor, String undoKey)
		{
			super(name, true, editor, undoKey, 35);

			addRequirement(elements);
		}

		@Override
		public void beginUpdate()
		{
			super.beginUpdate();

			elements.setElementList(getTableToolkit().getCells());
		}

		@Override
		public void endUpdate()
		{
			super.endUpdate();

			elements.setElementList(null);
		}

		@Override
		protected void performAction(final ActionEvent e)
		{
			final TableToolkit tt = getTableToolkit();
			final Caret c = getCaret();

			if (tt != null && c != null)
			{
				// The column list is sorted in place into document order before it is selected. A
				// null list selects nothing.
				final List columns = tt.getColumnsByCaret();

				if (columns != null)
				{
					Collections.sort(columns, DomUtil.DOCUMENT_ORDER);
					c.selectNodes(columns);
				}
			}
		}
	}

	public static class CellFormatAction extends ListBackedAction
	{
		private ElementEditabilityRequirement editable = new ElementEditabilityRequirement(ElementNames.ANY);

		public CellFormatAction(String name, boolean displayed, XMLEditorKit editor, String undoKey, FormatValue check, FormatValue set, boolean useXor)
		{
			super(name, displayed, editor, undoKey, check, set, useXor, new ElementFormattingOperation(), editor.getTableToolkit().getCells());
			getEditOperation().setRecorder(getChangeToolkit().getRecorder());

			editable.setEditorKit(editor);
			addRequirement(editable);
		}

		@Override
		public void beginUpdate()
		{
			super.beginUpdate();

			editable.setElementList(getTableToolkit().getTables());
		}

		@Override
		public void endUpdate()
		{
			super.endUpdate();

			editable.setElementList(null);
		}
	}

	public static class CellFormatPropertyAction extends FormatAction
	{
		private ElementEditabilityRequirement editable = new ElementEditabilityRequirement(ElementNames.ANY);

		public CellFormatPropertyAction(String name, boolean selectable, XMLEditorKit editor, String undoKey, FormatValue format, FormatMapper mapper)
		{
			super(name, selectable, editor, undoKey, format, mapper, new ElementFormattingOperation(), editor.getTableToolkit().getCells());
			getEditOp().setRecorder(getChangeToolkit().getRecorder());

			editable.setEditorKit(editor);
			addRequirement(editable);
		}

		@Override
		public void beginUpdate()
		{
			super.beginUpdate();

			editable.setElementList(getTableToolkit().getTables());
		}

		@Override
		public void endUpdate()
		{
			super.endUpdate();

			editable.setElementList(null);
		}
	}

	public static class SelectCellsAction extends EditorAction
	{
		private ElementListRequirement elements = new ElementListRequirement();

		public SelectCellsAction(String name, XMLEditorKit editor, String undoKey)
		{
			super(name, true, editor, undoKey, 35);

			addRequirement(elements);
		}

		@Override
		public void beginUpdate()
		{
			super.beginUpdate();

			elements.setElementList(getTableToolkit().getCells());
		}

		@Override
		public void endUpdate()
		{
			super.endUpdate();

			elements.setElementList(null);
		}

		@Override
		protected void performAction(final ActionEvent e)
		{
			final TableToolkit tt = getTableToolkit();
			final Caret c = getCaret();

			if (tt != null && c != null)
			{
				c.selectNodes(tt.getCells());
			}
		}
	}

	public static class InsertColumnsAction extends EditorAction
	{
		private boolean before;
		private ElementEditabilityRequirement editable = new ElementEditabilityRequirement(ElementNames.ANY);

		public InsertColumnsAction(String name, XMLEditorKit editor, String undoKey, boolean pBefore)
		{
			super(name, true, editor, undoKey, 39);

			before = pBefore;

			editable.setEditorKit(editor);
			addRequirement(editable);
		}

		@Override
		public void beginUpdate()
		{
			super.beginUpdate();

			editable.setElementList(getTableToolkit().getTables());
		}

		@Override
		public void endUpdate()
		{
			super.endUpdate();

			editable.setElementList(null);
		}

		@Override
		protected void performAction(final ActionEvent e)
		{
			final TableToolkit tt = getTableToolkit();

			if (tt != null)
			{
				SelectionListModel cells = tt.getCells();
				int size = cells.getSize();

				if (size > 0)
				{
					// Only the first and last current cells are passed, and addTableColumns reads
					// the start of the first range and the end of the last.
					tt.addTableColumns(before, new CaretRange[] {
						new CaretRange((Node) cells.getElementAt(0)), new CaretRange((Node) cells.getElementAt(size - 1))
					});
				}
			}
		}
	}

	public static class SelectRowsAction extends EditorAction
	{
		private ElementListRequirement elements = new ElementListRequirement();

		public SelectRowsAction(String name, XMLEditorKit editor, String undoKey)
		{
			super(name, true, editor, undoKey, 35);

			addRequirement(elements);
		}

		@Override
		public void beginUpdate()
		{
			super.beginUpdate();

			elements.setElementList(getTableToolkit().getRows());
		}

		@Override
		public void endUpdate()
		{
			super.endUpdate();

			elements.setElementList(null);
		}

		@Override
		protected void performAction(final ActionEvent e)
		{
			final TableToolkit tt = getTableToolkit();
			final Caret c = getCaret();

			if (tt != null && c != null)
			{
				c.selectNodes(tt.getRows());
			}
		}
	}

	public static class InsertCaptionAction extends InsertionAction
	{
		private ElementEditabilityRequirement editable = new ElementEditabilityRequirement(ElementNames.ANY);
		private ElementListRequirement captions = new ElementListRequirement(ElementNames.NONE);

		public InsertCaptionAction(String name, XMLEditorKit editor, String undoKey)
		{
			super(name, true, editor, undoKey);

			editable.setEditorKit(editor);
			addRequirement(editable);
			addRequirement(captions);
		}

		@Override
		public void beginUpdate()
		{
			super.beginUpdate();

			editable.setElementList(getTableToolkit().getTables());
			captions.setElementList(getTableToolkit().getCaptions());
		}

		@Override
		public void endUpdate()
		{
			super.endUpdate();

			editable.setElementList(null);
			captions.setElementList(null);
		}

		@Override
		protected void performAction(final ActionEvent e)
		{
			final TableToolkit tt = getTableToolkit();

			if (tt != null)
			{
				SelectionListModel tables = tt.getTables();
				// Runs only when exactly one table is current. An empty caption, created relative
				// to that table, is inserted at offset 0 of the table's first cell with insert
				// mode 2.
				if (tables.getSize() == 1)
				{
					Node table = (Node) tables.getElementAt(0);
					if (table != null)
					{
						InsertionOperation2 op = getInsertionOperation();
						op.setContent(tt.createDefaultTableCaption(Strings.EMPTY, table));
						op.setInsertionPoint(tt.getFirstCellOfTable(table), 0);
						op.setInsertMode(2);
						op.prepare();
						op.execute();
					}
				}
			}
		}
	}

	public static class DeleteCaptionsAction extends EditorAction
	{
		private ElementEditabilityRequirement editable = new ElementEditabilityRequirement();

		public DeleteCaptionsAction(String name, XMLEditorKit editor, String undoKey)
		{
			super(name, true, editor, undoKey, 35);

			editable.setRestrictionSet(CssFlagMatcher.DELETION_FLAGS);
			editable.setEditorKit(editor);
			addRequirement(editable);
		}

		@Override
		public void beginUpdate()
		{
			super.beginUpdate();

			editable.setElementList(getTableToolkit().getCaptions());
		}

		@Override
		public void endUpdate()
		{
			super.endUpdate();

			editable.setElementList(null);
		}

		@Override
		protected void performAction(final ActionEvent e)
		{
			final TableToolkit tt = getTableToolkit();

			if (tt != null)
			{
				final DeletionOperation op = new DeletionOperation(tt.getEditorKit());
				// Deletes every current caption in one operation.
				op.setNodes(tt.getCaptions());
				op.setPresentationName(getPresentationName());
				op.prepare();
				op.execute();
			}
		}
	}

	public static class CaptionFormatAction extends ListBackedAction
	{
		private ElementEditabilityRequirement editable = new ElementEditabilityRequirement(ElementNames.ANY);

		public CaptionFormatAction(String name, boolean displayed, XMLEditorKit editor, String undoKey, FormatValue check, FormatValue set, boolean useXor)
		{
			super(name, displayed, editor, undoKey, check, set, useXor, new ElementFormattingOperation(), editor.getTableToolkit().getCaptions());
			getEditOperation().setRecorder(getChangeToolkit().getRecorder());

			editable.setEditorKit(editor);
			addRequirement(editable);
		}

		@Override
		public void beginUpdate()
		{
			super.beginUpdate();

			editable.setElementList(getTableToolkit().getTables());
		}

		@Override
		public void endUpdate()
		{
			super.endUpdate();

			editable.setElementList(null);
		}
	}

	public static class CaptionFormatPropertyAction extends FormatAction
	{
		private ElementEditabilityRequirement editable = new ElementEditabilityRequirement(ElementNames.ANY);

		public CaptionFormatPropertyAction(String name, boolean selectable, XMLEditorKit editor, String undoKey, FormatValue format, FormatMapper mapper)
		{
			super(name, selectable, editor, undoKey, format, mapper, new ElementFormattingOperation(), editor.getTableToolkit().getCaptions());
			getEditOp().setRecorder(getChangeToolkit().getRecorder());

			editable.setEditorKit(editor);
			addRequirement(editable);
		}

		@Override
		public void beginUpdate()
		{
			super.beginUpdate();

			editable.setElementList(getTableToolkit().getTables());
		}

		@Override
		public void endUpdate()
		{
			super.endUpdate();

			editable.setElementList(null);
		}
	}

	public static class SelectCaptionsAction extends EditorAction
	{
		private ElementListRequirement elements = new ElementListRequirement();

		public SelectCaptionsAction(String name, XMLEditorKit editor, String undoKey)
		{
			super(name, true, editor, undoKey, 35);

			addRequirement(elements);
		}

		@Override
		public void beginUpdate()
		{
			super.beginUpdate();

			elements.setElementList(getTableToolkit().getCaptions());
		}

		@Override
		public void endUpdate()
		{
			super.endUpdate();

			elements.setElementList(null);
		}

		@Override
		protected void performAction(final ActionEvent e)
		{
			final TableToolkit tt = getTableToolkit();
			final Caret c = getCaret();

			if (tt != null && c != null)
			{
				c.selectNodes(tt.getCaptions());
			}
		}
	}

	public final static class InsertRowBeforeAction extends BooleanCondition
	{
		private XMLEditorKit kit;

		public InsertRowBeforeAction(XMLEditorKit kit)
		{
			this.kit = kit;
		}

		@Override
		public boolean evaluate()
		{
			// Acts only on a bare dot in the table's first cell: it inserts a row before, moves to
			// the previous cell and returns true. In every other case it does nothing and returns
			// false.
			final TableToolkit tkit = kit.getTableToolkit();

			if (kit.getCaret().hasDotOnly())
			{
				if (tkit.getFirstTableCellByCaret(END_EDGE) != null)
				{
					kit.invokeAction("insert-row-before");
					kit.invokeAction("move-previous-table-cell");
					return true;
				}
			}

			return false;
		}
	}

	public final static class InsertRowAfterAction extends BooleanCondition
	{
		private XMLEditorKit kit;

		public InsertRowAfterAction(XMLEditorKit kit)
		{
			this.kit = kit;
		}

		@Override
		public boolean evaluate()
		{
			// Last-cell counterpart of InsertRowBeforeAction: inserts a row after and moves to the
			// next cell.
			final TableToolkit tkit = kit.getTableToolkit();

			if (kit.getCaret().hasDotOnly())
			{
				if (tkit.getLastTableCellByCaret(END_EDGE) != null)
				{
					kit.invokeAction("insert-row-after");
					kit.invokeAction("move-next-table-cell");
					return true;
				}
			}

			return false;
		}
	}

	public final static class MoveToNextCellAction extends BooleanCondition
	{
		private XMLEditorKit kit;

		public MoveToNextCellAction(XMLEditorKit kit)
		{
			this.kit = kit;
		}

		@Override
		public boolean evaluate()
		{
			// Returns true after moving on whenever a bare dot sits in any cell; otherwise it does
			// nothing and returns false.
			final TableToolkit tkit = kit.getTableToolkit();

			if (kit.getCaret().hasDotOnly())
			{
				if (tkit.getCellByCaret(END_EDGE) != null)
				{
					kit.invokeAction("move-next-table-cell");
					return true;
				}
			}

			return false;
		}
	}

	public final static class MoveToPreviousCellAction extends BooleanCondition
	{
		private XMLEditorKit kit;

		public MoveToPreviousCellAction(XMLEditorKit kit)
		{
			this.kit = kit;
		}

		@Override
		public boolean evaluate()
		{
			final TableToolkit tkit = kit.getTableToolkit();

			if (kit.getCaret().hasDotOnly())
			{
				if (tkit.getCellByCaret(END_EDGE) != null)
				{
					kit.invokeAction("move-previous-table-cell");
					return true;
				}
			}

			return false;
		}
	}

	public final static class LeaveTableBeforeAction extends BooleanCondition
	{
		private final XMLEditorKit kit;

		public LeaveTableBeforeAction(XMLEditorKit kit)
		{
			this.kit = kit;
		}

		@Override
		public boolean evaluate()
		{
			// When the caret is at the table's leading edge, invokes leave-element-before and
			// reports true; otherwise returns false without acting.
			if (isAtLeadingTableEdge())
			{
				kit.invokeAction("leave-element-before");
				return true;
			}
			else
			{
				return false;
			}
		}

		private boolean isAtLeadingTableEdge()
		{
			// All of these must hold: a bare dot at the start of its block; the block's enclosing
			// ancestor for COPY_OPTIONS is the first cell of the table's first row; the block is
			// at that cell's leading boundary; and the block is restricted for editing or has no
			// content node. Even then the result is false when a BlockRange already precedes the
			// table.
			boolean result = false;

			final Caret c = kit.getCaret();
			if (c != null && c.hasDotOnly())
			{
				BlockRange dotBlock = c.getDotBlock();
				if (dotBlock != null)
				{
					final BlockRange dot = dotBlock;
					final BoundaryPoint dotBP = c.getDot();
					if (dot.isAtStart(dotBP))
					{
						final BlockRangeFinder i = kit.getBlockLevelIterator();
						final TableToolkit tt = kit.getTableToolkit();
						final CaretRange cell = i.findAncestorBlock(dot, EditOptions.COPY_OPTIONS);
						final Node cellNode = DomDisplayUtils.nodeOf(cell);

						if (tt.isFirstCellOfRow(cellNode))
						{
							final Node row = tt.getRowForCell(cellNode);
							final Node table = tt.getTableForRow(row);

							if (tt.isFirstRowOfTable(row))
							{
								final boolean firstText = i.isAtBoundary((Range) dot, (Range) cell, false);

								if (firstText)
								{
									if (kit.isRestrictedElement(dot, false, CssFlagMatcher.EDITING_FLAGS) || dot.getContentNode() == null)
									{
										if (kit.getBlockLevelIterator().findBlockBefore(table) instanceof BlockRange)
										{
											return false;
										}

										result = true;
									}
								}
							}
						}
					}
				}
			}

			return result;
		}
	}

	public final static class LeaveTableAfterAction extends BooleanCondition
	{
		private final XMLEditorKit kit;

		public LeaveTableAfterAction(XMLEditorKit kit)
		{
			this.kit = kit;
		}

		@Override
		public boolean evaluate()
		{
			if (isAtTrailingTableEdge())
			{
				kit.invokeAction("leave-element-after");
				return true;
			}
			else
			{
				return false;
			}
		}

		/**
		 * Mirror of isAtLeadingTableEdge for the end of the last row, with a different content
		 * test: restricted, or both without content node and empty. The cell must be the last of
		 * its row.
		 */
		private boolean isAtTrailingTableEdge()
		{
			// Unlike the leading check, this one first confirms with isTableCell that the
			// enclosing ancestor is a cell. A BlockRange after the table also makes the result
			// false.
			boolean result = false;

			final Caret c = kit.getCaret();
			if (c != null && c.hasDotOnly())
			{
				BlockRange dotBlock = c.getDotBlock();
				if (dotBlock != null)
				{
					BlockRangeFinder i = kit.getBlockLevelIterator();
					final TableToolkit tt = kit.getTableToolkit();

					final CaretRange cell = i.findAncestorBlock(dotBlock, EditOptions.COPY_OPTIONS);

					if (tt.isTableCell(cell))
					{
						final Node row = tt.getRowForCell(DomDisplayUtils.nodeOf(cell));
						final Node table = tt.getTableForRow(row);

						if (tt.isLastRowOfTable(row) && tt.isLastCellOfRow(DomDisplayUtils.nodeOf(cell)))
						{
							final boolean lastText = i.isAtBoundary((Range) dotBlock, (Range) cell, true);

							if (lastText)
							{
								if (kit.isRestrictedElement(dotBlock, false, CssFlagMatcher.EDITING_FLAGS) || dotBlock.getContentNode() == null && dotBlock.isEmpty())
								{
									if (kit.getBlockLevelIterator().findBlockAfter(table) instanceof BlockRange)
									{
										return false;
									}

									result = true;
								}
							}
						}
					}
				}
			}

			return result;
		}
	}
}
