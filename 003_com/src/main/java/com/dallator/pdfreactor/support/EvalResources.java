/*
 * Prepares an evaluation notice. evalInputSource opens a bundled HTML page, and buildStyleSheet
 * generates a style sheet for it. That sheet defines custom properties holding the core count, the
 * number of four-core license packs and a purchase link. It also picks colors or a logo image by
 * distribution type and color mode, and it can render the link as text and as a QR barcode.
 */
package com.dallator.pdfreactor.support;

import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.pdfreactor.placeholder.EmptyPlaceholder;
import com.dallator.security.SecurityContext;

import java.net.URL;

import org.xml.sax.InputSource;

public class EvalResources {

  private static final String EVAL_PAGE_NAME = "eval.html";

  public static InputSource evalInputSource() {

    // The page is resolved relative to EmptyPlaceholder's class, and its URL also serves as the
    // system ID, so relative references inside the page resolve against its location.
    URL url = SecurityContext.trusted().getResource(EmptyPlaceholder.class, EVAL_PAGE_NAME);
    InputSource evalSource = new InputSource(url.toExternalForm());
    evalSource.setSystemId(url.toString());
    return evalSource;
  }

  public static CSSStyleSheetImpl buildStyleSheet(int distributionType, int cores, boolean isCmyk, boolean hasBarcode,
      boolean hidePurchaseLink) {

    final CSSStyleSheetImpl evalStyleSheet = new CSSStyleSheetImpl();
    // All rules go into one string, which setCssText parses once at the end.
    final StringBuilder evalCss = new StringBuilder();

    evalCss.append(":root { ");

    String coresString = String.valueOf(cores);
    String coresText;
    // Singular only for exactly one core, so 0 gives "0 CPU cores".
    if (cores == 1) {
      coresText = coresString + " CPU core";
    } else {
      coresText = coresString + " CPU cores";
    }

    evalCss.append("--cores-text: \"");
    evalCss.append(coresText);
    evalCss.append("\"; ");

    // One pack covers four cores, rounded up: 6 cores gives ceil(1.5) = 2 "license packs", and 4
    // gives 1 "license pack".
    int packs = (int) Math.ceil(cores / 4f);
    String packsString = String.valueOf(packs);
    String packsText;
    if (packs == 1) {
      packsText = packsString + " license pack";
    } else {
      packsText = packsString + " license packs";
    }

    evalCss.append("--packs-text: \"");
    evalCss.append(packsText);
    evalCss.append("\"; ");

    // The query always asks for at least four cores, so 2 cores still produce cores=4.
    String purchaseUrl = "https://www.orders.example/orderform/?cores=" + (Math.max(4, cores));
    evalCss.append("--link: \"");
    evalCss.append(purchaseUrl);
    evalCss.append("\"; ");

    evalCss.append("} ");

    // Type 1 with CMYK defines the colors as cmyk() values, and without CMYK it swaps the logo for
    // a TIFF. Any other type defines hex colors and an SVG logo variable when isCmyk is set, and
    // otherwise swaps in a JPEG logo.
    if (distributionType == 1) {
      if (isCmyk) {
        evalCss.append(":root { ");
        evalCss.append("--color-gray: cmyk(0.048,0.031,0,0.11); ");
        evalCss.append("--color-white: cmyk(0,0,0,0); ");
        evalCss.append("--color-blue: cmyk(1,0.667,0,0.4); ");
        evalCss.append("--color-red: cmyk(0,0.873,0.987,0.106); ");
        evalCss.append("--color-black: cmyk(0,0,0,1); ");
        evalCss.append("} ");
      } else {
        evalCss.append("#logo { -ro-replacedelement: image; -ro-source: \"pdfreactorcmyk.tif\" !important; -ro-priority: 9 } ");
      }
    } else {
      if (isCmyk) {
        evalCss.append(":root { ");
        evalCss.append("--logo: 'pdfreactor.svg'; ");
        evalCss.append("--color-gray: #d8dce3; ");
        evalCss.append("--color-white: #ffffff; ");
        evalCss.append("--color-blue: #003399; ");
        evalCss.append("--color-red: #e41d03; ");
        evalCss.append("--color-black: #000000; ");
        evalCss.append("} ");
      } else {
        evalCss.append("#logo { -ro-replacedelement: image; -ro-source: \"pdfreactor.jpg\" !important; -ro-priority: 9 } ");
      }
    }

    // The link text is generated from var(--link) through ::after, and the anchor's strong child
    // is hidden.
    if (!hidePurchaseLink) {
      evalCss.append("#purchaseLink a        { background: none; border: none; }");
      evalCss.append("#purchaseLink a::after { content: var(--link); color: blue; font-weight: bold; }");
      evalCss.append("#purchaseLink a strong { display: none; }");
      // With a barcode, a QR code holding the same link is placed at the right edge, and the link
      // text is left-aligned beside it.
      if (hasBarcode) {
        evalCss.append("#purchaseLink        { text-align: left; position: relative; }");
        evalCss.append("#purchaseLink a      { padding-left: 0;}");
        evalCss.append("#purchaseLink::after { content: ''; position: absolute; right: 0; margin-top: calc(-2cm + 1-ro-lh); width: 4cm; -ro-replacedelement: barcode; -ro-barcode-type: qrcode; -ro-barcode-content: var(--link); -ro-barcode-size: 3; }");
      }
    }
    evalStyleSheet.setCssText(evalCss.toString());

    return evalStyleSheet;
  }

}
