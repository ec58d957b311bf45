/*
 * Sorts every non-shorthand CSS property into exactly one style struct category, and builds the
 * struct object for a category. When the class loads, each category except DYNAMIC, OTHER and
 * INHERITED_OTHER is built with null data, only to read the properties it handles. Shorthands and
 * properties claimed by two categories are rejected. The leftover non-shorthand properties go to
 * INHERITED_OTHER or OTHER, according to their inherited flag, and are also collected into the two
 * static lists that are later passed to those two structs.
 */
package com.dallator.css.dom.stylestruct;

import com.dallator.css.CssProperty;
import com.dallator.css.CssPropertyToolkit;
import com.dallator.css.data.CssData;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;

public class StyleStructToolkit {
	
	/**
	 * Each category carries a flag that is true for the font, inherited-text and INHERITED_*
	 * entries and false for all others.
	 */
	public enum StyleStructType {
		FONT(true), INHERITED_TEXT(true), BACKGROUND, BORDER, BOX, POSITION, COLUMN, CHANGE_BAR, COUNTERS, EFFECTS, INHERITED_BOX(true), INHERITED_SVG(true), INHERITED_TABLE(true), INHERITED_UI(true), INHERITED_OTHER(true), LIST, MARGIN, OUTLINE, PADDING, SVG, TABLE, TEXT, UI, XUL, PAGE, ANCHOR_MARKER, RO_PREFERENCES, OTHER, DYNAMIC;
		
		private final boolean inheriting;
		
		/**
		 * A category declared without an argument is non-inheriting.
		 */
		StyleStructType() {
			this(false);
		}
		
		StyleStructType(final boolean inheriting) {
			this.inheriting = inheriting;
		}
		
		public boolean isInheriting() {
			return this.inheriting;
		}
		
	}
	
	/**
	 * These lists are filled only by buildPropertyMap. Static fields initialise in textual order,
	 * so they must stay declared above STRUCT_TYPE_BY_PROPERTY; otherwise they would still be null
	 * when the map builder adds to them.
	 */
	private static final List<CssProperty> otherProperties        = new LinkedList<>();
	private static final List<CssProperty> inheritedOtherProperties = new LinkedList<>();

	/**
	 * Categories without a case, such as LIST, SVG, TABLE or XUL, yield null. The property map
	 * builder therefore skips them, and they claim no properties.
	 */
	public static AbstractStyleStruct createStyleStruct(final StyleStructType structType, final ComputedStyleData data) {
		switch (structType) {
			case BACKGROUND:
				return new StructBackground(data);
			case BORDER:
				return new StructBorder(data);
			case BOX:
				return new StructBox(data);
			case COLUMN:
				return new StructColumn(data);
			case CHANGE_BAR: 
				return new StructChangeBar(data); 
			case FONT:
				return new StructFont(data);
			case INHERITED_TABLE:
				return new StructInheritedTable(data);
			case INHERITED_TEXT:
				return new StructInheritedText(data);
			case INHERITED_OTHER:
				// Every created struct of these two kinds receives the same static list instance.
				return new StructInheritedOther(data, inheritedOtherProperties);
			case MARGIN:
				return new StructMargin(data);
			case OUTLINE:
				return new StructOutline(data);
			case PADDING:
				return new StructPadding(data);
			case POSITION:
				return new StructPosition(data);
			case TEXT:
				return new StructText(data);
			case PAGE:
				return new StructPage(data);
			case ANCHOR_MARKER:
				return new StructAnchorMarker(data);
			case OTHER:
				return new StructOther(data, otherProperties);
			case DYNAMIC:
				return new StructDynamic(data);
			default:
				return null;
		}
	}
	
	private static final EnumMap<CssProperty, StyleStructType> buildPropertyMap() {
		final EnumMap<CssProperty, StyleStructType> map = new EnumMap<>(CssProperty.class);
		
		/**
		 * Set of properties not yet assigned to a style struct.
		 */
		final EnumSet<CssProperty> cssProps = EnumSet.allOf(CssProperty.class);
		
		/**
		 * Set of properties already assigned to a style struct, used to detect
		 * properties handled by more than one struct type.
		 */
		final EnumSet<CssProperty> unusedProps = EnumSet.noneOf(CssProperty.class);
		
		// Build map and check that
		// (a) no struct handles a shorthand property
		// (b) no two structs register the same property to be handled by them
		for(StyleStructType structType : StyleStructType.values()) {
			// The two OTHER categories are excluded here because they get their properties from
			// the leftover pass below.
			if ( (structType != StyleStructType.DYNAMIC) && (structType != StyleStructType.OTHER) && (structType != StyleStructType.INHERITED_OTHER) ) { 
				AbstractStyleStruct struct     = createStyleStruct(structType, null);
				if(struct!=null) {
					for(CssProperty prop:struct.getHandledProperties()) {
						if ( CssData.isShorthand(prop)==true ) {
							throw new IllegalStateException("The CSS Property "+prop+" of the Struct "+structType+" is a Shorthand!");
						} else {
							cssProps.remove(prop);
							// EnumSet.add returns false when the property is already present,
							// which marks a second category claiming it.
							if( unusedProps.add(prop) == true ) {
								map.put(prop, structType);
							} else {
								throw new IllegalStateException("The "+prop+" is handled by multiple struct types: "+map.get(prop)+" and "+structType+
															    ". Each CssProperty must be assign to exactly one style struct.");
							}
						}
					}
				}
			}
			
		}
		
		/**
		 * Assign all non-shorthand properties not handled by any style struct
		 * to INHERITED_OTHER or OTHER.
		 */
		for( CssProperty prop : cssProps ) {
			// Shorthands are never put into the map, so looking one up through
			// getStructType(CssProperty) prints the warning and returns null.
			if ( CssData.isShorthand(prop)==false ) {
				if( prop.getInherited() ) {
					map.put(prop, StyleStructType.INHERITED_OTHER);
					inheritedOtherProperties.add(prop);
				} else {
					map.put(prop, StyleStructType.OTHER);
					otherProperties.add(prop);
				}
			}
		}
		
		return map;
	}
	
	/**
	 * A name that CssPropertyToolkit cannot parse, such as an unknown custom property, is classed
	 * as DYNAMIC rather than null.
	 */
	public static StyleStructType getStructType(final String property) {
		final CssProperty cssProperty = CssPropertyToolkit.parse(property, false);
		if( cssProperty != null ) {
			return getStructType(cssProperty);
		}
		return StyleStructType.DYNAMIC;
	}

	/**
	 * This must come after the two list fields, because buildPropertyMap appends to them while it
	 * runs.
	 */
	private static final EnumMap<CssProperty, StyleStructType> STRUCT_TYPE_BY_PROPERTY = buildPropertyMap();

	public static final StyleStructType getStructType(final CssProperty cssProperty) {
		final StyleStructType structType = STRUCT_TYPE_BY_PROPERTY.get(cssProperty);
		if (structType != null) {
			return structType;
		}
		// Properties missing from the map get a warning on stderr and a null result, so callers
		// must handle null.
		System.err.println("Warning: The CssProperty '" + cssProperty + "' could not be mapped to a style struct.");
		return null;
	}

}
