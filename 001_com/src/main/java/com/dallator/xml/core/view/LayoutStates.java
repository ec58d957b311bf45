package com.dallator.xml.core.view;

/**
 * A simple interface to group the representation of the different possible layout states
 * of <code>BoxView</code>s.
 */
public interface LayoutStates
{
   /**
    * The normal layout state of a <code>BoxView</code>.
    */
   public static final short NORMAL = 0;

   /**
    * The <code>BoxView</code> needs a layout.
    * @see RefreshStates
    */
   public static final short NEED_LAYOUT = 1;

   /**
    * The <code>BoxView</code> needs to have its CSS styling reloaded.
    */
   public static final short NEED_STYLE = 2;

   /**
    * All layout states, in the order of their values.
    */
   public static final Short[] LAYOUT_STATES = new Short[]{new Short(NORMAL), new Short(NEED_LAYOUT), new Short(NEED_STYLE)};

}
