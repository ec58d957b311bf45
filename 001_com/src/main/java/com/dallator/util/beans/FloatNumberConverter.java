package com.dallator.util.beans;

import com.dallator.util.StringToolkit;

/**
A FloatNumberConverter converts float values to text and back, applying an
offset, a base, optional rounding and a suffix.
*/
public class FloatNumberConverter implements FloatConverter
{

   // =========================================================================
   // === INSTANCE VARIABLES 
   // =========================================================================

   private float offset;
   private float base = 1f;
   private  String suffix;
   private  float defaultValue;
   private boolean roundValue;
   private StringBuffer buffer;

   // =========================================================================
   // === PUBLIC METHODS 
   // =========================================================================

   /**
   Sets the offset of the float value. The offset is added to the float
   value immediately after by using it as source of a conversion.
   @param   offset The offset.
   */
   public void setOffset(float offset) {
      this.offset = offset;
   }

   /**
   Returns the offset of the float value. The offset is added to the float
   value immediately after by using it as source of a conversion. The
   default is 0.0
   @return  The offset;
   */
   public float getOffset() {
      return offset;
   }

   /**
   Sets the base of the float value. 
   @param   base The base.
   */
   public void setBase(float base) {
      this.base = base;
   }

   /**
   Returns the base of the float value. 
   @return  The base;
   */
   public float getBase() {
      return base;
   }

   /**
   Sets the flag whether to round float values or not. If true, round
   returns the closest int to the argument, with ties rounding up.
   @param   roundValue The flag.
   */
   public void setRoundValue(boolean roundValue) {
      this.roundValue = roundValue;
   }

   /**
   Returns the flag whether to round float values or not. If true, round
   returns the closest int to the argument, with ties rounding up.
   @return  The flag;
   */
   public boolean getRoundValue() {
      return roundValue;
   }

   /**
   Sets the suffix.
   @param   suffix The suffix.
   */
   public void setSuffix(String suffix) {
      this.suffix = suffix;
   }

   /**
   Returns the suffix.
   @return  The suffix.
   */
   public String getSuffix() {
      return suffix;
   }

   /**
   Sets the default value for the conversion {@link #destToSource(Object)}
   when the text passed is <code>null</code> or the text cannot be transformed
   to an float or is only a suffix.
   @param   defaultValue The default value.
   */
   public void setDefaultValue(float defaultValue) {
      this.defaultValue = defaultValue;
   }

   /**
   Returns the default value for the conversion {@link #destToSource(Object)}
   when the text passed is <code>null</code> or the text cannot be transformed
   to an float or is only a suffix.
   @return  The default value,
   */
   public float getDefaultValue() {
      return defaultValue;
   }

   // =========================================================================
   // === CONVERTER METHODS 
   // =========================================================================

   /**
   Delegates to {@link #floatToString(float)}.
   @throws   ClassCastException if the passed argument is not a Float.
   @throws   NullPointerException if the passed argument is <code>null</code>.
   */
   public Object sourceToDest(Object object) {
      return floatToString(((Float)object).floatValue());
   }

   /**
   Adds the offset to the value and multiplies it by the base. If rounding is
   enabled the result is printed as rounded int value, appending the suffix
   if one is set.
   @return  The string that represents the float.
   */
   public String floatToString(float floatValue) {
      
      // === Prepare buffer
      
      if (buffer == null)
      {
      	buffer = new StringBuffer();
      }
      else
      {
      	buffer.setLength(0);
      }
      
      // === Create value
      
      floatValue = (floatValue + offset) * base;
      if (roundValue) {
      	buffer.append(Math.round(floatValue));
      } else {
        buffer.append(floatValue);
      }
      
      // === Append suffix
      
      if (suffix != null) buffer.append(suffix);
      
      return buffer.toString();
   }

   /**
   Delegates to {@link #stringToFloat(String)}.
   @throws  ClassCastException if the passed object is not a string.
   */
   public Object destToSource(Object object) {
      return new Float(stringToFloat((String)object));
   }

   /**
   Parses the passed string as a float value.<br>
   If the string cannot be parsed correctly, the default value set with
   {@link #setDefaultValue(float)} is returned.
   */
   public float stringToFloat(String text) {
      if (StringToolkit.hasContent(text)) {
      	 
         if (StringToolkit.hasContent(suffix))
         {
         	 text = text.toLowerCase();
         	 int index = text.lastIndexOf(suffix.trim().toLowerCase());
         	 if (index != -1)
         	 {
         	 	text = text.substring(0, index).trim();
         	 }
         }

      	 try {
      	    return Float.parseFloat(text) / base - offset;
         } catch (NumberFormatException e) {
             // Let the default be applied...
         }

      }
      return defaultValue;
   }
   
   // =========================================================================
   // === PredefinedValuesProvider
   // =========================================================================

   /**
    * @see com.dallator.util.beans.PredefinedValuesProvider#getPredefinedValueCount()
    */
   public int getPredefinedValueCount() {
      return 0;
   }

   /**
    * @see com.dallator.util.beans.PredefinedValuesProvider#getPredefinedValue(int)
    */
   public int getPredefinedValue(int index) {
      return 0;
   }
}
