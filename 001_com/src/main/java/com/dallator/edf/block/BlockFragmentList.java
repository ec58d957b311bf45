/*
 * Wraps a caller-supplied fragment list as a List and attaches an optional Block and Range to it.
 * Every List method passes straight through to the wrapped list, so the wrapper holds no elements
 * of its own. lock and unlock act on the block, on the fragment when it is a BoundaryContainer,
 * and on the whole fragment list, so the three can be locked and unlocked together.
 */
package com.dallator.edf.block;

import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.BoundaryContainer;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.w3c.dom.ranges.Range;

public class BlockFragmentList implements List {

  private Block block;
  private Range fragment;
  /**
   * The list passed to a constructor is stored as is, not copied, so changes made through this
   * wrapper and through the caller's reference affect the same list. A null list makes each List
   * method throw NullPointerException.
   */
  private List fragments;

  public BlockFragmentList(List fragments) {
    this.fragments = fragments;
  }

  public BlockFragmentList(List fragments, Block block) {
    this.fragments = fragments;
    this.block = block;
  }

  public BlockFragmentList(List fragments, Block block, Range fragment) {
    this.block = block;
    this.fragments = fragments;
    this.fragment = fragment;
  }

  public void setBlock(Block block) {
    this.block = block;
  }

  public Block getBlock() {
    return block;
  }

  public void setFragment(Range fragment) {
    this.fragment = fragment;
  }

  public Range getFragment() {
    return fragment;
  }

  /**
   * lock(true) is applied to all three parts, and unlock undoes them in the same order; the
   * fragment list is handed to the static BoundaryContainer.lock whether or not it is null.
   */
  public void lock() {
    if (block != null)
      block.lock(true);
    // instanceof is false for null, so an unset fragment, or one that is a plain Range, is
    // skipped.
    if (fragment instanceof BoundaryContainer)
      ((BoundaryContainer)fragment).lock(true);
    BoundaryContainer.lock(fragments, true);
  }

  public void unlock() {
    if (block != null)
      block.unlock();
    if (fragment instanceof BoundaryContainer)
      ((BoundaryContainer)fragment).unlock();
    BoundaryContainer.unlock(fragments);
  }

  /**
   * With nothing set and an empty list, this yields the simple class name followed by
   * "[Block:null, Fragment:null, Fragments:[]]", because StringBuffer appends null references as
   * "null".
   */
  public String toString() {
    StringBuffer result = new StringBuffer();
    result.append(SystemToolkit.getSimpleClassName(this.getClass()));
    result.append("[Block:");
    result.append(block);
    result.append(", Fragment:");
    result.append(fragment);
    result.append(", Fragments:");
    result.append(fragments);
    result.append("]");
    return result.toString();
  }

  // *** List implementation ***

  public boolean add(Object element) {
    // Each List method below forwards to the wrapped list and returns its result unchanged.
    return fragments.add(element);
  }

  public void add(int index, Object element) {
    fragments.add(index, element);
  }

  public boolean addAll(Collection collection) {
    return fragments.addAll(collection);
  }

  public boolean addAll(int index, Collection collection) {
    return fragments.addAll(index, collection);
  }

  public void clear() {
    fragments.clear();
  }

  public boolean contains(Object element) {
    return fragments.contains(element);
  }

  public boolean containsAll(Collection collection) {
    return fragments.containsAll(collection);
  }

  public Object get(int index) {
    return fragments.get(index);
  }

  public int indexOf(Object element) {
    return fragments.indexOf(element);
  }

  public boolean isEmpty() {
    return fragments.isEmpty();
  }

  /**
   * Iterators come from the wrapped list, so removing through them changes that list directly.
   */
  public Iterator iterator() {
    return fragments.iterator();
  }

  public int lastIndexOf(Object element) {
    return fragments.lastIndexOf(element);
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

  public boolean remove(Object element) {
    return fragments.remove(element);
  }

  public boolean removeAll(Collection collection) {
    return fragments.removeAll(collection);
  }

  public boolean retainAll(Collection collection) {
    return fragments.retainAll(collection);
  }

  public Object set(int index, Object element) {
    return fragments.set(index, element);
  }

  public int size() {
    return fragments.size();
  }

  /**
   * The sub-list comes from the wrapped list, so it does not carry the block or fragment.
   */
  public List subList(int fromIndex, int toIndex) {
    return fragments.subList(fromIndex, toIndex);
  }

  public Object[] toArray() {
    return fragments.toArray();
  }

  public Object[] toArray(Object[] array) {
    return fragments.toArray(array);
  }

}
