package com.dallator.edf.editop;

import com.dallator.edf.XMLEditorKit;
import com.dallator.util.StringToolkit;

import org.w3c.dom.ranges.Range;

/**
 * Provides an abstract superclass for name-description objects
 * that are used by clients to select the Collector to collect
 * objects of types described in the Info.
 */
public abstract class AbstractCollectionInfo
{
	// Private Instance Variables
	private XMLEditorKit editorKit;
	private String name;

	public AbstractCollectionInfo(XMLEditorKit editorKit, String name)
	{
		super();
		this.editorKit = editorKit;
		this.name = name;
	}



	/**
	 * Create a new Collector that will be use to collect objects.
	 */
	public abstract AbstractCollector createCollector();

	/**
	 * Returns a descriptive name for the info instance.
	 */
	public String getName()
	{
		return name;
	}

	/**
     * Returns a descriptive string for an object passed to the collector.
	 * This is used to present an info item to the user when selecting.
	 * For a range, the default implementation returns its presentable content,
	 * else its presentable name, if either has content.
	 * If subclasses wish to customize the info description, they can override
	 * this method.
	 */
	public String createDescription(Object object)
	{
		if (object instanceof Range)
		{
			Range range = (Range) object;
			// Falls back from content to name to a fixed label, so the result is never null.
			String content = editorKit.getPresentableContent(range);
			if (StringToolkit.hasContent(content))
				return content;
			else
			{
				String name = editorKit.getPresentableName(range);
				if (StringToolkit.hasContent(name))
					return name;
				else
					return "Unknown Element";
			}
		}
		else
			return "Unknown Element";
	}

}
