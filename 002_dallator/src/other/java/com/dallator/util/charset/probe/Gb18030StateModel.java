/*
 * Holds the fixed GB18030 probe data: a 32-entry charLenTable, a 6-entry stateTable, a state count
 * of 7 and the name GB18030. Each value is set once in the constructor and read back through the
 * getters.
 */
package com.dallator.util.charset.probe;

public class Gb18030StateModel extends CharsetProber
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
 * The constructor gives this 6 entries, while stateCount is 7; neither is computed from the other.
 */
int[] stateTable;

  int stateCount;

  String charsetName;

  /**
   * Before this body finishes, charLenTable holds zeros and stateTable is null.
   */
  public Gb18030StateModel()
  {
    charLenTable[ 0] =0x11111111;//00010001000100010001000100010001b
    charLenTable[ 1] =0x00111111;//00000000000100010001000100010001b
    charLenTable[ 2] =0x11111111;//00010001000100010001000100010001b
    charLenTable[ 3] =0x11110111;//00010001000100010000000100010001b
    charLenTable[ 4] =0x11111111;//00010001000100010001000100010001b
    charLenTable[ 5] =0x11111111;//00010001000100010001000100010001b
    charLenTable[ 6] =0x33333333;//00110011001100110011001100110011b
    charLenTable[ 7] =0x11111133;//00010001000100010001000100110011b

    charLenTable[ 8] =0x22222222;//00100010001000100010001000100010b
    charLenTable[ 9] =0x22222222;//00100010001000100010001000100010b
    charLenTable[10] =0x22222222;//00100010001000100010001000100010b
    charLenTable[11] =0x22222222;//00100010001000100010001000100010b
    charLenTable[12] =0x22222222;//00100010001000100010001000100010b
    charLenTable[13] =0x22222222;//00100010001000100010001000100010b
    charLenTable[14] =0x22222222;//00100010001000100010001000100010b
    charLenTable[15] =0x42222222;//01000010001000100010001000100010b

    charLenTable[16] =0x66666665;//01100110011001100110011001100101b
    charLenTable[17] =0x66666666;//01100110011001100110011001100110b
    charLenTable[18] =0x66666666;//01100110011001100110011001100110b
    charLenTable[19] =0x66666666;//01100110011001100110011001100110b
    charLenTable[20] =0x66666666;//01100110011001100110011001100110b
    charLenTable[21] =0x66666666;//01100110011001100110011001100110b
    charLenTable[22] =0x66666666;//01100110011001100110011001100110b
    charLenTable[23] =0x66666666;//01100110011001100110011001100110b

    charLenTable[24] =0x66666666;//01100110011001100110011001100110b
    charLenTable[25] =0x66666666;//01100110011001100110011001100110b
    charLenTable[26] =0x66666666;//01100110011001100110011001100110b
    charLenTable[27] =0x66666666;//01100110011001100110011001100110b
    charLenTable[28] =0x66666666;//01100110011001100110011001100110b
    charLenTable[29] =0x66666666;//01100110011001100110011001100110b
    charLenTable[30] =0x66666666;//01100110011001100110011001100110b
    charLenTable[31] =0x06666666;//00000110011001100110011001100110b

    stateTable = new int[6];
    stateTable[ 0] =0x13000001;//00010011000000000000000000000001b
    stateTable[ 1] =0x22111111;//00100010000100010001000100010001b
    stateTable[ 2] =0x01122222;//00000001000100100010001000100010b
    stateTable[ 3] =0x11110014;//00010001000100010000000000010100b
    stateTable[ 4] =0x12111511;//00010010000100010001010100010001b
    stateTable[ 5] =0x00000011;//00000000000000000000000000010001b

    // The parentheses around the literal have no effect; the stored name is the plain string
    // GB18030.
    charsetName=("GB18030");
    stateCount=7;
  }

  /**
   * Returns false; among the models here only Utf16BeStateModel returns true.
   */
  public boolean isUnicode()
  {
    return false;
  }
}
