package com.dallator.edf.editop;

import com.dallator.editor.BlockRangeFinder;
import com.dallator.editor.EditOptions;
import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.block.BlockFragmentList;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.format.FormatBase;
import com.dallator.edf.format.FormatFactory;
import com.dallator.edf.format.FormatValue;
import com.dallator.edf.inline.InlineToolkit;
import com.dallator.util.dom.CaretRange;

/**
 * This class extracts a common format from a range of block units.
 * This is especially important with mixed block format fragments where
 * the fragments are distributed among different elements
 */
public class BlockFormatResolver
        implements FormatFactory {

   /**
    * Caches the block range iterator.
    */
   private BlockRangeFinder blockIterator;

   /**
    * A cached toolkit of the current editor kit.
    */
   private InlineToolkit inlineToolkit;

   /**
    * Format resolver used for the format of single ranges.
    */
   private FormatResolver formatter;

   /**
    * Creates a new resolver for the given editor kit.
    *
    * @param editorKit the editor to iterate.
    */
   public BlockFormatResolver(XMLEditorKit editorKit) {

      // The block iterator and inline toolkit are taken once from the kit given here, so later
      // changes to the kit's toolkits are not seen.
      blockIterator = editorKit.getBlockLevelIterator();
      inlineToolkit = editorKit.getInlineToolkit();
      formatter = new FormatResolver();
   }

   /**
    * Returns the format descriptor from the given object instance.
    *
    * @param obj the object to resolve a format from.
    * @param factory the factory that is being used to create formats.
    *
    * @return the format of the object or null if the object
    *    is neither a fragment list nor a caret range.
    */
   @Override
   public FormatValue create(Object obj, FormatBase factory) {

      if (obj instanceof BlockFragmentList) {

         // Process collection of child fragments to find their format.
         BlockFragmentList fragments = (BlockFragmentList)obj;
         int count = fragments.size();
         if (count > 0) {

            // Resolve the block once for all fragments.
            BlockRange block = fragments.getBlock();
            // The first fragment's format is the reference that every other fragment is compared
            // against.
            FormatValue format = formatForFragment((CaretRange)fragments.get(0), block, factory);
            // This is never null in practice, because formatForFragment falls back to the block
            // format and finally to the default format.
            if (format != null) {

               // Find out whether all formats match up.
               for (int i = 1; i < count; i++)
                  if (!format.equals(formatForFragment((CaretRange)fragments.get(i), block, factory)))
                     // Signal mixed fragment formats.
                     return factory.createNullFormat();

               // Return common format.
               return format;
            }
         }

         // Return null format if no common format was found.
         return factory.createNullFormat();
      }

      // Return format from checked single range.
      else if (obj instanceof CaretRange)
         return formatForBlock((CaretRange)obj, factory);

      // Force super processing.
      return null;
   }

   /**
    * Returns the format of the given block level fragment within the
    * given block.
    *
    * @param range the range to use for format resolution within a block.
    * @param block the block range the fragment is contained in.
    * @param factory the format factory to use for resolved format.
    *
    * @return the format representing the format of the given range
    *    in the given block parent if applicable.
    */
   private FormatValue formatForFragment(CaretRange range, BlockRange block,
           FormatBase factory) {

      // An explicit fragment override takes priority over the format inherited from the block.
      FormatValue format = inlineToolkit.getFormatForBlockFragment(range, block, factory);

      // Return format if detected.
      if (format != null && format.isValid())
         return format;

      // Return block format when no explicit format overrides were found.
      return formatForBlock(block, factory);
   }

   /**
    * Returns the format associated with the given block, searching
    * up the block ancestry if the block has no valid format.
    *
    * @param range the range to use for format resolution.
    * @param factory    the format factory to use for resolved format.
    *
    * @return the format representing the format of the given range.
    */
   private FormatValue formatForBlock(CaretRange range, FormatBase factory) {

      // Check the current range for direct format overrides.
      FormatValue format = formatter.create(range, factory);
      // An invalid format counts as unset, and the search goes on upward.
      if (format != null && format.isValid())
         return format;

      // Format is not set locally, recurse up block tree.
      range = blockIterator.findAncestorBlock(range, EditOptions.NO_OPTIONS);
      // The search walks up the block ancestors until one has a valid format; for a block with no
      // formatted ancestors it ends with the default format.
      while (range != null) {

         // Resolve format.
         format = formatter.create(range, factory);
         if (format != null && format.isValid())
            return format;

         // Continue up block ancestry.
         range = blockIterator.findAncestorBlock(range, EditOptions.NO_OPTIONS);
      }

      // Return default format when done.
      return factory.createDefaultFormat();

   } // formatForBlock

} // class BlockFormatResolver
