/*
 * Holds the fixed UTF-16BE probe data: a 32-entry charLenTable, a 7-entry stateTable, a state
 * count of 6 and the name UTF-16BE. Each value is set once in the constructor and read back
 * through the getters. Unlike the other models here, it reports itself as Unicode.
 */
package com.dallator.util.charset.probe;

public class Utf16BeStateModel extends CharsetProber
{
  /**
   * Allocated at declaration so the constructor can write all 32 slots in place. It is
   * package-private, so classes in this package can also reach it directly.
   */
  int[] charLenTable=new int[32];
  
  /**
   * Returns the array itself, not a copy, so a caller that writes into it changes the table that
   * every later reader sees.
   */
  public int[] getCharLenTable() {
	return charLenTable;
}

public int[] getStateTable() {
	return stateTable;
}

public int getStateCount() {
	return stateCount;
}

public String getCharsetName() {
	return charsetName;
}

/**
 * The constructor gives this 7 entries, one more than stateCount; neither value is computed from
 * the other.
 */
int[] stateTable;

  int stateCount;

  String charsetName;

  /**
   * Before this body finishes, charLenTable holds zeros and stateTable is null.
   */
  public Utf16BeStateModel()
  {
    charLenTable[ 0] =0x00000000;//00000000000000000000000000000000b
    charLenTable[ 1] =0x00200100;//00000000001000000000000100000000b
    charLenTable[ 2] =0x00000000;//00000000000000000000000000000000b
    charLenTable[ 3] =0x00003000;//00000000000000000011000000000000b
    charLenTable[ 4] =0x00000000;//00000000000000000000000000000000b
    charLenTable[ 5] =0x00333330;//00000000001100110011001100110000b
    charLenTable[ 6] =0x00000000;//00000000000000000000000000000000b
    charLenTable[ 7] =0x00000000;//00000000000000000000000000000000b

    charLenTable[ 8] =0x00000000;//00000000000000000000000000000000b
    charLenTable[ 9] =0x00000000;//00000000000000000000000000000000b
    charLenTable[10] =0x00000000;//00000000000000000000000000000000b
    charLenTable[11] =0x00000000;//00000000000000000000000000000000b
    charLenTable[12] =0x00000000;//00000000000000000000000000000000b
    charLenTable[13] =0x00000000;//00000000000000000000000000000000b
    charLenTable[14] =0x00000000;//00000000000000000000000000000000b
    charLenTable[15] =0x00000000;//00000000000000000000000000000000b

    charLenTable[16] =0x00000000;//00000000000000000000000000000000b
    charLenTable[17] =0x00000000;//00000000000000000000000000000000b
    charLenTable[18] =0x00000000;//00000000000000000000000000000000b
    charLenTable[19] =0x00000000;//00000000000000000000000000000000b
    charLenTable[20] =0x00000000;//00000000000000000000000000000000b
    charLenTable[21] =0x00000000;//00000000000000000000000000000000b
    charLenTable[22] =0x00000000;//00000000000000000000000000000000b
    charLenTable[23] =0x00000000;//00000000000000000000000000000000b

    charLenTable[24] =0x00000000;//00000000000000000000000000000000b
    charLenTable[25] =0x00000000;//00000000000000000000000000000000b
    charLenTable[26] =0x00000000;//00000000000000000000000000000000b
    charLenTable[27] =0x00000000;//00000000000000000000000000000000b
    charLenTable[28] =0x00000000;//00000000000000000000000000000000b
    charLenTable[29] =0x00000000;//00000000000000000000000000000000b
    charLenTable[30] =0x00000000;//00000000000000000000000000000000b
    charLenTable[31] =0x54000000;//01010100000000000000000000000000b

    stateTable = new int[7];
    stateTable[ 0] =0x11341775;//00010001001101000001011101110101b
    stateTable[ 1] =0x22221111;//00100010001000100001000100010001b
    stateTable[ 2] =0x11666622;//00010001011001100110011000100010b
    stateTable[ 3] =0x66266666;//01100110001001100110011001100110b
    stateTable[ 4] =0x17756666;//00010111011101010110011001100110b
    stateTable[ 5] =0x66616685;//01100110011000010110011010000101b
    stateTable[ 6] =0x00116666;//00000000000100010110011001100110b

    charsetName = "UTF-16BE";
    stateCount=6;
  }

  /**
   * Returns true; this is the only model among those here that does.
   */
  public boolean isUnicode()
  {
    return true;
  }
}
