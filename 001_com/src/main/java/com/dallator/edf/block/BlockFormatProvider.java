/*
 * Gives the format of a Block: anonymous blocks and elements the descriptor does not match get its
 * empty format, and any object that is not a Block gets null.
 */
package com.dallator.edf.block;

import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatDescriptor;
import com.dallator.edf.format.FormatProvider;

import org.w3c.dom.Element;

public class BlockFormatProvider implements FormatProvider {

   ////////////////////////////////////
   // FormatProvider Implementation
   ////////////////////////////////////

   public Format getFormat(Object iteratable, FormatDescriptor formatDescriptor) {
      if(iteratable instanceof Block) {
         Block block = (Block)iteratable;
         if(block.isAnonymous()) {
            return formatDescriptor.getEmptyFormat();
         }
         else {
            Element blockElement = block.getBlockElement();
            // The descriptor must accept the element before its format is read from it.
            if(blockElement != null && formatDescriptor.isSameFormat(blockElement)) {
               return formatDescriptor.getFormat(blockElement);
            }
            return formatDescriptor.getEmptyFormat();
         }
      }

      return null;
   }

}
