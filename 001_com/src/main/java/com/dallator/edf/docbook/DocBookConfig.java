/*
 * Supplies fixed DocBook element names and the line break text; the part and appendix names are
 * null.
 */
package com.dallator.edf.docbook;

/**
 * configuration tool for DocBook xml
 */
public class DocBookConfig {

   ///////////////////
   // Helpers
   ///////////////////

   public String getRootElementName() {
      return "book";
   }

   public String getPartElementName() {
      return null;
   }

   public String getLineBreakText() {
      return "\n";
   }

   public String getParagraphElementName() {
      return "para";
   }

   public String getAppendixElementName() {
      return null;
   }

   ///////////////////////
   // Variables
   ///////////////////////

   private final static String[] sectionElementNames = new String[] {
      "chapter",
      "sect1",
      "sect2",
      "sect3",
      "sect4"
   };

   /**
    * Returns the shared static array itself, ordered from chapter down to sect4, so writing into
    * it changes it for every caller.
    */
   public String[] getSectionElementNames() {
      return sectionElementNames;
   }

}
