/*
 * Lists, in one static array, the Class objects of the HTML element, document, fragment, text,
 * SVG, event and range types, followed after a CSS comment by the CSS rule, sheet, list and
 * declaration types and the canvas context interface. Its element type Class<?> lets classes and
 * interfaces sit side by side. Names used without an import, such as HTMLDocumentProto, TextProto,
 * MouseEventProto and RangeProto, resolve from this same package; the HTML element types are
 * imported from the javascript.html package and the CSS ones from bom.script.proto. Code that
 * needs the set reads protoClasses directly, since the class has no methods.
 */
package com.dallator.xml.core.javascript.dom;

import com.dallator.xml.core.bom.script.proto.ProtoCSSImportRule;
import com.dallator.xml.core.bom.script.proto.ProtoCSSMarginRule;
import com.dallator.xml.core.bom.script.proto.ProtoCSSMediaRule;
import com.dallator.xml.core.bom.script.proto.ProtoCSSNamespaceRule;
import com.dallator.xml.core.bom.script.proto.ProtoCSSPageRule;
import com.dallator.xml.core.bom.script.proto.ProtoCSSRuleList;
import com.dallator.xml.core.bom.script.proto.ProtoCSSStyleDeclaration;
import com.dallator.xml.core.bom.script.proto.ProtoCSSStyleRule;
import com.dallator.xml.core.bom.script.proto.ProtoCSSStyleSheet;
import com.dallator.xml.core.bom.script.proto.ProtoCSSSupportsRule;
import com.dallator.xml.core.bom.script.proto.ProtoMediaList;
import com.dallator.xml.core.bom.script.proto.ProtoStyleSheetList;
import com.dallator.xml.core.javascript.html.HTMLUListElement2;
import com.dallator.xml.core.javascript.html.HTMLTitleElement2;
import com.dallator.xml.core.javascript.html.HTMLTableElement2;
import com.dallator.xml.core.javascript.html.HTMLUnknownElement;
import com.dallator.xml.core.javascript.html.HTMLDirectoryElement2;
import com.dallator.xml.core.javascript.html.HTMLParagraphElement;
import com.dallator.xml.core.javascript.html.HTMLOListElement2;
import com.dallator.xml.core.javascript.html.HTMLTimeElement;
import com.dallator.xml.core.javascript.html.HTMLParamElement;
import com.dallator.xml.core.javascript.html.HTMLFieldSetElement2;
import com.dallator.xml.core.javascript.html.HTMLTableRowElement;
import com.dallator.xml.core.javascript.html.HTMLMeterElement;
import com.dallator.xml.core.javascript.html.HTMLLIElement2;
import com.dallator.xml.core.javascript.html.HTMLTemplateElement;
import com.dallator.xml.core.javascript.html.HTMLTableColElement;
import com.dallator.xml.core.javascript.html.HTMLTableCellElement;
import com.dallator.xml.core.javascript.html.HTMLEmbedElement;
import com.dallator.xml.core.javascript.html.HTMLHeadElement2;
import com.dallator.xml.core.javascript.html.HTMLBaseElement2;
import com.dallator.xml.core.javascript.html.HTMLFontElement2;
import com.dallator.xml.core.javascript.html.HTMLHRElement2;
import com.dallator.xml.core.javascript.html.HTMLVideoElement2;
import com.dallator.xml.core.javascript.html.HTMLTableCaptionElement2;
import com.dallator.xml.core.javascript.html.HTMLOutputElement;
import com.dallator.xml.core.javascript.html.HTMLBodyElement2;
import com.dallator.xml.core.javascript.html.HTMLMediaElement;
import com.dallator.xml.core.javascript.html.HTMLDListElement2;
import com.dallator.xml.core.javascript.html.HTMLMetaElement2;
import com.dallator.xml.core.javascript.html.HTMLHeadingElement2;
import com.dallator.xml.core.javascript.html.HTMLMenuElement2;
import com.dallator.xml.core.javascript.html.HTMLTrackElement;
import com.dallator.xml.core.javascript.html.HTMLLegendElement;
import com.dallator.xml.core.javascript.html.HTMLAreaElement2;
import com.dallator.xml.core.javascript.html.HTMLDetailsElement;
import com.dallator.xml.core.javascript.html.HTMLFormElement2;
import com.dallator.xml.core.javascript.html.HTMLImageElement2;
import com.dallator.xml.core.javascript.html.HTMLAnchorElement2;
import com.dallator.xml.core.javascript.html.HTMLScriptElement;
import com.dallator.xml.core.javascript.html.HTMLAudioElement;
import com.dallator.xml.core.javascript.html.HTMLBRElement2;
import com.dallator.xml.core.javascript.html.HTMLButtonElement2;
import com.dallator.xml.core.javascript.html.HTMLCanvasElement2;
import com.dallator.xml.core.javascript.html.HTMLDataListElement;
import com.dallator.xml.core.javascript.html.HTMLDivElement2;
import com.dallator.xml.core.javascript.html.HTMLFrameSetElement2;
import com.dallator.xml.core.javascript.html.HTMLHtmlElement2;
import com.dallator.xml.core.javascript.html.HTMLIFrameElement2;
import com.dallator.xml.core.javascript.html.HTMLInputElement2;
import com.dallator.xml.core.javascript.html.HTMLLabelElement2;
import com.dallator.xml.core.javascript.html.HTMLLinkElement2;
import com.dallator.xml.core.javascript.html.HTMLMapElement2;
import com.dallator.xml.core.javascript.html.HTMLModElement2;
import com.dallator.xml.core.javascript.html.HTMLObjectElement2;
import com.dallator.xml.core.javascript.html.HTMLOptGroupElement2;
import com.dallator.xml.core.javascript.html.HTMLOptionElement2;
import com.dallator.xml.core.javascript.html.HTMLPreElement;
import com.dallator.xml.core.javascript.html.HTMLProgressElement;
import com.dallator.xml.core.javascript.html.HTMLQuoteElement;
import com.dallator.xml.core.javascript.html.HTMLSelectElement2;
import com.dallator.xml.core.javascript.html.HTMLSourceElement;
import com.dallator.xml.core.javascript.html.HTMLSpanElement;
import com.dallator.xml.core.javascript.html.HTMLStyleElement;
import com.dallator.xml.core.javascript.html.HTMLTableSectionElement;
import com.dallator.xml.core.javascript.html.HTMLTextAreaElement2;
import com.dallator.xml.core.javascript.html.SVGElement2;

/**
 * No constructor is declared, so Java supplies a public no-argument one, yet an instance holds no
 * state because the static array is the only member. Registering another type means adding its
 * class literal to the array and, when that type lives in another package, an import above.
 */
public class ProtoClassRegistry {

	/**
	 * The array is created once when the class is initialized and keeps exactly the order written:
	 * 73 entries before the CSS comment and 13 after it, 86 in all. After HTMLUnknownElement,
	 * HTMLAnchorElement2 and HTMLScriptElement, the HTML entries run alphabetically, ignoring
	 * case, from HTMLAreaElement2 to HTMLVideoElement2; HTMLTemplateElement and the fragment,
	 * text, SVG, event and range types come after them. Nothing checks for repeats, so a class
	 * listed twice would appear twice. Of the interfaces in this document,
	 * ProtoCanvasRenderingContext2D is the one listed, as the last entry.
	 */
	public static final Class<?>[] protoClasses = {
			// html proto classes:

			HTMLUnknownElement.class,
			HTMLAnchorElement2.class,
			HTMLScriptElement.class,
			HTMLAreaElement2.class,
			HTMLAudioElement.class,
			HTMLBaseElement2.class,
			HTMLBodyElement2.class,
			HTMLBRElement2.class,
			HTMLButtonElement2.class,
			HTMLCanvasElement2.class,
			HTMLDataListElement.class,
			HTMLDetailsElement.class,
			HTMLDirectoryElement2.class,
			HTMLDivElement2.class,
			HTMLDListElement2.class,
			HTMLDocumentProto.class,
			HTMLEmbedElement.class,
			HTMLFieldSetElement2.class,
			HTMLFontElement2.class,
			HTMLFormElement2.class,
			HTMLFrameSetElement2.class,
			HTMLHeadElement2.class,
			HTMLHeadingElement2.class,
			HTMLHRElement2.class,
			HTMLHtmlElement2.class,
			HTMLIFrameElement2.class,
			HTMLImageElement2.class,
			HTMLInputElement2.class,
			HTMLLabelElement2.class,
			HTMLLegendElement.class,
			HTMLLIElement2.class,
			HTMLLinkElement2.class,
			HTMLMapElement2.class,
			HTMLMediaElement.class,
			HTMLMenuElement2.class,
			HTMLMetaElement2.class,
			HTMLMeterElement.class,
			HTMLModElement2.class,
			HTMLObjectElement2.class,
			HTMLOListElement2.class,
			HTMLOptGroupElement2.class,
			HTMLOptionElement2.class,
			HTMLOutputElement.class,
			HTMLParagraphElement.class,
			HTMLParamElement.class,
			HTMLPreElement.class,
			HTMLProgressElement.class,
			HTMLQuoteElement.class,
			HTMLSelectElement2.class,
			HTMLSourceElement.class,
			HTMLSpanElement.class,
			HTMLStyleElement.class,
			HTMLTableCaptionElement2.class,
			HTMLTableCellElement.class,
			HTMLTableColElement.class,
			HTMLTableElement2.class,
			HTMLTableRowElement.class,
			HTMLTableSectionElement.class,
			HTMLTextAreaElement2.class,
			HTMLTimeElement.class,
			HTMLTitleElement2.class,
			HTMLTrackElement.class,
			HTMLUListElement2.class,
			HTMLVideoElement2.class,
			HTMLTemplateElement.class,
			DocumentFragmentProto.class,
			TextProto.class,
			SVGElement2.class,
			MouseEventProto.class,
			KeyboardEventProto.class,
			TextEventProto.class,
			MutationEventProto.class,
			RangeProto.class,
			//CSS proto classes
			ProtoMediaList.class,
			ProtoCSSStyleRule.class,
			ProtoCSSStyleSheet.class,
			ProtoStyleSheetList.class,
			ProtoCSSImportRule.class,
			ProtoCSSRuleList.class,
			ProtoCSSMediaRule.class,
			ProtoCSSPageRule.class,
			ProtoCSSMarginRule.class,
			ProtoCSSNamespaceRule.class,
			ProtoCSSStyleDeclaration.class,
			ProtoCSSSupportsRule.class,
			ProtoCanvasRenderingContext2D.class
			
	};
}
