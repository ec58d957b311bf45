package com.dallator.pdfreactor.color;

import com.dallator.xml.core.color.ColorContext;
import com.dallator.xml.core.view.layout.ViewRoot;

import java.util.logging.Logger;

/**
 * The color context of a PDF conversion: its options are always {@link ColorSettings}, which carry
 * the conformance of the document, and its converter also gives the PDF writer's device colors.
 */
public class ColorConversionContext extends ColorContext {

	private final PdfColorConverter converter = new PdfColorConverter(this);

	/**
	 * Default settings (sRGB, no conversion) and no conformance.
	 */
	public ColorConversionContext(Logger logger) {
		super(new ColorSettings(), logger);
	}

	/**
	 * Creates the context and hands it to the view root, so that layout already works with it.
	 */
	public ColorConversionContext(ColorSettings settings, Logger logger, ViewRoot viewRoot) {
		super(settings, logger);
		viewRoot.setColorContext(this);
	}

	@Override
	public PdfColorConverter getColorConverter() {
		return converter;
	}
}
