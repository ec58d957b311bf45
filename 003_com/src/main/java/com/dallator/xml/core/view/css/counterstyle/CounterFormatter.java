/*
 * Renders an integer as counter text with one of several counter systems, each a nested subclass
 * that reads its symbols, padding and negative signs from the CounterStyle it is given. format
 * first checks the style's range and then calls the subclass's appendNumber. If either step
 * refuses, format records the style's name in the ancestors list and passes the value to the
 * style's parent through appendWithFallback. Most systems note where the builder ended before they
 * wrote anything and finish through appendPadding, which inserts pad characters and negative signs
 * relative to that start. Each system also reports bounds and a numeric code.
 */
package com.dallator.xml.core.view.css.counterstyle;

import com.ibm.icu.text.RuleBasedNumberFormat;
import com.ibm.icu.util.ULocale;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Counter systems that render a counter value with the symbols of a counter style.
 */
public abstract class CounterFormatter {
  /**
   * format does not read these bounds itself; its range check goes through the style's
   * containsValue instead.
   */
  abstract int getUpperBound();

  abstract int getLowerBound();

  abstract short getCode();

  /**
   * Returns true once some style in the chain has written the value. The range check runs first so
   * appendNumber only sees values the style accepts. On any refusal the current style's name is
   * added to ancestors before control moves to the parent, so the chain can see which styles were
   * already tried.
   */
  public boolean format(final StringBuilder holder, final int value, List<String> ancestors, CounterStyle p) {
    CounterStyle parent = p;

    if (!parent.containsValue(value) || !appendNumber(holder, value, ancestors, parent)) {
      ancestors.add(parent.getName());
      parent = parent.getParent();
      return parent.appendWithFallback(holder, value, ancestors);
    }

    return true;
  }

  /**
   * This method is responsible for formatting the given number according to the
   * rules of the specific counter system. It is only called after verifying
   * that the number is within the range of the system.
   *
   * @param holder
   *          output buffer
   * @param value
   *          number
   * @return true if the counter system was able to format the given number,
   *         false otherwise.
   */
  abstract boolean appendNumber(final StringBuilder holder, final int value, List<String> ancestors, CounterStyle parent);

  /**
   * Caps how many symbols the symbolic and additive systems will emit, so a large value falls back
   * to another style instead of producing a very long string.
   */
  private static final int LIMIT = 60;

  /**
   * Cycles through the symbols, so every value, including zero and negatives, gets exactly one
   * symbol and this system never refuses.
   */
  static class CyclicSystem extends CounterFormatter {

    @Override
    public
    boolean appendNumber(StringBuilder stringBuilder, int value,  List<String> ancestors, CounterStyle parent) {
      String[] symbols = parent.getSymbols();
      int absolute = Math.abs(value);
      int padding = stringBuilder.length();

      if(value != 0) {
        // Values 1 to n map to symbols 0 to n-1 and then wrap, using the absolute value. With
        // three symbols, 4 gives index (4-1)%3 = 0, and -2 gives index 1.
        stringBuilder.append(symbols[(absolute - 1) % symbols.length]);
      } else { // special case
        // For zero the index is n-1: with three symbols, 3 - (0%3) - 1 = 2, so zero takes the last
        // symbol, the one before the first in the cycle.
        stringBuilder.append(symbols[symbols.length - (absolute % symbols.length) - 1]);
      }


      // Passing 1 as the value and null signs makes appendPadding skip its sign step, so a
      // negative value gets padding but no negative sign here.
      appendPadding(stringBuilder, padding, 1, parent.getPadLength(), parent.getPadString(), null);

      return true;
    }

    @Override
    public int getLowerBound() {
      return Integer.MIN_VALUE;
    }

    @Override
    public int getUpperBound() {
      return Integer.MAX_VALUE;
    }

    @Override
    public short getCode() {
       return 516;
    }

  }

  /**
   * Maps a contiguous run of values starting at offset one-to-one onto the symbols; values outside
   * that run fail and fall back to another style.
   */
  static class FixedSystem extends CounterFormatter {

    private final int offset;

    FixedSystem(int offset) {
      this.offset = offset;
    }

    @Override
    public
    boolean appendNumber(StringBuilder stringBuilder, int value, List<String> ancestors, CounterStyle parent) {

      // With offset 1 and three symbols, the accepted values are 1, 2 and 3.
      String[] symbols = parent.getSymbols();

      // it wasn't in the range
      if (value < offset || value >= offset + symbols.length) {
        return false;
      }

      int padding = stringBuilder.length();
      // value - offset is the symbol index: with offset 5, the value 6 gives index 1.
      stringBuilder.append(symbols[value - offset]);
      appendPadding(stringBuilder, padding, 1, parent.getPadLength(), parent.getPadString(), null);

      return true;
    }

    @Override
    public int getLowerBound() {
      return Integer.MIN_VALUE;
    }

    @Override
    public int getUpperBound() {
      return Integer.MAX_VALUE;
    }

    public int getOffset() {
      return offset;
    }

    @Override
    public short getCode() {
      return 179;
    }

  }

  /**
   * Repeats one symbol, chosen cyclically, once more for each full pass through the symbol list.
   */
  static class SymbolicSystem extends CounterFormatter {

    @Override
    public
    boolean appendNumber(StringBuilder stringBuilder, int value,  List<String> ancestors, CounterStyle parent) {
      if (value <= 0) { // not in the range
        return false;
      }

      String[] symbols = parent.getSymbols();
      int padLength = parent.getPadLength();
      String padString = parent.getPadString();
      int absolute = Math.abs(value);
      // With symbols a, b, c the value 5 picks symbols[(5-1)%3] = b.
      String repeated = symbols[(absolute - 1) % symbols.length];

      // add the padding size to the length of the item
      // we'll give an upper bound on the result
      int computedLength = (int) Math.ceil((absolute / (float) symbols.length));
      // Estimates the extra characters as the missing repetitions times the pad string's length.
      // It is negative when the repetitions already exceed the pad length, and then only the
      // repetition count is checked against LIMIT.
      int padding = (padLength - computedLength) * padString.length();
      int size = padding < 0 ? computedLength : computedLength + padding;

      // Results estimated at LIMIT or more are refused, so the style's fallback formats them
      // instead.
      if (size < LIMIT) {
        int padStart = stringBuilder.length();

        for (int i = 0; i < computedLength; i++) {
          stringBuilder.append(repeated);
        }

        appendPadding(stringBuilder, padStart, value, padLength, padString, parent.getNegativeSigns());

        return true;
      }

      return false;
    }

    @Override
    public int getLowerBound() {
      return 1;
    }

    @Override
    public int getUpperBound() {
      return Integer.MAX_VALUE;
    }

    @Override
    public short getCode() {
      return 517;
    }

  }

  /**
   * Bijective base-n numbering with no zero digit: after the last single symbol comes a two-symbol
   * string made of the first symbol twice.
   */
  static class AlphabeticSystem extends CounterFormatter {

    @Override
    public
    boolean appendNumber(StringBuilder stringBuilder, int value,  List<String> ancestors, CounterStyle parent) {
      // Values of zero or below are refused, and so is a single-symbol list.
      String[] symbols = parent.getSymbols();

      // if there is only one symbol, or the number isn't
      // in the range, don't process it
      if (value <= 0 || symbols.length <= 1) {
        return false;
      }

      int absolute = Math.abs(value);
      int padStart = stringBuilder.length();

      while (absolute != 0) {
        // Subtracting one before each digit is what removes the zero digit. With symbols a, b, c
        // and the value 4, the first pass gets 3, digit 0 (a) and quotient 1; the second pass gets
        // 0, digit 0 (a), so the result is aa.
        absolute = absolute - 1;
        int digit = absolute % symbols.length;

        // Inserting at padStart instead of appending puts each new, more significant digit in
        // front of the earlier ones, while leaving any text already in the builder ahead of them.
        stringBuilder.insert(padStart, symbols[digit]);
        absolute = absolute / symbols.length;
      }

      appendPadding(stringBuilder, padStart, value, parent.getPadLength(), parent.getPadString(), parent.getNegativeSigns());

      return true;
    }

    @Override
    public int getLowerBound() {
      return 1;
    }

    @Override
    public int getUpperBound() {
      return Integer.MAX_VALUE;
    }

    @Override
    public short getCode() {
      return 518;
    }
  }

  /**
   * Positional notation in base n with symbols[0] as the zero digit. Negative values are rendered
   * from their absolute value and get their sign from appendPadding.
   */
  static class NumericSystem extends CounterFormatter {

    @Override
    public
    boolean appendNumber(StringBuilder stringBuilder, int value,  List<String> ancestors, CounterStyle parent) {
      String[] symbols = parent.getSymbols();

      // if there is only one symbol, don't process it
      if (symbols.length <= 1) {
        return false;
      }

      int padLength = parent.getPadLength();
      String padString = parent.getPadString();
      int absolute = Math.abs(value);
      String[] negativeSigns = parent.getNegativeSigns();
      int padStart = stringBuilder.length();

      // special case for handling 0
      if (absolute == 0) {
        // Zero needs its own branch because the digit loop below would not run and would write
        // nothing.
        stringBuilder.append(symbols[0]);
        appendPadding(stringBuilder, padStart, value, padLength, padString, negativeSigns);
        return true;
      }

      while (absolute != 0) {
        // insert the digit in the string
        int digit = absolute % symbols.length;
        // With the symbols 0 to 9 and the value 42, the first pass inserts symbols[2] and the
        // second inserts symbols[4] in front of it, giving 42.
        stringBuilder.insert(padStart, symbols[digit]);

        // dividing it by the length of the symbols
        absolute = (int) Math.floor(absolute / (float) symbols.length);
      }

      appendPadding(stringBuilder, padStart, value, padLength, padString, negativeSigns);

      return true;
    }

    @Override
    public int getLowerBound() {
      return Integer.MIN_VALUE;
    }

    @Override
    public int getUpperBound() {
      return Integer.MAX_VALUE;
    }

    @Override
    public short getCode() {
      return 519;
    }
  }

  /**
   * Greedy additive notation from weight-to-symbol pairs: each weight is used as many times as it
   * fits into the remainder, and the value must be used up exactly.
   */
  static class AdditiveSystem extends CounterFormatter {

    @Override
    public
    boolean appendNumber(StringBuilder stringBuilder, int value,  List<String> ancestors, CounterStyle parent) {

      LinkedHashMap<Integer, String> symbols = parent.getAdditiveSymbols();
      int padLength = parent.getPadLength();
      String padString = parent.getPadString();
      String[] negativeSigns = parent.getNegativeSigns();
      int absolute = Math.abs(value);
      int padStart = stringBuilder.length();


      // Zero can only be written when there is an entry with weight 0; without one, this style
      // refuses and falls back.
      if (absolute == 0) {
        if (symbols.containsKey(0)) {
          stringBuilder.append(symbols.get(0));
          appendPadding(stringBuilder, padStart, value, padLength, padString, negativeSigns);
          return true;
        } else {
          return false;
        }
      }

      int size = 0;

      Set<Map.Entry<Integer, String>> s = symbols.entrySet();

      // Entries are taken in the map's insertion order, so weights listed from largest to smallest
      // are consumed greedily. The loop stops at a weight of zero or once nothing remains.
      nextEntry: for (Map.Entry<Integer, String> entry : s) {
        if (absolute <= 0) {
          break;
        } else if (entry.getKey() == 0) {
          break;
        }

        int numberOfEntries = (int) Math.floor(absolute / ((float) entry.getKey()));
        size += numberOfEntries;

        // size counts every symbol written so far. Once it passes LIMIT the loop stops before
        // subtracting, leaving a non-zero remainder, which makes the method refuse below.
        if (size > LIMIT) {
          break nextEntry;
        }

        for (int i = 0; i < numberOfEntries; i++) {
          stringBuilder.append(entry.getValue());
        }

        absolute -= (entry.getKey() * numberOfEntries);
      }

      if (absolute == 0) {
        appendPadding(stringBuilder, padStart, value, padLength, padString, negativeSigns);
        return true;
      } else {
        // Partial output is removed on failure, so the fallback style starts from the builder's
        // original contents.
        stringBuilder.delete(padStart, stringBuilder.length());
        return false;
      }
    }

    @Override
    public int getLowerBound() {
      return 0;
    }

    @Override
    public int getUpperBound() {
      return Integer.MAX_VALUE;
    }

    @Override
    public short getCode() {
      return 520;
    }
  }

  /**
   * Writes up to four decimal digits in Chinese style. The style's additive symbols serve as a
   * lookup table: keys 0 to 9 give the digits, and 10, 100 and 1000 give the place markers.
   */
  static class ChineseSystem extends CounterFormatter {
    private static final char ZERO_CHAR = 0x96F6;
    private static final String ZERO = Character.toString(ZERO_CHAR);

    private final boolean formal;

    public ChineseSystem(boolean formal) {
      this.formal = formal;
    }

    @Override
    public boolean appendNumber(StringBuilder stringBuilder, int value, List<String> ancestors, CounterStyle parent) {
      int padLength = parent.getPadLength();
      String padString = parent.getPadString();
      String[] negativeSigns = parent.getNegativeSigns();
      HashMap<Integer, String> digitNames = parent.getAdditiveSymbols();
      int absValue = Math.abs(value);
      int padStart = stringBuilder.length();

      // Zero is written directly as digit 0 and skips the place-marker and zero-collapsing steps
      // below.
      if (value == 0) {
        stringBuilder.append(digitNames.get(0));
        appendPadding(stringBuilder, padStart, value, padLength, padString, negativeSigns);
        return true;
      }

      String number = String.valueOf(absValue);
      int num = absValue;

      // Digits are taken least significant first and each is inserted at padStart. A non-zero
      // digit's place marker goes in at padStart + 1, right after that digit. For 205, with Z for
      // the zero digit and H for the hundreds marker, the builder holds 5, then Z5, then 2HZ5.
      for (int i = 0; i < number.length(); i++) {
        int nextDigit = num % 10;
        num /= 10;
        String digitName = digitNames.get(nextDigit);

        stringBuilder.insert(padStart, digitName);
        if (i == 1 && !digitName.equals(ZERO)) {
          stringBuilder.insert(padStart + 1, digitNames.get(10));
        }
        if (i == 2 && !digitName.equals(ZERO)) {
          stringBuilder.insert(padStart + 1, digitNames.get(100));
        }
        if (i == 3 && !digitName.equals(ZERO)) {
          stringBuilder.insert(padStart + 1, digitNames.get(1000));
        }
      }
      // In the formal variant, values 10 to 19 lose their first character, the digit one in front
      // of the tens marker. So 15 becomes the tens marker followed by 5.
      if (formal && absValue >= 10 && absValue <= 19) {
        stringBuilder.delete(padStart, padStart + 1);
      }
      //drop the trailing 零 characters, they aren't needed
      if (stringBuilder.charAt(stringBuilder.length() - 1) == ZERO_CHAR) {
        // For 200 the loop above leaves 2HZZ; walking back past the zero characters and deleting
        // them leaves 2H.
        int last = stringBuilder.length() - 1;
        char next = stringBuilder.charAt(last);

        while (next == ZERO_CHAR) {
          next = stringBuilder.charAt(--last);
        }
        stringBuilder.delete(last + 1, stringBuilder.length());
      }

      //removes all continuous zero characters
      for (int i = 0; i < stringBuilder.length() - 1; i++) {
        // For 1005, with T for the thousands marker, the builder holds 1TZZ5 before this loop and
        // 1TZ5 after it.
        char next = stringBuilder.charAt(i);
        int k = i + 1;

        if (next == ZERO_CHAR && next == stringBuilder.charAt(k)) {
          char tmp = stringBuilder.charAt(k);

          while (tmp == stringBuilder.charAt(k + 1)) {
            k++;
          }
          stringBuilder.delete(i, k);
        }
      }

      appendPadding(stringBuilder, padStart, value, padLength, padString, negativeSigns);

      return true;
    }

    @Override
    public int getLowerBound() {
      // The bounds of -9999 and 9999 match the four digit positions that have place markers.
      return -9999;
    }

    @Override
    public int getUpperBound() {
      return 9999;
    }

    @Override
    public short getCode() {
      if (formal) {
        return 286;
      } else {
        return 285;
      }
    }
  }

  /**
   * Splits the decimal value into two-digit groups, starting from the right. Each group is written
   * with tens and units symbols from the additive map, and the groups are separated by marker
   * characters that alternate between two fixed values by position.
   */
  static class EthiopicSystem extends CounterFormatter {

    @Override
    public boolean appendNumber(StringBuilder stringBuilder, int value, List<String> ancestors, CounterStyle parent) {
      int padLength = parent.getPadLength();
      String padString = parent.getPadString();
      String[] negativeSigns = parent.getNegativeSigns();
      int absValue = Math.abs(value);
      int padStart = stringBuilder.length();

      // U+1369 is the symbol for 1
      if (value == 1) {
        stringBuilder.insert(padStart, "\u1369");
        appendPadding(stringBuilder, padStart, value, padLength, padString, negativeSigns);
        return true;
      }

      HashMap<Integer, String> digitNames = parent.getAdditiveSymbols();
      String number = Integer.valueOf(absValue).toString();
      ArrayList<DigitPair> digitPairs = new ArrayList<DigitPair>();

      // Groups are collected lowest first, and an odd-length number gets a leading '0' in its top
      // group, so 12345 yields 45, 23, 01.
      for (int i = number.length(); i > 0; i -= 2) {
        if (i == 1) {
          digitPairs.add(new DigitPair('0', number.charAt(0)));
        } else {
          digitPairs.add(new DigitPair(number.charAt(i - 2), number.charAt(i - 1)));
        }
      }
      Iterator<DigitPair> iter = digitPairs.iterator();
      int i = 0;
      HashMap<Integer, DigitPair> multipliers = new HashMap<Integer, DigitPair>();

      while (iter.hasNext()) {
        DigitPair pair = iter.next();
        int value1 = (Character.getNumericValue(pair.getTens()) * 10) + Character.getNumericValue(pair.getUnits());

        // A group is blanked when it is zero, or when it equals one and is either the top group or
        // at an odd position. In the second case only the group's marker is written.
        if (value1 == 0 || (i == digitPairs.size() - 1 && value1 == 1) || (i % 2 != 0 && value1 == 1)) {
          pair.setTens(null);
          pair.setUnits(null);
        }

        Character tens1 = pair.getTens();
        Character units1 = pair.getUnits();

        // A tens digit d is written with the first character of the symbol stored under d*10, and
        // a units digit d with the first character of the symbol under d.
        if (tens1 != null) {
          if (digitNames.get(Character.getNumericValue(tens1)) != null)
            // if there are tens
            pair.setTens(digitNames.get(Character.getNumericValue(tens1)*10).charAt(0));
          else
            // tens are zero
            pair.setTens(null);
        }

        if (units1 != null) {
          if (digitNames.get(Character.getNumericValue(units1)) != null) // if
                                                                       // there
                                                                       // are
                                                                       // units
            pair.setUnits(digitNames.get(Character.getNumericValue(units1)).charAt(0));
          else
            // units are zero
            pair.setUnits(null);
        }

        // A non-zero group at an odd position gets one marker character. Every even position above
        // zero gets the other marker, even when its group is zero.
        if (i % 2 != 0 && value1 != 0) {
          multipliers.put(i, new DigitPair(null, '\u137B'));
        }

        if (i != 0 && i % 2 == 0) {
          multipliers.put(i, new DigitPair(null, '\u137C'));
        }
        i++;
      }
      i = 0;
      // Each group is inserted at padStart in turn, from lowest to highest, as marker, then units,
      // then tens. So the final text starts with the top group, and each group is followed by its
      // marker.
      for (DigitPair dp : digitPairs) {
        if (multipliers.containsKey(i)) {
          stringBuilder.insert(padStart, multipliers.get(i).getUnits());
        }
        if (dp.getUnits() != null)
          stringBuilder.insert(padStart, dp.getUnits());
        if (dp.getTens() != null)
          stringBuilder.insert(padStart, dp.getTens());

        i++;
      }

      appendPadding(stringBuilder, padStart, value, padLength, padString, negativeSigns);

      return true;
    }

    @Override
    public int getLowerBound() {
      return 1;
    }

    @Override
    public int getUpperBound() {
      return Integer.MAX_VALUE;
    }

    @Override
    public short getCode() {
      return 321;
    }
  }

  /**
   * Spells the value out in German words through ICU's rule-based spell-out format; the style's
   * padding and negative signs are not applied.
   */
  static class GermanSpellOut extends CounterFormatter {
    private static final class RuleHolder {
      /**
       * The holder class defers building the formatter until first use, through the JVM's lazy
       * class initialisation.
       */
      private final static RuleBasedNumberFormat formatter = new RuleBasedNumberFormat(ULocale.GERMAN, RuleBasedNumberFormat.SPELLOUT);
    }

    @Override
    public boolean appendNumber(StringBuilder stringBuilder, int value, List<String> ancestors, CounterStyle parent) {
      String result = RuleHolder.formatter.format(value);

      stringBuilder.append(result);

      return result != null;
    }

    @Override
    public int getLowerBound() {
      return Integer.MIN_VALUE;
    }

    @Override
    public int getUpperBound() {
      return Integer.MAX_VALUE;
    }

    @Override
    public short getCode() {
      return 323;
    }
  }

  /**
   * Spells the value out in English words; the ordinal flag selects ICU's %spellout-ordinal rule
   * set, so 3 reads as third rather than three.
   */
  static class EnglishSpellOut extends CounterFormatter {
    private final boolean ordinal;

    private static final class RuleHolder {
      private final static RuleBasedNumberFormat formatter = new RuleBasedNumberFormat(ULocale.ENGLISH, RuleBasedNumberFormat.SPELLOUT);
    }

    public EnglishSpellOut(boolean ordinal) {
      this.ordinal = ordinal;
    }

    @Override
    public boolean appendNumber(StringBuilder stringBuilder, int value, List<String> ancestors, CounterStyle parent) {
      String result;

      if (ordinal) {
        result = RuleHolder.formatter.format(value, "%spellout-ordinal");
      } else {
        result = RuleHolder.formatter.format(value);
      }

      stringBuilder.append(result);
      return result != null;
    }

    @Override
    public int getLowerBound() {
      return Integer.MIN_VALUE;
    }

    @Override
    public int getUpperBound() {
      return Integer.MAX_VALUE;
    }

    @Override
    public short getCode() {
      if (ordinal) {
        return 325;
      }
      return 322;
    }
  }

  /**
   * Spells the value out in French words through ICU, without the style's padding or signs.
   */
  static class FrenchSpellOut extends CounterFormatter {
    private static final class RuleHolder {
      private final static RuleBasedNumberFormat formatter = new RuleBasedNumberFormat(ULocale.FRENCH, RuleBasedNumberFormat.SPELLOUT);
    }

    @Override
    public boolean appendNumber(StringBuilder stringBuilder, int value, List<String> ancestors, CounterStyle parent) {
      String result = RuleHolder.formatter.format(value);

      stringBuilder.append(result);

      return result != null;
    }

    @Override
    public int getLowerBound() {
      return Integer.MIN_VALUE;
    }

    @Override
    public int getUpperBound() {
      return Integer.MAX_VALUE;
    }

    @Override
    public short getCode() {
      return 324;
    }
  }

  /**
   * Left-pads the text written since padStart up to padLength characters, then adds the negative
   * signs around it. The width of the signs is subtracted first, so signs, padding and digits
   * together fill padLength. With padLength 3, pad string 00, text 7, value -7 and sign -, the
   * count is 3 - 1 - 1 = 1, giving -07. Only the first numPaddingChars characters of padString are
   * used, and substring throws if it is shorter.
   */
  private static void appendPadding(StringBuilder stringBuilder, int padStart, int origValue, int padLength, String padString, String[] negativeSigns) {
    int numPaddingChars = 0;

    if (padLength > 0) {
      numPaddingChars = padLength - stringBuilder.length() + padStart;
      if (origValue < 0) {
        numPaddingChars -= negativeSigns[0].length();
        if (negativeSigns[1] != null) {
          numPaddingChars -= negativeSigns[1].length();
        }
      }
    }
    if (numPaddingChars > 0) {
      stringBuilder.insert(padStart, padString.substring(0, numPaddingChars));
    }

    // insert negative signs (prefix and optional suffix)
    // in case of negative values
    if (origValue < 0) {
      stringBuilder.insert(padStart, negativeSigns[0]);
      if (negativeSigns[1] != null) {
        // The suffix sign goes at the very end of the builder, which is the end of this counter's
        // text because that text was written last.
        stringBuilder.append(negativeSigns[1]);
      }
    }
  }

  /**
   * Mutable holder for one two-digit Ethiopic group. Its fields start as decimal digit characters
   * and are replaced by output symbols, or by null when nothing is to be written.
   */
  class DigitPair {
    private Character tens;
    private Character units;

    public DigitPair(Character tens, Character units) {
      this.tens = tens;
      this.units = units;
    }

    public Character getTens() {
      return tens;
    }

    public void setTens(Character tens) {
      this.tens = tens;
    }

    public Character getUnits() {
      return units;
    }

    public void setUnits(Character units) {
      this.units = units;
    }
  }
}
