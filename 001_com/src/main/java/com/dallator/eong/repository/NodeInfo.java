package com.dallator.eong.repository;

/**
 * A node of a repository tree as the repository dialogs read it.
 */
interface NodeInfo {

	/** The resource's path on its server; a collection's path ends with "/". */
	String getPath2();

	/**
	 * The names of this node and of its <code>ancestors</code> nearest ancestors, joined by "/"
	 * (root/dir/file with 1 gives "dir/file").
	 */
	StringBuffer buildPath(int ancestors);
}
