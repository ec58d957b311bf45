/*
 * Handles paint failures by exception type. A PdfXConformanceException becomes a
 * PDFreactorPDFConformanceException set as the layout context's terminating exception, with a
 * message that names the box and includes the PDF error text. Every other throwable goes to the
 * inherited reportError under a fixed handler name.
 */
package com.dallator.pdfreactor.paint;

import com.dallator.lowagie.text.pdf.PdfXConformanceException;
import com.dallator.pdfreactor.Exceptions.PDFreactorPDFConformanceException;
import com.dallator.xml.core.util.ViewUtils;
import com.dallator.xml.core.view.effect.ViewPainter;
import com.dallator.xml.core.view.layout.LayoutBox;

/**
 * Reports non-conforming images as conformance exceptions and passes other
 * paint exceptions on.
 */
public class ConformanceExceptionHandler extends ViewPainter.ErrorReporter {

	public ConformanceExceptionHandler() {
	}

	public void handlePaintException(Throwable e, LayoutBox box) {
		if (e instanceof PdfXConformanceException) {
			String message = "[Conformance] Encountered non-conforming image."
					+ ViewUtils.describeView(box);
			message += " (PDF error: " + e.getMessage() + ")";
			box
					.getLayoutContext()
					.setTerminatingException(
							new PDFreactorPDFConformanceException(message));
		} else {
			super.reportError(e, box, "PDFreactorPaintExceptionHandler");
		}
	}

}
