package com.dallator.util.encoding;

import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;

/**
 * Wraps Charset.forName so that every lookup in this package is serialized on one shared lock.
 */
public class CharsetMatcher
{

   private static Object lock = new Object();

   /**
    * Lookup charset of given name. Lookups are serialized on a shared lock.
    * 
    * @param charsetName
    *           charset name to look up
    * @see Charset#forName(String)
    */
   public static Charset forName (String charsetName)
         throws IllegalCharsetNameException, UnsupportedCharsetException
   {
      // The lock is static, so lookups from all threads and all detectors wait on each other.
      synchronized (lock)
      {
         return Charset.forName(charsetName);
      }
   }

}
