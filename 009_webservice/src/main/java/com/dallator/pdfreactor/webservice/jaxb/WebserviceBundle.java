package com.dallator.pdfreactor.webservice.jaxb;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.dallator.pdfreactor.api.Expose;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Webservice element representing a bundle of documents.
 */
@XmlRootElement(name = WebserviceBundle.ELEMENT_NAME)
@XmlType(name = WebserviceBundle.CLASS_NAME)
@XmlAccessorType(value = XmlAccessType.PROPERTY)
/**
 * These annotations configure serialization for results in output formats other than XML
 */
@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
@Expose(name = "Bundle")
public class WebserviceBundle {

  /**
   * The name of the class of this element.
   */
  public static final String CLASS_NAME = "Bundle";

  /**
   * The name of this XML element.
   */
  public static final String ELEMENT_NAME = "bundle";

  /**
   * Stored as the array passed in, without a copy.
   */
  private WebserviceDocument[] documents;

  public WebserviceBundle() {
    super();
  }

  /**
   * The element and JSON property are named "documents". XML marks the array as required, but JSON
   * leaves out a null or empty array because of NON_EMPTY.
   */
  @XmlElement(name = WebserviceDocument.COLLECTION_NAME, required = true)
  @JsonProperty(WebserviceDocument.COLLECTION_NAME)
  @Expose(name = "documents")
  public WebserviceDocument[] getDocuments() {
    return documents;
  }

  public void setDocuments(WebserviceDocument[] documents) {
    this.documents = documents;
  }

  /**
   * Webservice element representing a single document.
   */
  @XmlRootElement(name = WebserviceDocument.ELEMENT_NAME)
  @XmlType(name = WebserviceDocument.CLASS_NAME)
  @XmlAccessorType(value = XmlAccessType.PROPERTY)
  /**
   * These annotations configure serialization for results in output formats other than XML
   */
  @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
  @JsonIgnoreProperties(ignoreUnknown = true)
  @JsonPropertyOrder(alphabetic = true)
  @Expose(name = "Document")
  public static class WebserviceDocument {

    /**
     * The name of the class of this element.
     */
    public static final String CLASS_NAME = "Document";

    /**
     * The name of this XML element.
     */
    public static final String ELEMENT_NAME = "document";

    /**
     * The name of the collection of documents in a bundle.
     */
    public static final String COLLECTION_NAME = "documents";

    private String id;

    private String name;

    public WebserviceDocument() {
      super();
    }

    /**
     * Required in the XML schema; JSON omits the id when it is null or empty.
     */
    @XmlElement(required = true)
    @Expose(name = "id")
    public String getId() {
      return id;
    }

    public void setId(String id) {
      this.id = id;
    }

    /**
     * Required in the XML schema; JSON omits the name when it is null or empty.
     */
    @XmlElement(required = true)
    @Expose(name = "name")
    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }
  }
}
