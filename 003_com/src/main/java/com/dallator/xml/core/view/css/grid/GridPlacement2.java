/*
 * Immutable value for one edge of a grid item placement: auto, a named line, a line index, or a
 * span count, each with an optional line name. The factories return null instead of an instance
 * for a null name, an index of 0, or a span of 0 or less, so callers must check the result.
 */
package com.dallator.xml.core.view.css.grid;

final class GridPlacement2 {
    enum PlacementType { AUTO, NAMED, INDEX, SPAN }


    public static final GridPlacement2 AUTO_PLACEMENT = new GridPlacement2();
    /**
     * Built through spanning with 1, so it is never null.
     */
    public static final GridPlacement2 SPAN_ONE = GridPlacement2.spanning(1, null);


    private final PlacementType type;
    /**
     * Holds the line number for INDEX, the span count for SPAN, and 0 for AUTO and NAMED.
     */
    private final int index;
    private final String name;

    private GridPlacement2() {
        this(PlacementType.AUTO, 0, null);
    }

    private GridPlacement2(final PlacementType type, final int index, final String name) {
        this.type = type;
        this.index = index;
        this.name = name;
    }

    public static GridPlacement2 named(final String name) {
        return (name == null ? null : new GridPlacement2(PlacementType.NAMED, 0, name));
    }

    /**
     * Negative indexes are accepted; only 0 yields null.
     */
    public static GridPlacement2 indexed(final int index, final String name) {
        return (index == 0 ? null : new GridPlacement2(PlacementType.INDEX, index, name));
    }

    public static GridPlacement2 spanning(final int span, final String name) {
        return (span <= 0 ? null : new GridPlacement2(PlacementType.SPAN, span, name));
    }

    public PlacementType getType() {
        return type;
    }

    public boolean isAuto() {
        return (type == PlacementType.AUTO);
    }

    public boolean isNamed() {
        return (type == PlacementType.NAMED);
    }

    public boolean isIndex() {
        return (type == PlacementType.INDEX);
    }

    public boolean isSpan() {
        return (type == PlacementType.SPAN);
    }

    public boolean isNamedOrIndex() {
        return (isNamed() || isIndex());
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public boolean hasName() {
        return (name != null);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName());
        sb.append("[");
        sb.append("type=").append(typeName(type));
        sb.append(", ");
        sb.append("index=").append(getIndex());
        sb.append(", ");
        sb.append("name=").append(getName());
        sb.append("]");
        return sb.toString();
    }

    /**
     * Lower-case names used by toString.
     */
    private String typeName(final PlacementType type) {
        switch (type) {
            case AUTO: return "auto";
            case NAMED: return "named";
            case INDEX: return "index";
            case SPAN: return "span";
        }
        return null;
    }
}
