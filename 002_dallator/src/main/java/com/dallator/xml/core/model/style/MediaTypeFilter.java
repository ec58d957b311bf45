package com.dallator.xml.core.model.style;

import com.dallator.css.MediaAcceptor;
import com.dallator.css.dom.MediaListImpl;

/**
 * This is a MediaAcceptor for testing media types against a media list,
 * with helper filters for screen and print.
 */
public class MediaTypeFilter implements MediaAcceptor {

	/** Standard screen mode */
	public static MediaAcceptor screenFilter = new MediaTypeFilter("screen, continuous, visual, audio, bitmap, interactive, static");


	/**
	 * Standard print mode
	 */
	public static MediaAcceptor printFilter = new MediaTypeFilter("print, paged, visual, bitmap, static");

	private MediaListImpl mediaList;

	public MediaTypeFilter() {
		mediaList = new MediaListImpl();
	}

	public MediaTypeFilter(String mediaTypes) {
		this();
		setMediaList(mediaTypes);
	}

	public void setMediaList(String mediaTypes) {
		mediaList.setMediaText(mediaTypes);
	}

	@Override
	public boolean acceptMediaType(String type) {
		return new MediaQuery(type).matchesMediaType(mediaList, type);
	}

	/**
	 * Filters are equal when their media lists are equal. hashCode is not overridden, so instances
	 * should not be used as hash keys.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof MediaTypeFilter
			&& mediaList.equals(((MediaTypeFilter)o).mediaList);
	}
}
