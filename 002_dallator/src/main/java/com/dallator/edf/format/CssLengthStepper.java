package com.dallator.edf.format;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.util.CSSUnitConversion;
import com.dallator.css.parser.CssParser;
import com.dallator.util.GeneralUtils;
import com.dallator.util.css.CssUtil;

import org.w3c.dom.css.CSSPrimitiveValue;

import java.util.ArrayList;

/**
 * FormatMapper that returns the CSS representation that is closest to a given number of discrete steps from the current value.
 * <p>
 * Step definitions can listed as absolute steps - in which case they will only be matched generally - or as relative steps
 * in relation to a certain base length or percentage in which case they will be matched to the value associated with a
 * preceding <code>FormatValue</code> item in the query result list.
 */
public class CssLengthStepper
        implements FormatMapper {

   /**
    * Selects the first step after the current value, starting with the smallest and working progressively towards larger values.
    */
   public static final int MODE_ASCENDING = 0;

   /**
    * Selects the first step after the current value, starting with the largest and working progressively towards smaller values.
    */
   public static final int MODE_DESCENDING = 1;

   /**
    * Only MODE_ASCENDING selects upward stepping; every other value steps downward in applyStep
    * and stepCount, while map returns null for anything but the two constants.
    */
   private int mode = MODE_ASCENDING;

   /**
    * Absolute defaults in points: stepping is clamped between 4pt and 1000pt, the base is 12pt and
    * each plain step adds or removes 1pt.
    */
   private CSSValueImpl lowerAbsolute = new CSSValueImpl(4.0f, CSSPrimitiveValue.CSS_PT);
   private CSSValueImpl upperAbsolute = new CSSValueImpl(1000.0f, CSSPrimitiveValue.CSS_PT);
   private CSSValueImpl baseFontSize = new CSSValueImpl(12.0f, CSSPrimitiveValue.CSS_PT);
   private CSSValueImpl stepLength = new CSSValueImpl(1.0f, CSSPrimitiveValue.CSS_PT);

   private ArrayList absoluteSteps = new ArrayList();

   /**
    * Relative defaults in percent: stepping is clamped between 0% and 10000%, 100% is the base and
    * each plain step is 10%.
    */
   private CSSValueImpl lowerRelative = new CSSValueImpl(0.0f, CSSPrimitiveValue.CSS_PERCENTAGE);
   private CSSValueImpl upperRelative = new CSSValueImpl(10000.0f, CSSPrimitiveValue.CSS_PERCENTAGE);
   private CSSValueImpl relativeBase = new CSSValueImpl(100.0f, CSSPrimitiveValue.CSS_PERCENTAGE);
   private CSSValueImpl relativeStep = new CSSValueImpl(10.0f, CSSPrimitiveValue.CSS_PERCENTAGE);

   private ArrayList relativeSteps = new ArrayList();

   /**
    * Passed as the resolution argument to every getFloatValue call, so unit conversions of lengths
    * depend on it.
    */
   private float tolerance = GeneralUtils.SCREEN_RESOLUTION;

   private CssParser parser;
   private CssParser fallbackParser;
   /**
    * Remembers the last value produced; when a source has no value, its being relative decides
    * whether stepping restarts from relativeBase or baseFontSize.
    */
   private CSSValueImpl currentValue;

   /**
    * Constructs a new mapper with the given mode.
    *
    * @param mode one of MODE_ASCENDING or MODE_DESCENDING
    */
   public CssLengthStepper(int mode) {
      super();
      this.mode = mode;
   }

   /**
    * Sets the mode determining the direction of stepping.
    *
    * @param mode one of MODE_ASCENDING or MODE_DESCENDING
    */
   public void setMode(int mode) {
      this.mode = mode;
   }

   /**
    * Returns the current stepping mode.
    *
    * @return one of MODE_ASCENDING or MODE_DESCENDING
    */
   public int getMode() {
      return mode;
   }

   /**
    * Defines the lowest absolute value for lengths to be reported.
    *
    * @param lowerAbsolute anything between 0 and the nominal base value in absolute units
    */
   public void setLowerAbsolute(CSSValueImpl lowerAbsolute) {
      this.lowerAbsolute = lowerAbsolute;
   }

   /**
    * Defines the lowest absolute value for lengths to be reported.
    *
    * @param lowerAbsolute anything between 0 and the nominal base value in absolute units
    */
   public void setLowerAbsolute(String lowerAbsolute) {
      // A string that cannot be parsed yields null, and the null replaces the current limit, so
      // the next step through that branch fails in lengthDifference.
      this.setLowerAbsolute(parseLength(lowerAbsolute));
   }

   /**
    * Returns the lowest absolute length.
    *
    * @return the lower limit
    */
   public CSSValueImpl getLowerAbsolute() {
      return lowerAbsolute;
   }

   /**
    * Defines the highest absolute value for lengths to be reported.
    *
    * @param upperAbsolute anything down to the nominal base value
    */
   public void setUpperAbsolute(CSSValueImpl upperAbsolute) {
      this.upperAbsolute = upperAbsolute;
   }

   /**
    * Defines the highest absolute value for lengths to be reported.
    *
    * @param upperAbsolute anything down to the nominal base value
    */
   public void setUpperAbsolute(String upperAbsolute) {
      this.setUpperAbsolute(parseLength(upperAbsolute));
   }

   /**
    * Returns the highest absolute length.
    *
    * @return the upper limit
    */
   public CSSValueImpl getUpperAbsolute() {
      return upperAbsolute;
   }

   /**
    * Defines the absolute base length. Stepping onto it returns the source's removal format,
    * and it serves as start value when the source has no value.
    *
    * @param baseFontSize the absolute base
    */
   public void setBaseFontSize(CSSValueImpl baseFontSize) {
      this.baseFontSize = baseFontSize;
   }

   /**
    * Defines the absolute base length. Stepping onto it returns the source's removal format,
    * and it serves as start value when the source has no value.
    *
    * @param baseFontSize the absolute base
    */
   public void setBaseFontSize(String baseFontSize) {
      this.setBaseFontSize(parseLength(baseFontSize));
   }

   /**
    * Returns the nominal base font size.
    *
    * @return the base font size
    */
   public CSSValueImpl getBaseFontSize() {
      return baseFontSize;
   }

   /**
    * Defines the exact length of a single stepping increment.
    *
    * @param stepLength any size except zero
    */
   public void setStepLength(CSSValueImpl stepLength) {
      this.stepLength = stepLength;
   }

   /**
    * Defines the exact length of a single stepping increment.
    *
    * @param stepLength any size except zero
    */
   public void setStepLength(String stepLength) {
      this.setStepLength(parseLength(stepLength));
   }

   /**
    * Returns the single step's length.
    *
    * @return the current length
    */
   public CSSValueImpl getStepLength() {
      return stepLength;
   }

   /**
    * Adds a length that is to be considered a defined size step.
    * <p>
    * For <code>MODE_ASCENDING</code> any step defined must be longer than the current length,
    * and vice versa.
    *
    * @param absoluteLength any valid CSS Length value as a String
    * @return the CSSValueImpl item added to the list, or <code>null</code> if the absolute length was invalid or could
    * not be evaluated (if the string could not be parsed)
    */
   public CSSValueImpl addAbsoluteStep(String absoluteLength) {
      CSSValueImpl result = parseLength(absoluteLength);
      if (result != null) {
         // Steps are kept in insertion order, and applyStep scans them in that order (reverse
         // order when descending), so the first one added that fits wins, not the nearest.
         absoluteSteps.add(result);
      }
      return result;
   }

   /**
    * Removes an item previously added as an absolute step, if found in the list.
    *
    * @param absoluteLength any CSSValueImpl item originally added using <code>addAbsoluteStep</code>
    */
   public void removeAbsoluteStep(CSSValueImpl absoluteLength) {
      absoluteSteps.remove(absoluteLength);
   }

   /**
    * Removes all added absolute steps.
    */
   public void clearAbsoluteSteps() {
      absoluteSteps.clear();
   }

   /**
    * Defines the lowest relative value for lengths to be reported.
    *
    * @param lowerRelative anything between 0 and the nominal base value in relative units
    */
   public void setLowerRelative(CSSValueImpl lowerRelative) {
      this.lowerRelative = lowerRelative;
   }

   /**
    * Defines the lowest relative value for lengths to be reported.
    *
    * @param lowerRelative anything between 0 and the nominal base value in relative units
    */
   public void setLowerRelative(String lowerRelative) {
      this.setLowerRelative(parseLength(lowerRelative));
   }

   /**
    * Returns the lowest relative length.
    *
    * @return the lower limit
    */
   public CSSValueImpl getLowerRelative() {
      return lowerRelative;
   }

   /**
    * Defines the highest relative value for lengths to be reported.
    *
    * @param upperRelative anything down to the nominal base value in relative units
    */
   public void setUpperRelative(CSSValueImpl upperRelative) {
      this.upperRelative = upperRelative;
   }

   /**
    * Defines the highest relative value for lengths to be reported.
    *
    * @param upperRelative anything down to the nominal base value in relative units
    */
   public void setUpperRelative(String upperRelative) {
      this.setUpperRelative(parseLength(upperRelative));
   }

   /**
    * Returns the highest relative length.
    *
    * @return the upper limit
    */
   public CSSValueImpl getUpperRelative() {
      return upperRelative;
   }

   /**
    * Defines the relative base length. Stepping onto it returns the source's removal format,
    * and it serves as start value when the source has no value and the last value was relative.
    *
    * @param relativeBase the relative base
    */
   public void setRelativeBase(CSSValueImpl relativeBase) {
      this.relativeBase = relativeBase;
   }

   /**
    * Defines the relative base length. Stepping onto it returns the source's removal format,
    * and it serves as start value when the source has no value and the last value was relative.
    *
    * @param relativeBase the relative base
    */
   public void setRelativeBase(String relativeBase) {
      this.setRelativeBase(parseLength(relativeBase));
   }

   /**
    * Returns the nominal relative base value.
    *
    * @return the relative base
    */
   public CSSValueImpl getRelativeBase() {
      return relativeBase;
   }

   /**
    * Defines the exact length of a single stepping increment.
    *
    * @param relativeStep any size except zero but defined in relative units
    */
   public void setRelativeStep(CSSValueImpl relativeStep) {
      this.relativeStep = relativeStep;
   }

   /**
    * Defines the exact length of a single stepping increment.
    *
    * @param relativeStep any size except zero but defined in relative units
    */
   public void setRelativeStep(String relativeStep) {
      this.setRelativeStep(parseLength(relativeStep));
   }

   /**
    * Returns the size of a single step, defined relatively.
    *
    * @return the current relative step length
    */
   public CSSValueImpl getRelativeStep() {
      return relativeStep;
   }

   /**
    * Adds a length that is considered a defined size step in relation to
    * another length.
    * <p>
    * For <code>MODE_ASCENDING</code> any step defined must be longer than the current length,
    * and vice versa.
    *
    * @param relativeLength any valid relative CSS Length value as a String
    * @return the CSSValueImpl item added to the list, or <code>null</code> if the relative length was invalid or could
    * not be evaluated (if the string could not be parsed)
    */
   public CSSValueImpl addRelativeStep(String relativeLength) {
      CSSValueImpl result = parseLength(relativeLength);
      if (result != null) {
         relativeSteps.add(result);
      }
      return result;
   }

   /**
    * Removes an item previously added as a relative step, if found in the list.
    *
    * @param relativeStep any CSSValueImpl item originally added using <code>addRelativeStep</code>
    */
   public void removeRelativeStep(CSSValueImpl relativeStep) {
      relativeSteps.remove(relativeStep);
   }

   /**
    * Removes all added relative steps.
    */
   public void clearRelativeSteps() {
      relativeSteps.clear();
   }

   /**
    * If the source list entry is a <code>FormatAttribute</code>, and the mode is one of
    * <code>MODE_ASCENDING</code> or <code>MODE_DESCENDING</code> returns an attribute
    * representing the next size up or down.
    *
    * @param source any <code>FormatValue</code> result entry
    * @return <code>FormatAttribute</code> of the given name having a value in next size up/down,
    * or <code>null</code>if there is no current value or the next size is outside the current limits
    */
   @Override
   public FormatValue map(FormatValue source) {
      // Sources that are not FormatAttribute, and unknown modes, yield null.
      if (source instanceof FormatAttribute) {
         if (mode == MODE_ASCENDING) {
            return stepUp((FormatAttribute)source);
         } else if (mode == MODE_DESCENDING) {
            return stepDown((FormatAttribute)source);
         }
      }
      return null;
   }

   private FormatValue stepUp(FormatAttribute source) {
      CSSValueImpl currentValue = getCurrentValue(source);
      if (currentValue != null) {
         if (currentValue.isAbsoluteLength()) {
            // A value already at or above the limit produces null instead of a value, telling the
            // caller no larger size exists.
            if (lengthDifference(currentValue, upperAbsolute) >= 0) {  // limit reached
               return null;
            }
            applyStep(currentValue, stepLength, absoluteSteps);
            // Landing exactly on the base returns the removal format, so the explicit property is
            // dropped instead of restating the default. The comparison is exact float equality, so
            // a value converted between units may miss it.
            if (lengthDifference(currentValue, baseFontSize) == 0) {  // turnpoint reached
               return source.getRemovalFormat();
            } else if (lengthDifference(currentValue, upperAbsolute) >= 0) {  // overshot limit
               // Overshooting clamps to the limit rather than failing; with a 1000pt limit,
               // stepping up from 999.5pt gives 1000pt.
               currentValue.setCssText(upperAbsolute.getCssText());
            }
         } else if (currentValue.isRelativeLengthOrPercentage()) {
            if (lengthDifference(currentValue, upperRelative) >= 0) {  // limit reached
               return null;
            }
            applyStep(currentValue, relativeStep, relativeSteps);
            if (lengthDifference(currentValue, relativeBase) == 0) {  // turnpoint reached
               return source.getRemovalFormat();
            } else if (lengthDifference(currentValue, upperRelative) >= 0) {  // overshot limit
               currentValue.setCssText(upperRelative.getCssText());
            }
         }
         // Only values that were actually emitted are remembered; returning at a limit or at the
         // base leaves the previous value in place.
         this.currentValue = currentValue;
         // reflect change in returned attribute
         return source.copyWithValue(currentValue.getCssText());
      }
      return null;
   }

   private FormatValue stepDown(FormatAttribute source) {
      CSSValueImpl currentValue = getCurrentValue(source);
      if (currentValue != null) {
         if (currentValue.isAbsoluteLength()) {
            // Mirror of stepUp: at or below the lower limit there is no smaller size, so null is
            // returned.
            if (lengthDifference(currentValue, lowerAbsolute) <= 0) {  // limit reached
               return null;
            }
            applyStep(currentValue, stepLength, absoluteSteps);
            if (lengthDifference(currentValue, baseFontSize) == 0) {  // turnpoint reached
               return source.getRemovalFormat();
            } else if (lengthDifference(currentValue, lowerAbsolute) <= 0) {  // overshot limit
               // Undershooting clamps to the lower limit; with the 4pt default, stepping down from
               // 4.5pt gives 4pt.
               currentValue.setCssText(lowerAbsolute.getCssText());
            }
         } else if (currentValue.isRelativeLengthOrPercentage()) {
            if (lengthDifference(currentValue, lowerRelative) <= 0) {  // limit reached
               return null;
            }
            applyStep(currentValue, relativeStep, relativeSteps);
            if (lengthDifference(currentValue, relativeBase) == 0) {  // turnpoint reached
               return source.getRemovalFormat();
            } else if (lengthDifference(currentValue, lowerRelative) <= 0) {  // overshot limit
               currentValue.setCssText(lowerRelative.getCssText());
            }
         }
         this.currentValue = currentValue;
         return source.copyWithValue(currentValue.getCssText());
      }
      return null;
   }

   /**
    * Never returns null: an absent or unparseable source value falls back to a base value, so
    * stepping always has a starting point.
    */
   private CSSValueImpl getCurrentValue(FormatAttribute source) {
      if (source != null && source.hasValue()) {
         CSSValueImpl currentValue;
         String currentValueText = source.getValue();
         if (currentValueText != null) {
            // at least return a value we've set ourselves,
            // as the source may be newly created and contain no value
            currentValue = parseValue(currentValueText);
            if (currentValue != null) {
               return currentValue;
            }
         }
      }
      if (this.currentValue != null && this.currentValue.isRelativeLengthOrPercentage()) {
         // Fresh instances are returned so applyStep can mutate them without changing the
         // configured base values.
         return new CSSValueImpl(relativeBase.getCssText());
      } else {
         return new CSSValueImpl(baseFontSize.getCssText());
      }
   }

   private CSSValueImpl parseValue(String valueText) {
      try {
         CssParser parser = resolveParser();
         if (parser == null) {
            return null;
         }
         return (CSSValueImpl)parser.parsePropertyValue(CssUtil.toInputSource(valueText));
      } catch (Throwable e) {
         e.printStackTrace();
         return null;
      }
   }

   /**
    * Snaps the value to the next multiple of the step in the step's unit, unless a predefined step
    * lies strictly between the old and the snapped value, in which case that step is used in its
    * own unit. The value is changed in place.
    */
   private void applyStep(CSSValueImpl value, CSSValueImpl step, ArrayList steps) {
      short stepUnit = step.getPrimitiveType();
      float stepLength = step.getFloatValue(stepUnit, tolerance);
      float valueLength = value.getFloatValue(stepUnit, tolerance);
      // Ascending with a 1pt step, 12.4pt becomes 13pt and 12pt becomes 13pt; descending, 12.4pt
      // becomes 12pt and 12pt becomes 11pt. A zero step divides by zero and yields a nonsensical
      // count.
      float newLength = stepCount(valueLength, stepLength) * stepLength;
      if (steps != null) {  // try to apply any explicitly defined steps in order
         int size = steps.size();
         if (mode == MODE_ASCENDING) {
            for(int i = 0; i < size; i++) {
               CSSValueImpl pivot = (CSSValueImpl)steps.get(i);
               // compare the pivot in the step's unit
               short pivotUnit = pivot.getPrimitiveType();
               float pivotLength = pivot.getFloatValue(stepUnit, tolerance);
               // Strict inequalities: a predefined step equal to the current value or to the
               // snapped value is skipped, so the snapped value is used.
               if (pivotLength > valueLength && pivotLength < newLength) {
                  value.setFloatValue(
                     pivotUnit,
                     pivot.getFloatValue(pivotUnit, tolerance));
                  return;
               }
            }
         } else {
            for(int i = size - 1; i >= 0; i--) {
               CSSValueImpl pivot = (CSSValueImpl)steps.get(i);
               // compare the pivot in the step's unit
               short pivotUnit = pivot.getPrimitiveType();
               float pivotLength = pivot.getFloatValue(stepUnit, tolerance);
               if (pivotLength < valueLength && pivotLength > newLength) {
                  // trying to apply the most recent first
                  value.setFloatValue(
                     pivotUnit,
                     pivot.getFloatValue(pivotUnit, tolerance));
                  return;
               }
            }
         }
      }
      // couldn't find suitable predefined step, use the calculated length
      value.setFloatValue(stepUnit, newLength);
   }

   /**
    * Floor plus one and ceil minus one always move at least one whole step even when the value is
    * already on a multiple, which guarantees progress on each call.
    */
   private int stepCount(float currentLength, float stepLength) {
      if (mode == MODE_ASCENDING) {
         return ((int)Math.floor(currentLength / stepLength)) + 1;
      } else {
         return ((int)Math.ceil(currentLength / stepLength)) - 1;
      }
   }

   /**
    * Converts the second length into the first one's unit and subtracts, so the sign tells
    * direction: positive means lengthOne is larger.
    */
   private float lengthDifference(CSSValueImpl lengthOne, CSSValueImpl lengthTwo) {
      short unitOne = lengthOne.getPrimitiveType();
      short unitTwo = lengthTwo.getPrimitiveType();
      return lengthOne.getFloatValue(unitOne, tolerance)
             - CSSUnitConversion.convertUnit(
                  lengthTwo.getFloatValue(unitTwo, tolerance),
                  unitTwo,
                  unitOne);
   }

   /**
    * Defines the parser used to parse CSS values. The parser should be the same one
    * the CSS is normally parsed with to ensure compatibility.
    *
    * @param parser the parser to use, or <code>null</code> to use a fallback parser
    */
   public void setParser(CssParser parser) {
      this.parser = parser;
   }

   /**
    * Returns the assigned parser, if any.
    *
    * @return the assigned parser, or <code>null</code>
    */
   public CssParser getParser() {
      return parser;
   }

   /**
    * Creates the fallback parser used when no parser has been assigned.
    *
    * @return a new CssParser
    */
   protected CssParser createParser() {
      return new CssParser();
   }
   /**
    * Returns either the assigned parser, if any, or a lazily created fallback parser.
    *
    * @return the assigned parser etc.
    */
   private CssParser resolveParser() {
      if (parser != null){
         return parser;
      } else if (fallbackParser == null) {
         fallbackParser = createParser();
      }
      return fallbackParser;
   }

   /**
    * Returns null for null text, a missing parser or any parse failure; callers store the null as
    * is.
    */
   private CSSValueImpl parseLength(String text) {
      if (text != null) {
         CssParser parser = resolveParser();
         if (parser != null) {
            try {
               return (CSSValueImpl)parser.parsePropertyValue(CssUtil.toInputSource(text));
            } catch (Throwable e) {
               e.printStackTrace();
               return null;
            }
         }
      }
      return null;
   }

}
