/*
 * Finds the charset a stylesheet names in an @charset rule. Both detect overloads wrap their input
 * in an InputSource and hand it to parseCharset, which parses one rule with CssParser and resolves
 * its encoding name through CharsetMatcher.
 */
package com.dallator.util.encoding;

import com.dallator.css.dom.CSSCharsetRuleImpl;
import com.dallator.css.parser.CssParser;
import com.dallator.util.css.CSSToolkit;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;

import com.dallator.w3c.css.sac.InputSource;
import com.dallator.w3c.dom.css.CSSRule;

public class CSSDetector
{

   public CSSDetector ()
   {
   }

   /**
    * Raw bytes go in as a byte stream, so decoding is left to the parser.
    */
   public Charset detect (byte[] cssSource)
   {
      if (cssSource != null)
      {
         ByteArrayInputStream in = new ByteArrayInputStream(cssSource);
         InputSource source = new InputSource();
         source.setByteStream(in);
         return parseCharset(source);
      }
      return null;
   }

   public Charset detect (String cssSource)
   {
      if (cssSource != null)
      {
         InputSource source = CSSToolkit.createInputSource(cssSource);
         return parseCharset(source);
      }
      return null;
   }

   private Charset parseCharset (InputSource source)
   {
      try
      {
         CssParser parser = new CssParser(); // don't miss "O"! ;-)
         CSSRule rule = parser.parseRule(source);
         String encoding = null;
         // Any other rule type leaves encoding null, so no charset is reported.
         if (rule.getType() == CSSRule.CHARSET_RULE)
            encoding = ((CSSCharsetRuleImpl)rule).getEncoding();
         if (encoding == null)
            return null;
         return CharsetMatcher.forName(encoding);
      }
      catch (Exception exception)
      {
         // Parse errors, a null rule and unknown charset names all end here as null.
         exception.printStackTrace();
         return null;
      }
   }
}
