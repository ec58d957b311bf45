/*
 * Guesses the charset of a byte array with an nsDetector that reports back through Notify. detect
 * resets the detector and the cached result, then feeds all bytes and ends the data. A charset
 * reported during that run wins. Otherwise the probable-charset list decides: a list still at its
 * initial size means US-ASCII, a leading "nomatch" means none, and after that only UTF-8 is
 * accepted.
 */
package com.dallator.util.encoding;

import com.dallator.util.encoding.chardet.nsDetector;
import com.dallator.util.encoding.chardet.nsICharsetDetectionObserver;

import java.nio.charset.Charset;

public class JChardetDetector implements nsICharsetDetectionObserver
{

   private nsDetector detector = null;
   private Charset detectedCharset = null;
   /**
    * Length of the probable-charset list right after Init. It is the baseline for "nothing was
    * ruled out".
    */
   private int initialCharsetCount = 0;

   public JChardetDetector ()
   {
      detector = new nsDetector(0);
      detector.Init(this);
      initialCharsetCount = detector.getProbableCharsets().length;
   }

   // ---------------------------------------------------------------------
   // Interface for detector implementation
   // ---------------------------------------------------------------------

   public Charset detect (byte[] bytes)
   {
      // Clearing both the detector and detectedCharset keeps a result from an earlier call from
      // leaking into this one.
      detector.Reset();
      detectedCharset = null;

      detector.DoIt(bytes, bytes.length, false);
      detector.DataEnd();
      if (detectedCharset != null)
         return detectedCharset;
      String[] probableCharsets = detector.getProbableCharsets();
      if (probableCharsets.length == initialCharsetCount)
         return CharsetMatcher.forName("US-ASCII"); // the bytes seem to be plain
      // ASCII even after
      // checking all char sets
      else if (probableCharsets[0].equalsIgnoreCase("nomatch"))
         return null; // The bytes are not from any character set
      // We have a probable character set here. Check whether it is UTF-8
      Charset charset = findMatchingCharset(probableCharsets, "UTF-8");
      if (charset != null)
         return charset;
      else
         return null;
   }

   // ---------------------------------------------------------------------
   // nsICharsetDetectionObserver Interface
   // ---------------------------------------------------------------------

   public void Notify (String charsetName)
   {
      // Called by the detector when it settles on one charset during DoIt or DataEnd.
      detectedCharset = CharsetMatcher.forName(charsetName);
   }

   /**
    * Returns the first entry equal to charsetName, ignoring case; for example {"Big5","utf-8"}
    * with "UTF-8" gives UTF-8. No match, or a failed lookup, gives null.
    */
   private Charset findMatchingCharset (String[] charsets, String charsetName)
   {
      Charset charset;
      try
      {
         int numberOfCharsets = charsets.length;
         for (int charsetNum = 0; charsetNum < numberOfCharsets; charsetNum++)
         {
            if (!charsets[charsetNum].equalsIgnoreCase(charsetName))
               continue;
            charset = CharsetMatcher.forName(charsets[charsetNum]);
            return charset;
         }
      }
      catch (Throwable throwable)
      {
      }
      return null;
   }

}
