package com.dallator.pdfreactor.webservice.rest.util;

import com.dallator.pdfreactor.webservice.ConversionManager;

import java.io.IOException;
import java.io.OutputStream;

import javax.ws.rs.WebApplicationException;

/**
 * A helper class for passing the result of a document conversion task to the
 * response. If a page number greater than zero is given, only that page
 * document is written, otherwise the source document.
 */
public class DocumentOutput extends AbstractConversionOutput {


  private final String source;
  private final int pageNumber;


  public DocumentOutput(ConversionManager conversionManager, String source, int pageNumber) {
    super(conversionManager);
    this.source = source;
    this.pageNumber = pageNumber;
  }


  public DocumentOutput(ConversionManager conversionManager, String source) {
    this(conversionManager, source, 0);
  }


  /* (non-Javadoc)
   * @see javax.ws.rs.core.StreamingOutput#write(java.io.OutputStream)
   */
  public void write(OutputStream output) throws IOException, WebApplicationException {
    if (pageNumber > 0) {
      // Page document:
      conversionManager.getPageDocument(source, pageNumber, output);
    } else {
      // Source document:
      conversionManager.getDocument(source, output);
    }
  }


}
