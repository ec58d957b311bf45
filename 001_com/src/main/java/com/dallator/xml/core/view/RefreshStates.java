package com.dallator.xml.core.view;

/**
 * An interface grouping the different possible refresh levels a <code>BoxView</code> can have.
 */
public interface RefreshStates
{
   /**
    * Refresh everything.
    */
   public final static int REFRESH_ALL = 0;

   /**
    * Refresh the boxes.
    */
   public final static int REFRESH_BOXES = 1;

   /**
    * Refresh the style.
    */
   public final static int REFRESH_STYLE = 2;

   /**
    * Refresh the layout.
    */
   public final static int REFRESH_LAYOUT = 3;

   /**
    * Refresh the position only.
    */
   public final static int REFRESH_POSITION = 4;
}
