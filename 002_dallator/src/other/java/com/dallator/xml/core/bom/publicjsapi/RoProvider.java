package com.dallator.xml.core.bom.publicjsapi;

import com.dallator.xml.core.view.css.ViewRoot;

/**
 * Provides access to read-only layout data for a specific ViewRoot.
 */
public class RoProvider
{
	// Created lazily by getLayout()
	LayoutDataProvider layout;

	ViewRoot viewRoot;

	/**
	 * Create an RoProvider for a view root.
	 * 
	 * @param viewRoot
	 *          ViewRoot instance whose layout data is provided.
	 */
	public RoProvider(final ViewRoot viewRoot)
	{
		// The same view root is handed to the layout provider created later.
		this.viewRoot = viewRoot;
	}

	/**
	 * Provide access to the layout data for the viewRoot associated with this provider.
	 * 
	 * @return viewRoot layout data provider created for the viewRoot associated with this
	 *         provider.
	 */
	public LayoutDataProvider getLayout()
	{
		if (layout == null)
		{
			// Not synchronized; concurrent first calls may each create a provider.
			layout = new LayoutDataProvider(viewRoot);
		}
		return layout;
	}
}
