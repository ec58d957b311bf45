/*
 * Holds one boolean set at construction; the class offers no way to change it.
 */
package com.dallator.xml.core.view.css;

/*
 * Holds a boolean flag.
 */
public class FlagHolder
{

  private boolean flag;

  public FlagHolder(final boolean initialValue)
  {
    this.flag = initialValue;
  }

  public boolean getFlag()
  {
    return flag;
  }

}
