/*
 * Holds the fixed HZ-GB-2312 probe data: a 32-entry charLenTable, a 6-entry stateTable, a state
 * count of 6 and the name HZ-GB-2312. Each value is set once in the constructor and read back
 * through the getters.
 */
package com.dallator.util.charset.probe;

public class HzGb2312StateModel extends CharsetProber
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
 * Six entries, matching stateCount. Among the models here, this is the only one whose stateTable
 * length equals its stateCount.
 */
int[] stateTable;

  int stateCount;

  String charsetName;

  /**
   * Before this body finishes, charLenTable holds zeros and stateTable is null.
   */
  public HzGb2312StateModel()
  {
    charLenTable[ 0] =0x00000001;//00000000000000000000000000000001b
    charLenTable[ 1] =0x00000000;//00000000000000000000000000000000b
    charLenTable[ 2] =0x00000000;//00000000000000000000000000000000b
    charLenTable[ 3] =0x00001000;//00000000000000000001000000000000b
    charLenTable[ 4] =0x00000000;//00000000000000000000000000000000b
    charLenTable[ 5] =0x00000000;//00000000000000000000000000000000b
    charLenTable[ 6] =0x00000000;//00000000000000000000000000000000b
    charLenTable[ 7] =0x00000000;//00000000000000000000000000000000b

    charLenTable[ 8] =0x00000000;//00000000000000000000000000000000b
    charLenTable[ 9] =0x00000000;//00000000000000000000000000000000b
    charLenTable[10] =0x00000000;//00000000000000000000000000000000b
    charLenTable[11] =0x00000000;//00000000000000000000000000000000b
    charLenTable[12] =0x00000000;//00000000000000000000000000000000b
    charLenTable[13] =0x00000000;//00000000000000000000000000000000b
    charLenTable[14] =0x00000000;//00000000000000000000000000000000b
    charLenTable[15] =0x02504000;//00000010010100000100000000000000b

    charLenTable[16] =0x11111111;//00010001000100010001000100010001b
    charLenTable[17] =0x11111111;//00010001000100010001000100010001b
    charLenTable[18] =0x11111111;//00010001000100010001000100010001b
    charLenTable[19] =0x11111111;//00010001000100010001000100010001b
    charLenTable[20] =0x11111111;//00010001000100010001000100010001b
    charLenTable[21] =0x11111111;//00010001000100010001000100010001b
    charLenTable[22] =0x11111111;//00010001000100010001000100010001b
    charLenTable[23] =0x11111111;//00010001000100010001000100010001b

    charLenTable[24] =0x11111111;//00010001000100010001000100010001b
    charLenTable[25] =0x11111111;//00010001000100010001000100010001b
    charLenTable[26] =0x11111111;//00010001000100010001000100010001b
    charLenTable[27] =0x11111111;//00010001000100010001000100010001b
    charLenTable[28] =0x11111111;//00010001000100010001000100010001b
    charLenTable[29] =0x11111111;//00010001000100010001000100010001b
    charLenTable[30] =0x11111111;//00010001000100010001000100010001b
    charLenTable[31] =0x11111111;//00010001000100010001000100010001b

    stateTable = new int[6];
    stateTable[ 0] =0x11000310;//00010001000000000000001100010000b
    stateTable[ 1] =0x22221111;//00100010001000100001000100010001b
    stateTable[ 2] =0x14001122;//00010100000000000001000100100010b
    stateTable[ 3] =0x14551615;//00010100010101010001011000010101b
    stateTable[ 4] =0x14144414;//00010100000101000100010000010100b
    stateTable[ 5] =0x00000024;//00000000000000000000000000100100b

    charsetName="HZ-GB-2312";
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
