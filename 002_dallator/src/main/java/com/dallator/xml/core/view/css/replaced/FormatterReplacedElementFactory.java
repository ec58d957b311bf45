/*
 * Maps the class name that a box gives for its replaced content onto a built-in ReplacedElement
 * when the name is one of a fixed set of formatter classes. Names are matched exactly and
 * case-sensitively, and several names can share one element, as with the three image formatters
 * and the two SVG formatters. Any other name yields null, which ReplacedElementFactoryChain treats
 * as a cue to try its next factory.
 */
package com.dallator.xml.core.view.css.replaced;

import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.replacedElements.LegacyBarcodeReplacedElement;
import com.dallator.xml.replacedElements.ImageReplacedElement;
import com.dallator.xml.replacedElements.InnerXHTMLReplacedElement;
import com.dallator.xml.replacedElements.InnerXHTMLURLReplacedElement;
import com.dallator.xml.replacedElements.LeftBracketReplacedElement;
import com.dallator.xml.replacedElements.MathMLReplacedElement;
import com.dallator.xml.replacedElements.QrCodeReplacedElement;
import com.dallator.xml.replacedElements.ReplacedElement;
import com.dallator.xml.replacedElements.RightBracketReplacedElement;
import com.dallator.xml.replacedElements.SVGReplacedElement;
import com.dallator.xml.replacedElements.SumReplacedElement;

final class FormatterReplacedElementFactory implements ReplacedElementFactory {
    @Override
    public com.dallator.xml.replacedElements.ReplacedElement createReplacedElement(
            BoxView box) {
        String replacedElementClass = box.getReplacedElementClass();
        // The suffix test rejects most names before the string comparisons; when this is called
        // from ReplacedElementFactoryChain, the name is already known to be non-null and
        // non-empty.
        if (replacedElementClass.endsWith("Formatter")) {
            if (replacedElementClass.equals(
                    "com.dallator.xml.formatters.BarcodeFormatter")) {
                return new LegacyBarcodeReplacedElement();
            } else
                if (replacedElementClass.equals(
                        "com.dallator.xml.formatters.ImageFormatter")
                        || replacedElementClass.equals("com.dallator.xml.formatters.GeneratedImageFormatter")
                        || replacedElementClass.equals("com.dallator.xml.formatters.PDFImageFormatter")) {

                // Plain, generated and PDF image formatters all produce the same image element.
                return new ImageReplacedElement();
            } else
                if (replacedElementClass.equals(
                        "com.dallator.xml.formatters.InnerXHTMLFormatter")) {
                return new InnerXHTMLReplacedElement();
            } else
                if (replacedElementClass.equals(
                        "com.dallator.xml.formatters.InnerXHTMLURLFormatter")) {
                return new InnerXHTMLURLReplacedElement();
            } else
                if (replacedElementClass.equals(
                        "com.dallator.xml.formatters.LeftBracketFormatter")) {
                return new LeftBracketReplacedElement();
            } else
                if (replacedElementClass.equals(
                        "com.dallator.xml.formatters.MathMLFormatter")) {
                return new MathMLReplacedElement();
            } else
                if (replacedElementClass.equals(
                        "com.dallator.xml.formatters.QrCodeFormatter")) {
                return new QrCodeReplacedElement();
            } else
                if (replacedElementClass.equals(
                        "com.dallator.xml.formatters.RightBracketFormatter")) {
                return new RightBracketReplacedElement();
            } else
                if (replacedElementClass.equals(
                        "com.dallator.xml.formatters.SumFormatter")) {
                return new SumReplacedElement();
            } else
                if (replacedElementClass.equals(
                        "com.dallator.xml.formatters.SVGFormatter")
                        || replacedElementClass.equals("com.dallator.xml.formatters.SVGImageFormatter")) {
                // Both the SVG formatter and the SVG image formatter map to one SVG element.
                return new SVGReplacedElement();
            }
        }
        // Reached for names ending in Formatter that match none above, such as the object and
        // embed formatters handled by ObjectReplacedElementFactory, and for all other names.
        return null;
    }
}
