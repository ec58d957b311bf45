package com.dallator.xml.core.util.woff2decoder;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

public class Woff2Util {

  // <editor-fold desc="tag constants">
  public static final int TAG_cmap = 0x636D6170;
  public static final int TAG_head = 0x68656164;
  public static final int TAG_hhea = 0x68686561;
  public static final int TAG_hmtx = 0x686D7478;
  public static final int TAG_maxp = 0x6D617870;
  public static final int TAG_name = 0x6E616D65;
  public static final int TAG_OS_2 = 0x4F532F32;
  public static final int TAG_post = 0x706F7374;
  public static final int TAG_cvt = 0x63767420;
  public static final int TAG_fpgm = 0x6670676D;
  public static final int TAG_glyf = 0x676C7966;
  public static final int TAG_loca = 0x6C6F6361;
  public static final int TAG_prep = 0x70726570;
  public static final int TAG_CFF = 0x43464620;
  public static final int TAG_VORG = 0x564F5247;
  public static final int TAG_EBDT = 0x45424454;
  public static final int TAG_EBLC = 0x45424C43;
  public static final int TAG_gasp = 0x67617370;
  public static final int TAG_hdmx = 0x68646D78;
  public static final int TAG_kern = 0x6B65726E;
  public static final int TAG_LTSH = 0x4C545348;
  public static final int TAG_PCLT = 0x50434C54;
  public static final int TAG_VDMX = 0x56444D58;
  public static final int TAG_vhea = 0x76686561;
  public static final int TAG_vmtx = 0x766D7478;
  public static final int TAG_BASE = 0x42415345;
  public static final int TAG_GDEF = 0x47444546;
  public static final int TAG_GPOS = 0x47504F53;
  public static final int TAG_GSUB = 0x47535542;
  public static final int TAG_EBSC = 0x45425343;
  public static final int TAG_JSTF = 0x4A535446;
  public static final int TAG_MATH = 0x4D415448;
  public static final int TAG_CBDT = 0x43424454;
  public static final int TAG_CBLC = 0x43424C43;
  public static final int TAG_COLR = 0x434F4C52;
  public static final int TAG_CPAL = 0x4350414C;
  public static final int TAG_SVG = 0x53564720;
  public static final int TAG_sbix = 0x73626978;
  public static final int TAG_acnt = 0x61636E74;
  public static final int TAG_avar = 0x61766172;
  public static final int TAG_bdat = 0x62646174;
  public static final int TAG_bloc = 0x626C6F63;
  public static final int TAG_bsln = 0x62736C6E;
  public static final int TAG_cvar = 0x63766172;
  public static final int TAG_fdsc = 0x66647363;
  public static final int TAG_feat = 0x66656174;
  public static final int TAG_fmtx = 0x666D7478;
  public static final int TAG_fvar = 0x66766172;
  public static final int TAG_gvar = 0x67766172;
  public static final int TAG_hsty = 0x68737479;
  public static final int TAG_just = 0x6A757374;
  public static final int TAG_lcar = 0x6C636172;
  public static final int TAG_mort = 0x6D6F7274;
  public static final int TAG_morx = 0x6D6F7278;
  public static final int TAG_opbd = 0x6F706264;
  public static final int TAG_prop = 0x70726F70;
  public static final int TAG_trak = 0x7472616B;
  public static final int TAG_Zapf = 0x5A617066;
  public static final int TAG_Silf = 0x53696C66;
  public static final int TAG_Glat = 0x476C6174;
  public static final int TAG_Gloc = 0x476C6F63;
  public static final int TAG_Feat = 0x46656174;
  public static final int TAG_Sill = 0x53696C6C;
  public static final int ARBITRARY_TAG_INDEX = 0x3f;
  private static final int[] KNOWN_TAGS = new int[]{
    TAG_cmap,
    TAG_head,
    TAG_hhea,
    TAG_hmtx,
    TAG_maxp,
    TAG_name,
    TAG_OS_2,
    TAG_post,
    TAG_cvt,
    TAG_fpgm,
    TAG_glyf,
    TAG_loca,
    TAG_prep,
    TAG_CFF,
    TAG_VORG,
    TAG_EBDT,
    TAG_EBLC,
    TAG_gasp,
    TAG_hdmx,
    TAG_kern,
    TAG_LTSH,
    TAG_PCLT,
    TAG_VDMX,
    TAG_vhea,
    TAG_vmtx,
    TAG_BASE,
    TAG_GDEF,
    TAG_GPOS,
    TAG_GSUB,
    TAG_EBSC,
    TAG_JSTF,
    TAG_MATH,
    TAG_CBDT,
    TAG_CBLC,
    TAG_COLR,
    TAG_CPAL,
    TAG_SVG,
    TAG_sbix,
    TAG_acnt,
    TAG_avar,
    TAG_bdat,
    TAG_bloc,
    TAG_bsln,
    TAG_cvar,
    TAG_fdsc,
    TAG_feat,
    TAG_fmtx,
    TAG_fvar,
    TAG_gvar,
    TAG_hsty,
    TAG_just,
    TAG_lcar,
    TAG_mort,
    TAG_morx,
    TAG_opbd,
    TAG_prop,
    TAG_trak,
    TAG_Zapf,
    TAG_Silf,
    TAG_Glat,
    TAG_Gloc,
    TAG_Feat,
    TAG_Sill
  };
  // </editor-fold desc="tag constants">

  public static int readTag(final int tagIndex, final DataInputStream in) throws IOException {

    if (tagIndex == ARBITRARY_TAG_INDEX) {
      return in.readInt();
    }

    return KNOWN_TAGS[tagIndex];
  }

  public static boolean isTransformed(final int tag, final int transformVersion) {

    // The 0 transformation version indicates the null transform where the
    // original table data is untransformed for all tables other than 'glyf' and 'loca'.
    // For the 'glyf'/'loca' tables, transformation version 3 indicates the null transform,
    // and null transformed tables have zero length in the transformed stream.
    if ((tag == TAG_glyf) || (tag == TAG_loca)) {
      return (transformVersion != 3);
    }

    return (transformVersion != 0);
  }

  public static int readUIntBase128(final DataInputStream in) throws Woff2Exception {

    try {
      int retVal = 0;
      for (int i = 0; i < 5; i++) {
        int b = in.read();
        if ((i == 0) && (b == 0x80)) {
          throw new Woff2Exception("Illegial UIntBase128: Leading 0.");
        }
        if ((retVal & 0xFE000000) != 0) {
          throw new Woff2Exception("Illegial UIntBase128: Overflow.");
        }
        retVal = (retVal << 7) | (b & 0x7F);
        if ((b & 0x80) == 0) {
          return retVal;
        } // return on last value
      }
    } catch (IOException ex) {
      // read errors fall through to the exception below
    }

    throw new Woff2Exception("Illegial UIntBase128: UIntBase128 sequence exceeds 5 bytes.");
  }

  public static int read255UShort(final DataInputStream in) throws IOException {

    final int oneMoreByteCode1 = 255;
    final int oneMoreByteCode2 = 254;
    final int wordCode = 253;

    int result = 0;

    int code = in.read();
    if (code == wordCode) {
      int code2 = in.read(); // first byte of 2
      int code3 = in.read(); // second byte of 2
      result = (code2 << 8) & 0xFF00;
      result |= code3 & 0xFF;
    } else if (code == oneMoreByteCode1) {
      result = (in.read()) + 253;
    } else if (code == oneMoreByteCode2) {
      result = (in.read() + 506);
    } else {
      result = code;
    }

    return result;
  }

  /**
   * Writes 4 bytes as Int32 starting at the provided position.
   *
   * @param buffer   The byte array to write to.
   * @param position The position at which to write.
   * @param value    The value to write.
   * @return The buffer.
   */
  public static byte[] writeInt32(final byte[] buffer, final int position, final int value) {
    if (position < 0 || (position + 3) >= buffer.length) {
      throw new IndexOutOfBoundsException("Cannot write integer at position " + position + " in array of lengths " + buffer.length + ".");
    }

    // From MSB to LSB.
    buffer[position] = (byte) ((value & 0xff000000) >> 24);
    buffer[position + 1] = (byte) ((value & 0x00ff0000) >> 16);
    buffer[position + 2] = (byte) ((value & 0x0000ff00) >> 8);
    buffer[position + 3] = (byte) ((value & 0x000000ff));

    return buffer;
  }

  /**
   * Returns a Int16 starting at the position.
   *
   * @param buffer   The byte array holding the Int16 value.
   * @param position The position at which to read. Reads down to position+1
   * @return The integer value described by the bytes.
   */
  public static int readInt16(final byte[] buffer, final int position) {
    // MSB -> LSB.
    return (short) (((buffer[position] & 0xff) << 8) |
      (buffer[position + 1] & 0xff));
  }

  /**
   * Returns a UInt16 starting at the position.
   *
   * @param buffer   The byte array holding the UInt16 value.
   * @param position The position at which to read. Reads down to position+1
   * @return The unsigned integer value described by the bytes.
   */
  public static int readUInt16(final byte[] buffer, final int position) {
    // MSB -> LSB.
    return (((buffer[position] & 0xff) << 8) |
      (buffer[position + 1] & 0xff));
  }

  /**
   * Returns a Int32 starting at the position.
   *
   * @param buffer   The byte array holding the Int32 value.
   * @param position The position at which to read. Reads down to position+3
   * @return The integer value described by the bytes.
   */
  public static int readInt32(final byte[] buffer, final int position) {
    // MSB -> LSB.
    return ((buffer[position] & 0xff) << 24) |
      ((buffer[position + 1] & 0xff) << 16) |
      ((buffer[position + 2] & 0xff) << 8) |
      (buffer[position + 3] & 0xff);
  }

  /**
   * Returns a UInt32 starting at the position.
   *
   * @param buffer   The byte array holding the Int32 value.
   * @param position The position at which to read. Reads down to position+3
   * @return The unsigned integer value described by the bytes.
   */
  public static int readUInt32(final byte[] buffer, final int position) {
    // MSB -> LSB.
    return (int) (((buffer[position] & 0xffL) << 24) |
      ((buffer[position + 1] & 0xffL) << 16) |
      ((buffer[position + 2] & 0xffL) << 8) |
      (buffer[position + 3] & 0xffL));
  }

  public static byte[] padToMultiple(final byte[] sourceArray, final int multiple) {
    final int mod = sourceArray.length % multiple;
    if (mod > 0) {
      return Arrays.copyOf(sourceArray, sourceArray.length + multiple - mod);
    }

    return sourceArray;
  }

}
