/*
 * Describes replaced elements under the pointer. Only nodes that the current editor kit reports as
 * replaced get text, chosen by a case-insensitive tag match for img, object, iframe and canvas;
 * other tags give null. Each description is a bold label followed by a quoted detail in the blue
 * 'c' style, built with ChangeDescriptionBuilder.
 */
package com.dallator.edf.tooltip;

import com.dallator.dom.html.HTMLCanvasElement;
import com.dallator.editor.XMLDocumentView;
import com.dallator.editor.XMLEditorKit;
import com.dallator.util.dom.DomUtil;

import org.w3c.dom.Node;

public class ReplacedElementTooltipProvider extends AbstractTooltipProvider
{
	public ReplacedElementTooltipProvider(XMLDocumentView component)
	{
		super(component);
	}

	@Override
	protected String createText(Node xnode)
	{
		XMLDocumentView component = getComponent();
		if (component != null)
		{
			XMLEditorKit kit = component.getEditorKit();
			// The kit is read from the component on each call, so the result follows editor kit
			// changes.
			if (kit != null && kit.isReplacedElement(xnode))
			{
				String tag = DomUtil.getElementName(xnode);
				if (tag != null)
				{
					if (tag.equalsIgnoreCase("img"))
					{
						return imageText(xnode);
					}
					if (tag.equalsIgnoreCase("object"))
					{
						return objectText(xnode);
					}
					if (tag.equalsIgnoreCase("iframe"))
					{
						return iframeText(xnode);
					}
					if (tag.equalsIgnoreCase("canvas"))
					{
						return canvasText(xnode);
					}
				}
			}
		}
		return null;
	}

	private String imageText(Node xnode)
	{
		ChangeDescriptionBuilder builder = new ChangeDescriptionBuilder();
		builder.appendStyled("b", "Image");

		// A missing src reads as an empty string and leaves just the label. With src a.png the
		// text becomes Image "a.png", with the quotes and path shown in blue.
		String src = DomUtil.getAttributeValue(xnode, "src", "", true);
		if (!src.isEmpty())
		{
			// The separator uses the empty style, so it closes the bold span without opening a new
			// one.
			builder.appendStyled("", " ");
			builder.appendStyled("c", "\"");
			builder.appendText(src);
			builder.appendText("\"");
		}
		return builder.build();
	}

	private String objectText(Node xnode)
	{
		ChangeDescriptionBuilder builder = new ChangeDescriptionBuilder();
		builder.appendStyled("b", "Object");

		String type = DomUtil.getAttributeValue(xnode, "type", "", true);
		// Unlike image and iframe, a missing type is stated explicitly, in blue italic.
		if (type.isEmpty())
		{
			builder.appendStyled("", ", ");
			builder.appendStyled("ci", "type not specified");
		} else
		{
			builder.appendStyled("", " ");
			builder.appendStyled("c", "\"");
			builder.appendText(type);
			builder.appendText("\"");
		}
		return builder.build();
	}

	private String iframeText(Node xnode)
	{
		ChangeDescriptionBuilder builder = new ChangeDescriptionBuilder();
		builder.appendStyled("b", "Inline Frame");

		String src = DomUtil.getAttributeValue(xnode, "src", "", true);
		if (!src.isEmpty())
		{
			builder.appendStyled("", " ");
			builder.appendStyled("c", "\"");
			builder.appendText(src);
			builder.appendText("\"");
		}

		return builder.build();
	}

	private String canvasText(Node xnode)
	{
		ChangeDescriptionBuilder builder = new ChangeDescriptionBuilder();
		builder.appendStyled("b", "Canvas Element");

		// Width and height are shown only for an HTMLCanvasElement. Example: 300 and 150 give
		// Canvas Element, size "300 x 150".
		if (xnode instanceof HTMLCanvasElement)
		{
			HTMLCanvasElement canvas = (HTMLCanvasElement) xnode;
			builder.appendStyled("", ", size ");
			builder.appendStyled("c", "\"");
			builder.appendInt(canvas.getWidth());
			builder.appendText(" x ");
			builder.appendInt(canvas.getHeight());
			builder.appendText("\"");
		}

		return builder.build();
	}
}
