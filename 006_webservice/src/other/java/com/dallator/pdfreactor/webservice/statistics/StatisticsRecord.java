/*
 * Groups the conversion details and client details gathered for one request under a single id.
 * Both parts are created empty with the record, so their getters never return null unless a setter
 * replaces them with null.
 */
package com.dallator.pdfreactor.webservice.statistics;

public class StatisticsRecord {

  private String id;
  private ConversionInfo conversionInfo;
  private ClientInfo clientInfo = new ClientInfo();

  public StatisticsRecord() {
    conversionInfo = new ConversionInfo();
  }

  /**
   * Chains to the no-argument constructor first so the conversion info exists before the id is
   * set.
   */
  public StatisticsRecord(String id) {
    this();
    setId(id);
  }

  public ConversionInfo getConversionInfo() {
    return conversionInfo;
  }

  public void setConversionInfo(ConversionInfo conversionInfo) {
    this.conversionInfo = conversionInfo;
  }

  public ClientInfo getClientInfo() {
    return clientInfo;
  }

  public void setClientInfo(ClientInfo clientInfo) {
    this.clientInfo = clientInfo;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

}
