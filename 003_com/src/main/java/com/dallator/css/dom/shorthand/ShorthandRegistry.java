/*
 * Maps every shorthand property to the processor that expands it into longhands and serializes it
 * back. processShorthand is the common expansion path. It builds a ShorthandContext, handles
 * CSS-wide keywords and values still awaiting substitution, and otherwise lets the processor fill
 * one value per longhand or mark the context invalid. expandValues turns that result into computed
 * values, and expandProperty turns it into declared properties. shorthandValueFrom goes the other
 * way, returning a shared CSS-wide keyword or the processor's serialization.
 */
package com.dallator.css.dom.shorthand;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssKeywords;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.AbstractCSSNode;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.CssValueExt;
import com.dallator.css.dom.CssValueFactory;
import com.dallator.css.dom.CssValueSubstituter;
import com.dallator.css.dom.Property;
import com.dallator.css.dom.PropertyInterface;
import com.dallator.css.dom.StyleValueFactory;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.css.dom.declarations.ValueFactoryImpl;
import com.dallator.css.dom.support.InitialValues2;
import com.dallator.css.properties.CssPropertyValidator;
import com.dallator.w3c.dom.css.CSSStyleDeclaration;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.function.Function;

public class ShorthandRegistry {

	/**
	 * expandProperty uses this shared factory, so every value it stores must come out of it.
	 */
	private static final CssValueFactory factory = CssValueFactory.INSTANCE;

	/**
	 * The map is built once when the class is initialized and cannot be modified afterwards.
	 */
	public static final Map<CssProperty, ShorthandProcessor> processors = buildProcessors();

	/**
	 * Each processor is keyed by its own getShorthand(), so registering a second processor for the
	 * same property replaces the first.
	 */
	private static Map<CssProperty, ShorthandProcessor> buildProcessors() {
		Map<CssProperty, ShorthandProcessor> result = new EnumMap<CssProperty, ShorthandProcessor>(CssProperty.class);
		registerProcessor(new AllProcessor(), result);
		registerProcessor(new TextAlignShorthand(), result);
		registerProcessor(new TextDecorationProcessor(), result);
		registerProcessor(new BorderShorthand(), result);
		registerProcessor(new BorderSideShorthand(CssProperty.BORDER_TOP), result);
		registerProcessor(new BorderSideShorthand(CssProperty.BORDER_RIGHT), result);
		registerProcessor(new BorderSideShorthand(CssProperty.BORDER_BOTTOM), result);
		registerProcessor(new BorderSideShorthand(CssProperty.BORDER_LEFT), result);
		registerProcessor(new BorderSideShorthand(CssProperty.OUTLINE), result);

		// border-width|style|color are special variants of the 4-sides shorthand
		registerProcessor(new BorderSidesHandler(CssProperty.BORDER_WIDTH, (short) 0), result);
		registerProcessor(new BorderSidesHandler(CssProperty.BORDER_STYLE, (short) 1), result);
		registerProcessor(new BorderSidesHandler(CssProperty.BORDER_COLOR, (short) 2), result);
		registerProcessor(new BorderSidesHandler(CssProperty.MARGIN, (short) 4), result);
		registerProcessor(new BorderSidesHandler(CssProperty.PADDING, (short) 5), result);

		registerProcessor(new BorderRadiusShorthand(), result);
		registerProcessor(new BackgroundShorthand(), result);
		registerProcessor(new FontProcessor(), result);
		registerProcessor(new FontSynthesisProcessor(), result);
		registerProcessor(new ListStyleShorthand(), result);

		// Prefixed and standard property variants each need their own registration, even when they
		// share a processor class.
		registerProcessor(new BorderSideShorthand(CssProperty.RO_COLUMN_RULE), result);
		registerProcessor(new BorderSideShorthand(CssProperty.COLUMN_RULE), result);
		registerProcessor(new NumericValueHandler(CssProperty.RO_COLUMNS), result);
		registerProcessor(new NumericValueHandler(CssProperty.COLUMNS), result);

		registerProcessor(new UniformProperty(CssProperty.WORD_WRAP), result);
		registerProcessor(new BreakProcessor(CssProperty.PAGE_BREAK_BEFORE), result);
		registerProcessor(new BreakProcessor(CssProperty.PAGE_BREAK_AFTER), result);
		registerProcessor(new BreakProcessor(CssProperty.PAGE_BREAK_INSIDE), result);

		registerProcessor(new FlexFlowProcessor(), result);
		registerProcessor(new FlexProperty(), result);

		registerProcessor(GridProperty.grid(), result);
		registerProcessor(GridProperty.gridTemplate(), result);
		registerProcessor(GridProperty.gridColumn(), result);
		registerProcessor(GridProperty.gridRow(), result);
		registerProcessor(GridProperty.gridArea(), result);

		registerProcessor(new MultiValueProcessor(CssProperty.GAP), result);
		registerProcessor(new MultiValueProcessor(CssProperty.GRID_GAP), result);

		registerProcessor(new PlaceProcessor(CssProperty.PLACE_CONTENT), result);
		registerProcessor(new PlaceProcessor(CssProperty.PLACE_ITEMS), result);
		registerProcessor(new PlaceProcessor(CssProperty.PLACE_SELF), result);

		registerProcessor(new AnchorMarkerHandler(), result);
		registerProcessor(new UniformProperty(CssProperty.RO_PDF_BOOKMARK_LEVEL), result);
		registerProcessor(new UniformProperty(CssProperty.OVERFLOW), result);

		registerProcessor(new BorderSideShorthand(CssProperty.RO_BORDER_BLOCK_START), result);
		registerProcessor(new BorderSideShorthand(CssProperty.BORDER_BLOCK_START), result);

		registerProcessor(new BorderSideShorthand(CssProperty.RO_BORDER_INLINE_END), result);
		registerProcessor(new BorderSideShorthand(CssProperty.BORDER_INLINE_END), result);

		registerProcessor(new BorderSideShorthand(CssProperty.RO_BORDER_BLOCK_END), result);
		registerProcessor(new BorderSideShorthand(CssProperty.BORDER_BLOCK_END), result);

		registerProcessor(new BorderSideShorthand(CssProperty.RO_BORDER_INLINE_START), result);
		registerProcessor(new BorderSideShorthand(CssProperty.BORDER_INLINE_START), result);


		registerProcessor(new PairValueHandler(CssProperty.INSET_BLOCK), result);
		registerProcessor(new PairValueHandler(CssProperty.MARGIN_BLOCK), result);
		registerProcessor(new PairValueHandler(CssProperty.PADDING_BLOCK), result);
		
		registerProcessor(new PairValueHandler(CssProperty.BORDER_BLOCK_COLOR), result);
		registerProcessor(new PairValueHandler(CssProperty.BORDER_BLOCK_STYLE), result);
		registerProcessor(new PairValueHandler(CssProperty.BORDER_BLOCK_WIDTH), result);

		registerProcessor(new PairValueHandler(CssProperty.INSET_INLINE), result);
		registerProcessor(new PairValueHandler(CssProperty.MARGIN_INLINE), result);
		registerProcessor(new PairValueHandler(CssProperty.PADDING_INLINE), result);
		
		registerProcessor(new PairValueHandler(CssProperty.BORDER_INLINE_COLOR), result);
		registerProcessor(new PairValueHandler(CssProperty.BORDER_INLINE_STYLE), result);
		registerProcessor(new PairValueHandler(CssProperty.BORDER_INLINE_WIDTH), result);

		registerProcessor(new BorderShorthand(CssProperty.BORDER_BLOCK), result);
		registerProcessor(new BorderShorthand(CssProperty.BORDER_INLINE), result);

		registerProcessor(new ChangeBarShorthand(), result);
		registerProcessor(new UniformProperty(CssProperty.RO_CHANGE_BAR_POSITION), result);

		registerProcessor(new BarcodeShorthand(), result);

		registerProcessor(new MarksHandler(), result);
		registerProcessor(new UniformProperty(CssProperty.RO_MARKS_OFFSET), result);

		registerProcessor(new ListItemValueShorthand(), result);
		registerProcessor(new HyphenateLimitCharsShorthand(), result);

		// sanity check
		for (CssProperty shorthandProperty : CssPropertyValidator.getShorthandProperties()) {
			// Throwing here aborts class initialization, so no code can use the registry while any
			// validator shorthand lacks a processor.
			if (!result.containsKey(shorthandProperty)) {
				throw new IllegalStateException("The shorthand map must contain a processor for each Shorthand. "
						+ shorthandProperty);
			}
		}
		return Collections.unmodifiableMap(result);
	}

	/**
	 * Only static members are used, so no instances are created.
	 */
	private ShorthandRegistry() {
		// nop
	}

	/**
	 * Expands with the caller's factory and resolver. Each filled slot is passed through
	 * ensureValue, and the array lines up index by index with the processor's longhands. It
	 * returns null for a property with no processor, a CSS-wide keyword mixed into a list, or a
	 * value the processor marks invalid.
	 */
	public static ComputedValue[] expandValues(CssProperty property, CssValueExt value, ValueFactoryImpl valueFactory,
			Function<CssProperty, CssValueExt> resolver) {
		ShorthandContext result = processShorthand(property, value, valueFactory, resolver);
		if (result == null) {
			return null;
		}
		ComputedValue[] expandedValues = new ComputedValue[result.longhands.length];
		for (int i = 0; i < result.longhands.length; i++) {
			expandedValues[i] = valueFactory.ensureValue(result.values[i]);
		}
		return expandedValues;
	}

	/**
	 * Uses the shared factory and the initial specified values to fill longhands the shorthand
	 * omits. Each longhand copies the shorthand's importance and source info.
	 */
	public static Property[] expandProperty(PropertyInterface property) {
		ShorthandContext result = processShorthand(property.getProperty(), property.getValue(), factory,
				InitialValues2::forSpecifiedStyle);
		if (result == null) {
			return null;
		}
		Property[] expandedProperties = new Property[result.longhands.length];
		for (int i = 0; i < result.longhands.length; i++) {
			CssProperty longhandProperty = result.longhands[i];
			// The cast requires each value the processor stores to be a CSSValueImpl. Every
			// longhand inherits the shorthand's importance flag.
			expandedProperties[i] = new Property(longhandProperty.toString(), longhandProperty,
					(CSSValueImpl) result.values[i], property.isImportant());
			// Source info can only be copied when the shorthand property is itself a node.
			if (property instanceof AbstractCSSNode) {
				expandedProperties[i].adoptSourceInfo((AbstractCSSNode) property);
			}
		}
		return expandedProperties;
	}

	/** @return the CSS-wide keyword shared by all longhands, else the serialized shorthand value (may be null) */
	public static final String shorthandValue(CssProperty shorthand, CSSStyleDeclaration declaration) {
		// A null map makes the processor read the longhands from the declaration itself.
		return shorthandValueFrom(shorthand, declaration, null);
	}

	/** @return the CSS-wide keyword shared by all longhands, else the serialized shorthand value (may be null) */
	public static final String shorthandValueFrom(CssProperty shorthand, CSSStyleDeclaration declaration,
			Map<CssProperty, String> longhandProperties) {
		if (shorthand == null) {
			return null;
		}
		ShorthandProcessor processor = processorFor(shorthand);
		if (processor == null) {
			return null;
		}
		if (longhandProperties == null) {
			longhandProperties = processor.readDeclared(shorthand, declaration);
		}
		// Only the first value decides whether a keyword path is taken. If it is not a CSS-wide
		// keyword, the loop stops and the processor serializes. If it is one, every other value
		// must equal it or the result is null. For example all "inherit" gives "inherit", while
		// "inherit" then "1px" gives null. An empty map serializes.
		String commonValue = null;
		for (String value : longhandProperties.values()) {
			if (commonValue != null) {
				if (!value.equals(commonValue)) {
					return null;
				}
			} else {
				if (isKeyword(value)) {
					commonValue = value;
				} else {
					break;
				}
			}
		}
		if (commonValue != null) {
			return commonValue;
		}
		return processor.serialize(longhandProperties);
	}

	// *** Helper methods

	private static void registerProcessor(ShorthandProcessor processor, Map<CssProperty, ShorthandProcessor> result) {
		// The key comes from the processor itself, so callers cannot register it under another
		// property.
		result.put(processor.getShorthand(), processor);
	}

	// *** Processor map access

	static ShorthandProcessor processorFor(CssProperty shorthandProperty) {
		// Returns null rather than failing for a null property or a shorthand with no registered
		// processor.
		if (shorthandProperty == null) {
			return null;
		}
		return processors.get(shorthandProperty);
	}

	// *** Private implementation

	private static final boolean isKeyword(String value) {
		// A keyword counts only if it is found and belongs to the global (CSS-wide) keyword set;
		// any other keyword or plain text returns false.
		CssKeyword keyword = CssKeywords.findKeyword(value, false);
		if (keyword != null && CssKeywords.globalKeywords.contains(keyword)) {
			return true;
		} else {
			return false;
		}
	}

	private static final ShorthandContext processShorthand(CssProperty property, CssValueExt value,
			StyleValueFactory factory, Function<CssProperty, CssValueExt> resolver) {
		if (property == null) {
			return null;
		}
		ShorthandProcessor processor = processorFor(property);
		if (processor == null) {
			return null;
		}
		// The context holds one empty slot per longhand of the processor. Processors fill these
		// slots by index.
		ShorthandContext result = new ShorthandContext(property, value, factory, processor.getLonghands(), resolver);
		// special handling for css-wide keywords
		if (value.isCssWideKeyword()) {
			UniformProperty.applyToAll(result);
			return result;
		} else if (value.isValueList()) {
			// A CSS-wide keyword mixed with other items cannot be expanded, so the whole
			// declaration is rejected.
			for (int i = value.getItemCount() - 1; i >= 0; i--) {
				CssValueExt item = value.getItemAt(i);
				if (item.isCssWideKeyword()) {
					return null;
				}
			}
		}
		// When the value still needs substitution, it cannot be split yet. Each longhand gets an
		// empty value instead, and the processor is skipped.
		if (CssValueSubstituter.requiresPendingSubstitution(property, value)) {
			for (int i = 0; i < result.values.length; i++) {
				result.values[i] = result.factory.createEmptyValue();
			}
			return result;
		}
		// The processor either fills the slots or calls markInvalid; an invalid context is never
		// returned.
		processor.applyValues(result);
		if (result.isInvalid()) {
			return null;
		}
		return result;
	}

	/** @return a set of all shorthand properties missing a {@code ShorthandProcessor} */
	public static EnumSet<CssProperty> findMissingProcessors() {
		// Checks each shorthand the validator lists and collects those that processorFor cannot
		// resolve.
		EnumSet<CssProperty> result = EnumSet.noneOf(CssProperty.class);
		for (CssProperty shorthandProperty : CssPropertyValidator.getShorthandProperties()) {
			if (processorFor(shorthandProperty) == null) {
				result.add(shorthandProperty);
			}
		}
		return result;
	}

	/** @return a set of all shorthand properties that have incomplete processors (missing a longhand setter) */
	public static EnumSet<CssProperty> findIncompleteShorthands() {
		EnumSet<CssProperty> result = EnumSet.noneOf(CssProperty.class);
		// The all shorthand is skipped here. For every other processor, its longhand array is
		// compared as a set with the validator's list for the same shorthand. Duplicate entries
		// collapse in the set, and EnumSet.copyOf throws on an empty array.
		for (ShorthandProcessor processor : processors.values()) {
			if (processor.getShorthand() == CssProperty.ALL) {
				continue;
			}
			EnumSet<CssProperty> set = EnumSet.copyOf(Arrays.asList(processor.getLonghands()));
			EnumSet<CssProperty> correct = EnumSet
					.copyOf(Arrays.asList(CssPropertyValidator.getShorthandLonghands(processor.getShorthand())));
			// Comparing sizes first settles most mismatches quickly; equal sizes still need the
			// full set comparison.
			boolean fail = set.size() != correct.size();
			if (!fail) {
				fail = !set.equals(correct);
			}
			if (fail) {
				result.add(processor.getShorthand());
			}
		}
		return result;
	}

	/** Prints a report of the completeness of all shorthand processors. */
	public static void printReport(String[] args) {
		// Writes both completeness checks to standard output and lists every offending property by
		// name.
		EnumSet<CssProperty> missing = findMissingProcessors();
		if (missing.isEmpty()) {
			System.out.println("No Shorthand Processors are missing.");
		} else {
			System.out.println("Missing Shorthand Processors:");
			for (CssProperty property : missing) {
				System.out.println(property);
			}
		}
		EnumSet<CssProperty> incomplete = findIncompleteShorthands();
		if (incomplete.isEmpty()) {
			System.out.println("No Shorthand Processor is missing a longhand property.");
		} else {
			System.out.println("Shorthand Processors missing longhands:");
			for (CssProperty property : incomplete) {
				System.out.println(property);
			}
		}
	}

	// *** Shorthand context
	static class ShorthandContext {

		/**
		 * The fields are fixed when the context is built. Only the contents of values and the
		 * invalid flag change while a processor runs.
		 */
		public final CssProperty property;
		public final CssValueExt value;
		public final StyleValueFactory factory;
		public final CssProperty[] longhands;
		/**
		 * Holds one slot per longhand, paired by index; a null slot means the processor has not
		 * set that longhand.
		 */
		public final CssValueExt[] values;
		public final Function<CssProperty, CssValueExt> resolver;
		/**
		 * Once set, the flag stays set, and processShorthand discards the context.
		 */
		private boolean invalid = false;

		public ShorthandContext(CssProperty property, CssValueExt value, StyleValueFactory factory, CssProperty[] longhands,
				Function<CssProperty, CssValueExt> resolver) {
			this.property = property;
			this.value = value;
			this.factory = factory;
			this.longhands = longhands;
			this.values = new CssValueExt[longhands.length];
			this.resolver = resolver;
		}

		public boolean isComputedStyle() {
			// The factory decides whether expansion serves computed styles, so processors can ask
			// without receiving extra arguments.
			return factory.isComputedStylesProvider();
		}

		public boolean isInvalid() {
			return invalid;
		}

		public void markInvalid() {
			invalid = true;
		}

		/**
		 * This is the fallback for longhands the shorthand leaves out; expandProperty supplies
		 * initial specified values.
		 */
		public CssValueExt valueFor(CssProperty property) {
			return resolver.apply(property);
		}

		/**
		 * Counts the slots already filled, so a processor can tell how many longhands it has set
		 * so far.
		 */
		public int countSet() {
			int n = 0;
			for (CssValueExt value : values) {
				if (value != null) {
					n++;
				}
			}
			return n;
		}

		/**
		 * Exchanges two slots in place; processors use it when items arrive in another order than
		 * the longhands.
		 */
		void swap(int index1, int index2) {
			CssValueExt value = values[index1];
			values[index1] = values[index2];
			values[index2] = value;
		}

	}

}
