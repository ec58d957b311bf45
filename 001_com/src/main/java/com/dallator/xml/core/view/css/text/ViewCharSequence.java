package com.dallator.xml.core.view.css.text;

import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.xml.core.view.css.BoxViewBoundary;

import com.dallator.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.ranges.Range;

/**
 * <p>This interface describes the CharSequence object used by line boxes.
 * CharSequences are read-only (no methods to change its content) but can
 * be added as children objects to subsequences where they form a chain
 * of CharSequences (see {@link SuperCharSequence}).</p>
 *
 */
public interface ViewCharSequence extends CharSequence {

    /**
     * Returns a sub sequence containing the characters between <code>start</code>
     * and <code>end</code>.
     *
     * @param start the begin index
     * @param end the end index
     *
     * @return the sub sequence containing the given range.
     */
    public ViewCharSequence viewSubSequence(int start, int end);
    /**
     * Range-based form of viewSubSequence.
     */
    public ViewCharSequence viewSubSequence(Range r);

    public String substring(int start, int end);

    /**
     * Gets the index of the logical character before <tt>point</tt>.
     *
     * The returned index is relative to this char sequence.
     * To convert it to an index of a containing sequence, add the offset of this
     * sequence in its parent.
     *
     * @return index of preceding chardata position, in a range 0..length(), or -32768.
     */
    public int getFirstIndexForBoundaryPoint(BoundaryPoint point);

    /**
     * Returns the <code>BoundaryPoint</code> of a character.
     *
     * This is kind of the inverse function of
     * <code>getFirstIndexForBoundaryPoint(BoundaryPoint boundaryPoint)</code>
     *
     * @param index the character offset
     * @return the point of the character
     */
    public BoundaryPoint getBoundaryPointBefore(int index);
    /**
     * Counterpart of getBoundaryPointBefore for the point after the character at index.
     */
    public BoundaryPoint getBoundaryPointAfter(int index);

    /**
     * Returns the <code>BoxViewBoundary</code> before or after a character.
     *
     * @param index the character offset
     * @return the point of the character
     */
    public BoxViewBoundary getBoxViewBoundaryBefore(int index);
    /**
     * Counterpart of getBoxViewBoundaryBefore for the boundary after the character.
     */
    public BoxViewBoundary getBoxViewBoundaryAfter(int index);

    /**
     * Returns the <code>BoundaryContainer</code> of a character range.
     *
     * The <code>BoundaryContainer</code> contains two <code>BoundaryPoint</code>s.
     *
     * @param start the begin index
     * @param end the end index
     * @return the boundary container of the range
     */
    public BoundaryContainer getBoundaryContainer(int start, int end);

    /**
     * Returns the computed style for a character.
     *
     * @param offset the index of the character
     * @return the computed style of the character
     */
    public CSSStyleDeclaration getComputedStyle(int offset);

    public String toString();

}
