/*
 * Carries a batch of log messages together with an index for fetching the next batch, and is
 * serialized as XML by JAXB and as JSON by Jackson with empty values omitted and properties sorted
 * alphabetically.
 */
package com.dallator.util.webservice;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = ServerLog.ELEMENT_NAME)
@XmlType(name = ServerLog.CLASS_NAME)
@XmlAccessorType(XmlAccessType.PROPERTY)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
public class ServerLog {

  public static final String ELEMENT_NAME = "log";
  public static final String CLASS_NAME = "Log";

  private String[] messages;
  /**
   * Defaults to -1 when the no-argument constructor is used, for example during deserialization
   * when the input carries no "next" value.
   */
  private int nextIndex = -1;

  public ServerLog(String[] messages, int nextIndex) {
    this.messages = messages;
    this.nextIndex = nextIndex;
  }

  public ServerLog() {
  }

  /**
   * Written as a "messages" wrapper element with one "message" child per string.
   */
  @XmlElement(name = "message")
  @XmlElementWrapper(name = "messages")
  public String[] getMessages() {
    return this.messages;
  }

  public void setMessages(String[] messages) {
    this.messages = messages;
  }

  /**
   * Exposed as the property "next" although the field is named nextIndex; the getNext and setNext
   * pair is what the serializers bind to.
   */
  @XmlElement(name = "next")
  public int getNext() {
    return this.nextIndex;
  }

  public void setNext(int nextIndex) {
    this.nextIndex = nextIndex;
  }

}
