package com.dallator.xml.core.color;

import com.dallator.xml.core.color.convert.ColorConverterRegistry;

import java.util.logging.Logger;

/**
 * The color settings of one document: the output color configuration and the objects that work
 * with it, the parser of CSS colors, the conversion to AWT colors, the conversions between color
 * spaces, the formatter of colors as CSS text and the color helpers.
 */
public class ColorContext {
	private final OutputColorConfig options;
	private final Logger logger;
	private final ColorUtils colorUtils;
	private final ColorFactory colorFactory;
	private final ColorConverter colorConverter;
	private final ColorFormatter formatter;
	private ColorConverterRegistry cache;

	/**
	 * The default settings: sRGB output, no conversion, no embedded profile.
	 */
	public ColorContext() {
		this(new OutputColorConfig(), null);
	}

	public ColorContext(OutputColorConfig options, Logger logger) {
		this.options = options;
		this.logger = logger;
		this.colorUtils = new ColorUtils();
		this.colorFactory = new ColorFactory(this);
		this.colorConverter = new ColorConverter(this);
		this.formatter = new ColorFormatter(this);
	}

	/**
	 * A context with the same settings and logger and its own parser, converters and caches, for a
	 * user that must not share their state (e.g. one SVG bridge).
	 */
	public ColorContext copy() {
		return new ColorContext(options, logger);
	}

	public OutputColorConfig getOptions() {
		return options;
	}

	/** May be null: then nothing is logged. */
	public Logger getLogger() {
		return logger;
	}

	public ColorUtils getColorUtils() {
		return colorUtils;
	}

	/** Parses CSS colors and creates colors. */
	public ColorFactory getColorFactory() {
		return colorFactory;
	}

	/** Turns parsed colors into AWT colors of the output space. */
	public ColorConverter getColorConverter() {
		return colorConverter;
	}

	public ColorFormatter getFormatter() {
		return formatter;
	}

	/**
	 * The conversions between color spaces. Built on first use, since its converters call back
	 * into this context.
	 */
	public ColorConverterRegistry getCache() {
		if (cache == null) {
			cache = new ColorConverterRegistry(this);
		}
		return cache;
	}
}
