package com.dallator.edf.format;

import java.util.ArrayList;

/**
 * Groups format values into three lists by priority.
 */
final class CandidateBuckets {

   private ArrayList<FormatValue> primaryItems;
   private ArrayList<FormatValue> secondaryItems;
   private ArrayList<FormatValue> tertiaryItems;

   /**
    * Constructs an empty <code>CandidateBuckets</code> object.
    */
   public CandidateBuckets() {
      super();
   }

   /**
    * Returns <code>true</code> if any previously added priority items exist.
    *
    * @return <code>true</code> if there is at least one item of any priority
    */
   public boolean hasItems() {
      // Because lists are created only on a non-null add and never removed, a non-null list always
      // holds at least one item.
      return primaryItems != null
             || secondaryItems != null
             || tertiaryItems != null;
   }

   /**
    * Adds a <code>FormatValue</code> to the primary-priority queue.
    *
    * @param item any <code>FormatValue</code> of primary priority
    */
   public void addPrimary(FormatValue item) {
      if (item != null) {
         if (primaryItems == null) {
            primaryItems = new ArrayList<FormatValue>();
         }
         primaryItems.add(item);
      }
   }

   /**
    * Returns the number of primary-priority items.
    *
    * @return the number of items previously added as primary priority
    */
   public int primaryCount() {
      if (primaryItems != null) {
         return primaryItems.size();
      } else {
         return 0;
      }
   }

   /**
    * Returns the primary-priority item at the specified index, if any.
    *
    * @param i an index within the valid range <code>0..(primaryCount() - 1)</code>
    * @return the <code>FormatValue</code> previously added as primary priority, or <code>null</code>
    */
   public FormatValue getPrimary(int i) {
      if (primaryItems != null){
         // Throws IndexOutOfBoundsException for an out-of-range index once the list exists; before
         // any add it returns null for any index.
         return primaryItems.get(i);
      } else {
         return null;
      }
   }

   /**
    * Adds a <code>FormatValue</code> to the secondary-priority queue.
    *
    * @param item any <code>FormatValue</code> of secondary priority
    */
   public void addSecondary(FormatValue item) {
      if (item != null) {
         if (secondaryItems == null) {
            secondaryItems = new ArrayList<FormatValue>();
         }
         secondaryItems.add(item);
      }
   }

   /**
    * Returns the number of secondary-priority items.
    *
    * @return the number of items previously added as secondary priority
    */
   public int secondaryCount() {
      if (secondaryItems != null) {
         return secondaryItems.size();
      } else {
         return 0;
      }
   }

   /**
    * Returns the secondary-priority item at the specified index, if any.
    *
    * @param i an index within the valid range <code>0..(secondaryCount() - 1)</code>
    * @return the <code>FormatValue</code> previously added as secondary priority, or <code>null</code>
    */
   public FormatValue getSecondary(int i) {
      if (secondaryItems != null) {
         return secondaryItems.get(i);
      } else {
         return null;
      }
   }

   /**
    * Adds a <code>FormatValue</code> to the tertiary-priority queue.
    *
    * @param item any <code>FormatValue</code> of tertiary priority
    */
   public void addTertiary(FormatValue item) {
      if (item != null) {
         if (tertiaryItems == null) {
            tertiaryItems = new ArrayList<FormatValue>();
         }
         tertiaryItems.add(item);
      }
   }

   /**
    * Returns the number of tertiary-priority items.
    *
    * @return the number of items previously added as tertiary priority
    */
   public int tertiaryCount() {
      if (tertiaryItems != null) {
         return tertiaryItems.size();
      } else {
         return 0;
      }
   }

   /**
    * Returns the tertiary-priority item at the specified index, if any.
    *
    * @param i an index within the valid range <code>0..(tertiaryCount() - 1)</code>
    * @return the <code>FormatValue</code> previously added as tertiary priority, or <code>null</code>
    */
   public FormatValue getTertiary(int i) {
      if (tertiaryItems != null) {
         return tertiaryItems.get(i);
      } else {
         return null;
      }
   }


}
