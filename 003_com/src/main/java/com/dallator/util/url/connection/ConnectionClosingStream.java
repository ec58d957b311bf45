/*
 * Tracking stream over an HTTP entity's content. On close it closes the tracking stream first and
 * then the owning connection, so finishing the read also releases the connection. Construction
 * fails with IOException if the content cannot be opened.
 */
package com.dallator.util.url.connection;

import com.dallator.util.url.tracking.TrackingInputStream;

import java.io.IOException;

import org.apache.hc.core5.http.HttpEntity;

public class ConnectionClosingStream extends TrackingInputStream {
  private final HttpUrlConnection connection;

  protected ConnectionClosingStream(HttpUrlConnection connection, HttpEntity entity, Runnable callback) throws IOException {
    super(entity.getContent(), callback);
    this.connection = connection;
  }

  @Override
  public void close() throws IOException {
    super.close();
    connection.close();
  }
}
