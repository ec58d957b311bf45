/*
 * Repository file picker dialog: it shows a tree of a named repository's content, lets the user
 * pick a leaf node, and hands back its URL through getFilePath. The tree first shows a placeholder
 * "reading" node, and the first paint swaps in a RenameTreeModel over the root node built by
 * RepositoryManager. The chosen tree path is saved in the manager's settings and selected again
 * the next time the dialog is built. When the repository parameters grant full access, the tree is
 * editable and a popup menu offers delete and rename, which go through the ContentSource first.
 * Closing the dialog marks the root detached and stops RepositoryNode's shared executor.
 */
package com.dallator.eong.repository;

import com.dallator.util.StringToolkit;
import com.dallator.util.swing.SwingToolkit;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URI;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

class RepositoryBrowser extends JDialog implements ActionListener, TreeSelectionListener {
		JTree                tree;
		JLabel               iconLabel;
		JLabel               sizeLabel;
		JLabel               dimensionLabel;
		/**
		 * Holds the chosen leaf's absolute URL after OK, or "" after cancel, Escape, window close
		 * or a non-leaf selection.
		 */
		String               filePath;
		Hashtable            attributes = new Hashtable();
		RepositoryManager    manager;
		boolean              splitView;
		String               repositoryName;
		String               baseUrl;
		final ContentSource  remote;

		private JButton okButton  = null;
		private TreeNode rootNode = null;

	public RepositoryBrowser(String repositoryName, RepositoryManager manager, Frame owner, boolean modal, boolean doMultiSel) {
		// manager must be non-null before anything else, because the dialog title is read from it.
		super(owner, manager.getLocalizedText("L_WEBDAV_BROWSER_TTL"), modal);

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				filePath = "";
				dispose();
			}
		});

		this.manager = manager;
		this.splitView = doMultiSel	;
		this.repositoryName=repositoryName	;

		iconLabel = new JLabel();
		sizeLabel = new JLabel(manager.getLocalizedText("L_FILE_SIZE"));
		dimensionLabel = new JLabel(manager.getLocalizedText("L_IMAGE_SIZE"));

		getContentPane().setLayout(new BorderLayout());

		Hashtable params = manager.getRepositoryParams(repositoryName);

		baseUrl = (String) params.get("url");
		// The trailing slash lets confirmSelection append the built node path directly, e.g.
		// "repo" becomes "repo/".
		if (!baseUrl.endsWith("/")) baseUrl += "/";

		// Set before buildPanel runs, because buildPanel reads it to decide whether the popup menu
		// and hint label are built.
		writable = Boolean.TRUE.equals(params.get("fullaccess"));

		remote = manager.getContentSource(repositoryName);

		JPanel centerPanel = buildPanel();
		getContentPane().add(centerPanel);

		pack();
	}

	/**
	 * When doc_url is given, filePath is overwritten with its path relative to the normalized
	 * doc_url. If either string fails to parse, the absolute value is kept.
	 */
	public String getFilePath(String doc_url) {
		if (StringToolkit.isEmpty(filePath)) return "";

		try {
			if (!StringToolkit.isEmpty(doc_url))
				filePath = RepositoryManager.getRelativePath(
					(new URI(doc_url)).normalize().toURL(), new URL(filePath)
				);
		} catch (Exception e) {/*NOP*/}
		return filePath;
	}

	/**
	 * Always disposes the dialog, even if an exception is swallowed on the way.
	 */
	private void confirmSelection() {
		try {
			TreePath treePath = tree.getSelectionPath();
			filePath = "";
			if (treePath != null) {
				RepositoryNode lastPathComp = ((RepositoryNode) treePath.getLastPathComponent());
				if (lastPathComp != null && lastPathComp.isLeaf()) {
					// Example: for the path root > folder > file, getPathCount is 3, so cnt is 1,
					// and filePath becomes baseUrl plus the path built from the leaf.
					int cnt = treePath.getPathCount() - 2;
					StringBuffer path = cnt < 0? new StringBuffer(): lastPathComp.buildPath(cnt);
					filePath = path.insert(0, baseUrl).toString();
				}
				// Node names are joined with a comma after each non-leaf, e.g. "root,folder,file".
				// When a folder is selected, the text ends in a comma; findNode's split drops that
				// empty tail.
				StringBuffer b = new StringBuffer();
				for (int ii = 0; ii < treePath.getPathCount(); ii++) {
					b.append(treePath.getPath()[ii].toString());
					if (!((TreeNode) treePath.getPathComponent(ii)).isLeaf()) b.append(",");
				}
				manager.getSettings().setProperty("repositorydlg" + repositoryName.toLowerCase(), b.toString());
				manager.saveSettings();
			}
		} catch (Exception e) {/*NOP*/}

			dispose();
	}

	/**
	 * The event is null when the preview label is resized, so the node then comes from the tree's
	 * current selection. OK is enabled only for leaves. A leaf's size info gives KB at index 0,
	 * and width and height at indexes 1 and 2.
	 */
	public void valueChanged(TreeSelectionEvent e) {
		iconLabel.setIcon(null);

		Object node = null;
		if (e != null && e.getPath() != null) node = e.getPath().getLastPathComponent();

		if (node == null && tree != null && tree.getSelectionPath() != null)
			node = tree.getSelectionPath().getLastPathComponent();


		if (((TreeNode) node).isLeaf()) {
			okButton.setEnabled(true);
			int[] info = ((RepositoryNode)node).getSizeInfo();
			sizeLabel.setText(manager.getLocalizedText("L_FILE_SIZE") + " : " + info[0] + " KB");
			dimensionLabel.setText(manager.getLocalizedText("L_IMAGE_SIZE") + " : " + info[1] + "x" + info[2]);
			SwingToolkit.applyIcon(iconLabel, ((RepositoryNode)node).getThumbnail());
		} else {
			okButton.setEnabled(false);
		}
		repaint();
	}

	protected JRootPane createRootPane() {
		JRootPane rp = new JRootPane();

		// Escape is bound for the whole focused window, so it cancels no matter which child has
		// focus.
		rp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "dispose");


		rp.getActionMap().put("dispose",
			new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					filePath = "";
					dispose();
				}
			}
		);
		return rp;
	}

	public void actionPerformed(ActionEvent e) {

		// The OK button's action command is its localized label by default, so any other command,
		// such as Cancel, counts as a cancel.
		if (e.getActionCommand().equalsIgnoreCase(manager.getLocalizedText("L_OK_BUTTON"))) {
			// Stopping an active edit first commits a pending rename through RenameTreeModel
			// before the selection is read.
			if (tree.getCellEditor() != null) tree.getCellEditor().stopCellEditing()	;
			confirmSelection();
		} else {
			filePath = "";
			dispose();
		}
	}

	/**
	 * Walks the comma-separated names saved by confirmSelection, starting at root. It returns null
	 * if the first name is not the root's label or if any later name matches no child. Example:
	 * "root,folder" returns folder, and "other,x" returns null.
	 */
	private DefaultMutableTreeNode findNode(DefaultMutableTreeNode root, String path) {
		String[] pathNodes = path.split(",");
		DefaultMutableTreeNode node = root;

		if (!pathNodes[0].equals(root.toString())) return null;

		for (int ii = 1; ii < pathNodes.length; ii++) {
			Enumeration e = node.children();
			DefaultMutableTreeNode n = null;
			while(e.hasMoreElements()) {
				n = (DefaultMutableTreeNode) e.nextElement();
				if (n.toString().equals(pathNodes[ii])) {
					node = n;
					break;
				}
			}
			// n is null when the node has no children. node != n means the loop ended without a
			// match.
			if (n == null || node != n) return null;
		}

		return node;
	}

	boolean writable;

		JPopupMenu popupMenu;

	private JPanel buildPanel() {
		JPanel buttonPanel = new JPanel(new GridBagLayout());
		JPanel guiPanel = new JPanel(new BorderLayout(2, 2));
		JPanel treePanel = new JPanel(new BorderLayout());
		JPanel compPanel = new JPanel();
		JPanel imagePanel = new JPanel(new BorderLayout());
		JPanel fileStatusPanel = new JPanel(new BorderLayout());
		JLabel tempLabel;

		JPanel labelPanel = new JPanel(new BorderLayout(2, 2));

		fileStatusPanel.setBorder(BorderFactory.createEtchedBorder());
		labelPanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

		// Starts with a placeholder model; the real root is installed by paint once the dialog
		// first draws.
		tree = new CustomTree(
			new DefaultTreeModel(
				new DefaultMutableTreeNode(
					manager.getLocalizedText("L_WEBDAV_READING"),
					false
				)
			)
		);
		rootNode = manager.createRootNode(repositoryName, this);

		tree.setCellRenderer(
			new DefaultTreeCellRenderer() {
				public Component getTreeCellRendererComponent(
					JTree tree,
					Object value,
					boolean sel,
					boolean expanded,
					boolean leaf,
					int row,
					boolean hasFocus
				) {
					super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
					// Thumbnails are shown only after loading and only for RepositoryNode leaves
					// whose path does not end in "/".
					if (leaf && loaded) {
						if (value instanceof RepositoryNode && !((RepositoryNode) value).getPath2().endsWith("/")) {
							SwingToolkit.applyIcon(this, ((RepositoryNode)value).getThumbnail());
						}
					}
					return this;
				}
			}
		);

			tree.setEditable(true);
			tree.addTreeSelectionListener(this);
			tree.addMouseListener(
			new MouseAdapter() {
				// Set after a double-click confirm, so no popup opens on later mouse events in
				// this listener.
				boolean clicked = false;
				public void mouseClicked(MouseEvent me) {
					TreePath tp = null;
					if (me.getClickCount() == 2 && !me.isPopupTrigger() && (tp = tree.getPathForLocation(me.getX(), me.getY())) != null
						&& ((TreeNode) tp.getLastPathComponent()).isLeaf()) {
						confirmSelection();
						clicked = true;
					}
				}

				public void mouseReleased(MouseEvent e) {
					handlePopup(e);
				}

				public void mousePressed(MouseEvent e) {
					handlePopup(e);
				}

				// Checked on both press and release, since platforms differ on which event is the
				// popup trigger. The node under the cursor is selected first, so menu actions
				// apply to it.
				private void handlePopup(MouseEvent e) {
					TreePath tp;
					if (e.isPopupTrigger() && !clicked && tree == e.getSource() &&
						(tp = tree.getPathForLocation(e.getX(), e.getY())) != null) {
						tree.setSelectionPath(tp);
						if (writable) popupMenu.show((Component) e.getSource(), e.getX(), e.getY());
					}
				}
			}
		);
			tree.addKeyListener(
			new KeyListener() {
				public void keyTyped(KeyEvent e) {}
				public void keyReleased(KeyEvent e) {}
				public void keyPressed(KeyEvent e) {
					if (e.getKeyCode() == KeyEvent.VK_ENTER                  &&
						tree.getSelectionPath() != null                      &&
						((TreeNode)tree.getSelectionPath().getLastPathComponent()).isLeaf()
					) confirmSelection();
				}
			}
		);

		if (writable) {
			popupMenu = new JPopupMenu();
			JMenuItem item1 = new JMenuItem(manager.getLocalizedText("L_WEBDAV_DEL_RSRC"));
			item1.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						if (remote == null || tree.getSelectionPath() == null) return;

						DefaultMutableTreeNode o = (DefaultMutableTreeNode) tree.getSelectionPath().getLastPathComponent();
						TreeNode parent = null;

						// The node to select after deletion is the previous sibling, else the next
						// sibling, else the parent.
						if (null == (parent = o.getPreviousSibling())) {
							if (null == (parent = o.getNextSibling())) {
								parent = o.getParent();
							}
						}
						try {
							String path = ((NodeInfo)o).getPath2();
							// Path ends with "/" before it is passed to remote.
							if (!path.endsWith("/")) path = path + "/";
							// The node is removed from the tree only when this remote call succeeds.
							remote.setMimeType(path);
						} catch (Exception ex) {
							ex.printStackTrace();
							return;
						}
						if (parent != null) {
							// treeModel is the RenameTreeModel installed in paint. It is what
							// removes the node and notifies the tree.
							TreeNode root[] = treeModel.getPathToRoot(parent);
							TreePath treePath = new TreePath(root);
							tree.scrollPathToVisible(treePath);
							tree.setSelectionPath(treePath);
						}
						treeModel.removeNodeFromParent(o);
					}
				}
			);

			JMenuItem item2 = new JMenuItem(manager.getLocalizedText("L_WEBDAV_RNM_RSRC"));
			item2.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						if (tree.getSelectionPath() == null) return;
						tree.startEditingAtPath(tree.getSelectionPath());
					}
				}
			);

			popupMenu.add(item1);
			popupMenu.add(item2);

			tree.add(popupMenu);
		}

		JScrollPane scrollPane = new JScrollPane(tree);
		scrollPane.setPreferredSize(new Dimension(320, 200));
		treePanel.add(scrollPane);

		try {
			// The restored selection is set on the placeholder model here, and paint carries it
			// over to the real model.
			String o = manager.getSettings().getProperty("repositorydlg" + repositoryName.toLowerCase());
			DefaultMutableTreeNode node;
			if (o != null && null != (node = findNode((DefaultMutableTreeNode) rootNode, o))) {
				tree.setSelectionPath(new TreePath(node.getPath()));
				tree.scrollPathToVisible(new TreePath(node.getPath()));
			} else tree.setSelectionPath(new TreePath(((DefaultMutableTreeNode)rootNode).getPath()));
		} catch (Exception e) {
			/*NOP*/
		}

		tempLabel = new JLabel(" " + manager.getLocalizedText("L_WEBDAV_OBJECT_PREVIEW"));
		imagePanel.add(tempLabel, BorderLayout.NORTH);
		iconLabel.setHorizontalAlignment(JLabel.CENTER);
		iconLabel.setPreferredSize(new Dimension(200, 150));
		iconLabel.setBorder(BorderFactory.createLoweredBevelBorder());
		iconLabel.addComponentListener(
			new ComponentListener() {
				public void componentResized(ComponentEvent e) {valueChanged(null)	;}
				public void componentMoved(ComponentEvent e) {	}
				public void componentShown(ComponentEvent e) {}
				public void componentHidden(ComponentEvent e) {}
			}
		);
		imagePanel.add(iconLabel, BorderLayout.CENTER);

		labelPanel.add(sizeLabel, BorderLayout.NORTH);
		labelPanel.add(dimensionLabel, BorderLayout.CENTER);

		fileStatusPanel.add(labelPanel);

		guiPanel.add(imagePanel, BorderLayout.CENTER);
		guiPanel.add(fileStatusPanel, BorderLayout.SOUTH);

		okButton = new JButton(manager.getLocalizedText("L_OK_BUTTON"));
		okButton.addActionListener(this);
		compPanel.add(okButton);

		JButton lastButton = new JButton(manager.getLocalizedText("L_CANCEL_BUTTON"));
		lastButton.addActionListener(this);
		compPanel.add(lastButton);

		GridBagConstraints c = new GridBagConstraints();
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.BOTH;
		c.weighty = 1.0;
		c.weightx = 1.0;

		// In split view the preview panel sits beside the tree. Otherwise only the tree panel is
		// added, and the preview and size labels are not shown.
		if (splitView) {
			JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treePanel, guiPanel);
			splitPane.setOneTouchExpandable(true);
			splitPane.setDividerLocation(0.5);
			splitPane.setResizeWeight(0.5);
			buttonPanel.add(splitPane, c);
		} else buttonPanel.add(treePanel, c);


		// Only the tree area gets vertical weight, so resizing the dialog grows the tree and
		// leaves the buttons at their height.
		c.weighty = 0.0;
		buttonPanel.add(compPanel, c);

		if (writable) {
			tempLabel = new JLabel(manager.getLocalizedText("L_WEBDAV_CONTEXTMENU_HINT"));
			tempLabel.setBorder(BorderFactory.createLoweredBevelBorder());
			c.fill = GridBagConstraints.HORIZONTAL;
			buttonPanel.add(tempLabel, c);
		}

		return buttonPanel;
	}

	DefaultTreeModel treeModel;

	class CustomTree extends JTree {
		CustomTree() {
			super();
		}

		CustomTree(DefaultTreeModel root) {
			super(root);
		}

		/**
		 * Editing, and so renaming, is allowed only for full-access repositories.
		 */
		public boolean isPathEditable(TreePath eventPath) {
			return writable;
		}
	}

	class RenameTreeModel extends DefaultTreeModel {
		RenameTreeModel(TreeNode root) {
			super(root);
		}

		/**
		 * The node being renamed is one of the children checked, so renaming to its current name
		 * counts as a clash and nothing happens.
		 */
		private boolean hasSiblingNamed(TreePath path, Object newValue) {
			DefaultMutableTreeNode tn = (DefaultMutableTreeNode) path.getParentPath().getLastPathComponent();

			if (tn.getChildCount() < 0) return false;

			Enumeration e = tn.children();

			while(e.hasMoreElements()) {
				tn = (DefaultMutableTreeNode) e.nextElement();
				if (tn.getUserObject().equals(newValue)) return true;
			}
			return false;
		}

		/**
		 * Example: old path "/a/b/old" becomes "/a/b/old/", uri is "/a/b/old", and newPath is
		 * "/a/b/" plus the new name. The node's label changes only after remote.setProperty2
		 * succeeds. The node taken is the tree's current selection.
		 */
		public void valueForPathChanged(TreePath path, Object newValue) {

			if (hasSiblingNamed(path, newValue) || remote == null) return;

			DefaultMutableTreeNode o = (DefaultMutableTreeNode) tree.getSelectionPath().getLastPathComponent();

			try {
				String oldPath = ((NodeInfo)o).getPath2();
				if (!oldPath.endsWith("/")) oldPath = oldPath + "/";
				String uri = oldPath.substring(0, oldPath.lastIndexOf("/"));
				String newPath = uri.substring(0, uri.lastIndexOf("/") + 1) + newValue.toString();
				remote.setProperty2(oldPath, newPath);
			} catch (Exception ex) {
				ex.printStackTrace();
				return;
			}

			super.valueForPathChanged(path, newValue);
		}
	}

	public boolean loaded = false;
	public void paint(Graphics g) {
		super.paint(g);
		// The real model is installed later on the event thread, after the first paint, so the
		// dialog appears before the root's content is shown.
		if (!loaded) SwingUtilities.invokeLater(
			new Runnable() {public void run() {
				// Captured before setModel, because swapping the model clears the tree's
				// selection.
				TreePath restored = tree.getSelectionPath();
				loaded = true;
				treeModel = new RenameTreeModel(rootNode);
				tree.setModel(treeModel);
				if (restored != null) {
					tree.setSelectionPath(restored);
					tree.scrollPathToVisible(restored);
				} else tree.setSelectionRow(0);
				tree.requestFocus()	;
			}}
		);
	}

	/**
	 * Every close path ends here, whether OK, cancel, Escape or the window close button.
	 */
	public void dispose() {
		
		if (tree.getModel().getRoot() instanceof RepositoryNode) 
			((RepositoryNode) tree.getModel().getRoot()).detached = true;
		
		// The executor is static on RepositoryNode, so shutting it down and nulling it affects all
		// nodes.
		if (RepositoryNode.executor != null) {
			RepositoryNode.executor.shutdownNow();
			RepositoryNode.executor = null;
		}
		super.dispose();
	}
}
