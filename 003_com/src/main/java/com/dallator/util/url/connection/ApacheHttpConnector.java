/*
 * Creates the Apache HttpClient 5 classic HttpClientBuilder used by the generic connector base
 * class. The constructor passes every setting unchanged to the superclass, and configureBuilder
 * leaves the builder as it is.
 */
package com.dallator.util.url.connection;

import com.dallator.security.UrlConnectionSecurityManager;
import com.dallator.util.url.httpclient.ConnectionPolicy;
import com.dallator.util.url.connection2.AuthParams;
import com.dallator.util.url.connection2.HostCredentials;

import java.util.List;
import java.util.function.Supplier;

import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;

public class ApacheHttpConnector extends AbstractHttpConnector<HttpClientBuilder> {

  public ApacheHttpConnector(Supplier<UrlConnectionSecurityManager> securityManagerSupplier, 
      List<AuthParams> authParams, 
      boolean trustAllCertificates, 
      ConnectionPolicy connectionPolicy,
      List<HostCredentials> hostCredentials,
      int maxConnections,
      Integer connectTimeout) {
    super(securityManagerSupplier, authParams, trustAllCertificates, connectionPolicy, hostCredentials, maxConnections, connectTimeout);
  }

  @Override
  protected HttpClientBuilder newBuilder() {
    // Each call returns a new builder, so no builder state is shared between calls.
    return HttpClientBuilder.create();
  }

  @Override
  protected void configureBuilder(HttpClientBuilder builder) {
  }

}
