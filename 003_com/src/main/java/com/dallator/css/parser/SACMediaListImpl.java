/*
 * Keeps media identifier strings in the order they are added and reads them back by index through
 * the SACMediaList interface. toString joins them with commas.
 */
package com.dallator.css.parser;

import com.dallator.w3c.css.sac.SACMediaList;

import java.util.ArrayList;

public class SACMediaListImpl implements SACMediaList {
   private ArrayList items = new ArrayList(10);


   public int getLength() {
      return items.size();
   }

   public String item(int index) {
      return (String) items.get(index);
   }

   public void add(String mediaIdentifier) {
      items.add(mediaIdentifier);
   }

   public String toString() {
      StringBuffer result = new StringBuffer();
      int length = getLength();
      for (int i = 0; i < length; i++) {
         result.append(item(i));
         // Separators go only between items, so "screen" and "print" give "screen, print", and an
         // empty list gives "".
         if ( i < length - 1) {
            result.append(", ");
         }
      }
      return result.toString();
   }
}
