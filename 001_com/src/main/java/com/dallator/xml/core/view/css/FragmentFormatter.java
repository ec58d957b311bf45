package com.dallator.xml.core.view.css;

/**
 * An interface defining a formatter that can fragment the content handled by this formatter into line
 * fragments that are represented by the objects of the same name.
 */
public interface FragmentFormatter {

  public void resetForLayout();

  public InlineBoxViewFragment createInlineBoxViewFragment();

  public LineFragment computeNextLineFragment(int availableWidth, boolean firstFragmentOnLine,
      int maximumWidth, byte lineFeatures);

  public int firstFragmentMinSize();

  public int nextFragmentMinSize();

  public boolean allowsLineBreakBefore();

  public boolean allowsLineBreakAfter();

}
