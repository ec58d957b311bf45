package com.dallator.xml.core.util;

import java.awt.Rectangle;

/**
 * A NodeBoxKey made of an outer region and an array of inner regions.
 */
public class RectangleGroup extends NodeBoxKey
{
    // Pre-defined regions
    public static final int REGION_418 = 418;
    public static final int REGION_419 = 419;
    public static final int REGION_420 = 420;
    public static final int REGION_421 = 421;
    public static final int REGION_422 = 422;

    public static final int REGION_426 = 426;
    public static final int REGION_427 = 427;
    public static final int REGION_428 = 428;

    public static final int REGION_434 = 434;
    public static final int REGION_433 = 433;
    public static final int REGION_432 = 432;
    public static final int REGION_431 = 431;
    public static final int REGION_430 = 430;

    public static final int REGION_423 = 423;
    public static final int REGION_424 = 424;
    public static final int REGION_425 = 425;

    // Region BASE_INDEX + 1 maps to the first inner region
    static final int BASE_INDEX = 417;

    // The bounding region for this shape
    private NodeBoxKey outerRegion;

    // The regions inner to the bounding region that define this
    // representation
    private NodeBoxKey[] innerRegions;

    /**
     * Constructor.
     * 
     * @param boundaries
     *            The complete list of <code>Rectangles</code> delimiting
     *            this shape.
     * @param outerRegion
     *            The bounding region for this shape
     * @param innerRegions
     *            The regions inner to the bounding region defining the shape
     * @param key
     *            passed on to the NodeBoxKey
     */
    public RectangleGroup(Rectangle[] boundaries, NodeBoxKey outerRegion,
            NodeBoxKey[] innerRegions, int key)
    {
        super(null, null, boundaries, key);

        this.outerRegion = outerRegion;
        this.innerRegions = innerRegions;
    }

    public NodeBoxKey getOuterRegion()
    {
        return outerRegion;
    }

    /**
     * region must be one of the REGION constants backed by the array. For example 418 reads index
     * 0 and 420 reads index 2.
     */
    public NodeBoxKey getInnerRegion(int region)
    {
        return innerRegions[region - BASE_INDEX - 1];
    }

    // Equal if the superclass says so, the outer regions are equal and
    // the inner regions are equal in the same order
    @Override
    public boolean equals(Object obj)
    {
        if (super.equals(obj))
        {
            RectangleGroup other = (RectangleGroup) obj;

            if (other.getOuterRegion().equals(outerRegion))
            {
                return sameInnerRegions(other);
            }
        }
        return false;
    }

    /**
     * Requires equal length and order. Null slots match only null slots.
     */
    private boolean sameInnerRegions(RectangleGroup other)
    {
        NodeBoxKey[] otherInnerRegions = other.innerRegions;
        if (otherInnerRegions.length == innerRegions.length)
        {
            for (int i = 0; i < otherInnerRegions.length; i++)
            {
                if ((otherInnerRegions[i] == null) && (innerRegions[i] == null))
                {
                    continue;
                }
                if (otherInnerRegions[i] != null && innerRegions[i] != null
                        && innerRegions[i].equals(otherInnerRegions[i]))
                {
                    continue;
                }
                return false;
            }
            return true;
        }
        return false;
    }
}
