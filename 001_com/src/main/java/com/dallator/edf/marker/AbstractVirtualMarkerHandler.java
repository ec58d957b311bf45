/*
 * Keeps, for each Text or CDATA node, a list of virtual markers: offset ranges over the node's
 * data. The lists live in a WeakHashMap keyed by the node, so an entry can vanish once the node is
 * otherwise unreferenced, and the code indexes each list assuming start-offset order. init must
 * run first to create the map and capture the editor component and its view sequence; release
 * discards them. addMarker and the two removeMarker methods merge, extend, trim or split ranges,
 * and adjustOffsets shifts them after text is inserted into or deleted from a node. Every change
 * is announced to the registered MarkerChangeListener objects as an added, changed or removed
 * event.
 */
package com.dallator.edf.marker;

import com.dallator.edf.EditorComponent;
import com.dallator.util.SortedList;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.view.css.annotate.Annotator;
import com.dallator.xml.core.view.css.marker.MarkerChangeEvent;
import com.dallator.xml.core.view.css.marker.MarkerChangeListener;
import com.dallator.xml.core.view.css.marker.MarkerData;
import com.dallator.xml.core.view.css.text.AbstractViewCharSequence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;

public abstract class AbstractVirtualMarkerHandler implements MarkerHandlerExt {

    /**
     * Event type codes handed to MarkerChangeEvent; the shown methods send ADDED, REMOVED and
     * CHANGED.
     */
    private static final short EVENT_NONE = 0;
    private static final short EVENT_ADDED = 1;
    private static final short EVENT_REMOVED = 2;
    private static final short EVENT_OTHER = 3;
    private static final short EVENT_CHANGED = 4;

    /**
     * Maps each CharacterData node to its SortedList of VirtualMarkerData. Null before init and
     * after release, which most public methods treat as nothing to do.
     */
    private WeakHashMap markerMap = null;

    /**
     * Created on the first addMarkerChangeListener call; null means no listener was ever added.
     */
    private ArrayList changeListeners = null;

    private Annotator annotator = null;

    /**
     * setDOMListenerEnabled registers this on the document for character-data, insertion and
     * removal events; it must be set before that call or enabling does nothing.
     */
    private VirtualMarkerAdaptionListener mutationEventListener = null;

    private EditorComponent component = null;

    /**
     * Maps DOM boundary points to view indices for toString and supplies the word tools used by
     * isValidMarked.
     */
    private AbstractViewCharSequence viewCharSequence = null;

    private boolean flagged = false;

    /**
     * These flags steer adjustOffsets on insertion. inside lets an insertion strictly within a
     * marker grow it; otherwise the marker is cut at the insertion point. before lets an insertion
     * at a marker's start grow it, and after lets an insertion at its end grow it. When the
     * inserted text is a word separator, none of these applies unless extendOnNonLetterOrDigit is
     * also true.
     */
    private boolean extendMarkerInside = true;
    private boolean extendMarkerBefore = false;
    private boolean extendMarkerAfter = true;
    private boolean extendOnNonLetterOrDigit = false;

    public AbstractVirtualMarkerHandler() {
    }

    /**
     * Must run before the other operations: until then markerMap is null and the mutators silently
     * do nothing. The cast throws ClassCastException if the component's view sequence is not an
     * AbstractViewCharSequence.
     */
    public void init(EditorComponent component) {
        markerMap = new WeakHashMap();
        this.component = component;
        this.viewCharSequence = (AbstractViewCharSequence) component.getViewCharSequence();
    }

    /**
     * Discards all markers without sending any change events; add and remove calls then return
     * early until init runs again.
     */
    public void release() {
        markerMap = null;
        component = null;
        viewCharSequence = null;
    }

    /**
     * Counts node entries, not markers, so a node whose list emptied while its entry stayed in the
     * map still makes this true.
     */
    public boolean hasMarkerData() {
        return markerMap != null && !markerMap.isEmpty();
    }

    /**
     * Goes through getMarker, so the offset must lie inside a marker; an offset equal to a
     * marker's end does not count.
     */
    public boolean isMarked(final BoundaryPoint point) {
        return getMarker(point) != null;
    }

    /**
     * Marks [offset, offset+length) in the point's text node, merging with markers it touches or
     * overlaps instead of adding an overlapping one. A length below 1, a non-text container or an
     * uninitialised handler is ignored.
     */
    public void addMarker(final BoundaryPoint point, final int length) {
        if (markerMap == null || length < 1) {
            return;
        }
        final CharacterData node = getTextNodeAt(point);
        if (node != null) {
            SortedList sortedList = getMarkerList(node);
            final boolean onList = sortedList != null;
            // onList is captured before the new list is stored, so a node's first marker takes the
            // simple insertMarker path below.
            if (!onList) {
                sortedList = new SortedList();
                markerMap.put(node, sortedList);
            }

            final int startOffset = point.getOffset();
            if (onList) {
                final int endOffset = startOffset + length;
                // startIndex is the first marker starting at or after the range start, and
                // endIndex the first at or after its end. For example, markers A(0,5) and B(10,5)
                // with a range at 3 of length 9 (end 12) give 1 and 2.
                int startIndex = getListIndex(sortedList, startOffset);
                int endIndex = getListIndex(sortedList, endOffset);
                if (startIndex < 0 || endIndex < 0) {
                    return;
                }

                // Continuing the example: A ends at 5, which reaches 3, so startIndex becomes 0; B
                // ends at 15, past 12, so endIndex becomes 1. A marker that merely touches the
                // range start counts, so adjacent ranges join.
                startIndex = adjustIndexStart(sortedList, startIndex, startOffset);
                endIndex = adjustIndexEnd(sortedList, endIndex, endOffset);
                // When the adjustments cross, the range is treated as reaching only the marker at
                // startIndex.
                if (startIndex > endIndex) {
                    endIndex = startIndex;
                }

                // Markers strictly between the two indices lie wholly inside the range. They are
                // removed counting down so the lower indices stay valid. The marker at startIndex
                // then absorbs the range, or is joined with the next marker if that one starts
                // before the range end. In the example nothing lies between, and B starts at 10 <
                // 12, so mergeAdjacentMarkers yields A(0,15) and removes B.
                if (startIndex < endIndex) {
                    // marker overlap
                    for (int i = endIndex - 1; i > startIndex; i--) {
                        VirtualMarkerData markerData = (VirtualMarkerData) sortedList.remove(i);
                        notifyListener(node, markerData, EVENT_REMOVED);
                    }
                    // No marker follows, so only the one at startIndex is stretched; for example,
                    // M(5,5) plus a range at 5 of length 8 becomes M(5,8).
                    if (startIndex + 1 >= sortedList.size()) {
                        final VirtualMarkerData marker = (VirtualMarkerData) sortedList.get(startIndex);
                        extendMarker(marker, startOffset, endOffset, length, node);
                    } else {
                        // ensure that this marker overlaps another marker
                        if (((VirtualMarkerData) sortedList.get(startIndex + 1)).getStartOffset() < endOffset) {
                            mergeAdjacentMarkers(sortedList, startIndex, startIndex + 1, node);
                        } else {
                            final VirtualMarkerData marker = (VirtualMarkerData) sortedList.get(startIndex);
                            extendMarker(marker, startOffset, endOffset, length, node);
                        }
                    }
                } else if (startIndex == endIndex) {
                    // startIndex equal to size means every marker starts before the range and none
                    // reaches it, so the range becomes a separate marker.
                    if (startIndex >= sortedList.size()) {
                        appendMarker(sortedList, startOffset, length, node);
                    } else {
                        final VirtualMarkerData marker = (VirtualMarkerData) sortedList.get(startIndex);
                        // A range ending before this marker's start stays separate; one ending at
                        // or after it is merged. For example, M(5,5) plus a range at 3 of length 2
                        // (end 5) becomes M(3,7).
                        if (endOffset < marker.getStartOffset()) {
                            appendMarker(sortedList, startOffset, length, node);
                        } else {
                            mergeMarker(marker, startOffset, endOffset, length, node);
                        }
                    }
                }
            } else {
                insertMarker(sortedList, startOffset, length, node);
            }
        }
    }

    /**
     * Adds a marker covering the range and reports it as added; used when the node had no list
     * yet.
     */
    private void insertMarker(final SortedList sortedList, final int startOffset, final int length, final CharacterData node) {
        final VirtualMarkerData newMarker = new VirtualMarkerData(startOffset, length);
        sortedList.add(newMarker);
        notifyListener(node, newMarker, EVENT_ADDED);
    }

    /**
     * Steps back one index when the preceding marker ends at or after startOffset, so a marker
     * overlapping or touching the range start is the one edited.
     */
    private int adjustIndexStart(final SortedList sortedList, int startIndex, int startOffset) {
        if (startIndex > 0) {
            final MarkerData marker = (MarkerData) sortedList.get(startIndex - 1);
            if (marker.getStartOffset() + marker.getLength() >= startOffset) {
                startIndex--;
            }
        }
        return startIndex;
    }

    /**
     * Steps back when the marker before endIndex extends past endOffset, so that marker counts as
     * the last one the range reaches rather than one lying wholly inside it; only applies when
     * endIndex is above 1.
     */
    private int adjustIndexEnd(final SortedList sortedList, int endIndex, int endOffset) {
        if (endIndex > 1) {
            final MarkerData marker = (MarkerData) sortedList.get(endIndex - 1);
            if (marker.getStartOffset() + marker.getLength() > endOffset) {
                endIndex--;
            }
        }
        return endIndex;
    }

    /**
     * Adds the range as its own marker beside the existing ones and reports it as added.
     */
    private void appendMarker(final SortedList sortedList, final int startOffset, final int length, final CharacterData node) {
        final VirtualMarkerData newMarker = new VirtualMarkerData(startOffset, length);
        sortedList.add(newMarker);
        notifyListener(node, newMarker, EVENT_ADDED);
    }

    /**
     * A range starting earlier moves the marker's start back and keeps its end; one ending later
     * grows the length; one doing both replaces the marker's bounds. A range wholly inside the
     * marker changes nothing and sends no event.
     */
    private void mergeMarker(final VirtualMarkerData marker, final int startOffset, final int endOffset, final int length, final CharacterData node) {
        boolean inBefore = startOffset < marker.getStartOffset() && endOffset >= marker.getStartOffset();
        boolean inAfter = endOffset > marker.getStartOffset() + marker.getLength();

        // merge this marker with existing marker
        if (inBefore && inAfter) {
            marker.changeWhole(length, startOffset);
            notifyListener(node, marker, EVENT_CHANGED);
        } else if (inBefore) {
            marker.changeWhole(marker.getLength() + (marker.getStartOffset() - startOffset), startOffset);
            notifyListener(node, marker, EVENT_CHANGED);
        } else if (inAfter) {
            marker.changeLength(marker.getLength() + (length - (marker.getStartOffset() - startOffset)));
            notifyListener(node, marker, EVENT_CHANGED);
        }
    }

    /**
     * Unlike mergeMarker, the start moves back whenever the range starts earlier, and a later end
     * sets the length to reach endOffset exactly; for example, M(5,5) with end 13 gets length 8.
     */
    private void extendMarker(final VirtualMarkerData marker, final int startOffset, final int endOffset, final int length, final CharacterData node) {
        boolean inBefore = startOffset < marker.getStartOffset();
        boolean inAfter = endOffset > marker.getStartOffset() + marker.getLength();

        // merge this marker with existing marker
        if (inBefore && inAfter) {
            marker.changeWhole(length, startOffset);
            notifyListener(node, marker, EVENT_CHANGED);
        } else if (inBefore) {
            marker.changeWhole(marker.getLength() + (marker.getStartOffset() - startOffset), startOffset);
            notifyListener(node, marker, EVENT_CHANGED);
        } else if (inAfter) {
            marker.changeLength(endOffset - marker.getStartOffset());
            notifyListener(node, marker, EVENT_CHANGED);
        }
    }

    /**
     * Stretches the marker at startIndex to the end of the one at endIndex, then removes the
     * latter, reporting the change before the removal.
     */
    private void mergeAdjacentMarkers(final SortedList sortedList, final int startIndex, final int endIndex, final CharacterData node) {
        final VirtualMarkerData next = (VirtualMarkerData) sortedList.get(endIndex);
        final VirtualMarkerData marker = (VirtualMarkerData) sortedList.get(startIndex);
        marker.changeLength(next.getStartOffset() + next.getLength() - marker.getStartOffset());
        notifyListener(node, marker, EVENT_CHANGED);

        sortedList.remove(endIndex);
        notifyListener(node, next, EVENT_REMOVED);

    }

    /**
     * Unmarks [offset, offset+length) in the point's text node. Markers wholly inside are removed,
     * those cut at an edge are trimmed, and one spanning the whole range is split in two. Uses the
     * same index search and adjustments as addMarker.
     */
    public void removeMarker(final BoundaryPoint point, final int length) {
        if (markerMap == null || length < 1) {
            return;
        }
        final CharacterData node = getTextNodeAt(point);
        if (node != null && markerMap.containsKey(node)) {
            final SortedList sortedList = getMarkerList(node);
            if (sortedList == null || sortedList.isEmpty()) {
                return;
            }

            final int startOffset = point.getOffset();
            final int endOffset = startOffset + length;
            // get partial markers
            int startIndex = getListIndex(sortedList, startOffset);
            int endIndex = getListIndex(sortedList, endOffset);
            if (startIndex < 0 || endIndex < 0) {
                return;
            }
            startIndex = adjustIndexStart(sortedList, startIndex, startOffset);
            endIndex = adjustIndexEnd(sortedList, endIndex, endOffset);
            if (startIndex > endIndex) {
                endIndex = startIndex;
            }

            // For example, marker (0,10) with a removal at 3 of length 4 gives indices 0 and 1,
            // nothing between and no following marker. removeFromMarker then keeps (0,3) and adds
            // (7,3).
            if (startIndex < endIndex) {
                // marker overlap
                for (int i = endIndex - 1; i > startIndex; i--) {
                    final VirtualMarkerData mark = (VirtualMarkerData) sortedList.remove(i);
                    notifyListener(node, mark, EVENT_REMOVED);
                }
                // When the next marker begins before endOffset the range spans two markers, so the
                // head of that one and the tail of this one are cut.
                if (startIndex + 1 < sortedList.size()) {
                    // ensure that this marker overlaps another marker
                    if (((VirtualMarkerData) sortedList.get(startIndex + 1)).getStartOffset() < endOffset) {
                        removeAcrossMarkers(sortedList, startIndex, startIndex + 1, startOffset, endOffset, node);
                    } else {
                        removeFromMarker(sortedList, startIndex, startOffset, endOffset, node);
                    }
                } else {
                    removeFromMarker(sortedList, startIndex, startOffset, endOffset, node);
                }
            } else if (startIndex < sortedList.size() && ((VirtualMarkerData) sortedList.get(startIndex)).getStartOffset() < endOffset){
                removeFromMarker(sortedList, startIndex, startOffset, endOffset, node);
            }
        }
    }

    /**
     * Keeps only the part of the marker before startOffset, or removes the marker when nothing
     * remains, as when it starts at or after startOffset. Returns the former end for the split
     * test.
     */
    private int trimMarker(final VirtualMarkerData marker, final int markIndex, final int startOffset, final SortedList sortedList, final CharacterData node) {
        final int markEndOffset = marker.getStartOffset() + marker.getLength();
        int len = marker.getLength() - (markEndOffset - startOffset);
        if (len < 1) {
            sortedList.remove(markIndex);
            notifyListener(node, marker, EVENT_REMOVED);
        } else {
            marker.changeLength(len);
            notifyListener(node, marker, EVENT_CHANGED);
        }
        return markEndOffset;
    }

    private void removeFromMarker(final SortedList sortedList, final int markIndex, final int startOffset, final int endOffset, final CharacterData node) {
        final VirtualMarkerData marker = ((VirtualMarkerData) sortedList.get(markIndex));
        int markEndOffset = trimMarker(marker, markIndex, startOffset, sortedList, node);

        // A former end past endOffset means marked text followed the removed range; that remainder
        // becomes its own marker starting at endOffset.
        if (markEndOffset - endOffset > 0) {
            // marker was split
            // need to add new marker for right portion of split
            final VirtualMarkerData newMarker = new VirtualMarkerData(endOffset, markEndOffset - endOffset);
            sortedList.add(newMarker);
            notifyListener(node, newMarker, EVENT_ADDED);
        }
    }

    /**
     * The end marker is handled first, because removing it at the higher index leaves startIndex
     * pointing at the same marker. Its first endOffset-minus-start characters are cut, and it is
     * removed when nothing remains.
     */
    private void removeAcrossMarkers(final SortedList sortedList, final int startIndex, final int endIndex, final int startOffset, final int endOffset, final CharacterData node) {
        final VirtualMarkerData endMarker = (VirtualMarkerData) sortedList.get(endIndex);
        final int d = endOffset - endMarker.getStartOffset();
        if (endMarker.getLength() - d < 1) {
            sortedList.remove(endIndex);
            notifyListener(node, endMarker, EVENT_REMOVED);

        } else {
            endMarker.changeWhole(endMarker.getLength() - d, endMarker.getStartOffset() + d);
            notifyListener(node, endMarker, EVENT_CHANGED);
        }

        final VirtualMarkerData marker = (VirtualMarkerData) sortedList.get(startIndex);
        // dd works out to startOffset minus the marker start, the length of the part kept before
        // the removed range.
        final int dd = marker.getLength() - (marker.getStartOffset() + marker.getLength() - startOffset);
        if (dd < 1) {
            sortedList.remove(startIndex);
            notifyListener(node, marker, EVENT_REMOVED);
        } else {
            marker.changeLength(dd);
            notifyListener(node, marker, EVENT_CHANGED);
        }
    }

    /**
     * Removes the first marker whose range contains the offset, end included (start <= offset <=
     * start+length), and drops the node's entry when the list empties. Returns the removed marker,
     * or null when none matches.
     */
    public Object removeMarker(final BoundaryPoint point) {
        final CharacterData node = getTextNodeAt(point);
        if (node != null && markerMap != null && markerMap.containsKey(node)) {
            final SortedList sortedList = getMarkerList(node);
            final int startOffset = point.getOffset();
            final int size = sortedList.size();
            for (int i = 0; i < size; i++) {
                final MarkerData marker = (MarkerData) sortedList.get(i);
                int markStartOffset = marker.getStartOffset();
                if (markStartOffset <= startOffset && markStartOffset + marker.getLength() >= startOffset) {
                    // Returning right after the removal keeps the stale size from being used on
                    // the shortened list.
                    sortedList.remove(i);
                    notifyListener(node, marker, EVENT_REMOVED);
                    if (sortedList.isEmpty()) {
                        markerMap.remove(node);
                    }
                    return marker;
                }
            }
        }
        return null;
    }

    /**
     * Resolves the word start around startPoint through the view's word tools, so init must have
     * run.
     */
    public boolean isValidMarked(BoundaryPoint startPoint, String text) {
        final BoundaryPoint wordStartPoint = viewCharSequence.getTools().getWordStartPoint(startPoint);
        return isValidMarkedInternal(wordStartPoint, text.length());
    }

    /**
     * Only a marker starting exactly at the given offset is considered. The answer is
     * VirtualMarkerData.equals applied to it and a fresh marker with the given offset and length.
     */
    protected boolean isValidMarkedInternal(final BoundaryPoint wordStartPoint, int length) {
        final CharacterData node = getTextNodeAt(wordStartPoint);
        if (node != null && markerMap != null && markerMap.containsKey(node)) {
            final VirtualMarkerData marker = findMarkerAtOffset(getMarkerList(node), wordStartPoint.getOffset());
            if (marker != null) {
                final VirtualMarkerData toCheck = new VirtualMarkerData(wordStartPoint.getOffset(), length);
                return marker.equals(toCheck);
            }
        }
        return false;
    }

    /**
     * Visits each offset in [start, start+length) and removes any marker starting there, so a
     * marker beginning before the range survives even if it overlaps it. Drops the node's entry
     * when its list becomes empty.
     */
    protected void removeMarkerInsideWordInternal(final BoundaryPoint startPoint, int length) {
        if (startPoint != null) {
            final CharacterData node = getTextNodeAt(startPoint);
            if (node != null) {
                SortedList list = getMarkerList(node);
                if (list != null) {
                    int startOffset = startPoint.getOffset();
                    final int endOffset = startOffset + length;
                    VirtualMarkerData vMark = null;
                    while(startOffset < endOffset && !list.isEmpty()) {
                        vMark = findMarkerAtOffset(list, startOffset);
                        if (vMark != null) {
                            if (list.remove(vMark)) {
                                notifyListener(node, vMark, EVENT_REMOVED);
                            }
                        }
                        startOffset++;
                    }
                    if (list.isEmpty()) {
                        markerMap.remove(node);
                    }
                }
            }
        }
    }

    /**
     * Returns the node's markers as an array, or null for a non-text node or one without a list.
     */
    public MarkerData[] getMarkerData(final Node node) {
        if (DOMToolkit.isTextOrCDATANode(node)) {
            SortedList markerList = getMarkerList(((CharacterData) node));
            if (markerList != null) {
                return (MarkerData[]) markerList.toArray(new MarkerData[markerList.size()]);
            }
        }
        return null;
    }

    /**
     * The same listener may be added more than once and is then notified once per registration.
     */
    public void addMarkerChangeListener(final MarkerChangeListener listener) {
        if (changeListeners == null) {
            changeListeners = new ArrayList();
        }
        changeListeners.add(listener);
    }

    /**
     * ArrayList.remove drops only the first matching registration.
     */
    public void removeMarkerChangeListener(final MarkerChangeListener listener) {
        if (changeListeners != null) {
            changeListeners.remove(listener);
        }
    }

    public Annotator getAnnotator() {
        return annotator;
    }

    public void setMutationEventListener(final VirtualMarkerAdaptionListener listener) {
        this.mutationEventListener = listener;
    }

    public void setAnnotator(final Annotator annotator) {
        this.annotator = annotator;
    }

    // ===================================================
    // dependent on document mutations
    // ===================================================

    public void setExtendMarkerAfter(final boolean extendMarkerAfter) {
        this.extendMarkerAfter = extendMarkerAfter;
    }

    public void setExtendMarkerBefore(final boolean extendMarkerBefore) {
        this.extendMarkerBefore = extendMarkerBefore;
    }

    public void setExtendMarkerInside(final boolean extendMarkerInside) {
        this.extendMarkerInside = extendMarkerInside;
    }

    public void setExtendOnNonLetterOrDigit(final boolean extendOnNonLetterOrDigit) {
        this.extendOnNonLetterOrDigit = extendOnNonLetterOrDigit;
    }

    public boolean isExtendMarkerAfter() {
        return extendMarkerAfter;
    }

    public boolean isExtendMarkerBefore() {
        return extendMarkerBefore;
    }

    public boolean isExtendMarkerInside() {
        return extendMarkerInside;
    }

    public boolean isExtendOnNonLetterOrDigit() {
        return extendOnNonLetterOrDigit;
    }

    /**
     * Sends each listener one event carrying the whole batch; an empty batch sends nothing.
     */
    protected void notifyListener(final CharacterData node, final ArrayList markers, final short eventType) {
        if (changeListeners != null && !changeListeners.isEmpty() && !markers.isEmpty()) {
            for (final Iterator listener = changeListeners.iterator(); listener.hasNext();) {
                ((MarkerChangeListener) listener.next()).handleMarkerChange(new MarkerChangeEvent(node,
                        markers, this, eventType));

            }
        }
    }

    /**
     * Sends each listener one event for a single marker.
     */
    protected void notifyListener(final CharacterData node, final MarkerData marker, final short eventType) {
        if (changeListeners == null || changeListeners.isEmpty()) {
            return;
        }
        for (final Iterator listener = changeListeners.iterator(); listener.hasNext();) {
            ((MarkerChangeListener) listener.next()).handleMarkerChange(new MarkerChangeEvent(node,
                    marker, this, eventType));
        }
    }

    /**
     * Adds or removes the mutation listener for three DOM mutation event types in the bubbling
     * phase. Does nothing before init or setMutationEventListener.
     */
    public void setDOMListenerEnabled(boolean enabled) {
        if (component != null && mutationEventListener != null) {
            PSVIDocumentImplExt document = component.getDocument();
            if (enabled) {
                document.addEventListener("DOMCharacterDataModified", mutationEventListener, false);
                document.addEventListener("DOMNodeInserted", mutationEventListener, false);
                document.addEventListener("DOMNodeRemoved", mutationEventListener, false);
            } else {
                document.removeEventListener("DOMCharacterDataModified", mutationEventListener, false);
                document.removeEventListener("DOMNodeInserted", mutationEventListener, false);
                document.removeEventListener("DOMNodeRemoved", mutationEventListener, false);
            }
        }
    }

    /**
     * Returns the first marker whose half-open range [start, start+length) holds the offset, so,
     * unlike removeMarker(point), an offset equal to a marker's end does not match.
     */
    public MarkerData getMarker(final BoundaryPoint cursorPosition) {
        final CharacterData node = getTextNodeAt(cursorPosition);
        if (node != null && markerMap != null && markerMap.containsKey(node)) {
            final SortedList sortedList = getMarkerList(node);
            final int startOffset = cursorPosition.getOffset();
            final int size = sortedList.size();

            for (int i = 0; i < size; i++) {
                final MarkerData marker = (MarkerData) sortedList.get(i);
                int markStartOffset = marker.getStartOffset();
                int markEndOffset = markStartOffset + marker.getLength();
                if (markStartOffset <= startOffset && markEndOffset > startOffset) {
                    return marker;
                }
                if (markStartOffset > startOffset && i > 0) {
                    final MarkerData oldMarker = (MarkerData) sortedList.get(i - 1);
                    if (markStartOffset <= startOffset && markEndOffset > startOffset) {
                        return oldMarker;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Sends one removed event per marker, then drops each node entry through the map's own
     * iterator so the map is not modified behind it.
     */
    public void removeAllMarker() {
        if (markerMap == null || markerMap.isEmpty()) {
            return;
        }
        for (Iterator iter = markerMap.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            final CharacterData node = (CharacterData) entry.getKey();
            for (Iterator iterator = ((SortedList) entry.getValue()).iterator(); iterator.hasNext();) {
                final VirtualMarkerData mark = (VirtualMarkerData) iterator.next();
                iterator.remove();
                notifyListener(node, mark, EVENT_REMOVED);
            }
            iter.remove();
        }
    }

    /**
     * Drops the node's whole list without sending events. Returns that list, or null when the
     * handler holds no markers or none for this node.
     */
    public Object removeAllMarkerForNode(final CharacterData node) {
        if (markerMap == null || markerMap.isEmpty()) {
            return null;
        }
        return markerMap.remove(node);
    }

    /**
     * Updates the node's markers after len characters were inserted (len > 0) or -len deleted (len
     * < 0) at startOffset. Each marker enters the switch at case 0 and falls through the cases
     * until one breaks, so a case's code runs only when the earlier cases did not apply. Changed
     * and removed markers are gathered and reported in one batch event per kind at the end.
     */
    public void adjustOffsets(final CharacterData node, final int startOffset, final int len, final boolean isWordSeparator) {
        if (len == 0) {
            return;
        }
        final SortedList markerList = getMarkerList(node);
        // The do-while calls next() before hasNext(), so an empty list has to return here.
        if (markerList == null || markerList.isEmpty()) {
            return;
        }
        final boolean isInsert = len > 0;
        final int length = isInsert ? len : -len;
        boolean changed = false;
        boolean removed = false;
        Iterator iterator = markerList.iterator();
        VirtualMarkerData current;
        // Holds a marker cut by a deletion that began inside it, so a later marker whose surviving
        // text lands right after it can be merged into it.
        VirtualMarkerData before = null;
        int markStartOffset;
        int markLength;
        int state;
        ArrayList changedMarkers = new ArrayList();
        ArrayList removedMarkers = new ArrayList();
        do {
            current = (VirtualMarkerData) iterator.next();
            // every marker is classified starting from the first case
            state = 0;
            markStartOffset = current.getStartOffset();
            markLength = current.getLength();
            switch (state) {
                case 0: {
                    // A marker ending before startOffset is untouched by the edit and leaves the
                    // switch unchanged.
                    if (markStartOffset + markLength >= startOffset) {
                        state = 1;
                    } else {
                        break;
                    }
                }

                case 1: {
                    assert markStartOffset + markLength >= startOffset;

                    if (markStartOffset < startOffset) {
                        // case A: CONTAINED
                        if (!isInsert && markStartOffset + markLength < startOffset + length) {
                            // case A2
                            markLength = startOffset - markStartOffset;
                            // The deletion runs past the marker end, so only the part before
                            // startOffset survives; for example, (2,5) with 4 deleted at 5 becomes
                            // (2,3) and is kept as before.
                            before = current;
                            state = 2;

                        } else {
                            // case A1

                            if (isInsert) {
                                // A1.1:insert
                                // if current marker end index == start index of inserted text -> case 1
                                if (extendMarkerAfter && markStartOffset + markLength == startOffset) {
                                    // Inserting a word separator extends the marker only when
                                    // extendOnNonLetterOrDigit is set.
                                    if (!isWordSeparator || isWordSeparator && extendOnNonLetterOrDigit) {
                                        // extend
                                        markLength += len;
                                    }
                                } else if (markStartOffset + markLength > startOffset) {
                                    // insertion completely inside marker
                                    if (extendMarkerInside && (!isWordSeparator || (extendOnNonLetterOrDigit && isWordSeparator))) {
                                        markLength += len;
                                    } else {
                                        // the part that follows insertion point should NOT become marked
                                        markLength = startOffset - markStartOffset;
                                        // The marker is truncated here, not split, so the text
                                        // after the insertion point loses its marking.
                                        current.changeLength(markLength);
                                        changed = true;
                                        if (flagged) {
                                        }
                                    }
                                }
                            } else {
                                // A1.2: delete
                                markLength += len;
                            }
                            state = 4;
                        }
                        // markLength holds the branch's result, for example (2,10) with 3 deleted
                        // at 5 gives 10 - 3 = 7; the marker is only updated and reported when it
                        // differs.
                        if (current.getLength() != markLength) {
                            current.changeLength(markLength);
                            changed = true;
                        }
                        break;

                    } else {
                        // The marker starts at or after the edit point, so control falls through
                        // to case B.
                        state = 2;
                    }
                }

                case 2: {
                    // case B: INTERSECTING
                    assert markStartOffset + markLength >= startOffset;
                    assert markStartOffset >= startOffset;

                    // Case B covers a marker lying inside [startOffset, startOffset+length): an
                    // insertion pushes it past the inserted text, and a deletion removes it whole.
                    if (markStartOffset + markLength <= startOffset + length) {
                        if (isInsert) {
                            // push after behind inserted text
                            current.changeOffset(markStartOffset + len);
                            changed = true;
                            break;
                        } else {
                            if (markStartOffset + markLength <= startOffset + length) {
                                // after marker is deleted
                                iterator.remove();
                                removed = true;
                                break;
                            }
                        }
                    } else {
                        state = 3;
                    }
                }

                case 3: {
                    // case C: INTERSECTING 2
                    assert markStartOffset + markLength >= startOffset;
                    assert markStartOffset >= startOffset;
                    assert markStartOffset + markLength > startOffset + length;

                    // Case C covers a marker starting inside the affected range and ending beyond
                    // it.
                    if (markStartOffset < startOffset + length) {
                        if (isInsert) {
                            // An insertion exactly at the marker's start grows it when
                            // extendMarkerBefore and the separator rule allow; any other insertion
                            // here shifts it.
                            if (markStartOffset == startOffset && extendMarkerBefore && (!isWordSeparator || (isWordSeparator && extendOnNonLetterOrDigit))) {
                                current.changeLength(markLength + len);
                            } else {
                                current.changeOffset(markStartOffset + len);
                            }
                            changed = true;
                            break;
                        } else {
                            // The deletion strips the marker's first startOffset+length-start
                            // characters. With before set, the survivors land right after before's
                            // end, so they are added to before and this marker goes. For example,
                            // before (2,3), marker (8,4) and 4 deleted at 5 make before (2,6).
                            // Without before, the tail is moved to start at startOffset.
                            if (before != null) {
                                // amend previous and delete current
                                before.changeLength(before.getLength() + (markLength - (startOffset + length - markStartOffset)));
                                iterator.remove();
                                removed = true;
                                break;
                            } else {
                                // adjust current
                                current.changeWhole(markLength - (startOffset + length - markStartOffset), startOffset);
                                changed = true;
                                break;
                            }
                        }
                    } else {
                        state = 4;
                    }
                }

                case 4: {
                    // case D: ALL BEFORE
                    assert markStartOffset + markLength >= startOffset;
                    assert markStartOffset >= startOffset;
                    assert markStartOffset + markLength > startOffset + length;
                    assert markStartOffset >= startOffset + length;
                    // just shift range
                    int newStartOffset = markStartOffset + len;
                    if (before != null
                            && before.getStartOffset() + before.getLength() == newStartOffset) {
                        before.changeLength(before.getLength() + markLength);
                        iterator.remove();
                        removed = true;
                    } else {
                        current.changeOffset(markStartOffset + len);
                        changed = true;
                    }
                    break;
                }
            }

            // Records current in the matching batch and resets both flags for the next marker.
            if (changed) {
                changedMarkers.add(current);
            } else {
                if (removed) {
                    removedMarkers.add(current);
                }
            }
            changed = false;
            removed = false;

        } while (iterator.hasNext());

        // Both batches go out only after the loop, so listeners see the list in its final state.
        if (!changedMarkers.isEmpty()) {
            notifyListener(node, changedMarkers, EVENT_CHANGED);
        }
        if (!removedMarkers.isEmpty()) {
            notifyListener(node, removedMarkers, EVENT_REMOVED);
        }
    }

    /**
     * Returns the point's container only when it is a Text or CDATA node; otherwise, or for a null
     * point, returns null.
     */
    private CharacterData getTextNodeAt(final BoundaryPoint point) {
        if (point == null || !DOMToolkit.isTextOrCDATANode(point.getContainer())) {
            return null;
        }

        return (CharacterData) point.getContainer();
    }

    /**
     * Null when uninitialised or when the node has no markers.
     */
    private SortedList getMarkerList(final CharacterData node) {
        if (markerMap != null) {
            return (SortedList) markerMap.get(node);
        }
        return null;
    }

    /**
     * Linear search for the marker starting exactly at the offset; null when none matches or there
     * is no list.
     */
    private VirtualMarkerData findMarkerAtOffset(final SortedList markerList, final int index) {
        if (markerList != null) {
            for (Iterator iterator = markerList.iterator(); iterator.hasNext();) {
                VirtualMarkerData current = (VirtualMarkerData) iterator.next();
                if (current.getStartOffset() == index) {
                    return current;
                }
            }
        }
        return null;
    }

    /**
     * Linear scan returning the index of the first marker starting at or after the offset, or the
     * list size when all start earlier. For example, starts 0 and 10 give 1 for offset 3 and 2 for
     * offset 12; never negative.
     */
    public int getListIndex(final SortedList sortedList, int startOffset) {
        int i = 0;
        while (i < sortedList.size()) {
            int markStartOffset = ((MarkerData) sortedList.get(i)).getStartOffset();
            if (markStartOffset == startOffset || markStartOffset > startOffset) {
                return i;
            }
            i++;
        }
        return i;
    }

    /**
     * Hands subclasses the live map, which is null before init and after release.
     */
    protected WeakHashMap getMarkerMap() {
        return markerMap;
    }

    /**
     * Debug dump listing each marker as its marked view text with (start,length), followed by the
     * node's hash and the node for nodes that had markers; needs init for the view sequence.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("---------------------------------------------\n");
        buffer.append("marked by " + SystemToolkit.getSimpleClassName(getClass()) + "[" + hashCode() + "]: \n\t");
        if (markerMap != null) {
            final Set nodes = markerMap.keySet();
            boolean shallPrintNode = false;
            for (Iterator iterator = nodes.iterator(); iterator.hasNext();) {
                CharacterData node = (CharacterData) iterator.next();
                SortedList list = getMarkerList(node);
                for (Iterator it = list.iterator(); it.hasNext();) {
                    VirtualMarkerData markerData = (VirtualMarkerData) it.next();
                    String reference = extractMarkedText(node, markerData);
                    buffer.append(reference + "(" + markerData.getStartOffset() + "," + markerData.getLength() + ");   ");

                    shallPrintNode = true;
                }
                if (shallPrintNode) {
                    buffer.append("\n\t\t[" + node.hashCode() + "] " + node + "\n\n\t");
                    shallPrintNode = false;
                }
            }
        }
        buffer.append("\n---------------------------------------------\n\n\n");
        return buffer.toString();
    }

    /**
     * Maps the marker's start and end in the DOM node to view indices and returns the view text
     * between them.
     */
    private String extractMarkedText(final CharacterData node, final VirtualMarkerData markerData) {
        int integer = viewCharSequence.getFirstIndexForBoundaryPoint(new BoundaryPoint(node, markerData.getStartOffset()));
        int integer2 = viewCharSequence.getFirstIndexForBoundaryPoint(new BoundaryPoint(node, markerData.getStartOffset() + markerData.getLength()));
        String s = viewCharSequence.substring(integer, integer2);

        return s;
    }


}
