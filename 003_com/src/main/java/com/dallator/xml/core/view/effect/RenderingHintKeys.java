/*
 * Custom Java2D rendering-hint keys used to pass flags and a colour-mode value through a
 * Graphics2D.
 */
package com.dallator.xml.core.view.effect;

import com.dallator.xml.core.view.font.VisibilityState;

import java.awt.RenderingHints;

public class RenderingHintKeys {

  /**
   * Each key is the only instance of its own Key subclass, made by a private constructor. Its
   * integer id must stay unique within that subclass.
   */
  public static final ColorModeKey COLOR_MODE_KEY = new ColorModeKey();
  public static final BooleanKeyOne BOOLEAN_KEY_ONE = new BooleanKeyOne();
  public static final BooleanKeyTwo BOOLEAN_KEY_TWO = new BooleanKeyTwo();
  public static final BooleanKeyThree BOOLEAN_KEY_THREE = new BooleanKeyThree();

  public static final class ColorModeKey extends RenderingHints.Key
  {
    private ColorModeKey()
    {
      super(432104);
    }

    /**
     * RenderingHints rejects values for which this returns false, so this key only accepts
     * VisibilityState objects.
     */
    public boolean isCompatibleValue(Object val){
      return (val instanceof VisibilityState);
    }
  }

  public static final class BooleanKeyOne extends RenderingHints.Key {
    private BooleanKeyOne(){
      super(432101);
    }

    /**
     * Accepts only Boolean values; the other two boolean keys use the same check.
     */
    public boolean isCompatibleValue(Object val){
      return (val instanceof Boolean);
    }
  }

  public static final class BooleanKeyTwo extends RenderingHints.Key {
    private BooleanKeyTwo(){
      super(432102);
    }

    public boolean isCompatibleValue(Object val){
      return (val instanceof Boolean);
    }
  }

  public static final class BooleanKeyThree extends RenderingHints.Key {
    private BooleanKeyThree(){
      super(432103);
    }

    public boolean isCompatibleValue(Object val){
      return (val instanceof Boolean);
    }
  }
}
