package com.dallator.xml.core.view.adoption;

import com.dallator.xml.core.view.layout.ViewRoot;

import java.util.Objects;

/**
 * One step of the fragmentation of the box tree: splitting, merging or adopting boxes between
 * containers. A step does its work in {@link #apply()} or in {@link #layout()}; either name runs it.
 */
abstract class BreakAction {

  private final ViewRoot context;

  BreakAction(ViewRoot context) {
    this.context = Objects.requireNonNull(context);
  }

  /** @return the root of the view whose boxes the step works on */
  public final ViewRoot getRenderContext() {
    return context;
  }

  public final FragmentBreaker getFragmentBreaker() {
    return context.getFragmentBreaker();
  }

  public void apply() {
    layout();
  }

  /**
   * The same step under the name that some callers use (they call layout() on steps that
   * override apply() and apply() on steps that override layout()); each step overrides one of the
   * two.
   */
  public void layout() {
    apply();
  }
}
