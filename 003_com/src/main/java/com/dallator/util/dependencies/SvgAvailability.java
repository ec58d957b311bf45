/*
 * Reports SVG support by actually parsing a small inline SVG document, so it tests that parsing
 * works, not just that classes load.
 */
package com.dallator.util.dependencies;

class SvgAvailability {

	public static boolean isAvailable() throws LinkageError, Exception {
		try {
			/* Parsing a small SVG document exercises the SVG dependencies. */
			Object svgDoc = com.dallator.xml.core.view.image.SvgLoader.parseDocument("<svg xmlns=\"http://www.w3.org/2000/svg\"><g><circle r=\"10\" cy=\"10\" cx=\"10\" fill=\"#ff00ff icc-color(RO-CMYK,1,0,1,0.5)\"/></g></svg>".getBytes(), "http://localhost", null);
			// A null document counts as unavailable.
			if (svgDoc == null) {
				return false;
			}
		} catch (LinkageError|Exception e) {
			return false;
		}
		return true;
	}

}
