/*
 * Cursor over free slots in a BoundaryPoint occupancy, stepping through lines and the item
 * positions within each line. After reset it is armed by setSpan followed by setRange for each
 * main-locked search, or by setBounds followed by setStart or clear. hasNext and next then loop,
 * and commit ends the search. mode records which kind of search is armed and lockState the current
 * one; commit clears lockState, so hasNext returns false until the cursor is re-armed. positions
 * keeps, per line, how far main-locked searches got so later ones resume there, and transposed
 * swaps row and column for the layout scans.
 */
package com.dallator.xml.core.view.grid;

import com.dallator.util.ClassNames;
import com.dallator.xml.core.view.grid.GridLayout2.GridCursor;
import com.dallator.xml.core.view.grid.GridLayout2.GridCursor.LockMode;
import com.dallator.xml.core.view.grid.GridLayout2.GridCursor.TrackLock;

import java.util.Objects;

final class TrackCursor implements GridCursor {

    private final BoundaryPoint layout;

    /**
     * Set by setSpan or setBounds and cleared only by reset.
     */
    private LockMode mode;

    private boolean transposed;

    private TrackLock lockState;

    private int lineStart;

    private int lineEnd;

    private int itemStart;

    private int itemEnd;

    private int lineIndex;

    private int itemIndex;

    /**
     * Maps line index to the furthest item position reached; emptied by reset and setBounds.
     */
    private final SparseIntMap positions = new SparseIntMap();

    public TrackCursor(BoundaryPoint layout) {
        this.layout = Objects.requireNonNull(layout);
    }

    @Override
    public void reset() {
        mode = null;
        // setSpan and setBounds override this default.
        transposed = true;
        lockState = null;
        lineStart = 0;
        lineEnd = 0;
        itemStart = 0;
        itemEnd = 0;
        lineIndex = 0;
        itemIndex = 0;
        positions.reset();
    }

    @Override
    public void setSpan(int itemBegin, int itemEnd, boolean transposed) {
        if (mode != null) {
            throw new IllegalStateException("invalid iteration mode");
        } else if (itemEnd <= itemBegin) {
            throw new IllegalStateException("invalid search area");
        }
        mode = LockMode.MAIN_LOCKED;
        this.transposed = transposed;
        this.itemStart = itemBegin;
        this.itemEnd = itemEnd;
    }

    @Override
    public void setRange(int crossBegin, int crossEnd) {
        if (mode != LockMode.MAIN_LOCKED) {
            throw new IllegalStateException("invalid iteration mode");
        } else if (crossEnd <= crossBegin) {
            throw new IllegalStateException("invalid search area");
        }
        lockState = TrackLock.MAIN_LOCKED;
        lineStart = crossBegin;
        lineEnd = crossEnd;
        lineIndex = crossBegin;
        itemIndex = positions.get(crossBegin, itemStart);
    }

    @Override
    public void setBounds(int crossBegin, int crossEnd, int itemBegin, int itemEnd, boolean transposed) {
        if (mode == LockMode.CROSS_LOCKED_AUTO) {
            throw new IllegalStateException("main auto mode already started");
        } else if (crossEnd <= crossBegin || itemEnd <= itemBegin) {
            throw new IllegalStateException("invalid search area");
        }
        mode = LockMode.CROSS_LOCKED_AUTO;
        this.transposed = transposed;
        lockState = null;
        lineStart = crossBegin;
        lineEnd = crossEnd;
        this.itemStart = itemBegin;
        this.itemEnd = itemEnd;
        lineIndex = crossBegin;
        itemIndex = itemBegin;
        positions.reset();
    }

    @Override
    public void setStart(int start) {
        if (mode != LockMode.CROSS_LOCKED_AUTO) {
            throw new IllegalStateException("invalid iteration mode");
        } else if (start < itemStart || start >= itemEnd) {
            throw new IllegalStateException("invalid cross position");
        }
        lockState = TrackLock.CROSS_LOCKED;
        if (start < itemIndex && lineIndex < lineEnd) {
            lineIndex++;
        }
        itemIndex = start;
    }

    @Override
    public void clear() {
        if (mode != LockMode.CROSS_LOCKED_AUTO) {
            throw new IllegalStateException("invalid iteration mode");
        }
        lockState = TrackLock.AUTO;
    }

    @Override
    public boolean hasNext() {
        if (lockState == TrackLock.MAIN_LOCKED) {
            advanceMainLocked();
            return itemIndex < itemEnd;
        } else if (lockState == TrackLock.CROSS_LOCKED) {
            advanceCrossLocked();
            return lineIndex < lineEnd;
        } else if (lockState == TrackLock.AUTO) {
            advanceAutoToFit();
            return lineIndex < lineEnd;
        } else {
            return false;
        }
    }

    @Override
    public void next() {
        if (lockState == TrackLock.MAIN_LOCKED) {
            advanceMain();
        } else if (lockState == TrackLock.CROSS_LOCKED) {
            advanceCross();
        } else if (lockState == TrackLock.AUTO) {
            advanceAutoStep();
        }
    }

    /**
     * Steps past the chosen slot, then disarms. In cross-locked mode it steps along the item axis
     * and wraps lines, as in auto mode.
     */
    @Override
    public void commit() {
        if (lockState == TrackLock.MAIN_LOCKED) {
            advanceMain();
        } else if (lockState == TrackLock.CROSS_LOCKED) {
            advanceAutoStep();
        } else if (lockState == TrackLock.AUTO) {
            advanceAutoStep();
        }
        lockState = null;
    }

    /**
     * Jumps the item position forward to the scan result, capped at itemEnd, and records it for
     * the current line; a scan result at or behind the position leaves it unchanged.
     */
    private void advanceMainLocked() {
        if (itemIndex < itemEnd) {
            int candidate = computeCandidate(false);
            int bestMain = Math.min(itemEnd, candidate);
            if (bestMain > itemIndex) {
                itemIndex = bestMain;
                positions.put(lineIndex, itemIndex);
            }
        }
    }

    private void advanceMain() {
        if (itemIndex < itemEnd) {
            // The pre-increment stores the position after the consumed slot.
            positions.put(lineIndex, ++itemIndex);
        }
    }

    private void advanceCrossLocked() {
        if (lineIndex < lineEnd) {
            int candidate = computeCandidate(true);
            // The line index becomes the scan result, capped at lineEnd.
            lineIndex = Math.min(lineEnd, candidate);
        }
    }

    private void advanceCross() {
        if (lineIndex < lineEnd) {
            lineIndex++;
        }
    }

    private void advanceAutoToFit() {
        while (lineIndex < lineEnd) {
            int candidate = computeCandidate(false);
            if (candidate < itemEnd) {
                itemIndex = candidate;
                return;
            } else {
                lineIndex++;
                itemIndex = itemStart;
            }
        }
    }

    /**
     * After the last item it wraps to the next line at itemStart.
     */
    private void advanceAutoStep() {
        if (lineIndex < lineEnd) {
            itemIndex++;
            if (itemIndex >= itemEnd) {
                lineIndex++;
                itemIndex = itemStart;
            }
        }
    }

    /**
     * cross chooses the axis the scan moves along, and transposed swaps scanRow and scanColumn and
     * their argument order.
     */
    private int computeCandidate(boolean cross) {
        if (cross) {
            if (transposed) {
                return layout.scanColumn(itemIndex, lineIndex, true);
            } else {
                return layout.scanRow(lineIndex, itemIndex, true);
            }
        } else {
            if (transposed) {
                return layout.scanRow(itemIndex, lineIndex, true);
            } else {
                return layout.scanColumn(lineIndex, itemIndex, true);
            }
        }
    }

    /**
     * getLimit and getSize report the line range, while getBegin and getEnd report the item range.
     */
    @Override
    public int getLimit() {
        return lineStart;
    }

    @Override
    public int getSize() {
        return lineEnd;
    }

    @Override
    public int getBegin() {
        return itemStart;
    }

    @Override
    public int getEnd() {
        return itemEnd;
    }

    @Override
    public int getLane() {
        return lineIndex;
    }

    @Override
    public int getPosition() {
        return itemIndex;
    }

    /**
     * Int-to-int map on arrays. Negative indices are stored separately after GridTemplateResolver.negateLine.
     * The default applies only past the array length; unwritten slots inside a grown array read 0.
     */
    static final class SparseIntMap {

        private int[] positiveValues = ClassNames.EMPTY_INT_ARRAY;

        private int[] negativeValues = ClassNames.EMPTY_INT_ARRAY;

        /**
         * Replaces both arrays with the empty one, so every index reads its default again.
         */
        public void reset() {
            positiveValues = ClassNames.EMPTY_INT_ARRAY;
            negativeValues = ClassNames.EMPTY_INT_ARRAY;
        }

        public void put(int index, int value) {
            if (index < 0) {
                index = GridTemplateResolver.negateLine(index);
                negativeValues = grow(negativeValues, index);
                negativeValues[index] = value;
            } else {
                positiveValues = grow(positiveValues, index);
                positiveValues[index] = value;
            }
        }

        public int get(int index, int defaultValue) {
            int[] values;
            if (index < 0) {
                index = GridTemplateResolver.negateLine(index);
                values = negativeValues;
            } else {
                values = positiveValues;
            }
            return index < values.length ? values[index] : defaultValue;
        }

        /**
         * The new length comes from GridTemplateResolver.spanLimit. Existing values are copied.
         */
        private int[] grow(int[] values, int index) {
            if (index >= values.length) {
                int[] grown = new int[GridTemplateResolver.spanLimit(index)];
                System.arraycopy(values, 0, grown, 0, values.length);
                return grown;
            } else {
                return values;
            }
        }

    }

}
