/*
 * Converts a WOFF2 byte array into a plain sfnt font held in memory. decode reads the header and
 * writes the sfnt header, then reads the directory and the Brotli-compressed table block and
 * undoes per-table transforms. It checks that the metadata, private block and end of input match
 * the header offsets, then writes the directory and tables to the output buffer. Finally it
 * patches the head table's checkSumAdjustment over the whole result. All reads share one counting
 * stream, whose byte count checks offsets and alignment, so each instance can decode only once.
 */
package com.dallator.xml.core.util.woff2decoder;

import com.dallator.util.ResourceIo;
import com.dallator.util.io.CountingInputStream;
import com.dallator.xml.core.util.woff2decoder.brotli.BrotliInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class Woff2Decoder {

  private final DataInputStream fontInput;
  private final DataOutputStream fontOutput;
  private final ByteArrayOutputStream outputBuffer;
  /**
   * countingInput sits under fontInput, so getCount reports how many input bytes have been
   * consumed so far.
   */
  private final CountingInputStream countingInput;
  private final int fileSize;

  private final int collectionTag = 0x74746366;

  public Woff2Decoder(byte[] fontBytes) {
    this.fileSize = fontBytes.length;

    countingInput = new CountingInputStream(new ByteArrayInputStream(fontBytes));
    fontInput = new DataInputStream(countingInput);
    outputBuffer = new ByteArrayOutputStream();
    fontOutput = new DataOutputStream(outputBuffer);
  }

  public byte[] decode() throws Woff2Exception {
    try {
      BrotliInputStream decompressedStream = null;
      // read header
      final Woff2Header woff2Header = new Woff2Header(fontInput);
      // The header's declared length must equal the array length exactly.
      if (woff2Header.getLength() != fileSize) {
        throw new Woff2Exception("Unexpected woff2 size. Expected size: " + woff2Header.getLength() + ". Actual size: " + fileSize + ".");
      }

      if (woff2Header.flavor == collectionTag) {
        throw new Woff2Exception("Font collection is not supported.");
      }

      // The output is built strictly in order (header, directory, tables), so the sfnt header must
      // be written first.
      writeFontHeader(woff2Header);

      // read table directory
      final ArrayList<TableEntry> tables = readTables(woff2Header);

      skipMetadata(woff2Header);
      skipPrivateData(woff2Header);

      // Once the optional blocks are skipped, the input must be exhausted, and any further byte is
      // an error.
      if (fontInput.read() != -1) {
        throw new Woff2Exception("Extraneous data present at end of file.");
      }

      fontInput.close();

      // write result font
      writeTableDirectory(tables);
      // Receives the absolute output offset of the head table's checkSumAdjustment field, or -1
      // when no head table was written.
      int headTableOffset = writeTables(tables);
      if (headTableOffset < 0) {
        throw new Woff2Exception("Missing head table.");
      }

      // read the padded contents of the output buffer and update its checksum
      decompressedStream = null;
      final byte[] contents = outputBuffer.toByteArray();

      // Reports a bad patch position as a Woff2Exception instead of the IndexOutOfBoundsException
      // that writeInt32 would throw.
      if (headTableOffset + 3 >= contents.length) {
        throw new Woff2Exception("Unexpected EOF in head table.");
      }
      fontOutput.close();
      updateHeadChecksum(contents, headTableOffset);
      return contents;

    } catch (IOException ex) {
      throw new Woff2Exception("Unknown internal IOException: " + ex, ex);
    }
  }

  /**
   * The metadata block must start exactly where reading stopped. If a private block follows, the
   * zero bytes padding the metadata to a 4-byte boundary are consumed and checked here.
   */
  private void skipMetadata(final Woff2Header woff2Header) throws IOException, Woff2Exception {
    // skip metadata block
    if ((woff2Header.getMetaLength() == 0) || (woff2Header.getMetaOffset() == 0)) {
      return;
    }
    if (woff2Header.getMetaOffset() != countingInput.getCount()) {
      throw new Woff2Exception("Invalid metadata block offset.");
    }
    fontInput.skip(woff2Header.getMetaLength());

    if ((woff2Header.getPrivLength() == 0) || (woff2Header.getPrivOffset() == 0)) {
      return;
    }
    // Example: after 1003 bytes read the padding is 1, and after 1004 it is 0.
    final int padding = (int) (countingInput.getCount() % 4 != 0 ? 4 - (countingInput.getCount() % 4) : 0);
    for (int i = 0; i < padding; i++) {
      if (fontInput.read() != 0) {
        throw new Woff2Exception("Extraneous data present after metadata block.");
      }
    }
  }

  private void skipPrivateData(final Woff2Header woff2Header) throws IOException, Woff2Exception {
    // skip private data block
    if ((woff2Header.getPrivLength() == 0) || (woff2Header.getPrivOffset() == 0)) {
      return;
    }
    // Same position rule as for the metadata block.
    if (woff2Header.getPrivOffset() != countingInput.getCount()) {
      throw new Woff2Exception("Invalid private data block offset.");
    }
    fontInput.skip(woff2Header.getPrivLength());
  }

  /**
   * Reads one directory entry per table, then a single Brotli block holding every table's stored
   * bytes back to back in directory order, and slices that block per entry. Each entry ends with
   * its data set to the untransformed table padded to 4 bytes, and with originalLength set to the
   * unpadded length.
   */
  private ArrayList<TableEntry> readTables(final Woff2Header woff2Header) throws IOException, Woff2Exception {
    final ArrayList<TableEntry> tables = new ArrayList<TableEntry>();
    int dataLength = 0;

    // read table entries
    for (int i = 0; i < woff2Header.getNumTables(); i++) {
      final int flags = fontInput.read();

      // parse table entry
      final int transformVersion = (flags & 0xC0) >> 6;
      final int tag = Woff2Util.readTag(flags & 0x3F, fontInput);
      final int originalLength = Woff2Util.readUIntBase128(fontInput);
      int transformLength = 0;
      // Transformed tables add transformLength to the expected Brotli output, and untransformed
      // ones add originalLength. For example, a transformed glyf of 500 and an untransformed head
      // of 54 give dataLength 554.
      if (Woff2Util.isTransformed(tag, transformVersion)) {
        transformLength = Woff2Util.readUIntBase128(fontInput);
        dataLength += transformLength;

        // 'loca' can only have a transformation length of zero
        if ((tag == Woff2Util.TAG_loca) && (transformLength != 0)) {
          throw new Woff2Exception("Invalid transform length for loca table.");
        }
      } else {
        dataLength += originalLength;
      }

      final TableEntry table = new TableEntry();
      table.setFlags(flags);
      table.setTag(tag);
      table.setTransformVersion(transformVersion);
      table.setOriginalLength(originalLength);
      table.setTransformLength(transformLength);

      // add table entry to list
      tables.add(table);
    }

    // read table data
    BrotliInputStream decompressedStream = null;
    byte[] decompressedData = null;
    // The compressed block is getTotalCompressedSize bytes taken right after the directory.
    final byte[] compressedData = ResourceIo.readBytesLimited(fontInput, woff2Header.getTotalCompressedSize());
    try (BrotliInputStream decompressedStreamInner = new BrotliInputStream(new ByteArrayInputStream(compressedData))) {

      decompressedData = ResourceIo.readBytes(decompressedStreamInner);

    } catch (Exception ex) {
      // Any failure while decoding becomes this exception, without its cause attached.
      throw new Woff2Exception("Brotli stream decoding failed.");
    }
    
    // Guards the slicing below: the decompressed size must equal the sum of the stored sizes.
    if (decompressedData.length != dataLength) {
      throw new Woff2Exception("Invalid Brotli stream size.");
    }
    final DataInputStream decompressedInputStream = new DataInputStream(new ByteArrayInputStream(decompressedData));

    // parse tables
    final Woff2TableTransformer transformer = new Woff2TableTransformer();
    for (final TableEntry table : tables) {

      // get table's decompressed data
      final int tableSize = Woff2Util.isTransformed(table.getTag(), table.getTransformVersion()) ? table.getTransformLength() : table.getOriginalLength();
      final byte[] originalData = ResourceIo.readBytesLimited(decompressedInputStream, tableSize);

      // reverse table transformations
      final int tag = table.getTag();
      final int transformVersion = table.getTransformVersion();

      final byte[] transformedData = transformer.transformTable(originalData, tag, transformVersion);
      // loca is compared with its directory length because a transformed loca is required above to
      // be stored with length zero.
      if ((tag == Woff2Util.TAG_loca) && (transformedData.length != table.originalLength)) {
        throw new Woff2Exception("The length of the loca table does not match the encoded length.");
      }

      // add padding
      table.setOriginalLength(transformedData.length);
      table.setData(Woff2Util.padToMultiple(transformedData, 4));
    }

    // close decompressed stream
    decompressedInputStream.close();

    // align stream to 4 byte boundary
    final int padding = (int) (countingInput.getCount() % 4 != 0 ? 4 - (countingInput.getCount() % 4) : 0);
    for (int i = 0; i < padding; i++) {
      if (fontInput.read() != 0) {
        throw new Woff2Exception("Extraneous data present after table block.");
      }
    }

    return tables;
  }

  private void writeFontHeader(final Woff2Header woff2Header) throws IOException {
    // write font header
    final int searchRange = (int) Math.pow(2, Math.floor(Math.log(woff2Header.getNumTables()) / Math.log(2))) * 16;
    final int entrySelector = (int) Math.floor(Math.log(woff2Header.getNumTables()) / Math.log(2));
    final int rangeShift = 16 * woff2Header.getNumTables() - searchRange;

    fontOutput.writeInt(woff2Header.getFlavor());
    fontOutput.writeShort(woff2Header.getNumTables());
    fontOutput.writeShort(searchRange);
    fontOutput.writeShort(entrySelector);
    fontOutput.writeShort(rangeShift);
  }

  /**
   * Offsets start after the 12-byte header and the 16-byte entries, and advance by padded data
   * lengths. Each table thus starts on a 4-byte boundary while the recorded length stays unpadded.
   * Checksums cover the padded data.
   */
  private void writeTableDirectory(final ArrayList<TableEntry> tables) throws IOException {
    // write table directory
    int tableOffset = 12 + 16 * tables.size();
    for (final TableEntry table : tables) {
      fontOutput.writeInt(table.getTag());
      fontOutput.writeInt((int) computeChecksum(table.getData()));
      fontOutput.writeInt(tableOffset);
      fontOutput.writeInt(table.getOriginalLength());

      tableOffset += table.getData().length;
    }
  }

  /**
   * Writes each padded table in directory order, which matches the offsets from
   * writeTableDirectory. For head, checkSumAdjustment at byte 8 is zeroed first, so it contributes
   * nothing to the later whole-file checksum.
   */
  private int writeTables(final ArrayList<TableEntry> tables) throws IOException, Woff2Exception {
    // write tables
    int headTableOffset = -1;
    for (final TableEntry table : tables) {
      if (table.getTag() == Woff2Util.TAG_head) {
        // checkSumAdjustment
        final byte[] data = table.getData();
        final int checksumAdjustmentIndex = 8;
        if (checksumAdjustmentIndex + 3 >= data.length) {
          throw new Woff2Exception("Unexpected EOF in head table.");
        }
        Woff2Util.writeInt32(data, checksumAdjustmentIndex, 0);
        // fontOutput.size() is where the head table starts in the output, which makes this the
        // field's absolute position.
        headTableOffset = fontOutput.size() + checksumAdjustmentIndex;
      }
      fontOutput.write(table.getData());
    }
    return headTableOffset;
  }

  /**
   * Stores 0xB1B0AFBA minus the whole-file sum. The int cast keeps the low 32 bits, giving the
   * difference modulo 2^32 even when the long sum exceeds 32 bits.
   */
  private void updateHeadChecksum(final byte[] data, final int headTableOffset) {
    final long fileChecksum = computeChecksum(data);
    final long adjustment = 0xB1B0AFBAL - fileChecksum;
    Woff2Util.writeInt32(data, headTableOffset, (int) adjustment);
  }

  /**
   * Adds the data as big-endian 32-bit words into a long without wrapping. A trailing 1 to 3 bytes
   * count as a word padded with zeros: 01 02 03 04 05 sums to 0x01020304 + 0x05000000 =
   * 0x06020304.
   */
  private long computeChecksum(final byte[] data) {
    long sum = 0;
    int i = 0;
    int numBytes = data.length;
    for (; i + 3 < numBytes; i += 4) {
      sum += ((long) (data[i] & 0xff) << 24) + ((long) (data[i + 1] & 0xff) << 16) + ((long) (data[i + 2] & 0xff) << 8) + ((long) (data[i + 3] & 0xff));
    }

    // Process left over bytes
    if (i < numBytes) {
      sum += ((long) (data[i] & 0xff) << 24);
      if (i + 1 < numBytes) {
        sum += ((long) (data[i + 1] & 0xff) << 16);
        if (i + 2 < numBytes) {
          sum += ((long) (data[i + 2] & 0xff) << 8);
        }
      }
    }

    return sum;
  }

  /**
   * The fixed 48-byte WOFF2 header, read big-endian in field order by the constructor, which
   * leaves the stream at the first directory entry.
   */
  static final class Woff2Header {

    private final int signature;
    private final int flavor;
    private final int length;
    private final int numTables;
    private final int reserved;
    private final int totalSfntSize;
    private final int totalCompressedSize;
    private final int majorVersion;
    private final int minorVersion;
    private final int metaOffset;
    private final int metaLength;
    private final int metaOrigLength;
    private final int privOffset;
    private final int privLength;

    public Woff2Header(final DataInputStream data) throws IOException {
      this.signature = data.readInt();
      this.flavor = data.readInt();
      this.length = data.readInt();
      this.numTables = data.readUnsignedShort();
      this.reserved = data.readUnsignedShort();
      this.totalSfntSize = data.readInt();
      this.totalCompressedSize = data.readInt();
      this.majorVersion = data.readUnsignedShort();
      this.minorVersion = data.readUnsignedShort();
      this.metaOffset = data.readInt();
      this.metaLength = data.readInt();
      this.metaOrigLength = data.readInt();
      this.privOffset = data.readInt();
      this.privLength = data.readInt();
    }

    public int getSignature() {
      return this.signature;
    }

    public int getFlavor() {
      return this.flavor;
    }

    public int getLength() {
      return this.length;
    }

    public int getNumTables() {
      return this.numTables;
    }

    public int getReserved() {
      return this.reserved;
    }

    public int getTotalSfntSize() {
      return this.totalSfntSize;
    }

    public int getTotalCompressedSize() {
      return this.totalCompressedSize;
    }

    public int getMajorVersion() {
      return this.majorVersion;
    }

    public int getMinorVersion() {
      return this.minorVersion;
    }

    public int getMetaOffset() {
      return this.metaOffset;
    }

    public int getMetaLength() {
      return this.metaLength;
    }

    public int getMetaOrigLength() {
      return this.metaOrigLength;
    }

    public int getPrivOffset() {
      return this.privOffset;
    }

    public int getPrivLength() {
      return this.privLength;
    }
  }

  /**
   * Mutable per-table record filled by readTables, whose originalLength and data are replaced once
   * the table is untransformed.
   */
  static final class TableEntry {

    private int flags;
    private int tag;
    private int transformVersion;
    private int originalLength;
    private int transformLength;
    private byte[] data;

    public int getFlags() {
      return this.flags;
    }

    public void setFlags(int flags) {
      this.flags = flags;
    }

    public int getTag() {
      return this.tag;
    }

    public void setTag(int tag) {
      this.tag = tag;
    }

    public int getTransformVersion() {
      return this.transformVersion;
    }

    public void setTransformVersion(int transformVersion) {
      this.transformVersion = transformVersion;
    }

    public int getOriginalLength() {
      return this.originalLength;
    }

    public void setOriginalLength(int originalLength) {
      this.originalLength = originalLength;
    }

    public int getTransformLength() {
      return this.transformLength;
    }

    public void setTransformLength(int transformLength) {
      this.transformLength = transformLength;
    }

    public byte[] getData() {
      return this.data;
    }

    public void setData(byte[] data) {
      this.data = data;
    }

  }
}
