/*
 * Builds a two-tab inspector. The first tab is a DOM tree of the loaded document with properties,
 * attributes and computed-style tabs; the second is a view tree of layout boxes with
 * computed-style and attributes tabs. load fills both tree models from the application's
 * processing result and unload empties them; the initialized flag makes repeated calls do nothing.
 * Choosing a row in either tree rebuilds the detail panels and, when auto update is on, moves the
 * element marker in the current view panel. Popup items map DOM nodes to boxes and back to jump
 * between the trees, and the two split panes mirror each other's divider.
 */
package com.dallator.xml.tools.marthainspector.gui;

import com.dallator.util.dom.DomUtil;
import com.dallator.util.swing.ComponentProvider;
import com.dallator.util.swing.DocumentTreeModel;
import com.dallator.xml.core.util.ViewTreeModel;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.load.ProcessingResult;
import com.dallator.xml.tools.marthainspector.Application;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * <p/>
 * Displays the document trees.
 * </p>
 */
public class InspectorPanel extends JPanel implements ComponentProvider {
    private Application application = null;
    /**
     * Set to true only by a load that found a processing result, and cleared by unload.
     * selectViewNode checks it because it reads the view root of the current view panel.
     */
    private boolean initialized = false;

    private ProcessingResult xmlContainer = null;
    private DocumentTreeModel domTreeModel = null;
    private PropertiesPanel propertiesPanel = null;
    private AttributesPanel attributesPanel = null;
    /**
     * A new panel is created on each DOM selection and this field is replaced, so it always holds
     * the panel currently shown in domStyleScroll.
     */
    private ComputedStylePanel domStylePanel = null;
    private JTabbedPane mainTabs = null;
    private JSplitPane domSplitPane = null;
    private JTree domTree = null;
    private JScrollPane domTreeScroll = null;
    private DomPopupMenu domPopupMenu = null;
    private JTabbedPane domTabs = null;
    private JScrollPane domStyleScroll = null;

    private JSplitPane viewSplitPane = null;
    private ViewTreeModel viewTreeModel = null;
    private JTree viewTree = null;
    private JScrollPane viewTreeScroll = null;
    private ViewPopupMenu viewPopupMenu = null;
    private JTabbedPane viewTabs = null;
    private ComputedStylePanel viewStylePanel = null;
    private JScrollPane viewStyleScroll = null;
    private ViewAttributesPanel viewAttributesPanel = null;
    private JScrollPane viewAttributesScroll = null;

    public InspectorPanel(Application application) {
        this.application = application;
        domTreeModel = new DocumentTreeModel();
        // DomTree supplies the labels for DOM nodes. Single selection matters because every
        // listener below reads only the last selected component.
        domTree = new DomTree(domTreeModel);
        domTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        domTree.setExpandsSelectedPaths(true);
        domTree.setLargeModel(true);
        domTree.addTreeSelectionListener(new DomSelectionListener());
        viewTreeModel = new ViewTreeModel();
        viewTree = new JTree(viewTreeModel);
        viewTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        viewTree.setExpandsSelectedPaths(true);
        viewTree.setLargeModel(true);
        // The view tree uses this renderer to colour boxes by their layout state.
        viewTree.setCellRenderer(new DomCellRenderer());
        viewTree.addTreeSelectionListener(new ViewSelectionListener());
        propertiesPanel = new PropertiesPanel();
        attributesPanel = new AttributesPanel();
        domStylePanel = new ComputedStylePanel();
        domStyleScroll = new JScrollPane(domStylePanel);
        domTabs = new JTabbedPane();
        domTabs.add(propertiesPanel, "Properties");
        domTabs.add(attributesPanel, "Attributes");
        domTabs.add(domStyleScroll, "Computed Style");
        domSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true);
        domTreeScroll = new JScrollPane(domTree);
        domSplitPane.setLeftComponent(domTreeScroll);
        domSplitPane.setRightComponent(domTabs);
        // Both dividers start at 500, and the divider listeners keep them equal afterwards.
        domSplitPane.setDividerLocation(500);
        domSplitPane.addPropertyChangeListener(new DomDividerListener());
        // The popup menus attach their own mouse listener to the tree in the TreePopupMenu
        // constructor, so they are not added to this panel.
        domPopupMenu = new DomPopupMenu(domTree);
        viewStylePanel = new ComputedStylePanel();
        viewStyleScroll = new JScrollPane(viewStylePanel);
        viewAttributesPanel = new ViewAttributesPanel();
        viewAttributesScroll = new JScrollPane(viewAttributesPanel);
        viewSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true);
        viewTreeScroll = new JScrollPane(viewTree);
        viewTabs = new JTabbedPane();
        viewTabs.add(viewStyleScroll, "Computed Style");
        viewTabs.add(viewAttributesScroll, "Attributes");
        viewSplitPane.setLeftComponent(viewTreeScroll);
        viewSplitPane.setRightComponent(viewTabs);
        viewSplitPane.setDividerLocation(500);
        viewSplitPane.addPropertyChangeListener(new ViewDividerListener());
        viewPopupMenu = new ViewPopupMenu(viewTree);
        mainTabs = new JTabbedPane();
        mainTabs.add(domSplitPane, "DOM Tree");
        mainTabs.add(viewSplitPane, "View Tree");
        // A zero minimum size lets an enclosing container shrink the tabs as far as it needs.
        mainTabs.setMinimumSize(new Dimension(0, 0));
        setLayout(new BorderLayout());
        add(mainTabs, BorderLayout.CENTER);
    }

    /**
     * Does nothing until the container manager returns a processing result, so calling it early is
     * harmless and it can simply be called again later.
     */
    public void load() {
        if (!initialized) {
            xmlContainer = application.getXMLContainerManager().getXMLContainer();
            if (xmlContainer != null) {
                domTreeModel.setDocument(xmlContainer.getDocument());
                viewTreeModel.init(getViewPanel2().getViewRoot());
                // initialized is still false at this point, so selectViewNode returns at once and
                // only the DOM tree selection is re-applied during load.
                updateSelection();
                initialized = true;
            }
        }
    }

    /**
     * Clears the models, the node panels and all three scroll viewports, so no detail panel of the
     * released document stays visible.
     */
    public void unload() {
        if (initialized) {
            domTreeModel.setDocument(null);
            propertiesPanel.setNode(null);
            attributesPanel.setNode(null);
            viewTreeModel.release();
            domStyleScroll.setViewportView(null);
            viewStyleScroll.setViewportView(null);
            viewAttributesScroll.setViewportView(null);
            xmlContainer = null;
            initialized = false;
        }
    }

    public void refresh() {
        updateSelection();
    }

    /**
     * Implements ComponentProvider. Index 0 is the DOM popup menu and index 1 is the view popup
     * menu; any other index gives null, matching the count of 2.
     */
    public int getCount() {
        return 2;
    }

    public Component getItem(int index) {
        switch (index) {
            case 0:
                return domPopupMenu;
            case 1:
                return viewPopupMenu;
            default:
                return null;
        }
    }

    /**
     * Uses the array from DomUtil.getNodePath as the tree path exactly as it is. jump switches to
     * the DOM tab, and setting the selection fires DomSelectionListener, which refreshes the
     * detail tabs.
     */
    private void selectDomNode(Node node, boolean expand, boolean jump) {
        if (node != null) {
            Node[] path = DomUtil.getNodePath(node);
            if (path != null) {
                TreePath treePath = new TreePath(path);
                if (jump) {
                    mainTabs.setSelectedIndex(0);
                }
                if (expand) {
                    domTree.expandPath(treePath);
                }
                domTree.setSelectionPath(treePath);
                domTree.scrollPathToVisible(treePath);
            }
        }
    }

    private Node getSelectedDomNode() {
        return (Node) domTree.getLastSelectedPathComponent();
    }

    /**
     * Only the first box that findBoxViews returns for the node is selected. jump switches to the
     * View Tree tab, which is index 1.
     */
    private void selectViewNode(Node node, boolean expand, boolean jump) {
        if (initialized) {
            if (node != null) {
                List boxList = getViewPanel2().getViewRoot().findBoxViews(node);
                if (boxList != null && boxList.size() > 0) {
                    BlockBox box = (BlockBox) boxList.get(0);
                    if (box != null) {
                        TreePath treePath = new TreePath(box.getPath());
                        if (jump) {
                            mainTabs.setSelectedIndex(1);
                        }
                        if (expand) {
                            viewTree.expandPath(treePath);
                        }
                        viewTree.setSelectionPath(treePath);
                        viewTree.scrollPathToVisible(treePath);
                    }
                }
            }
        }
    }

    /**
     * Walks from the main frame to the current view panel of its multi view, so the result follows
     * whichever view is current. updateSelection and MarkElementListener test the result for null;
     * the other callers use it directly.
     */
    private ViewPanel getViewPanel2() {
        return application.getMainFrame().getInspectPanel().getWysiwygView().getMultiView().getCurrentViewPanel();
    }

    /**
     * Clears the element markers of both edit panels, then re-selects the DOM tree's current node
     * in both trees without expanding or switching tabs.
     */
    private void updateSelection() {
        if (getViewPanel2() != null) {
            application.getMultiView().getEditPanel1().getViewPanel().getElementMarker().clear();
            application.getMultiView().getEditPanel2().getViewPanel().getElementMarker().clear();
            Node node = getSelectedDomNode();
            selectDomNode(node, false, false);
            selectViewNode(node, false, false);
        }
    }

    /**
     * Follows the tab the user is looking at. On the DOM tab it selects the box's node there;
     * otherwise it selects the box's node in the view tree, with jump set to true.
     */
    public void selectViewBox(BlockBox box) {
        if (mainTabs.getSelectedIndex() == 0) {
            selectDomNode(box.getNode(), false, false);
        } else {
            selectViewNode(box.getNode(), false, true);
        }
    }

    /**
     * Adds a jump item and a mark item after the Expand and Collapse items supplied by
     * TreePopupMenu.
     */
    final class DomPopupMenu extends TreePopupMenu {
        public JMenuItem jumpToViewItem = null;
        public JMenuItem markElementItem = null;

        public DomPopupMenu(JTree tree) {
            super(tree);
            addSeparator();
            jumpToViewItem = new JMenuItem("Jump to View Tree");
            jumpToViewItem.addActionListener(new JumpToViewListener());
            add(jumpToViewItem);
            markElementItem = new JMenuItem("Mark Element");
            markElementItem.addActionListener(new MarkElementListener());
            add(markElementItem);
        }

        final class JumpToViewListener implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                // TreePopupMenu selects the row under the pointer before the menu opens, so this
                // is the node that was right-clicked.
                Node node = (Node) getTree().getLastSelectedPathComponent();
                if (node != null) {
                    InspectorPanel.this.selectViewNode(node, false, true);
                }
            }
        }

        final class MarkElementListener implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                // Any Throwable from the lookup or the marker is printed, so it does not escape
                // the menu action.
                try {
                    ViewPanel viewPanel = getViewPanel2();
                    if (viewPanel != null) {
                        Node node = (Node) getTree().getLastSelectedPathComponent();
                        if (node != null) {
                            // findBoxView returns one box for the node, which is then handed to
                            // resetElementMarker as it is.
                            BlockBox box = viewPanel.getViewRoot().findBoxView(node);
                            viewPanel.resetElementMarker(box);
                        }
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }

    }

    private class ViewPopupMenu extends TreePopupMenu {
        private JMenuItem jumpToDomItem = null;
        private JMenuItem markElementItem = null;

        public ViewPopupMenu(JTree tree) {
            super(tree);
            addSeparator();
            jumpToDomItem = new JMenuItem("Jump to DOM Tree");
            jumpToDomItem.addActionListener(new JumpToDomListener());
            add(jumpToDomItem);
            markElementItem = new JMenuItem("Mark Element");
            markElementItem.addActionListener(new MarkViewListener());
            add(markElementItem);
        }

        private class JumpToDomListener implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                // The view tree holds BlockBox entries, so the selection is cast directly and
                // mapped back to its DOM node.
                BlockBox box = (BlockBox) getTree().getLastSelectedPathComponent();
                if (box != null) {
                    InspectorPanel.this.selectDomNode(box.getNode(), false, true);
                }
            }
        }

        private class MarkViewListener implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                BlockBox box = (BlockBox) getTree().getLastSelectedPathComponent();
                if (box != null) {
                    InspectorPanel.this.getViewPanel2().resetElementMarker(box);
                }
            }
        }
    }

    private class DomSelectionListener implements TreeSelectionListener {
        public void valueChanged(TreeSelectionEvent e) {
            // Returns null when the selection is cleared. The instanceof test then fails, so the
            // panels keep their previous content.
            Object object = domTree.getLastSelectedPathComponent();
            if (object instanceof Node) {
                Node node = (Node) object;
                if (application.getMultiView().getElementMarkerAutoUpdate()) {
                    getViewPanel2().resetElementMarker(
                            getViewPanel2().getViewRoot().findBoxView(node));
                }
                propertiesPanel.setNode(node);
                attributesPanel.setNode(node);
                // Builds a new computed-style panel from the current view panel's styled document
                // and the node, and swaps it into the scroll pane.
                domStylePanel = new ComputedStylePanel(getViewPanel2().getStyledDocument(), node);
                domStyleScroll.setViewportView(domStylePanel);
            }
        }
    }

    private class ViewSelectionListener implements TreeSelectionListener {
        public void valueChanged(TreeSelectionEvent e) {
            // box is null when the selection is cleared, and the details are then left unchanged.
            BlockBox box = (BlockBox) ((JTree) e.getSource()).getLastSelectedPathComponent();
            if (box != null) {
                if (application.getMultiView().getElementMarkerAutoUpdate()) {
                    getViewPanel2().resetElementMarker(box);
                }
                // Both detail panels are rebuilt for each selected box rather than updated in
                // place.
                viewStylePanel = new ComputedStylePanel(box);
                viewStyleScroll.setViewportView(viewStylePanel);
                viewAttributesPanel = new ViewAttributesPanel(box);
                viewAttributesScroll.setViewportView(viewAttributesPanel);
            }
        }
    }

    private class DomDividerListener implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent e) {
            if (e.getPropertyName().equals("dividerLocation")) {
                // Setting the other pane fires its listener back, but the echo stops there:
                // JSplitPane reports a change only when the location actually changes.
                viewSplitPane.setDividerLocation(domSplitPane.getDividerLocation());
            }
        }
    }

    private class ViewDividerListener implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent e) {
            if (e.getPropertyName().equals("dividerLocation")) {
                domSplitPane.setDividerLocation(viewSplitPane.getDividerLocation());
            }
        }
    }

    private class DomTree extends JTree {
        public DomTree(TreeModel treeModel) {
            super(treeModel);
        }

        /**
         * The default renderer calls this to get each row's label: the element name, quoted
         * escaped text, "document", the value's toString, or "[ERROR]" for null.
         */
        public String convertValueToText(Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            if (value instanceof Element) {
                Element element = (Element) value;
                return element.getNodeName();
            } else if (value instanceof Text) {
                Text text = (Text) value;
                return "\"" + escapeText(text) + "\"";
            } else if (value instanceof Document) {
                return "document";
            } else if (value != null) {
                return value.toString();
            } else {
                return "[ERROR]";
            }
        }

        private String escapeText(Text text) {
            StringBuffer buffer = new StringBuffer();
            String data = text.getData();
            for (int i = 0; i < data.length(); i++) {
                char c = data.charAt(i);
                // Control characters and no-break spaces are shown as hex character references,
                // for example a tab becomes "&#x9;", so whitespace stays visible in the tree.
                if (c >= ' ' && c != '\u00a0') {
                    buffer.append(data.charAt(i));
                } else {
                    // Integer.toHexString gives lower-case digits without padding, so a newline
                    // becomes "&#xa;" and a no-break space becomes "&#xa0;".
                    buffer.append("&#x" + Integer.toHexString(c) + ";");
                }
            }
            return buffer.toString();
        }
    }

    private class DomCellRenderer extends DefaultTreeCellRenderer {

        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            // The superclass call sets the foreground colour on every call, so a colour chosen
            // below does not carry over to the next row drawn with this shared component.
            Component component = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            // Layout state NEED_LAYOUT is drawn in red and NEED_STYLE in orange; other states keep the default
            // colour.
            if (value instanceof BlockBox) {
                // colour boxes by their layout state
                switch (((BlockBox) value).getLayoutState()) {
                    case NEED_LAYOUT:
                        component.setForeground(Color.RED);
                        break;
                    case NEED_STYLE:
                        component.setForeground(Color.ORANGE);
                        break;
                }
            }
            return component;
        }
    }

}
