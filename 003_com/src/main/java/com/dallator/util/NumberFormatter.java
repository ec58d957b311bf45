/*
 * Formats doubles and floats to text with US symbols, so the decimal point is "." and the group
 * separator "," whatever the default locale. Most methods end in formatDecimals. It picks one of
 * four prebuilt DecimalFormat tables by grouping and fixed width, indexes it by the number of
 * decimals, and locks the shared instance while formatting. Padding, significant digits, time
 * units and scientific-to-plain conversion are built on top of it. The 512-character runs of
 * spaces, zeros and hashes built at class load serve as cheap substrings for padding and patterns.
 */
package com.dallator.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Helper to format numbers independent of the default Locale.
 */
public class NumberFormatter {

    private static final int chunkSize = 512;
    private static final String spaces;

    static {
        StringBuilder b1 = new StringBuilder(chunkSize);
        b1.append(" ");
        StringBuilder b2 = new StringBuilder(chunkSize);
        b2.append("0");
        StringBuilder b3 = new StringBuilder(chunkSize);
        b3.append("#");
        // Doubling from one character gives 1, 2, 4 ... 512, so all three builders end at exactly
        // chunkSize characters; since they grow in step, testing b2 alone is enough.
        for (; b2.length() < chunkSize;) {
            b1.append(b1);
            b2.append(b2);
            b3.append(b3);
        }
        spaces = b1.toString();
        zeros = b2.toString();
        hashes = b3.toString();
    }

    private static final String zeros;
    private static final String hashes;

    private static final int maxDigits = 20;
    private static final DecimalFormat[] plainFormats = new DecimalFormat[maxDigits + 1];
    private static final DecimalFormat[] groupedFormats = new DecimalFormat[maxDigits + 1];
    private static final DecimalFormat[] fixedFormats = new DecimalFormat[maxDigits + 1];
    private static final DecimalFormat[] groupedFixedFormats = new DecimalFormat[maxDigits + 1];

    static {
        // Grows by one '#' after each iteration, so slot i gets i optional decimals: slot 0 "0",
        // slot 1 "0.#", slot 2 "0.##".
        String actualPattern = "0.";

        String groupPrefix = "#,##";
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(java.util.Locale.US);

        for (int i = 0; i <= maxDigits; i++) {
            String standardPattern = i == 0 ? "0" : actualPattern;
            plainFormats[i] = new DecimalFormat(standardPattern, symbols);
            groupedFormats[i] = new DecimalFormat(groupPrefix + standardPattern, symbols);

            // Fixed variants make every decimal required, so slot 2 becomes "0.00" and 1.5 prints
            // as "1.50" instead of "1.5".
            String fixedPattern = standardPattern.replace('#', '0');
            fixedFormats[i] = new DecimalFormat(fixedPattern, symbols);
            groupedFixedFormats[i] = new DecimalFormat(groupPrefix + fixedPattern, symbols);
            // append another '#'
            actualPattern = actualPattern + "#";

            // HALF_UP replaces DecimalFormat's default HALF_EVEN, so 0.125 with two decimals gives
            // "0.13", not "0.12".
            plainFormats[i].setRoundingMode(RoundingMode.HALF_UP);
            groupedFormats[i].setRoundingMode(RoundingMode.HALF_UP);
            fixedFormats[i].setRoundingMode(RoundingMode.HALF_UP);
            groupedFixedFormats[i].setRoundingMode(RoundingMode.HALF_UP);

        }
    }

    /**
     * Magnitudes from 10^-6 to below 10^21 are written plainly by formatDouble; from 2^52 up every
     * double is a whole number, so a long conversion loses nothing.
     */
    private static final double upperLimit = Math.pow(10, maxDigits + 1),
            exactLongLimit = Math.pow(2, 52), // 2^52
            plainUpperLimit = Math.pow(10, 7), // 10^7 = 0000000.
            plainLowerLimit = Math.pow(10, -3), // 10^-3 = 0.001

    lowerLimit = Math.pow(10, -6); // 0.000001 = 10^-6

    private NumberFormatter() {
    }

    public static final String formatPlain(double d) {
        return formatNumber(d, false);
    }

    public static final String formatNumber(double d, boolean grouped) {
        return formatDecimals(d, 0, grouped, false);
    }

    public static final String formatFixed(double d, int decimals) {
        // never grouped
        return formatDecimals(d, decimals, false, false);
    }

    public static final String formatDecimals(double d, int decimals, boolean grouped, boolean fixed) {
        if (decimals > maxDigits) {
            // Beyond the cached range a new format is built per call, and the decimals are capped
            // at chunkSize pattern characters, so 600 acts as 512.
            return new DecimalFormat((grouped ? "#,##0." : "0.") + (fixed ? zeros.substring(0, Math.min(decimals, chunkSize)) : hashes.substring(0, Math.min(decimals, chunkSize))), new DecimalFormatSymbols(Locale.US)).format(d);
        }
        DecimalFormat[] arr = grouped ? fixed ? groupedFixedFormats : groupedFormats : fixed ? fixedFormats : plainFormats;

        // Negative decimal counts fall back to slot 0, an integer format.
        DecimalFormat f = arr[Math.max(0, decimals)];
        // These instances are shared statics and DecimalFormat keeps mutable state, so callers
        // must take turns on each one.
        synchronized (f) {
            return f.format(d);
        }
    }

    public static final String formatPadded(double d, int maxAheadSeparator, int maxBehindSeparator) {
        return formatPaddedOptions(d, maxAheadSeparator, maxBehindSeparator, false, false);
    }

    public static final String formatPaddedOptions(double d, int maxAheadSeparator, int maxBehindSeparator, boolean grouped,
            boolean fixed) {
        // Pads with spaces so the first "." lands at column maxAheadSeparator and the fraction
        // fills maxBehindSeparator columns; 3.5 with 4 and 2 gives three spaces, "3.5", one space.
        return padAround(formatDecimals(d, maxBehindSeparator, grouped, fixed), ".", false, maxAheadSeparator,
                maxBehindSeparator);
    }

    public static final String formatSignificant(double d, int significantDigits) {
        // exponentOf gives the integer-digit count for magnitudes of at least 1 (123 gives 3) and
        // a negative value for fractions (0.05 gives -2).
        int exponent = exponentOf(d);
        if (exponent == significantDigits) {
            return String.valueOf(Math.round(d));
        } else if (exponent > significantDigits) {
            // Surplus integer digits are rounded away and refilled with zeros: 12345 with 2 digits
            // gives round(12.345) = 12 plus "000", so "12000".
            return String.valueOf(Math.round(d / Math.pow(10, exponent - significantDigits))) + repeatChar(exponent - significantDigits, true);
        } else if (exponent < 0) {
            // For fractions this makes the exponent minus the zeros after the point, so 0.0512
            // with 2 digits gets 2 - (-1) = 3 decimals: "0.051".
            exponent++;
        }
        // fall through: add necessary zeros
        return formatDecimals(d, significantDigits - exponent, false, false);
    }

    public static final String formatDuration(double ms) {
        return formatTimeSpan(ms, 3, true, false);
    }

    /**
     * Climbs through seconds, minutes, hours and days while the value reaches the next unit; 90000
     * ms becomes 90 seconds, then 1.5, printed "1.5 minutes".
     */
    public static final String formatTimeSpan(double ms, int decimals, boolean grouped, boolean fixed) {
        double num = Math.abs(ms);
        String unit = "millisecond";
        if (num >= 1000) {
            num /= 1000;
            unit = "second";
            if (num >= 60) {
                num /= 60;
                unit = "minute";
                if (num >= 60) {
                    num /= 60;
                    unit = "hour";
                    if (num >= 24) {
                        num /= 24;
                        unit = "day";
                    }
                }
            }
        }
        String sign = ms < 0 ? "-" : "";
        String s = formatDecimals(num, decimals, grouped, fixed);
        // Only text that reads exactly one, "1" or in fixed mode something like "1.000", stays
        // singular.
        boolean pluralS = !s.equals("1") && (!fixed || !s.matches("1\\.0+"));
        return sign + s + " " + unit + (pluralS ? "s" : "");
    }

    public static final String formatDouble(double d) {
        if (d == 0 || (d < upperLimit && d >= lowerLimit)
                || (-d < upperLimit && -d >= lowerLimit)) {
            return toPlainString(d);
        } else {
            // scientific form
            String s0 = String.valueOf(d);
            int ePos = s0.indexOf('E');
            int ePos2 = ePos;
            boolean ePlus;
            // Without an 'E', as for "NaN" or "Infinity", indexOf gives -1 and the text is
            // returned unchanged.
            if (ePos2 < 2) {
                return s0;
            }
            // drop a mantissa ending in ".0"
            if (s0.charAt(ePos2 - 2) == '.' && s0.charAt(ePos2 - 1) == '0') {
                ePos2 -= 2;
            }
            // Positive exponents get an explicit "+", so "1.0E22" becomes "1e+22" and "1.5E-7"
            // becomes "1.5e-7".
            ePlus = s0.charAt(ePos + 1) == '-' ? false : true;

            return s0.substring(0, ePos2) + "e" + (ePlus ? "+" : "") + s0.substring(ePos + 1);

        }
    }

    public static final String formatFloat(float d) {
        if (d == 0 || (d < 1E07F && d >= 0.001F)
                || (-d < 1E07F && -d >= 0.001F)) {
            // Whole values print without a fraction: 3.0f gives "3", 3.5f gives "3.5".
            int i = Math.round(d);
            if (i == d) {
                return Integer.toString(i);
            } else {
                return Float.toString(d);
            }
        } else {
            return expandExponent(Float.toString(d));
        }
    }

    /**
     * Avoids "1.234E-5".
     */
    public static final String toPlainString(double num) {
        double abs = Math.abs(num);
        // 9.223372036854776E18 is the double value of Long.MAX_VALUE
        if (abs < 9.223372036854776E18 && (abs >= exactLongLimit || num == (long) num)) {
            return Long.toString((long) num);
        } else if (abs >= 9.223372036854776E18) {
            // From the long range up, the exact decimal value of the double is printed through
            // BigDecimal.
            return new BigDecimal(num).toString();
        } else if (abs < plainUpperLimit && abs >= plainLowerLimit) {
            return Double.toString(num);
        } else {
            // Reached by non-integral values of at least 10^7 or fractions below 10^-3, which
            // Double.toString writes with an exponent, e.g. "1.23456789E7".
            return expandExponent(Double.toString(num));
        }

    }

    private static final String repeatChar(int length, boolean zeros) {
        if (length <= 0) {
            return "";
        } else if (length <= chunkSize) {
            return (zeros ? NumberFormatter.zeros : spaces).substring(0, length);
        } else {
            // Longer runs are grown by doubling the 512-character chunk, then cut to length.
            StringBuilder sb = new StringBuilder(2 * length);
            sb.append(zeros ? NumberFormatter.zeros : spaces);
            for (; sb.length() < length;) {
                sb.append(sb);
            }
            return sb.substring(0, length);
        }
    }

    private static final String padAround(String s, String separator, boolean last, int before, int behind) {
        int len = s.length();
        int separatorPos = -1;
        int separatorLen = 0;
        if (separator != null && separator.length() > 0) {
            separatorPos = last ? s.lastIndexOf(separator) : s.indexOf(separator);
            separatorLen = separator.length();
        }
        // The leading pad is before minus the separator index. Without a separator, separatorPos
        // becomes len, so the trailing pad also reserves the point's column: "12" with 4 and 2
        // gets two spaces before and three after.
        return repeatChar(before - (separatorPos == -1 ? separatorPos = len : separatorPos), false)
                + s
                + repeatChar(behind - (len - (separatorPos + separatorLen)), false);
    }

    private static final int exponentOf(double d) {
        if (d == 0) {
            return 1;
        }
        double pos = Math.abs(d);
        if (pos >= 1) {
            if (pos < 10) {
                return 1;
            } else if (pos < 100) {
                return 2;
            } else if (pos < 1000) {
                return 3;
            } else if (pos < 10000) {
                return 4;
            } else if (pos < 100000) {
                return 5;
            } else if (pos < 1000000) {
                return 6;
            } else if (pos < 10000000) {
                return 7;
            } else if (pos < 100000000) {
                return 8;
            } else if (pos < 1000000000) {
                return 9;
            } else {
                return (int) Math.log10(pos) + 1;
            }
        } else if (pos >= 0.1) {
            return -1;
        } else if (pos >= 0.01) {
            return -2;
        } else if (pos >= 0.001) {
            return -3;
        } else if (pos >= 0.0001) {
            return -4;
        } else if (pos >= 0.00001) {
            return -5;
        } else if (pos >= 0.000001) {
            return -6;
        } else if (pos >= 0.0000001) {
            return -7;
        } else if (pos >= 0.00000001) {
            return -8;
        } else if (pos >= 0.000000001) {
            return -9;
        } else {
            // Below 10^-9 the result is log10 truncated toward zero, minus one; 5e-10 gives -9 - 1
            // = -10.
            return (int) Math.log10(pos) - 1;
        }
    }

    private static final String expandExponent(String axis) {
        int ePos0 = axis.indexOf('.');
        // Needs a digit before the '.' and one between '.' and 'E'; anything else is returned
        // unchanged.
        if (ePos0 < 1) {
            return axis;
        }
        int ePos = axis.indexOf('E');
        if (ePos < ePos0 + 2) {
            return axis;
        }
        StringBuilder b = new StringBuilder(64);

        if (axis.charAt(0) == '-') {
            b.append('-');
        }
        boolean zeroWritten = false;
        // shift counts the digits that belong before the point: the exponent plus the single
        // leading digit.
        int shift = Integer.parseInt(axis.substring(ePos + 1)) + 1;
        if (shift < 0) {
            // A negative shift means a fraction, written as "0." plus -shift zeros; "1.5E-5" has
            // shift -4 and becomes "0.0000" + "1" + "5" = "0.000015".
            b.append('0').append('.').append(zeros, 0, -shift);
            zeroWritten = true;
        }
        b.append(axis, ePos0 - 1, ePos0);
        // A bare "x.0" mantissa drops its zero, and ePos-- makes the zero count cover it: "1.0E10"
        // becomes "1" plus 11 - 2 + 1 = 10 zeros.
        if (ePos == ePos0 + 2 && axis.charAt(ePos0 + 1) == '0') {
            ePos--;
        } else if (!zeroWritten && ePos0 + shift < ePos) {
            b.append(axis, ePos0 + 1, ePos0 + shift);

            b.append('.').append(axis, ePos0 + shift, ePos);
            zeroWritten = true;
        } else {
            b.append(axis, ePos0 + 1, ePos);
        }
        if (!zeroWritten) {
            b.append(zeros, 0, shift - ePos + ePos0);
        }
        return b.toString();
    }

}
