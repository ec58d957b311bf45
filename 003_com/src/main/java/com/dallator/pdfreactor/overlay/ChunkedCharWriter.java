/*
 * Stores written characters in a list of one-million-char arrays and replays them once through a
 * Reader that drops each array after reading it. The writer's fill count tells the reader where
 * data ends in the last array. The reader works on the same list, so create it only after the last
 * write; reading to the end empties the list.
 */
package com.dallator.pdfreactor.overlay;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;

/**
 * Buffers written characters in fixed-size chunks; the reader returned by
 * {@link #reader()} reads them once and releases each chunk as it is consumed.
 */
public class ChunkedCharWriter extends Writer {
  private static final int CHUNK_SIZE = 1_000_000;

  private final ArrayList<char[]> chunks = new ArrayList<>();
  private char[] current = null;
  /**
   * Starting at CHUNK_SIZE makes the first write allocate a chunk. After that, fill counts the
   * chars used in the last chunk; for example, writing 2,500,000 chars leaves three chunks and a
   * fill of 500,000.
   */
  private int fill = CHUNK_SIZE;

  @Override
  public void write(char[] cbuf, int off, int len) throws IOException {
    while (len > 0) {
      if (fill == CHUNK_SIZE) {
        current = new char[CHUNK_SIZE];
        chunks.add(current);
        fill = 0;
      }
      int n = Math.min(len, CHUNK_SIZE - fill);
      if (n > 0) {
        System.arraycopy(cbuf, off, current, fill, n);
        len -= n;
        off += n;
        fill += n;
      }
    }
  }

  @Override
  public void flush() throws IOException {
    /* no-op */
  }

  @Override
  public void close() throws IOException {
    current = null;
  }

  public Reader reader() {
    return new ChunkReader();
  }

  private final class ChunkReader extends Reader {
    private int position = 0;
    private int index = 0;
    /**
     * Needs at least one non-empty write before reader() is called; with an empty list, get(0)
     * throws IndexOutOfBoundsException.
     */
    private char[] chunk = chunks.get(0);
    private boolean eof = false;

    @Override
    public int read(char[] b, int off, int len) throws IOException {
      if (eof) {
        return -1;
      }

      int read = 0;
      while (len > 0) {
        int n = Math.min(len, chunkLimit() - position);
        if (n > 0) {
          System.arraycopy(chunk, position, b, off, n);
          len -= n;
          off += n;
          position += n;
          read += n;
        }

        if (chunkExhausted()) {
          // Nulling the consumed slot, rather than removing it, frees the array for collection
          // while keeping the later indices valid.
          chunks.set(index, null);
          if (isLastChunk()) {
            chunk = null;
            chunks.clear();
            eof = true;
            break;
          }

          chunk = chunks.get(++index);
          position = 0;
        }
      }

      // Returns 0 when len is 0. The call that reaches the end still returns its count, and -1
      // comes only on the next call.
      return read;
    }

    @Override
    public void close() throws IOException {
      /* No-op */
    }

    private boolean isLastChunk() {
      return index == (chunks.size() - 1);
    }

    private int chunkLimit() {
      // Only the last chunk can be partly filled, so its end is taken from the writer's fill.
      return isLastChunk() ? ChunkedCharWriter.this.fill : CHUNK_SIZE;
    }

    private boolean chunkExhausted() {
      return position == chunkLimit();
    }
  }

}
