/*
 * Gathers debug contents per DumpItem, keeps only the items that have been enabled, and can emit
 * them in two ways. One is as embedded PDF file attachments, and the other is as a single
 * timestamped zip archive under a base directory. Items must be enabled through addItems,
 * typically with a set from selectItems, before putText or putBytes. Content put for an item not
 * yet enabled is dropped, and the first content stored for an item is kept. A null base directory
 * means no archive, and with disableIfNull it also turns off collecting and attaching.
 */
package com.dallator.pdfreactor.conversion;

import com.ibm.icu.text.SimpleDateFormat;
import com.dallator.lowagie.text.pdf.PdfFileSpecification;
import com.dallator.lowagie.text.pdf.PdfWriter;
import com.dallator.pdfreactor.Configuration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DebugDump {

  private static final String TIMESTAMP_PATTERN = "yyyy-MM-dd_HH-mm-ss-SSS";
  private static final String ZIP_EXTENSION = ".zip";

  private static final String FILE_NAME_FORMAT = "PDFreactor-dump-%s" + ZIP_EXTENSION;

  private Path path;
  private final boolean disabled;

  /**
   * Groups items so debug settings can enable whole categories at once.
   */
  public enum DumpCategory {

    DOCUMENTS, RESOURCES, LOGS, CONFIGURATION;

    private EnumSet<DumpItem> cachedItems = null;

    /**
     * Built on first call by scanning all items and reused afterwards; the returned set is the
     * cached one itself.
     */
    public EnumSet<DumpItem> getItems() {
      if (this.cachedItems == null) {
        this.cachedItems = EnumSet.noneOf(DumpItem.class);
        for(DumpItem item : DumpItem.values()) {
          if (item.getCategory() == this) {
            this.cachedItems.add(item);
          }
        }
      }
      return this.cachedItems;
    }
  }

  public enum DumpItem {

  	/**
  	 * Each item's file name is its constant name plus an extension. That extension defaults to
  	 * txt, and the archive entry extension defaults to the same value.
  	 */
  	OriginalSource(DumpCategory.DOCUMENTS),
    FinalSource(DumpCategory.DOCUMENTS),
    OriginalDocument(DumpCategory.DOCUMENTS),
    FinalDocument(DumpCategory.DOCUMENTS),
    OriginalDocumentPP(DumpCategory.DOCUMENTS),
    FinalDocumentPP(DumpCategory.DOCUMENTS),
    /**
     * Example: Resources is attached as Resources.dat but stored in the archive as Resources.zip.
     */
    Resources(DumpCategory.RESOURCES, "dat", "zip"),
    SystemProperties(DumpCategory.LOGS),
    Log(DumpCategory.LOGS),
    LogCss(DumpCategory.LOGS),
    LogJavaScript(DumpCategory.LOGS),
    MissingResources(DumpCategory.LOGS),
    Connections(DumpCategory.LOGS),
    Configuration(DumpCategory.CONFIGURATION);

    private final DumpCategory category;

    private final String extension;
    private final String archiveExtension;

    private DumpItem(DumpCategory category) {
      this(category, null);
    }

    private DumpItem(DumpCategory category, String extension) {
      this(category, extension, null);
    }

    private DumpItem(DumpCategory category, String extension, String archiveExtension) {
      this.category = category;
      if (extension == null) {
        extension = "txt";
      }
      if (archiveExtension == null) {
        archiveExtension = extension;
      }
      this.extension = extension;
      this.archiveExtension = archiveExtension;
    }

    public DumpCategory getCategory() {
      return this.category;
    }

    public String getBookmarkName() {
      // Example: LogCss gives "#logcss".
      return '#' + name().toLowerCase();
    }

    public String getArchiveName() {
      return name() + '.' + this.archiveExtension;
    }

    public String getFileName() {
      return name() + '.' + this.extension;
    }
  }

  /**
   * Collected content per item, either a byte array or an object written out through toString;
   * created on the first put.
   */
  private EnumMap<DumpItem, Object> contents = null;

  private EnumSet<DumpItem> enabledItems = null;

  public DebugDump(Path baseDir) {
    this(baseDir, false);
  }

  public DebugDump(Path baseDir, boolean disableIfNull) {
	if(baseDir != null) {
	  // The archive name carries a millisecond timestamp, so dumps started at different times get
	  // different names.
	  this.path = Paths.get(baseDir.toAbsolutePath().toString(), String.format(FILE_NAME_FORMAT, new SimpleDateFormat(TIMESTAMP_PATTERN).format(new Date())));
	} else {
	  this.path = null;
	}	
    // Only a null base directory combined with disableIfNull disables the dump. A null directory
    // without that flag still collects and attaches content, but hasFile is false and writeArchive
    // writes nothing.
    this.disabled = path == null && disableIfNull;
    this.enabledItems = EnumSet.noneOf(DumpItem.class);
  }

  /**
   * A null settings object yields an empty set.
   */
  public static EnumSet<DumpItem> selectItems(Configuration.DebugSettings settings) {
    final EnumSet<DumpItem> items = EnumSet.noneOf(DumpItem.class);
    if(settings != null) {
      if(settings.isAttachDocuments()) {
        items.addAll(DumpCategory.DOCUMENTS.getItems());
      }
      if(settings.isAttachResources()) {
        items.addAll(DumpCategory.RESOURCES.getItems());
      }
      if(settings.isAttachLogs()) {
        items.addAll(DumpCategory.LOGS.getItems());
      }
      if(settings.isAttachConfiguration()) {
        items.addAll(DumpCategory.CONFIGURATION.getItems());
      }
    }
    return items;
  }

  public boolean hasFile() {
    return this.path != null;
  }

  public void addItems(EnumSet<DumpItem> items) {
    this.enabledItems.addAll(items);
  }

  public EnumSet<DumpItem> getEnabledItems() {
    return this.enabledItems;
  }

  /**
   * Only SystemProperties is gathered here; every other item is ignored.
   */
  public void collectItem(DumpItem item) {
    if (this.disabled) {
      return;
    }

    switch(item) {
      case SystemProperties :

        StringBuilder propStr = new StringBuilder();
        // Sorting through a TreeMap gives a stable key order. Newlines inside values are escaped,
        // so each property occupies exactly one line of the form key=value.
        for(Map.Entry<Object, Object> prop : new TreeMap<>(System.getProperties()).entrySet()) {
          propStr.append(prop.getKey());
          propStr.append('=');
          if(prop.getValue() != null) {
           propStr.append(prop.getValue().toString().replace("\n", "\\n"));
          }
          propStr.append('\n');
        }
        putText(item, propStr.toString());
        break;
        default: break;
    }    
  }

  public void putText(DumpItem item, String content) {
    putContent(item, content);
  }

  public void putBytes(DumpItem item, byte[] content) {
    putContent(item, content);
  }

  public Object getContent(DumpItem item) {
    if(this.contents != null) {
      return this.contents.get(item);
    }
    return null;
  }

  public boolean containsItem(DumpItem item) {
    return this.enabledItems.contains(item);
  }

  public void attachItem(PdfWriter writer, DumpItem item) throws UnsupportedEncodingException, IOException {
    if (this.disabled) {
      return;
    }

    // Nothing is attached for an item that is not enabled or that has no content. The file is
    // embedded under its file name and registered under the item's constant name.
    if (containsItem(item)) {
      final byte[] bytes = toBytes(getContent(item));
      if(bytes != null) {
        PdfFileSpecification fileSpec =
            PdfFileSpecification.fileEmbedded(writer, '#' + item.name(), item.getFileName(), bytes);
        writer.addFileAttachment(item.name(), fileSpec);
      }
    }
  }

  public String getPath() {
    if(path != null) {
      return this.path.toString();
    }
    return null;
  }

  /**
   * Returns true once the archive file has been opened. Entries are written in DumpItem
   * declaration order, since contents is an EnumMap. Without a path or with no contents, no file
   * is created and false is returned.
   */
  public boolean writeArchive() throws IOException {
    boolean created = false;
    if(path != null && contents != null && !contents.isEmpty()) {

    	try(
    	  FileOutputStream out = new FileOutputStream(nextFreeFile());
          ZipOutputStream zOut = new ZipOutputStream(out); ) {
          created = true;
          for(DumpItem item : contents.keySet()) {
            final byte[] content = toBytes(contents.get(item));
            if(content != null) {
              writeEntry(item.getArchiveName(), content, zOut);
            }
          }
        }    	
    }
    return created;
  }

  private byte[] toBytes(Object content) {
    if(content != null) {
      if(content instanceof byte[]) {
        return (byte[]) content;
      } else {
        try {
          // UTF-8 is a charset every Java platform must support, so the catch below is not reached
          // in practice.
          return content.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
          // no bytes for this content
        }
      }      
    } 
    return null;  
  }

  private void writeEntry(String filename, byte[] content, ZipOutputStream zOut) throws IOException {
    
    zOut.putNextEntry(new ZipEntry(filename));
    zOut.write(content);
    zOut.closeEntry();
  }

  private void putContent(DumpItem item, Object content) {
    if (this.disabled) {
      return;
    }

    if(this.contents == null) {
      this.contents = new EnumMap(DumpItem.class);
    }
    // The containsKey check keeps the first content put for an item; later puts for the same item
    // are ignored.
    if(!this.contents.containsKey(item) && (this.enabledItems != null) && this.enabledItems.contains(item)) {
      this.contents.put(item, content);
    }
  }

  /**
   * Never overwrites: an existing dump file is followed by base_0.zip, base_1.zip and so on,
   * taking the first free name. Example: if both name.zip and name_0.zip exist, name_1.zip is
   * used. The chosen path is stored, so getPath reports the real file.
   */
  private File nextFreeFile() {
    if(Files.exists(this.path)) {
      String base = this.path.toString().substring(0, this.path.toString().length() - ZIP_EXTENSION.length());
      Path file = this.path;
      int counter = 0;
      while(Files.exists(file)) {
        file = Paths.get(base + '_' + counter++ + ZIP_EXTENSION);
      }
      this.path = file;
    }
    return new File(this.path.toString());
  }
}
