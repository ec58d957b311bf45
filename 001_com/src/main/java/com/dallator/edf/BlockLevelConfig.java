package com.dallator.edf;

/**
 * The <code>BlockLevelConfig</code> class allows to make configurated queries
 * on block-level fragments.
 */
public final class BlockLevelConfig {

  //////////////////////////////////////////////////////////////////////////////
  // Constants

  /**
   * Configration <em>ALL</em> indicates that all kinds of block-level
   * fragments should be considered.
   */
  public static final BlockLevelConfig ALL = new BlockLevelConfig();

  /**
   * Configration <em>EDIT_ROOTS</em> selects document root, container,
   * list-item, table-cell, table-caption, float and positioned-element
   * fragments.
   */
  public static final BlockLevelConfig EDIT_ROOTS = new BlockLevelConfig(
      true,  // useDocumentRoot
      false, // useParagraphs
      false, // useEmptyBlockElements
      true,  // useContainers
      false, // useLists
      true,  // useListItems
      false, // useTables
      false, // useTableRowGroups
      false, // useTableRows
      true,  // useTableCells
      true,  // useTableCaptions
      true,  // useFloats
      true   // usePositionedElements
  );

  /**
   * Configration <em>NO_EDIT_ROOTS</em> is a subset of <em>ALL</em>,
   * indicating that all except from edit-root fragments should be considered.
   */
  public static final BlockLevelConfig NO_EDIT_ROOTS = EDIT_ROOTS.invert();

  
  /**
   * Configration <em>EDIT_ROOTS_EXCEPT_CAPTIONS</em> is a subset of
   * <em>EDIT_ROOTS</em>, indicating that table captions should <em>not</em>
   * be taken into account.
   */
  public static final BlockLevelConfig EDIT_ROOTS_EXCEPT_CAPTIONS = new BlockLevelConfig(
      true,  // useDocumentRoot
      false, // useParagraphs
      false, // useEmptyBlockElements
      true,  // useContainers
      false, // useLists
      true,  // useListItems
      false, // useTables
      false, // useTableRowGroups
      false, // useTableRows
      true,  // useTableCells
      false, // useTableCaptions
      true,  // useFloats
      true   // usePositionedElements
  );

  /**
   * Configration <em>STRUCTURE_CHILDREN</em> is a subset of <em>ALL</em>,
   * indicating that list-item and structural table element children fragments
   * should be considered. This does not include document-root, paragraph,
   * empty-element, container, list, table, float and positioned-element
   * fragments.
   */
  public static final BlockLevelConfig STRUCTURE_CHILDREN = new BlockLevelConfig(
      false, // useDocumentRoot
      false, // useParagraphs
      false, // useEmptyBlockElements
      false, // useContainers
      false, // useLists
      true,  // useListItems
      false, // useTables
      true,  // useTableRowGroups
      true,  // useTableRows
      true,  // useTableCells
      true,  // useTableCaptions
      false, // useFloats
      false  // usePositionedElements
  );

  /**
   * Configration <em>NO_STRUCTURE_CHILDREN</em> is a subset of <em>ALL</em>,
   * indicating that all except from structure-child fragments should be
   * considered.
   */
  public static final BlockLevelConfig NO_STRUCTURE_CHILDREN = STRUCTURE_CHILDREN.invert();


  /**
   * Configration <em>MAIN_ROOTS_AND_TABLE</em> selects document root,
   * table-cell, table-caption, float and positioned-element fragments.
   */
  public static final BlockLevelConfig MAIN_ROOTS_AND_TABLE = new BlockLevelConfig(
      true,  // useDocumentRoot
      false, // useParagraphs
      false, // useEmptyBlockElements
      false, // useContainers
      false, // useLists
      false, // useListItems
      false, // useTables
      false, // useTableRowGroups
      false, // useTableRows
      true,  // useTableCells
      true,  // useTableCaptions
      true,  // useFloats
      true   // usePositionedElements
  );

  /**
   * Configration <em>MAIN_ROOTS</em> selects document root, float and
   * positioned-element fragments.
   */
  public static final BlockLevelConfig MAIN_ROOTS = new BlockLevelConfig(
      true,  // useDocumentRoot
      false, // useParagraphs
      false, // useEmptyBlockElements
      false, // useContainers
      false, // useLists
      false, // useListItems
      false, // useTables
      false, // useTableRowGroups
      false, // useTableRows
      false, // useTableCells
      false, // useTableCaptions
      true,  // useFloats
      true   // usePositionedElements
  );

  /**
   * Configration <em>DOCUMENT_ROOT</em> selects the individual document root
   * fragment of a document.
   * 
   */
  public static final BlockLevelConfig DOCUMENT_ROOT = new BlockLevelConfig(
      true,  // useDocumentRoot
      false, // useParagraphs
      false, // useEmptyBlockElements
      false, // useContainers
      false, // useLists
      false, // useListItems
      false, // useTables
      false, // useTableRowGroups
      false, // useTableRows
      false, // useTableCells
      false, // useTableCaptions
      false, // useFloats
      false  // usePositionedElements
  );

  /**
   * Configration <em>NO_DOCUMENT_ROOT</em> selects all but document root
   * fragments of a document.
   * 
   */
  public static final BlockLevelConfig NO_DOCUMENT_ROOT = DOCUMENT_ROOT.invert();

  /**
   * Configration <em>PARAGRAPHS</em> is a subset of <em>ALL</em>,
   * indicating that only paragraph fragments should be considered.
   */
  public static final BlockLevelConfig PARAGRAPHS = new BlockLevelConfig(
      false, // useDocumentRoot
      true,  // useParagraphs
      false, // useEmptyBlockElements
      false, // useContainers
      false, // useLists
      false, // useListItems
      false, // useTables
      false, // useTableRowGroups
      false, // useTableRows
      false, // useTableCells
      false, // useTableCaptions
      false, // useFloats
      false  // usePositionedElements
  );

  /**
   * Configration <em>NO_PARAGRAPHS</em> is a subset of <em>ALL</em>, indicating
   * that all except from paragraph fragments should be considered.
   */
  public static final BlockLevelConfig NO_PARAGRAPHS = PARAGRAPHS.invert();

  /**
   * Configration <em>EMPTY_BLOCK_ELEMENTS</em> is a subset of <em>ALL</em>,
   * indicating that only empty-element fragments should be considered.
   */
  public static final BlockLevelConfig EMPTY_BLOCK_ELEMENTS = new BlockLevelConfig(
      false, // useDocumentRoot
      false, // useParagraphs
      true,  // useEmptyBlockElements
      false, // useContainers
      false, // useLists
      false, // useListItems
      false, // useTables
      false, // useTableRowGroups
      false, // useTableRows
      false, // useTableCells
      false, // useTableCaptions
      false, // useFloats
      false  // usePositionedElements
  );

  /**
   * Configration <em>NO_EMPTY_BLOCK_ELEMENTS</em> is a subset of <em>ALL</em>,
   * indicating that all except from empty-element fragments should be
   * considered.
   */
  public static final BlockLevelConfig NO_EMPTY_BLOCK_ELEMENTS = EMPTY_BLOCK_ELEMENTS.invert();

  /**
   * Configration <em>CONTAINERS</em> is a subset of <em>ALL</em>,
   * indicating that only container fragments should be considered.
   */
  public static final BlockLevelConfig CONTAINERS = new BlockLevelConfig(
      false, // useDocumentRoot
      false, // useParagraphs
      false, // useEmptyBlockElements
      true,  // useContainers
      false, // useLists
      false, // useListItems
      false, // useTables
      false, // useTableRowGroups
      false, // useTableRows
      false, // useTableCells
      false, // useTableCaptions
      false, // useFloats
      false  // usePositionedElements
  );

  /**
   * Configration <em>NO_CONTAINERS</em> is a subset of <em>ALL</em>,
   * indicating that all except from container fragments should be considered.
   */
  public static final BlockLevelConfig NO_CONTAINERS = CONTAINERS.invert();

  /**
   * Configration <em>LISTS</em> is a subset of <em>ALL</em>,
   * indicating that only list fragments should be considered.
   */
  public static final BlockLevelConfig LISTS = new BlockLevelConfig(
      false, // useDocumentRoot
      false, // useParagraphs
      false, // useEmptyBlockElements
      false, // useContainers
      true,  // useLists
      false, // useListItems
      false, // useTables
      false, // useTableRowGroups
      false, // useTableRows
      false, // useTableCells
      false, // useTableCaptions
      false, // useFloats
      false  // usePositionedElements
  );

  /**
   * Configration <em>NO_LISTS</em> is a subset of <em>ALL</em>,
   * indicating that all except from list fragments should be considered.
   */
  public static final BlockLevelConfig NO_LISTS = LISTS.invert();

  /**
   * Configration <em>LIST_ITEMS</em> is a subset of <em>ALL</em>,
   * indicating that only list-item fragments should be considered.
   */
  public static final BlockLevelConfig LIST_ITEMS = new BlockLevelConfig(
      false, // useDocumentRoot
      false, // useParagraphs
      false, // useEmptyBlockElements
      false, // useContainers
      false, // useLists
      true,  // useListItems
      false, // useTables
      false, // useTableRowGroups
      false, // useTableRows
      false, // useTableCells
      false, // useTableCaptions
      false, // useFloats
      false  // usePositionedElements
  );

  /**
   * Configration <em>NO_LIST_ITEMS</em> is a subset of <em>ALL</em>,
   * indicating that all except from list-item fragments should be considered.
   */
  public static final BlockLevelConfig NO_LIST_ITEMS = LIST_ITEMS.invert();

  /**
   * Configration <em>TABLES</em> is a subset of <em>ALL</em>,
   * indicating that only table fragments should be considered.
   */
  public static final BlockLevelConfig TABLES = new BlockLevelConfig(
      false, // useDocumentRoot
      false, // useParagraphs
      false, // useEmptyBlockElements
      false, // useContainers
      false, // useLists
      false, // useListItems
      true,  // useTables
      false, // useTableRowGroups
      false, // useTableRows
      false, // useTableCells
      false, // useTableCaptions
      false, // useFloats
      false  // usePositionedElements
  );

  /**
   * Configration <em>NO_TABLES</em> is a subset of <em>ALL</em>,
   * indicating that all except from table fragments should be considered.
   */
  public static final BlockLevelConfig NO_TABLES = TABLES.invert();

  /**
   * Configration <em>TABLE_ROW_GROUPS</em> is a subset of <em>ALL</em>,
   * indicating that only table-row-group fragments should be considered.
   */
  public static final BlockLevelConfig TABLE_ROW_GROUPS = new BlockLevelConfig(
      false, // useDocumentRoot
      false, // useParagraphs
      false, // useEmptyBlockElements
      false, // useContainers
      false, // useLists
      false, // useListItems
      false, // useTables
      true,  // useTableRowGroups
      false, // useTableRows
      false, // useTableCells
      false, // useTableCaptions
      false, // useFloats
      false  // usePositionedElements
  );

  /**
   * Configration <em>NO_TABLE_ROW_GROUPS</em> is a subset of <em>ALL</em>,
   * indicating that all except from table-row-group fragments should be
   * considered.
   */
  public static final BlockLevelConfig NO_TABLE_ROW_GROUPS = TABLE_ROW_GROUPS.invert();

  /**
   * Configration <em>TABLE_ROWS</em> is a subset of <em>ALL</em>,
   * indicating that only table-row fragments should be considered.
   */
  public static final BlockLevelConfig TABLE_ROWS = new BlockLevelConfig(
      false, // useDocumentRoot
      false, // useParagraphs
      false, // useEmptyBlockElements
      false, // useContainers
      false, // useLists
      false, // useListItems
      false, // useTables
      false, // useTableRowGroups
      true,  // useTableRows
      false, // useTableCells
      false, // useTableCaptions
      false, // useFloats
      false  // usePositionedElements
  );

  /**
   * Configration <em>NO_TABLE_ROWS</em> is a subset of <em>ALL</em>,
   * indicating that all except from table-row fragments should be considered.
   */
  public static final BlockLevelConfig NO_TABLE_ROWS = TABLE_ROWS.invert();

  /**
   * Configration <em>TABLE_CELLS</em> is a subset of <em>ALL</em>,
   * indicating that only table-cell fragments should be considered.
   */
  public static final BlockLevelConfig TABLE_CELLS = new BlockLevelConfig(
      false, // useDocumentRoot
      false, // useParagraphs
      false, // useEmptyBlockElements
      false, // useContainers
      false, // useLists
      false, // useListItems
      false, // useTables
      false, // useTableRowGroups
      false, // useTableRows
      true,  // useTableCells
      false, // useTableCaptions
      false, // useFloats
      false  // usePositionedElements
  );

  /**
   * Configration <em>NO_TABLE_CELLS</em> is a subset of <em>ALL</em>,
   * indicating that all except from table-cell fragments should be considered.
   */
  public static final BlockLevelConfig NO_TABLE_CELLS = TABLE_CELLS.invert();

  /**
   * Configration <em>TABLE_CAPTIONS</em> is a subset of <em>ALL</em>,
   * indicating that only table-caption fragments should be considered.
   */
  public static final BlockLevelConfig TABLE_CAPTIONS = new BlockLevelConfig(
      false, // useDocumentRoot
      false, // useParagraphs
      false, // useEmptyBlockElements
      false, // useContainers
      false, // useLists
      false, // useListItems
      false, // useTables
      false, // useTableRowGroups
      false, // useTableRows
      false, // useTableCells
      true,  // useTableCaptions
      false, // useFloats
      false  // usePositionedElements
  );

  /**
   * Configration <em>NO_TABLE_CAPTIONS</em> is a subset of <em>ALL</em>,
   * indicating that all except from table-caption fragments should be
   * considered.
   */
  public static final BlockLevelConfig NO_TABLE_CAPTIONS = TABLE_CAPTIONS.invert();

  /**
   * Configration <em>TABLE_CELLS_AND_CAPTIONS</em> is a subset of <em>ALL</em>,
   * indicating that only table-cell and table-caption fragments should be
   * considered.
   */
  public static final BlockLevelConfig TABLE_CELLS_AND_CAPTIONS = new BlockLevelConfig(
      false, // useDocumentRoot
      false, // useParagraphs
      false, // useEmptyBlockElements
      false, // useContainers
      false, // useLists
      false, // useListItems
      false, // useTables
      false, // useTableRowGroups
      false, // useTableRows
      true,  // useTableCells
      true,  // useTableCaptions
      false, // useFloats
      false  // usePositionedElements
  );

  /**
   * Configration <em>NO_TABLE_CELLS_AND_CAPTIONS</em> is a subset of
   * <em>ALL</em>, indicating that all except from table-cell and table-caption
   * fragments should be considered.
   */
  public static final BlockLevelConfig NO_TABLE_CELLS_AND_CAPTIONS = TABLE_CELLS_AND_CAPTIONS.invert();

  /**
   * Configration <em>FLOATS</em> is a subset of <em>ALL</em>,
   * indicating that only floating fragments should be considered.
   */
  public static final BlockLevelConfig FLOATS = new BlockLevelConfig(
      false, // useDocumentRoot
      false, // useParagraphs
      false, // useEmptyBlockElements
      false, // useContainers
      false, // useLists
      false, // useListItems
      false, // useTables
      false, // useTableRowGroups
      false, // useTableRows
      false, // useTableCells
      false, // useTableCaptions
      true,  // useFloats
      false  // usePositionedElements
  );

  /**
   * Configration <em>NO_FLOATS</em> is a subset of <em>ALL</em>,
   * indicating that all except from floating fragments should be considered.
   */
  public static final BlockLevelConfig NO_FLOATS = FLOATS.invert();

  /**
   * Configration <em>POSITIONED_ELEMENTS</em> is a subset of <em>ALL</em>,
   * indicating that only fragments of element with positioned style should be considered.
   */
  public static final BlockLevelConfig POSITIONED_ELEMENTS = new BlockLevelConfig(
      false, // useDocumentRoot
      false, // useParagraphs
      false, // useEmptyBlockElements
      false, // useContainers
      false, // useLists
      false, // useListItems
      false, // useTables
      false, // useTableRowGroups
      false, // useTableRows
      false, // useTableCells
      false, // useTableCaptions
      false, // useFloats
      true   // usePositionedElements
  );

  /**
   * Configration <em>NO_POSITIONED_ELEMENTS</em> is a subset of <em>ALL</em>,
   * indicating that all except from fragments of elements with positioned
   * style should be considered.
   */
  public static final BlockLevelConfig NO_POSITIONED_ELEMENTS = POSITIONED_ELEMENTS.invert();

  /**
   * The thirteen flags are in the same order as the constructor arguments; the preset tables rely
   * on that positional order.
   */
  public final boolean useDocumentRoot;
  public final boolean useParagraphs;
  public final boolean useEmptyBlockElements;
  public final boolean useContainers;
  public final boolean useLists;
  public final boolean useListItems;
  public final boolean useTables;
  public final boolean useTableRowGroups;
  public final boolean useTableRows;
  public final boolean useTableCells;
  public final boolean useTableCaptions;
  public final boolean useFloats;
  public final boolean usePositionedElements;


  //////////////////////////////////////////////////////////////////////////////
  // Fields

  private BlockLevelConfig invertedConfig;


  //////////////////////////////////////////////////////////////////////////////
  // Constructors
  
  public BlockLevelConfig() {
    // Default construction selects every fragment kind, as in ALL.
    useDocumentRoot = true;
    useParagraphs = true;
    useEmptyBlockElements = true;
    useContainers = true;
    useLists = true;
    useListItems = true;
    useTables = true;
    useTableRowGroups = true;
    useTableRows = true;
    useTableCells = true;
    useTableCaptions = true;
    useFloats = true;
    usePositionedElements = true;
  }

  public BlockLevelConfig(final boolean useDocumentRoot,
                          final boolean useParagraphs,
                          final boolean useEmptyBlockElements,
                          final boolean useContainers,
                          final boolean useLists,
                          final boolean useListItems,
                          final boolean useTables,
                          final boolean useTableRowGroups,
                          final boolean useTableRows,
                          final boolean useTableCells,
                          final boolean useTableCaptions,
                          final boolean useFloats,
                          final boolean usePositionedElements) {
    this.useDocumentRoot = useDocumentRoot;
    this.useParagraphs = useParagraphs;
    this.useEmptyBlockElements = useEmptyBlockElements;
    this.useContainers = useContainers;
    this.useLists = useLists;
    this.useListItems = useListItems;
    this.useTables = useTables;
    this.useTableRowGroups = useTableRowGroups;
    this.useTableRows = useTableRows;
    this.useTableCells = useTableCells;
    this.useTableCaptions = useTableCaptions;
    this.useFloats = useFloats;
    this.usePositionedElements = usePositionedElements;
  }


  //////////////////////////////////////////////////////////////////////////////
  // Methods

  public BlockLevelConfig invert() {
    if (invertedConfig == null) {
      invertedConfig = new BlockLevelConfig(
        !useDocumentRoot,
        !useParagraphs,
        !useEmptyBlockElements,
        !useContainers,
        !useLists,
        !useListItems,
        !useTables,
        !useTableRowGroups,
        !useTableRows,
        !useTableCells,
        !useTableCaptions,
        !useFloats,
        !usePositionedElements
      );
      // Linking back means the inverse does not create a new object when inverted again.
      invertedConfig.invertedConfig = this;
    }
    return invertedConfig;
  }

}
