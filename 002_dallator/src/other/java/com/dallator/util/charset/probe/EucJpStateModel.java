/*
 * Holds the fixed EUC-JP probe data: a 32-entry charLenTable, a 5-entry stateTable, a state count
 * of 6 and the name EUC-JP, all set once in the constructor.
 */
package com.dallator.util.charset.probe;

public class EucJpStateModel extends CharsetProber
{
  int[] charLenTable = new int[32];
  

  /**
   * Returns the live array, not a copy, so writes by a caller change the table for every later
   * reader.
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
 * Five entries, while stateCount is 6; the two are set separately, and neither is computed from
 * the other.
 */
int[] stateTable;

  int stateCount;

  String charsetName;

  /**
   * Until this body finishes, charLenTable stays zero-filled and stateTable stays null.
   */
  public EucJpStateModel()
  {
    charLenTable[ 0] =0x44444444;
    charLenTable[ 1] =0x55444444;
    charLenTable[ 2] =0x44444444;
    charLenTable[ 3] =0x44445444;
    charLenTable[ 4] =0x44444444;
    charLenTable[ 5] =0x44444444;
    charLenTable[ 6] =0x44444444;
    charLenTable[ 7] =0x44444444;
    charLenTable[ 8] =0x44444444;
    charLenTable[ 9] =0x44444444;
    charLenTable[10] =0x44444444;
    charLenTable[11] =0x44444444;
    charLenTable[12] =0x44444444;
    charLenTable[13] =0x44444444;
    charLenTable[14] =0x44444444;
    charLenTable[15] =0x44444444;
    charLenTable[16] =0x55555555;
    charLenTable[17] =0x31555555;
    charLenTable[18] =0x55555555;
    charLenTable[19] =0x55555555;
    charLenTable[20] =0x22222225;
    charLenTable[21] =0x22222222;
    charLenTable[22] =0x22222222;
    charLenTable[23] =0x22222222;
    charLenTable[24] =0x22222222;
    charLenTable[25] =0x22222222;
    charLenTable[26] =0x22222222;
    charLenTable[27] =0x22222222;
    charLenTable[28] =0x00000000;
    charLenTable[29] =0x00000000;
    charLenTable[30] =0x00000000;
    charLenTable[31] =0x50000000;

    stateTable = new int[5];
    stateTable[ 0] =0x11105343;
    stateTable[ 1] =0x22221111;
    stateTable[ 2] =0x11101022;
    stateTable[ 3] =0x13111011;
    stateTable[ 4] =0x00001113;

    charsetName="EUC-JP";
    stateCount=6;
  }

  /**
   * Returns false; among the models here only Utf16BeStateModel returns true.
   */
  public boolean isUnicode()
  {
    return false;
  }
}
