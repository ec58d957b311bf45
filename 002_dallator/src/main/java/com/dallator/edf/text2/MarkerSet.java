/*
 * Keeps a per-node list of marked character spans for the DOM character-data nodes of an attached
 * document view, and keeps those spans in step with edits. Marking calls add, grow or merge spans;
 * unmarking calls trim, split or drop them; shiftMarks moves and resizes them after text is
 * inserted into or deleted from a node, steered by four rule flags. Each change is reported to
 * registered MarkerListener objects as a MarkerInfo tagged added, removed or modified. attach must
 * run first: before it, and after detach, the map is null and most mark operations return without
 * effect. Map keys are held weakly, so a node that nothing else references can drop out of the map
 * together with its spans.
 */
package com.dallator.edf.text2;

import com.dallator.editor.XMLDocumentView;
import com.dallator.util.GeneralUtils;
import com.dallator.util.RangeList;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.DomDisplayUtils;
import com.dallator.util.dom.DomUtil;
import com.dallator.util.dom.NodeWalker2;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.view.css.markers.MarkerInfo;
import com.dallator.xml.core.view.css.markers.MarkerListener;
import com.dallator.xml.core.view.css.markers.Span;
import com.dallator.xml.core.view.css.textstyle.StyleApplier;
import com.dallator.xml.core.view.css.text.PagedRootView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;

/**
 * Abstract marker set.
 */
public abstract class MarkerSet implements Marker {

    // used for range analysis

    private static final short TYPE_NONE   = 0;
    /**
     * Event kinds carried in MarkerInfo; this class sends only ADDED, REMOVED and MODIFIED to
     * listeners. Throughout the class a Range2's getEnd() is used as a length, so a span covers
     * getStart() up to getStart() + getEnd(), exclusive.
     */
    private static final short TYPE_ADDED  = 1;
    private static final short TYPE_REMOVED = 2;
    private static final short TYPE_UNUSED    = 3;
    private static final short TYPE_MODIFIED  = 4;

    // set

    private WeakHashMap<CharacterData, RangeList<Range2>> marks = null;
    /**
     * Created lazily by addListener, so both notify methods treat null as "no listeners".
     */
    private List<MarkerListener> listeners = null;

    private StyleApplier styleContext = null;
    /**
     * Only stored here and used by attachDomListeners to subscribe to or unsubscribe from document
     * mutation events.
     */
    private DomListener domListener = null;
    private XMLDocumentView view = null;
    /**
     * The view's character sequence cast to PagedRootView; isMarkedText resolves positions through
     * it and describeMark reads text through it, so both need attach to have run.
     */
    private PagedRootView positionMapper = null;
    private boolean keepEmpty = false;

    // changes rules

    private boolean expandable = true;
    /**
     * These rules only affect shiftMarks: expandable lets a span grow when text is inserted inside
     * it, mergeWhenFull lets a span absorb text inserted exactly at its start, extendEnd lets a
     * span grow when text is inserted exactly at its end, and keepOnReplace allows that growth
     * even when the edit is flagged as "before".
     */
    private boolean mergeWhenFull = false;
    private boolean extendEnd = true;
    private boolean keepOnReplace = false;

    // public

    public void attach(XMLDocumentView viewIntf) {
        // A fresh map replaces any previous one, so re-attaching drops existing marks without
        // telling listeners.
        marks = new WeakHashMap<CharacterData, RangeList<Range2>>();
        this.view = viewIntf;
        // Throws ClassCastException if the view's character sequence is not a PagedRootView.
        positionMapper = (PagedRootView)viewIntf.getViewCharSequence();
    }

    public void detach() {
        // Marks are discarded without any REMOVED notifications, and positionMapper becomes null,
        // so isMarkedText and toString with marks must not be called afterwards.
        marks = null;
        view = null;
        positionMapper = null;
    }

    @Override
    public boolean hasMarks() {
        return (marks != null && !marks.isEmpty());
    }

    @Override
    public boolean isMarkedAt(BoundaryPoint at) {
        return findMarkAt(at) != null;
    }

    /**
     * Adds the span [from, from + length) to the node's list. If the node has no list yet the span
     * is simply added; otherwise it is folded into existing spans by merging with a span it
     * bridges to, growing a span it touches, or adding a separate span. Lengths below 1, a null
     * map and points outside character data are ignored.
     */
    @Override
    public void markRange(BoundaryPoint from, int length) {
        if (marks == null || length < 1)
            return;

        final CharacterData dataNode = getTextNode(from);
        if (dataNode == null)
            return;

        // A missing list is created and stored before any range is added, so the node's map entry
        // exists from here on.
        RangeList<Range2> list = getMarks(dataNode);
        boolean exists = false;
        if (list == null) {
            list = new RangeList<Range2>();
            marks.put(dataNode, list);
        } else {
            exists = true;
        }

        final int startpos = from.getCharacterIndex();
        if (!exists){
            addRange(list, startpos, length, dataNode);
        }
        else {
            final int endpos = startpos + length;

            // indexAtOrAfter never returns a negative value: it returns the first span starting at
            // or after the position, or the list size when there is none.
            int startIndex = indexAtOrAfter(list, startpos);
            int endIndex = indexAtOrAfter(list, endpos);

            if (startIndex < 0 || endIndex < 0) return;

            // Example: spans (2,3) and (10,4), i.e. 2..5 and 10..14, and markRange at 4 with
            // length 8 (endpos 12). The raw indices are 1 and 2; adjustStart steps back to 0
            // because 2..5 reaches 4, and adjustEnd steps back to 1 because 10..14 runs past 12.
            startIndex = adjustStart(list, startIndex, startpos);
            endIndex = adjustEnd(list, endIndex, endpos);

            // Prevents an inverted index pair when both adjustments leave the start beyond the
            // end.
            if (startIndex > endIndex)
                endIndex = startIndex;

            // range expands for [a, b] range

            if (startIndex < endIndex) {

                // clear middle

                for (int i = endIndex - 1; i > startIndex; --i) {
                    // Spans strictly between the two boundary spans lie wholly inside the new
                    // span; removing from the back keeps the lower indices valid during the loop.
                    final Span mark = list.removeAt(i);
                    notifyListener(dataNode, mark, TYPE_REMOVED);
                }

                // merge or expand

                if (startIndex + 1 < list.size()) {
                    final Range2 next = list.getAt(startIndex + 1);
                    // The new span reaches into the next span, so the two become one: the first
                    // span is first stretched left to startpos if the new span starts earlier,
                    // then mergeRanges extends it to the next span's end. In the example above
                    // this gives a single span 2..14.
                    if (next.getStart() < endpos) {
                        final Range2 first = list.getAt(startIndex);
                        if (startpos < first.getStart())
                            first.setRange(first.getEnd() + (first.getStart() - startpos), startpos);
                        mergeRanges(list, startIndex, startIndex + 1, dataNode);
                    } else {
                        final Range2 range = list.getAt(startIndex);
                        // The following span starts at or after endpos, so only the left span is
                        // widened to cover the new text.
                        growRange(range, startpos, endpos, length, dataNode);
                    }

                } else {

                    // grow (only left mark)

                    final Range2 range = list.getAt(startIndex);
                    growRange(range, startpos, endpos, length, dataNode);
                }
            }

                // single overlap, or no overlap at all

            else if (startIndex == endIndex) {

                // need new range

                if (startIndex >= list.size()) {
                    // No span starts at or after startpos and none overlaps it, so a separate span
                    // is added.
                    addRangeAt(list, startpos, length, dataNode);
                }

                // opposite range is in the middle

                else {
                    final Range2 range = list.getAt(startIndex);

                    // add new range (opposite range is AFTER the current one)

                    if (endpos < range.getStart()) {
                        // The new span ends before the span found at this index, so they stay
                        // separate.
                        addRangeAt(list, startpos, length, dataNode);
                    }

                    // either overlapping range, or grow (only left mark)

                    else {
                        // The new span touches or overlaps this span, which is widened on the side
                        // or sides where it sticks out.
                        extendRange(range, startpos, endpos, length, dataNode);
                    }
                }
            }
        }
    }

    /**
     * Appends a new span and reports it as ADDED; where RangeList places it is left to
     * RangeList.add.
     */
    private void addRange(RangeList<Range2> list, int from, int len, CharacterData dataNode) {
        Range2 range = new Range2(from, len);
        list.add(range);
        notifyListener(dataNode, range, TYPE_ADDED);
    }

    /**
     * Steps back one index when the preceding span ends at or after startpos, so a span that
     * overlaps or merely touches the start (end == startpos) is treated as the left boundary span.
     */
    private int adjustStart(RangeList<Range2> list, int startIndex, int startpos) {
        if (startIndex > 0) {
            final Range2 adj = list.getAt(startIndex - 1);
            if (adj.getStart() + adj.getEnd() >= startpos) --startIndex;
        }
        return startIndex;
    }

    /**
     * Steps back one index when the span before endIndex runs past endpos, making it the right
     * boundary span; a span ending exactly at endpos is not stepped back over. No step is taken
     * when endIndex is 0 or 1.
     */
    private int adjustEnd(RangeList<Range2> list, int endIndex, int endpos) {
        if (endIndex > 1) {
            final Range2 adj = list.getAt(endIndex - 1);
            if (adj.getStart() + adj.getEnd() > endpos) --endIndex;
        }
        return endIndex;
    }

    /**
     * Same effect as addRange: builds the span, appends it and reports ADDED.
     */
    private void addRangeAt(RangeList<Range2> list, int startpos, int length, CharacterData dataNode) {
        Range2 range = new Range2(startpos, length);
        list.add(range);
        notifyListener(dataNode, range, TYPE_ADDED);
    }

    /**
     * Widens an existing span for markRange: "left" needs the new span to start earlier and still
     * reach the span's start, "right" needs it to end past the span's end. Left and right together
     * replace the span by the new one; left alone moves the start to startpos and adds the gap to
     * the length; right alone lengthens the span using the old length, the new length and the gap
     * between the two starts. A new span lying wholly inside changes nothing and sends nothing.
     */
    private void extendRange(Range2 range, int startpos, int endpos, int length, CharacterData dataNode) {
        final boolean left  = startpos < range.getStart() && endpos >= range.getStart();
        final boolean right = endpos > range.getStart() + range.getEnd();

        if (left && right) {
            range.setRange(length, startpos);
            notifyListener(dataNode, range, TYPE_MODIFIED);

        } else if (left) {
            range.setRange(range.getEnd() + (range.getStart() - startpos), startpos);
            notifyListener(dataNode, range, TYPE_MODIFIED);

        } else if (right) {
            range.setLength(range.getEnd() + (length - (range.getStart() - startpos)));
            notifyListener(dataNode, range, TYPE_MODIFIED);
        }
    }

    /**
     * Like extendRange, but "left" only needs the new span to start earlier. Right alone sets the
     * length to endpos minus the span's start, so for span 10..14 and endpos 18 the span becomes
     * 10..18. Nothing happens when the new text lies wholly inside the span.
     */
    private void growRange(Range2 range, int startpos, int endpos, int length, CharacterData dataNode) {
        final boolean left  = startpos < range.getStart();
        final boolean right = endpos > range.getStart() + range.getEnd();

        if (left && right) {
            range.setRange(length, startpos);
            notifyListener(dataNode, range, TYPE_MODIFIED);

        } else if (left) {
            range.setRange(range.getEnd() + (range.getStart() - startpos), startpos);
            notifyListener(dataNode, range, TYPE_MODIFIED);

        } else if (right) {
            range.setLength(endpos - range.getStart());
            notifyListener(dataNode, range, TYPE_MODIFIED);
        }
    }

    /**
     * Stretches the earlier span to end where the later one ends, reports it MODIFIED, then
     * removes the later span and reports it REMOVED. For 2..5 and 10..14, r0 gets length 10 + 4 -
     * 2 = 12, giving 2..14.
     */
    private void mergeRanges(RangeList<Range2> list, int index0, int index1, CharacterData dataNode) {
        final Range2 r1 = list.getAt(index1);
        final Range2 r0 = list.getAt(index0);

        r0.setLength(r1.getStart() + r1.getEnd() - r0.getStart());

        notifyListener(dataNode, r0, TYPE_MODIFIED);
        list.removeAt(index1);
        notifyListener(dataNode, r1, TYPE_REMOVED);
    }

    /**
     * Removes the text [at, at + length) from the node's marks: spans wholly inside are dropped,
     * and spans partly inside are cut back, trimmed at the front or split in two. Lengths below 1,
     * nodes without marks and a detached set are ignored.
     */
    @Override
    public void unmarkAt(BoundaryPoint at, int length) {
        if (marks == null || length < 1)
            return;

        final CharacterData dataNode = getTextNode(at);
        if (dataNode == null || !marks.containsKey(dataNode)) {
            return;
        }

        final RangeList<Range2> list = getMarks(dataNode);
        if (list == null || list.isEmpty())
            return;

        final int startpos = at.getCharacterIndex();
        final int endpos = startpos + length;

        // Boundary indices are found the same way as in markRange, so the same touch and overlap
        // rules decide which spans are affected.
        int startIndex = indexAtOrAfter(list, startpos);
        int endIndex   = indexAtOrAfter(list, endpos);
        if (startIndex < 0 || endIndex < 0) return;

        startIndex = adjustStart(list, startIndex, startpos);
        endIndex = adjustEnd(list, endIndex, endpos);

        if (startIndex > endIndex)
            endIndex = startIndex;

        // mark extends over one or more ranges

        if (startIndex < endIndex) {

            // clear middle

            for (int i = endIndex - 1; i > startIndex; --i) {
                // Spans strictly between the boundary spans lie fully inside the removed text;
                // removing from the back keeps the indices of the earlier spans valid.
                final Span mark = list.removeAt(i);
                notifyListener(dataNode, mark, TYPE_REMOVED);
            }

            // trim left / trim right

            if (startIndex + 1 >= list.size()) {
                // There is no later span, so the left span is cut at startpos and any part past
                // endpos is kept as its own span.
                trimAdjacent(list, startIndex, startpos, endpos, dataNode);

            } else {
                final Range2 next = list.getAt(startIndex + 1);
                if (next.getStart() < endpos) {
                    // The removed text ends inside the next span, so the left span loses its tail
                    // and the next span loses its head.
                    trimBetween(list, startIndex, startIndex + 1, startpos, endpos, dataNode);

                } else {
                    trimAdjacent(list, startIndex, startpos, endpos, dataNode);
                }
            }
        }

        // opposite range list is single, or mark is out of bounds

        else if (startIndex < list.size() && list.getAt(startIndex).getStart() < endpos) {
            // A single span that starts before endpos is affected; if it starts at or after endpos
            // it is untouched.
            trimAdjacent(list, startIndex, startpos, endpos, dataNode);
        }
    }

    /**
     * Cuts the tail of the range at the given position and returns the former end position of the range.
     */
    private int cutRangeTail(Range2 range, int i, final int startpos, RangeList<Range2> list, CharacterData dataNode) {
        // Cuts the span at startpos: pos works out to startpos minus the span's start. If that
        // leaves under one character, the span is removed from index i; otherwise its length is
        // set to pos.
        final int oldEnd = range.getStart() + range.getEnd();
        final int pos = range.getEnd() - (oldEnd - startpos);
        if (pos < 1) {
            list.removeAt(i);
            notifyListener(dataNode, range, TYPE_REMOVED);
        } else {
            range.setLength(pos);
            notifyListener(dataNode, range, TYPE_MODIFIED);
        }
        return oldEnd;
    }

    /**
     * Example: span (2,10), i.e. 2..12, with 5..8 removed. cutRangeTail leaves (2,3), covering
     * 2..5, and returns 12; diff = 12 - 8 = 4 adds (8,4) for the surviving text 8..12. If startpos
     * is before the span's start, pos is negative and the whole span is removed before any tail is
     * re-added.
     */
    private void trimAdjacent(RangeList<Range2> list, int i, int startpos, int endpos, CharacterData dataNode) {
        Range2 prev = list.getAt(i);
        int oldEnd = cutRangeTail(prev, i, startpos, list, dataNode);

        final int diff = oldEnd - endpos;
        if (diff > 0) {
            final Range2 adj = new Range2(endpos, diff);
            list.add(adj);
            notifyListener(dataNode, adj, TYPE_ADDED);
        }
    }

    /**
     * The next span's head up to endpos and the previous span's tail from startpos are cut, and
     * each span is removed if nothing is left of it.
     */
    private void trimBetween(RangeList<Range2> list, int index0, int index1, int startpos, int endpos, CharacterData dataNode) {

        // trim left (intermezzo)

        final Range2 next = list.getAt(index1);
        final int left = endpos - next.getStart();
        int oldLen = next.getEnd();
        final int pos = oldLen - left;

        if (pos < 1) {
            // index1 is handled before index0 so that removing it cannot shift the position of the
            // span at index0.
            list.removeAt(index1);
            notifyListener(dataNode, next, TYPE_REMOVED);
        } else {
            // left characters are taken off the front: for next 10..14 and endpos 12, left = 2 and
            // the span becomes (12,2).
            next.setRange(pos, next.getStart() + left);
            notifyListener(dataNode, next, TYPE_MODIFIED);
        }

        // trim right

        final Range2 prev = list.getAt(index0);
        oldLen = prev.getStart() + prev.getEnd() - startpos;
        // len works out to startpos minus prev's start, i.e. the part of prev before the removed
        // text.
        int len = prev.getEnd() - oldLen;

        if (len < 1) {
            list.removeAt(index0);
            notifyListener(dataNode, prev, TYPE_REMOVED);
        } else {
            prev.setLength(len);
            notifyListener(dataNode, prev, TYPE_MODIFIED);
        }
    }

    /**
     * Removes and returns the first span containing the position, where both ends count, so a
     * point exactly at a span's end also matches. The node's entry is dropped when its last span
     * goes. Returns null when no span matches.
     */
    public Object takeMarkAt(BoundaryPoint pos) {
        final CharacterData dataNode = getTextNode(pos);
        if (dataNode == null || marks == null
            || !marks.containsKey(dataNode))
            return null;

        final RangeList<Range2> list = getMarks(dataNode);
        final int p = pos.getCharacterIndex();
        final int size = list.size();
        Range2 mark = null;
        for (int i = 0; i < size; ++i) {
            mark = list.getAt(i);
            // A non-matching mark is reset to null so that the method returns null when the loop
            // runs out.
            if (mark.getStart() > p || mark.getStart() + mark.getEnd() < p) {
                mark = null;
                continue;
            }

            list.removeAt(i);
            notifyListener(dataNode, mark, TYPE_REMOVED);

            if (list.isEmpty())
                marks.remove(dataNode);

            break;
        }
        return mark;
    }

    /**
     * Removes every mark in the selection's character-data nodes except those starting before the
     * start offset in the start node or after the end offset in the end node. Only the mark's
     * start is tested, so a mark that starts inside the selection is removed whole.
     */
    public void unmarkSelection(CaretRange range) {
        final Iterator<CharacterData> dataNodes = DomDisplayUtils.getCharacterDataNodes(range).iterator();

        while (dataNodes.hasNext()) {
            final CharacterData dataNode = dataNodes.next();
            if (dataNode == null || marks == null
                || !marks.containsKey(dataNode)) continue;

            final RangeList<Range2> list = getMarks(dataNode);
            for (int i = 0; i < list.size(); ++i) {
                final Range2 mark = list.getAt(i);
                final int start = mark.getStart();

                boolean selected = true;
                if (range.getStartContainer() == dataNode) {
                    if (start < range.getStartOffset()) selected = false;
                }
                if (range.getEndContainer() == dataNode) {
                    if (start > range.getEndOffset()) selected = false;
                }

                if (selected) {
                    list.removeAt(i);
                    // Stepping back re-checks the index that the next span has moved into after
                    // the removal.
                    --i;

                    notifyListener(dataNode, mark, TYPE_REMOVED);

                    if (list.isEmpty())
                        marks.remove(dataNode);
                }
            }
        }
    }

    /**
     * Resolves the point through the view's position resolver first, then asks whether a span
     * exactly matching the string's length starts there; needs attach, since positionMapper is
     * dereferenced.
     */
    public boolean isMarkedText(BoundaryPoint at, String value) {
        final BoundaryPoint p = positionMapper.getPositionResolver().resolve(at);
        return isMarkedRange(p, value.length());
    }

    /**
     * True only if a span starts exactly at the point and equals a new Range2 built from that
     * point and len; spans covering the point but starting elsewhere do not count.
     */
    protected boolean isMarkedRange(BoundaryPoint at, int len) {
        final CharacterData dataNode = getTextNode(at);
        if (dataNode == null || marks == null
            || !marks.containsKey(dataNode)) {
            return false;
        }
        Range2 range = findMarkStarting(getMarks(dataNode), at.getCharacterIndex());

        return range != null && range.equals(new Range2(at.getCharacterIndex(), len));
    }

    /**
     * Removes, for each offset in [at, at + len), a span that starts at that offset, so spans
     * starting before at are kept even if they overlap. The node's entry is dropped once its list
     * is empty.
     */
    protected void clearRange(BoundaryPoint at, int len) {
        if (at != null) {
            final CharacterData dataNode = getTextNode(at);
            if (dataNode != null) {
                final RangeList<Range2> list = getMarks(dataNode);
                if (list != null) {
                    int start = at.getCharacterIndex();
                    int end = start + len;

                    for (int i = start; i < end && !list.isEmpty(); ++i) {
                        Range2 range = findMarkStarting(list, i);
                        if (range != null && list.remove(range))
                            notifyListener(dataNode, range, TYPE_REMOVED);
                    }

                    if (list.isEmpty()) marks.remove(dataNode);
                }
            }
        }
    }

    /**
     * Clears spans that start within len characters from the selection's start offset, walking the
     * text nodes of the selection in order. After a span is removed the scan skips past it: start
     * advances by the span's length minus one, plus one from the loop.
     */
    protected void unmarkSelectionLength(CaretRange range, int len) {
        ArrayList<Node> nodes = collectTextNodes(range);
        if (nodes != null) {
            CharacterData dataNode = null;
            int start = range.getStartOffset();
            int end = start + len;
            for (int j = 0; j < nodes.size(); ++j) {
                dataNode = (CharacterData)nodes.get(j);
                RangeList<Range2> list = getMarks(dataNode);
                if (list != null) {
                    for (; start < end && !list.isEmpty(); ++start) {
                        Range2 range2 = findMarkStarting(list, start);
                        if (range2 != null && list.remove(range2)) {
                            start += range2.getEnd() - 1;
                            notifyListener(dataNode, range2, TYPE_REMOVED);
                        }
                    }

                    if (list.isEmpty()) marks.remove(dataNode);
                    // What is left of the budget (end minus where the scan stopped) becomes the
                    // new end, and the next node is scanned from offset 0. Nodes without marks
                    // change neither value.
                    end -= start; start = 0;
                }
            }
        }
    }

    /**
     * Returns a new array of the node's spans, or null when the node is not character data or has
     * no marks.
     */
    @Override
    public Span[] getMarksOf(Node n) {
        if (DomUtil.isCharacterData(n)) {
            RangeList<Range2> list = getMarks((CharacterData)n);
            if (list != null) {
                return (Span[])list.toArray(new Span[list.size()]);
            }
        }
        return null;
    }

    /**
     * The list is an ArrayList, so adding the same listener twice makes it receive each event
     * twice, and removeListener drops only one of the entries.
     */
    @Override
    public void addListener(MarkerListener ml) {
        if (listeners == null) {
            listeners = new ArrayList<MarkerListener>();
        }
        listeners.add(ml);
    }

    @Override
    public void removeListener(MarkerListener ml) {
        if (listeners != null) {
            listeners.remove(ml);
        }
    }

    @Override
    public StyleApplier getStyleContext() {
        return styleContext;
    }

    public void setDomListener(DomListener domListener) {
        this.domListener = domListener;
    }

    public void setStyleContext(StyleApplier styleContext) {
        this.styleContext = styleContext;
    }

    public void setExtendEnd(boolean extendEnd) {
        this.extendEnd = extendEnd;
    }

    public void setMergeWhenFull(boolean mergeWhenFull) {
        this.mergeWhenFull = mergeWhenFull;
    }

    public void setExpandable(boolean expandable) {
        this.expandable = expandable;
    }

    public void setKeepOnReplace(boolean keepOnReplace) {
        this.keepOnReplace = keepOnReplace;
    }

    public boolean isExtendEnd() {
        return this.extendEnd;
    }

    public boolean isMergeWhenFull() {
        return mergeWhenFull;
    }

    public boolean isExpandable() {
        return expandable;
    }

    public boolean isKeepOnReplace() {
        return keepOnReplace;
    }

    /**
     * Sends one MarkerInfo covering a whole batch of spans to each listener; an empty batch sends
     * nothing.
     */
    protected void notifyListeners(CharacterData node, ArrayList<Range2> ranges, short type) {
        if (listeners == null || listeners.isEmpty() || ranges.isEmpty()) return;
        for (MarkerListener l: listeners) {
            MarkerInfo m = new MarkerInfo(node, ranges, this, type);
            l.onMarkerChanged(m);
        }
    }

    /**
     * Sends a single span's change to each listener, building a separate MarkerInfo per listener.
     */
    protected void notifyListener(CharacterData node, Span range, short type) {
        if (listeners == null || listeners.isEmpty()) return;
        for (MarkerListener l: listeners) {
            MarkerInfo m = new MarkerInfo(node, range, this, type);
            l.onMarkerChanged(m);
        }
    }

    /**
     * Registers the DOM listener for text changes and node insertions and removals when flag is
     * true, and removes it otherwise. Removal uses the same event names, listener and capture flag
     * as registration, which removeEventListener needs in order to match. Does nothing unless
     * attached and a DOM listener has been set.
     */
    public void attachDomListeners(boolean flag) {
        if (view == null || domListener == null) return;
        PSVIDocumentImplExt document = view.getDocument();
        if (flag) {
            document.addEventListener("DOMCharacterDataModified", domListener, false);
            document.addEventListener("DOMNodeInserted", domListener, false);
            document.addEventListener("DOMNodeRemoved", domListener, false);
        } else {
            document.removeEventListener("DOMCharacterDataModified", domListener, false);
            document.removeEventListener("DOMNodeInserted", domListener, false);
            document.removeEventListener("DOMNodeRemoved", domListener, false);
        }
    }

    /**
     * Returns the first span whose half-open interval [start, start + length) contains the
     * position, so unlike takeMarkAt a point exactly at a span's end does not match.
     */
    public Span findMarkAt(BoundaryPoint pos) {
        final CharacterData dataNode = getTextNode(pos);
        if (dataNode == null || marks == null
            || !marks.containsKey(dataNode))
            return null;

        final RangeList<Range2> list = getMarks(dataNode);
        final int p = pos.getCharacterIndex();
        final int size = list.size();

        Range2 prev = null;
        for (int i = 0; i < size; ++i) {
            Range2 mark = list.getAt(i);

            int start = mark.getStart();
            int end = start + mark.getEnd();

            if (start <= p && end > p) return mark;

            if (start > p && i > 0) {
                prev = list.getAt(i - 1);
                if (start <= p && end > p) return prev;
            }
        }
        return null;
    }

    /**
     * Clears all marks
     */
    public void clearAll() {
        if (marks == null || marks.isEmpty()) return;
        Iterator<Map.Entry<CharacterData, RangeList<Range2>>> it =
            marks.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<CharacterData, RangeList<Range2>> e = it.next();
            CharacterData node = e.getKey();
            // Each span and node entry is removed through its iterator, which the collection
            // framework allows during iteration, and a REMOVED event is sent for every span.
            Iterator<Range2> ri = e.getValue().iterator();
            while (ri.hasNext()) {
                Range2 range = ri.next();
                ri.remove();
                notifyListener(node, range, TYPE_REMOVED);
            }
            it.remove();
        }
    }

    /**
     * Removes all marks of the node
     * @param node - removes all marks of the node
     */
    public Object removeMarks(CharacterData node) {
        // Removes the node's whole list without sending REMOVED events, and returns the removed
        // list or null.
        if (marks == null || marks.isEmpty()) return null;
        return marks.remove(node);
    }

    /**
     * Removes marks of the string's tail
     * @param node
     */
    public void removeTrailing(CharacterData node) {
        // Removes, scanning backwards so pending indices stay valid, every span that starts at or
        // after the node's current length minus one; with length 10 any span starting at 9 or
        // later goes. No events are sent.
        if (marks == null || marks.isEmpty()) return;

        RangeList<Range2> ranges = marks.get(node);
        if (ranges == null || ranges.isEmpty()) return;
        int oldLen = node.getLength();

        for (int i = ranges.size() - 1; i >= 0; --i) {
            Range2 range = ranges.getAt(i);
            if (range.getStart() >= oldLen - 1) ranges.removeAt(i);
        }
    }

    /**
     * Shifts the marks of the node by the number of inserted (positive) or removed (negative) characters.
     * @param node
     * @param strPos
     * @param insOffs
     * @param before
     */
    public void shiftMarks(CharacterData node, int strPos, int insOffs, boolean before) {
        // Updates the node's spans after an edit at strPos: a positive insOffs is inserted text, a
        // negative one is deleted text of length len. Spans before the edit stay put, spans after
        // it move by insOffs, and spans touching it grow, shrink, split off or merge according to
        // the rule flags and the before flag. Changed spans are reported in one MODIFIED batch and
        // removed ones in one REMOVED batch.
        if (insOffs == 0) return;

        RangeList<Range2> ranges = getMarks(node);
        if (ranges == null || ranges.isEmpty()) return;

        final boolean forward = insOffs > 0;
        final int len = forward?insOffs:-insOffs;

        boolean re = false;
        boolean rem = false;
        Iterator<Range2> it = ranges.iterator();

        // Remembers the last span whose tail was cut by a deletion, so that a later span whose
        // surviving text lands right at its end can be merged into it.
        Range2 shorter = null;
        // status tracks which case the current span falls into: 2 means it starts at or after
        // strPos, 3 means it also ends after the edited region, and 4 means it also starts at or
        // after the region's end.
        int status = 0;
        ArrayList<Range2> modList = new ArrayList<Range2>();
        ArrayList<Range2> remList = new ArrayList<Range2>();

        // Safe to call next() first because an empty list has returned above; the loop ends via
        // hasNext at the bottom.
        while (true) {
            Range2 range = it.next();
            int start = range.getStart();
            int end = range.getEnd();

            // 1) " | "
            if (start + end < strPos) {
                // skip
            } else {
                // 2) " |[ ]         "
                if (start < strPos) {
                    // 5) " |[ ]  |   "
                    if (!forward && start + end < strPos + len) {
                        // Deletion reaching past this span's end: the span keeps only the part
                        // before strPos. Example: span 2..7 with 5..12 deleted becomes 2..5 and is
                        // remembered as shorter.
                        end = strPos - start;
                        shorter = range;
                    } else {
                        // 3) " <  ||[ ]  "
                        if (forward) {
                            // 8) " <  |"
                            if (extendEnd && (start + end == strPos)) {
                                // Insertion exactly at the span's end; the span takes in the new
                                // text when before is false or keepOnReplace is set.
                                if (!before || (before && keepOnReplace)) {
                                    end = end + insOffs;
                                }
                            }
                            // 6) " <  ||[ ] >"
                            else if (start + end < strPos + len) {
                                // nothing
                            }
                            // 4) " <  ||[ ] >     "
                            else {
                                // 7) " <  ||[ ] >|          "
                                if (expandable && (!before || (keepOnReplace && before))) {
                                    // Insertion strictly inside the span: it grows by the inserted
                                    // length if expandable and the before or keepOnReplace
                                    // condition holds.
                                    end = end + insOffs;
                                }
                                // 7) " <  ||[ ]|           "
                                else {
                                    // Otherwise the span is cut at the insertion point, leaving
                                    // the inserted text and the old tail unmarked.
                                    end = strPos - start;
                                    range.setLength(end); re = true;
                                    if (keepEmpty) {
                                    }
                                }
                            }
                        } else {
                            // Deletion lying wholly inside the span: its length shrinks by the
                            // deleted amount, since insOffs is negative.
                            end += insOffs;
                        }
                    }

                    // Only a real change in length is recorded and reported.
                    if (range.getEnd() != end) {
                        range.setLength(end); re = true;
                    }

                } else {
                    status = 2;
                }
                // 2) " |  [     ]         "
                if (status == 2) {
                    assert start + end >= strPos;
                    assert start >= strPos;
                    // 3) " |  [ | ]        "
                    if (start + end <= strPos + len) {
                        if (forward) {
                            // Insertion before a span that ends within strPos + len: the span
                            // moves forward by the inserted length.
                            range.setStart(start + insOffs);
                            re = true;

                        } else if (start + end <= strPos + len) {
                            // Deletion covering the whole span: it is removed through the
                            // iterator.
                            it.remove(); rem = true;
                        }

                    } else {
                        status = 3;
                    }
                }

                // 2) " |  [     ]         "
                if (status == 3) {
                    assert start + end >= strPos;
                    assert start >= strPos;
                    assert start + end > strPos + len;
                    // 4) " [ |  ]
                    if (start < strPos + len) {
                        // 5) " [|    ]
                        if (forward) {
                            // 7) "|[    ]"
                            if (start == strPos && mergeWhenFull && (!before || (before && keepOnReplace))) {
                                // Insertion exactly at the span's start with mergeWhenFull: the
                                // span keeps its start and grows to take in the new text.
                                range.setLength(end + len);
                            } else {
                                range.setStart(start + insOffs);
                            }

                            re = true;
                        } else {
                            if (shorter != null) {
                                // Deletion covering this span's head, right after a shortened
                                // span: the surviving part is added to shorter and this span is
                                // removed. Continuing the example, span 10..14 leaves 2
                                // characters, so shorter becomes 3 + 2 = 5, i.e. 2..7.
                                shorter.setLength(shorter.getEnd() + (end - ((strPos + len) - start)));
                                it.remove(); rem = true;
                            } else {
                                // With no shortened span to join, the surviving part of the span
                                // moves to start at strPos.
                                range.setRange(end - ((strPos + len) - start), strPos);
                                re = true;
                            }
                        }
                        // 3) " |  ][        "
                    } else {
                        status = 4;
                    }
                }

                // 2) " |  [        ]     "
                if (status == 4) {
                    assert start + end >= strPos;
                    assert start >= strPos;
                    assert start + end > strPos + len;
                    assert start >= strPos + len;

                    // Spans after the edited region move by insOffs; if that lands a span right at
                    // the end of a span shortened earlier, it is appended to shorter and removed.
                    final int pos = start + insOffs;
                    if (shorter != null && shorter.getStart() + shorter.getEnd() == pos) {
                        shorter.setLength(shorter.getEnd() + end);
                        it.remove(); rem = true;
                    } else {
                        range.setStart(pos); re = true;
                    }
                }
            }

            // modified

            if (re) {
                // Each span goes into at most one batch, modified taking precedence, and the flags
                // are reset before the next span.
                modList.add(range);

                // removed

            } else if (rem) {
                remList.add(range);
            }

            re = false; rem = false;

            if (!it.hasNext()) break;

            // clear per-iteration state

            status = 0;
        }

        // notify listeners

        if (!modList.isEmpty()) {
            // Modified spans are reported before removed ones.
            notifyListeners(node, modList, TYPE_MODIFIED);
        }

        if (!remList.isEmpty()) {
            notifyListeners(node, remList, TYPE_REMOVED);
        }
    }

    /**
     * Null, or a point whose node is not character data, yields null, and callers treat that as
     * "nothing to mark".
     */
    private CharacterData getTextNode(BoundaryPoint at) {
        if (at == null || !DomUtil.isCharacterData(at.getNode())) {
            return null;
        }
        return (CharacterData)at.getNode();
    }

    /**
     * Returns null, not an empty list, when the range holds no character-data node.
     */
    private ArrayList<Node> collectTextNodes(CaretRange range) {
        NodeWalker2 wlk = new NodeWalker2(range);
        ArrayList<Node> collected = null;

        for (Node n = wlk.first(); n != null; n = wlk.next()) {
            if (n instanceof CharacterData) {
                if (collected == null) collected = new ArrayList<Node>();
                collected.add(n);
            }
        }
        return collected;
    }

    /**
     * Returns null both when the set is detached and when the node has no spans.
     */
    private RangeList<Range2> getMarks(CharacterData node) {
        if (marks != null) {
            return marks.get(node);
        }
        return null;
    }

    /**
     * Linear scan for a span that starts exactly at the offset; null for a null list or no match.
     */
    private Range2 findMarkStarting(RangeList<Range2> list, int at) {
        if (list != null) {
            for (Range2 r: list) {
                if (r.getStart() == at) return r;
            }
        }
        return null;
    }

    /**
     * Returns the index of the first span starting at or after pos, or the list size if none does;
     * for starts 2, 10 and pos 4 it returns 1. Only in index order does this equal the spans'
     * positional order.
     */
    public int indexAtOrAfter(RangeList<Range2> list, int pos) {
        int i;
        for (i = 0; i < list.size(); ++i) {
            final int start = list.getAt(i).getStart();
            if (start == pos || start > pos) return i;
        }
        return i;
    }

    // DEBUG

    protected WeakHashMap<CharacterData, RangeList<Range2>> getMarkMap() {
        // Returns the live map, not a copy, so changes made through it skip listener events.
        return marks;
    }

    @Override
    public String toString() {
        // Lists each node's spans with their text, start and length, followed by the node's hash
        // code and the node itself; the text comes from describeMark, which needs an attached
        // view.
        StringBuffer buf = new StringBuffer();
        buf.append("---------------------------------------------\n");
        buf.append("marked by ").append(GeneralUtils.getClassSimpleName(getClass())).append(
                   "[").append(hashCode()).append("]: \n\t");

        if (marks != null) {
            Set<CharacterData> keys = marks.keySet();
            boolean newline = false;

            for (CharacterData node: keys) {
                for (Range2 r: getMarks(node)) {
                    String desc = describeMark(node, r);
                    buf.append(desc).append("(")
                    .append(r.getStart()).append(",")
                    .append(r.getEnd()).append(");   ");
                    newline = true;
                }
                if (newline) {
                    buf.append("\n\t\t[").append(node.hashCode())
                    .append("] ").append(node).append("\n\n\t");
                    newline = false;
                }
            }
        }
        buf.append("\n---------------------------------------------\n\n\n");
        return buf.toString();
    }

    /**
     * Converts the span's two ends to view offsets through positionMapper and returns the view
     * text between them.
     */
    private String describeMark(CharacterData node, Range2 r) {
        int start = positionMapper.offsetOf(new BoundaryPoint(node, r.getStart()));
        int end = positionMapper.offsetOf(new BoundaryPoint(node, r.getStart() + r.getEnd()));
        return positionMapper.textBetween(start, end);
    }

}
