package com.dallator.util.beans;

import java.util.HashMap;

/**
An IntegerListConverter maps consecutive int values, starting at an offset,
to a list of names and back. Names are matched case-insensitively.
 */
public class IntegerListConverter implements IntegerConverter {

   // =========================================================================
   // === VARIABLES
   // =========================================================================
   
   /** All the predefined names */
   private String[] names;

   /** The offset. Defaults to <code>0</code>. */
   private int offset;

   /** Holds the String keys and Integer values. */
   private HashMap valueMap;
   
   // =========================================================================
   // === INITIALIZATION
   // =========================================================================

   /**
    * Initializes the instance with the names given.
    * @param names the <code>names</code>.
    * @throws NullPointerException if <code>names</code> is <code>null</code>.
    */
   public IntegerListConverter(String[] names) {
      this(names, 0);
   }
   
   /**
    * Initializes the instance with the names given.
    * @param names the <code>names</code>.
    * @param offset the offset.
    * @throws NullPointerException if <code>names</code> is <code>null</code>.
    */
   public IntegerListConverter(String[] names, int offset) {
      valueMap = new HashMap();
      this.names = names;
      this.offset = offset;
      
      for (int i = 0, length = names.length; i < length; i++) {
         valueMap.put(names[i].toLowerCase(), new Integer(offset + i));
      }
   }
   
   // =========================================================================
   // === CONVERTER METHODS
   // =========================================================================
   
   /**
    * Uses the string returned by <tt>String intToString(int)</tt> for <code>sourceValue</code>.
    * @param sourceValue an <tt>Integer</tt> value.
    * @return the converted value from <code>sourceValue</code>.
    */
   public Object sourceToDest(Object sourceValue) {
      int source = ((Integer) sourceValue).intValue();
      return intToString(source);
   }

   public String intToString(int sourceValue) {
      if ((sourceValue >= offset) && (sourceValue < offset + names.length)) {
        return names[sourceValue - offset];
      }
      return null;
   }

   /**
    * Returns the <tt>Integer</tt> value for the given <par>destValue</par> string.
    * @param destValue the string representation of an <tt>int</tt> value.
    * @return an <tt>Integer</tt> value representated by 
    * <par>destValue</par> or <code>null</code> if the name is unknown.
    */
   public Object destToSource(Object destValue) {
      return valueMap.get(((String)destValue).toLowerCase());
    }

    public int stringToInt(String destValue) {
      Integer value = (Integer)valueMap.get(destValue.toLowerCase());
      if (value != null) return value.intValue();
      return offset;
    }


   // =========================================================================
   // === PredefinedValuesProvider
   // =========================================================================

   /**
    * @see com.dallator.util.beans.PredefinedValuesProvider#getPredefinedValueCount()
    */
   public int getPredefinedValueCount() {
      return names.length;
   }

   /**
    * @see com.dallator.util.beans.PredefinedValuesProvider#getPredefinedValue(int)
    */
   public int getPredefinedValue(int index) {
      return offset + index;
   }
}
