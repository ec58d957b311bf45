/*
 * Builds the table of groups offered as cross-reference targets: headings, other paragraphs, list
 * items, containers, tables and bookmarks. Each group is an inner collection-info class whose
 * createCollector asks a toolkit of the shared editor kit for a collector and configures it. The
 * constructor registers one instance of each group in a single ElementTable, which getElementTable
 * hands out to callers.
 */
package com.dallator.eong.reference;

import com.dallator.edf.BlockLevelCollector;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.BlockFragmentCollector;
import com.dallator.edf.block.BlockToolkit;
import com.dallator.edf.editop.AbstractCollectionInfo;
import com.dallator.edf.editop.AbstractCollector;
import com.dallator.edf.editop.ElementTable;
import com.dallator.edf.inline.InlineFragmentCollector;

/**
 * This class defines collections for cross-references
 */
class CollectionRegistry {
    /**
     * Read by every inner group class, both in its constructor and whenever it creates a
     * collector, so it has to be set before any group is built.
     */
    XMLEditorKit editorKit;
    private ElementTable elementTable;

    /**
     * Constructor
     *
     * @param editorKit The editor kit
     */
    public CollectionRegistry(XMLEditorKit editorKit) {
        this.editorKit = editorKit;

        // The groups are registered after the kit is stored because their constructors pass the
        // outer kit to the superclass; if they were built first, they would receive null.
        elementTable = new ElementTable();
        // The cross-reference manager walks these groups by position and by group name, so
        // changing their number or order changes what it reports and which group an incoming index
        // selects.
        elementTable.addGroup(new HeadingCollectionInfo());
        elementTable.addGroup(new ParagraphCollectionInfo());
        elementTable.addGroup(new ListItemCollectionInfo());
        elementTable.addGroup(new ContainerCollectionInfo());
        elementTable.addGroup(new TableCollectionInfo());
        elementTable.addGroup(new BookmarkCollectionInfo());
    }

    // ----------------------------------------------------------------------
    // Collection registry
    // ----------------------------------------------------------------------

    /**
     * Returns the associated element table.
     *
     * @return The element table
     */
    public ElementTable getElementTable() {
        // The same table instance is returned on every call; callers refresh it with update rather
        // than receiving a new one.
        return elementTable;
    }

    /**
     * Collection info for headings
     */
    final class HeadingCollectionInfo extends AbstractCollectionInfo {
        public HeadingCollectionInfo() {
            super(editorKit, "Heading");
        }

        // Creates the collector for this group
        @Override
        public AbstractCollector createCollector() {
            // The toolkit is fetched from the kit each time a collector is created, so it must be
            // available at that point, not only at registration.
            BlockFragmentCollector collector = editorKit.getBlockToolkit().createParagraphCollector();
            // Headings and plain paragraphs share this paragraph filter and differ only in the
            // flag given to HeadingHandler, true here and false in the paragraph group.
            collector.addBlockFragmentFilter(new BlockToolkit.ParagraphHandler(editorKit, true, true, false));
            collector.addBlockFragmentFilter(new BlockToolkit.HeadingHandler(editorKit, true));
            return collector;
        }
    }

    /**
     * Collection info for paragraphs that are not headings
     */
    final class ParagraphCollectionInfo extends AbstractCollectionInfo {
        public ParagraphCollectionInfo() {
            super(editorKit, "Paragraph");
        }

        // Creates the collector for this group
        @Override
        public AbstractCollector createCollector() {
            BlockFragmentCollector collector = editorKit.getBlockToolkit().createParagraphCollector();
            collector.addBlockFragmentFilter(new BlockToolkit.ParagraphHandler(editorKit, true, true, false));
            collector.addBlockFragmentFilter(new BlockToolkit.HeadingHandler(editorKit, false));
            return collector;
        }
    }

    /**
     * Collection info for list items
     */
    final class ListItemCollectionInfo extends AbstractCollectionInfo {
        public ListItemCollectionInfo() {
            super(editorKit, "List Item");
        }

        // Creates the collector for this group
        @Override
        public AbstractCollector createCollector() {
            BlockLevelCollector collector = editorKit.getListToolkit().createListItemCollector();
            // List items, containers and tables use return type 1, while the bookmark group uses 2
            // on its inline collector.
            collector.setReturnType(1);
            return collector;
        }
    }

    /**
     * Collection info for containers
     */
    final class ContainerCollectionInfo extends AbstractCollectionInfo {
        public ContainerCollectionInfo() {
            super(editorKit, "Container");
        }

        // Creates the collector for this group
        @Override
        public AbstractCollector createCollector() {
            BlockLevelCollector collector = editorKit.getContainerToolkit().createContainerCollector();
            collector.setReturnType(1);
            return collector;
        }
    }

    /**
     * Collection info for tables
     */
    final class TableCollectionInfo extends AbstractCollectionInfo {
        public TableCollectionInfo() {
            super(editorKit, "Table");
        }

        // Creates the collector for this group
        @Override
        public AbstractCollector createCollector() {
            BlockLevelCollector collector = editorKit.getTableToolkit().createTableCollector();
            collector.setReturnType(1);
            return collector;
        }
    }

    /**
     * Collection info for bookmarks
     */
    final class BookmarkCollectionInfo extends AbstractCollectionInfo {
        public BookmarkCollectionInfo() {
            super(editorKit, "Bookmark");
        }

        // Creates the collector for this group
        @Override
        public AbstractCollector createCollector() {
            InlineFragmentCollector collector = editorKit.getReferenceToolkit().createBookmarkCollector();
            collector.setReturnType(2);
            return collector;
        }
    }

}
