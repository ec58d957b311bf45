package com.dallator.xml.core.view.changes;

import com.dallator.util.dom.SectionConfig;
import com.dallator.util.dom.SectionList;

/**
 * CoreChangeList manages a changeConfig and a list of changes.
 *
 */
public class CoreChangeList extends SectionList {

  /**
   * Created once on first request and kept even if the section config changes later.
   */
  private ChangeNodeCollector changeCollector;
  
  public CoreChangeList() {
    this(ChangeConfig.DEFAULT);
  }
  
  public CoreChangeList(SectionConfig sectionConfig) {
    super();
    setSectionConfig(sectionConfig);
  }
  
  @Override
  public void setSectionConfig(SectionConfig sectionConfig) {
    // Make sure this matches our requirements
    if (sectionConfig != null && !(sectionConfig instanceof ChangeConfig)) {
      throw new IllegalArgumentException("section config is not an instance of " + ChangeConfig.class.getName());
    }
    super.setSectionConfig(sectionConfig);
  }
  
  /*
   * Convenience method to directly cast the change config.
   */
  public ChangeConfig getChangeConfig() {
    return (ChangeConfig)getSectionConfig();
  }
  
  /**
   * Returns a node collector for CoreChanges. 
   * @return an instance of ChangeNodeCollector
   */
  public final ChangeNodeCollector getChangeCollector() {
    if (changeCollector == null){
      changeCollector = new ChangeNodeCollector(this);
    }
    return changeCollector;
  }
  
}
