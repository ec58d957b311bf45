package com.dallator.util.config;

/**
 * The layout switches a converter hands to its layout root before the document is set: whether the
 * root lays the document out on pages (else in one continuous container) and whether it keeps the
 * map of its boxes by id.
 */
public final class LayoutOptions {

  private final boolean paged;
  private final boolean boxMapEnabled;

  public LayoutOptions(boolean paged, boolean boxMapEnabled) {
    this.paged = paged;
    this.boxMapEnabled = boxMapEnabled;
  }

  public boolean isPaged() {
    return paged;
  }

  public boolean isBoxMapEnabled() {
    return boxMapEnabled;
  }
}
