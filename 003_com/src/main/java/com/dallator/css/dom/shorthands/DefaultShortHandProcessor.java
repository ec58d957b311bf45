/*
 * Maps each CSS shorthand property to the processor that expands it into longhands, and dispatches
 * through one shared instance. At class initialization the static array of processors becomes an
 * enum-keyed map. resolveShortHandProperty parses the incoming property's name to a CssProperty,
 * looks up the processor for it and delegates the expansion. Names that are unrecognized or have
 * no processor resolve to null. The public property set exposes exactly the keys of that map.
 */
package com.dallator.css.dom.shorthands;

import com.dallator.css.CssProperty;
import com.dallator.css.CssPropertyToolkit;
import com.dallator.css.dom.NonOMProperty;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * Resolves short hands defined in CSS and proprietary extensions.
 * </p>
 */
public class DefaultShortHandProcessor extends ShortHandProcessor {

	/**
	 * Values 0 to 5 passed as the second constructor argument of the BorderSideShortHandProcessor
	 * entries below: BORDER_WIDTH receives 0 and PADDING receives 5.
	 */
	public static final short BORDER_TOP_SHORTHAND = 0;
	public static final short BORDER_RIGHT_SHORTHAND = 1;
	public static final short BORDER_BOTTOM_SHORTHAND = 2;
	public static final short BORDER_LEFT_SHORTHAND = 3;
	public static final short BORDER_SHORTHAND = 4;
	public static final short OUTLINE_SHORTHAND = 5;

	/**
	 * Declared before SHORTHAND_PROCESSORS because static fields initialize in textual order;
	 * placed below it, the columns processors would be built with null part arrays.
	 */
	private static final CssProperty[] RO_COLUMNS_PARTS = new CssProperty[] {
			CssProperty.RO_COLUMN_WIDTH, CssProperty.RO_COLUMN_COUNT };
	private static final CssProperty[] COLUMNS_PARTS = new CssProperty[] {
			CssProperty.COLUMN_WIDTH, CssProperty.COLUMN_COUNT };

	/**
	 * Order matters only for duplicates, because mapByProperty keeps the earliest entry for a
	 * given property. Every entry must be non-null, since mapByProperty calls getProperty on each
	 * one, so the four sideProcessors lookups need that map to hold all four side keys when this
	 * initializer runs.
	 */
	private static final ShortHandProcessor[] SHORTHAND_PROCESSORS = new ShortHandProcessor[] {
			new TextAlignShorthandProcessor(),
			new BorderShortHandProcessor(),
			BorderShortHandProcessor.sideProcessors
					.get(CssProperty.BORDER_TOP),
			BorderShortHandProcessor.sideProcessors
					.get(CssProperty.BORDER_RIGHT),
			BorderShortHandProcessor.sideProcessors
					.get(CssProperty.BORDER_BOTTOM),
			BorderShortHandProcessor.sideProcessors
					.get(CssProperty.BORDER_LEFT),

			new BorderStyleShortHandProcessor(
					CssProperty.RO_BORDER_BLOCK_START, new CssProperty[] {
							CssProperty.RO_BORDER_BLOCK_START_WIDTH,
							CssProperty.RO_BORDER_BLOCK_START_STYLE,
							CssProperty.RO_BORDER_BLOCK_START_COLOR }),
			new BorderStyleShortHandProcessor(
					CssProperty.BORDER_BLOCK_START, new CssProperty[] {
							CssProperty.BORDER_BLOCK_START_WIDTH,
							CssProperty.BORDER_BLOCK_START_STYLE,
							CssProperty.BORDER_BLOCK_START_COLOR }),

			new BorderStyleShortHandProcessor(
					CssProperty.RO_BORDER_INLINE_END, new CssProperty[] {
							CssProperty.RO_BORDER_INLINE_END_WIDTH,
							CssProperty.RO_BORDER_INLINE_END_STYLE,
							CssProperty.RO_BORDER_INLINE_END_COLOR }),
			new BorderStyleShortHandProcessor(
					CssProperty.BORDER_INLINE_END, new CssProperty[] {
							CssProperty.BORDER_INLINE_END_WIDTH,
							CssProperty.BORDER_INLINE_END_STYLE,
							CssProperty.BORDER_INLINE_END_COLOR }),

			new BorderStyleShortHandProcessor(
					CssProperty.RO_BORDER_BLOCK_END, new CssProperty[] {
							CssProperty.RO_BORDER_BLOCK_END_WIDTH,
							CssProperty.RO_BORDER_BLOCK_END_STYLE,
							CssProperty.RO_BORDER_BLOCK_END_COLOR }),
			new BorderStyleShortHandProcessor(
					CssProperty.BORDER_BLOCK_END, new CssProperty[] {
							CssProperty.BORDER_BLOCK_END_WIDTH,
							CssProperty.BORDER_BLOCK_END_STYLE,
							CssProperty.BORDER_BLOCK_END_COLOR }),

			new BorderStyleShortHandProcessor(
					CssProperty.RO_BORDER_INLINE_START, new CssProperty[] {
							CssProperty.RO_BORDER_INLINE_START_WIDTH,
							CssProperty.RO_BORDER_INLINE_START_STYLE,
							CssProperty.RO_BORDER_INLINE_START_COLOR }),
			new BorderStyleShortHandProcessor(
					CssProperty.BORDER_INLINE_START, new CssProperty[] {
							CssProperty.BORDER_INLINE_START_WIDTH,
							CssProperty.BORDER_INLINE_START_STYLE,
							CssProperty.BORDER_INLINE_START_COLOR }),

			new BorderStyleShortHandProcessor(
					CssProperty.OUTLINE, new CssProperty[] {
							CssProperty.OUTLINE_WIDTH,
							CssProperty.OUTLINE_STYLE,
							CssProperty.OUTLINE_COLOR }),
			new BorderSideShortHandProcessor(
					CssProperty.BORDER_WIDTH, BORDER_TOP_SHORTHAND),
			new BorderSideShortHandProcessor(
					CssProperty.BORDER_STYLE, BORDER_RIGHT_SHORTHAND),
			new BorderSideShortHandProcessor(
					CssProperty.BORDER_COLOR, BORDER_BOTTOM_SHORTHAND),
			new BorderSideShortHandProcessor(
					CssProperty.MARGIN, BORDER_SHORTHAND),
			new BorderSideShortHandProcessor(
					CssProperty.PADDING, OUTLINE_SHORTHAND),
			new BorderRadiusShortHandProcessor(),
			new BackgroundShortHandProcessor(),
			new FontShortHandProcessor(),
			new ListStyleShortHandProcessor(),
			// columns support
			new BorderStyleShortHandProcessor(
					CssProperty.RO_COLUMN_RULE, new CssProperty[] {
							CssProperty.RO_COLUMN_RULE_WIDTH,
							CssProperty.RO_COLUMN_RULE_STYLE,
							CssProperty.RO_COLUMN_RULE_COLOR }),
			new BorderStyleShortHandProcessor(
					CssProperty.COLUMN_RULE, new CssProperty[] {
							CssProperty.COLUMN_RULE_WIDTH,
							CssProperty.COLUMN_RULE_STYLE,
							CssProperty.COLUMN_RULE_COLOR }),
			new ColumnsShortHandProcessor(CssProperty.RO_COLUMNS,
					RO_COLUMNS_PARTS),
			new ColumnsShortHandProcessor(CssProperty.COLUMNS,
					COLUMNS_PARTS),
			new DuplicatingShortHandProcessor(CssProperty.WORD_WRAP,
					CssProperty.OVERFLOW_WRAP),
			new PageBreakShortHandProcessor(
					CssProperty.PAGE_BREAK_BEFORE,
					PageBreakShortHandProcessor.BEFORE_NAMES),
			new PageBreakShortHandProcessor(CssProperty.PAGE_BREAK_AFTER,
					PageBreakShortHandProcessor.AFTER_NAMES),
			new PageBreakShortHandProcessor(
					CssProperty.PAGE_BREAK_INSIDE,
					PageBreakShortHandProcessor.INSIDE_NAMES),
			new FlexFlowShortHandProcessor(),
			new FlexShortHandProcessor(),

			GridShortHandProcessor.createGridProcessor(),
			GridShortHandProcessor.createGridTemplateProcessor(),
			GridShortHandProcessor.createGridColumnProcessor(),
			GridShortHandProcessor.createGridRowProcessor(),
			GridShortHandProcessor.createGridAreaProcessor(),
			new ValueListShortHandProcessor(
					CssProperty.GAP, CssProperty.ROW_GAP, CssProperty.COLUMN_GAP),
			new ValueListShortHandProcessor(
					CssProperty.GRID_GAP, CssProperty.GRID_ROW_GAP, CssProperty.GRID_COLUMN_GAP),

			new AlignShortHandProcessor(CssProperty.PLACE_CONTENT, CssProperty.ALIGN_CONTENT, CssProperty.JUSTIFY_CONTENT),
			new AlignShortHandProcessor(CssProperty.PLACE_ITEMS, CssProperty.ALIGN_ITEMS, CssProperty.JUSTIFY_ITEMS),
			new AlignShortHandProcessor(CssProperty.PLACE_SELF, CssProperty.ALIGN_SELF, CssProperty.JUSTIFY_SELF),

			new AnchorMarkerShortHandProcessor(),
			new DuplicatingShortHandProcessor(CssProperty.RO_PDF_BOOKMARK_LEVEL, CssProperty.RO_BOOKMARK_LEVEL),

			new DuplicatingShortHandProcessor(CssProperty.OVERFLOW, CssProperty.OVERFLOW_X, CssProperty.OVERFLOW_Y),

			new LogicalSideShortHandProcessor(CssProperty.INSET_BLOCK, CssProperty.INSET_BLOCK_START, CssProperty.INSET_BLOCK_END),
			new LogicalSideShortHandProcessor(CssProperty.MARGIN_BLOCK, CssProperty.MARGIN_TOP, CssProperty.MARGIN_BOTTOM),
			new LogicalSideShortHandProcessor(CssProperty.PADDING_BLOCK, CssProperty.PADDING_TOP, CssProperty.PADDING_BOTTOM),

			new LogicalSideShortHandProcessor(CssProperty.BORDER_BLOCK_COLOR, CssProperty.BORDER_TOP_COLOR, CssProperty.BORDER_BOTTOM_COLOR),
			new LogicalSideShortHandProcessor(CssProperty.BORDER_BLOCK_STYLE, CssProperty.BORDER_TOP_STYLE, CssProperty.BORDER_BOTTOM_STYLE),
			new LogicalSideShortHandProcessor(CssProperty.BORDER_BLOCK_WIDTH, CssProperty.BORDER_TOP_WIDTH, CssProperty.BORDER_BOTTOM_WIDTH),

			new LogicalSideShortHandProcessor(CssProperty.INSET_INLINE, CssProperty.INSET_INLINE_START, CssProperty.INSET_INLINE_END),
			new LogicalSideShortHandProcessor(CssProperty.MARGIN_INLINE, CssProperty.MARGIN_INLINE_START, CssProperty.MARGIN_INLINE_END),
			new LogicalSideShortHandProcessor(CssProperty.PADDING_INLINE, CssProperty.PADDING_INLINE_START, CssProperty.PADDING_INLINE_END),

			new LogicalSideShortHandProcessor(CssProperty.BORDER_INLINE_COLOR, CssProperty.BORDER_INLINE_START_COLOR, CssProperty.BORDER_INLINE_END_COLOR),
			new LogicalSideShortHandProcessor(CssProperty.BORDER_INLINE_STYLE, CssProperty.BORDER_INLINE_START_STYLE, CssProperty.BORDER_INLINE_END_STYLE),
			new LogicalSideShortHandProcessor(CssProperty.BORDER_INLINE_WIDTH, CssProperty.BORDER_INLINE_START_WIDTH, CssProperty.BORDER_INLINE_END_WIDTH),

			new BorderShortHandProcessor(CssProperty.BORDER_BLOCK, CssProperty.BORDER_TOP, CssProperty.BORDER_BOTTOM),
			new BorderShortHandProcessor(CssProperty.BORDER_INLINE, CssProperty.BORDER_LEFT, CssProperty.BORDER_RIGHT),

			// change bars
			new ChangeBarShorthandProcessor(),
			new DuplicatingShortHandProcessor(CssProperty.RO_CHANGE_BAR_POSITION, CssProperty.RO_CHANGE_BAR_ALIGN),

			// barcode
			new BarcodeShortHandProcessor(),

			new MarksShortHandProcessor()
	};

	/**
	 * Built once from SHORTHAND_PROCESSORS, which must already be initialized when this line runs,
	 * hence its position after the array.
	 */
	private static final Map<CssProperty, ShortHandProcessor> PROCESSORS_BY_PROPERTY = mapByProperty(SHORTHAND_PROCESSORS);

	/**
	 * A view of the map's keys that iterates in CssProperty declaration order, as EnumMap key sets
	 * do, and lists only properties that have a processor.
	 */
	public static final Set<CssProperty> SHORTHAND_PROPERTY_SET = PROCESSORS_BY_PROPERTY.keySet();

	private static EnumMap<CssProperty, ShortHandProcessor> mapByProperty(
			ShortHandProcessor[] processors) {
		// EnumMap rejects null keys, so every processor must report a non-null property or class
		// initialization fails here.
		final EnumMap<CssProperty, ShortHandProcessor> map = new EnumMap<CssProperty, ShortHandProcessor>(CssProperty.class);
		// Walks backwards so an earlier entry overwrites a later one with the same property: if
		// indices 3 and 10 both report BORDER_TOP, index 10 is put first and index 3 then replaces
		// it.
		for (int i = processors.length - 1; i >= 0; i--) {
			map.put(processors[i].getProperty(), processors[i]);
		}
		return map;
	}

	/**
	 * Shared dispatcher; the constructor is package-private, so code outside the package reaches
	 * the table only through this instance.
	 */
	public static final DefaultShortHandProcessor SHORTHAND_PROCESSOR =
			new DefaultShortHandProcessor();

	/**
	 * Passes null as its own property because it expands no single shorthand itself and only
	 * routes to the mapped processors.
	 */
	DefaultShortHandProcessor() {
		super(null);
	}

	/**
	 * Routes by name only; the value is not inspected here, so every validity check belongs to the
	 * individual processors.
	 */
	@Override
	public NonOMProperty[] resolveShortHandProperty(NonOMProperty property) {
		// A null result means the name is not a known CssProperty, and the property is then
		// reported as not a shorthand.
		final CssProperty key = CssPropertyToolkit.parse(property);
		if (key == null) {
			return null;
		}
		final ShortHandProcessor processor =
				PROCESSORS_BY_PROPERTY.get(key);
		// A known property with no mapped processor also yields null; otherwise the processor's
		// result, which may itself be null, is returned unchanged.
		return processor != null
				? processor.resolveShortHandProperty(property) : null;
	}

}
