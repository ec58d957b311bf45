package com.dallator.eong.repository;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import org.b.b.b.c_2;

/**
 * A resource of a WebDAV repository in a repository tree: a collection, whose members are listed
 * (PROPFIND) when the tree first asks for them, or a file, whose image preview is read in the
 * background. The node's user object is its name.
 */
class RepositoryNode extends DefaultMutableTreeNode implements NodeInfo {

	/** Reads the previews; shut down when the browser closes. */
	static ExecutorService executor;

	/** Set on the root when its dialog is closed: previews read after that are dropped. */
	volatile boolean detached;

	private final c_2 resource;

	private final RepositoryBrowser browser;

	private boolean loaded;

	private volatile Image thumbnail;

	private volatile int[] imageSize = {0, 0};

	private boolean thumbnailRequested;

	/**
	 * @param resource	The resource, with its properties read.
	 * @param browser		The browser that shows previews, or <pre>null</pre> for none.
	 */
	RepositoryNode(c_2 resource, RepositoryBrowser browser) {
		super(nameOf(resource.bc()), resource.f());
		this.resource = resource;
		this.browser = browser;
	}

	private static String nameOf(String path) {
		String name = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
		name = name.substring(name.lastIndexOf('/') + 1);
		return name.length() > 0 ? name : "/";
	}

	c_2 getResource() {
		return resource;
	}

	/** Marks the members as unread (or read): the next question for them lists them again. */
	void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	private void ensureLoaded() {
		if (loaded || !resource.f()) {
			return;
		}
		loaded = true;
		super.removeAllChildren();
		try {
			List<c_2> members = new ArrayList<c_2>(resource.members());
			// collections first, then by name
			Collections.sort(members, new Comparator<c_2>() {
				public int compare(c_2 one, c_2 two) {
					if (one.f() != two.f()) {
						return one.f() ? -1 : 1;
					}
					return nameOf(one.bc()).compareToIgnoreCase(nameOf(two.bc()));
				}
			});
			for (c_2 member : members) {
				super.insert(new RepositoryNode(member, browser), super.getChildCount());
			}
		} catch (IOException exception) {
			exception.printStackTrace();
		}
	}

	@Override
	public boolean isLeaf() {
		return !resource.f();
	}

	@Override
	public int getChildCount() {
		ensureLoaded();
		return super.getChildCount();
	}

	@Override
	public TreeNode getChildAt(int index) {
		ensureLoaded();
		return super.getChildAt(index);
	}

	@Override
	public Enumeration<TreeNode> children() {
		ensureLoaded();
		return super.children();
	}

	public String getPath2() {
		String path = resource.bc();
		return resource.f() && !path.endsWith("/") ? path + "/" : path;
	}

	public StringBuffer buildPath(int ancestors) {
		StringBuffer path = new StringBuffer(toString());
		TreeNode node = getParent();
		for (int count = 0; count < ancestors && null != node; count++, node = node.getParent()) {
			path.insert(0, '/').insert(0, node.toString());
		}
		return path;
	}

	/**
	 * The size of the file in KB and, for an image whose preview has been read, its width and
	 * height.
	 */
	int[] getSizeInfo() {
		long length = resource.contentLength();
		int[] size = imageSize;
		return new int[] {length < 0 ? 0 : (int) ((length + 1023) / 1024), size[0], size[1]};
	}

	/**
	 * The image of an image file, read in the background on the first call; <pre>null</pre> until
	 * it is read and for other files.
	 */
	Image getThumbnail() {
		if (!thumbnailRequested && isImage()) {
			thumbnailRequested = true;
			if (null == executor) {
				executor = Executors.newFixedThreadPool(2);
			}
			executor.execute(new Runnable() {
				public void run() {
					readThumbnail();
				}
			});
		}
		return thumbnail;
	}

	private boolean isImage() {
		String type = resource.contentType();
		return null != type ? type.startsWith("image/") : toString().toLowerCase().matches(".*\\.(png|gif|jpe?g|bmp)");
	}

	private void readThumbnail() {
		try {
			byte[] data = resource.read();
			BufferedImage image = null == data ? null : ImageIO.read(new ByteArrayInputStream(data));
			if (null == image || isDetached()) {
				return;
			}
			imageSize = new int[] {image.getWidth(), image.getHeight()};
			thumbnail = image;
			if (null != browser) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						if (!isDetached()) {
							browser.tree.repaint();
							if (null != browser.tree.getSelectionPath() && browser.tree.getSelectionPath().getLastPathComponent() == RepositoryNode.this) {
								browser.valueChanged(null);
							}
						}
					}
				});
			}
		} catch (IOException exception) {
			exception.printStackTrace();
		}
	}

	private boolean isDetached() {
		TreeNode root = getRoot();
		return root instanceof RepositoryNode && ((RepositoryNode) root).detached;
	}
}
