/*
 * Loads an XML license key from a URL resolved against the editor's code base, validates it
 * against a schema and copies its elements into fields. It then checks a DSA signature and a hex
 * digit-sum checksum, both computed over one fixed concatenation of those fields. After that it
 * runs checks chosen by license type: major version, expiry, and either a host pattern match or,
 * for some OEM keys, a signed challenge from a servlet. All of this happens in the constructor,
 * which moves state from STATE_NO_KEY through STATE_LOADED and STATE_VERIFIED to STATE_LICENSED as
 * each stage passes. Accessors and the describe and format methods then report the stored fields
 * and result.
 */
package com.dallator.eong.license;

import com.dallator.apache.xerces.jaxp.DocumentBuilderFactoryImpl;
import com.dallator.eong.Editor;
import com.dallator.eong.EditorConfiguration;
import com.dallator.eong.dsa.DsaPublicKey;
import com.dallator.eong.resources.DiffStyles;
import com.dallator.util.SystemToolkit;
import com.dallator.util.url.URLToolkit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.security.Signature;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * One instance holds the result for one key file. Every check runs inside the constructor, so
 * state, invalid, failed and message stay fixed once construction returns.
 */
public class LicenseKey {

  /**
   * The values 0 to 3 are meaningful: getStatusMessage switches on these literal numbers, so
   * renumbering the constants changes which text it shows.
   */
  public static final int STATE_NO_KEY = 0;
  public static final int STATE_LOADED = 1;
  public static final int STATE_VERIFIED = 2;
  public static final int STATE_LICENSED = 3;
  
  /**
   * Stays STATE_NO_KEY whenever the URL cannot be built, the resource cannot be read, or
   * parseDocument returns null.
   */
  private int state = STATE_NO_KEY;

  /**
   * invalid starts true and failed starts false, so when no key is loaded at all the object
   * reports invalid but not failed.
   */
  private boolean invalid = true;
  private boolean failed = false;
  /**
   * Holds the reason for the last rejected check and is otherwise empty. getStatusMessage shows it
   * for STATE_LOADED and STATE_VERIFIED.
   */
  private String message = "";

  /**
   * nonce is the random challenge sent to the servlet, and servletResponse holds the hex signature
   * text the servlet returns for it.
   */
  private String nonce = "";
  private String servletResponse = "";
  private EditorConfiguration editorConfiguration = null;
  private Editor editor = null;

    /**
     * -1 marks a key with no serial element. getLicenseData appends the serial when it is >= 0,
     * describeLicensee when it is not -1, and toString only when it is > 0.
     */
    private int serialNo = -1;
  private String licensee = "";
  private String country = "";
  private String street = "";
  private String city = "";
  private String siteCountry = "";
  private String siteStreet = "";
  private String siteCity = "";
  private String providedBy = "";
  /**
   * Replaced by the element text in readLicenseFields, which is "" when the product element is
   * absent.
   */
  private String product = "edit-on NG";
  private String majorVersion = "";
  private String minorVersion = "";
  private String licenseType = "";
  /**
   * 0 marks an absent amount, and getLicenseData appends the amount only when it is > 0.
   */
  private int amount = 0;
  private String unit = "";
  private boolean educationalOnly = false;
  private String maintenanceExpirationDate = "";
  private String expirationDate = "";
  private String purchaseDate = "";
  /**
   * serverNames and conditions are only given lists by readLicenseFields. getServerNames,
   * getConditions and getLicenseData copy or iterate them, so they need a document to have been
   * read first.
   */
  private ArrayList serverNames = null;
  private boolean noActivation = false;
  private String activationUrl = "";
  private boolean  noEvalWatermark = false;
  private String signDate = "";

  /**
   * signature is the hex text of the DSA signature bytes. checksum is the decimal digit-sum string
   * that computeChecksum must reproduce.
   */
  private String signature = "";
  private String checksum = "";

  private String bundledWith = "";
  private ArrayList conditions = null;
  /**
   * Key text used to check the servlet's reply in verifySignatureWithKey. It is also part of the
   * signed license data, so the key signature covers it.
   */
  private String publicKey = "";
  private String servletUrl = "";
  
  /**
   * versionTrackEnabled records whether the flag element is present. versionTracked copies it only
   * when the constructor reaches its final STATE_LICENSED step.
   */
  private boolean versionTrackEnabled = false;
  private boolean versionTracked = false;

  /**
   * Constructor for the LicenseKey object
   */
  public LicenseKey() {

    this(null, null);
  }

  
  /**
   * Constructor for LicenseKey
   * 
   * @param licenseUrl
   * @param editor
   */
  public LicenseKey(String licenseUrl, Editor editor) {

    URL url = null;
    InputSource source = null;
    Document licenseKeyData = null;
    this.editor = editor;
    // Kept in a field because verifyWithServlet later reads its root path.
    editorConfiguration = editor.getEditorConfiguration();

  //Create the URL of the license key file
  	try {
		// A relative licenseUrl such as "licensekey.xml" resolves next to the code base, while an
		// absolute URL replaces it. On failure only a warning is logged and url stays null, so
		// state remains STATE_NO_KEY.
		url = new URL(editor.getCodeBase(), licenseUrl);  	
	  	} catch (MalformedURLException e) {
		editor.getLogger().warning("The license key URL could not be created.");
			}
	
	if(url != null) {
  	    //Read a license key from an URL
		String strSource = "";
		try {
			// readUrl returns the whole body with line breaks removed, and the text is then
			// wrapped in a StringReader. getLicenseSource hands back the same non-null source
			// here.
			strSource = readUrl(url.toString());
			source = new InputSource(new StringReader(strSource));
			source = getLicenseSource(source);
        } catch (Exception e) {
        	// Read failures are logged only at fine level. source stays null and the key stays in
        	// STATE_NO_KEY.
        	editor.getLogger().fine("Could not load data from URL " + url.toString());
        	editor.getLogger().fine(e.toString());      	
		}

	}
  
	// parseDocument returns null only when no builder can be made or a non-SAX error occurs. A SAX
	// error instead produces a document holding just an empty license element. That document still
	// reaches STATE_LOADED, but every field reads as empty, the signature check sees an empty
	// signature and fails, and the message becomes "The license key is invalid.".
	if (source != null) {

  	    //Parse the license key file and
  	    //make sure the file is a well formed, valid XML document for edit-on NG
  	    licenseKeyData = parseDocument(source);

  	    // Fields are read before validation because isLicenseValid rebuilds the signed string from
  	    // the fields, not from the raw XML.
  	    if (licenseKeyData != null) {
  	      
  	      //State that a license key is loaded
  	      state = STATE_LOADED;

          //Read the licence fields. No validations is done here.
          readLicenseFields(licenseKeyData);

          //Validate the license
  	      if(!isLicenseValid()) {
          	// state stays STATE_LOADED, so getStatusMessage shows this message.
          	invalid = true;
          	failed = true;
          	message = "The license key is invalid.";
            //state is still STATE_LOADED
  	      } else {

  	      //State that a license key has been verified
  	      state = STATE_VERIFIED;
  	      
  	      // Types are compared ignoring case. Five type names are recognised, and any other value,
  	      // including an empty one, ends in the final else branch.
  	      if(licenseType.equalsIgnoreCase("Evaluation")) {
  	        // Evaluation keys must carry an expiration date, then pass the version and expiry
  	        // checks. The success branch sets STATE_LICENSED but leaves invalid and failed true,
  	        // and returns at once, so versionTracked is not copied for these keys.
  	        if(hasNoExpirationDate()) {
              invalid = true;
              failed = true;
              message = "The license key has no expiration date.";
              } else {
                if(!isVersionMatch()) {
                  invalid = true;
                  failed = true;
                  message = "This license key is valid only for use with DallaTor edit-on NG version " + majorVersion + "." + minorVersion + ".";
                } else {
                  if(!isNotExpired()) {
                    invalid = true;
                    failed = true;
                    message = "This license has expired on " + expirationDate + ".";
                  } else {
                    invalid = true;
                    failed = true;
                    message = "";
                    //State that a license has been licensed
                    state = STATE_LICENSED;
                    return;
                  }
                }
              }
            }
            else if(licenseType.equalsIgnoreCase("Enterprise Site")) {
  	          if(!isVersionMatch()) {
                invalid = true;
                failed = true;
                message = "This license key is valid only for use with DallaTor edit-on NG version " + majorVersion + "." + minorVersion + ".";
              } else {
                if(!isNotExpired()) {
                  invalid = true;
                  failed = true;
                  message = "This license has expired on " + expirationDate + ".";
                } else {
                  // Only the host part of the code base is tested against the patterns. Port and
                  // protocol play no part.
                  if(!isHostAllowed(editor.getCodeBase().getHost())) {
                    invalid = true;
                    failed = true;
                    message = "This license is not valid for " + editor.getCodeBase().getHost() + ".";
                  } else {
                    invalid = false;
                    failed = false;
                    message = "";
                    //State that a license has been licensed
                    state = STATE_LICENSED;
                  }
                }  
              }
            }
                
            else if(licenseType.equalsIgnoreCase("CPU")) {
  	          if(!isVersionMatch()) {
                invalid = true;
                failed = true;
                message = "This license key is valid only for use with DallaTor edit-on NG version " + majorVersion + "." + minorVersion + ".";
              } else {
                if(!isNotExpired()) {
                  invalid = true;
                  failed = true;
                  message = "This license has expired on " + expirationDate + ".";
                } else {
                  if(!isHostAllowed(editor.getCodeBase().getHost())) {
                    invalid = true;
                    failed = true;
                    message = "This license is not valid for " + editor.getCodeBase().getHost() + ".";
                  } else {
                    invalid = false;
                    failed = false;
                    message = "";
                    //State that a license has been licensed
                    state = STATE_LICENSED;
                  }
                }  
              }
            }
                
           else if(licenseType.equalsIgnoreCase("Corporate")) {
  	          if(!isVersionMatch()) {
                    invalid = true;
                    failed = true;
                    message = "This license key is valid only for use with DallaTor edit-on NG version " + majorVersion + "." + minorVersion + ".";
                } else {
                  if(!isNotExpired()) {
                      invalid = true;
                      failed = true;
                      message = "This license has expired on " + expirationDate + ".";
                  } else {
                    if(!isHostAllowed(editor.getCodeBase().getHost())) {
                      invalid = true;
                      failed = true;
                      message = "This license is not valid for " + editor.getCodeBase().getHost() + ".";
                    } else {
                      invalid = false;
                      failed = false;
                      message = "";
                    //State that a license has been licensed
                      state = STATE_LICENSED;
                    }
                  }
                }
            }
            else if(licenseType.equalsIgnoreCase("OEM")) {
  	          if(!isVersionMatch()) {
                invalid = true;
                failed = true;
                message = "This license key is valid only for use with DallaTor edit-on NG version " + majorVersion + "." + minorVersion + ".";
            } else {
              if(!isNotExpired()) {
                invalid = true;
                failed = true;
                message = "This license has expired on " + expirationDate + ".";
              } else {
                // Because && short-circuits, the network call in verifyWithServlet runs only when
                // a servlet URL is set.
                if(!servletUrl.equals("") && !verifyWithServlet()) {
                  invalid = true;
                  failed = true;
                  message = "The license could not be verified by the servlet " + editorConfiguration.getRootPath();
                } else {
                  // Keys with a servlet URL that passed the challenge skip this host check,
                  // because the first operand is false.
                  if(servletUrl.equals("") && !isHostAllowed(editor.getCodeBase().getHost())) {
                    invalid = true;
                    failed = true;
                    message = "This license is not valid for " + editor.getCodeBase().getHost() + ".";
                  } else {
                    invalid = false;
                    failed = false;
                    message = "";
                    //State that a license has been licensed
                    state = STATE_LICENSED;
                  }
                }
              }  
            }
          }
          else {
            // The message is set, but state stays STATE_VERIFIED because the signature itself was
            // valid.
            invalid = true;
            failed = true;
            message = "The license type is invalid.";
            }
            
            // The Evaluation branch has already returned, so only the other types reach this copy.
            if(state == STATE_LICENSED) {
              versionTracked = versionTrackEnabled;
            }
  	      }
  	    }
  	  }
    
  }
  
  /**
   * Sends a random nonce to the servlet and requires its reply to be a DSA signature over that
   * nonce under the key's own publickey. Returns false when the URL cannot be built, when the
   * servlet's host differs from the code-base host, or when the read fails.
   */
  private boolean verifyWithServlet() {
	SecureRandom rand = new SecureRandom();  
    // The nonce is the decimal form of a random int and may be negative, for example "-42". Its
    // text is both the query value and the data that is checked.
    nonce = "" + rand.nextInt();
    String servletUrlPath = editorConfiguration.getRootPath();
    URL codeBase = editor.getCodeBase();
    URL serverUrl = null;
    //Verify that the servlet runs on the same host as the code base. Only the host name is compared.
    try {
      // Root path and servletUrl are joined as strings before resolving, so a root "/app/" and
      // servletUrl "verify" give "/app/verify". Without a root path, servletUrl alone is resolved
      // against the code base.
      if(servletUrlPath != null)
			serverUrl = new URL(codeBase, servletUrlPath+servletUrl);  
      else
        serverUrl = new URL(codeBase,servletUrl);  
	} catch (Exception ex) {
		editor.getLogger().warning("An error occured when creating the servlet URL.");
	    editor.getLogger().warning(ex.toString());
		return false;
	}
    // Host names are compared exactly with String.equals, so case differences count. Ports and
    // protocols are not compared.
    if(!serverUrl.getHost().equals(codeBase.getHost())) {
    	editor.getLogger().warning("The servlet host and code base host do not match");
    	return false;
    }
    
    //Get the servers response
    String request = "";
    try{
        request = serverUrl.toString() + "?randomnumber=" + nonce;
    	// The reply is stored in the field. readUrl joins its lines, so a trailing newline never
    	// reaches the hex parsing.
    	servletResponse = readUrl(request);
    }catch(Exception e){
    	editor.getLogger().warning("Could not retrieve response from servlet URL: " + request);
        editor.getLogger().warning(e.toString());
        return false;
    }
    
    //Compare the servers response with public key to validate that is was the server that created the signature
    return  verifySignatureWithKey(nonce, servletResponse, publicKey);
}


/**
 * Checks a hex signature over the bytes of data, using the given key text where the other check
 * uses the default DsaPublicKey. An empty signature or any exception, such as a non-hex reply,
 * yields false.
 */
private boolean verifySignatureWithKey(String data, String signatureStr, String key) {

try {

//If a signature has not been generated, it cannot be verified.
if (signatureStr.length() == 0) {
  return false;
}

  // BigInteger hex parsing then toByteArray gives a minimal two's-complement form. For example
  // "ff" becomes the two bytes 0x00 0xff, and leading "00" digits in the text are dropped.
  byte[] sigBytes = new BigInteger(signatureStr, 16).toByteArray();

  Signature sig = null;
  try {
	  sig = Signature.getInstance("DSA");
  } catch (NullPointerException ne) {
  //      If no DSA signature can be obtained, the signature is accepted
		return true;
  }

  // A null key keeps the no-argument DsaPublicKey. Any non-null text, including the "" read from
  // an absent publickey element, goes to the String constructor.
  DsaPublicKey publicKey = new DsaPublicKey();
  if(key != null) {
	  publicKey = new DsaPublicKey(key);
  }
  
  sig.initVerify(publicKey);
  // getBytes uses the platform default charset, so non-ASCII data is checked in that encoding, and
  // the signer must use the same one.
  sig.update(data.getBytes());
  return sig.verify(sigBytes);

} 
catch(Exception e) {
	return false;
	}

} 


/**
 * Reads the whole resource line by line and appends the lines with no separator, so "a\nb" becomes
 * "ab". URL and I/O exceptions pass to the caller, which logs them.
 */
private String readUrl(String urlString) throws MalformedURLException, IOException{
  StringBuilder strbuf = new StringBuilder();
  String line = "";

  URL url = new URL(urlString);
  BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
  while(( line = in.readLine()) != null) {
	  strbuf.append(line);
    	  }

  return strbuf.toString();
}


  
  /**
   * Returns a non-null source unchanged. Only for null does it fall back to licensekey.xml next to
   * the jar. The constructor always passes a freshly built source, so the fallback is not reached
   * from there.
   */
  private InputSource getLicenseSource(InputSource source) {
    try {
      if (source != null) {
        return source;
      } else {
      	  //If no source specified, try to read licensekey.xml from jar 
    		URL licenseURL = new URL(URLToolkit.getJarLocation(),"licensekey.xml");
    		return new InputSource(licenseURL.toString());
      	  }
    } catch (Exception e) {
      return null;
    }
  }
  
  
  /**
   * Builds a namespace-aware, schema-validating parser with external general and parameter
   * entities turned off. Any exception while configuring it, for example when license.xsd cannot
   * be found beside DiffStyles, returns null, which leaves the key in STATE_NO_KEY.
   */
  private DocumentBuilder createDocumentBuilder() {
    try {
      DocumentBuilderFactory factory = new DocumentBuilderFactoryImpl();
      factory.setNamespaceAware(true);
      factory.setValidating(true);
      // Do not resolve external entities of the license key document
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      // These two JAXP attributes choose W3C XML Schema instead of a DTD and supply license.xsd.
      // Both depend on setValidating(true) above to take effect.
      factory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaLanguage", "http://www.w3.org/2001/XMLSchema");
      URL schemaURL = URLToolkit.getResource(DiffStyles.class, "license.xsd");
      factory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaSource", new InputSource(schemaURL.toString()));
      DocumentBuilder builder = factory.newDocumentBuilder();
      // ErrorPrinter only prints and never rethrows, so schema-validity errors do not stop
      // parsing. The parsed document is still returned, and the signature check decides.
      builder.setErrorHandler(new ErrorPrinter());
      return builder;
    } catch (Exception e) {
    }
    return null;
  }
  
  
  private Document parseDocument(InputSource source) {
    try {
      DocumentBuilder builder = createDocumentBuilder();
      if (builder == null) {
      	return null;
      }
      try {
          // Errors that end parsing, such as malformed XML, still throw a SAXException here even
          // though the handler does not rethrow.
          return builder.parse(source);
      } catch (SAXException e) {
          // The substitute document has one empty license element, so every lookup in
          // readLicenseFields finds nothing and returns its default.
          Document document = builder.newDocument();
          document.appendChild(document.createElementNS(null, "license"));
          return document;
      }
    } catch (Exception e) {
	  }

	  return null;
  }

  
  /**
   * Elements are found by tag name anywhere in the document, and no value is validated. An
   * exception part-way, for example an amount of "ten", logs a severe message and leaves every
   * later field at its default, including serverNames and conditions as null.
   */
  private void readLicenseFields(Document licenseKeyData) {
  	try {
  	// A serial such as "12a", or the duplicate-element text from getElementText, makes parseInt
  	// throw, and the catch below handles it.
  	if(!getElementText(licenseKeyData, "licenseserialno").equals(""))
      		serialNo = Integer.parseInt(getElementText(licenseKeyData, "licenseserialno"));
  	licensee = getElementText(licenseKeyData, "name");
  	street = getAddressStreet(licenseKeyData);
  	city = getAddressCity(licenseKeyData);
  	country = getAddressCountry(licenseKeyData);
  	providedBy = getElementText(licenseKeyData, "providedby");
  	product = getElementText(licenseKeyData, "product");
  	majorVersion = getElementText(licenseKeyData, "majorversion");
  	minorVersion = getElementText(licenseKeyData, "minorversion");
  	licenseType = getElementText(licenseKeyData, "licensetype");
    if(!getElementText(licenseKeyData, "amount").equals(""))
     	amount = Integer.parseInt(getElementText(licenseKeyData, "amount"));
    unit = getElementText(licenseKeyData, "unit");
    // Flags test only whether the element exists, so an empty element such as <noactivation/> sets
    // the flag to true.
    educationalOnly = hasElement(licenseKeyData, "educationalinstitutionsonly");
    // This tag name and the literal appended in getLicenseData must stay identical, or signed keys
    // stop verifying.
    versionTrackEnabled = hasElement(licenseKeyData, "versiotrackenabled");
  	siteStreet = getSiteStreet(licenseKeyData);
  	siteCity = getSiteCity(licenseKeyData);
  	siteCountry = getSiteCountry(licenseKeyData);
  	maintenanceExpirationDate = getElementText(licenseKeyData, "maintenanceexpirationdate");
  	expirationDate = getElementText(licenseKeyData, "expirationdate");
  	purchaseDate = getElementText(licenseKeyData, "purchasedate");
  	// Collects the text of every matching element in document order, so the order of servername
  	// and condition elements is part of the signed data.
  	serverNames = getElementValues(licenseKeyData, "servername");
  	noActivation = hasElement(licenseKeyData, "noactivation");
    activationUrl = getElementText(licenseKeyData, "activationurl");
  	noEvalWatermark = hasElement(licenseKeyData, "noevalwatermark");
  	signDate = getElementText(licenseKeyData, "signdate");
  	signature = getElementText(licenseKeyData, "signature");
  	checksum = getElementText(licenseKeyData, "checksum");
	bundledWith = getElementText(licenseKeyData, "bundledwith");
  	conditions = getElementValues(licenseKeyData, "condition");
  	publicKey = getElementText(licenseKeyData, "publickey");
  	servletUrl = getElementText(licenseKeyData, "servleturl"); 
  	} catch (Exception e) {
      editor.getLogger().severe("Could not read license key.");
  	   } 
  }


  
  /**
   * The signature must verify over getLicenseData with the default public key. Then the digit sum
   * of the license data plus the signature text must equal the checksum element. Because of &&,
   * the checksum is computed only after the signature passes.
   */
  private boolean isLicenseValid() {
       return verifySignature(getLicenseData(), getSignature())     // Verify the DSA signature for the data
                 && computeChecksum(getSignedData()).equals(getChecksum()); // Verify that the checksum is ok for the data and signature
       
  }
  
  
  private boolean hasNoExpirationDate() {
      if(expirationDate == null || expirationDate.length() == 0)
          return true;
      else
        return false;
  }
  
  
  /**
   * Only a major version of exactly "2" passes, so "2.0" or " 2" fail. The minor version is not
   * checked.
   */
  private boolean isVersionMatch() {
      if(majorVersion == null ||  !majorVersion.equals("2")){
          return false;
      } else {
         return true;
      }
  }  

  /**
   * True when the processor count is at most amount. For example, 4 processors with an amount of 4
   * gives true, and an amount of 0 gives false.
   */
  private boolean isWithinCpuLimit() {
    return (SystemToolkit.getNrOfProcessors() <= amount);
  }  
  
  /**
   * Returns the value of the first child node of the one matching element, or "" when it is absent
   * or empty. When more than one element matches, it returns the marker text "Several elements
   * found named: ..." instead, and that text is stored in the field and becomes part of the signed
   * data.
   */
  private String getElementText(Document licenseKeyData, String elementName) {
  	  NodeList nodeList = licenseKeyData.getElementsByTagName(elementName);
  	  if(nodeList != null && nodeList.getLength() > 1){
          return "Several elements found named: " + elementName;
  	  } else if(nodeList != null && nodeList.item(0) !=  null && nodeList.item(0).getFirstChild() !=  null)
  	      return nodeList.item(0).getFirstChild().getNodeValue();
  	  else
  	      return "";
    }

  /**
   * Looks only at the direct children of the single address element and returns the first street
   * child that has content. getNodeName gives the qualified name, so a prefixed child such as
   * "x:street" does not match.
   */
  private String getAddressStreet(Document licenseKeyData) {
	  NodeList nodeList = licenseKeyData.getElementsByTagName("address");
	  if(nodeList.getLength() > 1){
          return "Several elements found named: address";
	  } else if(nodeList.getLength() > 0 && nodeList.item(0).hasChildNodes()){ 
          nodeList = nodeList.item(0).getChildNodes();
	      for(int j = 0;j < nodeList.getLength(); j++) {
	    	  Node item = nodeList.item(j);
	    	  if(item.getNodeName().equals("street") && item.getFirstChild() != null) {
	    		  return item.getFirstChild().getNodeValue();
			  }
	      }
	  }
	  return "";
  }

  /**
   * Same lookup as getAddressStreet, for the city child of address.
   */
  private String getAddressCity(Document licenseKeyData) {
	  NodeList nodeList = licenseKeyData.getElementsByTagName("address");
	  if(nodeList.getLength() > 1){
          return "Several elements found named: address";
	  } else if(nodeList.getLength() > 0 && nodeList.item(0).hasChildNodes()){ 
          nodeList = nodeList.item(0).getChildNodes();
	      for(int j = 0;j < nodeList.getLength(); j++) {
	    	  Node item = nodeList.item(j);
	    	  if(item.getNodeName().equals("city") && item.getFirstChild() != null) {
	    		  return item.getFirstChild().getNodeValue();
			  }
	      }
	  }
	  return "";
  }

  /**
   * Same lookup as getAddressStreet, for the country child of address.
   */
  private String getAddressCountry(Document licenseKeyData) {
	  NodeList nodeList = licenseKeyData.getElementsByTagName("address");
	  if(nodeList.getLength() > 1){
          return "Several elements found named: address";
	  } else if(nodeList.getLength() > 0 && nodeList.item(0).hasChildNodes()){ 
          nodeList = nodeList.item(0).getChildNodes();
	      for(int j = 0;j < nodeList.getLength(); j++) {
	    	  Node item = nodeList.item(j);
	    	  if(item.getNodeName().equals("country") && item.getFirstChild() != null) {
	    		  return item.getFirstChild().getNodeValue();
			  }
	      }
	  }
	  return "";
  }
  
  /**
   * Same lookup as getAddressStreet, but under the licensedsite element.
   */
  private String getSiteStreet(Document licenseKeyData) {
	  NodeList nodeList = licenseKeyData.getElementsByTagName("licensedsite");
	  if(nodeList.getLength() > 1){
          return "Several elements found named: licensedsite";
	  } else if(nodeList.getLength() > 0 && nodeList.item(0).hasChildNodes()){ 
          nodeList = nodeList.item(0).getChildNodes();
	      for(int j = 0;j < nodeList.getLength(); j++) {
	    	  Node item = nodeList.item(j);
	    	  if(item.getNodeName().equals("street") && item.getFirstChild() != null) {
	    		  return item.getFirstChild().getNodeValue();
			  }
	      }
	  }
	  return "";
  }

  /**
   * Same lookup as getSiteStreet, for the city child.
   */
  private String getSiteCity(Document licenseKeyData) {
	  NodeList nodeList = licenseKeyData.getElementsByTagName("licensedsite");
	  if(nodeList.getLength() > 1){
          return "Several elements found named: licensedsite";
	  } else if(nodeList.getLength() > 0 && nodeList.item(0).hasChildNodes()){ 
          nodeList = nodeList.item(0).getChildNodes();
	      for(int j = 0;j < nodeList.getLength(); j++) {
	    	  Node item = nodeList.item(j);
	    	  if(item.getNodeName().equals("city") && item.getFirstChild() != null) {
	    		  return item.getFirstChild().getNodeValue();
			  }
	      }
	  }
	  return "";
  }

  /**
   * Same lookup as getSiteStreet, for the country child.
   */
  private String getSiteCountry(Document licenseKeyData) {
	  NodeList nodeList = licenseKeyData.getElementsByTagName("licensedsite");
	  if(nodeList.getLength() > 1){
          return "Several elements found named: licensedsite";
	  } else if(nodeList.getLength() > 0 && nodeList.item(0).hasChildNodes()){ 
          nodeList = nodeList.item(0).getChildNodes();
	      for(int j = 0;j < nodeList.getLength(); j++) {
	    	  Node item = nodeList.item(j);
	    	  if(item.getNodeName().equals("country") && item.getFirstChild() != null) {
	    		  return item.getFirstChild().getNodeValue();
			  }
	      }
	  }
	  return "";
  }

  /**
   * Never returns null. Matching elements with no child node are skipped, so empty servername
   * elements add nothing.
   */
  private ArrayList getElementValues(Document licenseKeyData, String elementName) {
	  NodeList nodeList = licenseKeyData.getElementsByTagName(elementName);    
	  ArrayList list = new ArrayList();
      for(int j = 0;j < nodeList.getLength(); j++)  {
  	       if( nodeList.item(j) !=  null   &&  nodeList.item(j).getFirstChild() !=  null)
  				list.add(nodeList.item(j).getFirstChild().getNodeValue());
  	  }  	  
  	 return list;
    }
  

  /**
   * Presence test only: the content of the element is ignored.
   */
  private boolean hasElement(Document licenseKeyData, String elementName) {
	  if(licenseKeyData.getElementsByTagName(elementName) !=  null &&  licenseKeyData.getElementsByTagName(elementName).getLength() > 0)
			return true;
	else
		return false;
  }

  /**
   * An empty date counts as not expired. A date that cannot be parsed counts as expired.
   */
  private boolean isNotExpired() {
      try {
          if(expirationDate == null || expirationDate.length() == 0)
              return true;
          
          // The pattern replaces the locale's default pattern, so only "yyyy-MM-dd" text is
          // accepted. Parsing is lenient by default, so a field out of range, such as month 13,
          // rolls over into the next year rather than failing.
          SimpleDateFormat dateFormat = (SimpleDateFormat)DateFormat.getDateInstance();
          dateFormat.applyPattern("yyyy-MM-dd");
          GregorianCalendar expirationCalendar = new GregorianCalendar();
          expirationCalendar.setTime(dateFormat.parse(expirationDate));
          GregorianCalendar now = new GregorianCalendar();
          // The parsed date is midnight at the start of that day in the local time zone. Any
          // moment after it, including the rest of the expiration day itself, counts as expired.
          if(now.after(expirationCalendar))
              return false;
      } catch (Exception e) {
          return false;
      }
      return true;
  }

  /**
   * Returns true as soon as one servername pattern matches the host. An empty list returns false.
   */
  private boolean isHostAllowed(String hostName) {
	  ArrayList list = getServerNames();
	  boolean nameMatch = false;
	  for(int i = 0; i < list.size(); i++) {
		  if(matchesWildcard(hostName, list.get(i).toString())){
			  nameMatch = true;
			  break;
		  }
  	  }
  	return nameMatch;
  }

  /**
   * Splits the pattern at each '*' and looks for the pieces in order, each search starting after
   * the previous match. For example, host "a.b.c" with pattern "*.b.c" gives the pieces "" and
   * ".b.c": "" is found at 0, and ".b.c" is then found at index 1, so the method returns true.
   */
  private boolean matchesWildcard(String text, String regex) {
	  String [] subPatterns = regex.split("\\*");
		int lastIndex;
		for(int i=0;i<subPatterns.length;i++) {
			lastIndex = text.indexOf(subPatterns[i]);
			if(lastIndex == -1) 
				return false;
			text = text.substring(lastIndex+subPatterns[i].length());
		}
	return true;
}

/**
 * Turns the data's bytes into one signed BigInteger, writes it in hex, and adds up the value of
 * each hex digit. For example, "A" is byte 0x41, which gives "41" and a sum of 4 + 1 = 5, returned
 * as "5". A minus sign, which appears when the first byte is 0x80 or above, matches no case and
 * adds nothing.
 */
private String computeChecksum(String data) {
	  char[] hex = new BigInteger(data.getBytes()).toString(16).toLowerCase().toCharArray();
	  int sum = 0;
	  for(int j = 0; j < hex.length; j++) {
		  switch (hex[j]) {
		  	case '0': sum+= 0;
			break;
			case '1': sum++;
			break;
		  	case '2': sum+= 2;
			break;
			case '3': sum+= 3;
			break;
		  	case '4': sum+= 4;
			break;
			case '5': sum+= 5;
			break;
			case '6': sum+= 6;
			break;
			case '7': sum+= 7;
			break;
			case '8': sum+= 8;
			break;
			case '9': sum+= 9;
			break;
			case 'a': sum+= 10;
			break;
			case 'b': sum+= 11;
			break;
		  	case 'c': sum+= 12;
			break;
			case 'd': sum+= 13;
			break;
			case 'e': sum+= 14;
			break;
			case 'f': sum+= 15;
			break;
		  }
	  }
	  
	  // Returned as plain decimal text and compared with String.equals, so a checksum element with
	  // leading zeros or spaces fails.
	  return sum + "";
}

/**
 * Verifies a DSA signature
 *
 * @param  data          string of data that was signed
 * @param  signatureStr  string of signature
 * @return               <code>true</code> if signature is ok
 */
  private boolean verifySignature(String data, String signatureStr) {

        // Follows the same steps as verifySignatureWithKey, but always with the no-argument
        // DsaPublicKey and never with the publicKey field.
        try {
        	
            //If a signature has not been generated, it cannot be verified.
            if (signatureStr.length() == 0) {
              return false;
            }
        
              // Decoded the same way as in verifySignatureWithKey: "ff" becomes 0x00 0xff, and
              // non-hex text throws and returns false.
              byte[] sigBytes = new BigInteger(signatureStr, 16).toByteArray();

              Signature sig = null;
              try {
                  sig = Signature.getInstance("DSA");
              } catch (NullPointerException ne) {
              //      If no DSA signature can be obtained, the signature is accepted
            		return true;
              }
        
              sig.initVerify(new DsaPublicKey());
              sig.update(data.getBytes());
              return sig.verify(sigBytes);
        
        } 
        catch(Exception e) {
        	return false;
        	}
  } 

    /**
     * Reports parser messages on standard output and never rethrows. Because of this, validation
     * errors do not abort parsing and never reach the SAXException fallback in parseDocument.
     */
    private class ErrorPrinter implements ErrorHandler {
    	
        public void error(SAXParseException e) throws SAXException {
            System.out.println("SAX parser error: " + e.getMessage());
        }
        
        public void fatalError(SAXParseException e) throws SAXException {
            System.out.println("SAX parser fatal error: " + e.getMessage());
        }
        
        public void warning(SAXParseException e) throws SAXException  {
            System.out.println("SAX parser warning: " + e.getMessage());
        }
    }
    
        /**
     * Gets the state attribute of the LicenseKey object
     *
     * @return    The state
     */
    public int getState() {
        return state;
    }


    /**
     * Gets the invalid attribute of the License object
     *
     * @return    <code>true</code> if license is invalid
     */
    public boolean isInvalid() {
        return invalid;
    }

    /**
     * failed is set together with invalid in each checked branch. For a key that was never loaded,
     * invalid is true while failed stays false.
     */
    public boolean isFailed() {
        return failed;
    }

    /**
     * Gets the message attribute of the LicenseKey object
     *
     * @return    The message
     */
    public String getMessage() {
        return message;
    }

    
  /**
   * Returns a new list, so callers cannot change the stored names. There is a list to copy only
   * after readLicenseFields has run.
   */
  public ArrayList getServerNames() {
    return new ArrayList(serverNames);
  }

  public String getActivationUrl() {
    return activationUrl;
  }
  
  public int getAmount() {
    return amount;
  }

  public boolean isEducationalOnly() {
    return educationalOnly;
  }

  public boolean isVersionTracked() {
    return versionTracked;
  }
    
/**
   * Gets the expirationDate attribute of the LicenseKey object
   *
   * @return    The expirationDate value
   */
  public String getExpirationDate() {
      return expirationDate;
  }

  /**
   * Gets the licensee attribute of the LicenseKey object
   *
   * @return    The licensee
   */
  public String getLicensee() {
        return licensee;
    }


    /**
     * Gets the country attribute of the LicenseKey object
     *
     * @return    The country
     */
    public String getCountry() {
        return country;
    }

    /**
     * Gets the street attribute of the LicenseKey object
     *
     * @return    The street
     */
    public String getStreet() {
        return street;
    }

    /**
     * Gets the city attribute of the LicenseKey object
     *
     * @return    The city
     */
    public String getCity() {
        return city;
    }

    public int getSerialNo() {
    	return serialNo;
    }

    public String getLicenseType() {
    	return licenseType;
    }

    public String getMaintenanceExpirationDate() {
      return maintenanceExpirationDate;
    }
    
    public String getMajorVersion() {
      return majorVersion;
    }

    public String getMinorVersion() {
        return minorVersion;
    }

    public boolean isNoActivation() {
      return noActivation;
    }
    
    
    public boolean isNoEvalWatermark() {
      return noEvalWatermark;
    }
    
    public String getProduct() {
    	return product;
    }
    
    public String getProvidedBy() {
      return providedBy;
    }
    
    public String getSignature() {
        return signature;
    }

    public String getSignDate() {
    	return signDate;
    }

    public String getUnit() {
    	return unit;
    }

    public String getPurchaseDate() {
    	return purchaseDate;
    }
    
    public String getBundledWith() {
    	return bundledWith;
    }

    /**
     * Returns a new list, like getServerNames, and needs a document to have been read first.
     */
    public ArrayList getConditions() {
        return new ArrayList(conditions);
    }

    public String getChecksum() {
        return checksum;
    }

    /**
     * The signature text is appended exactly as written, so the checksum depends on its spelling.
     * For example, "AB" and "ab" give different bytes and so different sums.
     */
    public String getSignedData() {
        return getLicenseData() + getSignature();
    }
    
    /**
     * Joins the fields in this fixed order with no separators. The signer must build exactly the
     * same string, so reordering, adding or separating fields breaks existing keys. Optional parts
     * appear only when set. The signature and checksum are excluded, while publicKey and
     * servletUrl are included and so covered by the signature.
     */
    public String getLicenseData() {
        StringBuffer data = new StringBuffer();
        String s = null;
      
        // A serial of 0 is appended, but an amount of 0 is not, so an amount element of "0" signs
        // the same as no amount at all.
        if(serialNo >= 0)
        		data.append(serialNo);
        data.append(licensee);
        data.append(street);
        data.append(city);
        data.append(country);
        data.append(providedBy);
        data.append(product);
        data.append(majorVersion);
        data.append(minorVersion);
        data.append(licenseType);
        if(amount > 0)
        	data.append(amount);
        data.append(unit);
        if(educationalOnly)
          data.append("educationalinstitutionsonly");
        data.append(siteStreet);
        data.append(siteCity);
        data.append(siteCountry);
        data.append(maintenanceExpirationDate);
        data.append(expirationDate);
        data.append(purchaseDate);
        for(Iterator iter = serverNames.iterator(); iter.hasNext();){
            s = (String)iter.next();
            data.append(s);
        }
        if(versionTrackEnabled)
          data.append("versiotrackenabled");
        if(noActivation)
          data.append("noactivation");
        data.append(activationUrl);
        if(noEvalWatermark)
          data.append("noevalwatermark");
        data.append(bundledWith);
        for(Iterator iter = conditions.iterator(); iter.hasNext();){
            s = (String)iter.next();
            data.append(s);
        }
        data.append(publicKey);
        data.append(servletUrl);
        data.append(signDate);
        return data.toString();
    }
        
    /**
     * Gets the LicenseKey as a descriptive string
     *
     * @return    The LicenseKey as a descriptive string
     */
    public String toString() {
        // Because the paragraph separator is another newline after a line that already ends in
        // one, the Bundled with and Conditions sections follow a blank line.
        final String lineSeparator = "\n";
        final String paragraphSeparator = lineSeparator;
        StringBuffer licenseInfo = new StringBuffer();
        
          // The > 0 test hides a serial of 0 here, even though that serial is part of the signed
          // data.
          if(serialNo > 0) 
          licenseInfo.append("License serial no:     ").append(serialNo).append(lineSeparator);
          
          if(licensee != null && licensee.length() > 0)
            licenseInfo.append("Licensee:              ").append(licensee).append(lineSeparator);
          if(street != null && street.length() > 0)
            licenseInfo.append("  Street:              ").append(street).append(lineSeparator);
          if(city != null && city.length() > 0)
            licenseInfo.append("  City:                ").append(city).append(lineSeparator);
          if(country != null && country.length() > 0)
            licenseInfo.append("  Country:             ").append(country).append(lineSeparator);
          if(providedBy != null && providedBy.length() > 0)
            licenseInfo.append("Provided by:           ").append(providedBy).append(lineSeparator);
          if(product != null && product.length() > 0)
             licenseInfo.append("Product:               ").append(product).append(lineSeparator);          
          // The Version line appears when either part is set, with a placeholder for the missing
          // part. For example, a major of "2" with an empty minor prints "2.YYY".
          if((majorVersion != null && majorVersion.length() > 0) || (minorVersion != null && minorVersion.length() > 0)) {
             licenseInfo.append("Version:               ");
             if(majorVersion != null && majorVersion.length() > 0)
        	   licenseInfo.append(majorVersion);
        	else
            	licenseInfo.append("XX");
            licenseInfo.append('.');
            if(minorVersion != null && minorVersion.length() > 0)
              licenseInfo.append(minorVersion);
              else
            	  licenseInfo.append("YYY");
              licenseInfo.append(lineSeparator);
          }
          if(licenseType != null && licenseType.length() > 0)
           licenseInfo.append("License Type:          ").append(licenseType).append(lineSeparator);
          if(amount > 0){
              licenseInfo.append("Amount:                ").append(amount);
              // The unit follows the amount with "(s)", so an amount of 4 with the unit "CPU"
              // prints "4 CPU(s)".
              if(amount > 0 && unit != null && unit.length() > 0)
            	 licenseInfo.append(' ').append(unit).append("(s)");
              licenseInfo.append(lineSeparator);   
          }
          if(educationalOnly)
             licenseInfo.append("Edu:                   ").append(educationalOnly).append(lineSeparator);
           if(maintenanceExpirationDate != null && maintenanceExpirationDate.length() > 0)
             licenseInfo.append("Maintenance Exp. Date: ").append(maintenanceExpirationDate).append(lineSeparator);
           if(expirationDate != null && expirationDate.length() > 0)
             licenseInfo.append("Expiration Date:       ").append(expirationDate).append(lineSeparator);
           if(purchaseDate != null && purchaseDate.length() > 0)
             licenseInfo.append("Purchase Date:         ").append(purchaseDate).append(lineSeparator);
           // The list prints through ArrayList.toString, for example "[a, b]".
           if(serverNames != null && serverNames.size() > 0)
             licenseInfo.append("Server names:          ").append(serverNames).append(lineSeparator); 
           if(noActivation)
             licenseInfo.append("No Activation:         ").append(noActivation).append(lineSeparator);
          if(activationUrl != null && activationUrl.length() > 0)
             licenseInfo.append("Acitvation URL:        ").append(activationUrl).append(lineSeparator); 
          if(noEvalWatermark)
            licenseInfo.append("No Eval Watermark:     ").append(noEvalWatermark).append(lineSeparator);
          if(signDate != null && signDate.length() > 0)
              licenseInfo.append("Sign Date:             ").append(signDate).append(lineSeparator);
          if(bundledWith != null && bundledWith.length() > 0)
            licenseInfo.append(paragraphSeparator).append("Bundled with:").append(lineSeparator).append(bundledWith).append(lineSeparator);
          if(conditions != null && !conditions.isEmpty()) {
            licenseInfo.append(paragraphSeparator).append("Conditions:").append(lineSeparator);
                Iterator iter = conditions.iterator();
             while(iter.hasNext()){
              licenseInfo.append(iter.next()).append(lineSeparator);
            }
          }
        return licenseInfo.toString();
    }

    /**
     * Builds only tr rows separated by newlines, so the caller supplies the table element. The
     * rows follow a different order from toString: Bundled with and Conditions come before the
     * activation fields, and conditions print as one bracketed list.
     */
    public String toHtmlTable() {
        final String lineSeparator = "\n";
        StringBuffer licenseInfo = new StringBuffer();
        if(serialNo > 0) licenseInfo.append("<tr><td>License serial no:</td><td>")
        		                    .append(serialNo).append("</td></tr>").append(lineSeparator);
        if(licensee != null && licensee.length() > 0)
          licenseInfo.append("<tr><td>Licensee:</td><td>")
                     .append(licensee).append("</td></tr>").append(lineSeparator);
        if(street != null && street.length() > 0)
          licenseInfo.append("<tr><td>  Street:</td><td>").append(street).append("</td></tr>").append(lineSeparator);
        if(city != null && city.length() > 0)
          licenseInfo.append("<tr><td>  City:</td><td>").append(city).append("</td></tr>").append(lineSeparator);
        if(country != null && country.length() > 0)
          licenseInfo.append("<tr><td> Country:</td><td>")
                     .append(country).append("</td></tr>").append(lineSeparator);
       if(providedBy != null && providedBy.length() > 0)
          licenseInfo.append("<tr><td>Provided by:</td><td>")
                     .append(providedBy).append("</td></tr>").append(lineSeparator);
       if(product != null && product.length() > 0)
            licenseInfo.append("<tr><td>Product:</td><td>")
                       .append(product).append("</td></tr>").append(lineSeparator);          
        if((majorVersion != null && majorVersion.length() > 0) || (minorVersion != null && minorVersion.length() > 0)) {
            licenseInfo.append("<tr><td>Version:</td><td>");
           if(majorVersion != null && majorVersion.length() > 0)
       	     licenseInfo.append(majorVersion);
       	   else
           	 licenseInfo.append("XX");
            licenseInfo.append('.');
            if(minorVersion != null && minorVersion.length() > 0)
               licenseInfo.append(minorVersion);
              else
            	  licenseInfo.append("YYY");
              licenseInfo.append("</td></tr>").append(lineSeparator);
         }
        if(licenseType != null && licenseType.length() > 0)
         licenseInfo.append("<tr><td>License Type:</td><td>").append(licenseType).append("</td></tr>").append(lineSeparator);
        if(amount > 0){
              licenseInfo.append("<tr><td>Amount:</td><td>").append(amount);
              if(unit != null && unit.length() > 0)
            	 licenseInfo.append(' ').append(unit).append("(s)");
              licenseInfo.append("</td></tr>").append(lineSeparator);   
        }
        if(educationalOnly)
           licenseInfo.append("<tr><td>Edu:</td><td>").append(educationalOnly).append("</td></tr>").append(lineSeparator);
        if(maintenanceExpirationDate != null && maintenanceExpirationDate.length() > 0)
           licenseInfo.append("<tr><td>Maintenance Exp. Date:</td><td>").append(maintenanceExpirationDate).append("</td></tr>").append(lineSeparator);
        if(expirationDate != null && expirationDate.length() > 0)
           licenseInfo.append("<tr><td>Expiration Date:</td><td>").append(expirationDate).append("</td></tr>").append(lineSeparator);
        if(purchaseDate != null && purchaseDate.length() > 0)
           licenseInfo.append("<tr><td>Purchase Date:</td><td>").append(purchaseDate).append("</td></tr>").append(lineSeparator);
        if(serverNames != null && !serverNames.isEmpty())
           licenseInfo.append("<tr><td>Server names:</td><td>").append(serverNames).append("</td></tr>").append(lineSeparator); 
          if(bundledWith != null && bundledWith.length() > 0)
             licenseInfo.append("<tr><td valign=\"top\">Bundled with:</td><td>").append(bundledWith).append("</td></tr>").append(lineSeparator);
          if(conditions != null && !conditions.isEmpty())
             licenseInfo.append("<tr><td valign=\"top\">Conditions:</td><td>").append(conditions).append("</td></tr>").append(lineSeparator);
        if(noActivation)
            licenseInfo.append("<tr><td>No Activation:</td><td>").append(noActivation).append("</td></tr>").append(lineSeparator);
        if(activationUrl != null && activationUrl.length() > 0)
             licenseInfo.append("<tr><td>Acitvation URL:</td><td>").append(activationUrl).append("</td></tr>").append(lineSeparator); 
        if(noEvalWatermark)
             licenseInfo.append("<tr><td>No Eval Watermark:</td><td>").append(noEvalWatermark).append("</td></tr>").append(lineSeparator);
        if(signDate != null && signDate.length() > 0)
            licenseInfo.append("<tr><td>Sign Date:</td><td>").append(signDate).append("</td></tr>").append(lineSeparator);

         return licenseInfo.toString();

    }

    /**
     * For STATE_LICENSED it gives text such as "Serial No: 7, Licensed for: name", leaving out the
     * serial part when it is -1. Evaluation keys also reach STATE_LICENSED and so get this form.
     * Every other state gives "Evaluation Version".
     */
    public String describeLicensee() {

    	StringBuffer s = new StringBuffer();

  	if(state == STATE_LICENSED ) {
          if(serialNo != -1){
              s.append("Serial No: ");
          	  s.append(serialNo);
	  	  s.append(", ");
          }
   	  s.append("Licensed for: ");
          s.append(licensee);
  	}
	else {
          s.append("Evaluation Version");
  	}
  	return s.toString();
    }


    public String getStatusMessage() {
        StringBuffer s = new StringBuffer();
        // The cases use the literal values of the STATE_ constants. 0 gives fixed text, 1 and 2
        // give message, and 3 gives the full toString. Any other value leaves the result empty.
        switch (state) {
            case 0:
          s.append("No license key found. ");
          break;
            case 1:
            case 2:
          s.append(message);
          break;
            case 3:
          s.append(toString());
        }
        return s.toString();
    }
    
}
