package com.dallator.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The build info that the editor's and the inspector's version lines read: the converter's build.info. */
class BuildVersionTest {

  @Test
  void readsTheShippedBuildInfo() {
    BuildVersion version = new BuildVersion();
    assertTrue(version.getMajor() > 0 && version.getBuildNumber() > 0, version.toString());
  }
}
