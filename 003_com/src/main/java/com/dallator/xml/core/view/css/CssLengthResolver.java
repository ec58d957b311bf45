/*
 * Turns CSS values into CssValue objects, converting absolute lengths to output pixels and
 * percentages to fractions. Plain results go through a cache keyed by number, type and subtype, so
 * equal values share one CssValue instance. calc expressions that do not reduce to pixels bypass
 * the cache. dpi and outputDpi set the scale used by the short overloads, and clearCache empties
 * the cache and seeds it again with a few common values.
 */
package com.dallator.xml.core.view.css;

import com.dallator.apache.xerces.util.WeakValueHashMap;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.CalcValue;
import com.dallator.css.dom.PropertyInterface;
import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;
import com.dallator.css.parser.LexicalUnitImpl;

import java.util.Map;

import org.w3c.dom.DOMException;

public final class CssLengthResolver
{
  /**
   * Seeded by cacheCommonValues from the constructor and again after clearCache.
   */
  private final Map<CacheKey, CssValue> cache = new WeakValueHashMap();
  /**
   * Stays at zero until setDpi is called; the short overloads pass it on together with
   * getPointScale.
   */
  private float dpi;
  private float outputDpi = 96f;
  /**
   * Scratch key reused for lookups so a cache hit allocates nothing. Once a key is stored in the
   * map this field is cleared, because changing a stored key would move it out of its hash slot.
   */
  private CacheKey lastKey;

  public CssLengthResolver()
  {
    cacheCommonValues();
  }

  public void setDpi(float dpi)
  {
    this.dpi = dpi;
  }

  public float getDpi()
  {
    return dpi;
  }

  /** The output device resolution that lengths are resolved to, as the view root's pixel conversion factor. */
  public void setOutputDpi(float outputDpi)
  {
    this.outputDpi = outputDpi;
  }

  /**
   * Scale from the current dpi to the output device resolution (96 per inch unless set); at 72
   * dpi and 96 this is 1.333. A dpi of zero gives infinity.
   */
  final float getPointScale()
  {
    return outputDpi / dpi;
  }

  public CssValue resolveProperty(CSSStyleDeclarationImpl style, CssProperty property)
  {
    return resolveProperty(style, property, dpi, getPointScale());
  }

  public CssValue resolveProperty(CSSStyleDeclarationImpl style, CssProperty property, float dpi, float pointScale)
  {
    final PropertyInterface p = style.getPropertyDeclarationSimple(property);
    try
    {
      // A missing declaration passes null, which resolves to zero pixels.
      return resolveValue(p != null ? p.getValue() : null, dpi, pointScale);
    }
    catch (DOMException shouldNotHappen)
    {
      // On a DOMException the same property is read from the default initial style instead; if
      // that has no declaration either, the result is zero pixels.
      final PropertyInterface fallback = ComputedCSSStyleDeclarationStatics.DEFAULT_INITIALSTYLE
                                                                           .getPropertyDeclarationSimple(property);
      return resolveValue(fallback != null ? fallback.getValue() : null, dpi, pointScale);
    }
  }

  public CssValue resolveValue(CSSValueImpl length)
  {
    return resolveValue(length, dpi, getPointScale());
  }

  public CssValue resolveValue(CSSValueImpl length, float dpi, float pointScale)
  {
    if (length != null)
    {
      final short type = length.getPrimitiveType();
      if (length.isAbsoluteLength())
      {
        // Resolve to pixels.
        final float value = length.getFloatValue((short) 5, dpi);
        return fromPixels(value * pointScale);
      }
      else if (length.isPercentage())
      {
        // Percentages become fractions: 50 gives 0.5.
        return fromPercent(length.getFloatValue((short) 2) / 100);
      }
      else
      {
        final LexicalUnitImpl lu = length.isCalcFunction() ? length.getFunctionParamsLexicalUnit() : null;
        if (lu != null)
        {
          CalcValue calcValue = new CalcValue(lu, (short) 17,
                                              null, CalcValue.TYPE_SET_PIXEL,
                                              dpi, pointScale, (byte) 2);

          // A calc expression that resolves without a reference size becomes a pixel value.
          // Otherwise the CalcValue itself is kept, and lookupValue returns a fresh, uncached
          // CssValue for it.
          return calcValue.isAbsolute() ?
             fromPixels(calcValue.resolve(0.0f).getValue()) :
             lookupValue(0f, type, (short) 0, calcValue);
        }
        else
        {
          // Only type codes 1 and 18 keep their number; every other code is stored with 0, with
          // the numerical string value as the subtype.
          return lookupValue(
              type == 1 || type == 18 ? length.getFloatValue(
                  type) : 0, type, length.getNumericalStringValue(), null);
        }
      }
    }
    // Null input yields the shared zero-pixel value.
    return CssValue.ZERO_PIXELS;
  }

  public CssValue fromPixels(float value)
  {
    return lookupValue(value, (short) 5, (short) 0, null);
  }

  public CssValue fromPercent(float value)
  {
    return lookupValue(value, (short) 2, (short) 0, null);
  }

  // The names the callers use for resolveValue and fromPixels.
  public CssValue createLength(CSSValueImpl length)
  {
    return resolveValue(length);
  }

  public CssValue createLength(CSSValueImpl length, float dpi, float pointScale)
  {
    return resolveValue(length, dpi, pointScale);
  }

  public CssValue createLength(float pixels)
  {
    return fromPixels(pixels);
  }

  public CssValue createPixelLength(float pixels)
  {
    return fromPixels(pixels);
  }

  private CssValue lookupValue(float value, short type, short subtype, CalcValue calcValue)
  {
    // A CssValue carrying a CalcValue is never cached, since the key holds only number, type and
    // subtype.
    if (calcValue != null)
    {
      return CssValue.create(value, type, subtype, calcValue);
    }
    else
    {
      setLastKey(value, type, subtype);
      CssValue cssValue = cache.get(lastKey);
      if (cssValue == null)
      {
        // On a miss the scratch key becomes the map key, so lastKey is dropped and setLastKey
        // allocates a new one next time.
        cssValue = CssValue.create(value, type, subtype, calcValue);
        cache.put(lastKey, cssValue);
        lastKey = null;
      }
      return cssValue;
    }
  }

  public void clearCache()
  {
    // An empty cache is left untouched, so no re-seeding happens.
    if (!cache.isEmpty())
    {
      cache.clear();
      lastKey = null;
      cacheCommonValues();
    }
  }

  private void cacheValue(CssValue value)
  {
    setLastKey(value.number, value.valueType, value.unitType);
    cache.put(lastKey, value);
    lastKey = null;
  }

  private void setLastKey(float value, short type, short subtype)
  {
    if (lastKey == null)
      lastKey = new CacheKey();
    lastKey.value = value;
    lastKey.type = type;
    lastKey.subtype = subtype;
    // The hash comes from CssValue.hashOf with no CalcValue, matching the cached values created
    // here.
    lastKey.hash = CssValue.hashOf(value, type, subtype, null);
  }

  private void cacheCommonValues()
  {
    cacheValue(CssValue.KEYWORD_ONE);
    cacheValue(CssValue.KEYWORD_TWO);
    cacheValue(CssValue.KEYWORD_SIX);
    cacheValue(CssValue.ZERO_PIXELS);
    cacheValue(CssValue.HALF_PERCENT);
  }

  /**
   * Mutable cache key. Equality compares the float's bit pattern, so 0.0f and -0.0f are different
   * keys, while two NaNs with the same bits match.
   */
  static final class CacheKey
  {
    public float value;
    public short type;
    public short subtype;
    public int hash;

    @Override
    public boolean equals(Object o)
    {
      CacheKey other = (CacheKey) o;
      return Float.floatToIntBits(other.value) == Float.floatToIntBits(value) && other.type == type &&
             other.subtype == subtype;
    }

    @Override
    public int hashCode()
    {
      return hash;
    }
  }
}
