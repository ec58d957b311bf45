package com.dallator.xml.core.view.inline;

import com.dallator.util.FloatTolerance;

import java.util.function.Supplier;

/**
 * Provides means to build line fragments from an existing layout subtree.
 * A fragment builder {@link #createFragment(float, boolean, int, byte, float) creates fragments}
 * and {@link #fitNext(float, float) tests} the next possible fragment and its size.
 */
public interface FragmentBuilder {

  /**
   * Instance of a size data object used for incremental width calculation.
   */
  class FragmentSize {

    private float width = 0;
    private float height = 0;
    private boolean forced = false;
    private boolean wrapped = false;
    /** The most width a line can offer the fragment (its full width), set by the line layout. */
    private float offset = 0;
    private Supplier<FragmentSize> next = null;

    public FragmentSize() {
    }

    public FragmentSize(float width, float height) {
      add(width, height);
    }

    /**
     * A null size changes nothing.
     */
    public FragmentSize add(FragmentSize size) {
      if (size != null) {
        return add(size.width, size.height);
      }
      return this;
    }

    /**
     * Widths add up, heights take the maximum: 10x5 plus 4x8 gives 14x8. The forced and wrapped
     * flags and the chain are not touched.
     */
    public FragmentSize add(float width, float height) {
      this.width += width;
      this.height = Math.max(this.height, height);
      return this;
    }

    public float getWidth() {
      return width;
    }
  
    public void setWidth(float width) {
      this.width = width;
    }
  
    public float getHeight() {
      return height;
    }
  
    public void setHeight(float height) {
      this.height = height;
    }

    public boolean isForced() {
      return forced;
    }
  
    public void setForced(boolean forced) {
      this.forced = forced;
    }
  
    public boolean isWrapped() {
      return wrapped;
    }
  
    public FragmentSize setWrapped(boolean wrapped) {
      this.wrapped = wrapped;
      return this;
    }

    /**
     * The width the fragment needs on a line, at most the full line width set: a line narrowed
     * by floats below it is moved past them only when the fragment would fit a full line.
     */
    public float getOffset() {
      return Math.min(width, offset);
    }

    public void setOffset(float offset) {
      this.offset = offset;
    }

    @Override
    public String toString() {
      final StringBuilder r = new StringBuilder();
      r.append("[NextFragmentSize|").
        append(width).
        append(" x ").
        append(height).
        append("]");
      return r.toString();
    }

    public Supplier<FragmentSize> getNext() {
      return next;
    }

    /**
     * Sets another {@link FragmentSize} supplier to this object.
     * @param next the new successor of this {@link FragmentSize}.
     * @return {@code this} to set the next fragment size chain element.
     */
    public FragmentSize setNext(Supplier<FragmentSize> next) {
      this.next = next;
      return this;
    }

    /**
     * Merges all {@link #add(float, float)  sizes} of a chain until a given {@code limit} is reached,
     * and clears the chain referenced by this object.
     * @param limit if not negative, stops merging once the current {@link #width} is greater than the {@code limit}.
     */
    public void mergeUntil(float limit) {
      // The sizes of all chain elements are added to this object, not to the element being walked.
      FragmentSize next = this;
      // Merge up to the last of the chain.
      while (next.getNext() != null) {
        final FragmentSize nextFragment = next.getNext().get();
        // Stops when a supplier yields nothing or returns the element it belongs to, which would
        // otherwise loop forever.
        if (nextFragment == null ||
            next == nextFragment) {
          break;
        }
        add(nextFragment);
        next = nextFragment;
        // The element that crosses the limit is still included. With width 10, a chain of 20 and
        // 30, and limit 25, the merge stops at 30, and the rest of the chain stays linked for a
        // later merge.
        if (limit >= 0 && FloatTolerance.isGreaterThan(getWidth(), limit)) {
          setNext(nextFragment.getNext());
          return;
        }
      }
      // A complete merge leaves no chain.
      setNext(null);
    }
  }

  /**
   * Finishes the fragment builder.
   */
  void finish();

  /**
   * Gets the state of this builder. 
   * @return the state of this builder.
   */
  AbstractLayoutBox getState();

  /**
   * Creates a fragment.
   *
   * @param allowance the allowance width.
   * @param forced if {@code true}, at least one fragment is consumed even if there is
   *                    not enough space available.
   * @param fragmentType the type of fragment.
   * @param bidiLevel the bidirectional text level of the fragment.
   * @param availableWidth the available width.
   * @return the created fragment.
   */
  LayoutBox createFragment(float allowance, boolean forced, int fragmentType, byte bidiLevel, float availableWidth);
  
  /**
   * Prepares the next fragment.
   * @param deltaWidth the additional width.
   * @param totalWidth the total width of the line, when this fragment will be applied.
   * @return the {@link FragmentSize size} of the next fragment.
   */
  FragmentSize fitNext(float deltaWidth, float totalWidth);

  /**
   * Prepares the best fragment possible.
   * @param width the additional width. 
   * @param lineWidth the total width of the line.
   * @return the {@link FragmentSize size} of the next fragment.
   */
  FragmentSize fitBest(float width, float lineWidth);

  /**
   * Determines whether this builder can break the segmentation immediately.
   * @return {@code true} if this builder can break the segmentation immediately,
   *    {@code false} otherwise.
   */
  boolean canBreak();
  
  /**
   * Determines whether this builder has no fragments left.
   * @return {@code true} if the fragment list is empty, {@code false} otherwise.
   */
  boolean isEmpty();

}
