/*
 * Reads the encoding named at the start of a document using the cpdetector EncodingLexer and
 * EncodingParser, then resolves the name with CharsetMatcher. The byte and string overloads differ
 * only in how the reader is built. Both return null for null input, for no declared encoding, or
 * for an illegal or unsupported name. The last two cases log a warning, and any other failure logs
 * the throwable.
 */
package com.dallator.util.encoding;

import com.dallator.util.Log;

import info.monitorenter.cpdetector.io.parser.EncodingLexer;
import info.monitorenter.cpdetector.io.parser.EncodingParser;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;

public class XMLDetector
{

   public XMLDetector ()
   {
   }

   public Charset detect (byte[] xmlSource, Log log)
   {
      try
      {
         if (xmlSource == null)
            return null;
         ByteArrayInputStream in = new ByteArrayInputStream(xmlSource);
         // Decoding as US-ASCII is enough to read the declaration's characters; bytes outside
         // ASCII are replaced instead of stopping the read.
         InputStreamReader reader = new InputStreamReader(in, "US-ASCII");
         EncodingLexer lexer = new EncodingLexer(reader);
         EncodingParser parser = new EncodingParser(lexer);
         // Yields the encoding name the parser finds, or null when there is none.
         String encoding = parser.htmlDocument();
         if (encoding == null)
            return null;
         try
         {
            return CharsetMatcher.forName(encoding);
         }
         catch (IllegalCharsetNameException illegalCharsetNameException)
         {
            // The name comes from the document, so a bad value is reported and treated as
            // undetected instead of thrown.
            log.warning("\"" + encoding
                  + "\" is not a legal name for an encoding");
            return null;
         }
         catch (UnsupportedCharsetException unsupportedCharsetException)
         {
            log.warning("Encoding \"" + encoding + "\" is not supported");
            return null;
         }
      }
      catch (Exception exception)
      {
         // Reader, lexer and parser errors are logged here and not thrown to the caller.
         log.throwable(exception);
         return null;
      }
   }

   public Charset detect (String xmlSource, Log log)
   {
      try
      {
         if (xmlSource == null)
            return null;
         // A string is already decoded, so it goes straight to the lexer with no charset step.
         StringReader reader = new StringReader(xmlSource);
         EncodingLexer lexer = new EncodingLexer(reader);
         EncodingParser parser = new EncodingParser(lexer);
         String encoding = parser.htmlDocument();
         if (encoding == null)
            return null;
         try
         {
            return CharsetMatcher.forName(encoding);
         }
         catch (IllegalCharsetNameException illegalCharsetNameException)
         {
            log.warning("\"" + encoding
                  + "\" is not a legal name for an encoding");
            return null;
         }
         catch (UnsupportedCharsetException unsupportedCharsetException)
         {
            log.warning("Encoding \"" + encoding + "\" is not supported");
            return null;
         }
      }
      catch (Exception exception)
      {
         log.throwable(exception);
         return null;
      }
   }

}
