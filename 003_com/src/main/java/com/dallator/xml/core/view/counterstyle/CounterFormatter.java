/*
 * Turns an integer counter value into marker text for a CounterStyle, using one CounterFormatter
 * subclass per CounterSystem. createFormatter picks the subclass for a system. Each format call
 * either appends the finished text to the caller's StringBuilder and returns true, or returns
 * false without appending, so the caller can try another style. Symbol-based formatters read their
 * symbols, start value and affixes from the style and finish through appendPadded or
 * appendPaddedChars, which apply the negative affix and the left padding. Several formatters keep
 * a reusable buffer in the instance, so two calls on one instance must not overlap.
 */
package com.dallator.xml.core.view.counterstyle;

import com.ibm.icu.text.RuleBasedNumberFormat;
import com.ibm.icu.util.ULocale;
import com.dallator.util.ClassNames;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

abstract class CounterFormatter {

  /**
   * Every subclass here returns false only before it has appended anything to sb, so
   * CounterStyleRegistry.format can retry a fallback style on the same builder. spiffyQuotes is
   * used only by CyclicFormatter, which passes it to getSymbolText.
   */
  public abstract boolean format(StringBuilder sb, int value, CounterStyle style, boolean spiffyQuotes);

  // Writes the text (repeated), surrounded by the negative affixes and left-padded to the style's pad width.
  protected final void appendPadded(StringBuilder sb, boolean signedValue, CounterStyle style, CharSequence text, int repeat) {
    // The affix is chosen by the caller's signedValue flag, because text is already formatted and
    // carries no sign. Padding goes between the prefix and the text: prefix "-", text "7" and
    // width 4 give "-", then two pad strings, then "7".
    CounterStyle.NegativeSign negativeAffix = signedValue ? style.getNegative() : CounterStyleRegistry.EMPTY_AFFIX;
    CounterStyle.Padding padding = style.getPad();
    if (!negativeAffix.prefix.isEmpty()) {
      sb.append(negativeAffix.prefix);
    }
    if (padding.width > 0) {
      int textLength = text.length();
      // The length is measured in chars and counts every repetition plus both affixes. The pad
      // string is appended (width minus that length) times, whatever the pad string's own length.
      int paddedLength = (textLength * repeat) + negativeAffix.prefix.length() + negativeAffix.suffix.length();
      if (paddedLength < padding.width) {
        for (int i = 0, len = padding.width - paddedLength; i < len; i++) {
          sb.append(padding.padString);
        }
      }
    }
    if (repeat == 1) {
      sb.append(text);
    } else {
      for (int i = 0; i < repeat; i++) {
        sb.append(text);
      }
    }
    if (!negativeAffix.suffix.isEmpty()) {
      sb.append(negativeAffix.suffix);
    }
  }

  protected final void appendPaddedChars(StringBuilder sb, int value, CounterStyle style, char[] chars, int offset, int len) {
    // Same layout as appendPadded, but the sign comes from value itself. Callers pass the original
    // signed number, while chars holds only the digits of its absolute value.
    CounterStyle.NegativeSign negativeAffix = (value < 0) ? style.getNegative() : CounterStyleRegistry.EMPTY_AFFIX;
    CounterStyle.Padding padding = style.getPad();
    if (!negativeAffix.prefix.isEmpty()) {
      sb.append(negativeAffix.prefix);
    }
    if (padding.width > 0) {
      int paddedLength = len + negativeAffix.prefix.length() + negativeAffix.suffix.length();
      if (paddedLength < padding.width) {
        for (int i = 0, n = padding.width - paddedLength; i < n; i++) {
          sb.append(padding.padString);
        }
      }
    }
    sb.append(chars, offset, len);
    if (!negativeAffix.suffix.isEmpty()) {
      sb.append(negativeAffix.suffix);
    }
  }

  /**
   * Returns null for a null system or any system not listed here, and CounterStyleRegistry.format
   * skips a null formatter. Alphabetic and numeric share one class; they differ only in the
   * per-digit decrement and the lower bound.
   */
  public static CounterFormatter createFormatter(CounterSystem system) {
    if (system != null) {
      switch (system) {
        case CYCLIC: {
          return new CyclicFormatter();
        }
        case FIXED: {
          return new FixedFormatter();
        }
        case SYMBOLIC: {
          return new SymbolicFormatter();
        }
        case ALPHABETIC: {
          return new AlphabeticFormatter(true);
        }
        case NUMERIC: {
          return new AlphabeticFormatter(false);
        }
        case ADDITIVE: {
          return new AdditiveFormatter();
        }
        case SIMP_CHINESE_FORMAL: {
          return new ChineseFormatter(true, false);
        }
        case SIMP_CHINESE_INFORMAL: {
          return new ChineseFormatter(true, true);
        }
        case TRAD_CHINESE_FORMAL: {
          return new ChineseFormatter(false, false);
        }
        case TRAD_CHINESE_INFORMAL: {
          return new ChineseFormatter(false, true);
        }
        case ETHIOPIC_NUMERIC: {
          return new EthiopicFormatter();
        }
        case RO_SPELLED_OUT_DE: {
          return new SpelledOutFormatter(ULocale.GERMAN, false);
        }
        case RO_SPELLED_OUT_EN: {
          return new SpelledOutFormatter(ULocale.ENGLISH, false);
        }
        case RO_SPELLED_OUT_EN_ORDINAL: {
          return new SpelledOutFormatter(ULocale.ENGLISH, true);
        }
        case RO_SPELLED_OUT_FR: {
          return new SpelledOutFormatter(ULocale.FRENCH, false);
        }
      }
    }
    return null;
  }

  static final class CyclicFormatter extends CounterFormatter {

    @Override
    public boolean format(StringBuilder sb, int n, CounterStyle style, boolean spiffyQuotes) {
      int symbolCount = style.getSymbolCount();
      if (symbolCount < 1) {
        return false;
      }
      // For n > 0 the index is (n-1) mod count. For n <= 0, Java's remainder is zero or negative,
      // so count-1 plus it wraps the same way. With three symbols, n=1 gives 0, n=0 gives 2 and
      // n=-1 gives 1. No sign is ever added.
      int glyphNum;
      if (n > 0) {
        glyphNum = (n - 1) % symbolCount;
      } else {
        glyphNum = symbolCount - 1 + (n % symbolCount);
      }
      appendPadded(sb, false, style, style.getSymbolText(glyphNum, spiffyQuotes), 1);
      return true;
    }
  }

  static final class FixedFormatter extends CounterFormatter {

    @Override
    public boolean format(StringBuilder sb, int n, CounterStyle style, boolean spiffyQuotes) {
      int symbolCount = style.getSymbolCount();
      if (symbolCount < 1) {
        return false;
      }
      // Only the values firstVal to firstVal+count-1 have a symbol. With start value 1 and three
      // symbols, 1 to 3 are accepted and n=2 picks symbol index 1; any other value is refused, so
      // a fallback applies.
      int firstVal = style.getStartValue();
      if ((n < firstVal) || (n > ClassNames.safeAdd(firstVal, symbolCount - 1))) {
        return false;
      }
      appendPadded(sb, false, style, style.getSymbol(n - firstVal), 1);
      return true;
    }
  }

  static final class SymbolicFormatter extends CounterFormatter {

    @Override
    public boolean format(StringBuilder sb, int n, CounterStyle style, boolean spiffyQuotes) {
      if (n < 1) {
        return false;
      }
      int symbolCount = style.getSymbolCount();
      if (symbolCount < 1) {
        return false;
      }
      // The repeat count is n divided by the symbol count, rounded up, and the symbol index is
      // (n-1) mod count. With three symbols, n=5 gives the second symbol twice and n=7 gives the
      // first symbol three times.
      int repeat = ((n / symbolCount) + (((n % symbolCount) == 0) ? 0 : 1));
      if (repeat > CounterStyleRegistry.MAX_SYMBOLIC_REPEAT) {
        return false;
      }
      appendPadded(sb, false, style, style.getSymbol((n - 1) % symbolCount), repeat);
      return true;
    }
  }

  static final class AlphabeticFormatter extends CounterFormatter {

    /**
     * true gives a base-N system with no zero symbol that starts at 1. false gives a positional
     * system where symbol 0 acts as zero and negatives are allowed.
     */
    private final boolean alphabetic;
    private final int minValue;
    /**
     * Output is built right to left. 100 chars bound the result, and a longer result is refused.
     */
    private final char[] charBuffer = new char[100];

    public AlphabeticFormatter(boolean alphabetic) {
      super();
      this.alphabetic = alphabetic;
      // The numeric lower bound is Integer.MIN_VALUE + 1, so the Math.abs below never overflows.
      this.minValue = alphabetic ? 1 : -2147483647;
    }

    @Override
    public boolean format(StringBuilder sb, int n, CounterStyle style, boolean spiffyQuotes) {
      if (n < this.minValue) {
        return false;
      }
      int symbolCount = style.getSymbolCount();
      if (symbolCount < 2) {
        return false;
      }
      int pos = this.charBuffer.length;
      int num = Math.abs(n);
      // Fill the buffer from the end, least significant symbol first
      while (true) {
        int glyphNum;
        String glyphText;
        int glyphPos;
        if (this.alphabetic) {
          // The decrement before each digit removes the zero symbol. With 26 symbols, n=26 gives
          // index 25 once. n=27 gives index 0, then, after 26/26=1 and another decrement, index 0
          // again: two copies of the first symbol.
          num--;
        }
        glyphNum = num % symbolCount;
        glyphText = style.getSymbol(glyphNum);
        glyphPos = glyphText.length();
        // Multi-char symbols are copied last char first, so they read forwards once the slice is
        // appended. Running out of room returns before anything is written to sb.
        do {
          if (pos == 0) {
            return false;
          }
          this.charBuffer[--pos] = glyphText.charAt(--glyphPos);
        } while (glyphPos > 0);
        if ((num /= symbolCount) == 0) {
          break;
        }
      }
      // The slice from pos to the end holds the digits of |n|. Passing n makes the negative affix
      // appear only for negative numeric values.
      appendPaddedChars(sb, n, style, this.charBuffer, pos, this.charBuffer.length - pos);
      return true;
    }
  }

  static final class AdditiveFormatter extends CounterFormatter {

    /**
     * Grown on demand and kept between calls. It starts empty, so the first char written grows it
     * to at least 10.
     */
    private char[] symbolBuffer = ClassNames.EMPTY_CHAR_ARRAY;

    @Override
    public boolean format(StringBuilder sb, int n, CounterStyle style, boolean spiffyQuotes) {
      int additiveCount = style.getAdditiveCount();
      if (additiveCount < 1) {
        return false;
      }
      // Zero cannot be reached by subtracting weights, so it needs the style's own symbol for
      // weight 0; without one the value is refused.
      if (n == 0) {
        String symbol = style.getSymbolForAdditiveValue(0);
        if (symbol == null) {
          return false;
        }
        appendPadded(sb, false, style, symbol, 1);
        return true;
      }
      int num = Math.abs(n);
      int totalLength = 0;
      int index = 0;
      // A greedy decomposition over the additive weights, in the style's order: each weight is
      // taken num / weight times and subtracted. With weights 10, 9, 5, 4, 1 and symbols X, IX, V,
      // IV, I, n=14 takes X once, leaving 4. It then skips 9 and 5, takes IV once and stops at 0,
      // giving "XIV".
      for (int i = 0; i < additiveCount; i++) {
        int unitValue = style.getAdditiveValue(i);
        // A non-positive weight is refused before it can be used as a divisor.
        if (unitValue <= 0) {
          return false;
        }
        int repeat = num / unitValue;
        totalLength += repeat;
        // The cap counts symbol repetitions summed over all weights, not chars.
        if (totalLength > CounterStyleRegistry.MAX_ADDITIVE_LENGTH) {
          return false;
        }
        String unitSymbol = style.getAdditiveSymbol(i);
        for (int r = 0; r < repeat; r++) {
          for (int j = 0; j < unitSymbol.length(); j++) {
            if (index == this.symbolBuffer.length) {
              // The buffer grows by half, to at least 10 chars, keeping the index chars written so
              // far.
              char[] newBuffer = new char[Math.max((this.symbolBuffer.length * 3) / 2, 10)];
              System.arraycopy(this.symbolBuffer, 0, newBuffer, 0, index);
              this.symbolBuffer = newBuffer;
            }
            this.symbolBuffer[index++] = unitSymbol.charAt(j);
          }
        }
        if ((num -= unitValue * repeat) <= 0) {
          break;
        }
      }
      // A remainder left after the last weight means the value cannot be built from these weights.
      // For example, 3 with weights 5 and 2 leaves 1.
      if (num != 0) {
        return false;
      }
      appendPaddedChars(sb, n, style, this.symbolBuffer, 0, index);
      return true;
    }
  }

  static final class ChineseFormatter extends CounterFormatter {

    private static final char ZERO_CHAR = '\u96f6';
    private static final String ZERO_STRING = "\u96f6";
    private static final char[] simpFormalDigits = {'\u96f6', '\u58f9', '\u8d30', '\u53c1', '\u8086', '\u4f0d', '\u9646', '\u67d2', '\u634c', '\u7396'};
    private static final char[] simpInformalDigits = {'\u96f6', '\u4e00', '\u4e8c', '\u4e09', '\u56db', '\u4e94', '\u516d', '\u4e03', '\u516b', '\u4e5d'};
    private static final char[] tradFormalDigits = {'\u96f6', '\u58f9', '\u8cb3', '\u53c3', '\u8086', '\u4f0d', '\u9678', '\u67d2', '\u634c', '\u7396'};
    private static final char[] tradInformalDigits = {'\u96f6', '\u4e00', '\u4e8c', '\u4e09', '\u56db', '\u4e94', '\u516d', '\u4e03', '\u516b', '\u4e5d'};
    private final char[] digits;
    private final boolean informal;
    private final StringBuilder buffer;
    private final char tenChar;
    private final char hundredChar;
    private final char thousandChar;

    /**
     * simp and informal select one of four digit tables. The place markers depend only on
     * informal, and the two informal tables hold the same chars.
     */
    public ChineseFormatter(boolean simp, boolean informal) {
      super();
      this.buffer = new StringBuilder();
      this.informal = informal;
      if (simp) {
        if (informal) {
          this.digits = simpInformalDigits;
          this.tenChar = '\u5341';
          this.hundredChar = '\u767e';
          this.thousandChar = '\u5343';
        } else {
          this.digits = simpFormalDigits;
          this.tenChar = '\u62fe';
          this.hundredChar = '\u4f70';
          this.thousandChar = '\u4edf';
        }
      } else if (informal) {
        this.digits = tradInformalDigits;
        this.tenChar = '\u5341';
        this.hundredChar = '\u767e';
        this.thousandChar = '\u5343';
      } else {
        this.digits = tradFormalDigits;
        this.tenChar = '\u62fe';
        this.hundredChar = '\u4f70';
        this.thousandChar = '\u4edf';
      }
    }

    @Override
    public boolean format(StringBuilder sb, int n, CounterStyle style, boolean spiffyQuotes) {
      // Values outside IntRange.SIGNED_4_DIGIT are refused and left to a fallback style.
      if (!IntRange.SIGNED_4_DIGIT.contains(n)) {
        return false;
      }
      if (n == 0) {
        appendPadded(sb, false, style, "\u96f6", 1);
        return true;
      }
      this.buffer.setLength(0);
      int absValue = Math.abs(n);
      int value = absValue;
      int placeValue = 0;
      // Each non-zero digit is followed by its place marker (ten, hundred, thousand)
      do {
        // Digits are prepended one per place, and inserting at index 1 puts a marker right after
        // the digit just added; zero digits get no marker. For 1005 the buffer goes 5, then 0 5,
        // then 0 0 5, then 1 thousandChar 0 0 5.
        int digit = value % 10;
        this.buffer.insert(0, this.digits[digit]);
        if (digit != 0) {
          if (placeValue == 1) {
            this.buffer.insert(1, this.tenChar);
          } else if (placeValue == 2) {
            this.buffer.insert(1, this.hundredChar);
          } else if (placeValue == 3) {
            this.buffer.insert(1, this.thousandChar);
          }
        }
        placeValue++;
        value /= 10;
      } while (value != 0);
      // Informal styles drop the leading "one" for 10 to 19
      if ((this.informal && (absValue >= 10)) && (absValue <= 19)) {
        // For example, 12 becomes 1 tenChar 2 and then tenChar 2.
        this.buffer.delete(0, 1);
      }
      // Remove trailing zeros
      if (this.buffer.charAt(this.buffer.length() - 1) == ZERO_CHAR) {
        // The scan always meets a non-zero char, because a non-zero value never starts with a zero
        // digit. 100 goes from 1 hundredChar 0 0 to 1 hundredChar.
        int pos = this.buffer.length() - 1;
        char c = this.buffer.charAt(pos);
        while (c == ZERO_CHAR) {
          c = this.buffer.charAt(--pos);
        }
        this.buffer.delete(pos + 1, this.buffer.length());
      }
      // Collapse runs of zeros into a single zero
      for (int pos2 = 0; pos2 < this.buffer.length() - 1; pos2++) {
        char c2 = this.buffer.charAt(pos2);
        if (c2 == ZERO_CHAR) {
          int pos3 = pos2 + 1;
          if (c2 == this.buffer.charAt(pos3)) {
            // pos3 ends on the last zero of the run, and deleting pos2 up to pos3 keeps that one
            // zero, so 1 thousandChar 0 0 5 becomes 1 thousandChar 0 5. The comparison cannot run
            // past the end, because trailing zeros are already gone.
            while (this.buffer.charAt(pos3) == this.buffer.charAt(pos3 + 1)) {
              pos3++;
            }
            this.buffer.delete(pos2, pos3);
          }
        }
      }
      // The sign is applied only here, through the style's negative affix, since the buffer holds
      // the digits of |n|.
      appendPadded(sb, n < 0, style, this.buffer, 1);
      return true;
    }
  }

  static final class EthiopicFormatter extends CounterFormatter {

    /**
     * Maps 1 to 9 and the tens 10 to 90 to one glyph each. format only looks values up.
     */
    private static final LinkedHashMap<Integer, Character> NUMERAL_MAP = new LinkedHashMap();
    /**
     * 15 chars fit Integer.MAX_VALUE: its 10 digits make five pairs, and each pair writes at most
     * two glyphs and one separator.
     */
    private final char[] buffer;

    static {
      NUMERAL_MAP.put(90, '\u137a');
      NUMERAL_MAP.put(80, '\u1379');
      NUMERAL_MAP.put(70, '\u1378');
      NUMERAL_MAP.put(60, '\u1377');
      NUMERAL_MAP.put(50, '\u1376');
      NUMERAL_MAP.put(40, '\u1375');
      NUMERAL_MAP.put(30, '\u1374');
      NUMERAL_MAP.put(20, '\u1373');
      NUMERAL_MAP.put(10, '\u1372');
      NUMERAL_MAP.put(9, '\u1371');
      NUMERAL_MAP.put(8, '\u1370');
      NUMERAL_MAP.put(7, '\u136f');
      NUMERAL_MAP.put(6, '\u136e');
      NUMERAL_MAP.put(5, '\u136d');
      NUMERAL_MAP.put(4, '\u136c');
      NUMERAL_MAP.put(3, '\u136b');
      NUMERAL_MAP.put(2, '\u136a');
      NUMERAL_MAP.put(1, '\u1369');
    }

    public EthiopicFormatter() {
      super();
      this.buffer = new char[15];
    }

    @Override
    public boolean format(StringBuilder sb, int n, CounterStyle style, boolean spiffyQuotes) {
      if (n < 1) {
        return false;
      }
      // Handled on its own because the general path blanks a most significant pair of value 1,
      // which here would leave no output.
      if (n == 1) {
        appendPadded(sb, false, style, "\u1369", 1);
        return true;
      }
      String numStr = Integer.toString(n);
      int numLen = numStr.length();
      // Split the decimal digits into pairs, starting at the least significant end
      ArrayList<DigitPair> digitPairList = new ArrayList<>();
      while (numLen > 0) {
        if (numLen == 1) {
          // For example, 12345 is stored as 45, 23, then 01 for the odd leading digit, least
          // significant pair first.
          digitPairList.add(new DigitPair('0', numStr.charAt(0)));
        } else {
          digitPairList.add(new DigitPair(numStr.charAt(numLen - 2), numStr.charAt(numLen - 1)));
        }
        numLen -= 2;
      }
      // Separator characters inserted before the pair with the same index
      HashMap<Integer, DigitPair> dynamicMap = new HashMap<>();
      int i = 0;
      Iterator pairIterator = digitPairList.iterator();
      while (pairIterator.hasNext()) {
        DigitPair digitPair = (DigitPair) pairIterator.next();
        Integer numberValue = (Character.getNumericValue(digitPair.first()) * 10) + Character.getNumericValue(digitPair.second());
        // A pair of value 0 writes no digits. Neither does a pair of value 1 that is the most
        // significant pair or sits at an odd index. Any separator for that index is still added
        // below.
        if ((numberValue == 0) || ((i == digitPairList.size() - 1) && (numberValue == 1))) {
          digitPair.setFirst(null);
          digitPair.setSecond(null);
        } else if (i % 2 != 0 && numberValue == 1) {
          digitPair.setFirst(null);
          digitPair.setSecond(null);
        }
        Character digit1st = digitPair.first();
        Character digit2nd = digitPair.second();
        // The tens digit becomes the map's glyph for ten times its value, and the units digit its
        // own glyph. A 0 digit has no entry and becomes null, which writes nothing. For 12 this
        // gives the glyph for 10, then the glyph for 2.
        if (digit1st != null) {
          if (NUMERAL_MAP.get(Character.getNumericValue(digit1st)) != null) {
            digitPair.setFirst(NUMERAL_MAP.get((Character.getNumericValue(digit1st) * 10)));
          } else {
            digitPair.setFirst(null);
          }
        }
        if (digit2nd != null) {
          if (NUMERAL_MAP.get(Character.getNumericValue(digit2nd)) != null) {
            digitPair.setSecond(NUMERAL_MAP.get(Character.getNumericValue(digit2nd)));
          } else {
            digitPair.setSecond(null);
          }
        }
        // An odd index gets one separator when its pair is non-zero, and every even index above 0
        // gets the other. In reading order a separator follows its pair's glyphs, so 100 yields
        // the odd-index separator alone.
        if (i % 2 != 0 && numberValue != 0) {
          dynamicMap.put(i, new DigitPair(null, '\u137b'));
        }
        if (i != 0 && i % 2 == 0) {
          dynamicMap.put(i, new DigitPair(null, '\u137c'));
        }
        i++;
      }
      // Pairs are written from the end of the buffer, least significant first, so the slice from
      // pos to the end reads most significant first.
      int pos = this.buffer.length;
      int j = 0;
      Iterator resultIterator = digitPairList.iterator();
      while (resultIterator.hasNext()) {
        DigitPair myPair = (DigitPair) resultIterator.next();
        if (dynamicMap.containsKey(j)) {
          this.buffer[--pos] = dynamicMap.get(j).second();
        }
        if (myPair.second() != null) {
          this.buffer[--pos] = myPair.second();
        }
        if (myPair.first() != null) {
          this.buffer[--pos] = myPair.first();
        }
        j++;
      }
      appendPaddedChars(sb, n, style, this.buffer, pos, this.buffer.length - pos);
      return true;
    }
  }

  static final class SpelledOutFormatter extends CounterFormatter {

    private final ULocale locale;
    private final boolean ordinal;
    /**
     * Built on the first format call and reused afterwards. Rule set 1 is ICU's
     * RuleBasedNumberFormat.SPELLOUT.
     */
    private RuleBasedNumberFormat formatter;

    public SpelledOutFormatter(ULocale locale, boolean ordinal) {
      super();
      this.locale = locale;
      this.ordinal = ordinal;
    }

    @Override
    public boolean format(StringBuilder sb, int n, CounterStyle style, boolean spiffyQuotes) {
      if (this.formatter == null) {
        this.formatter = new RuleBasedNumberFormat(this.locale, 1);
      }
      String name;
      if (this.ordinal) {
        // The text goes into sb as ICU returns it, without the style's negative affix or padding.
        name = this.formatter.format(n, "%spellout-ordinal");
      } else {
        name = this.formatter.format(n);
      }
      if (name == null || name.isEmpty()) {
        return false;
      }
      sb.append(name);
      return true;
    }
  }

  /**
   * Mutable pair used by EthiopicFormatter. It first holds two digit chars, then their glyphs, and
   * null means write nothing.
   */
  static final class DigitPair {

    private Character first;
    private Character second;

    public DigitPair(Character c1, Character c2) {
      super();
      this.first = c1;
      this.second = c2;
    }

    public Character first() {
      return this.first;
    }

    public void setFirst(Character c) {
      this.first = c;
    }

    public Character second() {
      return this.second;
    }

    public void setSecond(Character c) {
      this.second = c;
    }
  }
}
