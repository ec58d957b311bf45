/*
 * Pairs a Block with a BoundaryContainer marking a fragment of it, so that both travel as one
 * result. Locking and unlocking act on both parts and skip whichever is null, and the static
 * helpers do the same for each entry of a list. isFullySelected compares the fragment's boundaries
 * against the block's first and last editable elements.
 */
package com.dallator.edf.block;

import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;

import java.util.List;

import org.w3c.dom.Node;

/**
 * A way to return a Block and a fragment.
 */
public class BlockFragment {

  /**
   * Either field may be null; each method checks before using it.
   */
  private Block             block;
  private BoundaryContainer fragment;

  public BlockFragment() {}

  public BlockFragment(Block block, BoundaryContainer fragment) {
    this.block = block;
    this.fragment = fragment;
  }

  public void setBlock(Block block) {
    this.block = block;
  }

  public Block getBlock() {
    return block;
  }

  public Node getEditRoot() {
    if (block != null) {
      return block.getEditRoot();
    } else {
      return null;
    }
  }

  public void setFragment(BoundaryContainer fragment) {
    this.fragment = fragment;
  }

  public BoundaryContainer getFragment() {
    return fragment;
  }

  /**
   * Both parts are locked with lock(true).
   */
  public void lock() {
    if (block != null) {
      block.lock(true);
    }
    if (fragment != null) {
      fragment.lock(true);
    }
  }

  public void unlock() {
    if (block != null) {
      block.unlock();
    }
    if (fragment != null) {
      fragment.unlock();
    }
  }

  public boolean isFullySelected() {
    if ((block != null) && (fragment != null)) {
      BoundaryContainer firstEditable = block.getFirstEditableElement();
      BoundaryContainer lastEditable = block.getLastEditableElement();
      // True only when compareBoundaryPoints gives at least zero for the first editable start
      // against the fragment start, and for the fragment end against the last editable end; a
      // missing editable element gives false.
      return (firstEditable != null) && (lastEditable != null) &&
        (BoundaryPoint.compareBoundaryPoints(
          firstEditable.getStartContainer(),
          firstEditable.getStartOffset(),
          fragment.getStartContainer(),
          fragment.getStartOffset()) >= 0) &&
        (BoundaryPoint.compareBoundaryPoints(
          fragment.getEndContainer(),
          fragment.getEndOffset(),
          lastEditable.getEndContainer(),
          lastEditable.getEndOffset()) >= 0);
    } else {
      return false;
    }
  }

  // Overridden: Object

  public boolean equals(Object object) {
    if (object == this) {
      return true;
    } else if (object instanceof BlockFragment) {
      BlockFragment other = (BlockFragment)object;
      // Two fragments are equal when both their blocks and their boundary containers compare
      // equal.
      return
        SystemToolkit.objectEquals(other.block, block) &&
        SystemToolkit.objectEquals(other.fragment, fragment);
    } else {
      return false;
    }
  }

  public String toString() {
    // The result looks like the class name followed by [Block:<block>, Fragment:<fragment>].
    StringBuffer b = new StringBuffer();
    b.append(getClass().getName());
    b.append("[Block:");
    b.append(block);
    b.append(", Fragment:");
    b.append(fragment);
    b.append("]");
    return b.toString();
  }

  // Additional API

  public static void lock(List blockFragments) {
    // A null list is ignored; each entry is cast to BlockFragment, so any other type throws
    // ClassCastException.
    if (blockFragments != null) {
      for (int i=0, c=blockFragments.size(); i<c; i++) {
        ((BlockFragment)blockFragments.get(i)).lock();
      }
    }
  }

  public static void unlock(List blockFragments) {
    if (blockFragments != null) {
      for (int i=0, c=blockFragments.size(); i<c; i++) {
        ((BlockFragment)blockFragments.get(i)).unlock();
      }
    }
  }
}
