/*
 * Turns a grid container's computed CSS values into the grid model it stores on a GridStyle, and
 * serves later layout with helpers over that model and over the container's grid items. layoutGrid
 * fills the GridStyle first: track templates, auto tracks, named areas and auto-flow, with a track
 * cap derived from the child count. applyItemPlacement parses each item's four line properties,
 * and resolveItemTracks turns a stored template into a concrete track list once container sizes
 * are known. Parsing reuses scratch lists, two track builders and placement flags held in fields,
 * so each parse overwrites what the previous one left there.
 */
package com.dallator.xml.core.view.css.grid;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.util.FloatUtils;
import com.dallator.util.dom.NodeUtils;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.InlineBaselineKt;
import com.dallator.xml.core.view.css.ViewRoot;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

public final class GridToolkit {
	/**
	 * Supplies the length factory used for every length, percentage or calc() token parsed here.
	 */
	private final ViewRoot styleContext;
	/**
	 * Shared by both track builders and used to create line-name groups, breadths and sizes;
	 * reset() clears it.
	 */
	private final GridValueCache valueFactory;
	/**
	 * Collects the outer track list in parseTrackRange and the final list in resolveItemTracks; it
	 * is cleared at the start of each of those methods.
	 */
	private final GridTrackBuilder trackBuilder;
	/**
	 * Kept apart from trackBuilder so that parsing the inside of a repeat() while parseTrackRange
	 * is running does not clear the outer list being built.
	 */
	private final GridTrackBuilder implicitTrackBuilder;
	/**
	 * Scratch buffer for one bracketed line-name group, cleared on each parseLineNames call.
	 */
	private final ArrayList<String> lineNames;
	private final ArrayList<TrackSize> trackList;
	private final ArrayList<String> templateAreas;
	/**
	 * Scratch buffer for the tokens of one template-areas row, cleared by tokenizeArea.
	 */
	private final ArrayList<String> parsedTokens;
	private final GridTokenizer tokenizer;
	private final GridLayout2 flowState;
	private final LineNameBuilder lineBuilder;
	/**
	 * The five fields below are written only by scanPlacementTokens and read right after it by the
	 * two- and three-value placement parsers.
	 */
	private int spanCount;
	private boolean hasSpanCount;
	private String spanLineName;
	private boolean hasLineName;
	private boolean hasSpanKeyword;

	/**
	 * The bounds of the track cap: resolveItemCount never yields less than 1000 or more than 2^30,
	 * whatever the child count.
	 */
	static final int MIN_SCALED_VALUE = 1000;
	static final int MAX_SCALED_VALUE = 1073741824;
	static final int SCALE_FACTOR = 10;
	static final float FULL_FRACTION = 1.0F;
	static final String SUFFIX_START = "-start";
	static final String SUFFIX_END = "-end";

	public ViewRoot getStyleContext() {
		return styleContext;
	}

	public GridLayout2 getFlowState() {
		return flowState;
	}

	/**
	 * Both track builders get the same value cache, so values they create come from one place.
	 */
	public GridToolkit(ViewRoot viewRoot) {
		valueFactory = new GridValueCache();
		trackBuilder = new GridTrackBuilder(valueFactory);
		implicitTrackBuilder = new GridTrackBuilder(valueFactory);
		lineNames = new ArrayList<>();
		trackList = new ArrayList<>();
		templateAreas = new ArrayList<>();
		parsedTokens = new ArrayList<>();
		tokenizer = new GridTokenizer();
		flowState = new GridLayout2();
		lineBuilder = new LineNameBuilder();
		styleContext = viewRoot;
	}

	/**
	 * Only the value cache is cleared; the scratch lists and builders are cleared by the methods
	 * that use them.
	 */
	public void reset() {
		valueFactory.clear();
	}

	/**
	 * The max-tracks cap is set before the templates are parsed because parseRepeatTrack calls
	 * limitRepeat, which reads gridData.getMaxTracks(). The column template goes to
	 * setJustifyItems and the row template to setAlignItems, and the auto column and row lists go
	 * to setJustifyContent and setAlignContent; resolveItemTracks reads the templates back through
	 * those same getters.
	 */
	public void layoutGrid(BlockBox containerBox, GridStyle gridData) {
		gridData.setRightToLeft(!containerBox.isLeftToRightDirection());
		gridData.setMaxTracks(resolveItemCount(containerBox));
		gridData.setTemplate(resolveAreas(containerBox, CssProperty.GRID_TEMPLATE_AREAS));
		gridData.setAutoFlow(resolveAutoFlow(containerBox, CssProperty.GRID_AUTO_FLOW));
		gridData.setJustifyItems(resolveTrackSizes(containerBox, gridData, CssProperty.GRID_TEMPLATE_COLUMNS));
		gridData.setAlignItems(resolveTrackSizes(containerBox, gridData, CssProperty.GRID_TEMPLATE_ROWS));
		gridData.setJustifyContent(resolveExplicitTracks(containerBox, CssProperty.GRID_AUTO_COLUMNS));
		gridData.setAlignContent(resolveExplicitTracks(containerBox, CssProperty.GRID_AUTO_ROWS));

	}

	/**
	 * Ten tracks are allowed per child, clamped by clampCount: 5 children give 50, raised to 1000;
	 * 300 children give 3000. The long multiplication keeps huge child counts from overflowing
	 * before the clamp.
	 */
	private int resolveItemCount(BlockBox containerBox) {
		long scaledValue = NodeUtils.getChildCount(containerBox.getNode()) * (long) SCALE_FACTOR;
		return clampCount(scaledValue);
	}

	public static int clampCount(long count) {
		if (count < MIN_SCALED_VALUE) {
			return MIN_SCALED_VALUE;
		}
		if (count > MAX_SCALED_VALUE) {
			return MAX_SCALED_VALUE;
		}
		return (int) count;
	}

	/**
	 * Any parse failure falls back to TrackListTemplate.NONE, so the GridStyle never holds null
	 * for a template.
	 */
	private TrackListTemplate resolveTrackSizes(BlockBox box, GridStyle data, CssProperty propId) {
		TrackListTemplate template = parseTrackSizes(box, data, propId);
		return template != null ? template : TrackListTemplate.NONE;
	}

	/**
	 * A value whose identifier code is 1 is treated as having no template. With a repeat() that
	 * findRepeatIndex recognises, the items before it, the repeat and the items after it are
	 * parsed separately as fixed sizes, and any null rejects the whole template. Otherwise every
	 * item is parsed with full track sizing.
	 */
	private TrackListTemplate parseTrackSizes(BlockBox containerBox, GridStyle gridData, CssProperty propId) {
		CSSValueImpl value = containerBox.getCSSValue(propId);
		if (value == null || value.getNumericalStringValue() == 1) {
			return null;
		}
		int repeatIndex = findRepeatIndex(value);
		if (repeatIndex != -1) {
			TrackList2 beforeAutoRepeat = parseTrackRange(value, 0, repeatIndex, TrackSize.TrackKind.FIXED_SIZE, TrackList2.EMPTY, containerBox, gridData);
			if (beforeAutoRepeat == null) {
				return null;
			}
			AutoRepeat autoRepeat = parseAutoRepeat(value.getItemAt(repeatIndex));
			if (autoRepeat == null) {
				return null;
			}
			TrackList2 afterAutoRepeat = parseTrackRange(value, repeatIndex + 1, value.getItemCount(), TrackSize.TrackKind.FIXED_SIZE, TrackList2.EMPTY, containerBox, gridData);
			if (afterAutoRepeat == null) {
				return null;
			}
			return TrackListTemplate.ofAutoRepeat(beforeAutoRepeat, autoRepeat, afterAutoRepeat);
		}
		TrackList2 allTracks = parseTrackRange(value, 0, value.getItemCount(), TrackSize.TrackKind.TRACK_SIZE, null, containerBox, gridData);
		return TrackListTemplate.ofFinite(allTracks);
	}

	/**
	 * Returns the position of the first repeat() whose first argument is one of the two
	 * auto-repeat identifiers. repeat() calls with an integer count are not matched here;
	 * parseRepeatTrack expands them inline.
	 */
	private int findRepeatIndex(CSSValueImpl value) {
		int itemCount = value.getItemCount();
		for (int i = 0; i < itemCount; ++i) {
			CSSValueImpl repeatValue = value.getItemAt(i);
			repeatValue = getRepeatParams(repeatValue);
			if (repeatValue != null && autoRepeatKind(repeatValue) != -1) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The remaining arguments must form a fixed-size track list. Identifier code 465 produces an
	 * autoFill repeat and 466 an autoFit one.
	 */
	private AutoRepeat parseAutoRepeat(CSSValueImpl value) {
		value = getRepeatParams(value);
		if (value != null) {
			short repeatKind = autoRepeatKind(value);
			if (repeatKind != -1) {
				TrackList2 trackList = parseFixedTrackRange(value, 1, value.getItemCount(), TrackSize.TrackKind.FIXED_SIZE);
				if (trackList == null) {
					return null;
				}
				return switch (repeatKind) {
					case 465 -> AutoRepeat.autoFill(trackList);
					case 466 -> AutoRepeat.autoFit(trackList);
					default -> null;
				};
			}
		}
		return null;
	}

	/**
	 * Reads only the first argument of a repeat() and returns its identifier code if it is one of
	 * the two auto-repeat codes, otherwise -1.
	 */
	private short autoRepeatKind(CSSValueImpl value) {
		if (value == null) {
			return -1;
		}
		CSSValueImpl item = value.getItemAt(0);
		if (item != null && item.isIdentifier()) {
			short numericalValue = item.getNumericalStringValue();
			return switch (numericalValue) {
				case 465, 466 -> numericalValue;
				default -> -1;
			};
		}
		return -1;
	}

	/**
	 * Walks the items in [start, end): line-name groups and tracks may alternate, but two
	 * line-name groups in a row reject the range. Tracks come either from a single size or from an
	 * integer repeat(). A TRACK_SIZE range needs at least one track. A FIXED_SIZE range returns
	 * the builder's result, or the given placeholder when build() gives null, which lets empty
	 * ranges around an auto repeat() become TrackList2.EMPTY.
	 */
	private TrackList2 parseTrackRange(CSSValueImpl lineSizeValue, int start, int end, TrackSize.TrackKind trackKind, TrackList2 localFixedPlaceholder, BlockBox validationBox, GridStyle gridData) {
		boolean lastWasLineNameGroup = false;
		boolean hasTrackEntry = false;
		trackBuilder.clear();
		for (int i = start; i < end; i++) {
			CSSValueImpl token = lineSizeValue.getItemAt(i);
			LineNames lineNameGroup = parseLineNames(token);
			if (lineNameGroup != null) {
				if (lastWasLineNameGroup) {
					return null;
				}
				trackBuilder.addLineNames(lineNameGroup);
				lastWasLineNameGroup = true;
			} else {
				TrackSize trackSize = parseTrackSize(token, trackKind);
				if (trackSize != null) {
					trackBuilder.addTrackSize(trackSize);
					lastWasLineNameGroup = false;
					hasTrackEntry = true;
				} else if (parseRepeatTrack(token, trackKind, validationBox, gridData)) {
					lastWasLineNameGroup = false;
					hasTrackEntry = true;
				} else {
					return null;
				}
			}
		}
		TrackList2 builtTracks = trackBuilder.build();
		return switch (trackKind) {
			case TRACK_SIZE -> hasTrackEntry ? builtTracks : null;
			case FIXED_SIZE -> builtTracks != null ? builtTracks : localFixedPlaceholder;
			default -> null;
		};
	}

	/**
	 * Handles repeat(count, tracks...). A non-integer count or a count of zero or less rejects the
	 * token. The count is reduced by limitRepeat before the tracks are appended to trackBuilder,
	 * so repeat(5000, 10px) can never add more tracks than the cap.
	 */
	private boolean parseRepeatTrack(CSSValueImpl token, TrackSize.TrackKind trackKind, BlockBox validationBox, GridStyle gridData) {
		token = getRepeatParams(token);
		if (token == null) {
			return false;
		}
		CSSValueImpl repeatCount = token.getItemAt(0);
		if (repeatCount == null || !repeatCount.isInteger()) {
			return false;
		}
		int count = repeatCount.getIntegerValue(0);
		if (count <= 0) {
			return false;
		}
		TrackList2 repeatedTracks = parseFixedTrackRange(token, 1, token.getItemCount(), trackKind);
		if (repeatedTracks == null) {
			return false;
		}
		count = limitRepeat(repeatedTracks, count, gridData);
		trackBuilder.addRepeated(repeatedTracks, count);
		return true;
	}

	/**
	 * Returns the argument list only for a function named repeat with at least two arguments,
	 * meaning a count or keyword plus at least one entry; anything else gives null.
	 */
	private CSSValueImpl getRepeatParams(CSSValueImpl token) {
		if (token == null || !token.isFunction()) {
			return null;
		}
		String functionName = token.getFunctionName();
		if (functionName == null || !functionName.equals("repeat")) {
			return null;
		}
		token = token.getFunctionParams();
		if (token == null || token.getItemCount() < 2) {
			return null;
		}
		return token;
	}

	/**
	 * Same alternation rules as parseTrackRange, but nested repeat() is not accepted and the
	 * result goes into implicitTrackBuilder. A range with no track gives null.
	 */
	private TrackList2 parseFixedTrackRange(CSSValueImpl lineSizeValue, int start, int end, TrackSize.TrackKind trackKind) {
		boolean lastWasLineNameGroup = false;
		boolean hasTrackEntry = false;
		implicitTrackBuilder.clear();
		for (int i = start; i < end; i++) {
			CSSValueImpl token = lineSizeValue.getItemAt(i);
			LineNames lineNameGroup = parseLineNames(token);
			if (lineNameGroup != null) {
				if (lastWasLineNameGroup) {
					return null;
				}
				implicitTrackBuilder.addLineNames(lineNameGroup);
				lastWasLineNameGroup = true;
			} else {
				TrackSize trackSize = parseTrackSize(token, trackKind);
				if (trackSize != null) {
					implicitTrackBuilder.addTrackSize(trackSize);
					lastWasLineNameGroup = false;
					hasTrackEntry = true;
				} else {
					return null;
				}
			}
		}
		return hasTrackEntry ? implicitTrackBuilder.build() : null;
	}

	/**
	 * Returns null when the token is not a square-bracket group, so callers go on to try it as a
	 * track size. A bracket token without a group gives LineNames.EMPTY. One non-identifier or
	 * invalid name rejects the whole group.
	 */
	private LineNames parseLineNames(CSSValueImpl token) {
		LineNames lineNameList;
		if (!token.isSquareBracketGroup()) {
			return null;
		}
		token = token.getSquareBracketGroup();
		if (token == null) {
			return LineNames.EMPTY;
		}
		int itemCount = token.getItemCount();
		lineNames.clear();

		for (int i = 0; i < itemCount; ++i) {
			CSSValueImpl item = token.getItemAt(i);
			if (!item.isIdentifier()) {
				return null;
			}
			String name = item.getStringValue();
			if (!LineNames.isValidLineName(name)) {
				return null;
			}

			lineNames.add(name);
		}

		if (!lineNames.isEmpty()) {
			String[] linesNames = lineNames.toArray(new String[lineNames.size()]);
			lineNameList = valueFactory.lineNames(linesNames);
		} else {
			lineNameList = null;
		}

		return lineNameList;
	}

	private TrackList resolveExplicitTracks(BlockBox containerBox, CssProperty propId) {
		TrackList explicitTracks = parseExplicitTracks(containerBox, propId);
		return explicitTracks != null ? explicitTracks : TrackList.EMPTY;
	}

	/**
	 * A value whose identifier code is 2 means no explicit list. Every item must parse as a full
	 * track size, and one bad item drops the whole list to TrackList.EMPTY through
	 * resolveExplicitTracks.
	 */
	private TrackList parseExplicitTracks(BlockBox containerBox, CssProperty propId) {
		CSSValueImpl tracksValue = containerBox.getCSSValue(propId);
		if (tracksValue == null || tracksValue.getNumericalStringValue() == 2) {
			return null;
		}
		int itemCount = tracksValue.getItemCount();
		trackList.clear();
		for (int index = 0; index < itemCount; ++index) {
			CSSValueImpl trackToken = tracksValue.getItemAt(index);
			TrackSize trackSize = parseTrackSize(trackToken, TrackSize.TrackKind.TRACK_SIZE);
			if (trackSize == null) {
				return null;
			}
			trackList.add(trackSize);
		}

		if (!trackList.isEmpty()) {
			TrackSize[] tracksArray = trackList.toArray(new TrackSize[trackList.size()]);
			return TrackList.of(tracksArray);
		}
		return null;
	}

	/**
	 * TRACK_SIZE allows every breadth type, and FIXED_SIZE only the set in
	 * TrackBreadth2.PERCENTAGE_TYPES. A plain breadth is tried first; failing that, the token is
	 * passed to the function parsers.
	 */
	private TrackSize parseTrackSize(CSSValueImpl token, TrackSize.TrackKind trackKind) {
		if (token == null) {
			return null;
		}
		Set<TrackBreadth2.BreadthType> breadthKinds = switch (trackKind) {
			case TRACK_SIZE -> TrackBreadth2.ALL_TYPES;
			case FIXED_SIZE -> TrackBreadth2.PERCENTAGE_TYPES;
			default -> null;
		};

		if (breadthKinds == null) {
			return null;
		}
		TrackBreadth2 simpleBreadth = parseBasicSize(token, breadthKinds);
		if (simpleBreadth != null) {
			return valueFactory.breadthFromSize(simpleBreadth);
		} else {
			TrackBreadth complexBreadth = parseFunctionTrackSize(token, trackKind);
			return valueFactory.breadthFromLimit(complexBreadth);
		}
	}

	/**
	 * Lengths, percentages and calc() need LENGTH_PERCENTAGE, and flexible lengths need FLEX.
	 * Identifier codes 2, 489 and 490 map to AUTO, MIN_CONTENT and MAX_CONTENT, each only when its
	 * type is in the allowed set.
	 */
	private TrackBreadth2 parseBasicSize(CSSValueImpl token, Set<TrackBreadth2.BreadthType> breadthKinds) {
		if (token == null) {
			return null;
		}
		TrackBreadth2 basicSize;
		if (token.isLengthOrPercentage() || token.isCalcFunction()) {
			if (!breadthKinds.contains(TrackBreadth2.BreadthType.LENGTH_PERCENTAGE)) {
				return null;
			}
			basicSize = valueFactory.toLength(styleContext.getLengthFactory().createLength(token));
		} else if (token.isFlexibleLength()) {
			if (!breadthKinds.contains(TrackBreadth2.BreadthType.FLEX)) {
				return null;
			}
			float floatValue = token.getRawFloatValue();
			basicSize = valueFactory.flexSize(floatValue);
		} else {
			if (!token.isIdentifier()) {
				return null;
			}
			short numericalValue = token.getNumericalStringValue();
			basicSize = switch (numericalValue) {
				case 2 -> breadthKinds.contains(TrackBreadth2.BreadthType.AUTO) ? TrackBreadth2.AUTO : null;
				case 489 ->
						breadthKinds.contains(TrackBreadth2.BreadthType.MIN_CONTENT) ? TrackBreadth2.MIN_CONTENT : null;
				case 490 ->
						breadthKinds.contains(TrackBreadth2.BreadthType.MAX_CONTENT) ? TrackBreadth2.MAX_CONTENT : null;
				default -> null;
			};

			if (basicSize == null) {
				return null;
			}
		}

		return basicSize;
	}

	/**
	 * TRACK_SIZE tries minmax with an intrinsic minimum and any maximum, then fit-content.
	 * FIXED_SIZE tries minmax with a percentage-type minimum and any maximum, then minmax with an
	 * intrinsic minimum and a percentage-type maximum, so at least one side must be fixed.
	 */
	private TrackBreadth parseFunctionTrackSize(CSSValueImpl token, TrackSize.TrackKind trackKind) {
		if (token == null || !token.isFunction()) {
			return null;
		}
		TrackBreadth trackBreadth = null;
		switch (trackKind) {
			case TRACK_SIZE -> {
				trackBreadth = parseMinmax(token, TrackBreadth2.INTRINSIC_TYPES, TrackBreadth2.ALL_TYPES);
				if (trackBreadth != null) {
					return trackBreadth;
				}
				trackBreadth = parseFitContent(token);
				if (trackBreadth != null) {
					return trackBreadth;
				}
			}
			case FIXED_SIZE -> {
				trackBreadth = parseMinmax(token, TrackBreadth2.PERCENTAGE_TYPES, TrackBreadth2.ALL_TYPES);
				if (trackBreadth != null) {
					return trackBreadth;
				}
				trackBreadth = parseMinmax(token, TrackBreadth2.INTRINSIC_TYPES, TrackBreadth2.PERCENTAGE_TYPES);
				if (trackBreadth != null) {
					return trackBreadth;
				}
			}
		}
		return null;
	}

	/**
	 * Requires exactly two arguments, each accepted by its own allowed set; for example,
	 * minmax(100px, 1fr) passes with ALL_TYPES as the maximum set.
	 */
	private TrackBreadth parseMinmax(CSSValueImpl token, Set<TrackBreadth2.BreadthType> minBreadthKinds, Set<TrackBreadth2.BreadthType> maxBreadthKinds) {
		String functionName = token.getFunctionName();
		if (functionName == null || !functionName.equals("minmax")) {
			return null;
		}
		token = token.getFunctionParams();
		if (token == null || token.getItemCount() != 2) {
			return null;
		}
		CSSValueImpl minToken = token.getItemAt(0);
		CSSValueImpl maxToken = token.getItemAt(1);
		if (minToken == null || maxToken == null) {
			return null;
		}
		TrackBreadth2 minBreadth = parseBasicSize(minToken, minBreadthKinds);
		if (minBreadth == null) {
			return null;
		}
		TrackBreadth2 maxBreadth = parseBasicSize(maxToken, maxBreadthKinds);
		if (maxBreadth == null) {
			return null;
		}
		return valueFactory.minMax(minBreadth, maxBreadth);
	}

	/**
	 * fit-content accepts a single length, percentage or calc() argument and nothing else.
	 */
	private TrackBreadth parseFitContent(CSSValueImpl token) {
		String functionName = token.getFunctionName();
		if (functionName == null || !functionName.equals("fit-content")) {
			return null;
		}
		token = token.getFunctionParams();
		if (token == null || token.getItemCount() != 1) {
			return null;
		}
		CSSValueImpl limitToken = token.getItemAt(0);
		if (limitToken == null || !limitToken.isLengthOrPercentage() && !limitToken.isCalcFunction()) {
			return null;
		}
		return valueFactory.fitContent(styleContext.getLengthFactory().createLength(limitToken));
	}

	private GridAreas resolveAreas(BlockBox containerBox, CssProperty propId) {
		GridAreas areas = parseAreas(containerBox, propId);
		return areas != null ? areas : GridAreas.EMPTY;
	}

	/**
	 * A value whose identifier code is 1 means no areas. Each row item must have primitive type
	 * 19, and its string is collected as one row.
	 */
	private GridAreas parseAreas(BlockBox boxView, CssProperty propId) {
		CSSValueImpl rowsValue = boxView.getCSSValue(propId);
		if (rowsValue == null || rowsValue.getNumericalStringValue() == 1) {
			return null;
		}
		int itemCount = rowsValue.getItemCount();
		templateAreas.clear();

		for (int index = 0; index < itemCount; ++index) {
			CSSValueImpl rowToken = rowsValue.getItemAt(index);
			short tokenType = rowToken.getPrimitiveType();
			if (tokenType != 19) {
				return null;
			}

			String rowName = rowToken.getStringValue();
			templateAreas.add(rowName);
		}

		if (templateAreas.isEmpty()) {
			return null;
		}
		return buildAreas(templateAreas);
	}

	/**
	 * Every row must tokenize and have the same number of cells as the first; "a b" followed by
	 * "a" rejects the template.
	 */
	private GridAreas buildAreas(ArrayList<String> areaList) {
		String firstRow = areaList.get(0);
		String[] areaRow = tokenizeArea(firstRow);
		if (areaRow == null) {
			return null;
		}
		int rowLength = areaRow.length;
		String[][] areaNames = new String[areaList.size()][];
		areaNames[0] = areaRow;

		for (int index = 1; index < areaList.size(); ++index) {
			String rowString = areaList.get(index);
			areaRow = tokenizeArea(rowString);
			if (areaRow == null || areaRow.length != rowLength) {
				return null;
			}

			areaNames[index] = areaRow;
		}

		return buildAreaMap(areaNames);
	}

	/**
	 * Token type 1 adds the token text, and type 2 adds a single "." whatever its text. Type 3 or
	 * any other type rejects the row, and 0 ends it. A null, empty or token-less row gives null.
	 */
	private String[] tokenizeArea(String rowString) {
		if (rowString == null || rowString.isEmpty()) {
			return null;
		}

		tokenizer.reset(rowString);
		parsedTokens.clear();
		for (int tokenType = tokenizer.nextTokenType(); tokenType != 0; tokenType = tokenizer.nextTokenType()) {
			switch (tokenType) {
				case 1 -> {
					String token = tokenizer.getToken();
					parsedTokens.add(token);
				}
				case 2 -> {
					parsedTokens.add(".");
				}
				case 3 -> {
					return null;
				}
				default -> {
					return null;
				}
			}
		}

		if (parsedTokens.isEmpty()) {
			return null;
		}
		String[] rowArray = parsedTokens.toArray(new String[parsedTokens.size()]);
		return rowArray;
	}

	/**
	 * Scans each row left to right and takes runs of equal names as one area; "." cells are
	 * skipped. A name seen before must continue from the previous row with the same start and end
	 * columns, or the template is rejected. For example, rows "a a ." and "a a b" give a over
	 * columns 0–1, advanced once, and b at row 1, column 2. Rows "a b a" are rejected because the
	 * second run of a finds the area already on the current row. LinkedHashMap keeps areas in the
	 * order they first appear.
	 */
	private GridAreas buildAreaMap(String[][] areaNames) {
		Map<String, GridLineSpan> namedAreas = new LinkedHashMap<>();
		for (int rowIndex = 0; rowIndex < areaNames.length; ++rowIndex) {
			String[] row = areaNames[rowIndex];
			int columnIndex = 0;

			while (true) {
				String areaName = row[columnIndex];
				if (!areaName.equals(".")) {
					int startColumn = columnIndex;

					while (true) {
						++columnIndex;
						if (columnIndex >= row.length || !row[columnIndex].equals(areaName)) {
							int endColumn = columnIndex - 1;
							GridLineSpan area = namedAreas.get(areaName);
							if (area != null) {
								// an area may only continue directly below its previous row with the same columns
								if (area.getPosition() != rowIndex - 1 || area.getStart() != startColumn || area.getEnd() != endColumn) {
									return null;
								}

								area.advance();
								break;
							}

							namedAreas.put(areaName, GridLineSpan.create(areaName, startColumn, rowIndex, endColumn));
							break;
						}
					}
				} else {
					++columnIndex;
				}

				if (columnIndex >= row.length) {
					break;
				}
			}
		}

		return GridAreas.of(areaNames, namedAreas);
	}

	private GridAutoFlow resolveAutoFlow(BlockBox containerBox, CssProperty propId) {
		GridAutoFlow flow = parseAutoFlow(containerBox, propId);
		return flow != null ? flow : GridAutoFlow.ROW;
	}

	/**
	 * Two keywords are accepted in either order when one has code 463: "463 455" and "455 463"
	 * both give ROW_DENSE, and two 463s give null and fall back to ROW.
	 */
	private GridAutoFlow parseAutoFlow(BlockBox boxView, CssProperty propId) {
		GridAutoFlow autoFlow;
		CSSValueImpl flowValue = boxView.getCSSValue(propId);
		if (flowValue == null) {
			return null;
		}
		short firstIdent;
		short secondIdent;
		int itemCount = flowValue.getItemCount();
		if (itemCount == 1) {
			firstIdent = flowValue.getItemAt(0).getNumericalStringValue();
			autoFlow = flowFromKeyword(firstIdent);
		} else if (itemCount == 2) {
			CSSValueImpl firstToken = flowValue.getItemAt(0);
			CSSValueImpl secondToken = flowValue.getItemAt(1);
			firstIdent = firstToken.getNumericalStringValue();
			secondIdent = secondToken.getNumericalStringValue();
			if (secondIdent == 463) {
				autoFlow = denseFlowFromKeyword(firstIdent);
			} else if (firstIdent == 463) {
				autoFlow = denseFlowFromKeyword(secondIdent);
			} else {
				autoFlow = null;
			}
		} else {
			autoFlow = null;
		}
		return autoFlow;
	}

	private GridAutoFlow flowFromKeyword(short ident) {
		return switch (ident) {
			case 455 -> GridAutoFlow.ROW;
			case 444 -> GridAutoFlow.COLUMN;
			case 463 -> GridAutoFlow.ROW_DENSE;
			default -> null;
		};
	}

	private GridAutoFlow denseFlowFromKeyword(short ident) {
		return switch (ident) {
			case 455 -> GridAutoFlow.ROW_DENSE;
			case 444 -> GridAutoFlow.COLUMN_DENSE;
			default -> null;
		};
	}

	/**
	 * Each of the four line properties falls back to GridPlacement2.AUTO_PLACEMENT on its own when
	 * it is absent or invalid.
	 */
	public void applyItemPlacement(BlockBox boxView, GridPlacement gridItem) {
		GridPlacement2 columnStart = resolveLinePlacement(boxView, CssProperty.GRID_COLUMN_START);
		GridPlacement2 columnEnd = resolveLinePlacement(boxView, CssProperty.GRID_COLUMN_END);
		GridPlacement2 rowStart = resolveLinePlacement(boxView, CssProperty.GRID_ROW_START);
		GridPlacement2 rowEnd = resolveLinePlacement(boxView, CssProperty.GRID_ROW_END);
		gridItem.setPlacements(columnStart, columnEnd, rowStart, rowEnd);
	}

	private GridPlacement2 resolveLinePlacement(BlockBox boxView, CssProperty propId) {
		GridPlacement2 placement = parseLinePlacement(boxView, propId);
		return placement != null ? placement : GridPlacement2.AUTO_PLACEMENT;
	}

	/**
	 * A value whose identifier code is 2 means automatic placement. One, two or three items go to
	 * separate parsers, and any other count is rejected.
	 */
	private GridPlacement2 parseLinePlacement(BlockBox boxView, CssProperty propId) {
		CSSValueImpl placementValue = boxView.getCSSValue(propId);
		if (placementValue == null || placementValue.getNumericalStringValue() == 2) {
			return null;
		}
		GridPlacement2 placement;
		switch (placementValue.getItemCount()) {
			case 1 -> {
				CSSValueImpl token = placementValue.getItemAt(0);
				placement = parseSingleLine(token);
			}
			case 2 -> placement = parseTwoValuePlacement(placementValue);
			case 3 -> placement = parseThreeValuePlacement(placementValue);
			default -> placement = null;
		}

		return placement;
	}

	/**
	 * A single identifier must be a valid line name; a single number must be non-zero. Any other
	 * token is rejected.
	 */
	private GridPlacement2 parseSingleLine(CSSValueImpl token) {
		if (token.isIdentifier()) {
			String spanLine = token.getStringValue();
			if (!LineNames.isValidLineName(spanLine)) {
				return null;
			}
			return GridPlacement2.named(spanLine);
		}
		if (token.isNumber()) {
			int position = token.getIntegerValue(0);
			return position == 0 ? null : GridPlacement2.indexed(position, null);
		}
		return null;
	}

	private GridPlacement2 parseTwoValuePlacement(CSSValueImpl placementValue) {
		if (!scanPlacementTokens(placementValue)) {
			return null;
		}
		if (hasSpanKeyword) {
			if (hasSpanCount) {
				return spanCount <= 0 ? null : GridPlacement2.spanning(spanCount, null);
			} else {
				return hasLineName ? GridPlacement2.spanning(1, spanLineName) : null;
			}
		} else if (hasSpanCount && hasLineName) {
			return spanCount == 0 ? null : GridPlacement2.indexed(spanCount, spanLineName);
		} else {
			return null;
		}
	}

	/**
	 * All three parts are required: the span keyword, a positive count and a line name, as in
	 * "span 2 name".
	 */
	private GridPlacement2 parseThreeValuePlacement(CSSValueImpl placementValue) {
		if (!scanPlacementTokens(placementValue)) {
			return null;
		}
		if (hasSpanKeyword && hasSpanCount && hasLineName && spanCount > 0) {
			return GridPlacement2.spanning(spanCount, spanLineName);
		} else {
			return null;
		}
	}

	/**
	 * Resets the flags, then records at most one number, one span keyword and one other
	 * identifier; a second of any kind rejects the value. Tokens that are neither numbers nor
	 * identifiers are passed over.
	 */
	private boolean scanPlacementTokens(CSSValueImpl placementValue) {
		spanCount = 0;
		hasSpanCount = false;
		spanLineName = null;
		hasLineName = false;
		hasSpanKeyword = false;
		int itemCount = placementValue.getItemCount();

		for (int index = 0; index < itemCount; ++index) {
			CSSValueImpl token = placementValue.getItemAt(index);
			if (token.isNumber()) {
				if (hasSpanCount) {
					return false;
				}

				hasSpanCount = true;
				spanCount = token.getIntegerValue(0);
			} else if (token.isIdentifier()) {
				String identifier = token.getStringValue();
				if (identifier == null || identifier.isEmpty()) {
					return false;
				}
				if (identifier.equals("span")) {
					if (hasSpanKeyword) {
						return false;
					}

					hasSpanKeyword = true;
				} else {
					if (hasLineName) {
						return false;
					}

					hasLineName = true;
					spanLineName = identifier;
				}
			}
		}
		return true;
	}

	/**
	 * With no auto repeat, the first track list is used as is. Otherwise the repeat count is
	 * computed from the container sizes and then capped, and the list is rebuilt as leading +
	 * repeated × count + trailing. For autoFit, the offsets mark the repeated block; with 2
	 * leading tracks, 3 repeated tracks and a count of 4, they are 2 and 14.
	 */
	public TrackList2 resolveItemTracks(BlockBox containerBox, GridStyle gridData, boolean radialAxis, ItemSizing itemSizing) {
		if (containerBox == null || gridData == null) {
			return null;
		}
		TrackListTemplate trackListTemplate = radialAxis ? gridData.getJustifyItems() : gridData.getAlignItems();
		AutoRepeat autoRepeat = trackListTemplate.getAutoRepeatTracks();
		if (autoRepeat == null) {
			return trackListTemplate.getFirstTracks();
		}
		TrackList2 leadingTracks = trackListTemplate.getFirstTracks();
		TrackList2 repeatedTracks = autoRepeat.getTracks();
		TrackList2 trailingTracks = trackListTemplate.getLastTracks();
		int repeatCount = computeRepeatCount(leadingTracks, repeatedTracks, trailingTracks, containerBox, gridData, radialAxis, itemSizing);
		repeatCount = limitRepeat(repeatedTracks, repeatCount, gridData);
		trackBuilder.clear();
		trackBuilder.addTemplate(leadingTracks);
		trackBuilder.addRepeated(repeatedTracks, repeatCount);
		trackBuilder.addTemplate(trailingTracks);
		if (autoRepeat.isAutoFit()) {
			int startOffset = leadingTracks.getGutterCount();
			int repeatedGutters = repeatedTracks.getGutterCount();
			int totalRepeatGutters = repeatedGutters * repeatCount;
			int endOffset = startOffset + totalRepeatGutters;
			trackBuilder.setStartOffset(startOffset);
			trackBuilder.setEndOffset(endOffset);
		}
		return trackBuilder.build();
	}

	/**
	 * When the base size is known, the larger of it and the getMaxSize value is used and the count
	 * is rounded down. When only the getMaxSize value is known, the count is rounded up. With
	 * neither, the count is 1.
	 */
	private int computeRepeatCount(TrackList2 leadingTracks, TrackList2 repeatedTracks, TrackList2 trailingTracks, BlockBox containerBox, GridStyle gridData, boolean radialAxis, ItemSizing itemSizing) {
		float baseSize = resolveBaseSize(containerBox, radialAxis, itemSizing);
		float maxSize = getMaxSize(containerBox, radialAxis, itemSizing);
		if (!Float.isNaN(baseSize)) {
			if (!Float.isNaN(maxSize) && maxSize > baseSize) {
				baseSize = maxSize;
			}

			return fitRepeatCount(leadingTracks, repeatedTracks, trailingTracks, gridData, radialAxis, baseSize, true);
		} else {
			return !Float.isNaN(maxSize) ? fitRepeatCount(leadingTracks, repeatedTracks, trailingTracks, gridData, radialAxis, maxSize, false) : 1;
		}
	}

	/**
	 * Space left after the leading and trailing tracks is filled with copies of the repeated
	 * tracks, each copy costing its size plus one gap. For example, 500 available with leading
	 * tracks of 100, none trailing, repeated tracks of 100 and a gap of 10 give (400 - 100) / 110
	 * ≈ 2.73, so 1 + 2 = 3 when rounding down or 1 + 3 = 4 when rounding up. Any size that cannot
	 * be resolved, or a lack of room, gives 1.
	 */
	private int fitRepeatCount(TrackList2 leadingTracks, TrackList2 repeatedTracks, TrackList2 trailingTracks, GridStyle gridData, boolean radialAxis, float availableSize, boolean useIntegerRepeats) {
		if (FloatUtils.isNotSignificantlyGreater(availableSize, 0.0F)) {
			return 1;
		}
		float leadingSize = sumTrackSizes(leadingTracks, availableSize, gridData, useIntegerRepeats, radialAxis);
		if (Float.isNaN(leadingSize)) {
			return 1;
		}
		float trailingSize = sumTrackSizes(trailingTracks, availableSize, gridData, useIntegerRepeats, radialAxis);
		if (Float.isNaN(trailingSize)) {
			return 1;
		}
		float remainingSpace = availableSize - leadingSize - trailingSize;
		if (FloatUtils.isNotSignificantlyGreater(remainingSpace, 0.0F)) {
			return 1;
		}
		float repeatedSize = sumTrackSizes(repeatedTracks, availableSize, gridData, useIntegerRepeats, radialAxis);
		if (Float.isNaN(repeatedSize)) {
			return 1;
		}
		// Raising the repeated size to at least 1 keeps the divisor below positive even when the
		// gap is 0.
		if (FloatUtils.isNotSignificantlyGreater(repeatedSize, 1.0F)) {
			repeatedSize = 1.0F;
		}
		if (FloatUtils.isNotSignificantlyLess(repeatedSize, remainingSpace)) {
			return 1;
		}
		float repeatGap = radialAxis ? gridData.getColumnGap() : gridData.getRowGap();
		float completeFrames = Math.max(remainingSpace - repeatedSize, 0.0F) / (repeatGap + repeatedSize);
		int repeatCount = 1 + (useIntegerRepeats ? (int) Math.floor(completeFrames) : (int) Math.ceil(completeFrames));
		if (repeatCount <= 1) {
			return 1;
		}
		return Math.min(repeatCount, gridData.getMaxTracks());
	}

	/**
	 * Adds each track's resolved size plus one gap between each pair of tracks; three 100px tracks
	 * with a gap of 10 give 320. One track that cannot be resolved makes the sum NaN.
	 */
	private float sumTrackSizes(TrackList2 trackList, float availableSize, GridStyle gridData, boolean useIntegerRepeats, boolean radialAxis) {
		if (trackList == null) {
			return 0.0F;
		}

		int gutterCount = trackList.getGutterCount();
		if (gutterCount == 0) {
			return 0.0F;
		}
		float totalSize = 0.0F;
		for (int index = 0; index < gutterCount; ++index) {
			TrackSize sizeRange = trackList.getGutter(index);
			float trackSize = trackSizeFor(sizeRange, availableSize, useIntegerRepeats);
			if (Float.isNaN(trackSize)) {
				return Float.NaN;
			}
			totalSize += trackSize;
		}
		if (gutterCount > 1) {
			float gapValue = radialAxis ? gridData.getColumnGap() : gridData.getRowGap();
			totalSize += gapValue * (gutterCount - 1);
		}
		return totalSize;
	}

	/**
	 * In round-down mode the breadth from getBreadthFor(DEFAULT_FALLBACK) is preferred when it is
	 * a length or percentage; otherwise resolveBreadth() is used. A track with neither gives NaN.
	 * Sizes FloatUtils does not judge significantly above 1 are raised to 1.
	 */
	private float trackSizeFor(TrackSize sizeRange, float availableSize, boolean useIntegerRepeats) {
		float trackSize = Float.NaN;
		TrackBreadth2 preferredBreadth = null;
		if (useIntegerRepeats) {
			preferredBreadth = sizeRange.getBreadthFor(TrackSize.FallbackPolicy.DEFAULT_FALLBACK);
		}

		if (preferredBreadth != null && preferredBreadth.isLengthPercentage()) {
			trackSize = preferredBreadth.resolveLength(availableSize);
		} else {
			TrackBreadth2 primaryBreadth = sizeRange.resolveBreadth();
			if (primaryBreadth != null && primaryBreadth.isLengthPercentage()) {
				trackSize = primaryBreadth.resolveLength(availableSize);
			}
		}
		if (Float.isNaN(trackSize)) {
			return Float.NaN;
		}

		if (FloatUtils.isNotSignificantlyGreater(trackSize, 1.0F)) {
			trackSize = 1.0F;
		}
		return trackSize;
	}

	/**
	 * A count of 1 or less is returned as is. Otherwise the count is capped at maxTracks and then
	 * at the number of whole copies that fit in maxTracks. With a cap of 1000 and 3 tracks per
	 * copy, a count of 500 (1500 tracks) becomes 333, and a count of 50 stays 50. The long product
	 * avoids int overflow.
	 */
	private int limitRepeat(TrackList2 repeatedTracks, int repeatCount, GridStyle gridData) {
		if (repeatCount <= 1) {
			return repeatCount;
		} else {
			int gutterCount = repeatedTracks.getGutterCount();
			if (gutterCount == 0) {
				return 1;
			}
			int maxTracks = gridData.getMaxTracks();
			if (repeatCount > maxTracks) {
				repeatCount = maxTracks;
			}
			if ((long) gutterCount * (long) repeatCount > (long) maxTracks) {
				repeatCount = maxTracks / gutterCount;
				return Math.max(repeatCount, 1);
			} else {
				return repeatCount;
			}
		}
	}

	/**
	 * The getSize value is lowered to the getMaxDefinite/getMaxSize value and then raised to at
	 * least the getMinLimit value. Without a finite getSize value, the getMaxSize value is used
	 * alone, or NaN when that is not finite either.
	 */
	private float resolveBaseSize(BlockBox containerBox, boolean radialAxis, ItemSizing itemSizing) {
		float minSize = getMinSize(containerBox, radialAxis, itemSizing);
		float fixedSize = getFixedSize(containerBox, radialAxis, itemSizing);
		if (Float.isFinite(minSize)) {
			return clampSize(minSize, getMaxSize(containerBox, radialAxis, itemSizing), fixedSize);
		} else {
			return Float.isFinite(fixedSize) ? fixedSize : Float.NaN;
		}
	}

	/**
	 * These three size getters all query itemSizing on the axis opposite radialAxis, and each
	 * returns NaN when its definite flag is false.
	 */
	private float getMinSize(BlockBox containerBox, boolean radialAxis, ItemSizing itemSizing) {
		return !itemSizing.isDefinite(!radialAxis) ? Float.NaN : itemSizing.getSize(!radialAxis);
	}

	private float getMaxSize(BlockBox containerBox, boolean radialAxis, ItemSizing itemSizing) {
		return !itemSizing.getDefiniteFlag(!radialAxis) ? Float.NaN : itemSizing.getMinLimit(!radialAxis);
	}

	private float getFixedSize(BlockBox containerBox, boolean radialAxis, ItemSizing itemSizing) {
		return !itemSizing.getMaxDefinite(!radialAxis) ? Float.NaN : itemSizing.getMaxSize(!radialAxis);
	}

	private float clampSize(float sizeValue, float minBound, float maxBound) {
		if (Float.isFinite(maxBound) && sizeValue > maxBound) {
			sizeValue = maxBound;
		}
		if (Float.isFinite(minBound) && sizeValue < minBound) {
			sizeValue = minBound;
		}
		return sizeValue;
	}

	public LineNameMap buildLineMap(TrackList2 trackList, GridAreas gridAreas, boolean explicitAreasOnly) {
		if (trackList == null || gridAreas == null) {
			return null;
		}

		if (trackList.isSingleAutoTrack() && !gridAreas.hasAreaNames()) {
			return null;
		}
		lineBuilder.reset();
		int trackCount = trackList.getTrackCount();

		int trackIndex;
		for (trackIndex = 0; trackIndex < trackCount; ++trackIndex) {
			LineNames lineNamesGroup = trackList.getTrack(trackIndex);
			int nameCount = lineNamesGroup.getCount();

			for (int nameIndex = 0; nameIndex < nameCount; ++nameIndex) {
				String lineName = lineNamesGroup.getName(nameIndex);
				lineBuilder.add(lineName, trackIndex);
			}
		}
		trackCount = gridAreas.getAreaNameCount();

		// every named area implicitly defines "<name>-start" and "<name>-end" lines
		for (trackIndex = 0; trackIndex < trackCount; ++trackIndex) {
			String areaName = gridAreas.getAreaName(trackIndex);
			GridLineSpan lineSpan = gridAreas.getArea(areaName);
			int startLine;
			int endLine;
			if (explicitAreasOnly) {
				startLine = lineSpan.getStart();
				endLine = lineSpan.getEnd() + 1;
			} else {
				startLine = lineSpan.getInitialPosition();
				endLine = lineSpan.getPosition() + 1;
			}
			lineBuilder.add(areaName + SUFFIX_START, startLine);
			lineBuilder.add(areaName + SUFFIX_END, endLine);
		}

		return lineBuilder.build();
	}

	/**
	 * Walks only the direct children that are grid items, in sibling order. A null filter keeps
	 * every grid item. The result is null, not an empty list, when nothing matches.
	 */
	public ArrayList<GridItemBox> filterGridItems(BlockBox containerBox, ArrayList<GridItemBox> targetList, Predicate<GridItemBox> itemFilter) {
		ArrayList<GridItemBox> filteredList = null;
		for (BlockBox currentBox = containerBox.getFirstChild(); currentBox != null; currentBox = currentBox.getNextSibling()) {
			if (currentBox.isGridItem()) {
				GridItemBox gridItemBox = (GridItemBox) currentBox;
				if (itemFilter == null || itemFilter.test(gridItemBox)) {
					if (filteredList == null) {
						filteredList = new ArrayList<>();
					}
					filteredList.add(gridItemBox);
				}
			}
		}
		return filteredList;
	}

	/**
	 * The first offset on the axis opposite horizontalAxis is the main key: the smallest wins when
	 * forward and the largest when not. Ties go to the smallest offset on the other axis in both
	 * directions, and full ties keep the earlier sibling.
	 */
	public GridItemBox findEarliestItem(BlockBox containerBox, boolean forward, boolean horizontalAxis) {
		BlockBox currentBox = containerBox.getFirstChild();
		if (currentBox == null) {
			return null;
		}

		GridItemBox earliestItem = null;
		int earliestLine = 0;
		int earliestSecondaryLine = 0;

		while (true) {
			if (currentBox.isGridItem()) {
				GridItemBox gridItemBox = (GridItemBox) currentBox;
				GridPlacement gridPlacement = gridItemBox.getGridItemData();
				int lineStart = gridPlacement.getFirstOffsetOnAxis(!horizontalAxis);
				int lineEnd = gridPlacement.getFirstOffsetOnAxis(horizontalAxis);
				if (earliestItem == null) {
					earliestItem = gridItemBox;
					earliestLine = lineStart;
					earliestSecondaryLine = lineEnd;
				} else {
					boolean isEarlier = forward ? lineStart < earliestLine : lineStart > earliestLine;
					if (isEarlier) {
						earliestItem = gridItemBox;
						earliestLine = lineStart;
						earliestSecondaryLine = lineEnd;
					} else if (lineStart == earliestLine && lineEnd < earliestSecondaryLine) {
						earliestItem = gridItemBox;
						earliestSecondaryLine = lineEnd;
					}
				}
			}

			currentBox = currentBox.getNextSibling();
			if (currentBox == null) {
				break;
			}
		}

		return earliestItem;
	}

	public Map<Integer, ArrayList<GridItemBox>> groupByStart(ArrayList<GridItemBox> itemList, boolean startAxis, boolean horizontalAxis) {
		return groupByStartInRange(itemList, startAxis, horizontalAxis, 0, Integer.MAX_VALUE);
	}

	/**
	 * Keeps items whose line falls in the half-open range [rangeStart, rangeEnd) and groups them
	 * by that line, with groups in the order their lines first occur. The result is null when the
	 * list is empty or nothing falls in the range.
	 */
	public Map<Integer, ArrayList<GridItemBox>> groupByStartInRange(ArrayList<GridItemBox> itemList, boolean startAxis, boolean horizontalAxis, int rangeStart, int rangeEnd) {
		if (itemList == null || itemList.isEmpty()) {
			return null;
		}

		Map<Integer, ArrayList<GridItemBox>> groupedItems = null;

		for (int index = 0; index < itemList.size(); ++index) {
			GridItemBox gridItemBox = itemList.get(index);
			GridPlacement gridPlacement = gridItemBox.getGridItemData();
			int lineNumber = gridPlacement.getLineOnAxis(startAxis, horizontalAxis);
			if (lineNumber >= rangeStart && lineNumber < rangeEnd) {
				if (groupedItems == null) {
					groupedItems = new LinkedHashMap<>();
				}
				ArrayList<GridItemBox> groupList = groupedItems.get(lineNumber);
				if (groupList == null) {
					groupList = new ArrayList<>();
					groupedItems.put(lineNumber, groupList);
				}
				groupList.add(gridItemBox);
			}
		}

		return groupedItems;
	}

	/**
	 * Keeps items for which resolveAlignSelf or resolveAlignContent reports isBaseline on the
	 * given axis; the result is null when none do.
	 */
	public ArrayList<GridItemBox> filterSpanningItems(ArrayList<GridItemBox> itemList, boolean startAxis, boolean horizontalAxis) {
		ArrayList<GridItemBox> resultList = null;

		if (itemList != null) {
			for (GridItemBox gridItemBox : itemList) {
				if (gridItemBox.resolveAlignSelf(startAxis).isBaseline(horizontalAxis) || gridItemBox.resolveAlignContent(startAxis).isBaseline(horizontalAxis)) {
					if (resultList == null) {
						resultList = new ArrayList<>();
					}
					resultList.add(gridItemBox);
				}
			}
		}
		return resultList;
	}

	public void alignItemGroups(ArrayList<GridItemBox> itemList, boolean horizontalAxis) {
		Map<Integer, ArrayList<GridItemBox>> groupedItems = groupByStart(itemList, false, horizontalAxis);
		if (groupedItems == null) {
			return;
		}

		// Align the items of each group to the largest size in that group
		for (ArrayList<GridItemBox> group : groupedItems.values()) {
			float maxSize = maxItemSize(group, horizontalAxis); // Find the maximum size among grouped items
			adjustItems(group, maxSize, horizontalAxis); // Offset the items by their difference to the maximum size
		}
	}

	/**
	 * Starts from 0, so the result is never negative, and an empty or null list gives 0.
	 */
	public float maxItemSize(ArrayList<GridItemBox> itemList, boolean horizontalAxis) {
		float maxSize = 0.0F;
		if (itemList != null) {
			for (GridItemBox item : itemList) {
				float itemSize = itemBoxSize(item, horizontalAxis);
				maxSize = Math.max(maxSize, itemSize);
			}
		}
		return maxSize;
	}

	/**
	 * Each item's offset is the target minus its own size; with a group maximum of 20, an item of
	 * size 12 gets an offset of 8.
	 */
	private void adjustItems(ArrayList<GridItemBox> itemList, float targetSize, boolean horizontalAxis) {
		if (itemList != null) {
			for (GridItemBox item : itemList) {
				// Calculate the difference between the targetSize and the current item's size
				float additionalOffset = targetSize - itemBoxSize(item, horizontalAxis);
				item.setResolvedOffset(additionalOffset); // Apply the difference as the item's offset
			}
		}
	}

	/**
	 * On the horizontal axis the size is the item's line bottom. Otherwise it is the margin-box
	 * height minus the line bottom: a 30px item with a line bottom of 12 gives 18.
	 */
	public float itemBoxSize(GridItemBox item, boolean horizontalAxis) {
		float boxSize;
		if (horizontalAxis) {
			boxSize = InlineBaselineKt.getLineBottom(item);
		} else {
			float totalHeight = item.getMarginBoxHeight();
			float lineBottom = InlineBaselineKt.getLineBottom(item);
			boxSize = totalHeight - lineBottom;
		}
		return boxSize;
	}

}
