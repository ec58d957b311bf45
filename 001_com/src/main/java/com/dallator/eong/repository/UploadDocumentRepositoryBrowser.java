/*
 * Shows a dialog where the user picks the URL for uploading a document into a named repository, by
 * browsing a tree that RepositoryManager builds for that repository. Selecting a node writes
 * baseUrl plus that node's path into an editable text field. OK checks the text and asks
 * RepositoryManager.confirmUpload before storing it as the result that getFilePath returns.
 * Right-clicking the tree opens a popup with folder creation and, with full access, delete and
 * in-place rename; each calls the node's resource object and then updates the tree model. The
 * constructor builds everything but leaves the dialog hidden, so the caller shows it and reads the
 * result after it is disposed.
 */
package com.dallator.eong.repository;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.b.b.b.c_2;
import org.b.d.c.pb;

/**
 * The repository browser allows the user to select the upload path of a document in a repository.
 *
 */
public class UploadDocumentRepositoryBrowser
	extends JDialog
	implements ActionListener, MouseListener, TreeSelectionListener{
	/**
	 * Replaced in buildContent by a CustomTree; when there is no root node it stays an empty tree
	 * and treeModel stays null.
	 */
	JTree tree;
	/**
	 * Result for the caller: the confirmed path after OK, or an empty string after Escape or
	 * closing the window; the cancel button leaves it unchanged, so it is null if nothing set it
	 * before.
	 */
	String filePath;
	Hashtable properties = new Hashtable();			
	TreeNode rootNode;
	/**
	 * Repository URL from the descriptor's "url" entry, always ending in "/"; it prefixes every
	 * path shown in pathField and is the prefix that OK requires.
	 */
	String baseUrl;
	JTextField pathField;
	JPopupMenu popupMenu;
	/**
	 * When true, right-clicks never open the popup, so none of its operations can be reached.
	 */
	boolean readOnly;
	RepositoryManager repositoryManager;
	String repositoryName;
	DefaultTreeModel treeModel;
	/**
	 * True only when the descriptor's "fullaccess" entry equals Boolean.TRUE (a "true" string does
	 * not count). It controls in-place editing and whether the delete and rename menu items are
	 * added.
	 */
	boolean fullAccess;
	
	//############################################################
	//### UploadDocument Constructor
	//############################################################
	public UploadDocumentRepositoryBrowser(String repositoryName, RepositoryManager repositoryManager, boolean readOnly, Frame frame, boolean modal) {
		super(frame, repositoryManager.getLocalizedText("L_DOCUMENT_UPLOAD_TTL"), modal);
		
		// Closing the window counts as a cancel: the result becomes an empty string before the
		// dialog is disposed.
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				filePath = "";
				UploadDocumentRepositoryBrowser.this.dispose();
			}
		});
		this.getContentPane().setLayout(new BorderLayout());

		this.readOnly = readOnly;
		this.repositoryManager = repositoryManager;
		this.repositoryName = repositoryName;
		Hashtable repositoryDescriptor = repositoryManager.getRepositoryParams(repositoryName);
    	baseUrl = (String) repositoryDescriptor.get("url");
		if (!baseUrl.endsWith("/")) {
			baseUrl = baseUrl + "/";
		}
    	fullAccess = Boolean.TRUE.equals(repositoryDescriptor.get("fullaccess")) ? true : false;

		//########### Create the tree:
		rootNode = repositoryManager.createTree(repositoryName);

		//########### Create the dialog content:
		JPanel mainPanel = this.buildContent();
		this.getContentPane().add(mainPanel);		
		this.pack();
		this.setResizable(false);
		// The dialog is left hidden; showing it is up to the caller.
		this.setVisible(false);
	}

	//############################################################
	//### createRootPane() - create root pane
	//############################################################
	protected JRootPane createRootPane() {
        JRootPane pane = new JRootPane();
        // JDialog's constructor calls this before the constructor body here runs. Escape anywhere
        // in the focused window then cancels just as closing does, setting the result to an empty
        // string.
        pane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put
            (KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "dispose");
        pane.getActionMap().put("dispose", new AbstractAction() {
				public void actionPerformed(ActionEvent evt) {
					filePath = "";
					dispose();
				}
			});
		return pane;
	}
	
	//############################################################
	//### getFilePath()
	//############################################################
	public String getFilePath() {
		return this.filePath;
	}

	//##########################################
	//### valueChanged() - implement TreeSelectionListener
	//##########################################
	public void valueChanged(TreeSelectionEvent evt) {
		// Reads the tree's current selection rather than the event. With no selection the field
		// gets the converted empty string.
		TreePath path = tree.getSelectionPath();
		String selectedPath = "";
		if (null != path) {
			Object o = path.getLastPathComponent();
			if (null != o) {
					// The count includes the root, so the root gives -1, a direct child of the
					// root 0 and a grandchild 1; this value is what buildPath receives.
					int pathLength = path.getPathCount()-2; 
					// if path length < 0 then do not convert to path string - 
					// this is the solution for repository root dir 
					StringBuffer temp = 0 > pathLength ? new StringBuffer() : ((NodeInfo) o).buildPath(pathLength);
					temp.insert(0, baseUrl);
					selectedPath = temp.toString();

			}
		} 
		// The field shows the ASCII form, and actionPerformed converts baseUrl the same way before
		// its prefix check, so the two forms match.
		String nonUnicodeString = RepositoryManager.toAsciiUrl(selectedPath);
		pathField.setText(nonUnicodeString);		
	}

	/**
	 * A tree model whose edit commit first calls the node's resource object and only then relabels
	 * the node. JTree calls valueForPathChanged when an in-place edit ends.
	 */
	class UploadTreeModel extends DefaultTreeModel
	{
		UploadTreeModel (TreeNode o)
		{
			super(o);
		}
		public void valueForPathChanged(TreePath path, Object newValue){		
			
			// The node is taken from the tree's selection, not from path; editing starts at the
			// selected path, so the two normally agree. Renaming to the node's current name is
			// refused too, because hasChildNamed checks every child, the node itself included.
			if (!hasChildNamed(path, newValue) && tree.getSelectionPath ().getLastPathComponent () instanceof RepositoryNode){
				RepositoryNode repositoryNode = (RepositoryNode) tree.getSelectionPath ().getLastPathComponent ();
				c_2 webdavResource = repositoryNode.getResource();			
				try
				{
					String oldPath = webdavResource.bc();		
					if (!oldPath.endsWith("/")) {
						oldPath = oldPath + "/";
					}			
					
					// Example: a bc() value of "/r/docs/a" becomes "/r/docs/a/", then "/r/docs/a",
					// then the parent "/r/docs/"; renaming to "b" gives newPath "/r/docs/b".
					String oldPathStringWithoutLastResourceName=oldPath.substring(0, oldPath.lastIndexOf("/"));
					String absolutePathWithoutLastResourceName= oldPathStringWithoutLastResourceName.substring(0, oldPathStringWithoutLastResourceName.lastIndexOf("/")+1);
					String newPath = absolutePathWithoutLastResourceName+ newValue.toString();
					
					String protocol = webdavResource.hb ().bb ();
					String host = webdavResource.hb ().tb ();
					int port = webdavResource.hb ().j ();
					String basePath = webdavResource.hb ().ic ();
					if (!basePath.endsWith("/")) {
						basePath = basePath + "/";
					}			
					String basePathStringWithoutLastResourceName=basePath.substring(0, basePath.lastIndexOf("/"));
					// The same parent-plus-new-name step is applied to the ic() path, e.g.
					// "/r/docs/a" to "/r/docs/b". The result is passed into a new pb along with
					// the unchanged protocol, host and port values.
					String newBasePathWithSucceedingSlash  = basePathStringWithoutLastResourceName.substring(0, basePathStringWithoutLastResourceName.lastIndexOf("/")+1)+ newValue.toString();
					
					// If l returns false the method returns early and the tree keeps the old
					// label; c runs only after l has returned true.
					if (!webdavResource.l(oldPath,newPath)) return;
					webdavResource.c(new pb(protocol, host, port,newBasePathWithSucceedingSlash));
					
				} catch (Exception e1)
				{
					// Any exception from the calls above is printed and the edit is dropped
					// without changing the label.
					e1.printStackTrace();
					return;
				}
			
				// The tree node is renamed only when the move above succeeds. It is skipped when a
				// sibling already has that name or the selection is not a RepositoryNode.
				super.valueForPathChanged(path, newValue);	
			}
			
		}
	}
	class CustomTree extends JTree {
		CustomTree(){
			super();
		}
		CustomTree(DefaultTreeModel model){
			super(model);
		}
		/**
		 * Overrides JTree's check so every path is editable exactly when the repository has full
		 * access; setEditable(true) in buildContent is not enough on its own.
		 */
		public boolean isPathEditable(TreePath arg0)
		{
			return fullAccess;
		}		
	}
	/**
	 * Compares newName, using equals, with the user object of each child of path's parent, the
	 * node being renamed included. path must therefore have a parent, which the root does not.
	 */
	private boolean hasChildNamed(TreePath path,Object newName){
		boolean alreadyExistsElement = false;
		DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode) path.getParentPath().getLastPathComponent();
		if (parentNode.getChildCount() >=0) {
			for (Enumeration e = parentNode.children(); e.hasMoreElements();) {
				DefaultMutableTreeNode n = (DefaultMutableTreeNode)e.nextElement();
				if (n.getUserObject().equals(newName)){
					alreadyExistsElement = true;			
					break;
				}
			}
		}	
		return alreadyExistsElement;
	}
	//############################################################
	//### buildContent() - create layout panel
	//############################################################
	private JPanel buildContent() 
	{
		JPanel resultPanel = new JPanel(new GridBagLayout());
		JPanel repositoryPanel = new JPanel(new BorderLayout(2, 2));
		JPanel pathPanel = new JPanel(new BorderLayout(2, 2));
		JPanel buttonPanel = new JPanel();
		JPanel etchedPanel = new JPanel(new BorderLayout());
		JPanel borderPanel = new JPanel(new BorderLayout(2, 2));

		etchedPanel.setBorder(BorderFactory.createEtchedBorder());
		borderPanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		
		//############################################################
		//### Add JTree
		//############################################################
        tree = new CustomTree();
		// Without a root node the empty CustomTree remains and treeModel stays null.
		if (rootNode != null) 
		{					
			treeModel = new UploadTreeModel(rootNode);
			tree = new CustomTree(treeModel);
		}

		// Editing is switched on here, but CustomTree.isPathEditable still blocks it unless
		// fullAccess is set.
		tree.setEditable(true);
		tree.addTreeSelectionListener(this);
		tree.addMouseListener(this);

		JScrollPane repositoryScrollPane = new JScrollPane(tree);
		repositoryScrollPane.setPreferredSize(new Dimension(400, 200));

		repositoryPanel.add(new JLabel(this.repositoryManager.getLocalizedText("L_DOCUMENT_UPLOAD_REPOSITORY")), BorderLayout.NORTH);
		repositoryPanel.add(repositoryScrollPane, BorderLayout.CENTER);

		//############################################################
		//### Add path TextField
		//############################################################
		pathField = new JTextField();
		pathPanel.add(new JLabel(this.repositoryManager.getLocalizedText("L_DOCUMENT_UPLOAD_PATH")), BorderLayout.WEST);
		pathPanel.add(pathField, BorderLayout.CENTER);

		//############################################################
		//### Add OK- and Cancel-Button
		//############################################################
		JButton okButton = new JButton(this.repositoryManager.getLocalizedText("L_OK_BUTTON"));
		okButton.addActionListener(this);
		buttonPanel.add(okButton);
		JButton cancelButton = new JButton(this.repositoryManager.getLocalizedText("L_CANCEL_BUTTON"));
		cancelButton.addActionListener(this);
		buttonPanel.add(cancelButton);
		
		// One constraints object is reused for all four rows: tree, path field, buttons and footer
		// hint. GridBagLayout copies the constraints when a component is added, so later changes
		// to gridy, fill and anchor leave earlier rows unchanged.
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		
		resultPanel.add(repositoryPanel, gridBagConstraints);
		gridBagConstraints.gridy=1;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		resultPanel.add(pathPanel, gridBagConstraints);
		gridBagConstraints.gridy=2;
		gridBagConstraints.anchor = GridBagConstraints.CENTER;
		gridBagConstraints.fill = GridBagConstraints.NONE;
		resultPanel.add(buttonPanel, gridBagConstraints);
		
		JLabel footer = new JLabel(this.repositoryManager.getLocalizedText("L_WEBDAV_CONTEXTMENU_HINT"));
		footer.setBorder(BorderFactory.createLoweredBevelBorder());
		gridBagConstraints.gridy=3;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.SOUTH;		
		resultPanel.add(footer, gridBagConstraints);
		
		// Selecting the root fires valueChanged, which fills pathField with baseUrl. pathField
		// must already exist by then, so this step has to stay after the text field is created.
		if (rootNode != null) {
			tree.setSelectionPath (new TreePath (rootNode));
		}


		//######  creating popup for WEBDAV connection ###################
		popupMenu = new JPopupMenu();
		
		//########  create folder menu item

		
		final ActionListener justCreated = new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
				 // Acts only on a selected RepositoryNode. If f() returns false, the
				 // L_WEBDAV_UPLOAD_ONLY_FOLDER message is shown instead of the name prompt.
				 if(tree.getSelectionPath ().getLastPathComponent () instanceof RepositoryNode){
					RepositoryNode repositoryNode = (RepositoryNode) tree.getSelectionPath ().getLastPathComponent ();
					if (repositoryNode.getResource ().f ()) {
						String result = JOptionPane.showInputDialog(
								UploadDocumentRepositoryBrowser.this,
								repositoryManager.getLocalizedText(
										"L_WEBDAV_UPLOAD_NEW_FOLDER_NAME"),
								repositoryManager.getLocalizedText(
										"L_WEBDAV_UPLOAD_NEW_FOLDER_TTL"),
								JOptionPane.QUESTION_MESSAGE);
						// A cancelled prompt returns null and an empty name is ignored, so neither
						// one creates anything.
						if (result != null && result.length() > 0) {
							String newfoldername = repositoryNode.getResource ()
									.hb().toString();
							if (!newfoldername.endsWith("/")) {
								newfoldername = newfoldername + "/";
							}

							// confirmUpload is asked about the string form of hb(), a slash and
							// the new name. The creation call below instead uses bc(), a slash and
							// the name.
							if (repositoryManager.confirmUpload(
									UploadDocumentRepositoryBrowser.this,
									newfoldername + result, repositoryName)) {
								try {									
									String folderUrl = repositoryNode.getResource()
											.bc();

									if (!folderUrl.endsWith("/")) {
										folderUrl = folderUrl + "/";
									}
									
									repositoryNode.getResource().n(folderUrl+result);
									
								} catch (Exception e) {
									// An exception here is only printed; the node is still
									// reloaded and the selection steps below still run.
									e.printStackTrace();
								}
								
								// The node is marked not loaded and then reloaded so its children
								// are rebuilt. The loop then selects the child whose text equals
								// the entered name, or stays on this node when none matches.
								repositoryNode.setLoaded(false);
								RepositoryNode selectNode = repositoryNode;
								((DefaultTreeModel) tree.getModel()).reload(repositoryNode);
								for (int l = 0; l < repositoryNode.getChildCount(); l++) {
									if (repositoryNode.getChildAt(l) instanceof RepositoryNode) {
										if (repositoryNode.getChildAt(l).toString().equals(result)) {
											selectNode = (RepositoryNode) repositoryNode.getChildAt(l);
											break;
										}
									}
								}
								tree.setSelectionPath(new TreePath(selectNode.getPath()));
								tree.scrollPathToVisible(new TreePath(selectNode.getPath()));
								return;
								
							}
						
						}

					} else {
						JOptionPane.showMessageDialog(
								UploadDocumentRepositoryBrowser.this,
								repositoryManager.getLocalizedText(
										"L_WEBDAV_UPLOAD_ONLY_FOLDER"),
								repositoryManager.getLocalizedText(
										"L_WEBDAV_UPLOAD_ONLY_FOLDER_TTL"),
								JOptionPane.INFORMATION_MESSAGE);
					}
				}				
			}			
			};

		JMenuItem menuItem = new JMenuItem(repositoryManager.getLocalizedText("L_WEBDAV_UPLOAD_NEW_FOLDER"));
		menuItem.addActionListener(justCreated);
		//######## delete menu item
		JMenuItem deleteItem = new JMenuItem (repositoryManager.getLocalizedText("L_WEBDAV_DEL_RSRC"));
		deleteItem.addActionListener (new ActionListener () {
			public void actionPerformed (ActionEvent e)
			{
				if (tree.getSelectionPath () != null && tree.getSelectionPath ().getLastPathComponent () instanceof RepositoryNode){
					
					TreeNode parentNode=null;
					RepositoryNode removedNode= (RepositoryNode)tree.getSelectionPath ().getLastPathComponent ();
				
				// The node to select after removal is the previous sibling, else the next sibling,
				// else the parent, so the selection stays next to the deleted entry.
				if ( null ==(parentNode= removedNode.getPreviousSibling ()))
					 if (null==(parentNode=removedNode.getNextSibling ()))
						 parentNode=removedNode.getParent ();

	
					try
					{
						c_2 webdavResource = removedNode.getResource ();									
						String oldPath = webdavResource.bc ();		
						if (!oldPath.endsWith("/")) {
							oldPath = oldPath + "/";
						}
						// When ab returns false the method returns and the tree is left unchanged.
						if (!webdavResource.ab (oldPath)) return;
						
					} catch (Exception e1)
					{
						e1.printStackTrace();
						return;
					}		
				if (parentNode!= null)
				{
					TreeNode[] deletePathToRoot;
					deletePathToRoot=treeModel.getPathToRoot(parentNode);
					TreePath deletePath = new TreePath(deletePathToRoot);
					
					// The neighbour is selected before removeNodeFromParent, so the removal does
					// not leave the tree without a selection; selecting it also refreshes
					// pathField through valueChanged.
					tree.scrollPathToVisible(deletePath);
					tree.setSelectionPath(deletePath);
				}
				// The node is removed from the tree only after the server delete succeeded.
				treeModel.removeNodeFromParent (removedNode);
				
				}
			}
		});
		
		//######## rename menu item
		JMenuItem renameItem= new JMenuItem (repositoryManager.getLocalizedText("L_WEBDAV_RNM_RSRC"));
		
		renameItem.addActionListener (new ActionListener() {
			public void actionPerformed (ActionEvent e) {
				if (tree.getSelectionPath () == null) 
					return;				
				
			
				// Editing starts only if isPathEditable allows it; committing the edit goes
				// through UploadTreeModel.valueForPathChanged.
				tree.startEditingAtPath (tree.getSelectionPath ());
				
		}});
		
		popupMenu.add(menuItem);// add folder item
		// Delete and rename are added only with full access; the new-folder item is always
		// present.
		if (fullAccess){
			popupMenu.add (deleteItem);		//add delete item
			popupMenu.add (renameItem);// add rename item
		}
		
		tree.add(popupMenu);

		return resultPanel;

	}

	//############################################################
	//### button Listener
	//############################################################
	public void actionPerformed(ActionEvent ae)
	{
		// A JButton's action command defaults to its label, so OK is recognized by comparing with
		// the localized OK text; any other command, such as cancel, just disposes the dialog.
		String cmd = ae.getActionCommand();
		if (cmd.equalsIgnoreCase(this.repositoryManager.getLocalizedText("L_OK_BUTTON"))) {
			// This local shadows the field; the field is assigned only after confirmation.
			String filePath = this.pathField.getText();
			if (0>= filePath.length() 
					|| filePath.endsWith("/") 
					|| !filePath.startsWith(
							RepositoryManager.toAsciiUrl(this.baseUrl))) {
				JOptionPane.showMessageDialog(this, 
						this.repositoryManager.getLocalizedText("L_DOCUMENT_UPLOAD_WRONG_FOLDER"), 
						this.repositoryManager.getLocalizedText("L_DOCUMENT_UPLOAD_WRONG_FOLDER_TTL"), 
						JOptionPane.ERROR_MESSAGE);
				return;
			}
			// If confirmUpload returns false the dialog stays open and the result is unchanged.
			if (this.repositoryManager.confirmUpload(this, filePath, this.repositoryName)) {
				this.filePath = filePath;
			} else {
				return;
			}
		}
		this.dispose();
	}

	//####################################################
	//### Mouse methods
	//####################################################
	public void mouseClicked(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}
	public void mouseExited(MouseEvent e) {
	}
	public void mousePressed(MouseEvent e) {
	}
	public void mouseReleased(MouseEvent e) {
		// Acts only on the right button, and only when not read-only. The path under the pointer
		// is selected before the menu opens, so the menu actions, which read the selection, act on
		// the clicked node; a click on empty space shows nothing.
		if (!readOnly && e.getButton() == e.BUTTON3) {
			TreePath path = tree.getPathForLocation(e.getX(), e.getY());
			if (path != null) {
				tree.setSelectionPath(path);
				popupMenu.show(
					(Component) e.getSource(),
					e.getX(),
					e.getY());
			}
		}
	}
}
