package com.dallator.css.dom.shorthand;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.CssValueExt;
import com.dallator.css.dom.CssValueExt.OperatorType;
import com.dallator.css.dom.StyleValueFactory;
import com.dallator.css.properties.CssPropertyValidator;

import java.util.ArrayList;
import java.util.Map;

/**
 * Processor for the {@code grid}, {@code grid-template}, {@code grid-column},
 * {@code grid-row} and {@code grid-area} shorthands. Each instance handles
 * one of them; its {@code kind} picks the branch.
 * <ol>
 * <li>{@code grid-column} and {@code grid-row} accept
 * {@code <start> [ / <end> ]}; {@code grid-area} accepts up to four
 * slash-separated parts.</li>
 * <li>{@code grid} and {@code grid-template} accept {@code none}, a
 * rows / columns pair, or the string form with line names, area strings
 * and row sizes. {@code grid} additionally accepts the {@code auto-flow}
 * forms.</li>
 * </ol>
 *
 * @see ShorthandProcessor
 */
public class GridProperty extends ShorthandProcessor {

	/*
	 * Shorthand kinds; the kind selects the longhands and the branch used
	 * by applyValues.
	 */
	private static final int GRID_KIND = 0;

	private static final int TEMPLATE_KIND = 1;

	private static final int COLUMN_KIND = 2;

	private static final int ROW_KIND = 3;

	private static final int AREA_KIND = 4;

	private static final CssProperty[] areaProperties = CssPropertyValidator.getShorthandLonghands(CssProperty.GRID_AREA);

	private static final CssProperty[] rowProperties = CssPropertyValidator.getShorthandLonghands(CssProperty.GRID_ROW);

	private static final CssProperty[] columnProperties = CssPropertyValidator.getShorthandLonghands(CssProperty.GRID_COLUMN);

	private static final CssProperty[] templateProperties = CssPropertyValidator.getShorthandLonghands(CssProperty.GRID_TEMPLATE);

	private static final CssProperty[] gridProperties = CssPropertyValidator.getShorthandLonghands(CssProperty.GRID);

	private final int kind;

	/**
	 * @param shorthand the shorthand property (grid, grid-template,
	 * grid-column, grid-row, grid-area)
	 * @param kind one of {@link #GRID_KIND}, {@link #TEMPLATE_KIND},
	 * {@link #COLUMN_KIND}, {@link #ROW_KIND}, {@link #AREA_KIND}
	 */
	private GridProperty(final CssProperty shorthand, final int kind) {
		super(shorthand);
		this.kind = kind;
	}

	/** Factory for the {@code grid} shorthand. */
	public static ShorthandProcessor grid() {
		return new GridProperty(CssProperty.GRID, GRID_KIND);
	}

	/** Factory for the {@code grid-template} shorthand. */
	public static ShorthandProcessor gridTemplate() {
		return new GridProperty(CssProperty.GRID_TEMPLATE, TEMPLATE_KIND);
	}

	/** Factory for the {@code grid-column} shorthand. */
	public static ShorthandProcessor gridColumn() {
		return new GridProperty(CssProperty.GRID_COLUMN, COLUMN_KIND);
	}

	/** Factory for the {@code grid-row} shorthand. */
	public static ShorthandProcessor gridRow() {
		return new GridProperty(CssProperty.GRID_ROW, ROW_KIND);
	}

	/** Factory for the {@code grid-area} shorthand. */
	public static ShorthandProcessor gridArea() {
		return new GridProperty(CssProperty.GRID_AREA, AREA_KIND);
	}

	@Override
	public CssProperty[] getLonghands() {
		return switch (kind) {
			case GRID_KIND -> gridProperties;
			case TEMPLATE_KIND -> templateProperties;
			case COLUMN_KIND -> columnProperties;
			case ROW_KIND -> rowProperties;
			case AREA_KIND -> areaProperties;
			default -> null;
		};
	}

	@Override
	public void applyValues(final ShorthandRegistry.ShorthandContext context) {
		switch (kind) {
			case GRID_KIND -> applyGrid(context);
			case TEMPLATE_KIND -> applyTemplate(context);
			case COLUMN_KIND -> applyColumn(context);
			case ROW_KIND -> applyRow(context);
			case AREA_KIND -> applyArea(context);
			default -> context.markInvalid();
		}
	}

	/**
	 * Expansion for {@code grid}. Three shapes:
	 * <ol>
	 * <li>A value without {@code auto-flow}: handled as
	 * {@code grid-template}, then the first two slots are swapped and the
	 * remaining slots get {@code auto}, {@code auto} and {@code row}.</li>
	 * <li>{@code <rows> / auto-flow [dense]? <lengths>?}: the rows go to
	 * slot 0, slots 1 and 2 get {@code none}.</li>
	 * <li>{@code auto-flow [dense]? <lengths>? / <columns>}: the columns go
	 * to slot 1, slots 0 and 2 get {@code none}.</li>
	 * </ol>
	 * In both {@code auto-flow} shapes slots 3 to 5 come from
	 * {@link #splitAutoFlow}.
	 */
	public void applyGrid(final ShorthandRegistry.ShorthandContext context) {
		final CssValueExt value = context.value;

		// Form 1: grid-template shorthand. grid-template shorthand never
		// contains 'auto-flow', so its presence is a clean discriminator
		// from the other forms.
		if (indexOfAutoFlow(value) == -1) {
			applyTemplate(context);
			if (context.isInvalid() || context.countSet() != 3) {
				// grid-template must have filled all three of its slots.
				context.markInvalid();
				return;
			}
			// Swap the first two slots and default the auto and flow slots.
			context.swap(0, 1);
			context.values[3] = context.factory.createIdentAuto();
			context.values[4] = context.factory.createIdentAuto();
			context.values[5] = createRowIdent(context.factory);
			return;
		}

		// Forms 2 and 3: one side of the slash starts with 'auto-flow'.
		final CssValueExt[] halves = splitBySlash(context.factory, value,
				OperatorType.SLASH, CssProperty.GRID);
		// Exactly one slash is required; a value with no slash or with two or more slashes is
		// invalid.
		if (halves == null || halves.length != 2) {
			context.markInvalid();
			return;
		}
		final CssValueExt left = halves[0];
		final CssValueExt right = halves[1];

		// Identify which side carries 'auto-flow' so we know the
		// template half.
		final int leftAutoFlow = indexOfAutoFlow(left);
		final int rightAutoFlow = indexOfAutoFlow(right);
		// Example: 100px / auto-flow dense 40px puts 100px in slot 0 and gives a column dense
		// flow, because auto-flow is on the columns side.
		if (leftAutoFlow == -1 && rightAutoFlow == 0) {
			final CssValueExt[] autoFlowSplit = splitAutoFlow(context.factory, right, true);
			if (autoFlowSplit == null) {
				context.markInvalid();
				return;
			}
			context.values[0] = context.factory.createValue(left, context.longhands[0]);
			context.values[1] = context.factory.createIdentNone();
			context.values[2] = context.factory.createIdentNone();
			context.values[3] = autoFlowSplit[1];
			context.values[4] = autoFlowSplit[0];
			context.values[5] = autoFlowSplit[2];
		} else if (leftAutoFlow == 0 && rightAutoFlow == -1) {
			final CssValueExt[] autoFlowSplit = splitAutoFlow(context.factory, left, false);
			if (autoFlowSplit == null) {
				context.markInvalid();
				return;
			}
			context.values[0] = context.factory.createIdentNone();
			context.values[1] = context.factory.createValue(right, context.longhands[1]);
			context.values[2] = context.factory.createIdentNone();
			context.values[3] = autoFlowSplit[0];
			context.values[4] = autoFlowSplit[1];
			context.values[5] = autoFlowSplit[2];
		} else {
			context.markInvalid();
		}
	}

	/**
	 * Split the {@code auto-flow [dense]? <auto-lengths>?} half of a grid
	 * shorthand into {@code { autoLengths, auto, autoFlow }}. The
	 * auto-lengths default to {@code auto}; the auto-flow value is
	 * {@code column} or {@code row}, with {@code dense} when present.
	 * Returns null when the half does not start with {@code auto-flow}.
	 */
	private CssValueExt[] splitAutoFlow(final StyleValueFactory factory, final CssValueExt before, final boolean isColumnFlow) {
		final int beforeCount = before.getItemCount();
		if (beforeCount == 0) {
			return null;
		}
		if (!before.getItemAt(0).isIdentValue(CssKeyword.AUTO_FLOW)) {
			return null;
		}
		boolean hasDense = false;
		CssValueExt autoLengths = null;
		// The items after auto-flow are an optional dense, then the auto-lengths.
		if (beforeCount > 1) {
			final CssValueExt first = before.getItemAt(1);
			final String keyword;
			final int lengthStart;
			if (first.isIdentValue(CssKeyword.DENSE)) {
				hasDense = true;
				keyword = CssKeyword.DENSE.toString();
				lengthStart = 2;
			} else {
				keyword = CssKeyword.AUTO_FLOW.toString();
				lengthStart = 1;
			}
			// The auto-lengths are reparsed from the CSS text, so every remaining item becomes one
			// value: auto-flow dense 40px 1fr yields 40px 1fr.
			if (lengthStart < beforeCount) {
				// The auto-lengths are whatever text follows the last keyword.
				autoLengths = parseAfterKeyword(before, keyword, factory);
			}
		}
		// One auto instance fills the second slot and, when no lengths follow, the first slot as
		// well.
		final CssValueExt auto = factory.createIdentAuto();
		if (autoLengths == null) {
			autoLengths = auto;
		}
		return new CssValueExt[] { autoLengths, auto, createAutoFlowValue(factory, isColumnFlow, hasDense) };
	}

	/**
	 * {@code grid-template} shorthand: {@code none},
	 * {@code <'grid-template-rows'> / <'grid-template-columns'>}, or the
	 * string form {@code [ <line-names>? <string> <track-size>? <line-names>? ]+ [ / <columns> ]?}.
	 * See {@link #applyTemplateTracks} for the string form.
	 */
	public void applyTemplate(final ShorthandRegistry.ShorthandContext context) {
		final CssValueExt value = context.value;
		if (value.isIdentValue(CssKeyword.NONE)) {
			// 'none' is the common value for all three sub-properties.
			final CssValueExt none = context.factory.createIdentNone();
			context.values[0] = none;
			context.values[1] = none;
			context.values[2] = none;
			return;
		}
		if (!hasString(value)) {
			// No strings → <'grid-template-rows'> / <'grid-template-columns'>
			// shape; the columns half goes to slot 0.
			final CssValueExt[] halves = splitBySlash(context.factory, value, OperatorType.SLASH, CssProperty.GRID_TEMPLATE);
			// Any string item anywhere selects the string shape above, so this branch only sees
			// slash forms; no slash, or more than one slash, is invalid.
			if (halves == null || halves.length != 2) {
				context.markInvalid();
				return;
			}
			context.values[0] = halves[1]; // columns
			context.values[1] = halves[0]; // rows
			context.values[2] = context.factory.createIdentNone();
			return;
		}
		// contains at least one quoted string we assume the string shape
		CssValueExt rowsByRow = value;
		CssValueExt columnsByStart = null;
		// In the string shape the slash is optional. Without one, the whole value is the track
		// list and slot 0 becomes none.
		final CssValueExt[] halves = splitBySlash(context.factory, value, OperatorType.SLASH, CssProperty.GRID_TEMPLATE);
		if (halves != null) {
			// A second slash is invalid.
			if (halves.length != 2) {
				context.markInvalid();
				return;
			}
			rowsByRow = halves[0];
			columnsByStart = halves[1];
		}
		applyTemplateTracks(context, rowsByRow, columnsByStart);
	}

	/**
	 * Inner string-shape logic. Walks the tokens of {@code tracklist},
	 * collects the quoted strings as {@code grid-template-areas} and the
	 * tokens around them as {@code grid-template-rows}, inserting
	 * {@code auto} where a row has no size. {@code columns} (or
	 * {@code none}) goes to slot 0.
	 */
	private void applyTemplateTracks(final ShorthandRegistry.ShorthandContext context, final CssValueExt tracklist, final CssValueExt columns) {
		final int size = tracklist.getItemCount();
		if (size == 0) {
			context.markInvalid();
			return;
		}

		int previousStringIndex = indexOfString(tracklist, 0);
		// The first string may only be preceded by a line-names group.
		if (previousStringIndex == -1 || previousStringIndex > 1) {
			context.markInvalid();
			return;
		}
		if (previousStringIndex == 1 && !tracklist.getItemAt(0).isSquareBracketGroup()) {
			context.markInvalid();
			return;
		}
		// Example: [top] "a" [mid] "b" 1fr [end] gives areas "a" "b" and rows [top] auto [mid] 1fr
		// [end].
		final ArrayList<CssValueExt> templateAreas = new ArrayList<CssValueExt>();
		final ArrayList<CssValueExt> templateRows = new ArrayList<CssValueExt>();
		if (previousStringIndex == 0) { // string is first
			templateAreas.add(tracklist.getItemAt(0));
		} else { // line names are first
			templateAreas.add(tracklist.getItemAt(1));
			appendTrack(templateRows, tracklist.getItemAt(0), context.factory);
		}
		int trailingTrack = indexOfString(tracklist, previousStringIndex + 1);
		while (trailingTrack != -1) {
			final int distance = trailingTrack - previousStringIndex - 1;
			// At most three items can separate two strings: the earlier row's size and trailing
			// line names, then the next row's leading line names.
			if (distance > 3) {
				context.markInvalid();
				return;
			}
			if (distance == 0) { // consecutive strings, add an auto row
				appendTrack(templateRows, context.factory.createIdentAuto(), context.factory);
			} else {
				// line names right after a string mean the row has no size
				if (tracklist.getItemAt(previousStringIndex + 1).isSquareBracketGroup()) {
					appendTrack(templateRows, context.factory.createIdentAuto(), context.factory);
				}
				// Adjacent line-name groups are merged by appendTrack. For example, "x" 10px [a]
				// [b] "y" yields rows 10px [a b] auto.
				for (int i = previousStringIndex + 1; i < trailingTrack; i++) {
					appendTrack(templateRows, tracklist.getItemAt(i), context.factory);
				}
			}
			templateAreas.add(tracklist.getItemAt(trailingTrack));
			previousStringIndex = trailingTrack;
			trailingTrack = indexOfString(tracklist, previousStringIndex + 1);
		}

		// After the last string, only a size and one line-names group may follow.
		final int remaining = size - previousStringIndex - 1;
		if (remaining > 2) {
			context.markInvalid();
			return;
		} else if (remaining == 2) { // add size & trailing line names
			appendTrack(templateRows, tracklist.getItemAt(size - 2), context.factory);
			appendTrack(templateRows, tracklist.getItemAt(size - 1), context.factory);
		} else if (remaining == 1) { // add size, or an auto row before trailing line names
			final CssValueExt single = tracklist.getItemAt(size - 1);
			// Example: "a" [end] gives rows auto [end], while "a" 20px gives rows 20px.
			if (single.isSquareBracketGroup()) {
				appendTrack(templateRows, context.factory.createIdentAuto(), context.factory);
			}
			appendTrack(templateRows, single, context.factory);
		} else if (remaining == 0) { // nothing after the last string, add an auto row
			appendTrack(templateRows, context.factory.createIdentAuto(), context.factory);
		}

		context.values[0] = columns != null ? columns : context.factory.createIdentNone();

		// grid-template-rows
		context.values[1] = toValueList(templateRows, context.factory, CssProperty.GRID_TEMPLATE_ROWS);

		// grid-template-areas
		context.values[2] = toValueList(templateAreas, context.factory, CssProperty.GRID_TEMPLATE_AREAS);

	}

	/**
	 * Adds {@code value} to the end of the list; if the list already has
	 * an item, and the new {@code value} and the last item are both
	 * {@code <line-name-set>}s, then merge them into a single element.
	 */
	private void appendTrack(final ArrayList<CssValueExt> templates, CssValueExt value, final StyleValueFactory factory) {
		final int size = templates.size();
		if (size == 0) {
			templates.add(value);
		} else {
			final CssValueExt last = templates.get(size - 1);
			// Only the last item is compared, so a run of line-name groups collapses into one: [a]
			// followed by [b] becomes [a b].
			if (last.isSquareBracketGroup() && value.isSquareBracketGroup()) {
				CssValueExt lastSet = last.getSquareBracketGroup();
				CssValueExt newSet = value.getSquareBracketGroup();
				if (lastSet != null || newSet != null) {
					// merge
					final StringBuilder merged = new StringBuilder();
					merged.append("[");
					if (lastSet != null) {
						for (int i = 0; i < lastSet.getItemCount(); i++) {
							merged.append(lastSet.getItemAt(i));
							if (i < lastSet.getItemCount() - 1) {
								merged.append(" ");
							}
						}
					}
					if (newSet != null) {
						if (lastSet != null && lastSet.getItemCount() > 0 && newSet.getItemCount() > 0) {
							merged.append(" ");
						}
						for (int i = 0; i < newSet.getItemCount(); i++) {
							merged.append(newSet.getItemAt(i));
							if (i < newSet.getItemCount() - 1) {
								merged.append(" ");
							}
						}
					}
					merged.append("]");
					// The merged group replaces the last item. It is rebuilt by parsing the joined
					// text as a grid-template value.
					templates.remove(size - 1);
					templates.add(factory.parseValue(merged.toString(), CssProperty.GRID_TEMPLATE));
				}
			} else {
				templates.add(value);
			}
		}
	}

	/**
	 * {@code grid-column} shorthand: {@code <start> / <end>}.
	 */
	public void applyColumn(final ShorthandRegistry.ShorthandContext context) {
		applyLine(context, CssProperty.GRID_COLUMN_START, CssProperty.GRID_COLUMN_END);
	}

	/**
	 * {@code grid-row} shorthand: {@code <start> / <end>}.
	 */
	public void applyRow(final ShorthandRegistry.ShorthandContext context) {
		applyLine(context, CssProperty.GRID_ROW_START, CssProperty.GRID_ROW_END);
	}

	/**
	 * Shared logic for {@code grid-column} and {@code grid-row}: start in
	 * slot 0, end in slot 1. A single value maps to the start slot.
	 */
	public void applyLine(final ShorthandRegistry.ShorthandContext context, CssProperty start, CssProperty end) {
		final CssValueExt value = context.value;
		final CssValueExt[] halves = splitBySlash(context.factory, value, OperatorType.SLASH, context.property);
		if (halves == null) {
			// No slash → single token. {@code 1} / {@code span 2} go to start,
			// and {@code <custom-ident>} duplicates to both start and end.
			if (value.isIdent()) {
				context.values[0] = context.factory.createValue(value, context.longhands[0]);
				context.values[1] = context.factory.createValue(value, context.longhands[1]);
			} else {
				context.values[0] = context.factory.createValue(value, context.longhands[0]);
				context.values[1] = context.factory.createIdentAuto();
			}
			return;
		}
		// More than one slash is invalid for grid-column and grid-row.
		if (halves.length != 2) {
			context.markInvalid();
			return;
		}
		context.values[0] = context.factory.createValue(halves[0], context.longhands[0]);
		context.values[1] = context.factory.createValue(halves[1], context.longhands[1]);
	}

	/**
	 * {@code grid-area} shorthand: {@code <row-start> [ / <column-start> [
	 * / <row-end> [ / <column-end> ] ]]}.
	 */
	public void applyArea(final ShorthandRegistry.ShorthandContext context) {
		final CssValueExt value = context.value;
		final CssValueExt[] parts = splitBySlash(context.factory, value, OperatorType.SLASH, context.property);
		if (parts == null) {
			// Single part: prefill row-start; copy the value into the other
			// three slots only when the part is an ident; otherwise fall
			// back to auto for them.
			context.values[0] = context.factory.createValue(value, context.longhands[0]);
			if (value.isIdent()) {
				context.values[1] = context.values[0];
				context.values[2] = context.values[0];
				context.values[3] = context.values[0];
			} else {
				final CssValueExt auto = context.factory.createIdentAuto();
				context.values[1] = auto;
				context.values[2] = auto;
				context.values[3] = auto;
			}
			return;
		}
		// Parts map to slots in every case as follows: part 0 to slot 0, part 1 to slot 2, part 2
		// to slot 1, part 3 to slot 3. A missing part 2 or 3 is derived from part 0 or part 1
		// through asIdentOrAuto. Example: a / b gives a a b b; 1 / 2 gives 1 auto 2 auto.
		switch (parts.length) {
			case 2 -> {
				// row-start / column-start; each mirrors to its end slot
				// if it is a single ident, else auto.
				context.values[0] = parts[0];
				context.values[1] = asIdentOrAuto(parts[0], context.factory);
				context.values[2] = parts[1];
				context.values[3] = asIdentOrAuto(parts[1], context.factory);
			}
			case 3 -> {
				// row-start / column-start / row-end; column-start mirrors
				// to column-end if single ident, else auto.
				context.values[0] = parts[0];
				context.values[1] = parts[2];
				context.values[2] = parts[1];
				context.values[3] = asIdentOrAuto(parts[1], context.factory);
			}
			case 4 -> {
				context.values[0] = parts[0];
				context.values[1] = parts[2];
				context.values[2] = parts[1];
				context.values[3] = parts[3];
			}
			// Five or more parts are invalid.
			default -> context.markInvalid();
		}
	}

	/** Split a value on a slash operator into its slash-separated sub-lists. */
	private CssValueExt[] splitBySlash(final StyleValueFactory factory, final CssValueExt value, final OperatorType slash, final CssProperty property) {
		// Fewer than two sub-lists means there is no slash; every caller reads null as the
		// single-part form.
		final int count = value.getSubListCount(slash);
		if (count < 2) {
			return null;
		}
		final CssValueExt[] halves = new CssValueExt[count];
		for (int i = 0; i < count; i++) {
			final CssValueExt[] sub = value.getSubList(i, slash);
			halves[i] = factory.createValueList(sub, false, property);
		}
		return halves;
	}

	/** Returns {@code value}'s single ident or {@code auto} as a fallback. */
	private CssValueExt asIdentOrAuto(final CssValueExt value, final StyleValueFactory factory) {
		// Only a one-item list whose item is an ident is mirrored; values such as 2 or span 2 give
		// auto.
		if (value.getItemCount() == 1) {
			final CssValueExt item = value.getItemAt(0);
			if (item.isIdent()) {
				return item;
			}
		}
		return factory.createIdentAuto();
	}

	/** Index of the auto-flow keyword in {@code value} (or -1). */
	private int indexOfAutoFlow(final CssValueExt value) {
		final int size = value.getItemCount();
		for (int i = 0; i < size; i++) {
			final CssValueExt item = value.getItemAt(i);
			if (item.isIdent() && item.isIdentValue(CssKeyword.AUTO_FLOW)) {
				return i;
			}
		}
		return -1;
	}

	/** Index of the next quoted-string item at or after {@code startFrom} (or -1). */
	private int indexOfString(final CssValueExt value, int startFrom) {
		final int size = value.getItemCount();
		for (int i = startFrom; i < size; i++) {
			if (value.getItemAt(i).isString()) {
				return i;
			}
		}
		return -1;
	}

	private boolean hasString(final CssValueExt value) {
		final int size = value.getItemCount();
		for (int i = 0; i < size; i++) {
			if (value.getItemAt(i).isString()) {
				return true;
			}
		}
		return false;
	}

	/** Build a {@code row} ident (the {@code grid-auto-flow}
	 * initial). */
	private CssValueExt createRowIdent(final StyleValueFactory factory) {
		return factory.createIdent(CssKeyword.ROW);
	}

	/** Build a {@code grid-auto-flow} value (optionally adding 'dense'). */
	private CssValueExt createAutoFlowValue(final StyleValueFactory factory, final boolean isColumnFlow, final boolean isDense) {
		if (isDense) {
			// With dense the result is a two-item list such as column dense; without it, a single
			// ident.
			final CssValueExt direction = isColumnFlow ? factory.createIdent(CssKeyword.COLUMN) : factory.createIdent(CssKeyword.ROW);
			return factory.createValueList(direction, factory.createIdent(CssKeyword.DENSE));
		}
		return factory.createIdent(isColumnFlow ? CssKeyword.COLUMN : CssKeyword.ROW);
	}

	/**
	 * Parses the text of {@code value} that follows {@code keyword}, or
	 * returns null when the keyword is missing or nothing follows it.
	 */
	private CssValueExt parseAfterKeyword(final CssValueExt value, final String keyword, final StyleValueFactory factory) {
		// Only the first occurrence of keyword in the whole text is used, and everything after it
		// is parsed as one value.
		final String fullText = value.getCssText();
		final int idx = fullText.indexOf(keyword);
		if (idx != -1) {
			final String after = fullText.substring(idx + keyword.length()).trim();
			if (!after.isEmpty()) {
				return factory.parseValue(after, CssProperty.GRID);
			}
		}
		return null;
	}

	@Override
	String serialize(final Map<CssProperty, String> longhandData) {
		return switch (getShorthand()) {
			case GRID -> serializeGrid(longhandData);
			case GRID_AREA -> serializeArea(longhandData);
			case GRID_COLUMN, GRID_ROW -> serializeColumnRow(longhandData);
			case GRID_TEMPLATE -> serializeTemplate(longhandData);
			default -> null;
		};
	}

	private String serializeColumnRow(final Map<CssProperty, String> longhandData) {
		final StringBuilder buffer = new StringBuilder();
		final String start = longhandData.get(getLonghands()[0]);
		if (start == null) { // incomplete info, punt
			return null;
		}
		// Example: start 2 and end span 3 serialize as 2 / span 3, while end auto serializes as
		// just 2.
		buffer.append(start);
		final String end = longhandData.get(getLonghands()[1]);
		if (end == null) { // incomplete info, punt
			return null;
		}
		if (!end.equals(CssKeyword.AUTO.toString())) { // 'auto' is the default end, omitted from the output
			buffer.append(" / ");
			buffer.append(end);
		}
		return buffer.toString();
	}

	private String serializeArea(final Map<CssProperty, String> longhandData) {
		return null;
	}

	private String serializeGrid(final Map<CssProperty, String> longhandData) {
		return null;
	}

	private String serializeTemplate(final Map<CssProperty, String> longhandData) {
		return null;
	}
}
