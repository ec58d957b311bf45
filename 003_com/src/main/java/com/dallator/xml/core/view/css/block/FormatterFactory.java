/*
 * Chooses and builds the layout formatter for each box. Static tables, built once at class load,
 * record which formatter types each box type accepts, which box types each formatter may hold as
 * children, the reverse of both, and the leaf formatters that have no child box types. An instance
 * bound to a ViewRoot first maps fixed box types directly. For other boxes it works from the
 * display code, flow-from and multi-column settings, and then from a walk over the box's DOM
 * subtree and pseudo-element rules. createFormatter checks the chosen type against the tables
 * before it builds the formatter. All styles, the view factory, the running-element manager and
 * the whitespace manager come from the shared ViewRoot.
 */
package com.dallator.xml.core.view.css.block;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.util.dom.NodeUtils;
import com.dallator.util.stylesheet.property.FloatProperty;
import com.dallator.xml.core.model.style.StyleResolver;
import com.dallator.xml.core.view.css.BoxKind;
import com.dallator.xml.core.view.css.FirstLetterSupport;
import com.dallator.xml.core.view.css.InlineBox;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.BlockBox.BoxType;
import com.dallator.xml.core.view.css.MarginBox;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.PageContainerBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.table.FastTableBox;
import com.dallator.xml.core.view.css.table.FastTableFormatter;
import com.dallator.xml.core.view.css.table2.RowGroupBox;
import com.dallator.xml.core.view.css.table2.TableBox;
import com.dallator.xml.core.view.css.table2.TableRowBox;
import com.dallator.xml.core.view.css.table2.TableRowBox2;
import com.dallator.xml.core.view.css.table2.TableRowGroupLayouter;
import com.dallator.xml.core.view.css.table2.TableRowGroupLayouter2;
import com.dallator.xml.core.view.css.flex.FlexFormatter;
import com.dallator.xml.core.view.css.grid.GridFormatter;
import com.dallator.xml.core.view.css.boxes.MultiColumnFormatter;
import com.dallator.xml.core.view.css.regions.RegionFormatter;
import com.dallator.xml.core.view.css.floats.PageFloatLayouter;

import java.util.EnumMap;
import java.util.EnumSet;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;

/**
 * Registry of all formatter types.
 */

public class FormatterFactory {

	/**
	 * Each constant maps to exactly one formatter class in createFormatter; adding a constant
	 * requires a case there, a row in the child-box table (the leaf loop calls isEmpty on it and
	 * would throw NullPointerException without one), and a place in the per-box-type table if any
	 * box may use it.
	 */
	public enum FormatterType {
		VIEW_ROOT,
		PAGE,
		UNDIVIDABLE_CONTAINER,
		PAGE_FLOAT,
		BLOCK,
		TABLE,
		TABLE_ROW_GROUP,
		TABLE_ROW,
		FAST_TABLE,
		FLEX,
		GRID,
		MULTI_COLUMN,
		REGION,
		INLINE,
		INLINE_DELEGATE,
		TEXT,
		GENERATED_TEXT,
		REPLACED_ELEMENT,
		EMPTY
	}

	/**
	 * Forward table: for each box type, the formatter types allowed to lay it out; createFormatter
	 * rejects any other combination.
	 */
	private static final EnumMap<BoxType, EnumSet<FormatterType>> boxTypeToFormatters;

	/**
	 * Reverse of boxTypeToFormatters, pre-filled so every formatter type maps to a set, possibly
	 * empty, never null.
	 */
	private static final EnumMap<FormatterType, EnumSet<BoxType>> formatterToBoxTypes;

	/**
	 * For each formatter type, the box types it may create as children; an empty set marks a leaf
	 * formatter.
	 */
	private static final EnumMap<FormatterType, EnumSet<BoxType>> formatterToChildBoxTypes;

	/**
	 * Reverse of formatterToChildBoxTypes: for a box type, the formatter types whose children may
	 * be of that type, e.g. INLINE boxes come only from INLINE and INLINE_DELEGATE formatters.
	 */
	private static final EnumMap<BoxType, EnumSet<FormatterType>> boxTypeToChildFormatters;

	/**
	 * Derived once: FAST_TABLE, TEXT, GENERATED_TEXT, REPLACED_ELEMENT and EMPTY, the formatters
	 * whose child box set is empty.
	 */
	private static final EnumSet<FormatterType> leafFormatters;

	/**
	 * Looks up the forward table, so a box type without an entry there would throw
	 * NullPointerException rather than return false.
	 */
	public static boolean acceptsFormatter(BoxType boxType, FormatterType formatterType) {
		return boxTypeToFormatters.get(boxType).contains(formatterType);
	}

	public static boolean acceptsBoxType(FormatterType formatterType, BoxType boxType) {
		return formatterToBoxTypes.get(formatterType).contains(boxType);
	}

	public static boolean hasChildBoxType(FormatterType formatterType, BoxType boxType) {
		return formatterToChildBoxTypes.get(formatterType).contains(boxType);
	}

	/**
	 * Answers whether a box of the given type may sit directly under a formatter of the child
	 * type, e.g. PAGE_FLOAT_ANCHOR is allowed under PAGE, BLOCK, INLINE and INLINE_DELEGATE.
	 */
	public static boolean isChildFormatter(BoxType parent, FormatterType child) {
		return boxTypeToChildFormatters.get(parent).contains(child);
	}

	public static boolean isLeafFormatter(FormatterType formatterType) {
		return leafFormatters.contains(formatterType);
	}

	/*
	 * "boxTypeToFormatters" table.
	 */
	static {
		// Every BoxType must receive an entry here; the next static block iterates all BoxType
		// values and reads this map without a null check, so a missing row fails class
		// initialization.
		EnumMap<BoxType, EnumSet<FormatterType>> boxes = new EnumMap<BoxType, EnumSet<FormatterType>>(BoxType.class);

		boxes.put(BoxType.VIEW_ROOT, EnumSet.of(FormatterType.VIEW_ROOT));
		boxes.put(BoxType.PAGE, EnumSet.of(FormatterType.PAGE));
		// Continuous, column and region-flow containers all share the undividable container
		// formatter, which the child table limits to content containers, footnote areas and page
		// float areas.
		boxes.put(BoxType.CONTINUOUS, EnumSet.of(FormatterType.UNDIVIDABLE_CONTAINER));
		boxes.put(BoxType.COLUMN, EnumSet.of(FormatterType.UNDIVIDABLE_CONTAINER));
		boxes.put(BoxType.REGION_FLOW_CONTENT, EnumSet.of(FormatterType.UNDIVIDABLE_CONTAINER));
		boxes.put(BoxType.TABLE, EnumSet.of(FormatterType.TABLE));
		boxes.put(BoxType.TABLE_ROW_GROUP, EnumSet.of(FormatterType.TABLE_ROW_GROUP));
		boxes.put(BoxType.TABLE_ROW, EnumSet.of(FormatterType.TABLE_ROW));
		boxes.put(BoxType.FAST_TABLE, EnumSet.of(FormatterType.FAST_TABLE));
		boxes.put(BoxType.PAGE_FLOAT_ANCHOR, EnumSet.of(FormatterType.PAGE_FLOAT));
		boxes.put(BoxType.PAGE_FLOAT_AREA, EnumSet.of(FormatterType.PAGE_FLOAT));
		// Only INLINE boxes may take INLINE_DELEGATE, TEXT and GENERATED_TEXT; they cannot take
		// plain INLINE, which is reserved for block-like boxes that hold inline content.
		boxes.put(BoxType.INLINE, EnumSet.of(FormatterType.BLOCK, FormatterType.FLEX, FormatterType.GRID, FormatterType.MULTI_COLUMN,
				FormatterType.REGION, FormatterType.INLINE_DELEGATE, FormatterType.TEXT, FormatterType.GENERATED_TEXT,
				FormatterType.REPLACED_ELEMENT, FormatterType.EMPTY));
		boxes.put(BoxType.BLOCK, EnumSet.of(FormatterType.BLOCK, FormatterType.FLEX, FormatterType.GRID, FormatterType.MULTI_COLUMN,
				FormatterType.REGION, FormatterType.INLINE, FormatterType.REPLACED_ELEMENT, FormatterType.EMPTY));
		boxes.put(BoxType.FLOATED, EnumSet.of(FormatterType.BLOCK, FormatterType.FLEX, FormatterType.GRID, FormatterType.MULTI_COLUMN,
				FormatterType.REGION, FormatterType.INLINE, FormatterType.REPLACED_ELEMENT, FormatterType.EMPTY));
		boxes.put(BoxType.PAGE_FLOAT, EnumSet.of(FormatterType.BLOCK, FormatterType.FLEX, FormatterType.GRID, FormatterType.MULTI_COLUMN,
				FormatterType.REGION, FormatterType.INLINE, FormatterType.REPLACED_ELEMENT, FormatterType.EMPTY));
		// Table cells accept no FLEX, GRID, INLINE or REPLACED_ELEMENT, so resolveFormatterType
		// returns BLOCK for them once the earlier display and flow checks have not matched.
		boxes.put(BoxType.TABLE_CELL, EnumSet.of(FormatterType.BLOCK, FormatterType.MULTI_COLUMN, FormatterType.REGION, FormatterType.EMPTY));
		boxes.put(BoxType.FLEX_ITEM, EnumSet.of(FormatterType.BLOCK, FormatterType.FLEX, FormatterType.GRID, FormatterType.MULTI_COLUMN,
				FormatterType.INLINE, FormatterType.REPLACED_ELEMENT, FormatterType.EMPTY));
		boxes.put(BoxType.GRID_ITEM, EnumSet.of(FormatterType.BLOCK, FormatterType.FLEX, FormatterType.GRID, FormatterType.MULTI_COLUMN,
				FormatterType.INLINE, FormatterType.REPLACED_ELEMENT, FormatterType.EMPTY));

		// Flex and grid items above, page margins and footnote areas here leave out REGION, and
		// margin boxes also leave out FLEX, GRID and MULTI_COLUMN.
		boxes.put(BoxType.PAGE_MARGIN, EnumSet.of(FormatterType.BLOCK, FormatterType.INLINE, FormatterType.EMPTY));
		boxes.put(BoxType.FOOTNOTE_AREA, EnumSet.of(FormatterType.BLOCK, FormatterType.FLEX, FormatterType.GRID, FormatterType.INLINE, FormatterType.EMPTY));
		boxes.put(BoxType.CONTENT_CONTAINER, EnumSet.of(FormatterType.BLOCK));

		boxTypeToFormatters = boxes;
	}

	/*
	 * "formatterToBoxTypes" table - reverse index
	 */
	static {
		// Java runs static initializers in textual order, so this block relies on the forward
		// table being assigned in the block above.
		EnumMap<FormatterType, EnumSet<BoxType>> formatters = new EnumMap<FormatterType, EnumSet<BoxType>>(FormatterType.class);
		for (FormatterType type : FormatterType.values()) {
			formatters.put(type, EnumSet.noneOf(BoxType.class));
		}

		// Inverts the forward table; e.g. REGION ends up with INLINE, BLOCK, FLOATED, PAGE_FLOAT
		// and TABLE_CELL but not FLEX_ITEM or GRID_ITEM.
		for (BoxType boxType : BoxType.values()) {
			for (FormatterType formatterType : boxTypeToFormatters.get(boxType)) {
				formatters.get(formatterType).add(boxType);
			}
		}

		formatterToBoxTypes = formatters;
	}

	/*
	 * "formatterToChildBoxTypes" table
	 */
	static {
		// Every FormatterType has a row here, empty sets included, because the reverse index and
		// the leaf set both read each row without a null check.
		EnumMap<FormatterType, EnumSet<BoxType>> formatters = new EnumMap<FormatterType, EnumSet<BoxType>>(FormatterType.class);

		formatters.put(FormatterType.VIEW_ROOT, EnumSet.of(BoxType.CONTINUOUS, BoxType.PAGE));
		formatters.put(FormatterType.PAGE_FLOAT, EnumSet.of(BoxType.PAGE_FLOAT));
		formatters.put(FormatterType.TABLE, EnumSet.of(BoxType.TABLE_ROW_GROUP));
		formatters.put(FormatterType.TABLE_ROW_GROUP, EnumSet.of(BoxType.TABLE_ROW));
		formatters.put(FormatterType.TABLE_ROW, EnumSet.of(BoxType.TABLE_CELL));
		formatters.put(FormatterType.FAST_TABLE, EnumSet.noneOf(BoxType.class));

		formatters.put(FormatterType.MULTI_COLUMN, EnumSet.of(BoxType.COLUMN));

		formatters.put(FormatterType.TEXT, EnumSet.noneOf(BoxType.class));
		formatters.put(FormatterType.GENERATED_TEXT, EnumSet.noneOf(BoxType.class));
		formatters.put(FormatterType.REPLACED_ELEMENT, EnumSet.noneOf(BoxType.class));
		formatters.put(FormatterType.EMPTY, EnumSet.noneOf(BoxType.class));

		formatters.put(FormatterType.PAGE,
				EnumSet.of(BoxType.BLOCK, BoxType.FLOATED, BoxType.PAGE_MARGIN, BoxType.FOOTNOTE_AREA, BoxType.PAGE_FLOAT_ANCHOR,
						BoxType.PAGE_FLOAT_AREA));

		// The undividable container holds a content container, which the forward table pins to the
		// BLOCK formatter, plus footnote and page float areas.
		formatters.put(FormatterType.UNDIVIDABLE_CONTAINER, EnumSet.of(BoxType.CONTENT_CONTAINER, BoxType.FOOTNOTE_AREA, BoxType.PAGE_FLOAT_AREA));
		formatters.put(FormatterType.BLOCK, EnumSet.of(BoxType.BLOCK, BoxType.FLOATED, BoxType.TABLE, BoxType.FAST_TABLE, BoxType.PAGE_FLOAT_ANCHOR));
		formatters.put(FormatterType.FLEX, EnumSet.of(BoxType.BLOCK, BoxType.FLEX_ITEM));
		formatters.put(FormatterType.GRID, EnumSet.of(BoxType.BLOCK, BoxType.GRID_ITEM));
		formatters.put(FormatterType.REGION, EnumSet.of(BoxType.REGION_FLOW_CONTENT, BoxType.BLOCK, BoxType.FLOATED));
		formatters.put(FormatterType.INLINE, EnumSet.of(BoxType.INLINE, BoxType.PAGE_FLOAT_ANCHOR));
		formatters.put(FormatterType.INLINE_DELEGATE, EnumSet.of(BoxType.INLINE, BoxType.PAGE_FLOAT_ANCHOR));
		formatterToChildBoxTypes = formatters;
	}

	/*
	 * "boxTypeToChildFormatters" table
	 */
	static {
		// Pre-fills each box type with an empty set so isChildFormatter never gets null for a box
		// type that no formatter lists as a child.
		EnumMap<BoxType, EnumSet<FormatterType>> formatters = new EnumMap<BoxType, EnumSet<FormatterType>>(BoxType.class);
		for (BoxType type : BoxType.values()) {
			formatters.put(type, EnumSet.noneOf(FormatterType.class));
		}

		// Inverts the child table; BLOCK, for instance, becomes a child box type of PAGE, BLOCK,
		// FLEX, GRID and REGION.
		for (FormatterType formatterType : FormatterType.values()) {
			EnumSet<BoxType> boxTypes = formatterToChildBoxTypes.get(formatterType);
			for (BoxType boxType : boxTypes) {
				formatters.get(boxType).add(formatterType);
			}
		}

		boxTypeToChildFormatters = formatters;
	}

	/*
	 * "leafFormatters" table
	 */

	static {
		// Computed from the child table instead of being listed by hand, so it follows any change
		// to that table.
		EnumSet<FormatterType> set = EnumSet.noneOf(FormatterType.class);
		for (FormatterType formatterType : FormatterType.values()) {
			if (formatterToChildBoxTypes.get(formatterType).isEmpty()) set.add(formatterType);
		}
		leafFormatters = set;
	}

	/**
	 * Source of all document state this instance reads: computed styles, the view factory, running
	 * elements and whitespace collapsing.
	 */
	private final ViewRoot context;

	public FormatterFactory(ViewRoot context) {
		this.context = context;
	}

	/**
	 * Creates the formatter of the type the box's content and style call for.
	 */
	public BaseFormatter createFormatter(BlockBox box) {
		return createFormatter(box, resolveFormatterType(box));
	}

	/**
	 * Validation runs before construction, so a mismatch such as INLINE_DELEGATE for a BLOCK box
	 * fails with IllegalArgumentException instead of creating a formatter. Each case also casts
	 * the box to the class its formatter needs, which throws ClassCastException if the view type
	 * and the box class disagree.
	 */
	public BaseFormatter createFormatter(BlockBox box, FormatterType formatterType) {
		if (!acceptsBoxType(formatterType, box.getBoxViewType())) {
			throw new IllegalArgumentException("\"" + box.getBoxViewType() + "\" box does not support \"" + formatterType + "\" formatter");
		}

		BaseFormatter formatter;
		switch (formatterType) {
			case VIEW_ROOT:
				formatter = new ViewRootFormatter((ViewRoot) box);
				break;
			case PAGE:
				formatter = new PageMarginLayout((PageBox) box);
				break;
			case UNDIVIDABLE_CONTAINER:
				formatter = new UndividableLayout((PageContainerBox) box);
				break;
			case PAGE_FLOAT:
				formatter = new PageFloatLayouter(box);
				break;
			case TABLE:
				formatter = new TableRowGroupLayouter2((TableBox) box);
				break;
			case TABLE_ROW_GROUP:
				formatter = new TableRowGroupLayouter((RowGroupBox) box);
				break;
			case TABLE_ROW:
				formatter = new TableRowBox((TableRowBox2) box);
				break;
			case FAST_TABLE:
				formatter = new FastTableFormatter((FastTableBox) box);
				break;
			case BLOCK:
				formatter = new BlockFormatter(box);
				break;
			case FLEX:
				formatter = new FlexFormatter(box);
				break;
			case GRID:
				formatter = new GridFormatter(box);
				break;
			case MULTI_COLUMN:
				formatter = new MultiColumnFormatter(box);
				break;
			case REGION:
				formatter = new RegionFormatter(box);
				break;
			case INLINE:
				formatter = new InlineFormatter(box);
				break;
			case INLINE_DELEGATE:
				formatter = new InlineDelegateFormatter((InlineBox) box);
				break;
			case TEXT:
				formatter = new TextBreaker((InlineBox) box);
				break;
			case GENERATED_TEXT:
				formatter = new GeneratedText((InlineBox) box);
				break;
			case REPLACED_ELEMENT:
				formatter = new ReplacedElementFormatter(box);
				break;
			case EMPTY:
				formatter = new EmptyBoxFormatter(box);
				break;
			// Unreachable with the current enum values, since each constant has a case; it
			// protects against a constant added without one.
			default:
				throw new IllegalArgumentException("invalid formatter type: " + formatterType);
		}
		return formatter;
	}

	/**
	 * Box view types with one fixed formatter are answered by the switch. Every other box falls
	 * through to checks whose order matters: table wrappers and replaced elements first, then
	 * display-driven flex and grid, region and multi-column flows, then the box's role, and
	 * finally block or inline content analysis.
	 */
	public FormatterType resolveFormatterType(BlockBox box) {
		switch (box.getBoxViewType()) {
			case VIEW_ROOT:
				return FormatterType.VIEW_ROOT;
			case CONTINUOUS:
				return FormatterType.UNDIVIDABLE_CONTAINER;
			case PAGE:
				return FormatterType.PAGE;
			case COLUMN:
				return FormatterType.UNDIVIDABLE_CONTAINER;
			case REGION_FLOW_CONTENT:
				return FormatterType.UNDIVIDABLE_CONTAINER;
			case CONTENT_CONTAINER:
				return FormatterType.BLOCK;
			case TABLE:
				return FormatterType.TABLE;
			case TABLE_ROW_GROUP:
				return FormatterType.TABLE_ROW_GROUP;
			case TABLE_ROW:
				return FormatterType.TABLE_ROW;
			case FAST_TABLE:
				return FormatterType.FAST_TABLE;
			case PAGE_FLOAT_ANCHOR:
				return FormatterType.PAGE_FLOAT;
			case PAGE_FLOAT_AREA:
				return FormatterType.PAGE_FLOAT;
		}

		// table parts are processed by corresponding container parent boxes
		if (box.isTableWrapper() || box.isFastTableWrapper()) {
			return FormatterType.BLOCK;
		}
		if (box.isReplacedElement()) {
			return FormatterType.REPLACED_ELEMENT;
		}

		// Display codes 245 and 246 select FLEX, and 247 and 248 select GRID, ahead of any role
		// check, so even a table cell or page margin box with those codes gets these formatters.
		short displayValue = resolveDisplayValue(box);
		if (displayValue == 245 || displayValue == 246) {
			return FormatterType.FLEX;
		}
		if (displayValue == 247 || displayValue == 248) {
			return FormatterType.GRID;
		}

		// Region flow is tested before multi-column, so a block with both a flow-from name and
		// column settings gets REGION.
		if (isRegionFlow(box, displayValue)) {
			return FormatterType.REGION;
		}
		// The acceptsFormatter guard skips multi-column for box types whose table row lacks it,
		// such as PAGE_MARGIN or FOOTNOTE_AREA.
		if (acceptsFormatter(box.getBoxViewType(), FormatterType.MULTI_COLUMN) && isMultiColumn(box, displayValue)) {
			return FormatterType.MULTI_COLUMN;
		}

		if (box.isTableCell()) {
			return FormatterType.BLOCK;
		}
		if (box.isFlexItem() || box.isGridItem()) {
			// anonymous and DOM generated items are always formatted inline
			if (box.isAnonymous() || box.isDOMGeneratedContent()) {
				return FormatterType.INLINE;
			}
			// Non-anonymous items become BLOCK only when their element or one of its in-flow
			// descendants is block-level.
			return !hasBlockDescendant(box.getNode(), box) ? FormatterType.INLINE : FormatterType.BLOCK;
		}
		if (box.isPageFloat()) {
			return !hasBlockDescendant(box.getNode(), box) ? FormatterType.INLINE : FormatterType.BLOCK;
		}
		// A margin box showing a running element is classified by its child boxes; without one it
		// is laid out inline.
		if (box.isPageMarginBox()) {
			return context.getRunningElementManager().getElement((MarginBox) box) != null ? classifyChildren(box) : FormatterType.INLINE;
		}
		if (box.isFootnoteArea()) {
			return classifyChildren(box);
		}
		if (box.isFloatedBox()) {
			// floated boxes are formatted as blocks if they contain blocks or are block level generated content
			return hasBlockDescendant(box.getNode(), box) || isGeneratedOutsideBlock(box, displayValue) ? FormatterType.BLOCK : FormatterType.INLINE;
		}


		// Replaced-element wrappers go BLOCK only when block pseudo-element content or break rules
		// apply, not because of the wrapper's own display.
		if (box.isBlock()) {
			if (box.isReplacedElementWrapper()) {
				return isBlockNode(box.getNode()) ? FormatterType.BLOCK : FormatterType.INLINE;
			}

			// generated content, except DOM generated outside pseudo-elements, is formatted inline
			if (box.isGeneratedContent() && !box.isDOMGeneratedOutsidePseudoElement()) {
				return FormatterType.INLINE;
			}

			// anonymous block boxes are classified by their in-flow block children
			if (box.isAnonymous()) {
				return box.getFirstChildWithCondition(it -> it.isBlock() && it.isNormalFlow()) != null ? FormatterType.BLOCK : FormatterType.INLINE;
			}

			// Example: a div whose children are all inline spans with no block pseudo-content
			// resolves to INLINE; a single block paragraph child makes it BLOCK.
			return hasBlockDescendant(box.getNode(), box) || isGeneratedOutsideBlock(box, displayValue) ? FormatterType.BLOCK : FormatterType.INLINE;
		}
		if (box.isInline()) {
			Node node = box.getNode();
			// A text or CDATA node is laid out by the text breaker directly.
			if (NodeUtils.isTextOrCDATA(node)) {
				return FormatterType.TEXT;
			}

			if (box.isReplacedElementWrapper()) {
				return isBlockLevelNode(node) || isBlockNode(node) ? FormatterType.BLOCK : FormatterType.INLINE_DELEGATE;
			}

			// Display code 234 forces a block formatter on an inline box before any
			// generated-content checks.
			if (displayValue == 234) {
				return FormatterType.BLOCK;
			}

			if (box.isDOMGeneratedOutsidePseudoElement()) {
				return isGeneratedOutsideBlock(box, displayValue) ? FormatterType.BLOCK : FormatterType.INLINE_DELEGATE;
			}
			// Generated content with child boxes needs a delegating formatter; without children
			// its text is produced by GENERATED_TEXT.
			if (box.isGeneratedContent()) {
				return box.getChildCount() > 0 ? FormatterType.INLINE_DELEGATE : FormatterType.GENERATED_TEXT;
			}

			// Any child that would get its own box, or a matching general pseudo-element rule,
			// needs the delegating formatter; only plain text children reach the count below.
			if (hasSpecialDisplay(node) || hasAnyChildFormatter(node, box)) {
				return FormatterType.INLINE_DELEGATE;
			}
			else {
				// The count is capped at 2: one displayed text child is formatted directly as
				// TEXT, two or more need INLINE_DELEGATE.
				int count = countInlineChildren(node, box);
				if (count > 1) {
					return FormatterType.INLINE_DELEGATE;
				}
				if (count == 1) {
					return FormatterType.TEXT;
				}
				// no displayed text child has been found
				return FormatterType.EMPTY;
			}
		}

		// Reached by boxes that are neither block nor inline after every role check.
		throw new IllegalStateException("unknown formatting context");
	}

	/**
	 * BLOCK if any child box is non-inline and in normal flow, INLINE if all children are inline
	 * or out of flow, EMPTY if the box has no children at all.
	 */
	private FormatterType classifyChildren(BlockBox box) {
		if (box.hasChildren()) {
			return box.getFirstChildWithCondition(it -> !it.isInline() && it.isNormalFlow()) != null ? FormatterType.BLOCK : FormatterType.INLINE;
		}
		return FormatterType.EMPTY;
	}

	/**
	 * Needs a flow-from name and a block-like box; flex and grid items do not count here because
	 * multiColumn is false.
	 */
	private boolean isRegionFlow(BlockBox box, short displayValue) {
		return box.getFlowFromName() != null && isBlockLike(box, displayValue, false);
	}

	/**
	 * A column count of 1 with no column width does not qualify, so multi-column needs a count of
	 * at least 2 or an explicit width.
	 */
	private boolean isMultiColumn(BlockBox box, short displayValue) {
		return (box.getMultiColumnCount() > 1 || box.getMultiColumnWidth() != null) && isBlockLike(box, displayValue, true);
	}

	/**
	 * The multiColumn flag widens the rule only for flex and grid items; every other case is the
	 * same for region and multi-column checks.
	 */
	private boolean isBlockLike(BlockBox box, short displayValue, boolean multiColumn) {
		if (box.isReplacedElement()) {
			return false;
		}

		// These display codes disqualify the box before any role test, so they win even over
		// isBlock or isTableCell.
		if (displayValue == 235 || displayValue == 236
				|| displayValue == 245 || displayValue == 246
				|| displayValue == 247 || displayValue == 248) {
			return false;
		}
		if (box.isTableCell() || box.isBlock() || displayValue == 234) {
			return true;
		}

		// flex or grid items only qualify for multi-column
		if (multiColumn && (box.isFlexItem() || box.isGridItem())) {
			return true;
		}

		// anything else is inline
		return false;
	}

	/**
	 * True only for a text or CDATA node whose display code is not 1; element nodes always give
	 * false, which lets callers cast a true result to CharacterData.
	 */
	private boolean hasNonInlineDisplay(StyleResolver facade, Node node) {
		if (NodeUtils.isTextOrCDATA(node)) {
			return facade.getStyleFor(node, (PseudoClassCombination) null).getPropertyDeclarationSimple(CssProperty.RO_DISPLAY)
					.getNumericalStringValue() != 1;
		}
		return false;
	}

	/**
	 * Recursive search of the DOM subtree. A direct element child counts if it has block display
	 * and the view factory would not float it, or, since && binds tighter than ||, if
	 * hasRenderableChild holds whatever its display. Recursion depth follows the DOM depth of
	 * inline nesting.
	 */
	private boolean hasBlockDescendant(Node root, BlockBox box) {
		if (root != null && root.getNodeType() == Node.ELEMENT_NODE) {
			if (isBlockNode(root)) {
				return true;
			}

			// children of content flowing into a named flow are not checked
			if (!root.hasChildNodes() || box.isNamedFlowElement() && box.isFlowIntoContent()) {
				return false;
			}

			// returns true if at least one of renderable children is block element
			Node child = root.getFirstChild();
			BoxKind factory = context.getViewFactory();
			while (child != null) {
				if (child.getNodeType() == Node.ELEMENT_NODE) {
					ComputedCSSStyleDeclaration style = context.getCSSStyledDocument().getStyle(child);
					if (isBlockDisplay(style) && !factory.shouldFloat(style, box) || hasRenderableChild(child)) {
						return true;
					}
				}
				child = child.getNextSibling();
			}

			// handles case when block is a descendant of inline
			child = root.getFirstChild();
			while (child != null) {
				if (contributesToFlow(child, box)) {
					if (hasBlockDescendant(child, box)) {
						return true;
					}
				}
				child = child.getNextSibling();
			}
		}
		return false;
	}

	/**
	 * Returns false for display codes 1, 234, 236, 246 and 248, for position code 337, and for
	 * children the view factory would float; their subtrees are then not searched for blocks. A
	 * missing display or position value skips that check.
	 */
	private boolean contributesToFlow(Node child, BlockBox box) {
		ComputedCSSStyleDeclaration style = context.getCSSStyledDocument().getStyle(child);

		CSSValueImpl valueImpl = style.getPropertyCSSValueSimple(CssProperty.DISPLAY);
		if (valueImpl != null) {
			short numericalStringValue = valueImpl.getNumericalStringValue();
			if (numericalStringValue == 1 ||
					numericalStringValue == 234 ||
					numericalStringValue == 236 ||
					numericalStringValue == 246 ||
					numericalStringValue == 248) {
				return false;
			}
		}

		valueImpl = style.getPropertyCSSValueSimple(CssProperty.POSITION);
		if (valueImpl != null && valueImpl.getNumericalStringValue() == 337) {
			return false;
		}

		return !context.getViewFactory().shouldFloat(style, box);
	}

	/**
	 * A null node gives false without consulting the pseudo-element rules.
	 */
	private boolean hasSpecialDisplay(Node root) {
		return root != null && FirstLetterSupport
				.matchesAnyOfRules(FirstLetterSupport.generalRules, context.getCSSStyledDocument(), root, CssProperty.RO_DISPLAY);
	}

	/**
	 * Stops at the first child for which the view factory would generate a box; named-flow content
	 * is treated as having none.
	 */
	private boolean hasAnyChildFormatter(Node root, BlockBox box) {
		if (root == null || !root.hasChildNodes() || box.isNamedFlowElement() && box.isFlowIntoContent()) {
			return false;
		}

		Node child = root.getFirstChild();
		if (child != null) {

			BoxKind factory = context.getViewFactory();
			StyleResolver facade = context.getCSSStyledDocument();
			do {
				if (factory.shouldGenerateBoxFor(child, facade)) {
					return true;
				}
			}
			while ((child = child.getNextSibling()) != null);
		}
		return false;
	}

	/**
	 * Counts displayed text children. Stops iterating as soon as two of them have been found.
	 */
	private int countInlineChildren(Node root, BlockBox box) {
		// ends if root has no children or root is named flow with other origin
		if (root == null || !root.hasChildNodes() || box.isNamedFlowElement() && box.isFlowIntoContent()) {
			return 0;
		}

		Node child = root.getFirstChild();
		if (child != null) {
			StyleResolver facade = this.context.getCSSStyledDocument();
			int count = 0;
			do {
				// Only displayed text nodes count: elements are rejected by hasNonInlineDisplay,
				// and text the whitespace manager reports as collapsed is skipped. Example:
				// children text, span, text, text stop at the third node with count 2.
				if (hasNonInlineDisplay(facade, child) && !context.getWhiteSpaceManager().isTextNodeCollapsed(child, CssProperty.RO_DISPLAY)) {
					if (count == 0) {
						count = 1;
					}
					else {
						// we have at least two text nodes
						count = 2;
						break;
					}
				}
			}
			while ((child = child.getNextSibling()) != null);
			return count;
		}
		return 0;
	}

	/**
	 * Delegates to the outside-pseudo-element check of FirstLetterSupport for the node.
	 */
	private boolean hasRenderableChild(Node root) {
		return FirstLetterSupport.isRoOutside(context.getCSSStyledDocument(), root);
	}

	/**
	 * Applies only to DOM-generated outside pseudo-elements; such a box is block-level with
	 * display code 234, a block display on its node, or block content from an outside
	 * pseudo-element rule.
	 */
	private boolean isGeneratedOutsideBlock(BlockBox box, short displayValue) {
		if (box.isDOMGeneratedOutsidePseudoElement()) {
			return displayValue == 234 || isBlockLevelNode(box.getNode()) || hasContentInBlockRules(box.getNode());
		}
		return false;
	}

	/**
	 * A rule counts only when it both has content and resolves to block display; content alone or
	 * block display alone is not enough.
	 */
	private boolean hasContentInBlockRules(Node element) {
		for (FirstLetterSupport.PseudoElementRule pseudoElementRule : FirstLetterSupport.roOutsideRules) {
			ComputedCSSStyleDeclaration style = pseudoElementRule.getComputedStyle(context.getCSSStyledDocument(), element);
			if (pseudoElementRule.hasContent(style, CssProperty.RO_DISPLAY) && isBlockDisplay(style)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks if one of the general pseudo-element rules of the node has content with block display, or if any of the break
	 * rules matches the node.
	 */
	public boolean isBlockNode(Node root) {
		// Block-display content from any general pseudo-element rule returns true at once; break
		// rules are tried only after all general rules fail.
		for (FirstLetterSupport.PseudoElementRule pseudoElementRule : FirstLetterSupport.generalRules) {
			ComputedCSSStyleDeclaration style = pseudoElementRule.getComputedStyle(context.getCSSStyledDocument(), root);
			if (pseudoElementRule.hasContent(style, CssProperty.RO_DISPLAY) && isBlockDisplay(style)) {
				return true;
			}
		}
		return FirstLetterSupport.matchesAnyOfRules(FirstLetterSupport.breakRules, context.getCSSStyledDocument(), root, CssProperty.RO_DISPLAY);
	}

	/**
	 * Whether the node's own display makes a block-level formatter (used for captioned replaced
	 * elements, whose display is otherwise unknown).
	 */
	public boolean createsBlockFormatter(Node node) {
		return isBlockLevelNode(node);
	}

	/**
	 * Reads the node's own computed style, unlike isBlockNode, which looks at its pseudo-element
	 * rules.
	 */
	private boolean isBlockLevelNode(Node root) {
		return isBlockDisplay(context.getCSSStyledDocument().getStyle(root));
	}

	/**
	 * Codes 237 to 240, 243 and 244 are block display unconditionally.
	 */
	private boolean isBlockDisplay(ComputedCSSStyleDeclaration style) {
		short displayValue = style.getPropertyDeclarationSimple(CssProperty.RO_DISPLAY).getNumericalStringValue();
		switch (displayValue) {
			case 237:
			case 238:
			case 239:
			case 240:
			case 243:
			case 244:
				return true;
			// These codes count as block only when the box is not floating and its position code
			// is neither 179 nor 337; when it is floating, the if is skipped and control falls
			// through into default, giving false.
			case 231:
			case 232:
			case 235:
			case 245:
			case 247:
				// only block display if neither floating nor positioned
				if (!FloatProperty.isFloating(style.getPropertyDeclarationSimple(CssProperty.FLOAT).getNumericalStringValue())) {
					short position = style.getPropertyDeclarationSimple(CssProperty.POSITION).getNumericalStringValue();
					return position != 179 && position != 337;
				}
			default:
				return false;
		}
	}

	/**
	 * Returns the text node an inline box renders: the box's own node if it is text or CDATA, else
	 * its first child that is displayed text and not collapsed under the box's white-space mode.
	 * Boxes in a generated-text context and boxes with no node give null.
	 */
	public CharacterData findTextNode(InlineBox box) {
		if (box.isGeneratedTextFormattingContext()) {
			return null;
		}

		Node node = box.getNodeOrAnonymousNode();
		if (node != null) {
			if (NodeUtils.isTextOrCDATA(node)) {
				return (CharacterData) node;
			}

			StyleResolver facade = this.context.getCSSStyledDocument();
			Node child = node.getFirstChild();
			while (child != null) {
				// The cast to CharacterData is reached only after hasNonInlineDisplay has
				// confirmed a text or CDATA node, thanks to && short-circuiting.
				if (hasNonInlineDisplay(facade, child)
						&& !context.getWhiteSpaceManager().isWhitespaceCollapsed((CharacterData) child, box.getWhiteSpaceMode(), CssProperty.RO_DISPLAY)) {
					return (CharacterData) child;
				}
				child = child.getNextSibling();
			}
		}
		return null;
	}

	/**
	 * Starts from the RO_DISPLAY code. When that is 1 for a DOM-backed, non-generated box, the
	 * DISPLAY code is used instead if it differs from 1 and the style names a running element, so
	 * running elements are still formatted.
	 */
	private short resolveDisplayValue(BlockBox box) {
		short displayValue = box.getComputedStyle().getPropertyDeclarationSimple(CssProperty.RO_DISPLAY).getNumericalStringValue();
		if (displayValue == 1 && box.getNode() != null && !box.isDOMGeneratedContent()) {
			// check if position is some running element, we must display it any way
			short originalDisplay = box.getComputedStyle().getPropertyDeclarationSimple(CssProperty.DISPLAY).getNumericalStringValue();
			if (originalDisplay != 1 && context.getRunningElementManager().getRunningName(box.getComputedStyle()) != null) {
				return originalDisplay;
			}
		}
		// Runs only when the running-element branch above has not already returned, and then gives
		// margin boxes code 230 regardless of their style.
		if (box.isPageMarginBox()) {
			// page margin boxes always resolve to a fixed display value
			return 230;
		}
		return displayValue;
	}

	/**
	 * Builds a formatter of the prototype's type for another box. The cast to T is unchecked, so
	 * if the created class is not a T the error shows up as ClassCastException where the caller
	 * uses the result.
	 */
	public final <T extends BaseFormatter> T createTypedFormatter(T prototype, BlockBox box) {
		return (T)createFormatter(box, prototype.getType());
	}
}
