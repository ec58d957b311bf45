/*
 * Records a tracked change of the type held in changeType over one range or over each range of an
 * array, editing the DOM through the editor kit's change list. doEdit looks up the change toolkit,
 * change list, config and recorder, then runs applyChange once per range. Inline and block
 * formatting types reuse or create formatting changes of any author. Every other type first splits
 * the overlapping changes that ChangeFinder selects and marks them, then creates a new change or
 * widens existing ones by the same author. Lazily built helper edits all receive the one
 * trackedRanges list through setItems, and endChange clears the per-run state after each doEdit.
 */
package com.dallator.edf.changes;

import com.dallator.editor.RangeFinder;
import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.block.BlockToolkit;
import com.dallator.edf.editop.CssFlagMatcher;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.inline.InlineElementCleanup;
import com.dallator.edf.inline.TextCleanup;
import com.dallator.edf.nodeedit.ContentOperation;
import com.dallator.edf.nodeedit.NodeInsertion;
import com.dallator.util.ObjectUtils;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.DomDisplayUtils;
import com.dallator.util.dom.DomFlags;
import com.dallator.util.dom.DomNodeTypes;
import com.dallator.util.dom.DomUtil;
import com.dallator.util.dom.NodeAcceptor;
import com.dallator.util.dom.Section;
import com.dallator.xml.core.view.changes.ChangeConfig;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

public final class ChangeInsertion extends EditOperation {

	/**
	 * Only one of range and ranges is set at a time, because each setter nulls the other; doEdit
	 * uses range first.
	 */
	private Range range;

	/**
	 * Each entry is handled on its own by applyChange, in array order.
	 */
	private Range[] ranges;

	/**
	 * Chooses the path in applyChange and the change type of created sections; when null, doEdit
	 * makes no edits.
	 */
	private String changeType;

	/**
	 * When null, applyChangeFormat does nothing, so no author, date or property is written to any
	 * change.
	 */
	private FormatPair formatProperties;

	/**
	 * This field and the three after it are filled at the start of doEdit and nulled again by
	 * endChange.
	 */
	private XMLEditorKit editorKit;

	private ChangeToolkit changeToolkit;

	private ChangeList changeList;

	private ChangeConfig changeConfig;

	/**
	 * Recorder from getRecorder; when null, author, initials and date are null and no new change
	 * markup is created, so only existing changes are split and marked.
	 */
	private ChangeOptions revisionInfo;

	/**
	 * One shared list of ranges, boundary points, the item list and the ranges array. Every helper
	 * receives this same instance through setItems when it is built, so the list is only cleared,
	 * never replaced. Entries are added around helper edits that must see them and removed
	 * afterwards.
	 */
	private ArrayList<Object> trackedRanges;

	/**
	 * Pairs of change and kind gathered by reapplyChange and handed to changeMarker by
	 * flushMarkedChanges; created on first use and cleared in endChange.
	 */
	private ArrayList<Object> markedChanges;

	/**
	 * Taken from the editor kit on first use and kept across runs, since endChange leaves it set.
	 */
	private DateFormat dateFormat;

	/**
	 * The code treats a split with atStart true as yielding the piece from the position onward,
	 * and with atStart false the piece up to the position; reapplyChange chains both to cut out a
	 * middle piece.
	 */
	private SplitChangeEdit splitter;

	/**
	 * Receives the union range of formatting changes in applyInlineFormatting, or their list in
	 * applyBlockFormatting.
	 */
	private ColumnInsertOperation rangeInserter;

	/**
	 * Places change markers: the start and end nodes of new sections in createChange, and a moved
	 * marker in extendChange.
	 */
	private NodeInsertion markupInserter;

	/**
	 * This helper and the two after it are used only by extendChange to take a marker out and tidy
	 * the spot it left.
	 */
	private ContentOperation nodeRemover;

	private InlineElementCleanup inlineRemover;

	private TextCleanup blockRemover;

	/**
	 * Receives, one at a time, the changes that trimChangeSpan has folded into the first one.
	 */
	private ChangeDeletion changeMerger;

	private ChangeApplier changeMarker;

	/**
	 * A kit must be supplied through setEditorKit before doEdit, since doEdit calls
	 * getChangeToolkit on the kit it gets.
	 */
	public ChangeInsertion() {
		this(null);
	}

	public ChangeInsertion(XMLEditorKit kit) {
		super(kit, "Change Insertion");
	}

	/**
	 * Setting a single range discards any array set earlier.
	 */
	public void setRange(Range range) {
		this.range = range;
		ranges = null;
	}

	public Range getRange() {
		return range;
	}

	/**
	 * Setting an array discards any single range set earlier.
	 */
	public void setRanges(Range[] ranges) {
		this.ranges = ranges;
		range = null;
	}

	public Range[] getRanges() {
		return ranges;
	}

	/**
	 * Expected values tested in this class include insertion, deletion, change and the inline and
	 * block formatting types; other strings take the general path in applyChange.
	 */
	public void setChangeType(String changeType) {
		this.changeType = changeType;
	}

	public String getChangeType() {
		return changeType;
	}

	public void setFormatProperties(FormatPair formatProperties) {
		this.formatProperties = formatProperties;
	}

	public FormatPair getFormatProperties() {
		return formatProperties;
	}

	/**
	 * Helpers that already exist are moved to the new kit; helpers built later take the kit from
	 * the editorKit field at the moment they are created.
	 */
	@Override
	public void setEditorKit(XMLEditorKit kit) {
		super.setEditorKit(kit);
		if (splitter != null) {
			splitter.setEditorKit(kit);
		}
		if (rangeInserter != null) {
			rangeInserter.setEditorKit(kit);
		}
		if (markupInserter != null) {
			markupInserter.setEditorKit(kit);
		}
		if (nodeRemover != null) {
			nodeRemover.setEditorKit(kit);
		}
		if (inlineRemover != null) {
			inlineRemover.setEditorKit(kit);
		}
		if (blockRemover != null) {
			blockRemover.setEditorKit(kit);
		}
		if (changeMerger != null) {
			changeMerger.setEditorKit(kit);
		}
		if (changeMarker != null) {
			changeMarker.setEditorKit(kit);
		}
	}

	@Override
	public void doEdit() {
		beginChange();
		try {
			editorKit = getEditorKit();
			changeToolkit = editorKit.getChangeToolkit();
			changeList = changeToolkit.getChangeList();
			// Without a change list or a change type there is nothing to record, so the method
			// returns and only endChange runs.
			if (changeList == null || changeType == null) {
				return;
			}
			changeConfig = changeList.getChangeConfig();
			revisionInfo = getRecorder();
			String author = currentAuthor();
			// A single range takes precedence; the setters ensure both are never set together.
			if (range != null) {
				applyChange(range, author);
			} else if (ranges != null) {
				for (int i = 0; i < ranges.length; i++) {
					applyChange(ranges[i], author);
				}
			}
		} finally {
			endChange();
		}
	}

	/**
	 * Resets trackedRanges for each range, then dispatches on changeType to one of three paths.
	 */
	private void applyChange(Range range, String author) {
		initTrackedRanges();
		if (changeType.equals("ro-edf-inline-formatting")) {
			applyInlineFormatting(range, author);
		} else if (changeType.equals("ro-edf-block-formatting")) {
			applyBlockFormatting(range, author);
		} else {
			// The maximized range is searched for same-type changes by this author, the normalized
			// range bounds the splitting of other changes, and the original range is the target a
			// new change is fitted to.
			CaretRange maximizedRange = changeToolkit.maximizeRange(range);
			CaretRange normalizedRange = changeToolkit.getNormalizedRange(range);
			trackedRanges.add(normalizedRange);
			applyExistingChanges(normalizedRange, author);
			// Without a recorder no change is created or widened; the marks gathered above are
			// still applied.
			if (revisionInfo != null) {
				applyChangeSpan(maximizedRange, range, author);
			}
			// Marks are applied only after the new or widened change is in place.
			flushMarkedChanges();
		}
	}

	/**
	 * Collects existing inline formatting changes of any author inside the normalized range and
	 * fits them to the range. c1 compares the first change's start with the range start, and c2
	 * compares the range end with the last change's end. A positive value means a gap that a new
	 * change fills; a negative one means a change sticks out and is split. For example, one change
	 * over 5..60 with a range of 10..50 gives c1 < 0 and c2 < 0, so it is split at 10 and then at
	 * 50, and the 10..50 piece is reformatted.
	 */
	private void applyInlineFormatting(Range range, String author) {
		Range normalizedRange = changeToolkit.getNormalizedRange(range, true,
				true);
		trackedRanges.add(normalizedRange);
		// Sections gathered here are merged by unionRange into the single range passed to
		// rangeInserter.
		ArrayList list = new ArrayList(4);
		TypeCollector collector = new TypeCollector(changeConfig,
				changeType, null);
		changeList.iterate(normalizedRange, collector, false,
				DomFlags.DEFAULT_FLAGS, DomNodeTypes.ELEMENT_TYPES);
		ArrayList list1 = collector.getItems();
		// No formatting change overlaps, so one new change is created over the caller's original
		// range, not the normalized one.
		if (list1 == null) {
			if (revisionInfo != null) {
				Section created = createChange(author, range,
						CssFlagMatcher.FORMATTING);
				if (created != null) {
					list.add(created);
				}
			}
		} else {
			int size = list1.size();
			Section first = firstChange(list1);
			Section last = lastChange(list1);
			Range firstRange = changeToolkit.getNormalizedRange(first
					.toRange(new CaretRange(), false, false), true, true);
			Range lastRange = changeToolkit.getNormalizedRange(last
					.toRange(new CaretRange(), false, false), true, true);
			short c1 = BoundaryPoint.compare(firstRange.getStartContainer(),
					firstRange.getStartOffset(), normalizedRange
							.getStartContainer(), normalizedRange
							.getStartOffset());
			// A compare result of -32768 makes the method skip fitting entirely, and the same
			// holds for c2 below.
			if (c1 != -32768) {
				short c2 = BoundaryPoint.compare(normalizedRange
						.getEndContainer(), normalizedRange.getEndOffset(),
						lastRange.getEndContainer(), lastRange.getEndOffset());
				if (c2 != -32768) {
					// Both edge ranges join the shared list before the splits and markers that
					// follow change the DOM.
					trackedRanges.add(firstRange);
					trackedRanges.add(lastRange);
					if (revisionInfo != null) {
						// The first change starts after the range start, so a new change fills the
						// gap from the range start up to it.
						if (c1 > 0) {
							Section created = createChange(author, new CaretRange(
									range.getStartContainer(), range
											.getStartOffset(), firstRange
											.getStartContainer(), firstRange
											.getStartOffset()),
									CssFlagMatcher.FORMATTING);
							if (created != null) {
								list.add(created);
							}
						}
						// The range runs past the last change, so a new change fills the gap from
						// the last change's end to the range end.
						if (c2 > 0) {
							Section created = createChange(author, new CaretRange(
									lastRange.getEndContainer(), lastRange
											.getEndOffset(), range
											.getEndContainer(), range
											.getEndOffset()),
									CssFlagMatcher.FORMATTING);
							if (created != null) {
								list.add(created);
							}
						}
					}
					// With several changes, every interior one is reformatted whole, and only the
					// first and last are split where they cross the range boundaries.
					if (size > 1) {
						for (int i = 1; i < size - 1; i++) {
							Section middle = (Section) list1.get(i);
							applyChangeFormat(middle, author, true);
							list.add(middle);
						}
						if (revisionInfo != null) {
							// cover the gaps between neighbouring changes
							for (int i = 1; i < size; i++) {
								Section previous = (Section) list1
										.get(i - 1);
								Section current = (Section) list1.get(i);
								// The true flag takes the previous change's end, and the false
								// flag below takes the current change's start, bounding the gap
								// between them.
								BoundaryPoint p1 = previous
										.toBoundaryPoint(
												new BoundaryPoint(), true,
												false);
								BoundaryPoint p2 = current.toBoundaryPoint(
										new BoundaryPoint(), false, false);
								Section gap = createChange(author,
										new CaretRange(p1, p2),
										CssFlagMatcher.FORMATTING);
								if (gap != null) {
									list.add(gap);
								}
							}
						}
						if (c1 < 0) {
							ensureSplitter();
							splitter.setSilent(isSilent());
							splitter.setSection(first);
							splitter.setPositionAt(range.getStartContainer(),
									range.getStartOffset());
							splitter.setAtStart(true);
							splitter.doEdit();
							Section split = splitter.getResultSection();
							if (split != null) {
								list.add(split);
								applyChangeFormat(split, author, true);
							}
						}
						if (c2 < 0) {
							ensureSplitter();
							splitter.setSilent(isSilent());
							splitter.setSection(last);
							splitter
									.setPositionAt(range.getEndContainer(), range
											.getEndOffset());
							splitter.setAtStart(false);
							splitter.doEdit();
							Section split = splitter.getResultSection();
							if (split != null) {
								list.add(split);
								applyChangeFormat(split, author, true);
							}
						}
					} else if (c1 < 0) {
						if (c2 < 0) {
							ensureSplitter();
							splitter.setSilent(isSilent());
							splitter.setSection(first);
							splitter.setPositionAt(range.getStartContainer(), range
									.getStartOffset());
							splitter.setAtStart(true);
							splitter.doEdit();
							// The first split keeps the piece from the range start; that piece is
							// split again at the range end, and only the final middle piece is
							// reformatted.
							Section split = splitter.getResultSection();
							if (split != null) {
								list.add(split);
								splitter.setSection(split);
								splitter.setPositionAt(range.getEndContainer(),
										range.getEndOffset());
								splitter.setAtStart(false);
								splitter.doEdit();
								Section split2 = splitter.getResultSection();
								if (split2 != null) {
									list.add(split2);
									applyChangeFormat(split2, author, true);
								}
							}
						} else if (c2 == 0) {
							ensureSplitter();
							splitter.setSilent(isSilent());
							splitter.setSection(first);
							splitter.setPositionAt(range.getStartContainer(), range
									.getStartOffset());
							splitter.setAtStart(true);
							splitter.doEdit();
							Section split = splitter.getResultSection();
							if (split != null) {
								list.add(split);
								applyChangeFormat(split, author, true);
							}
						}
					} else if (c1 == 0) {
						if (c2 < 0) {
							ensureSplitter();
							splitter.setSilent(isSilent());
							splitter.setSection(first);
							splitter
									.setPositionAt(range.getEndContainer(), range
											.getEndOffset());
							splitter.setAtStart(false);
							splitter.doEdit();
							Section split = splitter.getResultSection();
							if (split != null) {
								list.add(split);
								applyChangeFormat(split, author, true);
							}
						} else if (c2 == 0) {
							list.add(first);
							applyChangeFormat(first, author, true);
						}
					}
				}
			}
		}
		// Nothing is inserted when every creation was refused and no existing change was reused.
		if (!list.isEmpty()) {
			ensureRangeInserter();
			rangeInserter.setRange(unionRange(list));
			rangeInserter.doEdit();
		}
	}

	/**
	 * Builds the smallest range that starts before the earliest start marker and ends after the
	 * latest end marker, by DomUtil.NODE_ORDER. For example, with sections whose markers are A..D
	 * and B..C, the result runs from before A to after D. An empty list gives null.
	 */
	private Range unionRange(ArrayList<Section> sections) {
		int size = sections.size();
		if (size > 0) {
			Section first = sections.get(0);
			Node startNode = first.getStartNode();
			Node endNode = first.getEndNode();
			for (int i = 1; i < size; i++) {
				Section section = sections.get(i);
				Node sectionStart = section.getStartNode();
				Node sectionEnd = section.getEndNode();
				if (DomUtil.NODE_ORDER.compare(startNode, sectionStart) > 0) {
					startNode = sectionStart;
				}
				if (DomUtil.NODE_ORDER.compare(sectionEnd, endNode) > 0) {
					endNode = sectionEnd;
				}
			}
			CaretRange union = new CaretRange();
			union.setStartBefore(startNode);
			union.setEndAfter(endNode);
			return union;
		} else {
			return null;
		}
	}

	/**
	 * Finds block formatting changes of any author in the normalized range. If there are none, it
	 * creates one over the original range; otherwise only the first one found is reformatted. All
	 * found or created sections then go to rangeInserter.
	 */
	private void applyBlockFormatting(Range range, String author) {
		CaretRange normalizedRange = changeToolkit.getNormalizedRange(range,
				true, true);
		trackedRanges.add(normalizedRange);
		TypeCollector collector = new TypeCollector(changeConfig, changeType,
				null);
		changeList.iterate(normalizedRange, collector, false,
				DomFlags.DEFAULT_FLAGS, DomNodeTypes.ELEMENT_TYPES);
		ArrayList list = collector.getItems();
		if (list == null) {
			if (revisionInfo != null) {
				Section created = createChange(author, range,
						CssFlagMatcher.FORMATTING);
				if (created != null) {
					// The list is built only when creation succeeds, so without a recorder, or
					// when the spot is restricted, nothing is inserted.
					list = new ArrayList(1);
					list.add(created);
				}
			}
		} else {
			applyChangeFormat((Section) list.get(0), author, true);
		}
		if (list != null) {
			if (!list.isEmpty()) {
				ensureRangeInserter();
				rangeInserter.setSections(list);
				rangeInserter.doEdit();
			}
		}
	}

	/**
	 * Splits each change that ChangeFinder selects down to its overlap with the range;
	 * reapplyChange queues the resulting pieces with their kind in markedChanges.
	 */
	private void applyExistingChanges(Range range, String author) {
		List list = collectChanges(range, author);
		if (list != null) {
			int size = list.size();
			for (int i = 0; i < size; i++) {
				MarkedChange markedChange = (MarkedChange) list.get(i);
				reapplyChange(markedChange.change, markedChange.kind, author,
						range);
			}
		}
	}

	/**
	 * Walks change nodes in the range with a ChangeFinder; the result is null when nothing
	 * matched.
	 */
	private List collectChanges(Range range, String author) {
		ChangeFinder finder = new ChangeFinder(changeConfig,
				changeType, author);
		changeList.iterate(range, finder, false,
				DomFlags.DEFAULT_FLAGS, DomNodeTypes.CHANGE_TYPES);
		return finder.getItems();
	}

	/**
	 * Handles four overlap cases. If the intersection covers the whole section, the section is
	 * marked. If only the starts match, it is split at the intersection end and the front piece is
	 * marked. If only the ends match, it is split at the intersection start and the back piece is
	 * marked. If the intersection lies strictly inside, two splits isolate the middle. For
	 * example, a change over 0..30 cut by 10..20 is split at 10, that piece is split at 20, and
	 * 10..20 is marked.
	 */
	private void reapplyChange(Section section, int kind, String author,
			Range range) {
		Range sectionRange = section.toRange(new CaretRange(), false, false);
		Range intersection = intersectRange(sectionRange, range);
		if (intersection != null) {
			// Containers are compared by identity together with offsets, so equal positions
			// described by different containers take the split branches.
			if (intersection.getStartContainer() == sectionRange
					.getStartContainer()
					&& intersection.getStartOffset() == sectionRange
							.getStartOffset()) {
				if (intersection.getEndContainer() == sectionRange
						.getEndContainer()
						&& intersection.getEndOffset() == sectionRange
								.getEndOffset()) {
					ensureMarkedChanges();
					markedChanges.add(new MarkedChange(section, kind));
				} else {
					ensureSplitter();
					splitter.setSilent(isSilent());
					splitter.setSection(section);
					splitter.setPositionAt(intersection.getEndContainer(),
							intersection.getEndOffset());
					splitter.setAtStart(false);
					splitter.doEdit();
					Section split = splitter.getResultSection();
					if (split != null) {
						ensureMarkedChanges();
						markedChanges.add(new MarkedChange(split, kind));
					}
				}
			} else if (intersection.getEndContainer() == sectionRange
					.getEndContainer()
					&& intersection.getEndOffset() == sectionRange
							.getEndOffset()) {
				ensureSplitter();
				splitter.setSilent(isSilent());
				splitter.setSection(section);
				splitter.setPositionAt(intersection.getStartContainer(),
						intersection.getStartOffset());
				splitter.setAtStart(true);
				splitter.doEdit();
				Section split = splitter.getResultSection();
				if (split != null) {
					ensureMarkedChanges();
					markedChanges.add(new MarkedChange(split, kind));
				}
			} else {
				// The intersection sits in the shared list during both splits, whose second
				// position is read from it after the first split has run; it is removed once both
				// are done.
				trackedRanges.add(intersection);
				ensureSplitter();
				splitter.setSilent(isSilent());
				splitter.setSection(section);
				splitter.setPositionAt(intersection.getStartContainer(),
						intersection.getStartOffset());
				splitter.setAtStart(true);
				splitter.doEdit();
				splitter.setSection(splitter.getResultSection());
				splitter.setPositionAt(intersection.getEndContainer(),
						intersection.getEndOffset());
				splitter.setAtStart(false);
				splitter.doEdit();
				ObjectUtils.removeByIdentity(trackedRanges,
						intersection);
				Section split = splitter.getResultSection();
				if (split != null) {
					ensureMarkedChanges();
					markedChanges.add(new MarkedChange(split, kind));
				}
			}
		}
	}

	/**
	 * Returns the overlap of the two ranges with each end adjusted by startBoundary and
	 * endBoundary. It returns null when the ranges don't overlap, when no start can be found, or
	 * when the adjusted end isn't after the adjusted start.
	 */
	private CaretRange intersectRange(Range origin, Range modifier) {
		if (DomDisplayUtils.overlaps(origin, modifier)) {
			BoundaryPoint p1 = startBoundary(origin, modifier);
			if (p1 != null) {
				BoundaryPoint p2 = endBoundary(origin, modifier);
				if (p2 != null && p2.compareTo(p1) > 0) {
					return new CaretRange(p1, p2);
				}
			}
		}
		return null;
	}

	/**
	 * If the origin starts at or after the modifier, the origin's own start is used. Otherwise the
	 * modifier's start is expanded backward and then forward through the editable element
	 * iterator, and a second forward step skips a paragraph gap. A null backward result yields
	 * null, which means no intersection; a null forward result falls back to the origin's start.
	 */
	private BoundaryPoint startBoundary(Range origin, Range modifier) {
		if (BoundaryPoint.compare(origin.getStartContainer(), origin
				.getStartOffset(), modifier.getStartContainer(), modifier
				.getStartOffset()) >= 0) {
			return BoundaryPoint.fromRange(origin, true);
		}
		RangeFinder finder = editorKit.getEditableElementIterator();
		CaretRange backward = finder.expandBlockBackward(modifier
				.getStartContainer(), modifier.getStartOffset(), origin
				.getEndContainer(), origin.getEndOffset(), true);
		if (backward != null) {
			CaretRange forward = finder.expandBlockForward(backward
					.getStartContainer(), backward.getStartOffset(), origin
					.getStartContainer(), origin.getStartOffset(), true);
			if (forward != null) {
				if (isParagraphGap(backward, forward, true)) {
					CaretRange forward2 = finder.expandBlockForward(forward
							.getStartContainer(), forward.getStartOffset(),
							origin.getStartContainer(), origin
									.getStartOffset(), true);
					if (forward2 != null) {
						return forward2.getStartPoint();
					} else {
						return BoundaryPoint.fromRange(origin, true);
					}
				} else {
					return forward.getStartPoint();
				}
			} else {
				return BoundaryPoint.fromRange(origin, true);
			}
		} else {
			return null;
		}
	}

	/**
	 * Mirrors startBoundary at the end: the origin's end is used when the modifier reaches it.
	 * Otherwise a forward, then backward expansion from the modifier's end is used, with an extra
	 * backward step over a paragraph gap.
	 */
	private BoundaryPoint endBoundary(Range origin, Range modifier) {
		if (BoundaryPoint.compare(modifier.getEndContainer(), modifier
				.getEndOffset(), origin.getEndContainer(), origin
				.getEndOffset()) >= 0) {
			return BoundaryPoint.fromRange(origin, false);
		}
		RangeFinder finder = editorKit.getEditableElementIterator();
		CaretRange forward = finder.expandBlockForward(modifier
				.getEndContainer(), modifier.getEndOffset(), origin
				.getStartContainer(), origin.getStartOffset(), true);
		if (forward != null) {
			CaretRange backward = finder.expandBlockBackward(
					forward.getEndContainer(), forward.getEndOffset(), origin
							.getEndContainer(), origin.getEndOffset(), true);
			if (backward != null) {
				if (isParagraphGap(forward, backward, false)) {
					CaretRange backward2 = finder.expandBlockBackward(backward
							.getEndContainer(), backward.getEndOffset(), origin
							.getEndContainer(), origin.getEndOffset(), true);
					if (backward2 != null) {
						return backward2.getEndPoint();
					} else {
						return BoundaryPoint.fromRange(origin, false);
					}
				} else {
					return backward.getEndPoint();
				}
			} else {
				return BoundaryPoint.fromRange(origin, false);
			}
		} else {
			return null;
		}
	}

	/**
	 * True only when t2 is a non-breaking space, t1 is a paragraph break, and the next unit past
	 * t2 has no limit. That unit is taken forward when atStart and backward otherwise, and it must
	 * either be missing or also be a paragraph break.
	 */
	private boolean isParagraphGap(CaretRange t1, CaretRange t2,
			boolean atStart) {
		if (editorKit.getInlineToolkit().isNBSP(t2, true)) {
			BlockToolkit blockToolkit = editorKit.getBlockToolkit();
			if (blockToolkit.isParagraphBreak(t1)) {
				RangeFinder finder = editorKit.getEditableElementIterator();
				if (atStart) {
					CaretRange gap = finder.expandBlockForward(t2
							.getStartContainer(), t2.getStartOffset(), null, 0,
							true);
					if (gap == null || blockToolkit.isParagraphBreak(gap)) {
						return true;
					}
				} else {
					CaretRange gap = finder.expandBlockBackward(t2
							.getEndContainer(), t2.getEndOffset(), null, 0,
							true);
					if (gap == null || blockToolkit.isParagraphBreak(gap)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Looks in the maximized span for changes of this type by this author. With none it creates a
	 * change over the target; with one it widens that change to the target; with several it widens
	 * the first and folds the rest into it.
	 */
	private void applyChangeSpan(Range span, Range target, String author) {
		TypeCollector collector = new TypeCollector(
				changeConfig, changeType, author);
		changeList.iterate(span, collector, false,
				DomFlags.DEFAULT_FLAGS, DomNodeTypes.CHANGE_TYPES);
		ArrayList list = collector.getItems();
		if (list == null) {
			createChange(author, target, flagForType(changeType));
		} else if (list.size() == 1) {
			Section change = firstChange(list);
			trimChange(change, target, flagForType(changeType));
		} else {
			Section first = firstChange(list);
			Section last = lastChange(list);
			trimChangeSpan(first, last, list, target, flagForType(changeType));
		}
	}

	/**
	 * Outside silent mode, a restricted start or end container blocks creation and yields null.
	 * The section is formatted without author or date before its start marker is inserted at the
	 * range start with placement 2. Its end marker is then inserted at the range end with
	 * placement 1.
	 */
	private Section createChange(String author, Range range,
			CssFlagMatcher flag) {
		if (!isSilent()) {
			if (editorKit.isRestrictedNode(range.getStartContainer(), true,
					flag)
					|| editorKit.isRestrictedNode(range.getEndContainer(),
							true, flag)) {
				return null;
			}
		}
		Section section = changeList.getChangeHandler().createSection(author,
				currentInitials(), currentDateString(), changeType);
		if (section != null) {
			applyChangeFormat(section, null, false);
			ensureMarkupInserter();
			markupInserter.setPositionAt(range.getStartContainer(), range
					.getStartOffset());
			markupInserter.setNode(section.getStartNode());
			markupInserter.setPlacement(2);
			markupInserter.doEdit();
			markupInserter.setPositionAt(range.getEndContainer(), range
					.getEndOffset());
			markupInserter.setNode(section.getEndNode());
			markupInserter.setPlacement(1);
			markupInserter.doEdit();
			return section;
		}
		return null;
	}

	/**
	 * Only widens, never shrinks, a change. For example, a change over 20..40 with a target of
	 * 10..50 gives c1 > 0 and c2 > 0, so the start marker moves to 10 and the end marker moves to
	 * 50. The date is restamped only if some marker actually moved.
	 */
	private void trimChange(Section change, Range target, CssFlagMatcher flag) {
		if (change != null) {
			Range changeRange = change.toRange(new CaretRange(), false, false);
			short c1 = BoundaryPoint.compare(changeRange.getStartContainer(),
					changeRange.getStartOffset(), target.getStartContainer(),
					target.getStartOffset());
			if (c1 != -32768) {
				short c2 = BoundaryPoint.compare(target.getEndContainer(),
						target.getEndOffset(), changeRange.getEndContainer(),
						changeRange.getEndOffset());
				if (c2 != -32768) {
					boolean extended = false;
					if (c1 > 0) {
						if (extendChange(change, false, BoundaryPoint.fromRange(target,
								true), flag)) {
							extended = true;
						}
					}
					if (c2 > 0) {
						if (extendChange(change, true, BoundaryPoint.fromRange(target,
								false), flag)) {
							extended = true;
						}
					}
					if (extended) {
						stampChangeDate(change);
					}
				}
			}
		}
	}

	/**
	 * Widens the first change so it spans from the target start, if that is earlier, to the target
	 * end. When the last change reaches past the target (c2 < 0), it spans to the last change's
	 * end instead. Nothing is merged unless some marker actually moved.
	 */
	private void trimChangeSpan(Section first, Section last, List changeSet,
			Range target, CssFlagMatcher flag) {
		if (first != null) {
			if (last != null) {
				if (changeSet != null) {
					Range firstRange = first.toRange(new CaretRange(), false,
							false);
					short c1 = BoundaryPoint.compare(firstRange
							.getStartContainer(), firstRange.getStartOffset(),
							target.getStartContainer(), target.getStartOffset());
					if (c1 != -32768) {
						Range lastRange = last.toRange(new CaretRange(), false,
								false);
						short c2 = BoundaryPoint.compare(target
								.getEndContainer(), target.getEndOffset(),
								lastRange.getEndContainer(), lastRange
										.getEndOffset());
						if (c2 != -32768) {
							boolean extended = false;
							if (c1 > 0) {
								if (extendChange(first, false, BoundaryPoint.fromRange(
										target, true), flag)) {
									extended = true;
								}
							}
							if (c2 >= 0) {
								if (extendChange(first, true, BoundaryPoint.fromRange(
										target, false), flag)) {
									extended = true;
								}
							} else {
								BoundaryPoint endPoint = last
										.toBoundaryPoint(new BoundaryPoint(),
												true, false);
								if (extendChange(first, true, endPoint, flag)) {
									extended = true;
								}
							}
							if (extended) {
								stampChangeDate(first);
								// the first change now covers the others
								ensureChangeMerger();
								int size = changeSet.size();
								// Starts at index 1 because index 0 is the first change returned
								// by firstChange, which stays; the last change is among those
								// passed on.
								for (int i = 1; i < size; i++) {
									changeMerger.setRange((Section) changeSet
											.get(i));
									changeMerger.doEdit();
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Applies marks in the order they were gathered, with the silent flag copied onto
	 * changeMarker.
	 */
	private void flushMarkedChanges() {
		if (markedChanges != null) {
			int size = markedChanges.size();
			if (size > 0) {
				ensureChangeMarker();
				changeMarker.setSilent(isSilent());
				for (int i = 0; i < size; i++) {
					MarkedChange markedChange = (MarkedChange) markedChanges
							.get(i);
					changeMarker.setSection(markedChange.change);
					changeMarker.setKind(markedChange.kind);
					changeMarker.doEdit();
				}
			}
		}
	}

	// moves the start or end marker of the change to the given boundary
	private boolean extendChange(Section change, boolean atEnd,
			BoundaryPoint boundary, CssFlagMatcher flag) {
		// Returns false for null arguments or, outside silent mode, a restricted marker or target
		// node. Otherwise the marker is removed and its old place is tidied with the inline and
		// text cleanups. The same node is then reinserted at the boundary with placement 0.
		if (change != null && boundary != null) {
			Node changeNode = atEnd ? change.getEndNode() : change
					.getStartNode();
			if (!isSilent()) {
				if (editorKit.isRestrictedNode(changeNode, false, flag)
						|| editorKit.isRestrictedNode(boundary.getNode(),
								true, flag)) {
					return false;
				}
			}
			// The boundary is in the shared list while the marker is removed and the spot is
			// cleaned, and it leaves the list just before the reinsert.
			trackedRanges.add(boundary);
			// A collapsed range before the marker records where it sat, so the cleanup operations
			// know which spot to tidy after removal.
			CaretRange ghost = new CaretRange();
			ghost.setStartBefore(changeNode);
			ghost.setEndBefore(changeNode);
			trackedRanges.add(ghost);
			ensureNodeRemover();
			nodeRemover.setNode(changeNode);
			nodeRemover.doEdit();
			// The ghost leaves the shared list after the removal and before it becomes the range
			// of both cleanups.
			ObjectUtils.removeByIdentity(trackedRanges, ghost);
			ensureInlineRemover();
			inlineRemover.setRange(ghost);
			inlineRemover.doEdit();
			ensureBlockRemover();
			blockRemover.setRange(ghost);
			blockRemover.doEdit();
			ObjectUtils.removeByIdentity(trackedRanges, boundary);
			ensureMarkupInserter();
			markupInserter.setPoint(boundary);
			markupInserter.setNode(changeNode);
			markupInserter.setPlacement(0);
			markupInserter.doEdit();
			return true;
		}
		return false;
	}

	/**
	 * Every effect depends on formatProperties. The author is written only when non-empty, and the
	 * date only when asked for. The properties are stored under the change's key in the property
	 * list, and the styled document is told that both markers changed.
	 */
	private void applyChangeFormat(Section section, String author,
			boolean setDateStamp) {
		if (formatProperties != null) {
			if (author != null) {
				if (author.length() > 0) {
					setChangeAttribute(section, author);
				}
			}
			if (setDateStamp) {
				stampChangeDate(section);
			}
			changeList.getPropertyList().putProperty(
					changeConfig.getChangeKey(section), formatProperties);
			Set set = new HashSet();
			set.add(section.getStartNode());
			set.add(section.getEndNode());
			getEditorKit().getStyledDocument().fireNodesChanged(set);
		}
	}

	/**
	 * A property location of 1 writes to the start marker's author attribute and 2 to the end
	 * marker's; any other location, or a missing attribute, writes nothing.
	 */
	private void setChangeAttribute(Section section, String author) {
		if (section != null) {
			switch (changeConfig.getPropertyLocation()) {
			case 1:
				Attr sAttr = changeConfig.getAuthorAttr(section.getStartNode());
				if (sAttr != null) {
					sAttr.setNodeValue(author);
				}
				return;

			case 2:
				Attr eAttr = changeConfig.getAuthorAttr(section.getEndNode());
				if (eAttr != null) {
					eAttr.setNodeValue(author);
				}
				return;
			}
		}
	}

	/**
	 * Uses the same marker choice by property location as setChangeAttribute and writes the
	 * recorder's current date, formatted.
	 */
	private void stampChangeDate(Section section) {
		if (section != null) {
			switch (changeConfig.getPropertyLocation()) {
			case 1:
				Attr sAttr = changeConfig.getDateAttr(section.getStartNode());
				if (sAttr != null) {
					sAttr.setNodeValue(currentDateString());
				}
				return;

			case 2:
				Attr eAttr = changeConfig.getDateAttr(section.getEndNode());
				if (eAttr != null) {
					eAttr.setNodeValue(currentDateString());
				}
				return;
			}
		}
	}

	private String currentAuthor() {
		return (revisionInfo != null) ? revisionInfo.getAuthor() : null;
	}

	private String currentInitials() {
		return (revisionInfo != null) ? revisionInfo.getInitials() : null;
	}

	/**
	 * Null when there is no recorder or it has no date; otherwise the date is formatted with the
	 * cached editor kit format.
	 */
	private String currentDateString() {
		if (revisionInfo != null) {
			Date date = revisionInfo.getDate();
			if (date != null) {
				ensureDateFormat();
				return dateFormat.format(date);
			}
		}
		return null;
	}

	/**
	 * Takes the list's first entry in collection order, without sorting.
	 */
	private Section firstChange(List changeSet) {
		if (changeSet != null) {
			if (!changeSet.isEmpty()) {
				return (Section) changeSet.get(0);
			}
		}
		return null;
	}

	/**
	 * Unlike firstChange, this picks the greatest entry by Section.SECTION_ORDER. For example, in
	 * the list [A, C, B] with A < B < C, it returns C.
	 */
	private Section lastChange(List changeSet) {
		if (changeSet != null) {
			int size = changeSet.size();
			if (size > 0) {
				Section last = (Section) changeSet.get(0);
				for (int i = 1; i < size; i++) {
					Section change = (Section) changeSet.get(i);
					if (Section.SECTION_ORDER.compare(change, last) > 0) {
						last = change;
					}
				}
				return last;
			}
		}
		return null;
	}

	/**
	 * Maps the insertion, deletion and both formatting types to their matcher; any other string
	 * maps to OTHER.
	 */
	private CssFlagMatcher flagForType(String changeType) {
		if (changeType.equals("ro-edf-insertion")) {
			return CssFlagMatcher.INSERTION;
		} else if (changeType.equals("ro-edf-deletion")) {
			return CssFlagMatcher.DELETION;
		} else if (changeType.equals("ro-edf-inline-formatting")
				|| changeType.equals("ro-edf-block-formatting")) {
			return CssFlagMatcher.FORMATTING;
		} else {
			return CssFlagMatcher.OTHER;
		}
	}

	/**
	 * Empty; it pairs with endChange around the work in doEdit.
	 */
	private void beginChange() {
	}

	/**
	 * Drops the per-run references and empties both lists in place, since helpers hold the same
	 * trackedRanges instance. Helpers and dateFormat stay for the next run.
	 */
	private void endChange() {
		editorKit = null;
		changeToolkit = null;
		changeList = null;
		changeConfig = null;
		revisionInfo = null;
		if (trackedRanges != null) {
			trackedRanges.clear();
		}
		if (markedChanges != null) {
			markedChanges.clear();
		}
	}

	/**
	 * Reseeds the shared list with the operation's item list, the current range, and the ranges
	 * array as one element, for every range processed.
	 */
	private void initTrackedRanges() {
		if (trackedRanges == null) {
			trackedRanges = new ArrayList();
		} else {
			trackedRanges.clear();
		}
		List list = getItems();
		if (list != null) {
			trackedRanges.add(list);
		}
		if (range != null) {
			trackedRanges.add(range);
		}
		if (ranges != null) {
			trackedRanges.add(ranges);
		}
	}

	private void ensureMarkedChanges() {
		if (markedChanges == null) {
			markedChanges = new ArrayList();
		}
	}

	/**
	 * The format is read from the kit only once, so a later kit change does not refresh it.
	 */
	private void ensureDateFormat() {
		if (dateFormat == null) {
			dateFormat = getEditorKit().getDateFormat();
		}
	}

	/**
	 * Built against the current kit and shared list; its silent flag is set before each use rather
	 * than here.
	 */
	private void ensureSplitter() {
		if (splitter == null) {
			splitter = new SplitChangeEdit(editorKit);
			splitter.setItems(trackedRanges);
		}
	}

	/**
	 * Unlike the marker and cleanup helpers below, this one is not set silent.
	 */
	private void ensureRangeInserter() {
		if (rangeInserter == null) {
			rangeInserter = new ColumnInsertOperation(editorKit);
			rangeInserter.setItems(trackedRanges);
		}
	}

	/**
	 * Set silent once here, like the removers and the merger, so its edits skip the restriction
	 * checks.
	 */
	private void ensureMarkupInserter() {
		if (markupInserter == null) {
			markupInserter = new NodeInsertion(editorKit);
			markupInserter.setItems(trackedRanges);
			markupInserter.setSilent(true);
		}
	}

	private void ensureNodeRemover() {
		if (nodeRemover == null) {
			nodeRemover = new ContentOperation(editorKit);
			nodeRemover.setItems(trackedRanges);
			nodeRemover.setSilent(true);
		}
	}

	private void ensureInlineRemover() {
		if (inlineRemover == null) {
			inlineRemover = new InlineElementCleanup(editorKit);
			inlineRemover.setItems(trackedRanges);
			inlineRemover.setSilent(true);
		}
	}

	private void ensureBlockRemover() {
		if (blockRemover == null) {
			blockRemover = new TextCleanup(editorKit);
			blockRemover.setItems(trackedRanges);
			blockRemover.setSilent(true);
		}
	}

	private void ensureChangeMerger() {
		if (changeMerger == null) {
			changeMerger = new ChangeDeletion(editorKit);
			changeMerger.setItems(trackedRanges);
			changeMerger.setSilent(true);
		}
	}

	/**
	 * Its silent flag is copied from this operation in flushMarkedChanges.
	 */
	private void ensureChangeMarker() {
		if (changeMarker == null) {
			changeMarker = new ChangeApplier(editorKit);
			changeMarker.setItems(trackedRanges);
		}
	}

	/**
	 * Base for the node acceptors passed to changeList.iterate. Items stay null until the first
	 * match, so callers test for null rather than an empty list.
	 */
	static abstract class ChangeCollector<T> implements NodeAcceptor {

		protected final ChangeConfig changeConfig;

		protected final String changeType;

		protected final String author;

		private ArrayList<T> items;

		public ChangeCollector(ChangeConfig changeConfig, String changeType,
				String author) {
			this.changeConfig = changeConfig;
			this.changeType = changeType;
			this.author = author;
		}

		protected void addItem(T item) {
			if (items == null) {
				items = new ArrayList<T>();
			}
			items.add(item);
		}

		public ArrayList<T> getItems() {
			return items;
		}

	}

	/**
	 * Chooses which changes in the range must be split and marked, and with which kind, based on
	 * whether their author matches and on both types. For example, while recording an insertion, a
	 * deletion by the same author gets kind 2, and an insertion by another author gets kind 1.
	 */
	static final class ChangeFinder extends	ChangeCollector<MarkedChange> {

		public ChangeFinder(ChangeConfig changeConfig, String changeType, String author) {
			super(changeConfig, changeType, author);
		}

		@Override
		public boolean accept(Section section) {
			String sectionAuthor = changeConfig.getAuthor(section);
			String sectionType = changeConfig.getTypeValue(section);
			// A same-author change is matched only against insertion and deletion types; a change
			// of the change type by the same author is never collected.
			if (ObjectUtils.isEqual(sectionAuthor, author)) {
				if (changeType.equals("ro-edf-insertion")) {
					if (sectionType.equals("ro-edf-deletion")) {
						addItem(new MarkedChange(section, 2));
					} else if (sectionType.equals("ro-edf-inline-formatting")) {
						addItem(new MarkedChange(section, 1));
					}
				} else if (changeType.equals("ro-edf-deletion")) {
					if (sectionType.equals("ro-edf-insertion")) {
						addItem(new MarkedChange(section, 2));
					}
				}
			} else {
				if (changeType.equals("ro-edf-insertion")) {
					if (sectionType.equals("ro-edf-insertion")
							|| sectionType
									.equals("ro-edf-inline-formatting")
							|| sectionType
									.equals("ro-edf-change")) {
						addItem(new MarkedChange(section, 1));
					} else if (sectionType
							.equals("ro-edf-deletion")) {
						addItem(new MarkedChange(section, 2));
					}
				} else if (changeType.equals("ro-edf-deletion")) {
					if (sectionType.equals("ro-edf-deletion")) {
						addItem(new MarkedChange(section, 2));
					}
				} else if (changeType.equals("ro-edf-change")) {
					if (sectionType.equals("ro-edf-change")) {
						addItem(new MarkedChange(section, 1));
					}
				}
			}
			// Returns false for every section, whatever it collected.
			return false;
		}

	}

	/**
	 * Collects sections that match the given type and author, where a null type or author matches
	 * any value; the formatting paths pass a null author.
	 */
	static final class TypeCollector extends ChangeCollector<Section> {

		public TypeCollector(ChangeConfig changeConfig, String changeType,
				String author) {
			super(changeConfig, changeType, author);
		}

		@Override
		public boolean accept(Section section) {
			if (changeType == null
					|| changeType.equals(changeConfig.getTypeValue(section))) {
				if (author == null
						|| author.equals(changeConfig.getAuthor(section))) {
					addItem(section);
				}
			}
			return false;
		}

	}

	/**
	 * Pairs a change with the kind (1 or 2, set by ChangeFinder) that flushMarkedChanges passes to
	 * changeMarker.setKind.
	 */
	static final class MarkedChange {

		public final Section change;

		public final int kind;

		public MarkedChange(Section change, int kind) {
			this.change = change;
			this.kind = kind;
		}

	}

}
