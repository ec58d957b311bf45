/*
 * Routes a shorthand to its processor by property name. PROCESSORS is built once into a name map,
 * SHORTHAND_PROPERTY_SET exposes the map's keys, and SHORTHAND_PROCESSOR is the shared entry
 * point. A name with no processor resolves to null, which callers can read as "not a shorthand".
 */
package com.dallator.css.dom.shorthands;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.NonOMProperty;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DefaultShortHandProcessor extends com.dallator.css.dom.shorthands.ShortHandProcessor {

	public static final short BORDER_TOP_SHORTHAND = 0;
	public static final short BORDER_RIGHT_SHORTHAND = 1;
	public static final short BORDER_BOTTOM_SHORTHAND = 2;
	public static final short BORDER_LEFT_SHORTHAND = 3;
	public static final short BORDER_SHORTHAND = 4;
	public static final short OUTLINE_SHORTHAND = 5;

	private static final String[] RO_COLUMN_NAMES = {
			"-ro-column-width",
			"-ro-column-count"
	};

	private static final String[] COLUMN_NAMES = {
			"column-width",
			"column-count"
	};
	
	// The short arguments index ComputedCSSStyleDeclarationStatics.DIRECTION_PROPERTYNAMES_ALL.
	private static final ShortHandProcessor[] PROCESSORS =
			new ShortHandProcessor[] {
		new BorderShortHandProcessor(),
		BorderShortHandProcessor.SIDE_PROCESSORS[0],
		BorderShortHandProcessor.SIDE_PROCESSORS[1],
		BorderShortHandProcessor.SIDE_PROCESSORS[2],
		BorderShortHandProcessor.SIDE_PROCESSORS[3],
		new BorderStyleShortHandProcessor("outline", 
				new String[] {"outline-width", "outline-style", "outline-color"}),
		new BorderSideShortHandProcessor("border-width",
				(short) 0),
		new BorderSideShortHandProcessor("border-style",
				(short) 1),
		new BorderSideShortHandProcessor("border-color",
				(short) 2),
		new BorderSideShortHandProcessor("margin",
				(short) 4),
		new BorderSideShortHandProcessor("padding",
				(short) 5),
		new BorderRadiusShortHandProcessor(),
		new BackgroundShortHandProcessor(),
		new FontShortHandProcessor(),
		new ListStyleShortHandProcessor(),
		new BorderStyleShortHandProcessor("-ro-column-rule", 
				new String[] {"-ro-column-rule-width", "-ro-column-rule-style", "-ro-column-rule-color"}),
		new BorderStyleShortHandProcessor("column-rule", 
				new String[] {"column-rule-width", "column-rule-style", "column-rule-color"}),
		new ColumnsShortHandProcessor("-ro-columns", RO_COLUMN_NAMES),
		new ColumnsShortHandProcessor("columns", COLUMN_NAMES),
		new SimpleShortHandProcessor("word-wrap",
				new String[] {"overflow-wrap"}) {
			// Every value goes to slot 0, so word-wrap acts as an alias that writes overflow-wrap.
			int indexOf(CSSValueImpl cssValue) {
				return 0;
			}
		},
		new PageBreakShortHandProcessor("page-break-before",
				PageBreakShortHandProcessor.BEFORE_NAMES),
		new PageBreakShortHandProcessor("page-break-after",
				PageBreakShortHandProcessor.AFTER_NAMES),
		new PageBreakShortHandProcessor("page-break-inside",
				PageBreakShortHandProcessor.INSIDE_NAMES)
	};

	/**
	 * Keys are processor names. The build loop runs from the end, so if two processors shared a
	 * name, the one earlier in the array would win.
	 */
	private static final Map PROCESSORS_BY_NAME =
			buildProcessorMap(PROCESSORS);

	/**
	 * A key view backed by PROCESSORS_BY_NAME.
	 */
	public static final Set SHORTHAND_PROPERTY_SET =
			PROCESSORS_BY_NAME.keySet();

	public static final DefaultShortHandProcessor SHORTHAND_PROCESSOR =
			new DefaultShortHandProcessor();

	/**
	 * Null name, because this dispatcher is not itself in the map.
	 */
	DefaultShortHandProcessor() {
		super(null);
	}

	private static Map buildProcessorMap(ShortHandProcessor[] processors) {
		// The factor 1.34 keeps the entries under HashMap's 0.75 load factor: 23 processors give
		// ceil(30.82) = 31, and 23/31 is about 0.74, so no resize happens.
		Map map = new HashMap((int) Math.ceil(1.34f * processors.length));
		for (int i = processors.length - 1; i >= 0; i--) {
			map.put(processors[i].getName(), processors[i]);
		}
		return map;
	}

	/**
	 * Forwards to the processor registered under the property's name, or returns null for an
	 * unknown name.
	 */
	public NonOMProperty[] resolveShortHandProperty(NonOMProperty property) {
		String name = property.getName();
		ShortHandProcessor processor = (ShortHandProcessor) PROCESSORS_BY_NAME.get(name);
		if (processor != null) {
			return processor.resolveShortHandProperty(property);
		} else {
			return null;
		}
	}

}
