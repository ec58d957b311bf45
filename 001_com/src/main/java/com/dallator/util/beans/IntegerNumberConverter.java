package com.dallator.util.beans;

import com.dallator.util.StringToolkit;

/**
 An IntegerNumberConverter lets you define a suffix for the textual representation of an int number.
 <p>
 Note: even when the offset is set to zero, the -0 value evaluates as sourcevalue 0.
 */
public class IntegerNumberConverter implements IntegerConverter {

   // =========================================================================
   // === INSTANCE VARIABLES
   // =========================================================================

   private int offset;
   private  String suffix;
   private  int defaultValue;

   // Reused buffer for building the text
   private StringBuffer buffer;

   // =========================================================================
   // === PUBLIC METHODS
   // =========================================================================

   /**
    Sets the offset of the int value. The offset is added to the int
    value immediately after by using it as source of a conversion.
    @param   offset The offset.
    */
   public void setOffset(int offset) { this.offset = offset; }

   /**
    Returns the offset of the int value. The offset is added to the int
    value immediately after by using it as source of a conversion. The
    default is 0
    @return  The offset;
    */
   public int getOffset() {
      return offset;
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
    to an int or is only a suffix.
    @param   defaultValue The default value.
    */
   public void setDefaultValue(int defaultValue) {
      this.defaultValue = defaultValue;
   }

   /**
    Returns the default value for the conversion {@link #destToSource(Object)}
    when the text passed is <code>null</code> or the text cannot be transformed
    to an int or is only a suffix.
    @return  The default value,
    */
   public int getDefaultValue() {
      return defaultValue;
   }

   // =========================================================================
   // === CONVERTER METHODS
   // =========================================================================

   /**
    Delegates to {@link #intToString(int)}.
    @throws   ClassCastException if the passed argument is not an Integer.
    @throws   NullPointerException if the passed argument is <code>null</code>.
    */
   public Object sourceToDest(Object object) {
      return intToString(((Integer)object).intValue());
   }

   /**
    Adds the offset to the value and appends the suffix if one is set.
    @return  The string that represents the int.
    */
   public String intToString(int intValue) {

      // === Prepare buffer

      if (buffer == null)
      {
         buffer = new StringBuffer();
      } else {
         buffer.setLength(0);
      }

      // === Create value

      buffer.append(intValue + offset);

      // === Append suffix

      if (suffix != null) buffer.append(suffix);

      return buffer.toString();
   }

   /**
    Delegates to {@link #stringToInt(String)}.
    @throws  ClassCastException if the passed object is not a string.
    */
   public Object destToSource(Object object) {
      return new Integer(stringToInt((String)object));
   }

   /**
    Parses the passed string as an int value.<br>
    If the string cannot be parsed correctly, the default value set with
    {@link #setDefaultValue(int)} is returned.
    */
   public int stringToInt(String text) {
      if (StringToolkit.hasContent(text)) {

         if (StringToolkit.hasContent(suffix)) {
            text = text.toLowerCase();
            int index = text.lastIndexOf(suffix.trim().toLowerCase());
            if (index != -1) {
               text = text.substring(0, index).trim();
            }
         }

         try {
            return Integer.parseInt(text) - offset;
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
