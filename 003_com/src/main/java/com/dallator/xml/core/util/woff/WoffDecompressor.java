/*
 * Rebuilds a plain sfnt font from a WOFF 1.0 byte array. It reads the 44-byte header and the
 * 20-byte directory entries, inflates each table with one shared Inflater, then lays out a 12-byte
 * header, 16 bytes of directory per table and the 4-byte-aligned tables in one new buffer. Any
 * inconsistency or exception returns the input array itself, so callers get either a new font or
 * their own bytes back.
 */
package com.dallator.xml.core.util.woff;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class WoffDecompressor {

  public byte[] decompress(byte[] data) {
    try {
      final DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

      in.skip(4/*magic*/);
      final int flavor = in.readInt();
      in.skip(4/*length*/);
      final int numTables = in.readUnsignedShort();
      in.skip(2/*reserved*/);
      final int totalSfntSize = in.readInt();
      in.skip(2 + 2 /*majorVersion (2), minorVersion (2)*/ + 4 + 4/*metaOffset (4), metaLength (4) */ + 4 + 4/*metaOrigLength (4), privOffset (4)*/ + 4/*privLength (4)*/);

      // Search fields of the sfnt header: for 10 tables highestOneBit gives 8, so searchRange is
      // 128, entrySelector 3 and rangeShift 160 - 128 = 32.
      final int entrySelector = 31 - Integer.numberOfLeadingZeros(numTables);
      final int searchRange = Integer.highestOneBit(numTables) * 16;
      final int rangeShift = numTables * 16 - searchRange;

      // dataEnd tracks the unpadded end of the last table, while dstOffset also includes alignment
      // padding.
      long dstOffset = 12 + 16L * numTables;
      long dataEnd = dstOffset;

      final int[] tags = new int[numTables];
      final int[] checksums = new int[numTables];
      final int[] offsets = new int[numTables];
      final byte[][] tables = new byte[numTables][];

      final Inflater decompresser = new Inflater();
      try {
        for (int i = 0; i < numTables; i++) {

          final int tag = in.readInt();

          final int srcOffset = in.readInt();
          final int compressedSize = in.readInt();
          final int uncompressedSize = in.readInt();
          final int checksum = in.readInt();

          // The subtraction form keeps srcOffset + compressedSize from overflowing an int.
          if (srcOffset < 0 || compressedSize < 0 || uncompressedSize < 0
            || compressedSize > data.length - srcOffset) {
            return data;
          }

          final byte[] table = inflateTable(decompresser, data, srcOffset, compressedSize, uncompressedSize);
          // Tables stored uncompressed come back raw from inflateTable, so this also requires such
          // raw data to be exactly uncompressedSize long.
          if (table.length != uncompressedSize) {
            return data;
          }

          tags[i] = tag;
          checksums[i] = checksum;
          offsets[i] = (int) dstOffset;
          tables[i] = table;

          dstOffset += uncompressedSize;
          dataEnd = dstOffset;
          // Example: a 54-byte table placed at 172 ends at 226, and the next one starts at 228.
          if (dstOffset % 4 != 0) {
            dstOffset += 4 - (dstOffset % 4);
          }
          if (dstOffset > Integer.MAX_VALUE) {
            return data;
          }
        }
      } finally {
        decompresser.end();
      }

      if (totalSfntSize < dataEnd) {
        return data;
      }

      // After the check above, the capacity is at least dataEnd, which is at least the directory
      // size. The stream writes therefore never reallocate, and buff stays the array that is
      // returned, with padding bytes left zero.
      final ExposedBuffer oBuff = new ExposedBuffer((int) Math.min(totalSfntSize, dstOffset));
      final DataOutputStream out = new DataOutputStream(oBuff);
      final byte[] buff = oBuff.getBuffer();
      out.writeInt(flavor);
      out.writeShort(numTables);
      out.writeShort(searchRange);
      out.writeShort(entrySelector);
      out.writeShort(rangeShift);

      for (int i = 0; i < numTables; i++) {
        out.writeInt(tags[i]);
        out.writeInt(checksums[i]);
        out.writeInt(offsets[i]);
        out.writeInt(tables[i].length);

        System.arraycopy(tables[i], 0, buff, offsets[i], tables[i].length);
      }

      out.close();
      return buff;
    } catch (Exception ex) {
      return data;
    }
  }

  /**
   * Inflates at most uncompressedSize bytes and stops early when inflate yields nothing. Input
   * that is not a valid zlib stream is returned unchanged.
   */
  private static byte[] inflateTable(final Inflater decompresser, final byte[] data, final int srcOffset,
                                     final int compressedSize, final int uncompressedSize) {
    final ByteArrayOutputStream table = new ByteArrayOutputStream();
    final byte[] chunk = new byte[8192];
    try {
      // reset is required because the same Inflater is reused for every table.
      decompresser.reset();
      decompresser.setInput(data, srcOffset, compressedSize);
      while (table.size() < uncompressedSize) {
        final int n = decompresser.inflate(chunk, 0, Math.min(chunk.length, uncompressedSize - table.size()));
        if (n == 0) {
          break;
        }
        table.write(chunk, 0, n);
      }
    } catch (DataFormatException ex) {
      table.reset();
      table.write(data, srcOffset, compressedSize);
    }
    return table.toByteArray();
  }

  private static final class ExposedBuffer extends ByteArrayOutputStream {

    public ExposedBuffer(final int size) {
      super(size);
    }

    public byte[] getBuffer() {
      return buf;
    }
  }
}
