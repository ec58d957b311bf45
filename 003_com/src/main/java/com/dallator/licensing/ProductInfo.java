package com.dallator.licensing;

import com.dallator.context.Application;
import com.dallator.util2.ProductFilter;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.interfaces.DSAPublicKey;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The license key of a product: reads the key document, verifies its DSA signature with the
 * subclass's public key and offers the key's fields and the checks that the subclasses combine.
 * A key is only ever accepted through a signature made with the private key of the issuer, which
 * the program does not hold.
 */
public abstract class ProductInfo {

  /** The version of the running product, shown when the key is for another major version. */
  protected final String runtimeVersion;

  /** The name of the running product. */
  protected final String productName;

  private int state;
  private Document document;
  private final StringBuilder errors = new StringBuilder();

  private int serialNumber = -1;
  private String licensee = "";
  private String street = "";
  private String city = "";
  private String country = "";
  private String provider = "";
  private String product = "";
  private String majorVersion = "";
  private String minorVersion = "";
  private String licenseType = "";
  private int amount;
  private String unit = "";
  private boolean edu;
  private String maintenanceExpirationDate = "";
  private String expirationDate = "";
  private String purchaseDate = "";
  private boolean noActivation;
  private String activationUrl = "";
  private String signDate = "";
  private String bundledWith = "";
  private List<String> conditions = new ArrayList<String>();
  private String signature = "";

  /**
   * @param state the state before a key is checked
   * @param productName the name of the running product
   * @param runtimeVersion the version of the running product
   */
  protected ProductInfo(final int state, final String productName, final String runtimeVersion) {
    this.state = state;
    this.productName = productName;
    this.runtimeVersion = runtimeVersion;
  }

  /** Checks the key; throws if it does not reach a valid state. */
  public abstract void check() throws LicenseException;

  /** The public key of the issuer, used to verify the key's signature. */
  protected abstract DSAPublicKey createPublicKey();

  /** The XML schema of the key document, or null if it is not available. */
  protected abstract byte[] getSchema();

  /** The key as rows of an HTML table. */
  public abstract String toHtml();

  /** The filter of disabled keys, or null if no key is disabled. */
  protected ProductFilter createFilter() {
    return null;
  }

  /** Whether the product may run in evaluation mode under this key. */
  protected boolean allowsEvaluation() {
    return isEvaluationAllowed();
  }

  public boolean isEvaluationAllowed() {
    return true;
  }

  /**
   * Resolves a resource next to the given class.
   * 
   * @throws FileNotFoundException if there is no such resource
   */
  public static URL findResource(final Class<?> clazz, final String name) throws FileNotFoundException {
    final URL url = clazz.getResource(name);
    if (url == null) {
      throw new FileNotFoundException(name);
    }
    return url;
  }

  /**
   * Reads the key from its XML text.
   */
  public void setKey(final String key) {
    load(new InputSource(new StringReader(key == null ? "" : key)));
  }

  /**
   * Reads the key document from the given source.
   * 
   * @return whether a document was read
   */
  public boolean load(final InputSource source) {
    document = null;
    if (source == null) {
      return false;
    }
    try {
      final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      factory.setExpandEntityReferences(false);
      final DocumentBuilder builder = factory.newDocumentBuilder();
      builder.setErrorHandler(null);
      final Document doc = builder.parse(source);
      final byte[] schema = getSchema();
      if (schema != null) {
        final SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
        schemaFactory.newSchema(new StreamSource(new ByteArrayInputStream(schema))).newValidator()
            .validate(new DOMSource(doc));
      }
      document = doc;
    } catch (final Exception e) {
      reportError(e, new String[0]);
    }
    return document != null;
  }

  /**
   * Reads the fields of the key document.
   */
  protected void loadSettings() {
    if (document == null) {
      return;
    }
    final String serial = text("licenseserialno");
    serialNumber = serial.isEmpty() ? -1 : Integer.parseInt(serial.trim());
    licensee = text("name");
    street = childText("address", "street");
    city = childText("address", "city");
    country = childText("address", "country");
    provider = text("providedby");
    product = text("product");
    majorVersion = text("majorversion");
    minorVersion = text("minorversion");
    licenseType = text("licensetype");
    final String amountText = text("amount");
    amount = amountText.isEmpty() ? 0 : Integer.parseInt(amountText.trim());
    unit = text("unit");
    edu = has("educationalinstitutionsonly");
    maintenanceExpirationDate = text("maintenanceexpirationdate");
    expirationDate = text("expirationdate");
    purchaseDate = text("purchasedate");
    noActivation = has("noactivation");
    activationUrl = text("activationurl");
    signDate = text("signdate");
    bundledWith = text("bundledwith");
    conditions = texts("condition");
    signature = text("signature");
  }

  /** The key document, or null if none was read. */
  protected Document getLicenseElement() {
    return document;
  }

  /** The version of the key's structure, from the root's version attribute (0 if none). */
  protected int getKeyVersion() {
    if (document == null) {
      return 0;
    }
    final String version = document.getDocumentElement().getAttribute("version").trim();
    try {
      return version.isEmpty() ? 0 : Integer.parseInt(version);
    } catch (final NumberFormatException e) {
      return 0;
    }
  }

  protected void reportError(final Exception e, final String[] messages) {
    if (e != null) {
      errors.append(e.getMessage() == null ? e.toString() : e.getMessage()).append('\n');
    }
    for (final String message : messages) {
      errors.append(message).append('\n');
    }
  }

  public StringBuilder getErrors() {
    return errors;
  }

  public int getState() {
    return state;
  }

  protected void setState(final int state) {
    this.state = state;
  }

  /**
   * Whether the signature of the key document is a valid DSA signature, made with the issuer's
   * key, over the texts of all other elements of the document in document order.
   */
  protected boolean isVerified() {
    if (document == null || signature == null || signature.trim().isEmpty()) {
      return false;
    }
    try {
      final Signature dsa = Signature.getInstance("DSA");
      dsa.initVerify(createPublicKey());
      dsa.update(getSignedData().getBytes(StandardCharsets.UTF_8));
      return dsa.verify(new BigInteger(signature.trim(), 16).toByteArray());
    } catch (final Exception e) {
      return false;
    }
  }

  /** Whether the key is listed by the filter of disabled keys. */
  protected boolean isDisabled() {
    final ProductFilter filter = createFilter();
    return filter != null && filter.matches(this);
  }

  /** The application that the key is issued for, or null if its product names none. */
  protected Application getApplication() {
    for (final Application app : Application.values()) {
      if (app.getProductName().equalsIgnoreCase(product)) {
        return app;
      }
    }
    return null;
  }

  protected static boolean matchesApplication(final Application app, final Application[] apps) {
    if (app == null || apps == null) {
      return false;
    }
    for (final Application a : apps) {
      if (a == app) {
        return true;
      }
    }
    return false;
  }

  public boolean isEvaluation() {
    return "Evaluation".equalsIgnoreCase(licenseType);
  }

  protected boolean lacksExpirationDate() {
    return expirationDate == null || expirationDate.trim().isEmpty();
  }

  /** Whether the expiration date, if any, has not passed. An unreadable date counts as passed. */
  public boolean isNotExpired() {
    if (lacksExpirationDate()) {
      return true;
    }
    try {
      final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
      format.setLenient(false);
      final Date end = format.parse(expirationDate.trim());
      return !new Date().after(new Date(end.getTime() + 24L * 60 * 60 * 1000 - 1));
    } catch (final ParseException e) {
      return false;
    }
  }

  /** Whether the key's major version is the first number of the running version. */
  public boolean isMajorVersionValid() {
    if (runtimeVersion == null || majorVersion == null) {
      return false;
    }
    final Matcher m = Pattern.compile("\\d+").matcher(runtimeVersion);
    return m.find() && m.group().equals(majorVersion.trim());
  }

  /** The serial number, so that the filter of disabled keys can match it. */
  public int getId() {
    return serialNumber;
  }

  /** The licensee, so that the filter of disabled keys can match it. */
  public String getName() {
    return licensee;
  }

  public int getSerialNumber() {
    return serialNumber;
  }

  public String getLicensee() {
    return licensee;
  }

  public String getStreet() {
    return street;
  }

  public String getCity() {
    return city;
  }

  public String getCountry() {
    return country;
  }

  public String getProvider() {
    return provider;
  }

  public String getProduct() {
    return product;
  }

  public String getMajorVersion() {
    return majorVersion;
  }

  public String getMinorVersion() {
    return minorVersion;
  }

  public String getLicenseType() {
    return licenseType;
  }

  public int getAmount() {
    return amount;
  }

  public String getUnit() {
    return unit;
  }

  public boolean isEdu() {
    return edu;
  }

  public String getMaintenanceExpirationDate() {
    return maintenanceExpirationDate;
  }

  public String getExpirationDate() {
    return expirationDate;
  }

  public String getPurchaseDate() {
    return purchaseDate;
  }

  public boolean isNoActivation() {
    return noActivation;
  }

  public String getActivationUrl() {
    return activationUrl;
  }

  public String getSignDate() {
    return signDate;
  }

  public String getBundledWith() {
    return bundledWith;
  }

  public List<String> getConditions() {
    return conditions;
  }

  private String getSignedData() {
    final StringBuilder data = new StringBuilder();
    appendTexts(document.getDocumentElement(), data);
    return data.toString();
  }

  private static void appendTexts(final Element element, final StringBuilder data) {
    if ("signature".equals(element.getLocalName() != null ? element.getLocalName() : element.getNodeName())) {
      return;
    }
    for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child.getNodeType() == Node.ELEMENT_NODE) {
        appendTexts((Element) child, data);
      } else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
        data.append(child.getNodeValue().trim());
      }
    }
  }

  private boolean has(final String name) {
    return document.getElementsByTagName(name).getLength() > 0;
  }

  private String text(final String name) {
    final NodeList nodes = document.getElementsByTagName(name);
    return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
  }

  private List<String> texts(final String name) {
    final NodeList nodes = document.getElementsByTagName(name);
    final List<String> result = new ArrayList<String>();
    for (int i = 0; i < nodes.getLength(); i++) {
      result.add(nodes.item(i).getTextContent().trim());
    }
    return result;
  }

  private String childText(final String parent, final String name) {
    final NodeList parents = document.getElementsByTagName(parent);
    if (parents.getLength() == 0) {
      return "";
    }
    final NodeList nodes = ((Element) parents.item(0)).getElementsByTagName(name);
    return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
  }
}
