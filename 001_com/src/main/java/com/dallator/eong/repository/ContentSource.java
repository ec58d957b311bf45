package com.dallator.eong.repository;

import java.io.IOException;

import org.b.b.b.c_2;

/**
 * The changes that the repository browser makes to the resources of a WebDAV repository.
 */
class ContentSource {

	private final c_2 resource;

	ContentSource(c_2 resource) {
		this.resource = resource;
	}

	/** Deletes the resource at a path of the repository's server. */
	void setMimeType(String path) throws IOException {
		if (!resource.ab(path)) {
			throw new IOException("DELETE " + path + ": " + resource.h());
		}
	}

	/** Moves (renames) the resource at a path of the repository's server to another path. */
	void setProperty2(String from, String to) throws IOException {
		if (!resource.l(from, to)) {
			throw new IOException("MOVE " + from + ": " + resource.h());
		}
	}
}
