/*
 * Builds SpotColor2 values from CSS values, CSS strings and AWT colors. Strings pass through
 * parseCachedString, which parses them with a lazily created CssParser and hands the result to
 * parseScaledValue; results parsed without a layout context are kept in a bounded map keyed by the
 * string and opacity. parseScaledValue calls parseColor, which handles named colors, currentColor,
 * color functions and system color identifiers, and then lets the context's color utilities adjust
 * the result. Function arguments are flattened with calc() evaluated, each color model's helper
 * normalizes them into its own component range, and alpha is multiplied by the caller's opacity.
 */
package com.dallator.xml.core.color;

import com.dallator.css.CssFunction;
import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.CssUnit;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.CalcResult;
import com.dallator.css.dom.CalcValue;
import com.dallator.css.dom.CssValueExt;
import com.dallator.css.dom.declarations.ValueFactoryImpl;
import com.dallator.css.dom.support.CommonValues;
import com.dallator.css.dom.support.CssValueUtils;
import com.dallator.css.parser.CssParser;
import com.dallator.css.parser.SilentErrorHandler;
import com.dallator.util.css.CssValues;
import com.dallator.util.exceptions.DallaTorException;
import com.dallator.xml.core.color.ColorSpaces2.ColorSpaceType;
import com.dallator.xml.core.color.ColorConstants.NameToColorMap;
import com.dallator.xml.core.util.ContextColorResolver;
import com.dallator.xml.core.view.layout.LayoutBox;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class ColorFactory {
	/**
	 * Created on the first call to parseCss with a silent error handler and reused afterwards.
	 */
	private CssParser cssParser;

	/**
	 * Stays null until the first cacheable result is stored; holds at most 1024 entries and drops
	 * the oldest inserted entry beyond that.
	 */
	private LinkedHashMap<String, SpotColor2> cache;

	/**
	 * Only getHelper sets this, so parseContextColor returns null until getHelper has been called.
	 */
	private ContextColorResolver helper;

	protected ColorContext context;
	
	public ColorFactory(ColorContext context) {
		this.context = context;
	}

	public SpotColor2 createColor(ColorSpaceType colorspace, float[] components, float alpha) {
		return new SpotColor2(colorspace, components, alpha);
	}

	public SpotColor2 parseValue(CssValueExt value) throws DallaTorException {
		return parseValueInContext(value, null);
	}

	public SpotColor2 parseValueInContext(CssValueExt value, LayoutBox context) throws DallaTorException {
		return parseScaledValue(value, context, 1.0f);
	}

	/**
	 * apply receives the result of parseColor even when it is null.
	 */
	public SpotColor2 parseScaledValue(CssValueExt value, LayoutBox context, float opacity) throws DallaTorException {
		SpotColor2 color = parseColor(value, context, opacity);
		this.context.getColorUtils().apply(color, this.context.getOptions(), value, context);
		return color;
	}

	/**
	 * Parse a CSS color string without a layout context. The result is cached.
	 * Returns null if the string can't be parsed.
	 */
	public SpotColor2 parseString(String color) {
		return parseStringWithAlpha(color, 1.0f);
	}

	public SpotColor2 parseStringWithAlpha(String color, float opacity) {
		return parseStringSafely(color, null, opacity);
	}

	/**
	 * Parse a CSS color string, using the given LayoutBox as the context. The
	 * result is only cached when no context is given. Returns null if the
	 * string can't be parsed.
	 */
	public SpotColor2 parseStringInContext(String color, LayoutBox context) {
		return parseStringSafely(color, context, 1.0f);
	}

	/**
	 * Same lookup as parseString, but parse failures are thrown instead of turned into null.
	 */
	public SpotColor2 parseStringDefault(String color) throws IOException, DallaTorException {
		return parseCachedString(color, null, 1.0f);
	}

	public SpotColor2 fromAwtColor(Color color, float alpha) {
		if (color != null) {
			ColorSpaceType model = context.getColorUtils().getColorModel(color);
			if (model == ColorSpaceType.SPOT) {
				return context.getColorUtils().toSpotColor(color);
			} else {
				float components[] = context.getColorUtils().getComponents(color);
				if (model == ColorSpaceType.CMYK) {
					// CMYK components of length three are padded to four before the color is
					// built.
					components = withAlpha(components);
				}
				// The AWT alpha in 0..255 is scaled to 0..1 and multiplied by the given alpha,
				// e.g. AWT alpha 128 with alpha 0.5 gives about 0.502 * 0.5 = 0.251.
				float objectAlpha = (color.getAlpha() / 255f);
				
				return createColor(model, components, objectAlpha * alpha);
			}
		}
		return null;
	}

	/** Return the resolver for context colors, creating it on first use.
	 */
	public final ContextColorResolver getHelper() {
		if (helper == null) {
			helper = new ContextColorResolver();
		}
		return helper;
	}

	private SpotColor2 parseColor(CssValueExt value, LayoutBox context, float opacity) throws DallaTorException {
		if (value != null) {
			if (value.isCSSColorString()) {
				return namedColor(value, opacity);
			} else if (value.isIdentValue(CssKeyword.CURRENTCOLOR)) {
				// Walks up the parents while their color property is itself currentColor; with no
				// context, or only currentColor ancestors, the initial value of the color property
				// is parsed.
				CssValueExt color = null;
				LayoutBox originContext = context;
				while (originContext != null) {
					color = originContext.getCssValue(CssProperty.COLOR);
					if (color.isIdentValue(CssKeyword.CURRENTCOLOR)) {
						color = null;
						originContext = originContext.getParent();
					} else {
						break;
					}
				}
				if (color == null) {
					return parseStringSafely(CssProperty.COLOR.getInitialValue(), context, opacity);
				}
				return parseScaledValue(color, context, opacity);
			} else {
				CssFunction function = value.getFunctionType();
				if (function != null) {
					CssValueExt params = value.getFunctionParams();
					if (params == null) {
						return null;
					}
					// Items carrying an operator are dropped and calc() items evaluated, so
					// indices count only the remaining values.
					ArrayList<CssValueExt> args = toDimensionList(params, context);
					int opacityArgNum;
					float components[] = null;
					float alpha = 1;
					// For the three-component models alpha is the fourth argument; CMYK reads it
					// at index 4 and gray at index 1.
					opacityArgNum = 3;
					switch (function) {
						// Context, spot and separation colors return before the multiplication by
						// opacity further down.
						case RO_CONTEXTCOLOR :
							return parseContextColor(value, context);
						case RO_SPOT :
						case RO_SEPARATION :
							return parseCustomColor(args, context);
						case HSL :
						case HSLA :
							components = hslComponents(args);
							alpha = argFloat(args, opacityArgNum);
							break;
						case HWB :
							components = hwbComponents(args);
							alpha = argFloat(args, opacityArgNum);
							break;
						case RGB :
						case RGBA :
							components = rgbComponents(args);
							alpha = argFloat(args, opacityArgNum);
							break;
						case LAB :
							components = labComponents(args);
							alpha = argFloat(args, opacityArgNum);
							break;
						case LCH :
							components = lchComponents(args);
							alpha = argFloat(args, opacityArgNum);
							break;
						case OKLAB :
							components = oklabComponents(args);
							alpha = argFloat(args, opacityArgNum);
							break;
						case OKLCH :
							components = oklchComponents(args);
							alpha = argFloat(args, opacityArgNum);
							break;
						case CMYK :
							components = cmykComponents(args);
							alpha = argFloat(args, 4);
							break;
						case GRAY :
						case GREY :
							components = grayComponents(args);
							alpha = argFloat(args, 1);
							break;
						default:
							return null;
					}
					if (components == null) {
						return null;
					}
					// Example: rgba(255, 0, 0, 50%) with opacity 1 gives components {1, 0, 0} and
					// alpha 0.5.
					return createColor(ColorSpaceType.fromCssFunction(function), components, alpha * opacity);
				}
				if (value.isIdent()) {
					// Identifiers that are not matched above are tried as system colors.
					return parseIdent(value.getStringValue());
				}
			}
		}
		return null;
	}

	private SpotColor2 parseIdent(String value) throws DallaTorException {
		// The system color's value string is wrapped in a new CSSValueImpl and parsed again
		// without a layout context.
		String colorSpec = CommonValues.systemColorValue(value);
		if (colorSpec == null) {
			return null;
		} else {
			return parseValue(new CSSValueImpl(colorSpec));
		}
	}

	private SpotColor2 parseContextColor(CssValueExt color, LayoutBox context) {
		if (helper != null && context != null) {
			Color parsedColor = helper.resolveColor(color, context);

			return fromAwtColor(parsedColor, 1.0f);
		}
		return null;
	}

	/**
	 * Parse the arguments of a spot or separation color function: a name
	 * (string or identifier), an optional tint and a fallback color. Without
	 * a usable fallback, black in gray is used.
	 * 
	 * @param args the function arguments
	 * @param context the layout context, may be null
	 */
	private SpotColor2 parseCustomColor(ArrayList<CssValueExt> args, LayoutBox context) throws DallaTorException {
		// The second argument is either the fallback color, with tint 1, or a tint followed by the
		// fallback at index 2; e.g. a name, 50% and a fallback give tint 0.5, while a tint with no
		// third argument gives null.
		if (args.size() >= 2 && args.get(0).isStringOrIdent()) {
			String name = args.get(0).getStringValue();
			float tint = 1.0f;
			CssValueExt arg = args.get(1);
			SpotColor2 alternate = null;
			if (!arg.isNumber() && !arg.isPercentage()) {
				alternate = parseValueInContext(arg, context);
			} else {
				tint = scaledValue(arg, 1);
				arg = args.size() > 2 ? args.get(2) : null;
				if (arg == null) {
					return null;
				}
				alternate = parseValueInContext(arg, context);
			}
			if (alternate == null) {
				alternate = createColor(ColorSpaceType.GRAY, new float[]{ 0 }, 1);
			}
			return new SpotColor2(name, tint, alternate);
		}
		return null;
	}

	/**
	 * A missing alpha argument means fully opaque; a present one is normalized with scale 1, so
	 * 0.5 and 50% both give 0.5.
	 */
	private float argFloat(ArrayList<CssValueExt> args, int alphaArgNum) {
		if (args.size() > alphaArgNum) {
			return scaledValue(args.get(alphaArgNum), 1);
		} else {
			return 1;
		}
	}

	private float[] rgbComponents(ArrayList<CssValueExt> args) {
		float components[];
		// Numbers are divided by 255 and percentages by 100, e.g. 128 gives about 0.502, 50% gives
		// 0.5 and 300 clamps to 1.
		if (args.size() < 3) {
			return null;
		} else {
			components = new float[] {
				scaledValue(args.get(0), 255),
				scaledValue(args.get(1), 255),
				scaledValue(args.get(2), 255)
			};
		}
		return components;
	}

	private float[] cmykComponents(ArrayList<CssValueExt> args) {
		float components[];
		if (args.size() < 4) {
			return null;
		} else {
			components = new float[] {
				scaledValue(args.get(0), 1),
				scaledValue(args.get(1), 1),
				scaledValue(args.get(2), 1),
				scaledValue(args.get(3), 1)
			};
		}
		return components;
	}

	private float[] grayComponents(ArrayList<CssValueExt> args) {
		if (args.size() < 1) {
			return null;
		} else {
			return new float[]{ scaledValue(args.get(0), 1) };
		}
	}

	private float[] hslComponents(ArrayList<CssValueExt> args) {
		float components[];
		if (args.size() < 3) {
			return null;
		} else {
			// Hue becomes a fraction of a turn; saturation and lightness numbers are divided by
			// 100 and clamped to 0..1.
			components = new float[] {
				hueValue(args.get(0)),
				scaledValue(args.get(1), 100),
				scaledValue(args.get(2), 100)
			};
		}
		return components;
	}

	private float[] hwbComponents(ArrayList<CssValueExt> args) {
		float components[];
		if (args.size() < 3) {
			return null;
		} else {
			// The hue goes through ColorUtils.parseHue rather than hueValue.
			components = new float[] {
				ColorUtils.parseHue(args.get(0)),
				scaledValue(args.get(1), 100),
				scaledValue(args.get(2), 100),
			};
		}
		return components;
	}
	private float[] labComponents(ArrayList<CssValueExt> args) {
		float components[];
		if (args.size() < 3) {
			return null;
		} else {
			// Lightness is clamped to 0..100; a and b go through cmykValue, which keeps numbers
			// unchanged, negatives included, and scales percentages.
			components = new float[] {
				labValue(args.get(0)),
				cmykValue(args.get(1)),
				cmykValue(args.get(2)),
			};
		}
		return components;
	}

	private float[] lchComponents(ArrayList<CssValueExt> args) {
		float components[];
		if (args.size() < 3) {
			return null;
		} else {
			// Lightness as for lab, chroma with 100% mapped to 150, and hue in radians without
			// wrapping.
			components = new float[] {
				labValue(args.get(0)),
				lchValue(args.get(1)),
				hueRadians(args.get(2)),
			};
		}
		return components;
	}

	private float[] oklabComponents(ArrayList<CssValueExt> args) {
		float components[];
		if (args.size() < 3) {
			return null;
		} else {
			// Lightness is clamped to 0..1 with percentages divided by 100; a and b may be
			// negative.
			components = new float[] {
				unitInterval(args.get(0)),
				oklabValue(args.get(1)),
				oklabValue(args.get(2)),
			};
		}
		return components;
	}

	private float[] oklchComponents(ArrayList<CssValueExt> args) {
		float components[];
		if (args.size() < 3) {
			return null;
		} else {
			components = new float[] {
				unitInterval(args.get(0)),
				oklchValue(args.get(1)),
				hueRadians(args.get(2)),
			};
		}
		return components;
	}

	private float scaledValue(CssValueExt arg, int scale) {
		return normalizeValue(arg.getUnit(), arg.getRawFloatValue(), scale);
	}

	/**
	 * Zero, negative or unitless values give 0, and units other than numbers and percentages also
	 * give 0; numbers divide by scale and percentages by 100, clamped at 1, e.g. 51 with scale 255
	 * gives 0.2.
	 */
	private float normalizeValue(CssUnit unit, float dimension, int scale) {
		int divisor;

		if (dimension <= 0 || unit == null) {
			return 0;
		} else {
			switch (unit) {
				case INTEGER :
				case NUMBER :
					divisor = scale;
					break;
				case PERCENTAGE :
					divisor = 100;
					break;
				default:
					return 0;
			}
			if (dimension >= divisor) {
				return 1;
			} else {
				return dimension / divisor;
			}
		}
	}

	private float cmykValue(CssValueExt arg) {
		CssUnit unit = arg.getUnit();
		float dimension = arg.getRawFloatValue();

		if (unit == null) {
			return 0;
		}

		// 100% maps to 125
		switch (unit) {
			case INTEGER :
			case NUMBER :
				break;
			case PERCENTAGE :
				dimension *= 1.25f;
				break;
			default:
				return 0;
		}
		return dimension;
	}

	private float labValue(CssValueExt arg) {
		CssUnit unit = arg.getUnit();
		float dimension = arg.getRawFloatValue();

		// Percentages are not rescaled, so 50% and 50 both give 50; anything above 100 is clamped
		// to 100.
		if (dimension <= 0 || unit == null) {
			return 0;
		}

		switch (unit) {
			case INTEGER :
			case NUMBER :
			case PERCENTAGE :
				break;
			default:
				return 0;
		}

		if (dimension > 100) {
			return 100;
		} else {
			return dimension;
		}
	}

	private float lchValue(CssValueExt arg) {
		CssUnit unit = arg.getUnit();
		float dimension = arg.getRawFloatValue();

		// Negative chroma becomes 0, and there is no upper limit.
		if (dimension < 0 || unit == null) {
			return 0;
		}

		switch (unit) {
			case INTEGER :
			case NUMBER :
				break;
			case PERCENTAGE :
				dimension *= 1.5;
				break;
			default:
				return 0;
		}
		return dimension;
	}

	private float oklabValue(CssValueExt arg) {
		CssUnit unit = arg.getUnit();
		float dimension = arg.getRawFloatValue();

		if (unit == null) {
			return 0;
		}

		// 100% maps to 0.4
		switch (unit) {
			case INTEGER :
			case NUMBER :
				break;
			case PERCENTAGE :
				dimension *= 1 / 250f;
				break;
			default:
				return 0;
		}
		return dimension;
	}

	private float unitInterval(CssValueExt arg) {
		CssUnit unit = arg.getUnit();
		float dimension = arg.getRawFloatValue();

		// Example: 0.5 and 50% both give 0.5; 150% gives 1.5, clamped to 1.
		if (dimension <= 0 || unit == null) {
			return 0;
		}

		switch (unit) {
			case INTEGER :
			case NUMBER :
				break;
			case PERCENTAGE :
				dimension /= 100;
				break;
			default:
				return 0;
		}
		if (dimension > 1) {
			return 1;
		} else {
			return dimension;
		}
	}

	private float oklchValue(CssValueExt arg) {
		CssUnit unit = arg.getUnit();
		float dimension = arg.getRawFloatValue();

		// Negative chroma becomes 0; plain numbers pass through unscaled.
		if (dimension < 0 || unit == null) {
			return 0;
		}

		switch (unit) {
			case INTEGER :
			case NUMBER :
				break;
			case PERCENTAGE :
				// 100% maps to 0.4
				dimension *= 1 / 250f;
				break;
			default:
				return 0;
		}
		return dimension;
	}

	// hue as a fraction of a full turn; percentages are also allowed
	private float hueValue(CssValueExt arg) {
		float dimension = arg.getRawFloatValue();
		float base;

		// Angles wrap into one turn before division, e.g. -90deg gives -90 % 360 = -90, plus 360 =
		// 270, so 0.75; percentages skip wrapping and are clamped to 0..1.
		switch (arg.getUnit()) {
			case INTEGER :
			case NUMBER :
			case DEG :
				base = 360;
				break;
			case PERCENTAGE :
				return normalizeValue(CssUnit.PERCENTAGE, dimension, 100);
			case GRAD :
				base = 400;
				break;
			case TURN :
				base = 1;
				break;
			case RAD :
				base = (float) (2 * Math.PI);
				break;
			default:
				return 0;
		}
		dimension = dimension % base;
		if (dimension < 0) {
			dimension += base;
		}
		return dimension / base;
	}

	private float hueRadians(CssValueExt arg) {
		float dimension = arg.getRawFloatValue();

		if (arg.getUnit() == null) {
			return 0;
		}

		// No wrapping is done here, e.g. 0.5turn gives pi and 100grad gives 90 degrees, pi/2.
		switch (arg.getUnit()) {
			case INTEGER :
			case NUMBER :
			case DEG :
				return (float) Math.toRadians(dimension);
			case PERCENTAGE :
				return (float) Math.toRadians(dimension / 100.0 * 360.0);
			case GRAD :
				return (float) Math.toRadians(dimension / 400.0 * 360.0);
			case TURN :
				return (float) (dimension * 2.0f * Math.PI);
			case RAD :
				return dimension;
			default:
				return 0;
		}
	}

	/**
	 * Collect the items of a function argument list, skipping operators and
	 * evaluating calc() expressions to plain dimensions where possible.
	 * 
	 * @param css the function parameters
	 * @param context the layout context, may be null
	 */
	private ArrayList<CssValueExt> toDimensionList(CssValueExt css, LayoutBox context) {
		// Dimensions are created by the layout settings when a context is given, otherwise by the
		// plain factory.
		ValueFactoryImpl factory = (context != null ? context.getLayoutContext().getSettings() : ValueFactoryImpl.plainFactory);
		ArrayList<CssValueExt> l = new ArrayList<>();

		for (int i = 0; i < css.getItemCount(); i++) {
			CssValueExt item = css.getItemAt(i);
			if (item.getOperator() == null) {
				if (item.isCalcFunction()) {
					// If the calc result is not valid the calc item is kept as it is.
					CalcValue calc = new CalcValue(item.getCalcTree(), null, null,
					CalcValue.TYPE_SET_NUMBER,
					96,
					1f,
					(byte) 1);
					CalcResult result = calc.evaluate(0);
					if (result.isValid()) {
						item = factory.createDimension(result.getValue(), result.getUnit());
					}
				}
				l.add(item);
			}
		}
		return l;
	}

	/**
	 * IOException and DallaTorException both become null, which the public string parsers rely on
	 * for their null-on-failure behaviour.
	 */
	protected SpotColor2 parseStringSafely(String color, LayoutBox context, float opacity) {
		try {
			return parseCachedString(color, context, opacity);
		} catch (IOException | DallaTorException e) {
			return null;
		}
	}

	protected SpotColor2 parseCachedString(String color, LayoutBox context, float opacity) throws IOException, DallaTorException {
		SpotColor2 result = null;
		// A null or empty string yields null without parsing.
		if (color != null && color.length() > 0) {
			boolean useCache = (context == null);
			String key = null;
			if (useCache) {
				key = color;
				if (opacity != 1.0f) {
					// Example: "red" at opacity 0.5 is cached under "red~0.5", separate from "red"
					// at full opacity.
					key += "~" + opacity; // modify the key by the opacity value
				}
				if (cache != null) {
					result = cache.get(key);
					if (result != null) {
						return result;
					}
				}
			}
			CSSValueImpl value = parseCss(color, context);
			if (value != null) {
				result = parseScaledValue(value, context, opacity);
				// Only non-null results are cached, so strings that fail to parse are parsed again
				// on each call.
				if (useCache && result != null) {
					if (cache == null) {
						// With access order false, eviction removes the oldest inserted key, not
						// the least recently read one.
						cache = new LinkedHashMap<String, SpotColor2>(64, 0.8f, false) {
							private static final long serialVersionUID = -3038594168792793740L;

							@Override
							protected boolean removeEldestEntry(Map.Entry<String, SpotColor2> eldest) {
								return size() > 1024;
							}
						};
					}
					cache.put(key, result);
				}
			}
		}
		return result;
	}

	private SpotColor2 namedColor(CssValueExt css, float opacity) {
		java.awt.Color color = NameToColorMap.colorByName.get(css.getIdentValue());
		if (color == null) {
			return null;
		} else {
			SpotColor2 colorDef = this.fromAwtColor(color, opacity);
			// The built color is passed through the context cache's intern before it is returned.
			return context.getCache().intern(colorDef);
		}
	}

	private float[] withAlpha(float[] components) {
		// A three-element array gets a trailing 0; any other length is returned unchanged.
		if (components.length == 3) {
			return new float[] { components[0], components[1], components[2], 0 };
		} else {
			return components;
		}
	}

	private CSSValueImpl parseCss(String color, LayoutBox context) throws IOException {
		// The string is adjusted by addDashToRoPrefix before parsing, and the parser is reused for
		// later calls.
		color = CssValueUtils.addDashToRoPrefix(color);
		if (cssParser == null) {
			cssParser = new CssParser();
			cssParser.setErrorHandler(new SilentErrorHandler());
		}
		CSSValueImpl value = (CSSValueImpl) cssParser.parsePropertyValue(CssValues.createInputSource(color));
		return value;
	}
}
