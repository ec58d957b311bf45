/*
 * Shows a tree of option panels on the left and the selected panel on the right, with a filter
 * field above the tree. rebuildTree reads nested panel elements from the "tree" element found
 * through the GuiPool and builds one panel per entry with the XmlUiBuilder, storing them in a
 * master tree model. Every filter change copies that master tree into PanelNodes, marks nodes
 * whose panel text or component names contain the keyword, prunes branches with no match, expands
 * the result, and selects the first match. Selecting a node puts its panel into the right-hand
 * scroll pane, which is sized to the largest panel so switching does not resize the dialog. loader
 * and entryFactory must be set before rebuildTree, and rebuildTree must run before any filtering,
 * because applyFilter reads treeModel.
 */
package com.dallator.xml.tools.marthainspector.gui;

import com.dallator.util.Strings;
import com.dallator.util.beans.BeanPropertyRegistry;
import com.dallator.util.dom.DomUtil;
import com.dallator.util.swing.JComponentExt;
import com.dallator.util.swing.ComponentProvider;
import com.dallator.xml.tools.marthainspector.editors.ValueEditor;
import com.dallator.xml.tools.marthainspector.editors.XmlUiBuilder;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleText;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.w3c.dom.Node;

/******************************************************************************
 * Die Klasse OptionsDialog2 stellt die aus der Schnittstellen-Beschreibung
 * erzeugten Panels in einem Baum dar. Der Baum kann über ein Filterfeld
 * gefiltert werden.
 */
public class OptionsDialog2 extends JPanel
{
    /**
     * Gap in pixels between the tree column and the detail pane, and between the filter field and
     * the tree.
     */
    public static final int        borderGap = 4;

    /**
     * Reused by readText for each accessible text it assembles; it is reset before every read.
     */
    private StringBuffer           textBuffer = new StringBuffer();

    /**
     * Displays only the filtered copy; the unfiltered master tree is kept in treeModel.
     */
    private FilterTree             tree;
    private PanelScrollPane        detailPane;
    private JTextField             filterField;

    /**
     * Unfiltered master tree of DefaultMutableTreeNodes whose user objects are the built panels;
     * each filter pass copies from it.
     */
    private DefaultTreeModel       treeModel;

    /**
     * Every panel built by buildTree, in pre-order build order; PanelScrollPane exposes it by
     * index as a ComponentProvider.
     */
    private ArrayList              panelList = new ArrayList();

    /**
     * Passed to every buildPanel call and cleared on rebuild; refreshObjects later walks it for
     * ValueEditor entries.
     */
    private ArrayList              dataList = new ArrayList();

    private BeanPropertyRegistry   bean;
    private GuiPool                loader;

    private XmlUiBuilder      entryFactory;

    public OptionsDialog2()
    {
        super();

        this.setLayout(new BorderLayout());


        JPanel contentPane = new JPanel();
        contentPane.setLayout(new BorderLayout());
        this.add(contentPane, BorderLayout.CENTER);


        JPanel leftPanel = new JPanel();
        leftPanel.setLayout(new BorderLayout());
        leftPanel.setBorder(new EmptyBorder(0,0,0,borderGap));
        contentPane.add(leftPanel, BorderLayout.WEST);


        JPanel tempPanel = new JPanel();
        tempPanel.setLayout(new BorderLayout());
        tempPanel.setBorder(new EmptyBorder(0,0,borderGap,0));
        leftPanel.add(tempPanel, BorderLayout.NORTH);


        this.filterField = new JTextField();
        this.filterField.setColumns(4);
        this.filterField.setToolTipText("Enter a filter keyword");
        this.filterField.getDocument().addDocumentListener( new com.dallator.xml.tools.marthainspector.gui.OptionsDialog2.FilterDocumentListener());
        tempPanel.add(this.filterField, BorderLayout.NORTH);


        this.tree = new FilterTree();
        this.tree.setRootVisible(false);
        this.tree.setRowHeight(0);
        this.tree.setShowsRootHandles(true);
        this.tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        this.tree.addTreeSelectionListener(new SelectionListener());
        leftPanel.add(new TreeScrollPane(this.tree), BorderLayout.CENTER);


        this.detailPane = new PanelScrollPane();
        this.detailPane.setBorder(new TitledBorder(""));
        contentPane.add(this.detailPane, BorderLayout.CENTER);
    }


    public void setBean(BeanPropertyRegistry bean)
    {
        this.bean = bean;
    }

    public BeanPropertyRegistry getBean() {
        return bean;
    }


    public void setLoader(GuiPool loader)
    {
        this.loader = loader;
    }

    public GuiPool getLoader()
    {
        return this.loader;
    }


    public void setEntryFactory(XmlUiBuilder entryFactory)
    {
        this.entryFactory = entryFactory;
    }


    /**
     * Baut den Baum der Panels neu auf und setzt den Filter zurück.
     */
    public void rebuildTree()
    {
        // The root is a plain node and is hidden, so its top-level children appear as the visible
        // roots.
        DefaultMutableTreeNode   rootNode = new DefaultMutableTreeNode( "root");

        // Both lists are cleared so a rebuild does not keep panels or editors from an earlier
        // build.
        panelList.clear();
        dataList.clear();

        // GuiPool.findElement searches only the direct children of the document element; if no
        // match is found the tree stays empty.
        Node            treeNode = loader.findElement("tree", "dallator.mi.OptionsDialogTree");

        if (treeNode != null)
        {
           this.buildTree(treeNode, rootNode);
        }
        // treeModel is assigned before the filter text is reset, because clearing the field can
        // fire the document listener, which reads treeModel.
        this.treeModel = new DefaultTreeModel(rootNode);

        this.filterField.setText("");
        // Called explicitly because setText("") fires no document event when the field is already
        // empty, and the new model must still be installed.
        this.applyFilter();
    }

    /**
     * Erzeugt für jedes "panel"-Element ein Panel und hängt es als Knoten
     * rekursiv in den Baum ein.
     */
    private void buildTree(Node parentNode, DefaultMutableTreeNode targetParentNode)
    {
        if (parentNode != null)
        {
            DefaultMutableTreeNode        targetNode;
            XmlUiBuilder.FormPanel   detailPanel;
            String                   detailName;
            Node                     entryNode = parentNode.getFirstChild();

            while (entryNode != null)
            {
                // Only children named "panel" (any case) become tree nodes; other elements and
                // everything below them are skipped.
                if (entryNode.getNodeName().equalsIgnoreCase("panel"))
                {
                    targetNode = new DefaultMutableTreeNode();
                    // The panel's id attribute selects what buildPanel builds; the whole document
                    // element is passed as the search root.
                    detailName = DomUtil.getAttribute(entryNode, "id", null, true);
                    detailPanel = entryFactory.buildPanel(this.getLoader().getDocument().getDocumentElement(), detailName, dataList);
                    targetNode.setUserObject(detailPanel);
                    panelList.add(detailPanel);
                    targetParentNode.add(targetNode);

                    // Recursion makes nested panel elements child nodes, so the tree follows the
                    // XML nesting.
                    this.buildTree(entryNode, targetNode);
                }
                entryNode = entryNode.getNextSibling();
            }
        }
   }


   /**
    * Calls saveValue on each ValueEditor in dataList in list order; other objects in the list are
    * ignored.
    */
   public void refreshObjects()
   {
      int         pos, limit = dataList.size();
      Object      obj;

      for (pos = 0; pos < limit; pos++)
      {
         obj = dataList.get(pos);
         if (obj instanceof ValueEditor)
         {
            ((ValueEditor)obj).saveValue();
         }
      }
   }

    /**
     * Diese Methode wird aufgerufen, um die Anzeige des Baums mit Hilfe
     * des Filter-Keywords zu filtern. Der neue Filterbaum wird dann unter-
     * halb des Filter-Feldes angezeigt.
     */
    public void applyFilter()
    {
        // The filter is taken directly from the field, so each keystroke refilters through
        // FilterDocumentListener.
        String               filter = this.filterField.getText();
        DefaultTreeModel     model = this.filterModel(filter);

        // With an empty filter nothing is marked or pruned, so the full tree is shown unexpanded
        // and in plain font.
        if (! filter.equals(""))
        {
            this.pruneTree(model, filter);
        }
        this.tree.setModel(model);

        if (! filter.equals(""))
        {
            // After filtering, every remaining branch is expanded so the matches are visible
            // without manual opening.
            this.setExpanded(this.tree, new TreePath(this.tree.getModel().getRoot()), true);
        }
        // Selecting a path also updates the detail pane through SelectionListener.
        this.tree.setSelectionPath(this.selectFirstMatch(filter));
    }

    private DefaultTreeModel filterModel(String filter)
    {
        DefaultMutableTreeNode        rootNode = (DefaultMutableTreeNode)this.treeModel.getRoot();
        // The copy's root is an empty PanelNode with no panel; it is never matched and is never
        // pruned.
        PanelNode                filterNode = new PanelNode();

        this.copyMatching(rootNode, filterNode, filter);
        return new DefaultTreeModel(filterNode);
    }

    /**
     * Kopiert den Baum und markiert die Knoten, deren Panel den Filter enthält.
     */
    private void copyMatching(DefaultMutableTreeNode sourceNode, PanelNode targetNode, String filter)
    {
        if (sourceNode.getChildCount() > 0)
        {
            DefaultMutableTreeNode     child = (DefaultMutableTreeNode)sourceNode.getFirstChild();
            PanelNode             targetChild;
            JPanel                childPanel;

            while (child != null)
            {
                targetChild = new PanelNode();
                childPanel = (JPanel)child.getUserObject();
                targetChild.setPanel(childPanel);
                // Match flags are set only for a non-empty filter; otherwise every node keeps
                // matched=false.
                if (Strings.isNotEmpty(filter))
                {
                    // A node matches if its panel or any nested JComponent has a name containing
                    // the filter, or its accessible tree does by name or text; panel children do
                    // not affect their parent's flag.
                    targetChild.setMatched( this.componentMatches(childPanel, filter) ||
                                            this.accessibleMatches(childPanel.getAccessibleContext(), filter) );
                }
                targetNode.add(targetChild);
                this.copyMatching(child, targetChild, filter);

                child = child.getNextSibling();
            }
        }
    }

    private void pruneTree(DefaultTreeModel model, String filter)
    {
        // Prunes in place on the copied tree, so the master treeModel keeps every node.
        this.removeUnmatched((PanelNode)model.getRoot(), filter);
    }

    /**
     * Entfernt Knoten, die weder selbst passen noch passende Kinder haben.
     */
    private void removeUnmatched(PanelNode branchRoot, String filter)
    {
        if (branchRoot.getChildCount() > 0)
        {
            // Post-order walk: children are pruned before their parent decides whether it is now
            // empty.
            PanelNode     child = (PanelNode)branchRoot.getFirstChild();
            PanelNode     nextChild;

            while (child != null)
            {
                // The next sibling is read before recursing, because removeFromParent detaches the
                // child and its sibling link would be lost.
                nextChild = (PanelNode)child.getNextSibling();
                this.removeUnmatched(child, filter);
                child = nextChild;
            }
            // Example: A with children B and C where only C matches; B is removed, A stays because
            // C remains and is shown plain with C bold.
            if (branchRoot.isRoot() == false && branchRoot.getChildCount() == 0 && branchRoot.getMatched() == false)
            {
                branchRoot.removeFromParent();
            }
        }
        else
        {
            // A leaf with no match is dropped; for a childless root, removeFromParent has no
            // parent to leave and does nothing.
            if (branchRoot.getMatched() == false)
            {
                branchRoot.removeFromParent();
            }
        }
    }

    private boolean componentMatches(JComponent component, String filter)
    {
        if (component != null)
        {
            // Depth-first over Swing children only; the search stops at the first component whose
            // name contains the filter.
            if (Strings.indexOfString(component.getName(), 0, filter, false) != -1)
            {
                return true;
            }
            int             count = component.getComponentCount();
            Component       subComp;

            for (int i = 0; i < count; i++)
            {
                subComp = component.getComponent(i);
                // Non-Swing children are not searched here; accessibleMatches covers them through
                // the accessibility tree.
                if (subComp instanceof JComponent)
                {
                    if (this.componentMatches((JComponent)subComp, filter) == true)
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean accessibleMatches(AccessibleContext accessible, String filter)
    {
        if (accessible != null)
        {
            // Checks the accessible name, then the accessible text, then recurses into accessible
            // children, returning at the first hit.
            if (Strings.indexOfString(accessible.getAccessibleName(), 0, filter, false) != -1)
            {
                return true;
            }
            if (Strings.indexOfString(this.readText(accessible.getAccessibleText()), 0, filter, false) != -1)
            {
                return true;
            }
            int            count = accessible.getAccessibleChildrenCount();

            for (int i = 0; i < count; i++)
            {
                if (this.accessibleMatches(accessible.getAccessibleChild(i).getAccessibleContext(), filter) == true)
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Liest den Text zeichenweise aus; liefert null bei leerem Text.
     */
    private String readText(AccessibleText accessible)
    {
        if (accessible != null)
        {
            // Zero characters yields null, the same as having no AccessibleText.
            int      count = accessible.getCharCount();

            if (count > 0)
            {
                // The shared buffer is emptied first so text from an earlier component is not
                // prefixed; toString returns a new String, so reuse is only an issue within one
                // call.
                this.textBuffer.setLength(0);
                for (int pos = 0; pos < count; pos++)
                {
                    // Text is assembled one character at a time, e.g. a count of 3 appends the
                    // characters at positions 0, 1 and 2.
                    this.textBuffer.append(accessible.getAtIndex(
                        javax.accessibility.AccessibleText.CHARACTER, pos
                    ));
                }
                return this.textBuffer.toString();
            }
        }
        return null;
    }

    /**
     * Liefert den Pfad zum ersten passenden Knoten, sonst zum ersten Kind.
     */
    private TreePath selectFirstMatch(String filter)
    {
        PanelNode     rootNode = (PanelNode)this.tree.getModel().getRoot();

        if (rootNode.getChildCount() > 0)
        {
            PanelNode         child = (PanelNode)rootNode.getFirstChild();

            while (child != null)
            {
                if (child.getMatched() == true)
                {
                    return new TreePath(child.getPath());
                }
                // getNextNode walks pre-order through the whole tree, not just top-level siblings,
                // so a deeply nested match is found; it returns null after the last node.
                child = (PanelNode)child.getNextNode();
            }
            // With no match, for example with an empty filter, the first top-level node is
            // selected.
            child = (PanelNode)rootNode.getFirstChild();
            return new TreePath(child.getPath());
        }
        else
        {
            // An empty tree selects the hidden root, whose null panel clears the detail pane.
            return new TreePath(this.tree.getModel().getRoot());
        }
    }

    private void setExpanded(JTree tree, TreePath path, boolean expanded)
    {
        if (path != null)
        {
            TreeNode         pathNode = (TreeNode)path.getLastPathComponent();

            if (pathNode.getChildCount() >= 0)
            {
                // Children are expanded before their parent path, so the whole subtree under the
                // given path ends up expanded.
                for (Enumeration children = pathNode.children(); children.hasMoreElements(); )
                {
                    TreeNode node = (TreeNode)children.nextElement();
                    this.setExpanded(tree, path.pathByAddingChild(node), expanded);
                }
            }

            if (expanded)
            {
                tree.expandPath(path);
            }
            else
            {
                tree.collapsePath(path);
            }
        }
    }


    /**
     * Der FilterTree ist der grafischen Darstellung des Options-Baums.
     */
    final class FilterTree extends JTree
    {
        public FilterTree()
        {
            super();

            this.setBorder(new EmptyBorder(1,1,1,1));
            // Installs the custom renderer so nodes show panel names with match highlighting
            // instead of default node text.
            this.setCellRenderer(new PanelCellRenderer());
        }

        public void updateUI()
        {
            super.updateUI();

            // Replaces the renderer whenever the UI is updated, so the plain and bold fonts are
            // derived again from the current tree font.
            this.setCellRenderer(new PanelCellRenderer());
        }

        /**
         * Der PanelCellRenderer erzeugt die Darstellung eines Knotens im
         * Options-Dialog.
         */
        private class PanelCellRenderer extends DefaultTreeCellRenderer
        {
            private Font      plainFont = null;
            private Font      boldFont = null;

            public PanelCellRenderer()
            {
                super();

                // Icons are removed so each row shows only the panel name.
                this.setLeafIcon(null);
                this.setClosedIcon(null);
                this.setOpenIcon(null);

                Font      font = FilterTree.this.getFont();
                // Both fonts are fixed at 15 points and differ only in weight, so matched rows
                // stand out without changing row height.
                plainFont = font.deriveFont(Font.PLAIN, 15);
                boldFont = font.deriveFont(Font.BOLD, 15);
            }

            public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
            {
                JLabel            label = (JLabel)super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);

                if (value instanceof PanelNode)
                {
                    PanelNode      rowNode = (PanelNode)value;
                    JPanel         rowPanel = rowNode.getPanel();

                    if (rowPanel != null)
                    {
                        // The row text is the panel's component name; nodes without a panel keep
                        // the default text.
                        label.setText(rowPanel.getName());
                        // Bold marks nodes that matched the filter itself; ancestors kept only for
                        // their matching children stay plain.
                        if (rowNode.getMatched() == false)
                        {
                            label.setFont(this.plainFont);
                        }
                        else
                        {
                            label.setFont(this.boldFont);
                        }
                    }
                }
                return label;
            }
        }
    }


    /**
     * The SelectionListener is notified of a selection in the options tree.
     */
    final class SelectionListener implements TreeSelectionListener
    {
        public SelectionListener()
        {
            super();
        }

        public void valueChanged(TreeSelectionEvent event)
        {
            Object         selection = OptionsDialog2.this.tree.getLastSelectedPathComponent();

            // The cast holds because applyFilter only installs models built from PanelNodes; a
            // cleared selection passes null and empties the detail pane.
            OptionsDialog2.this.detailPane.setContent(this.panelOf((PanelNode)selection));
        }

        private JPanel panelOf(PanelNode selectedPanel)
        {
            if (null != selectedPanel)
            {
                return selectedPanel.getPanel();
            }
            else
            {
                return null;
            }
        }
    }


    final class FilterDocumentListener implements javax.swing.event.DocumentListener
    {
        public FilterDocumentListener()
        {
            super();
        }

        public void insertUpdate(DocumentEvent event)
        {
            // Each insert, remove or attribute change of the filter text rebuilds and prunes the
            // whole tree copy.
            OptionsDialog2.this.applyFilter();
        }

        public void removeUpdate(DocumentEvent event)
        {
            OptionsDialog2.this.applyFilter();
        }

        public void changedUpdate(DocumentEvent event)
        {
            OptionsDialog2.this.applyFilter();
        }
    }


    /**
     * The PanelScrollPane builds the area on the right of the options dialog.
     * This area displays the panel of the selected tree node.
     */
    final class PanelScrollPane extends JScrollPane implements ComponentProvider
    {
        /**
         * Viewport view; MinWidthLayout places only its first child, so it should hold one content
         * component at a time.
         */
        private ScrollableContent      contentPanel = new ScrollableContent();
        private JComponent             content;

        public PanelScrollPane()
        {
            super();

            contentPanel.setLayout(new MinWidthLayout());

            this.setViewportView(contentPanel);
        }


        /**
         * Use this method to define the panel that will be displayed at the
         * right side of the options dialog.
         */
        public void setContent(JComponent content)
        {
            // Setting the same component again does nothing. Otherwise the old component is
            // removed before the new one is added, so the new panel is child 0 and gets laid out.
            if (content != this.content)
            {
                if (this.content != null)
                {
                    contentPanel.remove(this.content);
                    this.content = null;
                    contentPanel.revalidate();
                    contentPanel.repaint();
                }
                this.content = content;
                if (this.content != null)
                {
                    contentPanel.add(this.content);
                    contentPanel.revalidate();
                    contentPanel.repaint();
                }
            }
        }

        /**
         * To get the panel currently displayed in the options dialog use this method.
         */
        public JComponent getContent()
        {
            return this.content;
        }

        public Dimension getPreferredSize()
        {
            // Before the first rebuild there are no panels to measure, so the normal scroll pane
            // size is used.
            if (treeModel != null)
            {
                Dimension      size = new Dimension();
                Insets         insets = this.getInsets();

                // Width and height are maxima over all panels in the unfiltered tree, possibly
                // from different panels, so switching panels does not resize the pane.
                this.accumulateSize((DefaultMutableTreeNode)OptionsDialog2.this.treeModel.getRoot(), size);

                // Example: largest panels 600 wide and 800 tall give hGap max(10,15)=15 and vGap
                // max(10,20)=20, so 615 by 820 plus insets.
                int            hGap = Math.max(10, size.width / 40);
                int            vGap = Math.max(10, size.height / 40);

                size.width += insets.left + insets.right + hGap;
                size.height += insets.top + insets.bottom + vGap;
                return size;
            }
            else
            {
                return super.getPreferredSize();
            }
        }

        /**
         * Ermittelt die größte bevorzugte Größe aller Panels im Baum.
         */
        private void accumulateSize(DefaultMutableTreeNode parentNode, Dimension maxSize)
        {
            if (parentNode != null
                    && parentNode.getChildCount() > 0
                    && maxSize != null)
            {
                DefaultMutableTreeNode     child = (DefaultMutableTreeNode)parentNode.getFirstChild();
                JPanel                panel;
                Dimension                 panelSize;

                while (child != null)
                {
                    panel = (JPanel)child.getUserObject();
                    // Nodes without a panel are skipped together with their children.
                    if (panel != null)
                    {
                        panelSize = panel.getPreferredSize();
                        maxSize.width = Math.max(maxSize.width, panelSize.width);
                        maxSize.height = Math.max(maxSize.height, panelSize.height);
                        this.accumulateSize(child, maxSize);
                    }
                    child = child.getNextSibling();
                }
            }
        }


        /**
         * ComponentProvider view over panelList, indexed in pre-order build order and independent
         * of the current filter.
         */
        public int getCount()
        {
            return OptionsDialog2.this.panelList.size();
        }

        public Component getItem(int pos)
        {
            return (JPanel)OptionsDialog2.this.panelList.get(pos);
        }
   }


   /**
    * The ScrollableContent is used to provide a scrollable content panel
    * within the options dialog for the right side panel of the options dialog.
    */
   static final class ScrollableContent extends JComponentExt implements javax.swing.Scrollable
   {
      public ScrollableContent()
      {
         super();
      }

      public Dimension getPreferredScrollableViewportSize()
      {
         return this.getPreferredSize();
      }

      public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction)
      {
         // A block step scrolls by one full visible width or height.
         switch (orientation)
         {
            case javax.swing.SwingConstants.HORIZONTAL:
               return visibleRect.width;
            case javax.swing.SwingConstants.VERTICAL:
               return visibleRect.height;
            default:
               // Other orientations fall back to 17 pixels.
               return 17;
         }
      }

      public boolean getScrollableTracksViewportHeight()
      {
         // Not tracking viewport width or height lets the content keep its own size, so scrollbars
         // appear when it is larger.
         return false;
      }

      public boolean getScrollableTracksViewportWidth()
      {
         return false;
      }

      public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction)
      {
         // Every unit step is 17 pixels, whatever the orientation.
         switch (orientation)
         {
            case javax.swing.SwingConstants.HORIZONTAL:
               return 17;
            case javax.swing.SwingConstants.VERTICAL:
               return 17;
            default:
               return 17;
         }
      }
   }

    /**
     * The MinWidthLayout is used by the content panel in the option dialog.
     * Only the first component is laid out, at the top left of the content
     * panel with a minimum width of 300 pixels.
     */
    static final class MinWidthLayout implements LayoutManager
    {
        public MinWidthLayout()
        {
            super();
        }


        public void addLayoutComponent(String param1, Component param2)
        {
           // added components are not tracked in this layout
           // we will simply use the first child component
        }

        public void removeLayoutComponent(Component param1)
        {
           // we do not react on removed components in this layout
           // we will simply use the remaining child component
        }

        public Dimension minimumLayoutSize(Container target)
        {
            // Minimum equals preferred, so the content is never squeezed below a 300 pixel width.
            return this.preferredLayoutSize(target);
        }

        public Dimension preferredLayoutSize(Container target)
        {
            if (target.getComponentCount() >= 1)
            {
                Insets        insets = target.getInsets();
                Dimension     size = target.getComponent(0).getPreferredSize();

                // Example: a child preferring 250 by 400 with zero insets yields 300 by 400; a 500
                // wide child keeps 500.
                return new Dimension(insets.left + insets.right + Math.max(size.width, 300), insets.top + insets.bottom + size.height);
            }
            else
                return new Dimension();
        }

        public void layoutContainer(Container target)
        {
            if (target.getComponentCount() >= 1)
            {
                Insets            insets = target.getInsets();
                Component         comp = target.getComponent(0);
                Dimension         size = comp.getPreferredSize();

                // Only component 0 is sized and placed, at the top-left inside the insets; any
                // further children are left alone.
                comp.setBounds(insets.left, insets.top, Math.max(size.width, 300), size.height);
            }
        }
   }


   final class TreeScrollPane extends JScrollPane
   {
        public TreeScrollPane(Component component)
        {
            super(component);
        }

        public Dimension getPreferredSize()
        {
            Dimension        innerSize = OptionsDialog2.this.tree.getPreferredSize();
            FontMetrics      metrics = OptionsDialog2.this.tree.getFontMetrics(OptionsDialog2.this.tree.getFont());

            // The tree column width is fixed at 20 widths of 'm' in the tree font, e.g. 200 pixels
            // if 'm' is 10, independent of node names; height follows the tree.
            int              width = metrics.charWidth('m') * 20;

            Insets           insets = this.getInsets();

            return new Dimension(
                width + insets.left + insets.right,
                innerSize.height + insets.top + insets.bottom
            );
        }
    }


   /**
    * Node of the filtered copy holding the panel it stands for and whether that panel itself
    * matched the current filter.
    */
   static final class PanelNode extends javax.swing.tree.DefaultMutableTreeNode
   {
      private JPanel         panel;
      /**
       * Defaults to false, so with an empty filter no node is drawn bold or counted by
       * selectFirstMatch.
       */
      private boolean        matched = false;

      public PanelNode()
      {
         super();
      }


      public void setPanel(JPanel panel)
      {
         this.panel = panel;
      }

      public JPanel getPanel()
      {
         return this.panel;
      }


      public void setMatched(boolean matched)
      {
         this.matched = matched;
      }

      public boolean getMatched()
      {
         return this.matched;
      }
   }

}
