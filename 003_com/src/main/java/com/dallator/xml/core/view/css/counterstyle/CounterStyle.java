/*
 * Builds one counter style from a map of CSS descriptor values and formats integers with it. The
 * main constructor parses the system descriptor into a CounterFormatter and then symbols or
 * additive symbols, ranges, negative signs, pad, prefix, suffix and fallback name, in that order,
 * each with its own default. A style that extends another is finished later by extend(), which
 * copies the parent's formatter kind, symbols and any descriptor the map leaves out. append()
 * wraps the formatter output in prefix and suffix. appendWithFallback() passes a list of visited
 * style names through the formatter so a chain of fallbacks stops repeating a name.
 */
package com.dallator.xml.core.view.css.counterstyle;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.util.css.CssValueUtil;
import com.dallator.w3c.dom.css.CSSValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class CounterStyle {

	private String			name;

	/**
	 * Descriptor map given to the main constructor; extend() reads it again to tell which
	 * descriptors this style sets itself, so it is null for a style built with the no-argument
	 * constructor.
	 */
	private Map<CssProperty, CSSValue>	properties;

	/**
	 * Formatter chosen by createType from the system type code; stays null when the code has no
	 * case there.
	 */
	private CounterFormatter type;

	private String[]		symbols;

	/**
	 * Weight to symbol, kept in declaration order; parseAdditiveSymbols only stores it when the
	 * weights strictly descend.
	 */
	private LinkedHashMap<Integer, String> additiveSymbols;

	/**
	 * Sorted by RangeComparator in normalizeRanges; containsValue depends on that order.
	 */
	private ArrayList<Range2>		ranges;

	private int					padLength;

	private String				padString;

	/**
	 * Two slots; parseNegative fills slot 0 with "-" whenever no string lands there, and slot 1
	 * may stay null.
	 */
	private String[]			negativeSigns	= new String[2];

	private String				prefix;

	private String				suffix;

	private CounterStyle				parent;

	private String				fallbackName;

	private CounterStyle				extended;

	private String				extendedName;	// containing the name of the descriptor this style extends, if any

	/**
	 * Style that appendWithFallback hands off to once this style's name is already in the visited
	 * list.
	 */
	private CounterStyle				fallback;

	private int					start			= 1;	// starting value to count with fixed system (179)

	public CounterStyle(String name, Map<CssProperty, CSSValue> properties, CounterStyle fallback) {
		super();
		this.name = name;
		this.properties = properties;
		this.fallback = fallback;
		// check if symbol, range, fallback, extends or system are valid
		if (!parseSystem(properties)) {
			if (type == null) {
				return;
			}
			// Type codes 520, 522 and 321 read the additive-symbols descriptor; every other code
			// reads plain symbols, and a failure of either renames the style "none" and skips the
			// remaining parsing.
			if (type.getCode() != 520 && type.getCode() != 522
					&& type.getCode() != 321) {
				if (!parseSymbols(properties)) {
					this.name = "none";
					return;
				}
			} else {
				if (!parseAdditiveSymbols(properties)) {
					this.name = "none";
					return;
				}
			}
		}
		parseRanges(properties);
		normalizeRanges();
		parseNegative(properties);
		parsePad(properties);
		parsePrefix(properties);
		parseSuffix(properties);
		parseFallback(properties);
	}

	public CounterStyle() {

	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public CounterStyle getParent() {
		return parent;
	}

	public void setParent(CounterStyle parent) {
		this.parent = parent;
	}

	public String getFallbackName() {
		return fallbackName;
	}

	public void setFallbackName(String fallbackName) {
		this.fallbackName = fallbackName;
	}

	public CounterStyle getExtended() {
		return extended;
	}

	public String getExtendedName() {
		return extendedName;
	}

	public void setExtendedName(String extendedName) {
		this.extendedName = extendedName;
	}

	public CounterFormatter getType() {
		return type;
	}

	public void setType(CounterFormatter type) {
		this.type = type;
	}

	public String[] getSymbols() {
		return symbols;
	}

	public void setSymbols(String[] symbols) {
		this.symbols = symbols;
	}

	public LinkedHashMap<Integer, String> getAdditiveSymbols() {
		return additiveSymbols;
	}

	public void setAdditiveSymbols(LinkedHashMap<Integer, String> additiveSymbols) {
		this.additiveSymbols = additiveSymbols;
	}

	public ArrayList<Range2> getRanges() {
		return ranges;
	}

	public void setRanges(ArrayList<Range2> ranges) {
		this.ranges = ranges;
	}

	public int getPadLength() {
		return padLength;
	}

	public void setPadLength(int padLength) {
		this.padLength = padLength;
	}

	public String getPadString() {
		return padString;
	}

	public void setPadString(String padString) {
		this.padString = padString;
	}

	public String[] getNegativeSigns() {
		return negativeSigns;
	}

	public void setNegativeSigns(String[] negativeSigns) {
		this.negativeSigns = negativeSigns;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public void setFallback(CounterStyle fallback) {
		this.fallback = fallback;
	}

	public short getTypeCode() {
		return type.getCode();
	}

	/**
	 * Takes the formatter kind from the extended style, keeping the start offset when its code is
	 * 179, and shares its symbol array or additive map by reference. Descriptors absent from this
	 * style's own map are then taken from the extended style, so a local pad, range, negative,
	 * prefix or suffix wins.
	 */
	public void extend(CounterStyle extended) {
		this.extended = extended;
		extendedName = extended.getName();
		CounterFormatter extendedType = extended.getType();
		if (extendedType.getCode() == 179) {
			type = createType(((CounterFormatter.FixedSystem) extendedType).getOffset(), extendedType.getCode(), false);
		} else {
			type = createType(0, extendedType.getCode(), false);
		}
		if (type.getCode() == 520 || type.getCode() == 522
				|| type.getCode() == 321) {
			additiveSymbols = extended.getAdditiveSymbols();
		} else {
			symbols = extended.getSymbols();
		}
		if (properties.get(CssProperty.RANGE) == null) {
			ranges = extended.getRanges();
		}
		if (properties.get(CssProperty.PAD) == null) {
			padLength = extended.getPadLength();
			padString = extended.getPadString();
		}
		if (properties.get(CssProperty.NEGATIVE) == null) {
			negativeSigns = extended.getNegativeSigns();
		}
		if (properties.get(CssProperty.PREFIX) == null) {
			prefix = extended.getPrefix();
		}
		if (properties.get(CssProperty.SUFFIX) == null) {
			suffix = extended.getSuffix();
		}
	}

	/**
	 * Every entry must be a string; one non-string entry clears the symbols and fails the whole
	 * list, and a missing descriptor also returns false.
	 */
	private boolean parseSymbols(Map<CssProperty, CSSValue> properties) {
		CSSValueImpl val = (CSSValueImpl)properties.get(CssProperty.SYMBOLS);
		if (val != null) {
			int valueCount = CssValueUtil.getValueCount(val);
			String[] symbols = new String[valueCount];
			for (int i = 0; i < valueCount; i++) {
				CSSValueImpl singleVal = CssValueUtil.getValueAt(val, i);
				if (!singleVal.isString()) {
					this.symbols = null;
					return false;
				}
				symbols[i] = singleVal.getStringValue();
			}
			this.symbols = symbols;
			return true;
		}
		return false;
	}

	/**
	 * Values are read in start/end pairs, so "1 5 10 20" gives the ranges 1..5 and 10..20. A
	 * missing descriptor or an odd count yields the single range given by the formatter's own
	 * bounds, and yields nothing when the type is null.
	 */
	private void parseRanges(Map<CssProperty, CSSValue> properties) {
		CSSValueImpl val = (CSSValueImpl)properties.get(CssProperty.RANGE);
		if (val == null || CssValueUtil.getValueCount(val) % 2 != 0) {
			if (type != null) {
				ranges = new ArrayList<>();
				ranges.add(new Range2(type.getLowerBound(), type.getUpperBound()));
			}
			return;
		}
		ranges = new ArrayList<>(CssValueUtil.getValueCount(val));
		// A non-primitive value leaves its bound at 0; a string whose numerical value is 523 maps
		// to Integer.MIN_VALUE + 1 for a start and Integer.MAX_VALUE for an end.
		for (int i = 0; i < CssValueUtil.getValueCount(val); i += 2) {
			int start = 0;
			int end = 0;

			// check start of range
			CSSValueImpl singleVal = CssValueUtil.getValueAt(val, i);
			if (singleVal.isPrimitiveValue()) {
				if (singleVal.isNumber()) {
					start = (int)singleVal.getFloatValue((short) 1);
				} else if (singleVal.isString() && singleVal.getNumericalStringValue() == 523) {
					start = Integer.MIN_VALUE + 1;
				} else {
					// otherwise the lower bound of the system is used
					start = type.getLowerBound();
				}
			}
			// ... and of range
			singleVal = CssValueUtil.getValueAt(val, i + 1);
			if (singleVal.isPrimitiveValue()) {
				if (singleVal.isNumber()) {
					end = (int)singleVal.getFloatValue((short) 1);
				} else if (singleVal.isString() && singleVal.getNumericalStringValue() == 523) {
					end = Integer.MAX_VALUE;
				} else {
					// otherwise the upper bound of the system is used
					end = type.getUpperBound();
				}
			}
			// A reversed pair discards the pairs gathered so far and puts the formatter's full
			// bounds in their place; the loop still goes on, so later pairs are added after it.
			if (start > end) {
				ranges.clear();
				ranges.add(new Range2(type.getLowerBound(), type.getUpperBound()));
			} else {
				// everything's fine, add range
				ranges.add(new Range2(start, end));
			}
		}
	}

	/**
	 * Up to two string values fill the sign slots by position; non-string entries leave their slot
	 * as it was, and more than two values fall back to a "-" in slot 0.
	 */
	private void parseNegative(Map<CssProperty, CSSValue> properties) {
		CSSValueImpl val = (CSSValueImpl)properties.get(CssProperty.NEGATIVE);
		int valueCount = CssValueUtil.getValueCount(val);
		if (val == null || valueCount > 2) {
			// default "-" for negative signs
			negativeSigns[0] = "-";
			return;
		}
		for (int i = 0; i < CssValueUtil.getValueCount(val); i++) {
			CSSValueImpl singleVal = CssValueUtil.getValueAt(val, i);
			if (singleVal.isString()) {
				negativeSigns[i] = singleVal.getStringValue();
			}
		}
		// prefix is required
		if (negativeSigns[0] == null) {
			negativeSigns[0] = "-";
		}
	}

	/**
	 * Needs exactly a number followed by a string; anything else resets to no padding. A negative
	 * length is clamped to 0.
	 */
	private void parsePad(Map<CssProperty, CSSValue> properties) {
		CSSValueImpl val = (CSSValueImpl)properties.get(CssProperty.PAD);
		if (val == null || CssValueUtil.getValueCount(val) != 2) {
			padLength = 0;
			padString = "";
			return;
		}

		CSSValueImpl singleVal = CssValueUtil.getValueAt(val, 0);
		CSSValueImpl padVal = CssValueUtil.getValueAt(val, 1);
		if (!singleVal.isNumber() || !padVal.isString()) {
			padLength = 0;
			padString = "";
			return;
		}
		int length = singleVal.getIntegerValue(0);
		// padLength is not allowed to be smaller than 0
		if (length >= 0) {
			padLength = length;
		} else {
			padLength = 0;
		}
		padString = padVal.getStringValue();

		// expand padString, if smaller than length
		StringBuilder builder = new StringBuilder();
		builder.append(padString);
		do {
			builder.append(builder);
		} while (builder.length() > 0 && builder.length() < padLength);
		padString = builder.toString();
	}

	private void parsePrefix(Map<CssProperty, CSSValue> properties) {
		CSSValueImpl val = (CSSValueImpl)properties.get(CssProperty.PREFIX);
		if (val == null || !val.isString()) {
			prefix = "";
			return;
		}
		prefix = val.getStringValue();
	}

	private void parseSuffix(Map<CssProperty, CSSValue> properties) {
		CSSValueImpl val = (CSSValueImpl)properties.get(CssProperty.SUFFIX);
		if (val == null || !val.isString()) {
			suffix = ".";
			return;
		}
		suffix = val.getStringValue();
	}

	/**
	 * Values come in weight/symbol pairs; an odd count or a non-integer weight fails, and a
	 * non-string symbol is stored as "". A repeated weight overwrites the earlier symbol but keeps
	 * the earlier position in the map.
	 */
	private boolean parseAdditiveSymbols(Map<CssProperty, CSSValue> properties) {
		CSSValueImpl val = (CSSValueImpl)properties.get(CssProperty.ADDITIVE_SYMBOLS);
		if (val != null) {
			LinkedHashMap<Integer, String> syms = new LinkedHashMap<>();
			int valueCount = CssValueUtil.getValueCount(val);
			if (valueCount % 2 != 0) {
				// invalid number of additive symbols
				return false;
			}
			for (int i = 0; i < valueCount; i += 2) {
				CSSValueImpl singleVal = CssValueUtil.getValueAt(val, i);
				if (singleVal.isInteger()) {
					int weight = singleVal.getIntegerValue(0);
					CSSValueImpl symbolVal = CssValueUtil.getValueAt(val, i + 1);
					String symbol = "";
					if (symbolVal.isString()) {
						symbol = symbolVal.getStringValue();
					}
					syms.put(weight, symbol);
				} else {
					// additive symbols map requires int-key
					return false;
				}
			}
			// Weights must strictly descend in declared order: "10 X 5 V 1 I" passes, "1 I 5 V"
			// fails. Because old starts at Integer.MAX_VALUE, a weight equal to Integer.MAX_VALUE
			// also fails.
			int old = Integer.MAX_VALUE;
			Iterator<Entry<Integer, String>> setIter = syms.entrySet().iterator();
			while (setIter.hasNext()) {
				Entry<Integer, String> entry = setIter.next();
				int weight = entry.getKey();
				if (old > weight) {
					old = weight;
				} else {
					// weight has to descend
					return false;
				}
			}
			additiveSymbols = syms;
			return true;
		}
		return false;
	}

	private void parseFallback(Map<CssProperty, CSSValue> properties) {
		CSSValueImpl val = (CSSValueImpl)properties.get(CssProperty.FALLBACK);
		if (val == null || !val.isString()) {
			fallbackName = "decimal";
			return;
		}
		fallbackName = val.getStringValue();

	}

	/**
	 * Reads this.properties, so the constructor has to assign the field before calling it. A
	 * second value is used only for code 521, where a string names the style being extended, or
	 * for code 179, where an integer replaces start.
	 */
	private boolean parseSystem(Map<CssProperty, CSSValue> properties) {
		CSSValueImpl systemVal = (CSSValueImpl)this.properties.get(CssProperty.SYSTEM);
		CSSValueImpl systemNameVal = CssValueUtil.getValueAt(systemVal, 0);
		short systemName = systemNameVal.getNumericalStringValue();
		String extended = null;
		boolean extending = false;
		int valueCount = CssValueUtil.getValueCount(systemVal);
		if (valueCount == 2 && systemName == 521) {
			CSSValueImpl extendedVal = CssValueUtil.getValueAt(systemVal, 1);
			if (extendedVal.isString()) {
				extended = extendedVal.getStringValue();
				extending = true;
			}
		}
		// check for fixed system starting value
		else if (valueCount == 2 && systemName == 179) {
			CSSValueImpl fixedVal = CssValueUtil.getValueAt(systemVal, 1);
			if (fixedVal.isInteger()) {
				start = fixedVal.getIntegerValue(1);
			}
		}
		extendedName = extended;
		short systemTypeCode = 0;
		if (systemNameVal.isString()) {
			systemTypeCode = systemNameVal.getNumericalStringValue();
		}
		// A non-string system value leaves the code at 0, which renames the style "none" and
		// returns true, so the constructor skips symbol parsing with type still null.
		if (systemTypeCode == 0) {
			name = "none";
			return true;
		}
		type = createType(start, systemTypeCode, extending);
		return extending;
	}

	/**
	 * Maps a system type code to its formatter; start is used only for code 179. For an unknown
	 * code, a non-extending style is renamed "none", while an extending one keeps its name, and
	 * both get null.
	 */
	private CounterFormatter createType(int start, short typeCode, boolean extending) {
		CounterFormatter type = null;
		switch (typeCode) {
			case (516): {
				type = new CounterFormatter.CyclicSystem();
				break;
			}
			case (517): {
				type = new CounterFormatter.NumericSystem();
				break;
			}
			case (518): {
				type = new CounterFormatter.AlphabeticSystem();
				break;
			}
			case (519): {
				type = new CounterFormatter.SymbolicSystem();
				break;
			}
			case (179): {
				type = new CounterFormatter.FixedSystem(start);
				break;
			}
			case (520): {
				type = new CounterFormatter.AdditiveSystem();
				break;
			}
			case (321): {
				type = new CounterFormatter.EthiopicSystem();
				break;
			}
			case (322): {
				type = new CounterFormatter.EnglishSpellOut(false);
				break;
			}
			case (323): {
				type = new CounterFormatter.FrenchSpellOut();
				break;
			}
			case (324): {
				type = new CounterFormatter.GermanSpellOut();
				break;
			}
			case (285): {
				type = new CounterFormatter.ChineseSystem(false);
				break;
			}
			case (286): {
				type = new CounterFormatter.ChineseSystem(true);
				break;
			}
			case (325): {
				type = new CounterFormatter.EnglishSpellOut(true);
				break;
			}
			default: {
				if (!extending) {
					name = "none";
				}
				return null;
			}
		}
		return type;
	}

	/**
	 * Sorts by start, then end, and compares each range with the one before it: a range ending
	 * inside its predecessor is dropped, and an overlapping one is merged into it, so 1..5 and
	 * 3..9 become 1..9.
	 */
	private void normalizeRanges() {
		if (ranges != null) {
			Collections.sort(ranges, new RangeComparator());
			for (int i = 1; i < ranges.size(); i++) {
				Range2 r2 = ranges.get(i);
				Range2 r1 = ranges.get(i - 1);
				if (r2.getStart() <= r1.getEnd()) {
					if (r2.getEnd() < r1.getEnd()) {
						ranges.remove(i);
					} else {
						ranges.remove(i);
						ranges.remove(i - 1);
						ranges.add(i - 1, r1.merge(r2));
					}

				}
			}
		}
	}

	/**
	 * With one range this is a plain bounds check. With several, the walk stops at the first range
	 * whose start is above the value, which only gives the right answer on the sorted list
	 * normalizeRanges leaves.
	 */
	public boolean containsValue(int value) {
		if (ranges.size() == 1) {
			return ranges.get(0).contains(value);
		} else {
			Iterator<Range2> valIterator = ranges.iterator();
			while (valIterator.hasNext()) {
				Range2 next = valIterator.next();
				if (value < next.getStart()) {
					return false;
				} else if (value <= next.getEnd()) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Prefix and suffix are written only when append is true; the formatter gets a fresh visited
	 * list, so the fallback chain starts empty on each call.
	 */
	public boolean append(StringBuilder appendString, int value, boolean append) {
		boolean success;
		// Integer.MIN_VALUE is not supported
		if (value == Integer.MIN_VALUE) {
			return false;
		}
		if (append) {
			appendString.append(prefix);
		}
		success = type.format(appendString, value, new ArrayList<String>(), this);
		if (append) {
			appendString.append(suffix);
		}
		return success;
	}

	/**
	 * A name already in visited sends the value to the fallback style without formatting here;
	 * otherwise the name is recorded before this style's formatter runs, so a style reached twice
	 * hands off on the second visit.
	 */
	boolean appendWithFallback(StringBuilder appendString, int value, List<String> visited) {
		if (visited.contains(name)) {
			return fallback.appendWithFallback(appendString, value, visited);
		} else {
			visited.add(name);
			return type.format(appendString, value, visited, this);
		}
	}

	/**
	 * Inclusive integer interval; getters box the bounds, so comparisons in this file go through
	 * intValue().
	 */
	public class Range2 {

		private int	start;

		private int	end;

		public Range2(Integer start, Integer end) {
			this.start = start;
			this.end = end;
		}

		/**
		 * Returns null for disjoint ranges and the containing range itself for a strict
		 * containment. Otherwise it spans both: 1..5 merged with 3..9 gives 1..9, and 3..9 merged
		 * with 1..5 also gives 1..9.
		 */
		public Range2 merge(Range2 range) {
			Range2 merged = null;
			if (getEnd().intValue() < range.getStart().intValue() || range.getEnd().intValue() < getStart().intValue()) {
				merged = null;
			} else if (getStart().intValue() > range.getStart().intValue() && getEnd().intValue() < range.getEnd().intValue()) {
				merged = range;
			} else if (range.getStart().intValue() > getStart().intValue() && range.getEnd().intValue() < getEnd().intValue()) {
				merged = this;
			} else if ((getStart().intValue() <= range.getStart().intValue() && getEnd().intValue() <= range.getEnd().intValue())) {
				merged = new Range2(getStart(), range.getEnd());
			} else if (getStart().intValue() >= range.getStart().intValue() && getEnd().intValue() >= range.getEnd().intValue()) {
				merged = new Range2(range.getStart(), this.getEnd());
			}
			return merged;
		}

		public boolean contains(int value) {
			return value >= start && value <= end;
		}

		/**
		 * True when either endpoint of one range lies inside the other, which covers partial
		 * overlap and containment in both directions.
		 */
		public boolean overlaps(Range2 otherRange) {

			return contains(otherRange.getStart().intValue()) || contains(otherRange.getEnd().intValue()) || otherRange.contains(this.getStart().intValue()) || otherRange.contains(this.getEnd());
		}

		public Integer getStart() {
			return start;
		}

		public Integer getEnd() {
			return end;
		}

		public void setStart(Integer start) {
			this.start = start;
		}

		public void setEnd(Integer end) {
			this.end = end;
		}

		public String toString() {
			return "Start: " + start + " " + "End: " + end;
		}

	}

	class RangeComparator implements Comparator<Range2> {

		/**
		 * Orders by start ascending, then by end ascending; only identical bounds compare as 0.
		 */
		public int compare(Range2 r1, Range2 r2) {
			if (r1.getStart().intValue() == r2.getStart().intValue() && r1.getEnd().intValue() == r2.getEnd().intValue()) {
				return 0;
			} else if (r1.getStart().intValue() < r2.getStart().intValue()) {
				return -1;
			}
			// range only smaller, if end-point is smaller, since starts are
			// equal
			else if (r1.getStart().intValue() == r2.getStart().intValue() && r1.getEnd().intValue() < r2.getEnd().intValue()) {
				return -1;
			} else {
				return 1;
			}

		}
	}
}
