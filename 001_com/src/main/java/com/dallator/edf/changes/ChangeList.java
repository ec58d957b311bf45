package com.dallator.edf.changes;

import com.dallator.edf.caret.SelectionDescriptor;
import com.dallator.edf.editop.ElementList;
import com.dallator.util.dom.SectionConfig;
import com.dallator.util.dom.SectionList;

/**
 * A list of <em>Changes</em>.
  *
  * @see ChangeFactory
  * @see ChangeConfig
  */
public class ChangeList extends SectionList implements ElementList
{
  /**
   * Created lazily on first use and kept for the lifetime of the list.
   */
  private ChangeFactory changeFactory;
  private ChangeCollector changeCollector;

  /**
   * Constructs a change list using the default change configuration.
   */
  public ChangeList()
  {
    this(ChangeConfig.DEFAULT_CONFIG);
  }

  /**
   * Constructs a change list using the specified change configuration.
   *
   * @param sectionConfig A change configuration
   */
  public ChangeList(SectionConfig sectionConfig)
  {
    setSectionConfig(sectionConfig);
  }

  /**
   * Sets the change configuration to use.
   *
   * @param sectionConfig A change configuration
   */
  public void setSectionConfig(SectionConfig sectionConfig)
  {
    // Null is passed through, so getChangeConfig may return null; any non-change configuration is
    // rejected so the cast in getChangeConfig cannot fail.
    if (sectionConfig == null || sectionConfig instanceof ChangeConfig)
      super.setSectionConfig(sectionConfig);
    else throw new IllegalArgumentException(
      "section config is not an instance of " +
      ChangeConfig.class.getName());
  }

  /**
   * Returns the change configuration in use.
   *
   * @return A change configuration
   */
  public ChangeConfig getChangeConfig()
  {
    return (ChangeConfig)getSectionConfig();
  }

  final ChangeFactory getChangeFactory()
  {
    if (changeFactory == null) changeFactory = new ChangeFactory(this);
    return changeFactory;
  }

  public final ChangeCollector getChangeCollector()
  {
    if (changeCollector == null) changeCollector = new ChangeCollector(this);
    return changeCollector;
  }

  /**
   * Change lists offer no selection descriptor; callers must handle null.
   */
  public SelectionDescriptor getSelectionDescriptor()
  { return null; }
}
