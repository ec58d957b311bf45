package com.dallator.util;

import com.dallator.security.SecurityContext;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.URL;

/**
 * A cache of serialized objects stored in files, shared in memory by all its users. Each read and
 * write can bypass the memory part, so that the file alone is read or written.
 */
public class SerializedObjectCache extends SerializedResourceCache {

  public SerializedObjectCache(int capacity, Object mutex) {
    super(capacity, mutex);
  }

  /**
   * Reads the object stored for the source.
   *
   * @param bypassMemory whether the file is read and decoded anew, without the shared memory cache
   * @return the object, or null if the file holds none
   */
  public final Object read(URL source, boolean bypassMemory) throws IOException {
    if (!bypassMemory) {
      return load(source);
    }
    byte[] bytes;
    synchronized (getMutex()) {
      bytes = IoUtils.readBytes(SecurityContext.trusted().withResourceType(ResourceType.INTERNAL).makeTrusted(source));
    }
    try {
      return bytes == null ? null : decode2(bytes);
    } catch (IOException | RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException("Could not decode resource " + source, e);
    }
  }

  /**
   * Stores the object in the file of the source.
   *
   * @param bypassMemory whether only the file is written, leaving the shared memory cache as it is
   */
  public final void write(URL source, Object data, boolean bypassMemory) throws IOException {
    if (!bypassMemory) {
      put(source, data);
      return;
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (ObjectOutputStream ob = new ObjectOutputStream(out)) {
      ob.writeObject(data);
    }
    synchronized (getMutex()) {
      try (FileOutputStream os = IoUtils.openOutput(SecurityContext.trusted().newFile(source))) {
        os.write(out.toByteArray());
      }
    }
  }

}
