package com.dallator.edf.xhtml;

import com.dallator.edf.container.ContainerInfo;

import java.util.Collection;

/**
 * the block containers for a XHTML document
 *
 */
public class BlockContainerTags extends ContainerInfo {
  /**
   * the XHTML tags
   */
  private static final String[]   blockTags          = new String[] { "div", //$NON-NLS-1$
                                                                      "center", //$NON-NLS-1$
                                                                      "blockquote", //$NON-NLS-1$
                                                                      "form", //$NON-NLS-1$
                                                                      "fieldset" }; //$NON-NLS-1$
  
  /**
   * the default block tag
   */
  private static final String     defaultBlockTag    = "div"; //$NON-NLS-1$
  
  @Override
  public String[] getNames() {
    // The shared array is returned as it is, so a caller that changes it changes the tag list for
    // every instance.
    return blockTags;
  }

  /**
   * add all block container tags to the specified collection
   *
   * @param tagList  the collection to fill (may be null)
   */
  public final void addBlockTags( Collection tagList ) {
    // A null collection is ignored; duplicates are added if the collection allows them.
    int count = blockTags.length;
    if( tagList != null ) {
      for( int i = 0; i < count; i++ ) {
        tagList.add( blockTags[ i ] );
      }
    }
  }
  
  @Override
  public String getName() {
    // The default container tag, div, is also the first entry in the tag list.
    return defaultBlockTag;
  }
}
