/*
 * Serves script sources to a polyglot engine from URLs. parsePath cleans a specifier, applies at
 * most one alias (an exact one first, otherwise the best-scoring prefix), and turns absolute URLs
 * on a server other than baseUri's into a path that carries protocol, host and port between two
 * marker segments. newByteChannel undoes that encoding, resolves the result against baseUri under
 * an untrusted script context, and reads the whole resource. It returns the text's UTF-8 bytes in
 * a read-only in-memory channel. The aliases live in two lazily created maps that addAlias fills
 * and every parse reads.
 */
package com.dallator.xml.core.javascript;

import com.dallator.graalvm.polyglot.io.FileSystem;
import com.dallator.security.SecurityContext;
import com.dallator.util.ResourceType;
import com.dallator.util.TextUtils;
import com.dallator.util.text.decode.TextDecoder;
import com.dallator.util.url.UrlUtils;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.nio.ByteBuffer;
import java.nio.channels.NonWritableChannelException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.AccessMode;
import java.nio.file.DirectoryStream;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileAttribute;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A filesystem used to load script sources through URLs. It allows simple
 * aliases to be set up so that namespace names etc. can be resolved to URLs.
 */
public class UrlFileSystem implements FileSystem {

  /**
   * Brackets the protocol, host and port segments of an encoded foreign URL; newByteChannel looks
   * for it at names 0 and 4.
   */
  static private final String WRAPPED_URI_MARKER = "RO-URI-WRAPPED-IN-PATH-RO";
  /**
   * Stands in for an empty host, so the port and the second marker stay at fixed positions.
   */
  static private final String EMPTY_PART_MARKER = "RO-URI-EMPTY-PART-RO";
  
  private final String baseUri;
  private final URLStreamHandler streamHandler;
  
  /**
   * Null until the first exact alias is added; keys and values are cleaned the same way as parsed
   * paths.
   */
  private HashMap<String, String> exactAliases;
  /**
   * Null until the first prefix alias is added; insertion order decides ties between equal scores.
   */
  private LinkedHashMap<String, String> prefixAliases;

  /**
  * Creates a new file system that resolves paths against the given base URI.
  * @param baseUri the base URI relative paths are resolved against
  * @param streamHandler the handler used to open the resolved URLs
  */
  public UrlFileSystem(String baseUri, URLStreamHandler streamHandler) {
    this.baseUri = baseUri;
    this.streamHandler = streamHandler;
  }

  /**
   * {@inheritDoc}
   */
   @Override
   public Path parsePath(URI uri) {
     if (uri == null) return null;
     return parsePath(uri.toString());
   }
  
   /**
   * {@inheritDoc}
   */
   @Override
   public Path parsePath(String path) {
     if (path == null) return null;
     // An empty path is returned here because the later charAt(0) would fail on empty input.
     if (path.isEmpty()) return Paths.get("");
       
     // Cleaning the input the same way addAlias cleans its keys lets equivalent spellings, such as
     // backslashes or "./" segments, hit the same key.
     String localPath = toCleanUri(path);
     boolean exactAliasApplied = false;
     if (exactAliases != null) {
       String mapping = exactAliases.get(localPath);
       if (mapping != null) {
         localPath = mapping;
         exactAliasApplied = true;
       }
     }

     if (!exactAliasApplied && prefixAliases != null) {
       long bestMatchLength = -1;
       Map.Entry<String, String> bestEntry = null;
       for (Map.Entry<String, String> entry : prefixAliases.entrySet()) {
         if (localPath.startsWith(entry.getKey())) {
           
           // Scores a matching prefix by key slash count, then key length, then value slash count,
           // then value length, each weighted 1000 times the next. For "a/b/c.js", the key "a/b/"
           // scores 2,004,000,000 plus its value's part and beats "a/" at 1,002,000,000. With >=,
           // a later entry wins a tie.
           long matchLength = TextUtils.countChar(entry.getKey(), '/') * 1000L * 1000 * 1000
               + entry.getKey().length() * 1000L * 1000
               + TextUtils.countChar(entry.getValue(), '/') * 1000 + entry.getValue().length();
           
           if (matchLength >= bestMatchLength) {
             bestEntry = entry;
             bestMatchLength = matchLength;
           }
         }
       }
       if (bestEntry != null) {
         // Swaps the matched prefix: key "a/b/" with value "lib/" turns "a/b/c.js" into
         // "lib/c.js", and the result is not looked up again.
         localPath = bestEntry.getValue() + localPath.substring(bestEntry.getKey().length());
       }
     }
     
     char firstChar = localPath.charAt(0);
     // Specifiers starting with '.' or '/', and drive paths, stay plain paths; other text is tried
     // as a URI, and relative URIs or parse failures fall through to Paths.get.
     if (firstChar != '.' && firstChar != '/' && !isDrivePath(localPath)) {
       try {
         URI url = new URI(localPath);
         if (url.isAbsolute()) {
           URL parsed = SecurityContext.inert().newURL(url.toString());
           // When isSameServer reports a match, only the URL path is kept, and it is later
           // resolved against baseUri.
           if (UrlUtils.isSameServer(parsed, SecurityContext.inert().newURL(baseUri))) {
             return Paths.get(parsed.getPath());
           } else {
             // Builds /marker/protocol/host/port/marker/path; the port is -1 when the URL names
             // none, and newByteChannel then omits it.
             return Paths.get("/" + WRAPPED_URI_MARKER, parsed.getProtocol(), TextUtils.isEmpty(parsed.getHost()) ? EMPTY_PART_MARKER : parsed.getHost(), "" + parsed.getPort(), WRAPPED_URI_MARKER, parsed.getPath());
           }
         }
       } catch (Exception e) {
       }
     }
     return Paths.get(localPath);
   }
   
   // Matches a drive letter path such as "C:/dir"
   private boolean isDrivePath(String path) {
     return (path != null && path.length() >= 4 && path.charAt(1) == ':' && path.charAt(2) == '/' && path.charAt(3) != '/');
   }
   
  /**
   * {@inheritDoc}
   */
   @Override
   public SeekableByteChannel newByteChannel(Path path, Set<? extends OpenOption> options, FileAttribute<?>... attrs) throws IOException {
     String pathString = path.toString();
     // A backslash-led path is resolved against baseUri's file path when baseUri is a file URI;
     // for other schemes, or a baseUri that does not parse, it is left as is.
     if (pathString.startsWith("\\")) {
       try {
         URI baseUrl = new URI(baseUri);
         if ("file".equalsIgnoreCase(baseUrl.getScheme())) {
           Path basePath = new File(baseUrl).toPath();
           path = basePath.resolve(path);
           pathString = path.toString();
         }
       } catch (URISyntaxException e) {
       }
     }
     pathString = pathString.replace('\\', '/');
     // An absolute path without a leading slash, such as "C:/x/y.js", gets one so that it reads as
     // a URL path.
     if (path.isAbsolute() && !pathString.startsWith("/")) {
       pathString = "/" + pathString;
     }

     // Decodes parsePath's encoding; more than five names means at least one path segment follows
     // the second marker.
     if (path.getNameCount() > 5 && path.getName(0).toString().equals(WRAPPED_URI_MARKER) && path.getName(4).toString().equals(WRAPPED_URI_MARKER)) {
       StringBuilder url = new StringBuilder();
       url.append(path.getName(1).toString());
       url.append("://");
       if (!path.getName(2).toString().equals(EMPTY_PART_MARKER)) {
         url.append(path.getName(2).toString());
 
       }
       try {
         // A port of -1 or a non-numeric segment is left out of the rebuilt URL.
         int port = Integer.parseInt(path.getName(3).toString());
         if (port > 0) {
           url.append(":");
           url.append(port);
         }
       } catch (NumberFormatException e) {
       }
       for (int i = 5; i < path.getNameCount(); i++) {
         url.append("/");
         url.append(path.getName(i).toString());
       }
       pathString = url.toString();
     }
     
     SecurityContext.UntrustedSecurityContext context = SecurityContext.untrusted()
         .withResourceType(ResourceType.SCRIPT);
     // Relative strings resolve against baseUri; a clean URL, when one is returned, replaces the
     // resolved one.
     URL normalizedUrl = context.newURL(baseUri, pathString, streamHandler);
     URL cleanURL = context.getCleanURL(normalizedUrl, streamHandler);
     if (cleanURL != null) {
       normalizedUrl = cleanURL;
     }

     // Reads the whole resource as text and re-encodes it as UTF-8; the open options and
     // attributes are never consulted.
     byte[] buffer = TextDecoder.newDecoder().fromConnection(normalizedUrl.openConnection()).getText().getBytes(TextUtils.UTF_8);
     
     return new ByteArrayChannel(buffer);
   }
 
    /**
   * Adds an alias for a namespace or a path. If both ends with "/", the alias
   * is applied to all paths starting with <code>from</code>.
   * @param from the name or path to replace
   * @param to the replacement
   */
  public void addAlias(String from, String to) {
    // Empty ends are ignored. The alias is a prefix alias only when both ends finish with "/";
    // otherwise it is exact, and a repeated key replaces the earlier value.
    if (TextUtils.isEmpty(from) || TextUtils.isEmpty(to)) {
      return;
    }
    from = toCleanUri(from);
    to = toCleanUri(to);
    if (from.endsWith("/") && to.endsWith("/")) {
      if (prefixAliases == null) {
        prefixAliases = new LinkedHashMap<>();
      }
      prefixAliases.put(from, to);
    } else {
      if (exactAliases == null) {
        exactAliases = new HashMap<>();
      }
      exactAliases.put(from, to);
    }
  }

  private String toCleanUri(String path) {
    try {
      // Backslashes become slashes, and URI.normalize drops "." segments and resolves ".." ones;
      // text that is not a valid URI comes back unchanged, backslashes included.
      return SecurityContext.trusted().getCleanURI(path.replace('\\', '/')).normalize().toASCIIString();
    } catch (URISyntaxException e) {
      return path;
    }
  }
  
  @Override
  public Path toAbsolutePath(Path path) {
    return path;
  }

  @Override
  public Path toRealPath(Path path, LinkOption... linkOptions) throws IOException {
    return path;
  }

  /**
   * Grants every access; problems surface only when newByteChannel opens the URL.
   */
  @Override
  public void checkAccess(Path path, Set<? extends AccessMode> modes, LinkOption... linkOptions) throws IOException {
  }

  @Override
  public void delete(Path path) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void createDirectory(Path dir, FileAttribute<?>... attrs) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public DirectoryStream<Path> newDirectoryStream(Path path, DirectoryStream.Filter<? super Path> filter) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public Map<String, Object> readAttributes(Path path, String attributes, LinkOption... options) throws IOException {
    throw new UnsupportedOperationException();
  }
  
  /**
   * Read-only channel over the fetched bytes; close drops the array, and isOpen checks for that.
   */
  private static final class ByteArrayChannel implements SeekableByteChannel {

    private byte[] data;
    private int position = 0;
    
    public ByteArrayChannel(byte[] data) {
      this.data = data;
    }
    
    @Override
    public int read(ByteBuffer dst) throws IOException {
      // At the end of the data this transfers nothing and returns -1.
      if (position >= data.length) {
        return -1;
      }
      // Copies as much as fits: with 10 bytes, position 8 and room for 5, two bytes go and the
      // next call returns -1.
      int toWrite = Math.min(dst.remaining(), data.length - position);
      dst.put(data, position, toWrite);
      position += toWrite;
      return toWrite;
    }

    @Override
    public long position() throws IOException {
      return position;
    }

    @Override
    public SeekableByteChannel position(long newPosition) throws IOException {
      // The position is narrowed to int and not bounds-checked; at or past the end, read returns
      // -1.
      position = (int) newPosition;
      return this;
    }

    @Override
    public long size() throws IOException {
      return data.length;
    }

    @Override
    public boolean isOpen() {
      return data != null;
    }

    @Override
    public void close() throws IOException {
      data = null;
    }

    @Override
    public int write(ByteBuffer src) throws IOException {
      throw new NonWritableChannelException();
    }

    @Override
    public SeekableByteChannel truncate(long newSize) throws IOException {
      throw new NonWritableChannelException();
    }

  }

}
