package com.dallator.edf.block;

import org.w3c.dom.Node;

/**
 * configuration tool for handling blocks
 */
public class BlockConfig {

   /////////////////////////////
   // Helpers
   /////////////////////////////

   public String getPresentableName(Node containerNode) {
      // Null means no presentable name is configured for the container.
      return null;
   }

}
