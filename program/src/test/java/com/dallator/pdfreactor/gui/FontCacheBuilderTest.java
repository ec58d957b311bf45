package com.dallator.pdfreactor.gui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.pdfreactor.conversion.FontCacheManager;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tools > Build Font Cache: the cache it writes is the converter's, current for the converter. */
class FontCacheBuilderTest {

  @Test
  void writesTheConvertersFontCache(@TempDir Path home) {
    String userHome = System.getProperty("user.home");
    System.setProperty("user.home", home.toString());
    try {
      assertTrue(FontCacheManager.isCacheStale());
      new FontCacheBuilder().buildFontCache();
      assertTrue(Files.isRegularFile(home.resolve(".PDFreactor").resolve(FontCacheManager.FONT_FILE_NAME)));
      assertFalse(FontCacheManager.isCacheStale());
    } finally {
      System.setProperty("user.home", userHome);
    }
  }
}
