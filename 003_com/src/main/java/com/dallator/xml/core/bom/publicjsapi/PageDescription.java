/*
 * Describes one page for scripts or, in a non-paginated view, one container. It holds the margin,
 * border, padding and content rectangles, the page-only trim, bleed, media, crop and art
 * rectangles, and a script object of page margin box descriptions. All rectangles are stored
 * relative to the container's own margin rectangle, and each getter scales the stored rectangle
 * into the unit the script asks for.
 */
package com.dallator.xml.core.bom.publicjsapi;

import com.dallator.mozilla.javascript.NativeArray;
import com.dallator.mozilla.javascript.Scriptable;
import com.dallator.mozilla.javascript.ScriptableObject;
import com.dallator.xml.core.bom.script.JsToString;
import com.dallator.xml.core.model.dom.html.HTMLElementImpl.DOMRect;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.page.Container2;
import com.dallator.xml.core.view.page.PageBox;
import com.dallator.xml.core.view.page.PageMarginBox;

import java.util.Collections;

@JsToString
public class PageDescription extends AbstractDescription
{
	private final DOMRect trimRect;
	private final DOMRect bleedRect;
	private final DOMRect mediaRect;
	private final DOMRect cropRect;
	private final DOMRect artRect;
	private final Scriptable marginBoxes;

	public PageDescription(Container2 rect, LayoutDataProvider provider)
	{
		// The same four rectangles, each relative to the container's margin box, are passed twice
		// to the superclass, so both sets hold identical values.
		super(rect, domRectRelativeTo(rect, RectangleType.MARGIN, rect, RectangleType.MARGIN), domRectRelativeTo(rect, RectangleType.BORDER, rect, RectangleType.MARGIN), domRectRelativeTo(rect, RectangleType.PADDING, rect, RectangleType.MARGIN), domRectRelativeTo(rect, RectangleType.CONTENT, rect, RectangleType.MARGIN), domRectRelativeTo(rect, RectangleType.MARGIN, rect, RectangleType.MARGIN), domRectRelativeTo(rect, RectangleType.BORDER, rect, RectangleType.MARGIN), domRectRelativeTo(rect, RectangleType.PADDING, rect, RectangleType.MARGIN), domRectRelativeTo(rect, RectangleType.CONTENT, rect, RectangleType.MARGIN));
		// Created before the branch so getMarginBoxDescriptions returns an object in every case;
		// it stays empty for non-page containers.
		marginBoxes = provider.getScriptContext().newObject();
		if (rect!=null && rect.isPageBox())
		{
			trimRect = toDomRelative(((PageBox)rect).getTrimArea(), rect, RectangleType.MARGIN);
			bleedRect = toDomRelative(((PageBox)rect).getBleedArea(), rect, RectangleType.MARGIN);
			// The media rectangle comes from getPageArea2 and the crop rectangle from
			// getCropOrTrimArea.
			mediaRect = toDomRelative(((PageBox)rect).getPageArea2(), rect, RectangleType.MARGIN);
			cropRect = toDomRelative(((PageBox)rect).getCropOrTrimArea(), rect, RectangleType.MARGIN);
			artRect = toDomRelative(((PageBox)rect).getArtArea(), rect, RectangleType.MARGIN);
			// The page rectangles are assigned before this loop hands this object to
			// buildBoxDescriptions. Passing this lets every margin box share this page description
			// instead of building another one. Each margin box is stored under its type name,
			// keeping only the first description returned.
			for (LayoutBox p = rect.getFirstChild(); p!=null; p=p.getNextSibling())
			{
				if (p.isPageMarginBox())
				{
					NativeArray arr = provider.buildBoxDescriptions(Collections.singletonList(p), this, false);
					if (arr!=null && arr.size()>0)
						ScriptableObject.putProperty(marginBoxes, ((PageMarginBox)p).getTypeName(), provider.getScriptContext().wrapIntoScriptable(arr.get(0)));
				}
			}
		}
		else
		{
			// A non-page container has no trim or bleed area, so trim, bleed and media all use its
			// margin rectangle, while crop and art stay null.
			trimRect = toDomRelative(rect.getMarginRectangle(),rect,RectangleType.MARGIN);
			bleedRect = trimRect;
			mediaRect = trimRect;
			cropRect = null;
			artRect = null;
		}
	}

	public DOMRect getTrimRect(String unit)
	{
		return scaleRect(toLengthUnit(unit), trimRect);
	}

	public DOMRect getBleedRect(String unit)
	{
		return scaleRect(toLengthUnit(unit), bleedRect);
	}

	public DOMRect getMediaRect(String unit)
	{
		return scaleRect(toLengthUnit(unit), mediaRect);
	}

	public DOMRect getCropRect(String unit)
	{
		return scaleRect(toLengthUnit(unit), cropRect);
	}

	public DOMRect getArtRect(String unit)
	{
		return scaleRect(toLengthUnit(unit), artRect);
	}

	public Scriptable getMarginBoxDescriptions()
	{
		return marginBoxes;
	}
}
