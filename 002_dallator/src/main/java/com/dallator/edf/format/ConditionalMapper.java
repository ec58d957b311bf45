package com.dallator.edf.format;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility mapper that can be used to filter the source and map Strings.
 * <p>
 * Before returning any mapped <code>FormatValue</code> the mapper checks the source value against its filter
 * <code>FormatSet</code>, if one has been defined using <code>setFilter</code>. Source items that do not match the
 * filter are not mapped, <code>null</code> is returned instead.
 * <p>
 * The <code>ConditionalMapper</code> can also contain a list of <em>exclusions</em>. These are formats that if
 * matched by the source entry prevent the entry from being processed (better put: mapped).
 * <p>
 * If the source satisfies any filters/exclusions defined, the mapping is performed as follows:
 * <ul>
 * <li>If a fallback <code>FormatValue</code> is given this is returned each time, regardless of the source value.
 * <li>Otherwise, if a lookup <code>FormatBase</code> instance is defined, the source's value text is looked up in
 * the value map. If the key is found the <code>FormatValue</code> is created by the lookup base from the associated
 * value treated as a String. If the key was not found, and the strict setting is <code>false</code>, the <em>key</em>
 * string is directly interpreted by the lookup base to return a format value.
 * </ul>
 * <p>
 * If there is neither a fallback nor a lookup <code>FormatBase</code>, <code>null</code> is returned.
 *
 * @see FormatSet
 */
public class ConditionalMapper
        implements FormatMapper {

   /**
    * Defaults to FormatSet.VALID; setting null disables filtering, so every non-null source
    * passes.
    */
   private FormatSet filter = FormatSet.VALID;
   private ArrayList exclusions;

   private FormatBase keyLookup;
   private Map valueMap;
   private boolean strict;

   private FormatValue fallback;

   /**
    * Constructs a new <code>ConditionalMapper</code> without fallback or key lookup.
    *
    * @see #setFallback(FormatValue)
    */
   public ConditionalMapper() {
      super();
   }

   /**
    * Constructs a new <code>ConditionalMapper</code> that creates mapped values using the given lookup.
    *
    * @param keyLookup creates the values to be mapped as substitutes for source values
    * 
    * @see #setKeyLookup(FormatBase)
    */
   public ConditionalMapper(FormatBase keyLookup) {
      super();
      this.keyLookup = keyLookup;
   }

   /**
    * Constructs a new <code>ConditionalMapper</code> that returns the same value for all mapped source items.
    *
    * @param fallback the value returned for every mapped source item
    * 
    * @see #setFallback(FormatValue)
    */
   public ConditionalMapper(FormatValue fallback) {
      super();
      this.fallback = fallback;
   }

   /**
    * Defines the filter that if matched by the source will cause it to be mapped.
    *
    * @param filter the <code>FormatSet</code> entries must match - if <code>null</code> no filter applied
    * 
    * @see FormatSet
    * @see #addExclusion(FormatSet)
    */
   public void setFilter(FormatSet filter) {
      this.filter = filter;
   }

   /**
    * Returns the current filter.
    * 
    * @return the <code>FormatSet</code> entries match to trigger processing
    */
   public FormatSet getFilter() {
      return filter;
   }

   /**
    * Adds an exclusion entry that if matched by the source will cause it to be rejected.
    *
    * @param filter the <code>FormatSet</code> entries must not match to trigger processing
    * 
    * @see #setFilter(FormatSet)
    */
   public void addExclusion(FormatSet filter) {
      // Null exclusions are ignored, so exclusions never holds null and matchesExclusion needs no
      // null check.
      if (filter != null) {  // ignore disabled filter
         if (exclusions == null) {
            exclusions = new ArrayList();
         }
         exclusions.add(filter);
      }
   }

   /**
    * Empties the exclusions list.
    *
    * @see #addExclusion(FormatSet)
    */
   public void clearExclusions() {
      if (exclusions != null) {
         exclusions.clear();
      }
   }

   /**
    * Defines a single fallback value returned in response to any source item - regardless of lookup checks on the value.
    *
    * @param fallback the value returned for every mapped source item
    */
   public void setFallback(FormatValue fallback) {
      this.fallback = fallback;
   }

   /**
    * Returns any previously set fallback value.
    *
    * @return the fallback <code>FormatValue</code> to return, overriding the key lookup
    */
   public FormatValue getFallback() {
      return fallback;
   }

   /**
    * Defines a <code>FormatBase</code> instance used to create the mapped values from looked up keys.
    *
    * @param keyLookup creates the values to be mapped as substitutes for source values
    */
   public void setKeyLookup(FormatBase keyLookup) {
      this.keyLookup = keyLookup;
   }

   /**
    * Returns any previously set key lookup.
    *
    * @return the <code>FormatBase</code> instance serving as value lookup
    */
   public FormatBase getKeyLookup() {
      return keyLookup;
   }

   /**
    * Defines a map entry to be used when mapping source values.
    *
    * @param key any source value expected as input - can be checked for membership in the map
    * @param mappedValue the value to be used as input to the <code>FormatBase</code>'s fromValue() method
    *
    * @see #setKeyLookup(FormatBase)
    * @see #setStrict(boolean)
    */
   public void putMapping(Object key, Object mappedValue) {
      if (valueMap == null) {
         // Any key and value types are allowed, but lookups use the source's value text, so only
         // String keys can ever match.
         valueMap = new HashMap();
      }
      valueMap.put(key, mappedValue);
   }

   /**
    * Empties the map.
    */
   public void clearMappings() {
      if (valueMap != null) {
         valueMap.clear();
      }
   }

   /**
    * Changes the lookup-map query policy. If <code>false</code> (the default) and the key looked up is not matched, raw keys are used as values.
    * If <code>true</code> only items present in the map are mapped.
    *
    * @param strict <code>true</code> if missing map entries are to be treated as <em>unmapped</em>
    */
   public void setStrict(boolean strict) {
      this.strict = strict;
   }

   /**
    * Returns whether the lookup query is strict or not. <code>false</code> means raw keys will be passed on as values to the <code>FormatBase</code>.
    *
    * @return strict policy as explained in {@link #setStrict(boolean)}
    */
   public boolean isStrict() {
      return strict;
   }


   /**
    * Maps an item using either a fallback or a lookup value.
    *
    * @param source <code>FormatValue</code>whose value is to be looked up
    * @return a mapped item, or <code>null</code>
    */
   @Override
   public FormatValue map(FormatValue source) {
      // check if the source matches
      if (source != null
          && (filter == null || filter.matches(source))
          && !matchesExclusion(source)) {
         // A fallback overrides the lookup entirely; the value map and strict flag are not
         // consulted while it is set.
         if (fallback != null) {  // skip lookup part
            return fallback;
         } else if (keyLookup != null) {
            // lookup the source's text value
            Object lookupValue = lookupValue(source.getValueText());
            if (lookupValue != null) {
               // The mapped value is converted with toString before reaching fromValue, so
               // non-String values must print usefully.
               return keyLookup.fromValue(lookupValue.toString());
            }
         }
      }
      return null;
   }

   private boolean matchesExclusion(FormatValue source) {
      if (exclusions != null) {
         for(int i = 0, size = exclusions.size(); i < size; i++) {
            FormatSet exclusion = (FormatSet)exclusions.get(i);
            if (exclusion.matches(source)) {
               return true;
            }
         }
      }
      return false;
   }

   private Object lookupValue(String key) {
      if (valueMap != null) {
         // A key mapped to null counts as absent, so in non-strict mode the raw key is used
         // instead.
         Object mappedValue = valueMap.get(key);
         if (mappedValue != null) {
            return mappedValue;
         } else if (strict) {
            return null;
         }
      }
      // Without a value map the raw key is always returned, even in strict mode, and it may be
      // null when the source has no value text.
      return key;
   }

}
