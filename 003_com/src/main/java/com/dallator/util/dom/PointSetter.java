package com.dallator.util.dom;

import com.dallator.util.SystemUtils;

import org.w3c.dom.Node;

/**
 * A functional object that sets a <code>DomPosition</code> to some location
 * relative to a node.
 *
 * Notice that this class does <em>not</em> <strong>possess</strong> positions; its purpose is only to
 * set positions to a given location within a node content
 * ({@link #FIRST_CODE}, {@link #LAST_CODE}) or relative to the node frontier
 * ({@link #BEFORE_CODE}, {@link #AFTER_CODE}).
 */
public class PointSetter
{

    /** Marker value to indicate that a location is not defined. */
    public static final int UNDEFINED_CODE = 0;

    /** Constant to set a position at the start of the node frontier. */
    public static final int BEFORE_CODE = 1;

    /** Constant to set a position at the end of the node frontier. */
    public static final int AFTER_CODE = 2;

    /** Constant to set a position at the start of the node content. */
    public static final int FIRST_CODE = 3;

    /** Constant to set a position at the end of the node content. */
    public static final int LAST_CODE = 4;

    /** Singleton instance. */
    public static final PointSetter BEFORE;

    /** Singleton instance. */
    public static final PointSetter AFTER;

    /** Singleton instance. */
    public static final PointSetter FIRST;

    /** Singleton instance. */
    public static final PointSetter LAST;

    /**
     * The relative point location represented by this object.
     */
    private final int location;

    static
    {
        BEFORE = new PointSetter(PointSetter.BEFORE_CODE);
        AFTER = new PointSetter(PointSetter.AFTER_CODE);
        FIRST = new PointSetter(PointSetter.FIRST_CODE);
        LAST = new PointSetter(PointSetter.LAST_CODE);
    }

    /**
     * Creates a setter for the given location code.
     *
     * @param location An integer code ({@link #UNDEFINED_CODE},
     *        {@link #BEFORE_CODE}, {@link #AFTER_CODE}, {@link #FIRST_CODE},
     *        or {@link #LAST_CODE}).
     * @exception IllegalArgumentException if the code is not valid.
     * @see #equals(Object)
     */
    public PointSetter(int location)
    {
        // UNDEFINED_CODE passes validation, so an undefined setter can be built; apply then does
        // nothing.
        if (isValidCode(location))
        {
            this.location = location;
        }
        else
        {
            throw new IllegalArgumentException("Invalid location: " + location);
        }
    }

    /**
     * Returns the type of position represented by this object.
     *
     * @return One of {@link PointSetter#UNDEFINED_CODE},
     *         {@link PointSetter#BEFORE_CODE},
     *         {@link PointSetter#AFTER_CODE}, {@link PointSetter#FIRST_CODE},
     *         or {@link PointSetter#LAST_CODE}.
     */
    public final int getLocation()
    {
        return location;
    }


    /**
     * Sets the document position to the relative position represented by this
     * object, editing the supplied position object.
     *
     * @param position The position object to set.
     * @param node The position is set relatively to this node.
     */
    public void apply(DomPosition position, Node node)
    {
        // A null position, a null node or the UNDEFINED code leaves the position unchanged.
        if (position != null && node != null)
        {
            switch (location)
            {

            // BEFORE and AFTER place the position next to the node within its parent. FIRST and
            // LAST place it inside the node, at offset 0 or at the node's length.
            case PointSetter.BEFORE_CODE:
                position.moveBefore(node);
                break;

            case PointSetter.AFTER_CODE:
                position.moveAfter(node);
                break;

            case PointSetter.FIRST_CODE:
                position.setPosition(node, 0);
                break;

            case PointSetter.LAST_CODE:
                position.setPosition(node, DomPosition.nodeLength(node));
                break;
            }
        }
    }


    // -------------------------------------------------------------------------

    @Override
    public boolean equals(Object obj)
    {
        // Equality depends only on the location code, so new PointSetter(BEFORE_CODE) equals
        // BEFORE.
        return obj == this || obj instanceof PointSetter && location == ((PointSetter)obj).location;
    }

    @Override
    public int hashCode()
    {
        // Equal setters share a location and therefore a hash. The product may overflow, and int
        // arithmetic wraps it.
        return location * 1073741789;
    }

    @Override
    public String toString()
    {
        StringBuffer result = new StringBuffer();
        result.append(SystemUtils.getClassSimpleName(this.getClass()));
        result.append("[location=");
        result.append(nameOfCode(location));
        result.append("]");
        return result.toString();
    }

    private static boolean isValidCode(int code)
    {
        switch (code)
        {

        case UNDEFINED_CODE:
        case BEFORE_CODE:
        case AFTER_CODE:
        case FIRST_CODE:
        case LAST_CODE:
            return true;

        default:
            return false;
        }
    }

    private static String nameOfCode(int code)
    {
        switch (code)
        {

        case UNDEFINED_CODE:
            return "UNDEFINED";

        case BEFORE_CODE:
            return "BEFORE";

        case AFTER_CODE:
            return "AFTER";

        case FIRST_CODE:
            return "FIRST";

        case LAST_CODE:
            return "LAST";

        default:
            // Not reached by constructed instances, because the constructor rejects every other
            // code.
            return "[Error: invalid location]";
        }
    }
}
