/*
 * Builds a new CounterStyle for a counter-style name and fills in its formatter system, its
 * symbols or additive symbols, its prefix and suffix, its padding, its negative signs, its value
 * ranges and, for most cases, a fallback name. Each call creates its own style, range list and
 * additive map, so nothing is cached or shared between calls or callers. Formatting happens in the
 * CounterFormatter system objects set here, which read what the setters store.
 */
package com.dallator.xml.core.view.css.counterstyle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CounterStyleFactory {
    /**
     * Fallback name shared by all four Chinese styles. The other cases that set a fallback use the
     * literal "decimal" instead.
     */
    private static final String CJK_DECIMAL_STYLE = "cjk-decimal";

    // Builds one of the predefined counter styles; unknown names yield an empty style.
    public static CounterStyle getCounterStyle(String name) {
        // Fresh objects on every call, so a caller may change the returned style without affecting
        // later lookups.
        CounterStyle counterStyle = new CounterStyle();
        ArrayList<CounterStyle.Range2> ranges = new ArrayList<>();
        // A LinkedHashMap keeps insertion order, so the additive symbols stay in the order they
        // are put, from the largest value down. The spelled-out styles receive this map still
        // empty.
        LinkedHashMap<Integer, String> additives = new LinkedHashMap<>();
        // Lower-casing with the default locale makes matching ignore case, so "Decimal" selects
        // the decimal case. A null name throws NullPointerException here.
        switch (name.toLowerCase()) {
            case "disc":
                counterStyle.setName("disc");
                // A cyclic system given a single symbol has only that one symbol to cycle through.
                counterStyle.setType(new CounterFormatter.CyclicSystem());
                counterStyle.setSymbols(new String[]{"\u2022"});
                // Unlike decimal, the marker gets no suffix after the symbol.
                counterStyle.setSuffix("");
                counterStyle.setPrefix("");
                counterStyle.setPadLength(0);
                counterStyle.setPadString("");
                counterStyle.setNegativeSigns(new String[]{"-", null});
                // Range2 is an inner class, so it is created through the style instance. A range
                // spanning the whole int domain leaves no value outside it, which is why this case
                // sets no fallback.
                ranges.add(counterStyle.new Range2(Integer.MIN_VALUE, Integer.MAX_VALUE));
                counterStyle.setRanges(ranges);
                break;

            case "decimal":
                counterStyle.setName("decimal");
                counterStyle.setType(new CounterFormatter.NumericSystem());
                // The symbol at index i is the digit with value i, so symbols[7] is "7". The
                // numeric system relies on this order.
                counterStyle.setSymbols(new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"});
                // The suffix follows the rendered number, so 12 comes out as "12.".
                counterStyle.setSuffix(".");
                counterStyle.setPrefix("");
                counterStyle.setPadLength(0);
                counterStyle.setPadString("");
                counterStyle.setNegativeSigns(new String[]{"-", null});
                ranges.add(counterStyle.new Range2(Integer.MIN_VALUE, Integer.MAX_VALUE));
                counterStyle.setRanges(ranges);
                break;

            // The flag passed to ChineseSystem is true for both informal cases and false for both
            // formal cases. The two informal cases build identical additive tables and differ only
            // in the negative sign.
            case "trad-chinese-informal":
                counterStyle.setName("trad-chinese-informal");
                counterStyle.setType(new CounterFormatter.ChineseSystem(true));
                // The keys are the place values 1000, 100 and 10, followed by the digits 9 down to
                // 0. Together they reach 9999, the limit of the range set below.
                additives.put(1000, "\u5343");
                additives.put(100, "\u767e");
                additives.put(10, "\u5341");
                additives.put(9, "\u4e5d");
                additives.put(8, "\u516b");
                additives.put(7, "\u4e03");
                additives.put(6, "\u516d");
                additives.put(5, "\u4e94");
                additives.put(4, "\u56db");
                additives.put(3, "\u4e09");
                additives.put(2, "\u4e8c");
                additives.put(1, "\u4e00");
                additives.put(0, "\u96f6");
                counterStyle.setAdditiveSymbols(additives);
                // All four Chinese styles use this same suffix and an empty prefix.
                counterStyle.setSuffix("\u3001");
                counterStyle.setPrefix("");
                counterStyle.setPadLength(0);
                counterStyle.setPadString("");
                // The traditional and simplified variants differ here in their negative sign.
                counterStyle.setNegativeSigns(new String[]{"\u8ca0", null});
                // Values from -9999 to 9999 lie inside the range. A value such as 10000 lies
                // outside it, and the fallback name set next is stored for that case.
                ranges.add(counterStyle.new Range2(-9999, 9999));
                counterStyle.setRanges(ranges);
                counterStyle.setFallbackName(CJK_DECIMAL_STYLE);
                break;

            case "trad-chinese-formal":
                counterStyle.setName("trad-chinese-formal");
                // The formal variant uses a different symbol set for every key except 0, and
                // passes false to ChineseSystem.
                counterStyle.setType(new CounterFormatter.ChineseSystem(false));
                additives.put(1000, "\u4edf");
                additives.put(100, "\u4f70");
                additives.put(10, "\u62fe");
                additives.put(9, "\u7396");
                additives.put(8, "\u634c");
                additives.put(7, "\u67d2");
                additives.put(6, "\u9678");
                additives.put(5, "\u4f0d");
                additives.put(4, "\u8086");
                additives.put(3, "\u53c3");
                additives.put(2, "\u8cb3");
                additives.put(1, "\u58f9");
                additives.put(0, "\u96f6");
                counterStyle.setAdditiveSymbols(additives);
                counterStyle.setSuffix("\u3001");
                counterStyle.setPrefix("");
                counterStyle.setPadLength(0);
                counterStyle.setPadString("");
                counterStyle.setNegativeSigns(new String[]{"\u8ca0", null});
                ranges.add(counterStyle.new Range2(-9999, 9999));
                counterStyle.setRanges(ranges);
                counterStyle.setFallbackName(CJK_DECIMAL_STYLE);
                break;

            case "simp-chinese-informal":
                counterStyle.setName("simp-chinese-informal");
                // Apart from the name and the negative sign below, this case is identical to
                // trad-chinese-informal.
                counterStyle.setType(new CounterFormatter.ChineseSystem(true));
                additives.put(1000, "\u5343");
                additives.put(100, "\u767e");
                additives.put(10, "\u5341");
                additives.put(9, "\u4e5d");
                additives.put(8, "\u516b");
                additives.put(7, "\u4e03");
                additives.put(6, "\u516d");
                additives.put(5, "\u4e94");
                additives.put(4, "\u56db");
                additives.put(3, "\u4e09");
                additives.put(2, "\u4e8c");
                additives.put(1, "\u4e00");
                additives.put(0, "\u96f6");
                counterStyle.setAdditiveSymbols(additives);
                counterStyle.setSuffix("\u3001");
                counterStyle.setPrefix("");
                counterStyle.setPadLength(0);
                counterStyle.setPadString("");
                counterStyle.setNegativeSigns(new String[]{"\u8d1f", null});
                ranges.add(counterStyle.new Range2(-9999, 9999));
                counterStyle.setRanges(ranges);
                counterStyle.setFallbackName(CJK_DECIMAL_STYLE);
                break;

            case "simp-chinese-formal":
                counterStyle.setName("simp-chinese-formal");
                // Compared with trad-chinese-formal, this table differs only at keys 6, 3 and 2,
                // and its negative sign is the simplified one.
                counterStyle.setType(new CounterFormatter.ChineseSystem(false));
                additives.put(1000, "\u4edf");
                additives.put(100, "\u4f70");
                additives.put(10, "\u62fe");
                additives.put(9, "\u7396");
                additives.put(8, "\u634c");
                additives.put(7, "\u67d2");
                additives.put(6, "\u9646");
                additives.put(5, "\u4f0d");
                additives.put(4, "\u8086");
                additives.put(3, "\u53c1");
                additives.put(2, "\u8d30");
                additives.put(1, "\u58f9");
                additives.put(0, "\u96f6");
                counterStyle.setAdditiveSymbols(additives);
                counterStyle.setSuffix("\u3001");
                counterStyle.setPrefix("");
                counterStyle.setPadLength(0);
                counterStyle.setPadString("");
                counterStyle.setNegativeSigns(new String[]{"\u8d1f", null});
                ranges.add(counterStyle.new Range2(-9999, 9999));
                counterStyle.setRanges(ranges);
                counterStyle.setFallbackName(CJK_DECIMAL_STYLE);
                break;

            case "ethiopic-numeric":
                counterStyle.setName("ethiopic-numeric");
                counterStyle.setType(new CounterFormatter.EthiopicSystem());
                // The tens run from 90 down to 10 and the units from 9 down to 1. There is no
                // entry for 0.
                additives.put(90, "\u137a");
                additives.put(80, "\u1379");
                additives.put(70, "\u1378");
                additives.put(60, "\u1377");
                additives.put(50, "\u1376");
                additives.put(40, "\u1375");
                additives.put(30, "\u1374");
                additives.put(20, "\u1373");
                additives.put(10, "\u1372");
                additives.put(9, "\u1371");
                additives.put(8, "\u1370");
                additives.put(7, "\u136f");
                additives.put(6, "\u136e");
                additives.put(5, "\u136d");
                additives.put(4, "\u136c");
                additives.put(3, "\u136b");
                additives.put(2, "\u136a");
                additives.put(1, "\u1369");
                counterStyle.setAdditiveSymbols(additives);
                // This style is the only one whose suffix is two characters, a slash followed by a
                // space.
                counterStyle.setSuffix("/ ");
                counterStyle.setPrefix("");
                counterStyle.setPadLength(0);
                counterStyle.setPadString("");
                counterStyle.setNegativeSigns(new String[]{"", null});
                // The range starts at 1, so 0 and every negative value fall outside it. Such
                // values are left to the "decimal" fallback set below.
                ranges.add(counterStyle.new Range2(1, Integer.MAX_VALUE));
                counterStyle.setRanges(ranges);
                counterStyle.setFallbackName("decimal");
                break;

            case "-ro-spelled-out-de":
                counterStyle.setName("-ro-spelled-out-de");
                // The spelled-out styles define no symbols. They set only the formatter type, the
                // still-empty additive map, empty affixes, a full int range and a "decimal"
                // fallback.
                counterStyle.setType(new CounterFormatter.GermanSpellOut());
                counterStyle.setAdditiveSymbols(additives);
                counterStyle.setSuffix("");
                counterStyle.setPrefix("");
                counterStyle.setPadLength(0);
                counterStyle.setPadString("");
                counterStyle.setNegativeSigns(new String[]{"", null});
                ranges.add(counterStyle.new Range2(Integer.MIN_VALUE, Integer.MAX_VALUE));
                counterStyle.setRanges(ranges);
                counterStyle.setFallbackName("decimal");
                break;

            case "-ro-spelled-out-en":
                counterStyle.setName("-ro-spelled-out-en");
                // This is the same formatter class as the ordinal case below, constructed with
                // false where that case passes true.
                counterStyle.setType(new CounterFormatter.EnglishSpellOut(false));
                counterStyle.setAdditiveSymbols(additives);
                counterStyle.setSuffix("");
                counterStyle.setPrefix("");
                counterStyle.setPadLength(0);
                counterStyle.setPadString("");
                counterStyle.setNegativeSigns(new String[]{"", null});
                ranges.add(counterStyle.new Range2(Integer.MIN_VALUE, Integer.MAX_VALUE));
                counterStyle.setRanges(ranges);
                counterStyle.setFallbackName("decimal");
                break;

            case "-ro-spelled-out-en-ordinal":
                counterStyle.setName("-ro-spelled-out-en-ordinal");
                counterStyle.setType(new CounterFormatter.EnglishSpellOut(true));
                counterStyle.setAdditiveSymbols(additives);
                counterStyle.setSuffix("");
                counterStyle.setPrefix("");
                counterStyle.setPadLength(0);
                counterStyle.setPadString("");
                counterStyle.setNegativeSigns(new String[]{"", null});
                ranges.add(counterStyle.new Range2(Integer.MIN_VALUE, Integer.MAX_VALUE));
                counterStyle.setRanges(ranges);
                counterStyle.setFallbackName("decimal");
                break;

            case "-ro-spelled-out-fr":
                counterStyle.setName("-ro-spelled-out-fr");
                counterStyle.setType(new CounterFormatter.FrenchSpellOut());
                counterStyle.setAdditiveSymbols(additives);
                counterStyle.setSuffix("");
                counterStyle.setPrefix("");
                counterStyle.setPadLength(0);
                counterStyle.setPadString("");
                counterStyle.setNegativeSigns(new String[]{"", null});
                ranges.add(counterStyle.new Range2(Integer.MIN_VALUE, Integer.MAX_VALUE));
                counterStyle.setRanges(ranges);
                counterStyle.setFallbackName("decimal");
                break;
        }

        // When no case matches, the style is returned without any setter applied, and the local
        // range list and additive map are discarded.
        return counterStyle;
    }
}
