/*
 * Computes the one format shared by all fragments of a block fragment list, for use as a
 * FormatFactory; other sources give null.
 */
package com.dallator.edf.inline;

import com.dallator.edf.block.BlockFragmentList;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.format.FormatBase;
import com.dallator.edf.format.FormatFactory;
import com.dallator.edf.format.FormatValue;
import com.dallator.util.dom.CaretRange;

public final class InlineFormatResolver2 implements FormatFactory {

  private InlineToolkit toolkit;

  public InlineFormatResolver2( InlineToolkit toolkit) {
    this.toolkit = toolkit;
  }

  public FormatValue create( Object source, FormatBase base) {
    if (source instanceof BlockFragmentList) {
      FormatValue format = null;
      BlockFragmentList list = (BlockFragmentList)source;
      BlockRange block = list.getBlock();
      for (int i=0, size=list.size(); i<size; i++) {
        CaretRange range = (CaretRange)list.get( i);
        // Fragments are asked in turn until one yields a format; later ones are only checked
        // against it. Fragments with no format, bold, bold give bold.
        if (format == null) {
          format = toolkit.getFormatForBlockFragment( range, block, base);
        }
        else if (!toolkit.isFragmentFormatted( range, block, format)) {
          // A single mismatch ends the scan with the base's null format, as does a list where no
          // fragment yields a format.
          return base.createNullFormat();
        }
      }
      return (format != null)? format: base.createNullFormat();
    }
    return null;
  }
}
