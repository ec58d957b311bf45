package com.dallator.pdfreactor.conversion;

import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.pdfreactor.resources.Placeholder;
import com.dallator.security.SecurityContext;
import com.dallator.xml.core.color.ColorSpaces2.ColorSpaceType;

import java.net.URL;

import org.xml.sax.InputSource;

/**
 * Provides evaluation resources.
 */
public class EvalPage {

	private static final String EVAL_PAGE_NAME = "eval.html";

	/**
	 * Generates an input source creating the eval page
	 *
	 * @return	[InputSource] The input source
	 */
	public static InputSource createEvalPageSource() {
		// The page is loaded as a resource located relative to Placeholder, and the lookup goes
		// through the trusted security context.
		URL resource = SecurityContext.trusted().getResource(Placeholder.class, EVAL_PAGE_NAME);
		InputSource source = new InputSource(resource.toExternalForm());
		source.setSystemId(resource.toString());
		return source;
	}

	/**
	 * Creates and returns a conversion stylesheet depending on the number of rendering cores and the
	 * specified color space. Unless the eval watermark is obfuscated, CSS showing the purchase link
	 * (and optionally a QR code for it) is added.
	 *
	 * @param colorSpaceType	[ColorSpaceType] color space
	 * @param cores	[int] processor cores
	 * @param cssCustomProperties [boolean] CSS custom properties (variables) are supported
	 * @param showQrCode [boolean] should QR code be shown
	 * @param obfuscated [boolean] is the eval watermark obfuscated
	 * @return	[CSSStyleSheetImpl] the created stylesheet
	 */
	public static CSSStyleSheetImpl createEvalStyleSheet(ColorSpaceType colorSpaceType, int cores, boolean cssCustomProperties, boolean showQrCode, boolean obfuscated) {
		CSSStyleSheetImpl stylesheet = new CSSStyleSheetImpl();

		StringBuilder sb = new StringBuilder();

		sb.append(":root { ");

		String coresText = String.valueOf(cores);
		coresText += cores == 1 ? " CPU core" : " CPU cores";
		sb.append("--cores-text: \"").append(coresText).append("\"; ");

		// Each pack covers four cores, rounded up: 1 to 4 cores give 1 pack, 5 give 2, 9 give 3.
		// Dividing by 4f keeps the fraction so that ceil can round it up.
		int numPacks = (int)Math.ceil(cores / 4f);
		String licencePacksText = String.valueOf(numPacks);
		licencePacksText += numPacks == 1 ? " license pack" : " license packs";
		sb.append("--packs-text: \"").append(licencePacksText).append("\"; ");

		// The order link asks for at least one full pack of 4 cores, so 2 cores still produce
		// cores=4.
		String purchaseLink = "https://www.order.example/orderform/?cores=" + Math.max(4, cores);
		sb.append("--link: \"").append(purchaseLink).append("\"; ");

		sb.append("} ");

		// Without custom property support no colors are set. Only the logo image is replaced: a
		// TIFF for CMYK output and a JPEG otherwise.
		if (colorSpaceType == ColorSpaceType.CMYK) {
			if (cssCustomProperties) {
				sb.append(":root { ");
				sb.append("--color-gray: cmyk(0.048,0.031,0,0.11); ");
				sb.append("--color-white: cmyk(0,0,0,0); ");
				sb.append("--color-blue: cmyk(1,0.667,0,0.4); ");
				sb.append("--color-red: cmyk(0,0.873,0.987,0.106); ");
				sb.append("--color-black: cmyk(0,0,0,1); ");
				sb.append("} ");
			} else {
				sb.append("#logo { -ro-replacedelement: image; -ro-source: \"pdfreactorcmyk.tif\" !important; -ro-priority: 9 } ");
			}
		} else {
			if (cssCustomProperties) {
				sb.append(":root { ");
				sb.append("--logo: 'pdfreactor.svg'; ");
				sb.append("--color-gray: #d8dce3; ");
				sb.append("--color-white: #ffffff; ");
				sb.append("--color-blue: #003399; ");
				sb.append("--color-red: #e41d03; ");
				sb.append("--color-black: #000000; ");
				sb.append("} ");
			} else {
				sb.append("#logo { -ro-replacedelement: image; -ro-source: \"pdfreactor.jpg\" !important; -ro-priority: 9 } ");
			}
		}

		// These rules depend on --link from the first :root block. They show the link text after
		// the anchor and hide the anchor's strong child.
		if (!obfuscated) {
			sb.append("#purchaseLink a        { background: none; border: none; }");
			sb.append("#purchaseLink a::after { content: var(--link); color: blue; font-weight: bold; }");
			sb.append("#purchaseLink a strong { display: none; }");

			if(showQrCode) {
				sb.append("#purchaseLink        { text-align: left; position: relative; }");
				sb.append("#purchaseLink a      { padding-left: 0;}");
				// The QR code encodes the same --link. The negative top margin raises the 4cm code
				// by half its size, less one line height, so it sits beside the link line.
				sb.append("#purchaseLink::after { content: ''; position: absolute; right: 0; margin-top: calc(-2cm + 1lh); width: 4cm; -ro-replacedelement: barcode; -ro-barcode-type: qrcode; -ro-barcode-content: var(--link); -ro-barcode-size: 3; }");
			}
		}

		stylesheet.setCssText(sb.toString());
		return stylesheet;
	}
	
}
