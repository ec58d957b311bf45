/*
 * Holds a named line span with a fixed range from start to end and a position cursor. The cursor
 * begins at initialPosition and moves forward by one on each advance call. Instances come only
 * from create, which returns null for a null name or for start greater than end. select reads
 * either the fixed range ends or the initial and current positions.
 */
package com.dallator.xml.core.view.css.grid;

/* package */ final class GridLineSpan {

    public static final String SEPARATOR = ".";

    private final String name;
    private final int    start;
    private final int    initialPosition;
    private final int    end;
    private int          position;

    private GridLineSpan(String name, int start, int initialPosition, int end) {
        this.name = name;
        this.start = start;
        this.initialPosition = initialPosition;
        this.end = end;
        this.position = initialPosition;
    }

    public static GridLineSpan create(String name, int start, int initialPosition, int end) {
        // For the span to be valid both the name and the range has to be valid.
        if ((name != null) && (start <= end))
            return new GridLineSpan(name, start, initialPosition, end);
        return null;
    }

    void advance() {
        // There is no check against end, so position can pass it.
        position++;
    }

    public String getName() {
        return name;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public int getInitialPosition() {
        return initialPosition;
    }

    public int getPosition() {
        return position;
    }

    public int select(boolean keepPosition, boolean end) {
        // keepPosition true returns the fixed range; false returns the initial or the current
        // position.
        if (keepPosition) {
            return end ? this.end : this.start;
        }
        return end ? position : initialPosition;
    }

    // Returns a string representation of this grid line span.
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("[");
        b.append(this.name);
        b.append(": (");
        b.append(this.getStart());
        b.append(",");
        b.append(this.getInitialPosition());
        b.append(") (");
        b.append(this.getEnd());
        b.append(",");
        b.append(this.getPosition());
        b.append(")]");
        return b.toString();
    }
}
