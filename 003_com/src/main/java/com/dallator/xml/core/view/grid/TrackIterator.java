/*
 * Implements the grid cursor that searches for free positions. Each lane keeps a doubly linked
 * list of still-free position spans. A scan asks the BoundaryPoint sizer for the next usable
 * position and drops every position before it from the free list, so later scans skip them.
 * setSpan followed by setRange scans one lane; setBounds followed by setStart scans one cross
 * position, and setBounds followed by clear walks lanes from 0 until one has a usable position.
 * The caller then drives hasNext, next and commit, and reset must precede setSpan.
 */
package com.dallator.xml.core.view.grid;

import com.dallator.util.ClassNames;
import com.dallator.xml.core.view.grid.GridLayout2.GridCursor.LockMode;
import com.dallator.xml.core.view.grid.GridLayout2.GridCursor.TrackLock;

import java.util.Objects;

final class TrackIterator implements GridLayout2.GridCursor {
    /**
     * Cursor for the position scan within the current lane; autoCursor walks the lanes themselves
     * in the auto scan.
     */
    private final TrackCursor mainCursor = new TrackCursor();
    private final TrackCursor autoCursor = new TrackCursor();
    /**
     * Free-span lists keyed by lane. mainSpans serves the main-locked and auto scans, crossSpans
     * serves the cross-locked scan, and autoSpans holds the lane list for clear(). They persist
     * across scans until reset or, for mainSpans, until setBounds.
     */
    private final SparseArray<Span> mainSpans = new SparseArray<>();
    private final SparseArray<Span> crossSpans = new SparseArray<>();
    private final SparseArray<Span> autoSpans = new SparseArray<>();
    private final BoundaryPoint sizer;

    /**
     * mode is the configured kind of search and state is the active scan; hasNext and next do
     * nothing while state is null.
     */
    private LockMode mode;
    private boolean reversed;
    private GridLayout2.GridCursor.TrackLock state;

    private int mainStart;
    private int mainEnd;
    private int crossStart;
    private int crossEnd;

    public TrackIterator(BoundaryPoint sizer) {
        Objects.requireNonNull(sizer);
        this.sizer = sizer;
    }

    @Override
    public void reset() {
        mode = null;
        reversed = true;
        state = null;
        mainStart = mainEnd = crossStart = crossEnd = 0;
        mainCursor.reset();
        autoCursor.reset();
        mainSpans.clear();
        crossSpans.clear();
        autoSpans.clear();
    }

    @Override
    public void setSpan(int begin, int end, boolean reversed) {
        if (mode != null) {
            throw new IllegalStateException("invalid iteration mode");
        }
        if (end <= begin) {
            throw new IllegalStateException("invalid search area");
        }

        mode = LockMode.MAIN_LOCKED;
        this.reversed = reversed;
        crossStart = begin;
        crossEnd = end;
    }

    @Override
    public void setRange(int lane, int position) {
        if (mode != LockMode.MAIN_LOCKED) {
            throw new IllegalStateException("invalid iteration mode");
        } else if (position <= lane) {
            throw new IllegalStateException("invalid search area");
        }

        state = TrackLock.MAIN_LOCKED;
        mainStart = lane;
        mainEnd = position;
        mainCursor.load(mainSpans, lane, crossStart, crossEnd);
    }

    @Override
    public void setBounds(int begin, int end, int directionStart, int directionEnd, boolean reversed) {
        if (mode == LockMode.CROSS_LOCKED_AUTO) {
            throw new IllegalStateException("main auto mode already started");
        } else if (begin >= end || directionStart >= directionEnd) {
            throw new IllegalStateException("invalid search area");
        }

        mode = LockMode.CROSS_LOCKED_AUTO;
        this.reversed = reversed;
        state = null;
        mainStart = begin;
        mainEnd = end;
        crossStart = directionStart;
        crossEnd = directionEnd;
        mainCursor.reset();
        mainSpans.clear();
    }

    @Override
    public void setStart(int position) {
        if (mode != LockMode.CROSS_LOCKED_AUTO) {
            throw new IllegalStateException("invalid iteration mode");
        } else if (position < crossStart || position >= crossEnd) {
            throw new IllegalStateException("invalid cross position");
        }

        state = TrackLock.CROSS_LOCKED;
        mainCursor.load(crossSpans, position, mainStart, mainEnd);
    }

    @Override
    public void clear() {
        if (mode != LockMode.CROSS_LOCKED_AUTO) {
            throw new IllegalStateException("invalid iteration mode");
        }

        state = TrackLock.AUTO;
        autoCursor.load(autoSpans, 0, mainStart, mainEnd);
        mainCursor.load(mainSpans, autoCursor.position, crossStart, crossEnd);
    }

    @Override
    public boolean hasNext() {
        if (state == TrackLock.MAIN_LOCKED) {
            if (mainCursor.position < mainCursor.limit) {
                int position = trackPosition(false, mainCursor.index, mainCursor.position);
                mainCursor.advanceTo(position);
                return mainCursor.position < mainCursor.limit;
            }
        } else if (state == TrackLock.CROSS_LOCKED) {
            if (mainCursor.position < mainCursor.limit) {
                int position = trackPosition(true, mainCursor.position, mainCursor.index);
                mainCursor.advanceTo(position);
                return mainCursor.position < mainCursor.limit;
            }
        } else if (state == TrackLock.AUTO) {
            // fillAuto may move on to later lanes before an answer is known.
            fillAuto();
            return autoCursor.position < autoCursor.limit;
        }
        return false;
    }

    @Override
    public void next() {
        if (state == TrackLock.MAIN_LOCKED) {
            mainCursor.step();
        } else if (state == TrackLock.CROSS_LOCKED) {
            mainCursor.step();
        } else if (state == TrackLock.AUTO) {
            if (autoCursor.position < autoCursor.limit) {
                mainCursor.step();
            }
        }
    }

    @Override
    public void commit() {
        state = null;
    }

    /**
     * Stops at the first lane that has a usable position. A lane whose list became the sentinel is
     * removed from the lane list for good by advancing past it; other lanes are only stepped over.
     * The expected check makes each pass move to a strictly later lane, so the loop cannot spin.
     */
    private void fillAuto() {
        int expected = autoCursor.position;
        while (autoCursor.position < autoCursor.limit) {
            if (mainCursor.position < mainCursor.limit) {
                int position = trackPosition(false, mainCursor.index, mainCursor.position);
                mainCursor.advanceTo(position);
                if (mainCursor.position < mainCursor.limit) {
                    break;
                }
            }
            if (mainCursor.isSentinel()) {
                autoCursor.advanceTo(autoCursor.position + 1);
            } else {
                autoCursor.step();
            }
            mainCursor.load(mainSpans, autoCursor.position, crossStart, crossEnd);

            if (autoCursor.position <= expected) {
                throw new IllegalStateException("invalid cursor movement");
            }
            expected = autoCursor.position;
        }
    }

    /**
     * Chooses the sizer query and its argument order. seekingLane marks the cross-locked scan,
     * where the cursor's index is the fixed position, and reversed swaps scanRow and scanColumn
     * and their arguments. The last argument is always true.
     */
    private int trackPosition(boolean seekingLane, int lane, int observedSize) {
        if (seekingLane) {
            if (reversed) {
                return sizer.scanColumn(observedSize, lane, true);
            } else {
                return sizer.scanRow(lane, observedSize, true);
            }
        } else {
            if (reversed) {
                return sizer.scanRow(observedSize, lane, true);
            } else {
                return sizer.scanColumn(lane, observedSize, true);
            }
        }
    }

    @Override
    public int getLimit() {
        return mainStart;
    }

    @Override
    public int getSize() {
        return mainEnd;
    }

    @Override
    public int getBegin() {
        return crossStart;
    }

    @Override
    public int getEnd() {
        return crossEnd;
    }

    @Override
    public int getLane() {
        if (state != null) {
            if (state == TrackLock.MAIN_LOCKED) {
                return mainCursor.index;
            } else if (state == TrackLock.CROSS_LOCKED) {
                return mainCursor.position;
            } else if (state == TrackLock.AUTO) {
                return mainCursor.index;
            }
        }
        return 0;
    }

    @Override
    public int getPosition() {
        if (state != null) {
            if (state == TrackLock.MAIN_LOCKED) {
                return mainCursor.position;
            } else if (state == TrackLock.CROSS_LOCKED) {
                return mainCursor.index;
            } else if (state == TrackLock.AUTO) {
                return mainCursor.position;
            }
        }
        return 0;
    }

    // walks the linked list of free spans stored for one line
    static final class TrackCursor {
        /**
         * Stored in place of a list once every position of an index has been removed, so load can
         * tell a fully used index from one never loaded (null).
         */
        private final Span sentinel = new Span();

        private Span span;
        /**
         * One-slot pool: at most one released span is kept for reuse, and any further ones are
         * left to the garbage collector.
         */
        private Span spareSpan;

        private SparseArray<Span> spans;
        int index;
        int position;
        int limit;

        public void reset() {
            spans = null;
            index = 0;
            position = 0;
            limit = 0;

            if (span != null) {
                span.unlink();
                recycle(span);
                span = null;
            }
        }

        /**
         * min and max only shape a newly created list; an existing list is used as stored. limit
         * is the max of this load. A sentinel entry leaves span null and position at the limit,
         * which turns every later advanceTo or step into a no-op.
         */
        public void load(SparseArray<Span> spans, int index, int min, int max) {
            this.spans = spans;
            this.index = index;
            limit = max;

            Span span = spans.get(index, null);
            if (span == null) {
                span = obtainSpan();
                span.start = min;
                span.end = max;
                spans.put(index, span);
            }

            if (span == sentinel) {
                this.span = null;
                this.position = max;
            } else {
                this.span = span;
                this.position = span.start;
            }
        }

        public boolean isSentinel() {
            Span span = spans.get(index, null);
            return span == sentinel;
        }

        // removes the positions before the bound from the free spans
        public void advanceTo(int bound) {
            // Clamping to the limit also protects a null span, since an exhausted cursor sits at
            // the limit and returns here.
            int nextPos = Math.min(limit, bound);
            if (nextPos <= position) {
                return;
            }

            // The bound lies inside the current span, so the span is either split, keeping the
            // already passed [start, position) free, or its start is moved. For [0,10) at position
            // 3 with bound 6 the result is [0,3) and [6,10) with position 6; at position 0 it is
            // just [6,10).
            if (nextPos < span.end) {
                if (position > span.start) {
                    Span nextSpan = obtainSpan();
                    nextSpan.start = nextPos;
                    nextSpan.end = span.end;
                    span.end = position;
                    span.linkAfter(nextSpan);
                    span = nextSpan;
                } else {
                    span.start = nextPos;
                }
                position = span.start;
            } else {
                // The bound reaches the span end or beyond. The span is cut at position, or
                // dropped entirely when none of it was passed. Every following span that ends by
                // the bound is then dropped, and the first span reaching past the bound is
                // trimmed.
                boolean atStart = position <= span.start;

                Span prev = span.prev;
                Span next;
                if (atStart) {
                    next = span;
                } else {
                    span.end = position;
                    next = span.next;
                }
                while (next != null && next.end <= nextPos) {
                    Span nextValue = next.next;
                    next.unlink();
                    recycle(next);
                    next = nextValue;
                }

                if (next == null) {
                    span = null;
                    position = limit;
                } else {
                    if (nextPos > next.start) {
                        next.start = nextPos;
                    }
                    span = next;
                    position = span.start;
                }

                // The stored entry points at the list head, so when the head itself is removed the
                // entry moves to the new head, or to the sentinel once the list is empty.
                if (atStart && prev == null) {
                    spans.put(index, next == null ? sentinel : span);
                }
            }
        }

        /**
         * Advances by one within the span, otherwise jumps to the next span's start, otherwise
         * ends at the limit; no positions are removed.
         */
        public void step() {
            if (position < limit) {
                int pos = position + 1;
                if (pos < span.end) {
                    position = pos;
                } else if (span.next != null) {
                    span = span.next;
                    position = span.start;
                } else {
                    span = null;
                    position = limit;
                }
            }
        }

        private Span obtainSpan() {
            if (spareSpan != null) {
                Span result = spareSpan;
                spareSpan = null;
                return result;
            }
            return new Span();
        }

        private void recycle(Span span) {
            if (spareSpan == null) {
                spareSpan = span;
            }
        }
    }

    /**
     * Half-open range [start, end) of free positions, linked to its neighbours in the lane's list.
     */
    static final class Span {
        public int start;
        public int end;

        public Span next;
        public Span prev;

        /**
         * Inserts the given span directly after this one and repairs the links of both neighbours.
         */
        public void linkAfter(Span span) {
            if (next == null) {
                next = span;
                span.prev = this;
            } else {
                span.next = next;
                span.prev = this;
                next.prev = span;
                this.next = span;
            }
        }

        /**
         * Joins the neighbours to each other and clears this span's own links so it can be
         * recycled.
         */
        public void unlink() {
            if (next != null) {
                next.prev = prev;
            }
            if (prev != null) {
                prev.next = next;
            }
            next = prev = null;
        }
    }

    /**
     * Array map from int keys that grows on demand. Non-negative keys index mainSlots directly,
     * while negative keys are converted by GridTemplateResolver.negateLine and index crossSlots. A
     * key beyond the current array yields the default.
     */
    static final class SparseArray<T> {
        private Object[] mainSlots = ClassNames.EMPTY_OBJECT_ARRAY;
        private Object[] crossSlots = ClassNames.EMPTY_OBJECT_ARRAY;

        public void clear() {
            // Drops both arrays by pointing at the shared empty array, so the next put allocates
            // new storage.
            mainSlots = crossSlots = ClassNames.EMPTY_OBJECT_ARRAY;
        }

        public void put(int key, T value) {
            if (key < 0) {
                int line = GridTemplateResolver.negateLine(key);
                crossSlots = grow(crossSlots, line);
                crossSlots[line] = value;
            } else {
                mainSlots = grow(mainSlots, key);
                mainSlots[key] = value;
            }
        }

        public T get(int key, T defaultValue) {
            Object[] slots = mainSlots;
            if (key < 0) {
                key = GridTemplateResolver.negateLine(key);
                slots = crossSlots;
            }
            return key < slots.length ? (T) slots[key] : defaultValue;
        }

        private Object[] grow(Object[] array, int key) {
            if (key >= array.length) {
                // The new capacity comes from GridTemplateResolver.spanLimit(key). Old entries are
                // copied over and the rest stay null.
                Object[] tmp = new Object[GridTemplateResolver.spanLimit(key)];
                System.arraycopy(array, 0, tmp, 0,  array.length);
                return tmp;
            }
            return array;
        }
    }
}
