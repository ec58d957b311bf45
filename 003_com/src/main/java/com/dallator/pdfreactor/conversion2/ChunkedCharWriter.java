package com.dallator.pdfreactor.conversion2;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;

/**
 * A {@link Writer} implementation that will store the data it gets written to in independent chunks of chars.
 * Users can get a reader from this class which iterates over the data written so far. Bear in mind however that this
 * is not synced in any way and may yield inconsistent content if some thread is writing while reading.
 */
public class ChunkedCharWriter extends Writer {
  
  private static final int CHUNK_SIZE = 1_000_000;
  
  private final ArrayList<char[]> chunks = new ArrayList<>();
  private char[] currentChunk = null;
  /**
   * Starting at CHUNK_SIZE makes the first write allocate the first chunk.
   */
  private int fill = CHUNK_SIZE;
  
  @Override
  public void write(final char[] cbuf, final int off, final int len) throws IOException {
    int l = len;
    int o = off;
    
    while (l > 0) {
      
      if (fill == CHUNK_SIZE) {
        currentChunk = new char[CHUNK_SIZE];
        chunks.add(currentChunk);
        fill = 0;
      }
      
      // Positive whenever l > 0, because fill < CHUNK_SIZE after the allocation above. Example:
      // writing 1,500,000 chars fills one chunk and leaves fill at 500,000 in a second.
      final int batch = Math.min(l, CHUNK_SIZE - fill);
      
      if (batch > 0) {
        
        System.arraycopy(cbuf, o, currentChunk, fill, batch);
        
        l -= batch;
        o += batch;
        fill += batch;
        
      }
    }
  }

  @Override
  public void flush() throws IOException {
    // nothing to do;
  }

  @Override
  public void close() throws IOException {
    // Only drops the write reference. The chunks stay available to a reader.
    currentChunk = null;
  }
  
  public Reader newReader() {
    return new ChunkReader();
  }
  
  private final class ChunkReader extends Reader {
    
    private int offset = 0;
    private int chunkIndex = 0;
    /**
     * Requires at least one prior write, because with no chunks get(0) throws.
     */
    private char[] chunk = chunks.get(0);
    private boolean exhausted = false;
    
    @Override
    public int read(final char[] cbuf, int off, int len) throws IOException {
      
      if (exhausted) {
        return -1;
      }
      
      int result = 0;
      
      while (len > 0) {
        
        final int batch = Math.min(len, chunkLength() - offset);
        
        if (batch > 0) {
          
          System.arraycopy(chunk, offset, cbuf, off, batch);
          
          len -= batch;
          off += batch;
          offset += batch;
          result += batch;
          
        }
        
        // Reading is destructive: consumed chunks are nulled and the list is cleared at the end.
        // Only one reader can see the data.
        if (isChunkConsumed()) {
          
          // clear
          chunks.set(chunkIndex, null);
          
          if (isLastChunk()) {
            
            chunk = null;
            chunks.clear();
            exhausted = true;
            // Returns the partial count. The next call returns -1.
            break;
            
          } else {
            chunk = chunks.get(++chunkIndex);
            offset = 0;
          }
          
        }
      }
      
      return result;
    }
    
    private boolean isLastChunk() {
      return chunkIndex == chunks.size() - 1;
    }

    @Override
    public void close() throws IOException {
      // nothing to do
    }
    
    private int chunkLength() {
      // Only the last chunk is partly filled, up to fill.
      return isLastChunk() ? fill : CHUNK_SIZE;
    }
    
    private boolean isChunkConsumed() {
      return offset == chunkLength();
    }
    
  }
  
}
