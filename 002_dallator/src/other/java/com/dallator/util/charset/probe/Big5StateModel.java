/*
 * Holds the fixed data for the Big5 probe: a 32-entry charLenTable, a 3-entry stateTable, a state
 * count of 5 and the name Big5. All of these are set once in the constructor and read through the
 * getters.
 */
package com.dallator.util.charset.probe;

public class Big5StateModel extends CharsetProber
{
  /**
   * Allocated at declaration so the constructor can fill each of the 32 slots in place. It is
   * package-private, so classes in this package can read or replace it directly.
   */
  int[] charLenTable = new int[32];
  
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
 * The constructor allocates 3 entries, while stateCount is set to 5 on its own, so neither value
 * is computed from the other.
 */
int[] stateTable;

  int stateCount;

  String charsetName;

  /**
   * Fills both tables and sets the name and count. Before this body finishes, charLenTable holds
   * zeros and stateTable is null.
   */
  public Big5StateModel()
  {
    charLenTable[ 0] =0x11111111;//00010001000100010001000100010001b
    charLenTable[ 1] =0x00111111;//00000000000100010001000100010001b
    charLenTable[ 2] =0x11111111;//00010001000100010001000100010001b
    charLenTable[ 3] =0x11110111;//00010001000100010000000100010001b
    charLenTable[ 4] =0x11111111;//00010001000100010001000100010001b
    charLenTable[ 5] =0x11111111;//00010001000100010001000100010001b
    charLenTable[ 6] =0x11111111;//00010001000100010001000100010001b
    charLenTable[ 7] =0x11111111;//00010001000100010001000100010001b

    charLenTable[ 8] =0x22222222;//00100010001000100010001000100010b
    charLenTable[ 9] =0x22222222;//00100010001000100010001000100010b
    charLenTable[10] =0x22222222;//00100010001000100010001000100010b
    charLenTable[11] =0x22222222;//00100010001000100010001000100010b
    charLenTable[12] =0x22222222;//00100010001000100010001000100010b
    charLenTable[13] =0x22222222;//00100010001000100010001000100010b
    charLenTable[14] =0x22222222;//00100010001000100010001000100010b
    charLenTable[15] =0x12222222;//00010010001000100010001000100010b

    charLenTable[16] =0x44444444;//01000100010001000100010001000100b
    charLenTable[17] =0x44444444;//01000100010001000100010001000100b
    charLenTable[18] =0x44444444;//01000100010001000100010001000100b
    charLenTable[19] =0x44444444;//01000100010001000100010001000100b
    charLenTable[20] =0x33333334;//00110011001100110011001100110100b
    charLenTable[21] =0x33333333;//00110011001100110011001100110011b
    charLenTable[22] =0x33333333;//00110011001100110011001100110011b
    charLenTable[23] =0x33333333;//00110011001100110011001100110011b
    charLenTable[24] =0x33333333;//00110011001100110011001100110011b
    charLenTable[25] =0x33333333;//00110011001100110011001100110011b
    charLenTable[26] =0x33333333;//00110011001100110011001100110011b
    charLenTable[27] =0x33333333;//00110011001100110011001100110011b
    charLenTable[28] =0x33333333;//00110011001100110011001100110011b
    charLenTable[29] =0x33333333;//00110011001100110011001100110011b
    charLenTable[30] =0x33333333;//00110011001100110011001100110011b
    charLenTable[31] =0x03333333;//00000011001100110011001100110011b

    stateTable = new int[3];
    stateTable[ 0] =0x11113001;//00010001000100010011000000000001
    stateTable[ 1] =0x12222211;//00010010001000100010001000010001
    stateTable[ 2] =0x00000001;//00000000000000000000000000000001

    charsetName="Big5";
    stateCount=5;
  }

  /**
   * Returns false; among the models here only Utf16BeStateModel returns true.
   */
  public boolean isUnicode()
  {
    return false;
  }
}
