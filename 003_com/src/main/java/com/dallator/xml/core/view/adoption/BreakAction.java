package com.dallator.xml.core.view.adoption;

import com.dallator.xml.core.view.layout.ViewRoot;

import java.util.Objects;

/**
 * One step of the fragmentation of the box tree: splitting, merging or adopting boxes between
 * containers. A step does its work in {@link #apply()}; the steps that lay boxes out do it in
 * {@link #layout()}, which apply runs.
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

  /** Lays out the boxes of the step; steps that override {@link #apply()} do not use it. */
  public void layout() {
    throw new UnsupportedOperationException(getClass().getSimpleName() + " has no layout step");
  }
}
