/*
 * Caches objects using Java serialization. put serializes an object, caches the result of decode
 * on those bytes under the URL's external form, and writes the same bytes to a file for that key.
 * decode2 reads such bytes back into an object.
 */
package com.dallator.util;

import com.dallator.security.SecurityContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;

public class SerializedResourceCache extends ResourceDecoder<Object> {

  public SerializedResourceCache(int resourceCapacity, Object mutex) {
    super(resourceCapacity, mutex);
  }

  @Override
  protected Object decode2(byte[] data) throws Exception {
    return new ObjectInputStream(new ByteArrayInputStream(data)).readObject();
  }

  public final void put(URL source, Object data) throws IOException {
    if (source == null) {
      throw new NullPointerException("Source for ResourceCache must not be null");
    }
    else if (data == null) {
      throw new NullPointerException("Resource data for ResourceCache must not be null");
    }
    try {
      byte[] sourceContent;
      String key = source.toExternalForm();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ObjectOutputStream ob = new ObjectOutputStream(out);
      ob.writeObject(data);
      // Closing flushes the object stream's buffer; without it the byte array could be incomplete.
      ob.close();
      sourceContent = out.toByteArray();
      // The cache entry is set before the file is written, so a failed write still leaves it
      // cached.
      put(key, decode(sourceContent));

      // The file is written while holding the shared mutex returned by getMutex.
      synchronized (getMutex()) {
        try (FileOutputStream os = ResourceIo.openOutput(SecurityContext.trusted().newFile(key))) {
          os.write(sourceContent);
        }
      }
    }
    catch (IOException ex) {
      throw ex;
    }
    catch (Exception ex) {
      // Exceptions other than IOException are wrapped, with the source URL in the message.
      throw new IOException("Could not write resource " + source, ex);
    }
  }

}
