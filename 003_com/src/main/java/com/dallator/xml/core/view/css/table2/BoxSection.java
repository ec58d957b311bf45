/*
 * Names the three row-group sections of a table and offers shared single-element sets, stepping by
 * ordinal and a lookup from a top or bottom edge.
 */
package com.dallator.xml.core.view.css.table2;

import java.util.EnumSet;

public enum BoxSection {
    HEADER, BODY, FOOTER;

    private static final BoxSection[] VALUES = values();
    /**
     * One EnumSet per constant, indexed by ordinal; singletonSet and the *_SET fields hand out
     * these same instances rather than building new ones.
     */
    private static final EnumSet<BoxSection>[] SINGLETONS = new EnumSet[VALUES.length];

    static {
        for (int i = 0; i < VALUES.length; i++) {
            SINGLETONS[i] = EnumSet.of(VALUES[i]);
        }
    }

    public static final EnumSet<BoxSection> ALL = EnumSet.allOf(BoxSection.class);
    /**
     * Reads SINGLETONS, which the static block above has already filled because static
     * initializers run in textual order.
     */
    public static final EnumSet<BoxSection> HEADER_SET = SINGLETONS[HEADER.ordinal()];
    public static final EnumSet<BoxSection> BODY_SET = SINGLETONS[BODY.ordinal()];
    public static final EnumSet<BoxSection> FOOTER_SET = SINGLETONS[FOOTER.ordinal()];
    public static final EnumSet<BoxSection> HEADER_FOOTER = EnumSet.of(HEADER, FOOTER);

    public boolean isHeader() {
        return this == HEADER;
    }

    public boolean isBody() {
        return this == BODY;
    }

    public boolean isFooter() {
        return this == FOOTER;
    }

    public BoxSection next(boolean forward) {
        // Steps one ordinal forward or back and yields null past either end; e.g.
        // HEADER.next(false) asks fromOrdinal(-1) and FOOTER.next(true) asks fromOrdinal(3).
        return fromOrdinal(ordinal() + (forward ? 1 : -1));
    }

    public EnumSet<BoxSection> singletonSet() {
        return SINGLETONS[ordinal()];
    }

    public static BoxSection fromOrdinal(int ordinal) {
        return ordinal >= 0 && ordinal < VALUES.length ? VALUES[ordinal] : null;
    }

    public static BoxSection forEdge(boolean top) {
        return top ? HEADER : FOOTER;
    }
}
