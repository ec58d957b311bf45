/*
 * Turns a grid container's CSS template properties into track lists stored on a GridLayout3,
 * expands auto-fill and auto-fit repeats against the container's sizes, and parses each item's
 * line-placement properties into spans. It also builds name-to-line indexes, groups items by track
 * for baseline alignment, and formats placements back to text. The track builders, name and track
 * buffers and the span scratch fields are instance state reused across calls, so calls are not
 * reentrant. buildTemplate must fill a GridLayout3 before resolveTrackLayout reads its track lists
 * back. reset clears the builders, parser and buffers but leaves placement and the span scratch
 * fields as they are.
 */
package com.dallator.xml.core.view.grid;

import com.dallator.css.CssFunction;
import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.CssValueExt.OperatorType;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.css.grid.GridParser;
import com.dallator.css.grid.NamedArea;
import com.dallator.css.grid.NamedGrid;
import com.dallator.util.FloatTolerance;
import com.dallator.util.dom.NodeUtils;
import com.dallator.xml.core.view.layout.BoxContextHolder;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Builds grid-template and resolves placements for grid containers.
 */
public final class GridTemplateResolver extends BoxContextHolder {
    /**
     * Lower bound for the value gapSize returns: a container with few children still gets 10000.
     */
    static final int MAX_IMPLICIT_TRACKS = 10000;
    /**
     * Added to the child count in gapSize, so 12000 children give 12100.
     */
    static final int TRACK_MARGIN = 100;
    /**
     * Snap target for computed track lengths that come out within FloatTolerance of one; both
     * trackLengthFor and computeRepeatsForLength replace near-one values with exactly this.
     */
    static final float DEFAULT_FLEX_FACTOR = 1.0f;

    /**
     * Shared by both track builders and by every parse method that creates line names, breadths,
     * track sizes and line positions, so reset must clear it along with them.
     */
    private final GridValueFactory trackFactory;
    /**
     * Accumulates top-level layouts in buildTrackLayout and the final expanded layout in
     * resolveTrackLayout; each of those resets it before use.
     */
    private final TrackListBuilder columnBuilder;
    /**
     * Kept apart from columnBuilder because buildPlainTracks fills it with the contents of a
     * repeat() while buildTrackLayout is still mid-way through columnBuilder; sharing one builder
     * would wipe the outer layout.
     */
    private final TrackListBuilder rowBuilder;
    /**
     * Scratch list refilled by parseLineNames for each bracket group before the names are handed
     * to trackFactory.
     */
    private final ArrayList<String> nameBuffer;
    private final ArrayList<TrackSize3> trackBuffer;
    private final GridParser gridParser;
    /**
     * Returned by getPlacement and never cleared by reset.
     */
    private final GridLayout2 placement;
    private final LineNameMapBuilder areaTable;
    /**
     * These five fields are written only by parseLinePosition and are read right after it returns
     * by parseLinePairPosition and parseNamedSpanPosition.
     */
    private int spanValue;
    private boolean hasSpanNumber;
    private String identName;
    private boolean hasIdent;
    private boolean hasSpanKeyword;

    public GridTemplateResolver(final ViewRoot viewRoot) {
        super(viewRoot);
        trackFactory = new GridValueFactory();
        columnBuilder = new TrackListBuilder(trackFactory);
        rowBuilder = new TrackListBuilder(trackFactory);
        nameBuffer = new ArrayList<>();
        trackBuffer = new ArrayList<>();
        gridParser = new GridParser();
        placement = new GridLayout2();
        areaTable = new LineNameMapBuilder();
    }

    public GridLayout2 getPlacement() {
        return placement;
    }

    /**
     * Clears builders, buffers and parser state so a new container starts from nothing; placement
     * and the span scratch fields are not touched.
     */
    public void reset() {
        trackFactory.reset();
        columnBuilder.reset();
        rowBuilder.reset();
        nameBuffer.clear();
        trackBuffer.clear();
        gridParser.reset();
        areaTable.reset();
    }

    /**
     * Fills the given placement from the container's computed CSS, putting defaults (EMPTY lists,
     * NamedGrid.EMPTY, ROW flow) wherever a property is missing or invalid rather than leaving
     * null.
     */
    public void buildTemplate(final LayoutBox gridBox, final GridLayout3 placement) {
        // If direction is RTL, then the grid is reversed
        // so that the start will coincide with the right-side
        placement.setReversed(!gridBox.isDirectionLtr());
        // Set before the template track lists, whose integer repeat() counts are clamped through
        // placement.getSpan while they are parsed.
        placement.setLimit(gapSize(gridBox));
        placement.setTrackTemplate(areaMap(gridBox, CssProperty.GRID_TEMPLATE_AREAS));
        placement.setAutoFlow(autoFlow(gridBox, CssProperty.GRID_AUTO_FLOW));
        // The boolean selects the column axis for repeat clamping; rows pass false on the next
        // line.
        placement.setJustifyItems(templateTrackList(gridBox, placement, CssProperty.GRID_TEMPLATE_COLUMNS, true));
        placement.setAlignItems(templateTrackList(gridBox, placement, CssProperty.GRID_TEMPLATE_ROWS, false));
        placement.setJustifyContent(trackList(gridBox, CssProperty.GRID_AUTO_COLUMNS));
        placement.setAlignContent(trackList(gridBox, CssProperty.GRID_AUTO_ROWS));
    }

    /**
     * Takes the larger of the fixed floor and the child count plus margin, e.g. 50 children give
     * 10000 and 20000 children give 20100.
     */
    private int gapSize(LayoutBox gridBox) {
        return Math.max(MAX_IMPLICIT_TRACKS, NodeUtils.getChildCount(gridBox.getElement()) + TRACK_MARGIN);
    }

    /**
     * Maps an invalid or absent template to TrackList2.EMPTY so callers never see null.
     */
    private TrackList2 templateTrackList(LayoutBox gridBox, GridLayout3 placement, CssProperty property, boolean isColumnAxis) {
        final TrackList2 trackList = buildTrackList(gridBox, placement, property, isColumnAxis);
        return trackList != null ? trackList : TrackList2.EMPTY;
    }

    /**
     * Returns null for a missing value, the NONE keyword or any invalid part; with an auto-repeat
     * it builds leading, repeat and trailing sections separately, otherwise one layout from every
     * item.
     */
    private TrackList2 buildTrackList(LayoutBox gridBox, GridLayout3 placement, CssProperty property, boolean isColumnAxis) {
        final ComputedValue declaredValue = gridBox.getCssValue(property);
        if (declaredValue == null || declaredValue.isIdentValue(CssKeyword.NONE)) {
            return null;
        }
        // Only the first repeat() whose first argument is auto-fill or auto-fit splits the list.
        final int repeatIndex = findRepeatIndex(declaredValue);
        if (repeatIndex != -1) {
            // Tracks before the auto-repeat are parsed as FIXED_SIZE, which narrows the allowed
            // breadths, and fall back to TrackLayout.EMPTY when the builder produces nothing.
            final TrackLayout leading = buildTrackLayout(declaredValue, 0, repeatIndex, TrackSize3.TrackKind.FIXED_SIZE, TrackLayout.EMPTY, gridBox, placement, isColumnAxis);
            if (leading == null) {
                return null;
            }
            // The auto-repeat body is parsed separately through parseAutoRepeat; a null there
            // discards the whole property.
            final AutoRepeat repeat = parseAutoRepeat(declaredValue.getItemAt(repeatIndex));
            if (repeat == null) {
                return null;
            }
            // Trailing tracks start just after the repeat item and run to the end, under the same
            // FIXED_SIZE rules.
            final TrackLayout trailing = buildTrackLayout(declaredValue, repeatIndex + 1, declaredValue.getItemCount(), TrackSize3.TrackKind.FIXED_SIZE, TrackLayout.EMPTY, gridBox, placement, isColumnAxis);
            return trailing == null ? null : TrackList2.withRepeat(leading, repeat, trailing);
        }
        // Without an auto-repeat every breadth type is allowed and at least one track size is
        // required; the null fallback is unused for TRACK_SIZE.
        final TrackLayout layout = buildTrackLayout(declaredValue, 0, declaredValue.getItemCount(), TrackSize3.TrackKind.TRACK_SIZE, null, gridBox, placement, isColumnAxis);
        return TrackList2.of(layout);
    }

    /**
     * Scans items left to right, skipping comma separators, and returns the index of the first
     * repeat() with at least three parameters whose first is auto-fill or auto-fit, or -1 when
     * there is none.
     */
    private int findRepeatIndex(ComputedValue values) {
        final int count = values.getItemCount();
        for (int i = 0; i < count; i++) {
            final ComputedValue value = values.getItemAt(i);
            if (value.getOperator() != OperatorType.COMMA) {
                final ComputedValue repeatValues = repeatArguments(value);
                if (repeatValues != null && repeatKeyword(repeatValues) != null) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Reads repeat(auto-fill|auto-fit, tracks): parameter 0 is the keyword and the tracks start at
     * index 1, where buildPlainTracks skips the comma item. Any failure yields null.
     */
    private AutoRepeat parseAutoRepeat(final ComputedValue repeatArgs) {
        final ComputedValue params = repeatArguments(repeatArgs);
        if (params == null) {
            return null;
        }
        final CssKeyword keyword = repeatKeyword(params);
        if (keyword == null) {
            return null;
        }
        // The repeated tracks must be FIXED_SIZE and contain at least one size, or
        // buildPlainTracks returns null.
        final TrackLayout layout = buildPlainTracks(params, 1, params.getItemCount(), TrackSize3.TrackKind.FIXED_SIZE);
        if (layout == null) {
            return null;
        }
        // repeatKeyword already limits the keyword to these two cases, so the default branch only
        // keeps the switch total.
        switch (keyword) {
        case AUTO_FILL:
            return AutoRepeat.autoFill(layout);
        case AUTO_FIT:
            return AutoRepeat.autoFit(layout);
        default:
            return null;
        }
    }

    /**
     * Accepts only an identifier first parameter equal to AUTO_FILL or AUTO_FIT; integer counts
     * and other keywords give null.
     */
    private CssKeyword repeatKeyword(ComputedValue params) {
        if (params == null) {
            return null;
        }
        final ComputedValue argument = params.getItemAt(0);
        if (argument != null && argument.isIdent()) {
            final CssKeyword keyword = argument.getIdentValue();
            return keyword == CssKeyword.AUTO_FILL || keyword == CssKeyword.AUTO_FIT ? keyword : null;
        }
        return null;
    }

    /**
     * Walks items [startIndex, endIndex) into columnBuilder, alternating line-name groups with
     * sizes or integer repeats. The result depends on trackKind: TRACK_SIZE needs at least one
     * size, while FIXED_SIZE substitutes emptyFallback for a null build.
     */
    private TrackLayout buildTrackLayout(ComputedValue layoutValue, int startIndex, int endIndex, TrackSize3.TrackKind trackKind, TrackLayout emptyFallback, LayoutBox grid, GridLayout3 placement, boolean isColumnAxis) {
        // Resetting here means a layout built on an earlier call is no longer being accumulated by
        // the builder.
        columnBuilder.reset();
        // Flag used to detect invalid case with two
        // lineName expressions in a row
        boolean expectingDimension = false;
        boolean hasDimension = false;
        // Sequence check: "[a] 100px [b] 200px" is accepted, but "[a] [b] 100px" returns null at
        // the second group because a size was still expected.
        for (int i = startIndex; i < endIndex; i++) {
            final ComputedValue value = layoutValue.getItemAt(i);
            final GridLineNames lineNames = parseLineNames(value);
            if (lineNames != null) {
                if (expectingDimension) {
                    return null;
                }
                columnBuilder.addTrack(lineNames);
                expectingDimension = true;
            } else {
                final TrackSize3 dimension = parseTrackSize(value, trackKind);
                if (dimension != null) {
                    columnBuilder.addLine(dimension);
                    expectingDimension = false;
                    hasDimension = true;
                } else if (addRepeatEntry(value, trackKind, grid, placement, isColumnAxis)) {
                    expectingDimension = false;
                    hasDimension = true;
                } else {
                    return null;
                }
            }
        }
        // After the loop, a trailing line-name group with no size following it is allowed, e.g.
        // "100px [end]".
        final TrackLayout layout = columnBuilder.build();
        switch (trackKind) {
        case TRACK_SIZE: // Track lists need at least one track size
            return hasDimension ? layout : null;
        case FIXED_SIZE: // Fixed lists fall back to the given layout
            return layout != null ? layout : emptyFallback;
        default:
            return null;
        }
    }

    /**
     * Handles repeat(N, tracks) with a positive integer N. The body is built in rowBuilder and
     * then added N times to columnBuilder after clamping; repeat(0, ...), a non-integer first
     * argument or an invalid body returns false.
     */
    private boolean addRepeatEntry(ComputedValue repeatEntry, TrackSize3.TrackKind trackKind, LayoutBox gridBox, GridLayout3 placement, boolean isColumnAxis) {
        final ComputedValue params = repeatArguments(repeatEntry);
        if (params == null) {
            return false;
        }
        final ComputedValue countArg = params.getItemAt(0);
        // auto-fill and auto-fit are identifiers, not integers, so they fail here and fall through
        // to return false.
        if (countArg != null && countArg.isInteger()) {
            final int count = countArg.getIntegerValue(0);
            if (count <= 0) {
                return false;
            }
            final TrackLayout layout = buildPlainTracks(params, 1, params.getItemCount(), trackKind);
            if (layout == null) {
                return false;
            }
            // Clamped so the repeated tracks stay within placement's span limit for this axis; see
            // clampRepeatCount.
            final int finalCount = clampRepeatCount(layout, count, placement, isColumnAxis);
            columnBuilder.addRepeated(layout, finalCount);
            return true;
        }
        return false;
    }

    /**
     * Returns the parameter list of a repeat() call, or null for anything else. At least three
     * items are required: the count or keyword, the comma and one track.
     */
    private ComputedValue repeatArguments(ComputedValue value) {
        if (value == null || !value.isFunction()) {
            return null;
        }
        final CssFunction function = value.getFunctionType();
        if (function == null || function != CssFunction.REPEAT) {
            return null;
        }
        final ComputedValue params = value.getFunctionParams();
        // Fewer than three items cannot hold a count, a comma and a track, so such a repeat()
        // counts as not a repeat.
        return params != null && params.getItemCount() >= 3 ? params : null;
    }

    /**
     * Like buildTrackLayout but for repeat() bodies: it skips comma items, allows no nested
     * repeat, and returns null unless at least one size was read. Its rowBuilder result is
     * separate from whatever columnBuilder holds.
     */
    private TrackLayout buildPlainTracks(ComputedValue layoutValue, int startIndex, int endIndex, TrackSize3.TrackKind trackKind) {
        rowBuilder.reset();
        // Flag used to detect invalid case with two
        // lineName expressions in a row
        boolean expectingDimension = false;
        boolean hasDimension = false;
        for (int i = startIndex; i < endIndex; i++) {
            final ComputedValue value = layoutValue.getItemAt(i);
            // Commas only separate repeat() arguments and take no part in the track list.
            if (value.getOperator() != OperatorType.COMMA) {
                final GridLineNames lineNames = parseLineNames(value);
                if (lineNames != null) {
                    if (expectingDimension) {
                        return null;
                    }
                    rowBuilder.addTrack(lineNames);
                    expectingDimension = true;
                } else {
                    final TrackSize3 dimension = parseTrackSize(value, trackKind);
                    if (dimension == null) {
                        return null;
                    }
                    rowBuilder.addLine(dimension);
                    expectingDimension = false;
                    hasDimension = true;
                }
            }
        }
        // A body made only of line names, e.g. "[a]", has no size and is rejected.
        return hasDimension ? rowBuilder.build() : null;
    }

    /**
     * Returns null when the value is not a bracket group, or when any entry is not an identifier
     * or fails isValidLineName, so "[a 5]" is rejected as a whole.
     */
    private GridLineNames parseLineNames(ComputedValue value) {
        if (!value.isSquareBracketGroup()) {
            return null;
        }
        final ComputedValue values = value.getSquareBracketGroup();
        if (values == null) {
            return GridLineNames.EMPTY_LINE_NAMES; // Expression without any line names
        }
        // Each group refills the shared nameBuffer, so groups are read one after another and never
        // nested.
        final int nameCount = values.getItemCount();
        nameBuffer.clear();
        for (int i = 0; i < nameCount; i++) {
            final ComputedValue nameValue = values.getItemAt(i);
            if (nameValue.isIdent()) {
                final String name = nameValue.getStringValue();
                if (!GridLineNames.isValidLineName(name)) {
                    return null;
                }
                nameBuffer.add(name);
            } else {
                return null;
            }
        }
        // A group that exists but holds zero items produces null, unlike the no-group case above.
        return !nameBuffer.isEmpty() ? trackFactory.lineNames(nameBuffer) : null;
    }

    /**
     * grid-auto-columns and grid-auto-rows default to TrackList.EMPTY when absent, AUTO or
     * invalid.
     */
    private TrackList trackList(LayoutBox gridBox, CssProperty property) {
        final TrackList trackList = parseTrackList(gridBox, property);
        return trackList != null ? trackList : TrackList.EMPTY;
    }

    /**
     * Unlike template lists, no line names or repeat() are accepted: every item must parse as a
     * TRACK_SIZE, and one null from parseTrackSize empties the whole list.
     */
    private TrackList parseTrackList(LayoutBox gridBox, CssProperty property) {
        final ComputedValue declaredValue = gridBox.getCssValue(property);
        if (declaredValue == null || declaredValue.isIdentValue(CssKeyword.AUTO)) {
            return null;
        }
        final int itemCount = declaredValue.getItemCount();
        trackBuffer.clear();
        // trackBuffer is cleared and refilled each call, then copied into a new array before it is
        // returned.
        for (int i = 0; i < itemCount; i++) {
            final TrackSize3 trackSize = parseTrackSize(declaredValue.getItemAt(i), TrackSize3.TrackKind.TRACK_SIZE);
            if (trackSize == null) {
                return null;
            }
            trackBuffer.add(trackSize);
        }
        return !trackBuffer.isEmpty() ? TrackList.of(trackBuffer.toArray(new TrackSize3[trackBuffer.size()])) : null;
    }

    /**
     * Tries a plain breadth first and otherwise hands the result of parseTrackSizeFunction to
     * trackFactory. TRACK_SIZE allows every breadth type, while FIXED_SIZE allows only the
     * PERCENTAGE_ONLY set.
     */
    private TrackSize3 parseTrackSize(ComputedValue value, TrackSize3.TrackKind trackKind) {
        if (value == null) {
            return null;
        }
        final Set<TrackBreadth.BreadthType> allowedBreadths;
        switch (trackKind) {
        case TRACK_SIZE:
            allowedBreadths = TrackBreadth.ALL_BREADTH_TYPES;
            break;
        case FIXED_SIZE:
            allowedBreadths = TrackBreadth.PERCENTAGE_ONLY;
            break;
        default:
            return null;
        }
        // A breadth that is not allowed comes back null here and so falls through to the function
        // path.
        final TrackBreadth breadth = parseBreadth(value, allowedBreadths);
        return breadth != null
                ? trackFactory.trackSizeBreadth(breadth)
                : trackFactory.trackSizeFunction(parseTrackSizeFunction(value, trackKind));
    }

    /**
     * Classifies a single value as length/percentage/calc, flexible length or keyword, then
     * returns null if its type is not in allowedTypes, so "1fr" under PERCENTAGE_ONLY is rejected.
     */
    private TrackBreadth parseBreadth(ComputedValue value, Set<TrackBreadth.BreadthType> allowedTypes) {
        if (value == null) {
            return null;
        }
        // Lengths, percentages and calc() go through the holder's length factory before
        // trackFactory wraps them.
        if (value.isLengthOrPercentage() || value.isCalcFunction()) {
            if (allowedTypes.contains(TrackBreadth.BreadthType.LENGTH_PERCENTAGE)) {
                return trackFactory.percentageLength(getLengthFactory().resolveValue(value));
            }
            return null;
        }
        // The flex factor is taken raw, so "2fr" becomes a flex breadth of 2.
        if (value.isFlexibleLength()) {
            if (allowedTypes.contains(TrackBreadth.BreadthType.FLEX)) {
                return trackFactory.flexLength(value.getRawFloatValue());
            }
            return null;
        }
        // Only min-content, max-content and auto are mapped, each to a shared constant; other
        // keywords return null.
        if (value.isIdent()) {
            final CssKeyword keyword = value.getIdentValue();
            if (keyword == null) {
                return null;
            }
            switch (keyword) {
            case MIN_CONTENT:
                return allowedTypes.contains(TrackBreadth.BreadthType.MIN_CONTENT) ? TrackBreadth.MIN_CONTENT_BREADTH : null;
            case MAX_CONTENT:
                return allowedTypes.contains(TrackBreadth.BreadthType.MAX_CONTENT) ? TrackBreadth.MAX_CONTENT_BREADTH : null;
            case AUTO:
                return allowedTypes.contains(TrackBreadth.BreadthType.AUTO) ? TrackBreadth.AUTO_BREADTH : null;
            default:
                return null;
            }
        }
        return null;
    }

    /**
     * TRACK_SIZE accepts minmax(intrinsic-type, any) or fit-content(length). FIXED_SIZE accepts
     * minmax(PERCENTAGE_ONLY-type, any) or minmax(intrinsic-type, PERCENTAGE_ONLY-type), so at
     * least one side must be of the restricted kind.
     */
    private TrackSize parseTrackSizeFunction(ComputedValue value, TrackSize3.TrackKind trackKind) {
        if (value == null || !value.isFunction()) {
            return null;
        }
        TrackSize result = null;
        switch (trackKind) {
        // minmax is tried before fit-content; each parser first checks the function type, so only
        // one of them can match.
        case TRACK_SIZE:
            result = parseMinMax(value, TrackBreadth.INTRINSIC_TYPES, TrackBreadth.ALL_BREADTH_TYPES);
            if (result != null) {
                return result;
            }
            result = parseFitContent(value);
            return result != null ? result : null;

        // The two minmax forms are tried in order; the first form wins when both sides are of the
        // restricted kind.
        case FIXED_SIZE:
            result = parseMinMax(value, TrackBreadth.PERCENTAGE_ONLY, TrackBreadth.ALL_BREADTH_TYPES);
            if (result != null) {
                return result;
            }
            result = parseMinMax(value, TrackBreadth.INTRINSIC_TYPES, TrackBreadth.PERCENTAGE_ONLY);
            return result != null ? result : null;

        default:
            return null;
        }
    }

    /**
     * Requires exactly three parameters, min, comma and max, and validates each side against its
     * own type set; any mismatch gives null.
     */
    private TrackSize parseMinMax(ComputedValue value, Set<TrackBreadth.BreadthType> minTypes, Set<TrackBreadth.BreadthType> maxTypes) {
        final CssFunction function = value.getFunctionType();
        if (function == null || function != CssFunction.MINMAX) {
            return null;
        }
        final ComputedValue args = value.getFunctionParams();
        // "minmax(10px 20px)" lacks the comma item and fails either here or at the operator check
        // below.
        if (args == null || args.getItemCount() != 3) {
            return null;
        }
        final ComputedValue minDef = args.getItemAt(0);
        // Must have comma between breadth values
        if (args.getItemAt(1).getOperator() != OperatorType.COMMA) {
            return null;
        }
        final ComputedValue maxDef = args.getItemAt(2);
        if (minDef == null || maxDef == null) {
            return null;
        }

        // The min side is checked first, so an invalid min returns before the max is parsed.
        final TrackBreadth minBreadth = parseBreadth(minDef, minTypes);
        if (minBreadth == null) {
            return null;
        }
        final TrackBreadth maxBreadth = parseBreadth(maxDef, maxTypes);
        return maxBreadth == null ? null : trackFactory.minMaxFunction(minBreadth, maxBreadth);
    }

    /**
     * Accepts fit-content() with exactly one length, percentage or calc() argument, resolved
     * through the length factory; keywords and flex values give null.
     */
    private TrackSize parseFitContent(ComputedValue value) {
        final CssFunction function = value.getFunctionType();
        if (function == null || function != CssFunction.FIT_CONTENT) {
            return null;
        }
        final ComputedValue args = value.getFunctionParams();
        if (args == null || args.getItemCount() != 1) {
            return null;
        }
        final ComputedValue item = args.getItemAt(0);
        return item != null && (item.isLengthOrPercentage() || item.isCalcFunction())
                ? trackFactory.fitContentFunction(getLengthFactory().resolveValue(item))
                : null;
    }

    /**
     * A missing value or a null from gridParser both give NamedGrid.EMPTY.
     */
    private NamedGrid areaMap(final LayoutBox gridBox, final CssProperty property) {
        final ComputedValue value = gridBox.getCssValue(property);
        if (value != null) {
            final NamedGrid gridMap = gridParser.parse(value);
            if (gridMap != null) {
                return gridMap;
            }
        }
        return NamedGrid.EMPTY;
    }

    /**
     * ROW is the default whenever the property is absent or unrecognised.
     */
    private GridAutoFlow autoFlow(final LayoutBox gridBox, final CssProperty property) {
        final GridAutoFlow autoFlow = autoFlowValue(gridBox, property);
        return autoFlow != null ? autoFlow : GridAutoFlow.ROW;
    }

    /**
     * Handles one or two keywords; three or more, or two without DENSE, return null, so "row
     * column" falls back to ROW.
     */
    private GridAutoFlow autoFlowValue(final LayoutBox gridBox, final CssProperty property) {
        final ComputedValue value = gridBox.getCssValue(property);
        if (value == null) {
            return null;
        }
        final int valueCount = value.getItemCount();
        // A lone "dense" maps to ROW_DENSE in flowFromKeyword.
        if (valueCount == 1) {
            // Can be row, column or dense
            return flowFromKeyword(value.getItemAt(0).getIdentValue());
        } else if (valueCount == 2) {
            // keyword dense can exist before or after
            // the row or column keyword
            final ComputedValue firstValue = value.getItemAt(0);
            final ComputedValue secondValue = value.getItemAt(1);
            CssKeyword keyword = secondValue.getIdentValue();
            if (keyword == CssKeyword.DENSE) {
                // Dense follows the row or column keyword
                return denseFlowFromKeyword(firstValue.getIdentValue());
            }
            // Check if dense is in first position
            keyword = firstValue.getIdentValue();
            if (keyword == CssKeyword.DENSE) {
                // Dense precedes the row or column keyword
                return denseFlowFromKeyword(secondValue.getIdentValue());
            }
        }
        return null;
    }

    // Given row or column keyword return appropriate grid-flow property
    private GridAutoFlow flowFromKeyword(CssKeyword keyword) {
        if (keyword == null) {
            return null;
        }
        // DENSE alone implies the row direction.
        switch (keyword) {
        case ROW:
            return GridAutoFlow.ROW;
        case COLUMN:
            return GridAutoFlow.COLUMN;
        case DENSE:
            return GridAutoFlow.ROW_DENSE;
        default:
            return null;
        }
    }

    // Given row or column keyword return appropriate grid-flow property
    private GridAutoFlow denseFlowFromKeyword(CssKeyword keyword) {
        if (keyword == null) {
            return null;
        }
        // Only a direction keyword can pair with DENSE, so "dense dense" gives null.
        switch (keyword) {
        case ROW:
            return GridAutoFlow.ROW_DENSE;
        case COLUMN:
            return GridAutoFlow.COLUMN_DENSE;
        default:
            return null;
        }
    }

    /**
     * Each axis gets its own span from its start and end properties, columns first and then rows.
     */
    public void resolvePlacement(LayoutBox gridItem, GridPlacement placement) {
        placement.setSpans(resolveSpan(gridItem, CssProperty.GRID_COLUMN_START, CssProperty.GRID_COLUMN_END),
                resolveSpan(gridItem, CssProperty.GRID_ROW_START, CssProperty.GRID_ROW_END));
    }

    /**
     * Missing or invalid sides become AUTO_SIZE before trackFactory combines them. If the factory
     * returns null, the fallback depends on whether the box is a grid item.
     */
    private GridLineSpan resolveSpan(LayoutBox gridItem, CssProperty startProperty, CssProperty endProperty) {
        final TrackSize2 startItem = linePosition(gridItem, startProperty);
        // Line defined by grid-x-end property
        final TrackSize2 endItem = linePosition(gridItem, endProperty);
        final boolean isItem = gridItem.isGridItemBox();
        final GridLineSpan span = trackFactory.gridArea(isItem, startItem, endItem);
        return span != null ? span : (isItem ? GridLineSpan.SYMMETRIC : GridLineSpan.ASYMMETRIC);
    }

    /**
     * Never returns null: an absent, AUTO or invalid value becomes TrackSize2.AUTO_SIZE.
     */
    private TrackSize2 linePosition(LayoutBox gridItem, CssProperty property) {
        final TrackSize2 value = linePositionValue(gridItem, property);
        return value != null ? value : TrackSize2.AUTO_SIZE;
    }

    /**
     * Dispatches on token count: one for a name or integer, two for span or integer pairs, three
     * for span with integer and name. Four or more tokens are rejected.
     */
    private TrackSize2 linePositionValue(LayoutBox gridItem, CssProperty property) {
        final ComputedValue value = gridItem.getCssValue(property);
        if (value == null || value.isIdentValue(CssKeyword.AUTO)) {
            return null;
        }
        switch (value.getItemCount()) {
        case 1:
            return parseSingleLinePosition(value.getItemAt(0));
        case 2:
            return parseLinePairPosition(value);
        case 3:
            return parseNamedSpanPosition(value);
        default:
            return null;
        }
    }

    /**
     * An identifier must pass isValidLineName; an integer must be nonzero, so "-1" is accepted and
     * "0" gives null, which the caller turns into AUTO_SIZE.
     */
    private TrackSize2 parseSingleLinePosition(ComputedValue value) {
        if (value.isIdent()) {
            final String identName = value.getStringValue();
            return GridLineNames.isValidLineName(identName) ? trackFactory.namedLinePosition(identName) : null;
        }
        if (value.isNumber()) {
            final int lineIndex = value.getIntegerValue(0);
            // Not 0
            return lineIndex != 0 ? trackFactory.indexedLinePosition(lineIndex, null) : null;
        }
        return null;
    }

    private TrackSize2 parseLinePairPosition(ComputedValue value) {
        // Two tokens: 'span' with an integer or a line name,
        // or an integer with a line name
        if (!parseLinePosition(value)) {
            return null;
        }
        if (hasSpanKeyword) {
            // 'span' integer
            if (hasSpanNumber) {
                return spanValue > 0 ? trackFactory.spanLinePosition(spanValue, null) : null;
            }
            if (hasIdent) {
                // 'span' lineName counts one line
                return trackFactory.spanLinePosition(1, identName);
            }
            return null;
        }
        // integer lineName
        if (hasSpanNumber && hasIdent) {
            // Here spanValue holds the plain integer rather than a span; only zero is rejected, so
            // negative lines counting from the end pass.
            return spanValue != 0 ?
                    trackFactory.indexedLinePosition(spanValue, identName)
                    : null;
        }
        // This is invalid combination
        return null;
    }

    /**
     * Token order does not matter because parseLinePosition only records what it sees, so "2 span
     * foo" equals "span 2 foo"; the count must be positive.
     */
    private TrackSize2 parseNamedSpanPosition(ComputedValue value) {
        // Three tokens: 'span', an integer and a line name
        if (!parseLinePosition(value)) {
            return null;
        }
        return hasSpanKeyword && hasSpanNumber && hasIdent && spanValue > 0 ?
                trackFactory.spanLinePosition(spanValue, identName)
                : null;
    }

    /**
     * Resets the scratch fields, then records at most one integer, one span keyword and one other
     * identifier. A second of any kind, or an empty or null identifier string, returns false.
     */
    private boolean parseLinePosition(ComputedValue value) {
        spanValue = 0;
        hasSpanNumber = false;
        identName = null;
        hasIdent = false;
        hasSpanKeyword = false;
        final int valueCount = value.getItemCount();
        // Non-integer numbers are truncated by getIntegerValue(0), which also supplies 0 as the
        // default.
        for (int i = 0; i < valueCount; i++) {
            final ComputedValue item = value.getItemAt(i);
            if (item.isNumber()) {
                if (hasSpanNumber) {
                    return false;
                }
                hasSpanNumber = true;
                spanValue = item.getIntegerValue(0);
            } else if (item.isIdent()) {
                final String identValue = item.getStringValue();
                if (identValue == null || identValue.isEmpty()) {
                    return false;
                }
                // An identifier whose text equals the SPAN keyword is treated as the keyword and
                // never as a line name.
                if (identValue.equals(CssKeyword.SPAN.toString())) {
                    if (hasSpanKeyword) {
                        return false;
                    }
                    hasSpanKeyword = true;
                } else if (!hasIdent) {
                    hasIdent = true;
                    identName = identValue;
                } else {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Expands the axis's stored track list. Without an auto-repeat the first layout is returned as
     * stored; otherwise leading, N copies of the repeat and trailing are concatenated in
     * columnBuilder. Returns null only when gridBox or placement is null.
     */
    public TrackLayout resolveTrackLayout(LayoutBox gridBox, GridLayout3 placement, boolean isColumnAxis, ItemSizing geometryCalculator) {
        if (gridBox == null || placement == null) {
            return null;
        }
        // The template columns were stored through setJustifyItems and the rows through
        // setAlignItems in buildTemplate.
        final TrackList2 trackList = isColumnAxis ? placement.getJustifyItems() : placement.getAlignItems();
        final AutoRepeat repeat = trackList.getRepeat();
        if (repeat == null) {
            return trackList.getFirst();
        }
        final TrackLayout leading = trackList.getFirst();
        final TrackLayout repeatLayout = repeat.getTrackList();
        final TrackLayout trailing = trackList.getLast();
        // The computed count is clamped once more against placement's span limit for this axis.
        int totalCount = clampRepeatCount(repeatLayout,
                computeRepeatCount(repeatLayout, leading, trailing, gridBox, placement, isColumnAxis, geometryCalculator),
                placement, isColumnAxis);
        columnBuilder.reset();
        columnBuilder.addTemplate(leading);
        columnBuilder.addRepeated(repeatLayout, totalCount);
        columnBuilder.addTemplate(trailing);
        // For auto-fit, the repeated range is recorded as track offsets: 2 leading tracks and a
        // 3-track body repeated 4 times give start 2 and end 14.
        if (repeat.isAutoFit()) {
            final int startOffset = leading.getTrackCount();
            final int endOffset = startOffset + repeatLayout.getTrackCount() * totalCount;
            columnBuilder.setStartOffset(startOffset);
            columnBuilder.setEndOffset(endOffset);
        }
        return columnBuilder.build();
    }

    /**
     * Picks the length to fill: a definite or minimum length, raised to the max length when that
     * is larger, may grow the count (floor); a max length alone caps the count from above (ceil).
     * With neither, a single repetition is used.
     */
    private int computeRepeatCount(TrackLayout repeatLayout, TrackLayout leading, TrackLayout trailing, LayoutBox gridBox, GridLayout3 placement, boolean isColumnAxis, ItemSizing geometryCalculator) {
        // resolveBoundedLength returns NaN when no definite or minimum size is flagged for this
        // axis.
        final float boundedValue = resolveBoundedLength(gridBox, isColumnAxis, geometryCalculator);
        final float maxValue = maxLength(gridBox, isColumnAxis, geometryCalculator);
        float usedValue;
        boolean canIncrease = true;
        if (!Float.isNaN(boundedValue)) {
            if (!Float.isNaN(maxValue) && maxValue > boundedValue) {
                usedValue = maxValue;
            } else {
                usedValue = boundedValue;
            }
        } else if (!Float.isNaN(maxValue)) {
            // canIncrease false makes computeRepeatsForLength round up rather than down.
            usedValue = maxValue;
            canIncrease = false;

        } else {
            // With no known size there is nothing to divide, so exactly one repetition is used.
            return 1;
        }
        return computeRepeatsForLength(repeatLayout, leading, trailing, placement, isColumnAxis, usedValue, canIncrease);
    }

    /**
     * Subtracts the fixed leading and trailing lengths from targetSize and fits as many
     * body-plus-gap repeats as possible into the rest. Any unresolvable length, zero target or
     * zero remainder gives 1.
     */
    private int computeRepeatsForLength(TrackLayout trackTemplate, TrackLayout firstLineLayout, TrackLayout finalLineLayout,
                                        GridLayout3 placement, boolean isColumnAxis, float targetSize, boolean canIncrease) {
        // Each sum below resolves percentages against targetSize, so a zero target could not be
        // divided meaningfully.
        if (FloatTolerance.isEqual(targetSize, 0)) {
            return 1;
        }
        // isColumnAxis is passed for both flags, so sumTrackLength uses the column gap on the
        // column axis and the row gap otherwise.
        final float fixedFirstSize = sumTrackLength(firstLineLayout, targetSize, placement, isColumnAxis, isColumnAxis);
        if (Float.isNaN(fixedFirstSize)) {
            return 1;
        }
        final float fixedFinalSize = sumTrackLength(finalLineLayout, targetSize, placement, isColumnAxis, isColumnAxis);
        if (Float.isNaN(fixedFinalSize)) {
            return 1;
        }
        // E.g. target 500 with a 100 leading section and no trailing tracks leaves 400.
        final float remainingSize = targetSize - fixedFirstSize - fixedFinalSize;
        if (FloatTolerance.isEqual(remainingSize, 0)) {
            return 1;
        }
        float trackSize = sumTrackLength(trackTemplate, targetSize, placement, isColumnAxis, isColumnAxis);
        if (Float.isNaN(trackSize)) {
            return 1;
        }
        // A body length within tolerance of one is pinned to exactly 1.0, matching the snap in
        // trackLengthFor.
        if (FloatTolerance.isEqual(trackSize, DEFAULT_FLEX_FACTOR)) {
            trackSize = DEFAULT_FLEX_FACTOR;
        }
        // If even one repetition does not fit in the remainder, the count stays at 1.
        if (!FloatTolerance.isNotGreaterThan(trackSize, remainingSize)) {
            return 1;
        }
        // The first repetition has no gap before it; every later one costs body plus gap.
        final float gapSize = isColumnAxis ? placement.getColumnGap() : placement.getRowGap();
        final float repeatRemaining = Math.max(remainingSize - trackSize, 0);
        // Continuing the example with a body of 100 and a gap of 10: (400 - 100) / 110 = 2.72.
        final float repeatCount = repeatRemaining / (gapSize + trackSize);
        // The first repetition is counted explicitly: floor gives 1 + 2 = 3, while the max-only
        // case uses ceil and gives 1 + 3 = 4.
        final int computedCount = 1 + (canIncrease ? (int) Math.floor(repeatCount) : (int) Math.ceil(repeatCount));
        // The result is capped by placement's span limit for the axis.
        return computedCount <= 1 ? 1 : Math.min(computedCount, placement.getSpan(isColumnAxis));
    }

    /**
     * Sums the resolved lengths of every track in trackDef plus (count - 1) gaps, e.g. three
     * tracks of 50 with a gap of 10 give 170. Null or empty layouts give 0, and any unresolvable
     * track makes the whole sum NaN.
     */
    private float sumTrackLength(TrackLayout trackDef, float length, GridLayout3 placement, boolean isColumnAxis, boolean isMin) {
        if (trackDef == null) {
            return 0;
        }
        final int trackCount = trackDef.getTrackCount();
        if (trackCount == 0) {
            return 0;
        }
        float result = 0;
        for (int i = 0; i < trackCount; i++) {
            final TrackSize3 trackSize = trackDef.getLine(i);
            // Compute the track size
            final float trackLength = trackLengthFor(trackSize, length, isColumnAxis);
            if (Float.isNaN(trackLength)) {
                return Float.NaN;
            }
            result += trackLength;
        }
        if (trackCount > 1) {
            // Gaps between the tracks
            result += (isMin ? placement.getColumnGap() : placement.getRowGap()) * (trackCount - 1);
        }
        return result;
    }

    /**
     * On the column axis it first tries the track's breadth with default fallback, then the min
     * breadth; on the row axis only the min breadth is used. Only breadths reporting isPercentage
     * are resolved against length, anything else gives NaN.
     */
    private float trackLengthFor(TrackSize3 trackSize, float length, boolean isColumnAxis) {
        float value = Float.NaN;
        final TrackBreadth breadth = isColumnAxis
                ? trackSize.getBreadthFor(TrackSize3.FallbackMode.DEFAULT_FALLBACK)
                : null;
        if (breadth != null && breadth.isPercentage()) {
            value = breadth.resolve(length);
        } else {
            final TrackBreadth minBreadth = trackSize.getMinBreadth();
            if (minBreadth != null && minBreadth.isPercentage()) {
                value = minBreadth.resolve(length);
            }
        }
        if (Float.isNaN(value)) {
            // No length could be determined
            return Float.NaN;
        }
        // Resolved values within tolerance of one become exactly DEFAULT_FLEX_FACTOR.
        if (FloatTolerance.isEqual(value, 1)) {
            // Snap values close to one
            return DEFAULT_FLEX_FACTOR;
        }
        return value;
    }

    // Given calculated size, limit the repeat count
    // so that its maximum value is less than intended
    // limit.
    private int clampRepeatCount(TrackLayout lineNames, int repeatCount, GridLayout3 placement, boolean isColumnAxis) {
        // Counts of 1 or less are returned unchanged, including 0 or negatives.
        if (repeatCount > 1) {
            // Reduce count so that it doesn't exceed
            // the track limit
            final int lineCount = lineNames.getTrackCount();
            if (lineCount == 0) {
                return 1;
            }
            // Two caps apply: the count itself may not exceed the limit, and neither may count
            // times body track count. E.g. limit 10000, 3 tracks and count 5000: 15000 is over, so
            // 10000 / 3 = 3333.
            final int limit = placement.getSpan(isColumnAxis);

            if (repeatCount > limit) {
                repeatCount = limit;
            }
            // Widened to long so a large count times the track count cannot overflow int before
            // the comparison.
            if (((long) lineCount) * repeatCount > limit) {
                // repeat count is limited by rule
                final int count = limit / lineCount;
                return Math.max(count, 1);
            }

        }
        return repeatCount;
    }

    /**
     * Finds the length value if it can be determined: the definite length
     * clamped by the length limits, else the upper limit, else NaN.
     */
    private float resolveBoundedLength(LayoutBox element, boolean isWidth, ItemSizing sizing) {
        // With a definite size, e.g. 300 with min 400 and max 200, clampLength gives 400, because
        // min is applied after max.
        final float definiteLength = definiteLength(element, isWidth, sizing);
        final float minLength = minLength(element, isWidth, sizing);
        if (Float.isFinite(definiteLength)) {
            final float maxLength = maxLength(element, isWidth, sizing);
            return clampLength(definiteLength, minLength, maxLength);
        }
        // Without a definite size only the minimum is used; the max is considered separately by
        // computeRepeatCount.
        return Float.isFinite(minLength)
                ? minLength
                : Float.NaN;
    }

    /**
     * The box argument is unused; the size comes entirely from sizing, and NaN marks "not
     * definite".
     */
    private float definiteLength(final LayoutBox gridBox, final boolean isWidth, ItemSizing sizing) {
        if (sizing.isDefinite(isWidth)) {
            return sizing.getSize(isWidth);
        }
        return Float.NaN;
    }

    /**
     * Returns NaN when sizing has no max flagged for this axis.
     */
    private float maxLength(final LayoutBox gridBox, final boolean isWidth, ItemSizing sizing) {
        if (sizing.isMaxFlagged(isWidth)) {
            return sizing.getMaxValue(isWidth);
        }
        return Float.NaN;
    }

    /**
     * Returns NaN when sizing has no min flagged for this axis.
     */
    private float minLength(final LayoutBox gridBox, final boolean isWidth, ItemSizing sizing) {
        if (sizing.getFlagged(isWidth)) {
            return sizing.getMinSize(isWidth);
        }
        return Float.NaN;
    }

    /**
     * Non-finite limits (NaN or infinite) are ignored, so passing NaN for both returns
     * targetLength unchanged.
     */
    private float clampLength(float targetLength, float minLength, float maxLength) {
        if (Float.isFinite(maxLength) && targetLength > maxLength) {
            // Limit to max length
            targetLength = maxLength;
        }
        if (Float.isFinite(minLength) && targetLength < minLength) {
            // min constraint is applied after max
            targetLength = minLength;
        }
        return targetLength;
    }

    /**
     * Builds a name-to-line table for one axis: explicit line names are keyed by their line index,
     * then each named area adds a start/end range on this axis. Returns null for null inputs or
     * when there are neither track sizes nor area names.
     */
    public NamedLineIndex buildNamedLineIndex(TrackLayout trackLayout, NamedGrid areaLayout, boolean isColumnList) {
        if (trackLayout == null || areaLayout == null) {
            return null;
        }
        if (!trackLayout.hasTrackSizes() && !areaLayout.hasNames()) {
            return null;
        }
        // areaTable is shared across calls and reset each time, so the table is rebuilt from
        // scratch on every call.
        LineNameMapBuilder buffer = areaTable;
        buffer.reset();
        final int trackCount = trackLayout.getLineCount();
        final int gridCount = areaLayout.getNameCount();
        for (int i = 0; i < trackCount; i++) {
            final GridLineNames lineNames = trackLayout.getTrack(i);
            final int lineCount = lineNames.getNameCount();
            for (int j = 0; j < lineCount; j++) {
                buffer.addLine(lineNames.getName(j), i);
            }
        }
        for (int i = 0; i < gridCount; i++) {
            // Add name
            final String areaName = areaLayout.getName(i);
            // Now sort out start and end lines
            final NamedArea binding = areaLayout.getNamedCell(areaName);
            final int startLine;
            final int endLine;
            if (isColumnList) {
                // Area ends are stored inclusively, so an area covering columns 1 to 2 is added as
                // the range 1 to 3.
                startLine = binding.getStartColumn();
                // Off-by-one end-line
                endLine = binding.getEndColumn() + 1;
            } else {
                startLine = binding.getFirstRow();
                // Off-by-one-end-line
                endLine = binding.getLastRow() + 1;
            }
            // Areas are added after explicit line names, and in the order areaLayout lists them.
            buffer.addRange(areaName, startLine, endLine);
        }
        return buffer.build();
    }

    /**
     * Scans only direct children of gridBox that are grid-item boxes; a null predicate matches
     * every one. Returns null rather than an empty list when nothing matches.
     */
    public ArrayList<GridItem> childItemsMatching(LayoutBox gridBox, ArrayList<GridItem> items, Predicate<GridItem> predicate) {
        ArrayList<GridItem> filtered = null;
        LayoutBox box = gridBox.getFirstChild();
        while (box != null) {
            if (box.isGridItemBox()) {
                final GridItem item = (GridItem) box;
                if (predicate == null || predicate.test(item)) {
                    if (filtered == null) {
                        filtered = new ArrayList<>();
                    }
                    filtered.add(item);
                }
            }
            box = box.getNextSibling();
        }
        return filtered;
    }

    /**
     * Finds the grid item whose start line on the axis opposite isColumnSpan is smallest (isMin)
     * or largest. Ties go to the smaller start line on the isColumnSpan axis, whatever isMin is.
     * Returns null when there are no grid-item children.
     */
    public GridItem findExtremeItem(LayoutBox gridBox, boolean isMin, boolean isColumnSpan) {
        LayoutBox iter = gridBox.getFirstChild();
        if (iter == null) {
            return null;
        }
        GridItem best = null;
        int bestLine = 0;
        int bestWeight = 0;
        do {
            if (iter.isGridItemBox()) {
                final GridItem candidate = (GridItem) iter;
                final GridPlacement candidateData = candidate.getAbsPosGridItemData();
                // The axis flag is inverted here, so isColumnSpan true compares row start lines
                // and weighs ties by column start.
                final int candidateLine = candidateData.getStartLine(!isColumnSpan);
                final int candidateWeight = candidateData.getStartLine(isColumnSpan);
                if (best == null) {
                    best = candidate;
                    bestLine = candidateLine;
                    bestWeight = candidateWeight;
                } else if (isMin ? candidateLine < bestLine : candidateLine > bestLine) {
                    // A strictly better line replaces both the best line and its tie weight.
                    best = candidate;
                    bestLine = candidateLine;
                    bestWeight = candidateWeight;
                } else if (candidateLine == bestLine) {
                    // Among equal lines the first item seen is kept unless a later one has a
                    // strictly smaller weight.
                    if (candidateWeight < bestWeight) {
                        // Tie: prefer the smaller cross-axis line
                        best = candidate;
                        bestWeight = candidateWeight;
                    }
                }
            }
            iter = iter.getNextSibling();
        } while (iter != null);
        return best;
    }

    public Map<Integer, ArrayList<GridItem>> groupByTrack(ArrayList<GridItem> items, boolean isColumnAxis, boolean isMin) {
        return groupByTrackRange(items, isColumnAxis, isMin, 0, Integer.MAX_VALUE);
    }

    /**
     * Groups items by getLine(isColumnAxis, isMin) within the half-open range [startLine,
     * endLine). The LinkedHashMap keeps lines in first-seen order and items in list order; returns
     * null when the list is empty or no item falls in range.
     */
    public Map<Integer, ArrayList<GridItem>> groupByTrackRange(ArrayList<GridItem> items, boolean isColumnAxis, boolean isMin, int startLine, int endLine) {
        Map<Integer, ArrayList<GridItem>> result = null;
        if (items != null && !items.isEmpty()) {
            result = null;
            for (int i = 0; i < items.size(); i++) {
                final GridItem item = items.get(i);
                final GridPlacement data = item.getAbsPosGridItemData();
                final int lineIndex = data.getLine(isColumnAxis, isMin);
                if (lineIndex >= startLine && lineIndex < endLine) {
                    if (result == null) {
                        result = new LinkedHashMap<>();
                    }
                    ArrayList<GridItem> trackItems = result.get(lineIndex);
                    if (trackItems == null) {
                        trackItems = new ArrayList<>();
                        result.put(lineIndex, trackItems);
                    }
                    trackItems.add(item);
                }
            }
        }
        return result;
    }

    /**
     * An item matches when either its inline or block alignment is a baseline on the requested
     * side; returns null when no item matches or items is null.
     */
    public ArrayList<GridItem> itemsWithAlignment(ArrayList<GridItem> items, boolean isColumnAxis, boolean isMin) {
        ArrayList<GridItem> matches = null;
        if (items != null) {
            for (GridItem item : items) {
                if (item.resolveInlineAlignment(isColumnAxis).isBaselineSide(isMin)
                        || item.resolveBlockAlignment(isColumnAxis).isBaselineSide(isMin)) {
                    if (matches == null) {
                        matches = new ArrayList<>();
                    }
                    matches.add(item);
                }
            }
        }
        return matches;
    }

    /**
     * Groups items by their line on the row axis, then pads each item so its extent matches the
     * largest in its track. E.g. extents 12, 20 and 15 give base sizes 8, 0 and 5.
     */
    public void alignTrackItems(ArrayList<GridItem> items, boolean isRowTrack) {
        final Map<Integer, ArrayList<GridItem>> itemsByTrack = groupByTrack(items, false, isRowTrack);
        if (itemsByTrack == null) {
            return;
        }
        for (ArrayList<GridItem> trackItems : itemsByTrack.values()) {
            // Each track is measured and applied on its own, so items in different tracks never
            // affect each other.
            final float maxOffset = maxTrackExtent(trackItems, isRowTrack);
            applyTrackExtent(trackItems, maxOffset, isRowTrack);
        }
    }

    /**
     * Starts from 0, so negative extents never lower the result and null or empty lists give 0.
     */
    public float maxTrackExtent(ArrayList<GridItem> items, boolean topExtent) {
        float maxOffset = 0;
        if (items != null) {
            for (GridItem item : items) {
                maxOffset = Math.max(maxOffset, itemExtent(item, topExtent));
            }
        }
        return maxOffset;
    }

    private void applyTrackExtent(ArrayList<GridItem> items, float trackExtent, boolean isRowTrack) {
        if (items != null) {
            for (GridItem item : items) {
                // trackExtent minus the item's own extent is never negative when trackExtent came
                // from maxTrackExtent over the same items.
                item.setBaseSize(trackExtent - itemExtent(item, isRowTrack));
            }
        }
    }

    /**
     * Measures from the start edge to the baseline, or from the baseline to the outer-height end:
     * outer height 40 with a baseline offset of 30 gives 10 for the end side.
     */
    public float itemExtent(GridItem item, boolean baseStart) {
        final boolean isStretch = item.getResolvedAlignContent().isStretch();
        final float alignmentOffset = getFlexAlignmentResolver().measureBaselineOffset(item, baseStart, isStretch);
        return baseStart ? alignmentOffset : item.getOuterHeight() - alignmentOffset;
    }

    /**
     * Returns the grid placement of the specified item as a formatted text string
     *
     * @param item Grid item for which the placement has to be returned
     *
     * @return
     *         The formatted text string
     */
    public String gridPlacementText(LayoutBox item) {
        // All four sides are read through linePosition, so each is at least AUTO_SIZE and never
        // null.
        TrackSize2 rowStart = linePosition(item, CssProperty.GRID_ROW_START);
        TrackSize2 columnStart = linePosition(item, CssProperty.GRID_COLUMN_START);
        TrackSize2 rowEnd = linePosition(item, CssProperty.GRID_ROW_END);
        TrackSize2 columnEnd = linePosition(item, CssProperty.GRID_COLUMN_END);

        // Column end can be omitted
        if (columnEnd.isAuto() && !columnStart.isNamed()) {
            // Row end can be omitted too
            if (rowEnd.isAuto() && !rowStart.isNamed()) {
                // Column start can be omitted too
                if (columnStart.isAuto() && !rowStart.isNamed()) {
                    return formatLinePosition(rowStart);
                }
                // row-start / column-start
                return formatLinePosition(rowStart) + " / " + formatLinePosition(columnStart);
            }
            // row-start / column-start / row-end
            return formatLinePosition(rowStart) + " / " + formatLinePosition(columnStart) + " / " + formatLinePosition(rowEnd);
        }
        // Shorter forms leave off trailing auto sides unless a named start would make them
        // ambiguous: row 2 and column 3 with auto ends give "2 / 3", while all sides auto give the
        // row start alone.
        return formatLinePosition(rowStart) + " / " + formatLinePosition(columnStart) + " / " + formatLinePosition(rowEnd) + " / " + formatLinePosition(columnEnd);
    }

    /**
     * Returns the range of the column lines as string for the given grid item
     *
     * @param gridItem Grid item for which the range has to be returned
     *
     * @return String representation of the column lines range
     */
    public String columnLineRange(LayoutBox gridItem) {
        // Formatted as "start / end", or as the start alone when the end is auto and the start is
        // not a name.
        return formatRange(linePosition(gridItem, CssProperty.GRID_COLUMN_START), linePosition(gridItem, CssProperty.GRID_COLUMN_END));
    }

    /**
     * Returns the range of the row lines as string for the given grid item
     *
     * @param gridItem Grid item for which the range has to be returned
     *
     * @return String representation of the row lines range
     */
    public String rowLineRange(LayoutBox gridItem) {
        // Uses the same formatting rule as columnLineRange, applied to the row start and end.
        return formatRange(linePosition(gridItem, CssProperty.GRID_ROW_START), linePosition(gridItem, CssProperty.GRID_ROW_END));
    }

    private String formatRange(TrackSize2 start, TrackSize2 end) {
        // A named start keeps an explicit end so "foo / auto" stays distinct from "foo" alone.
        if (end.isAuto() && !start.isNamed()) {
            return formatLinePosition(start);
        }
        return formatLinePosition(start) + " / " + formatLinePosition(end);
    }

    /**
     * Returns the start of the column line range for the given grid item
     *
     * @param item Grid item for which the range has to be returned
     *
     * @return Start string representation of the column lines range
     */
    public String columnStart(LayoutBox item) {
        return formatLinePosition(linePosition(item, CssProperty.GRID_COLUMN_START));
    }

    /**
     * Returns the end of the column line range for the given grid item
     *
     * @param item Grid item for which the range has to be returned
     *
     * @return End string representation of the column lines range
     */
    public String columnEnd(LayoutBox item) {
        return formatLinePosition(linePosition(item, CssProperty.GRID_COLUMN_END));
    }

    /**
     * Returns the start of the row line range for the given grid item
     *
     * @param item Grid item for which the range has to be returned
     *
     * @return Start string representation of the row lines range
     */
    public String rowStart(LayoutBox item) {
        return formatLinePosition(linePosition(item, CssProperty.GRID_ROW_START));
    }

    /**
     * Returns the end of the row line range for the given grid item
     *
     * @param item Grid item for which the range has to be returned
     *
     * @return End string representation of the row lines range
     */
    public String rowEnd(LayoutBox item) {
        return formatLinePosition(linePosition(item, CssProperty.GRID_ROW_END));
    }

    /**
     * Output forms: "span 2 foo" or "span 2" for spans, "3" or "-1 foo" for indexed lines, the
     * bare name for named lines, otherwise the AUTO keyword's text.
     */
    private String formatLinePosition(TrackSize2 linePosition) {
        if (linePosition.isSpan()) {
            final String name = linePosition.getName();
            return linePosition.hasName() ? "span " + linePosition.getIndex() + " " + name : "span " + linePosition.getIndex();
        }
        // For an indexed line the integer comes before the optional name, matching the order
        // parseLinePairPosition accepts.
        if (linePosition.isIndex()) {
            final String name = linePosition.getName();
            return linePosition.hasName() ? linePosition.getIndex() + " " + name : linePosition.getIndex() + "";
        }
        if (linePosition.isNamed()) {
            return linePosition.getName();
        }
        return CssKeyword.AUTO.toString();
    }

    // Maps a line number to -(line + 1)
    public static int negateLine(int line) {
        return -(line + 1);
    }

    /**
     * Integer arithmetic with a floor of 10: 4 gives 7, raised to 10, and 20 gives 31.
     */
    public static int spanLimit(int markup) {
        return Math.max(markup * 3 / 2 + 1, 10);
    }
}
