/*
 * Presents a list of fragment ranges as a List while also carrying the block they belong to and an
 * optional current range. Every List method here passes straight through to the wrapped list, so a
 * null list throws NullPointerException on first use. activate switches tracking on for the block,
 * for the range when it is a CaretRange, and for all fragments, and deactivate switches the same
 * three off.
 */
package com.dallator.edf.block;

import com.dallator.util.GeneralUtils;
import com.dallator.util.dom.CaretRange;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.w3c.dom.ranges.Range;

public class BlockFragmentList implements List {

    /**
     * Null when built with the one-argument constructor, in which case activate and deactivate
     * skip it.
     */
    private BlockRange block;

    /**
     * Tracked only when it is a CaretRange; any other Range type is carried without tracking.
     */
    private Range range;

    /**
     * The backing list receives every List call, so changes made through this wrapper land in it
     * directly.
     */
    private List fragments;

    public BlockFragmentList(List fragments) {
        this.fragments = fragments;
    }

    public BlockFragmentList(List fragments, BlockRange block) {
        this.fragments = fragments;
        this.block = block;
    }

    public BlockFragmentList(List fragments, BlockRange block, Range range) {
        this.block = block;
        this.fragments = fragments;
        this.range = range;
    }

    public void setBlock(BlockRange block) {
        this.block = block;
    }

    public BlockRange getBlock() {
        return block;
    }

    public void setRange(Range range) {
        this.range = range;
    }

    public Range getRange() {
        return range;
    }

    public void activate() {
        if (block != null) {
            block.track(true);
        }
        if (range instanceof CaretRange) {
            ((CaretRange) range).track(true);
        }
        CaretRange.trackAll(fragments, true);
    }

    public void deactivate() {
        if (block != null) {
            block.untrack();
        }
        if (range instanceof CaretRange) {
            ((CaretRange) range).untrack();
        }
        CaretRange.untrackAll(fragments);
    }

    /**
     * Gives the simple class name followed by the block, range and fragments, for example
     * BlockFragmentList[Block:..., Fragment:..., Fragments:[...]].
     */
    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer();
        sb.append(GeneralUtils.getClassSimpleName(getClass()));
        sb.append("[Block:");
        sb.append(block);
        sb.append(", Fragment:");
        sb.append(range);
        sb.append(", Fragments:");
        sb.append(fragments);
        sb.append("]");
        return sb.toString();
    }

    public boolean add(Object o) {
        return fragments.add(o);
    }

    public void add(int index, Object element) {
        fragments.add(index, element);
    }

    public boolean addAll(Collection c) {
        return fragments.addAll(c);
    }

    public boolean addAll(int index, Collection c) {
        return fragments.addAll(index, c);
    }

    public void clear() {
        fragments.clear();
    }

    public boolean contains(Object o) {
        return fragments.contains(o);
    }

    public boolean containsAll(Collection c) {
        return fragments.containsAll(c);
    }

    public Object get(int index) {
        return fragments.get(index);
    }

    public int indexOf(Object o) {
        return fragments.indexOf(o);
    }

    public boolean isEmpty() {
        return fragments.isEmpty();
    }

    /**
     * Iterators come from the backing list, so removing through them changes that list.
     */
    public Iterator iterator() {
        return fragments.iterator();
    }

    public int lastIndexOf(Object o) {
        return fragments.lastIndexOf(o);
    }

    public ListIterator listIterator() {
        return fragments.listIterator();
    }

    public ListIterator listIterator(int index) {
        return fragments.listIterator(index);
    }

    public Object remove(int index) {
        return fragments.remove(index);
    }

    public boolean remove(Object o) {
        return fragments.remove(o);
    }

    public boolean removeAll(Collection c) {
        return fragments.removeAll(c);
    }

    public boolean retainAll(Collection c) {
        return fragments.retainAll(c);
    }

    public Object set(int index, Object element) {
        return fragments.set(index, element);
    }

    public int size() {
        return fragments.size();
    }

    /**
     * The sublist is a view of the backing list, not of this wrapper.
     */
    public List subList(int fromIndex, int toIndex) {
        return fragments.subList(fromIndex, toIndex);
    }

    public Object[] toArray() {
        return fragments.toArray();
    }

    public Object[] toArray(Object[] a) {
        return fragments.toArray(a);
    }

}
