/*
 * Collects debugging artifacts per Part in memory, then writes them into a timestamped zip file or
 * embeds them as PDF file attachments. Parts are grouped into Categories. partsFor turns attach
 * settings into a set of parts and selectParts adds them. putText, putBytes and collect store
 * content only for parts already selected, so selection has to come first. The first value stored
 * for a part is kept. An instance with a null path can also be made inactive, which turns every
 * store and attach into a no-op.
 */
package com.dallator.pdfreactor.support;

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

  /**
   * Millisecond precision gives dumps created in different milliseconds different names; a clash
   * with an existing file is resolved by nextFreeFile.
   */
  private static final String TIMESTAMP_PATTERN = "yyyy-MM-dd_HH-mm-ss-SSS";

  private static final String ZIP_EXTENSION = ".zip";

  /**
   * Filled with the formatted timestamp in the constructor; nextFreeFile depends on the name
   * ending with ZIP_EXTENSION when it strips that suffix.
   */
  private static final String FILE_NAME_FORMAT = "PDFreactor-dump-%s" + ZIP_EXTENSION;

  /**
   * Absolute target zip path, or null when dumping to a file is disabled; nextFreeFile may replace
   * it with a suffixed free name.
   */
  private Path path;

  /**
   * Can only be true when path is null, because the constructor ignores the flag otherwise.
   */
  private final boolean inactive;

  public enum Category {
    DOCUMENTS, RESOURCES, LOGS, CONFIGURATION;

    /**
     * Computed on the first call by scanning Part.values(), then reused; the cached set itself is
     * returned, so a caller that modifies it changes later results.
     */
    private EnumSet<Part> parts = null;

    public EnumSet<Part> getParts() {
      if (parts == null) {
        parts = EnumSet.noneOf(Part.class);
        for (Part part : Part.values()) {
          if (part.category() == this) {
            parts.add(part);
          }
        }
      }
      return parts;
    }
  }

  public enum Part {
    OriginalSource(Category.DOCUMENTS),
    FinalSource(Category.DOCUMENTS),
    OriginalDocument(Category.DOCUMENTS),
    FinalDocument(Category.DOCUMENTS),
    OriginalDocumentPP(Category.DOCUMENTS),
    FinalDocumentPP(Category.DOCUMENTS),
    /**
     * Resources alone has its own extensions: it is attached as "Resources.dat" but zipped as
     * "Resources.zip". Every other part uses "txt" for both.
     */
    Resources(Category.RESOURCES, "dat", "zip"), SystemProperties(Category.LOGS), Log(Category.LOGS), LogCss(Category.LOGS), LogJavaScript(
        Category.LOGS), MissingResources(Category.LOGS), Connections(Category.LOGS), Configuration(Category.CONFIGURATION);

    private final Category category;

    private final String extension;

    private final String archiveExtension;

    private Part(Category category) {
      this(category, null);
    }

    private Part(Category category, String extension) {
      this(category, extension, null);
    }

    /**
     * A null extension becomes "txt", and a null archive extension copies the final extension, so
     * Part(c, "dat") would use "dat" in both places.
     */
    private Part(Category category, String extension, String archiveExtension) {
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

    public Category category() {
      return category;
    }

    /**
     * Lowercased name with a leading '#', for example "#logcss" for LogCss.
     */
    public String bookmarkName() {
      return "#" + name().toLowerCase();
    }

    public String entryName() {
      return name() + "." + archiveExtension;
    }

    public String fileName() {
      return name() + "." + extension;
    }
  }

  /**
   * Stored contents per part, either a String or a byte[]; it stays null until the first store,
   * which get and writeArchive both check.
   */
  private EnumMap<Part, Object> parts = null;

  /**
   * Accumulates across selectParts calls and starts empty, so nothing is stored until parts are
   * selected.
   */
  private EnumSet<Part> selectedParts = null;

  public DebugDump(Path path) {
    this(path, false);
  }

  /**
   * The file name is fixed here, so the timestamp records when the dump object was created, not
   * when the archive is written.
   */
  public DebugDump(Path path, boolean inactive) {
    if (path != null) {
      this.path = Paths.get(path.toAbsolutePath().toString(), String.format(
          FILE_NAME_FORMAT,
          new SimpleDateFormat(TIMESTAMP_PATTERN)
              .format(new Date())));
    } else {
      this.path = null;
    }
    this.inactive = this.path == null ? inactive : false;
    selectedParts = EnumSet.noneOf(Part.class);
  }

  /**
   * A null settings object yields an empty set; each enabled flag adds a whole category, so logs
   * alone gives the six LOGS parts.
   */
  public static EnumSet<Part> partsFor(Configuration.DebugSettings attachSettings) {
    EnumSet<Part> enumSet = EnumSet.noneOf(Part.class);
    if (attachSettings != null) {
      if (attachSettings.isAttachDocuments()) {
        enumSet.addAll(Category.DOCUMENTS.getParts());
      }
      if (attachSettings.isAttachResources()) {
        enumSet.addAll(Category.RESOURCES.getParts());
      }
      if (attachSettings.isAttachLogs()) {
        enumSet.addAll(Category.LOGS.getParts());
      }
      if (attachSettings.isAttachConfiguration()) {
        enumSet.addAll(Category.CONFIGURATION.getParts());
      }
    }
    return enumSet;
  }

  public boolean isEnabled() {
    return this.path != null;
  }

  public void selectParts(EnumSet<Part> enumSet) {
    // Only adds to the current selection and never removes anything; a null argument makes addAll
    // throw NullPointerException.
    selectedParts.addAll(enumSet);
  }

  public EnumSet<Part> getSelectedParts() {
    return selectedParts;
  }

  public void collect(Part part) {
    if (inactive) {
      return;
    }
    // Only SystemProperties is gathered here; every other part is a no-op and has to be supplied
    // through putText or putBytes.
    switch (part) {
    case SystemProperties:
      StringBuilder builder = new StringBuilder();
      // Copying into a TreeMap sorts the properties by key, so the dump lists them in a stable
      // order, one key=value per line.
      for (final Map.Entry<Object, Object> entry : new TreeMap<Object, Object>(System.getProperties()).entrySet()) {
        builder.append(entry.getKey()).append("=").append(entry.getValue()).append("\n");
      }
      putText(part, builder.toString());
      break;
    default:
      break;
    }
  }

  public void putText(Part part, String contents) {
    store(part, contents);
  }

  public void putBytes(Part part, byte[] bytes) {
    store(part, bytes);
  }

  public Object get(Part part) {
    if (parts != null) {
      return parts.get(part);
    }
    return null;
  }

  public boolean isSelected(Part part) {
    return selectedParts.contains(part);
  }

  public void attachPart(PdfWriter pdfWriter, Part part) throws UnsupportedEncodingException, IOException {
    // Unselected parts and parts with no stored content add no attachment.
    if (inactive || !isSelected(part)) {
      return;
    }
    byte[] bytes = toBytes(get(part));
    if (bytes != null) {
      // The content is embedded under the part's file name, for example "Log.txt" or
      // "Resources.dat", and registered under the bare part name.
      final PdfFileSpecification psFsp = PdfFileSpecification.fileEmbedded(pdfWriter, "#" + part.name(),
          part.fileName(), bytes);
      pdfWriter.addFileAttachment(part.name(), psFsp);
    }
  }

  public String getPath() {
    if (path != null) {
      return path.toString();
    }
    return null;
  }

  public boolean writeArchive() throws IOException {
    boolean written = false;
    // No file is created when dumping is disabled or no part was stored, and the method then
    // returns false.
    if (path != null && parts != null && !parts.isEmpty()) {
      try (FileOutputStream fos = new FileOutputStream(nextFreeFile()); ZipOutputStream zos = new ZipOutputStream(fos)) {
        // Set as soon as the file is opened, so true means the archive exists even if no entry had
        // bytes to write.
        written = true;
        // EnumMap iterates in Part declaration order, so entries appear with documents first, then
        // resources, logs and configuration.
        for (final Part part : parts.keySet()) {
          byte[] bytes = toBytes(parts.get(part));
          if (bytes != null) {
            writeEntry(part.entryName(), bytes, zos);
          }
        }
      }
    }
    return written;
  }

  /**
   * A byte[] passes through unchanged, anything else is encoded as UTF-8 from its toString, and
   * null gives null.
   */
  private byte[] toBytes(Object contents) {
    if (contents != null) {
      if (contents instanceof byte[]) {
        return (byte[]) contents;
      } else {
        try {
          return contents.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
          // falls through and returns null
        }
      }
    }
    return null;
  }

  private void writeEntry(String name, byte[] bytes, ZipOutputStream zos) throws IOException {
    zos.putNextEntry(new ZipEntry(name));
    zos.write(bytes);
    zos.closeEntry();
  }

  private void store(Part part, Object contents) {
    if (inactive) {
      return;
    }
    if (parts == null) {
      parts = new EnumMap<DebugDump.Part, Object>(Part.class);
    }
    // The first stored value for a part wins; later puts for the same part and puts for unselected
    // parts are dropped silently.
    if (!parts.containsKey(part) && selectedParts != null && selectedParts.contains(part)) {
      parts.put(part, contents);
    }
  }

  private File nextFreeFile() {
    // If the timestamped name is taken, ".zip" is stripped and "_0", "_1" and so on are tried in
    // turn. For example, if "X.zip" and "X_0.zip" exist, the dump goes to "X_1.zip".
    if (Files.exists(path)) {
      String pathName = path.toString().substring(0, path.toString().length() - ZIP_EXTENSION.length());
      Path nextPath = path;
      int counter = 0;
      while (Files.exists(nextPath)) {
        nextPath = Paths.get(pathName + "_" + counter++ + ZIP_EXTENSION);
      }
      // Keeping the chosen name makes getPath report the file actually written.
      path = nextPath;
    }
    return new File(path.toString());
  }

}
